/*
 * Stand-in for Google Play services' GoogleApiAvailability. These stand-ins are the service, so
 * it is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The stand-in reports no error that the user could resolve.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
