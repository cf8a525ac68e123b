/*
 * Shows one order read from OrderDao as a goods list. A header carries the buyer and delivery
 * details, and a footer carries payment totals, timestamps and action buttons that depend on the
 * order state. Button clicks send requests through RecordSender, each tagged with a message code.
 * resultHandler turns the replies into counter updates, broadcasts and dialogs. Many actions also
 * schedule a Timer task that broadcasts a refresh and finishes the screen 500 ms later, without
 * waiting for the reply. The close-reason overlay keeps its choice in selectedReason, which its
 * confirm button turns into a close request.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.db.dao.MemberDao;
import app.db.dao.OrderDao;
import app.model2.Goods2;
import app.model2.Order;
import app.model2.StoreInfo;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.lib.view.PageTurningLinearLayout;
import com.obnovia.lib.xxbiz.service.RecordSender;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.OrderDetailAdapter;
import com.obnovia.xunxin.biz.qqcg.print.LabelPrinter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity2 {
    private ListView goodsList;
    private OrderDetailAdapter goodsAdapter;
    /**
     * Close-reason overlay. The cancel button opens it in states 0 and 1. Its own cancel, a
     * confirmed reason, and the chat, dial and map actions hide it.
     */
    private RelativeLayout shadowLayout;
    private TextView orderStateText;
    private TextView confirmOrderText;
    private TextView cancelOrderText;
    private TextView orderInfoText;
    /**
     * Loaded once in onCreate and read by this class's listeners and by the shipping helpers in
     * this package; ShipConfirmListener writes waybillNum into it.
     */
    Order order;
    private TextView orderIdText;
    private TextView orderTimeText;
    private TextView consigneeText;
    private TextView phoneText;
    private TextView addressText;
    private TextView buyerText;
    private TextView messageText;
    private TextView sendTypeText;
    private ImageView chatIcon;
    private ImageView phoneIcon;
    private ImageView locationIcon;
    private TextView balanceText;
    private TextView totalPriceText;
    private TextView couponMoneyText;
    private TextView couponUsedText;
    private TextView platformCouponUsedText;
    private TextView scoreUsedText;
    private TextView platformScoreUsedText;
    private TextView postageText;
    private ImageView payTypeIcon;
    private TextView confirmTimeText;
    private TextView receiveTimeText;
    private TextView sendGoodsTimeText;
    private TextView confirmReceiveTimeText;
    private TextView closeTimeText;
    private RelativeLayout confirmTimeLayout;
    private RelativeLayout retireTimeLayout;
    private RelativeLayout sendGoodsLayout;
    private RelativeLayout receiveTimeLayout;
    private RelativeLayout storeCloseLayout;
    private OrderDao orderLoader;
    /**
     * When true, successful closes also broadcast the matching list-refresh action before the
     * empty-state check.
     */
    private boolean fromFragment;
    /**
     * -1 means no reason has been chosen. The values 0 to 3 index both selectedIcons and the
     * reason strings that the overlay's confirm button sends.
     */
    private int selectedReason = -1;
    private TextView buttonCancel;
    private TextView buttonConfirm;
    private RelativeLayout infoLayout;
    private ImageView selectedIcon1;
    private ImageView selectedIcon2;
    private ImageView selectedIcon3;
    private ImageView selectedIcon4;
    private TextView fullReductionText;
    /**
     * When non-null, a successful ship result animates this view and sends its broadcast when the
     * animation ends instead of at once. Each handled result except 108 clears it.
     */
    private PageTurningLinearLayout pendingView;
    private TextView storeCloseLabel;
    /**
     * Created in initFooter. Each request passes resultHandler and a what code, so the reply comes
     * back to handleMessage.
     */
    RecordSender orderService;
    LinearLayout otherReasonLayout;


    /**
     * Receives each RecordSender reply as a Bundle holding an HttpResult under "result". msg.what
     * names the request: 100 accept, 101 ship, 102 and 104 close from states 0 and 1, 103 delete,
     * 105 normal close, 106 owner close, 107, and 108 cancel unpaid.
     */
    Handler resultHandler = new Handler() {
        // Holds the order_id from the most recent reply and is overwritten on every message.
        private int orderId;

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The datas object parsed below is kept in object, because the close cases read more
            // fields from it.
            HttpResult result = (HttpResult) bundle.getSerializable("result");
            JSONObject object = null;
            try {
                // Each reply is expected to carry datas.order_id. If that parse fails, orderId
                // becomes -1 and any OrderId extra sent below carries -1.
                object = result.getJson().getJSONObject("datas");
                orderId = object.getInt("order_id");
            } catch (JSONException e1) {
                e1.printStackTrace();
                orderId = -1;
            }
            switch (msg.what) {
                case 100:
                    if (result.isSuccess()) {
                        // These app-wide counters are static, so the move from untreated to
                        // processed is seen by every screen that reads them.
                        XunXinBizApplication.untreatedOrderCount--;
                        XunXinBizApplication.processedOrderCount++;
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        // This screen has no list row to animate (pendingView stays null), so the
                        // lists, badges and buyer notice hear of the accept directly.
                        Intent confirmed = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
                        confirmed.putExtra("OrderId", orderId);
                        OrderDetailActivity.this.sendBroadcast(confirmed);
                        // The empty-state layout is a static view on OrderListFragment2; it is
                        // shown when the last untreated order leaves.
                        if (XunXinBizApplication.untreatedOrderCount == 0) {
                            OrderListFragment2.noDataLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 101:
                    // A successful ship moves the order from the processed count to the history
                    // count.
                    if (result.isSuccess()) {
                        XunXinBizApplication.processedOrderCount--;
                        XunXinBizApplication.historyOrderCount++;
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        if (XunXinBizApplication.processedOrderCount == 0) {
                            OrderTwoFragment.noDataLayout.setVisibility(View.VISIBLE);
                        }
                        XunXinBizApplication.postSyncCommand(3);
                        // With a pending row view, the delivery broadcast waits for the item
                        // animation; without one it goes out at once.
                        if(pendingView!=null){
                            playItemAnimation(pendingView, 101,orderId,0);
                        } else {
                            Intent shipped = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
                            shipped.putExtra("OrderId", orderId);
                            OrderDetailActivity.this.sendBroadcast(shipped);
                        }
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The four close codes share this success path. Each adjusts its own counter and
                // list, and then all of them send one order_delete_success broadcast.
                case 102:
                case 104:
                case 105:
                case 106:
                    if (result.isSuccess()) {
                        // 102 closes an untreated order. The untreated count drops, the reminder
                        // is broadcast, and the empty state appears when the count reaches 0.
                        if (msg.what == 102) {
                            XunXinBizApplication.untreatedOrderCount--;
                            Intent intent = new Intent();
                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
                            OrderDetailActivity.this.sendBroadcast(intent);
                            if (fromFragment) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment");
                                OrderDetailActivity.this.sendBroadcast(intent2);
                            }
                            if (XunXinBizApplication.untreatedOrderCount == 0) {
                                OrderListFragment2.noDataLayout.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.what == 104) {
                            XunXinBizApplication.processedOrderCount--;
                            if (fromFragment) {
                                Intent intent = new Intent();
                                intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
                                OrderDetailActivity.this.sendBroadcast(intent);
                            }
                            if (XunXinBizApplication.processedOrderCount == 0) {
                                OrderTwoFragment.noDataLayout.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.what == 105) {
                            XunXinBizApplication.historyOrderCount--;
                            if (fromFragment) {
                                Intent intent = new Intent();
                                intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
                                OrderDetailActivity.this.sendBroadcast(intent);
                            }
                            if (XunXinBizApplication.historyOrderCount == 0) {
                                OrderOneFragment.noDataLayout.setVisibility(View.VISIBLE);
                            }
                        } else if (msg.what == 106) {
                            Intent intent = new Intent();
                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
                            OrderDetailActivity.this.sendBroadcast(intent);
                            XunXinBizApplication.postSyncCommand(3);
                            if (!object.isNull("credits_data")) {
                                try {
                                    JSONObject credits_data = object.getJSONObject("credits_data");
                                    int creditsJifen = credits_data.getInt("sum_score");
                                    XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 108, String.valueOf(creditsJifen));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            XunXinBizApplication.historyOrderCount--;
                            if (fromFragment) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
                                OrderDetailActivity.this.sendBroadcast(intent2);
                            }
                            if (XunXinBizApplication.historyOrderCount == 0) {
                                OrderOneFragment.noDataLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // The extras differ by code: 105 carries neither OrderId nor refund_msg.
                        final Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
                        if (msg.what == 104 || msg.what == 102 || msg.what == 106) {
                            intent.putExtra("OrderId", orderId);
                        }
                        if (msg.what == 102 || msg.what == 104 || msg.what == 106) {
                            try {
                                int order_id = object.getInt("order_id");
                                int pay_isfinish = object.getInt("pay_isfinish");
                                int pay_type = object.getInt("pay_type");
                                // A pay_type above 0 marks a paid order and adds a refund_msg.
                                // pay_type 1 with pay_isfinish -1 also opens the info dialog and
                                // attaches the failure text. pay_type 1 with pay_isfinish 1
                                // attaches the success text. pay_type 0 adds no refund_msg.
                                if (pay_isfinish == -1 && pay_type > 0) {
                                    showInfoDialog("退单成功！退款申请中");
                                    intent.putExtra("refund_msg", "退款失败,请去申请退款");
                                } else if (pay_isfinish != -1 && pay_type > 0) {
                                    intent.putExtra("refund_msg", "退款成功");
                                }
                            } catch (JSONException e) {
                                // If a pay field is missing, only refund_msg is lost; the
                                // broadcast below still goes out.
                                e.printStackTrace();
                            }
                        }
                        OrderDetailActivity.this.sendBroadcast(intent);
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 103:
                    if (result.isSuccess()) {
                        // A delete reply only clears pendingView, because confirmDelete has
                        // already scheduled the screen to finish.
                        pendingView = null;
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                        pendingView = null;
                    }
                    break;
                case 107:
                    // 107 follows the delete flow: it broadcasts, and then a 500 ms Timer task
                    // broadcasts DownOrderData and finishes the screen.
                    if (result.isSuccess()) {
                        if (fromFragment) {
                            Intent intent = new Intent();
                            intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
                            OrderDetailActivity.this.sendBroadcast(intent);
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        TimerTask finishTask = new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
                                OrderDetailActivity.this.sendBroadcast(intent);
                                finish();
                            }
                        };
                        new Timer().schedule(finishTask, 500);
                        pendingView = null;
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                        pendingView = null;
                    }
                    break;
                case 108:
                    // 108 cancels an unpaid order. The counters are left to refreshOrderCounts
                    // instead of being adjusted here, and the dialog's OK finishes the screen.
                    if (result.isSuccess()) {
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        XunXinBizApplication.refreshOrderCounts();
                        XunXinBizApplication.postSyncCommand(1);
                        showMessageDialog("取消订单成功");
                    } else {
                        Toast.makeText(OrderDetailActivity.this, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // return skips the pendingView reset below; the default case does the same.
                    return;
                default:
                    return;
            }
            // Reached by every case that ends with break, on success and on failure.
            pendingView = null;
        }
    };
    private TextView logisticsDetailText;
    private TextView logisticsText;
    private TextView watchText;
    LinearLayout wrongAddressLayout;
    LinearLayout agreedReasonLayout;
    LinearLayout outOfStockLayout;
    OrderDetailActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // activity aliases this for the anonymous listeners and for ShipConfirmListener's courier
        // popup.
        activity = this;
        // order_id defaults to 0 when the extra is absent. The lookup must return an order,
        // because initViews reads its fields right away.
        int order_id = getIntent().getIntExtra("order_id", 0);
        orderLoader = new OrderDao();
        order = orderLoader.getOrder(order_id);
        // From API 19 the top_view stays; below 19 it is hidden.
        if (Build.VERSION.SDK_INT >= 19) {
        } else {
            (findViewById(R.id.top_view)).setVisibility(View.GONE);
        }
        // initViews must run before initReasonListeners, because the latter attaches listeners to
        // the buttons and rows that initViews looks up.
        initTitleBar();
        initViews();
        initReasonListeners();
    }

    /**
     * The left button finishes the screen; the right button prints the order receipt through
     * LabelPrinter.
     */
    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("订单详情", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightButton("打印订单", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LabelPrinter.printReceipt(order);
            }
        });
    }

    /**
     * Looks up the reason overlay views, then builds the header and footer before setAdapter,
     * since both add themselves to the ListView.
     */
    private void initViews() {
        goodsList = (ListView) findViewById(R.id.lv_order_goods);
        shadowLayout = (RelativeLayout) findViewById(R.id.order_yinying_ly);

        otherReasonLayout = (LinearLayout) findViewById(R.id.goods_other_tv);
        agreedReasonLayout = (LinearLayout) findViewById(R.id.goods_yizhi_tv);
        outOfStockLayout = (LinearLayout) findViewById(R.id.goods_nonumber_tv);
        wrongAddressLayout = (LinearLayout) findViewById(R.id.goods_address_error);
        buttonConfirm = (TextView) findViewById(R.id.goods_confirm_tv);
        buttonCancel = (TextView) findViewById(R.id.goods_cancel_tv);
        selectedIcon4 = (ImageView) findViewById(R.id.iv_selected_4);
        selectedIcon3 = (ImageView) findViewById(R.id.iv_selected_3);
        selectedIcon2 = (ImageView) findViewById(R.id.iv_selected_2);
        selectedIcon1 = (ImageView) findViewById(R.id.iv_selected_1);
        // The field initializer filled selectedIcons while all four icon fields were still null,
        // so its slots are set here after the lookups. showSelectedIcon depends on this.
        ImageView[] views = selectedIcons;
        views[0] = selectedIcon1;
        views[1] = selectedIcon2;
        views[2] = selectedIcon3;
        views[3] = selectedIcon4;


        // All check marks start hidden, which matches selectedReason -1.
        for (int i = 0; i < selectedIcons.length; i++) {
            selectedIcons[i].setVisibility(View.GONE);
        }
        initHeader();
        initFooter();
        goodsAdapter = new OrderDetailAdapter(this);
        goodsAdapter.setGoods(order.goods);
        goodsList.setAdapter(goodsAdapter);
        //进入商品详情页
        goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 is the header, so goods sit at positions 1 to n. For example, with 3
                // goods, positions 1 to 3 open goods 0 to 2, and position 4 (the footer) fails the
                // size check.
                if (arg2 > 0) {
                    if (order.goods.size() > arg2 - 1) {
                        Goods2 goods = order.goods.get(arg2 - 1);
                        // The detail screen receives the name copied into goodsDesc; this changes
                        // the goods object held in the order's list.
                        goods.goodsDesc = goods.goodsName;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsBean", goods);
                        bundle.putInt("pre_view", 1);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(activity, GoodsDetailActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
        });

    }

    ImageView[] selectedIcons = {selectedIcon1, selectedIcon2, selectedIcon3, selectedIcon4};

    /**
     * Builds the footer and its listeners. It also creates orderService, which every later request
     * uses, so it must run before any button can be tapped.
     */
    private void initFooter() {
        orderService = new RecordSender(this);
        View footerView = LayoutInflater.from(this).inflate(R.layout.foot_ordergoods_detail, null);
        payTypeIcon = (ImageView) footerView.findViewById(R.id.iv_pay_type);
        totalPriceText = (TextView) footerView.findViewById(R.id.tv_all_price);
        balanceText = (TextView) footerView.findViewById(R.id.tv_balance);
        couponUsedText = (TextView) footerView.findViewById(R.id.tv_coupon_used);
        scoreUsedText = (TextView) footerView.findViewById(R.id.tv_score_used);
        platformScoreUsedText = (TextView) footerView.findViewById(R.id.tv_plateform_score_used);
        platformCouponUsedText = (TextView) footerView.findViewById(R.id.tv_plateform_coupon_used);
        postageText = (TextView) footerView.findViewById(R.id.postage);
        confirmTimeText = (TextView) footerView.findViewById(R.id.confirm_order_time_detail);
        receiveTimeText = (TextView) footerView.findViewById(R.id.receive_order_time_detail);
        sendGoodsTimeText = (TextView) footerView.findViewById(R.id.send_goods_time_detail);
        confirmReceiveTimeText = (TextView) footerView.findViewById(R.id.confirm_receive_time_detail);
        closeTimeText = (TextView) footerView.findViewById(R.id.tv_close_order_time);
        confirmTimeLayout = (RelativeLayout) footerView.findViewById(R.id.rl_confirm_time);
        retireTimeLayout = (RelativeLayout) footerView.findViewById(R.id.rl_retire_time);
        sendGoodsLayout = (RelativeLayout) footerView.findViewById(R.id.rl_send_goods_time);
        receiveTimeLayout = (RelativeLayout) footerView.findViewById(R.id.rl_confiem_receive_time);
        storeCloseLayout = (RelativeLayout) footerView.findViewById(R.id.rl_store_retire_order_time);
        storeCloseLabel = (TextView) footerView.findViewById(R.id.store_retire_order_time_2);
        logisticsDetailText = (TextView) footerView.findViewById(R.id.logistics_detail);
        logisticsText = (TextView) footerView.findViewById(R.id.logistics);
        watchText = (TextView) footerView.findViewById(R.id.tv_watch);
        watchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://m.kuaidi100.com/result.jsp?nu=" + order.waybillNum;
                MediaUtils.openUrl(OrderDetailActivity.this, url);
            }
        });

        confirmOrderText = (TextView) footerView.findViewById(R.id.tv_confirm_order);
        cancelOrderText = (TextView) footerView.findViewById(R.id.tv_cancel_order);
        orderInfoText = (TextView) footerView.findViewById(R.id.order_binfo_tv);
        couponMoneyText = (TextView) footerView.findViewById(R.id.tv_coupon_money);
        // extraInfo may be null, in which case the coupon line is blank. Otherwise limitMoney and
        // couponMoney are joined with three string resources.
        if (order.extraInfo != null) {
            String couponMoney = getString(R.string.kman) + order.extraInfo.limitMoney + getString(R.string.jianq) + order.extraInfo.couponMoney + getString(R.string.ybhcxk);
            couponMoneyText.setText(couponMoney);
        } else {
            couponMoneyText.setText("");
        }
        DecimalFormat df = new DecimalFormat("0.00");
        RelativeLayout mjdiyongRl = (RelativeLayout) footerView.findViewById(R.id.manjiandiyong_rl);
        // A zero full-reduction amount hides its row. Otherwise the amount shows as a negative
        // with the currency symbol; for example, 5 becomes "-" + symbol + "5.00".
        if (order.mjPrice == 0) {
            mjdiyongRl.setVisibility(View.GONE);
        } else {
            mjdiyongRl.setVisibility(View.VISIBLE);
            fullReductionText = (TextView) footerView.findViewById(R.id.manjiandiyong_tv);
            fullReductionText.setText("-" + StorePrefs.getInstance().getCurrencySymbol() + df.format(order.mjPrice));
        }
        // An empty waybill hides the logistics label, the number and the watch link. Otherwise the
        // link opens a tracking URL built from the number.
        if (order.waybillNum.isEmpty()) {
            logisticsDetailText.setVisibility(View.GONE);
            logisticsText.setVisibility(View.GONE);
            watchText.setVisibility(View.GONE);
        } else {
            watchText.setVisibility(View.VISIBLE);
            logisticsDetailText.setText(order.waybillNum);
            logisticsText.setVisibility(View.VISIBLE);
        }
        // Sums price times count over all goods. For example, 2 × 5.00 plus 1 × 3.50 gives 13.50;
        // this sum feeds the coupon line below.
        double goodsAllPrice = 0;
        for (int i = 0; i < order.goods.size(); i++) {
            int goodsNum = order.goods.get(i).gouNum;
            goodsAllPrice = goodsAllPrice + order.goods.get(i).goodsPrice * order.goods.get(i).gouNum;
        }
        // payType 0 to 4 choose the icon; any other value leaves the layout's default image.
        if (order.payType == 0) {
            payTypeIcon.setImageResource(R.drawable.store_nopay);
        } else if (order.payType == 1) {
            payTypeIcon.setImageResource(R.drawable.store_wx_pay);
        } else if (order.payType == 2) {
            payTypeIcon.setImageResource(R.drawable.unionpay);
        } else if (order.payType == 3) {
            payTypeIcon.setImageResource(R.drawable.store_balancepay);
        } else if (order.payType == 4) {
            payTypeIcon.setImageResource(R.drawable.store_alipay);
        }
        // For payId "1", the coupon line is derived from the money paid beyond the goods. If cash
        // plus both balances exceed the goods sum by at least 0.01, the text stays as the layout
        // set it. Otherwise, take totalPrice 12, platformCouponsMoney 1.50, goods 13.50, postage 2
        // and every other term 0. paidOverGoods is then -1.50, and onlineCouponUsed is 12 + 1.50 -
        // 13.50 - 2 = -2.00. Any other payId shows 0.00.
        if ("1".equals(order.payId)) {
            double paidOverGoods = order.totalPrice + order.balance + order.platformBalance- goodsAllPrice;
            if (paidOverGoods >= 0.01) {
            } else {
                double onlineCouponUsed = order.totalPrice + order.balance + order.platformBalance + order.platformCreditsExMoney + order.platformCouponsMoney + order.creditsExMoney - goodsAllPrice - order.postage;
                couponUsedText.setText(StorePrefs.getInstance().getCurrencySymbol() +df.format(onlineCouponUsed));
            }
        } else {
            couponUsedText.setText(StorePrefs.getInstance().getCurrencySymbol() + "0.00");
        }

        platformScoreUsedText.setText(StorePrefs.getInstance().getCurrencySymbol() + df.format(order.platformCreditsExMoney));
        platformCouponUsedText.setText(StorePrefs.getInstance().getCurrencySymbol() + df.format(order.platformCouponsMoney));
        scoreUsedText.setText((StorePrefs.getInstance().getCurrencySymbol() + df.format(order.creditsExMoney)));
        postageText.setText((StorePrefs.getInstance().getCurrencySymbol() + df.format(order.postage)));
        String price = df.format(order.totalPrice);
        totalPriceText.setText((StorePrefs.getInstance().getCurrencySymbol() + price).toString());
        // The store balance and the platform balance are shown as one sum.
        double allBalance = order.balance +order.platformBalance;
        balanceText.setText(StorePrefs.getInstance().getCurrencySymbol() + df.format(allBalance));
        // The times are in seconds. Each timestamp row below is hidden when the value it checks is
        // 0, and each visible row shows the time formatted from that same value.
        String confirmTime = DateUtil.formatSecondsTime(order.createTime, "yyyy-MM-dd HH:mm:ss");
        String receiveTime = DateUtil.formatSecondsTime(order.acceptTime, "yyyy-MM-dd HH:mm:ss");
        String sendGoodsTime = DateUtil.formatSecondsTime(order.closeTime, "yyyy-MM-dd HH:mm:ss");
        String confimReceiveTime = DateUtil.formatSecondsTime(order.deliveryTime, "yyyy-MM-dd HH:mm:ss");
        if (order.createTime != 0) {
            confirmTimeText.setText(confirmTime);
        } else {
            confirmTimeLayout.setVisibility(View.GONE);
        }
        if (order.acceptTime != 0) {
            receiveTimeText.setText(receiveTime);
        } else {
            retireTimeLayout.setVisibility(View.GONE);
        }
        if (order.deliveryTime != 0) {
            sendGoodsTimeText.setText(confimReceiveTime);
        } else {
            sendGoodsLayout.setVisibility(View.GONE);
        }
        if (order.closeTime != 0) {
            confirmReceiveTimeText.setText(sendGoodsTime);
        } else {
            receiveTimeLayout.setVisibility(View.GONE);
        }
        // closeTime also drives the store-close row, which repeats the same formatted time.
        if (order.closeTime == 0) {
            storeCloseLayout.setVisibility(View.GONE);
        } else {
            closeTimeText.setText(sendGoodsTime);
        }

        // Buttons depend on the state. States 0 and 1 show accept or ship plus cancel. States 2
        // and 7 show only the close button. States 3 to 5 show a delete button restyled white on
        // the confirm background. State 6 shows the edit button plus cancel, and cancel is
        // relabelled delete when cancelNopay is 1.
        if (order.orderState == 0) {//未接订单
            confirmOrderText.setVisibility(View.VISIBLE);
            cancelOrderText.setVisibility(View.VISIBLE);
            orderInfoText.setVisibility(View.GONE);
            confirmOrderText.setText("确认接单");
        } else if (order.orderState == 1) {//已接订单
            confirmOrderText.setVisibility(View.VISIBLE);
            cancelOrderText.setVisibility(View.VISIBLE);
            orderInfoText.setVisibility(View.GONE);
            confirmOrderText.setText("确认发货");
        } else if (order.orderState == 2 || order.orderState == 7) {//待收货、关闭订单、收货
            String formatCreateTime = DateUtil.formatSecondsTime(order.deliveryTime, "HH:mm");
            String formatCreateDate = DateUtil.formatSecondsTime(order.deliveryTime, "yyyy-MM-dd");
            confirmOrderText.setVisibility(View.VISIBLE);
            cancelOrderText.setVisibility(View.GONE);
            orderInfoText.setVisibility(View.GONE);
            confirmOrderText.setText("关闭订单");
        } else if (order.orderState == 3 || order.orderState == 4 || order.orderState == 5) {//已关闭、商家关闭/已退订单
            confirmOrderText.setVisibility(View.GONE);
            cancelOrderText.setVisibility(View.VISIBLE);
            orderInfoText.setVisibility(View.GONE);
            orderInfoText.setText(order.closeReason);
            cancelOrderText.setText("删除订单");
            cancelOrderText.setTextColor(Color.WHITE);
            cancelOrderText.setBackgroundResource(R.drawable.confirm_order_bg);
            storeCloseLabel.setText("商家关闭时间 ：");
        } else if (order.orderState == 6 && order.cancelNopay == 0) {//未支付订单
            confirmOrderText.setVisibility(View.VISIBLE);
            confirmOrderText.setText("修改订单");
            confirmOrderText.setVisibility(View.VISIBLE);
            cancelOrderText.setVisibility(View.VISIBLE);
            orderInfoText.setVisibility(View.GONE);
        } else if (order.orderState == 6 && order.cancelNopay == 1) {//已取消订单
            cancelOrderText.setText("删除订单");
            confirmOrderText.setVisibility(View.VISIBLE);
            confirmOrderText.setText("修改订单");
            confirmOrderText.setVisibility(View.VISIBLE);
            cancelOrderText.setVisibility(View.VISIBLE);
            orderInfoText.setVisibility(View.GONE);
        }

        cancelOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State 2 sends a normal close (105), and state 6 with cancelNopay 0 cancels the
                // unpaid order (108). States 3, 4 and 5, and state 6 with cancelNopay 1, ask to
                // delete. State 7 opens the refund dialog. States 0, 1 and any other state show
                // the reason overlay.
                if (order.orderState == 3 || order.orderState == 4 || order.orderState == 2 || order.orderState == 5 || (order.orderState == 6)) {
                    if (order.orderState == 2) {
                        orderService.closeOrder(order.orderId, "正常关闭", resultHandler, 105);
                    } else if (order.orderState == 6 && order.cancelNopay == 0) {
                        orderService.cancelNoPay(order.orderId, resultHandler, 108);
                    } else {
                        confirmDelete(order);
                    }
                } else if (order.orderState == 7) {
                    showRefundDialog(order.orderId);
                } else {
                    shadowLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // States other than 2 and 7 use OrderActionListener (accept, ship, edit). State 2 gets its
        // own close handler. State 7 opens the admin-password refund dialog.
        if (!(order.orderState == 2 || order.orderState == 7)) {
            confirmOrderText.setOnClickListener(new OrderActionListener(this));
        } else {
            if (order.orderState == 2) {
                confirmOrderText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the close, then after 500 ms broadcasts the history-list action
                        // and finishes, whatever the reply turns out to be.
                        orderService.closeOrder(order.orderId, "正常关闭", resultHandler, 105);
                        TimerTask finishTask = new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
                                OrderDetailActivity.this.sendBroadcast(intent);
                                finish();
                            }
                        };
                        new Timer().schedule(finishTask, 500);
                    }
                });
            } else {
                confirmOrderText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRefundDialog(order.orderId);
                    }
                });
            }
        }
        // Runs before goodsList.setAdapter in initViews; on older Android versions, headers and
        // footers can only be added before an adapter is set.
        goodsList.addFooterView(footerView);
    }


    /**
     * Fills the header's state, buyer, time, message and delivery fields and attaches the map,
     * chat, dial and copy actions. The header becomes list position 0.
     */
    private void initHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.head_ordergoods_detail, null);
        orderStateText = (TextView) headerView.findViewById(R.id.tv_order_state);
        orderIdText = (TextView) headerView.findViewById(R.id.order_id);
        orderTimeText = (TextView) headerView.findViewById(R.id.order_time);
        consigneeText = (TextView) headerView.findViewById(R.id.order_consignee);
        buyerText = (TextView) headerView.findViewById(R.id.order_buyer);
        phoneText = (TextView) headerView.findViewById(R.id.order_phone);
        addressText = (TextView) headerView.findViewById(R.id.order_address);
        messageText = (TextView) headerView.findViewById(R.id.order_leave_message);
        sendTypeText = (TextView) headerView.findViewById(R.id.order_send_type);
        chatIcon = (ImageView) headerView.findViewById(R.id.iv_chat);
        phoneIcon = (ImageView) headerView.findViewById(R.id.iv_phone);
        locationIcon = (ImageView) headerView.findViewById(R.id.iv_location);
        infoLayout = (RelativeLayout) headerView.findViewById(R.id.rl_info_2);
        // State 4 and any state not listed keep the layout's default text. State 6 with
        // cancelNopay 1 shows closeReason on its own.
        if (order.orderState == 1) {
            orderStateText.setText("已接订单");
        } else if (order.orderState == 2) {
            orderStateText.setText("已收货订单");
        } else if (order.orderState == 7) {
            orderStateText.setText("待收货订单");
        } else if (order.orderState == 3) {
            orderStateText.setText("已关闭订单" + "(" + order.closeReason + ")");
        } else if (order.orderState == 0) {
            orderStateText.setText("未接订单");
        } else if (order.orderState == 6 && order.cancelNopay == 0) {
            orderStateText.setText("未支付订单");
        } else if (order.orderState == 6 && order.cancelNopay == 1) {
            orderStateText.setText(order.closeReason);
        } else if (order.orderState == 5) {
            orderStateText.setText("已退订单");
        }
        orderIdText.setText(String.valueOf("订单单号 ："
                + order.orderId));
        consigneeText.setText("收  货  人 : " + order.orderMemberName);
        phoneText.setText("电话 ： " + order.orderMemberTel);
        addressText.setText(order.address);
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        // The buyer is shown as a member id formatted by NameFormatter, looked up from memberName.
        int memberId = MemberDao.getInstance().getMemberIdByName(order.memberName);
        buyerText.setText("买家信息 ： " + NameFormatter.format(memberId));
        String dateM = DateUtil.formatSecondsTime(order.createTime, "MM月dd日");
        String dateH = DateUtil.formatSecondsTime(order.createTime, "HH:mm");
        String dateY = DateUtil.formatSecondsTime(order.createTime, "yyyy-MM-dd");
        orderTimeText.setText(dateY + " " + dateH);
        // When the trimmed message is empty and the order is not a pickup, only the label is
        // shown. Every other order shows the label followed by the raw message.
        if (TextUtils.isEmpty(order.orderMsg.toString().trim()) && order.getToStore == 0) {
            messageText.setText("买家留言 ：");
        } else {
            messageText.setText("买家留言 ："
                    + order.orderMsg);
        }

        if (order.getToStore != 0) {
            // getToStore holds seconds. Multiplying by 1000L keeps the milliseconds in a long,
            // since 1,700,000,000 × 1000 would overflow an int.
            String time = DateUtil.formatChatTime(activity, order.getToStore * 1000L);
            sendTypeText
                    .setText("配送方式 ： ［到店自提］到店时间：" + time);
        } else {
            sendTypeText.setText("配送方式 ：商家配送" + "");
        }
        // A long press copies the name, phone and address as plain text. Returning false leaves
        // the long click unconsumed.
        infoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String info = "姓名: " + order.orderMemberName + "\n" +
                        "电话: " + order.orderMemberTel + "\n" +
                        "地址: " + order.address;
                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("data", info));
                Toast.makeText(activity, "已复制到剪切版", Toast.LENGTH_LONG).show();
                return false;
            }
        });
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();


            }
        });
        chatIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Chat and dial first hide the reason overlay in case it is open.
                shadowLayout.setVisibility(View.GONE);
                Intent intent = new Intent(OrderDetailActivity.this,
                        ChatDetailActivity.class);
                intent.putExtra("jid", order.memberName + "");
                intent.putExtra("type", 0);
                // The chat title uses the same formatted member id as the header.
                int id = MemberDao.getInstance().getMemberIdByName(order.memberName);
                String userNo = NameFormatter.format(id);
                intent.putExtra("title", userNo);
                startActivity(intent);
            }
        });
        phoneIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shadowLayout.setVisibility(View.GONE);
                Uri uri = Uri.parse("tel:" + order.orderMemberTel);
                Intent intent = new Intent();
                // ACTION_DIAL opens the dialer with the number filled in but places no call.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        goodsList.addHeaderView(headerView);
    }

    /**
     * Wires the close-reason overlay: the four rows set selectedReason and its check mark, cancel
     * hides the overlay, and confirm sends the close.
     */
    private void initReasonListeners() {
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shadowLayout.setVisibility(View.GONE);
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each reason index maps to one close-reason string. State 0 sends it as 102 and
                // state 1 as 104; other states send nothing.
                if (selectedReason == 0) {
                    if (order.orderState == 0) {
                        orderService.closeOrder(order.orderId, "双方协商一致", resultHandler, 102);
                    } else if (order.orderState == 1) {
                        orderService.closeOrder(order.orderId, "双方协商一致", resultHandler, 104);
                    }
                    shadowLayout.setVisibility(View.GONE);
                } else if (selectedReason == 1) {
                    if (order.orderState == 0) {
                        orderService.closeOrder(order.orderId, "商品断货", resultHandler, 102);
                    } else if (order.orderState == 1) {
                        orderService.closeOrder(order.orderId, "商品断货", resultHandler, 104);
                    }
                    shadowLayout.setVisibility(View.GONE);
                } else if (selectedReason == 2) {
                    if (order.orderState == 0) {
                        orderService.closeOrder(order.orderId, "地址有误", resultHandler, 102);
                    } else if (order.orderState == 1) {
                        orderService.closeOrder(order.orderId, "地址有误", resultHandler, 104);
                    }
                    shadowLayout.setVisibility(View.GONE);
                } else if (selectedReason == 3) {
                    if (order.orderState == 0) {
                        orderService.closeOrder(order.orderId, "其他原因", resultHandler, 102);
                    } else if (order.orderState == 1) {
                        orderService.closeOrder(order.orderId, "其他原因", resultHandler, 104);
                    }
                    shadowLayout.setVisibility(View.GONE);
                }
                //延迟返回数据
                TimerTask finishTask = new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
                        OrderDetailActivity.this.sendBroadcast(intent2);
                        finish();
                    }
                };
                // Scheduled even when selectedReason is -1. Confirming with no reason then sends
                // no request, but still broadcasts both list actions and finishes 500 ms later,
                // and the overlay stays visible until then.
                new Timer().schedule(finishTask, 500);
            }
        });
        // Row indices are other 3, agreed 0, out of stock 1 and wrong address 2, matching the
        // reason strings in the confirm handler.
        otherReasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedIcon(3);
                selectedReason = 3;
            }
        });
        agreedReasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedIcon(0);
                selectedReason = 0;
            }
        });
        outOfStockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedIcon(1);
                selectedReason = 1;
            }
        });
        wrongAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectedIcon(2);
                selectedReason = 2;
            }
        });
    }

    /**
     * Shows only the check mark at position; a value outside 0 to 3 hides all four.
     */
    private void showSelectedIcon(int position) {
        for (int i = 0; i < selectedIcons.length; i++) {
            if (position == i) {
                selectedIcons[i].setVisibility(View.VISIBLE);
            } else {
                selectedIcons[i].setVisibility(View.GONE);
            }
        }
    }


    /**
     * Map type "2" (matched ignoring case) opens the map screen with the order's coordinates. Any
     * other type passes only the address and member name.
     */
    private void openMap() {
        shadowLayout.setVisibility(View.GONE);
        Intent intent = null;
        if (StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
            intent = new Intent(this, GoogleMapViewActivity.class);
            intent.putExtra("address", order.address);
            intent.putExtra("member_name", order.memberName);
            intent.putExtra("orderlongitude", order.longitude);
            intent.putExtra("orderlatitude", order.latitude);
        } else {
            intent = new Intent(this, BaiDuMapViewActivity.class);
            intent.putExtra("address", order.address);
            intent.putExtra("member_name", order.memberName);
        }
        startActivity(intent);
    }


    /**
     * OK sends deleteOrder as 103, then 500 ms later broadcasts DownOrderData and finishes without
     * waiting for the reply. Cancel only dismisses.
     */
    private void confirmDelete(final Order order) {
        final ConfirmDialog dialog = new ConfirmDialog(OrderDetailActivity.this, "OrderListOneAdapter", 1);
        dialog.setMessage("确定删除订单项？\n（删除后将无法恢复）");
        dialog.setTitle("");
        dialog.setPositiveButton(new DialogButtonListener() {

            @Override
            public void onClick() {
                orderService.deleteOrder(order.orderId, resultHandler, 103);
                dialog.dismiss();
                final TimerTask finishTask = new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
                        OrderDetailActivity.this.sendBroadcast(intent);
                        finish();
                    }
                };
                new Timer().schedule(finishTask, 500);
            }
        }, "确定");
        dialog.setNegativeButton(new DialogButtonListener() {

            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        dialog.show();
    }

    private void showMessageDialog(String message) {
        // Used after a successful unpaid-order cancel. The dialog is not cancelable, so it closes
        // only through OK, which also finishes the screen.
        final ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setPositiveButton(new DialogButtonListener() {

            @Override
            public void onClick() {
                dialog.dismiss();
                finish();
            }
        }, "确定");
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showInfoDialog(String message) {
        // A plain notice whose OK button only dismisses it; the screen stays open.
        final ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setPositiveButton(new DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "确定");
        dialog.show();
    }

    /**
     * The text entered is the admin password; the toast and hint say so. It is sent as the password
     * argument of closeOrderByOwner, together with the store's memberName. An empty entry keeps the dialog
     * open.
     */
    private void showRefundDialog(final int orderId) {
        // Store info is read when the dialog opens, and its memberName goes with the close
        // request.
        final StoreInfo storeInfo = StorePrefs.getInstance().getStoreInfo();
        final ConfirmDialog dialog = new ConfirmDialog(OrderDetailActivity.this, "OrderListOneAdapter", 0);
        View view = LayoutInflater.from(this).inflate(R.layout.credits_passdialog_view, null);

        final EditText reasonEdit = (EditText) view.findViewById(R.id.creadit_reason_et);
        TextView creditsTv = (TextView) view.findViewById(R.id.credits_type_tv);
        String text = "  此操作需要管理员权限\n(在线支付需通过线下退款)";
        creditsTv.setText(text);
        dialog.setView(view);
        dialog.setPositiveButton(new DialogButtonListener() {

            @Override
            public void onClick() {
                String reason = reasonEdit.getText().toString();
                if (TextUtils.isEmpty(reason)) {
                    Toast.makeText(OrderDetailActivity.this, "管理员密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The close reason text is fixed, and the reply arrives as what 106.
                    orderService.closeOrderByOwner(orderId, "退单", storeInfo.memberName, reason, resultHandler, 106);
                    dialog.dismiss();
                }
            }
        }, "确定");

        dialog.setNegativeButton(new DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        // Back and outside touches do not close the dialog; only the two buttons do.
        dialog.getDialog().setCancelable(false);
        dialog.show();
        // Focus is requested right away, and the keyboard 100 ms later from a Timer thread, after
        // the dialog is shown.
        reasonEdit.requestFocus();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) reasonEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(reasonEdit, 0);
            }
        }, 100);
    }

    /**
     * Runs the item animation on view. When it ends, action 100 sends the confirm broadcast and
     * action 101 the delivery broadcast, each with orderId.
     */
    protected void playItemAnimation(View view, final int action, final int orderId,int status) {

        Animation itemAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.item_anim);
        itemAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (action == 100) {
                    Intent intent = new Intent();
                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
                    intent.putExtra("OrderId", orderId);
                    sendBroadcast(intent);
                } else if (action == 101) {
                    Intent intent = new Intent();
                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
                    intent.putExtra("OrderId", orderId);
                    sendBroadcast(intent);
                }
                // After any action, a receipt is also printed when the order is still in state 0
                // and the store's order switch is 1.
                if(order.orderState==0&&StorePrefs.getInstance().getOrderSwitch()==1){
                    LabelPrinter.printReceipt(order);
                }
            }
        });


        // The listener is set before startAnimation, so onAnimationEnd fires for this run.
        view.startAnimation(itemAnim);

    }

}
