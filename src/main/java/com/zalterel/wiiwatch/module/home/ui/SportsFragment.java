/*
 * Shows today's steps, calories, distance, exercise time and a goal-completion percentage, read at
 * startup from preference keys prefixed with the current date from ShoubiaoTools. The data is a
 * '#'-separated string with at least five fields. init parses the stored copy; a broadcast
 * receiver, registered in init and unregistered in onDestroy, validates, stores and displays each
 * new copy. mlevel holds the last percentage shown, and the receiver posts it with the new one to
 * a handler that swings the pointer between them. Tapping the sport icon opens the charts screen
 * only while a Bluetooth connection is reported.
 */
package com.zalterel.wiiwatch.module.home.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseFragment;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.common.utils.SPUtils;

import java.text.DecimalFormat;

public class SportsFragment extends BaseFragment implements View.OnClickListener{



    private ImageView iv_point;
    private ImageView iv_sector;
    private TextView tv_Steps;
    private TextView tv_Calories;
    private TextView tv_distances;
    private TextView tv_time;
    private TextView tv_numtrate;//完成率
    private ImageView open_sport_imageView;

    /**
     * Computed as steps*100/goal, so it can exceed 100; it is capped only when posted to the
     * handler, not in startAnimation or the percentage text.
     */
    private int mlevel = 0;//完成率

    private static final String STEP_TARGET_LEVEL = "step_target_level";
    private static final String STEP_TARGET = "step_target";
    private static final String SPORTDATE = "com.wiiWatch.bluetooth.healthy.data";

    /**
     * 0: current steps
     * 1: calaoes  Kcal
     * 2: distances KM
     * 3: calories_km (unused)
     * 4: motion_mins time  to double
     */
    private String steps;
    private String kcal;
    private String distance;
    private String duration;
    private String duration2;
    private Context mContext;


    @Override
    protected void findViews(View view) {
        iv_point = (ImageView) view.findViewById(R.id.iv_point);
        iv_sector = (ImageView) view.findViewById(R.id.iv_sector);
        tv_Steps = (TextView)view.findViewById(R.id.tv_Steps);
        tv_Calories = (TextView)view.findViewById(R.id.tv_Calories);
        tv_distances = (TextView)view.findViewById(R.id.tv_distances);
        tv_time = (TextView)view.findViewById(R.id.tv_time);
        tv_numtrate = (TextView)view.findViewById(R.id.tv_numtrate);
        open_sport_imageView = (ImageView)view.findViewById(R.id.open_sport_imageView);
    }

    @Override
    protected int setLayout() {
        return R.layout.layout_fragment_sports;
    }

    private ShoubiaoTools shoubiaoTools;

    @Override
    protected void init() {
        mContext = getActivity();
        shoubiaoTools = new ShoubiaoTools(getActivity().getApplication().getBaseContext());

        // The key carries today's date, so each day reads 0 until the receiver stores a level for
        // that day.
        mlevel = (int)SPUtils.get(mContext, shoubiaoTools.get_currentDate_with_format("") + "_" + STEP_TARGET_LEVEL,  0);//如果sp中有数据就取出来，如果没有就取默认值0

        String sportinfo = (String) SPUtils.get(mContext, shoubiaoTools.get_currentDate_with_format("") + "_healthy_data", "0#0#0#0#0");//0：当前步数；1：卡路里 KCAL；2：距离 Km；3：卡路里/Km; 4：运动时间
        // The fallback guarantees at least five fields for the split below; only fields 0 and 4
        // are checked as numbers, so kcal and distance are displayed as stored text.
        if (!isValidSportInfo(sportinfo)) {
            sportinfo = "0#0#0#0#0";
        }
        String[] data = sportinfo.split("#");
        steps = data[0];
        kcal = data[1];
        distance = data[2];
        // Index 3 is skipped; index 4 is the duration that formateDuration turns into one decimal
        // place.
        duration =data[4];
        duration2 = formateDuration(duration);

        tv_Steps.setText(steps);
        tv_Calories.setText(kcal);
        tv_distances.setText(distance);
        tv_time.setText(duration2);
        tv_numtrate.setText(mlevel + "%");

        IntentFilter filter = new IntentFilter();
        filter.addAction(SPORTDATE);
        getActivity().registerReceiver(myBroadcastReceiver, filter);
        startAnimation();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(myBroadcastReceiver);

    }

    /**
     * The point spins to mlevel percent of a turn plus two extra turns, pivoting on its
     * bottom-centre. For mlevel 50 that is 180+720 = 900 degrees over 1000+4000 = 5000 ms. The
     * sector turns the same angle around its bottom-right corner and fades over 1000 ms from 4000
     * ms, so the fade ends with the rotation.
     */
    private void startAnimation() {
        AnimationSet ani = new AnimationSet(true);
        // Integer arithmetic truncates: mlevel 33 gives 11880/100 = 118 degrees, not 118.8.
        RotateAnimation ra = new RotateAnimation(0, mlevel * 360 / 100 + 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
        ra.setDuration(mlevel * 2000 / 100 + 4000);
        ra.setFillAfter(true);

        RotateAnimation ra2 = new RotateAnimation(0, mlevel * 360 / 100 + 720, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        ra2.setDuration(mlevel * 2000 / 100 + 4000);

        AlphaAnimation aa =  new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(1000);
        aa.setStartOffset(mlevel * 2000 / 100 + 3000);

        ani.addAnimation(aa);
        ani.addAnimation(ra2);

        ra.setInterpolator(new AccelerateDecelerateInterpolator());
        ra2.setInterpolator(new AccelerateDecelerateInterpolator());
        iv_point.startAnimation(ra);
        iv_sector.startAnimation(ani);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvent() {
        open_sport_imageView.setOnClickListener(this);
    }

    /**
     * Handles what==1 messages. arg1 is the new level and arg2 the previous one. It rotates the
     * point between them in 500 ms and keeps the end pose via fillAfter; for example, 40 to 65
     * turns it from 144 to 234 degrees. It uses float division, unlike startAnimation.
     */
    Handler mHander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){

                int mTargetLevel=msg.arg1;
                int mcurLevel=msg.arg2;
                Log.d("qs---start", ""+mTargetLevel);
                Log.d("qs---end", ""+mcurLevel);
                RotateAnimation ra2 = new RotateAnimation(mcurLevel * 360f / 100, mTargetLevel * 360f / 100, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
                ra2.setDuration(500);
                ra2.setFillAfter(true);
                iv_point.startAnimation(ra2);

            }
        }
    };

    /**
     * Passes only if there are at least five fields, field 0 parses as an int and field 4 as a
     * double; "1200#50#0.9#55#12.5" passes, "1200#50#0.9" fails. String.split drops trailing empty
     * strings, so "1#2#3#4#" has four fields and fails.
     */
    private static boolean isValidSportInfo(String info) {
        if (info == null) {
            return false;
        }
        String[] data = info.split("#");
        if (data.length < 5) {
            return false;
        }
        try {
            Integer.parseInt(data[0]);
            Double.parseDouble(data[4]);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Pattern "0.0" always gives one decimal, so "12" becomes "12.0" and "12.46" becomes "12.5".
     * The separator follows the default locale.
     */
    private String formateDuration(String duration) {
        Double value = Double.parseDouble(duration);
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return decimalFormat.format(value);

    }

    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SPORTDATE.equals(intent.getAction())) {
                String sportinfo = intent.getStringExtra("data");
                Log.d("zhong", "onReceive: " + sportinfo);
                // Invalid payloads are dropped before saving, so the stored string always passes
                // the check in init.
                if (!isValidSportInfo(sportinfo)) {
                    return;
                }
                SPUtils.put(context, shoubiaoTools.get_currentDate_with_format("") + "_healthy_data", sportinfo);
                String[] data = sportinfo.split("#");
                steps = data[0];
                kcal = data[1];
                distance = data[2];
                duration =data[4];
                duration2 = formateDuration(duration);

                try {
                    shoubiaoTools.set_steps_with_date(shoubiaoTools.get_currentDate_with_format(""), Integer.parseInt(steps));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                //百分比
                String mStepGoal = (String)SPUtils.get( context,STEP_TARGET, "8000");
                //完成情况
                int mTargetLevel = (int) (Integer.valueOf(steps) * 100f / Integer.valueOf(mStepGoal));//当前步数占步数目标的百分比，数值，不带百分号

                SPUtils.put(context, shoubiaoTools.get_currentDate_with_format("") + "_" + STEP_TARGET_LEVEL,mTargetLevel);


                Message msg=new Message();
                msg.what=1;
                // Capping at 100 keeps the pointer within one full turn even when steps pass the
                // goal.
                msg.arg1 =  mTargetLevel<100 ? mTargetLevel :100;
                msg.arg2 = mlevel<100 ? mlevel : 100;
                mHander.sendMessage(msg);


                tv_Steps.setText(steps);
                tv_Calories.setText(kcal);
                tv_distances.setText(distance);
                tv_time.setText(duration2);
                tv_numtrate.setText(mTargetLevel + "%");

                // This is updated after the message is built, so arg2 above carries the previous
                // level as the animation start.
                mlevel = mTargetLevel;




            }
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.open_sport_imageView) {
            // The charts screen is opened only with a connected watch; otherwise a short toast is
            // shown instead.
            if(!shoubiaoTools.get_bluetooth_connected_state()) {
                Toast.makeText(mContext, mContext.getString(R.string.Bluetooth_not_connected), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(mContext, SportsChartsActivity.class));
            }
        }
    }
}
