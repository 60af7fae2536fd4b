/*
 * Turns stored "latitude,longitude" text back into an AMapLocation through one static helper,
 * which returns null for input it cannot read.
 */
package com.zalterel.wiiwatch.module.map.recorduitl;

import com.amap.api.location.AMapLocation;

public class Util {

    /**
     * Reads back the "latitude,longitude" text that the map fragments store; null for anything
     * else.
     */
    public static AMapLocation parseLocation(String latLonStr) {
        if (latLonStr == null) {
            return null;
        }
        // "30.6,120.6" splits into two parts, while "1,2,3" gives three and returns null. A
        // trailing comma, as in "30.6,", leaves one part, because split drops trailing empty
        // strings.
        String[] parts = latLonStr.split(",");
        if (parts.length != 2) {
            return null;
        }
        // The provider is empty, and only latitude and longitude are set on the new object.
        AMapLocation location = new AMapLocation("");
        try {
            location.setLatitude(Double.parseDouble(parts[0]));
            location.setLongitude(Double.parseDouble(parts[1]));
        } catch (NumberFormatException e) {
            // A part that is not a number, such as "x,120.5", gives null rather than a half-filled
            // location.
            return null;
        }
        return location;
    }
}
