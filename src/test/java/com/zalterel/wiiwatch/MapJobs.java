/*
 * Holds the map tab tests shared by GgMapTest and AMapTest. Each subclass names the fragment class
 * to find and how to reach its map object. setUp starts the app, finds that fragment among the
 * activity's fragments and switches to the map tab. Helpers feed GPS positions through the
 * shadowed LocationManager, connect a simulated Watch, seed the track database with records for
 * given days and read map state by reflection through TestApp.field.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.widget.BlueToothDialog;
import com.zalterel.wiiwatch.common.widget.WiredDialog;
import com.zalterel.wiiwatch.module.map.database.TracereplayDbAdapter;
import com.zalterel.wiiwatch.module.map.record.PathRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.List;

/**
 * The map tab's jobs, run for the fragment the locale picks: GgMapTest and AMapTest.
 */
public abstract class MapJobs {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected TestApp app;
    protected Fragment fragment;
    protected Watch watch;
    /**
     * The shadow of this manager delivers the simulated positions and lists registered listeners.
     */
    protected final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    protected abstract Class<? extends Fragment> fragmentClass();

    /** The fragment's map object. */
    protected abstract Object map();

    @Before
    public void setUp() {
        app = TestApp.start();
        // get() throws if no fragment of the subclass's class exists, which happens when the
        // locale picked the other fragment.
        fragment = app.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> fragmentClass().isInstance(f)).findFirst().get();
        TestApp.click(app.activity, R.id.rb_map);
    }

    protected void connect() {
        watch = new Watch();
        // The selectedDevice broadcast with the Watch's mac and isConnect true starts the
        // connection that the Watch then accepts.
        context.sendBroadcast(new android.content.Intent("com.wiiWatch.bluetooth.selectedDevice")
                .putExtra("mac", Watch.MAC).putExtra("isConnect", true));
        TestApp.idle(100);
        watch.accept();
        watch.respond();
        // The value 57 sent here is what later appears as a stored record's battery "57" and as
        // the info window's progress of 57.
        watch.notify(BleGattUuid.Char.TX_POWER_LEVEL, new byte[]{57});
    }

    /** A GPS fix; the app asks for one every 10 s, so each comes 11 s after the last. */
    protected void fix(double latitude, double longitude) {
        // Each position comes 11 s after the previous one, so it falls past the app's 10 s request
        // interval.
        TestApp.idle(11000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall-clock time and elapsed-realtime are both set to now, so the position looks current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        TestApp.idle(100);
    }

    protected static List<PathRecord> records(String date) {
        // A new adapter is opened on each call and left open.
        return new TracereplayDbAdapter(RuntimeEnvironment.getApplication()).open().queryRecordByDate(date);
    }

    protected static String today() {
        return LocalDate.now().toString();
    }

    protected void click(int id) {
        fragment.getView().findViewById(id).performClick();
        TestApp.idle(100);
    }

    protected double cameraLatitude() {
        // Reads the camera target's latitude by reflection on the map object's "target" field.
        return TestApp.field(TestApp.field(map(), "target"), "latitude");
    }

    protected float zoom() {
        return TestApp.field(map(), "zoom");
    }

    protected List<?> markers() {
        return TestApp.field(fragment, "marker");
    }

    /** The time shown in the info window the map shows now. */
    protected String infoTime() {
        View window = TestApp.field(map(), "infoWindow");
        return ((TextView) window.findViewById(R.id.tv_time)).getText().toString();
    }

    /** Picks a day of March 2026 in the open date picker, as a tap on it does. */
    protected void pickDay(int day) throws Exception {
        // Calls MaterialCalendarView's private dispatchOnDateSelected the way a tap does.
        // CalendarDay months here are zero-based, so month 2 is March, matching storeDay's "-03-"
        // dates.
        Method dispatch = MaterialCalendarView.class.getDeclaredMethod("dispatchOnDateSelected", CalendarDay.class, boolean.class);
        dispatch.setAccessible(true);
        dispatch.invoke(TestApp.field(fragment, "calendarView"), CalendarDay.from(2026, 2, day), true);
        TestApp.idle(100);
    }

    /** Records at 35.5, 35.6, ... on March 5th 2026 (36.5, ... on the 6th), one an hour from midnight. */
    protected void storeDay(int day, int count) {
        TracereplayDbAdapter db = new TracereplayDbAdapter(context).open();
        for (int i = 0; i < count; i++) {
            // storeDay(5, 2) stores "35.5,120.5" at day 5, hour "00", and "35.6,120.5" at hour
            // "01", each with battery "40" and an empty address.
            db.createrecord((30 + day) + "." + (5 + i) + ",120.5", "2026-03-0" + day + " 0" + i + ":00:00", "", "40", "2026-03-0" + day);
        }
        db.close();
    }

    /** Two of today's fixes recorded while connected, 57% battery, the second one north. */
    protected void recordTwo() {
        // The first position arrives before connecting and is not stored. The two after it are
        // stored with battery 57.
        fix(31.0, 121.0);
        connect();
        fix(31.01, 121.01);
        fix(31.03, 121.01);
    }

    @Test
    public void recordsFixesOnlyWhileConnected() {
        fix(31.0, 121.0);
        // A position before any connection leaves today with no records.
        assertEquals(0, records(today()).size());
        connect();
        fix(31.01, 121.01);
        fix(31.03, 121.01);
        // 31.03001 is about 1 m from 31.03 and is not stored, so the count stays at 2.
        fix(31.03001, 121.01);
        List<PathRecord> today = records(today());
        assertEquals(2, today.size());
        assertEquals(31.03, today.get(1).getStartpoint().getLatitude(), 1e-9);
        assertEquals("57", today.get(1).getBattery());
        assertTrue(today.get(1).getTime().startsWith(today() + " "));
    }

    @Test
    public void locationCentresOnTheWatchersPositionOrAsksForTheWatch() {
        // Without a watch, the button asks for one with a BlueToothDialog. After recordTwo it
        // centres on the last stored 31.03 at zoom 18.
        click(R.id.tv_location);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BlueToothDialog);
        recordTwo();
        click(R.id.tv_location);
        assertEquals(31.03, cameraLatitude(), 1e-9);
        assertEquals(18f, zoom(), 0.001);
    }

    @Test
    public void trajectoryNumbersTodaysRecordsAndTheArrowsStepThroughThem() {
        recordTwo();
        List<PathRecord> today = records(today());
        click(R.id.tv_trajectory);
        assertEquals(2, markers().size());
        // With records at 31.01 and 31.03, the camera rests at their midpoint, 31.02.
        assertEquals(31.02, cameraLatitude(), 1e-9);
        click(R.id.btn_map_right);
        // The right arrow moves to the second record. Its info window shows that record's time and
        // the battery progress 57.
        assertEquals(today.get(1).getTime(), infoTime());
        View window = TestApp.field(map(), "infoWindow");
        assertEquals(57, (int) TestApp.field(window.findViewById(R.id.cc_battery), "progress"));
        click(R.id.btn_map_left);
        assertEquals(today.get(0).getTime(), infoTime());
    }

    @Test
    public void trajectoryBeforeAnyFixPutsNoMarkerWithoutAPosition() {
        connect();
        click(R.id.tv_trajectory);
        // With no position yet, trajectory adds no marker to the map.
        assertEquals(0, ((List<?>) TestApp.field(map(), "markers")).size());
    }

    /** The tab's view destroyed and made again, as a pager does with a page out of reach. */
    protected void rebuildView() {
        android.support.v4.app.FragmentManager fm = app.activity.getSupportFragmentManager();
        // Detaching and attaching destroys and recreates the fragment's view while the fragment
        // itself stays.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        TestApp.idle(100);
    }

    @Test
    public void lineShowsAndHidesTheTrackOrSaysTwoPointsAreNeeded() {
        recordTwo();
        click(R.id.btn_line);
        // Before a trajectory is shown, the line button only opens WiredDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof WiredDialog);
        click(R.id.tv_trajectory);
        click(R.id.btn_line);
        List<?> lines = TestApp.field(map(), "polylines");
        // Once the trajectory is shown, the first press makes the newest polyline visible and the
        // next press hides it.
        assertTrue((Boolean) TestApp.field(lines.get(lines.size() - 1), "visible"));
        click(R.id.btn_line);
        assertFalse((Boolean) TestApp.field(lines.get(lines.size() - 1), "visible"));
    }

    @Test
    public void theLineHoldsTheShownDaysPointsOnce() throws Exception {
        storeDay(5, 3);
        recordTwo();
        click(R.id.tv_trajectory);
        // Three presses show, hide and show the line. The newest polyline still holds today's two
        // points, so repeated showing adds no duplicates.
        for (int press = 0; press < 3; press++) {
            click(R.id.btn_line);
        }
        List<?> lines = TestApp.field(map(), "polylines");
        assertEquals(2, ((List<?>) TestApp.field(lines.get(lines.size() - 1), "points")).size());
        click(R.id.btn_line);
        click(R.id.btn_date);
        // After picking the 5th, the line holds that day's three stored points instead of today's.
        pickDay(5);
        click(R.id.btn_line);
        lines = TestApp.field(map(), "polylines");
        assertEquals(3, ((List<?>) TestApp.field(lines.get(lines.size() - 1), "points")).size());
    }

    @Test
    public void theDatePickerDotsRecordedDaysAndShowsTheChosenDay() throws Exception {
        storeDay(5, 2);
        storeDay(6, 1);
        connect();
        click(R.id.btn_date);
        PopupWindow popup = TestApp.field(fragment, "pw");
        assertTrue(popup.isShowing());
        MaterialCalendarView calendar = TestApp.field(fragment, "calendarView");
        List<DayViewDecorator> decorators = TestApp.field(calendar, "dayViewDecorators");
        // The dot decorator is added asynchronously, so the test waits until it exists.
        TestApp.waitFor(() -> !decorators.isEmpty());
        DayViewDecorator dots = decorators.get(0);
        // Only days with stored records are dotted. The 5th has records and the 7th has none.
        assertTrue(dots.shouldDecorate(CalendarDay.from(2026, 2, 5)));
        assertFalse(dots.shouldDecorate(CalendarDay.from(2026, 2, 7)));

        pickDay(5);
        assertEquals(2, markers().size());
        assertEquals(35.5, cameraLatitude(), 1e-9);
        // Picking the 5th shows its two markers with the camera at 35.5 and closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void zoomButtonsZoomInAndOut() {
        float start = zoom();
        // btn_connect zooms in by one step and each btn_reduce zooms out by one, so one in and two
        // out end at start − 1.
        click(R.id.btn_connect);
        assertEquals(start + 1, zoom(), 0.001);
        click(R.id.btn_reduce);
        click(R.id.btn_reduce);
        assertEquals(start - 1, zoom(), 0.001);
    }

    @Test
    public void theSeekBarPicksTheMarkerForItsShare() throws Exception {
        storeDay(5, 3);
        storeDay(6, 4);
        storeDay(7, 30);
        connect();
        SeekBar bar = fragment.getView().findViewById(R.id.sb_progress);
        // Pairs of progress and expected marker index for 3, 4 and 30 records. With three records,
        // 33 gives the first marker and 34 the second. With four, 25 and 26 fall on either side of
        // the first boundary. For thirty, 100 gives the last marker, index 29.
        int[][][] progressToIndex = {{{33, 0}, {34, 1}, {100, 2}}, {{25, 0}, {26, 1}, {75, 2}, {100, 3}}, {{100, 29}}};
        for (int day = 0; day < 3; day++) {
            click(R.id.btn_date);
            pickDay(5 + day);
            for (int[] p : progressToIndex[day]) {
                bar.setProgress(p[0]);
                TestApp.idle(100);
                // The expected time is built the same way storeDay builds it, so index i matches
                // hour text "0" + i.
                assertEquals("2026-03-0" + (5 + day) + " 0" + p[1] + ":00:00", infoTime());
            }
        }
    }

    @Test
    public void theArrowsStepFromTheMarkerShown() throws Exception {
        storeDay(5, 2);
        storeDay(6, 4);
        connect();
        click(R.id.btn_date);
        pickDay(6);
        for (int press = 0; press < 3; press++) {
            click(R.id.btn_map_right);
        }
        // On the 6th, three right presses from the first marker reach the fourth and last, hour
        // 03.
        assertEquals("2026-03-06 03:00:00", infoTime());
        click(R.id.btn_date);
        pickDay(5);
        click(R.id.btn_map_left);
        // After picking the 5th, left from its first marker stays on hour 00.
        assertEquals("2026-03-05 00:00:00", infoTime());
        click(R.id.btn_date);
        pickDay(6);
        click(R.id.btn_map_right);
        // Picking the 6th again starts from its first marker, so one right press gives hour 01.
        assertEquals("2026-03-06 01:00:00", infoTime());

        SeekBar bar = fragment.getView().findViewById(R.id.sb_progress);
        // The touch point is three quarters of the way across the track inside the padding. With
        // four records this selects the third marker, hour 02.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
        TestApp.idle(100);
        assertEquals("2026-03-06 02:00:00", infoTime());
        click(R.id.btn_map_right);
        // The right arrow continues from the marker the seek bar chose, reaching hour 03.
        assertEquals("2026-03-06 03:00:00", infoTime());
    }
}
