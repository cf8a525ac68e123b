/*
 * Builds a stock-in order on a handheld device. Goods are found by camera or hardware-scanner
 * barcodes, confirmed one at a time in a popup, listed with row and grand totals, checked against
 * the chosen supplier, and submitted with optional photos. Every scan source funnels into
 * searchGoods; its reply arrives in resultHandler branch 0 and ends in selectedGoods and
 * refreshGoodsList. Supplier, warehouse, date, remark, photos and selected goods are static
 * fields, so an unsaved draft outlives this activity instance and is cleared only by resetForm
 * after a successful save. Submission runs submitForm, then uploadAndSave (which compresses and
 * uploads local photos first), and the server reply in branch 1 resets the draft and closes the
 * screen.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.ImageCompressor;
import app.util.StringUtils2;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.PhotoAdapter;
import com.obnovia.stocktake.model.Callback;
import com.obnovia.stocktake.model.OnItemClickListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.BottomOptionDialog;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsAddDepotPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.SupplierSearchPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.view.PermissionDeniedDialog;
import com.obnovia.stocktake.ui.view.PermissionRationaleDialog;
import com.obnovia.lib.view.dialog.DatePickerDialog2;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入库
 */
public class AddDepotActivity extends BaseActivity implements View.OnClickListener{
    TextView sureTv;
    RecyclerView photoRecy;
    PhotoAdapter photoAdapter;
    RelativeLayout backBt;
    LinearLayout goodsListLl;
    Button okBt;
    TextView totalPriceTv, selectedCountTv, supplierTv, dateTv, warehouseTv;
    LinearLayout tipLl;
    DecimalFormat decimalFormat;
    ScanReceiver scanReceiver;
    SelectPopup warehouseSelectDialog;
    SupplierSearchPopup supplierSelectDialog;
    WaitingPopup loadingDialog;
    EditText remarkEt;

    RelativeLayout scanView;

    /**
     * Static so the chosen supplier and warehouse carry over to the next instance of this screen.
     * initViews replaces a null value with an empty TreeNode, so after onCreate both are non-null
     * and searchGoods, submitForm and the click handlers can call getId() on them without a null
     * check.
     */
    private static TreeNode supplier = null, warehouse = null;

    /**
     * resumed gates both scan receivers, so broadcasts that arrive while another screen is in
     * front are ignored. submitting is set when a save starts and set back to false in each
     * handler branch when a reply comes in.
     */
    private boolean submitting, resumed;

    /**
     * Timestamp of the latest goods lookup. It is passed to the request as a string, and branch 0
     * compares it with HttpResult.getInfo(), so a slow reply to an earlier scan is discarded
     * rather than shown after a newer one.
     */
    private long requestTime;

    /**
     * Order time in whole seconds since the epoch; 0 means unset, and initViews then fills in the
     * current time.
     */
    private static int orderTimeSeconds;

    private Uri photoUri;
    private String tempPhotoPath;
    /**
     * Photo list shared with photoAdapter. Entries are either local file paths or remote URLs, and
     * uploadAndSave and showBigPhoto tell them apart by their leading characters. It is created in
     * onCreate when null and set back to null by resetForm.
     */
    private static List<String> photoPaths = null;

    RelativeLayout photoLayer;
    ImageView bigPhotoView;
    /**
     * Remark text kept across instances: onDestroy stores the field's text here and initViews puts
     * it back.
     */
    private static String savedRemark = "";

    /**
     * Draft goods list, newest first, because every confirmed item is inserted at index 0.
     * resetForm sets it to null and onResume recreates it before anything reads it.
     */
    private static List<StocktakeItem> selectedGoods = new ArrayList<>();

    /**
     * Routes clicks by view id. The three submit buttons differ only in their arguments:
     * sure_and_rk_bt sends is_audit 1 with mode 0, sure_bt sends is_audit 0 with mode 0, and
     * save_cg sends mode 1, which uploadAndSave turns into a draft save instead of an order.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.back_bt) {
            finish();
        } else if (v.getId() == IdResources.sure_and_rk_bt) {
            submitForm(1, 0);
        } else if (v.getId() == IdResources.sure_bt) {
            submitForm(0, 0);
        } else if (v.getId() == IdResources.save_cg) {
            submitForm(0, 1);
        } else if (v.getId() == IdResources.riqi_select) {
            // The picker opens on the stored seconds, and a picked value updates both the visible
            // text and orderTimeSeconds. submitForm later sends the visible text, not the seconds.
            DatePickerDialog2 d = new DatePickerDialog2(this, orderTimeSeconds, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String date, int seconds) {
                    dateTv.setText(date);
                    orderTimeSeconds = seconds;
                }
            });
            d.show("yyyy-MM-dd HH:mm:ss");
        } else if (v.getId() == IdResources.changku_select) {
            // The warehouse popup is built on the first tap and reused on later taps. A selection
            // stores the node id in the label's tag, which searchGoods and submitForm read as the
            // depot id, and also replaces the static warehouse so the choice survives the next
            // instance.
            if (warehouseSelectDialog == null) {
                warehouseSelectDialog = new SelectPopup(this, "", StocktakeMainActivity.depotList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode node) {
                        warehouseTv.setTag(node.getId());
                        warehouseTv.setText(node.getName());

                        warehouse = node;
                    }
                });
            }
            warehouseSelectDialog.showPopup();
        } else if (v.getId() == IdResources.ok_bt) {


        } else if (v.getId() == IdResources.wanglaidanwei_select) {
            if (supplierSelectDialog == null) {
                supplierSelectDialog = new SupplierSearchPopup(this, "", StocktakeMainActivity.supplierList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode node) {
                        // An empty id resets the supplier to an empty node. With that, submitForm
                        // and the goods picker both refuse to continue until a real supplier is
                        // chosen.
                        if (TextUtils.isEmpty(node.getId())) {
                            supplierTv.setTag("");
                            supplierTv.setText("");
                            supplier = new TreeNode("", "");
                        } else {
                            supplierTv.setTag(node.getId());
                            String typeText = "";
                            // Level 1 suppliers get one prefix and all other levels the second.
                            // initViews applies the same rule when it restores a saved supplier,
                            // and the level itself is sent as supplier_type on submit.
                            if (node.level == 1)
                                typeText = "(代)";
                            else
                                typeText = "(购)";
                            supplierTv.setText(typeText + node.getName());

                            supplier = node;

                            // Changing the supplier while goods are listed re-runs the supplier
                            // check, whose reply in branch 2 recolors the rows that do not match
                            // the new supplier.
                            if (selectedGoods.size() > 0 && !TextUtils.isEmpty(supplier.getId())) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("supplier_id", supplier.getId());
                                    JSONArray array = new JSONArray();
                                    for (int i = 0; i < selectedGoods.size(); i++) {
                                        array.put("" + selectedGoods.get(i).goodsId);
                                    }
                                    jsonObject.put("goods_id", array);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Tag 2 routes the reply to the supplier-check branch of
                                // resultHandler.
                                new ErpApi(AddDepotActivity.this, resultHandler, 2).validateSupplierByGoodsIds(jsonObject.toString());
                            }
                        }
                    }
                });
            }
            supplierSelectDialog.showPopup();
        } else if (v.getId() == IdResources.to_select_goods) {

        }
    }

    Intent newIntent = new Intent("ismart.intent.scandown");

    /**
     * Receives the ACTION_DECODE_DATA scanner broadcast. It cleans the barcode the same way
     * ScanReceiver does, shows the waiting popup and starts a lookup.
     */
    BroadcastReceiver decodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) return;

            // The broadcast is skipped whenever DeviceUtils.isRapidRepeat() returns true.
            if (DeviceUtils.isRapidRepeat())
                return;

            String barcode = intent.getStringExtra("barcode_string");
            if (barcode == null) return;
            // The barcode is cut at the first '{' and then at the first CRLF, CR or LF. For
            // example "6901{x}\r\n" becomes "6901", and "ABC\nDEF" becomes "ABC", so suffixes
            // after the code never reach the lookup.
            if (barcode.contains("{")) {
                barcode = barcode.substring(0, barcode.indexOf("{"));
            }
            if (barcode.contains("\r\n")) {
                barcode = barcode.substring(0, barcode.indexOf("\r\n"));
            }
            if (barcode.contains("\r")) {
                barcode = barcode.substring(0, barcode.indexOf("\r"));
            }
            if (barcode.contains("\n")) {
                barcode = barcode.substring(0, barcode.indexOf("\n"));
            }
            // The waiting popup is created once and shared by every lookup and save; the handler
            // branches close it when their reply arrives.
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(AddDepotActivity.this);
            }
            loadingDialog.show();
            searchGoods(barcode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_depot);

        decimalFormat = new DecimalFormat("0.00");

        // initViews must run before any lookup: it makes supplier non-null and fills the warehouse
        // tag, and searchGoods reads both.
        initViews();

        // scanReceiver is registered under two scanner actions and decodeReceiver under a third.
        // They are exported so broadcasts sent by other apps, such as a scanner service, can reach
        // them.
        scanReceiver = new ScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, filter2, Context.RECEIVER_EXPORTED);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(decodeReceiver, filter3, Context.RECEIVER_EXPORTED);

        // A barcode handed in by the caller is looked up at once. Otherwise a goods_id extra
        // starts a lookup by id, with scanCode left empty so branch 0 keeps every spec returned.
        scanCode = getIntent().getStringExtra("now_scan_code");
        if (!TextUtils.isEmpty(scanCode)) {
            searchGoods(scanCode);
        } else {
            scanCode = "";
            goodsId = getIntent().getStringExtra("goods_id");
            if (!TextUtils.isEmpty(goodsId)) {
                requestTime = System.currentTimeMillis();
                new ErpApi(this, resultHandler, 0).queryGoodsSpecByCode("", goodsId, "" + requestTime);
            }
        }
        // Horizontal strip of photo thumbnails. The adapter is given the static photoPaths list
        // and is refreshed with setPaths after each change.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        photoRecy.setLayoutManager(layoutManager);
        photoAdapter = new PhotoAdapter(this, false);
        photoRecy.setAdapter(photoAdapter);
        if (photoPaths == null)
            photoPaths = new ArrayList<>();
        photoAdapter.setPaths(photoPaths);
        // Adapter taps carry a tag: "delete" asks for confirmation and then removes the photo,
        // "add" runs the permission check and image-source choice, and any other tag opens the
        // tapped photo full-size.
        photoAdapter.setPhotoListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final int position, String tag, RecyclerView.ViewHolder holder) {
                if (tag.equalsIgnoreCase("delete")) {
                    new EditConfirmPopup(AddDepotActivity.this, "确定删除?", "", new ActionCallback() {
                        @Override
                        public void onAction() {
                            // The bounds check guards against the list having shrunk between
                            // showing the confirmation and tapping it.
                            if (photoPaths.size() > position) {
                                photoPaths.remove(position);
                                photoAdapter.setPaths(photoPaths);
                            }
                        }
                    });
                } else {
                    if (tag.equalsIgnoreCase("add")) {
                        checkPermissionAndPick();
                    } else {
                        if (photoPaths.size() > position) {
                            showBigPhoto(photoPaths.get(position));
                        }
                    }
                }
            }
        });
    }

    /**
     * Launches the screen with no extras, so onCreate makes no initial lookup.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AddDepotActivity.class);
        context.startActivity(intent);
    }

    /**
     * 按扫码内容或商品 id 查询商品规格
     */
    private void searchGoods(String code) {
        // Every call refreshes requestTime, so only the reply to the newest lookup is accepted in
        // branch 0. All three requests also send the warehouse tag and the supplier id.
        requestTime = System.currentTimeMillis();
        // Text containing both markers, for example "x?a=goods_detail&id=42", is treated as a link
        // to one goods item. The id is parsed from the query and scanCode is cleared, so every
        // spec of that item is offered instead of matching one unit's barcode.
        if (code.contains("a=goods_detail") && code.contains("&id=")) {
            goodsId = StringUtils2.parseQuery(code).get("id");
            scanCode = "";
            new ErpApi(AddDepotActivity.this, resultHandler, 0).queryGoodsSpecByScan(1,
                    "", goodsId, (String) warehouseTv.getTag(), false, supplier.getId(), requestTime + "", 3);
        } else{
            // Plain text is kept in scanCode so branch 0 can pick the unit whose barcode or number
            // equals it. An empty code falls back to the last goodsId, and when that is also empty
            // no request is sent.
            if (!TextUtils.isEmpty(code)) {
                scanCode = code;
                new ErpApi(AddDepotActivity.this, resultHandler, 0).queryGoodsSpecByScan(1,
                        code, "", (String) warehouseTv.getTag(), false, supplier.getId(), requestTime + "", 3);
            }else{
                if (!TextUtils.isEmpty(goodsId)) {
                    new ErpApi(AddDepotActivity.this, resultHandler, 0).queryGoodsSpecByScan(1,
                            "", goodsId, (String) warehouseTv.getTag(), false, supplier.getId(), requestTime + "", 3);
                }
            }
        }
    }

    private void initViews() {
        bigPhotoView = findViewById(IdResources.img_photo);
        photoRecy = findViewById(IdResources.recy_photo);
        photoLayer = findViewById(IdResources.photo_rl);
        // Tapping anywhere on the full-size photo overlay hides it; onKeyDown does the same for
        // the Back key.
        photoLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoLayer.setVisibility(View.GONE);
            }
        });

        TextView jingShouRenTv = findViewById(IdResources.jingshouren_tv);
        jingShouRenTv.setText(AppSettings.getInstance().getUsername());

        backBt = findViewById(IdResources.back_bt);
        backBt.setOnClickListener(this);

        TextView saveCGTv = findViewById(IdResources.save_cg);
        saveCGTv.setOnClickListener(this);

        sureTv = findViewById(IdResources.sure_bt);
        sureTv.setOnClickListener(this);

        TextView sureAndRKTv = findViewById(IdResources.sure_and_rk_bt);
        // The combined save-and-stock-in button gets a listener and is made visible only when the
        // store setting is "1"; otherwise it keeps its layout visibility and does nothing on tap.
        if (StorePrefs.getInstance().getQuickInOutStockCtrl()
                .equalsIgnoreCase("1")) {
            sureAndRKTv.setVisibility(View.VISIBLE);
            sureAndRKTv.setOnClickListener(this);
        }

        dateTv = findViewById(IdResources.riqi_select);
        // The date is set to the current time only when no earlier instance stored one.
        if (orderTimeSeconds == 0)
            orderTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        // The value is cast to long before multiplying by 1000. Current epoch seconds times 1000
        // exceed int's limit of about 2.1 billion, so multiplying as int would overflow.
        dateTv.setText(DateUtil.formatMillis("", (long) orderTimeSeconds * 1000));
        dateTv.setOnClickListener(this);

        warehouseTv = findViewById(IdResources.changku_select);
        warehouseTv.setOnClickListener(this);

        // 已选各数
        selectedCountTv = findViewById(IdResources.yixuan_zhong_tv);

        okBt = findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(this);

        goodsListLl = findViewById(IdResources.goods_list_ll);

        remarkEt = findViewById(IdResources.remark_et);
        // Focus is switched on in touch mode and then requested when the field is tapped.
        remarkEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkEt.setFocusable(true);
                remarkEt.setFocusableInTouchMode(true);
                remarkEt.requestFocus();
            }
        });
        // Restores the remark kept from the previous instance, or "" after resetForm.
        remarkEt.setText(savedRemark);

        // 提示
        tipLl = findViewById(IdResources.tishi_ll);

        TextView danweiTv = findViewById(IdResources.danwei_tv);

        totalPriceTv = findViewById(IdResources.zongjia_tv);

        //往来单位
        supplierTv = findViewById(IdResources.wanglaidanwei_select);
        supplierTv.setOnClickListener(this);
        // A null supplier becomes an empty node, so later getId() calls return "" instead of
        // failing. A kept supplier is shown again with the same level prefix used when it was
        // picked, but with no prefix when its id is empty.
        if (supplier == null) {
            supplier = new TreeNode("", "");
            supplierTv.setTag("");
            supplierTv.setText("");
        } else {
            supplierTv.setTag(supplier.getId());
            String typeText = "";
            if (!TextUtils.isEmpty(supplier.getId())) {
                if (supplier.level == 1)
                    typeText = "(代)";
                else
                    typeText = "(购)";
            }
            supplierTv.setText(typeText + supplier.getName());
        }
        // 仓库
        if (warehouse == null) {
            // With no saved warehouse, the main screen's current depot index is used when it lies
            // within depotList. Otherwise an empty node is used, and the label's text and tag are
            // left unchanged.
            if (StocktakeMainActivity.depotList.size() <= StocktakeMainActivity.depotIndex) {
                warehouse = new TreeNode("", "");
            } else {
                warehouse = StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex);
                warehouseTv.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
                warehouseTv.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
            }
        } else {
            warehouseTv.setTag(warehouse.getId());
            warehouseTv.setText(warehouse.getName());
        }

        scanView = findViewById(IdResources.to_scan_view);
        // The camera scanner result comes back through onActivityResult with request code 1.
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddDepotActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        View selectView = findViewById(IdResources.to_select_goods);
        // The goods picker needs a supplier. It receives the current draft list, the depot id from
        // the warehouse tag and the supplier id.
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(supplier.getId())) {
                    Toast.makeText(AddDepotActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
                } else {
                    SelectGoodsNewActivity.startWithGoodsAndKey(AddDepotActivity.this, selectedGoods, (String) warehouseTv.getTag(), supplier.getId());
                }
            }
        });



    }

    private void refreshGoodsList() {
        // 合并相同商品的数量
        if (StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0")) {
            // Quantities of items sharing getKey() are summed into the first one met, which is the
            // newest because new items go to the front. Later copies are flagged with isUploaded.
            // Example: [A qty 2, B qty 1, A qty 3] leaves A at 5 in the table and flags the third
            // row.
            Hashtable<String, StocktakeItem> hashtable = new Hashtable<>();
            for (int i = 0; i < selectedGoods.size(); i++) {
                StocktakeItem srv = selectedGoods.get(i);
                if (hashtable.containsKey(srv.getKey())) {
                    StocktakeItem oldSrv = hashtable.get(srv.getKey());
                    // actualStock is a numeric string. parseDouble throws on text that is not a
                    // number, and formatDouble turns the sum back into a string.
                    oldSrv.actualStock = AndroidUtil.formatDouble(Double.parseDouble(oldSrv.actualStock) + Double.parseDouble(srv.actualStock));
                    hashtable.put(oldSrv.getKey(), oldSrv);
                    srv.isUploaded = true;//借此标志是否已处理
                } else {
                    hashtable.put(srv.getKey(), srv);
                }
            }
            // Walking backwards lets remove(i) run without shifting rows not yet visited. Flagged
            // rows are dropped and the survivors take the summed quantity, so the example ends as
            // [A qty 5, B qty 1].
            for (int i = selectedGoods.size() - 1; i >= 0; i--) {
                StocktakeItem srv = selectedGoods.get(i);
                if (srv.isUploaded)//这一项没用了，删去
                {
                    selectedGoods.remove(i);
                } else {
                    if (hashtable.containsKey(srv.getKey())) {
                        srv.actualStock = hashtable.get(srv.getKey()).actualStock;
                    }
                }
            }
        }
        // The empty-list tip is hidden as soon as at least one item exists.
        if (selectedGoods.size() > 0)
            tipLl.setVisibility(View.GONE);

        // The count label is a MessageFormat pattern from resources filled with the list size.
        selectedCountTv.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), selectedGoods.size()));
        // Rows are rebuilt from scratch on every call, so the views always mirror selectedGoods in
        // order.
        goodsListLl.removeAllViews();
        double total = 0;
        for (int i = 0; i < selectedGoods.size(); i++) {
            StocktakeItem item = selectedGoods.get(i);
            View rowView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);

            TextView goodsNameTv = rowView.findViewById(IdResources.goods_name);
            goodsNameTv.setText(item.goodsName);

            if (!TextUtils.isEmpty(item.specName))
                ((TextView) rowView.findViewById(IdResources.spec_name)).setText(item.specName);
            else {
                rowView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }

            TextView specGoodsNumberTv = rowView.findViewById(IdResources.spec_goods_number);
            specGoodsNumberTv.setText(item.specGoodsNumber);

            TextView unitTv = rowView.findViewById(IdResources.base_unit_name);
            unitTv.setText(item.goodsUnitName);

            TextView actualStockTv = rowView.findViewById(IdResources.actual_stock);
            actualStockTv.setText(item.actualStock);

            TextView priceUnitTv = rowView.findViewById(IdResources.price_unit_hou_tv);
            priceUnitTv.setText(StorePrefs.getInstance().getCurrencyUnit());
            ((TextView) rowView.findViewById(IdResources.goods_price)).setText(item.goodsPrice);

            // The row amount is unit price times quantity, with an empty price or quantity counted
            // as 0. For example, price "12.50" and quantity "3" give 37.50, which is shown with
            // the currency symbol and added to the grand total.
            double one = 0;
            if (!TextUtils.isEmpty(item.goodsPrice))
                one = Double.parseDouble(item.goodsPrice);
            double all = one * (!TextUtils.isEmpty(item.actualStock) ? Double.parseDouble(item.actualStock) : 0);
            total += all;
            ((TextView) rowView.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() + decimalFormat.format(all));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            //# 点击行滑跳转到详情
            RelativeLayout viewClick = rowView.findViewById(IdResources.view_click);
            // Opens the detail screen for this row's item with the current supplier id. onResume
            // redraws the list when the user comes back.
            viewClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAddDepotActivity.start(AddDepotActivity.this, item,supplier.getId(), "");
                }
            });

            goodsListLl.addView(rowView);
        }
        // The grand total uses the same two-decimal pattern as each row, without the currency
        // symbol.
        totalPriceTv.setText(decimalFormat.format(total));

        //校验商品是否与供应商相符
        if (selectedGoods.size() > 0 && !TextUtils.isEmpty(supplier.getId())) {
            // Builds {"supplier_id": ..., "goods_id": [...]} for the check. The reply lands in
            // branch 2, which marks rows and redraws through refreshGoodsListColored.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("supplier_id", supplier.getId());
                JSONArray array = new JSONArray();
                for (int i = 0; i < selectedGoods.size(); i++) {
                    array.put(selectedGoods.get(i).goodsId + "");
                }
                jsonObject.put("goods_id", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new ErpApi(this, resultHandler, 2).validateSupplierByGoodsIds(jsonObject.toString());
        }
    }


    /**
     * Redraws the same rows as refreshGoodsList but paints each row background by supplierMatch: 1
     * gives white and any other value the error color. It does not merge duplicates, update the
     * count or send another supplier check, so handling a check reply here cannot start a new
     * check.
     */
    private void refreshGoodsListColored() {
        goodsListLl.removeAllViews();
        double total = 0;
        for (int i = 0; i < selectedGoods.size(); i++) {
            StocktakeItem item = selectedGoods.get(i);
            View rowView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);

            ((RelativeLayout)rowView.findViewById(IdResources.bg_rl)).setBackgroundColor(item.supplierMatch == 1
                    ? getResources().getColor(ResourceIds.color_white)
                    : getResources().getColor(ResourceIds.color_error));

            TextView goodsNameTv = rowView.findViewById(IdResources.goods_name);
            goodsNameTv.setText(item.goodsName);

            if (!TextUtils.isEmpty(item.specName))
                ((TextView) rowView.findViewById(IdResources.spec_name)).setText(item.specName);
            else {
                rowView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }

            TextView specGoodsNumberTv = rowView.findViewById(IdResources.spec_goods_number);
            specGoodsNumberTv.setText(item.specGoodsNumber);

            TextView unitTv = rowView.findViewById(IdResources.base_unit_name);
            unitTv.setText(item.goodsUnitName);

            TextView actualStockTv = rowView.findViewById(IdResources.actual_stock);
            actualStockTv.setText(item.actualStock);

            TextView priceUnitTv = rowView.findViewById(IdResources.price_unit_hou_tv);
            priceUnitTv.setText(StorePrefs.getInstance().getCurrencyUnit());
            ((TextView) rowView.findViewById(IdResources.goods_price)).setText(item.goodsPrice);

            double one = 0;
            if (!TextUtils.isEmpty(item.goodsPrice))
                one = Double.parseDouble(item.goodsPrice);
            double all = one * (!TextUtils.isEmpty(item.actualStock) ? Double.parseDouble(item.actualStock) : 0);
            total += all;
            ((TextView) rowView.findViewById(IdResources.heji_tv)).setText(StorePrefs.getInstance().getCurrencySymbol() + decimalFormat.format(all));

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            //# 点击行滑跳转到详情
            RelativeLayout viewClick = rowView.findViewById(IdResources.view_click);
            viewClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAddDepotActivity.start(AddDepotActivity.this, item,supplier.getId(), "");
                }
            });

            goodsListLl.addView(rowView);
        }
        totalPriceTv.setText(decimalFormat.format(total));



    }

    private void resetForm() {
        // Clears every static draft field so the next instance starts empty. selectedGoods and
        // photoPaths become null; onResume and onCreate create them again.
        selectedGoods = null;
        orderTimeSeconds = 0;
        supplier = null;
        warehouse = null;
        savedRemark = "";
        // The field is cleared too because onDestroy copies its text back into savedRemark;
        // without this, the old remark would return after a successful save.
        remarkEt.setText("");
        photoPaths = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The remark is stored here so the next instance's initViews can restore it.
        // unregisterReceiver removes every filter a receiver was registered with, so one call
        // covers both of scanReceiver's registrations.
        savedRemark = remarkEt.getText().toString();
        unregisterReceiver(scanReceiver);
        unregisterReceiver(decodeReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open photo overlay and is consumed there; otherwise the default
            // handling applies.
            if (photoLayer.getVisibility() == View.VISIBLE) {
                photoLayer.setVisibility(View.GONE);
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // selectedGoods may be null here after resetForm.
        if (selectedGoods == null) selectedGoods = new ArrayList<>();
        // A non-empty searchResults means several specs matched and GoodsSelectActivity was opened
        // with this list. The first entry with isChecked set is offered in the add popup, and the
        // list is then cleared whatever was chosen.
        if(searchResults.size()>0){
            for(int i=0;i<searchResults.size();i++) {
                if(searchResults.get(i).isChecked) {
                    final StocktakeItem item = searchResults.get(i);
                    // Confirming inserts the item at the front, removes at most one row flagged
                    // isUploaded and redraws the list. The second callback opens the camera
                    // scanner again for the next item.
                    new GoodsAddDepotPopup(AddDepotActivity.this, item, scanCode, supplier.getId(), new ActionCallback() {
                        @Override
                        public void onAction() {
                            selectedGoods.add(0, item);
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
                            Intent intent = new Intent();
                            intent.setClass(AddDepotActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });

                    break;
                }
            }
            searchResults.clear();
        }else{
            // Otherwise at most one row flagged isUploaded is dropped and the list redrawn, which
            // also sends the supplier check again.
            for (int i = 0; i < selectedGoods.size(); i++) {
                if (selectedGoods.get(i).isUploaded) {
                    selectedGoods.remove(i);
                    break;
                }
            }
            refreshGoodsList();
        }
   }

    List<StocktakeItem> searchResults = new ArrayList<>();

    private String scanCode = "",goodsId = "";

    /**
     * Handles replies by message code: 0 handles goods lookups, 1 handles order or draft saves,
     * and 2 handles supplier checks, matching the number given to ErpApi when each request was
     * made.
     */
    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive while the screen is finishing or destroyed are dropped, so no
            // view or popup of a closing activity is touched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                // A reply whose info differs from the latest requestTime belongs to an older
                // lookup. It is ignored, and the waiting popup stays open for the newer reply.
                if (!result.getInfo().equalsIgnoreCase("" + requestTime))
                    return;
                submitting = false;
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                if (result.isSuccess()) {
                    // A new list object is made, so a list handed earlier to GoodsSelectActivity
                    // is not changed by this reply.
                    searchResults = new ArrayList<>();
                    JSONObject jsonObject = result.getJson();
                    try {
                        //搜索选规格
                        JSONObject dataJson = jsonObject.getJSONObject("datas");

                        if (!dataJson.isNull("list")) {
                            JSONArray array = dataJson.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject specItem = array.getJSONObject(i);

                                String  isMoreUnit = "0";

                                if (!specItem.isNull("is_more_unit")) {
                                    isMoreUnit = specItem.getString("is_more_unit");
                                }

                                if (!specItem.isNull("spec_attr")) {
                                    JSONArray subArray = specItem.getJSONArray("spec_attr");
                                    for (int index = 0; index < subArray.length(); index++) {
                                        JSONObject subItem = subArray.getJSONObject(index);
                                        StocktakeItem item = new StocktakeItem(subItem);
                                        item.isMoreUnit = isMoreUnit;
                                        item.splitStockByUnit();
                                        // Each candidate starts with quantity "1", which the add
                                        // popup shows before confirmation.
                                        item.actualStock = "1";
                                        // With a scanned code, a spec is kept only when the code
                                        // equals its base barcode or number, or those of
                                        // alternative unit 1, 2 or 3. For an alternative unit, the
                                        // item's unit, barcode, number and last purchase price are
                                        // replaced by that unit's values, and so are price, cost
                                        // and promotion price when the reply has them. With no
                                        // code, every spec is kept.
                                        if (!TextUtils.isEmpty(scanCode)) {
                                            if (scanCode.equalsIgnoreCase(item.goodsBarcode) || scanCode.equalsIgnoreCase(item.goodsNumber)) {
                                                searchResults.add(item);
                                            } else if (scanCode.equalsIgnoreCase(item.goodsBarcode1) || scanCode.equalsIgnoreCase(item.goodsNumber1)) {
                                                item.goodsUnitId = item.unitId1;
                                                item.goodsUnitName = item.goodsUnitName1;
                                                item.goodsBarcode = item.goodsBarcode1;
                                                item.goodsNumber = item.goodsNumber1;
                                                item.specGoodsNumber = item.goodsNumber1;
                                                item.barcode = item.goodsBarcode1;
                                                if(!subItem.isNull("goods_price_1")){
                                                    item.goodsPrice = subItem.getString("goods_price_1");
                                                    item.specPrice = item.goodsPrice ;
                                                }
                                                if(!subItem.isNull("goods_cost_1")){
                                                    item.costPrice = subItem.getString("goods_cost_1");
                                                }
                                                if(!subItem.isNull("new_price_1")){
                                                    item.specPromotePrice = subItem.getString("new_price_1");
                                                }
                                                item.lastPurchasePrice = item.lastPurchasePrice1;
                                                searchResults.add(item);
                                            } else if (scanCode.equalsIgnoreCase(item.goodsBarcode2) || scanCode.equalsIgnoreCase(item.goodsNumber2)) {
                                                item.goodsUnitId = item.unitId2;
                                                item.goodsUnitName = item.goodsUnitName2;
                                                item.goodsBarcode = item.goodsBarcode2;
                                                item.goodsNumber = item.goodsNumber2;
                                                item.specGoodsNumber = item.goodsNumber2;
                                                item.barcode = item.goodsBarcode2;
                                                if(!subItem.isNull("goods_price_2")){
                                                    item.goodsPrice = subItem.getString("goods_price_2");
                                                    item.specPrice = item.goodsPrice ;
                                                }
                                                if(!subItem.isNull("goods_cost_2")){
                                                    item.costPrice = subItem.getString("goods_cost_2");
                                                }
                                                if(!subItem.isNull("new_price_2")){
                                                    item.specPromotePrice = subItem.getString("new_price_2");
                                                }
                                                item.lastPurchasePrice = item.lastPurchasePrice2;
                                                searchResults.add(item);

                                            } else if (scanCode.equalsIgnoreCase(item.goodsBarcode3) || scanCode.equalsIgnoreCase(item.goodsNumber3)) {
                                                item.goodsUnitId = item.unitId3;
                                                item.goodsUnitName = item.goodsUnitName3;
                                                item.goodsBarcode = item.goodsBarcode3;
                                                item.goodsNumber = item.goodsNumber3;
                                                item.specGoodsNumber = item.goodsNumber3;
                                                item.barcode = item.goodsBarcode3;
                                                if(!subItem.isNull("goods_price_3")){
                                                    item.goodsPrice = subItem.getString("goods_price_3");
                                                    item.specPrice = item.goodsPrice ;
                                                }
                                                if(!subItem.isNull("goods_cost_3")){
                                                    item.costPrice = subItem.getString("goods_cost_3");
                                                }
                                                if(!subItem.isNull("new_price_3")){
                                                    item.specPromotePrice = subItem.getString("new_price_3");
                                                }
                                                item.lastPurchasePrice = item.lastPurchasePrice3;
                                                searchResults.add(item);

                                            }
                                        }else{
                                            searchResults.add(item);
                                        }
                                    }
                                }
                            }
                        }

                        // Zero results shows a not-found toast. More than one opens
                        // GoodsSelectActivity with the list, and onResume handles the choice.
                        // Exactly one goes straight to the add popup, and the list is cleared so
                        // onResume does not offer it again.
                        if (searchResults.size() == 0) {
                            Toast.makeText(AddDepotActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                        }
                        if (searchResults.size() > 1) {
                            GoodsSelectActivity.start(AddDepotActivity.this, searchResults);


                        }else if(searchResults.size()>0){
                            final StocktakeItem item = searchResults.get(0);
                            new GoodsAddDepotPopup(AddDepotActivity.this, item, scanCode, supplier.getId(), new ActionCallback() {
                                @Override
                                public void onAction() {
                                    selectedGoods.add(0, item);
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
                                    Intent intent = new Intent();
                                    intent.setClass(AddDepotActivity.this, CaptureActivity.class);
                                    startActivityForResult(intent, 1);
                                }
                            });
                            searchResults.clear();
                        }
                     } catch (Exception e) {
                        // Any parse error, such as a missing "datas" object, shows the exception
                        // message, and no popup is opened.
                        e.printStackTrace();
                        Toast.makeText(AddDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AddDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 1) {
                // On success resetForm clears the draft before finish, so the next instance starts
                // empty. On failure the draft stays for another try.
                submitting = false;
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    resetForm();
                    finish();
                } else {
                    Toast.makeText(AddDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 2) {
                // Each entry names a goods_id and an is_true value, which counts as 1 when absent.
                // Every selected row with that goods id, compared ignoring case, takes the value,
                // and then the list is redrawn with colors.
                submitting = false;
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    JSONObject jsonObject = result.getJson();
                    try {
                        if (!jsonObject.isNull("datas")) {
                            JSONArray datas = jsonObject.getJSONArray("datas");
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject json = datas.getJSONObject(i);
                                String goodsId = "";
                                if (!json.isNull("goods_id"))
                                    goodsId = json.getString("goods_id");
                                int isTrue = 1;
                                if(!json.isNull("is_true")){
                                    isTrue = json.getInt("is_true");
                                }

                                for (int j = selectedGoods.size() - 1; j >= 0; j--) {
                                    if (selectedGoods.get(j).goodsId.equalsIgnoreCase(goodsId)) {
                                        selectedGoods.get(j).supplierMatch = isTrue;
                                    }
                                }
                            }

                            refreshGoodsListColored();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(AddDepotActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    /**
     * Checks run in order: a supplier is required first. Then rows whose supplierMatch is exactly
     * 0 are listed by name and need an extra confirmation, and a final confirmation builds and
     * sends the payload.
     */
    private void submitForm(final int is_audit/*0为保存，1为保存并入库*/, final int mode) {
        if (TextUtils.isEmpty(supplier.getId())) {
            Toast.makeText(AddDepotActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder error = new StringBuilder();
        for (int i = 0; i < selectedGoods.size(); i++) {
            if (selectedGoods.get(i).supplierMatch == 0) {
                error.append(selectedGoods.get(i).goodsName);
                error.append(" ");
            }
        }
        if (!TextUtils.isEmpty(error.toString())) {
            new EditConfirmPopup(this, "以下商品与供应商不符，是否继续保存？", error.toString(), new ActionCallback() {
                @Override
                public void onAction() {
                    new EditConfirmPopup(AddDepotActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                        @Override
                        public void onAction() {
                            // The payload carries the depot id from the warehouse tag, the
                            // displayed order time, supplier id, name and level, remark, the
                            // current user as handler, and is_audit only when it is 1.
                            JSONObject object = new JSONObject();
                            try {
                                object.put("depot_id", (String) warehouseTv.getTag());
                                object.put("order_time", dateTv.getText().toString());
                                object.put("supplier_id", supplier.getId());
                                object.put("supplier_name", supplier.getName());
                                object.put("order_type", "105");//入库单类型
                                object.put("supplier_type", supplier.level);
                                object.put("remark", remarkEt.getText().toString());
                                object.put("handle_id", AppSettings.getInstance().getUserId());
                                object.put("handle_name", AppSettings.getInstance().getUsername());
                                if (is_audit == 1) {
                                    object.put("is_audit", "1");
                                }
                                JSONArray goodsList = null;
                                goodsList = new JSONArray();
                                // Rows are written from the end of selectedGoods, which holds
                                // newest first, so details run oldest first.
                                for (int i = selectedGoods.size() - 1; i >= 0; i--) {
                                    goodsList.put(selectedGoods.get(i).toPriceJson());
                                }
                                // An empty goods list shows a toast and returns before the waiting
                                // popup appears, so nothing is sent.
                                if (goodsList.length() == 0) {
                                    Toast.makeText(AddDepotActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                object.put("details", goodsList);
                                if (loadingDialog == null) {
                                    loadingDialog = new WaitingPopup(AddDepotActivity.this);
                                }
                                loadingDialog.show();
                                submitting = true;

                                // The waiting popup stays up until uploadAndSave's reply or one of
                                // its failure paths closes it.
                                uploadAndSave(mode, object);
                            } catch (Exception e) {
                                Toast.makeText(AddDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            // Same payload and steps as the path above, reached directly when no row is marked as
            // mismatched.
            new EditConfirmPopup(this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                @Override
                public void onAction() {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("depot_id", (String) warehouseTv.getTag());
                        object.put("order_time", dateTv.getText().toString());
                        object.put("supplier_id", supplier.getId());
                        object.put("supplier_name", supplier.getName());
                        object.put("order_type", "105");//入库单类型
                        object.put("supplier_type", supplier.level);
                        object.put("remark", remarkEt.getText().toString());
                        object.put("handle_id", AppSettings.getInstance().getUserId());
                        object.put("handle_name", AppSettings.getInstance().getUsername());
                        if (is_audit == 1) {
                            object.put("is_audit", "1");
                        }
                        JSONArray details = null;
                        details = new JSONArray();
                        for (int i = selectedGoods.size() - 1; i >= 0; i--) {
                            details.put(selectedGoods.get(i).toPriceJson());
                        }
                        if (details.length() == 0) {
                            Toast.makeText(AddDepotActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        object.put("details", details);
                        if (loadingDialog == null) {
                            loadingDialog = new WaitingPopup(AddDepotActivity.this);
                        }
                        loadingDialog.show();
                        submitting = true;

                        uploadAndSave(mode, object);
                    } catch (Exception e) {
                        Toast.makeText(AddDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void uploadAndSave(final int mode, final JSONObject object) {
        // With no photos the payload is sent as it is. Otherwise entries whose first character is
        // 'h' or 'H' count as already uploaded and are used as they are, while all other entries
        // are compressed to new files.
        if (photoPaths.size() > 0) {
            boolean needZip = false;
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < photoPaths.size(); i++) {
                if (photoPaths.get(i).charAt(0) == 'h' || photoPaths.get(i).charAt(0) == 'H') {
                    paths.add(photoPaths.get(i));
                } else {
                    String newPath = ImageCompressor.compressToFileSize(photoPaths.get(i));
                    // A failed compression (null path) closes the waiting popup, names the photo
                    // by its 1-based position, for example "第2张" for index 1, and aborts the whole
                    // save.
                    if (newPath == null) {
                        if (loadingDialog != null) {
                            loadingDialog.close();
                        }
                        Toast.makeText(this, "第" + (i + 1) + "张图片有问题，请删除重新拍摄", Toast.LENGTH_LONG).show();
                        return;
                    }
                    paths.add(newPath);
                    needZip = true;
                }
            }

            // When nothing was compressed, every entry is a remote URL, and each goes straight
            // into attachment as a {"url": ...} object.
            if (!needZip) {
                JSONArray attachment = new JSONArray();
                for (int i = 0; i < paths.size(); i++) {
                    JSONObject img = new JSONObject();
                    try {
                        img.put("url", paths.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    attachment.put(img);
                }
                try {
                    object.put("attachment", attachment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mode == 0) {
                    new ErpApi(this, resultHandler, 1).addDepotOrder(object.toString());
                } else {
                    new ErpApi(this, resultHandler, 1).addDraft(object.toString());
                }
            } else {//如果图片有压缩，需要上传
                // Otherwise the whole paths list, remote entries included, is uploaded, and the
                // returned urls make up attachment. The save request is sent only from onSuccess.
                TransferClient.getInstance().uploadFiles(paths, new UploadCallback() {
                    @Override
                    public void onSuccess(List<String> urls) {
                        // The compressed copies are deleted once the upload has succeeded.
                        ImageCompressor.deleteFiles(paths);
                        JSONArray attachment = new JSONArray();
                        for (int i = 0; i < urls.size(); i++) {
                            JSONObject img = new JSONObject();
                            try {
                                img.put("url", urls.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            attachment.put(img);
                        }
                        try {
                            object.put("attachment", attachment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (mode == 0) {
                            new ErpApi(AddDepotActivity.this, resultHandler, 1).addDepotOrder(object.toString());
                        } else {
                            new ErpApi(AddDepotActivity.this, resultHandler, 1).addDraft(object.toString());
                        }
                        // photoPaths becomes the list of uploaded urls, so the adapter's list and
                        // a repeated submit both work from the returned urls.
                        photoPaths = urls;
                    }

                    @Override
                    public void onFailure(List<String> urls, String error) {
                        // Upload failure closes the waiting popup and shows the error with the
                        // failed urls; no save request is sent.
                        if (loadingDialog != null) {
                            loadingDialog.close();
                        }
                        Toast.makeText(AddDepotActivity.this, "上传图片失败: " + error + " urls:" + urls.toString(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        } else {
            if (mode == 0) {
                new ErpApi(this, resultHandler, 1).addDepotOrder(object.toString());
            } else {
                new ErpApi(this, resultHandler, 1).addDraft(object.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Request code 1 is a camera scan, 2 the camera photo and 3 an
        // album pick.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String scanResult = data.getStringExtra("result");
                    if (loadingDialog == null) {
                        loadingDialog = new WaitingPopup(AddDepotActivity.this);
                    }
                    loadingDialog.show();
                    searchGoods(scanResult);
                    break;
                case 2://拍照回来, 需要添加照片
                case 3://相册选图回来, 需要添加照片
                    Uri fileUri = null;
                    // The camera writes to the file chosen in openCamera, so null is passed and
                    // addPhoto falls back to tempPhotoPath. An album pick supplies a content Uri
                    // instead.
                    if (requestCode != 2) {
                        fileUri = data.getData();
                    }
                    addPhoto(fileUri);
                    break;
            }
        }
    }

    private void addPhoto(Uri uri) {
        if (uri != null) {
            // The album Uri is turned into a file path so the entry can be compressed and uploaded
            // like a camera photo.
            String path = AndroidUtil.getRealPathFromUri(this, uri);
            photoPaths.add(path);
        } else {
            photoPaths.add(tempPhotoPath);
        }
        photoAdapter.setPaths(photoPaths);
    }

    /**
     * 显示 相机相册 对话框
     */
    private void showImageSourceDialog() {
        BottomOptionDialog dialog = new BottomOptionDialog(this);
        dialog.showTwoOptions("相册", "拍照", new Callback() {
            @Override
            public void onComplete() {
                openAlbum();
            }
        }, new Callback() {
            @Override
            public void onComplete() {
                openCamera();
            }
        });
    }

    private void openAlbum() {
        Intent intent;
        // Below API 19 a generic get-content picker is used; from 19 on, the pick targets external
        // image media directly.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 3);
    }

    private void openCamera() {
        String saveDir = "";
        // Photos go to a "pda/Camera" folder under the public Pictures directory, created if
        // missing. Without mounted external storage, saveDir stays empty and a toast stops the
        // capture.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/pda/Camera/";
            File dir = new File(saveDir);
            if (!dir.exists())
                dir.mkdirs();
        }
        if (TextUtils.isEmpty(saveDir)) {
            Toast.makeText(this, "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name takes the form temp_ followed by a yyyyMMddHHmmss stamp and ".jpg". Its
        // path is kept in tempPhotoPath for onActivityResult.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "temp_" + timeStamp + ".jpg";
        File outFile = new File(saveDir, imageFileName);
        tempPhotoPath = saveDir + imageFileName;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Up to API 23 a plain file Uri is passed. Later versions reject file Uris sent to other
        // apps, so a FileProvider Uri with the package name plus ".fileprovider" as authority is
        // used, with read and write grants.
        if (Build.VERSION.SDK_INT <= 23) {
            photoUri = Uri.fromFile(outFile);
        } else {
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outFile);
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, 2);
    }


    /**
     * 在浮层中显示大图
     */
    private void showBigPhoto(String imagePath) {
        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> b;
        // A null path loads "" into the view without showing the overlay. A path starting with
        // "http" is loaded as a URL, and anything else as a local file.
        if (imagePath == null) {
            b = GlideApp.with(this).load("");
        } else {
            photoLayer.setVisibility(View.VISIBLE);
            if (imagePath.indexOf("http") == 0) {
                b = GlideApp.with(this).load(imagePath);
            } else {
                b = GlideApp.with(this).load(Uri.fromFile(new File(imagePath)));
            }
        }
        b.into(bigPhotoView);
    }

    private void checkPermissionAndPick() {
        // From API 23, camera and storage access are requested at run time. The image-source
        // dialog opens only when they are granted, and a permanently denied request shows the
        // denied dialog. Older versions go straight to the dialog.
        if (Build.VERSION.SDK_INT >= 23) {
            com.yanzhenjie.permission.AndPermission.with(this).runtime().permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE").rationale(new PermissionRationaleDialog()).onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> grantedPermissions) {
                    showImageSourceDialog();
                }
            }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> deniedPermissions) {
                    if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(AddDepotActivity.this, deniedPermissions)) {
                        new PermissionDeniedDialog(AddDepotActivity.this).showDeniedDialog(deniedPermissions);
                    }
                }
            }).start();
        } else {
            showImageSourceDialog();
        }
    }

    /**
     * Handles the two scanner actions registered in onCreate. The code is read from the "data"
     * extra, or from "code" when that is empty; an empty result shows a toast. Otherwise the code
     * is trimmed like decodeReceiver's barcode and looked up.
     */
    class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) return;

            if (DeviceUtils.isRapidRepeat())
                return;

            String code = intent.getStringExtra("data");
            if (TextUtils.isEmpty(code)) {
                code = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (code.contains("{")) {
                code = code.substring(0, code.indexOf("{"));
            }
            if (code.contains("\r\n")) {
                code = code.substring(0, code.indexOf("\r\n"));
            }
            if (code.contains("\r")) {
                code = code.substring(0, code.indexOf("\r"));
            }
            if (code.contains("\n")) {
                code = code.substring(0, code.indexOf("\n"));
            }
            if (loadingDialog == null) {
                loadingDialog = new WaitingPopup(AddDepotActivity.this);
            }
            loadingDialog.show();
            searchGoods(code);
        }
    }
}
