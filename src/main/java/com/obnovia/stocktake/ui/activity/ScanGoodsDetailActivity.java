/*
 * Shows stock details for goods found by a scanned barcode or a typed keyword in the chosen
 * warehouse and sub-warehouse. onResume calls loadGoods, which sends an ErpApi query;
 * resultHandler parses the reply's datas.list into GoodsItem objects and passes them to showGoods,
 * which inflates one row per item with prices, stock figures and action buttons. A new scan, from
 * the camera screen or from either broadcast receiver, starts a fresh instance with the new code
 * and finishes this one. The resumed flag, set in onResume and cleared in onPause, stops
 * background instances from acting on scanner broadcasts.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.GoodsItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.RestockReminderPopup;
import com.obnovia.stocktake.popup.TreeSelectPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanGoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True only between onResume and onPause. Both receivers return early while it is false, so an
     * instance that is not in the foreground ignores scanner broadcasts.
     */
    private boolean resumed;

    /**
     * Puts a free-text search term in the "keyword" extra; loadGoods uses it only when no "code"
     * extra is present.
     */
    public static void startWithKeyword(Context context, String scanCode) {
        Intent intent = new Intent(context, ScanGoodsDetailActivity.class);
        intent.putExtra("keyword", scanCode);
        context.startActivity(intent);
    }

    /**
     * Puts a scanned code in the "code" extra, which loadGoods sends as a barcode query.
     */
    public static void startWithCode(Context context, String scanCode) {
        Intent intent = new Intent(context, ScanGoodsDetailActivity.class);
        intent.putExtra("code", scanCode);
        context.startActivity(intent);
    }

    private RelativeLayout backLayout;
    private RelativeLayout warehouseLayout;
    private TextView closeButton;
    private TextView scanButton;
    private TextView selectNameText;
    private LinearLayout goodsListLayout;
    private TreeSelectPopup treeSelectPopup;

    /**
     * Package-visible so ActionSelectListener can read it. It holds whichever extra loadGoods last
     * used and decides both the price shown per row and the value passed to follow-up screens.
     */
    String scanCode;
    /**
     * Warehouse pair of the last query. onCreate seeds warehouseId from the stored pickup id, a
     * warehouse popup selection replaces both values, and the restock popup receives them.
     */
    private String warehouseId = "";
    private String subWarehouseId = "";

    private void initViews() {
        backLayout = findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);
        warehouseLayout = findViewById(IdResources.cangku_select);
        warehouseLayout.setOnClickListener(this);
        closeButton = findViewById(IdResources.close_bt);
        closeButton.setOnClickListener(this);
        scanButton = findViewById(IdResources.scan_bt);
        scanButton.setOnClickListener(this);
        goodsListLayout = findViewById(IdResources.goods_list_ll);
        selectNameText = findViewById(IdResources.select_name_tv);
        // The label is set only when the depot tree has entries. The loop keeps the last node
        // whose id equals the stored pickup id and falls back to index 0 when none match. The text
        // is that node's name, followed by ">" and its first child's name when it has children, so
        // a node "Main" with first child "Shelf A" shows "Main>Shelf A".
        if (StocktakeMainActivity.depotTreeList.size() > 0) {
            int index = 0;
            for (int i = 0; i < StocktakeMainActivity.depotTreeList.size(); i++) {
                TreeNode item = StocktakeMainActivity.depotTreeList.get(i);
                if (item.getId().equalsIgnoreCase(StorePrefs.getInstance().getPickupId() + "")) {
                    index = i;
                }
            }
            String name = StocktakeMainActivity.depotTreeList.get(index).getName();
            if (StocktakeMainActivity.depotTreeList.get(index).getChildren().size() > 0) {
                name += ">" + StocktakeMainActivity.depotTreeList.get(index).getChildren().get(0).getName();
            }
            selectNameText.setText(name);
        }
    }

    /**
     * Records the warehouse pair, then re-reads the launch intent on every call, so a reload after
     * a warehouse change or onResume repeats the same search. A non-empty "code" extra is sent as
     * a barcode query; otherwise the "keyword" extra is sent as a keyword query. The handler acts
     * only on what 0, the same value passed to ErpApi here.
     */
    private void loadGoods(String warehouseId, String subWarehouseId) {
        this.warehouseId = warehouseId;
        this.subWarehouseId = subWarehouseId;
        scanCode = getIntent().getStringExtra("code");
        if (TextUtils.isEmpty(scanCode)) {
            scanCode = getIntent().getStringExtra("keyword");
            new ErpApi(this, resultHandler, 0)
                    .queryStockByKeyword(scanCode, warehouseId, subWarehouseId);
        } else {
            new ErpApi(this, resultHandler, 0)
                    .queryStockByBarcode(scanCode, warehouseId, subWarehouseId);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs there and may update views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity is finishing or destroyed are dropped, so
            // showGoods never touches a layout that is going away.
            if (!isFinishing() && !isDestroyed() && msg.what == 0) {
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                List<GoodsItem> list = new ArrayList<>();
                if (result.isSuccess()) {
                    JSONObject content = result.getJson();
                    // Items parsed before a JSON error stay in the list, so the goods ahead of a
                    // malformed entry are still shown. A missing or null "list" gives an empty
                    // list.
                    try {
                        JSONObject dataObject = content.getJSONObject("datas");
                        if (!dataObject.isNull("list")) {
                            JSONArray array = dataObject.getJSONArray("list");

                            for (int i = 0; i < array.length(); i++) {
                                list.add(new GoodsItem(array.getJSONObject(i)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the server message is shown. showGoods then receives the empty
                    // list and adds its own no-results toast.
                    Toast.makeText(ScanGoodsDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
                showGoods(list);
            }
        }
    };

    /**
     * Rebuilds the result rows from scratch on each call. An empty list leaves the layout cleared
     * and only shows a toast.
     */
    void showGoods(List<GoodsItem> list) {
        goodsListLayout.removeAllViews();
        if (list.size() == 0) {
            Toast.makeText(this, "没有查到任何商品", Toast.LENGTH_SHORT).show();
            return;
        }
        // Trims the caller's list in place to its first ten items. With 13 results, the item at
        // index 10 is removed three times over, leaving indexes 0 to 9.
        while (list.size() > 10) {
            list.remove(10);
        }
        for (int i = 0; i < list.size(); i++) {
            final GoodsItem goods = list.get(i);
            View item = LayoutInflater.from(this).inflate(R.layout.item_goods_list_scan, null);
            ImageView mainImage = item.findViewById(IdResources.goods_iv);
            GlideApp.with(this).load(goods.mainImage).into(mainImage);
            ((TextView) item.findViewById(IdResources.goods_name)).setText(goods.goodsName);
            TextView goodsBarcode = item.findViewById(IdResources.goods_barcode);
            goodsBarcode.setText(goods.goodsBarcode);
            TextView goodsNumber = item.findViewById(IdResources.goods_number);
            goodsNumber.setText(goods.goodsNumber);
            if (!TextUtils.isEmpty(goods.title)) {
                ((TextView) item.findViewById(IdResources.title)).setText(goods.title);
            } else {
                item.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }
            ((TextView) item.findViewById(IdResources.location)).setText(goods.location);

            // Builds the label from the two control flags. purchaseSaleCtrl "1" picks one of two
            // labels by purchaseSaleType. hzSaleCtrl "1" either appends its label after " + " or
            // stands alone. Supplier rows appear only for the flag that is set.
            String jingyingfs = "";
            if (goods.purchaseSaleCtrl.equalsIgnoreCase("1")) {
                if (goods.purchaseSaleType.equalsIgnoreCase("1")) {
                    jingyingfs = "代销";
                } else {
                    jingyingfs = "购销";
                }
                item.findViewById(IdResources.jingyingfs_rl).setVisibility(View.VISIBLE);
                item.findViewById(IdResources.supplier_name_rl).setVisibility(View.VISIBLE);
                item.findViewById(IdResources.supplier_sn_rl).setVisibility(View.VISIBLE);
                TextView supplierNameTv = item.findViewById(IdResources.supplier_name_tv);
                TextView supplierSnTv = item.findViewById(IdResources.supplier_sn_tv);
                // The literal text "null", in any case, is treated like an empty value, and the
                // layout's default text stays in place.
                if (!TextUtils.isEmpty(goods.supplierName) && !"null".equalsIgnoreCase(goods.supplierName)) {
                    supplierNameTv.setText(goods.supplierName);
                }
                if (!TextUtils.isEmpty(goods.supplierSn) && !"null".equalsIgnoreCase(goods.supplierSn)) {
                    supplierSnTv.setText(goods.supplierSn);
                }
            }
            if (goods.hzSaleCtrl.equalsIgnoreCase("1")) {
                if (!TextUtils.isEmpty(jingyingfs)) {
                    jingyingfs += " + 联营";
                } else {
                    jingyingfs = "联营";
                }
                item.findViewById(IdResources.jingyingfs_rl).setVisibility(View.VISIBLE);
                item.findViewById(IdResources.hz_supplier_name_rl).setVisibility(View.VISIBLE);
                item.findViewById(IdResources.hz_supplier_sn_rl).setVisibility(View.VISIBLE);
                TextView hzSupplierName = item.findViewById(IdResources.hz_supplier_name_tv);
                TextView hzSupplierSn = item.findViewById(IdResources.hz_supplier_sn_tv);
                if (!TextUtils.isEmpty(goods.hzSupplierName) && !"null".equalsIgnoreCase(goods.hzSupplierName)) {
                    hzSupplierName.setText(goods.hzSupplierName);
                }
                if (!TextUtils.isEmpty(goods.hzSupplierSn) && !"null".equalsIgnoreCase(goods.hzSupplierSn)) {
                    hzSupplierSn.setText(goods.hzSupplierSn);
                }
            }
            ((TextView) item.findViewById(IdResources.jingyingfs_tv))
                    .setText(jingyingfs);

            TextView baseUnitName = item.findViewById(IdResources.base_unit_name);
            baseUnitName.setText(goods.baseUnitName);

            // For multi-unit goods, the single barcode, number and unit texts are replaced by
            // lists joined with "、", with each entry tagged with its unit. For base unit "pcs" and
            // unit 1 "box" at rate 12, the unit text becomes "pcs、box(12pcs)", with the rate
            // formatted by AndroidUtil.formatDouble. Units 1 to 3 are each skipped when their name
            // is empty.
            if (goods.isMoreUnit.equalsIgnoreCase("1")) {
                String barcode = "";
                if (!TextUtils.isEmpty(goods.goodsBarcode)) {
                    barcode = goods.goodsBarcode + "(" + goods.baseUnitName + ")";
                }
                String goodsNumber1 = "";
                if (!TextUtils.isEmpty(goods.goodsNumber)) {
                    goodsNumber1 = goods.goodsNumber + "(" + goods.baseUnitName + ")";
                }

                String unit = goods.baseUnitName;

                if (!TextUtils.isEmpty(goods.unit1Name)) {
                    unit += "、" + goods.unit1Name + "(" + AndroidUtil.formatDouble(goods.unit1Rate) + goods.baseUnitName + ")";
                    if (!TextUtils.isEmpty(goods.barcode1)) {
                        // The separator is added only when the list already has an entry. Goods
                        // with no main barcode but barcode1 "B1" therefore show "B1(box)" with no
                        // leading "、".
                        if (TextUtils.isEmpty(barcode)) {
                            barcode = "";
                        } else {
                            barcode += "、";
                        }
                        barcode += goods.barcode1 + "(" + goods.unit1Name + ")";
                    }
                    if (!TextUtils.isEmpty(goods.number1)) {
                        if (TextUtils.isEmpty(goodsNumber1)) {
                            goodsNumber1 = "";
                        } else {
                            goodsNumber1 += "、";
                        }
                        goodsNumber1 += goods.number1 + "(" + goods.unit1Name + ")";
                    }
                }
                if (!TextUtils.isEmpty(goods.unit2Name)) {
                    unit += "、" + goods.unit2Name + "(" + AndroidUtil.formatDouble(goods.unit2Rate) + goods.baseUnitName + ")";
                    if (!TextUtils.isEmpty(goods.barcode2)) {
                        if (TextUtils.isEmpty(barcode)) {
                            barcode = "";
                        } else {
                            barcode += "、";
                        }
                        barcode += goods.barcode2 + "(" + goods.unit2Name + ")";
                    }
                    if (!TextUtils.isEmpty(goods.number2)) {
                        if (TextUtils.isEmpty(goodsNumber1)) {
                            goodsNumber1 = "";
                        } else {
                            goodsNumber1 += "、";
                        }
                        goodsNumber1 += goods.number2 + "(" + goods.unit2Name + ")";
                    }
                }
                if (!TextUtils.isEmpty(goods.unit3Name)) {
                    unit += "、" + goods.unit3Name + "(" + AndroidUtil.formatDouble(goods.unit3Rate) + goods.baseUnitName + ")";
                    if (!TextUtils.isEmpty(goods.barcode3)) {
                        if (TextUtils.isEmpty(barcode)) {
                            barcode = "";
                        } else {
                            barcode += "、";
                        }
                        barcode += goods.barcode3 + "(" + goods.unit3Name + ")";
                    }
                    if (!TextUtils.isEmpty(goods.number3)) {
                        if (TextUtils.isEmpty(goodsNumber1)) {
                            goodsNumber1 = "";
                        } else {
                            goodsNumber1 += "、";
                        }
                        goodsNumber1 += goods.number3 + "(" + goods.unit3Name + ")";
                    }
                }
                baseUnitName.setText(unit);
                goodsBarcode.setText(barcode);
                goodsNumber.setText(goodsNumber1);
            }

            LinearLayout jinhuoxiaoshouLl = item.findViewById(IdResources.jinhuoxiaoshou_ll);
            if ("1".equalsIgnoreCase(goods.purchaseSaleCtrl)) {
                jinhuoxiaoshouLl.setVisibility(View.VISIBLE);
            }

            ((TextView) item.findViewById(IdResources.can_use_stock)).setText(goods.canUseStock);
            ((TextView) item.findViewById(IdResources.stock)).setText(goods.stock);
            ((TextView) item.findViewById(IdResources.zy_stock)).setText(goods.zyStock);
            ((TextView) item.findViewById(IdResources.wait_out_stock)).setText(goods.waitOutStock);
            ((TextView) item.findViewById(IdResources.wait_in_stock)).setText(goods.waitInStock);
            TextView goodsPrice = item.findViewById(IdResources.goods_price);
            TextView newPrice = item.findViewById(IdResources.new_price);
            // The price pair follows the unit whose barcode or number equals the scan code,
            // ignoring case; a scan matching barcode2 shows price2 and newPrice2. The main barcode
            // and number are tested first, and a keyword that matches no unit falls back to the
            // main prices.
            if (scanCode.equalsIgnoreCase(goods.goodsBarcode) ||
                    scanCode.equalsIgnoreCase(goods.goodsNumber)) {
                goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.goodsPrice);
                newPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.newPrice);
            } else if (scanCode.equalsIgnoreCase(goods.barcode1) ||
                    scanCode.equalsIgnoreCase(goods.number1)) {
                goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.price1);
                newPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.newPrice1);
            } else if (scanCode.equalsIgnoreCase(goods.barcode2) ||
                    scanCode.equalsIgnoreCase(goods.number2)) {
                goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.price2);
                newPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.newPrice2);
            } else if (scanCode.equalsIgnoreCase(goods.barcode3) ||
                    scanCode.equalsIgnoreCase(goods.number3)) {
                goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.price3);
                newPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.newPrice3);
            } else {
                goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.goodsPrice);
                newPrice.setText(StorePrefs.getInstance().getCurrencySymbol() +
                        goods.newPrice);
            }

            TextView diaobo = item.findViewById(IdResources.diaobo);
            TextView restock = item.findViewById(IdResources.tixingbuhuo);
            TextView gengduo = item.findViewById(IdResources.gengduo);
            // Goods with purchaseSaleCtrl "1" get transfer, restock and more-actions buttons.
            // Other goods get only the first button, relabelled to open quick price change.
            if("1".equalsIgnoreCase(goods.purchaseSaleCtrl)) {
                diaobo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the same target rule as ActionSelectListener. A digits-only scan
                        // passes the goods barcode when it contains the scan, and the scan itself
                        // otherwise. A keyword passes the barcode, or the goods id when there is
                        // no barcode.
                        if (AndroidUtil.isDigitsOnly(scanCode)) {
                            if (!TextUtils.isEmpty(goods.goodsBarcode)) {
                                if (goods.goodsBarcode.contains(scanCode)) {
                                    DiaoBoXZActivity.launchWithScanCode(ScanGoodsDetailActivity.this,
                                            goods.goodsBarcode);
                                } else {
                                    DiaoBoXZActivity.launchWithScanCode(ScanGoodsDetailActivity.this,
                                            scanCode);
                                }
                            } else {
                                DiaoBoXZActivity.launchWithScanCode(ScanGoodsDetailActivity.this,
                                        scanCode);
                            }
                        } else {
                            if (!TextUtils.isEmpty(goods.goodsBarcode)) {
                                DiaoBoXZActivity.launchWithScanCode(ScanGoodsDetailActivity.this,
                                        goods.goodsBarcode);
                            } else {
                                DiaoBoXZActivity.launchWithGoodsId(ScanGoodsDetailActivity.this,
                                        goods.goodsId);
                            }
                        }
                    }
                });
                restock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Built on each click with this row's goods and the warehouse pair from
                        // the last loadGoods call.
                        RestockReminderPopup popup = new RestockReminderPopup(
                                ScanGoodsDetailActivity.this,
                                goods,
                                warehouseId,
                                subWarehouseId);
                    }
                });
                // The ids "0" to "3" are the values ActionSelectListener switches on. In order
                // they map to stock out, stock in, inventory and quick price change.
                List actionList = new ArrayList();
                actionList.add(new TreeNode("0", "其他出库"));
                actionList.add(new TreeNode("1", "其他入库"));
                actionList.add(new TreeNode("2", "盘点"));
                actionList.add(new TreeNode("3", "快捷改价"));
                gengduo.setOnClickListener(new ItemActionListener(this, actionList, goods));
            } else {
                diaobo.setText("快捷改价");
                diaobo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the other buttons, this one passes a digits-only scan unchanged,
                        // without checking it against the goods barcode.
                        if (AndroidUtil.isDigitsOnly(scanCode)) {
                            QuickPriceChangeActivity.startWithScanCode(ScanGoodsDetailActivity.this, scanCode);
                        } else {
                            if (!TextUtils.isEmpty(goods.goodsBarcode)) {
                                QuickPriceChangeActivity.startWithScanCode(ScanGoodsDetailActivity.this, goods.goodsBarcode);
                            } else {
                                QuickPriceChangeActivity.startWithGoodsId(ScanGoodsDetailActivity.this, goods.goodsId);
                            }
                        }
                    }
                });
                // Only the price-change button stays visible for these goods.
                restock.setVisibility(View.GONE);
                gengduo.setVisibility(View.GONE);
            }
            goodsListLayout.addView(item);
        }
    }

    /**
     * Request code 1 is the camera scan started from onClick. Codes that start with "0-" open
     * WaitDetailActivity with the prefix removed, so "0-1234" passes "1234". Other codes start a
     * fresh copy of this screen. Any RESULT_OK finishes this instance, so only the new screen
     * remains.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String code = data.getStringExtra("result");
                if (code.startsWith("0-")) {
                    WaitDetailActivity.start(ScanGoodsDetailActivity.this, code.substring(2), 0, "scan", "");
                } else {
                    ScanGoodsDetailActivity.startWithCode(ScanGoodsDetailActivity.this, code);
                }
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt
                || view.getId() == IdResources.close_bt) {
            finish();
        } else if (view.getId() == IdResources.cangku_select) {
            // The popup is created on first use and reused afterwards. Each selection reloads
            // goods and updates the label, showing only the parent name when the parent id is
            // empty.
            if(treeSelectPopup == null) {
                treeSelectPopup = new TreeSelectPopup(this,
                        StocktakeMainActivity.depotTreeList,
                        new TreeSelectPopup.TreeSelectListener() {
                            @Override
                            public void onSelected(TreeNode parent, TreeNode sub) {
                                loadGoods(parent.getId(), sub.getId());
                                if (TextUtils.isEmpty(parent.getId())) {
                                    selectNameText.setText(parent.getName());
                                } else {
                                    selectNameText.setText(parent.getName() + ">" + sub.getName());
                                }
                            }
                        });
            }
            treeSelectPopup.showPopup();
        } else if(view.getId() == IdResources.scan_bt) {
            Intent openCameraIntent = new Intent();
            openCameraIntent.setClass(this, CaptureActivity.class);
            startActivityForResult(openCameraIntent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_goods_detail);
        // The current pickup id becomes the starting warehouse before initViews and the first
        // onResume query; subWarehouseId stays empty.
        warehouseId = StorePrefs.getInstance().getPickupId() + "";
        initViews();

        // Two scanner actions share ScanResultReceiver, which reads "data" or "code". The third
        // action, which carries "barcode_string", goes to barcodeReceiver. Every instance
        // registers its own receivers, and that is why the resumed flag gates them.
        scanResultReceiver = new ScanResultReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanResultReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanResultReceiver, filter2, Context.RECEIVER_EXPORTED);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(barcodeReceiver, filter3, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering scanResultReceiver once removes both filters it was registered with.
        unregisterReceiver(scanResultReceiver);
        unregisterReceiver(barcodeReceiver);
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
        // Reloads each time the screen returns to the foreground, including right after onCreate,
        // so changes made in a follow-up screen appear here.
        loadGoods(warehouseId, subWarehouseId);
    }

    private ScanResultReceiver scanResultReceiver;

    /**
     * Handles the two shared scanner actions. A repeat event is dropped when
     * DeviceUtils.isRapidRepeat reports true.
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
            Bundle bundle = intent.getExtras();
            // The "code" extra is read only when "data" is empty or missing.
            String resultCode = bundle.getString("data");
            if (TextUtils.isEmpty(resultCode)) {
                resultCode = bundle.getString("code");
            }
            if (TextUtils.isEmpty(resultCode)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The code is cut at the first "{" and then at the first line break of any kind. For
            // example, "6901234\r\n" becomes "6901234" and "AB{x}" becomes "AB".
            if (resultCode.contains("{")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("{"));
            }
            if (resultCode.contains("\r\n")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\r\n"));
            }
            if (resultCode.contains("\r")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\r"));
            }
            if (resultCode.contains("\n")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\n"));
            }
            final String code = resultCode;
            // Routes the code the same way as onActivityResult: "0-" codes go to
            // WaitDetailActivity, all others restart this screen, and this instance then finishes.
            if (code.startsWith("0-")) {
                WaitDetailActivity.start(ScanGoodsDetailActivity.this, code.substring(2), 0, "scan", "");
            } else {
                ScanGoodsDetailActivity.startWithCode(ScanGoodsDetailActivity.this, code);
            }
            finish();
        }
    }

    /**
     * Handles the decode-data action. It reads "barcode_string", rejects only a null value, then
     * trims and routes the code the same way ScanResultReceiver does.
     */
    private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String resultCode = intent.getStringExtra("barcode_string");
            if (resultCode == null) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (resultCode.contains("{")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("{"));
            }
            if (resultCode.contains("{")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("{"));
            }
            if (resultCode.contains("\r\n")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\r\n"));
            }
            if (resultCode.contains("\r")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\r"));
            }
            if (resultCode.contains("\n")) {
                resultCode = resultCode.substring(0, resultCode.indexOf("\n"));
            }
            if (resultCode.startsWith("0-")) {
                WaitDetailActivity.start(ScanGoodsDetailActivity.this, resultCode.substring(2), 0, "scan", "");
            } else {
                ScanGoodsDetailActivity.startWithCode(ScanGoodsDetailActivity.this, resultCode);
            }
            finish();
        }
    };
}
