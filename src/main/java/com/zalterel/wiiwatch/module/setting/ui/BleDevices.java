package com.zalterel.wiiwatch.module.setting.ui;

/**
 * A watch found by a scan: its name, its address (shown as the number) and its signal level 1..5.
 */
public class BleDevices {
    private String name;
    private String number;
    private int signal;

    public BleDevices(String name, String number, int signal) {
        this.name = name;
        this.number = number;
        this.signal = signal;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getSignal() {
        return signal;
    }
}
