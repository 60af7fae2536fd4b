/*
 * Stand-in for the AMap map SDK's UiSettings, which no registry here serves. The placeholder map
 * has no controls, so it only keeps the settings.
 */
package com.amap.api.maps;

public class UiSettings {
    boolean myLocationButtonEnabled;
    boolean zoomControlsEnabled;
    boolean scaleControlsEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }
}
