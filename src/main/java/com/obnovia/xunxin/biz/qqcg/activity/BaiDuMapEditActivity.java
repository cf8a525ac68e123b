/*
 * Lets the user pick a map point and its address, then hands them back to the caller or saves them
 * onto a store member. Location fixes from LocationClientOption arrive in LocationReceiver; the
 * first fix, or the first after requestLocation, picks the starting point from the intent
 * coordinates, the intent address or the device position. The chosen point goes through
 * reverseGeocodeSelected to GeoCoder, whose reverse result fills the POI list. Map taps, drag
 * releases, list taps and searches from SearchMapActivity all rewrite the shared selectedPoint and
 * address. The right title button reads those two fields.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.net.MemberHttpInterface;
import app.model2.Member;
import app.net.result.HttpResult;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapTouchListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PoiAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class BaiDuMapEditActivity extends BaseActivity2 implements OnGetGeoCoderResultListener,
        OnGetPoiSearchResultListener, OnMapTouchListener, OnMapClickListener {

    private ImageView arrowButton;// 定位按钮！
    private ProgressBar progressBar;// 加载进度条
    private ImageView locateButton;// 地图中心的定位标志
    private GeoCoder geoCoder = null;// 地址编码！
    private PoiSearch poiSearch = null;// POI检索
    private BaiduMap baiduMap = null;// 百度地图的核心对象！
    private MapView mapView = null;// 地图显示的控件
    private LocationClient locationClient;// 百度地图SDK的客户端！
    private MyLocationData myLocationData = null;// 当前定位数据
    /**
     * Set to false after the first fix is handled, so later periodic fixes only move the location
     * dot.
     */
    private boolean firstLocate = true;// 第一次定位
    /**
     * Raised by requestLocation and cleared after the next fix, so that one fix also re-centres
     * the selection on the device.
     */
    private boolean locateRequested = false;// 位置请求
    /**
     * Static and shared by all instances; onCreate clears it so each visit starts with no selection.
     */
    static LatLng selectedPoint;// 选择的点
    /**
     * Starting coordinates from the intent, used on the first fix only when both are above zero;
     * search results in onActivityResult also write them.
     */
    private double latitude; // 纬度
    private double longitude;// 经度
    private String city;// 城市--
    private String address;// 地址
    /**
     * Rows shown in the list; a list tap reads the row at the tapped position from here, so it
     * must stay in step with the adapter.
     */
    private ArrayList<PoiInfo> poiList = null;
    /**
     * Placeholder row named for the raw point, with the address or a longitude/latitude text.
     */
    private PoiInfo myPoi = null;
    private PoiAdapter2 adapter;
    private ListView listView;
    private LocationReceiver locationReceiver = new LocationReceiver();
    private RelativeLayout searchLayout;
    private View permissionTipLayout;
    private Member storeMember;

    // 设置跳动动画，当点击地图时，定位标志跳动
    private TranslateAnimation bounceAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -15);

    /**
     * Receives the reply to updateStoreMember, which is built with this handler and code 0. On
     * success it returns the same extras as the non-store path; on failure it shows the server
     * message and stays open.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                HttpResult result_data = (HttpResult) msg.getData().getSerializable("result");
                if (result_data.isSuccess()) {
                    Intent intent = new Intent();
                    intent.putExtra("latitude", selectedPoint.latitude);
                    intent.putExtra("longitude", selectedPoint.longitude);
                    intent.putExtra("address", address);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(BaiDuMapEditActivity.this, result_data.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Reads the starting address and coordinates, then wires the map, the location client, both
     * search clients and the list. Missing extras leave latitude and longitude at 0, which
     * onReceiveLocation treats as absent.
     */
    private void initViews() {
        permissionTipLayout = findViewById(R.id.quan_xian_ti_shi_ll);

        if (getIntent() != null && getIntent().getExtras() != null) {
            address = getIntent().getStringExtra("address");
            longitude = getIntent().getDoubleExtra("longitude", 0);
            latitude = getIntent().getDoubleExtra("latitude", 0);
        }

        searchLayout = (RelativeLayout) findViewById(R.id.search_rl);
        searchLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // city is null until the first reverse geocode succeeds.
                Intent intent = new Intent(BaiDuMapEditActivity.this, SearchMapActivity.class);
                intent.putExtra("city", city);
                startActivityForResult(intent, 0);
            }
        });

        mapView = (MapView) findViewById(R.id.mmapView);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(18));
        baiduMap.setOnMapTouchListener(this);
        baiduMap.setOnMapClickListener(this);

        // 添加定位客户端
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationReceiver);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型为bd09ll
        // A 5000 ms scan span makes the client deliver a fix roughly every five seconds, not just
        // once.
        option.setScanSpan(5000);
        locationClient.setLocOption(option);
        locationClient.start();

        // 初始化搜索模块，注册事件监听
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(this);

        progressBar = (ProgressBar) findViewById(R.id.p_refresh);
        progressBar.setVisibility(View.VISIBLE);

        locateButton = (ImageView) findViewById(R.id.iv_currentlocation);
        arrowButton = (ImageView) findViewById(R.id.btn_arrow);
        arrowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestLocation();
            }
        });

        listView = (ListView) findViewById(R.id.lv_map);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list tap moves the selection and recentres the map without a new reverse
                // geocode, so the list is not rebuilt.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();

                selectedPoint = poiList.get(position).location;
                address = poiList.get(position).address;
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(selectedPoint));
            }
        });
    }

    /**
     * Checks only the GPS provider; network location being on does not count.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Request code 1 makes onActivityResult ask for a fresh fix when the user comes back from the
     * settings screen.
     */
    private void showGpsDialog() {
        if (!isGpsEnabled()) {
            new AlertDialog.Builder(this).setTitle("请打开GPS").setMessage("现在去开启").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1);
                }
            }).setCancelable(true).show();
        }
    }

    /**
     * On failure the address is cleared and a fresh fix is requested, whose locateRequested flag
     * makes the next fix select the device position. On success showReverseResults may replace
     * address with the first POI's address before the empty check below runs, so that check sees
     * the POI address.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "搜索不到您的位置,将定位到您当前位置", Toast.LENGTH_LONG).show();
            address = null;
            requestLocation();
            return;
        }

        city = result.getAddressDetail().city;
        address = result.getAddress();
        showReverseResults(result);
        if (TextUtils.isEmpty(address)) {
            showPoiResults((PoiResult) null);
        } else {
            new GeocodeTask().execute(address);
        }
    }

    /**
     * With POIs present, the selection snaps to the first POI's location and address. Otherwise
     * one placeholder row for selectedPoint is built. The map is not recentred here, so after a
     * snap the centre and selectedPoint may differ.
     */
    public void showReverseResults(ReverseGeoCodeResult result) {
        poiList = (result == null || result.getPoiList() == null) ? new ArrayList<PoiInfo>() : (ArrayList<PoiInfo>) result.getPoiList();
        if (poiList.size() == 0) {
            myPoi = new PoiInfo();
            myPoi.name = "【位置】";
            myPoi.location = selectedPoint;
            myPoi.address = TextUtils.isEmpty(address) ? "经度：" + selectedPoint.longitude + " , 纬度：" + selectedPoint.latitude : address;
            poiList.add(0, myPoi);
        } else {
            address = poiList.get(0).address;
            selectedPoint = poiList.get(0).location;
        }

        if (adapter != null) {
            adapter.setPois(poiList);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PoiAdapter2(this, poiList);
            listView.setAdapter(adapter);
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Always puts the placeholder row at index 0, ahead of any search results; a null result gives
     * a list of that row alone.
     */
    public void showPoiResults(PoiResult result) {
        myPoi = new PoiInfo();
        myPoi.name = "【位置】";
        myPoi.location = selectedPoint;
        myPoi.address = TextUtils.isEmpty(address) ? "经度：" + selectedPoint.longitude + " , 纬度：" + selectedPoint.latitude : address;
        poiList = (result == null || result.getAllPoi() == null) ? new ArrayList<PoiInfo>() : (ArrayList<PoiInfo>) result.getAllPoi();
        poiList.add(0, myPoi);
        if (adapter != null) {
            adapter.setPois(poiList);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new PoiAdapter2(this, poiList);
            listView.setAdapter(adapter);
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The flag is set before the request so the fix that answers it is handled as a recentring
     * fix.
     */
    public void requestLocation() {
        locateRequested = true;
        locationClient.requestLocation();
        Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the SearchMapActivity search; a point is ignored when either coordinate is
        // exactly 0.
        if (resultCode == RESULT_OK && requestCode == 0) {
            latitude = data.getDoubleExtra("latitude", 0);
            longitude = data.getDoubleExtra("longitude", 0);
            if (latitude != 0 && longitude != 0) {
                selectedPoint = new LatLng(latitude, longitude);
                locationReceiver.reverseGeocodeSelected();
                progressBar.setVisibility(View.VISIBLE);
                bounceAnimation.setDuration(500);
                locateButton.startAnimation(bounceAnimation);
            }
        }
        // Code 1 is the return from the GPS settings screen, checked whatever the result code.
        if (requestCode == 1) {
            requestLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_edit_activity);
        // Clears the static selection so the save button ignores any point left over from an
        // earlier visit.
        selectedPoint = null;

        storeMember = (Member) getIntent().getSerializableExtra("StoreMemberBean");
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("选取位置", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A store member in the intent switches the button from returning a result to saving the
        // member on the server first.
        String btn_name = storeMember != null ? "保存" : "确定";
        titleBar.setRightButton(btn_name, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first reverse geocode or map touch sets a point, the button does
                // nothing.
                if (selectedPoint != null) {
                    if (storeMember != null) {
                        storeMember.address = address;
                        storeMember.latitude = selectedPoint.latitude;
                        storeMember.longitude = selectedPoint.longitude;
                        new MemberHttpInterface(BaiDuMapEditActivity.this, resultHandler, 0).updateStoreMember(storeMember, 0);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("latitude", selectedPoint.latitude);
                        intent.putExtra("longitude", selectedPoint.longitude);
                        intent.putExtra("address", address);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        initViews();
        // Asked before the permission prompt; once permission is granted the grant callback asks
        // again.
        requestLocation();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The tip banner shows while fine location is missing and is hidden by every grant or
            // deny path below.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionTipLayout.setVisibility(View.VISIBLE);
            }
            AndPermission.with(this).runtime().permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).rationale(new CameraPermissionHandler()).onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    permissionTipLayout.setVisibility(View.GONE);
                    requestLocation();
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    // Only a permanent refusal shows the dialog; an ordinary refusal just hides
                    // the tip.
                    if (AndPermission.hasAlwaysDeniedPermission(BaiDuMapEditActivity.this, data)) {
                        new PermissionDeniedDialog(BaiDuMapEditActivity.this).show(data, new PermissionDeniedDialog.OnResultListener() {
                            @Override
                            public void onResult(int requesCode) {
                                permissionTipLayout.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        permissionTipLayout.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the client first keeps new fixes away from the search clients destroyed below.
        if (locationClient != null) {
            locationClient.stop();
        }
        geoCoder.destroy();
        poiSearch.destroy();
        baiduMap.clear();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        // Nulling the view makes late location callbacks return early, since onReceiveLocation
        // checks it.
        mapView = null;
        super.onDestroy();
    }

    /**
     * Reached from the first fix when the intent has an address but no usable coordinates. On
     * failure it falls back to the last device fix, which onReceiveLocation stores before starting
     * the geocode. On success it recentres without animation and feeds the address into the same
     * list path as the reverse result.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "未找到该地址,定位到当前地址", Toast.LENGTH_LONG).show();
            selectedPoint = new LatLng(myLocationData.latitude, myLocationData.longitude);
            locationReceiver.reverseGeocodeSelected();
        } else {
            selectedPoint = result.getLocation();
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(selectedPoint));
            address = result.getAddress();
            if (TextUtils.isEmpty(address)) {
                showPoiResults((PoiResult) null);
            } else {
                new GeocodeTask().execute(address);
            }
        }
    }

    /**
     * The POI search callbacks are left empty.
     */
    @Override
    public void onGetPoiDetailResult(PoiDetailResult arg0) {
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult arg0) {
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult arg0) {
    }

    @Override
    public void onGetPoiResult(PoiResult arg0) {
    }

    /**
     * A tap selects the tapped point itself, while onTouch below uses the map centre.
     */
    @Override
    public void onMapClick(LatLng point) {
        selectedPoint = point;
        locationReceiver.reverseGeocodeSelected();
        progressBar.setVisibility(View.VISIBLE);
        // The bounce lifts the centre marker 15 pixels upward over 500 ms.
        bounceAnimation.setDuration(500);
        locateButton.startAnimation(bounceAnimation);
    }

    @Override
    public void onMapPoiClick(MapPoi poi) {
    }

    /**
     * 定位监听事件
     *
     */
    private class LocationReceiver implements BDLocationListener {
        /**
         * Every fix updates the blue dot. Only the first fix, or one after requestLocation,
         * changes the selection, in this order: intent coordinates if both are above zero, then
         * the intent address, then the device position. Example: an intent with latitude 0 and
         * address set geocodes that address on the first fix, and later requested fixes use the
         * device position.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mapView == null) {
                return;
            }

            myLocationData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(myLocationData);

            if (firstLocate || locateRequested) {
                // Negative coordinates fail this test and fall to the address or device branch.
                if (longitude > 0 && latitude > 0 && firstLocate) {
                    selectedPoint = new LatLng(latitude, longitude);
                    reverseGeocodeSelected();
                } else if (!TextUtils.isEmpty(address) && firstLocate) {
                    // The empty city string is passed as is to the geocoder.
                    geoCoder.geocode(new GeoCodeOption().city("").address(address));
                } else {
                    selectedPoint = new LatLng(location.getLatitude(), location.getLongitude());
                    reverseGeocodeSelected();
                }
            }

            // Both flags drop after every fix, so each request recentres once.
            firstLocate = false;
            locateRequested = false;

        }

        /**
         * Recentres at once, then posts the reverse geocode to the UI thread; the answer comes
         * back in onGetReverseGeoCodeResult.
         */
        public void reverseGeocodeSelected() {
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(selectedPoint));
            runOnUiThread(new Runnable() {
                public void run() {
                    geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(selectedPoint));
                }
            });

        }
    }

    /**
     * Only finger release counts; the map centre under the fixed marker becomes the selection, so
     * each drag ends in one reverse geocode.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectedPoint = baiduMap.getMapStatus().target;
            locationReceiver.reverseGeocodeSelected();
            progressBar.setVisibility(View.VISIBLE);
            bounceAnimation.setDuration(500);
            locateButton.startAnimation(bounceAnimation);
        }
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        // showGpsDialog repeats this check, so the outer test only skips the call.
        if (!isGpsEnabled()) {
            showGpsDialog();
        }
        super.onResume();
    }

    /**
     * Runs off the main thread, splits the address into place segments and starts a city POI
     * search on one of them.
     */
    class GeocodeTask extends AsyncTask<String, Void, Void> {
        private String address;
        /**
         * Sized once from the segment count of the single address passed to execute.
         */
        private String[] addressListString = null;

        @Override
        protected Void doInBackground(String... params) {
            address = params[0];
            ArrayList<String> keyWord = splitAddress(address);
            if (addressListString == null) {
                addressListString = new String[keyWord.size()];
            }
            for (int i = 0; i < keyWord.size(); i++) {
                addressListString[i] = keyWord.get(i);
            }
            // Walks down from the last segment to index 1 and searches the first non-null one; a
            // list of zero or one segments starts no search.
            for (int i = addressListString.length - 1; i > 0; i--) {
                if (addressListString[i] != null) {
                    poiSearch.searchInCity(new PoiCitySearchOption().city("").keyword(addressListString[i]).pageNum(0));
                    break;
                }
            }
            return null;
        }

        /**
         * For each suffix in turn, takes the text from just after the previous suffix up to this
         * one, starting at 0 when the previous suffix is absent. Example: "江苏省南京市" gives "江苏" (0
         * to 2) and "南京" (3 to 5); later suffixes are missing and add nothing.
         */
        public ArrayList<String> splitAddress(String address) {
            String[] endStr = {"省", "市", "县", "区", "镇", "乡", "村", "路", "街"};
            int start;
            int end;
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < endStr.length; i++) {
                start = i > 0 ? address.indexOf(endStr[i - 1]) + 1 : 0;
                end = address.indexOf(endStr[i]);
                // A missing suffix, or one not after the start, adds no segment, so the list may
                // hold fewer entries than the suffix table.
                if (end != -1 && end > start) {
                    list.add(address.substring(start, end));
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
