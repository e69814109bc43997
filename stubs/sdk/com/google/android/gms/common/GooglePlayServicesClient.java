// Stand-in for com.google.android.gms.common.GooglePlayServicesClient, removed from Google Play
// services after the LocationClient era (play-services-base 16.0.1 no longer has it): the
// connection interface of the old Play services clients. Only its failure callback is used here;
// ConnectionResult comes from the real play-services-base.
package com.google.android.gms.common;

public interface GooglePlayServicesClient {

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
