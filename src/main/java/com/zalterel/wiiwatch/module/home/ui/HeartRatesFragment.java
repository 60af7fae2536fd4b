/*
 * Shows the watch's current, lowest and highest heart rate for today and lets the user start or
 * stop a measurement. On creation it restores the values from SPUtils keys that begin with today's
 * date, then registers a receiver that takes live '#'-separated health data (heart rate in field
 * 3), saves it and recomputes low and high from the readings of the current session. The monitor
 * button broadcasts a start or stop request and flips the start flag. Start and stop broadcasts
 * coming back also set that flag and drive the rotating sector animation. The receiver registered
 * in init is released in onDestroy.
 */
package com.zalterel.wiiwatch.module.home.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseFragment;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.common.utils.SPUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeartRatesFragment extends BaseFragment implements View.OnClickListener {

    private ImageView iv_sector;
    private Button btn_monitor;
    private TextView tv_heartrate, tv_lowRate, tv_highRate;


    /* The time interval between two clicks of the button event that you can/cannot click*/
    public static final long INTERVAL = 500;//0.5s


    /**
     * Outgoing action sent by the monitor button, with the boolean extra "isMonitor" true to start
     * and false to stop.
     */
    private static final String HEARTRATE_MONITOR = "com.wiiWatch.bluetooth.HeartRates.monitor";
    /**
     * Incoming action whose "data" extra is the '#'-separated health record; SportsChartsActivity
     * listens for the same action.
     */
    private static final String HEARTRATE = "com.wiiWatch.bluetooth.healthy.data";


    private ShoubiaoTools shoubiaoTools;
    private ImageView open_heartrate_imageView;
    private AnimationSet animationSet;
    private AlphaAnimation alphaAnimation;
    /**
     * Heart rate readings of the current session, kept as strings that already passed isInteger,
     * with "0" excluded; cleared on each start.
     */
    private List<String> heartRatelist;
    /**
     * True when the next button press should start a measurement, false when it should stop one.
     */
    private boolean start = true;
    Context mContext;
    /**
     * Incoming actions that report a measurement has begun or ended; they run the animation and
     * keep start in step with the device.
     */
    private static final String HEART_START = "com.wiiWatch.heartrate.opened";
    private static final String HEART_STOP = "com.wiiWatch.heartrate.closed";


    @Override
    protected int setLayout() {
        return R.layout.layout_fragment_heartrate;
    }

    @Override
    protected void findViews(View view) {

        iv_sector = (ImageView) view.findViewById(R.id.iv_sector);
        btn_monitor = (Button) view.findViewById(R.id.btn_monitor);
        tv_heartrate = (TextView) view.findViewById(R.id.tv_heartrate);
        tv_lowRate = (TextView) view.findViewById(R.id.tv_lowRate);
        tv_highRate = (TextView) view.findViewById(R.id.tv_highRate);
        open_heartrate_imageView = (ImageView) view.findViewById(R.id.open_heartrate_imageView);


    }

    @Override
    protected void init() {

        mContext = getActivity();

        heartRatelist = new ArrayList<>();

        shoubiaoTools = new ShoubiaoTools(getActivity().getApplication().getBaseContext());
        // The default "0#0#0#0#0" makes the heart rate show "0" on a day with nothing saved yet.
        String healthyValue = (String) SPUtils.get(mContext, shoubiaoTools.get_currentDate_with_format("") + "_healthy_data", "0#0#0#0#0");

        // Field 3 is the heart rate; a stored record with fewer than four fields falls back to
        // "0".
        String[] healthyFields = healthyValue != null ? healthyValue.split("#") : new String[0];
        String heartRate = healthyFields.length > 3 ? healthyFields[3] : "0";

        tv_heartrate.setText(heartRate);

        // Low and high are stored per day, so on a new day both read the default "0".
        String lowRate = (String) SPUtils.get(mContext, shoubiaoTools.get_currentDate_with_format("") + "_tv_lowRate", "0");
        String highRate = (String) SPUtils.get(mContext, shoubiaoTools.get_currentDate_with_format("") + "_tv_highRate", "0");

        tv_lowRate.setText(lowRate);
        tv_highRate.setText(highRate);

//        动态注册广播接收器
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(HEARTRATE);
        myIntentFilter.addAction(HEART_START);
        myIntentFilter.addAction(HEART_STOP);
        // The receiver is a field initializer, so it already exists here; it must be unregistered
        // in onDestroy or it stays bound to the activity.
        getActivity().registerReceiver(myBroadcastReceiver, myIntentFilter);


    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvent() {
        btn_monitor.setOnClickListener(this);
        open_heartrate_imageView.setOnClickListener(this);
    }

    /**
     * Record the last click on the button time**/
    public long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_monitor:
                long currentTime = System.currentTimeMillis();
                // Debounce: with a last accepted click at 10000 ms, a click at 10300 gives 300 <
                // 500 and is dropped without updating lastClickTime, so a click at 10550 is
                // accepted.
                if (currentTime - lastClickTime < INTERVAL) {
                    return;
                }
                lastClickTime = currentTime;

                // Starting only sends the request and clears the session list; the spinning
                // animation waits for the HEART_START broadcast.
                if (start) {
//                    开启心率测量
                    Intent intent = new Intent(HEARTRATE_MONITOR);
                    intent.putExtra("isMonitor", true);
                    getActivity().sendBroadcast(intent);

                    heartRatelist.clear();
                    start = false;
                } else {
                    // Stopping fades the sector out at once, then asks the monitor to stop.
                    closeAnimation();
                    Intent intent = new Intent(HEARTRATE_MONITOR);
                    intent.putExtra("isMonitor", false);
                    getActivity().sendBroadcast(intent);
                    start = true;
                }
                break;
            case R.id.open_heartrate_imageView:
                // The chart screen opens only while the watch is connected; otherwise a toast
                // explains why.
                if (!shoubiaoTools.get_bluetooth_connected_state())
                    Toast.makeText(mContext, mContext.getString(R.string.Bluetooth_not_connected), Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(mContext, HeartRateChartsActivity.class);
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in init.
        getActivity().unregisterReceiver(myBroadcastReceiver);

    }

    /**
     * Stays false until the first valid health broadcast; that first one updates the current value
     * but leaves low and high alone, and every later one updates them.
     */
    boolean isInit = false;
    /*
         定义广播接收器
    * */
    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (HEARTRATE.equals(action)) {
                String healthyValue = intent.getStringExtra("data");
                String[] healthyFields = healthyValue != null ? healthyValue.split("#") : new String[0];
                // Malformed data is dropped before anything is saved, e.g. "1#2#3" (three fields)
                // or "1#2#3#abc".
                if (healthyFields.length <= 3 || !isInteger(healthyFields[3])) {
                    return;
                }
                // The whole raw record is saved so that init can restore it when the fragment is
                // created again.
                SPUtils.put(context, shoubiaoTools.get_currentDate_with_format("") + "_healthy_data", healthyValue);

                String heartRate = healthyFields[3];
                // A "0" reading is still shown and saved but kept out of the low/high calculation.
                if (!heartRate.equals("0"))
                    heartRatelist.add(heartRate);
                tv_heartrate.setText(heartRate);

                try {
                    shoubiaoTools.set_heartrate_with_date(shoubiaoTools.get_currentDate_with_format(""), Integer.parseInt(heartRate));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Sorted ascending, so the first item is the low and the last the high:
                // ["72","65","80"] gives [65,72,80], low 65, high 80.
                List<Integer> sortList = sort();

                if (!sortList.isEmpty() && isInit) {
                    tv_lowRate.setText("" + sortList.get(0));
                    tv_highRate.setText("" + sortList.get(sortList.size() - 1));

                    SPUtils.put(context, shoubiaoTools.get_currentDate_with_format("") + "_tv_lowRate", "" + sortList.get(0));
                    SPUtils.put(context, shoubiaoTools.get_currentDate_with_format("") + "_tv_highRate", "" + sortList.get(sortList.size() - 1));
                }
                isInit = true;
            }

            // Separate ifs, not else-if, so each action is checked on its own.
            if (HEART_START.equals(action)) {
                startAnimation();
                heartRatelist.clear();
                start = false;
            }

            if (HEART_STOP.equals(action)) {
                closeAnimation();
                start = true;
            }

        }
    };

    /**
     * Accepts whatever Integer.parseInt accepts, such as "72", "-5" or "+72"; rejects "", "72.5"
     * and values beyond the int range.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts the string readings to Integers so the sort is numeric ("100" after "99"); every
     * entry passed isInteger, so valueOf does not throw here.
     */
    private List<Integer> sort() {
        List<Integer> intList = new ArrayList<>();
        if (!heartRatelist.isEmpty())
            for (int i = 0; i < heartRatelist.size(); i++) {
                intList.add(Integer.valueOf(heartRatelist.get(i)));
            }
        Collections.sort(intList);
        return intList;
    }


    /**
     * Builds a 1 s fade-out and runs it on the sector in place of the spinning set. If
     * startAnimation has never run, nothing is started.
     */
    private void closeAnimation() {
        alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        // animationSet is set by the first startAnimation and never reset, so every later stop
        // fades the sector.
        if (animationSet != null) {
            iv_sector.startAnimation(alphaAnimation);
        }


    }


    /**
     * Builds a fresh set on each start: ten full turns (3600°) every 40 s, about 90° per second,
     * repeated without end, plus a 1 s fade-in, all sharing one linear interpolator.
     */
    private void startAnimation() {
        animationSet = new AnimationSet(true);

        // Pivot values of 1f relative to self put the rotation centre at the view's bottom-right
        // corner.
        final RotateAnimation rotateAnimation = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);

        rotateAnimation.setDuration(40000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);


        final AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
        alphaAnimation1.setDuration(1000);

        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnimation1);
        animationSet.setInterpolator(new LinearInterpolator());

        iv_sector.startAnimation(animationSet);

    }
}
