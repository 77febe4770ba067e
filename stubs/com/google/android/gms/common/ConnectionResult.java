package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the status of a stand-in GoogleApiClient connection.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }
}
