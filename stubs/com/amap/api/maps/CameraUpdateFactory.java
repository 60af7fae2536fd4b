/*
 * Stand-in for the AMap map SDK's CameraUpdateFactory, which no registry here serves.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(1, null, 0, null);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(-1, null, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(0, target, zoom, null);
    }

    /**
     * The padding is dropped, so only the bounds set the camera.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(0, null, 0, bounds);
    }
}
