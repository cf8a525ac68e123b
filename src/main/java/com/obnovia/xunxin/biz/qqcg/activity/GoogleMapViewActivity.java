/*
 * Shows a target point on a Google map, together with its address and its distance from the
 * device, and hands navigation to an installed map app. onCreate resolves the target from intent
 * extras or a member lookup, converts it with bdToGcj, registers network and GPS location
 * listeners, and looks up the address on a worker thread. Each location fix is converted with
 * gpsToGcj and stored in currentLocation, which updateDistanceText and the locate button read. The
 * map object arrives later in onMapReady, so the handlers that move the camera check map for null
 * until then.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import app.db.dao.MemberDao;
import app.model2.MemberLocation;

import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMapViewActivity extends BaseActivity2 implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

	private Context context;
	private Location currentLocation;
	private TextView addressText;
	private TextView distanceText;
	private RelativeLayout goHereLayout;
	private LocationManager locationManager;
	private LatLng targetLatLng;
	private String latitudeText;
	private String longitudeText;
	private Double orderLatitude;
	private Double orderLongitude;
    private String address;
    private String memberName;

	/**
	 * The current camera zoom. The zoom buttons keep it between 3 and 19, and the locate and
	 * position buttons reset it to 15.
	 */
	private int zoomLevel = 15;
	private GoogleMap map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmap_view_activity);
        context = this;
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
				// The map is set in onMapReady; a tap before it does nothing.
				if(map == null){
					return;
				}
			     zoomLevel = 15;
		         // Recenters on the target, which onCreate sets before the map can be ready, at
		         // the default zoom.
		         map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(targetLatLng.latitude, targetLatLng.longitude),zoomLevel));
			}
		});

		MapFragment mapFragment = (MapFragment)
				getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// 查找到服务信息
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度
		criteria.setAltitudeRequired(true); // 包含海拔
		criteria.setBearingRequired(true); // 包含方位
		criteria.setCostAllowed(true); // 允许产生开销
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗

		// With enabledOnly true, only a currently enabled provider is returned. If none is
		// enabled, provider can be null, and getLastKnownLocation then throws
		// IllegalArgumentException, which the catch below logs.
		String provider = locationManager.getBestProvider(criteria, true); // 获取最佳定位提供者
		Log.e("GPS", "bestprovider=" + provider);
		// This only warns. The location calls below still run, and a missing permission surfaces
		// as a caught SecurityException.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(context, "没有开启定位权限",Toast.LENGTH_LONG).show();
		}
		try {
			currentLocation = locationManager.getLastKnownLocation(provider); // 获取最后已知位置
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e("GPS", "getLastKnownLocation: " + e.getMessage());
		}
		if (currentLocation != null) {
			// Converted to GCJ-02 as the listeners convert each fix; the first fix replaces it.
			LatLng gs = gpsToGcj(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
			currentLocation.setLatitude(gs.latitude);
			currentLocation.setLongitude(gs.longitude);
		}

		try {
			// Each provider is asked for updates every 500 ms with no minimum distance. Each
			// registration has its own try, so a failure of one does not stop the other.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, networkListener);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e("GPS", "network: " + e.getMessage());
		}
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, gpsListener);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e("GPS", "gps: " + e.getMessage());
		}

//		通过Intent获得传递值
		Intent intent = getIntent();
		longitudeText = intent.getStringExtra("longitude");
		latitudeText = intent.getStringExtra("latitude");
		orderLongitude = intent.getDoubleExtra("orderlongitude",0);
		orderLatitude = intent.getDoubleExtra("orderlatitude",0);
        address = intent.getStringExtra("address");
        memberName = intent.getStringExtra("member_name");

		// The target is chosen in this order: the order coordinates when both are non-zero; then
		// the latitude and longitude strings when no member name is given; then the member's
		// stored location when a name is given; and otherwise (0,0). A zero in either order
		// coordinate, such as longitude 0 with latitude 30, skips the first case.
		if(orderLongitude!=0&&orderLatitude!=0){
			targetLatLng = new LatLng(orderLatitude, orderLongitude);

		}else {

			if (StringUtils2.isNullOrEmptyOrNull(memberName) && !StringUtils2.isNullOrEmptyOrNull(latitudeText) && !StringUtils2.isNullOrEmptyOrNull(longitudeText)) {
				// Double.valueOf throws NumberFormatException on text that is not a number.
				targetLatLng = new LatLng(Double.valueOf(latitudeText), Double.valueOf(longitudeText));
			} else {
				if (!StringUtils2.isNullOrEmptyOrNull(memberName)) {
					int memberid = MemberDao.getInstance().getMemberIdByName(memberName);
					MemberLocation memberLocation = MemberDao.getInstance().getChangeMember(memberid);
					   orderLatitude = memberLocation.latitude;
					   orderLongitude = memberLocation.longitude;
					targetLatLng = new LatLng(orderLatitude, orderLongitude);
				} else {
					targetLatLng = new LatLng(0, 0);
				}

			}
		}
				// Every branch, including the (0,0) fallback, passes through bdToGcj before the
				// distance is computed. If no last known location was found, updateDistanceText
				// leaves the label unchanged until the first fix.
				targetLatLng = bdToGcj(targetLatLng);
				updateDistanceText();

		addressText = (TextView) findViewById(R.id.address_tv);
		// The lookup waits on the network, so it runs off the UI thread; the text is set back on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
		final String addressString = getAddressFromLocation(context, targetLatLng.latitude, targetLatLng.longitude);
		Log.e("位置",addressString);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// 如果有指定收货地点显示
        if(StringUtils2.isNullOrEmptyOrNull(address)){
        	// An address passed in the intent wins over the looked-up one. The member case then
        	// adds the prefix 送货地址: in front of whichever address was chosen.
        	address = addressString;
        }
        if(!StringUtils2.isNullOrEmptyOrNull(memberName)){
			address = "送货地址:" + address;
		}

		addressText.setText(address);
			}
		});
			}
		}).start();

		Button zoom_plus = (Button) findViewById(R.id.btn_ch_zoomplus);
		zoom_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(map == null){
					return;
				}
               zoomLevel++;
				// Clamps at 19. A tap at 19 raises the value to 20, which is set back to 19, so
				// the camera does not move.
				if(zoomLevel > 19){
					zoomLevel = 19;
				}
				map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			}
		});
		Button zoom_subtract = (Button) findViewById(R.id.btn_ch_zoomsubtract);
		zoom_subtract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(map == null){
					return;
				}
				zoomLevel--;
				// The lower bound of 3 mirrors the upper bound of 19 in the plus button.
				if(zoomLevel < 3){
					zoomLevel = 3;
				}
				map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
			}
		});
	}

	 /**
	  * Each fix is converted in place, stored as currentLocation, and then used to redraw the
	  * distance. The first network fix also stops GPS updates, while this listener keeps running
	  * until onDestroy.
	  */
	 LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			Log.e("定位位置1","la : " + currentLocation.getLatitude()+"lo : " + currentLocation.getLongitude());
			LatLng latLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
			LatLng gs = gpsToGcj(latLng);
			currentLocation.setLatitude(gs.latitude);
			currentLocation.setLongitude(gs.longitude);
			locationManager.removeUpdates(gpsListener);
			updateDistanceText();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
         // The status and provider callbacks in both listeners only show a toast with the
         // callback's name.
         Toast.makeText(GoogleMapViewActivity.this.context, "onStatusChanged", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(GoogleMapViewActivity.this.context, "onProviderEnabled", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(GoogleMapViewActivity.this.context, "onProviderDisabled", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Works like the network listener, except that it removes itself after its first fix.
	 */
	LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
			Log.e("定位位置2", "la : "+currentLocation.getLatitude()+"lo : " + currentLocation.getLongitude());
			LatLng latLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
			LatLng gs = gpsToGcj(latLng);
			currentLocation.setLatitude(gs.latitude);
			currentLocation.setLongitude(gs.longitude);
			locationManager.removeUpdates(gpsListener);
			updateDistanceText();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Toast.makeText(GoogleMapViewActivity.this.context, "onStatusChanged", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(GoogleMapViewActivity.this.context, "onProviderEnabled", Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(GoogleMapViewActivity.this.context, "onProviderDisabled", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Rounds y to scale decimal places with HALF_UP, so ties go away from zero; for example, scale
	 * 0 and 2.5 give 3.0. new BigDecimal(double) keeps the double's exact binary value, so a
	 * decimal that looks like a tie can round down.
	 */
	static double roundDecimal(int scale, double y) {
		BigDecimal mean = new BigDecimal(y);
		return mean.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}


	//地球坐标转换为火星坐标
	public static LatLng gpsToGcj(LatLng sourceLatLng) {
		// Converts from the GPS type with the Baidu SDK converter, copies the result into a Google
		// LatLng, and then applies bdToGcj, so callers get the output of both steps.
		CoordinateConverter converter = new CoordinateConverter();
		// CoordType.GPS 待转换坐标类型
		converter.from(CoordinateConverter.CoordType.GPS);
		// sourceLatLng待转换坐标点 LatLng类型
		converter.coord(new com.baidu.mapapi.model.LatLng(sourceLatLng.latitude, sourceLatLng.longitude));
		// 执行转换操作
		LatLng latLng1 = new LatLng(converter.convert().latitude,converter.convert().longitude);
		return bdToGcj(latLng1);
		}

	//根据地理位置获取地址
	public static String getAddressFromLocation(Context context, double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			// Asks for at most one result. An empty list makes get(0) in the log line throw, and
			// the catch then returns 未知; any I/O failure of the lookup ends the same way.
			List<Address> address = geocoder.getFromLocation(latitude,longitude, 1);
			Log.e("位置","得到位置当前" + address + "'\n经度："+address.get(0).getLongitude()+ "\n纬度：" + address.get(0).getLatitude()+ "\n纬度：国家：" +address.get(0).getCountryName()+"\n城市："+address.get(0).getLocality()+"\n名称："+address.get(0).getAddressLine(1)+"\n街道："+address.get(0).getAddressLine(0)+"");
			if(!StringUtils2.isNullOrEmptyOrNull(address.get(0).getAddressLine(1))){
				return address.get(0).getAddressLine(1);
			}
			return address.get(0).getAddressLine(0);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("位置",e.getMessage());
		}
		return "未知";
	}

	//判断手机是否安装软件
	public static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		// Collects every installed package name and checks whether uri is among them. A null
		// package list leaves the collection empty, so the result is false.
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(uri);
	}

	private static double X_PI = 52.35987755982988;

	/**
	 * Subtracts fixed offsets from the longitude and latitude, converts that point to a radius and
	 * an angle, applies small sine and cosine corrections to each, and converts back. Both
	 * coordinates are rounded to 6 decimals, and the result is built as (lat, lng) to match
	 * LatLng's argument order.
	 */
	public static LatLng bdToGcj(LatLng sourceLatLng) {
		double x = sourceLatLng.longitude - 0.0065, y = sourceLatLng.latitude - 0.0060;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gg_lng = roundDecimal(6, z * Math.cos(theta));
		double gg_lat = roundDecimal(6, z * Math.sin(theta));
		return new LatLng(gg_lat, gg_lng);
	}


	private void updateDistanceText(){
		if(currentLocation != null){
			// calculateDistance takes longitude before latitude for each point. Its result is
			// divided by 1000 for the km label; for example, 12500 gives 距离12.50km.
			double distance = ImageCompressor.calculateDistance(currentLocation.getLongitude(),currentLocation.getLatitude(),targetLatLng.longitude,targetLatLng.latitude);
			distanceText = (TextView) findViewById(R.id.juli_tv);
			distanceText.setText(String.format("距离%.2fkm", distance/1000));
		} 
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// These listeners are set only here, so taps on these views do nothing until the map is
		// ready.
		ImageView locationIv = (ImageView) findViewById(R.id.dingwei_iv);
		locationIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Centers on the device only once a fix or last known location exists; otherwise a
				// toast says that locating is still in progress.
				if(currentLocation != null){
					zoomLevel = 15;
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),zoomLevel));
				}else{
					Toast.makeText(context, "正在定位", Toast.LENGTH_SHORT).show();
				}
			}
		});
		addressText = (TextView) findViewById(R.id.address_tv);
		distanceText = (TextView) findViewById(R.id.juli_tv);
		goHereLayout = (RelativeLayout) findViewById(R.id.go_here_rl);
		goHereLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 如果安装了Google地图 使用本机google地图
                if(GoogleMapViewActivity.isAppInstalled(context,"com.google.android.apps.maps")){
                	String uri = "google.navigation:q="+targetLatLng.latitude+","+targetLatLng.longitude+", "+address+"";
					Uri gmmIntentUri = Uri.parse(uri);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					mapIntent.setPackage("com.google.android.apps.maps");
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mapIntent);
				}else if(GoogleMapViewActivity.isAppInstalled(getApplicationContext(),"com.baidu.BaiduMap")){
					try {
						// Intent.getIntent parses an intent: URI. A malformed URI is caught, and
						// its message is shown in a toast.
						Intent i1 = Intent.getIntent("intent://map/direction?destination=latlng:"+ targetLatLng.latitude+","+targetLatLng.longitude+"|name:"+address+"&mode=driving&&src=示例商城#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i1); //启动调用
					} catch (URISyntaxException e) {
						Toast.makeText(context, e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				}else if(GoogleMapViewActivity.isAppInstalled(context,"com.autonavi.minimap")){
					try {

						Intent i1 = Intent.getIntent("androidamap://navi?sourceApplication="+ "示例商城" + "&poiname="+ address + "&lat="+ targetLatLng.latitude+ "&lon="+ targetLatLng.longitude+ "&dev=0");
						i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i1); //启动调用
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// map is assigned only here, which the null checks in the buttons rely on. The camera
		// starts on the target at zoom 16, while zoomLevel stays 15 until a button changes it.
		this.map = googleMap;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng,16));
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
			// Returning true consumes marker taps, so the map's default marker behaviour does not
			// run.
			return true;
	}

	@Override
	protected void onDestroy() {
		// Stops both location listeners so that no fix reaches this activity after it is
		// destroyed.
		locationManager.removeUpdates(networkListener);
		locationManager.removeUpdates(gpsListener);
		super.onDestroy();
	}

}
