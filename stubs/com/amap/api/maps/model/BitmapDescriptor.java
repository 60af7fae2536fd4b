/*
 * Stand-in for the AMap map SDK's BitmapDescriptor, which no registry here serves: it keeps the
 * resource or view the icon was made from.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
