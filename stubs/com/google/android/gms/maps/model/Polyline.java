/*
 * Stand-in for Google Maps' Polyline.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the points but drops the options' width and color.
 */
public class Polyline {
    private List<LatLng> points;
    private boolean visible = true;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
