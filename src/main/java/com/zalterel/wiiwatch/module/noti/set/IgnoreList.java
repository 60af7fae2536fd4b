/*
 * Keeps the packages whose notifications are switched off in one lazily built set. The set is read
 * from a one-line-per-entry file when the instance is first made, and addIgnoreItem and
 * removeIgnoreItem change only the memory copy until saveIgnoreList writes it back. A separate,
 * fixed exclusion set holds this app's own package, "android" and "com.android.systemui". The
 * static load and save are package-visible so BlockList can use them for its own file.
 */
package com.zalterel.wiiwatch.module.noti.set;

import android.os.Environment;
import android.util.Log;

import com.zalterel.wiiwatch.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * The packages whose notifications the user turned off, kept one a line in a file under external
 * storage; loaded on first use. The exclusion list holds the packages that are never listed or
 * forwarded.
 */
public class IgnoreList {
    private static final String TAG = "IgnoreList";
    private static IgnoreList sInstance;
    private final File mFile = new File(Environment.getExternalStorageDirectory(), "WiiWatch_ignore_list");
    private final HashSet<String> mIgnoreList = new HashSet<>();
    /**
     * The first entry is taken from the package of the generated R class, so it matches the app's
     * own package name.
     */
    private final HashSet<String> mExclusionList = new HashSet<>(Arrays.asList(
            R.class.getPackage().getName(), "android", "com.android.systemui"));

    private IgnoreList() {
        load(mFile, mIgnoreList);
    }

    public static synchronized IgnoreList getInstance() {
        if (sInstance == null) {
            sInstance = new IgnoreList();
        }
        return sInstance;
    }

    public HashSet<String> getIgnoreList() {
        return mIgnoreList;
    }

    public HashSet<String> getExclusionList() {
        return mExclusionList;
    }

    public void addIgnoreItem(String packageName) {
        mIgnoreList.add(packageName);
    }

    public void removeIgnoreItem(String packageName) {
        mIgnoreList.remove(packageName);
    }

    public void saveIgnoreList() {
        save(mFile, mIgnoreList);
    }

    /**
     * A missing file leaves the collection unchanged. Blank lines are skipped, and a read error is
     * only logged, so any lines read before it stay in the collection. Lines are added to what the
     * collection already holds, and a HashSet collapses duplicates.
     */
    static void load(File file, Collection<? super String> list) {
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "reading " + file + " failed", e);
        }
    }

    static void save(File file, Collection<? extends CharSequence> list) {
        // FileWriter without append replaces the whole file, so the file ends up holding exactly
        // the current set, each entry followed by "\n". An empty set gives an empty file, and a
        // write error is only logged.
        try (FileWriter writer = new FileWriter(file)) {
            for (CharSequence item : list) {
                writer.write(item + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "writing " + file + " failed", e);
        }
    }
}
