/*
 * Stand-in for Google Maps' GoogleMap, which is not served and is a map renderer. It draws
 * nothing but keeps what the app puts on it: markers, lines, the camera's target and zoom, and
 * the info window, which it shows in its fragment's view.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, polylines, the camera target and zoom, and shows the adapter's info window view
 * inside the fragment's layout. animateCamera jumps at once, ignores the duration and calls
 * onFinish before returning, unlike Google Maps, which animates. For bounds it centres the camera
 * and sets zoom to log2(360/span), capped at 20, so a 0.5-degree span gives about 9.5. Without an
 * adapter, showInfoWindow shows nothing, where Google Maps shows its default window.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private final ViewGroup host;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    LatLng target = new LatLng(39.9, 116.4);
    float zoom = 10;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private View infoWindow;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    GoogleMap(ViewGroup host) {
        this.host = host;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        showInfoWindowView(null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update.bounds != null) {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
            if (span > 0) {
                zoom = (float) Math.min(20, Math.log(360 / span) / Math.log(2));
            }
        } else if (update.target != null) {
            target = update.target;
            zoom = update.zoom;
        }
        zoom += update.zoomBy;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Called by Marker.showInfoWindow.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        showInfoWindowView(view != null ? view : infoWindowAdapter.getInfoContents(marker));
    }

    private void showInfoWindowView(View view) {
        if (infoWindow != null) {
            host.removeView(infoWindow);
        }
        infoWindow = view;
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            host.addView(view);
        }
    }
}
