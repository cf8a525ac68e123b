/*
 * Shows a full-screen list of past purchase prices for one product and lets the user pick one to
 * return. The constructor creates the empty priceItems list, sends the history request through
 * ErpApi with resultHandler, then shows the popup and its slide-in animation. When the reply
 * arrives, resultHandler turns each row into a TreeNode, appends it to priceItems and hands the
 * list to the adapter. Tapping a row only highlights it; the confirm button looks the highlighted
 * position up in priceItems and sends that node to the OnItemSelectListener at most once.
 * Background taps close the popup through the animated hide without a selection.
 */
package com.obnovia.stocktake.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.PriceHistoryAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import app.broadcast.StorePrefs;
import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;
import app.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 最新采购价格历史记录弹窗
 */
public class HistoryPricePopup extends PopupWindow {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private PriceHistoryAdapter adapter;
    private ConstraintLayout animationLayout; //内部动画区，动画从下面弹出
    /**
     * Set by the first accepted confirm tap and never reset, so later taps return before calling
     * the listener.
     */
    private boolean selectionSent; //确定只回调一次
    /**
     * Filled only by resultHandler; adapter positions are used as indexes into it, so its order
     * must match the rows the adapter shows.
     */
    private List<TreeNode> priceItems;

    // http返回结果 --最新采购价格
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the popup, so
        // this runs there and can update the adapter and show toasts; the reply carries an
        // HttpResult under the "result" key, and a failed result only shows its message.
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            HttpResult result = (HttpResult)bundle.getSerializable("result");
            if(result.isSuccess()) { //服务器处理成功
                JSONObject json = result.getJson();
                try {
                    JSONObject datasJson = json.getJSONObject("datas");
                    // A missing or null list leaves priceItems empty, but the list is still handed
                    // to the adapter.
                    if (!datasJson.isNull("list")) { //采购价格列表
                        JSONArray array = datasJson.getJSONArray("list");
                        for(int i=0;i<array.length();i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Each missing or JSON-null key becomes an empty string, so an
                            // incomplete row does not stop parsing.
                            String orderSn = !obj.isNull("order_sn")?obj.getString("order_sn"):"";
                            String orderTimeText = !obj.isNull("order_time_text")?obj.getString("order_time_text"):"";
                            String supplierName = !obj.isNull("supplier_name")?obj.getString("supplier_name"):"";
                            String unitsNum = !obj.isNull("units_num")?obj.getString("units_num"):"";
                            String goodsPrice = !obj.isNull("goods_price")?obj.getString("goods_price"):"";
                            String totalPrice = !obj.isNull("total_price")?obj.getString("total_price"):"";
                            String goodsUnitName = !obj.isNull("goods_unit_name")?obj.getString("goods_unit_name"):"";

                            // The node id is the bare price and the label adds the store currency
                            // symbol in front, e.g. goods_price "12.5" with symbol "$" gives the
                            // label "$12.5".
                            TreeNode treeNode = new TreeNode(goodsPrice, StorePrefs.getInstance().getCurrencySymbol()+goodsPrice);
                            treeNode.totalPrice = totalPrice; //合计价格
                            treeNode.goodsPrice = goodsPrice; //采购单价
                            treeNode.quantityText = unitsNum; //采购数量(含单位)
                            // A unit name starting with a digit would run into the count, so "x"
                            // separates them: units_num "3" with unit "500g" gives "3x500g", and
                            // with unit "box" gives "3box".
                            if(AndroidUtil.startsWithDigit(goodsUnitName)) { //单位名以数字开头时，用x连接，以示区分
                                treeNode.quantityText = treeNode.quantityText + "x" + goodsUnitName;
                            }else{
                                treeNode.quantityText = treeNode.quantityText + goodsUnitName;
                            }
                            treeNode.supplierName = supplierName; //供应商
                            treeNode.orderTimeText = orderTimeText; //采购时间
                            treeNode.orderSn = orderSn; //订单号
                            priceItems.add(treeNode);
                        }
                    }

                    // Reached only after the whole loop; if any row throws, the exception is
                    // logged and the adapter is not updated, though rows parsed before it stay in
                    // priceItems.
                    adapter.setItems(priceItems);

                }catch(Exception  ecc){
                    LogUtil.warn(ecc.toString());
                }
            }else { //服务器处理结果--出错提示
                Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * 最新采购价格历史记录 弹窗
     * @param goods 当前商品
     * @param itemListener 回调
     */
    public HistoryPricePopup(final Context context, final StocktakeItem goods, final OnItemSelectListener itemListener) {
        super(context);
        this.context = context;

        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_depot_history_price, null);
        ConstraintLayout parentViewCl = contentView.findViewById(IdResources.parent_view_cl);
        parentViewCl.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                HistoryPricePopup.this.hideWithAnimation(); //带动画隐藏
            }
        });

        TextView sureTv = contentView.findViewById(IdResources.sure_tv);
        sureTv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // A negative selected position means no row has been tapped yet, so the user is
                // asked to choose first.
                if(adapter.getSelectedPosition()<0) {
                    Toast.makeText(HistoryPricePopup.this.context, "请选择后再确定", Toast.LENGTH_LONG).show();
                    return;
                }

                // The flag is set before hiding, so a second tap before the window closes cannot
                // send another selection; the listener still runs even when hideWithAnimation
                // returns early inside its interval.
                if(selectionSent) return;
                selectionSent = true;
                HistoryPricePopup.this.hideWithAnimation();
                if(itemListener!=null) itemListener.onSelect(priceItems.get(adapter.getSelectedPosition()));
            }
        });
        RecyclerView recyclerView = contentView.findViewById(IdResources.select_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new PriceHistoryAdapter(context);
        recyclerView.setAdapter(adapter);
        // A row tap only moves the highlight; nothing is returned until the confirm button.
        adapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Reflection sets PopupWindow's private mLayoutInScreen flag on API 21 and up; a missing
        // or inaccessible field only prints a stack trace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //反射设置mLayoutInScreen
            try {
                Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                field.setAccessible(true);
                field.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Created before the request is sent, because resultHandler appends to it when the reply
        // arrives.
        priceItems = new ArrayList<>();

        //请求服务器获取订单商品记录
        ErpApi api = new ErpApi(this.context, resultHandler, 0);
        // Queries the history by the product's goods, spec and unit ids; the answer comes back
        // later through resultHandler.
        api.queryDepotOrderGoodsHistory(goods.goodsId, goods.specId, goods.goodsUnitId);

        // The window is shown before any data arrives, so the list starts empty.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        animationLayout = contentView.findViewById(IdResources.animation_ll);
        Animation showAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animationLayout.startAnimation(showAnimation);
    }

    /**
     * 隐藏弹窗--动画窗体
     */
    public void hideWithAnimation() {
        // A call inside the DeviceUtils interval returns without hiding.
        if(!DeviceUtils.isIntervalElapsed()) return; //快速确定，一次操作有效

        Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissed only when the slide-out ends, so the content finishes animating before
                // the window goes.
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationLayout.startAnimation(hideAnimation);
    }
}
