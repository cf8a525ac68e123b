/*
 * Shows one stock transfer order for viewing. onCreate reads the order id from the launching
 * intent, registers the scan receivers and asks ErpApi to load the order. The reply comes back on
 * the handler as what 0 and fills the header text views and selectedGoods, which refreshGoodsList
 * draws as rows. The void button sends a second request whose reply arrives as what 1, and the
 * copy-add button hands selectedGoods to DiaoBoXZActivity. The resumed flag is set in onResume and
 * cleared in onPause, and it gates both receivers; each trims the scanned text and passes it to
 * handleBarcode.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.result.HttpResult;
import app.net.ErpApi;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.EditStockPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调拨详情（只看详情）
 */
public class DiaoBoDetailActivity extends BaseActivity implements View.OnClickListener {

    /** 返回按钮 */
    private RelativeLayout backButton;
    /** 商品列表 */
    private LinearLayout goodsListLayout;

    /** 调入仓库 */
    private TextView fromDepotText;
    /** 调出仓库 */
    private TextView toDepotText;
    /** 入库日期 */
    private TextView dateText;
    /** 经手人 */
    private TextView handlerText;
    /** 制单人 */
    private TextView originatorText;
    /** 制单时间 */
    private TextView createTimeText;

    /** 已选择数量 */
    private TextView selectedCountText;
    /** 编号 */
    private TextView orderIdText;
    /** 备注 */
    private TextView remarkText;

    /** 补充新增 */
    private RelativeLayout addButton;

    /** 日期的秒数 */
    private int dateTime;
    /** 编号（根据编号加载详情） */
    private String orderId;

    /** 当前界面是否处于使用状态 */
    private boolean resumed;
    /**
     * 扫描结果广播
     */
    private BroadcastReceiver decodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scans are ignored while this screen is paused, so a broadcast that arrives while
            // another activity is in front never reaches handleBarcode here.
            if (!resumed) {
                return;
            }
            // Broadcasts that DeviceUtils.isRapidRepeat reports as rapid repeats are dropped
            // before any parsing.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String barCode = intent.getStringExtra("barcode_string");
            if (barCode == null) {
                return;
            }
            // The text is cut at the first '{' and then at the first line break, keeping only the
            // prefix; for example "6901234{x}\r\n" becomes "6901234" at the '{' cut, and
            // "AB\r\nCD" becomes "AB" at the CRLF cut.
            if (barCode.contains("{")) {
                barCode = barCode.substring(0, barCode.indexOf("{"));
            }
            if (barCode.contains("\r\n")) {
                barCode = barCode.substring(0, barCode.indexOf("\r\n"));
            }
            if (barCode.contains("\r")) {
                barCode = barCode.substring(0, barCode.indexOf("\r"));
            }
            if (barCode.contains("\n")) {
                barCode = barCode.substring(0, barCode.indexOf("\n"));
            }
            // 处理返回的码
            handleBarcode(barCode);
        }
    };

    {
        new Intent("ismart.intent.scandown");
    }

    /** 扫描 */
    private ScanReceiver scanReceiver;
    /** 已选商品 */
    private List<StocktakeItem> selectedGoods = new ArrayList<>();
    /**
     * 待选商品
     */
    private List<StocktakeItem> pendingGoods = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the activity has begun finishing or is destroyed is
            // dropped, so no views of a dead activity are touched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            HttpResult result;
            switch (msg.what) {
                case 0: // 获取调入单详情
                    result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        // 清空
                        pendingGoods = new ArrayList<>();
                        JSONObject jsonObject = result.getJson();
                        // An exception outside the per-field blocks, such as a missing datas
                        // object or a bad entry in details, stops the rest of the parsing and
                        // shows its message in a toast.
                        try {
                            // 商品数据
                            jsonObject = jsonObject.getJSONObject("datas");
                            // 编号
                            if (!jsonObject.isNull("order_sn")) {
                                orderIdText.setText(jsonObject.getString("order_sn"));
                            }
                            // 调入仓库
                            try {
                                // Each header field is set in its own try block, so a missing or
                                // wrongly typed field leaves only that text view unchanged while
                                // later fields and the goods still load.
                                fromDepotText.setText(jsonObject.getString("pickup_name") + ">" + jsonObject.getString("depot_name"));
                            } catch (Exception e) {}
                            // 调出仓库
                            try {
                                toDepotText.setText(jsonObject.getString("object_pickup_name") + ">" + jsonObject.getString("object_depot_name"));
                            } catch (Exception e) {}
                            // 入库日期
                            try {
                                // order_time is in seconds; multiplying by 1000L makes the product
                                // a long, so 86400 becomes 86400000 ms without int overflow.
                                dateText.setText(DateUtil.formatMillis("", jsonObject.getInt("order_time") * 1000L));
                            } catch (Exception e) {}
                            // 经手人
                            try {
                                handlerText.setText(jsonObject.getString("handle_name"));
                            } catch (Exception e) {}
                            // 备注
                            try {
                                remarkText.setText(jsonObject.getString("remark"));
                            } catch (Exception e) {}
                            // 制单人
                            try {
                                originatorText.setText(jsonObject.getString("originator_name"));
                            } catch (Exception e) {}
                            // 制单时间
                            try {
                                createTimeText.setText(jsonObject.getString("create_time_string"));
                            } catch (Exception e) {}
                            // 商品
                            if (!jsonObject.isNull("details")) {
                                // When details is null, the list is not rebuilt and selectedGoods
                                // keeps its earlier contents.
                                JSONArray detailArr = jsonObject.getJSONArray("details");
                                for (int i = 0; i < detailArr.length(); i++) {
                                    JSONObject detailObj = detailArr.getJSONObject(i);
                                    // 合并两个json
                                    AndroidUtil.mergeJson(jsonObject, detailObj);
                                    StocktakeItem item = new StocktakeItem(jsonObject);
                                    // actualStock is seeded from unitsNum, so both fields hold the
                                    // order's quantity for each loaded item.
                                    item.actualStock = item.unitsNum;
                                    pendingGoods.add(item);
                                }
                                // The loaded goods move to selectedGoods; pendingGoods starts
                                // empty again so clearing it leaves them in place.
                                selectedGoods = pendingGoods;
                                pendingGoods = new ArrayList<>();
                                refreshGoodsList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(DiaoBoDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A failed load shows the server message and leaves the views as they
                        // were.
                        Toast.makeText(DiaoBoDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1: // 作废
                    result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        // A successful void closes the screen; a failure only shows the message.
                        finish();
                    } else {
                        Toast.makeText(DiaoBoDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 处理扫描结果
     */
    private void handleBarcode(String barCode) {

    }

    /** 初始化控件 */
    private void initViews() {
        addButton = (RelativeLayout) findViewById(R.id.fuzhixinzeng);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selectedGoods is passed to the add screen, and this screen then
                // finishes, so going back from there does not return here.
                DiaoBoXZActivity.launchWithSelected(DiaoBoDetailActivity.this, selectedGoods);
                finish();
            }
        });
        handlerText = (TextView) findViewById(R.id.jingshouren_tv);
        originatorText = (TextView) findViewById(R.id.zhidanren);
        createTimeText = (TextView) findViewById(R.id.zhidanshijan);
        ((RelativeLayout) findViewById(R.id.zuofei_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The void request is sent only from the popup's onAction after the user confirms,
                // and its reply comes back on the handler as what 1.
                new EditConfirmPopup(DiaoBoDetailActivity.this, "您确认要作废该单据吗？", "作废后无法恢复！", new ActionCallback() {
                    @Override
                    public void onAction() {
                        // 网络请求作废
                        new ErpApi(DiaoBoDetailActivity.this, handler, 1).obsoleteTransfer(orderId);
                    }
                });
            }
        });
        orderIdText = (TextView) findViewById(R.id.order_id);
        backButton = (RelativeLayout) findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.riqi_select);
        // dateTime holds epoch seconds cast to int and starts at the current time. A loaded
        // order_time later changes only the text, not dateTime, so the picker opens at dateTime.
        dateTime = (int)(System.currentTimeMillis() / 1000);
        dateText.setText(DateUtil.formatMillis("", dateTime * 1000L));
        dateText.setOnClickListener(this);
        fromDepotText = (TextView) findViewById(R.id.diaoru_select);
        toDepotText = (TextView) findViewById(R.id.changku_select);
        selectedCountText = (TextView) findViewById(R.id.yixuan_zhong_tv);
        goodsListLayout = (LinearLayout) findViewById(R.id.goods_list_ll);
        remarkText = (TextView) findViewById(R.id.remark_et);
        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark view becomes focusable only after it is tapped, and then takes focus.
                remarkText.setFocusable(true);
                remarkText.setFocusableInTouchMode(true);
                remarkText.requestFocus();
            }
        });
    }

    /**
     * 刷新商品列表
     */
    private void refreshGoodsList() {
        // 数量
        selectedCountText.setText("数量共：" + selectedGoods.size());
        // All rows are rebuilt on each call, so the rows follow selectedGoods order, where index 0
        // is the item most recently inserted in onResume.
        goodsListLayout.removeAllViews();
        for (int i = 0; i < selectedGoods.size(); i++) {
            StocktakeItem item = selectedGoods.get(i);
            // The row is inflated with a null parent, so layout_* attributes on the row's root are
            // not applied until addView gives it the container's default params.
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_diaobo_xz_goods_list, null);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.goods_image);
            // A null or empty mainImg shows the built-in placeholder image instead of loading
            // through Glide.
            if (!TextUtils.isEmpty(item.mainImg)) {
                GlideApp.with(this).load(item.mainImg).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.commom_goods);
            }
            ((TextView)itemView.findViewById(R.id.goods_name)).setText(item.goodsName);
            ((TextView)itemView.findViewById(R.id.goods_spec)).setText(TextUtils.isEmpty(item.specName) ? "" : "规格：" + item.specName);
            ((TextView)itemView.findViewById(R.id.goods_num)).setText("调拨数量：" + item.unitsNum + item.goodsUnitName);
            goodsListLayout.addView(itemView);
        }
    }

    /**
     * onCreate reads the order id back from this same "order_id" extra; a missing extra leaves
     * orderId null for both requests.
     */
    public static void start(Context context, String orderId) {
        Intent intent = new Intent(context, DiaoBoDetailActivity.class);
        intent.putExtra("order_id", orderId);
        context.startActivity(intent);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is consumed on key-down before any view sees it; key-up and all other keys go
        // through the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_DOWN){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1 with RESULT_OK carries text under "result", which goes
        // through the same handleBarcode path as broadcast scans.
        if(resultCode== RESULT_OK&&requestCode==1){
            String data0 = data.getStringExtra("result");
            handleBarcode(data0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) { // 返回
            finish();
        } else if (v.getId() == R.id.riqi_select) { // 单据日期
            // The picker opens at dateTime in seconds, and each pick updates the shown text and
            // dateTime together, so the two stay in step.
            DatePickerDialog2 dialog2 = new DatePickerDialog2(this, dateTime, 0, new DatePickerDialog2.OnDatePickedListener() {

                @Override
                public void onDatePicked(String date, int seconds) {
                    dateText.setText(date);
                    dateTime = seconds;
                }
            });
            dialog2.show("yyyy-MM-dd HH:mm:ss");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diaobo_detail);
        // 编号
        orderId = getIntent().getStringExtra("order_id");
        initViews();
        // scanReceiver is registered under two actions and decodeReceiver under one. All three
        // registrations are exported, so broadcasts sent by other apps on the device reach these
        // receivers.
        scanReceiver = new ScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, filter2, Context.RECEIVER_EXPORTED);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(decodeReceiver,filter3, Context.RECEIVER_EXPORTED);
        // 网络请求数据
        new ErpApi(this, handler, 0).getTransferData(orderId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregisterReceiver call removes scanReceiver for both filters it was registered
        // with.
        unregisterReceiver(scanReceiver);
        unregisterReceiver(decodeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed makes both receivers ignore scans until onResume sets it again.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // 新增的时候
        if (pendingGoods.size() > 0) {
            // 弹出编辑界面
            for (int i = 0; i < pendingGoods.size(); i++) {
                // Only the first checked pending item is used: it gets quantity "1", goes to the
                // front of selectedGoods and opens EditStockPopup, whose callback redraws the
                // list. The loop stops there, and the whole pending list is then cleared, so any
                // other checked items are dropped.
                if (pendingGoods.get(i).isChecked) {
                    StocktakeItem goods = pendingGoods.get(i);
                    // 调拨数量
                    goods.actualStock = "1";
                    selectedGoods.add(0, goods);
                    new EditStockPopup(this, goods, new ActionCallback() {
                        @Override
                        public void onAction() {
                            refreshGoodsList();
                        }
                    }, null);
                    break;
                }
            }
            pendingGoods.clear();
        } else {
            // 删除掉商品后
            for (int i = 0; i < selectedGoods.size(); i++) {
                // A successful load leaves pendingGoods empty, so later resumes take this branch.
                // It removes at most one item per resume, the first flagged isUploaded, and then
                // redraws the list.
                if (selectedGoods.get(i).isUploaded) {
                    // Breaking right after remove(i) avoids the index shift; for flags false,
                    // true, true only the item at index 1 is removed on this resume.
                    selectedGoods.remove(i);
                    break;
                }
            }
            refreshGoodsList();
        }
    }

    /**
     * 扫描广播
     */
    class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            Bundle bundle = intent.getExtras();
            // The scanned text is read from the "data" extra, falling back to "code" when that is
            // null or empty; if both are empty, a toast reports an empty scan result.
            String billNo = bundle.getString("data");
            if (TextUtils.isEmpty(billNo)) {
                billNo = bundle.getString("code");
            }
            if (TextUtils.isEmpty(billNo)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The same cuts as in decodeReceiver are applied here: the first '{' and then the
            // first line break end the code.
            if (billNo.contains("{")) {
                billNo = billNo.substring(0, billNo.indexOf("{"));
            }
            if (billNo.contains("\r\n")) {
                billNo = billNo.substring(0, billNo.indexOf("\r\n"));
            }
            if (billNo.contains("\r")) {
                billNo = billNo.substring(0, billNo.indexOf("\r"));
            }
            if (billNo.contains("\n")) {
                billNo = billNo.substring(0, billNo.indexOf("\n"));
            }
            // 处理返回的码
            handleBarcode(billNo);
        }
    }
}
