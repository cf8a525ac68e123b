/*
 * Looks up a single goods item, shows its prices for the chosen warehouse and sends edited prices
 * back through ErpApi. Codes arrive from the camera screen through onActivityResult, from scanner
 * broadcasts through the two receivers, or from launch extras. All of these go through
 * searchGoods, whose answer resultHandler case 0 turns into the selection, directly for one match
 * or through another screen and onResume for several. refreshGoodsView then lays out either the
 * head-office editors (warehouse tag "0") or the store editor. The confirm button reads those
 * editors to build a price-rule request, which case 1 answers.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickPriceChangeActivity extends BaseActivity implements View.OnClickListener {

    private ScanResultReceiver scanResultReceiver;
    /**
     * Both scan receivers drop broadcasts unless this is true, so a scan made while another screen
     * is in front triggers no query here.
     */
    private boolean resumed;  // 当前activity是否已经显示在最前端
    {
        new Intent("ismart.intent.scandown");
    }
    private boolean requesting;
    /**
     * Created lazily by whichever path first starts a request; each query or submit shows it, and
     * the handler closes it when the answer arrives.
     */
    private WaitingPopup loadingDialog;
    private SelectPopup warehouseDialog;  // 仓库选择弹窗对象
    private TextView warehouseSelectView;  // 仓库选择按钮
    /**
     * Only element 0 is displayed and submitted. The handler sets this to null after a successful
     * submit, and onResume replaces a null with an empty list.
     */
    private List<StocktakeItem> selectedGoods = new ArrayList<>();  // 当前选中货品的列表
    /**
     * Holds query results while several matches wait for the user's pick; onResume takes the
     * checked item from it and empties it.
     */
    private List<StocktakeItem> searchedGoods = new ArrayList<>();  // 当前货品列表
    private RelativeLayout backLayout;
    private TextView sureButton;
    /**
     * The three head-office editors are bound only when refreshGoodsView runs its branch for
     * warehouse tag "0"; until then they are null.
     */
    private EditText goodsCostEt;
    private EditText goodsPriceEt;
    private EditText goodsPromotePriceEt;
    private EditText pickupSalePriceEt;
    /**
     * Bound only when the shared diy price list is non-empty; the confirm handler skips diy rules
     * while this is null.
     */
    private LinearLayout diyPriceLayout;
    private Button okButton;
    private LinearLayout tipLayout;  // 提示区域
    private RelativeLayout toScanView;
    /**
     * Last scanned text, used to choose which of the three unit variants a result shows; empty
     * when the lookup was by goods id.
     */
    private String scanCode = "";
    /**
     * Goods id of the last link or launch lookup, queried again when searchGoods gets empty text,
     * as on a warehouse change with no scan.
     */
    private String goodsId = "";

    /**
     * Opens this screen so that onCreate runs a lookup for the given code straight away.
     */
    public static void startWithScanCode(Context context, String scanCode) {
        Intent intent = new Intent(context, QuickPriceChangeActivity.class);
        intent.putExtra("now_scan_code", scanCode);
        context.startActivity(intent);
    }

    /**
     * Picks the lookup key from the scanned text. Text with both "a=goods_detail" and "&id=" is
     * handled as a goods link and looked up by its id query parameter. This branch empties
     * scanCode. Any other non-empty text becomes scanCode and is looked up as a barcode or
     * number. Empty text re-queries the last goods id, if there is one. Every query passes the
     * warehouse tag, so results hold that warehouse's prices.
     */
    private void searchGoods(String barcode) {
        if (barcode.contains("a=goods_detail") && barcode.contains("&id=")) {
            goodsId = StringUtils2.parseQuery(barcode).get("id");
            // Clearing scanCode stops the handler and refreshGoodsView from matching the link text
            // against unit codes, so the item keeps its default unit.
            scanCode = "";
            new ErpApi(this, resultHandler, 0).queryGoodsPrice("", goodsId, (String) warehouseSelectView.getTag());
        } else if (!TextUtils.isEmpty(barcode)) {
            scanCode = barcode;
            new ErpApi(this, resultHandler, 0).queryGoodsPrice(barcode, "", (String) warehouseSelectView.getTag());
        } else if (!TextUtils.isEmpty(goodsId)) {
            new ErpApi(this, resultHandler, 0).queryGoodsPrice("", goodsId, (String) warehouseSelectView.getTag());
        }
    }

    /**
     * Opens this screen for a goods id; onCreate queries it only when no scan code extra is
     * present.
     */
    public static void startWithGoodsId(Context context, String goodsId) {
        Intent intent = new Intent(context, QuickPriceChangeActivity.class);
        intent.putExtra("goods_id", goodsId);
        context.startActivity(intent);
    }

    /**
     * Binds the controls, wires their clicks and seeds the warehouse selector from
     * StocktakeMainActivity's shared list and index. The selector's tag receives the warehouse id,
     * and every query and the head-office check read that tag, so this must run before any lookup.
     */
    private void initViews() {
        TextView cancelTextView = (TextView)findViewById(IdResources.cancel_tv);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Back, confirm and warehouse views share this activity's onClick, which tells them apart
        // by view id.
        backLayout = findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);
        sureButton = (TextView) findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);
        warehouseSelectView = (TextView)findViewById(IdResources.changku_select);
        warehouseSelectView.setOnClickListener(this);
        okButton = (Button) findViewById(IdResources.ok_bt);
        okButton.setOnClickListener(this);
        tipLayout = (LinearLayout) findViewById(IdResources.tishi_ll);
        // Guards against an index past the end, such as an empty list with index 0; in that case
        // the selector gets no tag, and queries pass a null warehouse.
        if (StocktakeMainActivity.depotPickupList.size() > StocktakeMainActivity.depotPickupIndex) {
            warehouseSelectView.setTag(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getId());
            warehouseSelectView.setText(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getName());
        }
        toScanView = findViewById(IdResources.to_scan_view);
        toScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(QuickPriceChangeActivity.this, CaptureActivity.class);
                // Request code 1 is the one onActivityResult checks for the camera result.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current selection list and the warehouse id to the picker screen.
                SelectGoodsNewActivity.startSingleSelect(QuickPriceChangeActivity.this, selectedGoods, (String)warehouseSelectView.getTag());
            }
        });
    }

    /**
     * Redraws the goods area from element 0 of selectedGoods, or shows the tip area when nothing
     * is selected. The warehouse tag picks the layout: "0" shows the head-office block with cost,
     * sale, promote and diy prices and binds their editors, and any other tag shows the store
     * block with only the pickup price editor. Each run removes and inflates the diy rows again,
     * so text typed into them is lost on a refresh.
     */
    private void refreshGoodsView() {
        LinearLayout goodsLayout = (LinearLayout) findViewById(IdResources.goods_ll);
        if (selectedGoods.size() > 0) {
            tipLayout.setVisibility(View.GONE);
            goodsLayout.setVisibility(View.VISIBLE);
            StocktakeItem stocktakeGoods = selectedGoods.get(0);
            ImageView goodsImageView = (ImageView)findViewById(IdResources.goods_iv);
            GlideApp.with(this).load(stocktakeGoods.mainImg).into(goodsImageView);
            ((TextView)findViewById(IdResources.goods_name)).setText(stocktakeGoods.goodsName);
            // The spec row is hidden when specName is empty. Below it, the unit label shows only
            // the unit name when that name equals the base unit name ignoring case; otherwise it
            // appends the conversion, e.g. unit "box", factor 12 and base "pcs" give "box (=" plus
            // the formatted 12 plus "pcs)".
            LinearLayout specLayout = (LinearLayout)findViewById(IdResources.spec_name_ll);
            if (TextUtils.isEmpty(stocktakeGoods.specName)) {
                specLayout.setVisibility(View.GONE);
            } else {
                specLayout.setVisibility(View.VISIBLE);
                ((TextView)findViewById(IdResources.title)).setText(stocktakeGoods.specName);
            }
            ((TextView)findViewById(IdResources.base_unit_name)).setText(
                    stocktakeGoods.goodsUnitName.equalsIgnoreCase(stocktakeGoods.baseUnitName)?stocktakeGoods.goodsUnitName:
                            stocktakeGoods.goodsUnitName + " (=" + AndroidUtil.formatDouble(stocktakeGoods.goodsUnitTranslated0) +
                                    stocktakeGoods.baseUnitName + ")");
            ((TextView)findViewById(IdResources.goods_number)).setText(stocktakeGoods.goodsNumber);
            ((TextView)findViewById(IdResources.goods_barcode)).setText(stocktakeGoods.goodsBarcode);
            LinearLayout zongbuLayout = (LinearLayout) findViewById(IdResources.zongbu_ll);
            LinearLayout mendianLayout = (LinearLayout) findViewById(IdResources.mendian_ll);
            // Only the string tag "0" selects the head-office branch; a null tag, as when
            // initViews found no warehouse, takes the store branch.
            if ("0".equalsIgnoreCase((String)this.warehouseSelectView.getTag())) {
                // 总部
                zongbuLayout.setVisibility(View.VISIBLE);
                mendianLayout.setVisibility(View.GONE);
                RelativeLayout zjcgjLayout = findViewById(IdResources.zjcgj_rl);
                // The last-purchase and average-cost rows appear only when the server sent a
                // non-empty value.
                if (TextUtils.isEmpty(stocktakeGoods.lastPurchasePrice)) {
                    zjcgjLayout.setVisibility(View.GONE);
                } else {
                    zjcgjLayout.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(IdResources.zjcgj_tv)).setText(AndroidUtil.formatDecimalString(stocktakeGoods.lastPurchasePrice));
                }
                RelativeLayout dqcbjjLayout = findViewById(IdResources.dqcbjj_rl);
                if (TextUtils.isEmpty(stocktakeGoods.avgCostPrice)) {
                    dqcbjjLayout.setVisibility(View.GONE);
                } else {
                    dqcbjjLayout.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(IdResources.dqcbjj_tv)).setText(AndroidUtil.formatDecimalString(stocktakeGoods.avgCostPrice));
                }
                ((TextView) findViewById(IdResources.goods_cost_tv)).setText("原￥" + AndroidUtil.formatDecimalString(stocktakeGoods.goodsCost));
                // The editors are looked up here rather than in initViews, so the confirm handler
                // depends on this branch having run at least once.
                goodsCostEt = (EditText) findViewById(IdResources.goods_cost_et);
                ((TextView) findViewById(IdResources.goods_price_tv)).setText("原￥" + AndroidUtil.formatDecimalString(stocktakeGoods.goodsPrice));
                goodsPriceEt = (EditText) findViewById(IdResources.goods_price_et);
                ((TextView) findViewById(IdResources.goods_promoteprice_tv)).setText("原￥" + AndroidUtil.formatDecimalString(stocktakeGoods.goodsPromotePrice));
                goodsPromotePriceEt = (EditText) findViewById(IdResources.goods_promoteprice_et);
                // One diy row is built for each entry of the shared
                // StocktakeMainActivity.diyPriceList, whatever the goods holds.
                if (StocktakeMainActivity.diyPriceList.size() > 0) {
                    diyPriceLayout = (LinearLayout) findViewById(IdResources.diy_price_ll);
                    diyPriceLayout.removeAllViews();
                    // diyPrice is a JSON object keyed by diy entry id. Missing or malformed text
                    // leaves an empty object, so each row's lookup below throws and that row's
                    // original-price text stays as laid out.
                    JSONObject diyPriceObject = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(stocktakeGoods.diyPrice)) {
                            diyPriceObject = new JSONObject(stocktakeGoods.diyPrice);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    for (int i=0; i<StocktakeMainActivity.diyPriceList.size(); i++) {
                        TreeNode treeNode = StocktakeMainActivity.diyPriceList.get(i);
                        View diyView = LayoutInflater.from(this).inflate(R.layout.item_diy_price_list, null);
                        ((TextView) diyView.findViewById(IdResources.diy_name)).setText(treeNode.getName() + "：");
                        EditText diyPriceEt = diyView.findViewById(IdResources.diy_price_et);
                        JSONObject subDiyPriceObject = new JSONObject();
                        try {
                            // The tag is set before the lookup that may throw, so a row with no
                            // stored price still gives onClick the id for its "diy_price:" rule.
                            diyPriceEt.setTag(treeNode.getId());
                            subDiyPriceObject = diyPriceObject.getJSONObject(treeNode.getId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TextView diyPriceTv = diyView.findViewById(IdResources.diy_price_tv);
                        try {
                            // The stored entry has per-unit keys price_1 to price_3 beside price,
                            // and the scanned code picks the key the same way the handler picked
                            // the unit. For example, a code equal to goodsBarcode2 shows price_2,
                            // while an unmatched code or no scan shows price.
                            if (!TextUtils.isEmpty(scanCode)) {
                                if (scanCode.equalsIgnoreCase(stocktakeGoods.goodsNumber1)
                                        || scanCode.equalsIgnoreCase(stocktakeGoods.goodsBarcode1)) {
                                    diyPriceTv.setText("原￥" + AndroidUtil.formatDecimalString(subDiyPriceObject.getString("price_1")));
                                } else if (scanCode.equalsIgnoreCase(stocktakeGoods.goodsNumber2)
                                        || scanCode.equalsIgnoreCase(stocktakeGoods.goodsBarcode2)) {
                                    diyPriceTv.setText("原￥" + AndroidUtil.formatDecimalString(subDiyPriceObject.getString("price_2")));
                                } else if (scanCode.equalsIgnoreCase(stocktakeGoods.goodsNumber3)
                                        || scanCode.equalsIgnoreCase(stocktakeGoods.goodsBarcode3)) {
                                    diyPriceTv.setText("原￥" + AndroidUtil.formatDecimalString(subDiyPriceObject.getString("price_3")));
                                } else {
                                    diyPriceTv.setText("原￥" + AndroidUtil.formatDecimalString(subDiyPriceObject.getString("price")));
                                }
                            } else {
                                diyPriceTv.setText("原￥" + AndroidUtil.formatDecimalString(subDiyPriceObject.getString("price")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        diyPriceLayout.addView(diyView);
                    }
                }
            } else {
                // 门店
                zongbuLayout.setVisibility(View.GONE);
                // The store block shows the head-office sale price only for reference and binds
                // just the pickup price editor.
                mendianLayout.setVisibility(View.VISIBLE);
                ((TextView)findViewById(IdResources.zbxsj_tv)).setText("原￥" + AndroidUtil.formatDecimalString(stocktakeGoods.goodsPrice));
                ((TextView)findViewById(IdResources.pickup_sale_price_tv)).setText("原￥" + AndroidUtil.formatDecimalString(stocktakeGoods.pickupSalePrice));
                pickupSalePriceEt = (EditText) findViewById(IdResources.pickup_sale_price_et);
            }
        } else {
            // With nothing selected, the tip area replaces the goods area.
            tipLayout.setVisibility(View.VISIBLE);
            goodsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only the camera screen started with request code 1 and looks up its "result" text; a
     * cancelled scan does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && 1 == requestCode) {
            String scanedCode = data.getStringExtra("result");
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(this);
            }
            // The dialog opens before the query, and handler case 0 closes it.
            loadingDialog.show();

            searchGoods(scanedCode);
        }
    }

    /**
     * Handles back, confirm and warehouse clicks. Confirm builds one price-modify request for
     * element 0 of selectedGoods. Any exception thrown while building it, such as a JSON error, an
     * empty selection or an editor that was never bound, is shown as a toast and nothing is sent.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt) {
            finish();
        } else if (view.getId() == IdResources.sure_bt) {
            try {
                if ("0".equalsIgnoreCase((String)this.warehouseSelectView.getTag())) {
                    // 总部
                    JSONObject postObject = new JSONObject();
                    JSONArray goodsArray = new JSONArray();
                    StocktakeItem stocktakeGoods = selectedGoods.get(0);
                    // goodsUnitId is the unit the handler switched to when a scan matched a unit
                    // code, so the rules target that unit's prices.
                    goodsArray.put(stocktakeGoods.primaryId + "|" + stocktakeGoods.goodsUnitId);
                    postObject.put("select_ids", goodsArray);
                    JSONObject modifyObject = new JSONObject();
                    modifyObject.put("decimal_point", 4);
                    JSONArray rulesArray = new JSONArray();
                    if (!TextUtils.isEmpty(goodsCostEt.getText().toString())) {
                        JSONObject ruleObject = new JSONObject();
                        ruleObject.put("price_type", "goods_cost");
                        ruleObject.put("modify_based_on", "");
                        ruleObject.put("calculate", "+");
                        ruleObject.put("value", goodsCostEt.getText().toString());
                        rulesArray.put(ruleObject);
                    }
                    if (!TextUtils.isEmpty(goodsPriceEt.getText().toString())) {
                        JSONObject ruleObject = new JSONObject();
                        ruleObject.put("price_type", "goods_price");
                        ruleObject.put("modify_based_on", "");
                        ruleObject.put("calculate", "+");
                        ruleObject.put("value", goodsPriceEt.getText().toString());
                        rulesArray.put(ruleObject);
                    }
                    if (!TextUtils.isEmpty(goodsPromotePriceEt.getText().toString())) {
                        JSONObject ruleObject = new JSONObject();
                        ruleObject.put("price_type", "goods_promoteprice");
                        ruleObject.put("modify_based_on", "");
                        ruleObject.put("calculate", "+");
                        ruleObject.put("value", goodsPromotePriceEt.getText().toString());
                        rulesArray.put(ruleObject);
                    }
                    // Each diy row adds its own rule named "diy_price:" plus the row's tag; for
                    // example, tag "7" gives "diy_price:7".
                    if (diyPriceLayout != null) {
                        for (int i=0; i<diyPriceLayout.getChildCount(); i++) {
                            EditText diyEt = diyPriceLayout.getChildAt(i).findViewById(IdResources.diy_price_et);
                            if (!TextUtils.isEmpty(diyEt.getText().toString())) {
                                JSONObject ruleObject = new JSONObject();
                                ruleObject.put("price_type", "diy_price:" + (String)diyEt.getTag());
                                ruleObject.put("modify_based_on", "");
                                ruleObject.put("calculate", "+");
                                ruleObject.put("value", diyEt.getText().toString());
                                rulesArray.put(ruleObject);
                            }
                        }
                    }
                    // Returns before the loading dialog opens, so a form with every field empty
                    // sends nothing.
                    if (rulesArray.length() == 0) {
                        Toast.makeText(QuickPriceChangeActivity.this, "请输入需要改的价格", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    modifyObject.put("rule_list", rulesArray);
                    postObject.put("modify_rule", modifyObject);
                    if (loadingDialog == null) {
                        loadingDialog = new WaitingPopup(QuickPriceChangeActivity.this);
                    }
                    loadingDialog.show();
                    // The answer arrives as handler case 1.
                    new ErpApi(this, resultHandler, 1).batchModifyGoodsPrice(postObject);
                } else {
                    // 门店
                    if (TextUtils.isEmpty(pickupSalePriceEt.getText().toString())) {
                        Toast.makeText(this, "请输入门店销售价", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Store requests name the item by dgId instead of primaryId and carry a single
                    // pickup_price rule.
                    JSONObject postObject = new JSONObject();
                    JSONArray goodsArray = new JSONArray();
                    StocktakeItem stocktakeGoods = selectedGoods.get(0);
                    goodsArray.put(stocktakeGoods.dgId + "|" + stocktakeGoods.goodsUnitId);
                    postObject.put("select_ids", goodsArray);
                    JSONObject modifyObject = new JSONObject();
                    modifyObject.put("decimal_point", 4);
                    JSONArray rulesArray = new JSONArray();
                    JSONObject ruleObject = new JSONObject();
                    ruleObject.put("price_type", "pickup_price");
                    ruleObject.put("modify_based_on", "");
                    ruleObject.put("calculate", "+");
                    ruleObject.put("value", pickupSalePriceEt.getText().toString());
                    rulesArray.put(ruleObject);
                    modifyObject.put("rule_list", rulesArray);
                    postObject.put("modify_rule", modifyObject);
                    if (loadingDialog == null) {
                        loadingDialog = new WaitingPopup(QuickPriceChangeActivity.this);
                    }
                    loadingDialog.show();
                    new ErpApi(this, resultHandler, 1).batchModifyPickup(postObject);
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else if (view.getId() == IdResources.changku_select) {
            // The popup is built once and keeps the index it was given then; later opens reuse the
            // same popup.
            if (null == warehouseDialog) {
                warehouseDialog = new SelectPopup(QuickPriceChangeActivity.this, "", StocktakeMainActivity.depotPickupList, StocktakeMainActivity.depotPickupIndex,
                        new OnItemSelectListener() {
                            @Override
                            public void onSelect(TreeNode node) {
                                // Choosing a warehouse reruns the last lookup under the new tag.
                                // With no scanCode, searchGoods falls back to goodsId, so the same
                                // goods is fetched again with that warehouse's prices.
                                warehouseSelectView.setTag(node.getId());
                                warehouseSelectView.setText(node.getName());
                                if (loadingDialog == null) {
                                    loadingDialog = new WaitingPopup(QuickPriceChangeActivity.this);
                                }
                                loadingDialog.show();
                                searchGoods(scanCode);
                            }
                        });
            }
            warehouseDialog.showPopup();
        } else {
            view.getId();
        }
    }

    /**
     * Receives "android.intent.ACTION_DECODE_DATA" broadcasts carrying the code in
     * "barcode_string". It drops them while the screen is not resumed or when DeviceUtils reports
     * a rapid repeat, then trims the text and runs searchGoods.
     */
    private BroadcastReceiver decodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }

            if (DeviceUtils.isRapidRepeat()) {
                return;
            }

            String barcode = intent.getStringExtra("barcode_string");
            if (barcode == null) {
                return;
            }
            // Trims trailing data, first at "{" and then at the first CRLF, CR or LF; for example,
            // "6901234{x}\r\n" becomes "6901234".
            if (barcode.contains("{"))
                barcode = barcode.substring(0, barcode.indexOf("{"));
            if (barcode.contains("\r\n"))
                barcode = barcode.substring(0, barcode.indexOf("\r\n"));
            if (barcode.contains("\r"))
                barcode = barcode.substring(0, barcode.indexOf("\r"));
            if (barcode.contains("\n"))
                barcode = barcode.substring(0, barcode.indexOf("\n"));
            // Text that begins with one of the cut markers ends up empty and is ignored.
            if (TextUtils.isEmpty(barcode)) {
                return;
            }
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(QuickPriceChangeActivity.this);
            }
            loadingDialog.show();
            searchGoods(barcode);

        }
    };

    /**
     * Receives ErpApi answers on the thread that created the activity. Queries are created with
     * code 0 and price submits with code 1, matching the two cases below. Once the activity is
     * finishing or destroyed the handler returns at once, so no views or dialogs are touched after
     * that.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            HttpResult result;
            Bundle bundle;
            switch (msg.what) {
                case 0:
                    if (loadingDialog != null) {
                        loadingDialog.close();
                    }
                    bundle = msg.getData();
                    result = (HttpResult) bundle.getSerializable("result");
                    if (result.isSuccess()) {
                        // A fresh list replaces any unpicked results from an earlier query.
                        searchedGoods = new ArrayList<>();
                        JSONObject resultJson = result.getJson();
                        try {
                            JSONObject dataJson = resultJson.getJSONObject("datas");
                            // A null "list" skips display entirely and leaves the previous
                            // selection on screen.
                            if (!dataJson.isNull("list")) {
                                JSONArray listArray = dataJson.getJSONArray("list");
                                for (int i=0; i<listArray.length(); i++) {
                                    JSONObject goodsObject = listArray.getJSONObject(i);
                                    StocktakeItem searchedGoods1 = new StocktakeItem(goodsObject);
                                    // 按扫到的编码或条码切换为对应单位的数据
                                    if (!TextUtils.isEmpty(scanCode)) {
                                        // Unit 1 is checked before units 2 and 3, so a code shared
                                        // by two units resolves to the lower number. A match
                                        // copies that unit's id, name, conversion, codes and all
                                        // price fields over the default fields that
                                        // refreshGoodsView and onClick read; without a match the
                                        // default unit stays.
                                        if (scanCode.equalsIgnoreCase(searchedGoods1.goodsNumber1)
                                                || scanCode.equalsIgnoreCase(searchedGoods1.goodsBarcode1)) {
                                            searchedGoods1.goodsUnitId = searchedGoods1.unitId1;
                                            searchedGoods1.goodsUnitName = searchedGoods1.goodsUnitName1;
                                            searchedGoods1.goodsUnitTranslated0 = searchedGoods1.goodsUnitTranslated1;
                                            searchedGoods1.goodsBarcode = searchedGoods1.goodsBarcode1;
                                            searchedGoods1.goodsNumber = searchedGoods1.goodsNumber1;
                                            searchedGoods1.specGoodsNumber = searchedGoods1.goodsNumber1;
                                            searchedGoods1.barcode = searchedGoods1.goodsBarcode1;
                                            searchedGoods1.lastPurchasePrice = searchedGoods1.lastPurchasePrice1;
                                            searchedGoods1.avgCostPrice = searchedGoods1.avgCostPrice1;
                                            searchedGoods1.goodsCost = searchedGoods1.goodsCost1;
                                            searchedGoods1.goodsPrice = searchedGoods1.goodsPrice1;
                                            searchedGoods1.goodsPromotePrice = searchedGoods1.goodsPromotePrice1;
                                            searchedGoods1.pickupSalePrice = searchedGoods1.pickupSalePrice1;
                                            searchedGoods.add(searchedGoods1);
                                        } else if (scanCode.equalsIgnoreCase(searchedGoods1.goodsNumber2)
                                                || scanCode.equalsIgnoreCase(searchedGoods1.goodsBarcode2)) {
                                            searchedGoods1.goodsUnitId = searchedGoods1.unitId2;
                                            searchedGoods1.goodsUnitName = searchedGoods1.goodsUnitName2;
                                            searchedGoods1.goodsUnitTranslated0 = searchedGoods1.goodsUnitTranslated2;
                                            searchedGoods1.goodsBarcode = searchedGoods1.goodsBarcode2;
                                            searchedGoods1.goodsNumber = searchedGoods1.goodsNumber2;
                                            searchedGoods1.specGoodsNumber = searchedGoods1.goodsNumber2;
                                            searchedGoods1.barcode = searchedGoods1.goodsBarcode2;
                                            searchedGoods1.lastPurchasePrice = searchedGoods1.lastPurchasePrice2;
                                            searchedGoods1.avgCostPrice = searchedGoods1.avgCostPrice2;
                                            searchedGoods1.goodsCost = searchedGoods1.goodsCost2;
                                            searchedGoods1.goodsPrice = searchedGoods1.goodsPrice2;
                                            searchedGoods1.goodsPromotePrice = searchedGoods1.goodsPromotePrice2;
                                            searchedGoods1.pickupSalePrice = searchedGoods1.pickupSalePrice2;
                                            searchedGoods.add(searchedGoods1);
                                        } else if (scanCode.equalsIgnoreCase(searchedGoods1.goodsNumber3)
                                                || scanCode.equalsIgnoreCase(searchedGoods1.goodsBarcode3)) {
                                            searchedGoods1.goodsUnitId = searchedGoods1.unitId3;
                                            searchedGoods1.goodsUnitName = searchedGoods1.goodsUnitName3;
                                            searchedGoods1.goodsUnitTranslated0 = searchedGoods1.goodsUnitTranslated3;
                                            searchedGoods1.goodsBarcode = searchedGoods1.goodsBarcode3;
                                            searchedGoods1.goodsNumber = searchedGoods1.goodsNumber3;
                                            searchedGoods1.specGoodsNumber = searchedGoods1.goodsNumber3;
                                            searchedGoods1.barcode = searchedGoods1.goodsBarcode3;
                                            searchedGoods1.lastPurchasePrice = searchedGoods1.lastPurchasePrice3;
                                            searchedGoods1.avgCostPrice = searchedGoods1.avgCostPrice3;
                                            searchedGoods1.goodsCost = searchedGoods1.goodsCost3;
                                            searchedGoods1.goodsPrice = searchedGoods1.goodsPrice3;
                                            searchedGoods1.goodsPromotePrice = searchedGoods1.goodsPromotePrice3;
                                            searchedGoods1.pickupSalePrice = searchedGoods1.pickupSalePrice3;
                                            searchedGoods.add(searchedGoods1);
                                        } else {
                                            searchedGoods.add(searchedGoods1);
                                        }
                                    } else {
                                        searchedGoods.add(searchedGoods1);
                                    }
                                }
                                // Zero matches only show a toast; refreshGoodsView still runs
                                // below and redraws whatever was already selected.
                                if (searchedGoods.size() == 0) {
                                    Toast.makeText(QuickPriceChangeActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                                }
                                // Several matches go to GoodsSelectActivity and stay in
                                // searchedGoods until onResume takes the checked one; a single
                                // match replaces the selection at once.
                                if (searchedGoods.size() > 1) {
                                    GoodsSelectActivity.start(QuickPriceChangeActivity.this, searchedGoods);
                                } else if (searchedGoods.size() > 0) {
                                    StocktakeItem searchedGoods1 = searchedGoods.get(0);
                                    selectedGoods.clear();
                                    selectedGoods.add(searchedGoods1);
                                    searchedGoods.clear();
                                }

                                refreshGoodsView();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(QuickPriceChangeActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(QuickPriceChangeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    requesting = false;
                    if (loadingDialog != null) {
                        loadingDialog.close();
                    }
                    bundle = msg.getData();
                    result = (HttpResult) bundle.getSerializable("result");
                    // A successful submit drops the selection and closes the screen; a failure
                    // keeps the form and shows the server message.
                    if (result.isSuccess()) {
                        selectedGoods = null;
                        finish();
                    } else {
                        Toast.makeText(QuickPriceChangeActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * The layout and views are set up first because the first query reads the warehouse tag. Three
     * broadcast actions are registered: two go to ScanResultReceiver and one to decodeReceiver,
     * and onDestroy unregisters both receivers.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_quick_price_change);
        initViews();

        scanResultReceiver = new ScanResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanResultReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanResultReceiver, filter2, Context.RECEIVER_EXPORTED);

        IntentFilter decodedDataIntentFilter = new IntentFilter();
        decodedDataIntentFilter.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(decodeReceiver, decodedDataIntentFilter, Context.RECEIVER_EXPORTED);

        // A launch scan code takes priority over a goods id. A missing extra becomes "" because
        // later searchGoods(scanCode) calls, such as on a warehouse change, call contains on it.
        scanCode = getIntent().getStringExtra("now_scan_code");
        if (!TextUtils.isEmpty(scanCode)) {
            searchGoods(scanCode);
            return;
        } else {
            scanCode = "";
        }
        goodsId = getIntent().getStringExtra("goods_id");
        if (!TextUtils.isEmpty(goodsId)) {
            // Called directly rather than through searchGoods, so this launch query opens no
            // loading dialog.
            new ErpApi(this, resultHandler, 0).queryGoodsPrice("", goodsId, (String) warehouseSelectView.getTag());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanResultReceiver);
        unregisterReceiver(decodeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Runs on every return, including the return from GoodsSelectActivity. The loop takes the
     * first item whose isChecked flag is set, and clearing searchedGoods then ends the loop. For
     * example, with three results and the second checked, i=0 only redraws, while i=1 selects,
     * redraws and stops the loop. With none checked, the selection stays and searchedGoods is
     * emptied anyway.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Restores a list after a successful submit has set the selection to null.
        if (selectedGoods == null) {
            selectedGoods = new ArrayList<>();
        }
        if (searchedGoods.size() > 0) {
            for (int i=0; i<searchedGoods.size(); i++) {
                if (searchedGoods.get(i).isChecked) {
                    StocktakeItem goods = searchedGoods.get(i);
                    selectedGoods.clear();
                    selectedGoods.add(goods);
                    searchedGoods.clear();
                }
                refreshGoodsView();
            }
            searchedGoods.clear();
        } else {
            refreshGoodsView();
        }
    }

    /**
     * Handles the "com.qs.scancode" and "com.scancode.resault" broadcasts. The code is read from
     * "data" and falls back to "code". A value that is still empty is reported with a toast rather
     * than ignored silently, unlike in decodeReceiver; trimming and lookup then work the same as
     * there.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }

            if (DeviceUtils.isRapidRepeat()) {
                return;
            }

            String barcode = intent.getStringExtra("data");
            if (TextUtils.isEmpty(barcode)) {
                barcode = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(barcode)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }

            if (barcode.contains("{"))
                barcode = barcode.substring(0, barcode.indexOf("{"));
            if (barcode.contains("\r\n"))
                barcode = barcode.substring(0, barcode.indexOf("\r\n"));
            if (barcode.contains("\r"))
                barcode = barcode.substring(0, barcode.indexOf("\r"));
            if (barcode.contains("\n"))
                barcode = barcode.substring(0, barcode.indexOf("\n"));
            if (TextUtils.isEmpty(barcode)) {
                return;
            }
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(QuickPriceChangeActivity.this);
            }
            loadingDialog.show();
            searchGoods(barcode);
        }
    }
}
