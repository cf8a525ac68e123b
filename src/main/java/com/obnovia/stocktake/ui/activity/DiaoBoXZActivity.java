/*
 * Builds a goods transfer order on an Android screen and submits it through ErpApi.addTransfer.
 * The user sets an order date, a source depot (sent as depot_id) and an object depot (sent as
 * object_depot_id), then adds goods by camera scan, scanner broadcasts, a goods selection screen
 * or launch extras. Each code or goods id goes through handleScanCode to queryGoodsSpecByBarcode,
 * and resultHandler turns the response into StocktakeItem specs. One match goes straight into the
 * static goodsCache with a quantity popup; several go to GoodsSelectActivity, and onResume picks
 * up the checked one. refreshGoodsList may merge duplicate keys and then redraws the rows;
 * requestTime makes sure that only the newest lookup response is applied.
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
import app.broadcast.ImClientFacade;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.EditStockPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaoBoXZActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Hint layout that refreshGoodsList shows when goodsCache is empty and hides otherwise.
     */
    private LinearLayout tishiLayout;
    private RelativeLayout backButton;
    private TextView sureButton;
    private TextView dateTextView;
    /**
     * Order date in whole seconds since the epoch. It seeds the date picker, so reopening the
     * picker starts at the date chosen last.
     */
    private int dateSeconds;
    /**
     * Built on the first tap of its text view and reused after that, so the popup keeps its own
     * selection state between openings.
     */
    private SelectPopup diaoruSelector;
    private TextView diaoruTextView;
    private SelectPopup changkuSelector;
    private TextView changkuTextView;
    private TextView selectedCountView;
    private View toSelectGoodsView;
    private RelativeLayout scanView;
    private Button okButton;
    private LinearLayout goodsListLayout;
    private EditText remarkEditText;
    /**
     * Static, so the list outlives any one instance and is shared by all of them.
     * launchWithSelected replaces it, the lookup handler and onResume add to it, and the clear()
     * on a successful submit is the one place that empties it in one step.
     */
    private static List<StocktakeItem> goodsCache = new ArrayList<>();
    /**
     * True between onResume and onPause. Both broadcast receivers drop scans while it is false,
     * for example while the camera or the selection screen is in front.
     */
    private boolean resumed;
    /**
     * Specs matched by the most recent lookup. When more than one matches, the list stays filled
     * while GoodsSelectActivity is open, and onResume then reads the item whose isChecked is set.
     */
    private List<StocktakeItem> pendingGoods = new ArrayList<>();
    private BroadcastReceiver codeReceiver;
    /**
     * Code that lookup results are filtered against. It is kept empty for lookups by goods id, so
     * that every spec of that goods is accepted.
     */
    private String scanCode = "";
    private String goodsId = "";
    /**
     * Set by a camera result. It makes the next quantity popup get the rescan callback, and the
     * callback that drops one isUploaded item. It is cleared as soon as that popup is built.
     */
    private boolean scanPending;
    private ScanBroadcastReceiver scanReceiver;
    /**
     * Millis of the latest lookup. It is sent as the last argument of queryGoodsSpecByBarcode, and
     * case 0 compares it with result.getInfo().
     */
    private long requestTime;

    /**
     * Opens the screen with no extras and leaves goodsCache as it already is.
     */
    public static void launch(Context context){
        Intent intent = new Intent(context, DiaoBoXZActivity.class);
        context.startActivity(intent);
    }

    /**
     * onCreate reads the "now_scan_code" extra and runs handleScanCode on it at once.
     */
    public static void launchWithScanCode(Context context, String scanCode){
        Intent intent = new Intent(context, DiaoBoXZActivity.class);
        intent.putExtra("now_scan_code", scanCode);
        context.startActivity(intent);
    }

    /**
     * onCreate reads "goods_id" when no scan code was passed, and looks up every spec of that
     * goods.
     */
    public static void launchWithGoodsId(Context context, String goodsId){
        Intent intent = new Intent(context, DiaoBoXZActivity.class);
        intent.putExtra("goods_id", goodsId);
        context.startActivity(intent);
    }

    /**
     * Assigns the caller's list object itself, so every add and remove done on this screen also
     * changes that list.
     */
    public static void launchWithSelected(Context context, List<StocktakeItem> selected){
        Intent intent = new Intent(context, DiaoBoXZActivity.class);
        DiaoBoXZActivity.goodsCache = selected;
        context.startActivity(intent);
    }

    /**
     * Must run before any lookup, because lookups and the selection screen read the source depot
     * id from changkuTextView's tag. The default depots come first from StocktakeMainActivity,
     * then from the first cached item if that item carries a depotId.
     */
    private void initViews() {
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);
        sureButton = (TextView) findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);
        dateTextView = (TextView) findViewById(IdResources.riqi_select);
        // Stored as seconds in an int. The 1000L on the next line makes the product a long,
        // because seconds times 1000 would overflow an int.
        dateSeconds = (int) (System.currentTimeMillis() / 1000);
        dateTextView.setText(DateUtil.formatMillis("", dateSeconds * 1000L));
        dateTextView.setOnClickListener(this);

        diaoruTextView = (TextView) findViewById(IdResources.diaoru_select);
        diaoruTextView.setOnClickListener(this);
        changkuTextView = (TextView) findViewById(IdResources.changku_select);
        changkuTextView.setOnClickListener(this);
        selectedCountView = (TextView) findViewById(IdResources.yixuan_zhong_tv);
        okButton = (Button) findViewById(IdResources.ok_bt);
        okButton.setOnClickListener(this);
        goodsListLayout = (LinearLayout) findViewById(IdResources.goods_list_ll);
        remarkEditText = (EditText) findViewById(IdResources.remark_et);
        // Tapping the remark field makes it focusable and requests focus, so it takes keyboard
        // input from that tap on.
        remarkEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkEditText.setFocusable(true);
                remarkEditText.setFocusableInTouchMode(true);
                remarkEditText.requestFocus();
            }
        });
        tishiLayout = (LinearLayout) findViewById(IdResources.tishi_ll);
        // Reads the main screen's current depot only when depotIndex is inside depotList.
        // Otherwise the tag stays null, and lookups and submits send that null.
        if (StocktakeMainActivity.depotList.size() > StocktakeMainActivity.depotIndex) {
            changkuTextView.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
            changkuTextView.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
        }
        toSelectGoodsView = findViewById(IdResources.to_select_goods);
        toSelectGoodsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the selection screen the live static list and the current source depot id.
                SelectGoodsNewActivity.startWithGoods(DiaoBoXZActivity.this, goodsCache, (String) changkuTextView.getTag());
            }
        });
        scanView = (RelativeLayout) findViewById(IdResources.to_scan_view);
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DiaoBoXZActivity.this, CaptureActivity.class);
                // Request code 1 is the one onActivityResult acts on.
                startActivityForResult(intent, 1);
            }
        });

        // When the cache arrived prefilled, the first item's depots override the defaults, and
        // each is shown as "pickup>depot". For example, pickupName "A" and depotName "B" display
        // as "A>B".
        if(goodsCache.size()>0) {
            StocktakeItem order = goodsCache.get(0);
            if (!TextUtils.isEmpty(order.depotId)) {
                changkuTextView.setTag(order.depotId);
                changkuTextView.setText(order.pickupName+">"+order.depotName);
                diaoruTextView.setTag(order.objectDepotId);
                diaoruTextView.setText(order.objectPickupName+">"+order.objectDepotName);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    String result = data.getStringExtra("result");
                    scanPending = true;
                    handleScanCode(result);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The merge runs only when the repeat-goods preference is "0". Otherwise each scan of the same
     * goods stays a separate row. In both cases the whole list is rebuilt from goodsCache.
     */
    private void refreshGoodsList() {
        //判断是否合并
        if (StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0")) {
            // The first item seen for each key becomes the representative. Each later item with
            // that key adds its quantity to it and is flagged isUploaded, which the next pass uses
            // as a removal mark.
            Hashtable<String, StocktakeItem> cache = new Hashtable<>();
            for (int i = 0; i < goodsCache.size(); i++) {
                StocktakeItem temp = goodsCache.get(i);
                if (cache.containsKey(temp.getKey())) {
                    StocktakeItem goods = cache.get(temp.getKey());
                    // Quantities are summed as numbers, e.g. "2" and "3" give 5 and "1.5" and "1"
                    // give 2.5.
                    goods.actualStock = AndroidUtil.formatDouble(Double.parseDouble(goods.actualStock) + Double.parseDouble(temp.actualStock));
                    cache.put(goods.getKey(), goods);
                    temp.isUploaded = true;
                } else {
                    cache.put(temp.getKey(), temp);
                }
            }
            // Walks backwards so that removing an index never shifts items that have not been
            // visited yet. The remaining items take the summed quantity. For example, rows A(2),
            // B(1), A(3) become A(5), B(1).
            for (int i = goodsCache.size() - 1; i >= 0; i--) {
                StocktakeItem goods = goodsCache.get(i);
                if (goods.isUploaded) {
                    goodsCache.remove(i);
                } else {
                    if (cache.containsKey(goods.getKey())) {
                        goods.actualStock = cache.get(goods.getKey()).actualStock;
                    }
                }
            }
        }
        // The hint shows only when nothing is left after merging.
        tishiLayout.setVisibility(goodsCache.size()>0 ? View.GONE : View.VISIBLE);
        // The count fills the pattern of the string resource.
        selectedCountView.setText(MessageFormat.format(getString(StringResourceIds.yixuan_zhong), goodsCache.size()));
        // Every row is inflated again on each call, so the click handlers always capture the
        // current item objects.
        goodsListLayout.removeAllViews();
        for (int i = 0; i < goodsCache.size(); i++) {
            final StocktakeItem item = goodsCache.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.item_diaobo_xz_goods_list, null);
            ImageView goodsImage = (ImageView) view.findViewById(IdResources.goods_image);
            // Falls back to the bundled goods drawable when the item has no image URL.
            if (!TextUtils.isEmpty(item.mainImg)) {
                GlideApp.with(this).load(item.mainImg).into(goodsImage);
            } else {
                goodsImage.setImageResource(R.drawable.commom_goods);
            }
            TextView goodsNameTv = (TextView) view.findViewById(IdResources.goods_name);
            goodsNameTv.setText(item.goodsName);

            TextView goodsCodeTv = (TextView) view.findViewById(IdResources.goods_spec);
            // The spec line stays blank when the item has no spec name.
            String goodsCode = !TextUtils.isEmpty(item.specName) ? "规格：" + item.specName : "";
            goodsCodeTv.setText(goodsCode);

            TextView goodsStockTv = (TextView) view.findViewById(IdResources.goods_num);
            // Shows the quantity string followed by the unit name, for example "2" plus the item's
            // unit.
            goodsStockTv.setText("调拨数量：" + item.actualStock + item.goodsUnitName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is a one-shot branch. After a camera scan, the next row tap also gets
                    // the rescan callback, which opens CaptureActivity with request 1 again. Later
                    // taps get the plain popup, whose callback only redraws.
                    if (scanPending) {
                        scanPending = false;
                        new EditStockPopup(DiaoBoXZActivity.this, item, new ActionCallback() {
                            @Override
                            public void onAction() {
                                // Drops just the first flagged item. The break stops the loop
                                // before a removal could shift indices under it.
                                for (int i = 0; i < goodsCache.size(); i++) {
                                    if (goodsCache.get(i).isUploaded) {
                                        goodsCache.remove(i);
                                        break;
                                    }
                                }
                                refreshGoodsList();
                            }
                        }, new ActionCallback() {
                            @Override
                            public void onAction() {
                                Intent intent = new Intent();
                                intent.setClass(DiaoBoXZActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        });
                    } else {
                        new EditStockPopup(DiaoBoXZActivity.this, item, new ActionCallback() {
                            @Override
                            public void onAction() {
                                refreshGoodsList();
                            }
                        }, null);
                    }
                }
            });

            // A long press asks for confirmation, then removes this item by List.remove(Object)
            // and redraws. Returning true consumes the press, so the click popup does not open as
            // well.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new EditConfirmPopup(DiaoBoXZActivity.this, "确定删除该商品？", "", new ActionCallback() {
                        @Override
                        public void onAction() {
                            goodsCache.remove(item);
                            refreshGoodsList();
                        }
                    });
                    return true;
                }
            });
            goodsListLayout.addView(view);
        }
    }


    @Override
    public void onClick(View view) {
        // Dispatches on the id of the tapped view. Only the five ids wired in initViews reach this
        // method.
        if (view.getId() == IdResources.back_bt) {
            finish();
        } else if (view.getId() == IdResources.sure_bt) {
            // Builds the order JSON only after the user confirms. The depot ids come from the tags
            // of the two depot views, and the order time is the displayed date text, not
            // dateSeconds.
            new EditConfirmPopup(this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                @Override
                public void onAction() {
                    JSONObject params = new JSONObject();

                    try {
                        params.put("order_id", "0");
                        params.put("member_type", "0");
                        params.put("member_id", "");
                        params.put("order_member_id", "");
                        params.put("member_name", "");
                        params.put("member nickname", "");
                        params.put("pickup_id", "0");
                        params.put("object_pickup_id", "0");
                        params.put("depot_id", changkuTextView.getTag());
                        params.put("order_type", "206");
                        params.put("object_depot_id", diaoruTextView.getTag());
                        params.put("remark", remarkEditText.getText().toString());
                        params.put("order_time", dateTextView.getText().toString());
                        params.put("handle_id", AppSettings.getInstance().getUserId());
                        params.put("handle_name", AppSettings.getInstance().getUsername());
                        params.put("store_id", String.valueOf(AppSettings.getInstance().getStoreId()));
                        params.put("key", ImClientFacade.getInstance().getToken());
                        JSONArray details = new JSONArray();
                        // Each cached item turns into one detail entry through toOrderJson, in
                        // list order.
                        for (int i = 0; i < goodsCache.size(); i++) {
                            details.put(goodsCache.get(i).toOrderJson());
                        }
                        // An empty detail list shows a toast and sends nothing.
                        if (details.length() == 0) {
                            Toast.makeText(DiaoBoXZActivity.this, StringResourceIds.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        params.put("details", details);
                        // Tag 1 pairs this submit with case 1 of resultHandler. The lookups use
                        // tag 0.
                        new ErpApi(DiaoBoXZActivity.this, resultHandler, 1).addTransfer(params.toString());
                    } catch (Exception e) {
                        Toast.makeText(DiaoBoXZActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } else if (view.getId() == IdResources.riqi_select) {
            // The callback updates the shown text and dateSeconds together, so the picker and the
            // submitted order_time stay in step.
            new DatePickerDialog2(this, dateSeconds, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String date, int seconds) {
                    dateTextView.setText(date);
                    dateSeconds = seconds;
                }
            }).show("yyyy-MM-dd HH:mm:ss");

        } else if (view.getId() == IdResources.diaoru_select) {
            // Both selectors list StocktakeMainActivity.depotList and start at depotIndex. A
            // selection stores the depot id as the tag and shows just the name, without the
            // "pickup>" prefix used for prefilled items.
            if (diaoruSelector == null) {
                diaoruSelector = new SelectPopup(this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode selected) {
                        diaoruTextView.setTag(selected.getId());
                        diaoruTextView.setText(selected.getName());
                    }
                });
            }
            diaoruSelector.showPopup();
        } else if (view.getId() == IdResources.changku_select) {
            // The tag set here becomes depot_id on submit and is the depot sent with every lookup.
            if (changkuSelector == null) {
                changkuSelector = new SelectPopup(this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode selected) {
                        changkuTextView.setTag(selected.getId());
                        changkuTextView.setText(selected.getName());
                    }
                });
            }
            changkuSelector.showPopup();
        }
    }

    /**
     * Handles two scanner broadcast actions. Unlike a camera result, it leaves scanPending
     * untouched, so its popup has no rescan callback.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }
            // Returns early when DeviceUtils.isRapidRepeat() reports true, so such a broadcast
            // does not start a second lookup.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            // Reads "data" first and falls back to "code". A toast shows when both are empty.
            String data = intent.getStringExtra("data");
            if (TextUtils.isEmpty(data)) {
                data = intent.getStringExtra("code");
            }
            if (TextUtils.isEmpty(data)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The code is cut at the first "{", then at the first CRLF, CR or LF, in that order.
            // For example, "ABC123\r\n" becomes "ABC123" and "ABC{x}" becomes "ABC".
            if (data.contains("{")) {
                data = data.substring(0, data.indexOf("{"));
            }
            if (data.contains("\r\n")) {
                data = data.substring(0, data.indexOf("\r\n"));
            }
            if (data.contains("\r")) {
                data = data.substring(0, data.indexOf("\r"));
            }
            if (data.contains("\n")) {
                data = data.substring(0, data.indexOf("\n"));
            }
            String code = data;
            handleScanCode(code);
        }

    }

    /**
     * Every call sets requestTime first, which makes any earlier pending lookup stale. Three cases
     * follow: a goods-detail link looks up by id, any other non-empty code looks up by barcode,
     * and an empty code repeats the lookup for the last goodsId.
     */
    private void handleScanCode(String code) {
        requestTime = System.currentTimeMillis();
        // For a link such as "…?a=goods_detail&id=42", the id comes from parseQuery. scanCode is
        // cleared, so every spec of that goods is accepted.
        if (code.contains("a=goods_detail") && code.contains("&id=")) {
            Map<String, String> params = StringUtils2.parseQuery(code);
            goodsId = params.get("id");
            scanCode = "";
            new ErpApi(DiaoBoXZActivity.this, resultHandler, 0).queryGoodsSpecByBarcode("", goodsId, (String) changkuTextView.getTag(), requestTime + "");
        } else if (!TextUtils.isEmpty(code)) {
            // Keeps the code so the response can be filtered down to specs whose barcode or number
            // equals it.
            scanCode = code;
            new ErpApi(DiaoBoXZActivity.this, resultHandler, 0).queryGoodsSpecByBarcode(code, "", (String) changkuTextView.getTag(), requestTime + "");
        } else if (!TextUtils.isEmpty(goodsId)) {
            scanCode = "";
            new ErpApi(DiaoBoXZActivity.this, resultHandler, 0).queryGoodsSpecByBarcode("", goodsId, (String) changkuTextView.getTag(), requestTime + "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diaobo_xz);
        initViews();

        scanReceiver = new ScanBroadcastReceiver();
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("com.qs.scancode");
        // Exported registration lets broadcasts from other apps, such as the device's scanner
        // service, reach the receiver.
        registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_EXPORTED);
        IntentFilter resultFilter = new IntentFilter();
        resultFilter.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, resultFilter, Context.RECEIVER_EXPORTED);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.ACTION_DECODE_DATA");
        // codeReceiver already exists here, because the instance initializer below runs at
        // construction, before onCreate.
        registerReceiver(codeReceiver, filter, Context.RECEIVER_EXPORTED);

        scanCode = getIntent().getStringExtra("now_scan_code");
        if (!TextUtils.isEmpty(scanCode)) {
            handleScanCode(scanCode);
        } else {
            // Replaces a possible null from getStringExtra with "", so the response filter can
            // call equalsIgnoreCase on scanCode.
            scanCode = "";
            goodsId = getIntent().getStringExtra("goods_id");
            if (!TextUtils.isEmpty(goodsId)) {
                // Looks up every spec of the passed goods id for the current source depot, the
                // same way handleScanCode does for an empty code.
                requestTime = System.currentTimeMillis();
                new ErpApi(DiaoBoXZActivity.this, resultHandler, 0).queryGoodsSpecByBarcode("", goodsId, (String) changkuTextView.getTag(), requestTime + "");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanReceiver);
        unregisterReceiver(codeReceiver);
    }

    {
        new Intent("ismart.intent.scandown");
        // Receives the "android.intent.ACTION_DECODE_DATA" broadcast and reads "barcode_string".
        // It returns silently when the extra is missing. An empty string still reaches
        // handleScanCode, which then repeats the lookup for the last goodsId.
        codeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (!resumed) {
                    return;
                }
                if (DeviceUtils.isRapidRepeat()) {
                    return;
                }
                String data = intent.getStringExtra("barcode_string");
                if (data == null) {
                    return;
                }
                // Trims in the same order as ScanBroadcastReceiver: at the first "{", then at the
                // first CRLF, CR or LF.
                if (data.contains("{")) {
                    data = data.substring(0, data.indexOf("{"));
                }
                if (data.contains("\r\n")) {
                    data = data.substring(0, data.indexOf("\r\n"));
                }
                if (data.contains("\r")) {
                    data = data.substring(0, data.indexOf("\r"));
                }
                if (data.contains("\n")) {
                    data = data.substring(0, data.indexOf("\n"));
                }
                String code = data;
                handleScanCode(code);
            }
        };
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    // Lookup response. A response from an earlier scan carries an older
                    // requestTime in its info, so when two scans overlap, only the later one is
                    // applied.
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    // ignore responses to superseded requests
                    if (!result.getInfo().equalsIgnoreCase(requestTime + "")) {
                        return;
                    }
                    if (result.isSuccess()) {
                        // A fresh list for each accepted response replaces any unfinished
                        // multi-match list from before.
                        pendingGoods = new ArrayList<>();
                        JSONObject json = result.getJson();

                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            // A response without "datas.list" adds nothing and shows no toast.
                            if (!datas.isNull("list")) {
                                JSONArray spus = datas.getJSONArray("list");
                                for (int i = 0; i < spus.length(); i++) {
                                    JSONObject spu = spus.getJSONObject(i);
                                    // Defaults to "0" when the goods has no is_more_unit. It is
                                    // copied onto each spec before splitStockByUnit runs.
                                    String isMoreUnit = "0";
                                    if (!spu.isNull("is_more_unit")) {
                                        isMoreUnit = spu.getString("is_more_unit");
                                    }
                                    // A goods without spec_attr contributes no items.
                                    if (!spu.isNull("spec_attr")) {
                                        JSONArray skus = spu.getJSONArray("spec_attr");
                                        for (int j = 0; j < skus.length(); j++) {
                                            JSONObject sku = skus.getJSONObject(j);
                                            StocktakeItem item = new StocktakeItem(sku);
                                            item.isMoreUnit = isMoreUnit;
                                            item.splitStockByUnit();
                                            // keep only the specs whose barcode or number matches the scanned code, switching to the matching unit
                                            if (!TextUtils.isEmpty(scanCode)) {
                                                // Matching ignores case. The base barcode and number
                                                // are tried first, then alternates 1, 2 and 3, and
                                                // the first match wins. For example, a code equal to
                                                // goodsBarcode2 makes unitId2 and goodsUnitName2 the
                                                // item's unit.
                                                if (scanCode.equalsIgnoreCase(item.goodsBarcode) || scanCode.equalsIgnoreCase(item.goodsNumber)) {
                                                    pendingGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode1) || scanCode.equalsIgnoreCase(item.goodsNumber1)) {
                                                    item.goodsUnitId = item.unitId1;
                                                    item.goodsUnitName = item.goodsUnitName1;
                                                    item.goodsBarcode = item.goodsBarcode1;
                                                    item.goodsNumber = item.goodsNumber1;
                                                    item.specGoodsNumber = item.goodsNumber1;
                                                    item.barcode = item.goodsBarcode1;
                                                    pendingGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode2) || scanCode.equalsIgnoreCase(item.goodsNumber2)) {
                                                    item.goodsUnitId = item.unitId2;
                                                    item.goodsUnitName = item.goodsUnitName2;
                                                    item.goodsBarcode = item.goodsBarcode2;
                                                    item.goodsNumber = item.goodsNumber2;
                                                    item.specGoodsNumber = item.goodsNumber2;
                                                    item.barcode = item.goodsBarcode2;
                                                    pendingGoods.add(item);
                                                } else if (scanCode.equalsIgnoreCase(item.goodsBarcode3) || scanCode.equalsIgnoreCase(item.goodsNumber3)) {
                                                    item.goodsUnitId = item.unitId3;
                                                    item.goodsUnitName = item.goodsUnitName3;
                                                    item.goodsBarcode = item.goodsBarcode3;
                                                    item.goodsNumber = item.goodsNumber3;
                                                    item.specGoodsNumber = item.goodsNumber3;
                                                    item.barcode = item.goodsBarcode3;
                                                    pendingGoods.add(item);
                                                }
                                            } else {
                                                // A lookup by id (with scanCode empty) keeps every
                                                // spec.
                                                pendingGoods.add(item);
                                            }
                                        }
                                    }
                                }

                                if (pendingGoods.size() == 0) {
                                    Toast.makeText(DiaoBoXZActivity.this, StringResourceIds.wzdgsp, Toast.LENGTH_SHORT).show();
                                }
                                // Several matches open GoodsSelectActivity and keep pendingGoods
                                // for onResume. A single match is added straight away.
                                if (pendingGoods.size() > 1) {
                                    GoodsSelectActivity.start(DiaoBoXZActivity.this, pendingGoods);
                                } else if (pendingGoods.size() > 0) {
                                    StocktakeItem added = pendingGoods.get(0);
                                    // The new row starts at quantity "1" and is inserted at the
                                    // top. It is merged with equal keys only when refreshGoodsList
                                    // next runs.
                                    added.actualStock = "1";
                                    goodsCache.add(0, added);
                                    // Same one-shot choice as a row tap: after a camera scan, the
                                    // popup also gets the rescan and drop-flagged callbacks.
                                    if (scanPending) {

                                        scanPending = false;
                                        new EditStockPopup(DiaoBoXZActivity.this, added, new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                for (int i = 0; i < goodsCache.size(); i++) {
                                                    if (goodsCache.get(i).isUploaded) {
                                                        goodsCache.remove(i);
                                                        break;
                                                    }
                                                }
                                                refreshGoodsList();
                                            }
                                        }, new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                Intent intent = new Intent();
                                                intent.setClass(DiaoBoXZActivity.this, CaptureActivity.class);
                                                startActivityForResult(intent, 1);
                                            }
                                        });
                                    } else {
                                        new EditStockPopup(DiaoBoXZActivity.this, added, new ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                refreshGoodsList();
                                            }
                                        }, null);
                                    }
                                    // Cleared so that onResume does not add the same item a second
                                    // time.
                                    pendingGoods.clear();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(DiaoBoXZActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DiaoBoXZActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 1: {
                    // Submit response. On success the static cache is cleared before finishing, so
                    // the next opening starts empty. On failure the list stays for another try.
                    final HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        goodsCache.clear();
                        DiaoBoXZActivity.this.finish();
                    } else {
                        Toast.makeText(DiaoBoXZActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default: {
                    break;
                }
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
        resumed = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        if (pendingGoods.size() > 0) {
            for (int i = 0; i < pendingGoods.size(); i++) {
                // Takes the first checked item only, at quantity "1" and at the top. The list is
                // redrawn through the popup callbacks, not here.
                if (pendingGoods.get(i).isChecked) {
                    StocktakeItem added = pendingGoods.get(i);
                    added.actualStock = "1";
                    goodsCache.add(0, added);
                    if (scanPending) {
                        scanPending = false;
                        new EditStockPopup(DiaoBoXZActivity.this, added, new ActionCallback() {
                            @Override
                            public void onAction() {
                                for (int i = 0; i < goodsCache.size(); i++) {
                                    if (goodsCache.get(i).isUploaded) {
                                        goodsCache.remove(i);
                                        break;
                                    }
                                }
                                refreshGoodsList();
                            }
                        }, new ActionCallback() {
                            @Override
                            public void onAction() {
                                Intent intent = new Intent();
                                intent.setClass(DiaoBoXZActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        });
                    } else {
                        new EditStockPopup(DiaoBoXZActivity.this, added, new ActionCallback() {
                            @Override
                            public void onAction() {
                                refreshGoodsList();
                            }
                        }, null);
                    }
                    break;
                }
            }
            // Cleared even when nothing was checked, so that choice is dropped, and the early
            // return skips the redraw below.
            pendingGoods.clear();
            return;
        }
        // On a plain resume, drops at most one item flagged isUploaded, then rebuilds the rows.
        for (int i = 0; i < goodsCache.size(); i++) {
            if (goodsCache.get(i).isUploaded) {
                goodsCache.remove(i);
                break;
            }
        }
        refreshGoodsList();
    }
}
