/*
 * Wraps one SharedPreferences file with typed getters and setters, each setter committing before
 * it returns, plus window and intent helpers. Daily values are keyed by a date string followed by
 * "_steps" or "_heartrate", so callers must use the same date format to write and to read;
 * get_currentDate_with_format with an empty format gives that key. Missing values read as false,
 * null, an empty string or 0, depending on the getter.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The watch's stored state, kept in the "shoubiao_share" preferences: the connection, the
 * connected watch, its device info and the day-by-day steps and heart rate. Also the screen shot
 * and share helpers of the chart screens.
 */
public class ShoubiaoTools {
    private static final String shareXml = "shoubiao_share";
    private final SharedPreferences sp;

    public ShoubiaoTools(Context context) {
        sp = context.getSharedPreferences(shareXml, Context.MODE_PRIVATE);
    }

    public void set_bluetooth_connected_state(boolean isConnected) {
        // commit writes synchronously and blocks the caller until the file is saved, as every
        // setter here does.
        sp.edit().putBoolean("isblu", isConnected).commit();
    }

    public boolean get_bluetooth_connected_state() {
        return sp.getBoolean("isblu", false);
    }

    public void set_bluetooth_connected_name(String name) {
        sp.edit().putString("connected_name", name).commit();
    }

    public String get_bluetooth_connected_name() {
        // null until a connected watch has reported a name.
        return sp.getString("connected_name", null);
    }

    public void set_bluetooth_connected_address(String address) {
        sp.edit().putString("connected_address", address).commit();
    }

    public String get_bluetooth_connected_address() {
        return sp.getString("connected_address", null);
    }

    /**
     * Maps a scan RSSI in dBm to the signal levels 1 (weakest) to 5 (strongest).
     */
    public int getRSSIWithData(int rssi) {
        // The thresholds step by 10 dBm: -65 gives 4, -85 gives 2, and anything below -90 gives 1.
        if (rssi >= -60) {
            return 5;
        } else if (rssi >= -70) {
            return 4;
        } else if (rssi >= -80) {
            return 3;
        } else if (rssi >= -90) {
            return 2;
        }
        return 1;
    }

    public void set_watch_device_info(String info) {
        sp.edit().putString("watch_device_info", info).commit();
    }

    public String get_watch_device_info() {
        // Defaults to an empty string, unlike the name and address getters.
        return sp.getString("watch_device_info", "");
    }

    public void set_device_info_upload_state(boolean uploaded) {
        sp.edit().putBoolean("device_info_uploaded", uploaded).commit();
    }

    public boolean get_device_info_upload_state() {
        return sp.getBoolean("device_info_uploaded", false);
    }

    /**
     * Asks the user to leave the app out of battery optimisation, unless it already is.
     */
    public void ignoreBatteryOptimization(Activity activity) {
        // Battery optimisation exemptions exist only from API 23, so earlier versions need
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The request screen takes the app as a package Uri.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * Today in the given format; "" means yyyy-MM-dd, the day key of the stored values.
     */
    public String get_currentDate_with_format(String format) {
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd";
        }
        // Uses the device's default locale and time zone, so the day key changes at local
        // midnight.
        return new SimpleDateFormat(format).format(new Date());
    }

    public void set_steps_with_date(String date, int steps) {
        // The key is the date followed by _steps, so each distinct date string keeps its own
        // count.
        sp.edit().putInt(date + "_steps", steps).commit();
    }

    public int get_steps_with_date(String date) {
        // A day with nothing stored reads as 0 steps.
        return sp.getInt(date + "_steps", 0);
    }

    public void set_heartrate_with_date(String date, int heartRate) {
        sp.edit().putInt(date + "_heartrate", heartRate).commit();
    }

    public int get_heartrate_with_date(String date) {
        return sp.getInt(date + "_heartrate", 0);
    }

    /**
     * A picture of the activity's window, without the status bar unless withStatusBar.
     */
    public Bitmap snapShot(Activity activity, boolean withStatusBar) {
        View view = activity.getWindow().getDecorView();
        // The window must be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        if (!withStatusBar) {
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            // frame.top is where the visible frame starts below the status bar: with a 72px bar on
            // a 1920px window the result is 1848px tall.
            bitmap = Bitmap.createBitmap(bitmap, 0, frame.top, bitmap.getWidth(), bitmap.getHeight() - frame.top);
        }
        return bitmap;
    }

    /**
     * Opens the system's share sheet titled activityTitle, with the picture as a content Uri.
     */
    public void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (bitmap != null) {
            // One fixed cache file, so each share overwrites the previous picture.
            File file = new File(context.getCacheDir(), "share.png");
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The authority is the package name plus .fileprovider and has to match the app's
                // FileProvider.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        Intent chooser = Intent.createChooser(intent, activityTitle);
        // Needed because context may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
