/*
 * Boots the app under Robolectric the way the system would, then gives tests static helpers to
 * drive it. The constructor clears static state left by earlier tests, grants or withholds
 * permissions, enables the Bluetooth adapter, pauses frame callbacks, gives every media source a
 * fixed duration, creates MainActivity, and starts the BleSearchService that onCreate asked for
 * before bringing the activity to visible. open, click and idle move the main looper by bounded
 * amounts because MainActivity keeps reposting work. waitFor mixes looper steps with real sleeps
 * so background threads can finish. field and visibleTexts read state back.
 */
package com.zalterel.wiiwatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterel.wiiwatch.common.ble.BleGattManager;
import com.zalterel.wiiwatch.common.ble.BleOperatingManager;
import com.zalterel.wiiwatch.common.ble.BleSearchService;
import com.zalterel.wiiwatch.common.ble.assist.RemoteCameraService;
import com.zalterel.wiiwatch.common.ble.assist.RemoteMusicManager;
import com.zalterel.wiiwatch.common.utils.LogCatHelper;
import com.zalterel.wiiwatch.module.main.ui.MainActivity;
import com.zalterel.wiiwatch.module.noti.set.BlockList;
import com.zalterel.wiiwatch.module.noti.set.IgnoreList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host would: the launcher activity, then the services it asked for.
 */
public final class TestApp {
    /**
     * start() grants every entry at once; startWithoutPermissions() leaves them all ungranted.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BleSearchService service;

    /**
     * The steps must run in this order: singletons are reset before anything touches them, and
     * permissions and the adapter are set before onCreate can read them.
     */
    private TestApp(boolean granted) {
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Grants go on the application's shadow, so every activity and service built
            // afterwards sees them.
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Frames run only as the clock is advanced: the heart rate sector spins for ever.
        ShadowChoreographer.setPaused(true);
        // Every data source reports a 1000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The activity must be created first, because the service intent only exists once onCreate
        // has asked for it.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<BleSearchService> sc = Robolectric.buildService(BleSearchService.class, started);
        // The service gets startCommand (flags 0, start id 1) before the activity's onStart, so
        // the rest of the activity lifecycle runs with the service already started.
        service = sc.create().startCommand(0, 1).get();
        controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        // Runs work that resume and visible posted, plus anything due within the first 100 ms.
        idle(100);
    }

    /** The app started with every permission it asks for granted. */
    public static TestApp start() {
        return new TestApp(true);
    }

    public static TestApp startWithoutPermissions() {
        return new TestApp(false);
    }

    /** Opens the screen that the app last asked to start of the given class. */
    public static <A extends android.app.Activity> A open(android.app.Activity from, Class<A> screen) {
        Intent intent;
        // getNextStartedActivity consumes each intent it returns, so intents for other classes
        // that come before the match are thrown away. For example, with [A, B] queued, open(B)
        // drops A.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                // setup() runs create, start, postCreate, resume and visible with the app's own
                // intent, so the screen reads the same extras it would on a device.
                A activity = Robolectric.buildActivity(screen, intent).setup().get();
                idle(100);
                return activity;
            }
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    /** The screen's click on a view of the given id, then the looper runs. */
    public static void click(android.app.Activity activity, int id) {
        // An id missing from the layout makes findViewById return null, so the test fails with a
        // NullPointerException here.
        activity.findViewById(id).performClick();
        idle(100);
    }

    /** Advances the main looper a bounded time; MainActivity reposts a runnable for ever. */
    public static void idle(long millis) {
        // Moves the paused looper's clock forward by millis and runs only the tasks due within
        // that window, so a task that reposts itself cannot keep this call running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work finish and its results reach the main thread. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        // The limit is ten seconds of real time. If done never turns true, the method still
        // returns normally and the caller's next assertion is what fails.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            try {
                // A real sleep, since idling the looper gives no time to threads other than the
                // main one.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever the background work posted to the main thread after the last step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's singletons, and FileProvider's paths, which point at the previous test's
     * folders otherwise.
     */
    public static void resetSingletons() {
        try {
            // Clears FileProvider's static sCache map through reflection, so paths are resolved
            // again against this test's folders.
            Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Class<?> c : new Class<?>[]{BleOperatingManager.class, BleGattManager.class, RemoteMusicManager.class,
                RemoteCameraService.class, IgnoreList.class, BlockList.class, LogCatHelper.class, MainActivity.class}) {
            // Every static field that is not final in the listed classes is set to 0 if it is an
            // int and to null for any other type.
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        f.set(null, f.getType() == int.class ? (Object) 0 : null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /** A private field of the app's own code, for what only the app keeps. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        // Walks from the runtime class up through its superclasses. The first class that declares
        // the name wins, so a subclass field hides a superclass field with the same name.
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        // Depth-first, parent before children, in child index order.
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden container
        // prunes its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // TextView subclasses such as Button and EditText count too, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
