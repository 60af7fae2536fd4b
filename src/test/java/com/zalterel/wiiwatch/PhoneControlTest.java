/*
 * Tests how the app links the phone and the watch under Robolectric: forwarding notifications, the
 * find-phone alarm, media and camera commands, and call alerts. Most tests first call connect,
 * which starts the app through TestApp, announces the watch by broadcast, lets the Watch double
 * accept and respond, then clears what it has recorded. After that, each test either feeds events
 * to the N listener or makes the watch notify a characteristic. It then checks what reached the
 * watch, which broadcasts or activities appeared, or what changed on the phone.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.N;
import com.zalterel.wiiwatch.common.ble.assist.RemoteCameraActivity;
import com.zalterel.wiiwatch.common.ble.assist.RemoteMusicManager;
import com.zalterel.wiiwatch.module.main.ui.MainActivity;
import com.zalterel.wiiwatch.module.noti.set.IgnoreList;
import com.zalterel.wiiwatch.module.setting.ui.NotiSetingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {
    /**
     * Robolectric's application, so sent broadcasts and started activities can be read back
     * through its shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to set the music stream volume before a command and read it back after.
     */
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private TestApp app;
    private Watch watch;
    /**
     * Null unless connect is called with true, so only tests that build the service may use it.
     */
    private N listener;

    /** The app with its notification listener bound, and the watch connected. */
    private void connect(boolean withListener) {
        app = TestApp.start();
        if (withListener) {
            listener = Robolectric.buildService(N.class).create().get();
        }
        watch = new Watch();
        context.sendBroadcast(new Intent("com.wiiWatch.bluetooth.selectedDevice").putExtra("mac", Watch.MAC).putExtra("isConnect", true));
        // Lets the broadcast be handled before the watch is asked to accept the connection.
        TestApp.idle(100);
        watch.accept();
        watch.respond();
        // The long idle gives setup traffic time to finish; clearing written afterwards leaves
        // only each test's own writes.
        TestApp.idle(7000);
        watch.written.clear();
    }

    /**
     * Ongoing is set to the opposite of clearable. The post time 1000 and the tag "tag" reappear
     * as fields in the forwarded text.
     */
    private static StatusBarNotification notification(String pkg, int id, CharSequence title, String text, boolean clearable) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setOngoing(!clearable).build();
        return new StatusBarNotification(pkg, pkg, id, "tag", 0, 0, n, Process.myUserHandle(), null, 1000L);
    }

    /**
     * Gathers the notiData extra from every forwarding broadcast sent since the test began, in the
     * order they were sent.
     */
    private List<String> forwarded() {
        List<String> data = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.weitetech.smartconnect.wiiwear.bluetooth.notification".equals(i.getAction())) {
                data.add(i.getStringExtra("notiData"));
            }
        }
        return data;
    }

    @Test
    public void aPostedNotificationReachesTheWatchIn20BytePiecesInOrder() {
        connect(true);
        // A bold span on the title; the expected text below holds plain "Anna", so only the
        // characters are forwarded.
        android.text.SpannableString styled = new android.text.SpannableString("Anna");
        styled.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, 4, 0);
        listener.onNotificationPosted(notification("com.chat", 7, styled, "See you at the station at eight", true));
        TestApp.idle(100);
        // Fields joined by ♖: title, text, post time, tag, id, then 1.
        String expected = "Anna♖See you at the station at eight♖1000♖tag♖7♖1";
        // The prefix counts bytes, not characters, so the multi-byte separator makes it larger
        // than the string length.
        expected = "N" + expected.getBytes().length + "." + expected;
        // Ceiling division into 20-byte pieces; a 45-byte message gives (45 + 19) / 20 = 3 pieces.
        int pieces = (expected.getBytes().length + 19) / 20;
        TestApp.waitFor(() -> watch.written.size() >= pieces);
        StringBuilder received = new StringBuilder();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (byte[] piece : watch.written) {
            assertTrue(piece.length <= 20);
            // Joining the pieces in the order they were written must rebuild the message exactly,
            // which checks both the split and the order.
            bytes.write(piece, 0, piece.length);
        }
        assertEquals(pieces, watch.written.size());
        assertEquals(expected, new String(bytes.toByteArray()));
    }

    @Test
    public void listedPackagesAndCallRulesDecideWhatIsForwarded() throws Exception {
        // The block list file is written before the app starts, one package per line.
        File blockFile = new File(Environment.getExternalStorageDirectory(), "WiiWatch_block_list");
        try (FileWriter w = new FileWriter(blockFile)) {
            w.write("com.blocked\n");
        }
        connect(true);
        IgnoreList.getInstance().addIgnoreItem("com.ignored");
        // Ignored, blocked, the app's own package and system UI: none of these may produce a
        // broadcast.
        for (String pkg : new String[]{"com.ignored", "com.blocked", context.getPackageName(), "com.android.systemui"}) {
            listener.onNotificationPosted(notification(pkg, 1, "t", "x", true));
        }
        // A non-clearable ordinary notification and a dialer notification with ongoing-call text
        // are also held back at this point.
        listener.onNotificationPosted(notification("com.chat", 2, "t", "x", false));
        listener.onNotificationPosted(notification("com.android.dialer", 3, "Bob", "正在通话", false));
        TestApp.idle(100);
        // Compared with an empty list so a failure prints whatever was forwarded.
        assertEquals(new ArrayList<String>(), forwarded());

        // A call notification with no title or text is still forwarded, with stock unknown-call
        // and in-call strings put in their place.
        listener.onNotificationPosted(notification("com.android.incallui", 4, null, null, false));
        listener.onNotificationPosted(notification("com.android.server.telecom", 5, null, null, true));
        TestApp.idle(100);
        List<String> sent = forwarded();
        assertEquals(2, sent.size());
        String call = context.getString(R.string.unknown_call) + "♖" + context.getString(R.string.inCall);
        // The first broadcast ends with the call's id 4 and the trailing 1; the second ends with
        // ♖2♖2 instead.
        assertTrue(sent.get(0), sent.get(0).endsWith("♖4♖1"));
        assertTrue(sent.get(0).contains(call));
        assertTrue(sent.get(1), sent.get(1).endsWith("♖2♖2"));
    }

    @Test
    public void withoutNotificationAccessTheSettingsOpenWithATip() {
        // Without the listener service, connecting must open the notification-access settings
        // screen.
        connect(false);
        Intent settings = null;
        Intent started;
        // Drains every started activity, because the settings intent need not be the last one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(started.getAction())) {
                settings = started;
            }
        }
        assertTrue(settings != null);
        // The tip dialog is shown alongside the settings screen.
        assertEquals(context.getString(R.string.notification_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withNotificationAccessNothingOpens() {
        connect(true);
        Intent started;
        // Every activity started during connect is checked, not only the last one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(started.getAction()));
        }
    }

    @Test
    public void theAppsScreenListsPersonalAppsAndKeepsTheSwitchedOffOnes() throws Exception {
        // Three installed packages, one flagged as a system app; com.b is installed before com.a.
        for (String[] app : new String[][]{{"com.b", "banana"}, {"com.a", "Apple"}, {"com.sys", "System"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            info.applicationInfo.flags = app[0].equals("com.sys") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        app = TestApp.start();
        // Marking com.b as ignored before opening the screen should show its switch as off.
        IgnoreList.getInstance().addIgnoreItem("com.b");
        TestApp.click(app.activity, R.id.app_reminder);
        Intent intent = null;
        Intent started;
        // The app-reminder click starts NotiSetingActivity; its intent is captured so the screen
        // can be built with it.
        while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(NotiSetingActivity.class.getName())) {
                intent = started;
            }
        }
        ActivityController<NotiSetingActivity> screen = Robolectric.buildActivity(NotiSetingActivity.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.list_notify_personal_app);
        // The adapter is filled asynchronously, so the test waits for it first.
        TestApp.waitFor(() -> list.getAdapter() != null);
        // Two rows: the system app is left out, and Apple sorts before banana although it was
        // installed second.
        assertEquals(2, list.getAdapter().getCount());
        TestApp.idle(100);
        // After idling, the list has laid out both rows as children.
        assertEquals(2, list.getChildCount());
        android.view.View apple = list.getAdapter().getView(0, null, list);
        android.view.View banana = list.getAdapter().getView(1, null, list);
        assertEquals("Apple", ((TextView) apple.findViewById(R.id.package_text)).getText().toString());
        assertFalse(((Switch) banana.findViewById(R.id.package_switch)).isChecked());
        ((Switch) apple.findViewById(R.id.package_switch)).setChecked(false);
        ((Switch) banana.findViewById(R.id.package_switch)).setChecked(true);
        screen.pause().stop().destroy();

        // After the screen is destroyed and TestApp.resetSingletons runs, IgnoreList is read again
        // to check what the screen saved.
        TestApp.resetSingletons();
        assertTrue(IgnoreList.getInstance().getIgnoreList().contains("com.a"));
        assertFalse(IgnoreList.getInstance().getIgnoreList().contains("com.b"));
    }

    @Test
    public void theWatchOpensANotificationAndItIsCancelledOnThePhone() {
        connect(true);
        // Two notifications share id 42 from different packages. The mail one is removed, so the
        // later cancel by id can only hit com.chat's.
        StatusBarNotification other = notification("com.mail", 42, "Bob", "Hello", true);
        listener.onNotificationPosted(other);
        StatusBarNotification sbn = notification("com.chat", 42, "Anna", "Hi", true);
        // Registered as active so the cancel can be seen through getActiveNotifications.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        listener.onNotificationRemoved(other);
        // A null intent is accepted and the service asks to be restarted if killed.
        assertEquals(android.app.Service.START_STICKY, listener.onStartCommand(null, 0, 1));
        // The watch's reply uses the same N<bytes>.<payload> form as forwarded data; the payload
        // carries id 42.
        watch.notify(BleGattUuid.Char.RECEIVE_DATA, "N6.42♖2".getBytes());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other started services are skipped until one with a notiId extra appears.
        while (open != null && open.getStringExtra("notiId") == null) {
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("42", open.getStringExtra("notiId"));
        // Feeding the captured intent back to the listener performs the cancel.
        listener.onStartCommand(open, 0, 2);
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void findPhoneRingsAtFullVolumeUntilOkOrTheNextPacket() {
        connect(true);
        // Starting below the maximum shows the alarm raising the volume and then restoring it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Two rounds: the first ends the alarm with the dialog's OK button, the second with a
        // further packet from the watch.
        for (boolean byOk : new boolean[]{true, false}) {
            watch.notify(BleGattUuid.Char.RECEIVE_DATA, new byte[]{0x02});
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // An overlay window type, so the dialog can show above other apps.
            assertEquals(android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
            assertEquals(context.getString(R.string.watch_find_phone), shadowOf(dialog).getMessage().toString());
            assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            if (byOk) {
                dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            } else {
                watch.notify(BleGattUuid.Char.RECEIVE_DATA, new byte[]{0x07});
            }
            TestApp.idle(100);
            assertFalse(dialog.isShowing());
            // Both ways of ending restore the earlier volume of 3.
            assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    private List<Integer> mediaKeys() {
        List<Integer> keys = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                KeyEvent key = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are counted, so each command yields one entry even if a
                // matching key-up is sent.
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    keys.add(key.getKeyCode());
                }
            }
        }
        return keys;
    }

    @Test
    public void musicCommandsBecomeMediaKeysVolumeAndPlayInfo() {
        connect(true);
        // Five commands sent in order must map one-to-one, in the same order, to the five key
        // codes below.
        for (int command : new int[]{RemoteMusicManager.POSITION_OF_LAUNCH, RemoteMusicManager.POSITION_OF_PLAY,
                RemoteMusicManager.POSITION_OF_PAUSE, RemoteMusicManager.POSITION_OF_PREV, RemoteMusicManager.POSITION_OF_NEXT}) {
            watch.notify(BleGattUuid.Char.MUSIC_CONTROLL, new byte[]{(byte) command});
        }
        assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_MUSIC, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        watch.notify(BleGattUuid.Char.MUSIC_CONTROLL, new byte[]{RemoteMusicManager.POSITION_OF_VOLUME_UP});
        // Volume up raises the music stream by exactly one step, from 4 to 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        watch.notify(BleGattUuid.Char.MUSIC_CONTROLL, new byte[]{RemoteMusicManager.POSITION_OF_GET_INFO});
        // The info request is answered with this exact text as the watch's first received text.
        assertEquals("9 0 00 31 0  30 1 0 32 1 5 FF", watch.texts().get(0));
    }

    @Test
    public void theSettingsSwitchTurnsRemoteMusicOff() {
        connect(true);
        // Clicking the music switch turns it off from its checked state.
        TestApp.click(app.activity, R.id.sv_music);
        watch.notify(BleGattUuid.Char.MUSIC_CONTROLL, new byte[]{RemoteMusicManager.POSITION_OF_PLAY});
        assertEquals(new ArrayList<Integer>(), mediaKeys());
        // A fresh MainActivity reads the stored setting back: music stays off and camera is
        // unaffected.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle(100);
        assertFalse(((Switch) again.findViewById(R.id.sv_music)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sv_camera)).isChecked());
    }

    @Test
    public void cameraCommandsOpenCaptureAndCloseTheCameraScreen() {
        connect(true);
        // Before the camera screen is open, these commands must not start it.
        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{4});
        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{6});
        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{3});
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent() != null
                    && started.getComponent().getClassName().equals(RemoteCameraActivity.class.getName()));
        }

        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{0});
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RemoteCameraActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent so the activity receives the same extras.
        RemoteCameraActivity camera = Robolectric.buildActivity(RemoteCameraActivity.class, open).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview);
        // Robolectric gives the preview a fake holder whose surface is never created, so the
        // callbacks are fired by hand to make the activity open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());

        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{4});
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one JPEG: commands sent before the screen opened saved no picture.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        watch.notify(BleGattUuid.Char.CAMERA_CONTROLL, new byte[]{6});
        // Command 6 closes the camera screen it left alone earlier.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void anIncomingCallRingsTheWatch() {
        connect(true);
        // The TelephonyManager is taken from the app's service, so the shadow change reaches the
        // service's call-state listener.
        TelephonyManager phone = (TelephonyManager) app.service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        TestApp.idle(100);
        // A ringing call produces exactly one command to the watch, the value 7.
        assertEquals(java.util.Arrays.asList(7), watch.commands());
    }
}
