/*
 * Holds one lazily built set of blocked package names. The set is read from a one-line-per-entry
 * file when the instance is made and written back only when saveBlockList is called. Both reading
 * and writing reuse IgnoreList's static load and save.
 */
package com.zalterel.wiiwatch.module.noti.set;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;

/**
 * The blocked packages, kept one a line in a file under external storage; loaded on first use.
 */
public class BlockList {
    private static BlockList sInstance;
    private final File mFile = new File(Environment.getExternalStorageDirectory(), "WiiWatch_block_list");
    /**
     * getBlockList hands out this same set, so changes callers make to it are what saveBlockList
     * later writes.
     */
    private final HashSet<CharSequence> mBlockList = new HashSet<>();

    private BlockList() {
        IgnoreList.load(mFile, mBlockList);
    }

    /**
     * Synchronized, so two threads that call this first at once still create and load only one
     * instance.
     */
    public static synchronized BlockList getInstance() {
        if (sInstance == null) {
            sInstance = new BlockList();
        }
        return sInstance;
    }

    public HashSet<CharSequence> getBlockList() {
        return mBlockList;
    }

    public void removeBlockItem(String packageName) {
        mBlockList.remove(packageName);
    }

    public void saveBlockList() {
        IgnoreList.save(mFile, mBlockList);
    }
}
