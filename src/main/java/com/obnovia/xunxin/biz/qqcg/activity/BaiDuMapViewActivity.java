/*
 * Shows a target location on a Baidu map next to the device's own position, shows the distance
 * between them, and hands turn-by-turn navigation to an installed map app. onCreate builds the
 * title bar and calls initView, which reads the target from the intent and starts a LocationClient
 * that asks for a fix every 5000 ms and delivers it to the inner LocationReceiver. On the first
 * fix, or the fix after requestLocation, the receiver picks the target in one of three ways: from
 * stored coordinates, by asynchronous geocoding of the address (answered in onGetGeoCodeResult),
 * or from the fix itself. refreshMap then centres the map, writes the distance and redraws the
 * address marker. locateMode is set by the title button and the arrow button and read by
 * refreshMap, and it decides whether the map centres on the target or on the device.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import app.util.ViewCapture;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MapMarkerInfo;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BaiDuMapViewActivity extends BaseActivity2 implements
        View.OnClickListener, OnGetGeoCoderResultListener {

    private GeoCoder geoCoder = null;

    private BaiduMap baiduMap = null;
    private MyLocationData myLocation = null;
    private LocationReceiver locationListener = new LocationReceiver();
    private LocationClient locationClient;
    private MapView mapView = null;
    /**
     * True until the first fix is handled. Together with locating, it decides whether
     * onReceiveLocation picks the target again or only moves the own-position dot.
     */
    private boolean firstFix = true;
    /**
     * Set by requestLocation and cleared after the next fix, so a requested fix picks the target
     * again even after the first one.
     */
    private boolean locating = false;
    private String longitudeText = null;
    private String latitudeText = null;
    /**
     * Target coordinates. If either one is 0, onReceiveLocation treats the pair as absent and
     * falls back to geocoding or to the device position. A successful geocode writes its result
     * here.
     */
    private double orderLatitude = 0;
    private double orderLongitude = 0;
    private String address = null;
    private String memberName = null;
    /**
     * Point where the address marker is drawn and to which the distance is measured; it is
     * assigned before each refreshMap call.
     */
    private LatLng targetLatLng;
    private Marker selectedMarker;
    private RelativeLayout navLayout;
    private Context appContext;
    /**
     * The single address marker on the map. refreshMap removes it before adding a new one, so
     * repeated refreshes don't stack markers.
     */
    private Marker addressMarker;
    private TextView addressView;
    private Button popupButton;
    private BitmapDescriptor markerIcon;
    private BitmapDescriptor previousIcon;
    private OverlayOptions markerOptions;
    private Button zoomInButton;
    private Button zoomOutButton;
    private ImageView arrowView;
    public int locateMode = 1;    //0:当前位置    1:设置位置
    private ArrayList<MapMarkerInfo> mapItems;

    public BaiDuMapViewActivity() {
        new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.detail_member_icon)
                .showImageForEmptyUri(R.drawable.detail_member_icon)
                .showImageOnFail(R.drawable.detail_member_icon) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new RoundedBitmapDisplayer(95)) // 设置成圆角图片
                .build();
    }

    /**
     * 判断指定包名的应用是否已安装
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        // Collects the name of every installed package and checks whether the given name is among
        // them. A null package list leaves the name list empty, so the result is false.
        PackageManager pm = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        List<String> mList = new ArrayList<String>();
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                mList.add(installedPackages.get(i).packageName);
            }
        }
        return mList.contains(packagename);
    }

    private void initView() {
        Intent intent = getIntent();
        // The string extras and the double extras both describe the target; which pair is used
        // depends on member_name further down.
        longitudeText = intent.getStringExtra("longitude");
        latitudeText = intent.getStringExtra("latitude");
        orderLongitude = intent.getDoubleExtra("orderlongitude", 0.0);
        orderLatitude = intent.getDoubleExtra("orderlatitude", 0.0);
        address = intent.getStringExtra("address");
        memberName = intent.getStringExtra("member_name");
        popupButton = new Button(BaiDuMapViewActivity.this);
        if (Build.VERSION.SDK_INT >= 16) {
            popupButton.setBackground(getResources().getDrawable(
                    R.drawable.popup));
        } else {
            popupButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.popup));
        }

        markerIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.nav_turn_via_1);
        arrowView = (ImageView) this.findViewById(R.id.iv_arrow);
        arrowView.setOnClickListener(this);
        zoomInButton = (Button) this.findViewById(R.id.btn_ch_zoomplus);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (Button) this.findViewById(R.id.btn_ch_zoomsubtract);
        zoomOutButton.setOnClickListener(this);
        navLayout = (RelativeLayout) this.findViewById(R.id.daohang);
        navLayout.setOnClickListener(this);
        addressView = (TextView) this.findViewById(R.id.address_tv);
        RelativeLayout address_rl = (RelativeLayout) this.findViewById(R.id.address_rl);

        // The address row is hidden when none of the three map apps that the daohang click can
        // launch is installed.
        if (!(isAppInstalled(appContext, "com.google.android.apps.maps")) && !(isAppInstalled(appContext, "com.autonavi.minimap")) && !(isAppInstalled(appContext, "com.baidu.BaiduMap"))) {
            address_rl.setVisibility(View.GONE);
        } else {
            address_rl.setVisibility(View.VISIBLE);
        }

        mapView = (MapView) this.findViewById(R.id.chat_bmapView);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        // The map starts at zoom level 18, and the zoom buttons step in and out from there.
        float zoomLevel = 18; // 缩放级别
        MapStatusUpdate msUpdate = MapStatusUpdateFactory.zoomTo(zoomLevel);
        baiduMap.animateMapStatus(msUpdate);
        // 定位初始化
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        // Fixes are reported in bd09ll, Baidu's own latitude/longitude system, so they can be
        // placed on this map directly.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A fix arrives every 5000 ms. After the first handled fix, these periodic fixes only move
        // the own-position dot unless locating is set.
        option.setScanSpan(5000);
        locationClient.setLocOption(option);
        // start() comes after the listener and the options are set, so the first fix reaches
        // LocationReceiver with these settings.
        locationClient.start();

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        // With a member name, the orderlatitude/orderlongitude double extras stay the target and
        // the store is also marked. Otherwise the string extras replace them, and an empty or
        // missing string gives 0. For example, latitude "31.2" with no longitude gives (31.2, 0),
        // which onReceiveLocation treats as having no coordinates.
        if (!TextUtils.isEmpty(memberName)) {
            addShopMarker();
        } else {
            if (!StringUtils2.isNullOrEmptyOrNull(latitudeText)) {
                orderLatitude = Double.parseDouble(latitudeText);
            } else {
                orderLatitude = 0;
            }

            if (!StringUtils2.isNullOrEmptyOrNull(longitudeText)) {
                orderLongitude = Double.parseDouble(longitudeText);
            } else {
                orderLongitude = 0;
            }
        }

    }

    /**
     * Adds a marker labelled 商店位置 at the store coordinates from StorePrefs, using the map_tap
     * layout rendered to a bitmap as its icon. The overlay is not kept in a field, so refreshMap
     * never removes it; only baiduMap.clear in onDestroy does.
     */
    private void addShopMarker() {
        mapItems = new ArrayList<MapMarkerInfo>();
        StoreInfo storeInfo = StorePrefs.getInstance().getStoreInfo();
        MapMarkerInfo itemData = new MapMarkerInfo();
        itemData.setName("商店位置");
        itemData.setLatitude(storeInfo.latitude);
        itemData.setLongitude(storeInfo.longitude);
        mapItems.add(itemData);
        for (int i = 0; i < mapItems.size(); i++) {
            final MapMarkerInfo mapMarkerItem = mapItems.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.map_tap,
                    null);
            TextView popTextView = (TextView) view.findViewById(R.id.popup);
            popTextView.setText(mapMarkerItem.getName());

            // 位置
            LatLng position = new LatLng(mapMarkerItem.getLatitude(), mapMarkerItem.getLongitude());

            markerIcon = BitmapDescriptorFactory.fromBitmap(ViewCapture
                    .captureView(BaiDuMapViewActivity.this, view));
            markerOptions = new MarkerOptions().position(position).icon(
                    markerIcon);
            baiduMap.addOverlay(markerOptions);
        }
    }

    /**
     * Sets locating before asking for a fix, so the later onReceiveLocation call picks the target
     * again and calls refreshMap with the current locateMode.
     */
    public void requestLocation() {
        locating = true;
        locationClient.requestLocation();
        Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        MapStatusUpdate msu = null;
        switch (v.getId()) {
            case R.id.btn_ch_zoomplus:
                msu = MapStatusUpdateFactory.zoomIn();
                baiduMap.animateMapStatus(msu);
                break;
            case R.id.btn_ch_zoomsubtract:
                msu = MapStatusUpdateFactory.zoomOut();
                baiduMap.animateMapStatus(msu);
                break;
            // Mode 0 makes refreshMap pan to the new fix instead of to the target.
            case R.id.iv_arrow:
                locateMode = 0;
                requestLocation();
                break;
            // Baidu Map is tried first and returns at once when present. Otherwise Amap is tried,
            // and the Google Maps check below runs whether or not Amap was found.
            case R.id.daohang:
                if (isAppInstalled(appContext, "com.baidu.BaiduMap")) {
                    Intent intent = null;
                    try {
                        // The Baidu URI carries the destination as latlng, uses the encoded
                        // address as its name, and asks for driving mode.
                        intent = Intent
                                .getIntent("intent://map/direction?"
                                        + "destination=latlng:" + orderLatitude
                                        + "," + orderLongitude + "|name:"
                                        + Uri.encode(address)
                                        + "&mode=driving&&" + "src=示例应用"
                                        + "#Intent;" + "scheme=bdapp;"
                                        + "package=com.baidu.BaiduMap;"
                                        + "end");
                        // The new-task flag is needed because the activity is started from the
                        // application context rather than from this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (URISyntaxException e) {
                        Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else if (isAppInstalled(appContext, "com.autonavi.minimap")) {

                    Intent intent = null;
                    try {
                        // Amap takes latitude and longitude as separate lat and lon parameters and
                        // uses the encoded address as the point name.
                        intent = Intent
                                .getIntent("androidamap://navi?sourceApplication="
                                        + "示例应用"
                                        + "&poiname="
                                        + Uri.encode(address)
                                        + "&lat="
                                        + orderLatitude
                                        + "&lon="
                                        + orderLongitude
                                        + "&dev=0");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                if (isAppInstalled(appContext, "com.google.android.apps.maps")) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + orderLatitude
                            + "," + orderLongitude + ", + Sydney +Australia");  //关键参数
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(mapIntent);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_activity);
        // appContext must be set before initView, which uses it for the installed-app checks.
        appContext = this.getApplicationContext();
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("查看位置", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightButton("位置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 centres the map on the target after the requested fix.
                locateMode = 1;
                requestLocation();
            }
        });
        // initView needs the content view set above, because it looks up the map and the buttons
        // by id.
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates first, so no new fix arrives while the map is torn down.
        if (locationClient != null)
            locationClient.stop();

        geoCoder.destroy();
        if (markerIcon != null) {
            markerIcon.recycle();
        }
        if (previousIcon != null) {
            previousIcon.recycle();
            previousIcon = null;
        }

        if (selectedMarker != null) {
            selectedMarker = null;
        }

        baiduMap.clear();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        // With mapView null, onReceiveLocation returns early and onGetGeoCodeResult skips its work
        // if a callback still arrives after destroy.
        mapView = null;
        super.onDestroy();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        if (locationClient != null && mapView != null) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(this, "未找到该地址,定位到当前地址",
                        Toast.LENGTH_LONG).show();
                // Geocoding is only requested from onReceiveLocation after myLocation is set, so
                // this fallback always has a fix to use.
                targetLatLng = new LatLng(myLocation.latitude, myLocation.longitude);
            } else {
                targetLatLng = result.getLocation();
                // Storing the geocoded point in the order coordinates sends later requested fixes
                // down the coordinate branch, so the address is not geocoded again.
                orderLatitude = targetLatLng.latitude;
                orderLongitude = targetLatLng.longitude;
            }
            locationListener.refreshMap();
        }
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
        System.out.println("onGetReverseGeoCodeResult");

    }

    @Override
    protected void onPause() {
        // The MapView has to be told of pause and resume by the activity that hosts it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }


    private class LocationReceiver implements BDLocationListener {
        /**
         * Needs myLocation and targetLatLng to be set; both callers assign them first. A
         * locateMode other than 0 or 1 leaves the camera where it is, but the distance and marker
         * are still updated.
         */
        private void refreshMap() {
            LatLng myLatLng = new LatLng(myLocation.latitude, myLocation.longitude);
            MapStatusUpdate msu;

            if (locateMode == 1) {
                msu = MapStatusUpdateFactory.newLatLng(targetLatLng);
                baiduMap.animateMapStatus(msu);
            } else if (locateMode == 0) {
                msu = MapStatusUpdateFactory.newLatLng(myLatLng);
                baiduMap.animateMapStatus(msu);
            }

            //计算距离
            double distance = ImageCompressor.calculateDistance(myLatLng.longitude, myLatLng.latitude, targetLatLng.longitude, targetLatLng.latitude);

            TextView juli_tv = (TextView) BaiDuMapViewActivity.this.findViewById(R.id.juli_tv);
            juli_tv.setText(String.format("距离%.2fkm", distance / 1000));

            if (addressMarker != null) {
                addressMarker.remove();
            }

            // With a member name the text gets a delivery-address prefix. The same text goes to
            // the address row and to the marker bubble.
            String markText = address;

            if (!TextUtils.isEmpty(memberName)) {
                markText = "送货地址：" + address;
            }

            addressView.setText(markText);

            View view = LayoutInflater.from(BaiDuMapViewActivity.this).inflate(R.layout.map_tap,
                    null);
            TextView popTextView = (TextView) view.findViewById(R.id.popup);
            popTextView.setText(markText);

            markerIcon = BitmapDescriptorFactory.fromBitmap(ViewCapture
                    .captureView(BaiDuMapViewActivity.this, view));
            markerOptions = new MarkerOptions().position(targetLatLng).icon(
                    markerIcon);
            // The returned overlay is kept as a Marker so the next refresh can remove it.
            addressMarker = (Marker) baiduMap.addOverlay(markerOptions);

        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored, and so is any fix that arrives after onDestroy has nulled
            // mapView.
            if (location == null || mapView == null)
                return;
            myLocation = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            baiduMap.setMyLocationData(myLocation);
            // The order of preference is non-zero stored coordinates, then geocoding the address
            // (the answer comes later in onGetGeoCodeResult), then the device's own position.
            if (firstFix||locating) {
                if (orderLatitude != 0 && orderLongitude != 0) {
                    targetLatLng = new LatLng(orderLatitude, orderLongitude);
                    refreshMap();
                } else if (!TextUtils.isEmpty(address)) {
                    // An empty city is passed, so the search is driven by the address text alone.
                    geoCoder.geocode(new GeoCodeOption().city("").address(address));
                } else
                {
                    targetLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    refreshMap();
                }

            }


            // Both flags are cleared after every fix, including one that started a geocode, so the
            // periodic fixes that follow only update the own-position dot.
            firstFix = false;
            locating = false;
        }
    }


}
