/*
 * Shows the detail of one stock order and lets the user void it. onCreate calls initViews and then
 * asks ErpApi for the order. The reply comes back through the handler, which fills the header, the
 * goods rows and the photo strip. The bottom bar is shown only when the order's status and
 * is_process are both 0. Voiding goes through a confirm popup, then ErpApi.obsoleteOrder, and the
 * handler finishes the activity on success. goodsList, the selected date, the selected partner and
 * the selected warehouse are static, so they outlive one instance and are reused by initViews in
 * the next one.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.PhotoAdapter;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.OnItemClickListener;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsAddDepotPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.SupplierSearchPopup;
import com.obnovia.stocktake.popup.WaitingPopup;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener. initViews registers it on back_bt, sure_bt and riqi_select, and
 * onClick branches on the view id.
 */
public class DetailDepotActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passes the order id under "order_id", which onCreate reads back and sends to
     * ErpApi.getPurchase.
     */
    public static void start(Context context, String order_id) {
        Intent starter = new Intent(context, DetailDepotActivity.class);
        starter.putExtra("order_id",order_id);
        context.startActivity(starter);
    }
    /**
     * Static list of the order's goods rows, shared by every instance. It is cleared at the start
     * of handler case 0 and in onDestroy, and both refresh methods draw from it.
     */
    private static List<StocktakeItem> goodsList = new ArrayList<>();

    private TextView handlerNameView,orderIdView,dateView;
    private TextView partnerView;
    private RelativeLayout bottomBar;

    private RecyclerView photoRecycler;
    private ImageView previewImage;
    private RelativeLayout photoPreviewLayout;

    private TextView totalPriceView;

    /**
     * Selected date in Unix seconds. 0 means unset, and initViews then fills in the current time;
     * after that the value carries over to later instances.
     */
    private static int selectedDateSeconds ;
    /**
     * Static selections that initViews replaces with empty TreeNode("","") when null. The click
     * listeners can therefore call selectedPartner.getId() without a null check.
     */
    private static TreeNode selectedPartner = null,selectedWarehouse = null;
    private TextView warehouseView;

    private LinearLayout goodsListLayout;
    private TextView goodsCountView;
    private RelativeLayout backButton;
    private TextView sureButton;
    private TextView remarkView;
    private SelectPopup warehousePickerDialog;
    private SupplierSearchPopup partnerPickerDialog;
    private Intent scanIntent = new Intent("ismart.intent.scandown");
    private PhotoAdapter photoAdapter;
    /**
     * Goods waiting to be confirmed. onResume opens a GoodsAddDepotPopup for the first checked
     * entry and then empties the list.
     */
    private List<StocktakeItem> pendingGoods = new ArrayList<>();
    /**
     * Set to true just before the void request and back to false when handler case 0, 1 or 2
     * receives a reply.
     */
    private boolean requesting;
    private WaitingPopup progressDialog;
    private String orderId;
    private DecimalFormat moneyFormat;
    /**
     * Handed to GoodsAddDepotPopup in onResume. It starts as "".
     */
    private String scanCode = "";
    /**
     * Shared with photoAdapter through setPaths; the preview click handler indexes into the same
     * list by adapter position.
     */
    private List<String> attachmentUrls = new ArrayList<>();
    /**
     * Runs on the main thread. msg.what is 0 for the order detail reply and 1 for the void reply,
     * matching the third ErpApi constructor argument in onCreate and showVoidDialog; case 2
     * applies per-goods is_true flags.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Drops replies that arrive after the activity is finishing or destroyed, so no view
            // or popup is touched once the window is gone.
            if(isFinishing() || isDestroyed()){return;}
            JSONObject jsonResult;
            Bundle bundle;
            HttpResult httpResult;
            switch (msg.what) {
                // The list is emptied before the success check, so a failed reply leaves no goods
                // rows in goodsList.
                case 0:
                    if(goodsList != null){
                        goodsList.clear();
                    }else{
                        goodsList = new ArrayList<>();
                    }
                    requesting = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    bundle = msg.getData();
                    // ErpApi delivers the HttpResult in the message data under the "result" key.
                    httpResult = (HttpResult)bundle.getSerializable("result");
                    if (!httpResult.isSuccess()) {
                        Toast.makeText(DetailDepotActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A fresh empty list here means onResume has no pending goods and takes its
                    // plain refresh branch.
                    pendingGoods = new ArrayList<>();
                    JSONObject jsonObj = httpResult.getJson();
                    try {
                        // Every header field comes from the "datas" object. A JSONException
                        // part-way through is caught below and shown as a toast, and the fields
                        // already set keep their new text.
                        jsonObj = jsonObj.getJSONObject("datas");
                        if(!jsonObj.isNull("order_sn")){
                            orderIdView.setText(jsonObj.getString("order_sn"));
                        }
                        if(!jsonObj.isNull("order_time")){
                            dateView.setText(jsonObj.getString("order_time"));
                        }
                        if(!jsonObj.isNull("handle_name")){
                            handlerNameView.setText(jsonObj.getString("handle_name"));
                        }
                        // A supplier_type of "1" gives the "(代)" prefix and any other present
                        // value gives "(购)". With no supplier_type there is no prefix: type "1"
                        // and name "X" show "(代)X", while a missing type and name "X" show "X".
                        String name = "";
                        if(!jsonObj.isNull("supplier_type")){
                            if(jsonObj.getString("supplier_type").equalsIgnoreCase("1")){
                                name = "(代)";
                            }else {
                                name = "(购)";
                            }
                        }
                        if(!jsonObj.isNull("supplier_name")){
                            name += jsonObj.getString("supplier_name");
                        }
                        partnerView.setText(name);

                        if(!jsonObj.isNull("depot_name")){
                            warehouseView.setText(jsonObj.getString("depot_name"));
                        }
                        if(!jsonObj.isNull("remark")){
                            remarkView.setText(jsonObj.getString("remark"));
                        }
                        JSONArray jsonArray;
                        if(!jsonObj.isNull("details")){
                            jsonArray = jsonObj.getJSONArray("details");
                            // Walks the array from the end, so the last detail entry becomes the
                            // first row. actualStock is seeded from unitsNum so that the totals in
                            // refreshGoodsList use that quantity.
                            for(int i = jsonArray.length() - 1;i >= 0;i--){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                StocktakeItem goodsItem = new StocktakeItem(jsonObject);
                                goodsItem.actualStock = goodsItem.unitsNum;
                                goodsList.add(goodsItem);
                            }
                            refreshGoodsList();
                        }
                        // The list is cleared and refilled in place, so photoAdapter and the
                        // preview listener keep pointing at the same object.
                        if(!jsonObj.isNull("attachment")){
                            attachmentUrls.clear();
                            jsonArray = jsonObj.getJSONArray("attachment");
                            for(int i = 0;i < jsonArray.length();i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                attachmentUrls.add(jsonObject.getString("url"));
                            }
                            photoAdapter.setPaths(attachmentUrls);
                        }
                        // Both values default to 1 when absent. The bottom bar therefore appears
                        // only when the reply explicitly carries status 0 and is_process 0.
                        int status = 1;
                        if(!jsonObj.isNull("status")){
                            status = jsonObj.getInt("status");
                        }
                        int IS_PROCESS = 1;
                        if(!jsonObj.isNull("is_process")){
                            IS_PROCESS = jsonObj.getInt("is_process");
                        }
                        if(status == 0 && IS_PROCESS == 0){
                            bottomBar.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DetailDepotActivity.this, e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                // On success the activity closes; on failure it stays open with the server message
                // shown as a toast.
                case 1://void order commit
                    requesting = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    bundle = msg.getData();
                    httpResult = (HttpResult) bundle.getSerializable("result");
                    if (!httpResult.isSuccess()) {
                        Toast.makeText(DetailDepotActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    finish();
                    break;
                case 2://is_true
                    requesting = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    bundle = msg.getData();
                    httpResult = (HttpResult) bundle.getSerializable("result");
                    if (!httpResult.isSuccess()) {
                        Toast.makeText(DetailDepotActivity.this, httpResult.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    jsonResult = httpResult.getJson();
                    try {
                        // Expects "datas" to be an array of objects with goods_id and is_true. A
                        // missing goods_id becomes "", which matches only rows whose goodsId is
                        // also "".
                        if(!jsonResult.isNull("datas")){
                            JSONArray jsonArray = jsonResult.getJSONArray("datas");
                            for(int i = 0;i < jsonArray.length();i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String goodsId ="";
                                if(!jsonObject.isNull("goods_id")){
                                    goodsId = jsonObject.getString("goods_id");
                                }
                                // A missing is_true counts as 1. Every row whose goodsId matches,
                                // ignoring case, gets the flag. Rows not named in the response
                                // keep their previous supplierMatch.
                                int isTrue = 1;
                                if(!jsonObject.isNull("is_true")){
                                    isTrue = jsonObject.getInt("is_true");
                                }
                                for (int j = goodsList.size() - 1; j >= 0; j--) {
                                    if(goodsList.get(j).goodsId.equalsIgnoreCase(goodsId)){
                                        goodsList.get(j).supplierMatch = isTrue;
                                    }
                                }
                            }
                            // Redraws with the row colours but without merging duplicates and
                            // without updating goodsCountView.
                            refreshGoodsListSimple();
                        }
                    }catch (Exception e){
                        // A malformed entry stops the loop. Rows flagged before it keep their new
                        // supplierMatch, and the list is not redrawn.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * A null path loads "" into previewImage without opening the preview layout. Otherwise the
     * layout is shown and the path is chosen by its prefix: anything starting with "http",
     * including "https", loads as a URL, while something like "photo.jpg" loads as a local file
     * through Uri.fromFile.
     */
    private void loadPhoto(String path){
        RequestBuilder<Drawable> load = null;
        if(path == null){
            load = GlideApp.with(this)
                    .load("");

        }else {
            photoPreviewLayout.setVisibility(View.VISIBLE);

            if(path.indexOf("http") == 0){//web downloads
                load =  GlideApp.with(this)
                        .load(path);
            }else {
                load =  GlideApp.with(this)
                        .load(Uri.fromFile(new File(path)));
            }

        }
        load.into(previewImage);
    }
    /**
     * The confirm popup runs the request only when confirmed. progressDialog is created once and
     * reused, and handler case 1 dismisses it and then finishes on success.
     */
    private void showVoidDialog(final int type) {
        new EditConfirmPopup(this, "确定作废？","作废后不可恢复！", new ActionCallback() {
            @Override
            public void onAction() {
                JSONObject jsonObject = new JSONObject();
                try {
                    if (progressDialog == null) {
                        progressDialog = new WaitingPopup(DetailDepotActivity.this);
                    }
                    progressDialog.show();
                    requesting = true;

                    new ErpApi(DetailDepotActivity.this,handler,1).obsoleteOrder(orderId);
                } catch (Exception e) {
                    Toast.makeText(DetailDepotActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout. It
     * fills the views from the static selections, which the order reply may later overwrite, for
     * example the handler name and the date.
     */
    private void initViews() {
        orderIdView = (TextView) findViewById(IdResources.order_id);
        previewImage = (ImageView) findViewById(IdResources.img_photo);
        photoRecycler = (RecyclerView) findViewById(IdResources.recy_photo);
        photoPreviewLayout = (RelativeLayout) findViewById(IdResources.photo_rl);
        photoPreviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPreviewLayout.setVisibility(View.GONE);
            }
        });
        handlerNameView = (TextView)findViewById(IdResources.jingshouren_tv);
        handlerNameView.setText(AppSettings.getInstance().getUsername());

        backButton = (RelativeLayout)findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);
        sureButton = (TextView)findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);
        bottomBar = (RelativeLayout)findViewById(IdResources.xxxx_dibu);
        dateView = (TextView) findViewById(IdResources.riqi_select);
        if(selectedDateSeconds == 0){
            selectedDateSeconds = (int) (System.currentTimeMillis() / 1000);
        }
        // The L suffix makes the multiplication long. For example, 1,700,000,000 seconds × 1000 is
        // far beyond the int maximum of 2,147,483,647 and would wrap without it.
        dateView.setText(DateUtil.formatMillis("", selectedDateSeconds * 1000L));
        dateView.setOnClickListener(this);
        warehouseView = (TextView) findViewById(IdResources.changku_select);
        goodsCountView = (TextView)findViewById(IdResources.yixuan_zhong_tv);
        goodsListLayout = (LinearLayout)findViewById(IdResources.goods_list_ll);
        remarkView = (TextView)findViewById(IdResources.remark_et);

        totalPriceView = (TextView)findViewById(IdResources.zongjia_tv);
        TextView danweiView = (TextView)findViewById(IdResources.danwei_tv);
        partnerView = (TextView)findViewById(IdResources.wanglaidanwei_select);
        // With no stored partner the label and tag are cleared. A stored partner gets "(代)" for
        // level 1 and "(购)" for other levels, and no prefix when its id is empty.
        if(selectedPartner == null){
            selectedPartner = new TreeNode("","");
            partnerView.setTag("");
            partnerView.setText("");
        }else {
            partnerView.setTag(selectedPartner.getId());
            String name = "";
            if(!TextUtils.isEmpty(selectedPartner.getId())){
                if(selectedPartner.level == 1){
                    name = "(代)";
                }else {
                    name = "(购)";
                }
            }
            partnerView.setText(name + selectedPartner.getName());
        }
        if(selectedWarehouse == null){
            // Falls back to StocktakeMainActivity's current depot only when depotIndex is within
            // depotList. Otherwise an empty node is stored and the view is left as laid out.
            if(StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex){
                selectedWarehouse = StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex);
                warehouseView.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
                warehouseView.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
            }else {
                selectedWarehouse = new TreeNode("","");
            }
        }else {
            warehouseView.setTag(selectedWarehouse.getId());
            warehouseView.setText(selectedWarehouse.getName());
        }
    }
    /**
     * Rebuilds goodsListLayout from goodsList. When the repeat-goods preference is "0" it first
     * merges rows with the same getKey(). Hashtable rejects null keys, so each row's key must be
     * non-null.
     */
    private void refreshGoodsList(){
        boolean merge = StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0");
        // Pass one keeps the first row for each key in the table and adds each later duplicate's
        // actualStock onto it, flagging the duplicate through isUploaded. For example, rows A(2),
        // B(1), A(3) give table A=5 with the third row flagged.
        if(merge){
            Hashtable table = new Hashtable();
            for(int i = 0;i < goodsList.size();i++){
                StocktakeItem goodsItem = goodsList.get(i);
                if(table.containsKey(goodsItem.getKey())){
                    StocktakeItem exist = (StocktakeItem)table.get(goodsItem.getKey());
                    // Merging requires every actualStock to be numeric text: Double.parseDouble
                    // throws NumberFormatException on values such as "". Two rows with
                    // the same key and stocks "2" and "3" become one row with "5".
                    exist.actualStock = AndroidUtil.formatDouble(Double.parseDouble(exist.actualStock) + Double.parseDouble(goodsItem.actualStock));

                    table.put(exist.getKey(),exist);
                    goodsItem.isUploaded = true;
                }else {
                    table.put(goodsItem.getKey(),goodsItem);
                }
            }
            // Pass two walks backwards so that remove(i) does not shift rows still to be visited.
            // It drops the flagged duplicates and copies the merged stock, leaving A(5), B(1) from
            // the example above.
            for(int i = goodsList.size() - 1;i >= 0;i--){
                StocktakeItem goodsItem = goodsList.get(i);
                if(goodsItem.isUploaded){
                    goodsList.remove(i);
                }else if(table.containsKey(goodsItem.getKey())) {
                    StocktakeItem goodsItemTemp = (StocktakeItem) table.get(goodsItem.getKey());
                    goodsItem.actualStock = goodsItemTemp.actualStock;
                }
            }
        }
        goodsCountView.setText("共" + goodsList.size() + "种");
        goodsListLayout.removeAllViews();
        double totalPrice = 0,totalCount = 0;
        for (int m = 0; m < goodsList.size(); m++) {
            final StocktakeItem item = goodsList.get(m);
            final View fieldLayout1 = LayoutInflater.from(DetailDepotActivity.this).inflate(R.layout.item_goods_list_in, null);
            TextView goodsNameView = (TextView)fieldLayout1.findViewById(IdResources.goods_name);
            goodsNameView.setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {//商品有规格时，显示规格名称
                TextView specNameView = (TextView)fieldLayout1.findViewById(IdResources.spec_name);
                specNameView.setText(item.specName);
            }else {
                fieldLayout1.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }
            TextView goodsSNView = (TextView)fieldLayout1.findViewById(IdResources.spec_goods_number);
            goodsSNView.setText(item.specGoodsNumber);

            TextView unitView = (TextView)fieldLayout1.findViewById(IdResources.base_unit_name);
            unitView.setText(item.goodsUnitName);
            TextView qtyView = (TextView)fieldLayout1.findViewById(IdResources.actual_stock);
            qtyView.setText(item.actualStock);
            TextView priceUnitView = (TextView)fieldLayout1.findViewById(IdResources.price_unit_hou_tv);
            priceUnitView.setText(StorePrefs.getInstance().getCurrencyUnit());
            TextView unitPriceView = (TextView)fieldLayout1.findViewById(IdResources.goods_price);
            unitPriceView.setText(item.goodsPrice);
            TextView sumView = (TextView)fieldLayout1.findViewById(IdResources.heji_tv);
            // price1 is the unit price and price2 the quantity, and an empty string counts as 0.
            // For example, "2.5" × "4" gives 10.0, shown as the currency symbol followed by
            // "10.00" through moneyFormat.
            double price1 = 0,price2 = 0;
            if(!TextUtils.isEmpty(item.goodsPrice)){
                price1 = Double.parseDouble(item.goodsPrice);
            }
            if(!TextUtils.isEmpty(item.actualStock)){
                price2 = Double.parseDouble(item.actualStock);
            }
            double sum = price1 * price2;
            totalPrice += sum;
            totalCount += price2;
            sumView.setText(StorePrefs.getInstance().getCurrencySymbol() + moneyFormat.format(sum));
            // The outer row gets an empty listener; only the view_click area opens the goods
            // detail.
            fieldLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            RelativeLayout view_click  = fieldLayout1.findViewById(IdResources.view_click);
            view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectedPartner is non-null here because initViews never leaves it null.
                    // "ck" is passed through unchanged.
                    GoodsDetailAddDepotActivity.start(DetailDepotActivity.this,item,selectedPartner.getId(),"ck");
                }
            });
            goodsListLayout.addView(fieldLayout1);
        }

        totalPriceView.setText(moneyFormat.format(totalPrice));
        // Replaces the count text set above with the summed quantity and money. For example, rows
        // 2×2.5 and 1×4 give totalCount 3 and totalPrice 9.
        goodsCountView.setText("数量共:" + AndroidUtil.formatDouble(totalCount) + " " + StorePrefs.getInstance().getCurrencySymbol() + AndroidUtil.formatDouble(totalPrice));
    }

    /**
     * Same row layout and money totals as refreshGoodsList, but with no merge step and no count
     * label. Each row's background shows its supplierMatch.
     */
    private void refreshGoodsListSimple(){
        goodsListLayout.removeAllViews();
        double totalPrice = 0;
        for (int m = 0; m < goodsList.size(); m++) {
            final StocktakeItem item = goodsList.get(m);
            final View fieldLayout1 = LayoutInflater.from(DetailDepotActivity.this).inflate(R.layout.item_goods_list_in, null);
            RelativeLayout bgLayout = fieldLayout1.findViewById(IdResources.bg_rl);
            // A supplierMatch of 1 gives a white row. Any other value gives the error colour.
            bgLayout.setBackgroundColor(item.supplierMatch == 1?getResources().getColor(ResourceIds.color_white):getResources().getColor(ResourceIds.color_error));
            TextView goodsNameView = (TextView)fieldLayout1.findViewById(IdResources.goods_name);
            goodsNameView.setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {//商品有规格时，显示规格名称
                TextView specNameView = (TextView)fieldLayout1.findViewById(IdResources.spec_name);
                specNameView.setText(item.specName);
            }else {
                fieldLayout1.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }
            TextView goodsSNView = (TextView)fieldLayout1.findViewById(IdResources.spec_goods_number);
            goodsSNView.setText(item.specGoodsNumber);

            TextView unitView = (TextView)fieldLayout1.findViewById(IdResources.base_unit_name);
            unitView.setText(item.goodsUnitName);
            TextView qtyView = (TextView)fieldLayout1.findViewById(IdResources.actual_stock);
            qtyView.setText(item.actualStock);
            TextView priceUnitView = (TextView)fieldLayout1.findViewById(IdResources.price_unit_hou_tv);
            priceUnitView.setText(StorePrefs.getInstance().getCurrencyUnit());
            TextView unitPriceView = (TextView)fieldLayout1.findViewById(IdResources.goods_price);
            unitPriceView.setText(item.goodsPrice);
            TextView sumView = (TextView)fieldLayout1.findViewById(IdResources.heji_tv);
            double price1 = 0,price2 = 0;
            if(!TextUtils.isEmpty(item.goodsPrice)){
                price1 = Double.parseDouble(item.goodsPrice);
            }
            if(!TextUtils.isEmpty(item.actualStock)){
                price2 = Double.parseDouble(item.actualStock);
            }
            double sum = price1 * price2;
            totalPrice += sum;
            sumView.setText(StorePrefs.getInstance().getCurrencySymbol() + moneyFormat.format(sum));
            fieldLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            RelativeLayout view_click  = fieldLayout1.findViewById(IdResources.view_click);
            view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAddDepotActivity.start(DetailDepotActivity.this,item,selectedPartner.getId(),"ck");
                }
            });
            goodsListLayout.addView(fieldLayout1);
        }

        totalPriceView.setText(moneyFormat.format(totalPrice));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the scan started from the goods popup
        if (resultCode == RESULT_OK && requestCode == 1) {
            data.getStringExtra("result");
            if (progressDialog == null) {
                progressDialog = new WaitingPopup(this);
            }
            progressDialog.show();
        }
    }

    /**
     * The order of steps matters. moneyFormat must exist before onResume calls refreshGoodsList,
     * and initViews must find the views before any reply arrives. Handler messages run on the main
     * looper, so a queued reply is handled only after onCreate returns, by which time photoAdapter
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_depot);

        moneyFormat = new DecimalFormat("0.00");
        initViews();
        orderId = getIntent().getStringExtra("order_id");
        new ErpApi(this,handler,0).getPurchase(orderId);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(
                LinearLayoutManager.HORIZONTAL);   //列表布局
        photoRecycler.setLayoutManager(mLayoutManager);
        photoAdapter = new PhotoAdapter(this,true);  //创建适配器
        photoRecycler.setAdapter(photoAdapter);
        if(attachmentUrls == null){
            attachmentUrls = new ArrayList<>();
        }
        photoAdapter.setPaths(attachmentUrls);  //适配器添加数据
        photoAdapter.setPhotoListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag, RecyclerView.ViewHolder holder) {
                // Taps tagged "delete" or "add" are ignored. Any other tap previews the URL at
                // that position, but only when the position is inside attachmentUrls.
                if(tag.equalsIgnoreCase("delete") || tag.equalsIgnoreCase("add")){
                    return;
                }
                if(attachmentUrls.size() > position){//预览
                    loadPhoto(attachmentUrls.get(position));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Empties the static goods list so the next instance does not start with this order's
        // rows.
        super.onDestroy();
        if(goodsList != null){
            goodsList.clear();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open photo preview and consumes the key. Only when no preview is
        // showing does it fall through to normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(photoPreviewLayout.getVisibility() == View.VISIBLE){
                photoPreviewLayout.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Runs after onCreate and again each time the user returns to this screen. It either
        // confirms the first checked pending item or tidies goodsList and redraws it.
        super.onResume();
        if(goodsList == null){
            goodsList = new ArrayList<>();
        }
        // Only the first checked item gets a popup because of the break, yet all of pendingGoods
        // is cleared afterwards.
        if(pendingGoods.size() > 0){
            for(int i = 0;i < pendingGoods.size();i++){
                if(pendingGoods.get(i).isChecked) {
                    final StocktakeItem item = pendingGoods.get(i);
                    new GoodsAddDepotPopup(this, item,scanCode,selectedPartner.getId(), new ActionCallback() {
                        @Override
                        public void onAction() {
                            // Removes only the first row flagged isUploaded, then redraws with
                            // merging; the second callback opens CaptureActivity with request code
                            // 1.
                            for (int j = 0; j < goodsList.size(); j++) {
                                if (goodsList.get(j).isUploaded) {
                                    goodsList.remove(j);
                                    break;
                                }
                            }
                            refreshGoodsList();
                        }
                    }, new ActionCallback() {
                        @Override
                        public void onAction() {
                            Intent intent = new Intent();
                            intent.setClass(DetailDepotActivity.this,CaptureActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                    break;
                }
            }
            pendingGoods.clear();
        }else {
            // Same single removal as the popup callback: at most one isUploaded row is dropped per
            // resume before the merged redraw.
            for (int j = 0; j < goodsList.size(); j++) {
                if (goodsList.get(j).isUploaded) {
                    goodsList.remove(j);
                    break;
                }
            }
            refreshGoodsList();
        }
    }
    @Override
    public void onClick(View v) {
        // sure_and_rk_bt passes 1 and sure_bt passes 0 to showVoidDialog; both open the same void
        // confirmation.
        int id = v.getId();
        if (id == IdResources.back_bt) {
            finish();

        } else if (id == IdResources.sure_and_rk_bt) {
            showVoidDialog(1);

        } else if (id == IdResources.sure_bt) {
            showVoidDialog(0);
        } else if (id == IdResources.riqi_select) {
            // The picker opens at selectedDateSeconds, and a pick updates both the label and the
            // static value used by later instances.
            new DatePickerDialog2(this, selectedDateSeconds,0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String dateStr, int resultSeconds) {
                    dateView.setText(dateStr);
                    selectedDateSeconds = resultSeconds;
                }
            }).show("yyyy-MM-dd HH:mm:ss");
        } else if (id == IdResources.changku_select) {
            // The popup is built once and binds StocktakeMainActivity.depotList as it is at that
            // moment; later opens reuse it.
            if(warehousePickerDialog == null){
                warehousePickerDialog = new SelectPopup(this, "", StocktakeMainActivity.depotList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode treeNode) {
                        warehouseView.setTag(treeNode.getId());
                        warehouseView.setText(treeNode.getName());
                        selectedWarehouse = treeNode;
                    }

                });
            }
            warehousePickerDialog.showPopup();

        } else if (id == IdResources.ok_bt) {

        } else if (id == IdResources.wanglaidanwei_select) {
            // Also built once. Picking an entry with an empty id resets the partner to an empty
            // node and clears the label.
            if(partnerPickerDialog == null){
                partnerPickerDialog = new SupplierSearchPopup(this, "",  StocktakeMainActivity.supplierList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode treeNode) {
                        String name = "";
                        if(TextUtils.isEmpty(treeNode.getId())){
                            partnerView.setTag("");
                            partnerView.setText(name );
                            selectedPartner = new TreeNode("","");
                        }else {
                            partnerView.setTag(treeNode.getId());
                            if (treeNode.level == 1) {
                                name = "(代)";
                            } else {
                                name = "(购)";
                            }
                            partnerView.setText(name + treeNode.getName());
                            selectedPartner = treeNode;
                            // When goods exist and the partner has an id, builds params holding
                            // supplier_id and a goods_id array made of each row's goodsId as a
                            // string.
                            if(goodsList.size() > 0 && !TextUtils.isEmpty(selectedPartner.getId())) {
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("supplier_id",selectedPartner.getId());
                                    JSONArray goodsJson = new JSONArray();
                                    for (int i = 0; i < goodsList.size(); i++) {
                                        goodsJson.put(goodsList.get(i).goodsId+"");
                                    }
                                    params.put("goods_id",goodsJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                });
            }
            partnerPickerDialog.showPopup();
        }
    }
}
