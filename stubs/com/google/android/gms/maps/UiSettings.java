/*
 * Stand-in for Google Maps' UiSettings. The placeholder map has no controls or gestures, so it
 * only keeps the settings.
 */
package com.google.android.gms.maps;

/**
 * Only stores each flag, and every flag starts false, unlike Google Maps, where most controls and
 * gestures are on by default.
 */
public class UiSettings {
    boolean zoomControlsEnabled;
    boolean compassEnabled;
    boolean myLocationButtonEnabled;
    boolean indoorLevelPickerEnabled;
    boolean mapToolbarEnabled;
    boolean scrollGesturesEnabled;
    boolean zoomGesturesEnabled;
    boolean tiltGesturesEnabled;
    boolean rotateGesturesEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
