/*
 * Stand-in for Google Maps' CameraUpdate: a move of the
 * kept camera target and zoom that GoogleMap.animateCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final float zoomBy;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;

    CameraUpdate(float zoomBy, LatLng target, float zoom, LatLngBounds bounds) {
        this.zoomBy = zoomBy;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }
}
