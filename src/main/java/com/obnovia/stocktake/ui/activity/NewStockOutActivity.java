/*
 * Builds a stock-out order screen: the user sets a date, warehouse, counterparty member, order
 * type and remark, adds goods, and submits everything as one JSON order. Goods come in by camera
 * scan, by hardware scanner broadcasts, by a goods picker, or from launch extras; every code path
 * ends in handleScanCode or a direct queryGoodsSpecByCode call. Answers arrive on resultHandler,
 * where what 0 is a goods lookup and what 1 is the order submit. A lookup that yields one spec is
 * prepended to the static selectedGoods list at once, while several specs go through
 * GoodsSelectActivity and are picked up in onResume. refreshGoodsList then redraws the rows and
 * totals from selectedGoods.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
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
import com.obnovia.stocktake.model.Member;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsStockInPopup;
import com.obnovia.stocktake.popup.MemberSelectPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewStockOutActivity extends BaseActivity implements View.OnClickListener {
    public static void start(Context context) {
        context.startActivity(new Intent(context, NewStockOutActivity.class));
    }

    /**
     * The "now_scan_code" extra is read in onCreate and looked up straight away, before the screen
     * is first resumed.
     */
    public static void startWithScanCode(Context context, String scanCode) {
        Intent intent = new Intent(context, NewStockOutActivity.class);
        intent.putExtra("now_scan_code", scanCode);
        context.startActivity(intent);
    }

    /**
     * Stamps a fresh requestTime and sends it as the lookup tag, so resultHandler keeps only the
     * answer to the newest request. The goods-detail form looks goods up by id; any other
     * non-empty string is looked up as a barcode or goods number.
     */
    private void handleScanCode(String string) {
        requestTime = System.currentTimeMillis();


        // QR codes from the goods detail page carry the goods id in the query
        if (string.contains("a=goods_detail") && string.contains("&id=")) {
            // Clearing scanCode makes resultHandler accept every returned spec without matching it
            // against a code.
            scanCode = "";
            goodsId = StringUtils2.parseQuery(string).get("id");
            new ErpApi(NewStockOutActivity.this, resultHandler, 0).queryGoodsSpecByCode("", goodsId, requestTime + "");
        } else {
            if (!TextUtils.isEmpty(string)) {
                scanCode = string;
                new ErpApi(NewStockOutActivity.this, resultHandler, 0).queryGoodsSpecByCode(string, "", requestTime + "");
                return;
            }
            // An empty string falls back to the last goodsId, so a blank scan repeats the previous
            // id lookup; if there is no goodsId either, nothing is sent and an already shown
            // loading dialog stays open.
            if (TextUtils.isEmpty(goodsId)) {
                return;
            }
            new ErpApi(NewStockOutActivity.this, resultHandler, 0).queryGoodsSpecByCode("", goodsId, requestTime + "");
        }
    }

    /**
     * The "goods_id" extra is used in onCreate only when no "now_scan_code" extra is present.
     */
    public static void startWithGoodsId(Context context, String goodsId) {
        Intent intent = new Intent(context, NewStockOutActivity.class);
        intent.putExtra("goods_id", goodsId);
        context.startActivity(intent);
    }

    private RelativeLayout backView;
    private TextView sureButton;
    private TextView dateText;
    /**
     * The tag holds the selected warehouse id and the text its name; the submit sends the tag as
     * depot_id, and the goods picker receives it.
     */
    private TextView warehouseText;
    private TextView selectedCountText;
    private Button okButton;
    private LinearLayout goodsListLayout;
    private EditText remarkEdit;
    private LinearLayout tipsLayout;
    private TextView totalPriceText;
    /**
     * The tag holds the chosen member id, or "" when none is chosen, and the submit sends it as
     * order_member_id with the text as supplier_name.
     */
    private TextView supplierText;
    /**
     * The tag holds the order type id sent as order_type; the text is only for display.
     */
    private TextView orderTypeText;
    private RelativeLayout scanView;

    /**
     * Binds the views, routes most clicks to onClick, and fills the warehouse and order type with
     * the defaults kept in StocktakeMainActivity.
     */
    private void initViews() {
        backView = (RelativeLayout) findViewById(IdResources.back_bt);
        backView.setOnClickListener(this);

        sureButton = (TextView) findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);

        dateText = (TextView) findViewById(IdResources.riqi_select);

        // Holds the order time in whole seconds, the unit DatePickerDialog2 takes and reports
        // back.
        orderTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        // The long literal 1000l makes the multiplication run in long; in int, a value such as
        // 1,700,000,000 times 1000 would exceed 2,147,483,647 and wrap.
        dateText.setText(DateUtil.formatMillis("", orderTimeSeconds * 1000l));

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
                // Makes the remark field focusable and takes focus when it is tapped, so typing
                // goes into it.
                remarkEdit.setFocusable(true);
                remarkEdit.setFocusableInTouchMode(true);
                remarkEdit.requestFocus();
            }
        });

        tipsLayout = (LinearLayout) findViewById(IdResources.tishi_ll);
        TextView danweiTitle = (TextView) findViewById(IdResources.danwei_tv);
        totalPriceText = (TextView) findViewById(IdResources.zongjia_tv);

        supplierText = (TextView) findViewById(IdResources.wanglaidanwei_select);
        supplierText.setOnClickListener(this);

        orderTypeText = (TextView) findViewById(IdResources.rukuleixing_select);
        orderTypeText.setOnClickListener(this);

        {
            // The default is applied only when the saved index is inside the list; otherwise the
            // tag stays null and the text stays as the layout set it.
            if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex) {
                warehouseText.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
                warehouseText.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
            }
        }
        // An empty tag, rather than null, means "no member" and lets the submit cast and send it
        // as an empty string.
        supplierText.setTag("");
        supplierText.setText("");
        {
            // The same range check as the warehouse default, using the stock-out order type list
            // and its saved index.
            if (StocktakeMainActivity.depotOrderOutList.size() > StocktakeMainActivity.depotOrderOutIndex) {
                orderTypeText.setTag(StocktakeMainActivity.depotOrderOutList.get(StocktakeMainActivity.depotOrderOutIndex).getId());
                orderTypeText.setText(StocktakeMainActivity.depotOrderOutList.get(StocktakeMainActivity.depotOrderOutIndex).getName());
            }
        }
        {
            scanView = (RelativeLayout) findViewById(IdResources.to_scan_view);
            scanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openCameraIntent = new Intent();
                    openCameraIntent.setClass(NewStockOutActivity.this, CaptureActivity.class);
                    // Request code 1 is the one onActivityResult handles, reading the decoded text
                    // from the "result" extra.
                    startActivityForResult(openCameraIntent, 1);
                }
            });
        }
        {
            findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the shared static list and the current warehouse id; when that screen
                    // closes, onResume redraws from selectedGoods.
                    SelectGoodsNewActivity.startSingleSelect(NewStockOutActivity.this, selectedGoods, (String) warehouseText.getTag());
                }
            });
        }
    }

    /**
     * Optionally merges duplicate lines, then redraws every row from selectedGoods and recomputes
     * the count, the per-line subtotals and the order total.
     */
    private void refreshGoodsList() {
        // Merge repeated goods into one line when the store does not allow duplicates
        if (StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0")) {
            // The first item seen for a key collects the total quantity, for example keys A(2),
            // B(1), A(3) become A(5) and B(1). Every later item with the same key is marked with
            // isUploaded for removal.
            Hashtable<String, StocktakeItem> hashtable = new Hashtable<>();
            for (int i = 0; i < selectedGoods.size(); i++) {
                StocktakeItem stocktakeItem = selectedGoods.get(i);
                if (hashtable.containsKey(stocktakeItem.getKey())) {
                    StocktakeItem item = hashtable.get(stocktakeItem.getKey());
                    item.actualStock = AndroidUtil.formatDouble(Double.parseDouble(item.actualStock) + Double.parseDouble(stocktakeItem.actualStock));
                    hashtable.put(item.getKey(), item);
                    stocktakeItem.isUploaded = true;
                } else {
                    hashtable.put(stocktakeItem.getKey(), stocktakeItem);
                }
            }
            // Walks backwards so each removal shifts only indices already visited, and every
            // marked duplicate is dropped in one pass.
            for (int i = selectedGoods.size() - 1; i >= 0; i--) {
                StocktakeItem stocktakeItem = selectedGoods.get(i);
                if (stocktakeItem.isUploaded) {
                    selectedGoods.remove(i);
                } else {
                    // Items left unmarked are the first occurrences, and they take the merged
                    // quantity from the table.
                    if (hashtable.containsKey(stocktakeItem.getKey())) {
                        StocktakeItem item = hashtable.get(stocktakeItem.getKey());
                        stocktakeItem.actualStock = item.actualStock;
                    }
                }
            }
        }


        // The tips layout shows only while the list is empty.
        if (selectedGoods.size() > 0) {
            tipsLayout.setVisibility(View.GONE);
        } else {
            tipsLayout.setVisibility(View.VISIBLE);
        }

        // The count is formatted into the yixuan_zhong string through MessageFormat placeholder
        // substitution.
        selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), selectedGoods.size()));

        // Rows are rebuilt from scratch on each call, so each call reflects the current list
        // order, with the newest item first because additions are inserted at index 0.
        goodsListLayout.removeAllViews();
        double zongjia = 0.0d;
        for (int j = 0; j < selectedGoods.size(); j++) {
            final StocktakeItem goods = selectedGoods.get(j);
            final View itemView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);
            {
                ((TextView) itemView.findViewById(IdResources.goods_name)).setText(goods.goodsName);
                if (!TextUtils.isEmpty(goods.specName)) {
                    ((TextView) itemView.findViewById(IdResources.spec_name)).setText(goods.specName);
                } else {
                    itemView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
                }
                ((TextView) itemView.findViewById(IdResources.spec_goods_number)).setText(goods.specGoodsNumber);
                ((TextView) itemView.findViewById(IdResources.base_unit_name)).setText(goods.goodsUnitName);
                ((TextView) itemView.findViewById(IdResources.actual_stock)).setText(goods.actualStock);
                ((TextView) itemView.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
                ((TextView) itemView.findViewById(IdResources.goods_price)).setText(goods.goodsPrice);
                // The subtotal is price times quantity, with an empty string counted as 0: price
                // "2.5" and quantity "4" give 10.0, shown as the currency symbol followed by
                // "10.00". A non-numeric string makes parseDouble throw here.
                double xiaoji = 0.0d;
                double dj = TextUtils.isEmpty(goods.goodsPrice) ? 0.0d : Double.parseDouble(goods.goodsPrice);
                double stock = TextUtils.isEmpty(goods.actualStock) ? 0.0d : Double.parseDouble(goods.actualStock);
                xiaoji = dj * stock;
                zongjia += xiaoji;
                ((TextView) itemView.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() + decimalFormat.format(xiaoji));

            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(IdResources.view_click);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the item's detail screen with mode 1; changes made there reach this
                    // list through onResume and refreshGoodsList.
                    GoodsDetailInActivity.start(NewStockOutActivity.this, goods, 1);
                }
            });
            goodsListLayout.addView(itemView);
        }

        // The total is the sum of the unrounded subtotals, formatted to two decimals without the
        // currency symbol.
        totalPriceText.setText(decimalFormat.format(zongjia));

    }

    /**
     * Static, so all instances share it and it outlives the activity: leaving with the back button
     * keeps the goods for the next visit. Only a successful submit sets it to null, and onResume
     * then replaces it with an empty list.
     */
    private static List<StocktakeItem> selectedGoods = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        switch (requestCode) {
            case 1:
                if (result == RESULT_OK) {
                    String scanCode = data.getStringExtra("result");
                    if (loadingDialog == null) {
                        loadingDialog = new WaitingPopup(this);
                    }
                    loadingDialog.show();

                    handleScanCode(scanCode);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily by whichever path first needs it and reused by all scan and submit paths.
     */
    private WaitingPopup loadingDialog;
    /**
     * Set in onResume and cleared in onPause; both broadcast receivers drop scans while it is
     * false.
     */
    private boolean isResumed;
    /**
     * The two-decimal format ("0.00") used for subtotals and the total; it is created in onCreate
     * before any redraw uses it.
     */
    private DecimalFormat decimalFormat;

    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt) {
            finish();
        } else if (view.getId() == IdResources.sure_bt) {

            // Nothing is built or sent unless the user confirms in this popup.
            new EditConfirmPopup(this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                @Override
                public void onAction() {

                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Each selection is read from its view tag. JSONObject.put with a null
                        // value removes the key, so depot_id is left out when no warehouse was
                        // ever set.
                        jsonObject.put("depot_id", (String) warehouseText.getTag());
                        // The order time is sent as the displayed text, not as orderTimeSeconds.
                        jsonObject.put("order_time", dateText.getText().toString());
                        jsonObject.put("order_member_id", (String) supplierText.getTag());
                        jsonObject.put("supplier_name", supplierText.getText().toString());
                        jsonObject.put("order_type", (String) orderTypeText.getTag());
                        jsonObject.put("remark", remarkEdit.getText().toString());
                        JSONArray detailsArray = new JSONArray();
                        for (int j = 0; j < selectedGoods.size(); j++) {
                            StocktakeItem goods = selectedGoods.get(j);
                            detailsArray.put(goods.toPriceJson());
                        }

                        // An order without lines is rejected with a toast before any request is
                        // made, and the dialog is not shown.
                        if (detailsArray.length() == 0) {
                            Toast.makeText(NewStockOutActivity.this, getString(StringResourceIds.qsmhsstjsp), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        jsonObject.put("details", detailsArray);


                        if (loadingDialog == null) {
                            loadingDialog = new WaitingPopup(NewStockOutActivity.this);
                        }
                        loadingDialog.show();
                        submitting = true;
                        // Handler message 1 carries the submit answer; unlike lookups, it is not
                        // filtered by requestTime.
                        new ErpApi(NewStockOutActivity.this, resultHandler, 1).addDepotOrder(jsonObject.toString());

                    } catch (Exception e) {
                        Toast.makeText(NewStockOutActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });

        } else if (view.getId() == IdResources.riqi_select) {
            // The picker opens on the current orderTimeSeconds and writes back both the displayed
            // text and the seconds.
            DatePickerDialog2 datePickerDialog2 = new DatePickerDialog2(this, orderTimeSeconds, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String date, int seconds) {
                    dateText.setText(date);
                    orderTimeSeconds = seconds;
                }
            });
            datePickerDialog2.show("yyyy-MM-dd HH:mm:ss");
        } else if (view.getId() == IdResources.changku_select) {
            // Each picker is created once and reused, so it opens on
            // StocktakeMainActivity.depotIndex only the first time; later it keeps its own state,
            // and the static index is never updated here.
            if (warehousePicker == null) {
                warehousePicker = new SelectPopup(this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode dataBean) {
                        warehouseText.setTag(dataBean.getId());
                        warehouseText.setText(dataBean.getName());
                    }
                });
            }
            warehousePicker.showPopup();

        } else if (view.getId() == IdResources.ok_bt) {


        } else if (view.getId() == IdResources.wanglaidanwei_select) {
            if (supplierDialog == null) {
                // A member with an empty memberId clears the counterparty back to the "" tag and
                // empty text.
                supplierDialog = new MemberSelectPopup(this, "", new MemberSelectPopup.MemberSelectListener() {
                    @Override
                    public void onMemberSelected(Member member) {
                        if (TextUtils.isEmpty(member.memberId)) {
                            supplierText.setTag("");
                            supplierText.setText("");
                        } else {
                            supplierText.setTag(member.memberId);
                            supplierText.setText(member.memberName);
                        }
                    }
                });
            }
            supplierDialog.show();
        } else if (view.getId() == IdResources.rukuleixing_select) {
            if (orderTypePicker == null) {
                // Built like the warehouse picker, but over the stock-out order type list and its
                // saved index.
                orderTypePicker = new SelectPopup(this, "", StocktakeMainActivity.depotOrderOutList, StocktakeMainActivity.depotOrderOutIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode dataBean) {
                        orderTypeText.setTag(dataBean.getId());
                        orderTypeText.setText(dataBean.getName());
                    }
                });
            }
            orderTypePicker.showPopup();
        }
    }

    private SelectPopup warehousePicker;
    private MemberSelectPopup supplierDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decimalFormat = new DecimalFormat("0.00");
        setContentView(R.layout.activity_new_stockout);
        initViews();

        {
            // One ScanResultReceiver instance is registered twice, once for each scanner action,
            // and the decode receiver is registered once.
            scanResultReceiver = new ScanResultReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.qs.scancode");
            // RECEIVER_EXPORTED lets broadcasts sent by other apps reach these receivers.
            registerReceiver(scanResultReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.scancode.resault");
            registerReceiver(scanResultReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.ACTION_DECODE_DATA");
            registerReceiver(decodeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        {
            // A scan code extra takes priority over a goods id extra. Neither path shows the
            // loading dialog, though the answer still closes it if one exists.
            Intent intent = getIntent();
            scanCode = intent.getStringExtra("now_scan_code");
            if (!TextUtils.isEmpty(scanCode)) {
                handleScanCode(scanCode);
            } else {
                scanCode = "";
                goodsId = getIntent().getStringExtra("goods_id");
                if (!TextUtils.isEmpty(goodsId)) {
                    requestTime = System.currentTimeMillis();
                    new ErpApi(NewStockOutActivity.this, resultHandler, 0).queryGoodsSpecByCode("", goodsId, requestTime + "");
                }
            }
        }
    }


    /**
     * Registered for two actions in onCreate; one unregisterReceiver call in onDestroy removes
     * both filters.
     */
    private ScanResultReceiver scanResultReceiver;
    private Intent launchIntent = new Intent("ismart.intent.scandown");
    /**
     * The tag of the newest lookup; resultHandler compares each answer's info against it and drops
     * any mismatch.
     */
    private long requestTime;
    private int orderTimeSeconds;
    /**
     * Holds the matches of the last lookup. When there are several, it stays filled while
     * GoodsSelectActivity is open and is consumed and cleared in onResume.
     */
    private List<StocktakeItem> scannedGoods = new ArrayList<>();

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

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Answers can arrive after the screen closes; they are dropped so no view is touched
            // and no popup is shown on a finished activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    // Ignore answers to older requests
                    if (!result.getInfo().equalsIgnoreCase(requestTime + "")) {
                        // A stale answer returns before the dialog is closed, so the dialog stays
                        // up until the answer for the current requestTime arrives.
                        return;
                    }

                    submitting = false;
                    if (loadingDialog != null) {
                        loadingDialog.close();
                    }
                    if (result.isSuccess()) {

                        // A new list replaces the old one on each successful lookup, so matches
                        // from earlier scans are discarded.
                        scannedGoods = new ArrayList<>();

                        JSONObject jsonObject = result.getJson();
                        try {

                            JSONObject datas = jsonObject.getJSONObject("datas");

                            if (!datas.isNull("list")) {
                                JSONArray stockArray = datas.getJSONArray("list");
                                for (int j = 0; j < stockArray.length(); j++) {
                                    JSONObject object = stockArray.getJSONObject(j);
                                    // A missing is_more_unit is treated as "0".
                                    String is_more_unit = "0";
                                    if (!object.isNull("is_more_unit")) {
                                        is_more_unit = object.getString("is_more_unit");
                                    }

                                    if (!object.isNull("spec_attr")) {
                                        JSONArray specArray = object.getJSONArray("spec_attr");
                                        for (int k = 0; k < specArray.length(); k++) {
                                            JSONObject specObject = specArray.getJSONObject(k);
                                            StocktakeItem item = new StocktakeItem(specObject);
                                            item.isMoreUnit = is_more_unit;
                                            // Each spec is split by unit and given a default
                                            // quantity of 1 before it is matched against the code.
                                            item.splitStockByUnit();
                                            item.actualStock = "1";

                                            // Match the scanned code against the base unit or one of the extra units
                                            if (!TextUtils.isEmpty(scanCode)) {
                                                // The base unit is checked first, then extra units
                                                // 1, 2 and 3, so a code shared by several units
                                                // selects the earliest one. A spec that matches no
                                                // unit is skipped.
                                                if (scanCode.equalsIgnoreCase(item.goodsBarcode)
                                                        || scanCode.equalsIgnoreCase(item.goodsNumber)) {
                                                    scannedGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode1)
                                                        || scanCode.equalsIgnoreCase(item.goodsNumber1)) {
                                                    // A match on extra unit 1 turns the item into that
                                                    // unit: unit id and name, barcode and goods numbers
                                                    // are replaced. Price, cost and promote price are
                                                    // replaced only when the spec has non-null "_1"
                                                    // values.
                                                    item.goodsUnitId = item.unitId1;
                                                    item.goodsUnitName = item.goodsUnitName1;
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode1;
                                                    item.goodsNumber = item.goodsNumber1;
                                                    item.specGoodsNumber = item.goodsNumber1;
                                                    item.barcode = item.goodsBarcode1;
                                                    if (!specObject.isNull("goods_price_1")) {
                                                        item.goodsPrice = specObject.getString("goods_price_1");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!specObject.isNull("goods_cost_1")) {
                                                        item.costPrice = specObject.getString("goods_cost_1");
                                                    }
                                                    if (!specObject.isNull("new_price_1")) {
                                                        item.specPromotePrice = specObject.getString("new_price_1");
                                                    }
                                                    scannedGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode2)
                                                        || scanCode.equalsIgnoreCase(item.goodsNumber2)) {
                                                    // The same substitution as for unit 1, using the
                                                    // unit 2 fields and the "_2" prices.
                                                    item.goodsUnitId = item.unitId2;
                                                    item.goodsUnitName = item.goodsUnitName2;
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode2;
                                                    item.goodsNumber = item.goodsNumber2;
                                                    item.specGoodsNumber = item.goodsNumber2;
                                                    item.barcode = item.goodsBarcode2;
                                                    if (!specObject.isNull("goods_price_2")) {
                                                        item.goodsPrice = specObject.getString("goods_price_2");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!specObject.isNull("goods_cost_2")) {
                                                        item.costPrice = specObject.getString("goods_cost_2");
                                                    }
                                                    if (!specObject.isNull("new_price_2")) {
                                                        item.specPromotePrice = specObject.getString("new_price_2");
                                                    }
                                                    scannedGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode3)
                                                        || scanCode.equalsIgnoreCase(item.goodsNumber3)) {
                                                    // The same substitution as for unit 1, using the
                                                    // unit 3 fields and the "_3" prices.
                                                    item.goodsUnitId = item.unitId3;
                                                    item.goodsUnitName = item.goodsUnitName3;
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode3;
                                                    item.goodsNumber = item.goodsNumber3;
                                                    item.specGoodsNumber = item.goodsNumber3;
                                                    item.barcode = item.goodsBarcode3;
                                                    if (!specObject.isNull("goods_price_3")) {
                                                        item.goodsPrice = specObject.getString("goods_price_3");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!specObject.isNull("goods_cost_3")) {
                                                        item.costPrice = specObject.getString("goods_cost_3");
                                                    }
                                                    if (!specObject.isNull("new_price_3")) {
                                                        item.specPromotePrice = specObject.getString("new_price_3");
                                                    }
                                                    scannedGoods.add(item);
                                                }
                                            } else {
                                                // A lookup by goods id leaves scanCode empty, so
                                                // every spec of the goods is offered.
                                                scannedGoods.add(item);
                                            }
                                        }
                                    }
                                }
                                // No matching spec only shows a toast, and the list stays
                                // unchanged.
                                if (scannedGoods.size() == 0) {
                                    Toast.makeText(NewStockOutActivity.this, getString(StringResourceIds.wzdgsp), Toast.LENGTH_SHORT).show();
                                }
                                if (scannedGoods.size() > 1) {
                                    // Several matches are handed to the selection screen; the
                                    // checked one is added in onResume when this screen comes
                                    // back.
                                    GoodsSelectActivity.start(NewStockOutActivity.this, scannedGoods);
                                } else {
                                    if (scannedGoods.size() > 0) {
                                        StocktakeItem dataBean = scannedGoods.get(0);
                                        // A single match goes to the front of the list before the
                                        // popup opens, so the popup works on an item already in
                                        // the list.
                                        selectedGoods.add(0, dataBean);
                                        new GoodsStockInPopup(NewStockOutActivity.this, dataBean, scanCode, new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                // The first callback removes only the first item
                                                // flagged isUploaded, then redraws; the second
                                                // callback starts another camera scan with request
                                                // 1.
                                                for (int i = 0; i < selectedGoods.size(); i++) {
                                                    if (selectedGoods.get(i).isUploaded) {
                                                        selectedGoods.remove(i);
                                                        break;
                                                    }
                                                }
                                                refreshGoodsList();
                                            }
                                        }, new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                Intent openCameraIntent = new Intent();
                                                openCameraIntent.setClass(NewStockOutActivity.this, CaptureActivity.class);
                                                startActivityForResult(openCameraIntent, 1);
                                            }
                                        });
                                        // Clearing here keeps onResume from adding this item a
                                        // second time.
                                        scannedGoods.clear();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Malformed JSON, such as a missing "datas" object, is reported as a
                            // toast with the exception message.
                            e.printStackTrace();
                            Toast.makeText(NewStockOutActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(NewStockOutActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // The submit answer closes the dialog whether or not it succeeds.
                case 1: {
                    submitting = false;
                    if (loadingDialog != null) {
                        loadingDialog.close();
                    }

                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        // On success the shared list is set to null so the next visit starts
                        // empty, and the screen closes.
                        selectedGoods = null;
                        finish();
                    } else {
                        Toast.makeText(NewStockOutActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };

    /**
     * The code last sent as a barcode lookup, or "" for a lookup by goods id; resultHandler
     * matches specs against it.
     */
    private String scanCode = "";
    /**
     * The last goods id looked up; an empty scan string repeats the lookup for this id.
     */
    private String goodsId = "";
    /**
     * Takes scanner results from the "barcode_string" extra of "android.intent.ACTION_DECODE_DATA"
     * broadcasts.
     */
    private BroadcastReceiver decodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Scans are ignored while the screen is paused, and also whenever
            // DeviceUtils.isRapidRepeat() returns true.
            if (!isResumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String string = intent.getStringExtra("barcode_string");
            // A missing extra is ignored. An empty string still goes on to handleScanCode, which
            // falls back to the last goodsId.
            if (string == null) {
                return;
            }
            // Cuts the text at the first "{" and then at the first line break, so "6901234\r\n"
            // becomes "6901234" and "AB{x}" becomes "AB".
            if (string.contains("{")) {
                string = string.substring(0, string.indexOf("{"));
            }
            if (string.contains("\r\n")) {
                string = string.substring(0, string.indexOf("\r\n"));
            }
            if (string.contains("\r")) {
                string = string.substring(0, string.indexOf("\r"));
            }
            if (string.contains("\n")) {
                string = string.substring(0, string.indexOf("\n"));
            }
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(NewStockOutActivity.this);
            }
            // The dialog is shown before the lookup and closed by resultHandler when the matching
            // answer arrives.
            loadingDialog.show();

            handleScanCode(string);
        }
    };

    /**
     * Handles both the "com.qs.scancode" and "com.scancode.resault" broadcasts with the same
     * pause, repeat and trimming rules as the decode receiver.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            // Reads the "data" extra first and falls back to "code"; if both are empty, a toast is
            // shown and nothing is looked up.
            String string = intent.getStringExtra("data");
            if (TextUtils.isEmpty(string)) {
                string = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(string)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The same trimming as the decode receiver: text from the first "{" or line break
            // onward is dropped.
            if (string.contains("{")) {
                string = string.substring(0, string.indexOf("{"));
            }
            if (string.contains("\r\n")) {
                string = string.substring(0, string.indexOf("\r\n"));
            }
            if (string.contains("\r")) {
                string = string.substring(0, string.indexOf("\r"));
            }
            if (string.contains("\n")) {
                string = string.substring(0, string.indexOf("\n"));
            }
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(NewStockOutActivity.this);
            }
            loadingDialog.show();

            handleScanCode(string);
        }
    }

    private boolean submitting;

    @Override
    protected void onPause() {
        super.onPause();
        // From now on both receivers drop incoming scans, until the screen is resumed again.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // The list is null only after a successful submit has cleared it.
        if (selectedGoods == null) {
            selectedGoods = new ArrayList<>();
        }

        // Only the first checked item is added and gets the quantity popup, because the loop
        // breaks after it. The whole match list is then cleared, so unchecked matches are dropped.
        if (scannedGoods != null && scannedGoods.size() > 0) {
            for (int i = 0; i < scannedGoods.size(); i++) {
                if (scannedGoods.get(i).isChecked) {
                    StocktakeItem dataBean = scannedGoods.get(i);
                    selectedGoods.add(0, dataBean);
                    new GoodsStockInPopup(this, dataBean, scanCode, new ActionCallback() {
                        @Override
                        public void onAction() {

                            for (int i = 0; i < selectedGoods.size(); i++) {
                                if (selectedGoods.get(i).isUploaded) {
                                    selectedGoods.remove(i);
                                    break;
                                }
                            }

                            refreshGoodsList();
                        }
                    }, new ActionCallback() {
                        @Override
                        public void onAction() {
                            Intent openCameraIntent = new Intent();
                            openCameraIntent.setClass(NewStockOutActivity.this, CaptureActivity.class);
                            startActivityForResult(openCameraIntent, 1);
                        }
                    });
                    break;
                }
            }
            scannedGoods.clear();
        } else {
            // When no pick is waiting, one item flagged isUploaded is removed, if any, before the
            // redraw.
            for (int i = 0; i < selectedGoods.size(); i++) {
                if (selectedGoods.get(i).isUploaded) {
                    selectedGoods.remove(i);
                    break;
                }
            }

            refreshGoodsList();
        }
    }

    private SelectPopup orderTypePicker;

}
