/*
 * Fetches the device's last known location once and reports it through an ILocationCallback.
 * requestLocation checks Play Services and then asks for the fine-location permission. On grant it
 * stores the callback and builds and connects a GoogleApiClient, whose onConnected reads the last
 * location, reports it and disconnects. No Play Services, a denied permission or a failed
 * connection each report false with a null location. mCallback is set before connect, so the
 * connection callbacks rely on the grant path having run first.
 */
package de.bralevel.dashface.features.location;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.AppPermissions.AppPermission;
import de.bralevel.dashface.features.AppPermissions.IAppPermissionCallback;
import de.bralevel.dashface.helper.Util;

/**
 * Class for request the actual location.
 */
public class LocationHelper implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "dashface-Location";
    private GoogleApiClient mGoogleApiClient;
    private ILocationCallback mCallback;

    /**
     * Request and callback the actual location asynchronously.
     *
     * @param callback Methode to call on task completion.
     */
    public void requestLocation(final ILocationCallback callback)
    {
        // Without a callback nothing could receive the result, so the request is dropped before
        // any permission prompt.
        if (callback == null)
            return;

        if (!Util.IsGooglePlayServicesAvailable(DashfaceApplication.getInstance()))
        {
            callback.onLocationResult(false, null);
            return;
        }

        AppPermission.requestPermission(DashfaceApplication.getInstance().getRootActivity(), Manifest.permission.ACCESS_FINE_LOCATION, new IAppPermissionCallback()
        {
            @Override
            public void result(boolean granted)
            {
                if (granted)
                {
                    // Stored only on grant because onConnected and onConnectionFailed read it
                    // later; it must be set before buildGoogleApiClient so it exists when
                    // connect() calls back.
                    mCallback = callback;
                    buildGoogleApiClient();
                }
                else
                {
                    callback.onLocationResult(false, null);
                }
            }
        });
    }

    /**
     * Create the {@link GoogleApiClient}.
     */
    private synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(DashfaceApplication.getInstance())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // getLastLocation may return null when no fix is cached; hasLocation is derived from that,
        // so a null location reports false.
        mCallback.onLocationResult((location != null), location);

        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

    }

    @Override
    public void onConnectionSuspended(int i)
    {
        Log.i(TAG, "Connection suspended");
        // Retries the connection; the callback fires only once onConnected or onConnectionFailed
        // runs afterwards.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        mCallback.onLocationResult(false, null);
    }
}
