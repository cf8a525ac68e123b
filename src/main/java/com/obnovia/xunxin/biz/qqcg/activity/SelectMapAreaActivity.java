/*
 * Lets the user pick a circular area on a Baidu map, with the centre taken from wherever the map
 * rests after a drag and the radius typed in kilometres. initViews reads the starting centre,
 * radius and is_look flag from the intent and fills the radius field. It then draws the centre as
 * location data whose accuracy is the radius. The text watcher and onTouch keep radius and
 * centerPoint current and redraw the same kind of location data. The title bar's confirm button
 * checks the radius and returns it in metres with the centre's coordinates, while the back button
 * asks before leaving.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class SelectMapAreaActivity extends BaseActivity2 implements BaiduMap.OnMapTouchListener, View.OnClickListener {

	private BaiduMap baiduMap = null;
	private MapView mapView = null;
	/**
	 * Radius in metres; the edit field shows it in kilometres, so 5000 displays as 5.
	 */
	private int radius = 5000;
	private LatLng centerPoint;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Moves the centre marker image 15 pixels up from its place, and is played each time a finger
	 * lifts from the map.
	 */
	private TranslateAnimation markerAnimation = new TranslateAnimation(0, 0, 0, -15);
	private EditText radiusEdit;
	/**
	 * Copied from the intent's "is_look" extra; only the value 1 shows the is_look_ll layout.
	 */
	private int isLook = 0;
	private LinearLayout isLookLayout;
	//缩放控制
	private Button zoomPlusButton;
	private Button zoomSubtractButton;
	private ImageView currentLocationView;
	
	
	/**
	 * The positive button closes the dialog and finishes without setting a result, so the caller
	 * keeps its old area; the negative button only closes the dialog.
	 */
	private void showExitDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "SelectMapAreaActivity", 1);
		dialog.setMessage("确定要放弃修改区域?");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}


	private void initViews() {
		// Without extras the defaults stay: a 5000 m radius and a centre of 0,0.
		if(getIntent()!=null&&getIntent().getExtras()!=null){
			radius = getIntent().getIntExtra("radius", 5000);
			longitude = getIntent().getDoubleExtra("longitute", 0);
			latitude = getIntent().getDoubleExtra("latitude", 0);
			isLook = getIntent().getIntExtra("is_look", 0);
		}
		
		centerPoint = new LatLng(latitude, longitude);
		radiusEdit = (EditText) findViewById(R.id.map_radius);

		// The metres become a kilometre string, e.g. 5000 -> "5.0", then the first replace strips
		// trailing zeros to "5." and the second strips the dot to "5"; 2500 -> "2.5" is left
		// unchanged.
		String rd = String.valueOf(radius / 1000.0);
		if (rd.indexOf(".") > 0) {
			rd = rd.replaceAll("0+?$", "");//去掉多余的0
			rd = rd.replaceAll("[.]$", "");//如最后一位是.则去掉
		}

		radiusEdit.setText(rd);
		// When isLook is 1 the layout is made visible, and its own click listener takes taps on it
		// and shows a short toast.
		if(isLook==1){
			isLookLayout =(LinearLayout) findViewById(R.id.is_look_ll);
			isLookLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Toast.makeText(SelectMapAreaActivity.this, "www", Toast.LENGTH_SHORT).show();
					
				}
			});
			isLookLayout.setVisibility(View.VISIBLE);
		}

		radiusEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit converts kilometres to whole metres, e.g. "2.5" -> 2500; an emptied
				// field keeps the last radius, which is why the confirm button checks the text
				// itself.
				if (s.length() > 0) {
					try {
						radius = (int) (Float.parseFloat(s.toString().trim()) * 1000);
					} catch (NumberFormatException e) {
						// 输入尚不完整（如只有"."）时忽略
						return;
					}
					// Redraws the location at the unchanged centre so the accuracy circle follows
					// the new radius.
					if (centerPoint != null) {
						MyLocationData locData = new MyLocationData.Builder()
								.accuracy(radius)
								.direction(100).latitude(centerPoint.latitude)
								.longitude(centerPoint.longitude).build();
						baiduMap.setMyLocationData(locData);
					}
				}

			}
		});
		zoomPlusButton = (Button) findViewById(R.id.btn_ch_zoomplus);
		zoomPlusButton.setOnClickListener(this);
		zoomSubtractButton = (Button) findViewById(R.id.btn_ch_zoomsubtract);
		zoomSubtractButton.setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.mmapView);
		currentLocationView=(ImageView) findViewById(R.id.iv_currentlocation);
		
		//隐藏地图自带的缩放控件
		mapView.showZoomControls(false);

		baiduMap = mapView.getMap();
		//开启定位图层
		baiduMap.setMyLocationEnabled(true);
		// The map starts at zoom level 12; the custom buttons handled in onClick step it one level
		// up or down.
		MapStatusUpdate zoomTo = MapStatusUpdateFactory.zoomTo(12);
		baiduMap.animateMapStatus(zoomTo);
		baiduMap.setOnMapTouchListener(this);

		// Draws the starting centre with the current radius and moves the camera onto it.
		if (centerPoint != null) {
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(radius).direction(100)
					.latitude(centerPoint.latitude)
					.longitude(centerPoint.longitude).build();

			baiduMap.setMyLocationData(locData);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(centerPoint);

			baiduMap.animateMapStatus(u);
		}
		
	}

	/**
	 * Only the two zoom buttons registered in initViews reach this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ch_zoomplus:

			baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());

			break;
		case R.id.btn_ch_zoomsubtract:

			baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());

			break;

		default:
			break;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getTitleBar and initViews look up views in it.
		setContentView(R.layout.select_map_area_activity);
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("选取投放区域", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
		titleBar.setRightButton("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Two checks keep the screen open: empty text, or a radius under 100 m (0.1 km),
				// e.g. "0.05" gives 50 and is rejected.
				if(TextUtils.isEmpty(radiusEdit.getText().toString().trim())){
					Toast.makeText(SelectMapAreaActivity.this, "区域半径不能为空！", Toast.LENGTH_LONG).show();
					return;
				}
				if(radius<100){

					Toast.makeText(SelectMapAreaActivity.this, "区域半径不能小于0.1公里！", Toast.LENGTH_LONG).show();
					return;
				
				}
				// The result carries radius in metres and the centre under "latitude" and
				// "longitude".
				if (centerPoint != null) {
					Intent i = new Intent();
					i.putExtra("radius", radius);
					i.putExtra("latitude", centerPoint.latitude);
					i.putExtra("longitude", centerPoint.longitude);
					setResult(RESULT_OK, i);
				}
				finish();
			}
		});

		initViews();

	}

	@Override
	protected void onDestroy() {
		// Clears the map overlays and turns off the location layer before the MapView itself is
		// destroyed.
		baiduMap.clear();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The Baidu MapView needs the activity's pause and resume forwarded to it.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	// 手指抬起时以地图中心作为选取的位置
	@Override
	public void onTouch(MotionEvent event) {
		// Only the finger lift counts: the map's centre after the drag becomes the new centre, is
		// redrawn with the current radius, is re-centred, and the marker bounces.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			centerPoint = baiduMap.getMapStatus().target;
			MyLocationData locData = new MyLocationData.Builder().accuracy(radius)
					.direction(100).latitude(centerPoint.latitude)
					.longitude(centerPoint.longitude).build();
			baiduMap.setMyLocationData(locData);

			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(centerPoint);
			baiduMap.animateMapStatus(u);
			currentLocationView.startAnimation(markerAnimation);
		}

	}


}
