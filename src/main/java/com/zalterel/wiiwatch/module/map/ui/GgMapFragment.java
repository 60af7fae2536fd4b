/*
 * Records the phone's location into a local trace database while a Bluetooth connection flag is
 * set, and replays one day's stored points as numbered markers on a Google map. onCreate builds a
 * location client whose connect() runs only when the receiver gets a connected broadcast;
 * onConnected then starts updates, and onLocationChanged saves a record through saveRecord on the
 * first fix of a new day or when the position moves into another hundredth-of-a-degree cell.
 * Replay goes through getLatLngList and then getMarker, which fill latLngList1 and marker. The
 * arrow buttons and the seek bar step through those markers using the shared 1-based point, and
 * each info window is filled by looking up the stored record at that marker's position. Most
 * actions require isConnect, which the saved preference, the receiver and onStop-free lifecycle
 * keep, and otherwise show the Bluetooth dialog.
 */
package com.zalterel.wiiwatch.module.map.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseFragment;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.common.widget.BlueToothDialog;
import com.zalterel.wiiwatch.common.widget.CircleProgressView;
import com.zalterel.wiiwatch.common.widget.WiredDialog;
import com.zalterel.wiiwatch.module.map.database.TracereplayDbAdapter;
import com.zalterel.wiiwatch.module.map.record.PathRecord;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Every callback the map, the location client, the info windows and the seek bar need is routed to
 * this one instance, so all of them share the fields below.
 */
public class GgMapFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.InfoWindowAdapter, SeekBar.OnSeekBarChangeListener {
    private SupportMapFragment mapFragment;
    private static final String TAG = "GgMapFragment";
    /**
     * Broadcast actions the receiver listens for: connected starts the location client,
     * disconnected stops updates, battery carries an int extra and status carries a boolean
     * connection state.
     */
    private static final String CONNECTED_DEVICES = "com.wiiWatch.bluetooth.connetedDevice";
    private static final String DISCONNECTED_DEVICES = "com.wiiWatch.bluetooth.disconnected";
    private static final String BATTERYLEVEL = "com.wiiWatch.Watch.battery";
    private static final String BLUETOOTHSTATUS = "bluetooth.connect.state";
    private BlueToothDialog mblueToothDialog;
    private WiredDialog mwiredDialog;
    GoogleMap mgoogleMap;
    /**
     * Start points of the day currently loaded, in query order; getLatLngList refills it and
     * getMarker and the btn_line handler read it.
     */
    private List<LatLng> latLngList1;
    /**
     * Replaced by a new adapter on each saveRecord call, which opens and closes it.
     */
    private TracereplayDbAdapter DbHepler;
    /**
     * Drawn from rectOptions by the no-argument redrawline, which replaces its points on later
     * calls.
     */
    private Polyline mpolyline;
    /**
     * The most recent route line from redrawline(List); btn_line toggles only this one.
     */
    private Polyline mpolyline1;
    private LocationRequest mLocationRequest;
    private PolylineOptions rectOptions;
    private PolylineOptions mPolyoptions;
    private PolylineOptions tracePolytion;
    /**
     * Numbered replay markers in point order; the marker shown for point n is at index n - 1.
     */
    private List<Marker> marker;

    //是否连接标志
    boolean isConnect = false;
    /**
     * True when the next btn_line press should show the route, false when it should hide it.
     */
    boolean isLine = true;
    private Button btn_line;
    /**
     * Marker for the current position; onLocationChanged moves it, and the click and date handlers
     * add it again after the map is cleared.
     */
    private Marker locationMarker;
    /**
     * Latest position taken from a fix; stays null until onConnected or onLocationChanged sets it,
     * and several handlers check it before placing a marker.
     */
    LatLng latLng;
    /**
     * The previous accepted fix, compared with latLng to decide whether a new record is saved.
     */
    LatLng lastLatLng;
    /**
     * Date picker layout inflated once in onCreateView and set as content of every popup
     * showDatePW creates.
     */
    View map_date;
    PopupWindow pw;
    LayoutInflater layoutInflater;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    private SeekBar sb_progress;
    private CalendarDay lastSelectedDay; //上次选择的日期
    private MaterialCalendarView calendarView;
    /**
     * Last fix delivered to onLocationChanged; onConnected falls back to it when the fused
     * provider returns no last location.
     */
    Location latestLocation;
    Context mcontext;
    private View view;

    /**
     * 1-based index of the replay marker the arrows show, kept within 1 to marker.size() whenever
     * markers exist; getMarker resets it to 1.
     */
    private int point = 1;

    /**
     * Last level from the battery broadcast, 0 until one arrives; saved with each record and used
     * by render when a record has no level.
     */
    int batteryLevel = 0;
    /**
     * Set to false after the first fix of this fragment instance is handled and not set back to
     * true in this class.
     */
    boolean isFirstLocation = true;//是否是第一次位置信息

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcontext = getActivity();
        // Restores the connection flag kept in preferences under "isblu"; the cast expects a
        // Boolean stored there.
        isConnect = (boolean) SPUtils.get(mcontext, "isblu", false);
        latLngList1 = new ArrayList<>();
        marker = new ArrayList<>();
        mblueToothDialog = new BlueToothDialog(mcontext);
        mwiredDialog = new WiredDialog(mcontext);
        /**
         * 蓝牙连接与电量广播监听
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DISCONNECTED_DEVICES);
        intentFilter.addAction(CONNECTED_DEVICES);
        intentFilter.addAction(BATTERYLEVEL);
        intentFilter.addAction(BLUETOOTHSTATUS);
        // Registered here and unregistered in onDestroy.
        mcontext.registerReceiver(myBroadcastReceiver, intentFilter);
        //GoogleApiClient
        if (mGoogleApiClient == null) {
            // The client is only built here; connect() is called in the receiver, so onConnected
            // runs only after a connected broadcast.
            mGoogleApiClient = new GoogleApiClient.Builder(mcontext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Must run before the settings builder, which reads mLocationRequest.
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Asks the location service whether the device settings can satisfy the request; the
        // answer arrives asynchronously in the callback.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                final LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
                if (status.getStatusCode() != LocationSettingsStatusCodes.SUCCESS) {
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The map view is created from setLayout; the date picker view is inflated without a
        // parent because a PopupWindow hosts it later.
        view = inflater.inflate(setLayout(), container, false);
        map_date = inflater.inflate(R.layout.layout_map_date, null);
        sb_progress = (SeekBar) view.findViewById(R.id.sb_progress);
        sb_progress.setOnSeekBarChangeListener(this);
        // init requests the map asynchronously, so mgoogleMap stays null until onMapReady;
        // handlers that touch the map guard with checkReady.
        findViews(view);
        init();
        initpolyline();//初始化线条样式
        initEvent();
        loadData();
        return view;
    }

    @Override
    protected void findViews(View view) {
        // By what onClick does, btn_connect zooms in and btn_reduce zooms out; the other views
        // open the picker, locate, load the trajectory, toggle the line and step through markers.
        Button btn_connect = (Button) view.findViewById(R.id.btn_connect);
        Button btn_reduce = (Button) view.findViewById(R.id.btn_reduce);
        Button btn_date = (Button) view.findViewById(R.id.btn_date);
        TextView tv_location = (TextView) view.findViewById(R.id.tv_location);
        TextView tv_trajectory = (TextView) view.findViewById(R.id.tv_trajectory);
        btn_line = (Button) view.findViewById(R.id.btn_line);
        Button btn_map_left = (Button) view.findViewById(R.id.btn_map_left);
        Button btn_map_right = (Button) view.findViewById(R.id.btn_map_right);

        btn_map_left.setOnClickListener(this);
        btn_map_right.setOnClickListener(this);
        btn_connect.setOnClickListener(this);
        btn_reduce.setOnClickListener(this);
        btn_date.setOnClickListener(this);
        tv_location.setOnClickListener(this);
        tv_trajectory.setOnClickListener(this);
        btn_line.setOnClickListener(this);
    }

    /**
     * mgooglemap instance is ready or not
     *
     * @return mgooglemap is ready or not
     */
    private boolean checkReady() {
        // The map field is null from view creation until onMapReady assigns it.
        if (mgoogleMap == null) {
            return false;
        }
        return true;
    }

    /**
     * change the camera properties
     *
     * @param update CameraUpdate
     */
    private void changeCamera(CameraUpdate update) {

        changeCamera(update, null);
    }

    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        // Animates over 500 ms; a null callback means no completion or cancel notification.
        mgoogleMap.animateCamera(update, 500, callback);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the date, location, trajectory and line actions require isConnect
        // and otherwise show the Bluetooth dialog.
        switch (v.getId()) {
            case R.id.btn_connect:
                if (!checkReady()) {
                    return;
                }
                changeCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.btn_reduce:
                if (!checkReady()) {
                    return;
                }
                changeCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.btn_date:
                if (isConnect) {
                    if (!checkReady()) {
                        return;
                    }
                    showDatePW();
                } else {
                    mblueToothDialog.show();
                }
                break;
            case R.id.tv_location://定位
                if (isConnect) {
                    // mLastLocation is set by onConnected, so this does nothing until the location
                    // client has connected once with a location.
                    if (mLastLocation != null) {
                        // 创建标记
                        changeCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), null);
                        // clear removes every marker and line from the map, including replay
                        // markers, so only a location marker is added back here.
                        mgoogleMap.clear();
                        // Either branch adds a fresh marker, because clear has just removed the
                        // previous one.
                        if (locationMarker == null && latLng != null) {
                            locationMarker = mgoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check)));
                        } else {
                            locationMarker = mgoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check)));
                            locationMarker.setPosition(latLng);
                        }
                        // 在地图上显示标记的初始属性
                        locationMarker.showInfoWindow();
                        // Returning false keeps the default marker-click behaviour, which also
                        // moves the camera to the marker and shows its info window.
                        mgoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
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
            case R.id.tv_trajectory://轨迹
                if (isConnect) {
                    if (!checkReady()) {
                        return;
                    }
                    // Before any fix there is no position to mark.
                    if (latLng != null) {
                        locationMarker = mgoogleMap.addMarker(new MarkerOptions().position(latLng).title("").icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check)));
                        locationMarker.setPosition(latLng);
                    }
                    // Today's date in the same yyyy-MM-dd form saveRecord stores, so today's
                    // records are the ones loaded.
                    String date = getcueDate(System.currentTimeMillis());
                    getLatLngList(date);
                    getMarker(latLngList1);
                    // LatLngBounds.Builder.build throws when no point was included, so the camera
                    // is framed only when at least one marker exists; 200 px of padding keeps edge
                    // markers inside the view.
                    if (marker != null && marker.size() > 0) {
                        // If the bar was elsewhere, onProgressChanged fires with 0, giving index
                        // 0, and shows marker 1 without changing point.
                        sb_progress.setProgress(0);
                        List<LatLng> latLngs = new ArrayList<>();
                        for (Marker marker : marker) {
                            latLngs.add(marker.getPosition());
                        }
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        for (LatLng latLng : latLngs) {
                            boundsBuilder = boundsBuilder.include(latLng);
                        }
                        LatLngBounds bounds = boundsBuilder.build();
                        mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200), 1000, null);
                    }
                } else {
                    mblueToothDialog.show();
                }
                break;
            case R.id.btn_line:
                if (isConnect) {
                    // A line needs at least two points; with fewer the wired dialog is shown
                    // instead.
                    if (latLngList1.size() > 1) {
                        if (isLine) {
                            // Each show press adds a new hidden polyline from latLngList1 and then
                            // makes it visible; a hide press hides only that latest line.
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
            case R.id.btn_cancel:
                // btn_cancel lives in the popup and is wired to this listener in showDatePW, so pw
                // is set whenever it can be clicked.
                pw.dismiss();
                break;
            case R.id.btn_map_left:
                if (marker != null && marker.size() > 0) {
                    // Stops at marker 1 instead of going below it.
                    point--;
                    if (point < 1) {
                        point = 1;
                    }
                    // Maps point to percent; with 3 markers, point 2 gives (int)(200 / 3.0) = 66,
                    // and onProgressChanged turns 66 back into ceil(66 * 3 / 100.0) - 1 = 1, the
                    // same marker.
                    int progressrate = (int) (point * 100.0F / marker.size());
                    sb_progress.setProgress(progressrate);
                    marker.get(point - 1).showInfoWindow();
                    LatLng markerLatLng = marker.get(point - 1).getPosition();
                    mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng
                            , 18), 1000, null);
                }
                break;
            case R.id.btn_map_right:
                if (marker != null && marker.size() > 0) {
                    point++;
                    // Clamped at the marker count.
                    if (point > marker.size()) {
                        point = marker.size();
                    }
                    // With 4 markers, point 4 gives 100, and onProgressChanged turns it into
                    // ceil(4.0) - 1 = 3, the last index.
                    int progressrate = (int) (point * 100.0F / marker.size());
                    sb_progress.setProgress(progressrate);
                    marker.get(point - 1).showInfoWindow();
                    LatLng nextlatLng = marker.get(point - 1).getPosition();
                    mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(nextlatLng
                            , 18), 1000, null);
                }
                break;
        }
    }

    @Override
    protected void init() {
        // The map lives in a child fragment; getMapAsync calls onMapReady later on the main
        // thread.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Empty options used by the no-argument redrawline, which draws only after two points are
        // present.
        rectOptions = new PolylineOptions();
    }

    @Override
    protected void initEvent() {}

    @Override
    protected void loadData() {}

    /**
     * set the map properties
     *
     * @param googleMap GoogleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mgoogleMap = googleMap;

        // The my-location layer is enabled only if fine location is already granted; no permission
        // is requested here.
        if (ContextCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // Built-in controls are turned off because the layout supplies its own zoom and location
        // buttons; gestures stay on.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings mUiSettings = googleMap.getUiSettings();
        //是否显示缩放按钮
        mUiSettings.setZoomControlsEnabled(false);
        //是否显示指南针
        mUiSettings.setCompassEnabled(false);
        //是否显示定位按钮
        mUiSettings.setMyLocationButtonEnabled(false);
        //是否启用室内图层切换控件
        mUiSettings.setIndoorLevelPickerEnabled(false);
        //是否显示地图工具栏
        mUiSettings.setMapToolbarEnabled(false);
        mUiSettings.setScrollGesturesEnabled(true);//是否开启手势拖动地图功能
        mUiSettings.setZoomGesturesEnabled(true);//是否开启手势缩放地图功能
        mUiSettings.setTiltGesturesEnabled(true);//是否开启手势拖动倾斜地图功能
        mUiSettings.setRotateGesturesEnabled(true);//是否开启手势旋转地图功能
        // Every marker's info window is built by getInfoWindow from this point on.
        mgoogleMap.setInfoWindowAdapter(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapFragment.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        mcontext.unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapFragment.onStop();
        // Disconnecting ends location updates; the client connects again only on the next
        // connected broadcast.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without either location permission the method returns and no updates start.
        if (ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The fused provider may have no last location, which is the null branch below.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            Log.d(TAG, "latitude: "+latitude+"  longitude:" +longitude);
            // Sets latLng so the location and trajectory actions have a position before any update
            // arrives.
            latLng = new LatLng(latitude, longitude);
            // The camera follows the fix only while the connection flag is set; updates start
            // either way in this branch.
            if (isConnect) {
                startMoveLocation(latitude, longitude);
            }
            startLocationUpdates();
        } else {
            // Falls back to the last fix this fragment received; latLng is left as it was.
            mLastLocation = latestLocation;
            if (mLastLocation != null) {
                double latitude = mLastLocation.getLatitude();
                double longitude = mLastLocation.getLongitude();
                Log.d(TAG, "latitude: "+latitude+"  longitude:" +longitude);
                if (isConnect) {
                    startMoveLocation(latitude, longitude);
                }
            }
        }
    }

    /**
     * EventDecorator 主要用于设定日历上点的点
     */
    public class EventDecorator implements DayViewDecorator {

        /**
         * Dates go into a HashSet so shouldDecorate is a hash lookup per visible day, and a date
         * recorded many times yields one dot.
         */
        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, Collection<CalendarDay> dates) {
            this.color = color;
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // A dot of radius 5 in the given color under each matching day.
            view.addSpan(new DotSpan(5, color));
        }
    }

    /**
     * 异步获取日期数据
     */
    private class ApiSimulator extends AsyncTask<Void, Void, List<CalendarDay>> {
        /**
         * Reads every stored record off the main thread and turns each record's date string into a
         * CalendarDay through getcalendarDy.
         */
        @Override
        protected List<CalendarDay> doInBackground(@NonNull Void... voids) {
            TracereplayDbAdapter tracereplayDbAdapter = new TracereplayDbAdapter(mcontext);
            tracereplayDbAdapter.open();
            List<PathRecord> listpathRecord = tracereplayDbAdapter.queryRecordAll();
            tracereplayDbAdapter.close();
            List<CalendarDay> dates = new ArrayList<>();
            for (int i = 0; i < listpathRecord.size(); i++) {
                String date = listpathRecord.get(i).getDate();
                dates.add(getcalendarDy(date));
            }
            return dates;
        }

        @Override
        protected void onPostExecute(@NonNull List<CalendarDay> calendarDays) {
            super.onPostExecute(calendarDays);
            // Runs on the main thread; each opening of the picker adds another decorator for the
            // dates found.
            calendarView.addDecorator(new EventDecorator(Color.parseColor("#1f77db"), calendarDays));
        }
    }

    void startMoveLocation(double latitude, double longitude) {
        // Moves the camera to zoom level 17 over one second; mgoogleMap must already be set.
        mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude)
                , 17), 1000, null);
    }

    protected void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Fixes arrive at this fragment's onLocationChanged with the intervals and priority from
        // createLocationRequest.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {
            // Fixes are dropped while the watch is not connected, so latLng and latestLocation keep
            // their older values.
            if (!isConnect) {
                return;
            }
            // Kept for onConnected's fallback when the provider has no last location.
            latestLocation = location;
            String date = getcueDate(System.currentTimeMillis());
            String time = getcueTime(System.currentTimeMillis());

            // The date of the last first-fix save; the default "0" never equals a yyyy-MM-dd date,
            // so the first run saves.
            String sameDay = (String) SPUtils.get(mcontext, "sameDay", "0");
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The first accepted fix creates the position marker and zooms to it; later fixes only
            // move it.
            if (locationMarker == null) {
                locationMarker = mgoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check)));
                mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng
                        , 18), 2000, null);
            } else {
                locationMarker.setPosition(latLng);
            }
            // On the first fix of this instance the day's first record is saved only if the stored
            // date differs, so reopening the screen on the same day does not save it again.
            if (isFirstLocation) {
                Log.d(TAG, "isFirstLocation TRUE");
                mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng
                        , 18), 2000, null);
                if (!sameDay.equals(date)) {
                    Log.d(TAG, "isFirstLocation FALSE");
                    saveRecord(location, time, date);
                }
                // Stored whether or not a record was saved, so later openings that day skip the
                // first-fix save.
                SPUtils.put(mcontext, "sameDay", date);
                isFirstLocation = false;
            }
            // Both fixes are truncated to hundredths of a degree before comparing, so 31.2389 and
            // 31.2301 both become 3123. A record is saved when the latitude or longitude cell
            // changes, in any direction.
            if (lastLatLng != null) {
                // The cast truncates toward zero, so a negative latitude such as -31.2389 becomes
                // -3123, and the cells on each side of the equator or prime meridian are treated
                // the same way.
                int latitude1 = (int) (latLng.latitude * 100);
                int longitude1 = (int) (latLng.longitude * 100);
                int latitude2 = (int) (lastLatLng.latitude * 100);
                int longitude2 = (int) (lastLatLng.longitude * 100);
                if (latitude1 != latitude2 || longitude1 != longitude2) {
                    saveRecord(location, time, date);
                    Log.d(TAG, "latitude1"+latLng.latitude+"longitude1"+latLng.longitude+"latitude2"+lastLatLng.latitude+"longitude2"+lastLatLng.longitude+" time:"+time);
                }
            }
            // Updated on every fix, so each fix is compared with the one before it and not with
            // the last saved one.
            lastLatLng = latLng;
        }
    }

    private void redrawline() {
        // A polyline is drawn only once rectOptions holds at least two points; later calls replace
        // the existing line's points.
        if (rectOptions.getPoints().size() > 1) {
            if (mpolyline != null) {
                mpolyline.setPoints(rectOptions.getPoints());
            } else {
                mpolyline = mgoogleMap.addPolyline(rectOptions);
                mpolyline.setVisible(true);
            }
        }
    }

    private void redrawline(List<LatLng> lst) {
        if (lst != null && lst.size() > 0) {
            // Fresh options hold only these points; every call adds a new polyline. The line
            // starts hidden; the btn_line handler makes it visible.
            initpolyline();
            // mPolyoptions is 10 px wide and green, as set by initpolyline.
            mpolyline1 = mgoogleMap.addPolyline(mPolyoptions.addAll(lst));
            mpolyline1.setVisible(false);
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for a fix every 10 s, accepts them as often as every 5 s, at high accuracy.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void showDatePW() {
        // A new full-screen popup each time, with a translucent gray background, hosting the
        // reused map_date view.
        pw = new PopupWindow(mcontext);
        pw.setContentView(map_date);
        pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pw.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        pw.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#70b2b2b2")));
        Button btn_cancel = (Button) map_date.findViewById(R.id.btn_cancel);
        calendarView = (MaterialCalendarView) map_date.findViewById(R.id.mc_calendarView);
        // Multiple selection lets today and the last chosen day appear selected together.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
        calendarView.setSelectionColor(Color.parseColor("#1f77db"));
        calendarView.setSelectedDate(new Date());
        if (lastSelectedDay != null) {
            calendarView.setDateSelected(lastSelectedDay, true);
        }
        calendarView.setCurrentDate(new Date());
        // Each opening of the picker runs the query on the shared AsyncTask pool.
        new ApiSimulator().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Selecting a day replaces the map contents with that day's numbered markers; deselecting
        // does nothing.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                if (selected) {
                    lastSelectedDay = date;
                    String selectedDate = getcalendarDate(date);
                    // The list is emptied and the map cleared before reloading, so markers from
                    // the previous day do not remain.
                    if (latLngList1 != null) {
                        latLngList1.clear();
                    }
                    mgoogleMap.clear();
                    getLatLngList(selectedDate);
                    getMarker(latLngList1);
                    if (marker != null && marker.size() > 0) {
                        sb_progress.setProgress(0);
                        // getMarker has already reset point to 1, so this shows the marker the
                        // arrows start from.
                        marker.get(0).showInfoWindow();
                        LatLng markerLatLng = marker.get(0).getPosition();
                        mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng
                                , 18), 2000, null);
                    }
                    // Added back because clear removed the position marker.
                    if (latLng != null) {
                        locationMarker = mgoogleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_check)));
                    }
                    Log.d(TAG, "showDatePW()---marker.size" + marker.size());
                    // The popup closes only after a day is selected.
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
        // Outside touches dismiss the popup, and focus lets it take the back key.
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setAnimationStyle(R.style.popupAnim);
        pw.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    //将时间戳格式化为日期
    private String getcueDate(long date) {

        // Formats in the default time zone as yyyy-MM-dd, the same shape getcalendarDate builds
        // and saveRecord stores.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(date));
    }

    /**
     * Clears the shared list and refills it with one start point per record stored for the given
     * date, in the order the query returns.
     */
    private void getLatLngList(String date) {
        if (latLngList1 != null) {
            latLngList1.clear();
        }
        //按日期查询数据库中的记录
        TracereplayDbAdapter tracereplayDbAdapter = new TracereplayDbAdapter(mcontext);
        tracereplayDbAdapter.open();
        List<PathRecord> listpathRecord = tracereplayDbAdapter.queryRecordByDate(date);
        tracereplayDbAdapter.close();
        // A null or empty result leaves latLngList1 empty, so getMarker draws nothing.
        if (listpathRecord != null && listpathRecord.size() > 0) {
            for (int i = 0; i < listpathRecord.size(); i++) {
                Location startPoint = listpathRecord.get(i).getStartpoint();
                LatLng latLng2 = new LatLng(startPoint.getLatitude(), startPoint.getLongitude());
                latLngList1.add(latLng2);
                Log.d(TAG, "getLatLngList: queryRecordByDate(time):" + startPoint.getLatitude() + "Longitude:" + startPoint.getLongitude());
            }
        }
    }

    /**
     * Empties the list only; markers from an earlier call stay on the map until it is cleared.
     * Each new marker shows its 1-based position, matching the point used by the arrow buttons,
     * which start again from marker 1.
     */
    private void getMarker(List<LatLng> latLngs) {
        marker.clear();
        point = 1;
        if (latLngs != null && latLngs.size() > 0) {
            for (int i = 0; i < latLngs.size(); i++) {
                TextView textView = getTextView(i);
                //添加图片标记
                Marker abMarker = mgoogleMap.addMarker(new MarkerOptions().title(" ").position(latLngs.get(i)).icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(textView))));
                abMarker.setVisible(true);
                marker.add(abMarker);
            }
        }
    }

    @NonNull
    private TextView getTextView(int i) {
        TextView textView = new TextView(mcontext);
        // Marker index i is shown as i + 1, for example index 0 gives "1", white 14 sp text over
        // the point background.
        textView.setLayoutParams(new RelativeLayout.LayoutParams(80, 90));
        textView.setPadding(5, 5, 5, 5);
        textView.setBackgroundResource(R.mipmap.map_location_point);
        textView.setGravity(Gravity.CENTER);
        textView.setText(i + 1 + "");
        Log.d(TAG, "getTextView:i" + i);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        return textView;
    }

    private void initpolyline() {
        // Fresh options each call, so points added to an earlier line are not carried into the
        // next one.
        mPolyoptions = new PolylineOptions();
        mPolyoptions.width(10);
        mPolyoptions.color(Color.GREEN);
        tracePolytion = new PolylineOptions();
        tracePolytion.width(40);
    }

    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take its natural size from its text and background; layout at
        // that size is needed before the drawing cache can be built.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    public void render(@NonNull Marker marker, @NonNull View view) {
        LatLng latLng = marker.getPosition();
        // Built from the marker position in the same lat,lng shape locationToString stores, so the
        // lookup finds the matching record.
        String location = latLng.latitude + "," + latLng.longitude;
        Log.d(TAG, "render---latitude：" + latLng.latitude + ",render---longitude：" + latLng.longitude);

        TextView time = (TextView) view.findViewById(R.id.tv_time);
        TextView address = (TextView) view.findViewById(R.id.tv_address);
        CircleProgressView cc_progressView = (CircleProgressView) view.findViewById(R.id.cc_battery);
        TracereplayDbAdapter tracereplayDbAdapter = new TracereplayDbAdapter(mcontext);
        tracereplayDbAdapter.open();
        // The record is looked up by the marker position written as "lat,lng", the same shape
        // locationToString produces when saving.
        PathRecord pathRecord = tracereplayDbAdapter.queryRecordByLocation(location);
        String mAddress = pathRecord.getAddress();
        String mTime = pathRecord.getTime();
        String mBattery = pathRecord.getBattery();
        Log.d(TAG, "render address:" + mAddress + " time:" + mTime);
        time.setText(mTime);
        // An empty or missing address falls back to a placeholder address string.
        address.setText(mAddress == null || mAddress.equals("") ? "示例市示例区示例路1号" : mAddress);
        // Uses the stored level unless it is null or "0", then the current batteryLevel; the
        // stored text must parse as an int.
        cc_progressView.setProgress(Integer.parseInt(mBattery == null || mBattery.equals("0") ? batteryLevel + "" : mBattery));
        tracereplayDbAdapter.close();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view per call, filled by render; because it is not null, the map uses it as the
        // whole window and getInfoContents is not consulted.
        View infoContent = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
        infoContent.setMinimumHeight(70);
        render(marker, infoContent);
        return infoContent;
    }

    @Override
    public View getInfoContents(Marker marker) {

        return null;
    }

    private String getcalendarDate(CalendarDay calendarDay) {
        int year = calendarDay.getYear();
        // The calendar's month is 0-based here, hence the + 1; month 9 becomes "09" after padding
        // and day 7 becomes "07", giving the yyyy-MM-dd form the database is queried with.
        int month = calendarDay.getMonth() + 1;
        int day = calendarDay.getDay();
        return year + "-" + (month < 10 ? ("0" + month) : (month + "")) + "-" + ((day < 10) ? ("0" + day) : (day + ""));

    }

    BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Battery and status actions update their fields; the connect and disconnect actions
            // are checked separately below.
            if (BATTERYLEVEL.equals(action)) {
                batteryLevel = intent.getIntExtra("battery", 0);
            } else if (BLUETOOTHSTATUS.equals(action)) {
                isConnect = intent.getBooleanExtra("connect.state", false);
            }
            if (CONNECTED_DEVICES.equals(action)) {
                // Starts the connection that leads to onConnected and location updates, and sets
                // the flag without waiting for it.
                mGoogleApiClient.connect();
                isConnect = true;
            } else if (DISCONNECTED_DEVICES.equals(action)) {
                isConnect = false;
                // Removing updates needs a connected client, so it is skipped when the client is
                // not connected.
                if (mGoogleApiClient.isConnected()) {
                    stopLocationUpdates();
                }
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (marker != null && marker.size() > 0) {
            // 根据进度计算对应的标记下标
            // The inverse of the arrows' progress, point * 100 / size, so every marker is reached.
            int i = Math.max(0, (int) Math.ceil(progress * marker.size() / 100.0) - 1);
            // A drag moves the arrows' point to the marker shown.
            if (fromUser) {
                point = i + 1;
            }
            marker.get(i).showInfoWindow();
            LatLng markerLatLng = marker.get(i).getPosition();
            mgoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng
                    , 18), 1000, null);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected int setLayout() {
        return R.layout.layout_fragment_ggmap;
    }

    private CalendarDay getcalendarDy(String data) {
        // Parses yyyy-MM-dd; a leading zero is dropped before parsing, so "07" becomes "7", and
        // the month is reduced by one for the 0-based CalendarDay.
        String[] datas = data.split("-");
        int year = Integer.parseInt(datas[0]);

        String month = datas[1];
        String day = datas[2];
        boolean ismonth0 = month.trim().substring(0, 1).equals("0");
        boolean isday0 = day.trim().substring(0, 1).equals("0");
        String months = ismonth0 ? month.substring(1, 2) : month.trim();
        String days = isday0 ? day.substring(1, 2) : day.trim();
        return new CalendarDay(year, Integer.parseInt(months) - 1, Integer.parseInt(days));
    }

    private String getcueTime(long date) {
        // Full timestamp stored with each record and shown in the info window.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(date));
    }

    private String locationToString(Location location) {
        StringBuffer sb = new StringBuffer();
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Latitude, a comma, then longitude, each in Java's default double-to-string form, which
        // render rebuilds from a marker position.
        sb.append(latLng.latitude)
                .append(",").append(latLng.longitude);
        return sb.toString();
    }

    protected void saveRecord(Location aLocation, String time, String date) {
        // The address stays null if geocoding throws or finds nothing, and the record is still
        // saved.
        String address = null;
        long rowId = 0;
        if (aLocation != null) {
            DbHepler = new TracereplayDbAdapter(mcontext);
            DbHepler.open();
            Geocoder gc = new Geocoder(mcontext,Locale.getDefault());
            try {
                // getFromLocation runs synchronously, so the calling thread, here the location
                // callback, waits for it; only the first result's first address line is kept.
                List<Address> locationList = gc.getFromLocation(aLocation.getLatitude(), aLocation.getLongitude(), 1);
                if (locationList != null && !locationList.isEmpty()) {
                    String addressLine = locationList.get(0).getAddressLine(0);
                    locationList.get(0).getLocality();
                    locationList.get(0).getAdminArea();
                    locationList.get(0).getPostalCode();
                    locationList.get(0).getCountryCode();
                    address = addressLine == null ? "" : addressLine;
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            String startLoc = locationToString(aLocation);
            Log.d(TAG, "获得的地址信息" + address);
            // Stores the position string, time, address, current battery level as text and the
            // date used by the date query and the calendar dots; the returned row id is only
            // logged.
            rowId = DbHepler.createrecord(startLoc, time, address, batteryLevel + "", date);
            Log.d(TAG, "++++++添加用时" + rowId + "time 是多少" + time);
            Log.d(TAG, "add" + address);
            DbHepler.close();
        }
    }
}
