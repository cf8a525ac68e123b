/*
 * Builds a new stocktake order. The user picks a warehouse and a date, adds goods, enters counted
 * quantities and submits the whole list in one request. Goods come from a camera scan, hardware
 * scanner broadcasts, a goods id in the launching intent, or a multi-select screen. Scans and
 * warehouse changes go through processCode, which sends a goods query tagged with the current
 * time. resultHandler drops any reply whose tag is not the latest, turns the reply into
 * StocktakeItem objects, and either passes several matches to a selection screen or adds the
 * single match to the list. The list lives in the static goodsList, and onResume folds back what
 * other screens changed before redrawing it through refreshGoodsList.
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

import app.net.result.HttpResult;
import app.net.ErpApi;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.StockInputPopup;
import com.obnovia.stocktake.popup.WaitingPopup;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新建盘点单
 */

public class NewInventoryActivity extends BaseActivity implements View.OnClickListener {
    private EditText remarkEdit;
    private RelativeLayout scanView, backLayout;
    private TextView sureText, dateText, warehouseText, selectedCountText;
    private Button okButton;
    private LinearLayout tipLayout, goodsListLayout;
    private WaitingPopup loadingDialog;
    /**
     * Static, so the list survives between instances of this screen and is also handed to
     * SelectGoodsNewActivity. A successful submit sets it to null and onResume recreates it empty,
     * which is how the next order starts clean.
     */
    private static List<StocktakeItem> goodsList = new ArrayList<>();
    private ScanBroadcastReceiver scanReceiver;

    /**
     * Goods id of the last query made by id. processCode falls back to it when called with an
     * empty code, which is how a warehouse change repeats an id-based query.
     */
    private String goodsId;
    /**
     * Order date in whole seconds since the epoch. It starts at the moment the screen opens and is
     * replaced by the date picker. The submit sends the displayed text, not this number.
     */
    private int dateSeconds;
    private SelectPopup warehouseDialog;

    private Intent scanIntent = new Intent("ismart.intent.scandown");
    /**
     * True only between onResume and onPause. Both scan receivers ignore broadcasts while it is
     * false, so scans made while another screen is on top are dropped.
     */
    private boolean resumed;
    /**
     * Millisecond timestamp of the latest goods query, sent with it as its tag. resultHandler
     * accepts only the reply whose info equals this value, so a slower earlier reply is ignored.
     */
    private long requestTime;
    /**
     * Matches from the last query. When several matched, it stays filled so onResume can add the
     * one marked isChecked after the selection screen closes. It is cleared once a single match or
     * the chosen one has been added.
     */
    private List<StocktakeItem> pendingGoods = new ArrayList<>();
    /**
     * Code of the last query made by code, or empty when the last query was by goods id. It
     * decides which unit the detail screen opens on and is passed to StockInputPopup.
     */
    private String scanCode = "";

    /**
     * Opens the order screen without a query; entries left in the static goodsList from an
     * unsubmitted order are shown again by onResume.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NewInventoryActivity.class));
    }

    /**
     * The code is run through processCode right after the views are set up, as if it had just been
     * scanned.
     */
    public static void startWithScanCode(Context context, String scanCode) {
        Intent intent = new Intent(context, NewInventoryActivity.class);
        intent.putExtra("now_scan_code", scanCode);
        context.startActivity(intent);
    }

    /**
     * Sends a goods query from scanned text. A goods-detail link carrying "&id=" is queried by its
     * id and clears scanCode. Any other non-empty text is queried as a code. Empty text repeats
     * the query for goodsId if one is set. Each query carries the selected warehouse id and a
     * fresh requestTime, and callers show loadingDialog first so the matching reply can dismiss
     * it.
     */
    private void processCode(String url) {
        ErpApi erpApi;
        requestTime = System.currentTimeMillis();
        if (url.contains("a=goods_detail") && url.contains("&id=")) {
            goodsId = StringUtils2.parseQuery(url).get("id");
            scanCode = "";
            erpApi = new ErpApi(this, resultHandler, 0);
            erpApi.queryGoods("", goodsId, (String) warehouseText.getTag(), requestTime + "");
        } else if (!TextUtils.isEmpty(url)) {
            scanCode = url;
            erpApi = new ErpApi(this, resultHandler, 0);
            erpApi.queryGoods(url, "", (String) warehouseText.getTag(), requestTime + "");
        } else if (!TextUtils.isEmpty(goodsId)) {
            erpApi = new ErpApi(this, resultHandler, 0);
            erpApi.queryGoods("", goodsId, (String) warehouseText.getTag(), requestTime + "");
        }
    }

    /**
     * Built on the main thread during field setup, so replies run on the UI thread. Queries are
     * created with 0 and the submit with 1, matching the two cases below.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies arriving after the screen closes are dropped, so no toast or popup appears
            // for a closed activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            HttpResult result;
            switch (msg.what) {
                case 0:
                    result = (HttpResult) msg.getData().getSerializable("result");
                    // 只处理最近一次请求的结果
                    if (!result.getInfo().equalsIgnoreCase(requestTime + "")) {
                        return;
                    }
                    // Reached only by the latest reply, so a stale reply leaves the dialog up
                    // while the newer query is still pending.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (result.isSuccess()) {
                        // Replaced rather than cleared, so a list object passed elsewhere earlier
                        // is left as it was.
                        pendingGoods = new ArrayList<>();
                        JSONObject jsonObject = result.getJson();
                        try {
                            jsonObject = jsonObject.getJSONObject("datas");
                            if (!jsonObject.isNull("list")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                // Each entry of datas.list may hold several specifications in
                                // spec_attr, and each becomes its own StocktakeItem carrying the
                                // entry's is_more_unit flag ("0" when absent). An entry without
                                // spec_attr adds nothing, so a reply with entries can still yield
                                // zero items and the not-found toast.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String uniteFlag = "0";
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    if (!json.isNull("is_more_unit")) {
                                        uniteFlag = json.getString("is_more_unit");
                                    }
                                    if (!json.isNull("spec_attr")) {
                                        JSONArray specJSONArray = json.getJSONArray("spec_attr");
                                        for (int k = 0; k < specJSONArray.length(); k++) {
                                            StocktakeItem goodsItem = new StocktakeItem(specJSONArray.getJSONObject(k));
                                            goodsItem.isMoreUnit = uniteFlag;
                                            goodsItem.splitStockByUnit();
                                            pendingGoods.add(goodsItem);
                                        }
                                    }
                                }
                                if (pendingGoods.size() == 0) {
                                    Toast.makeText(NewInventoryActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                                }
                                // Several matches open the selection screen and leave pendingGoods
                                // filled, so onResume adds the chosen one. Exactly one match is
                                // added here.
                                if (pendingGoods.size() > 1) {
                                    GoodsSelectActivity.start(NewInventoryActivity.this, pendingGoods);
                                } else if (pendingGoods.size() > 0) {
                                    StocktakeItem stocktakeItem = pendingGoods.get(0);

                                    // Shelf-life goods open GoodsDetailActivity: on the scanned
                                    // unit for multi-unit goods, and on index 5 for single-unit
                                    // goods. All other goods get a zeroed count and the
                                    // StockInputPopup.
                                    if (stocktakeItem.isMoreUnit.equalsIgnoreCase("1") && stocktakeItem.shelfLifeCtrl.equalsIgnoreCase("1")) {
                                        goodsList.add(0, stocktakeItem);
                                        refreshGoodsList();
                                        // Re-read after the refresh. If the goods was already
                                        // listed, refreshGoodsList drops the new object and moves
                                        // the listed one to the top, so the detail screen edits
                                        // the existing entry.
                                        stocktakeItem = goodsList.get(0);
                                        // 按扫到的条码所属的单位打开详情
                                        if (!TextUtils.isEmpty(scanCode)) {
                                            // The scanned code is compared with the barcode and
                                            // goods number of each unit: fields without a suffix
                                            // open unit 0, suffix 1 opens unit 1, and so on up to
                                            // 3. A code matching none of them opens no screen,
                                            // although the item stays in the list.
                                            if (scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode) || scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber)) {
                                                GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 0);
                                            } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode1) || scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber1)) {
                                                GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 1);
                                            } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode2) || scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber2)) {
                                                GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 2);
                                            } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode3) || scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber3)) {
                                                GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 3);
                                            }
                                        } else {
                                            // The query was made by goods id, so no code picks the
                                            // unit and the detail opens on unit 0.
                                            GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 0);
                                        }
                                    } else if (stocktakeItem.shelfLifeCtrl.equalsIgnoreCase("1")) {
                                        goodsList.add(0, stocktakeItem);
                                        refreshGoodsList();
                                        stocktakeItem = goodsList.get(0);
                                        GoodsDetailActivity.start(NewInventoryActivity.this, stocktakeItem, 5);
                                    } else {
                                        // Clears the total and every per-unit count, so the popup
                                        // starts input from zero.
                                        stocktakeItem.actualStock = "0";
                                        stocktakeItem.actualStock0 = "0";
                                        stocktakeItem.actualStock1 = "0";
                                        stocktakeItem.actualStock2 = "0";
                                        stocktakeItem.actualStock3 = "0";

                                        goodsList.add(0, stocktakeItem);
                                        refreshGoodsList();
                                        // Same re-read as above, so the popup edits the listed
                                        // entry when the goods was already in the list.
                                        stocktakeItem = goodsList.get(0);
                                        // The first callback removes the first entry marked
                                        // isUploaded and redraws the list. The second opens the
                                        // camera with request code 1, whose result returns through
                                        // onActivityResult.
                                        new StockInputPopup(NewInventoryActivity.this, stocktakeItem, scanCode, new ActionCallback() {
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
                                                Intent intent = new Intent();
                                                intent.setClass(NewInventoryActivity.this, CaptureActivity.class);
                                                startActivityForResult(intent, 1);
                                            }
                                        });
                                    }
                                    // Cleared so the next onResume does not treat this single
                                    // match as a pending selection.
                                    pendingGoods.clear();
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or list error ends handling and shows its message in a
                            // toast.
                            e.printStackTrace();
                            Toast.makeText(NewInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A failed query shows the server message and leaves the list unchanged.
                        Toast.makeText(NewInventoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Submit reply. On success the static list is set to null so the next order starts
                // empty, and the screen closes. On failure everything is kept so the user can
                // retry.
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        goodsList = null;
                        finish();
                    } else {
                        Toast.makeText(NewInventoryActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Opens the screen and, once the views are set up, queries the goods with this id in the
     * preselected warehouse; see onCreate.
     */
    public static void startWithGoodsId(Context context, String goodsId) {
        Intent intent = new Intent(context, NewInventoryActivity.class);
        intent.putExtra("goods_id", goodsId);
        context.startActivity(intent);
    }

    /**
     * Binds views and listeners and sets the starting date and warehouse. It must run before any
     * query, because every query reads the warehouse id from warehouseText's tag.
     */
    private void initViews() {
        backLayout = (RelativeLayout) findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);

        sureText = (TextView) findViewById(IdResources.sure_bt);
        sureText.setOnClickListener(this);

        dateText = (TextView) findViewById(IdResources.riqi_select);
        // Seconds since the epoch fit in an int, while the same time in milliseconds does not, so
        // the value is multiplied by 1000L, a long, before formatting.
        dateSeconds = (int) (System.currentTimeMillis() / 1000);
        dateText.setText(DateUtil.formatMillis("", dateSeconds * 1000L));
        dateText.setOnClickListener(this);

        warehouseText = (TextView) findViewById(IdResources.changku_select);
        warehouseText.setOnClickListener(this);

        selectedCountText = (TextView) findViewById(IdResources.yixuan_zhong_tv);
        okButton = (Button) findViewById(IdResources.ok_bt);
        okButton.setOnClickListener(this);
        goodsListLayout = (LinearLayout) findViewById(IdResources.goods_list_ll);
        remarkEdit = (EditText) findViewById(IdResources.remark_et);
        remarkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkEdit.setFocusable(true);
                remarkEdit.setFocusableInTouchMode(true);
                remarkEdit.requestFocus();
            }
        });

        tipLayout = (LinearLayout) findViewById(IdResources.tishi_ll);

        // Preselects the warehouse chosen on StocktakeMainActivity when its index lies inside
        // depotList. Otherwise the tag stays unset until the user picks a warehouse.
        if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex) {
            warehouseText.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
            warehouseText.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
        }

        scanView = (RelativeLayout) findViewById(IdResources.to_scan_view);
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewInventoryActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // Opens the multi-select screen with the current list and warehouse id. Its changes show
        // up through the redraw in onResume.
        findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectGoodsNewActivity.startMultiSelect(NewInventoryActivity.this, goodsList, (String) warehouseText.getTag());
            }
        });
    }

    /**
     * Redraws every row from goodsList after folding duplicates together. Duplicates are matched
     * by getKey while scanning from the end. For a key seen twice, both entries are removed and
     * the one nearer the end is put back at the top. Example: [A new, B, A old] becomes [A old, B]
     * with a toast, so counts already made on the old entry are kept.
     */
    private void refreshGoodsList() {
        // 重复的商品移到列表顶部
        Hashtable<String, StocktakeItem> table = new Hashtable<>();
        List<Object> checkedGoods = new ArrayList<>();
        for (int i = goodsList.size() - 1; i >= 0; i--) {
            StocktakeItem stocktakeItem = goodsList.get(i);
            if (table.containsKey(stocktakeItem.getKey())) {
                checkedGoods.add(0, table.get(stocktakeItem.getKey()));
                table.remove(stocktakeItem.getKey());
            } else {
                table.put(stocktakeItem.getKey(), stocktakeItem);
            }
        }

        for (int i = goodsList.size() - 1; i >= 0; i--) {
            if (!table.containsKey(goodsList.get(i).getKey())) {
                goodsList.remove(i);
            }
        }

        if (checkedGoods.size() > 0) {
            for (int i = 0; i < checkedGoods.size(); i++) {
                goodsList.add(0, (StocktakeItem) checkedGoods.get(i));
            }
            Toast.makeText(this, "商品已在列表中，排序已自动置顶", Toast.LENGTH_LONG).show();
        }

        // The tip is hidden while the list is non-empty and shown again once it is empty.
        tipLayout.setVisibility(goodsList.size() > 0 ? View.GONE : View.VISIBLE);

        // The count text fills the placeholder of the yixuan_zhong string with the list size.
        selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), goodsList.size()));
        goodsListLayout.removeAllViews();
        for (int i = 0; i < goodsList.size(); i++) {
            final StocktakeItem goodsItem = goodsList.get(i);
            // A fresh row is inflated for each item on every refresh; the old rows were removed
            // just above, so no row is reused.
            View rootView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_st, null);
            ((TextView) rootView.findViewById(IdResources.goods_name)).setText(goodsItem.goodsName);
            if (!TextUtils.isEmpty(goodsItem.specName)) {
                ((TextView) rootView.findViewById(IdResources.spec_name)).setText(goodsItem.specName);
            } else {
                rootView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }

            TextView skuStockTV = (TextView) rootView.findViewById(IdResources.spec_stock);
            TextView firstUnitTV = (TextView) rootView.findViewById(IdResources.base_unit_name);
            TextView secondUnitTV = (TextView) rootView.findViewById(IdResources.base_unit_name1);
            TextView actualStockTV = (TextView) rootView.findViewById(IdResources.actual_stock);

            // Multi-unit goods show a unit legend and quantities split by unit. Single-unit goods
            // show plain numbers with the base unit as both labels.
            if (goodsItem.isMoreUnit.equalsIgnoreCase("1")) {
                rootView.findViewById(IdResources.units_name_ll).setVisibility(View.VISIBLE);
                TextView unitsNameTV = (TextView) rootView.findViewById(IdResources.units_name);
                // The legend starts with the base unit name. Each named extra unit adds its name
                // and, in brackets, its size in base units, separated by "、".
                String unitStr = goodsItem.baseUnitName;
                if (!TextUtils.isEmpty(goodsItem.goodsUnitName1)) {
                    unitStr = unitStr + "、" + goodsItem.goodsUnitName1 + "(" + AndroidUtil.formatDouble(goodsItem.goodsUnitTranslated1) + goodsItem.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(goodsItem.goodsUnitName2)) {
                    unitStr = unitStr + "、" + goodsItem.goodsUnitName2 + "(" + AndroidUtil.formatDouble(goodsItem.goodsUnitTranslated2) + goodsItem.baseUnitName + ")";
                }
                if (!TextUtils.isEmpty(goodsItem.goodsUnitName3)) {
                    unitStr = unitStr + "、" + goodsItem.goodsUnitName3 + "(" + AndroidUtil.formatDouble(goodsItem.goodsUnitTranslated3) + goodsItem.baseUnitName + ")";
                }
                unitsNameTV.setText(unitStr);

                firstUnitTV.setVisibility(View.GONE);
                secondUnitTV.setVisibility(View.GONE);

                // Builds the counted quantity as largest unit first, smallest last, skipping parts
                // equal to "0". A minus is stripped at each step and added back only when
                // any part is negative. If every part is zero it shows "0" plus the base unit
                // name.
                String actualStockStr = "";
                if (!goodsItem.actualStock0.equalsIgnoreCase("0")) {
                    actualStockStr = goodsItem.actualStock0 + goodsItem.baseUnitName;
                    if (actualStockStr.contains("-")) {
                        actualStockStr = actualStockStr.substring(1);
                    }
                }

                if (!goodsItem.actualStock1.equalsIgnoreCase("0")) {
                    actualStockStr = goodsItem.actualStock1 + goodsItem.goodsUnitName1 + actualStockStr;
                    if (actualStockStr.contains("-")) {
                        actualStockStr = actualStockStr.substring(1);
                    }
                }

                if (!goodsItem.actualStock2.equalsIgnoreCase("0")) {
                    actualStockStr = goodsItem.actualStock2 + goodsItem.goodsUnitName2 + actualStockStr;
                    if (actualStockStr.contains("-")) {
                        actualStockStr = actualStockStr.substring(1);
                    }
                }

                if (!goodsItem.actualStock3.equalsIgnoreCase("0")) {
                    actualStockStr = goodsItem.actualStock3 + goodsItem.goodsUnitName3 + actualStockStr;
                    if (actualStockStr.contains("-")) {
                        actualStockStr = actualStockStr.substring(1);
                    }
                }
                if (!TextUtils.isEmpty(actualStockStr)) {
                    if (goodsItem.actualStock0.contains("-") || goodsItem.actualStock1.contains("-")
                            || goodsItem.actualStock2.contains("-") || goodsItem.actualStock3.contains("-")) {
                        actualStockStr = "-" + actualStockStr;
                    }
                } else {
                    actualStockStr = "0" + goodsItem.baseUnitName;
                }

                actualStockTV.setText(actualStockStr);

                // 将库存按大单位到小单位拆分
                double skuStock_2 = Double.parseDouble(goodsItem.specStock);
                String third_2 = "0";
                String second_2 = "0";
                String first_2 = "0";
                // Each step takes whole units of the larger size and keeps the remainder in base
                // units; a rate of 0 skips that unit. Example: 150 with rate3 100 and rate1 12
                // gives third 1 with remainder 50, then first 4 with remainder 2. Java's cast and
                // % both keep the sign of the stock, so a negative stock yields negative parts.
                if (goodsItem.goodsUnitTranslated3 > 0) {
                    third_2 = (int) (skuStock_2 / goodsItem.goodsUnitTranslated3) + "";
                    skuStock_2 = skuStock_2 % goodsItem.goodsUnitTranslated3;
                    third_2 = AndroidUtil.formatDouble(Double.parseDouble(third_2));
                }
                if (goodsItem.goodsUnitTranslated2 > 0) {
                    second_2 = (int) (skuStock_2 / goodsItem.goodsUnitTranslated2) + "";
                    skuStock_2 = skuStock_2 % goodsItem.goodsUnitTranslated2;
                    second_2 = AndroidUtil.formatDouble(Double.parseDouble(second_2));
                }

                if (goodsItem.goodsUnitTranslated1 > 0) {
                    first_2 = (int) (skuStock_2 / goodsItem.goodsUnitTranslated1) + "";
                    skuStock_2 = skuStock_2 % goodsItem.goodsUnitTranslated1;
                    first_2 = AndroidUtil.formatDouble(Double.parseDouble(first_2));

                }

                // What is left is smaller than the smallest listed unit and is shown in base
                // units.
                String baseNum_2 = AndroidUtil.formatDouble(skuStock_2);

                // Each prepend strips one leading character when the text holds "-", so no part
                // shows its own minus. One minus is added back at the end when the book stock
                // is negative. Example: -30 with rate 12 shows "-2" + unitName1 + "6" +
                // baseUnitName.
                String skuStockStr_2 = "";
                if (!baseNum_2.equalsIgnoreCase("0")) {
                    skuStockStr_2 = baseNum_2 + goodsItem.baseUnitName;
                    if (skuStockStr_2.contains("-")) {
                        skuStockStr_2 = skuStockStr_2.substring(1);
                    }
                }

                if (!first_2.equalsIgnoreCase("0")) {
                    skuStockStr_2 = first_2 + goodsItem.goodsUnitName1 + skuStockStr_2;
                    if (skuStockStr_2.contains("-")) {
                        skuStockStr_2 = skuStockStr_2.substring(1);
                    }
                }

                if (!second_2.equalsIgnoreCase("0")) {
                    skuStockStr_2 = second_2 + goodsItem.goodsUnitName2 + skuStockStr_2;
                    if (skuStockStr_2.contains("-")) {
                        skuStockStr_2 = skuStockStr_2.substring(1);
                    }
                }

                if (!third_2.equalsIgnoreCase("0")) {
                    skuStockStr_2 = third_2 + goodsItem.goodsUnitName3 + skuStockStr_2;
                    if (skuStockStr_2.contains("-")) {
                        skuStockStr_2 = skuStockStr_2.substring(1);
                    }
                }

                if (!TextUtils.isEmpty(skuStockStr_2)) {
                    if (Double.parseDouble(goodsItem.specStock) < 0) {
                        skuStockStr_2 = "-" + skuStockStr_2;
                    }

                    skuStockTV.setText(skuStockStr_2);
                } else {
                    skuStockTV.setText("0" + goodsItem.baseUnitName);
                }
            } else {
                // Only one unit exists, so both labels show the base unit name.
                firstUnitTV.setText(goodsItem.baseUnitName);
                secondUnitTV.setText(goodsItem.baseUnitName);
                skuStockTV.setText(AndroidUtil.trimTrailingZeros(goodsItem.specStock));
                actualStockTV.setText(AndroidUtil.trimTrailingZeros(goodsItem.actualStock));
            }

            // The difference uses the base-unit totals actualStock and specStock, and both must
            // parse as numbers or Double.parseDouble throws. A positive result is a surplus; a
            // negative one is a loss, shown in red with its minus sign. Example: counted 8 against
            // book 10 shows "盘亏:-2.0". Zero leaves the label as laid out.
            double chazhiCount = Double.parseDouble(goodsItem.actualStock) - Double.parseDouble(goodsItem.specStock);
            if (chazhiCount != 0) {
                TextView chazhiCountTV = (TextView) rootView.findViewById(IdResources.chazhi_tv);
                if (chazhiCount > 0) {
                    chazhiCountTV.setText("盘盈:" + chazhiCount);
                } else {
                    chazhiCountTV.setText("盘亏:" + chazhiCount);
                    chazhiCountTV.setTextColor(Color.RED);
                }
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Tapping the row's click area opens the item's details. On return, onResume drops an
            // uploaded entry and re-totals batches.
            RelativeLayout clickView = (RelativeLayout) rootView.findViewById(IdResources.view_click);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailActivity.start(NewInventoryActivity.this, goodsItem);
                }
            });
            goodsListLayout.addView(rootView);
        }

        // The soft keyboard is hidden 200 ms after each refresh, on the timer's own thread. Any
        // exception there is swallowed, and a new Timer is created on every refresh and cancelled
        // once its task has run.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                if (remarkEdit != null) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(remarkEdit.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
                timer.cancel();
            }

        };
        timer.schedule(timerTask, 200);
    }

    /**
     * Only the camera scan (request 1) is handled. Its text goes through processCode behind the
     * loading dialog. A cancelled scan does not return RESULT_OK and does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String result = data.getStringExtra("result");

                if (loadingDialog == null) {
                    loadingDialog = new WaitingPopup(this);
                }
                loadingDialog.show();
                processCode(result);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.back_bt) {
            finish();
        } else if (v.getId() == IdResources.sure_bt) {
            // Submit asks for confirmation first. The body is built inside the confirm callback,
            // so it reflects the list at the moment of confirming.
            new EditConfirmPopup(this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                @Override
                public void onAction() {
                    JSONObject reqBody = new JSONObject();
                    try {
                        reqBody.put("depot_id", (String) warehouseText.getTag());
                        // order_time is the date text as displayed, in the picker's format once a
                        // date has been picked.
                        reqBody.put("order_time", dateText.getText().toString());
                        reqBody.put("remark", remarkEdit.getText().toString());
                        JSONArray jsonReq = new JSONArray();
                        // Each item contributes its own toStocktakeJson object. An empty list
                        // shows a toast and sends no request.
                        for (int i = 0; i < goodsList.size(); i++) {
                            StocktakeItem goodsItem = goodsList.get(i);
                            jsonReq.put(goodsItem.toStocktakeJson());
                        }

                        if (jsonReq.length() == 0) {
                            Toast.makeText(NewInventoryActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        reqBody.put("details", jsonReq);

                        if (loadingDialog == null) {
                            loadingDialog = new WaitingPopup(NewInventoryActivity.this);
                        }
                        loadingDialog.show();
                        // Created with 1, so the reply reaches the submit case of resultHandler.
                        ErpApi erpApi = new ErpApi(NewInventoryActivity.this, resultHandler, 1);
                        erpApi.commitStocktake(reqBody.toString());
                    } catch (Exception e) {
                        Toast.makeText(NewInventoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else if (v.getId() == IdResources.riqi_select) {
            // The picker opens at dateSeconds and writes back both the formatted text and the new
            // seconds.
            DatePickerDialog2 datePickerDialog = new DatePickerDialog2(this, dateSeconds, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String time, int timeInSeconds) {
                    dateText.setText(time);
                    dateSeconds = timeInSeconds;
                }
            });
            datePickerDialog.show("yyyy-MM-dd HH:mm:ss");
        } else if (v.getId() == IdResources.changku_select) {
            // The warehouse popup is built once and reused. It opens at StocktakeMainActivity's
            // index, and a pick here does not change that index.
            if (warehouseDialog == null) {
                warehouseDialog = new SelectPopup(this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode node) {
                        warehouseText.setTag(node.getId());
                        warehouseText.setText(node.getName());

                        if (loadingDialog == null) {
                            loadingDialog = new WaitingPopup(NewInventoryActivity.this);
                        }

                        // Queries take the warehouse id, so the last goods query is repeated for
                        // the new warehouse. processCode receives scanCode and falls back to
                        // goodsId when scanCode is empty.
                        if (!TextUtils.isEmpty(scanCode) || !TextUtils.isEmpty(goodsId)) {
                            loadingDialog.show();
                            processCode(scanCode);
                        }
                    }
                });
            }
            warehouseDialog.showPopup();
        }
    }

    /**
     * Sets up the views first, because the start-up query reads the warehouse tag. It then
     * registers the scanner receivers and starts a query from the launching intent, where a scan
     * code takes priority over a goods id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_inventory);

        initViews();
        scanReceiver = new ScanBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qs.scancode");
        // Registered as exported so broadcasts sent by other apps can reach it. One
        // ScanBroadcastReceiver instance is registered for two actions; the third action goes to
        // intentReceiver, which reads a different extra.
        registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        scanCode = getIntent().getStringExtra("now_scan_code");
        if (!TextUtils.isEmpty(scanCode)) {
            processCode(scanCode);
        } else {
            // getStringExtra returns null when the extra is missing. scanCode is reset to ""
            // because a warehouse change passes it to processCode, which calls contains on it.
            scanCode = "";
            goodsId = getIntent().getStringExtra("goods_id");
            if (!TextUtils.isEmpty(goodsId)) {
                // 拉取货号为goodsId的商品信息
                requestTime = System.currentTimeMillis();
                ErpApi erpApi = new ErpApi(this, resultHandler, 0);
                erpApi.queryGoods("", goodsId, (String) warehouseText.getTag(), requestTime + "");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single unregister call removes both registrations of scanReceiver.
        unregisterReceiver(scanReceiver);
        unregisterReceiver(intentReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the android.intent.ACTION_DECODE_DATA broadcast and reads the code from the
     * barcode_string extra.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }

            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String barcodeStr = intent.getStringExtra("barcode_string");
            if (barcodeStr == null) {
                return;
            }
            // Keeps only the text before the first "{" and then before the first line break, so
            // "123\r\n" becomes "123". Text that ends up empty is ignored.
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
            if (barcodeStr.isEmpty()) {
                return;
            }

            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(NewInventoryActivity.this);
            }
            loadingDialog.show();

            processCode(barcodeStr);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Lets both scan receivers drop scans while another screen is on top.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A successful submit set the static list to null, so a new empty list starts the next
        // order.
        if (goodsList == null) {
            goodsList = new ArrayList<>();
        }

        // A filled pendingGoods means several matches went to GoodsSelectActivity. Only the first
        // item marked isChecked is added, and the rest are dropped by the clear below.
        if (pendingGoods.size() > 0) {
            // 选择了商品
            for (int i = 0; i < pendingGoods.size(); i++) {
                if (pendingGoods.get(i).isChecked) {
                    StocktakeItem item = pendingGoods.get(i);
                    // For goods without shelf-life control, an entry already listed with the same
                    // goodsId and specId is reused and moved to the top, so its earlier counts
                    // carry over. Shelf-life goods skip this lookup.
                    if (!item.shelfLifeCtrl.equalsIgnoreCase("1")) {
                        for (int j = 0; j < goodsList.size(); j++) {
                            if (goodsList.get(j).goodsId.equalsIgnoreCase(item.goodsId)
                                    && goodsList.get(j).specId.equalsIgnoreCase(item.specId)) {
                                // 存在同货号同规格的，改用列表中已有的该商品
                                item = goodsList.get(j);
                                goodsList.remove(j);
                                break;
                            }
                        }
                    }

                    goodsList.add(0, item);
                    // The popup opens before any redraw, and the list is redrawn in its first
                    // callback. Until then the new item is in goodsList but not on screen.
                    new StockInputPopup(this, item, scanCode, new ActionCallback() {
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
                            Intent intent = new Intent();
                            intent.setClass(NewInventoryActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });

                    break;
                }
            }

            pendingGoods.clear();
        } else {
            // Coming back from another screen: the first entry marked isUploaded is dropped, and
            // the remaining items are re-totalled and redrawn.
            for (int i = 0; i < goodsList.size(); i++) {
                if (goodsList.get(i).isUploaded) {
                    goodsList.remove(i);
                    break;
                }
            }
            // 按明细数量汇总更新实盘数
            for (int i = 0; i < goodsList.size(); i++) {
                StocktakeItem stocktakeItem = goodsList.get(i);
                // Only items with batches are re-totalled. A blank batch count adds 0, so batches
                // "3", "" and "2.5" sum to 5.5.
                if (stocktakeItem.batchList.size() > 0) {
                    double total = 0;
                    for (int j = 0; j < stocktakeItem.batchList.size(); j++) {
                        total += !TextUtils.isEmpty(stocktakeItem.batchList.get(j).actualStock) ? Double.valueOf(stocktakeItem.batchList.get(j).actualStock) : 0;
                    }

                    stocktakeItem.actualStock = AndroidUtil.formatDouble(total);
                }
            }

            refreshGoodsList();
        }
    }

    /**
     * Receives the com.qs.scancode and com.scancode.resault broadcasts. The code is read from the
     * data extra, or from code when data is empty, and a toast is shown when both are empty.
     * Trimming and the loading dialog work as in intentReceiver.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String scanResult = intent.getStringExtra("data");
            if (TextUtils.isEmpty(scanResult)) {
                scanResult = intent.getStringExtra("code");
            }

            if (TextUtils.isEmpty(scanResult)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (scanResult.contains("{")) {
                scanResult = scanResult.substring(0, scanResult.indexOf("{"));
            }

            if (scanResult.contains("\r\n")) {
                scanResult = scanResult.substring(0, scanResult.indexOf("\r\n"));
            }

            if (scanResult.contains("\r")) {
                scanResult = scanResult.substring(0, scanResult.indexOf("\r"));
            }

            if (scanResult.contains("\n")) {
                scanResult = scanResult.substring(0, scanResult.indexOf("\n"));
            }
            if (scanResult.isEmpty()) {
                return;
            }

            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(NewInventoryActivity.this);
            }
            loadingDialog.show();
            processCode(scanResult);
        }
    }
}
