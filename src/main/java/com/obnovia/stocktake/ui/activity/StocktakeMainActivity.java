/*
 * A home screen for stock work that opens the other work screens and routes codes from several
 * sources to the right detail screen. Server data comes in through ErpApi objects that post to
 * mHandler: code 0 fills the two count labels, code 1 refills the public static selection lists,
 * and code 2 stores three control flags in StorePrefs. Barcodes arrive from the camera screen
 * through onActivityResult and from scanner broadcasts through two receivers; the shared
 * scanEnabled flag decides whether broadcasts are handled, and it is turned on in onResume and
 * resetSearch and off in onPause and while the search box is open. A third receiver reacts to
 * update-check broadcasts, and a fourth installs the APK once DownloadManager finishes. onCreate
 * registers all four receivers, and onDestroy unregisters them and drops pending handler messages.
 */
package com.obnovia.stocktake.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.net.ErpApi;
import app.net.StoreHttpInterface;
import app.broadcast.StorePrefs;
import lib.common.app.report.ApiRequest;
import lib.common.app.report.ApiRequestSender;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;
import app.util.NetworkUtil;
import app.util.StringUtils2;
import lib.printer.image.ModelCompat;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.NoticeFacade;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.manager.SoundPlayer;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.view.PermissionDeniedDialog;
import com.obnovia.stocktake.ui.view.PermissionRationaleDialog;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tiles registered with this as their listener are dispatched in onClick, and the swipe container
 * calls onRefresh to reload all three server requests at once.
 */
public class StocktakeMainActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * These lists are public static so other classes can read them without a reference to this
     * activity; handler case 1 clears and refills them, and they keep their contents across
     * instances of this screen.
     */
    public static List<TreeNode> depotList = new ArrayList<>();
    /**
     * The index fields are only initialised here; nothing in this class changes them, so they hold
     * whatever position other code stores.
     */
    public static int depotIndex = 0;

    /**
     * Handler case 1 always puts a placeholder node with an empty id first, so position 0 is that
     * node and server suppliers start at position 1.
     */
    public static List<TreeNode> supplierList = new ArrayList<>();
    public static int supplierIndex = 0;

    public static List<TreeNode> depotOrderInList = new ArrayList<>();
    public static int depotOrderInIndex = 0;

    public static List<TreeNode> depotOrderOutList = new ArrayList<>();
    public static int depotOrderOutIndex = 0;

    public static List<TreeNode> depotPickupList = new ArrayList<>();
    public static int depotPickupIndex = 0;

    public static List<TreeNode> deliveryTypeList = new ArrayList<>();
    /**
     * Unlike the other indexes this starts at 1; deliveryTypeList gets no leading placeholder, so
     * 1 points at the second entry the server returns.
     */
    public static int deliveryTypeIndex = 1;

    /**
     * A two-level list: each top node holds a leading child with an empty id, followed by the
     * children from the server's "child" array.
     */
    public static List<TreeNode> depotTreeList = new ArrayList<>();

    public static List<TreeNode> diyPriceList = new ArrayList<>();

    /**
     * Checked and reset in onResume, where a true value clears stored settings and the token and
     * closes this screen before anything else runs.
     */
    public static boolean needLogout = false;

    private RelativeLayout new_inventory_bt;
    private RelativeLayout join_inventory_bt;
    private TextView daichuku_tv;
    private TextView dairuku_tv;
    private RelativeLayout dairuku_rl;
    private RelativeLayout daichuku_rl;
    private RelativeLayout qitaruku_bt;
    private RelativeLayout qitachuku_bt;
    private RelativeLayout xinzengcaigou_bt;
    private RelativeLayout caigouliebiao_bt;
    private RelativeLayout print_tags_bt;
    private RelativeLayout chaxunfangweima_bt;
    private RelativeLayout chanpinbaozhuang_bt;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Stops onRefresh from sending a second set of requests while one is in flight; it is cleared
     * when handler case 0 runs or when no network is available.
     */
    private boolean refreshing;
    private DownloadManager downloadManager;
    private RelativeLayout search_bg_rl;
    private EditText search_et;

    /**
     * The what values match the number passed as the third ErpApi argument in onCreate, onRefresh
     * and onResume: 0 for getIndexData, 1 for getSelectData and 2 for getGlobalData.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies can arrive after the user has left the screen; touching views or showing
            // toasts then is skipped.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Only this case stops the spinner, so a refresh ends when the index counts
                    // return, whether or not cases 1 and 2 have arrived yet.
                    refreshing = false;
                    swipeRefresh.setRefreshing(refreshing);

                    if (daichuku_tv == null) {
                        break;
                    }

                    Bundle bundle = msg.getData();
                    // Every case reads a Serializable HttpResult under the key "result"; a message
                    // without it would give null here and throw on isSuccess.
                    HttpResult result = (HttpResult) bundle.getSerializable("result");
                    if (result.isSuccess()) {

                        JSONObject object = result.getJson();

                        try {
                            // A reply without a "datas" object throws here and is caught below, so
                            // both labels keep their previous text.
                            JSONObject datas = object.getJSONObject("datas");

                            // isNull is true for both a missing key and a JSON null, so either
                            // case leaves that label unchanged.
                            if (!datas.isNull("wait_out_num")) {
                                daichuku_tv.setText(datas.getString("wait_out_num"));
                            }
                            if (!datas.isNull("wait_in_num")) {
                                dairuku_tv.setText(datas.getString("wait_in_num"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On failure the server's message is shown and the labels are not touched.
                        Toast.makeText(StocktakeMainActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 1:
                    Bundle bundle1 = msg.getData();
                    HttpResult result1 = (HttpResult) bundle1.getSerializable("result");
                    if (result1.isSuccess()) {
                        JSONObject object = result1.getJson();

                        try {
                            JSONObject datas = object.getJSONObject("datas");

                            // Each list has its own try block, so one malformed list does not stop
                            // the rest. Because clear runs before parsing, a failure partway
                            // through leaves a partial list: if the third depot lacks "name",
                            // depotList holds only the first two.
                            if (!datas.isNull("depot")) {
                                try {
                                    depotList.clear();
                                    JSONArray array = datas.getJSONArray("depot");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        depotList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }

                                } catch (Exception e) {

                                }
                            }

                            if (!datas.isNull("supplier")) {
                                try {
                                    supplierList.clear();
                                    supplierList.add(new TreeNode("", "空"));
                                    JSONArray array = datas.getJSONArray("supplier");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);

                                        // Only suppliers whose is_purchase equals "1" are kept.
                                        // For three suppliers with is_purchase "1", "0" and
                                        // missing, the list ends as the placeholder plus the first
                                        // supplier, size 2.
                                        if (!object1.isNull("is_purchase") && object1.getString("is_purchase").equalsIgnoreCase("1")) {

                                            TreeNode node = new TreeNode(object1.getString("id"),
                                                    object1.getString("name"));

                                            // Both optional fields are set only when present;
                                            // otherwise the node keeps whatever defaults TreeNode
                                            // gives them.
                                            if (!object1.isNull("supplier_type")) {
                                                node.supplierType = object1.getInt("supplier_type");
                                            }
                                            if (!object1.isNull("supplier_sn")) {
                                                node.supplierSn = object1.getString("supplier_sn");
                                            }
                                            supplierList.add(node);
                                        }
                                    }

                                } catch (Exception e) {

                                }
                            }


                            // Same clear-then-fill pattern as the depot list: id and name from
                            // each array element, with no placeholder added.
                            if (!datas.isNull("depot_order_in")) {
                                try {
                                    depotOrderInList.clear();
                                    JSONArray array = datas.getJSONArray("depot_order_in");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        depotOrderInList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }
                                } catch (Exception e) {

                                }
                            }
                            if (!datas.isNull("depot_order_out")) {
                                try {
                                    depotOrderOutList.clear();
                                    JSONArray array = datas.getJSONArray("depot_order_out");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        depotOrderOutList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }
                                } catch (Exception e) {

                                }
                            }
                            if (!datas.isNull("depot_pickup")) {
                                try {
                                    depotPickupList.clear();
                                    JSONArray array = datas.getJSONArray("depot_pickup");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        depotPickupList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }
                                } catch (Exception e) {

                                }
                            }

                            // No leading entry is added, which is why deliveryTypeIndex starting
                            // at 1 selects the second server entry.
                            if (!datas.isNull("process_order_delivery_type")) {
                                try {
                                    deliveryTypeList.clear();
                                    JSONArray array = datas.getJSONArray("process_order_delivery_type");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        deliveryTypeList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }
                                } catch (Exception e) {

                                }
                            }
                            if (!datas.isNull("diy_price_list")) {
                                try {
                                    diyPriceList.clear();
                                    JSONArray array = datas.getJSONArray("diy_price_list");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        diyPriceList.add(new TreeNode(object1.getString("id"),
                                                object1.getString("name")));
                                    }
                                } catch (Exception e) {

                                }
                            }

                            // The top-level all entry is added only when StorePrefs reports a
                            // pickup id of 0. With id 0 and two depots having three and zero
                            // children, depotTreeList has 3 nodes, and the two depots have 4 and 1
                            // children.
                            if (!datas.isNull("depot_tree")) {
                                try {
                                    depotTreeList.clear();
                                    if (StorePrefs.getInstance().getPickupId() == 0) {
                                        depotTreeList.add(new TreeNode("", "全部"));
                                    }

                                    JSONArray array = datas.getJSONArray("depot_tree");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object1 = array.getJSONObject(i);
                                        TreeNode node = new TreeNode(object1.getString("id"),
                                                object1.getString("name"));

                                        // Each depot's own list starts with a child that has an
                                        // empty id, so a child list is never empty even when
                                        // "child" is missing or null.
                                        node.getChildren().add(new TreeNode("", "全部"));

                                        if (!object1.isNull("child")) {
                                            JSONArray array1 = object1.getJSONArray("child");
                                            for (int j = 0; j < array1.length(); j++) {
                                                node.getChildren().add(new TreeNode(array1.getJSONObject(j).getString("id"),
                                                        array1.getJSONObject(j).getString("name")));
                                            }
                                        }

                                        depotTreeList.add(node);
                                    }
                                } catch (Exception e) {

                                }
                            }

                        } catch (Exception e) {
                            // Reached when "datas" is missing or not an object; in that case none
                            // of the lists are changed.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(StocktakeMainActivity.this, result1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    Bundle bundle2 = msg.getData();
                    HttpResult result2 = (HttpResult) bundle2.getSerializable("result");
                    if (result2.isSuccess()) {
                        JSONObject object = result2.getJson();

                        try {
                            JSONObject datas = object.getJSONObject("datas");

                            // store_config is required; if it is missing, getJSONObject throws
                            // before any flag is written, so all three keep their stored values.
                            JSONObject store_config = datas.getJSONObject("store_config");

                            // When a key is absent or null a default is written: "0" for the first
                            // two flags and "1" for modify_out_num_ctrl.
                            if (!store_config.isNull("only_scan_out_ctrl")) {
                                StorePrefs.getInstance().setOnlyScanOutCtrl(store_config.getString("only_scan_out_ctrl"));
                            } else {
                                StorePrefs.getInstance().setOnlyScanOutCtrl("0");
                            }

                            if (!store_config.isNull("repeat_goods_ctrl")) {
                                StorePrefs.getInstance().setRepeatGoodsCtrl(store_config.getString("repeat_goods_ctrl"));
                            } else {
                                StorePrefs.getInstance().setRepeatGoodsCtrl("0");
                            }

                            if (!store_config.isNull("modify_out_num_ctrl")) {
                                StorePrefs.getInstance().setModifyOutNumCtrl(store_config.getString("modify_out_num_ctrl"));
                            } else {
                                StorePrefs.getInstance().setModifyOutNumCtrl("1");
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(StocktakeMainActivity.this, result2.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    /**
     * Read from the "from" extra, defaulting to 0; a value above 0 makes initViews show the logout
     * button instead of the back button.
     */
    private int fromFlag;
    /**
     * request, apkUrl and apkName are set by the update dialog's confirm button; the
     * download-complete receiver later reads apkName to find the file.
     */
    private DownloadManager.Request request;
    private String apkUrl;
    private String apkName;


    public StocktakeMainActivity() {
        Intent mIntent = new Intent("ismart.intent.scandown");
    }

    /**
     * setContentView must come before initViews, which looks up every view, and fromFlag must be
     * read before initViews because initViews uses it to pick the back or logout button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fromFlag = getIntent().getIntExtra("from", 0);

        initViews();

        initExtra();

        // ModelCompat is set up only on devices whose Build.MODEL matches this string, ignoring
        // case.
        String model = Build.MODEL;
        if (model.equalsIgnoreCase("5501L")) {
            ModelCompat.init(this);
        }
        Log.e("honglongji ", model);

        // 音频初始化
        SoundPlayer.getInstance().init(this);

        //获取下载服务
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        //注册广播，用于监听系统的下载完成的事件
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        // Exported because ACTION_DOWNLOAD_COMPLETE is sent by the system download service, not by
        // this app.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        // Both update actions reach the same receiver; the second one also shows a toast when no
        // update is available.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2");
        // Not exported, so only broadcasts from this app's own package are delivered to this
        // receiver.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // 检查版本更新
        Thread updateThread = new Thread() {
            @Override
            public void run() {

                StoreHttpInterface httpInterface = new StoreHttpInterface(StocktakeMainActivity.this,
                        null, 1);
                httpInterface.checkStocktakeUpdate(0);
            }
        };
        updateThread.start();

        // Select and global data are fetched once here and again on each pull-to-refresh; the
        // index counts are fetched in onResume, which runs after onCreate.
        ErpApi erpApi = new ErpApi(this, mHandler, 1);
        erpApi.getSelectData();

        ErpApi erpApi2 = new ErpApi(this, mHandler, 2);
        erpApi2.getGlobalData();

        // One ScanResultReceiver instance is registered under two filters, one for each scanner
        // action; a single unregisterReceiver call in onDestroy removes both registrations.
        // scanReceiver is a separate receiver that reads a different extra.
        scanResultReceiver = new ScanResultReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.qs.scancode");
        registerReceiver(scanResultReceiver, intentFilter2, Context.RECEIVER_EXPORTED);
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.scancode.resault");
        registerReceiver(scanResultReceiver, intentFilter3, Context.RECEIVER_EXPORTED);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);

        // 刷新商品分类
        NoticeFacade noticeFacade = new NoticeFacade(this);
        noticeFacade.requestAllClasses();

        // Runtime permission requests exist from API 23; on older versions permissions are granted
        // at install time, so the cleanup runs straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            // 申请权限。
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .rationale(new PermissionRationaleDialog())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Old files in these three folders are deleted only after the storage
                            // permissions are granted.
                            AndroidUtil.deleteExpiredFiles("/sdcard/Download");
                            AndroidUtil.deleteExpiredFiles("/sdcard/日志");
                            AndroidUtil.deleteExpiredFiles("/sdcard/xlog");
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Check whether these permissions were permanently denied.
                            if (AndPermission.hasAlwaysDeniedPermission(StocktakeMainActivity.this, permissions)) {
                                new PermissionDeniedDialog(StocktakeMainActivity.this)
                                        .showDeniedDialog(permissions);
                            }
                        }
                    }).start();
        } else {
            AndroidUtil.deleteExpiredFiles("/sdcard/Download");
            AndroidUtil.deleteExpiredFiles("/sdcard/日志");
            AndroidUtil.deleteExpiredFiles("/sdcard/xlog");
        }

        // The sender is built only after ApiRequest reports completion, with the same app key,
        // token and device id; any exception from building it is ignored.
        new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public void onComplete() {
                try {
                    new ApiRequestSender(new ApiRequestSender.ApiSendCallback() {

                    }, "xunxinbiz_qqcg_android", AppSettings.getInstance().getToken(), DeviceUtils.getDeviceId(StocktakeMainActivity.this));
                } catch (Exception e) {

                }

            }
        }, "xunxinbiz_qqcg_android", AppSettings.getInstance().getToken(), DeviceUtils.getDeviceId(this));
    }

    private void initExtra() {

    }

    /**
     * Every view looked up here must exist in activity_main, because each result is used right
     * away and a missing id would throw a NullPointerException.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(IdResources.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // The four colour resources are used in turn for the refresh spinner.
        swipeRefresh.setColorScheme(ResourceIds.color_green, ResourceIds.red,
                ResourceIds.green, ResourceIds.blue);
        swipeRefresh.setRefreshing(false);

        new_inventory_bt = (RelativeLayout) findViewById(IdResources.new_inventory_bt);
        new_inventory_bt.setOnClickListener(this);

        join_inventory_bt = (RelativeLayout) findViewById(IdResources.join_inventory_bt);
        join_inventory_bt.setOnClickListener(this);

        caigouliebiao_bt = (RelativeLayout) findViewById(IdResources.caigouliebiao_bt);
        caigouliebiao_bt.setOnClickListener(this);

        chaxunfangweima_bt = (RelativeLayout) findViewById(IdResources.chaxunfangweima_bt);
        chaxunfangweima_bt.setOnClickListener(this);

        chanpinbaozhuang_bt = (RelativeLayout) findViewById(IdResources.chanpinbaozhuang_bt);
        chanpinbaozhuang_bt.setOnClickListener(this);


        daichuku_tv = (TextView) findViewById(IdResources.daichuku_tv);
        dairuku_tv = (TextView) findViewById(IdResources.dairuku_tv);

        qitachuku_bt = (RelativeLayout) findViewById(IdResources.qitachuku_bt);
        qitachuku_bt.setOnClickListener(this);

        qitaruku_bt = (RelativeLayout) findViewById(IdResources.qitaruku_bt);
        qitaruku_bt.setOnClickListener(this);

        xinzengcaigou_bt = (RelativeLayout) findViewById(IdResources.xinzengcaigou_bt);
        xinzengcaigou_bt.setOnClickListener(this);

        ((RelativeLayout) findViewById(IdResources.caigoutuihuo_bt)).setOnClickListener(this);

        print_tags_bt = (RelativeLayout) findViewById(IdResources.dayinjiaqian_bt);
        print_tags_bt.setOnClickListener(this);

        // This tile and the scan_rl tile both open the camera with request code 1, whose result
        // onActivityResult routes.
        findViewById(IdResources.saomagaijia_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StocktakeMainActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        findViewById(IdResources.diao_bo_xz_bt).setOnClickListener(this);
        findViewById(IdResources.diao_bo_lishi_bt).setOnClickListener(this);

        findViewById(IdResources.scan_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StocktakeMainActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        search_bg_rl = (RelativeLayout) findViewById(IdResources.search_bg_rl);
        search_bg_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearch();
            }
        });

        search_et = (EditText) findViewById(IdResources.search_et);
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // An empty query returns true to use up the search action so the box stays open;
                // any other action returns false and is left to the default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (TextUtils.isEmpty(search_et.getText().toString())) {
                        Toast.makeText(StocktakeMainActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // The keyword screen is started before resetSearch clears the box, so the
                    // query text is read first.
                    ScanGoodsDetailActivity.startWithKeyword(StocktakeMainActivity.this, search_et.getText().toString());
                    resetSearch();
                    handled = true;
                }

                return handled;
            }
        });

        ((RelativeLayout) findViewById(IdResources.search_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scanner broadcasts are ignored while the search box is open, so a scan cannot
                // start another screen mid-typing; resetSearch turns them back on.
                scanEnabled = false;
                search_bg_rl.setVisibility(View.VISIBLE);
                search_et.requestFocus();
                // The keyboard is shown 200 ms later, after requestFocus has taken effect; the
                // timer cancels itself after that single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) search_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(search_et, 0);
                        timer.cancel();
                    }
                }, 200);
            }
        });

        // Same empty check and launch as the keyboard search action, for users who tap the search
        // label instead.
        findViewById(IdResources.search_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(search_et.getText().toString())) {
                    Toast.makeText(StocktakeMainActivity.this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                ScanGoodsDetailActivity.startWithKeyword(StocktakeMainActivity.this, search_et.getText().toString());
                resetSearch();
            }
        });

        RelativeLayout login_out_bt = (RelativeLayout) findViewById(IdResources.login_out_bt);
        RelativeLayout back_bt = (RelativeLayout) findViewById(IdResources.back_bt);

        if (fromFlag > 0) {
            back_bt.setVisibility(View.GONE);
            login_out_bt.setVisibility(View.VISIBLE);

            // Logout goes through a confirm popup, and only its action callback clears data.
            login_out_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new EditConfirmPopup(StocktakeMainActivity.this,
                            "是否确定退出账号?",
                            "", new ActionCallback() {
                        @Override
                        public void onAction() {
                            // Stored settings and the token are both cleared before finishing, the
                            // same steps onResume takes when needLogout is set.
                            StorePrefs.getInstance().getPreferences().edit().clear().apply();
                            AppSettings.getInstance().clearToken();
                            StocktakeMainActivity.this.finish();
                        }
                    });
                }
            });
        } else {
            back_bt.setVisibility(View.VISIBLE);
            back_bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StocktakeMainActivity.this.finish();
                }
            });
            login_out_bt.setVisibility(View.GONE);
        }

        daichuku_rl = (RelativeLayout) findViewById(IdResources.daichuku_rl);
        daichuku_rl.setOnClickListener(this);

        dairuku_rl = (RelativeLayout) findViewById(IdResources.dairuku_rl);
        dairuku_rl.setOnClickListener(this);
    }

    /**
     * 二维码解析回调函数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String result = data.getStringExtra("result");

                if (result.contains("c=AntiFake") && result.contains("&code=")) {
                    Map<String, String> params = StringUtils2.parseQuery(result);
                    QueryAntiFakeCodeActivity.start(this, params.get("code"));
                } else if (result.startsWith("0-")) {
                    WaitDetailActivity.start(this, result.substring(2), 0, "scan", "");
                } else if (result.contains("a=goods_detail") && result.contains("&id=")) {
                    Map<String, String> params = StringUtils2.parseQuery(result);
                    ScanGoodsDetailActivity.startWithCode(this, params.get("id"));
                } else {
                    ScanGoodsDetailActivity.startWithCode(this, result);
                }
            }
        }
    }

    /**
     * Dispatches by view id for every tile registered with this; ids are compared with if-else
     * because IdResources values are not used as switch constants.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == IdResources.qitachuku_bt) {
            NewStockOutActivity.start(this);
        } else if (v.getId() == IdResources.qitaruku_bt) {
            NewStockInActivity.start(this);
        } else if (v.getId() == IdResources.join_inventory_bt) {
            JoinInventoryActivity.start(this);
        } else if (v.getId() == IdResources.new_inventory_bt) {
            NewInventoryActivity.start(this);
        } else if (v.getId() == IdResources.diao_bo_lishi_bt) {
            DiaoBoLSActivity.start(this);
        } else if (v.getId() == IdResources.diao_bo_xz_bt) {
            DiaoBoXZActivity.launch(this);
        } else if (v.getId() == IdResources.login_out_bt) {
            SettingActivity.launch(this);
        } else if (v.getId() == IdResources.daichuku_rl) {
            WaitOutStockActivity.start(this);
        } else if (v.getId() == IdResources.dairuku_rl) {
            WaitToStockActivity.start(this);
        } else if (v.getId() == IdResources.dayinjiaqian_bt) {
            PrintPriceTagsActivity.launch(this);
        } else if (v.getId() == IdResources.xinzengcaigou_bt) {
            AddDepotActivity.start(this);
        } else if (v.getId() == IdResources.caigoutuihuo_bt) {
            ReturnDepotActivity.start(this);
        } else if (v.getId() == IdResources.caigouliebiao_bt) {
            DepotListActivity.start(this);
        } else if (v.getId() == IdResources.chaxunfangweima_bt) {
            // Opens the camera with startActivity rather than for a result, so its scan never
            // reaches onActivityResult; the "type" extra is passed to CaptureActivity.
            Intent intent = new Intent();
            intent.setClass(this, CaptureActivity.class);
            intent.putExtra("type", "QueryAntiFakeCodeActivity");
            startActivity(intent);
        } else if (v.getId() == IdResources.chanpinbaozhuang_bt) {
            SelectGoodsNewActivity.startDefault(this);
        }
    }

    /**
     * All four receivers registered in onCreate are removed. Pending handler messages are dropped
     * and mHandler set to null so that queued replies do not run after this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(receiver);
        unregisterReceiver(scanResultReceiver);
        unregisterReceiver(scanReceiver);
        Handler handler = mHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanner broadcasts that arrive while another screen is in front are ignored until
        // onResume turns scanning back on.
        scanEnabled = false;
    }

    /**
     * Does nothing if a refresh is already running. Without a network, it only stops the spinner,
     * since no reply will come to clear it.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtil.checkNetworkAvailable(this)) {
            if (!refreshing) {

                refreshing = true;
                ErpApi erpApi = new ErpApi(this, mHandler, 0);
                erpApi.getIndexData();

                ErpApi erpApi1 = new ErpApi(this, mHandler, 1);
                erpApi1.getSelectData();

                ErpApi erpApi2 = new ErpApi(this, mHandler, 2);
                erpApi2.getGlobalData();
            }

        } else {
            refreshing = false;
            swipeRefresh.setRefreshing(refreshing);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logout is handled before scanning is turned on, and the return skips the index request
        // because the screen is closing.
        if (needLogout) {
            needLogout = false;

            StorePrefs.getInstance().getPreferences().edit().clear().apply();
            AppSettings.getInstance().clearToken();
            StocktakeMainActivity.this.finish();
            return;
        }

        scanEnabled = true;

        // Runs on each resume, so the counts are reloaded when the user comes back from any work
        // screen.
        ErpApi erpApi = new ErpApi(this, mHandler, 0);
        erpApi.getIndexData();
    }


    /**
     * Reacts to every completed download, since it does not compare download ids; the installer
     * opens only when a file named apkName exists in the external Download folder.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //判断 intent 的 action 是否是下载完成的广播
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/" + apkName);
                if (file.exists()) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri;
                    // From API 24 a file URI cannot be shared with another app, so a content URI
                    // from the FileProvider authority is used with a read grant; older versions
                    // use a file URI directly.
                    if (Build.VERSION.SDK_INT >= 24) {
                        fileUri = FileProvider.getUriForFile(StocktakeMainActivity.this, "com.obnovia.xunxin.biz.qqcg.fileprovider", file); // 通过FileProvider创建一个content类型的Uri
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        fileUri = Uri.fromFile(file);
                    }

                    intent2.setDataAndType(fileUri, "application/vnd.android.package-archive");

                    startActivity(intent2);
                }
            }
        }
    }

    private DownloadCompleteReceiver downloadCompleteReceiver;

    // 使用广播注册监听Start
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (null != action) {
                if (action.equalsIgnoreCase("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2")
                        || action.equalsIgnoreCase("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin")) {
                    try {
                        JSONObject obj = new JSONObject(intent.getStringExtra("response"));

                        String update = obj.getString("update");
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        String nowVersion = packageInfo.versionName;

                        if (update.equals("0")) {

                            if (action.equalsIgnoreCase("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2")) {
                                Toast.makeText(StocktakeMainActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            String features = obj.getString("features");
                            apkUrl = obj.getString("url");
                            // The dialog is created with the tag "MainActivity"; both buttons call
                            // removeTag, and the confirm button does so only after the download is
                            // queued.
                            final ConfirmDialog dialog = new ConfirmDialog(StocktakeMainActivity.this, "MainActivity", 1);
                            dialog.setTitle("发现新版本" + obj.getString("version") + ",是否更新? ");
                            dialog.setMessage(TextUtils.isEmpty(features) ? "" : "描述:" + features);
                            //获取权限
                            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

                                @Override
                                public void onClick() {
                                    dialog.dismiss();
                                    // Downloading is allowed only with storage write permission;
                                    // otherwise a toast asks for it and the dialog has already
                                    // been dismissed.
                                    if (ContextCompat.checkSelfPermission(StocktakeMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // 创建下载任务
                                        request = new DownloadManager.Request(Uri.parse(apkUrl));
                                        // The file name is the text after the last slash: a URL
                                        // ending in /files/stock.apk gives stock.apk. An old file
                                        // of that name is deleted first so that the new download
                                        // can use the same name.
                                        apkName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length());
                                        System.out.println("mApkName:" + apkName);
                                        //判断是否存在文件，如果存在则删除
                                        if (Environment.getExternalStoragePublicDirectory("Download/" + apkName).exists()) {
                                            Environment.getExternalStoragePublicDirectory("Download/" + apkName).delete();
                                        }

                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
                                        //加入下载队列
                                        downloadManager.enqueue(request);
                                        ConfirmDialog.removeTag("MainActivity");
                                    } else {
                                        Toast.makeText(StocktakeMainActivity.this, "请开启文件读取权限", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, "确定");
                            dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

                                @Override
                                public void onClick() {
                                    dialog.dismiss();
                                    ConfirmDialog.removeTag("MainActivity");
                                }
                            }, "取消");
                            dialog.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    // 使用广播注册监听 End

    private ScanResultReceiver scanResultReceiver;

    /**
     * Both extras are tried, "data" first and then "code". The text is cut at the first brace,
     * then at the first line break: "690123\r\n" becomes "690123" and "ABC{x}" becomes "ABC".
     * Codes starting with AX, BX, CX or PX, and any code no earlier branch matches, go to the
     * anti-fake query screen, so goods detail is reached only through an a=goods_detail link.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanEnabled) {
                return;
            }

            // Scans repeated too quickly, as judged by DeviceUtils, are dropped so that one
            // trigger does not open two screens.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }

            // 把Statue消息去掉
            String scanResult_1 = intent.getStringExtra("data");
            if (TextUtils.isEmpty(scanResult_1)) {
                scanResult_1 = intent.getStringExtra("code");
            }

            // An empty scan shows a toast here, while scanReceiver returns silently on a null
            // value.
            if (TextUtils.isEmpty(scanResult_1)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }

            if (scanResult_1.contains("{")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("{"));
            }
            if (scanResult_1.contains("\r\n")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\r\n"));
            }
            if (scanResult_1.contains("\r")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\r"));
            }
            if (scanResult_1.contains("\n")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\n"));
            }

            if (scanResult_1.contains("c=AntiFake") && scanResult_1.contains("&code=")) {
                Map<String, String> params = StringUtils2.parseQuery(scanResult_1);
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this,
                        params.get("code"));
            } else if (scanResult_1.startsWith("AX") || scanResult_1.startsWith("BX") || scanResult_1.startsWith("CX") || scanResult_1.startsWith("PX")) {
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this, scanResult_1);
            } else if (scanResult_1.startsWith("0-")) {
                WaitDetailActivity.start(StocktakeMainActivity.this, scanResult_1.substring(2), 0, "scan", "");
            } else if (scanResult_1.contains("a=goods_detail") && scanResult_1.contains("&id=")) {
                Map<String, String> params = StringUtils2.parseQuery(scanResult_1);
                ScanGoodsDetailActivity.startWithCode(StocktakeMainActivity.this, params.get("id"));
            } else {
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this, scanResult_1);
            }
        }

    }

    /**
     * Starts false, so broadcasts are ignored until the first onResume; it gates both scanner
     * receivers.
     */
    private boolean scanEnabled = false;

    /**
     * Reads "barcode_string" from the decode action, then trims and routes the text with the same
     * steps and order as ScanResultReceiver.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!scanEnabled) {
                return;
            }

            if (DeviceUtils.isRapidRepeat()) {
                return;
            }

            // 把Statue消息去掉
            String scanResult_1 = intent.getStringExtra("barcode_string");
            if (scanResult_1 == null) {
                return;
            }

            if (scanResult_1.contains("{")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("{"));
            }

            if (scanResult_1.contains("\r\n")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\r\n"));
            }
            if (scanResult_1.contains("\r")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\r"));
            }
            if (scanResult_1.contains("\n")) {
                scanResult_1 = scanResult_1.substring(0, scanResult_1.indexOf("\n"));
            }

            // 如果是防伪码，则调转到防伪码查询界面
            if (scanResult_1.contains("c=AntiFake") && scanResult_1.contains("&code=")) {
                Map<String, String> params = StringUtils2.parseQuery(scanResult_1);
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this,
                        params.get("code"));
            } else if (scanResult_1.startsWith("AX") || scanResult_1.startsWith("BX") ||
                    scanResult_1.startsWith("CX") || scanResult_1.startsWith("PX")) {
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this, scanResult_1);
            } else if (scanResult_1.startsWith("0-")) {
                // 等待收货记录单号
                WaitDetailActivity.start(StocktakeMainActivity.this, scanResult_1.substring(2), 0, "scan", "");
            } else if (scanResult_1.contains("a=goods_detail") && scanResult_1.contains("&id=")) {
                Map<String, String> params = StringUtils2.parseQuery(scanResult_1);
                ScanGoodsDetailActivity.startWithCode(StocktakeMainActivity.this, params.get("id"));
            } else {
                QueryAntiFakeCodeActivity.start(StocktakeMainActivity.this, scanResult_1);
            }
        }
    };

    /**
     * Reverses the search tile's steps: turns scanning back on, hides the overlay, clears the text
     * and closes the keyboard; the null check covers a missing input service.
     */
    private void resetSearch() {
        scanEnabled = true;
        search_bg_rl.setVisibility(View.GONE);
        search_et.setText("");
        InputMethodManager inputManager = (InputMethodManager) search_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(search_et.getWindowToken(), 0);
        }
    }

}
