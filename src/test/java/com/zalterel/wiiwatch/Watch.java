package com.zalterel.wiiwatch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plays the watch through Robolectric's Bluetooth shadows: it advertises, accepts the app's GATT
 * connection, notifies its characteristics and records what the app writes to it.
 */
public final class Watch {
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    public static final String NAME = "WiiWatch W1";
    public final BluetoothDevice device;
    public final BluetoothGattService service =
            new BluetoothGattService(BleGattUuid.Service.MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    public BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public Watch() {
        this(MAC, NAME);
    }

    public Watch(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (UUID uuid : new UUID[]{BleGattUuid.Char.RECEIVE_DATA, BleGattUuid.Char.TX_POWER_LEVEL, BleGattUuid.Char.SEND_DATA,
                BleGattUuid.Char.MUSIC_CONTROLL, BleGattUuid.Char.CAMERA_CONTROLL, BleGattUuid.Char.STEP_DATA,
                BleGattUuid.Char.DEVICE_RESPONSE, BleGattUuid.Char.LOCATION_DATA}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
    }

    /** Puts an advertisement with the watch's service in the air; the next scan sees it. */
    public void advertise(int rssi) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        byte[] name = device.getName().getBytes();
        adv.write(3);
        adv.write(0x03);
        adv.write(0x02);
        adv.write(0x18);
        adv.write(5);
        adv.write(0x16);
        adv.write(0x02);
        adv.write(0x18);
        adv.write('W');
        adv.write('1');
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** Whether the app has asked to connect to this watch. */
    public boolean asked() {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    /** Accepts the app's latest connection: connected, then the services are discovered. */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
        gatt.connect();
        TestApp.idle(100);
    }

    /** Turns the app's latest connection attempt down with the given GATT status. */
    public void refuse(int status) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt attempt = gatts.get(gatts.size() - 1);
        shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, status, BluetoothGatt.STATE_DISCONNECTED);
        TestApp.idle(100);
    }

    /** Drops the link from the watch's side with the given GATT status. */
    public void drop(int status) {
        appCallback.onConnectionStateChange(gatt, status, BluetoothGatt.STATE_DISCONNECTED);
        TestApp.idle(100);
    }

    /** Sends a notification on one of the watch's characteristics. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
        c.setValue(value);
        appCallback.onCharacteristicChanged(gatt, c);
        TestApp.idle(100);
    }

    /** The watch answers on DEVICE_RESPONSE, which completes the connection for the app. */
    public void respond() {
        notify(BleGattUuid.Char.DEVICE_RESPONSE, new byte[]{1});
    }

    /**
     * Command bytes the app wrote, in order. A command rewrites only the first byte of the
     * characteristic's value, so after a text it arrives with that text's tail; texts start
     * printable, commands don't.
     */
    public List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        synchronized (written) {
            for (byte[] w : written) {
                if (w[0] < 0x20) {
                    commands.add((int) w[0]);
                }
            }
        }
        return commands;
    }

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        synchronized (written) {
            for (byte[] w : written) {
                if (w[0] >= 0x20) {
                    texts.add(new String(w));
                }
            }
        }
        return texts;
    }
}
