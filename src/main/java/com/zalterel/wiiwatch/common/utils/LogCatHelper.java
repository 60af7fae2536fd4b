/*
 * Starts a logcat child process on a named background thread and copies the lines that contain
 * this process's id into a dated log file under the folder given on the first getInstance,
 * appending to any file already there. The thread runs until logcat's output ends or reading
 * fails, then destroys the process; start may be called again after that.
 */
package com.zalterel.wiiwatch.common.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends this app's logcat output to a dated file in a folder, on a background thread.
 */
public class LogCatHelper {
    private static final String TAG = "LogCatHelper";
    private static LogCatHelper sInstance;
    private final String mDir;
    private Thread mDumper;

    private LogCatHelper(String dir) {
        mDir = dir;
    }

    /**
     * Later calls return the same helper with its first folder.
     */
    public static synchronized LogCatHelper getInstance(Context context, String dir) {
        if (sInstance == null) {
            sInstance = new LogCatHelper(dir);
        }
        return sInstance;
    }

    /**
     * Does nothing while an earlier start is still running.
     */
    public synchronized void start() {
        if (mDumper != null && mDumper.isAlive()) {
            return;
        }
        final String pid = String.valueOf(Process.myPid());
        // The date is taken once per start, so a long run keeps writing to the start day's file.
        final File file = new File(mDir, "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        mDumper = new Thread(new Runnable() {
            @Override
            public void run() {
                java.lang.Process logcat = null;
                try {
                    file.getParentFile().mkdirs();
                    logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
                    BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
                    FileOutputStream out = new FileOutputStream(file, true);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // A plain substring match on the pid, so lines that merely contain its
                        // digits, such as 123 inside 41234, are kept too.
                        if (line.contains(pid)) {
                            out.write((line + "\n").getBytes());
                        }
                    }
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "log capture stopped: " + e.getMessage());
                } finally {
                    if (logcat != null) {
                        logcat.destroy();
                    }
                }
            }
        }, TAG);
        mDumper.start();
    }
}
