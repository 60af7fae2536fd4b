/*
 * Hosts the app's main screen: a three-page pager (map, home, settings) switched by a radio group,
 * a Bluetooth status icon driven by broadcasts, and a chain of runtime permission requests.
 * Startup work happens in init, which builds the pages, registers the Bluetooth receiver, asks for
 * overlay, location, camera and storage access, and starts BleSearchService. A boolean stored
 * under "app_show_state" in the "shouji_share" preferences links the lifecycle to two polling
 * runnables. onStop sets it when the screen is still on, and onResume clears it. showAppRunnable
 * brings this activity forward when the screen is off and the flag is set, then hideAppRunnable
 * sends the user to the home screen once the screen is on and the flag is clear.
 */
package com.zalterel.wiiwatch.module.main.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseActivity;
import com.zalterel.wiiwatch.common.adapter.MyTabPagerAdapter;
import com.zalterel.wiiwatch.common.ble.BleSearchService;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.common.utils.LogCatHelper;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.common.widget.MyViewPager;
import com.zalterel.wiiwatch.module.home.ui.HomeFragment;
import com.zalterel.wiiwatch.module.map.ui.GgMapFragment;
import com.zalterel.wiiwatch.module.map.ui.MapFragment;
import com.zalterel.wiiwatch.module.setting.ui.SettingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity {


    private Context mContext;
    private LinearLayout view;
    private MyViewPager viewPager;
    private RadioGroup rg_radioGroup;
    private RadioButton rb_map, rb_setting,rb_sport;
    private TextView tv_tittle;
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "BleMainActivity";
    boolean isInland = false;
    private ShoubiaoTools shoubiaoTools;
    private SharedPreferences settin;
    private ImageView iv_bluetoothStatus;
    private AlertDialog dialog;
    /**
     * Last known link state, seeded from the "isblu" preference in init and overwritten by connect
     * and disconnect broadcasts.
     */
    private boolean isblu = false;
    /**
     * Holds both the seed Bluetooth value and the show/hide flag; getAppHideState reads it through
     * any Context, so the polling runnables see what setAppHideState writes.
     */
    private static final String shareXml = "shouji_share";
    /**
     * Only sent, never received; the three actions below are the ones myBroadcastReceiver listens
     * for.
     */
    private static final String REQUESTSTATUS="com.wiiWatch.bluetooth.requeststate";
    private static final String GETSTATUS="com.wiiWatch.Bluetooth.state";
    private static final String CONNECTED_DEVICES="com.wiiWatch.bluetooth.connetedDevice";//链接成功
    private static final String DISCONNECTED_DEVICES = "com.wiiWatch.bluetooth.disconnected";//断开连接
    /**
     * Created on the main thread while the activity is constructed, so every runnable posted here
     * runs on the UI thread and may touch views.
     */
    Handler handler = new Handler();
    private LogCatHelper logCatHelper;
    @Override
    protected int setLayout() {
        return R.layout.activity_main;
    }

    /**
     * Cleared in init when Play services report any status other than SUCCESS.
     */
    private boolean googleserviceFlag = true;


    @Override
    protected void findViews() {
        view = (LinearLayout) findViewById(R.id.activity_main);
        viewPager = (MyViewPager) findViewById(R.id.vp_myViewPager);
        rg_radioGroup = (RadioGroup) findViewById(R.id.rg_radioGroup);
        rb_map = (RadioButton) findViewById(R.id.rb_map);
        rb_sport = (RadioButton) findViewById(R.id.rb_sport);
        rb_setting = (RadioButton) findViewById(R.id.rb_setting);
        tv_tittle = (TextView) findViewById(R.id.tv_tittle);
        iv_bluetoothStatus=(ImageView)findViewById(R.id.iv_bluetoothStatus);
    }

    /**
     * Fires three seconds after each onResume. The callback is not removed in onStop, so the flag
     * check is what keeps it silent if the activity stopped in between.
     */
    Runnable activeStateRunnable=new Runnable() {
        @Override
        public void run() {
            if(isSendActiveState){
                Intent intent=new Intent();
                intent.setAction("com.wiiWatch.bluetooth.operation");
                sendBroadcast(intent);
            }
        }
    };
    private boolean isSendActiveState;
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here is what hideAppRunnable waits for after showApp relaunches this
        // activity.
        setAppHideState(false);

        isSendActiveState = true;
        handler.postDelayed(activeStateRunnable,3000);

        Intent intent=new Intent();
        intent.setAction("com.wiiWatch.camera.restore");
        sendBroadcast(intent);

        // Log capture goes to WiiWatch_log at the root of external storage and is started again on
        // every resume.
        logCatHelper = LogCatHelper.getInstance(this, Environment.getExternalStorageDirectory().getAbsolutePath()+"/WiiWatch_log");
        logCatHelper.start();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        boolean isScreenActive;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH), and older devices fall back to
        // isScreenOn; both polling runnables use the same check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            isScreenActive = pm.isInteractive();
        }else {
            isScreenActive = pm.isScreenOn();
        }
        // Only a stop while the screen is on raises the flag. A stop caused by the screen turning
        // off leaves it clear, so showAppRunnable will not relaunch for that case.
        if(isScreenActive){
            setAppHideState(true);
        }
        isSendActiveState=false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in init; unregistering a receiver that is not registered
        // throws, so the two must stay matched.
        unregisterReceiver(myBroadcastReceiver);
        // The next main screen starts the screen poll again.
        handler.removeCallbacks(showAppRunnable);
        // startCount is static, so without this reset a recreated activity would skip posting
        // showAppRunnable.
        startCount = 0;
        Log.d(TAG, "wid1214 onDestroy");
    }

    @Override
    protected void init() {
        mContext=this;
        shoubiaoTools = new ShoubiaoTools(getApplication().getBaseContext());
        // The delay means this runs after init returns, by which time the receiver below is
        // registered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent=new Intent();
                intent.setAction(REQUESTSTATUS);
                sendBroadcast(intent);
            }
        },1000);

        Log.d(TAG, "isForeign: " + isInland);
        settin = getSharedPreferences(shareXml, Context.MODE_PRIVATE);
        // Seeds the icon until a broadcast arrives; with no stored value the default false shows
        // the disconnected icon.
        isblu = settin.getBoolean("isblu", false);
        if (isblu) {
            Log.d(TAG, "isblu TRUE");
            iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_ok);
        }
        else {
            Log.d(TAG, "isblu FALSE");
            iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_no);
        }
        List<Fragment> list = new ArrayList<>();

        HomeFragment homeFragment = new HomeFragment();
        MapFragment mapFragment = new MapFragment();
        GgMapFragment ggMapFragment = new GgMapFragment();
        SettingFragment settingFragment = new SettingFragment();

        // The locale picks the map page: country CN (zh_CN) gets MapFragment, while any other
        // country (zh_TW, en_US) gets GgMapFragment. Both fragments are constructed either way.
        if (isChinese(this)) {
            list.add(mapFragment);
        } else {
            list.add(ggMapFragment);
        }
        // Page order must match the indices used in initEvent: 0 map, 1 home, 2 settings.
        list.add(homeFragment);
        list.add(settingFragment);
        MyTabPagerAdapter adapter = new MyTabPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(2);

        // Opens on the home page at index 1, with its radio button checked to match.
        rg_radioGroup.check(R.id.rb_sport);
        viewPager.setCurrentItem(1);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DISCONNECTED_DEVICES);
        intentFilter.addAction(CONNECTED_DEVICES);
        intentFilter.addAction(GETSTATUS);
        registerReceiver(myBroadcastReceiver, intentFilter);

        // The overlay check and the battery optimization call run only from API 23. The overlay
        // request opens a system settings page rather than a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "onCreate: \u6765\u5570");
            if (!Settings.canDrawOverlays(this)) {
                Log.d(TAG, "onCreate: 没有弹框权限，给予～");
                requestAlertWindowPermission();
            }
            shoubiaoTools.ignoreBatteryOptimization(this);
        }
        // Each call requests the permission only if it is not granted yet;
        // onRequestPermissionsResult then asks again in this same order.
        setPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 1234);
        setPermission(Manifest.permission.CAMERA, 1235);
        setPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1236);
        setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1237);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            googleApiAvailability.isUserResolvableError(status);
            googleserviceFlag = false;
        }
        // Because startCount is static, only the first instance since the last onDestroy starts
        // the 3-second screen poll.
        if(startCount==0){
            Log.d(TAG, "onCreate: 启动显示app线程～");
            handler.post(showAppRunnable);
            startCount++;
        }
        // Runs on every init; starting a service that is already running only delivers another
        // start request to it.
        Intent intent=new Intent(this, BleSearchService.class);
        startService(intent);

    }

    @Override
    protected void initEvent() {
        rg_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each selection moves the pager and retitles the bar. Only the map tab checks
                // GPS, and it does so every time it is selected.
                switch (checkedId) {
                    case R.id.rb_map:
                        viewPager.setCurrentItem(0);
                        tv_tittle.setText(getString(R.string.app_map));
                        initGPS();
                        break;
                    case R.id.rb_sport:
                        viewPager.setCurrentItem(1);
                        tv_tittle.setText(getString(R.string.app_name));
                        break;
                    case R.id.rb_setting:
                        viewPager.setCurrentItem(2);
                        tv_tittle.setText(getString(R.string.app_set));
                        break;
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    /**
     * 判断地区是不是中国
     */
    public static boolean isChinese(Context context) {
        // Reads the configuration locale, not the SIM or network, so a device set to en_US returns
        // false wherever it is.
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (country.equals("CN")) {
            return true;
        }
        return false;
    }
    /**
     * 判断运营商是不是中国
     */
    public static boolean isChinaSimCard(Context context) {
        String operator = getSimOperator(context);
        if (isOperatorEmpty(operator)) {
            return false;
        }

        // The operator string is MCC+MNC digits: "46001" starts with 460 and returns true, while
        // "310260" returns false.
        return operator.startsWith("460");
    }
    private static String getSimOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String operator;
        try {
            // Any exception, including a null manager when no telephony service exists, becomes a
            // null operator.
            operator = telephonyManager.getSimOperator();
        } catch (Exception e) {
            operator = null;
        }

        return operator;
    }

    private static boolean isOperatorEmpty(String operator) {
        if (operator == null) {
            return true;
        }

        // Counts as empty an empty string or any value containing "null" in any letter case, such
        // as "NULL".
        return operator.equals("")
                || operator.toLowerCase(Locale.US).contains("null");
    }




    /**
     * Reschedules itself every 3000 ms regardless of the outcome, so the loop runs until onDestroy
     * removes it. It relaunches only when the screen is off and the stored flag is true.
     */
    Runnable showAppRunnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public void run() {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            boolean isScreenActive;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                isScreenActive = pm.isInteractive();
            }else {
                isScreenActive = pm.isScreenOn();
            }
            Log.d(TAG, "run: showAppRunnable");
            if(!isScreenActive&&getAppHideState(mContext))
            {
                Log.d(TAG, "run: showAppRunnable  showApp");
                showApp();
            }
            handler.postDelayed(showAppRunnable,3000);
        }
    };
    /**
     * Relaunches this activity as the launcher would, then starts hideAppRunnable to undo that
     * once the screen comes back on.
     */
    private void showApp() {
        Log.d(TAG, "showApp~");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        handler.post(hideAppRunnable);
    }
    /**
     * Polls every 100 ms until the screen is on and onResume has cleared the flag. Then it sends
     * the user home and does not repost itself.
     */
    Runnable hideAppRunnable =new Runnable() {
        @Override
        public void run() {
            boolean isScreenActive;
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                isScreenActive = pm.isInteractive();
            }else {
                isScreenActive = pm.isScreenOn();
            }
            if(isScreenActive&&!getAppHideState(mContext))
            {
                hideApp(mContext);
                handler.removeCallbacks(hideAppRunnable);
            }else {
                handler.postDelayed(hideAppRunnable,100);
            }
        }
    };
    /**
     * commit writes synchronously, so the next read by either runnable sees the new value.
     */
    private void setAppHideState(boolean flag) {
        Log.d(TAG, "setAppHideState: app显示状态"+flag);
        SharedPreferences.Editor editor = getSharedPreferences(shareXml, Context.MODE_PRIVATE).edit();
        editor.putBoolean("app_show_state", flag);
        editor.commit();
    }
    /**
     * Returns true when the key has never been written.
     */
    public boolean getAppHideState(Context context){
        return context.getSharedPreferences(shareXml, Context.MODE_PRIVATE).getBoolean("app_show_state",true);
    }
    /**
     * The launcher comes to the front and stops this activity. onStop then finds the screen on and
     * sets the flag again, which re-arms showAppRunnable for the next screen-off.
     */
    private void hideApp(Context context) {
        Log.d(TAG, "hideApp~");
        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }
    static int startCount;
    /**
     * Connect and disconnect update isblu, the stored value and the icon. GETSTATUS updates only
     * the icon and the stored value, leaving the isblu field as it was.
     */
    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (CONNECTED_DEVICES.equals(action)) {

                    isblu = true;
                    SPUtils.put(MainActivity.this,"isblu",isblu);
                    iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_ok);

            } else if (DISCONNECTED_DEVICES.equals(action)) {
                isblu = false;
                SPUtils.put(MainActivity.this,"isblu",isblu);
                iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_no);

            }
            else if(GETSTATUS.equals(action)) {
                // A missing "state" extra reads as false and shows the disconnected icon.
                boolean btStatus=intent.getBooleanExtra("state",false);
                if(btStatus){
                    iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_ok);
                }else {
                    iv_bluetoothStatus.setImageResource(R.mipmap.bluetoothstatus_no);
                }
                SPUtils.put(MainActivity.this,"isblu",btStatus);
            }
        }
    };
    /**
     * Only the GPS provider is checked. If it is off, the dialog offers the location settings
     * screen, whose result comes back with request code 0 and is passed only to the superclass.
     */
    private void initGPS() {

        LocationManager alm = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mContext.getString(R.string.please_open_the_location));
            builder.setPositiveButton(mContext.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    });

            builder.setNeutralButton(mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.show();
        }
    }

    /**
     * The rationale check runs right after the request is issued. It is true when the user denied
     * this permission before without blocking further prompts, and then the toast shows.
     */
    private void setPermission(String permission, int requestCode) {
        int hasPermissionResultCode = ContextCompat.checkSelfPermission(this, permission);

        if (hasPermissionResultCode != PackageManager.PERMISSION_GRANTED) {
            // 申请授权
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            // 是否应该显示权限请求
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldShowRequestPermissionRationale) {
                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the overlay settings page for this package; onActivityResult does not act on the
     * returned REQUEST_CODE result.
     */
    private void requestAlertWindowPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0) {
            for (String permission : permissions) {
                Log.d(TAG, "onRequestPermissionsResult: " + permission);
                // 依次申请下一个权限
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    setPermission(Manifest.permission.CAMERA, 1235);
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    setPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1236);
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1237);
                }
            }
        }
    }
}
