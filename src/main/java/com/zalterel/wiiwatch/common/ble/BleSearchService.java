/*
 * Runs Bluetooth LE scanning in a foreground service to find and reconnect a previously paired
 * watch, and uploads feedback and device info to a web service. Broadcasts about connection state,
 * adapter state and search requests start or stop scans through begainSearchDevice and
 * stopSearchDevice, while a handler reposts a restart every SCAN_PERIOD. Each named scan result is
 * rebroadcast as watch info and checked by addDeviceItem against the name and address stored in
 * ShoubiaoTools; a match stores the device, stops scanning and sends selection and connect-view
 * broadcasts. The shared isAutoSearch flag decides whether scans may start.
 */
package com.zalterel.wiiwatch.common.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.common.ble.assist.BleBroadcastAction;
import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.module.main.ui.MainActivity;
import com.zalterel.wiiwatch.module.update.UpdateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BleSearchService extends Service {

    private String TAG="BleSearchManager";
    private Context mContext;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Created during construction on the main thread, so posted runnables run there, in turn with
     * the broadcast receivers, which registerReceiver without a handler also delivers on the main
     * thread.
     */
    private Handler mHandler=new Handler();
    /**
     * Milliseconds a scan runs before reStartSearchRunnable ends it and starts a fresh one; a scan
     * begun at t=0 is renewed at 12 s, 24 s and so on while auto search stays on and the adapter
     * is enabled.
     */
    private static final long SCAN_PERIOD=12000;
    private Runnable reStartSearchRunnable;
    private Runnable startSearchRunnable;
    private ArrayList<HashMap<String,Object>> deviceListItem=new ArrayList<>();
    private ShoubiaoTools shoubiaoTools;
    /**
     * Both are overwritten on every call of addDeviceItem (from ShoubiaoTools) and connetedDevice
     * (from the found device).
     */
    private String connectedDeviceName;
    private String connectedDeviceAddress;
    private BleGattManager bleGattManager;
    /**
     * Gate for starting scans: begainSearchDevice starts none while it is false, and the 50 ms
     * retry after a disconnect checks it too. It is set true by a connect or an explicit start
     * request, and set from openAuto when a stop is requested.
     */
    private boolean isAutoSearch=true;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: 启动一次服务～");
        // Before O nothing here moves the service to the foreground; from O on, notification id 1
        // from getNotification is posted. mContext is already set because onCreate runs before
        // onStartCommand.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            startForeground(1,getNotification(mContext));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a bare new Notification when context is null, on releases before O, or when building
     * throws, since the exception is only printed. From O on it first registers a high-importance
     * channel whose id must match the one passed to the builder, or the notification has no
     * channel to post to.
     */
    public static Notification getNotification(Context context) {
        Notification mNotification = new Notification();
        if (context == null) {
            Log.e("wiiwatch", "getNotification: context == null");
            return mNotification;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.zalterel.wiiwatch";
            String CHANNEL_ONE_NAME = "Main Service";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            } else {
                Log.e("wiiwatch", "getNotification: NotificationManager == null");
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ONE_ID)
                        .setContentTitle(context.getString(R.string.keep_running))
                        .setContentText(context.getString(R.string.click_app))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(bitmap);
                mNotification = notification.build();
                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                // Tapping the notification opens MainActivity; SINGLE_TOP with CLEAR_TOP reuses an
                // instance already in the task and finishes the activities above it rather than
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
                mNotification.contentIntent = pendingIntent;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mNotification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext=this;
        shoubiaoTools=new ShoubiaoTools(getApplication().getBaseContext());
        bleGattManager=BleGattManager.getInstance(mContext);
        // Stops, then starts again; begainSearchDevice reposts this runnable, which forms the
        // repeating 12 s cycle.
        reStartSearchRunnable=new Runnable() {
            @Override
            public void run() {
                stopSearchDevice();
                begainSearchDevice();
            }
        };
        // Posted only when the adapter reports it is turning on, after a 3 s delay.
        startSearchRunnable=new Runnable() {
            @Override
            public void run() {
                begainSearchDevice();
            }
        };
        Log.d(TAG, "onCreate: ");
        // myBroadcastReceiver controls scanning and uploadReceiver sends data over the network;
        // onDestroy unregisters both, so these registrations and those calls must stay in step.
        IntentFilter filter=new IntentFilter();
        filter.addAction(BleBroadcastAction.Send_Ble_Connect_State);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BleBroadcastAction.Ble_Device_Search);
        mContext.registerReceiver(myBroadcastReceiver,filter);
        IntentFilter uploadFilter=new IntentFilter();
        uploadFilter.addAction(BleBroadcastAction.Send_Feedback_Info);
        uploadFilter.addAction(BleBroadcastAction.Ble_Device_Info_Upload);
        mContext.registerReceiver(uploadReceiver,uploadFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops new broadcasts from starting scans;
        // removeCallbacksAndMessages(null) then drops every pending runnable, including the 50 ms
        // retry and the 3 s start, which stopSearchDevice does not remove.
        mContext.unregisterReceiver(myBroadcastReceiver);
        mContext.unregisterReceiver(uploadReceiver);
        stopSearchDevice();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the feedback, or the stored device info, to the web service off the main thread. The
     * device info counts as uploaded only when the service accepts it.
     */
    private final BroadcastReceiver uploadReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than feedback counts as a device-info upload, because the filter
            // admits only these two actions.
            final boolean isFeedback=BleBroadcastAction.Send_Feedback_Info.equals(intent.getAction());
            final String body=isFeedback
                    ?"content="+Uri.encode(intent.getStringExtra("Content"))+"&num="+Uri.encode(intent.getStringExtra("Num"))
                    :"info="+Uri.encode(shoubiaoTools.get_watch_device_info());
            // The request runs on a new thread because onReceive runs on the main thread; the body
            // is built first, so the thread reads no intent extras.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UpdateManager.request(mContext,isFeedback?"/feedback":"/deviceinfo",body);
                        if (!isFeedback){
                            shoubiaoTools.set_device_info_upload_state(true);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "upload failed: "+e.getMessage());
                    }
                }
            }).start();
        }
    };

    private final BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // connect.state false means disconnected: if the adapter is on, a scan is retried
            // after 50 ms, and only if isAutoSearch is still true when it fires. True means
            // connected, so scanning stops and auto search is re-armed for the next disconnect.
            if (action.equals(BleBroadcastAction.Send_Ble_Connect_State)){
                if (!intent.getBooleanExtra("connect.state",false)){
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAutoSearch){
                                    begainSearchDevice();
                                }

                            }
                        },50);
                    }
                }else {
                    isAutoSearch=true;
                    stopSearchDevice();
                }
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                int blueState=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_TURNING_ON starts a scan; the 3 s delay lets the adapter finish
                // enabling, since begainSearchDevice shows a toast and skips scanning while
                // isEnabled is false. Other states, turning off included, are ignored here.
                switch (blueState){
                    case BluetoothAdapter.STATE_TURNING_ON:{
                        mHandler.postDelayed(startSearchRunnable,3000);
                    }
                    break;
                }
            }else if (BleBroadcastAction.Ble_Device_Search.equals(action)){
                boolean isBegin=intent.getBooleanExtra("isBegin",false);
                boolean openAuto=intent.getBooleanExtra("openAuto",false);
                Log.d(TAG, "onReceive: isBegin:"+isBegin);
                // isBegin true forces auto search on and scans at once; false stops the scan and
                // takes isAutoSearch from openAuto, so openAuto false also blocks the disconnect
                // retry until a connect or a new start request.
                if (isBegin){
                    isAutoSearch=true;
                    begainSearchDevice();
                }else {
                    isAutoSearch=openAuto;
                    stopSearchDevice();
                }
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> buildScanFilters(){
        List<ScanFilter> scanFilters=new ArrayList<>();
        ScanFilter.Builder builder=new ScanFilter.Builder();
        builder.setServiceUuid(BleGattUuid.Service_Data_UUID);
        scanFilters.add(builder.build());
        return scanFilters;
    }

    /**
     * No report delay is set, so results arrive one by one through onScanResult rather than in
     * batches.
     */
    private ScanSettings buildScanSettings(){
        ScanSettings.Builder builder=new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    /**
     * Clears the list and ends any running scan, then scans only when the adapter is on and
     * isAutoSearch is true, posting the next restart SCAN_PERIOD later. With the adapter off it
     * shows a toast instead; with the adapter on but auto search off it returns without scanning.
     */
    private void begainSearchDevice(){
        if (deviceListItem!=null){
            deviceListItem.clear();
        }
        // When a scan is running and the adapter is on, this removes the restart posted for that
        // scan, so the new scan gets a single timer.
        stopSearchDevice();
        mBluetoothLeScanner=BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()&&isAutoSearch){
            mHandler.postDelayed(reStartSearchRunnable,SCAN_PERIOD);
            mScanCallback = new SampleScanCallback();
            mBluetoothLeScanner.startScan(buildScanFilters(),buildScanSettings(),mScanCallback);
        }else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                Toast.makeText(this,R.string.make_sure_bluetooth_is_turned_on,Toast.LENGTH_SHORT).show();
        }
    }

    private void stopSearchDevice(){
        Log.d(TAG, "Stopping Scanning");
        // Acts only when a scan callback exists and the adapter is on; otherwise neither the
        // scanner nor the pending restart is touched. Clearing mScanCallback marks that no scan is
        // running.
        if (reStartSearchRunnable!=null&& mScanCallback!=null&& mBluetoothLeScanner!=null&& BluetoothAdapter.getDefaultAdapter().isEnabled()){
            if (mScanCallback!=null){
                mBluetoothLeScanner.stopScan(mScanCallback);
                mScanCallback=null;
            }
            mHandler.removeCallbacks(reStartSearchRunnable);
        }
    }

    private class SampleScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "onBatchScanResults: "+results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d(TAG, "Device: " + result.getDevice().getName() + " Address: " + result.getDevice().getAddress() + " Rssi: " + result.getRssi());
            byte[] serviceData=result.getScanRecord().getServiceData(BleGattUuid.Service_Data_UUID);
            // Without service data the device is tagged "ios"; otherwise the bytes become text in
            // the platform default charset.
            String dataString="ios";
            if (serviceData!=null&&serviceData.length>0){
                dataString=new String(serviceData);
                Log.d(TAG, "onScanResult: "+dataString);
            }
            // Nameless devices are dropped before any matching or broadcast.
            if (result.getDevice().getName()==null){
                return;
            }
            addDeviceItem(result.getDevice(),dataString);
            // Every named result is broadcast as watch info, whether or not addDeviceItem
            // connected to it; rssi passes through ShoubiaoTools.getRSSIWithData first.
            Intent intent=new Intent();
            intent.setAction(BleBroadcastAction.Send_Watch_Info);
            intent.putExtra("name",result.getDevice().getName());
            intent.putExtra("mac",result.getDevice().getAddress());
            intent.putExtra("rssi",shoubiaoTools.getRSSIWithData(result.getRssi()));
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // No retry here; the restart that begainSearchDevice posted before startScan still
            // fires after SCAN_PERIOD.
            Log.e(TAG, "onScanFailed: Scan failed with error");

        }
    }

    private void addDeviceItem(BluetoothDevice device,String dataString) {
        if (device.getName()==null){
            return;
        }
        // Auto-connect happens only while ShoubiaoTools reports no connection and holds a name and
        // address from an earlier connection.
        if (shoubiaoTools.get_bluetooth_connected_state()){
            return;
        }
        connectedDeviceName=shoubiaoTools.get_bluetooth_connected_name();
        connectedDeviceAddress=shoubiaoTools.get_bluetooth_connected_address();
        Log.d(TAG, "addDeviceItem: connectedDeviceName "+connectedDeviceName+" connectedDeviceAddress "+connectedDeviceAddress);
        if (connectedDeviceName==null||connectedDeviceAddress==null){
            return;
        }

        // Either value matching is enough; a watch that advertises the stored name under a new
        // address still connects.
        if (connectedDeviceName.equals(device.getName())||connectedDeviceAddress.equals(device.getAddress())){
            Log.d(TAG, "addDeviceItem: 自动连接～");
            connetedDevice(device);
            // connetedDevice broadcasts the selection first; then the scan stops and its restart
            // timer is cancelled, so no new scan starts during the connection.
            stopSearchDevice();
            Intent intent=new Intent();
            intent.setAction(BleBroadcastAction.Open_Connect_View);
            mContext.sendBroadcast(intent);
            return ;
        }

    }


    /**
     * Stores the device in ShoubiaoTools, where addDeviceItem reads it on later scans, then
     * broadcasts Connect_Select_Device with the address and isConnect true. A null name or address
     * returns before anything is stored.
     */
    private void connetedDevice(BluetoothDevice device){

        connectedDeviceName=device.getName();
        connectedDeviceAddress=device.getAddress();
        Log.d("wid1214", "connectedDeviceName: = "+connectedDeviceName+" device.getAddress "+connectedDeviceAddress);
        if (connectedDeviceName==null||connectedDeviceAddress==null){
            return;
        }
        shoubiaoTools.set_bluetooth_connected_name(connectedDeviceName);
        shoubiaoTools.set_bluetooth_connected_address(connectedDeviceAddress);
        Intent intent=new Intent();
        intent.putExtra("mac",connectedDeviceAddress);
        intent.putExtra("isConnect",true);
        intent.setAction(BleBroadcastAction.Connect_Select_Device);
        mContext.sendBroadcast(intent);
    }

}
