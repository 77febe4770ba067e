package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: names the device service a GoogleApiClient needs for it.
 */
public final class Api {

    final String mServiceName;

    public Api(String serviceName) {
        mServiceName = serviceName;
    }
}
