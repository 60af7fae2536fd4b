/*
 * Shows today's step count and a line chart of daily steps for the last 7 or 31 days, with steps
 * for each "yyyy-MM-dd" date read from ShoubiaoTools. A receiver for the health-data broadcast
 * updates the step count live from field 0 of the record. The week and month buttons rebuild the
 * date list, the axis labels and the data series through changeChartsDisplayWithMonth, which init
 * calls once for the week view. The share button takes a snapshot of this activity and hands it to
 * shareMsg.
 */
package com.zalterel.wiiwatch.module.home.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseActivity;
import com.zalterel.wiiwatch.common.androidcharts.LineView;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SportsChartsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView sport_charts_return;
    private Button week_button, month_button;
    LineView lineView;
    Context mContext;
    private TextView steps_TextView;
    private ImageView share_imageView;
    ShoubiaoTools shoubiaoTools;

    /**
     * Number of days charted: 7 for the week view, 31 for the month view.
     */
    int showDates = 0;
    /**
     * Dates charted, oldest first and ending today, rebuilt on every view switch.
     */
    ArrayList<String> datesList = new ArrayList<>();


    @Override
    protected int setLayout() {
        return R.layout.activity_sports_charts;
    }

    @Override
    protected void findViews() {
        sport_charts_return = (ImageView) findViewById(R.id.sport_charts_return);
        week_button = (Button) findViewById(R.id.week_button);
        month_button = (Button) findViewById(R.id.month_button);
        steps_TextView = (TextView) findViewById(R.id.steps_textView);
        share_imageView = (ImageView) findViewById(R.id.share_imageView);
        lineView = (LineView) findViewById(R.id.line_view);

        lineView.setDrawDotLine(false);//optional
        lineView.setShowPopup(1);  //optional
        // Colours for the chart lines in data-list order: the first series is deep blue.
        lineView.setColorArray(new int[]{getResources().getColor(R.color.deepBlue2), Color.GRAY});


    }

    @Override
    protected void init() {

        mContext = this;

        shoubiaoTools = new ShoubiaoTools(getApplication().getBaseContext());
        String currentTime = shoubiaoTools.get_currentDate_with_format("");
        int  steps = shoubiaoTools.get_steps_with_date(currentTime);
        steps_TextView.setText(""+steps);

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(HEARTRATE);
        registerReceiver(myBroadcastReceiver, myIntentFilter);


        // Opens on the week view.
        changeChartsDisplayWithMonth(false);

    }


    /**
     * Same health-data action that HeartRatesFragment listens for.
     */
    private static final String HEARTRATE = "com.wiiWatch.bluetooth.healthy.data";


    @Override
    protected void loadData() {

    }


    @Override
    protected void initEvent() {
        sport_charts_return.setOnClickListener(this);
        week_button.setOnClickListener(this);
        month_button.setOnClickListener(this);
        share_imageView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sport_charts_return:
                finish();
                break;

            case R.id.week_button:
                changeChartsDisplayWithMonth(false);
                break;
            case R.id.month_button:
                changeChartsDisplayWithMonth(true);
                break;

            case R.id.share_imageView:

                Bitmap mCurrentShotBitmap = shoubiaoTools.snapShot(SportsChartsActivity.this, true);
                shoubiaoTools.shareMsg(mContext, mContext.getString(R.string.share), mContext.getString(R.string.sports), "", mCurrentShotBitmap);

                break;
        }
    }

    /**
     * Returns the first child of the window's content frame, which is the root of the layout set
     * on the activity.
     */
    public static View getContentView(Activity activity) {

        FrameLayout view = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

        return view.getChildAt(0);

    }

    /*
         定义广播接收器
    * */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myBroadcastReceiver);
    }

    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (HEARTRATE.equals(action)) {
                String healthyValue = intent.getStringExtra("data");
                if (healthyValue == null) {
                    return;
                }

                // Field 0 of the record is the step count; a record with no '#' is shown whole.
                String steps = healthyValue.split("#")[0];

                steps_TextView.setText(steps);

            }

        }
    };


    private void changeChartsDisplayWithMonth(boolean isMonth) {

        // Both buttons are reset first, so only the selected one ends up highlighted.
        week_button.setBackground(null);
        week_button.setTextColor(getResources().getColor(R.color.app_line_color));
        month_button.setBackground(null);
        month_button.setTextColor(getResources().getColor(R.color.app_line_color));

        if (isMonth) {
            month_button.setBackground(getResources().getDrawable(R.mipmap.charts_btn));
            month_button.setTextColor(getResources().getColor(R.color.deepBlue2));

            showDates = 31;
        } else {
            week_button.setBackground(getResources().getDrawable(R.mipmap.charts_btn));
            week_button.setTextColor(getResources().getColor(R.color.deepBlue2));
            showDates = 7;
        }

        datesList.clear();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date nowDate = new Date(System.currentTimeMillis());
        // Counting i down from showDates-1 to 0 builds the list oldest first; for the week view i
        // runs 6..0, giving today-6 through today.
        for (int i = showDates - 1; i >= 0; i--) {
            // The calendar is reset to now each time because set() changes it in place and the
            // offsets are not cumulative.
            calendar.setTime(nowDate);  //需要将date数据转移到Calender对象中操作
            // Calendar is lenient by default, so a day number below 1 rolls back into the previous
            // month, e.g. day 2 minus 5 becomes a day near the end of the month before.
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - i);
            datesList.add(simpleDateFormat.format(calendar.getTime()));
        }

        ArrayList<String> bottomLabels = new ArrayList<>();
        for (int i = 0; i < datesList.size(); i++) {
            String date = datesList.get(i);
            // substring(5) drops the "yyyy-" part, leaving "MM-dd" labels.
            bottomLabels.add(date.substring(5));
        }
        lineView.setBottomTextList(bottomLabels);
        ArrayList<Integer> stepList = new ArrayList<>();
        for (int i = 0; i < datesList.size(); i++) {

            stepList.add(shoubiaoTools.get_steps_with_date(datesList.get(i)));
        }
        // LineView takes a list of series; only the one step series is passed here.
        ArrayList<ArrayList<Integer>> dataLists_steps = new ArrayList<>();
        dataLists_steps.add(stepList);
        lineView.setDataList(dataLists_steps);
    }

}
