/*
 * Runs the screen where a user joins a stocktake plan or resumes an unsent draft count, adds goods
 * by scanning or picking them, enters counted quantities and saves the result as a draft or a
 * final order. On create it asks the server for a draft: a draft order loads straight into the
 * form, otherwise the plan list opens, and picking a plan locks it if needed and then loads its
 * header. Every server call goes through ErpApi with one shared Handler, and the integer given to
 * ErpApi picks the branch of handleMessage that reads the reply. Scans from hardware broadcasts or
 * the camera screen go through queryGoods, and matched goods land in the static goodsList, which
 * refreshGoodsList dedupes, redraws and sends to the server for system stock and batches. Child
 * screens hand results back through onResume, so pendingGoods, lastScanCode and goodsList carry
 * state from one step to the next.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.result.HttpResult;
import app.net.ErpApi;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.tencent.mars.xlog.Log;
import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.CypdSelectAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StockBatch;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.StocktakeRecord;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.StockCountPopup;
import com.obnovia.stocktake.popup.StockInputPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back, draft, submit and date views are registered in initViews with this activity as their
 * listener, so their clicks all arrive in the single onClick below; the scan area, goods search,
 * remark field and plan panel get their own anonymous listeners instead.
 */
public class JoinInventoryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so the list outlives a single activity instance and is seen by every instance. It is
     * set to null in onDestroy and after a successful save, and onResume recreates it as an empty
     * list. Scanned and selected goods are inserted at index 0, so the front of the list holds the
     * most recent entry.
     */
    private static List<StocktakeItem> goodsList = new ArrayList<>();//已选商品
    private TextView warehouseText;
    /**
     * Plans from the last plan-list reply (branch 3); the plan adapter's click position indexes
     * into it, and the size check in the click listener keeps a stale position from reading past
     * its end.
     */
    private List<StocktakeRecord> planList;
    private RelativeLayout backButton;
    private TextView dateText;
    private EditText remarkEdit;
    private LinearLayout tipLayout, goodsListLayout;
    private RelativeLayout toScanView;
    private TextView sureButton, draftButton, selectedCountText;
    private TextView lockTimeText;
    private SelectPopup warehousePicker;
    /**
     * Created on first need and shared by every request. The goods-query branch closes it only for
     * the reply that matches the latest requestTime, and the lock branch does not close it.
     */
    private WaitingPopup loadingDialog;
    private boolean submitting;
    private TextView snText;
    /**
     * Order time in whole seconds since the epoch, not milliseconds; it seeds the date picker and
     * is multiplied by 1000L before being formatted for display.
     */
    private int orderTime;
    private RecyclerView recyclerView;
    private RelativeLayout planLayout, planCloseView;
    private CypdSelectAdapter planAdapter;
    /**
     * Id of the chosen plan, set by a plan click or taken from a loaded draft order.
     * refreshGoodsList only sends a stock check while it is non-empty, and both save buttons send
     * it as plan_id.
     */
    private String planId;
    /**
     * Set only when the draft query finds an unsent order. When present, both saves send it as
     * order_id and call updateOrder; when empty they call createOrder.
     */
    private String orderId;
    private Button okButton;

    {
        //仅创建，未发送
        new Intent("ismart.intent.scandown");
    }

    /**
     * Launches this screen from any Context without extras, so every piece of form state comes
     * from the draft and plan queries started in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, JoinInventoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Both scan receivers return at once while this is false, so a scan made while a child screen
     * is on top never reaches queryGoods.
     */
    private boolean resumed;//在页面可见时值为true
    /**
     * Shows the waiting popup and asks the server for goods matching a scanned code in the
     * warehouse held in warehouseText's tag. requestTime is passed as the last argument, and the
     * reply branch only handles a reply whose info equals it, so once a newer scan starts, the
     * reply to an older one is dropped.
     */
    private void queryGoods(String code) {
        requestTime = System.currentTimeMillis();
        if (loadingDialog == null)
            loadingDialog = new WaitingPopup(this);
        loadingDialog.show();
        // A code holding both "a=goods_detail" and "&id=" is read as a query string: its id
        // parameter is sent as the goods id and the barcode argument is empty. lastScanCode is
        // emptied in this case, so only raw scanned codes are later compared with the goods'
        // barcodes and numbers.
        if (code.contains("a=goods_detail") && code.contains("&id=")) {
            lastScanCode = "";
            Map<String, String> params = StringUtils2.parseQuery(code);
            new ErpApi(this, handler, 0).queryGoods("", params.get("id"), (String) warehouseText.getTag(), requestTime + "");
        } else {
            // Any other code is sent as the barcode and remembered, because the reply branch
            // compares it with the item's barcodes and numbers to pick a unit level and
            // StockInputPopup receives it as well.
            lastScanCode = code;
            new ErpApi(this, handler, 0).queryGoods(code, "", (String) warehouseText.getTag(), requestTime + "");
        }
    }

    /**
     * Looks up the views and wires their listeners. It runs once from onCreate before the draft
     * query is sent; replies are handled on the main thread after onCreate returns, so every view
     * field the handler touches is already set.
     */
    private void initViews() {
        sureButton = (TextView) findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);
        draftButton = (TextView) findViewById(IdResources.caogao_bt);
        draftButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);
        dateText = (TextView) findViewById(IdResources.riqi_select);
        // Stores the current time in seconds, the unit the date picker works in; formatMillis
        // receives it times 1000L, and the long literal keeps that product from overflowing int.
        orderTime = (int) (System.currentTimeMillis() / 1000);
        dateText.setText(DateUtil.formatMillis("", orderTime * 1000L));
        dateText.setOnClickListener(this);
        warehouseText = (TextView) findViewById(IdResources.changku_select);
        selectedCountText = (TextView) findViewById(IdResources.yixuan_zhong_tv);
        okButton = (Button) findViewById(IdResources.ok_bt);
        okButton.setOnClickListener(this);
        goodsListLayout = (LinearLayout) findViewById(IdResources.goods_list_ll);
        remarkEdit = (EditText) findViewById(IdResources.remark_et);
        // Clicking the remark field makes it focusable and requests focus so typing can start
        // there; the delayed task at the end of refreshGoodsList hides the keyboard again after
        // each list update.
        remarkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkEdit.setFocusable(true);
                remarkEdit.setFocusableInTouchMode(true);
                remarkEdit.requestFocus();

            }
        });
        tipLayout = (LinearLayout) findViewById(IdResources.tishi_ll);
        lockTimeText = (TextView) findViewById(IdResources.lock_time);
        snText = (TextView) findViewById(IdResources.sn);
        // Preselects the warehouse chosen on the main stocktake screen when its index is inside
        // the depot list. The id goes into the tag, which queryGoods, the goods search and both
        // saves read; with an index out of range the tag is left as it was.
        if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex) {
            warehouseText.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
            warehouseText.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
        }

        // Opens the camera scanner with request code 1; onActivityResult reads its "result" extra
        // and sends it through queryGoods like a hardware scan.
        toScanView = (RelativeLayout) findViewById(IdResources.to_scan_view);
        toScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent();
                openCameraIntent.setClass(JoinInventoryActivity.this, CaptureActivity.class);
                startActivityForResult(openCameraIntent, 1);
            }
        });

        findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //商品搜索
                SelectGoodsNewActivity.startMultiSelect(JoinInventoryActivity.this, goodsList, (String) warehouseText.getTag());
            }
        });

        recyclerView = (RecyclerView) findViewById(IdResources.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        planAdapter = new CypdSelectAdapter(this);
        recyclerView.setAdapter(planAdapter);

        // A plan whose lockTime is empty or "0" is not locked yet, so the click asks the server to
        // lock it (branch 6), and its detail is only loaded once locking succeeds. A locked plan
        // loads its detail (branch 4) at once and the plan panel closes. planId is stored first
        // because both reply branches read it.
        planAdapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                if (planList.size() > position) {
                    StocktakeRecord pdjh = planList.get(position);
                    planId = pdjh.id;
                    if (TextUtils.isEmpty(pdjh.lockTime) || pdjh.lockTime.equalsIgnoreCase("0")) {
                        //提示未锁定，是否锁定
                        new ErpApi(JoinInventoryActivity.this, handler, 6).lockPlan(planId);
                    } else {
                        new ErpApi(JoinInventoryActivity.this, handler, 4).getPlanDetail(planId);
                        planLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        planLayout = (RelativeLayout) findViewById(IdResources.select_pdjh_rl);
        planCloseView = (RelativeLayout) findViewById(IdResources.select_pdjh_close);
        // Closing the plan panel also finishes the activity rather than only hiding the panel, so
        // the form is never left open without a plan chosen this way.
        planCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planLayout.setVisibility(View.GONE);
                finish();
            }
        });

    }

    /**
     * Handles the "android.intent.ACTION_DECODE_DATA" broadcast registered in onCreate and reads
     * the code from the "barcode_string" extra. Like ScanResultReceiver, it ignores scans while
     * the screen is not resumed and drops those that DeviceUtils reports as rapid repeats.
     */
    BroadcastReceiver br = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context arg0, Intent arg1)
        {
            if (!resumed) return;
            if (DeviceUtils.isRapidRepeat()) return;
            // A scan without the extra is ignored.
            String barcodeStr = arg1.getStringExtra("barcode_string");
            if (barcodeStr == null) return;
            // Trailing scanner data is cut off: the code ends at the first "{" and then at the
            // first "\r\n", "\r" or "\n". For example "ABC123{x}" is sent as "ABC123", and
            // "ABC123\r\n" as "ABC123".
            if (barcodeStr.contains("{")) {
                barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("{"));
            }
            if (barcodeStr.contains("{")) {
                barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("{"));
            }
            if (barcodeStr.contains("\r\n")) {
                barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\r\n"));
            }
            if (barcodeStr.contains("\r")) {
                barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\r"));
            }
            if (barcodeStr.contains("\n")) {
                barcodeStr = barcodeStr.substring(0, barcodeStr.indexOf("\n"));
            }
            queryGoods(barcodeStr);
        }
    };

    /**
     * Millisecond time of the latest goods query, sent with it as a token; only the reply carrying
     * this same value is processed.
     */
    private long requestTime;
    /**
     * Matches from the latest goods query. With several matches it goes to the selection screen
     * and is kept until onResume takes the first entry whose isChecked is set and clears the list;
     * with a single match it is cleared right after that match is handled.
     */
    private List<StocktakeItem> pendingGoods = new ArrayList<>();
    /**
     * Raw code of the last scan, or empty after a goods-detail link; compared ignoring case with
     * barcodes and numbers to pick a unit level.
     */
    private String lastScanCode = "";
    /**
     * One Handler receives every ErpApi reply. msg.what is the number given to ErpApi and picks
     * the branch: 0 goods query, 1 save or submit, 2 draft, 3 plan list, 4 plan detail, 5 stock
     * check, 6 lock, 7 draft order detail. Each reply carries an HttpResult stored under "result"
     * in the message data.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Replies can arrive after the user has left; returning here keeps every branch from
            // touching the views of a finishing or destroyed activity.
            if (isFinishing() || isDestroyed()) return;
            Bundle data = null;
            String info = "";
            switch (msg.what) {
                case 0:
                    data = msg.getData();
                    HttpResult callBack = (HttpResult) data.getSerializable("result");
                    JSONObject json;
                    // A reply whose info is not the latest requestTime is dropped whole, so a slow
                    // reply to an earlier scan cannot overwrite a newer one; the waiting popup is
                    // then left open until the matching reply closes it.
                    if (callBack.getInfo().equalsIgnoreCase(requestTime + "")) {
                        //清除UI界面的loading框
                        if (loadingDialog != null)
                            loadingDialog.close();
                        if (callBack.isSuccess()) {
                            pendingGoods = new ArrayList<>();
                            json = callBack.getJson();
                            try {
                                json = json.getJSONObject("datas");
                                // A goods entry may carry several specs in spec_attr; each spec
                                // becomes its own StocktakeItem carrying the goods' is_more_unit
                                // flag (default "0"), and splitStockByUnit runs on it before it is
                                // collected. A goods entry without spec_attr adds nothing.
                                if (!json.isNull("list")) {
                                    JSONArray array = json.getJSONArray("list");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject goods = array.getJSONObject(i);
                                        String isMoreUnit = "0";
                                        if (!goods.isNull("is_more_unit")) {
                                            isMoreUnit = goods.getString("is_more_unit");
                                        }
                                        if (!goods.isNull("spec_attr")) {
                                            JSONArray specArray = goods.getJSONArray("spec_attr");
                                            for (int j = 0; j < specArray.length(); j++) {
                                                JSONObject specObject = specArray.getJSONObject(j);
                                                StocktakeItem goodsItem = new StocktakeItem(specObject);
                                                goodsItem.isMoreUnit = isMoreUnit;
                                                goodsItem.splitStockByUnit();
                                                pendingGoods.add(goodsItem);
                                            }
                                        }
                                    }//得到所有查询结果
                                    // No match only shows the toast, because neither branch below
                                    // applies to an empty list.
                                    if (pendingGoods.size() == 0) {
                                        Toast.makeText(JoinInventoryActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                                    }
                                    // With several matches the user picks one on the selection
                                    // screen; pendingGoods is not cleared on this path, so
                                    // onResume can find the chosen entry when that screen closes.
                                    if (pendingGoods.size() > 1) {//多个匹配结果
                                        GoodsSelectActivity.start(JoinInventoryActivity.this, pendingGoods);
                                    } else if (pendingGoods.size() > 0) {
                                        final StocktakeItem goods = pendingGoods.get(0);
                                        // A multi-unit goods under shelf-life control goes to the
                                        // top of the list and straight to the detail screen. The
                                        // level passed is the unit whose barcode or number equals
                                        // lastScanCode ignoring case: 0 for the base codes, 1 to 3
                                        // for the extra units. When no code matches, the item is
                                        // still listed but no detail screen opens.
                                        if (goods.isMoreUnit.equalsIgnoreCase("1")
                                                && goods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                                            //多级单位批次，直接打开弹框批次界面
                                            goodsList.add(0, goods);
                                            refreshGoodsList();
                                            // The entry is read back after refreshGoodsList, which
                                            // may have replaced the new object with an older copy
                                            // of the same key at the top, so the detail screen
                                            // gets whichever entry now leads the list.
                                            final StocktakeItem goodsItem = goodsList.get(0);
                                            if (lastScanCode.equalsIgnoreCase(goodsItem.goodsNumber)
                                                    || lastScanCode.equalsIgnoreCase(goodsItem.goodsBarcode)) {
                                                GoodsDetailActivity.start(JoinInventoryActivity.this, goodsItem, 0);
                                            } else if (lastScanCode.equalsIgnoreCase(goodsItem.goodsBarcode1) || lastScanCode.equalsIgnoreCase(goodsItem.goodsNumber1)) {
                                                GoodsDetailActivity.start(JoinInventoryActivity.this, goodsItem, 1);
                                            } else if (lastScanCode.equalsIgnoreCase(goodsItem.goodsBarcode2) || lastScanCode.equalsIgnoreCase(goodsItem.goodsNumber2)) {
                                                GoodsDetailActivity.start(JoinInventoryActivity.this, goodsItem, 2);
                                            } else if (lastScanCode.equalsIgnoreCase(goodsItem.goodsBarcode3) || lastScanCode.equalsIgnoreCase(goodsItem.goodsNumber3)) {
                                                GoodsDetailActivity.start(JoinInventoryActivity.this, goodsItem, 3);
                                            }
                                        } else if (goods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                                            //批次盘点，直接打开弹框批次界面
                                            goodsList.add(0, goods);
                                            refreshGoodsList();
                                            final StocktakeItem goodsItem = goodsList.get(0);
                                            GoodsDetailActivity.start(JoinInventoryActivity.this, goodsItem, 5);
                                        } else {
                                            // Ordinary goods have every actual count reset to "0"
                                            // before they are listed; they go to the top, and
                                            // StockInputPopup opens on the leading entry together
                                            // with lastScanCode.
                                            goods.actualStock = "0";
                                            goods.actualStock0 = "0";
                                            goods.actualStock1 = "0";
                                            goods.actualStock2 = "0";
                                            goods.actualStock3 = "0";
                                            goodsList.add(0, goods);
                                            refreshGoodsList();//置顶
                                            Log.e("123123", "111:" + goods.actualStock);
                                            final StocktakeItem currentAsset = goodsList.get(0);//找到最近选择的商品，置顶处理了
                                            Log.e("123123", "222:" + currentAsset.actualStock);
                                            // The first callback removes the first entry marked
                                            // isUploaded and redraws the list; the second reopens
                                            // the camera scanner with request code 1, whose result
                                            // comes back through onActivityResult.
                                            final StockInputPopup dialog = new StockInputPopup(JoinInventoryActivity.this, currentAsset, lastScanCode, new ActionCallback() {
                                                @Override
                                                public void onAction() {
                                                    for (int i = 0; i < goodsList.size(); i++) {
                                                        if (goodsList.get(i).isUploaded) {
                                                            goodsList.remove(i);
                                                            break;
                                                        }
                                                    }
                                                    refreshGoodsList();
                                                }
                                            }, new ActionCallback() {
                                                @Override
                                                public void onAction() {
                                                    Intent openCameraIntent = new Intent();
                                                    openCameraIntent.setClass(JoinInventoryActivity.this, CaptureActivity.class);
                                                    startActivityForResult(openCameraIntent, 1);
                                                }
                                            });
                                        }
                                        // Cleared once the single match is handled, so onResume
                                        // does not treat it as a selection result the next time
                                        // the screen resumes.
                                        pendingGoods.clear();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 1:
                    // Reply to a draft save or a final submit. On success the shared goodsList is
                    // released and the screen finishes; on failure the server's message is shown
                    // and the form keeps its contents.
                    submitting = false;
                    //清除UI界面的loading框
                    if (loadingDialog != null)
                        loadingDialog.close();
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    //如果操作成功,关闭当前界面
                    if (callBack.isSuccess()) {
                        goodsList = null;
                        finish();
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // A draft reply with an order_id keeps the id for later saves, shows a notice
                // popup and requests that order's detail (branch 7); the return skips the plan
                // list. A failed reply, a parse error or a reply without order_id all fall through
                // to fetching the plan list.
                case 2:
                    //查询当前是否有草稿，若有直接提示
                    submitting = false;
                    //清除UI界面的loading框
                    if (loadingDialog != null)
                        loadingDialog.close();
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    if (callBack.isSuccess()) {
                        json = callBack.getJson();
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            if (!datas.isNull("order_id")) {
                                orderId = datas.getString("order_id");
                                new EditConfirmPopup(JoinInventoryActivity.this, "您有未提交的盘点单，请先处理。", "", true, null);
                                new ErpApi(JoinInventoryActivity.this, handler, 7).getOrderDetail(orderId);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    //查询盘点计划列表
                    String inviteId = "";
                    if (StocktakeMainActivity.depotPickupList.size() > StocktakeMainActivity.depotPickupIndex) {
                        inviteId = StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getId();
                    }
                    new ErpApi(JoinInventoryActivity.this, handler, 3).getPlanList(inviteId);
                    break;
                // Rebuilds planList from scratch and opens the plan panel only when the reply has
                // a "list". An empty list still opens the panel, with a long toast saying there is
                // no plan to join; a reply without "list" leaves the panel hidden.
                case 3:
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    if (loadingDialog != null)
                        loadingDialog.close();
                    if (callBack.isSuccess()) {
                        pendingGoods = new ArrayList<>();
                        json = callBack.getJson();
                        try {
                            planList = new ArrayList<>();
                            json = json.getJSONObject("datas");
                            if (!json.isNull("list")) {
                                JSONArray array = json.getJSONArray("list");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    planList.add(new StocktakeRecord(object));
                                }
                                planAdapter.setItems(planList);
                                planLayout.setVisibility(View.VISIBLE);

                                if (planList.size() == 0) {
                                    Toast.makeText(JoinInventoryActivity.this, "当前没有盘点计划可参与", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Fills the form header from the chosen plan. The warehouse id goes into the tag,
                // so later scans and saves use the plan's warehouse. lock_time is in seconds: an
                // empty value shows time 0, and a value that is not a number ends in the catch
                // with a toast.
                case 4:
                    //清除UI界面的loading框
                    submitting = false;
                    if (loadingDialog != null)
                        loadingDialog.close();
                    //获取当前盘点单
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    if (callBack.isSuccess()) {
                        json = callBack.getJson();
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            if (!datas.isNull("depot_id")) {
                                String depotId = datas.getString("depot_id");
                                warehouseText.setTag(depotId);
                            }
                            if (!datas.isNull("depot_name")) {
                                warehouseText.setText(datas.getString("depot_name"));
                            }
                            if (!datas.isNull("sn")) {
                                snText.setText(datas.getString("sn"));
                            }
                            if (!datas.isNull("remark")) {
                                remarkEdit.setText(datas.getString("remark"));
                            }
                            if (!datas.isNull("lock_time")) {
                                String lockTime = datas.getString("lock_time");
                                int timestamp = 0;
                                if (!TextUtils.isEmpty(lockTime)) {
                                    timestamp = Integer.parseInt(lockTime);
                                }
                                lockTimeText.setText(DateUtil.formatMillis("", timestamp * 1000L));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply to the stock check sent by refreshGoodsList. "datas" is normally an object
                // with "error" and "success" arrays; if reading it as an object throws, the catch
                // reads it again as an array of success entries.
                case 5:
                    //清除UI界面的loading框
                    submitting = false;
                    if (loadingDialog != null)
                        loadingDialog.close();
                    //查询所选商品的系统库存和批次
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    //如果操作成功
                    if (callBack.isSuccess()) {
                        json = callBack.getJson();
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            //获取到错误的列表数字
                            if (!datas.isNull("error")) {
                                JSONArray errorArray = datas.getJSONArray("error");
                                String errorCode = "";
                                String goodsNames = "";
                                int removeCount = 0;
                                for (int i = 0; i < errorArray.length(); i++) {
                                    JSONObject errorJson = errorArray.getJSONObject(i);
                                    String goodsId = "", specId = "";
                                    if (!errorJson.isNull("goods_id")) {
                                        goodsId = errorJson.getString("goods_id");
                                    }
                                    if (!errorJson.isNull("spec_id")) {
                                        specId = errorJson.getString("spec_id");
                                    }
                                    if (!errorJson.isNull("code") && !(TextUtils.isEmpty(errorJson.getString("code")))) {
                                        errorCode = errorJson.getString("code");
                                    }
                                    //移除错误的商品,无法盘点
                                    for (int j = goodsList.size() - 1; j >= 0; j--) {
                                        if (goodsList.get(j).goodsId.equalsIgnoreCase(goodsId)
                                                && goodsList.get(j).specId.equalsIgnoreCase(specId)) {
                                            goodsNames += goodsList.get(j).goodsName + " ";
                                            goodsList.remove(j);
                                            removeCount++;
                                        }
                                    }
                                }
                                String message = "以下" + removeCount + "个商品不在此次盘点内，请移除后再保存";
                                if (errorCode.equalsIgnoreCase("902")) {
                                    message = "以下" + removeCount + "个商品已被他人盘点，请移除后再保存";
                                }
                                // The simple redraw is used here instead of refreshGoodsList,
                                // because refreshGoodsList would send another stock check for the
                                // items still unchecked and lead straight back into this branch.
                                refreshGoodsListSimple();
                                final StockCountPopup buttonDialog = new StockCountPopup(
                                        JoinInventoryActivity.this, message, goodsNames);
                            }

                            //查询成功的列表商品，更新批次、系统库存等字段信息
                            if (!datas.isNull("success")) {
                                JSONArray successArray = datas.getJSONArray("success");
                                for (int i = 0; i < successArray.length(); i++) {
                                    JSONObject successJson = successArray.getJSONObject(i);
                                    String goodsId = "", specId = "";
                                    if (!successJson.isNull("goods_id")) {
                                        goodsId = successJson.getString("goods_id");
                                    }
                                    if (!successJson.isNull("spec_id")) {
                                        specId = successJson.getString("spec_id");
                                    }
                                    for (int j = goodsList.size() - 1; j >= 0; j--) {
                                        if (goodsList.get(j).goodsId.equalsIgnoreCase(goodsId)
                                                && goodsList.get(j).specId.equalsIgnoreCase(specId)
                                                && !goodsList.get(j).isChecked) {
                                            //更新批次
                                            if (!successJson.isNull("batch_list")) {
                                                List<StockBatch> batchList = new ArrayList<>();
                                                JSONArray batchArray = successJson.getJSONArray("batch_list");
                                                for (int k = 0; k < batchArray.length(); k++) {
                                                    batchList.add(new StockBatch(batchArray.getJSONObject(k)));
                                                }
                                                goodsList.get(j).batchList = batchList;
                                            }
                                            if (!successJson.isNull("system_stock")) {
                                                goodsList.get(j).baseStock = successJson.getString("system_stock");
                                                goodsList.get(j).specStock = goodsList.get(j).baseStock;
                                                goodsList.get(j).isChecked = true;
                                            }
                                        }
                                    }
                                }
                                refreshGoodsListSimple();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            //datas 为数组时的处理
                            try {
                                // The array form gets the same update as the success list, except
                                // that an empty batch_list leaves the item's existing batches in
                                // place.
                                JSONArray datas = json.getJSONArray("datas");
                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject json2 = datas.getJSONObject(i);
                                    String goodsId = "", specId = "";
                                    if (!json2.isNull("goods_id")) {
                                        goodsId = json2.getString("goods_id");
                                    }
                                    if (!json2.isNull("spec_id")) {
                                        specId = json2.getString("spec_id");
                                    }
                                    for (int j = goodsList.size() - 1; j >= 0; j--) {
                                        if (goodsList.get(j).goodsId.equalsIgnoreCase(goodsId)
                                                && goodsList.get(j).specId.equalsIgnoreCase(specId)
                                                && !goodsList.get(j).isChecked) {
                                            //更新批次
                                            if (!json2.isNull("batch_list")) {
                                                List<StockBatch> batchList = new ArrayList<>();
                                                JSONArray batchArray = json2.getJSONArray("batch_list");
                                                for (int k = 0; k < batchArray.length(); k++) {
                                                    batchList.add(new StockBatch(batchArray.getJSONObject(k)));
                                                }
                                                if (batchList.size() > 0) {
                                                    goodsList.get(j).batchList = batchList;
                                                }
                                            }
                                            if (!json2.isNull("system_stock")) {
                                                goodsList.get(j).baseStock = json2.getString("system_stock");
                                                goodsList.get(j).specStock = goodsList.get(j).baseStock;
                                                goodsList.get(j).isChecked = true;
                                            }
                                        }
                                    }
                                }
                                refreshGoodsListSimple();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Lock reply. Success loads the plan detail and hides the plan panel, as a click
                // on a locked plan does. Code 1001 reads the count of goods lacking a cost price
                // from "total" in the payload and asks for confirmation; confirming calls
                // forceLockPlan with what 6, so its success takes this same path. If "total"
                // cannot be read, the count shows as empty.
                case 6:
                    //锁库
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    if (callBack.isSuccess()) {
                        Toast.makeText(JoinInventoryActivity.this, "锁库成功", Toast.LENGTH_SHORT).show();
                        //锁库成功，则更新选择的盘点单信息
                        new ErpApi(JoinInventoryActivity.this, handler, 4).getPlanDetail(planId);
                        planLayout.setVisibility(View.GONE);
                    } else {
                        if (callBack.getCode() == 1001) {
                            try {
                                info = new JSONObject(callBack.payload).getString("total");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            new EditConfirmPopup(JoinInventoryActivity.this, "发现有" + info + "个商品没成本价，是否确定继续锁库盘点？", "注意：没有成本价的商品盘点后无法知道盈亏金额", new ActionCallback() {
                                @Override
                                public void onAction() {
                                    new ErpApi(JoinInventoryActivity.this, handler, 6).forceLockPlan(planId);
                                }
                            });
                        } else {
                            Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // Loads an unsent draft order into the form: header fields, the plan id used by
                // later saves and stock checks, and the item list. order_time and lock_time are
                // both in seconds and are multiplied by 1000L before formatting.
                case 7:
                    //查询当前盘点单信息
                    //清除UI界面的loading框
                    submitting = false;
                    if (loadingDialog != null)
                        loadingDialog.close();
                    //获取当前盘点单信息
                    data = msg.getData();
                    callBack = (HttpResult) data.getSerializable("result");
                    if (callBack.isSuccess()) {
                        json = callBack.getJson();
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            //初始化订单数据
                            if (!datas.isNull("depot_id")) {
                                String depotId = datas.getString("depot_id");
                                warehouseText.setTag(depotId);
                            }
                            if (!datas.isNull("depot_name")) {
                                warehouseText.setText(datas.getString("depot_name"));
                            }
                            if (!datas.isNull("order_time")) {
                                dateText.setText(DateUtil.formatMillis("", datas.getInt("order_time") * 1000L));
                            }
                            if (!datas.isNull("sn")) {
                                snText.setText(datas.getString("sn"));
                            }
                            if (!datas.isNull("plan_id")) {
                                planId = datas.getString("plan_id");
                            }
                            if (!datas.isNull("remark")) {
                                remarkEdit.setText(datas.getString("remark"));
                            }
                            if (!datas.isNull("lock_time")) {
                                String lockTime = datas.getString("lock_time");
                                int timestamp = 0;
                                if (!TextUtils.isEmpty(lockTime)) {
                                    timestamp = Integer.parseInt(lockTime);
                                }
                                lockTimeText.setText(DateUtil.formatMillis("", timestamp * 1000L));
                            }
                            // goodsList is replaced, not merged, by the order's details;
                            // actual_stock and spec_id are copied onto each item when present, and
                            // system_stock fills both baseStock and specStock.
                            if (!datas.isNull("details")) {
                                goodsList = new ArrayList<>();
                                JSONArray array = datas.getJSONArray("details");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    StocktakeItem item = new StocktakeItem(object);
                                    if (!object.isNull("actual_stock")) {
                                        item.actualStock = object.getString("actual_stock");
                                    }
                                    if (!object.isNull("system_stock")) {
                                        item.baseStock = object.getString("system_stock");
                                        item.specStock = item.baseStock;
                                    }
                                    if (!object.isNull("spec_id")) {
                                        item.specId = object.getString("spec_id");
                                    }
                                    item.isChecked = true;//已有库存数据，无需再查询
                                    goodsList.add(item);
                                }
                                refreshGoodsList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(JoinInventoryActivity.this, callBack.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Removes duplicates, redraws every row, then asks the server for the system stock of
     * unchecked items and hides the keyboard. Scan handling, popup callbacks and onResume all call
     * it after changing goodsList.
     */
    private void refreshGoodsList() {
        //去重列表中已存在和之前打开过的
        Hashtable<String, StocktakeItem> tmpHash = new Hashtable<>();
        List<StocktakeItem> tmpList = new ArrayList<>();
        // Duplicates are found by getKey while walking from the end. A key seen a second time has
        // its stored copy, the one nearer the end, moved to tmpList and its hash entry dropped;
        // the removal loop then deletes every entry with that key. For example [A new, B, A old]
        // becomes [B] here and [A old, B] once tmpList is put back.
        for (int i = goodsList.size() - 1; i >= 0; i--) {
            StocktakeItem goodsItem = goodsList.get(i);

            if (tmpHash.containsKey(goodsItem.getKey())) {
                //放到临时列表，最后一个一个追加
                tmpList.add(0, tmpHash.get(goodsItem.getKey()));
                tmpHash.remove(goodsItem.getKey());
            } else {
                tmpHash.put(goodsItem.getKey(), goodsItem);
            }
        }
        //移除列表里重复的商品
        for (int i = goodsList.size() - 1; i >= 0; i--) {
            if (!tmpHash.containsKey(goodsList.get(i).getKey())) {
                goodsList.remove(i);
            }
        }
        // Each kept copy is inserted at index 0 in turn, so the last entry of tmpList ends on top;
        // duplicates of A and C in [A, C, B, A, C] end as [C, A, B], with the long toast telling
        // the user the goods moved to the top.
        if (tmpList.size() > 0) {
            for (int i = 0; i < tmpList.size(); i++) {
                goodsList.add(0, tmpList.get(i));
            }
            Toast.makeText(JoinInventoryActivity.this, "商品已在列表中，排序已自动置顶", Toast.LENGTH_LONG).show();
        }

        // The empty-list hint shows only when there are no goods, and the count text fills the
        // list size into the yixuan_zhong string.
        tipLayout.setVisibility(goodsList.size() > 0 ? View.GONE : View.VISIBLE);
        this.selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), Integer.valueOf(goodsList.size())));
        // Rows are rebuilt from nothing on every call rather than updated, so each redraw inflates
        // one row per item and sets its listeners again.
        goodsListLayout.removeAllViews();
        for (int i = 0; i < goodsList.size(); i++) {
            final StocktakeItem item = goodsList.get(i);
            View childView = LayoutInflater.from(JoinInventoryActivity.this).inflate(R.layout.item_goods_list_st, null);
            ((TextView) childView.findViewById(IdResources.goods_name)).setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {
                ((TextView) childView.findViewById(IdResources.spec_name)).setText(item.specName);
            } else {
                childView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }
            TextView baseStockText = (TextView) childView.findViewById(IdResources.spec_stock);
            TextView baseStockText2 = (TextView) childView.findViewById(IdResources.base_unit_name);
            TextView baseStockText3 = (TextView) childView.findViewById(IdResources.base_unit_name1);
            TextView actualStockText = (TextView) childView.findViewById(IdResources.actual_stock);
            // Multi-unit rows list the base unit followed by each named extra unit with its factor
            // in base units, and the two base-unit labels are hidden because every quantity below
            // carries its own unit names.
            if (item.isMoreUnit.equalsIgnoreCase("1")) {
                childView.findViewById(IdResources.units_name_ll).setVisibility(View.VISIBLE);
                TextView baseUnitName = (TextView) childView.findViewById(IdResources.units_name);
                String baseUnitDesc = item.baseUnitName;
                if (!TextUtils.isEmpty(item.goodsUnitName1)) {
                    baseUnitDesc += "、" + item.goodsUnitName1 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated1) + item.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(item.goodsUnitName2)) {
                    baseUnitDesc += "、" + item.goodsUnitName2 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated2) + item.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(item.goodsUnitName3)) {
                    baseUnitDesc += "、" + item.goodsUnitName3 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated3) + item.baseUnitName + ")";
                }
                baseUnitName.setText(baseUnitDesc);
                baseStockText2.setVisibility(View.GONE);
                baseStockText3.setVisibility(View.GONE);
                //实盘数，数值后面显示单位
                String currentActualStock = "";
                if (!item.actualStock0.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock0 + item.goodsUnitName;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock1.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock1 + item.goodsUnitName1 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock2.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock2 + item.goodsUnitName2 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock3.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock3 + item.goodsUnitName3 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                // Each part had its minus dropped above. One sign is put back in front when any
                // part is negative. A list with no nonzero part shows "0" with the base unit.
                if (!TextUtils.isEmpty(currentActualStock)) {
                    if (item.actualStock0.contains("-") || item.actualStock1.contains("-")
                            || item.actualStock2.contains("-") || item.actualStock3.contains("-")) {
                        currentActualStock = "-" + currentActualStock;
                    }
                } else {
                    currentActualStock = "0" + item.goodsUnitName;
                }
                actualStockText.setText(currentActualStock);
                //库存单位=总单位/多单位倍数，更新多单位字段
                double stockNumber = Double.parseDouble(item.specStock);
                String stock3Number = "0";
                if (item.goodsUnitTranslated3 > 0) {
                    stock3Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated3));
                    stockNumber = stockNumber % item.goodsUnitTranslated3;
                }
                String stock2Number = "0";
                if (item.goodsUnitTranslated2 > 0) {
                    stock2Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated2));
                    stockNumber = stockNumber % item.goodsUnitTranslated2;
                }
                String stock1Number = "0";
                if (item.goodsUnitTranslated1 > 0) {
                    stock1Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated1));
                    stockNumber = stockNumber % item.goodsUnitTranslated1;
                }
                String baseNumber = AndroidUtil.formatDouble(stockNumber);

                // A part whose formatted text is "0" is left out, and the others are joined
                // largest unit first as for the actual count. For a negative stock, Java's
                // truncating division and % leave every part negative, so each part's minus is cut
                // here and a single one is put back below.
                String currentSpecStock = "";
                if (!baseNumber.equalsIgnoreCase("0")) {
                    currentSpecStock = baseNumber + item.goodsUnitName;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock1Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock1Number + item.goodsUnitName1 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock2Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock2Number + item.goodsUnitName2 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock3Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock3Number + item.goodsUnitName3 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                // Prefixes one minus when the stock is negative. Nothing at all left over
                // shows "0" with the base unit.
                if (!TextUtils.isEmpty(currentSpecStock)) {
                    if (Double.parseDouble(item.specStock) < 0) {
                        currentSpecStock = "-" + currentSpecStock;
                    }
                    baseStockText.setText(currentSpecStock);
                } else {
                    baseStockText.setText("0" + item.goodsUnitName);
                }
            } else {
                // Single-unit rows show both stock figures with trailing zeros trimmed and the
                // base unit name in both labels.
                baseStockText2.setText(item.baseUnitName);
                baseStockText3.setText(item.baseUnitName);
                baseStockText.setText(AndroidUtil.trimTrailingZeros(item.specStock));
                actualStockText.setText(AndroidUtil.trimTrailingZeros(item.actualStock));
            }
            //盘盈盘亏差值
            double chazhi = Double.parseDouble(item.actualStock) - Double.parseDouble(item.specStock);
            if (chazhi != 0) {
                TextView chazhiText = (TextView) childView.findViewById(IdResources.chazhi_tv);
                if (chazhi > 0) {
                    chazhiText.setText("盘盈:" + AndroidUtil.formatDouble(chazhi) + item.baseUnitName);
                } else {
                    chazhiText.setText("盘亏:" + AndroidUtil.formatDouble(chazhi) + item.baseUnitName);
                    chazhiText.setTextColor(Color.RED);
                }
            }
            // Setting an empty listener makes the row itself take clicks, so only the view_click
            // area inside it opens the detail screen.
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            final StocktakeItem clickItem = item;
            (childView.findViewById(IdResources.view_click)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GoodsDetailActivity.start(JoinInventoryActivity.this, clickItem);
                        }
                    });
            goodsListLayout.addView(childView);
        }
        // Stock is only checked once a plan is chosen. Checked items are left out of goods_list,
        // but the request still goes out when every item is checked, with an empty array; the
        // reply lands in branch 5.
        if (goodsList.size() > 0 && !TextUtils.isEmpty(planId)) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", planId);
                JSONArray goodsArray = new JSONArray();
                for (int i = 0; i < goodsList.size(); i++) {
                    if (!goodsList.get(i).isChecked)//已经盘过的不用处理
                        goodsArray.put(goodsList.get(i).toIdJson());
                }
                object.put("goods_list", goodsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ErpApi(JoinInventoryActivity.this, handler, 5).checkGoodsStock(object.toString());
        }
        //检查并隐藏软键盘
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (remarkEdit != null) {
                    try {
                        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        im.hideSoftInputFromWindow(remarkEdit.getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                }
            }
        };

        // Hides the keyboard 200 ms later through the screen's handler. Any error there is ignored.
        handler.postDelayed(task, 200);
    }

    /**
     * Draws the same rows as refreshGoodsList but skips removing duplicates, sending the stock
     * check and hiding the keyboard; the stock-check reply uses it so a redraw cannot start
     * another check.
     */
    private void refreshGoodsListSimple() {
        tipLayout.setVisibility(goodsList.size() > 0 ? View.GONE : View.VISIBLE);
        this.selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), Integer.valueOf(goodsList.size())));
        goodsListLayout.removeAllViews();
        for (int i = 0; i < goodsList.size(); i++) {
            final StocktakeItem item = goodsList.get(i);
            View childView = LayoutInflater.from(JoinInventoryActivity.this).inflate(R.layout.item_goods_list_st, null);
            ((TextView) childView.findViewById(IdResources.goods_name)).setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {
                ((TextView) childView.findViewById(IdResources.spec_name)).setText(item.specName);
            } else {
                childView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }
            TextView baseStockText2 = (TextView) childView.findViewById(IdResources.base_unit_name);
            TextView baseStockText3 = (TextView) childView.findViewById(IdResources.base_unit_name1);
            TextView baseStockText = (TextView) childView.findViewById(IdResources.spec_stock);
            TextView actualStockText = (TextView) childView.findViewById(IdResources.actual_stock);
            if (item.isMoreUnit.equalsIgnoreCase("1")) {
                childView.findViewById(IdResources.units_name_ll).setVisibility(View.VISIBLE);
                TextView baseUnitName = (TextView) childView.findViewById(IdResources.units_name);
                String baseUnitDesc = item.baseUnitName;
                if (!TextUtils.isEmpty(item.goodsUnitName1)) {
                    baseUnitDesc += "、" + item.goodsUnitName1 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated1) + item.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(item.goodsUnitName2)) {
                    baseUnitDesc += "、" + item.goodsUnitName2 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated2) + item.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(item.goodsUnitName3)) {
                    baseUnitDesc += "、" + item.goodsUnitName3 + "(" + AndroidUtil.formatDouble(item.goodsUnitTranslated3) + item.baseUnitName + ")";
                }
                baseUnitName.setText(baseUnitDesc);
                baseStockText2.setVisibility(View.GONE);
                baseStockText3.setVisibility(View.GONE);
                //实盘数，数值后面显示单位
                String currentActualStock = "";
                if (!item.actualStock0.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock0 + item.goodsUnitName;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock1.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock1 + item.goodsUnitName1 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock2.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock2 + item.goodsUnitName2 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!item.actualStock3.equalsIgnoreCase("0")) {
                    currentActualStock = item.actualStock3 + item.goodsUnitName3 + currentActualStock;
                    if (currentActualStock.contains("-")) {
                        currentActualStock = currentActualStock.substring(1);
                    }
                }
                if (!TextUtils.isEmpty(currentActualStock)) {
                    if (item.actualStock0.contains("-") || item.actualStock1.contains("-")
                            || item.actualStock2.contains("-") || item.actualStock3.contains("-")) {
                        currentActualStock = "-" + currentActualStock;
                    }
                } else {
                    currentActualStock = "0" + item.goodsUnitName;
                }
                actualStockText.setText(currentActualStock);
                //库存单位=总单位/多单位倍数，更新多单位字段
                double stockNumber = Double.parseDouble(item.specStock);
                String stock3Number = "0";
                if (item.goodsUnitTranslated3 > 0) {
                    stock3Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated3));
                    stockNumber = stockNumber % item.goodsUnitTranslated3;
                }
                String stock2Number = "0";
                if (item.goodsUnitTranslated2 > 0) {
                    stock2Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated2));
                    stockNumber = stockNumber % item.goodsUnitTranslated2;
                }
                String stock1Number = "0";
                if (item.goodsUnitTranslated1 > 0) {
                    stock1Number = AndroidUtil.formatDouble((int) (stockNumber / item.goodsUnitTranslated1));
                    stockNumber = stockNumber % item.goodsUnitTranslated1;
                }
                String baseNumber = AndroidUtil.formatDouble(stockNumber);

                String currentSpecStock = "";
                if (!baseNumber.equalsIgnoreCase("0")) {
                    currentSpecStock = baseNumber + item.goodsUnitName;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock1Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock1Number + item.goodsUnitName1 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock2Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock2Number + item.goodsUnitName2 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!stock3Number.equalsIgnoreCase("0")) {
                    currentSpecStock = stock3Number + item.goodsUnitName3 + currentSpecStock;
                    if (currentSpecStock.contains("-")) {
                        currentSpecStock = currentSpecStock.substring(1);
                    }
                }
                if (!TextUtils.isEmpty(currentSpecStock)) {
                    if (Double.parseDouble(item.specStock) < 0) {
                        currentSpecStock = "-" + currentSpecStock;
                    }
                    baseStockText.setText(currentSpecStock);
                } else {
                    baseStockText.setText("0" + item.goodsUnitName);
                }
            } else {
                baseStockText2.setText(item.baseUnitName);
                baseStockText3.setText(item.baseUnitName);
                baseStockText.setText(AndroidUtil.trimTrailingZeros(item.specStock));
                actualStockText.setText(AndroidUtil.trimTrailingZeros(item.actualStock));
            }
            //盘盈盘亏差值
            double chazhi = Double.parseDouble(item.actualStock) - Double.parseDouble(item.specStock);
            if (chazhi != 0) {
                TextView chazhiText = (TextView) childView.findViewById(IdResources.chazhi_tv);
                if (chazhi > 0) {
                    chazhiText.setText("盘盈:" + AndroidUtil.formatDouble(chazhi) + item.baseUnitName);
                } else {
                    chazhiText.setText("盘亏:" + AndroidUtil.formatDouble(chazhi) + item.baseUnitName);
                    chazhiText.setTextColor(Color.RED);
                }
            }
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            (childView.findViewById(IdResources.view_click)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GoodsDetailActivity.start(JoinInventoryActivity.this, item);
                        }
                    });
            goodsListLayout.addView(childView);
        }
    }

    /**
     * Request code 1 is the camera scanner, started from the scan view and from the popups' second
     * callback; its "result" extra goes through queryGoods like a hardware scan, and a cancelled
     * scan is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            String code = data.getStringExtra("result");
            queryGoods(code);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.back_bt) {//返回
            finish();
        } else if (v.getId() == IdResources.caogao_bt) {
            JSONObject object = new JSONObject();
            try {
                if (!TextUtils.isEmpty(orderId)) {
                    object.put("order_id", orderId);
                }
                object.put("plan_id", planId);
                object.put("depot_id", (String) warehouseText.getTag());
                object.put("handle_id", AppSettings.getInstance().getUserId());
                object.put("handle_name", AppSettings.getInstance().getUsername());
                object.put("order_time", dateText.getText().toString());
                object.put("remark", remarkEdit.getText().toString());
                object.put("status", "0");
                JSONArray goodsArray = new JSONArray();
                for (int i = 0; i < goodsList.size(); i++) {
                    goodsArray.put(goodsList.get(i).toStocktakeJson());
                }
                if (goodsArray.length() == 0) {
                    Toast.makeText(JoinInventoryActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                    return;
                }
                object.put("details", goodsArray);
                if (loadingDialog == null)
                    loadingDialog = new WaitingPopup(this);
                loadingDialog.show();
                if (!TextUtils.isEmpty(orderId)) {
                    new ErpApi(this, handler, 1).updateOrder(object.toString());
                } else {
                    new ErpApi(this, handler, 1).createOrder(object.toString());
                }
            } catch (Exception e) {
                Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else if (v.getId() == IdResources.sure_bt) {
            // The final submit asks for confirmation first, then sends the same fields with status
            // "1". Before serialising, each item's baseStock is overwritten with specStock, so the
            // stock sent is the figure shown in the list. The reply comes to branch 1, which
            // finishes the screen on success.
            new EditConfirmPopup(
                    JoinInventoryActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                @Override
                public void onAction() {
                    JSONObject object = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(orderId)) {
                            object.put("order_id", orderId);
                        }
                        object.put("plan_id", planId);
                        object.put("depot_id", (String) warehouseText.getTag());
                        object.put("handle_id", AppSettings.getInstance().getUserId());
                        object.put("handle_name", AppSettings.getInstance().getUsername());
                        object.put("order_time", dateText.getText().toString());
                        object.put("remark", remarkEdit.getText().toString());
                        object.put("status", "1");
                        JSONArray goodsArray = new JSONArray();
                        for (int i = 0; i < goodsList.size(); i++) {
                            //修改库存数量
                            goodsList.get(i).baseStock = goodsList.get(i).specStock;
                            goodsArray.put(goodsList.get(i).toStocktakeJson());
                        }
                        if (goodsArray.length() == 0) {
                            Toast.makeText(JoinInventoryActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        object.put("details", goodsArray);
                        if (loadingDialog == null)
                            loadingDialog = new WaitingPopup(JoinInventoryActivity.this);
                        loadingDialog.show();
                        submitting = true;
                        if (!TextUtils.isEmpty(orderId)) {
                            new ErpApi(JoinInventoryActivity.this, handler, 1).updateOrder(object.toString());
                        } else {
                            new ErpApi(JoinInventoryActivity.this, handler, 1).createOrder(object.toString());
                        }
                    } catch (Exception e) {
                        Toast.makeText(JoinInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else if (v.getId() == IdResources.riqi_select) {
            // The picker opens on orderTime and returns both the text to show and a timestamp,
            // which goes back into orderTime so the next opening starts from the picked moment.
            DatePickerDialog2 dialog = new DatePickerDialog2(JoinInventoryActivity.this, orderTime, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String date, int timestamp) {
                    dateText.setText(date);
                    orderTime = timestamp;
                }
            });
            dialog.show("yyyy-MM-dd HH:mm:ss");
        } else if (v.getId() == IdResources.changku_select) {
            // The warehouse picker is built on first use and then reused with the depot list and
            // index it was given; a choice updates the tag that later queries and saves read.
            if (warehousePicker == null) {
                warehousePicker = new SelectPopup(this, "",
                        StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                            @Override
                            public void onSelect(TreeNode item) {
                                warehouseText.setTag(item.getId());
                                warehouseText.setText(item.getName());
                            }
                        });
            }
            warehousePicker.showPopup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, registers the scan receivers, then sends the draft query; the reply in
        // branch 2 leads either to a draft order (branch 7) or to the plan list (branch 3).
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_inventory);
        initViews();

        scanResultReceiver = new ScanResultReceiver();
        //以下设置条码广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanResultReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanResultReceiver, filter2, Context.RECEIVER_EXPORTED);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(br, filter3, Context.RECEIVER_EXPORTED);

        //查询一下草稿接口，查询是否有未上传的草稿数据，直接显示出来处理掉
        new ErpApi(this, handler, 2).getDraft();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared static goodsList and unregisters both receivers; a later instance
        // gets a fresh empty list from its onResume.
        super.onDestroy();

        goodsList = null;
        if (scanResultReceiver != null)
            unregisterReceiver(scanResultReceiver);
        unregisterReceiver(br);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Marks the screen hidden, so scan broadcasts are ignored until onResume sets the flag
        // again.
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        // Runs on first show and each time a child screen returns. The static list is recreated
        // when a destroy or successful save left it null. If the selection screen left entries in
        // pendingGoods, the first checked one is handled; otherwise the list is tidied and
        // redrawn.
        super.onResume();
        resumed = true;
        if (goodsList == null)
            goodsList = new ArrayList<>();
        //处理商品选择页返回的结果
        if (pendingGoods.size() > 0) {
            for (int i = 0; i < pendingGoods.size(); i++) {
                if (pendingGoods.get(i).isChecked) {
                    //选中了该商品，放到首位，并弹出输入框
                    StocktakeItem openItem = pendingGoods.get(i);
                    // For goods without shelf-life control, an existing entry with the same goods
                    // and spec id is taken out and reused, so its counts carry over and it moves
                    // to the top; batch goods are added as a new entry.
                    if (!openItem.shelfLifeCtrl.equalsIgnoreCase("1")) {
                        for (int k = 0; k < goodsList.size(); k++) {
                            if (goodsList.get(k).goodsId.equalsIgnoreCase(openItem.goodsId)
                                    && goodsList.get(k).specId.equalsIgnoreCase(openItem.specId)) {
                                openItem = goodsList.get(k);
                                goodsList.remove(k);
                                break;
                            }
                        }
                    }
                    goodsList.add(0, openItem);

                    final StocktakeItem finalOpenItem = openItem;
                    // The list is not redrawn here; the popup's first callback removes the first
                    // uploaded entry and redraws, and the second reopens the camera scanner.
                    StockInputPopup dialog = new StockInputPopup(JoinInventoryActivity.this, finalOpenItem, lastScanCode, new ActionCallback() {
                        @Override
                        public void onAction() {
                            for (int i = 0; i < goodsList.size(); i++) {
                                if (goodsList.get(i).isUploaded) {
                                    goodsList.remove(i);
                                    break;
                                }
                            }
                            refreshGoodsList();
                        }
                    }, new ActionCallback() {
                        @Override
                        public void onAction() {
                            Intent openCameraIntent = new Intent();
                            openCameraIntent.setClass(JoinInventoryActivity.this, CaptureActivity.class);
                            startActivityForResult(openCameraIntent, 1);
                        }
                    });
                    break;
                }
            }
            // Cleared whether or not an entry was checked, so leaving the selection screen without
            // a choice discards the matches.
            pendingGoods.clear();
        } else {
            // The first entry marked isUploaded, if any, is removed before the counts are summed.
            for (int i = 0; i < goodsList.size(); i++) {
                if (goodsList.get(i).isUploaded) {
                    goodsList.remove(i);
                    break;
                }
            }
            // A batch item's actual count becomes the sum of its batches' actual counts, with
            // empty ones counting as 0: batches "2", "" and "3.5" give 5.5 before formatDouble.
            // Items without batches keep their own count.
            for (int i = 0; i < goodsList.size(); i++) {
                //累计批次实盘数
                StocktakeItem item = goodsList.get(i);
                if (item.batchList.size() > 0) {
                    double stockCount = 0;
                    for (int j = 0; j < item.batchList.size(); j++) {
                        stockCount += (TextUtils.isEmpty(item.batchList.get(j).actualStock) ? 0 : Double.valueOf(item.batchList.get(j).actualStock));
                    }
                    item.actualStock = AndroidUtil.formatDouble(stockCount);
                }
            }
            refreshGoodsList();
        }
    }

    private ScanResultReceiver scanResultReceiver;

    /**
     * Reads the code from the "data" extra and falls back to "code"; an empty result shows a toast
     * instead of a query. Like br, it only acts while the screen is resumed and drops rapid
     * repeats.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) return;
            //过滤快速重复扫描
            if (DeviceUtils.isRapidRepeat()) return;
            String scanResult_1 = intent.getStringExtra("data");
            if (TextUtils.isEmpty(scanResult_1)) {
                scanResult_1 = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(scanResult_1)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Cuts at the first "{" and then at the first line break, as br does, so "123456\n"
            // queries "123456".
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
            queryGoods(scanResult_1);
        }
    }

}
