/*
 * Keeps one app-wide GATT connection and drives it from broadcasts. A connect request closes any
 * earlier GATT and opens a new one to the "mac" extra; a disconnect request also turns the auto
 * search off. On connection the watch's name and address are stored and service discovery starts;
 * on disconnection the GATT is closed and Disconnected_Ble carries whether the status was an
 * error. mGatt and isConnected are shared between the receiver and the GATT callbacks.
 */
package com.zalterel.wiiwatch.common.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalterel.wiiwatch.common.ble.assist.BleBroadcastAction;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;

/**
 * Owns the GATT connection to the selected watch. It connects and disconnects on
 * Connect_Select_Device, answers Request_Ble_Connect_State, and hands every GATT event to
 * BleOperatingManager.
 */
public class BleGattManager {
    private static final String TAG = "BleGattManager";
    /**
     * Created once; the first caller's context is kept and the receiver registered on it, and
     * later contexts are ignored.
     */
    private static BleGattManager sInstance;
    private final Context mContext;
    private final ShoubiaoTools shoubiaoTools;
    private BluetoothGatt mGatt;
    /**
     * Reflects only the last state callback, and is what Request_Ble_Connect_State reports.
     */
    private boolean isConnected;

    private BleGattManager(Context context) {
        mContext = context;
        shoubiaoTools = new ShoubiaoTools(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleBroadcastAction.Connect_Select_Device);
        filter.addAction(BleBroadcastAction.Request_Ble_Connect_State);
        mContext.registerReceiver(myBroadcastReceiver, filter);
    }

    /**
     * The context must be the service that owns the connection; BleOperatingManager needs it.
     */
    public static synchronized BleGattManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleGattManager(context);
        }
        return sInstance;
    }

    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BleBroadcastAction.Connect_Select_Device.equals(action)) {
                String mac = intent.getStringExtra("mac");
                // A missing isConnect extra counts as false and disconnects.
                if (intent.getBooleanExtra("isConnect", false)) {
                    connect(mac);
                } else {
                    disconnect();
                }
            } else if (BleBroadcastAction.Request_Ble_Connect_State.equals(action)) {
                Intent state = new Intent(BleBroadcastAction.Response_Ble_Connect_State);
                state.putExtra("state", isConnected);
                mContext.sendBroadcast(state);
            }
        }
    };

    private void connect(String mac) {
        // Absent or malformed addresses, for example one in lower case, are ignored, since
        // getRemoteDevice throws on them.
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return;
        }
        // A second connect replaces the first, so at most one GATT client is kept.
        if (mGatt != null) {
            mGatt.close();
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        Log.d(TAG, "connect " + mac);
        // autoConnect false asks for a direct connection rather than waiting for the device to
        // appear.
        mGatt = device.connectGatt(mContext, false, gattCallback);
    }

    /**
     * Stops the auto search first, as the scan's stop button does, so the watch is not
     * reconnected as soon as it drops.
     */
    private void disconnect() {
        Intent search = new Intent(BleBroadcastAction.Ble_Device_Search);
        search.putExtra("isBegin", false);
        search.putExtra("openAuto", false);
        mContext.sendBroadcast(search);
        // Only asks to disconnect; the GATT is closed and mGatt cleared when the disconnected
        // callback arrives.
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Forwarded before local handling, so BleOperatingManager sees each event before
            // isConnected changes.
            BleOperatingManager.getInstance(mContext).onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                BluetoothDevice device = gatt.getDevice();
                // The name can be null; the previously stored name is then kept.
                if (device.getName() != null) {
                    shoubiaoTools.set_bluetooth_connected_name(device.getName());
                }
                shoubiaoTools.set_bluetooth_connected_address(device.getAddress());
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                gatt.close();
                // Only the current connection clears mGatt, so a late callback from a replaced
                // GATT leaves the newer one alone.
                if (gatt == mGatt) {
                    mGatt = null;
                }
                Intent intent = new Intent(BleBroadcastAction.Disconnected_Ble);
                // A clean disconnect reports GATT_SUCCESS, so isError is false for it.
                intent.putExtra("isError", status != BluetoothGatt.GATT_SUCCESS);
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleOperatingManager.getInstance(mContext).onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleOperatingManager.getInstance(mContext).onCharacteristicChanged(gatt, characteristic);
        }
    };
}
