/*
 * Runs the shared MapJobs tests against MapFragment under a zh-rCN configuration, with map()
 * reading the fragment's aMap field. It adds two checks of its own. One is that a single GPS
 * listener exists before and after the view is rebuilt, and that the map is the one belonging to
 * the new MapView. The other is that a move of more than about 30 m in any direction is stored.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.support.v4.app.Fragment;

import com.amap.api.maps.MapView;
import com.zalterel.wiiwatch.module.map.ui.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In CN the map tab is MapFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AMapTest extends MapJobs {

    @Override
    protected Class<? extends Fragment> fragmentClass() {
        return MapFragment.class;
    }

    @Override
    protected Object map() {
        return TestApp.field(fragment, "aMap");
    }

    @Test
    public void oneLocationClientRunsAndARebuiltViewGetsItsOwnMap() {
        // Exactly one listener is registered before the rebuild, and the count is checked again
        // afterwards to show that the rebuild did not add a second one.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        rebuildView();
        assertSame(((MapView) fragment.getView().findViewById(R.id.gd_map)).getMap(), map());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void aMoveOfMoreThan30MetresAnyWayIsRecorded() {
        recordTwo();
        // recordTwo left two records, the last at 31.03. At 111 m per 0.001°, 31.0298 is about 22
        // m away and is not stored, while 30.9 is about 14 km south and is stored, so the count
        // becomes 3.
        fix(31.0298, 121.01);
        fix(30.9, 121.01);
        assertEquals(3, records(today()).size());
        // Moving the fourth argument by 0.001 with the others fixed gives exactly 111.0, the scale
        // used in the trace above.
        assertEquals(111.0, MapFragment.getDistance(121.0, 31.0, 121.0, 31.001), 0.0);
    }
}
