package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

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
    public void onlyAMoveNorthOrEastOfTheLastFixIsRecorded() {
        recordTwo();
        fix(30.5, 121.01);
        fix(30.5, 121.2);
        assertEquals(3, records(today()).size());
    }
}
