/*
 * Screen for finding, connecting and disconnecting a Bluetooth watch, driven by broadcasts. It
 * sends search, select, disconnect and find intents, and myBroadcastReceiver updates its views
 * from connected, disconnected, found-device and connecting broadcasts. Found devices collect in
 * deviceListItem, one single-entry map per MAC address, which mAdapter shows in lv_bd; a
 * connection or disconnection clears that list. The isblu flag is first read from preferences in
 * init and then set by broadcasts. It decides whether init starts a search and whether tapping the
 * device area disconnects. init needs the views from findViews, and onDestroy undoes its receiver
 * registration and pending delayed tasks.
 */
package com.zalterel.wiiwatch.module.setting.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseActivity;
import com.zalterel.wiiwatch.common.adapter.CommonAdapter;
import com.zalterel.wiiwatch.common.adapter.ViewHolder;
import com.zalterel.wiiwatch.common.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DevicesActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DevicesActivity";
    private static String shareXml = "shoubiao_share";

    /**
     * Whether it is running doubles as the search-in-progress flag that button1 checks.
     */
    private AnimationDrawable anim;

    private ImageView iv_return;
    private Button button1, button2, btn_search;
    private ImageView iv_anim;
    private ListView lv_bd;
    private TextView tv_cname, tv_cnumber, tv_device, tv_sel;
    private RelativeLayout rl_devices;

    /**
     * One intent object reused for every start and stop; each call overwrites its isBegin extra
     * before sending.
     */
    private Intent searchIntent;
    private CommonAdapter mAdapter;
    /**
     * Each element maps one MAC address to its device; the adapter and the click handler read that
     * single entry.
     */
    private List<HashMap<String, BleDevices>> deviceListItem;

    /**
     * Whether a watch is connected; loaded from the shoubiao_share preferences in init and then
     * updated by connect and disconnect broadcasts.
     */
    private boolean isblu = false;
    /**
     * True when the next tv_sel click should start the find-watch signal, false when it should
     * stop it.
     */
    private boolean isSearch = true;
    private boolean start;

    private static final String CONNECTED_DEVICES = "com.wiiWatch.bluetooth.connetedDevice";
    private static final String SEARCHED_DEVICES = "com.wiiWatch.bluetooth.device.info";
    private static final String SEARCH_DEVICES = "com.wiiWatch.bluetooth.searchDevice";
    private static final String DISCONNECTED_DEVICES = "com.wiiWatch.bluetooth.disconnected";
    /**
     * SELECTED_DEVICES and SELECTED_DEVICES_DIS hold the same action string; a receiver tells
     * connect from disconnect only by the isConnect extra.
     */
    private static final String SELECTED_DEVICES = "com.wiiWatch.bluetooth.selectedDevice";
    private static final String SELECTED_DEVICES_DIS = "com.wiiWatch.bluetooth.selectedDevice";
    private static final String FIND_DEVICES = "com.wiiWatch.bluetooth.watch.find";
    /**
     * Sent by this screen when a list item is tapped, and also received by it to show the
     * connecting dialog.
     */
    private static final String CONNECT_VIEW = "com.wiiWatch.bluetooth.connectView";
    private CustomDialog mCustomDialog;
    /**
     * One Toast with a custom view, reconfigured and shown each time a connection succeeds.
     */
    private Toast toastStart;
    private View toastView;
    /**
     * Runs the one-second delayed dialog dismissals; its queue is cleared in onDestroy.
     */
    private Handler mHandler;


    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views and
     * the list directly.
     */
    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (CONNECTED_DEVICES.equals(action)) {//连接
                isblu = true;
                if (mCustomDialog != null) {
                    mCustomDialog.setStatus(getResources().getString(R.string.connected));
                    // Leaves the connected status on screen for one second; the isShowing check
                    // skips the toast and dismiss if the dialog was already closed.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDialog.isShowing()) {

                                toastStart.setGravity(Gravity.CENTER, 0, 0);
                                toastStart.setDuration(Toast.LENGTH_SHORT);
                                toastStart.setView(toastView);
                                toastStart.show();

                                mCustomDialog.dismiss();
                            }

                        }
                    }, 1000);
                }

                // Results from the earlier scan are dropped once a device is connected.
                deviceListItem.clear();
                mAdapter.notifyDataSetChanged();

                // Selecting frame 0 before stopping leaves the search animation on its first
                // image, the same reset stopSearchDevices does.
                anim.selectDrawable(0);
                button2.setVisibility(View.VISIBLE);
                button1.setText(getResources().getString(R.string.start));
                anim.stop();
                String name = intent.getStringExtra("name");
                String mac = intent.getStringExtra("mac");
                Log.d(TAG, "CONNECTED_DEVICES " + name + " " + mac);
                /**
                 * 保存已连接的设备信息
                 */
                SPUtils.put(context, "connected_name", name);
                // Saved so that init and disconnectDevices can show or send this device after the
                // screen is recreated.
                SPUtils.put(context, "connected_mac", mac);

                tv_cname.setVisibility(View.VISIBLE);
                tv_cnumber.setVisibility(View.VISIBLE);
                tv_device.setVisibility(View.INVISIBLE);
                tv_cname.setText(name);
                tv_cnumber.setText(mac);
            } else if (DISCONNECTED_DEVICES.equals(action)) {//断开
                // The dialog switches to the error text only when the sender sets isError; a plain
                // disconnect leaves the dialog untouched.
                boolean isError=intent.getBooleanExtra("isError",false);
                if (isError && mCustomDialog != null) {
                    /**
                    * 连接错误，在对话框中提示
                    */
                    mCustomDialog.setStatus(getResources().getString(R.string.error));
                    mCustomDialog.setTittle(getResources().getString(R.string.connectError));
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDialog.isShowing()) {
                                mCustomDialog.dismiss();
                            }
                        }
                    }, 1000);
                }
                Log.d(TAG, "DISCONNECTED_DEVICES");
                isblu = false;
                // The list is cleared here too, so a disconnect also empties the search results.
                deviceListItem.clear();
                mAdapter.notifyDataSetChanged();

                /**
                 * 未连接状态，隐藏已连接的设备信息
                 */
                tv_cname.setVisibility(View.INVISIBLE);
                tv_cnumber.setVisibility(View.INVISIBLE);
                tv_device.setVisibility(View.VISIBLE);

            } else if (SEARCHED_DEVICES.equals(action)) {//搜索
                // Each result gets its own one-entry map keyed by MAC address.
                HashMap<String, BleDevices> device = new HashMap<String, BleDevices>();
                String name = intent.getStringExtra("name");
                String mac = intent.getStringExtra("mac");
                // A missing rssi extra becomes 0, which getSignal shows with the signal1 icon.
                int signal = intent.getIntExtra("rssi",0);
                Log.d(TAG, name+" "+mac+" "+signal );
                device.put(mac, new BleDevices(name, mac, signal));
                // Duplicates are dropped by MAC: if a second broadcast for a MAC already in the
                // list arrives, the loop finds it and returns before adding, so the first signal
                // value stays on screen.
                if (deviceListItem != null && deviceListItem.size() > 0) {
                    for (HashMap<String, BleDevices> item : deviceListItem) {
                        Set<String> keys = item.keySet();
                        for (String key : keys) {
                            String num = item.get(key).getNumber();
                            if (num.equals(mac))
                                return;
                        }
                    }
                }
                deviceListItem.add(device);
                mAdapter.notifyDataSetChanged();
            }else if (CONNECT_VIEW.equals(action)){//正在连接
                // Outside touches cannot close the dialog while connecting; the connected and
                // error branches dismiss it one second after their status update.
                mCustomDialog.setCanceledOnTouchOutside(false);
                mCustomDialog.setTittle(getResources().getString(R.string.connectAndroid));
                mCustomDialog.setStatus(getResources().getString(R.string.connecting));
                mCustomDialog.show();
            }
        }
    };
    @Override
    protected void loadData() {

    }
    @Override
    protected int setLayout() {
        return R.layout.activity_devices;
    }

    @Override
    protected void findViews() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        iv_anim = (ImageView) findViewById(R.id.iv_anim);
        tv_sel = (TextView) findViewById(R.id.tv_sel);
        btn_search = (Button) findViewById(R.id.btn_search);
        lv_bd = (ListView) findViewById(R.id.lv_bd);
        tv_cname = (TextView) findViewById(R.id.tv_cname);
        tv_cnumber = (TextView) findViewById(R.id.tv_cnumber);
        tv_device = (TextView) findViewById(R.id.tv_device);
        rl_devices = (RelativeLayout) findViewById(R.id.rl_devices);

    }

    @Override
    protected void init() {
        // Bound to the thread running init, so the posted dismiss tasks run on that thread.
        mHandler = new Handler();
        searchIntent = new Intent(SEARCH_DEVICES);
        toastView = getLayoutInflater().inflate(R.layout.toast, null);
        toastStart = new Toast(this);
        mCustomDialog = new CustomDialog(this);
        start = true;
        // Requires findViews to have run and iv_anim to have an AnimationDrawable background.
        anim = (AnimationDrawable) iv_anim.getBackground();
        deviceListItem = new ArrayList<>();
        IntentFilter broadcast = new IntentFilter();
        broadcast.addAction(CONNECT_VIEW);
        broadcast.addAction(CONNECTED_DEVICES);
        broadcast.addAction(DISCONNECTED_DEVICES);
        broadcast.addAction(SEARCHED_DEVICES);
        // From API 33 a receiver registered at runtime must declare whether other apps may reach
        // it; RECEIVER_NOT_EXPORTED keeps it to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, broadcast, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, broadcast);
        }

        mAdapter = new CommonAdapter<HashMap<String, BleDevices>>(this, deviceListItem, R.layout.search_lv_layout) {
            @Override
            public void convert(ViewHolder viewHolder, int item, HashMap<String, BleDevices> datas) {
                // Each map holds exactly one entry, so the row is filled from that single device.
                for (String key : datas.keySet()) {
                    BleDevices devices = datas.get(key);
                    viewHolder.setText(R.id.tv_name, devices.getName());
                    viewHolder.setText(R.id.tv_number, devices.getNumber());
                    int signal = devices.getSignal();
                    viewHolder.setImageResource(R.id.iv_signal, getSignal(signal));
                }

            }
        };
        lv_bd.setAdapter(mAdapter);
        lv_bd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This broadcast returns to this screen's own receiver and shows the connecting
                // dialog before the select request goes out.
                Intent intent = new Intent();
                intent.setAction(CONNECT_VIEW);
                sendBroadcast(intent);
                Intent selectIntent = new Intent(SELECTED_DEVICES);
                HashMap<String, BleDevices> data = deviceListItem.get(position);
                Iterator<String> iterator = data.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    BleDevices devices = data.get(key);
                    String name = devices.getName();
                    String mac = devices.getNumber();
                    int signal = devices.getSignal();

                    Log.d(TAG, "onItemClick name"+name+" mac"+mac+" rssi"+signal);
                    // Only the MAC and isConnect=true are sent; name and signal are read just for
                    // the log line.
                    selectIntent.putExtra("mac", mac);
                    selectIntent.putExtra("isConnect", true);
                    sendBroadcast(selectIntent);
                }

            }
        });
        SharedPreferences preference = getSharedPreferences(shareXml, MODE_PRIVATE);
        // Only the connected flag comes from shoubiao_share; the name and MAC come from SPUtils,
        // where the connected branch saved them.
        isblu = preference.getBoolean("isblu", false);
        /**
         * 判断是否选择连接
         */
        if (isblu) {//已连接
            Log.d(TAG, "isblu TRUE");
            String name = (String) SPUtils.get(this,"connected_name","");
            String mac = (String) SPUtils.get(this,"connected_mac","");
            tv_cname.setVisibility(View.VISIBLE);
            tv_cnumber.setVisibility(View.VISIBLE);
            tv_device.setVisibility(View.INVISIBLE);
            tv_cname.setText(name);
            tv_cnumber.setText(mac);
        } else {
            Log.d(TAG, "isblu FALSE");
            // With no saved connection, the screen starts scanning as soon as it opens.
            startSearchDevices(searchIntent);
        }
    }

    @Override
    protected void initEvent() {
        iv_return.setOnClickListener(this);
        button1.setOnClickListener(this);
        rl_devices.setOnClickListener(this);
        tv_sel.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init; removing callbacks stops the delayed dismiss tasks
        // from running after the activity is gone, and dismissing keeps the dialog from outliving
        // its window.
        unregisterReceiver(myBroadcastReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mCustomDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.button1:
                // A running animation means a search is active, so the same button stops it.
                if (anim.isRunning()) {

                    stopSearchDevices(searchIntent);
                } else {
                    startSearchDevices(searchIntent);
                }
                break;
            case R.id.rl_devices:
                // Ignored when no device is connected.
                if (isblu) {
                    /**
                     * 连接断开
                     */
                    disconnectDevices();
                }
                break;
            case R.id.tv_sel:
                Intent intent = new Intent(FIND_DEVICES);
                // Alternates start and stop on each click; btn_search only shows the state, and
                // the isFind extra carries it to the receiver.
                if (isSearch) {
                    btn_search.setBackgroundResource(R.drawable.shape_btn_search_stop);
                    btn_search.setText(getResources().getString(R.string.stop_find));
                    intent.putExtra("isFind", true);
                    sendBroadcast(intent);
                    isSearch = false;
                } else {
                    btn_search.setBackgroundResource(R.drawable.shape_btn_search_start);
                    btn_search.setText(getResources().getString(R.string.find_equipment));
                    intent.putExtra("isFind", false);
                    sendBroadcast(intent);
                    isSearch = true;
                }
                break;
        }

    }

    private void disconnectDevices() {

        // Same action as SELECTED_DEVICES; isConnect=false marks this as a disconnect of the saved
        // device, and the views change only when a disconnected broadcast comes back.
        Intent intent = new Intent(SELECTED_DEVICES_DIS);
        String name = (String) SPUtils.get(this,"connected_name","");
        String mac = (String) SPUtils.get(this,"connected_mac","");
        intent.putExtra("name", name);
        intent.putExtra("mac", mac);
        intent.putExtra("isConnect", false);
        Log.d(TAG, "SELECTED_DEVICES_DIS name:"+name+" mac:"+mac);
        sendBroadcast(intent);
    }

    /**
     * notes:停止搜索设备
     * @param intent
     */
    private void stopSearchDevices(Intent intent) {
        // Reverses startSearchDevices: resets the animation, restores button2 and the start label,
        // then sends isBegin=false.
        anim.selectDrawable(0);
        button2.setVisibility(View.VISIBLE);
        button1.setText(getResources().getString(R.string.start));
        anim.stop();
        intent.putExtra("isBegin", false);
        sendBroadcast(intent);
    }

    /**
     * notes:启动BLE搜索设备
     * @param intent
     */
    private void startSearchDevices(Intent intent) {
        // Clearing first means the list holds only devices found by this scan.
        deviceListItem.clear();
        mAdapter.notifyDataSetChanged();
        button2.setVisibility(View.GONE);
        button1.setText(getResources().getString(R.string.close));
        anim.start();
        intent.putExtra("isBegin", true);
        sendBroadcast(intent);
    }

    /**
     * notes:显示信号强度
     * @param signal
     * @return
     */
    private int getSignal(int signal) {

        // Only 1 to 5 get their own icon; any other value, such as 0 from a missing rssi extra or
        // a negative reading, keeps signal1.
        int imageResource = R.mipmap.signal1;
        switch (signal) {
            case 1:
                imageResource = R.mipmap.signal1;
                break;
            case 2:
                imageResource = R.mipmap.signal2;
                break;
            case 3:
                imageResource = R.mipmap.signal3;
                break;
            case 4:
                imageResource = R.mipmap.signal4;
                break;
            case 5:
                imageResource = R.mipmap.signal5;
                break;
            default:
                break;
        }
        return imageResource;
    }

    /**
     * Non-static inner class built with this activity as context; it shows a title line and a
     * status line from dialog_bluetooth2.
     */
    public class CustomDialog extends Dialog {
        private TextView tv_title;
        private TextView tv_status;

        public CustomDialog(Context context) {
            super(context);
            // Has to come before setContentView, because window features cannot be requested once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_bluetooth2);
            tv_title = (TextView) findViewById(R.id.tv_title);
            tv_status = (TextView) findViewById(R.id.tv_status);
        }

        public void setStatus(String status) {
            tv_status.setText(status);
        }

        public void setTittle(String tittle) {
            tv_title.setText(tittle);
        }

    }

}
