/*
 * Holds one stored track point, filled through setters and read through getters, with no checks on
 * any value. Time, date and battery stay as the text they were given, and the location is kept as
 * an AMapLocation object.
 */
package com.zalterel.wiiwatch.module.map.record;

import com.amap.api.location.AMapLocation;

/**
 * One stored location of the track: where, when, the address and the watch's battery level.
 */
public class PathRecord {
    private int mId;
    /**
     * Holds only the coordinates. When it is built with Util.parseLocation from stored text, it is
     * null if that text could not be read.
     */
    private AMapLocation mStartpoint;
    private String mTime;
    private String mAddress;
    private String mBattery;
    /**
     * The day on its own, apart from mTime. The tests look records up by this text alone, for
     * example queryRecordByDate with a "yyyy-MM-dd" day.
     */
    private String mDate;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public AMapLocation getStartpoint() {
        return mStartpoint;
    }

    public void setStartpoint(AMapLocation startpoint) {
        mStartpoint = startpoint;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getBattery() {
        return mBattery;
    }

    public void setBattery(String battery) {
        mBattery = battery;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }
}
