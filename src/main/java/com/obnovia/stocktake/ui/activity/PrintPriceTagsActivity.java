/*
 * Collects product barcodes for price-tag printing and submits them to the ERP server as one
 * batch. Barcodes arrive from scanner broadcasts, the camera capture screen or a goods query. Each
 * is checked for duplicates ignoring case and added to the front of the static printList. The list
 * is mirrored as a newest-first comma string in per-user SharedPreferences, so it survives
 * restarts. refreshGoodsList rebuilds the rows after additions, while long-press removal and clear
 * update the views and stored string themselves. A successful submit blanks the stored string and
 * nulls printList, which onResume recreates.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.DatePickerPopup;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reacts to clicks on back, clear, submit, date and warehouse through the single onClick below;
 * scan and goods selection use their own listeners.
 */
public class PrintPriceTagsActivity extends BaseActivity implements View.OnClickListener{

    public static void launch(Context ctx){
        Intent i = new Intent(ctx, PrintPriceTagsActivity.class);
        ctx.startActivity(i);
    }

    private TextView selectedCountText;
    private RelativeLayout backLayout;
    private TextView sureButton;
    private TextView clearButton;
    private TextView dateText;
    private LinearLayout goodsListLayout;
    private TextView warehouseText;
    private RelativeLayout scanLayout;
    private LinearLayout tipLayout;

    /**
     * Set in onResume and cleared in onPause; both scan receivers drop broadcasts while it is
     * false, so scans made while another screen is on top are not added here.
     */
    private boolean isForeground;
    private ScanResultReceiver scanReceiver;
    private WaitingPopup loadingDialog;
    private boolean isSubmitting;
    private DatePickerPopup datePickerDialog;
    private SelectPopup warehouseDialog;
    /**
     * Filled by the goods-query handler. onResume takes the first checked entry and then empties
     * it, so a non-empty list on resume means a spec choice is coming back.
     */
    private List<StocktakeItem> pendingGoods; // 查询到的商品规格列表（待选择）

    /**
     * Static, so the list outlives this activity instance, is shared by every instance and is
     * handed as-is to the goods picker. It is set to null after a successful submit and recreated
     * in onResume.
     */
    private static List<StocktakeItem> printList = new ArrayList<StocktakeItem>();

    public PrintPriceTagsActivity(){
        new Intent("ismart.intent.scandown");
        pendingGoods = new ArrayList<StocktakeItem>();
    }

    /**
     * In-memory copy of the stored comma-joined barcode string, newest first; each write updates
     * this field and the preference together.
     */
    private String barcodeList;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_print_price_tags);

        barcodeList="";
        // The preferences file name includes the username, so each user keeps a separate pending
        // list.
        prefs = getSharedPreferences("tag_info"+ AppSettings.getInstance().getUsername(), Context.MODE_PRIVATE);
        barcodeList = prefs.getString("up_tag_barcode_list","");
        // Rebuilds from storage only when the static list is empty, so an instance created while
        // the list is still in memory doesn't add every barcode a second time. Rebuilt items carry
        // only the barcode, with no name or spec.
        if(!TextUtils.isEmpty(barcodeList) && printList.size()==0){
            try {
                // Splitting keeps the stored order; for example, the stored string "B2,A1" yields
                // item B2 and then A1, which stays newest first.
                String[] barcodeStrList = barcodeList.split(",");
                for (String barcode : barcodeStrList) {
                    StocktakeItem item = new StocktakeItem();
                    item.barcode=barcode;
                    printList.add(item);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        initViews();

        // Both scanner actions share one receiver, which reads the "data" extra and falls back to
        // "code"; the third action uses barcodeReceiver with the "barcode_string" extra.
        scanReceiver = new ScanResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        this.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        this.registerReceiver(scanReceiver, filter2, Context.RECEIVER_EXPORTED);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        this.registerReceiver(barcodeReceiver, filter3, Context.RECEIVER_EXPORTED);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Android removes every filter a receiver was registered with in one unregister call, so
        // the two registrations of scanReceiver need only this single call.
        this.unregisterReceiver(scanReceiver);
        this.unregisterReceiver(barcodeReceiver);
    }

    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isForeground) {
                return;
            }
            // A broadcast that DeviceUtils.isRapidRepeat flags is dropped before the code is read.
            if(DeviceUtils.isRapidRepeat()){
                return;
            }
            String code = intent.getStringExtra("data");
            if(TextUtils.isEmpty(code)){
                code = intent.getStringExtra("code");
            }
            if(TextUtils.isEmpty(code)){
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // Cuts the code at the first "{" or line break. For example, "ABC123\r\n" becomes
            // "ABC123" and "AB{x}" becomes "AB".
            if(code.contains("{")) code = code.substring(0,code.indexOf("{"));
            if(code.contains("\r\n")) code = code.substring(0,code.indexOf("\r\n"));
            if(code.contains("\r")) code = code.substring(0,code.indexOf("\r"));
            if(code.contains("\n")) code = code.substring(0,code.indexOf("\n"));

            addBarcode(code);
        }
    }

    private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isForeground) {
                return;
            }
            if(DeviceUtils.isRapidRepeat()){
                return;
            }

            // Unlike ScanResultReceiver, this receiver returns silently on an empty extra instead
            // of showing a toast.
            String code = intent.getStringExtra("barcode_string");
            if(TextUtils.isEmpty(code)){
                return;
            }
            if(code.contains("{")) code = code.substring(0,code.indexOf("{"));
            if(code.contains("\r\n")) code = code.substring(0,code.indexOf("\r\n"));
            if(code.contains("\r")) code = code.substring(0,code.indexOf("\r"));
            if(code.contains("\n")) code = code.substring(0,code.indexOf("\n"));

            addBarcode(code);
        }
    };

    /**
     * Adds a bare barcode item unless an existing entry has the same barcode ignoring case, in
     * which case it only shows a toast. The new item goes to index 0 and its barcode is prepended
     * to the stored string. For example, existing "A1" plus a scan of "B2" stores "B2,A1".
     */
    private void addBarcode(String code){
        StocktakeItem item = new StocktakeItem();
        item.barcode = code;
        for (int i = 0; i < printList.size(); i++) {
            if (printList.get(i).barcode.equalsIgnoreCase(item.barcode)) {
                Toast.makeText(this, "该商品已存在", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        printList.add(0, item);
        barcodeList = TextUtils.isEmpty(barcodeList)? (item.barcode) : (item.barcode + "," + barcodeList);
        try{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("up_tag_barcode_list", barcodeList);
            editor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }



        refreshGoodsList();
    }

    /**
     * Prepends an item's barcode to the stored string without touching printList, for callers that
     * have already inserted the item. It falls back to goodsBarcode when barcode is empty, the
     * same precedence the rows and the submit payload use.
     */
    private void storeItemBarcode(StocktakeItem item){
        String code = !TextUtils.isEmpty(item.barcode) ? item.barcode : item.goodsBarcode;
        barcodeList = TextUtils.isEmpty(barcodeList)? code : (code + "," + barcodeList);
        try{
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("up_tag_barcode_list", barcodeList);
            editor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initViews() {
        // 返回
        backLayout = (RelativeLayout) this.findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);
        // 提交
        sureButton = (TextView) this.findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);
        // 清空
        clearButton = (TextView) this.findViewById(IdResources.clear_bt);
        clearButton.setOnClickListener(this);
        // 日期
        dateText = (TextView) this.findViewById(IdResources.riqi_select);
        // The initial text comes from AndroidUtil.getDateAfterDays with an offset of 0; the picker
        // later opens on whatever this text holds.
        dateText.setText(AndroidUtil.getDateAfterDays(0));
        dateText.setOnClickListener(this);
        // 仓库
        warehouseText = (TextView) this.findViewById(IdResources.changku_select);
        warehouseText.setOnClickListener(this);
        selectedCountText = (TextView) this.findViewById(IdResources.yixuan_zhong_tv);
        // 商品列表
        goodsListLayout = (LinearLayout) this.findViewById(IdResources.goods_list_ll);
        // 提示内容
        tipLayout = (LinearLayout) this.findViewById(IdResources.tishi_ll);
        // Preselects the warehouse chosen on the main screen when its index is in range. The node
        // id stored in the tag is what submit sends as pickup_id; otherwise the tag stays null
        // until a warehouse is picked.
        if(StocktakeMainActivity.depotPickupList.size() > StocktakeMainActivity.depotPickupIndex){
            warehouseText.setTag(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getId());
            warehouseText.setText(StocktakeMainActivity.depotPickupList.get(StocktakeMainActivity.depotPickupIndex).getName());
        }
        // 扫一扫
        scanLayout = (RelativeLayout) this.findViewById(IdResources.to_scan_view);
        scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PrintPriceTagsActivity.this, CaptureActivity.class);
                // Request code 1 is the one onActivityResult matches before reading the "result"
                // extra.
                startActivityForResult(intent, 1);
            }
        });

        // 选择商品
        this.findViewById(IdResources.to_select_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the shared printList itself and the selected warehouse id. On return,
                // onResume drops an uploaded item and totals batch quantities.
                SelectGoodsNewActivity.startMultiSelect(PrintPriceTagsActivity.this, printList,(String) warehouseText.getTag());
            }
        });
    }

    /**
     * Rebuilds every row from scratch by removing all views and inflating one per printList entry.
     * The tip panel is hidden when items exist but is never shown again here; only clear does
     * that.
     */
    private void refreshGoodsList(){
        if(printList.size() > 0){
            tipLayout.setVisibility(View.GONE);
        }
        selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), printList.size()));
        goodsListLayout.removeAllViews();
        for(int i=0; i<printList.size(); i++){
            final StocktakeItem item = printList.get(i);
            final View itemView = LayoutInflater.from(this).inflate(R.layout.item_goods_list_print_tag, null);
            TextView goodsNameText = (TextView) itemView.findViewById(IdResources.goods_name);
            String goodNameStr = item.goodsName;
            if(!TextUtils.isEmpty(item.specName)){
                goodNameStr += " " + item.specName;
            }
            goodsNameText.setText(goodNameStr);
            TextView barcodeText = (TextView) itemView.findViewById(IdResources.barcode);
            // Shows barcode when set, else goodsBarcode, the same choice submit makes for the
            // payload.
            String barcodeStr = item.goodsBarcode;
            if(!TextUtils.isEmpty(item.barcode)){
                barcodeStr = item.barcode;
            }
            barcodeText.setText(barcodeStr);


            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    // After confirmation, drops this row's view and its item by identity. It then
                    // rebuilds the stored string from the remaining items' barcode fields in list
                    // order. For example, removing B2 from [C3, B2, A1] stores "C3,A1".
                    new EditConfirmPopup(PrintPriceTagsActivity.this, "确定从列表移除吗？", "", new ActionCallback() {
                        @Override
                        public void onAction() {
                            goodsListLayout.removeView(itemView);
                            printList.remove(item);
                            String barcodeList="";
                            for(int i=0; i<printList.size(); i++){
                                barcodeList=TextUtils.isEmpty(barcodeList) ? printList.get(i).barcode : barcodeList+","+printList.get(i).barcode;
                            }
                            PrintPriceTagsActivity.this.barcodeList=barcodeList;
                            try{
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("up_tag_barcode_list", PrintPriceTagsActivity.this.barcodeList);
                                editor.apply();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), printList.size()));
                        }
                    });
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });


            goodsListLayout.addView(itemView);
        }

    }

    // 处理扫描结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with request code 1 reaches addBarcode.
        if(resultCode == RESULT_OK && requestCode == 1){
            String barcode = data.getStringExtra("result");
            addBarcode(barcode);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdResources.back_bt) {
            finish();
        } else if (view.getId() == IdResources.clear_bt) {
            // After confirmation, empties the static list, the in-memory string and the stored
            // preference, then resets the rows and count and shows the tip panel again.
            new EditConfirmPopup(PrintPriceTagsActivity.this, "确定清空表单？", "", new ActionCallback() {
                @Override
                public void onAction() {
                    printList.clear();
                    barcodeList = "";
                    try{
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("up_tag_barcode_list", "");
                        editor.apply();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    goodsListLayout.removeAllViews();
                    selectedCountText.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), printList.size()));
                    tipLayout.setVisibility(View.VISIBLE);
                }
            });
        } else if (view.getId() == IdResources.sure_bt) {
            // After confirmation, builds the payload. pickup_id comes from the warehouse tag,
            // create_id is the user id as text, and goods_barcode holds each item's barcode,
            // falling back to goodsBarcode. An empty array stops with a toast before any request
            // is made.
            new EditConfirmPopup(PrintPriceTagsActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                        @Override
                        public void onAction() {

                            JSONObject obj=new JSONObject();

                            try {
                                obj.put("pickup_id", (String) warehouseText.getTag());
                                obj.put("create_id", AppSettings.getInstance().getUserId() + "");
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < printList.size(); i++) {
                                    String barcode = printList.get(i).goodsBarcode;
                                    if (!TextUtils.isEmpty(printList.get(i).barcode)) {
                                        barcode = printList.get(i).barcode;
                                    }
                                    array.put(barcode);
                                }
                                if (array.length() == 0) {
                                    Toast.makeText(PrintPriceTagsActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                obj.put("goods_barcode", array);
                                if (loadingDialog == null) {
                                    // The waiting popup is created once and reused by later
                                    // submits; resultHandler's case 1 closes it.
                                    loadingDialog = new WaitingPopup(PrintPriceTagsActivity.this);
                                }
                                loadingDialog.show();
                                isSubmitting = true;
                                // The 1 passed here matches case 1 in resultHandler, which handles
                                // the submit response.
                                new ErpApi(PrintPriceTagsActivity.this, resultHandler, 1).savePriceTagData(obj.toString());

                            } catch (Exception e) {
                                Toast.makeText(PrintPriceTagsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                        }
                    });

        }else if (view.getId() == IdResources.riqi_select) { // 选择日期
            // The picker is created once and reopened each time with the current text as its
            // starting date; a pick only updates dateText.
            if (datePickerDialog == null) {
                datePickerDialog = new DatePickerPopup(this, new DatePickerPopup.DateSelectListener() {
                    @Override
                    public void onDateSelected(String result) {
                        dateText.setText(result);
                    }
                });
            }
            datePickerDialog.show(dateText.getText().toString());
        }else if (view.getId() == IdResources.changku_select) { // 选择仓库
            if (warehouseDialog == null) {
                // Built once from the main screen's depot list and index; a selection writes the
                // node id to the tag and its name to the text.
                warehouseDialog = new SelectPopup(PrintPriceTagsActivity.this, "", StocktakeMainActivity.depotPickupList, StocktakeMainActivity.depotPickupIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode node) {
                        warehouseText.setTag(node.getId());
                        warehouseText.setText(node.getName());
                    }
                });
            }
            warehouseDialog.showPopup();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler(){
        public void handleMessage(Message msg) {

            // Results arriving after the activity is finishing or destroyed are ignored, so no
            // popup or toast is shown for a closed screen.
            if (isFinishing() || isDestroyed()) return;

            HttpResult result;
            switch (msg.what){

                // 商品查询结果
                case 0:
                    // Collects every spec_attr entry of every product in datas.list into
                    // pendingGoods. If none is found a toast is shown. More than one opens
                    // GoodsSelectActivity and leaves pendingGoods filled for onResume. Exactly one
                    // is added directly, subject to the duplicate rule.
                    result = (HttpResult)msg.getData().getSerializable("result");
                    if(result.isSuccess()){
                        pendingGoods = new ArrayList<StocktakeItem>();
                        JSONObject obj = result.getJson();
                        try {
                            JSONObject array = obj.getJSONObject("datas");
                            JSONArray list;
                            if(!array.isNull("list")){
                                list = array.getJSONArray("list");
                                for (int i = 0; i<list.length(); i++){
                                    JSONObject goodsObj = list.getJSONObject(i);
                                    if(!goodsObj.isNull("spec_attr")){
                                        JSONArray specList = goodsObj.getJSONArray("spec_attr");
                                        for(int s=0; s<specList.length(); s++){
                                            StocktakeItem goods = new StocktakeItem(specList.getJSONObject(s));
                                            pendingGoods.add(goods);
                                        }
                                    }
                                }
                                if(pendingGoods.size()==0){
                                    Toast.makeText(PrintPriceTagsActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if(pendingGoods.size() > 1){ // 商品有多规格，需要选择具体的规格
                                    GoodsSelectActivity.start(PrintPriceTagsActivity.this, pendingGoods);
                                    return;
                                } else if(pendingGoods.size() > 0){ // 只有一个规格，不需要选择了
                                    StocktakeItem goods = pendingGoods.get(0);
                                    if(!goods.shelfLifeCtrl.equalsIgnoreCase("1")){ // 非保质期管理的商品，如果已存在列表中就不能重复添加，否则都能多次添加
                                        for(int i=0; i<printList.size(); i++){
                                            if(printList.get(i).barcode.equalsIgnoreCase(goods.barcode)){
                                                Toast.makeText(PrintPriceTagsActivity.this, "该商品已存在", Toast.LENGTH_SHORT).show();
                                                // pendingGoods is emptied on each exit of the
                                                // single-spec path, so onResume doesn't see the
                                                // entry again and add it a second time.
                                                pendingGoods.clear();
                                                return;
                                            }
                                        }
                                    }
                                    printList.add(0,goods);
                                    storeItemBarcode(goods);
                                    refreshGoodsList();
                                    pendingGoods.clear();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(PrintPriceTagsActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PrintPriceTagsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;

                // 提交结果
                case 1:
                    // Clears the submitting flag and closes the waiting popup before checking
                    // success, so both happen on failure too.
                    isSubmitting=false;
                    if(loadingDialog!=null) loadingDialog.close();
                    result = (HttpResult)msg.getData().getSerializable("result");
                    if(result.isSuccess()){
                        new EditConfirmPopup(PrintPriceTagsActivity.this, "数据已提交！", "请到PC后台商城->批量打印价签中打印", true, new ActionCallback() {
                            @Override
                            public void onAction() {
                                // Nulling the static list discards every entry for later
                                // instances, and onResume recreates it empty. The stored string is
                                // blanked, and finish follows.
                                printList=null;

                                try{
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("up_tag_barcode_list", "");
                                    editor.apply();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }

                                finish();
                            }
                        });
                        return;
                    }
                    else{
                        Toast.makeText(PrintPriceTagsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    return;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;

        // Recreates the list after a successful submit has nulled it, before anything below reads
        // it.
        if (printList == null){
            printList = new ArrayList<>();
        }

        // A non-empty pendingGoods means the spec choice screen is returning. Only the first
        // checked entry is added, because the loop breaks after it, with the same duplicate rule
        // as the query handler. The list is emptied on both paths, and this branch returns without
        // the batch totals below.
        if(pendingGoods.size() > 0){
            for (int index = 0; index < pendingGoods.size(); index++) {
                StocktakeItem item = pendingGoods.get(index);
                if (item.isChecked) {
                    if (!pendingGoods.get(index).shelfLifeCtrl.equalsIgnoreCase("1")) { // 非保质期管理的商品，如果已存在列表中就不能重复添加，否则都能多次添加
                        for (int i = 0; i < printList.size(); i++) {
                            if (printList.get(i).barcode.equalsIgnoreCase(pendingGoods.get(index).barcode)) {
                                Toast.makeText(this, "该商品已存在", Toast.LENGTH_SHORT).show();
                                pendingGoods.clear();
                                return;
                            }
                        }
                    }
                    printList.add(0, pendingGoods.get(index));
                    storeItemBarcode(pendingGoods.get(index));
                    refreshGoodsList();
                    break;
                }
            }
            pendingGoods.clear();
            return;
        }else{
            // Otherwise, removes the first item marked isUploaded, at most one per resume, before
            // recomputing quantities.
            int removeIndex = -1;
            for (int i = 0; i < printList.size(); i++){
                StocktakeItem item = printList.get(i);
                if (item.isUploaded){
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex >= 0) {
                printList.remove(removeIndex);
            }
            // 按批次汇总数量
            for(int i=0; i<printList.size(); i++){
                StocktakeItem item = printList.get(i);
                // Sums each batch's actualStock across batches into actualStock, with empty values counting as 0.
                // For example, batches "1.5", "" and "2" give 3.5 before formatDouble.
                if(item.batchList.size() > 0){
                    double weight = 0;
                    for(int a=0; a<item.batchList.size(); a++){
                        weight += !TextUtils.isEmpty(item.batchList.get(a).actualStock) ? Double.valueOf(item.batchList.get(a).actualStock) : 0;
                    }
                    // formatDouble produces the stored text; items with an empty batchList keep
                    // their existing actualStock.
                    item.actualStock = AndroidUtil.formatDouble(weight);
                }
            }
            // Runs on every plain resume, which also gives the first display after onCreate, since
            // onCreate doesn't build the rows itself.
            refreshGoodsList();
        }
    }
}
