/*
 * Tests the app's start-up under Robolectric: the first tab and title, the foreground service
 * notification, the chained permission requests, and tab switching with its location check. It
 * also covers the main screen's repeating handler task and the start of log capture. Each test
 * starts its own app through TestApp, then reads views, shadows, or private fields fetched by
 * reflection.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalterel.wiiwatch.module.main.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the screen title from the tv_tittle view, the one that the tab switches update.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_tittle)).getText().toString();
    }

    @Test
    public void opensOnTheHomeTabWithTheServiceInTheForeground() {
        TestApp app = TestApp.start();
        ViewPager pager = app.activity.findViewById(R.id.vp_myViewPager);
        // The middle of three pages: the map tab is page 0 and the settings tab is page 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(context.getString(R.string.app_name), title(app.activity));
        // Before any watch connects, the Bluetooth status icon uses the bluetoothstatus_no image.
        assertEquals(R.mipmap.bluetoothstatus_no,
                shadowOf(((ImageView) app.activity.findViewById(R.id.iv_bluetoothStatus)).getDrawable()).getCreatedFromResId());

        Notification notification = shadowOf(app.service).getLastForegroundNotification();
        assertEquals(context.getString(R.string.keep_running), notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the foreground notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void asksForThePermissionsOneAfterAnother() {
        // No permissions are granted at start, so each grant drives the next request.
        TestApp app = TestApp.startWithoutPermissions();
        String[][] chain = {{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA},
                {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}};
        for (String[] step : chain) {
            // Granting the current permission under request code 1 must make the activity ask for
            // the next one: location, camera, read storage, then write storage.
            app.activity.onRequestPermissionsResult(1, new String[]{step[0]}, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(step[1], asked.requestedPermissions[0]);
        }
    }

    @Test
    public void tabsSwitchThePageAndTheTitle() {
        TestApp app = TestApp.start();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, opening the map tab should show a dialog asking to turn location on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ViewPager pager = app.activity.findViewById(R.id.vp_myViewPager);
        TestApp.click(app.activity, R.id.rb_map);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(context.getString(R.string.app_map), title(app.activity));
        assertEquals(context.getString(R.string.please_open_the_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestApp.click(app.activity, R.id.rb_setting);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(context.getString(R.string.app_set), title(app.activity));
        TestApp.click(app.activity, R.id.rb_sport);
        assertEquals(1, pager.getCurrentItem());

        // Clears the previous dialog so a null result proves that no new one appeared.
        ShadowAlertDialog.reset();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.click(app.activity, R.id.rb_map);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDestroyedMainScreenStopsItsScreenPollAndTheNextOneStartsIt() {
        TestApp app = TestApp.start();
        // Both private fields are read by reflection to check whether the runnable is still queued
        // on the handler.
        Runnable poll = TestApp.field(app.activity, "showAppRunnable");
        Handler handler = TestApp.field(app.activity, "handler");
        assertTrue(handler.hasCallbacks(poll));
        app.controller.pause().stop().destroy();
        // Destroying the activity must remove the queued runnable so it no longer runs for a dead
        // screen.
        assertFalse(handler.hasCallbacks(poll));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle(100);
        // The next MainActivity queues its own runnable on its own handler.
        assertTrue(((Handler) TestApp.field(again, "handler")).hasCallbacks(TestApp.field(again, "showAppRunnable")));
    }

    @Test
    public void resumingStartsTheLogCaptureThatGoesOnWithoutLogcat() {
        TestApp.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "WiiWatch_log");
        // The capture runs in the background, so the test waits for the first LogCatHelper entry
        // before checking the folder.
        TestApp.waitFor(() -> ShadowLog.getLogsForTag("LogCatHelper").size() > 0);
        assertTrue(dir.isDirectory());
        // The first entry must carry a message.
        assertNotNull(ShadowLog.getLogsForTag("LogCatHelper").get(0).msg);
    }
}
