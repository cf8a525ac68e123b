/*
 * Edits the counted quantity, unit and price of one stocktake item in a full-screen popup. The
 * constructor fills the views from the StocktakeItem and wires the buttons. It then sends a price
 * query whose response appends extra choices to priceOptions, and shows and animates an inner
 * PopupWindow. The confirm button, Enter/F6 in the quantity field and the scan button all run
 * commit, which writes the quantity and price back into the item and calls confirmCallback before
 * the window closes. Unit selection and the plus/minus buttons write into the item immediately. A
 * non-null cancelCallback disables closing by background tap and reveals the scan and close
 * buttons.
 */
package com.obnovia.stocktake.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import app.net.ErpApi;
import app.model2.Language;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品实盘数量、单位与价格编辑弹窗
 */

public class GoodsSelectPopup extends PopupWindow {

    private PopupWindow popupWindow;
    private Context context;
    private View contentView;
    private StocktakeItem goodsInfo;
    private TextView stockText;
    /**
     * Second stock label; every update in this class writes the same text into both labels.
     */
    private TextView stockTextBase;
    /**
     * Quantity field; commit parses its text rather than trusting goodsInfo.actualStock.
     */
    private EditText actualStockEt;
    private LinearLayout animationLayout;

    private EditText priceEt;
    private TextView unitNameText;
    /**
     * Choices for the price picker. The reference cost price is added first in the constructor,
     * then the price-query response appends one entry per returned item. Each node's id is the
     * bare price text; its label adds a type name and the currency symbol.
     */
    private List<TreeNode> priceOptions;
    private ActionCallback confirmCallback;
    /**
     * Passed unchanged as the last argument of querySelectPrice.
     */
    private String requestTag;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the popup, so
     * handleMessage runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Expects the HttpResult under the "result" key of the message data; a failed result
            // adds nothing.
            HttpResult result = (HttpResult) bundle.getSerializable("result");
            if (result.isSuccess()) {
                JSONObject json = result.getJson();
                // Any JSON error ends the loop silently, keeping the entries already appended.
                try {
                    JSONArray array = json.getJSONArray("datas");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject js = array.getJSONObject(i);
                        // Null fields become empty strings. An entry with type_name "A" and value
                        // "12.5" becomes a node with id "12.5" and a label of "A", the currency
                        // symbol and "12.5".
                        String type = js.isNull("type_name") ? "" : js.getString("type_name");
                        String value = js.isNull("value") ? "" : js.getString("value");
                        priceOptions.add(new TreeNode(value, type + StorePrefs.getInstance().getCurrencySymbol() + value));
                    }
                } catch (Exception e) {
                }
            }

        }
    };


    public GoodsSelectPopup(String tag, Context context, StocktakeItem goodsInfo, ActionCallback confirmCallback, ActionCallback cancelCallback) {
        super(context);
        this.context = context;
        this.goodsInfo = goodsInfo;
        this.confirmCallback = confirmCallback;
        this.requestTag = tag;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_select_add_depot, null);

        ConstraintLayout cl = contentView.findViewById(IdResources.parent_view_cl);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a cancelCallback the background tap is ignored, so the popup closes only
                // through its buttons or keys.
                if (cancelCallback == null) dismissWithAnimation();
            }
        });
        // A cancelCallback turns on two extra buttons: scan_bt saves like confirm and then hands
        // control to the caller, while close_bt leaves without saving.
        if (cancelCallback != null) {
            contentView.findViewById(IdResources.scan_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.scan_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes the item and fires confirmCallback before the window closes,
                    // and cancelCallback runs last.
                    commit();
                    popupWindow.dismiss();
                    cancelCallback.onAction();
                }
            });

            contentView.findViewById(IdResources.close_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the item as uploaded without running commit, so the typed quantity and
                    // price are not written back and confirmCallback is not called.
                    goodsInfo.isUploaded = true;
                    popupWindow.dismiss();
                }
            });
        }

        priceEt = contentView.findViewById(IdResources.goods_price_et);

        // The price field starts from the last purchase price when one exists, otherwise from the
        // cost price.
        if (!TextUtils.isEmpty(goodsInfo.lastPurchasePrice))
            priceEt.setText(goodsInfo.lastPurchasePrice);
        else priceEt.setText(goodsInfo.costPrice);
        priceOptions = new ArrayList<>();
        // This stays the first option after the query response, since handleMessage only appends.
        priceOptions.add(new TreeNode(goodsInfo.costPrice, "参考采购价" + StorePrefs.getInstance().getCurrencySymbol() + goodsInfo.costPrice));

        RelativeLayout price_select = contentView.findViewById(IdResources.price_select);
        price_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same priceOptions list is handed over on every click, so a click after the
                // response arrives passes the server entries too.
                new DepotPricePopup(context, "", priceOptions, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode item) {
                        // An option with id "-100" opens HistoryPricePopup, and the price comes
                        // from the history pick; any other option's id is written directly as the
                        // price text.
                        if (item.getId().equalsIgnoreCase("-100")) {
                            new HistoryPricePopup(context, goodsInfo, new OnItemSelectListener() {
                                @Override
                                public void onSelect(TreeNode item) {
                                    priceEt.setText(item.getId());
                                    // The cursor moves to the end so further typing appends to the
                                    // chosen price.
                                    priceEt.setSelection(priceEt.length());
                                }
                            });
                        } else {
                            priceEt.setText(item.getId());
                            priceEt.setSelection(priceEt.length());
                        }
                    }
                }).show();
            }
        });

        ImageView goods_imge = contentView.findViewById(IdResources.goods_image);
        if (!TextUtils.isEmpty(goodsInfo.mainImg))
            GlideApp.with(context).load(goodsInfo.mainImg).into(goods_imge);
        else goods_imge.setImageResource(R.drawable.commom_goods);

        TextView goods_name_tv = contentView.findViewById(IdResources.goods_name);
        goods_name_tv.setText(goodsInfo.goodsName);

        TextView goods_number_tv = contentView.findViewById(IdResources.spec_goods_number);
        if (!TextUtils.isEmpty(goodsInfo.specGoodsNumber))
            goods_number_tv.setText("货号：" + goodsInfo.specGoodsNumber);
        else goods_number_tv.setText("");

        TextView goods_barcode_tv = contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(goodsInfo.barcode))
            goods_barcode_tv.setText("条形码：" + goodsInfo.barcode);
        else goods_barcode_tv.setText("");

        TextView goods_spec_tv = contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(goodsInfo.specName))
            goods_spec_tv.setText("规格：" + goodsInfo.specName);
        else goods_spec_tv.setText("");


        stockText = contentView.findViewById(IdResources.spec_stock);
        // Both stock labels first show the raw stock, and an empty specStock leaves them untouched
        // here.
        if (!TextUtils.isEmpty(goodsInfo.specStock))
            stockText.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDecimalString(goodsInfo.specStock) + ")");

        stockTextBase = contentView.findViewById(IdResources.spec_stock1);
        if (!TextUtils.isEmpty(goodsInfo.specStock))
            stockTextBase.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDecimalString(goodsInfo.specStock) + ")");

        unitNameText = contentView.findViewById(IdResources.base_unit_name);

        if (!TextUtils.isEmpty(goodsInfo.goodsUnitName)) {
            unitNameText.setText(goodsInfo.goodsUnitName);

            // For multi-unit goods both labels are recomputed in the item's current unit by
            // dividing by that unit's rate; e.g. a stock of 24 with rate 12 shows 2. An empty
            // specStock counts as 0 here, so the labels then show 0. There is no break, so if
            // several units share the id the last match wins.
            if (goodsInfo.isMoreUnit.equalsIgnoreCase("1")) {
                for (int j = 0; j < goodsInfo.getUnitList().size(); j++) {
                    if (goodsInfo.goodsUnitId.equalsIgnoreCase(goodsInfo.getUnitList().get(j).id)) {//找到商品单位
                        double stockm = 0;
                        if (!TextUtils.isEmpty(goodsInfo.specStock))
                            stockm = Double.parseDouble(goodsInfo.specStock);
                        stockm = stockm / goodsInfo.getUnitList().get(j).translated;
                        stockText.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stockm) + ")");
                        stockTextBase.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stockm) + ")");
                    }
                }
            }

        } else {
            // Without a current unit name the base unit name is shown, and no stock conversion
            // happens.
            unitNameText.setText(goodsInfo.baseUnitName);
        }
        actualStockEt = contentView.findViewById(IdResources.actual_stock);
        actualStockEt.setText(goodsInfo.actualStock);
        actualStockEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // && binds tighter than ||, so this matches a key-down of Enter or of F6. Both
                // save, close and consume the event; other keys return false and are handled
                // normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    commit();
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        RelativeLayout jia_bt = contentView.findViewById(IdResources.jia_bt);
        jia_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step starts from the field's text, so a typed value of 7 becomes 8.
                double actualStock = AndroidUtil.parseDouble(actualStockEt.getText().toString(), 0);
                actualStock = actualStock + 1;
                // The new value is written to goodsInfo at once, not only on commit, so it stays
                // even if the popup is later closed with close_bt.
                goodsInfo.actualStock = AndroidUtil.formatDouble(actualStock);
                actualStockEt.setText(goodsInfo.actualStock);
                actualStockEt.setSelection(actualStockEt.length());
            }
        });

        RelativeLayout jian_bt = contentView.findViewById(IdResources.jian_bt);
        jian_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // e.g. 1.5 goes to 0.5 and is raised to 1. The floor applies only to this button;
                // commit keeps a typed 0.
                double actualStock = AndroidUtil.parseDouble(actualStockEt.getText().toString(), 0);
                actualStock = actualStock - 1;
                if (actualStock < 1) {//数量固定为至少是1
                    actualStock = 1;
                }
                goodsInfo.actualStock = AndroidUtil.formatDouble(actualStock);
                actualStockEt.setText(goodsInfo.actualStock);
                actualStockEt.setSelection(actualStockEt.length());
            }
        });
        TextView unitTv = contentView.findViewById(IdResources.price_unit_hou_tv);
        unitTv.setText(StorePrefs.getInstance().getCurrencyUnit());
        TextView ok_bt = contentView.findViewById(IdResources.ok_bt);

        // Builds one option per unit. Index 0 is labelled the main unit and the rest secondary
        // units, and each label shows the name and its rate in base units. Cost price comes from
        // costPrice for index 0 and from goodsCost1 to goodsCost3 for indexes 1 to 3; later units
        // get none here.
        if (goodsInfo.isMoreUnit.equalsIgnoreCase("1")) {
            List<TreeNode> unitOptions = new ArrayList<>();
            for (int j = 0; j < goodsInfo.getUnitList().size(); j++) {
                Language goodsUnit = goodsInfo.getUnitList().get(j);
                String label;
                if (j > 0) label = "副单位";
                else label = "主单位";
                label += "  " + goodsUnit.name + " (=" + goodsUnit.translated + "" + goodsInfo.baseUnitName + ")";
                TreeNode node = new TreeNode(goodsUnit.id, label);
                node.unitName = goodsUnit.name;
                node.unitRate = goodsUnit.translated;
                if (j == 0) node.costPrice = goodsInfo.costPrice;
                else if (j == 1) node.costPrice = goodsInfo.goodsCost1;
                else if (j == 2) node.costPrice = goodsInfo.goodsCost2;
                else if (j == 3) node.costPrice = goodsInfo.goodsCost3;
                unitOptions.add(node);
            }
            RelativeLayout danwei_select = contentView.findViewById(IdResources.danwei_select);
            danwei_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preselects the item's current unit, falling back to the first option when no
                    // id matches.
                    int currentSelected = 0;//当前选中
                    for (int j = 0; j < unitOptions.size(); j++) {
                        if (unitOptions.get(j).getId().equalsIgnoreCase(goodsInfo.goodsUnitId)) {
                            currentSelected = j;
                            break;
                        }
                    }
                    new DepotPricePopup(context, "", unitOptions, currentSelected, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode item) {
                            unitNameText.setText(item.unitName);
                            goodsInfo.goodsUnitId = item.getId();
                            goodsInfo.goodsUnitName = item.unitName;
                            // This goodsPrice holds only until commit, which replaces it with the
                            // price field's text; a unit choice does not change the price field.
                            goodsInfo.goodsPrice = item.costPrice;
                            double stockm = 0;
                            if (!TextUtils.isEmpty(goodsInfo.specStock)) stockm = Double.parseDouble(goodsInfo.specStock);
                            // The stock labels are divided again by the chosen unit's rate, by the
                            // same rule as the conversion during construction.
                            stockm = stockm / item.unitRate;
                            stockText.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stockm) + ")");
                            stockTextBase.setText("(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stockm) + ")");
                        }
                    }).show();
                }
            });
        } else {
            // Single-unit goods get no click handler on the unit row, and the selector icon is
            // hidden.
            contentView.findViewById(IdResources.danwei_select_iv).setVisibility(View.GONE);
        }

        ok_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
                popupWindow.dismiss();
            }
        });


        // Sent after priceOptions exists, since the response handler appends to it. The query uses
        // the unit current at construction and is not repeated when the unit changes.
        ErpApi api = new ErpApi(context, resultHandler, 0);
        api.querySelectPrice(goodsInfo.goodsId, goodsInfo.specId, goodsInfo.goodsUnitId, requestTag);

        popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // If the field lookup or write fails, the exception is printed and the window is still
        // shown.
        if (Build.VERSION.SDK_INT >= 21) {
            Field mLayoutInScreenFiled;
            try {
                mLayoutInScreenFiled = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreenFiled.setAccessible(true);
                mLayoutInScreenFiled.set(popupWindow, true);
                // 通过反射修改mLayoutInScreen的值为true，使其窗口全屏且状态栏对pop可见
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // Runs 300 ms after showAtLocation on the constructing thread; it gives the quantity field
        // focus and puts the cursor at the end of its text.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actualStockEt.setFocusable(true);
                actualStockEt.setFocusableInTouchMode(true);
                actualStockEt.requestFocus();
                actualStockEt.setSelection(actualStockEt.length());
            }
        }, 300);
        animationLayout = contentView.findViewById(IdResources.animation_ll);
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        animationLayout.startAnimation(shake);
    }

    /**
     * 提交结果
     */
    private void commit() {
        // Empty text becomes "1", negatives become 0, and other numbers are reformatted.
        // Non-numeric text also becomes "1". The price is
        // stored exactly as typed, including empty.
        goodsInfo.actualStock = actualStockEt.getText().toString();
        if (TextUtils.isEmpty(goodsInfo.actualStock)) {
            goodsInfo.actualStock = "1";
        } else {
            try {
                double stock = Double.parseDouble(goodsInfo.actualStock);
                if (stock<0)stock=0;
                goodsInfo.actualStock = AndroidUtil.formatDouble(stock);
            } catch (NumberFormatException e) {
                goodsInfo.actualStock = "1";
            }
        }
        goodsInfo.goodsPrice=priceEt.getText().toString();
        // confirmCallback runs only after both fields are written, so it sees the saved values. It
        // fires on each save path: confirm, Enter/F6 and scan.
        if (confirmCallback != null) {
            confirmCallback.onAction();
        }
    }


    public void dismissWithAnimation() {
        // When DeviceUtils.isIntervalElapsed() returns false the tap is ignored and the popup
        // stays open.
        if (!DeviceUtils.isIntervalElapsed()) return;
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closes only after the hide animation finishes; nothing is committed on this
                // path.
                popupWindow.dismiss();
            }
        });
        animationLayout.startAnimation(shake);
    }
}
