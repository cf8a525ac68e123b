/*
 * Shows a full-screen stocktake entry popup for one StocktakeItem, with its name, number, barcode,
 * spec, stock and price, and two editable fields for the counted quantity and the price. The
 * constructor builds and shows the window, then starts an ErpApi price query whose reply comes
 * back through handler and is appended to items. items always starts with one cost-price entry,
 * and the price selector opens DepotPricePopup over that same live list. Only the OK button writes
 * both fields into the bean and calls callback, while the plus and minus buttons write the
 * quantity into the bean straight away.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.broadcast.StorePrefs;
import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.LogUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 盘点录入弹窗：展示当前规格商品信息，可修改实盘库存与价格
public class GoodsAddDepotPopup extends PopupWindow {

    /**
     * The window that is actually shown and dismissed; every key, button and delayed task refers
     * to this instance rather than to the outer PopupWindow.
     */
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * The code that opened this popup, or the item's goodsBarcode when none is given. OK uses it
     * to reject a quantity that merely repeats the scanned code.
     */
    private String now_scan_code;

    /**
     * Receives the price query reply on the main thread and adds one TreeNode per entry of the
     * "datas" array. Each entry gets the value as its id and type_name + currency symbol + value
     * as its label, and a null field becomes "". A failed result adds nothing. A parse error ends
     * the loop silently and keeps the entries already added.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            HttpResult result = (HttpResult) b.getSerializable("result");
            if (result.isSuccess()) {
                JSONObject responseObj = result.getJson();
                try {
                    JSONArray datas = responseObj.getJSONArray("datas");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject obj = datas.getJSONObject(i);
                        String type_name = obj.isNull("type_name") ? "" : obj.getString("type_name");
                        String value = obj.isNull("value") ? "" : obj.getString("value");
                        items.add(new TreeNode(value, type_name + StorePrefs.getInstance().getCurrencySymbol() + value));
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Everything is wired and the popup is shown inside this constructor, so creating the object
     * is all a caller does. supplierId is used only for the price query.
     */
    public GoodsAddDepotPopup(final Context context, final StocktakeItem goodsTakeBean, String now_scan_code,
            String supplierId, final ActionCallback callback, final ActionCallback changeCallback) {
        super(context);

        this.now_scan_code = now_scan_code;
        LogUtil.logToXlog("GoodsAddDepotPopup " + goodsTakeBean.goodsName + " now_scan_code=" + now_scan_code,
                android.util.Log.DEBUG);
        if (TextUtils.isEmpty(this.now_scan_code)) {
            this.now_scan_code = goodsTakeBean.goodsBarcode;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_goods_depot, null);

        ConstraintLayout parentViewCl = (ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl);
        // An empty listener makes the root view clickable, so taps on the background are consumed
        // and do nothing.
        parentViewCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View close_bt = contentView.findViewById(IdResources.close_bt);
        close_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing marks the bean isUploaded = true and then dismisses. It does not read
                // either edit field.
                goodsTakeBean.isUploaded = true;
                LogUtil.logToXlog("goodsTakeBean.is_delete = true;", android.util.Log.DEBUG);
                popupWindow.dismiss();
            }
        });

        TextView goods_name_tv = contentView.findViewById(IdResources.goods_name);
        goods_name_tv.setText(goodsTakeBean.goodsName);

        TextView spec_goods_number_tv = contentView.findViewById(IdResources.spec_goods_number);
        spec_goods_number_tv.setText(goodsTakeBean.specGoodsNumber);

        TextView spec_goods_barcode_tv = contentView.findViewById(IdResources.spec_goods_barcode);
        spec_goods_barcode_tv.setText(goodsTakeBean.barcode);

        TextView spec_name_tv = contentView.findViewById(IdResources.spec_name);
        LinearLayout spec_name_ll = contentView.findViewById(IdResources.spec_name_ll);
        if (!TextUtils.isEmpty(goodsTakeBean.specName)) {
            spec_name_tv.setText(goodsTakeBean.specName);
        } else {
            spec_name_ll.setVisibility(View.GONE);
        }
        TextView spec_stock_tv = contentView.findViewById(IdResources.spec_stock);
        // When specStock is empty the stock label keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(goodsTakeBean.specStock)) {
            spec_stock_tv.setText(context.getString(StringResourceIds.kucunm) + goodsTakeBean.specStock);
        }
        TextView unit_name_tv = contentView.findViewById(IdResources.price_unit_tv);
        unit_name_tv.setText(StorePrefs.getInstance().getCurrencySymbol());

        TextView spec_price_tv = contentView.findViewById(IdResources.spec_price_tv);
        spec_price_tv.setText(goodsTakeBean.specPrice);

        TextView base_unit_name_tv = contentView.findViewById(IdResources.base_unit_name);
        base_unit_name_tv.setText(goodsTakeBean.baseUnitName);

        final EditText goods_price_et = contentView.findViewById(IdResources.goods_price_et);

        // The price is prefilled with lastPurchasePrice, falling back to costPrice when that is
        // empty.
        goods_price_et.setText(
                !TextUtils.isEmpty(goodsTakeBean.lastPurchasePrice) ? goodsTakeBean.lastPurchasePrice
                        : goodsTakeBean.costPrice);
        goods_price_et.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is swallowed so it triggers nothing. F6 dismisses without saving, because
                // the dismiss listener is empty.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // 实盘库存：输入 + 加减
        final EditText actual_stock_et = contentView.findViewById(IdResources.actual_stock);
        actual_stock_et.setText(goodsTakeBean.actualStock);
        actual_stock_et.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Adds one to the counted quantity.
        RelativeLayout actual_stock_jia_bt = contentView.findViewById(IdResources.jia_bt);
        actual_stock_jia_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This steps from the text in the field. The result goes straight into the
                // bean, so it is kept even if the popup closes without OK.
                // Example: "2" becomes 3, and empty becomes 1.
                double num = AndroidUtil.parseDouble(actual_stock_et.getText().toString(), 0);
                num += 1;
                goodsTakeBean.actualStock = AndroidUtil.formatDouble(num);
                actual_stock_et.setText(goodsTakeBean.actualStock);
                actual_stock_et.setSelection(actual_stock_et.length());
            }
        });
        RelativeLayout actual_stock_jian_bt = contentView.findViewById(IdResources.jian_bt);
        actual_stock_jian_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts one but never goes below 1, and unparseable text counts as 0. Example:
                // "3.5" gives 2.5, "1" gives 0 and is clamped to 1, and empty gives -1 and is
                // clamped to 1.
                double num = AndroidUtil.parseDouble(actual_stock_et.getText().toString(), 0);
                num -= 1;
                if (num < 1) {
                    num = 1;
                }
                goodsTakeBean.actualStock = AndroidUtil.formatDouble(num);
                actual_stock_et.setText(goodsTakeBean.actualStock);
                actual_stock_et.setSelection(actual_stock_et.length());
            }
        });

        TextView unit_name_hou_tv = contentView.findViewById(IdResources.price_unit_hou_tv);
        // The currency unit shown after the price field, next to the symbol shown before it.
        unit_name_hou_tv.setText(StorePrefs.getInstance().getCurrencyUnit());

        TextView ok_bt = contentView.findViewById(IdResources.ok_bt);
        ok_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normalises the typed quantity before storing it. Empty becomes "1", unparseable
                // text uses the fallback 1, and negatives become 0. Values above 999999, or equal
                // to now_scan_code, become 1. Example: "-2" gives 0, "1000000" gives 1, and "5"
                // with scan code "5" gives 1. Unlike the minus button, this path allows 0.
                goodsTakeBean.actualStock = actual_stock_et.getText().toString();
                if (TextUtils.isEmpty(goodsTakeBean.actualStock)) {
                    goodsTakeBean.actualStock = "1";
                } else {
                    double num = AndroidUtil.parseDouble(goodsTakeBean.actualStock, 1);
                    if (num < 0) {
                        num = 0;
                    }
                    if (num > 999999 || GoodsAddDepotPopup.this.now_scan_code.equalsIgnoreCase(AndroidUtil.formatDouble(num))) {
                        num = 1;
                    }
                    goodsTakeBean.actualStock = AndroidUtil.formatDouble(num);
                }
                // The price is stored exactly as typed, with no parsing or range check.
                goodsTakeBean.goodsPrice = goods_price_et.getText().toString();
                LogUtil.warn(goodsTakeBean.goodsName + "actual_stock = " + goodsTakeBean.actualStock + "goods_price = " + goodsTakeBean.goodsPrice);
                // callback runs after both bean fields are written and before the window closes,
                // so it sees the final values.
                if (callback != null) {
                    callback.onAction();
                }
                popupWindow.dismiss();
            }
        });

        // items must exist before the price query at the end of the constructor, because handler
        // appends to it when the reply arrives.
        items = new ArrayList<TreeNode>();
        items.add(
                new TreeNode(goodsTakeBean.costPrice, "参考采购价  " + StorePrefs.getInstance().getCurrencySymbol() + goodsTakeBean.costPrice));
        RelativeLayout price_select_rl = contentView.findViewById(IdResources.price_select);
        // The listener keeps the bean and the price field so that the nested price popups can
        // write the chosen value back.
        price_select_rl.setOnClickListener(new PriceSelectClickListener(this, context, goodsTakeBean, goods_price_et));

        // Creating the window as focusable lets the EditTexts take keyboard input. The soft input
        // modes resize the content when the keyboard opens.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 21 and up, sets PopupWindow's private mLayoutInScreen field to true by
        // reflection. If the field is missing or not accessible, the exception is only printed and
        // the popup is still shown.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                java.lang.reflect.Field f = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                f.setAccessible(true);
                f.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background drawable, which PopupWindow uses for outside-touch handling.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        // Dismissing saves nothing, so only OK, plus and minus change the bean's quantity.
        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // Selecting all the text means the first digit typed replaces the prefilled quantity.
        actual_stock_et.setSelection(actual_stock_et.length());
        actual_stock_et.selectAll();
        actual_stock_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText) v;
                    et.selectAll();
                }
            }
        });

        actual_stock_et.requestFocus();
        // Focus and selection are requested again after 100 ms and after 300 ms. The later attempt
        // runs only while the window is still showing.
        actual_stock_et.postDelayed(new Runnable() {
            public void run() {
                if (actual_stock_et != null) {
                    actual_stock_et.selectAll();
                    actual_stock_et.requestFocus();
                }
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    actual_stock_et.requestFocus();
                    actual_stock_et.selectAll();
                }
            }
        }, 300);
        // After 1.5 s, if the window is still showing, a SelectPopup with a null list is shown and
        // closed at once, and then the quantity field asks for focus again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    SelectPopup popup = new SelectPopup(context, "", null, -1, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode item) {
                        }
                    });
                    popup.showPopup();
                    popup.closePopup();
                    if (actual_stock_et != null) {
                        actual_stock_et.requestFocus();
                    }
                }
            }
        }, 1500);
        // The price query is sent last. Its reply reaches handler, whose entries appear the next
        // time the price selector is opened.
        ErpApi api = new ErpApi(context, handler, 0);
        api.querySelectPrice(goodsTakeBean.goodsId, goodsTakeBean.specId, goodsTakeBean.goodsUnitId, supplierId);
    }

    /**
     * Opens DepotPricePopup over the outer items list each time it is clicked, so prices that
     * arrived later are included.
     */
    private class PriceSelectClickListener implements View.OnClickListener {
        final GoodsAddDepotPopup d;
        final Context context;
        final StocktakeItem goodsTakeBean;
        final EditText goods_price_et;

        PriceSelectClickListener(GoodsAddDepotPopup d, Context context, StocktakeItem goodsTakeBean, EditText goods_price_et) {
            this.d = d;
            this.context = context;
            this.goodsTakeBean = goodsTakeBean;
            this.goods_price_et = goods_price_et;
        }

        @Override
        public void onClick(View v) {
            DepotPricePopup popup = new DepotPricePopup(context, "", d.items, -1, new PriceItemSelectListener(this));
            popup.show();
        }
    }

    /**
     * Handles a choice from DepotPricePopup. The id "-100" opens HistoryPricePopup, and any other
     * id is taken as the price and put into the field with the cursor at the end.
     */
    private class PriceItemSelectListener implements OnItemSelectListener {
        final PriceSelectClickListener f;

        PriceItemSelectListener(PriceSelectClickListener f) {
            this.f = f;
        }

        @Override
        public void onSelect(TreeNode item) {
            if (item.getId().equalsIgnoreCase("-100")) {
                PriceSelectClickListener c = f;
                // A price applied in the history popup comes back through PriceItemApplyListener.
                HistoryPricePopup popup = new HistoryPricePopup(c.context, c.goodsTakeBean,
                        new PriceItemApplyListener(this));
            } else {
                f.goods_price_et.setText(item.getId());
                f.goods_price_et.setSelection(f.goods_price_et.length());
            }
        }
    }

    /**
     * Writes the id of the history entry into the price field and moves the cursor to the end.
     */
    private class PriceItemApplyListener implements OnItemSelectListener {
        final PriceItemSelectListener p;

        PriceItemApplyListener(PriceItemSelectListener p) {
            this.p = p;
        }

        @Override
        public void onSelect(TreeNode item) {
            p.f.goods_price_et.setText(item.getId());
            p.f.goods_price_et.setSelection(p.f.goods_price_et.length());
        }
    }

    /**
     * Price choices for DepotPricePopup: the cost-price entry first, then any entries added by
     * handler.
     */
    List<TreeNode> items;
}
