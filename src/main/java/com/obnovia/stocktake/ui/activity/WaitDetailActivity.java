/*
 * Shows one pending inbound or outbound order. start packs the order id, direction, source page
 * and type label into the intent, and onCreate reads them, binds the views and asks ErpApi for the
 * order. The reply arrives on resultHandler, which fills the header fields from "datas", corrects
 * the direction from stock_type, builds goodsList and draws one row per item. If a source page was
 * given, the handler passes the goods and raw JSON straight to WaitGoodsSelectActivity and closes;
 * otherwise the confirm button does that hand-off. orderType, goodsList and detailJson are the
 * state shared by the handler and the click path.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.model.StocktakeRecord2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitDetailActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout backButton;
    private TextView titleView;
    private TextView sureButton;

    private TextView orderSnView;
    private TextView orderTimeView;
    private TextView depotNameView;
    private TextView supplierNameView;
    private TextView originatorView;
    private TextView createTimeView;
    private TextView warehouseView;
    private LinearLayout goodsListLayout;
    private TextView remarkView;

    /**
     * Starts from the intent extra and is overwritten when the reply carries stock_type.
     */
    private int orderType;//入库 0  出库 1
    private JSONObject detailJson;
    private ArrayList<StocktakeRecord2> goodsList;
    //从哪个页面跳转过来的
    private String fromPage;
    /**
     * Label forwarded to WaitGoodsSelectActivity; a non-null order_type_text in the reply replaces
     * the intent value.
     */
    private String orderTypeText;

    /**
     * The extra keys used here must match the ones read in onCreate; "oid" is read only when the
     * query is sent.
     */
    public static void start(Context context, String oid,int type,String from,String orderTypeText){
        Intent intent = new Intent(context, WaitDetailActivity.class);
        intent.putExtra("oid",oid);
        intent.putExtra("type",type);
        intent.putExtra("from",from);
        intent.putExtra("order_type_text",orderTypeText);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wait_detail);

        // Without a "type" extra orderType is 0, so the inbound titles from initViews apply until
        // the reply says otherwise.
        if (getIntent() != null){
            orderType = getIntent().getIntExtra("type",0); //带出库单 入库单
            fromPage = getIntent().getStringExtra("from");
            orderTypeText = getIntent().getStringExtra("order_type_text");
        }

        // initViews reads orderType, so the extras must be read before it.
        initViews();

        if (getIntent() != null) {
            // The reply comes back as a message on resultHandler, which acts only on what 0.
            ErpApi api = new ErpApi(WaitDetailActivity.this, resultHandler, 0);
            api.queryWaitDetail(getIntent().getStringExtra("oid"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(IdResources.title_tv);
        sureButton = (TextView) findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(this);

        RelativeLayout xxxDibu = (RelativeLayout) findViewById(IdResources.xxxx_dibu);
        orderSnView = (TextView) findViewById(IdResources.order_sn);
        orderTimeView = (TextView) findViewById(IdResources.order_time);
        depotNameView = (TextView) findViewById(IdResources.depot_name);
        supplierNameView = (TextView) findViewById(IdResources.supplier_name);
        TextView yixuanzhongTv = (TextView) findViewById(IdResources.yixuan_zhong_tv);
        goodsListLayout = (LinearLayout) findViewById(IdResources.goods_list_ll);
        remarkView = (TextView) findViewById(IdResources.remark_et);
        originatorView = (TextView) findViewById(IdResources.originator_name);
        createTimeView = (TextView) findViewById(IdResources.create_time_string);

        warehouseView = (TextView) findViewById(IdResources.cangku_tv);

        // Only the inbound labels are set here; for orderType 1 the views keep their layout text
        // until the reply sets the outbound labels.
        if (orderType == 0){
            titleView.setText(StringResourceIds.dairukudanxiangqing);
            warehouseView.setText(StringResourceIds.rukucangkum);
            sureButton.setText(StringResourceIds.banliruku);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on that
     * thread's looper and updates views directly.
     */
    @SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply can arrive after the user has left; in that case it does not update views
            // or start another screen.
            if (isFinishing() || isDestroyed()) {
                // nothing to do.
                return;
            }

            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                // No null check: the message data must hold an HttpResult under "result".
                HttpResult result = (HttpResult) bundle.getSerializable("result");
                if (result.isSuccess()) {
                    JSONObject resultJson = result.getJson();
                    try {
                        detailJson = resultJson.getJSONObject("datas");

                        // stock_type "1" (compared ignoring case) means outbound, and any other
                        // non-null value means inbound. A missing or null stock_type keeps the
                        // orderType from the intent.
                        if (!detailJson.isNull("stock_type")) {
                            if (detailJson.getString("stock_type").equalsIgnoreCase("1")) {
                                titleView.setText(StringResourceIds.daichukudanxiangqing);
                                warehouseView.setText(StringResourceIds.chukucangkum);
                                sureButton.setText(StringResourceIds.banlichuku);
                                orderType = 1;
                            } else {
                                titleView.setText(StringResourceIds.dairukudanxiangqing);
                                warehouseView.setText(StringResourceIds.rukucangkum);
                                sureButton.setText(StringResourceIds.banliruku);
                                orderType = 0;
                            }
                        }
                        if (!detailJson.isNull("order_type_text")){
                            orderTypeText = detailJson.getString("order_type_text");
                        }

                        if (!detailJson.isNull("order_sn")) {
                            orderSnView.setText(detailJson.getString("order_sn"));
                        }
                        if (!detailJson.isNull("order_time")) {
                            orderTimeView.setText(detailJson.getString("order_time"));
                        }

                        if (!detailJson.isNull("depot_name")) {
                            depotNameView.setText(detailJson.getString("depot_name"));
                        }
                        if (!detailJson.isNull("supplier_name")) {
                            supplierNameView.setText(detailJson.getString("supplier_name"));
                        }
                        if (!detailJson.isNull("originator_name")){
                            originatorView.setText(detailJson.getString("originator_name"));
                        }
                        if (!detailJson.isNull("create_time_string")) {
                            createTimeView.setText(detailJson.getString("create_time_string"));
                        }
                        if (!detailJson.isNull("remark")){
                            remarkView.setText(detailJson.getString("remark"));
                        }
                        // If details is absent or null, goodsList stays null, which blocks both
                        // hand-offs to WaitGoodsSelectActivity.
                        if (!detailJson.isNull("details")) {
                            goodsList = new ArrayList<>();
                            JSONArray array = detailJson.getJSONArray("details");
                            for (int i=0; i<array.length(); i++) {
                                goodsList.add(new StocktakeRecord2(array.getJSONObject(i)));
                            }

                            fillGoodsList();
                        }
                    } catch (Exception e) {
                        // A failure stops filling at that point, leaving fields already set as
                        // they are, and shows the error text as a toast.
                        e.printStackTrace();
                        Toast.makeText(WaitDetailActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Reached even after a caught exception, as long as goodsList and detailJson
                    // were assigned. When fromPage is non-empty the details screen is skipped and
                    // closed.
                    if (!TextUtils.isEmpty(fromPage) && goodsList != null && detailJson != null) {
                        WaitGoodsSelectActivity.startWithGoods(WaitDetailActivity.this, goodsList, orderType, detailJson.toString(),orderTypeText);
                        finish();
                    }

                } else {
                    // A failed request only shows the server message; the fields stay as initViews
                    // left them.
                    Toast.makeText(WaitDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * Rebuilds the rows from scratch on each call by clearing goodsListLayout first, then inflates
     * item_goods_wait once per record in list order.
     */
    private void fillGoodsList() {
        View itemView;
        StocktakeRecord2 goods;
        goodsListLayout.removeAllViews();

        for (int j=0; j<goodsList.size(); j++) {
            goods = goodsList.get(j);
            itemView = LayoutInflater.from(this).inflate(R.layout.item_goods_wait, null);
            ((TextView)itemView.findViewById(IdResources.goods_name)).setText(goods.goodsName);
            // An empty or null spec name hides the whole spec row instead of showing a blank
            // value.
            if (!TextUtils.isEmpty(goods.specName)) {
                ((TextView) itemView.findViewById(IdResources.spec_name)).setText(goods.specName);
            } else {
                itemView.findViewById(IdResources.spec_name_ll).setVisibility(View.GONE);
            }

            // Only outbound orders relabel the two count captions; inbound rows keep the captions
            // from item_goods_wait.
            if (orderType == 1){
                ((TextView) itemView.findViewById(IdResources.num_name1)).setText(StringResourceIds.yichuk);
                ((TextView) itemView.findViewById(IdResources.num_name2)).setText(StringResourceIds.daichuk);
            }

            ((TextView) itemView.findViewById(IdResources.goods_number)).setText(goods.goodsNumber);
            ((TextView)itemView.findViewById(IdResources.base_unit_name)).setText(goods.goodsUnitName);
            ((TextView)itemView.findViewById(IdResources.base_unit_name1)).setText(goods.goodsUnitName);
            ((TextView)itemView.findViewById(IdResources.base_unit_name2)).setText(goods.goodsUnitName);
            ((TextView)itemView.findViewById(IdResources.process_num)).setText(goods.processNum);
            ((TextView)itemView.findViewById(IdResources.dairujianyiru_tv)).setText(goods.goodsNum);

            // Empty counts are taken as 0; a non-numeric string throws NumberFormatException,
            // which the handler's catch reports. Example: goodsNum "10" and processNum "4" show
            // "6.0", because the remaining quantity is printed as a double.
            double goodsNum = TextUtils.isEmpty(goods.goodsNum) ? 0 : Double.parseDouble(goods.goodsNum);
            double processNum = TextUtils.isEmpty(goods.processNum) ? 0 : Double.parseDouble(goods.processNum);

            ((TextView)itemView.findViewById(IdResources.goods_num)).setText("" + (goodsNum - processNum));

            goodsListLayout.addView(itemView);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case IdResources.back_bt:
                finish();
                break;
            case IdResources.sure_bt: //办理

                // Before a successful reply goodsList or detailJson is null, so the button only
                // closes the screen; otherwise it forwards the goods, direction, raw JSON and
                // label first.
                if (goodsList != null && detailJson != null) {
                    WaitGoodsSelectActivity.startWithGoods(WaitDetailActivity.this, goodsList, orderType, detailJson.toString(),orderTypeText);
                }

                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }



}
