/*
 * Stand-in for the AMap map SDK's CameraUpdate, which no registry here serves: a move of the
 * kept camera target and zoom that AMap.animateCamera applies.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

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
