/*
 * Shows members' saved positions as markers on a Baidu map, together with a marker for the store
 * itself. Tapping a marker opens either a member detail screen or a dialog listing nearby members.
 * onCreate sets up the map and location client, then runs LoadMembersTask on a one-thread
 * executor. Its background step fills the shared members list and sizes the markers and
 * markerIcons arrays. Its UI step then draws plain tag markers when there are more than 100
 * members, or else one avatar view per member, adding those markers only after every avatar load
 * has reported back. Marker taps are mapped back to MapMarkerInfo through the "Mapbean" extra, and
 * LoadNamesTask plus the handler fill in blank names in the nearby dialog.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.dao.MemberDao;
import app.model2.Member;
import app.model2.MemberInfo;
import app.broadcast.StorePrefs;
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
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.NearStoreAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MapMarkerInfo;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 会员分布图
 */
public class MemberMapActivity extends BaseActivity2 implements View.OnClickListener, BaiduMap.OnMarkerClickListener {
    private MapView mapView = null;
    private BaiduMap baiduMap = null;
    private MyLocationData myLocationData = null;
    /**
     * Created with the activity and registered with the location client in initMap; every fix the
     * client reports goes through this listener.
     */
    private MyLocationListener locationListener = new MyLocationListener();
    private LocationClient locationClient;
    /**
     * Only the first fix after start recenters the map; later fixes, every 5000 ms, only move the
     * my-location dot.
     */
    boolean firstLocationPending = true;//首次定位初始化地图坐标
    private Button zoomInButton;
    private Button zoomOutButton;
    private LatLng currentLatLng;
    /**
     * Indexed like members and markers. It is only allocated when there are at most 100 members,
     * the same case in which addMemberMarkers builds avatar icons.
     */
    private BitmapDescriptor[] markerIcons;
    private Marker locationMarker;//当前位置的marker
    /**
     * Parallel to members: markers[i] is the overlay for members.get(i), or null when no marker
     * was drawn for that entry. onMarkerClick relies on this to find the tapped member.
     */
    private Marker[] markers;
    private BitmapDescriptor locationIcon;
    private Context context;
    private Bitmap tagBitmap;
    private Bitmap largeTagBitmap;
    /**
     * Rebuilt on each showNearbyStores call and read later by the dialog's click listener,
     * LoadNamesTask and the adapter. All three therefore see the latest tapped member's
     * neighbours.
     */
    private ArrayList<MapMarkerInfo> nearbyMembers;
    /**
     * Filled by loadMembers on the executor thread, then read on the UI thread by marker drawing
     * and click handling. That is safe only because onPostExecute runs after doInBackground
     * finishes.
     */
    private ArrayList<MapMarkerInfo> members = new ArrayList<MapMarkerInfo>();
    /**
     * Single thread, so LoadMembersTask and any LoadNamesTask run one after another in submission
     * order, never in parallel.
     */
    private ExecutorService executor;
    private NearStoreAdapter adapter;
    /**
     * Avatars fall back to the default member icon while loading, for an empty URI or on failure.
     * They are cached in memory and on disk and drawn with rounded corners of 5 × 19 = 95 px.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.detail_member_icon)
            .showImageForEmptyUri(R.drawable.detail_member_icon)
            .showImageOnFail(R.drawable.detail_member_icon).cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer((int) (5f * 19)))
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.member_map_activity);
        // Must exist before LoadMembersTask is submitted, because the task is executed on it.
        executor = Executors.newFixedThreadPool(1);
        this.context = this;
        // The two tag bitmaps are decoded once here and used by addMarkersWithDefaultIcon: the
        // normal one for up to 500 members and the large one above that.
        tagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_tag);
        largeTagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_stag);
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("会员分布图", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initMap must run before the load task, because onPostExecute adds overlays to baiduMap.
        initMap();
        new LoadMembersTask().executeOnExecutor(executor);
    }

    @Override
    protected void onResume() {
        // The MapView is told about lifecycle changes before the superclass handles them, both
        // here and in onPause.
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            // Stops further location callbacks before the map is torn down. The listener also
            // checks mapView for null, since mapView is cleared below.
            locationClient.stop();
        }
        // shutdown only blocks new submissions; a task already queued or running still finishes.
        executor.shutdown();
        //回收图标
        if (markerIcons != null) {
            // Each generated icon bitmap is released here. Entries left null, because no view was
            // captured for them, are skipped.
            for (int i = 0; i < markerIcons.length; i++) {
                if (markerIcons[i] != null) {
                    markerIcons[i].recycle();
                }
            }
        }
        if (markers != null) {
            for (int i = 0; i < markers.length; i++) {
                if (markers[i] != null) {
                    markers[i] = null;
                }
            }
        }
        if (locationIcon != null) {
            locationIcon.recycle();
            locationIcon = null;
        }
        if (locationMarker != null) {
            locationMarker = null;
        }
        // Overlays are cleared and location display is turned off before mapView.onDestroy, while
        // the map is still alive.
        baiduMap.clear();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (markers == null) {
            return false;
        }
        // Finds the tapped marker by identity in the markers array. The member is read back from
        // the "Mapbean" extra set when the marker was added. The store's own locationMarker is not
        // in the array, so tapping it matches nothing.
        for (int i = 0; i < markers.length; i++) {
            if (markers[i] != null && marker == markers[i]) {
                Bundle bundle = markers[i].getExtraInfo();
                MapMarkerInfo memberInfo = (MapMarkerInfo) bundle.getSerializable("Mapbean");
                showNearbyStores(memberInfo);
                break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The two buttons replace the built-in zoom controls hidden in initMap. Each click
        // animates one zoom level in or out.
        switch (v.getId()) {
            case R.id.btn_zoomplus: {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            }
            break;
            case R.id.btn_zoomsubtract: {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            }
            break;
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes are ignored after onDestroy has nulled mapView.
            if (location != null && mapView != null) {
                // Accuracy is the fix radius, and the direction is always the fixed value 100, not
                // a measured heading.
                myLocationData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100)
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                baiduMap.setMyLocationData(myLocationData);
                if (firstLocationPending) {//定位到当前位置
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(currentLatLng);
                    baiduMap.animateMapStatus(update);
                }
                // Cleared after the first non-null fix whether or not the map was recentered, so
                // only that first fix moves the camera.
                firstLocationPending = false;
            }
        }
    }

    private void initMap() {
        mapView = (MapView) findViewById(R.id.contact_bmapView);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        // Starts at zoom level 18 before any fix arrives. The first fix then pans to the user's
        // position without changing the zoom.
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(18)); //设置地图放大级别
        // 定位初始化
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//打开gps
        // bd09ll asks for coordinates in the Baidu map's own latitude/longitude system, so fixes
        // can be placed on the map without conversion.
        option.setCoorType("bd09ll"); //设置坐标类型
        option.setScanSpan(5000);//设置扫描间隔
        locationClient.setLocOption(option);
        locationClient.start();
        zoomInButton = (Button) findViewById(R.id.btn_zoomplus);//"+"
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (Button) findViewById(R.id.btn_zoomsubtract);//"-"
        zoomOutButton.setOnClickListener(this);
        // Marker taps on this map go to onMarkerClick.
        baiduMap.setOnMarkerClickListener(this);
    }

    /**
     * 加载会员,生成地图数据
     */
    private void loadMembers() {
        // Runs on the executor thread via LoadMembersTask; it only reads the DAO and fills fields,
        // without touching views.
        List<Member> list = MemberDao.getInstance().getPendingStoreMembers();
        MapMarkerInfo memberInfo = null;
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Member applyMember = (Member) list.get(i);
                // Members without both a positive latitude and a positive longitude are skipped.
                // For example, latitude 0 or longitude -73.5 excludes that member from the map
                // entirely.
                if (applyMember.latitude <= 0 || applyMember.longitude <= 0) {
                    continue;
                }
                memberInfo = new MapMarkerInfo();
                memberInfo.setMemberId(applyMember.memberId);
                memberInfo.setLatitude(applyMember.latitude);
                memberInfo.setLongitude(applyMember.longitude);
                members.add(memberInfo);
            }
            // Sized after filtering, so markers has one slot per member that will be drawn.
            markers = new Marker[members.size()];
            // Avatar URLs and markerIcons are prepared only for the small case. Above 100 members,
            // the default-tag path is used and needs neither.
            if (members.size() <= 100) {
                MemberInfo member;
                for (int j = 0; j < members.size(); j++) {
                    member = MemberDao.getInstance().getMember(members.get(j).getMemberId());
                    // An avatar stored as the literal string "null" is treated as missing, so
                    // setIconUrl is not called for that member.
                    if (!member.memberAvatar.equals("null")) {
                        members.get(j).setIconUrl(member.memberAvatar);
                    }
                }
                markerIcons = new BitmapDescriptor[members.size()];
            }
        }
    }

    /**
     * 添加附近会员
     */
    private void addMemberMarkers() {
        try {
            MarkerOptions overlayOptions = null;
            // Draws one marker per member from its prepared view. It runs once, when the last
            // avatar load has reported back.
            for (int i = 0; i < members.size(); i++) {
                MapMarkerInfo memberInfo = (MapMarkerInfo) members.get(i);
                // view is only set in the avatar branch of onPostExecute; members without one get
                // no marker.
                if (memberInfo.view == null) {
                    continue;
                }
                currentLatLng = new LatLng(memberInfo.getLatitude(), memberInfo.getLongitude());
                // The inflated tag view, with name and avatar, is rendered to a bitmap that
                // becomes this member's marker icon.
                markerIcons[i] = BitmapDescriptorFactory.fromBitmap(ViewCapture.captureView(this, memberInfo.view));
                if (markerIcons[i] == null) {
                    continue;
                }
                overlayOptions = new MarkerOptions().position(currentLatLng)
                        .anchor(0.2f, 0.9f).icon(markerIcons[i]);
                if (overlayOptions != null) {
                    markers[i] = (Marker) baiduMap.addOverlay(overlayOptions);
                    Bundle data = new Bundle();
                    // Lets onMarkerClick recover the member from the tapped marker.
                    data.putSerializable("Mapbean", memberInfo);
                    markers[i].setExtraInfo(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示我的位置
     */
    private void showLocationMarker(LatLng currentLatLng) {
        // Any previous store marker is removed so repeated calls keep only one.
        if (locationMarker != null) {
            locationMarker.remove();
        }
        // A final copy is needed so the loading callback can use the position later.
        final LatLng position = currentLatLng;
        final View markerView = LayoutInflater.from(context).inflate(R.layout.maptag, null);
        TextView nameText = (TextView) markerView.findViewById(R.id.mapname);
        ImageView iconView = (ImageView) markerView.findViewById(R.id.mapicon);
        ImageView roleView = (ImageView) markerView.findViewById(R.id.maprole);
        roleView.setImageResource(R.drawable.map_store);
        nameText.setText(StorePrefs.getInstance().getStoreName());
        // The store marker is added only when the store label image finishes loading. On failure
        // or cancellation, no store marker appears at all.
        ImageLoader.getInstance().displayImage(StorePrefs.getInstance().getStoreLabel(),
                iconView, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The captured bitmap includes the loaded label image, because the loader
                        // has already set it on iconView inside markerView.
                        Bitmap viewBitmap = ViewCapture.captureView(context, markerView);
                        locationIcon = BitmapDescriptorFactory.fromBitmap(viewBitmap);
                        if (locationIcon != null) {
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(position)
                                    .anchor(0.2f, 0.9f).icon(locationIcon);
                            locationMarker = (Marker) baiduMap.addOverlay(markerOptions);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }
                });
    }

    /**
     * 显示附近店
     */
    private void showNearbyStores(MapMarkerInfo memberInfo) {
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(context, R.style.AppBaseTheme);
        nearbyMembers = new ArrayList<MapMarkerInfo>();
        // Builds a box ±0.002 degrees around the tapped member. For a member at 30.000, 120.000,
        // the box is latitude 29.998–30.002 and longitude 119.998–120.002, with strict bounds.
        double longitude_top = memberInfo.getLongitude() + 0.002;
        double longitude_bottom = memberInfo.getLongitude() - 0.002;
        double latitude_top = memberInfo.getLatitude() + 0.002;
        double latitude_bottom = memberInfo.getLatitude() - 0.002;
        // The tapped member is itself in members with the same coordinates, so it normally lands
        // in nearbyMembers.
        for (int i = 0; i < members.size(); i++) {
            MapMarkerInfo tagitem = members.get(i);
            if (tagitem.getLongitude() > longitude_bottom && tagitem.getLongitude() < longitude_top &&
                    tagitem.getLatitude() > latitude_bottom && tagitem.getLatitude() < latitude_top) {
                nearbyMembers.add(tagitem);
            }
        }
        // With at most 100 members and nobody else inside the box, the detail screen opens
        // directly. Above 100 members, the dialog is always shown, even for a single entry.
        if (nearbyMembers.size() <= 1 && members.size() <= 100) {
            Intent intent = new Intent(context, MemberDetailActivity.class);
            intent.putExtra("member_id", memberInfo.getMemberId());
            startActivity(intent);
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.nearstore_dialog, null);
        ListView listview = (ListView) dialogView.findViewById(R.id.tv_list);
        adapter = new NearStoreAdapter(context, nearbyMembers);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped row position, which indexes nearbyMembers because the adapter
                // was built from that list.
                int memberId = nearbyMembers.get(arg2).getMemberId();
                Intent intent = new Intent(context, MemberDetailActivity.class);
                intent.putExtra("member_id", memberId);
                startActivity(intent);
            }
        });
        new AlertDialog.Builder(dialogContext)
                .setView(dialogView).show();
        // Queued on the same executor, so it starts only after LoadMembersTask's background step.
        new LoadNamesTask().executeOnExecutor(executor);
    }

    /**
     * This counter belongs to this instance. It is reset just before the avatar loads
     * start. Each load adds one to it, and markers are drawn once it equals members.size().
     */
    private int loadedImageCount = 0;

    /**
     * 没有会员头像数据，用默认的生成地图数据
     */
    private void addMarkersWithDefaultIcon() {
        try {
            // One shared icon serves every marker. For example, 750 members use largeTagBitmap,
            // and 80 would use tagBitmap, though this path is only taken above 100.
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(members.size() > 500 ? largeTagBitmap : tagBitmap);
            MarkerOptions overlayOptions = null;
            // At most 1000 markers are drawn. With 1500 members, entries 1000–1499 stay null in
            // markers and cannot be tapped.
            for (int i = 0; i < members.size() && i < 1000; i++) {
                MapMarkerInfo memberInfo = (MapMarkerInfo) members.get(i);
                currentLatLng = new LatLng(memberInfo.getLatitude(), memberInfo.getLongitude());
                if (markerIcon == null) {
                    continue;
                }
                overlayOptions = new MarkerOptions().position(currentLatLng)
                        .anchor(0.5f, 1).icon(markerIcon);
                if (overlayOptions != null) {
                    markers[i] = (Marker) baiduMap.addOverlay(overlayOptions);
                    Bundle data = new Bundle();
                    data.putSerializable("Mapbean", memberInfo);
                    markers[i].setExtraInfo(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载会员数据任务
     */
    public class LoadMembersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the executor thread; onPostExecute then runs on the UI thread after
            // loadMembers has filled members.
            loadMembers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The store marker uses the coordinates saved in AppSettings, not the live fix from
            // the location client.
            currentLatLng = new LatLng(AppSettings.getInstance().latitude, AppSettings.getInstance().longitude);
            showLocationMarker(currentLatLng);
            // Above 100 members, avatars are skipped in favour of the shared tag icon; otherwise
            // each member gets its own inflated tag view.
            if (members.size() > 100) {
                addMarkersWithDefaultIcon();
            } else {
                loadedImageCount = 0;
                // Each member's view is built first and its avatar then loaded asynchronously.
                // With no members, the loop does not run and no markers are added.
                for (int i = 0; i < members.size(); i++) {
                    final MapMarkerInfo memberInfo = (MapMarkerInfo) members.get(i);
                    memberInfo.view = LayoutInflater.from(context).inflate(R.layout.maptag, null);
                    memberInfo.nameView = (TextView) memberInfo.view.findViewById(R.id.mapname);
                    memberInfo.iconView = (ImageView) memberInfo.view.findViewById(R.id.mapicon);
                    memberInfo.nameView.setText(memberInfo.getName());
                    //加载头像
                    ImageLoader.getInstance().displayImage(memberInfo.getIconUrl(),
                            memberInfo.iconView, displayOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    // Cancel, complete and fail each count once toward
                                    // members.size(). Whichever callback makes the count equal to
                                    // that size triggers addMemberMarkers. For example, 3 members
                                    // give counts 1, 2 and 3, and the third draws all markers.
                                    loadedImageCount++;
                                    if (loadedImageCount == members.size()) {
                                        addMemberMarkers();
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    loadedImageCount++;
                                    if (loadedImageCount == members.size()) {
                                        addMemberMarkers();
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    loadedImageCount++;
                                    if (loadedImageCount == members.size()) {
                                        addMemberMarkers();
                                    }
                                    super.onLoadingFailed(imageUri, view, failReason);
                                }
                            });
                }
            }
            super.onPostExecute(result);
        }
    }

    public class LoadNamesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Fills in a formatted name for entries that have none. After each change, it signals
            // the handler so the dialog list redraws on the UI thread.
            for (int i = 0; i < nearbyMembers.size(); i++) {
                if (TextUtils.isEmpty(nearbyMembers.get(i).getName())) {
                    nearbyMembers.get(i).setName(NameFormatter.format(nearbyMembers.get(i).getMemberId()));
                    handler.sendEmptyMessage(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can safely
     * refresh the adapter that showNearbyStores set up.
     */
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };
}
