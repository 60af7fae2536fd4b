/*
 * Runs the shared MapJobs tests against GgMapFragment, the default outside zh-rCN, with map()
 * reading the fragment's mgoogleMap field. It adds checks for moves into another cell, for
 * database queries by date and by location, for the location button using the last known position,
 * and for the connection flag surviving view rebuilds.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.support.v4.app.Fragment;

import com.zalterel.wiiwatch.module.map.database.TracereplayDbAdapter;
import com.zalterel.wiiwatch.module.map.record.PathRecord;
import com.zalterel.wiiwatch.module.map.ui.GgMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Outside CN the map tab is GgMapFragment. */
@RunWith(RobolectricTestRunner.class)
public class GgMapTest extends MapJobs {

    @Override
    protected Class<? extends Fragment> fragmentClass() {
        return GgMapFragment.class;
    }

    @Override
    protected Object map() {
        return TestApp.field(fragment, "mgoogleMap");
    }

    @Test
    public void aMoveIntoAnotherCellAnyWayIsRecorded() {
        recordTwo();
        // recordTwo left two records. Of the three positions fed after it, exactly one is not
        // stored, so the total is four rather than five.
        fix(31.035, 121.01);
        fix(30.5, 121.01);
        fix(30.5, 120.5);
        assertEquals(4, records(today()).size());
    }

    @Test
    public void recordsAreFoundByDateAndByLocation() {
        TracereplayDbAdapter db = new TracereplayDbAdapter(context).open();
        // The arguments are location text, time, address, battery and date, the same order
        // storeDay uses.
        db.createrecord("30.5,120.5", "2026-03-05 08:00:00", "Bund 1", "40", "2026-03-05");
        db.createrecord("30.6,120.6", "2026-03-06 08:00:00", "Bund 2", "41", "2026-03-06");
        // The query matches the date field alone, so only the first of the two records is found.
        assertEquals(1, db.queryRecordByDate("2026-03-05").size());
        // The record is found by the exact location text it was stored with.
        PathRecord found = db.queryRecordByLocation("30.6,120.6");
        assertEquals("Bund 2", found.getAddress());
        assertEquals("41", found.getBattery());
        assertEquals(2, db.queryRecordAll().size());
    }

    @Test
    public void theLocationButtonUsesTheLastKnownFixBeforeAnyUpdate() {
        android.location.Location last = new android.location.Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(31.2);
        last.setLongitude(121.4);
        // The last known position is set before connecting and before any location update arrives.
        // The camera can therefore only have taken 31.2 from that stored position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        connect();
        click(R.id.tv_location);
        assertEquals(31.2, cameraLatitude(), 1e-9);
    }

    @Test
    public void theTabKeepsHearingTheWatchAcrossViewRebuilds() {
        // Two detach-and-attach cycles happen before connecting. A true isConnect afterwards shows
        // the fragment still receives the connection broadcast.
        rebuildView();
        rebuildView();
        connect();
        assertTrue((Boolean) TestApp.field(fragment, "isConnect"));
    }
}
