/*
 * Shows a map that follows the phone's location while a watch is reported connected, saves fixes
 * to a local database and replays a chosen day's fixes as numbered markers. Fixes arrive in
 * onLocationChanged about every 10 s. The first fix and each later move of more than 30 m go
 * through saveRecord together with the date, the address and the last broadcast battery level. The
 * trajectory button and the date popup rebuild the markers through getLatLngList and getMarker,
 * and the arrows and seek bar then step through them using the shared point index. render fills
 * each info window by looking up the record whose key is the marker's "lat,lng" string. The
 * receiver registered in onCreateView and the location client are released in onDestroyView.
 */
package com.zalterel.wiiwatch.module.map.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.common.widget.BlueToothDialog;
import com.zalterel.wiiwatch.common.widget.CircleProgressView;
import com.zalterel.wiiwatch.common.widget.WiredDialog;
import com.zalterel.wiiwatch.module.map.database.TracereplayDbAdapter;
import com.zalterel.wiiwatch.module.map.record.PathRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as its own click handler, location listener, info window adapter, location source for the
 * map's my-location layer and seek bar listener, so all of these callbacks share the fields below.
 */
public class MapFragment extends SupportMapFragment implements View.OnClickListener
        , AMapLocationListener, AMap.InfoWindowAdapter, LocationSource, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "MapFragment";
    /**
     * The single instance handed out by newInstance. It is static, so it outlives any one view of
     * the fragment.
     */
    private static MapFragment fragment;
    private TracereplayDbAdapter DbHepler;
    private static final int WRITE_COARSE_LOCATION_REQUEST_CODE = 1;
    //高德地图
    private MapView gd_map;
    private BlueToothDialog mblueToothDialog;
    private WiredDialog mwiredDialog;
    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Gates recording and most buttons. It starts from the stored "isblu" preference and is then
     * updated only by myBroadcastReceiver.
     */
    private boolean isConnect = false;
    private Button btn_line, btn_date, btn_connect, btn_reduce;
    private TextView tv_location, tv_trajectory;
    private SeekBar sb_progress;
    private Context mContext;
    private View view;//地图view
    private View map_date;//地图定位日期布局
    private PopupWindow pw;//定位和定位日期界面弹窗

    private MaterialCalendarView calendarView;
    private CalendarDay lastSelectedDay;

    private PolylineOptions mPolyoptions;
    private PolylineOptions tracePolytion;//轨迹线

    /**
     * True means the next btn_line press shows the track; false means it hides it.
     */
    boolean isLine = true;

    MyLocationStyle myLocationStyle;
    private AMapLocationClientOption mLocationOption;
    AMapLocationClient mLocationClient;

    LocationSource.OnLocationChangedListener mListener;
    private static final String BLUETOOTHSTATUS = "bluetooth.connect.state";
    private static final String BATTERYLEVEL = "com.wiiWatch.Watch.battery";//电量
    /**
     * Last level received by broadcast, 0 until the first one arrives. It is stored with each
     * record and used by render when a record has no level.
     */
    int batteryLevel = 0;

    /**
     * Set to false after the first successful fix and never set back for this instance.
     */
    boolean isFirstLocation = true;
    /**
     * Points of the currently loaded day in query order. getLatLngList fills it, and getMarker and
     * btn_line read it.
     */
    private List<LatLng> latLngList1;
    private Polyline mpolyline1;
    /**
     * Latest successful fix, null until the first one. tv_location and tv_trajectory check it
     * before placing the location marker.
     */
    private LatLng latLng;
    private Marker locationMarker;
    private static final String CONNECTED_DEVICES = "com.wiiWatch.bluetooth.connetedDevice";
    private static final String DISCONNECTED_DEVICES = "com.wiiWatch.bluetooth.disconnected";

    private Button btn_map_left, btn_map_right;
    /**
     * Set on every callback, failed ones included, and used by render when a record's address is
     * empty.
     */
    private AMapLocation latestMapLocation;
    /**
     * Numbered markers in the same order as latLngList1; index i carries the label i + 1.
     */
    private List<Marker> marker;
    /**
     * Previous successful fix, used for the 30 m test.
     */
    private LatLng lastLatLng;
    /**
     * Earth's equatorial radius in meters, which getDistance multiplies the central angle by.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * 1-based position for the arrow buttons. While markers exist it is kept between 1 and
     * marker.size(), and getMarker resets it to 1.
     */
    private int point = 1;

    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * 单例设计模式(俗称：懒汉)
     */
    public static MapFragment newInstance() {
        // Double-checked locking: the second null test inside the lock stops two threads that both
        // passed the first test from each creating an instance.
        if (fragment == null) {
            synchronized (MapFragment.class) {
                if (fragment == null) {
                    fragment = new MapFragment();
                }
            }
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Initial connection state before any broadcast arrives, defaulting to false.
        isConnect = (Boolean) SPUtils.get(mContext, "isblu", false);
        latLngList1 = new ArrayList<>();
        marker = new ArrayList<>();
        mblueToothDialog = new BlueToothDialog(mContext);
        mwiredDialog = new WiredDialog(mContext);
        // Only coarse location is checked, but all five permissions are requested together.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity()
                    , new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}
                    , WRITE_COARSE_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_fragment_map, null);
        map_date = inflater.inflate(R.layout.layout_map_date, null);
        sb_progress = (SeekBar) view.findViewById(R.id.sb_progress);
        gd_map = (MapView) view.findViewById(R.id.gd_map);
        btn_line = (Button) view.findViewById(R.id.btn_line);
        btn_date = (Button) view.findViewById(R.id.btn_date);
        btn_connect = (Button) view.findViewById(R.id.btn_connect);
        btn_reduce = (Button) view.findViewById(R.id.btn_reduce);
        tv_location = (TextView) view.findViewById(R.id.tv_location);
        tv_trajectory = (TextView) view.findViewById(R.id.tv_trajectory);
        btn_map_left = (Button) view.findViewById(R.id.btn_map_left);
        btn_map_right = (Button) view.findViewById(R.id.btn_map_right);

        sb_progress.setOnSeekBarChangeListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BATTERYLEVEL);
        intentFilter.addAction(BLUETOOTHSTATUS);
        intentFilter.addAction(DISCONNECTED_DEVICES);
        intentFilter.addAction(CONNECTED_DEVICES);
        // Registered once per created view and unregistered in onDestroyView, so the two calls
        // stay paired.
        mContext.registerReceiver(myBroadcastReceiver, intentFilter);

        gd_map.onCreate(savedInstanceState);// 此方法必须重写
        // onDestroyView sets aMap to null, so a new view normally takes its map from its own
        // MapView here.
        if (aMap == null) {
            aMap = gd_map.getMap();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        // initLocation and initEvent both use aMap, so they must run after it is obtained.
        initLocation();
        initpolyline();
        initEvent();
        Log.d(TAG, Environment.getExternalStorageDirectory().getAbsolutePath() + "/recordPath");

        return view;
    }

    /**
     * Sets up the my-location layer with the map_check icon and no built-in location button,
     * registers this fragment as its source, and then starts a separate location client whose
     * callbacks reach onLocationChanged.
     */
    private void initLocation() {
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setLocationSource(this);
        // Enabling the my-location layer makes the map call activate on this source.
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);//定位一次并移动到中心点
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);
        // The client that the my-location layer's activate just started is replaced by this one.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getActivity());
        mLocationClient.setLocationListener(this);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式
        mLocationOption.setNeedAddress(true);
        mLocationOption.setWifiActiveScan(true);
        // Mock locations are accepted, so fixes from a test provider are also shown and recorded.
        mLocationOption.setMockEnable(true);
        // Requests a fix every 10000 ms. Together with the 30 m test in onLocationChanged, this
        // decides how densely a track is recorded.
        mLocationOption.setInterval(10000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();

    }

    private void initEvent() {

        aMap.setInfoWindowAdapter(this);

        gd_map.setOnClickListener(this);
        btn_line.setOnClickListener(this);
        btn_date.setOnClickListener(this);
        btn_connect.setOnClickListener(this);
        btn_reduce.setOnClickListener(this);
        tv_location.setOnClickListener(this);
        tv_trajectory.setOnClickListener(this);
        btn_map_left.setOnClickListener(this);
        btn_map_right.setOnClickListener(this);
    }

    /**
     * Releases everything onCreateView and initLocation set up, in reverse order of need: the
     * MapView, the map reference, the location client and the receiver.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        gd_map.onDestroy();
        // The next view gets its own map.
        aMap = null;
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // call relies on the registration in onCreateView.
        mContext.unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        gd_map.onResume();//此方法必须重写
    }

    @Override
    public void onPause() {
        super.onPause();
        gd_map.onPause();// 此方法必须重写
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        gd_map.onSaveInstanceState(outState);
        // 此方法必须重写
    }

    /**
     * Dispatches every button click. Track, location and trajectory actions require isConnect and
     * show the Bluetooth dialog otherwise. The arrows move point through the markers, and
     * btn_cancel closes the date popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gd_map:
                break;
            case R.id.btn_line://轨迹线
                // A track needs at least two points. With zero or one point the wired dialog is
                // shown instead.
                if (isConnect) {
                    if (latLngList1.size() > 1) {

                        if (isLine) {
                            // redrawline adds the polyline hidden, and it is made visible right
                            // after.
                            redrawline(latLngList1);
                            if (mpolyline1 != null) {
                                mpolyline1.setVisible(true);
                            }
                            Log.d(TAG, "isLine" + isLine);
                            isLine = false;
                        } else {
                            if (mpolyline1 != null) {
                                mpolyline1.setVisible(false);
                            }
                            Log.d(TAG, "isLine" + isLine);
                            isLine = true;
                        }
                    } else {
                        mwiredDialog.show();
                    }
                } else {
                    mblueToothDialog.show();
                }
                break;
            case R.id.btn_date://弹出定位日期布局
                showDatePW();
                break;
            case R.id.btn_connect:
                // Zooms in one level, animated over 1000 ms.
                aMap.animateCamera(CameraUpdateFactory.zoomIn(),1000,null);
                break;
            case R.id.btn_reduce:
                // Zooms out one level, animated over 1000 ms.
                aMap.animateCamera(CameraUpdateFactory.zoomOut(),1000,null);
                break;
            case R.id.tv_location:
                if (isConnect) {
                    if (mLocationClient != null && latLng != null)  {
                        changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), null);
                        // clear removes every marker and polyline, the replay markers and the old
                        // location marker included, which is why a fresh location marker is added
                        // in both branches below.
                        aMap.clear();
                        mLocationClient.startLocation();
                        if (locationMarker == null) {
                            locationMarker = aMap.addMarker(new MarkerOptions().
                                    position(latLng).title("marke").icon(BitmapDescriptorFactory.
                                            fromResource(R.mipmap.map_check)));
                        } else {
                            locationMarker = aMap.addMarker(new MarkerOptions().
                                    position(latLng).title("marke").icon(BitmapDescriptorFactory.
                                            fromResource(R.mipmap.map_check)));
                            locationMarker.setPosition(latLng);

                        }
                        // Returning false leaves the map's own marker click handling in place
                        // after the info window is shown.
                        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                getInfoWindow(marker);
                                marker.showInfoWindow();
                                return false;
                            }
                        });
                    }
                } else {
                    mblueToothDialog.show();
                }
                break;
            case R.id.tv_trajectory:
                if (isConnect) {
                    Log.d(TAG, "连接进入逻辑！");
                    // Before any fix there is no position to mark.
                    if (latLng != null) {
                        locationMarker = aMap.addMarker(new MarkerOptions().
                                position(latLng).title("marke").icon(BitmapDescriptorFactory.
                                        fromResource(R.mipmap.map_check)));
                        locationMarker.setPosition(latLng);
                    }
                    Log.d(TAG, "当前position" + latLng);
                    // Today's "yyyy-MM-dd" string has the same form as the date saved with each
                    // record, so the query returns today's fixes.
                    getLatLngList(getcueDate(System.currentTimeMillis()));
                    getMarker(latLngList1);
                    // Starting from progress 0 selects marker 0 when onProgressChanged fires.
                    if (marker != null && marker.size() > 0) {
                        Log.d(TAG, "marker不是空的！");
                        sb_progress.setProgress(0);
                        if (marker.size() == 1) {
                            Log.d(TAG, "marker只有一个点！");
                            sb_progress.setProgress(0);
                            marker.get(0).showInfoWindow();
                            LatLng latLng = this.marker.get(0).getPosition();
                            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 1000, null);

                        } else {
                            Log.d(TAG, "marker有很多点！");
                            List<LatLng> latLngList = new ArrayList<>();
                            for (Marker marker1 : marker) {
                                latLngList.add(marker1.getPosition());
                                Log.d(TAG, "当前position！" + marker1.getPosition());
                            }
                            // Builds the smallest bounds that hold every marker, and the camera
                            // then fits them with 200 px of padding.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (LatLng latLng : latLngList) {
                                builder = builder.include(latLng);
                                Log.d(TAG, "经度" + latLng.latitude + "纬度" + latLng.longitude);
                            }
                            LatLngBounds latLngBounds = builder.build();
                            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200), 1000, null);
                        }

                    }
                } else {
                    mblueToothDialog.show();
                }
                break;
            case R.id.btn_map_left:
                if (marker != null && marker.size() > 0) {
                    point--;
                    if (point < 1) {
                        point = 1;
                    }
                    // Maps point to a percentage. With 3 markers, point 2 gives (int) 66.67 = 66
                    // and point 3 gives 100.
                    int progress = (int) (point * 100f / marker.size());
                    // setProgress can trigger onProgressChanged, which maps 66 back to index
                    // ceil(1.98) - 1 = 1, the same marker that point - 1 selects.
                    sb_progress.setProgress(progress);
                    marker.get(point - 1).showInfoWindow();
                    LatLng latLng = this.marker.get(point - 1).getPosition();
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 1000, null);
                }
                break;
            case R.id.btn_map_right:
                if (marker != null && marker.size() > 0) {
                    point++;
                    // Clamped at the last marker, so pressing right at the end keeps showing it.
                    if (point > marker.size()) {
                        point = marker.size();
                    }
                    int progress = (int) (point * 100f / marker.size());
                    sb_progress.setProgress(progress);
                    marker.get(point - 1).showInfoWindow();
                    LatLng latLng = this.marker.get(point - 1).getPosition();
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 1000, null);
                }
                break;
            case R.id.btn_cancel:
                // pw is set by showDatePW, and btn_cancel exists only inside that popup's layout.
                pw.dismiss();

                break;

        }
    }

    /**
     * Creates fresh options each time, so a later addAll starts from an empty point list.
     * mPolyoptions is the green, 10 px line that redrawline uses.
     */
    private void initpolyline() {
        mPolyoptions = new PolylineOptions();
        mPolyoptions.width(10f);
        mPolyoptions.color(Color.GREEN);
        tracePolytion = new PolylineOptions();
        tracePolytion.width(40);

    }

    /**
     * Formats a millisecond time as a local "yyyy-MM-dd" day. This day string is what records are
     * saved with and queried by.
     */
    private String getcueDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Same as getcueDate, but with the time of day to the second.
     */
    private String getcueTime(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Builds the same "yyyy-MM-dd" form as getcueDate from a calendar day. CalendarDay months are
     * 0-based, so month index 2 and day 5 give "-03-05".
     */
    private String getcalendarDate(CalendarDay day) {
        int year = day.getYear();
        int month = day.getMonth() + 1;
        int d = day.getDay();
        String month1, d1;
        if (month < 10) {
            month1 = "0" + month;
        } else {
            month1 = month + "";
        }
        if (d < 10) {
            d1 = "0" + d;
        } else {
            d1 = d + "";
        }
        return year + "-" + month1 + "-" + d1;
    }

    /**
     * Inverse of getcalendarDate. It parses "yyyy-MM-dd", drops a leading zero and subtracts 1
     * from the month for CalendarDay, so "-03-05" gives month index 2 and day 5. Input with fewer
     * than three dash-separated parts throws.
     */
    private CalendarDay getcalendarDy(String date) {
        String[] split = date.split("-");
        int year = Integer.parseInt(split[0]);
        String monthS = split[1];
        String dayS = split[2];
        String month;
        String day;
        if (monthS.trim().substring(0, 1).equals("0")) {
            month = monthS.substring(1, 2);
        } else {
            month = monthS.trim();
        }
        if (dayS.trim().substring(0, 1).equals("0")) {
            day = dayS.substring(1, 2);
        } else {
            day = dayS.trim();
        }
        return new CalendarDay(year, Integer.parseInt(month) - 1, Integer.parseInt(day));
    }

    /**
     * Moves to the marker that matches the bar position, showing its info window and centering on
     * it at zoom 18.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (marker != null && marker.size() > 0) {

            // The inverse of the arrows' progress, point * 100 / size, so every marker is reached:
            // with 3 markers, progress 0 to 33 gives index 0, 34 to 66 index 1, 67 to 100 index 2.
            int index = Math.max(0, (int) Math.ceil(progress * marker.size() / 100.0) - 1);
            // A drag moves the arrows' point to the marker shown.
            if (fromUser) {
                point = index + 1;
            }
            marker.get(index).showInfoWindow();
            LatLng latLng = this.marker.get(index).getPosition();
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 1000, null);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Reads every stored record on a background thread and converts each record's date into a
     * CalendarDay. The UI-thread callback then marks those days on the calendar.
     */
    private class ApiSimulator extends AsyncTask<Void, Void, List<CalendarDay>> {

        @Override
        protected List<CalendarDay> doInBackground(@NonNull Void... voids) {
            TracereplayDbAdapter dbAdapter = new TracereplayDbAdapter(mContext);
            dbAdapter.open();
            List<PathRecord> list = dbAdapter.queryRecordAll();
            dbAdapter.close();

            ArrayList<CalendarDay> dates = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String date = list.get(i).getDate();
                dates.add(getcalendarDy(date));
            }

            return dates;
        }

        /**
         * Runs on the UI thread, so it may decorate calendarView, which is the view bound by the
         * latest showDatePW.
         */
        @Override
        protected void onPostExecute(@NonNull List<CalendarDay> calendarDays) {
            super.onPostExecute(calendarDays);
            final int color = Color.parseColor("#1f77db");
            calendarView.addDecorator(new EventDecorator(color, calendarDays));

        }
    }


    /**
     * Puts a dot under each calendar day in its set.
     */
    public class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            // Copied into a HashSet, so duplicate days from many records collapse and each lookup
            // in shouldDecorate is a hash lookup.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        //在有记录的日期下面显示圆点
        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new DotSpan(5, color));
        }
    }

    /**
     * Opens a full-screen calendar popup over the map. Days with records get dots once
     * ApiSimulator finishes, and picking a day replaces the map contents with that day's numbered
     * markers and closes the popup.
     */
    private void showDatePW() {
        pw = new PopupWindow(mContext);
        pw.setContentView(map_date);
        pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        pw.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#70b2b2b2")));
        Button btn_cancel = (Button) map_date.findViewById(R.id.btn_cancel);
        calendarView = (MaterialCalendarView) map_date.findViewById(R.id.mc_calendarView);
        // Multiple selection keeps today and the last picked day highlighted at the same time.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        calendarView.setSelectionColor(Color.parseColor("#1f77db"));
        calendarView.setSelectedDate(new Date());
        if (lastSelectedDay != null) {
            calendarView.setDateSelected(lastSelectedDay, true);
        }
        calendarView.setCurrentDate(new Date());
        // Each opening runs the query on the shared AsyncTask pool.
        new ApiSimulator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Only a newly selected day acts. Deselecting a day does nothing.
                if (selected) {
                    lastSelectedDay = date;
                    String d = getcalendarDate(date);
                    if (latLngList1 != null) {
                        latLngList1.clear();
                    }
                    // Clearing the map first means the markers from the previous day are removed
                    // before getMarker adds new ones.
                    aMap.clear();
                    getLatLngList(d);
                    getMarker(latLngList1);
                    if (marker != null && marker.size() > 0) {
                        sb_progress.setProgress(0);
                        marker.get(0).showInfoWindow();
                        LatLng latLng = marker.get(0).getPosition();
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 2000, null);

                    }

                    // The location marker was removed by clear, so it is added again at the latest
                    // fix when one exists.
                    if (latLng != null) {
                        locationMarker = aMap.addMarker(new MarkerOptions().
                                position(latLng).title("marke").icon(BitmapDescriptorFactory.
                                        fromResource(R.mipmap.map_check)));
                    }
                    Log.d(TAG, "showDatePW()---marker.size" + marker.size());

                    pw.dismiss();
                }
            }
        });
        btn_cancel.setOnClickListener(this);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setAnimationStyle(R.style.popupAnim);//动画出现
        pw.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Animates the camera over 1000 ms, and callback may be null.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        aMap.animateCamera(update, 1000, callback);
    }


    /**
     * Handles each fix from the location client. A successful fix moves or creates the location
     * marker, saves a record on the first fix, and afterwards saves only when the move from the
     * previous fix is more than 30 m. Failed fixes are logged only.
     */
    @Override
    public void onLocationChanged(AMapLocation mapLocation) {
        latestMapLocation = mapLocation;
        if (mapLocation != null) {
            // Fixes are placed and recorded only while the watch is connected. latestMapLocation is
            // kept regardless, for the address fallback in render.
            if (isConnect) {
                double latitude1, longitude1;

                // An error code of 0 means the fix succeeded; any other value falls to the log
                // branch.
                if (mapLocation.getErrorCode() == 0) {
                    //获取定位时间
                    String time = getcueDate(System.currentTimeMillis());
                    String time1 = getcueTime(System.currentTimeMillis());
                    String sameDay = (String) SPUtils.get(mContext, "sameDay", "0");
                    latitude1 = mapLocation.getLatitude();
                    longitude1 = mapLocation.getLongitude();

                    latLng = new LatLng(latitude1, longitude1);
                    if (locationMarker == null) {
                        locationMarker = aMap.addMarker(new MarkerOptions().
                                position(latLng).title("marke").icon(BitmapDescriptorFactory.
                                        fromResource(R.mipmap.map_check)));
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f), 2000, null);
                    } else {
                        locationMarker.setPosition(latLng);
                    }
                    if (isFirstLocation) {
                        Log.d(TAG, "isFirstLocation TRUE");
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f), 2000, null);
                        if (sameDay.equals(time)) {
                            Log.d(TAG, "isFirstLocation FALSE");
                            // The first fix saves a record and stores today's date under sameDay
                            // in either branch.
                            saveRecord(mapLocation, time1, time);
                        } else {
                            Log.d(TAG, "isFirstLocation FALSE");
                            saveRecord(mapLocation, time1, time);
                        }
                        SPUtils.put(mContext, "sameDay", time);
                        isFirstLocation = false;
                    }
                    // lastLatLng is null on the first fix, so that fix is saved once, by the block
                    // above. Example: a move of 0.0003 degrees of latitude is about 33.4 m, which
                    // becomes 33 and is saved, while 0.00025 degrees is about 27.8 m, which
                    // becomes 27 and is not saved.
                    if (null != lastLatLng) {
                        double distance = getDistance(latLng.longitude, latLng.latitude,
                                lastLatLng.longitude, lastLatLng.latitude);

                        Log.d(TAG, "俩点之间距离 ：" + distance + "如果大于30m 即记录位置");
                        Log.d(TAG, "latitude1" + latLng.latitude + "longitude1" + latLng.longitude +
                                "latitude2" + lastLatLng.latitude + "longitude2" + lastLatLng.longitude +
                                " time:" + time1);
                        if (distance > 30.0) {
                            saveRecord(mapLocation, time1, time);
                            Log.d(TAG, "latitude1" + latLng.latitude + "longitude1" + latLng.longitude +
                                    "latitude2" + lastLatLng.latitude + "longitude2" + lastLatLng.longitude +
                                    " time:" + time1);
                        } else {
                            Log.d(TAG, "位置没有变化！");
                            Log.d(TAG, "latitude1" + latLng.latitude + "longitude1" + latLng.longitude +
                                    "latitude2" + lastLatLng.latitude + "longitude2" + lastLatLng.longitude +
                                    " time:" + time1);
                        }
                    }

                    // Updated after every successful fix, saved or not, so the 30 m test compares
                    // consecutive fixes, not the last saved one.
                    lastLatLng = latLng;
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + mapLocation.getErrorCode() + ", errInfo:"
                            + mapLocation.getErrorInfo());
                }
            }
        }

    }

    /**
     * Converts degrees to radians, so 180 gives π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    // 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
    public static double getDistance(double lng1, double lat1, double lng2,
                                     double lat2) {

        // Takes longitude before latitude for each point; the caller in onLocationChanged passes
        // them in that order.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: central angle between the points on a sphere. Multiplied by
        // EARTH_RADIUS, it gives meters.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long, and long division by 10000 drops the fraction, so the result
        // is whole meters. For example, 30.7 m gives 307000 / 10000 = 30, which does not pass the
        // > 30.0 test.
        s = (long) (Math.round(s * 10000)) / 10000;
        return s;
    }


    private void redrawline(List<LatLng> latLng) {
        // A null or empty list adds nothing and leaves mpolyline1 as it was.
        if (latLng != null && latLng.size() > 0) {
            // Each call adds a new polyline of fresh options, created hidden; the caller makes
            // it visible.
            initpolyline();
            mpolyline1 = aMap.addPolyline(mPolyoptions.addAll(latLng));
            mpolyline1.setVisible(false);
        }
    }


    /**
     * Stores one fix. Callers pass the date-time string as day and the "yyyy-MM-dd" date as time.
     * Both go to createrecord together with the "lat,lng" string, the address and the current
     * battery level. A new adapter is opened and closed on each call.
     */
    protected void saveRecord(AMapLocation location, String day, String time) {
        if (location != null) {
            DbHepler = new TracereplayDbAdapter(mContext);      //数据库对象
            DbHepler.open();
            String add = location.getAddress();
            // The address is built from its parts, and the full address string is used only when
            // those parts join to an empty string.
            String add1 = location.getCountry() + location.getProvince() + location.getCity()
                    + location.getDistrict() + location.getStreet() + location.getStreetNum();
            if (add1.isEmpty()) {
                add1 = add;
            }
            String locationS = amapLocationToString(location);
            long createrecord = DbHepler.createrecord(locationS, day, add1, batteryLevel + "", time);
            Log.d(TAG, "++++++添加用时" + createrecord + "time 是多少" + day);
            Log.d(TAG, "add" + add1);
            DbHepler.close();
        }

    }

    /**
     * Updates batteryLevel and isConnect from watch broadcasts. The state action carries the flag
     * as an extra, while the connect and disconnect actions set it directly. Missing extras
     * default to 0 and false.
     */
    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BATTERYLEVEL.equals(action)) {
                batteryLevel = intent.getIntExtra("battery", 0);
            } else if (BLUETOOTHSTATUS.equals(action)) {
                isConnect = intent.getBooleanExtra("connect.state", false);
            }
            // A separate if chain, but any one action matches only one of the four constants.
            if (CONNECTED_DEVICES.equals(action)) {
                isConnect = true;
            } else if (DISCONNECTED_DEVICES.equals(action)) {
                isConnect = false;
            }
        }
    };

    /**
     * Builds the "lat,lng" key from Java's default double text. render rebuilds the key in the
     * same form from a marker's position, so the two formats must stay identical for the lookup to
     * match.
     */
    private String amapLocationToString(AMapLocation location) {
        StringBuffer sb = new StringBuffer();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        sb.append(latLng.latitude).append(",").append(latLng.longitude);
        return sb.toString();
    }

    /**
     * Replaces latLngList1 with the start points of every record saved under the given day, in
     * query order. No records leave the list empty.
     */
    private void getLatLngList(String time1) {
        if (latLngList1 != null) {
            latLngList1.clear();
        }
        TracereplayDbAdapter dbAdapter = new TracereplayDbAdapter(mContext);
        if (dbAdapter != null) {
            dbAdapter.open();
        }
        List<PathRecord> list = dbAdapter.queryRecordByDate(time1);
        dbAdapter.close();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Each record's start point becomes one marker position.
                AMapLocation location = list.get(i).getStartpoint();

                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                latLngList1.add(latLng);
                Log.d(TAG, "getLatLngList: queryRecordByDate(time):" +
                        location.getLatitude() + "Longitude:" + location.getLongitude());
            }
        }
    }

    /**
     * Adds one numbered marker per point, in list order, and keeps them in marker for the arrows
     * and seek bar.
     */
    private void getMarker(List<LatLng> latLngList) {
        // This clears only the list. Markers from an earlier load stay on the map unless
        // aMap.clear ran first. The arrows start again from marker 1.
        marker.clear();
        point = 1;
        if (latLngList != null && latLngList.size() > 0) {
            for (int i = 0; i < latLngList.size(); i++) {
                // The marker icon is a snapshot of a numbered TextView, so index 0 shows "1".
                TextView textView = getTextView(i);

                Marker marker0 = aMap.addMarker(new MarkerOptions().title("marke").position(latLngList
                        .get(i)).icon(BitmapDescriptorFactory.fromView(textView)));
                marker0.setVisible(true);

                marker.add(marker0);
            }
        }
    }

    /**
     * Builds the 80 by 90 px label view, with white 14 sp text centered on the map_location_point
     * background, that a marker icon is drawn from.
     */
    @NonNull
    private TextView getTextView(int i) {
        TextView textView = new TextView(mContext);
        //设置textView的宽和高
        textView.setLayoutParams(new RelativeLayout.LayoutParams(80, 90));
        textView.setPadding(5, 5, 5, 5);
        //设置textView的背景图片
        textView.setBackgroundResource(R.mipmap.map_location_point);
        //设置文字居中
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Labels are 1-based to match point in the arrow buttons.
        textView.setText(i + 1 + "");
        Log.d(TAG, "getTextView:i" + i);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        return textView;
    }

    /**
     * Inflates the custom window once and reuses it for every marker, refilling it through render
     * on each call.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        if (infoWindow == null) {
            infoWindow = LayoutInflater.from(getActivity()).inflate(
                    R.layout.custom_info_window, null);
        }
        render(marker, infoWindow);
        return infoWindow;
    }

    /**
     * Not used for content, because getInfoWindow supplies the whole window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Shared info window view, created on the first getInfoWindow call.
     */
    View infoWindow = null;

    // 自定义infoWindow
    public void render(Marker marker, View view) {
        // Fills the info window from the record saved at this marker's position: time, address and
        // battery ring. The database is opened for each render.
        LatLng position = marker.getPosition();
        String latitude = position.latitude + "";//定位的纬度
        String longitude = position.longitude + "";//定位的经度
        // Must match amapLocationToString's "lat,lng" form, because that is how saveRecord stored
        // the location.
        String key = latitude + "," + longitude;
        Log.d(TAG, "render" + "---latitude：" + latitude + ","
                + "render" + "---longitude：" + longitude);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
        TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
        CircleProgressView cc_battery = (CircleProgressView) view.findViewById(R.id.cc_battery);

        TracereplayDbAdapter dbAdapter = new TracereplayDbAdapter(mContext);
        dbAdapter.open();
        PathRecord record = dbAdapter.queryRecordByLocation(key);
        String address = record.getAddress();
        String time = record.getTime();
        // An empty stored address falls back to the address of the latest fix, when one has
        // arrived.
        if ("".equals(address) && latestMapLocation != null) {
            address = latestMapLocation.getAddress();
        }
        String battery = record.getBattery();
        Log.d(TAG, "render" + " address:" + address + " time:" + time);
        tv_time.setText(time);
        tv_address.setText(address);
        // A missing or "0" stored level uses the current batteryLevel. For example, a stored "0"
        // with a latest broadcast of 76 shows 76.
        String bat = battery == null || battery.equals("0") ? batteryLevel + "" : battery;
        int progress = Integer.parseInt(bat);
        cc_battery.setProgress(progress);

        dbAdapter.close();
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // Keeps the map's listener and starts a high-accuracy client only when none exists.
        // initLocation replaces any client started here.
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mContext);
            mLocationOption = new AMapLocationClientOption();

            mLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();
        }
    }

    /**
     * Stops and destroys the client, and clears both the listener and the client.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        // Setting the client to null lets a later activate create a new one.
        mLocationClient = null;
    }
}
