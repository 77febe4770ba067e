/*
 * Connects when the context has a system service for each added Api's service name, with no Play
 * services involved, and calls the listeners on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleApiClient: connects when the device offers the service of each
 * added Api, and reports the outcome on the main thread.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public Context getContext() {
        return mBuilder.mContext;
    }

    /**
     * Each call checks again and calls the listeners again even when already connected, whereas
     * Play services ignores connect on a client that is already connected.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Api api : mBuilder.mApis) {
                if (mBuilder.mContext.getSystemService(api.mServiceName) == null) {
                    for (OnConnectionFailedListener listener : mBuilder.mFailedListeners)
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    return;
                }
            }
            mConnected = true;
            for (ConnectionCallbacks callbacks : mBuilder.mCallbacks)
                callbacks.onConnected(null);
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }
}
