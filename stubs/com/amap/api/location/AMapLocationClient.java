/*
 * Stand-in for the AMap location SDK's client, which no registry here serves and whose fixes come
 * from AMap's servers. It hands on to android.location.LocationManager's GPS provider at the
 * option's interval, and fills the address parts from android.location.Geocoder when asked.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private final Context mContext;
    private final LocationManager mLocationManager;
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();

    private final LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(toAMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void startLocation() {
        try {
            // Updates come on the main looper with no minimum distance, and the option's mode,
            // Wi-Fi scan and mock settings are not used.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.interval, 0,
                    mGpsListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            AMapLocation failure = new AMapLocation(LocationManager.GPS_PROVIDER);
            failure.errorCode = 1;
            failure.errorInfo = String.valueOf(e.getMessage());
            report(failure);
        }
    }

    public void stopLocation() {
        mLocationManager.removeUpdates(mGpsListener);
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private void report(AMapLocation location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation fix = new AMapLocation(location);
        // With the address flag off, or with no Geocoder on the device, the address getters give
        // empty strings, whereas the AMap SDK fills them from its own servers.
        if (!mOption.needAddress || !Geocoder.isPresent()) {
            return fix;
        }
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                fix.address = orEmpty(a.getAddressLine(0));
                fix.country = orEmpty(a.getCountryName());
                fix.province = orEmpty(a.getAdminArea());
                fix.city = orEmpty(a.getLocality());
                fix.district = orEmpty(a.getSubLocality());
                fix.street = orEmpty(a.getThoroughfare());
                fix.streetNum = orEmpty(a.getSubThoroughfare());
            }
        } catch (IOException e) {
            fix.errorInfo = String.valueOf(e.getMessage());
        }
        return fix;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
