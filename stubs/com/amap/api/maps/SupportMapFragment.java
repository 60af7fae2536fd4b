/*
 * Stand-in for the AMap map SDK's SupportMapFragment, which no registry here serves; the app's
 * MapFragment builds its own view around a MapView.
 */
package com.amap.api.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
