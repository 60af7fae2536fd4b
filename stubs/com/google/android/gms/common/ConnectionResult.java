/*
 * Stand-in for Google Play services' ConnectionResult: Play services need their app on the
 * device, which no machine here has.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
