/*
 * Shows today's heart rate as text and a line chart of daily heart rates for the last 7 or 31
 * days. init reads today's value through ShoubiaoTools, listens for live readings, and draws the
 * weekly chart. The week and month buttons redraw through changeChartsDisplayWithMonth, which
 * rebuilds the shared datesList each time. init relies on findViews having already run, since it
 * uses the views found there, and the receiver registered in init is released in onDestroy.
 */
package com.zalterel.wiiwatch.module.home.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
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

/**
 * 心率图表展示页
 */
public class HeartRateChartsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView heartrate_charts_return;
    private Button week_button;
    private Button month_button;

    private TextView heartrate_TextView;

    private ImageView share_imageView;

    LineView lineView;

    Context mContext;


    @Override
    protected int setLayout() {
        return R.layout.activity_heart_rate_charts;
    }

    @Override
    protected void findViews() {
        heartrate_charts_return = (ImageView) findViewById(R.id.heartrate_charts_return);
        week_button = (Button) findViewById(R.id.week_button);
        month_button = (Button) findViewById(R.id.month_button);

        heartrate_TextView = (TextView) findViewById(R.id.heartrate_textView);

        share_imageView = (ImageView) findViewById(R.id.share_imageView);


        lineView = (LineView) findViewById(R.id.line_view);
        lineView.setDrawDotLine(false);

        lineView.setShowPopup(1);

        lineView.setColorArray(new int[]{getResources().getColor(R.color.deepBlue2), Color.GRAY});

    }

    @Override
    protected void init() {
        mContext = this;
        // Must be created before the chart is drawn below, since changeChartsDisplayWithMonth and
        // the share action both read from it.
        shoubiaoTools = new ShoubiaoTools(getApplication().getBaseContext());
        String date = shoubiaoTools.get_currentDate_with_format("");
        int heartRate = shoubiaoTools.get_heartrate_with_date(date);
        // Appending "" turns the int into text; passing the int alone to setText would treat it as
        // a string resource id.
        heartrate_TextView.setText(heartRate + "");

        IntentFilter intentFilter = new IntentFilter();
        // 接收心率数据
        intentFilter.addAction("com.wiiWatch.bluetooth.healthy.data");
        // Paired with unregisterReceiver in onDestroy, so the receiver only updates this screen
        // while it exists.
        registerReceiver(myBroadcastReceiver, intentFilter);

        // The screen opens on the weekly view.
        changeChartsDisplayWithMonth(false);

    }

    @Override
    protected void loadData() {

    }

    ShoubiaoTools shoubiaoTools;


    @Override
    protected void initEvent() {
        heartrate_charts_return.setOnClickListener(this);
        week_button.setOnClickListener(this);
        month_button.setOnClickListener(this);
        share_imageView.setOnClickListener(this);
    }


    /**
     * Number of days charted, 7 for the week view or 31 for the month view.
     */
    int showDates = 0;
    /**
     * Dates as yyyy-MM-dd strings, oldest first, ending with today; cleared and refilled on every
     * redraw.
     */
    ArrayList<String> datesList = new ArrayList<String>();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.heartrate_charts_return:
                finish();
                break;
            case R.id.week_button:
                changeChartsDisplayWithMonth(false);
                break;
            case R.id.month_button:
                changeChartsDisplayWithMonth(true);
                break;
            case R.id.share_imageView:
                Bitmap bitmap = shoubiaoTools.snapShot(this, true);
                shoubiaoTools.shareMsg(mContext, mContext.getString(R.string.share), mContext.getString(R.string.heartrate_name), "", bitmap);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in init.
        unregisterReceiver(myBroadcastReceiver);
    }

    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();

            if ("com.wiiWatch.bluetooth.healthy.data".equals(str)) {
                String dataString = intent.getStringExtra("data");// 数据
                // The extra is expected to hold at least four '#'-separated fields, and the fourth
                // (index 3) is the heart rate shown.
                String msg[] = dataString.split("#");
                heartrate_TextView.setText(msg[3]);// 心率
            }
        }
    };

    /**
     * 修改图表显示的范围
     *
     * @param monthType {true:月 false:周}
     */
    private void changeChartsDisplayWithMonth(boolean monthType) {
        // Both buttons are reset first so only the one picked below looks selected.
        week_button.setBackground(null);
        week_button.setTextColor(getResources().getColor(R.color.app_line_color));
        month_button.setBackground(null);
        month_button.setTextColor(getResources().getColor(R.color.app_line_color));

        if (monthType) {
            month_button.setBackground(getResources().getDrawable(R.mipmap.charts_btn));
            month_button.setTextColor(getResources().getColor(R.color.deepBlue2));
            showDates = 31;
        } else {
            week_button.setBackground(getResources().getDrawable(R.mipmap.charts_btn));
            week_button.setTextColor(getResources().getColor(R.color.deepBlue2));
            showDates = 7;
        }

        datesList.clear();

        // 获取完整的时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        Date date = new Date(System.currentTimeMillis());

        // Counting down from showDates - 1 to 0 fills the list oldest first; for the week view the
        // offsets run 6, 5, …, 0, ending on today.
        for (int i = showDates - 1; i >= 0; i--) {
            // The calendar is reset to today each pass because every offset is measured from
            // today, not from the previous date.
            c.setTime(date);

            // A lenient Calendar rolls a day below 1 into the previous month; on March 3 an offset
            // of 5 gives day -2, which becomes February 26 in a non-leap year.
            c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - i);
            datesList.add(sdf.format(c.getTime()));
        }

        // 取(08-01) 这样的格式
        ArrayList<String> bottomTextList = new ArrayList<String>();
        for (int j = 0; j < datesList.size(); j++) {
            // Dropping the first five characters removes the year and its hyphen, leaving an MM-dd
            // label.
            String day = datesList.get(j).substring(5);
            bottomTextList.add(day);
        }

        //设置X轴的标注
        lineView.setBottomTextList(bottomTextList);
        // One value per date, in the same order as the labels, so each point sits over its own
        // day.
        ArrayList<Integer> heartrate = new ArrayList<>();
        for (int i = 0; i < datesList.size(); i++) {
            heartrate.add(shoubiaoTools.get_heartrate_with_date(datesList.get(i)));
        }
        // setDataList takes a list of series; only one series, the heart rates, is drawn here.
        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
        dataLists.add(heartrate);

        lineView.setDataList(dataLists);// 数据源
    }

}
