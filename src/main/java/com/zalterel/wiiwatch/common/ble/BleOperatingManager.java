/*
 * Bridges a BLE watch and the phone app. The owning Service forwards GATT callbacks here.
 * onServicesDiscovered caches the main service's characteristics, and onCharacteristicChanged
 * dispatches each notification by characteristic UUID and first byte into broadcasts, service
 * starts or an alarm dialog. Outgoing traffic goes through the synchronized sendData overloads,
 * fed by the broadcast receiver, the call-state listener, delayed handler tasks and a
 * single-thread executor that paces chunked notification text. mGatt and the characteristics are
 * set on connect and discovery and nulled on disconnect, so sendData does nothing while
 * disconnected. Device info that spans several packets is reassembled in a DataBuffer tracked by
 * deviceInfoLenth and deviceInfoNotFinished.
 */
package com.zalterel.wiiwatch.common.ble;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.DataBuffer;
import com.zalterel.wiiwatch.common.ble.assist.N;
import com.zalterel.wiiwatch.common.ble.assist.RemoteCameraService;
import com.zalterel.wiiwatch.common.ble.assist.RemoteMusicManager;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 该类是处理手环和app交互的事件
 */
public class BleOperatingManager {
    /**
     * Created by the first getInstance call and never reset here, so the context given on that
     * first call is the one kept.
     */
    private static BleOperatingManager sInstance;

    private String TAG = "BleOperatingManager";

    private Context mContext;
    /**
     * Target of every outgoing write; null until onServicesDiscovered finds it and again after a
     * disconnect, in which case sendData drops the data.
     */
    private BluetoothGattCharacteristic mSendDataChar = null;
    private BluetoothGattCharacteristic mReceiveDataChar = null;
    private BluetoothGattCharacteristic mMusicChar = null;
    private BluetoothGattCharacteristic mCameraChar = null;
    private BluetoothGattCharacteristic mStepChar = null;
    private BluetoothGattCharacteristic mDeviceChar = null;
    private BluetoothGattCharacteristic mLocationChar = null;
    private BluetoothGattCharacteristic mBatteryChar = null;
    /**
     * Set only on STATE_CONNECTED and cleared on STATE_DISCONNECTED; its null check is the
     * connection gate for both sendData overloads.
     */
    private BluetoothGatt mGatt = null;

    AlertDialog dialog;

    private TelephonyManager mTelephonyManager;

    /**
     * Cleared when the notification-access check starts and set by the receiver on
     * "com.wiiWatch.notification.response"; the 2-second check reads it.
     */
    private boolean isNotiResponse;

    private DataBuffer dataBuffer;

    private RemoteMusicManager remoteMusicManager;

    private RemoteCameraService remoteCameraService;

    private AudioManager mAudioManager;

    /**
     * Music-stream volume saved by openDialog before it forces the maximum, and restored by
     * closeDialog.
     */
    private int currentVolume = -1;

    /**
     * Last first byte seen on the camera characteristic, as a signed byte; -1 means none yet, so a
     * camera-restore broadcast replays nothing.
     */
    private int cameraState = -1;

    private MediaPlayer musicPlayer;

    /**
     * True while the looping alarm plays, so a second openDialog does not overwrite currentVolume
     * with the already-maxed value.
     */
    private boolean isPlaySound = false;

    private SoundPool pool;

    /**
     * Sound ID returned by SoundPool.load and used to start the looping alarm.
     */
    private int poolLoadId;

    /**
     * One worker thread runs queued notification chunks in submission order; at most 1000 may
     * wait, and beyond that execute throws.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000));

    /**
     * 手环信息对象
     */
    ShoubiaoTools shoubiaoTools;

    private BleOperatingManager(Context context) {
        // The context must be a Service, because it is cast to one below to reach the application
        // context; any other context throws ClassCastException. The call listener, sound pool,
        // media player and receiver are all set up once here and live as long as the singleton.
        this.mContext = context;
        this.mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        dataBuffer = new DataBuffer(mContext);
        // Capacity for device-info reassembly, 50 * 1024 = 51200.
        dataBuffer.init(50 * 1024);
        Service service = (Service) mContext;
        shoubiaoTools = new ShoubiaoTools(service.getApplication().getBaseContext());
        remoteMusicManager = RemoteMusicManager.getInstance(mContext);
        remoteCameraService = RemoteCameraService.getInstance(mContext);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Above API 21 the builder API configures two streams on the music stream; older versions
        // use the constructor with the same stream count and type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(2);
            AudioAttributes.Builder builder2 = new AudioAttributes.Builder();
            builder2.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(builder2.build());
            pool = builder.build();
        } else {
            pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        poolLoadId = pool.load(mContext, R.raw.alarmbeep03, 1);
        musicPlayer = MediaPlayer.create(mContext, R.raw.alarmbeep03);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wiiWatch.bluetooth.operation");
        intentFilter.addAction("com.weitetech.smartconnect.wiiwear.bluetooth.notification");
        intentFilter.addAction("com.wiiWatch.notification.response");
        intentFilter.addAction("com.wiiWatch.bluetooth.HeartRates.monitor");
        intentFilter.addAction("com.wiiWatch.bluetooth.watch.find");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.wiiWatch.camera.restore");
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED keeps
        // other apps' broadcasts on these actions from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(myBroadcastReceiver, intentFilter);
        }
    }

    /**
     * 获取单例，首次调用时创建
     *
     * @param context
     * @return
     */
    public final static BleOperatingManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleOperatingManager(context);
        }
        return sInstance;
    }

    /**
     * 监听app的通知栏变化
     */
    private void startLinsenerNotification() {
        // Asks another component by broadcast to confirm notification access. If no response
        // broadcast arrives within 2000 ms, the user is sent to the notification-listener settings
        // and shown a tip dialog.
        Intent intent = new Intent();
        intent.setAction("com.wiiWatch.notification.beginCheck");
        intent.putExtra("beginCheck", true);
        mContext.sendBroadcast(intent);
        // Reset so that only a response to this check, not a leftover from an earlier connection,
        // cancels the prompt.
        isNotiResponse = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isNotiResponse) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    showDialog(mContext.getString(R.string.notification_tip));
                }
            }
        }, 2000);
    }

    /**
     * 蓝牙连接状态改变时，发送广播通知界面展示，同时保存连接状态
     *
     * @param gatt     BluetoothGatt
     * @param status   状态码
     * @param newState 新的状态
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Every state other than connected, including transitional ones, is broadcast and
        // persisted as disconnected; only STATE_DISCONNECTED clears the cached GATT objects.
        boolean isConnected = false;
        if (BluetoothProfile.STATE_CONNECTED == newState) {
            isConnected = true;
            mGatt = gatt;
            // Schedules the delayed command, time and zone writes, which rely on mGatt having just
            // been set.
            sendSyncSystemInfo();
            //监听通知
            startLinsenerNotification();
            // Resets reassembly so a half-received device-info message from an earlier link is not
            // continued.
            deviceInfoNotFinished = false;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Nulling these makes every later sendData a no-op until the next connection and
            // service discovery.
            mGatt = null;
            mReceiveDataChar = null;
            mMusicChar = null;
            mCameraChar = null;
            mStepChar = null;
            mDeviceChar = null;
            mSendDataChar = null;
            mBatteryChar = null;
        }
        Intent intent = new Intent();
        intent.setAction("bluetooth.connect.state");
        intent.putExtra("connect.state", isConnected);
        mContext.sendBroadcast(intent);
        shoubiaoTools.set_bluetooth_connected_state(isConnected);
    }

    /**
     * 该方法是初始化服务，获取目标服务中的Char
     *
     * @param gatt   包含目标服务的gatt对象
     * @param status 状态码
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Does nothing when the main service is absent, leaving the characteristics as they were.
        // Each characteristic that is found also gets notifications enabled, so its changes reach
        // onCharacteristicChanged.
        BluetoothGattService service = gatt.getService(BleGattUuid.Service.MAIN_SERVICE);
        if (service != null) {
            mSendDataChar = service.getCharacteristic(BleGattUuid.Char.SEND_DATA);
            mReceiveDataChar = service.getCharacteristic(BleGattUuid.Char.RECEIVE_DATA);
            if (mReceiveDataChar != null) {
                gatt.setCharacteristicNotification(mReceiveDataChar, true);
            }
            mMusicChar = service.getCharacteristic(BleGattUuid.Char.MUSIC_CONTROLL);
            if (mMusicChar != null) {
                gatt.setCharacteristicNotification(mMusicChar, true);
            }
            mCameraChar = service.getCharacteristic(BleGattUuid.Char.CAMERA_CONTROLL);
            if (mCameraChar != null) {
                gatt.setCharacteristicNotification(mCameraChar, true);
            }
            mStepChar = service.getCharacteristic(BleGattUuid.Char.STEP_DATA);
            if (mStepChar != null) {
                gatt.setCharacteristicNotification(mStepChar, true);
            }
            mDeviceChar = service.getCharacteristic(BleGattUuid.Char.DEVICE_RESPONSE);
            if (mDeviceChar != null) {
                gatt.setCharacteristicNotification(mDeviceChar, true);
            }
            mLocationChar = service.getCharacteristic(BleGattUuid.Char.LOCATION_DATA);
            if (mLocationChar != null) {
                gatt.setCharacteristicNotification(mLocationChar, true);
            }
            mBatteryChar = service.getCharacteristic(BleGattUuid.Char.TX_POWER_LEVEL);
            if (mBatteryChar != null) {
                gatt.setCharacteristicNotification(mBatteryChar, true);
            }
        }
    }

    /**
     * 该方法是处理服务与客户端的通信协议,手环提供了多种通信服务，需要根据UUID加以区别，
     * 同时根据第一个字节来判断手环传递过来的是何种指令
     *
     * @param gatt
     * @param characteristic 获得value
     */
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Null or empty values are ignored, so every later b[0] read is valid. Each block below
        // tests the UUID independently.
        byte[] b = characteristic.getValue();
        if (b == null || b.length == 0) {
            return;
        }
        String sTemp = new String(b);
        Log.d("wid1214", "onCharacteristicChanged: Uuid" + characteristic.getUuid() + " value" + sTemp);
        // 处理信息
        if (characteristic.getUuid().equals(BleGattUuid.Char.RECEIVE_DATA)) {
            //设备信息，可能分多包发送
            if (b[0] == 0x44 || deviceInfoNotFinished) {
                // A device-info message starts with byte 0x44, then a decimal payload length, a
                // dot and the payload. While deviceInfoNotFinished is set, packets are
                // continuations without a header, whatever their first byte. Every packet is
                // appended to dataBuffer.
                dataBuffer.setData(b);
                if (!deviceInfoNotFinished) {
                    try {
                        String intString = new String(b);
                        int index = intString.indexOf(".");
                        String tmp = intString.substring(1, index);
                        // The total adds the header byte, the digits and the dot to the payload
                        // length. A first packet with "30." after the header gives 30 + 2 + 2 =
                        // 34, which is over 18, so reassembly starts and the method returns. With
                        // "12." the total is 16 and is handled from this packet. If parsing fails,
                        // the exception is only logged and deviceInfoLenth keeps its value of 0.
                        deviceInfoLenth = Integer.parseInt(tmp, 10) + 2 + tmp.length();
                        if (deviceInfoLenth > 18) {
                            deviceInfoNotFinished = true;
                            return;
                        }
                    } catch (Exception e) {
                        Log.d("wid1214", "onCharacteristicWriteRequest: " + e.getMessage());
                    }
                }
                Log.d("wid1214", "dataBuffer.getDataLength(): " + dataBuffer.getDataLength() + " deviceInfoLenth :" + deviceInfoLenth);
                // Complete once the buffered bytes cover the declared total; any extra bytes are
                // discarded when the buffer is cleared below.
                if (dataBuffer.getDataLength() >= deviceInfoLenth) {
                    deviceInfoNotFinished = false;
                }
                if (!deviceInfoNotFinished) {
                    // Reads exactly the declared total, then keeps only the text after the first
                    // dot as the payload.
                    byte[] buffer = new byte[deviceInfoLenth];
                    dataBuffer.getData(buffer, deviceInfoLenth);
                    String allString = new String(buffer);
                    if (allString.length() > 0) {
                        int dotIndex = allString.indexOf(".");
                        String deviceInfo = allString.substring(dotIndex + 1);
                        Log.d("wid1214", "deviceStr: " + deviceInfo);
                        String[] deviceInfos = deviceInfo.split("♖");
                        boolean isDeviceInfoUploaded = shoubiaoTools.get_device_info_upload_state();
                        // Only a payload of exactly eight ♖-separated fields is used. The stored
                        // copy counts only when it is non-empty and marked uploaded. If any field
                        // differs, or there is no usable stored copy, the new text is saved, the
                        // uploaded flag is cleared and an upload request is broadcast.
                        if (deviceInfos.length == 8) {
                            boolean isDeviceInfoUpdated = false;
                            if (shoubiaoTools.get_watch_device_info().length() > 0 && isDeviceInfoUploaded) {
                                String[] deviceInfos2 = shoubiaoTools.get_watch_device_info().split("♖");
                                for (int i = 0; i < deviceInfos2.length; i++) {
                                    if (!deviceInfos[i].equals(deviceInfos2[i])) {
                                        isDeviceInfoUpdated = true;
                                    }
                                }
                            } else {
                                isDeviceInfoUpdated = true;
                            }
                            if (isDeviceInfoUpdated) {
                                shoubiaoTools.set_watch_device_info(deviceInfo);
                                shoubiaoTools.set_device_info_upload_state(false);
                                Intent intent1 = new Intent();
                                intent1.setAction("com.wiiWatch.deviceInfo.upload");
                                mContext.sendBroadcast(intent1);
                            }
                        }
                    }
                    // Resetting readies the next message; after a parse failure the length is 0,
                    // so this path reads nothing and just clears the buffer.
                    deviceInfoLenth = 0;
                    dataBuffer.clear();
                }

            } else if (b[0] == 0x02) {
                //手环按键打开app查找手机
                mHandler.sendEmptyMessage(2);
            } else if (b[0] == 0x4e) {
                //打开app查找通知栏的消息
                String values = new String(b);
                //第二段为指令类型
                String noti_count = null;
                //第一段为消息的唯一标识
                String msg_unique_id = null;

                // Tokens are split on ♖. Token 0 is the message id: if it contains exactly one
                // dot, only the part after the dot is kept (a token "x.17" gives "17"), otherwise
                // the whole token is used. Token 1 is the command. Only command "2" with an id
                // starts N with the extra "notiId".
                StringTokenizer tokenStringer = new StringTokenizer(values, "♖");
                int index = 0;
                while (tokenStringer.hasMoreTokens()) {
                    String token = tokenStringer.nextToken();
                    if (token == null) {
                        return;
                    }
                    if (index == 0) {
                        String tempToken = token;
                        String[] ts = token.split("\\.");
                        if (ts.length == 2) {
                            tempToken = ts[1];
                        }
                        msg_unique_id = tempToken;
                    } else if (index == 1) {
                        noti_count = token;
                    }
                    index++;
                }
                //如果是手环打开app查看消息的指令
                if (noti_count != null) {
                    if (noti_count.equals("2")) {
                        if (msg_unique_id != null) {
                            Intent intent1 = new Intent(mContext, N.class);
                            intent1.putExtra("notiId", msg_unique_id);
                            mContext.startService(intent1);
                        }
                    }
                }
            } else if (b[0] == 0x04) {
                //允许app实时读取心率
                Intent intent = new Intent();
                // Bytes 0x04 and 0x05 only broadcast heart-rate opened or closed for other
                // components to act on.
                intent.setAction("com.wiiWatch.heartrate.opened");
                mContext.sendBroadcast(intent);
            } else if (b[0] == 0x05) {
                //停止实时读取心率
                Intent intent = new Intent();
                intent.setAction("com.wiiWatch.heartrate.closed");
                mContext.sendBroadcast(intent);
            } else {
                // Any other first byte stops the alarm sound, restores the volume and dismisses
                // the dialog.
                closeDialog();
            }
        }

        // Music and camera bytes are forwarded only while the matching preference in "share_data"
        // is on; a missing preference counts as on.
        if (characteristic.getUuid().equals(BleGattUuid.Char.MUSIC_CONTROLL)
                && mContext.getSharedPreferences("share_data", Context.MODE_PRIVATE).getBoolean("remote_music", true)) {
            remoteMusicManager.onByteReceive(b[0]);
        }

        if (characteristic.getUuid().equals(BleGattUuid.Char.CAMERA_CONTROLL)
                && mContext.getSharedPreferences("share_data", Context.MODE_PRIVATE).getBoolean("remote_camera", true)) {
            // Kept so that a later "com.wiiWatch.camera.restore" broadcast can replay it.
            cameraState = b[0];
            remoteCameraService.notifyRemoteCameraEvent(cameraState);
        }
        //手环发送的计步数据

        if (characteristic.getUuid().equals(BleGattUuid.Char.STEP_DATA)) {
            //广播存储数据，同时加载到首页UI中
            String number = new String(b);
            // The step text must split on '#' into exactly four parts. The third part is the step
            // count, and distance = steps * 1000 / 120, so 240 steps give 2000.0. The broadcast is
            // the raw text without its last character, then '#' and the distance. A non-numeric
            // count drops the packet.
            String[] temp = number.split("#");
            if (temp.length == 4) {
                String step = temp[2];
                try {
                    double stepInt = Double.valueOf(step);
                    //距离
                    double distance = stepInt * 1000 / 120;
                    String intent_data = number.substring(0, number.length() - 1) + "#" + distance;
                    Intent intent = new Intent();
                    intent.setAction("com.wiiWatch.bluetooth.healthy.data");
                    intent.putExtra("data", intent_data);
                    mContext.sendBroadcast(intent);
                } catch (NumberFormatException e) {
                }
            }
        }
        //手环回应设备信息后，广播已连接的设备并停止搜索
        if (characteristic.getUuid().equals(BleGattUuid.Char.DEVICE_RESPONSE)) {
            // Only a device with a name and address is reported. Its name and MAC are broadcast,
            // the search UI is told to stop with openAuto set, and command 6 is sent at once.
            BluetoothDevice mDevice = gatt.getDevice();
            if (mDevice != null && mDevice.getName() != null && mDevice.getAddress() != null) {
                Intent intent = new Intent();
                intent.setAction("com.wiiWatch.bluetooth.connetedDevice");
                intent.putExtra("name", mDevice.getName());
                intent.putExtra("mac", mDevice.getAddress());
                mContext.sendBroadcast(intent);
                Intent intent1 = new Intent();
                intent1.setAction("com.wiiWatch.bluetooth.searchDevice");
                intent1.putExtra("isBegin", false);
                intent1.putExtra("openAuto", true);
                mContext.sendBroadcast(intent1);
                sendData(6);
            }
        }
        //获得手环的电池电量
        if (characteristic.getUuid().equals(BleGattUuid.Char.TX_POWER_LEVEL)) {
            // The byte is widened as signed, so raw values above 127 arrive negative.
            int battery = b[0];
            Intent intent = new Intent();
            intent.setAction("com.wiiWatch.Watch.battery");
            intent.putExtra("battery", battery);
            mContext.sendBroadcast(intent);
        }
        // Location data is only logged.
        if (characteristic.getUuid().equals(BleGattUuid.Char.LOCATION_DATA)) {
            Log.d("wid1214", "定位信息: " + new String(b));
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * getInstance must first run on a Looper thread. The dialog and the delayed writes run on that
     * thread; what 2 is posted by the find-phone byte.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //手机响铃并弹出提示
            if (msg.what == 2) {
                openDialog(mContext.getString(R.string.watch_find_phone));
            }
        }
    };

    /**
     * Little-endian: bytes[0] is least significant, so {0x01, 0x02, 0, 0, 0, 0, 0, 0} gives 0x0201
     * = 513. Each mask strips the sign extension from the widened byte. Fewer than eight bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static long getLong(byte[] bytes) {
        return (0xffL & (long) bytes[0])
                | (0xff00L & ((long) bytes[1] << 8))
                | (0xff0000L & ((long) bytes[2] << 16))
                | (0xff000000L & ((long) bytes[3] << 24))
                | (0xff00000000L & ((long) bytes[4] << 32))
                | (0xff0000000000L & ((long) bytes[5] << 40))
                | (0xff000000000000L & ((long) bytes[6] << 48))
                | (0xff00000000000000L & ((long) bytes[7] << 56));
    }

    /**
     * @param value 发送单字节指令到手环
     */
    public synchronized void sendData(int value) {
        // Writes the value as one signed 8-bit byte without waiting for a response. Both overloads
        // are synchronized, so another thread cannot replace the characteristic value between
        // setValue and writeCharacteristic.
        if (mGatt == null) {
            return;
        }
        if (mSendDataChar != null) {
            mSendDataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mSendDataChar.setValue(value, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
            mGatt.writeCharacteristic(mSendDataChar);
        }
    }

    /**
     * @param value 发送数据到手环
     */
    public synchronized void sendData(byte[] value) {
        // Same gating as the int overload; the whole array goes in one write, and the notification
        // path splits its text into 20-byte chunks before calling this.
        if (mGatt == null) {
            return;
        }
        if (mSendDataChar != null) {
            mSendDataChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mSendDataChar.setValue(value);
            mGatt.writeCharacteristic(mSendDataChar);
        }
    }

    /**
     * Only a call made while no alarm plays takes transient audio focus, saves and maxes the music
     * volume and loops the sound forever (loop -1). Every call builds a new dialog and replaces
     * the dialog field.
     */
    public void openDialog(String content) {
        if (musicPlayer != null && mAudioManager != null && !isPlaySound) {
            muteAudioFocus(mContext, true);

            isPlaySound = true;
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            pool.play(poolLoadId, 1.0F, 1.0F, 0, -1, 1.0F);
        }
        showDialog(content);
    }

    private void showDialog(String content) {
        // The OK button goes through closeDialog, which also stops the alarm and restores the
        // volume.
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        closeDialog();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Tip");
        builder.setMessage(content);
        builder.setIcon(R.mipmap.ic_apk);
        builder.setPositiveButton("Ok", listener2);
        dialog = builder.create();
        Window window = dialog.getWindow();
        // Shown from a Service rather than an Activity, so it needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before; both need the
        // draw-over-other-apps permission.
        window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void closeDialog() {
        // Undoes openDialog's audio changes only while an alarm is flagged; autoPause pauses every
        // active stream of the pool. Calling this with nothing showing does nothing.
        if (musicPlayer != null && mAudioManager != null) {
            if (isPlaySound) {
                muteAudioFocus(mContext, false);

                isPlaySound = false;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                pool.autoPause();
            }
        }

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * 设置音频焦点
     *
     * @param enable true 暂停其他音频 |false 恢复其他音频
     */
    public static boolean muteAudioFocus(Context context, boolean enable) {
        // Requests or abandons transient focus on the music stream with a null listener. Returns
        // true only for AUDIOFOCUS_REQUEST_GRANTED, and false for a null context; openDialog and
        // closeDialog ignore the result.
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean bool = false;
        if (enable) {
            int result = audioManager.requestAudioFocus(null,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request transient focus.
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bool = true;
            } else {
                bool = false;
            }
        } else {
            int result = audioManager.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                bool = true;
            } else {
                bool = false;
            }
        }
        return bool;
    }

    /**
     * Only the ringing state writes anything, command 7 to the watch; idle and off-hook are just
     * logged.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:       //无任何状态时 CALL_STATE_IDLE
                    Log.i(TAG, "无任何状态时 CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:    //接起电话时 CALL_STATE_OFFHOOK
                    Log.i(TAG, "接起电话时 CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:   //电话进来时 CALL_STATE_RINGING
                    Log.i(TAG, "电话进来时 CALL_STATE_RINGING");
                    sendData(7);
                    break;
                default:
                    super.onCallStateChanged(state, incomingNumber);
                    break;
            }
        }
    }


    /**
     * Declared total length of the device-info message being reassembled, or 0 when none is
     * pending.
     */
    int deviceInfoLenth = 0;
    /**
     * While true, every RECEIVE_DATA packet is treated as a device-info continuation, whatever its
     * first byte.
     */
    boolean deviceInfoNotFinished;
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are tested in three separate groups, so a single intent is checked against
            // each group even after one has matched.
            String action = intent.getAction();
            if (action.equals("com.weitetech.smartconnect.wiiwear.bluetooth.notification")) {
                //当app一次传递数据太多的时候，需要分成20个字节传输
                String data = intent.getStringExtra("notiData");
                if (data == null) {
                    return;
                }
                try {
                    // Splits the default-charset bytes into 20-byte chunks: 45 bytes gives count 2
                    // with residual 5, so three chunks of 20, 20 and 5. Empty text gives no
                    // chunks. The chunks are queued in order on the single-thread executor.
                    int count = data.getBytes().length / 20;
                    int residual = data.getBytes().length - count * 20;
                    if (residual > 0) {
                        count = count + 1;
                    }
                    for (int i = 0; i < count; i++) {
                        int length = 20;
                        if (i == count - 1) {
                            length = data.getBytes().length - i * 20;
                        }
                        byte[] tempByte = new byte[length];
                        System.arraycopy(data.getBytes(), i * 20, tempByte, 0, length);
                        // When the queue is full, execute throws RejectedExecutionException,
                        // caught below, so the remaining chunks of that text are not sent.
                        executor.execute(new sendNotiRunnable(tempByte));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else if ("com.wiiWatch.notification.response".equals(action)) {
                // Cancels the settings prompt that startLinsenerNotification scheduled.
                isNotiResponse = true;
            } else if (action.equals("com.wiiWatch.bluetooth.HeartRates.monitor")) {
                // true sends command 2; false or a missing extra sends 3.
                boolean isRealTimeUpload = intent.getBooleanExtra("isMonitor", false);
                if (isRealTimeUpload) {
                    sendData(2);
                } else {
                    sendData(3);
                }
            }
            // true sends command 0; false or a missing extra sends 1.
            if (action.equals("com.wiiWatch.bluetooth.watch.find")) {
                boolean isFind = intent.getBooleanExtra("isFind", false);
                if (isFind) {
                    sendData(0);
                } else {
                    sendData(1);
                }
            }

            // Replays the last camera byte only if one has been received since start.
            if ("com.wiiWatch.camera.restore".equals(action)) {
                if (cameraState != -1) {
                    remoteCameraService.notifyRemoteCameraEvent(cameraState);
                }
            } else if (action.equals("com.wiiWatch.bluetooth.operation")) {
                // Sends the integer extra as a one-byte command, or 6 if it is absent.
                int command = intent.getIntExtra("operationCMD", 6);
                sendData(command);
            }
        }
    };

    /**
     * Sleeps 100 ms before each write, so chunks on the one-thread executor are spaced at least
     * that far apart; an interrupt just skips the wait.
     */
    private class sendNotiRunnable implements Runnable {
        private byte[] noti;

        public sendNotiRunnable(byte[] noti) {
            this.noti = noti;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendData(noti);
        }
    }

    /**
     * Sends the prepared zone text as its default-charset bytes in one write.
     */
    private class timezoneRunnable implements Runnable {
        String mZone;

        timezoneRunnable(String time) {
            mZone = time;
        }

        @Override
        public void run() {
            sendData(mZone.getBytes());
        }
    }

    /**
     * Sends the prepared time text as its default-charset bytes in one write.
     */
    private class timestampRunnable implements Runnable {
        String mTime;

        timestampRunnable(String time) {
            mTime = time;
        }

        @Override
        public void run() {
            sendData(mTime.getBytes());
        }
    }

    /**
     * 同步手机的最新的时间和时区到手环
     */
    private void sendSyncSystemInfo() {
        // Schedules three writes on mHandler: command 6 after 3 s, "ST " plus epoch seconds after
        // 5 s, and "SC " plus the default zone ID, such as "Europe/Paris", after 6 s. The time is
        // captured now, so the value sent is about 5 s behind the clock when it arrives.
        int mTime = getUtcTime(System.currentTimeMillis());
        String mZone = getUtcTimeZone();
        mHandler.postDelayed(new timestampRunnable("ST " + mTime), 5000);
        mHandler.postDelayed(new timezoneRunnable("SC " + mZone), 6000);
        syncWatchInfo();
    }

    /**
     * 延时发送指令，让手环同步数据过来
     */
    public void syncWatchInfo() {
        // If the link drops before this fires, sendData finds mGatt null and the command is
        // dropped.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendData(6);
            }
        }, 3000);
    }

    /**
     * The Calendar round-trip leaves the milliseconds unchanged; the result is whole seconds since
     * the epoch truncated to int, so 12,345 ms gives 12.
     */
    private int getUtcTime(long current) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(current);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Returns the default zone's ID text, not a numeric offset.
     */
    private String getUtcTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }
}
