/*
 * Shows the store and its pending members on a Google map, with a panel giving the selected
 * entry's name, phone, address and distance, and a button that hands that entry to an installed
 * navigation app. onCreate builds the store's own entry from StorePrefs and AppSettings, centres
 * on the store position converted from BD09 to GCJ02, and starts network and GPS listeners whose
 * fixes are converted to GCJ02 into currentLocation. Once the map is ready, onMapReady wires the
 * buttons and, unless the only_main extra is set, runs MarkerLoadTask on the single-thread
 * executor. That task fills markerInfos off the UI thread, then createMarkerViews inflates a view
 * per entry on it. showMarkerInfo reads an entry by index and stores the coordinates and address
 * that the navigation button later uses.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.db.dao.MemberDao;
import app.model2.Member;
import app.model2.MemberInfo;
import app.broadcast.StorePrefs;
import app.util.DeviceUtils;
import app.util.ImageCompressor;
import app.util.StringUtils2;

import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.MapMarkerInfo;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the map's marker click listener in onMapReady, so a tapped marker selects a panel
 * entry through onMarkerClick.
 */
public class MemberGMapActivity extends BaseActivity2 implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Scale factor applied to the shifted coordinates inside the sine and cosine terms of
     * bd09ToGcj02; it is read nowhere else.
     */
    private static double xPi = 52.35987755982988;
    private Context context;
    private GoogleMap googleMap;
    /**
     * Written by loadMarkerData on the executor thread and read on the UI thread, hence the
     * synchronized wrapper; an index into this list is what showMarkerInfo and onMarkerClick
     * select by.
     */
    private List<MapMarkerInfo> markerInfos = Collections.synchronizedList(new ArrayList<MapMarkerInfo>());
    /**
     * The store's own entry, built in onCreate and never added to markerInfos, so index 0 of
     * markerInfos is the first member, not the store.
     */
    private MapMarkerInfo destinationMarker;
    /**
     * Number of member icon loads that have completed, failed or been cancelled since
     * createMarkerViews last reset it.
     */
    private int loadedCount;
    private TextView addressView;
    private TextView storeNameView;
    private TextView telView;
    private TextView distanceView;
    /**
     * Initial camera target in GCJ02, derived once in onCreate from the stored store coordinates.
     */
    private LatLng centerLatLng;
    private LocationManager locationManager;
    /**
     * Latest device fix, its coordinates overwritten with GCJ02 values before anything else reads
     * them; null until a last-known location or a listener fix arrives.
     */
    private Location currentLocation;
    /**
     * Destination of the entry most recently shown in the panel, set only in showMarkerInfo, with
     * the address possibly filled later by reverse geocoding; the navigation button reads all
     * three.
     */
    private String latitudeText, longitudeText,addressText;
    /**
     * A single worker thread, so member loads run one at a time; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    private RelativeLayout goHereLayout;
    /**
     * Copied from the only_main extra; any nonzero value leaves the map with only the store and
     * skips member loading.
     */
    private int onlyMainFlag = 0;
    private DisplayImageOptions displayOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_gmap_activity);
        displayOptions = XunXinBizApplication.getMemberImageOptions();
        context = this;
        executor = Executors.newFixedThreadPool(1);
        onlyMainFlag = getIntent().getIntExtra("only_main", 0);

        // The stored store coordinates are treated as BD09 and converted, putting the initial
        // camera in the same system as the converted device fixes.
        centerLatLng = new LatLng(AppSettings.getInstance().latitude, AppSettings.getInstance().longitude);
        centerLatLng = bd09ToGcj02(centerLatLng);
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("会员分布图", Color.rgb(0xFF, 0xFF, 0xFF));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // The store entry uses the same maptag layout as member markers; its coordinates are kept
        // unconverted and its icon is loaded later in onMapReady.
        destinationMarker = new MapMarkerInfo();
        destinationMarker.view = LayoutInflater.from(context).inflate(R.layout.maptag, null);
        destinationMarker.nameView = (TextView) destinationMarker.view.findViewById(R.id.mapname);
        destinationMarker.iconView = (ImageView) destinationMarker.view.findViewById(R.id.mapicon);
        destinationMarker.setIconUrl(StorePrefs.getInstance().getStoreLabel());
        destinationMarker.setMemberId(StorePrefs.getInstance().getStoreId());
        destinationMarker.setName(StorePrefs.getInstance().getStoreName());
        destinationMarker.setLatitude(AppSettings.getInstance().latitude);
        destinationMarker.setLongitude(AppSettings.getInstance().longitude);
        destinationMarker.setTel(StorePrefs.getInstance().getStoreTel());
        destinationMarker.setAddress(StorePrefs.getInstance().getStoreAddress());
        destinationMarker.nameView.setText(StorePrefs.getInstance().getStoreName());
        // 获取位置管理器
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        String locationProvider = null;
        Criteria criteria = new Criteria();
        //允许产生费用
        criteria.setCostAllowed(true);
        //低功耗
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        //高精度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //需要海拔信息
        criteria.setAltitudeRequired(true);
        //设置方位
        criteria.setBearingRequired(true);
        //获得最好的可用provider
        locationProvider = locationManager.getBestProvider(criteria, true);
        Log.e("GPS","bestprovider="+locationProvider);

        // Only warns and carries on; without either permission the location calls below throw
        // SecurityException, which their catch blocks absorb.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,"没有开启定位权限",Toast.LENGTH_LONG).show();
        }
        // A null provider from getBestProvider makes getLastKnownLocation throw
        // IllegalArgumentException; either exception leaves currentLocation null instead of ending
        // onCreate.
        try {
            currentLocation = locationManager.getLastKnownLocation(locationProvider);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("GPS", "getLastKnownLocation: " + e.getMessage());
        }
        if (currentLocation != null) {
            // Converted to GCJ02 as the listeners convert each fix; the first fix replaces it.
            LatLng gcj02 = convertGpsToGcj02(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            currentLocation.setLatitude(gcj02.latitude);
            currentLocation.setLongitude(gcj02.longitude);
        }

        // 监听状态
        try {
            // Both providers report every 500 ms with no minimum distance; each registration has
            // its own try so a missing provider or permission for one does not block the other.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500L, 0.0F, networkListener);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("GPS", "network: " + e.getMessage());
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0.0F, gpsListener);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("GPS", "gps: " + e.getMessage());
        }

    }
    /**
     * Network fixes keep arriving for the activity's lifetime, each replacing currentLocation and
     * refreshing the panel.
     */
    LocationListener networkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Toast.makeText(context, "onStatusChanged", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(context, "onProviderEnabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(context, "onProviderDisabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLocationChanged(Location location) {
            // The Location object is converted in place, so currentLocation holds GCJ02 from here
            // on and the distance in showMarkerInfo compares it with GCJ02 entry coordinates.
            currentLocation = location;
            Log.e("定位位置1","la : "+currentLocation.getLatitude()+"lo : "+currentLocation.getLongitude());

            LatLng gcj02 = null;
            gcj02 = convertGpsToGcj02(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            currentLocation.setLatitude(gcj02.latitude);
            currentLocation.setLongitude(gcj02.longitude);
            // The first fix from either listener stops GPS updates; network updates are stopped
            // only in onDestroy.
            locationManager.removeUpdates(gpsListener);
            // Runs on every network fix, so the panel returns to entry 0 each time, replacing any
            // entry the user tapped; while markerInfos is empty it returns at once.
            showMarkerInfo(0);
            GoogleMap map = googleMap;
        }
    };
    LocationListener gpsListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Toast.makeText(context, "onStatusChanged", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(context, "onProviderEnabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(context, "onProviderDisabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            Log.e("定位位置2","la : "+currentLocation.getLatitude()+"lo : "+currentLocation.getLongitude());

            LatLng gcj02 = null;
            gcj02 = convertGpsToGcj02(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            currentLocation.setLatitude(gcj02.latitude);
            currentLocation.setLongitude(gcj02.longitude);
            // GPS stops itself after its first fix, so later positions come from the network
            // listener or from a new GPS request made by the location button.
            locationManager.removeUpdates(gpsListener);
            showMarkerInfo(0);
            GoogleMap map = googleMap;
        }
    };
    /**
     * Rounds half-up to six decimal places through a BigDecimal built from the exact binary value
     * of d; the scale is fixed at six and dp does not change it. For example 22.5431238 becomes
     * 22.543124.
     */
    static double roundToSixDecimals(int dp, double d) {
        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * GPS坐标转换为 GCJ02坐标
     * @param gpsLatLng gps坐标点
     * @return GCJ02坐标点
     */
    public static LatLng convertGpsToGcj02(LatLng gpsLatLng){
        // Two steps: Baidu's converter takes the GPS point into Baidu's coordinate system, then
        // bd09ToGcj02 takes that result to GCJ02, so the output carries its six-decimal rounding.
        // The Baidu and Google LatLng classes are distinct types, hence the copies on each side.
        CoordinateConverter converter  = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new com.baidu.mapapi.model.LatLng(gpsLatLng.latitude,gpsLatLng.longitude));
        com.baidu.mapapi.model.LatLng desLatLng = converter.convert();
        return bd09ToGcj02(new LatLng(desLatLng.latitude,desLatLng.longitude));
    }



    /**
     * 根据经纬度获取地理位置
     */
    public static String reverseGeocodeAddress(Context context, double latitude, double longitude) {
        // On Android N and later the first entry of the user's locale list sets the language of
        // the returned address; older versions use the default locale.
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        Geocoder geocoder = new Geocoder(context, locale);
        // Any failure, such as no network, a null result, or an empty list whose get(0) throws,
        // lands in the catch below and yields 未知.
        try {
            //最多返回一个地址
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);

            Log.e("位置","得到位置当前" + list + "'\n"
                    + "经度：" + String.valueOf(list.get(0).getLongitude()) + "\n"
                    + "纬度：" + String.valueOf(list.get(0).getLatitude())+ "\n"
                    + "纬度：" + "国家："+ list.get(0).getCountryName()+ "\n"
                    + "城市："+ list.get(0).getLocality()+ "\n"
                    + "名称："+ list.get(0).getAddressLine(1)+ "\n"
                    + "街道："+ list.get(0).getAddressLine(0));
            if(!StringUtils2.isNullOrEmptyOrNull(list.get(0).getAddressLine(1))) {
                return list.get(0).getAddressLine(1);
            }  else {
                return list.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("位置",e.getMessage());
        }
        return "未知";
    }

    /**
     * 判断应用是否安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // Builds the name of every installed package and tests membership; a null package list
        // gives false. The navigation button may call this up to three times per tap, each time
        // scanning the full list.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }


    /**
     * 百度地图经纬度转 高德经纬度
     */
    public static LatLng bd09ToGcj02(LatLng bd09LatLng) {
        double gcjLatitude = 0;
        double gcjLongitude = 0;
        double latitude = bd09LatLng.latitude;
        double longitude = bd09LatLng.longitude;
        // Removes fixed offsets (0.0065 from longitude, 0.006 from latitude), then works in polar
        // form: z is the distance from the origin and theta the angle, each nudged by a small sine
        // or cosine term, and the point is rebuilt from z and theta. For latitude 39.915,
        // longitude 116.404, x is 116.3975 and y is 39.909, so the result lands within about a
        // thousandth of a degree of (39.909, 116.3975).
        double x = longitude - 0.0065;
        double y = latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
        gcjLongitude = z * Math.cos(theta);
        gcjLatitude = z * Math.sin(theta);
        gcjLatitude = roundToSixDecimals( 6,gcjLatitude);
        gcjLongitude = roundToSixDecimals(6,gcjLongitude );
        return new LatLng(gcjLatitude, gcjLongitude);
    }

    private void showMarkerInfo(int pos) {
        // 会员数据尚未加载时没有可显示的位置
        if (pos < 0 || pos >= markerInfos.size()) {
            return;
        }
        MapMarkerInfo markerInfo = markerInfos.get(pos);
        Log.e(pos+"位置","la : "+markerInfo.getLatitude()+"lo : "+markerInfo.getLongitude());
        // Entry coordinates are treated as BD09 and converted to GCJ02, matching currentLocation
        // for the distance and giving the navigation button its destination.
        LatLng bd = bd09ToGcj02(new LatLng(markerInfo.getLatitude(), markerInfo.getLongitude()));
        // Kept as text for the navigation intents; member entries from loadMarkerData carry no
        // address, so for them addressText starts blank and the lookup below supplies it.
        latitudeText = bd.latitude+ "";
        longitudeText = bd.longitude + "";
        // The views are looked up on every call, so this works even when a fix arrives before
        // onMapReady has cached them.
        addressView = (TextView) findViewById(R.id.address_tv);
        storeNameView = (TextView) findViewById(R.id.store_name_tv);
        telView = (TextView) findViewById(R.id.tel_tv);
        addressText = markerInfo.getAddress();
        addressView.setText(markerInfo.getAddress());
        storeNameView.setText(markerInfo.getName());
        telView.setText(markerInfo.getTel());
        if (currentLocation != null) {
            // calculateDistance takes longitude before latitude for each point; dividing by 1000
            // gives the km figure, so 1534.0 displays as 距离1.53km. Without a fix the distance text
            // is left as it was.
            double juli = ImageCompressor.calculateDistance(currentLocation.getLongitude(),currentLocation.getLatitude(),bd.longitude,bd.latitude);
            distanceView = (TextView) findViewById(R.id.juli_tv);
            distanceView.setText(String.format("距离%.2fkm",  (juli / 1000)));
        }
        // The lookup waits on the network, so it runs off the UI thread; the text is set back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
        final String loc = MemberGMapActivity.reverseGeocodeAddress(MemberGMapActivity.this,bd.latitude,bd.longitude);
        Log.e("位置",loc);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // Only a blank address is replaced, so a stored address always wins over the geocoded one,
        // while 未知 from a failed lookup still fills a blank one.
        if (StringUtils2.isNullOrEmptyOrNull(addressText)) {
            addressText = loc;
            addressView.setText(addressText);
        }
            }
        });
            }
        }).start();
    }

    private void loadMarkerData() {

        // Runs on the executor thread through MarkerLoadTask and only appends to markerInfos; the
        // list is never cleared, so a second run would add entries after the existing ones.
        List<Member> members = MemberDao.getInstance().getPendingStoreMembers();

        for (int i=0; i<members.size(); i++) {
            Member one = members.get(i);
            // A latitude or longitude of zero or below counts as no position and the member is
            // skipped, which also drops any point south of the equator or west of Greenwich.
            if (one.latitude <= 0 || one.longitude <= 0.0) {
               continue;
            }
            MapMarkerInfo mapMarkerInfo = new MapMarkerInfo();
            mapMarkerInfo.setMemberId(one.memberId);
            MemberInfo memberInfo = MemberDao.getInstance().getMember(one.memberId);
            mapMarkerInfo.setName(NameFormatter.format(one.memberId));
            // The avatar becomes the icon URL only when it is not the literal text null; otherwise
            // no icon URL is set here.
            if (!memberInfo.memberAvatar.equals("null")) {
                mapMarkerInfo.setIconUrl(memberInfo.memberAvatar);
            }
            mapMarkerInfo.setLatitude(one.latitude);
            mapMarkerInfo.setLongitude(one.longitude);
            // No address is set, which leaves showMarkerInfo to fill it by reverse geocoding.
            mapMarkerInfo.setTel(memberInfo.memberTel);
            markerInfos.add(mapMarkerInfo);
        }
    }

    private void createMarkerViews() {
        loadedCount = 0;
        // Every entry gets a view: loadedCount starts at 0 and the loop starts at index 0, so
        // refreshMarkers runs once every image for entries 0..size-1 has settled. With 4 entries,
        // four callbacks take the count from 0 to 4, which equals size. With no entries,
        // no callback fires and refreshMarkers is never reached.
        for (int i=0; i<markerInfos.size(); i++) {
            MapMarkerInfo markerInfo = markerInfos.get(i);
            markerInfo.view = LayoutInflater.from(context).inflate(R.layout.maptag, null);
            markerInfo.nameView = (TextView) markerInfo.view.findViewById(R.id.mapname);
            markerInfo.iconView = (ImageView) markerInfo.view.findViewById(R.id.mapicon);
            markerInfo.nameView.setText(markerInfo.getName());
            // The icon URL gets a query suffix built from 29 dp converted to pixels, twice,
            // followed by x2; the listener below counts the load however it ends.
            ImageLoader.getInstance().displayImage(markerInfo.getIconUrl()  + "?_" + DeviceUtils.dpToPx(context, 29.0F) + "x" + DeviceUtils.dpToPx(context, 29.0F) + "x2", markerInfo.iconView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // All three outcomes increment the count, so a failed or cancelled image still
                    // lets the count reach size and trigger refreshMarkers.
                    loadedCount++;
                    if (loadedCount == markerInfos.size()) {
                        refreshMarkers();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadedCount++;
                    if (loadedCount == markerInfos.size()) {
                        refreshMarkers();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadedCount++;
                    if (loadedCount == markerInfos.size()) {
                        refreshMarkers();
                    }
                }
            });
        }
    }

    public void refreshMarkers() {
        for (int i=0; i<markerInfos.size(); i++) {
            MapMarkerInfo markerInfo = markerInfos.get(i);
            LatLng latLng = new LatLng(markerInfo.getLatitude(), markerInfo.getLongitude());
            View markerView = markerInfo.view;
        }
    }

    /**
     * Splits member loading across threads: the database reads in loadMarkerData run on the
     * executor, and onPostExecute builds views on the UI thread only after the list is complete.
     * The Float arguments are never read.
     */
    public class MarkerLoadTask extends AsyncTask<Float, Void, Void> {

        @Override
        protected Void doInBackground(Float... args) {
            loadMarkerData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            createMarkerViews();
            super.onPostExecute(result);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnMarkerClickListener(this);

        ImageView locBtn = (ImageView) findViewById(R.id.dingwei_iv);
        locBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentLocation != null) {
                    // Uses the field rather than the onMapReady parameter; the field is assigned
                    // further down in onMapReady, and a tap can only arrive after that method has
                    // returned.
                    MemberGMapActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 15));
                } else {
                    Toast.makeText(context, "正在定位", Toast.LENGTH_SHORT).show();
                    // With neither location permission held, a runtime request is made only on
                    // Android M and later and only when the review flag reads false. Granting does
                    // nothing further, so a later tap, now taking the else branch, is what
                    // registers GPS updates.
                    if (ContextCompat.checkSelfPermission(MemberGMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MemberGMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && StorePrefs.getInstance().getIsReview().equalsIgnoreCase("false")) {
                            AndPermission.with(MemberGMapActivity.this).runtime().permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).rationale(new CameraPermissionHandler()).onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {

                                }
                            }).onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    // The dialog appears only for permissions denied permanently;
                                    // an ordinary denial shows nothing.
                                    if (AndPermission.hasAlwaysDeniedPermission(MemberGMapActivity.this, permissions)) {
                                        new PermissionDeniedDialog(MemberGMapActivity.this)
                                                .show(permissions);
                                    }
                                }
                            }).start();
                        }
                    } else
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, gpsListener);
                }
            }
        });
        // Cached here to show the store's details below; showMarkerInfo looks the same views up
        // again itself.
        addressView = (TextView) findViewById(R.id.address_tv);
        storeNameView = (TextView) findViewById(R.id.store_name_tv);
        distanceView = (TextView) findViewById(R.id.juli_tv);
        telView = (TextView) findViewById(R.id.tel_tv);
        goHereLayout = (RelativeLayout) findViewById(R.id.go_here_rl);
        goHereLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries Google Maps, then Baidu Maps, then Amap, launching the first one
                // installed; if none is installed the tap does nothing. Each uses latitudeText,
                // longitudeText and addressText, so navigation targets the last entry shown in the
                // panel.
                if (isAppInstalled(context, "com.google.android.apps.maps")) {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitudeText + "," + longitudeText +", "+addressText);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mapIntent);
                } else if(isAppInstalled(getApplicationContext(), "com.baidu.BaiduMap")) {
                    // 百度地图
                    try {
                    // Intent.getIntent parses the intent: URI form, so package and scheme come
                    // from the string itself; a malformed string throws URISyntaxException, whose
                    // message is shown as a toast.
                    Intent intent = Intent.getIntent("intent://map/direction?" +
                            "destination=latlng:"+latitudeText+","+longitudeText+"|name:" +addressText+        //终点
                            "&mode=driving&" +          //导航路线方式
                            "&src=ExampleApp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    }catch (URISyntaxException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                     }
                }
                else if(isAppInstalled(context, "com.autonavi.minimap")) {
                // 高德地图
                Intent intent = null;
                try {
                    // Unlike the Baidu branch, a parse failure here is only printed, with no
                    // message to the user.
                    intent = Intent.getIntent("androidamap://navi?sourceApplication=" + "ExampleApp" +
                            "&poiname="+addressText+"&lat="+latitudeText+"&lon="+longitudeText
                            + "&dev=0");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            }
        });
        // The panel starts with the store's own details until a fix or a marker tap selects a
        // member entry.
        addressView.setText(StorePrefs.getInstance().getStoreAddress());
        storeNameView.setText(StorePrefs.getInstance().getStoreName());
        telView.setText(StorePrefs.getInstance().getStoreTel());
        // The location button's camera move depends on this field being set.
        this.googleMap = googleMap;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 16f));
        MapMarkerInfo one = destinationMarker;
        // The store icon is requested at 44 dp, against 29 dp for members; the empty callbacks
        // mean nothing waits on this load.
        ImageLoader.getInstance().displayImage(one.getIconUrl() + "?_" + DeviceUtils.dpToPx(context, 44.0F) + "x" + DeviceUtils.dpToPx(context, 44.0F) + "x2", one.iconView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }
        });
        // Member loading starts only once the map exists, so member views are built after the map
        // is ready.
        if (onlyMainFlag == 0) {
            new MemberGMapActivity.MarkerLoadTask().executeOnExecutor(executor);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker's title is parsed as an index into markerInfos; a non-numeric title throws
        // NumberFormatException and an out-of-range one is ignored by showMarkerInfo. Returning
        // true consumes the click, so the map's default info window and camera move do not happen.
        showMarkerInfo(Integer.valueOf(marker.getTitle()));
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed, gpsListener even if a fix already removed it; shutdown lets
        // a running MarkerLoadTask finish but takes no new work.
        locationManager.removeUpdates(networkListener);
        locationManager.removeUpdates(gpsListener);
        executor.shutdown();
        super.onDestroy();
    }
}
