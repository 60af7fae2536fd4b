/*
 * Stand-in for Google Play services' LocationSettingsStates: whether the GPS provider was on.
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    final boolean gpsUsable;

    LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }
}
