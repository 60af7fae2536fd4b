/*
 * Gathers the Bluetooth UUIDs: one service UUID, used both as the scan filter and as the GATT
 * service, and the characteristic UUIDs inside that service. All are written in the Bluetooth base
 * UUID form, where only the 16-bit part changes.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.os.ParcelUuid;

import java.util.UUID;

public final class BleGattUuid {

    /**
     * Declared before Service_Data_UUID, so it is already assigned when that static initializer
     * runs; Service.MAIN_SERVICE reads it when that nested class first loads, so both carry the
     * same value.
     */
    private static String SERVICE_UUID="00001802-0000-1000-8000-00805f9b34fb";
    public static final ParcelUuid Service_Data_UUID=ParcelUuid.fromString(SERVICE_UUID);

    public static final class Service{
        public static final UUID MAIN_SERVICE = UUID.fromString(SERVICE_UUID);

    }

    public static final class Char{

        public static final UUID RECEIVE_DATA=UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");//00002a06-0000-1000-8000-00805f9b34fb
        public static final UUID TX_POWER_LEVEL=UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");//00002a07-0000-1000-8000-00805f9b34fb
        public static final UUID SEND_DATA=UUID.fromString("00002abc-0000-1000-8000-00805f9b34fb");//00002abc-0000-1000-8000-00805f9b34fb
        public static final UUID MUSIC_CONTROLL=UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");//00002a18-0000-1000-8000-00805f9b34fb
        public static final UUID CAMERA_CONTROLL=UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");//00002a19-0000-1000-8000-00805f9b34fb
        public static final UUID STEP_DATA=UUID.fromString("00002a20-0000-1000-8000-00805f9b34fb");//00002a20-0000-1000-8000-00805f9b34fb
        public static final UUID DEVICE_RESPONSE=UUID.fromString("00002a21-0000-1000-8000-00805f9b34fb");//00002a21-0000-1000-8000-00805f9b34fb
        public static final UUID LOCATION_DATA=UUID.fromString("00002a22-0000-1000-8000-00805f9b34fb");//00002a22-0000-1000-8000-00805f9b34fb
    }

    public static final class Desc {

    }
}
