/*
 * Stand-in for the AMap map SDK's MyLocationStyle, which no registry here serves.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_SHOW = 0;
    int myLocationType = LOCATION_TYPE_SHOW;
    BitmapDescriptor myLocationIcon;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }
}
