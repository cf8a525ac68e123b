/*
 * Shows a full-screen popup for entering the quantity and price of one StocktakeItem. All writing
 * back happens in the dismiss listener. OK, Enter or F6 in either field, the close button and the
 * scan button only dismiss the popup, and onDismiss then copies, clamps and stores the stock and
 * price into goods before calling dismissCallback. The close button also sets isUploaded first,
 * and the scan button calls scanCallback after dismissing. The price options open through
 * PriceSelectClickListener, which writes the chosen price into priceEdit.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * As in GoodsSelectPopup2, the window on screen is the inner popupWindow, not this instance.
 */
public class GoodsStockInPopup extends PopupWindow {

    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Compared with the formatted stock on dismiss; a stock whose text equals it is replaced by 1.
     */
    private String scanCode;

    /**
     * Both callbacks are null-checked before use, so either may be null.
     */
    public GoodsStockInPopup(Context context, final StocktakeItem goods, String code, ActionCallback dismissCallback, ActionCallback scanCallback) {
        super(context);

        // scanCode is code, or goods.goodsBarcode when code is empty. It must end non-null,
        // because onDismiss calls equalsIgnoreCase on it.
        scanCode = code;
        if (TextUtils.isEmpty(scanCode)) {
            scanCode = goods.goodsBarcode;
        }

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_stockin, null);

        ConstraintLayout container= contentView.findViewById(IdResources.parent_view_cl);
        // An empty listener makes the container clickable, so background taps are consumed and do
        // nothing; the popup closes only through its buttons or keys.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets isUploaded and dismisses; onDismiss still commits the typed stock and price
                // and calls dismissCallback.
                goods.isUploaded = true;
                popupWindow.dismiss();

            }
        });

        ((TextView) contentView.findViewById(IdResources.goods_name)).setText(goods.goodsName);
        ((TextView) contentView.findViewById(IdResources.spec_goods_number)).setText(goods.specGoodsNumber);
        ((TextView) contentView.findViewById(IdResources.spec_goods_barcode)).setText(goods.barcode);
        TextView specText = contentView.findViewById(IdResources.spec_name);
        LinearLayout specLl = contentView.findViewById(IdResources.spec_name_ll);
        // Without a spec name, the whole spec row is hidden, not just its text.
        if (!TextUtils.isEmpty(goods.specName)) {
            specText.setText(goods.specName);
        }else{
            specLl.setVisibility(View.GONE);
        }
        TextView stockText = contentView.findViewById(IdResources.spec_stock);
        // specStock is shown as given, with no unit conversion or number formatting.
        if (!TextUtils.isEmpty(goods.specStock)) {
            stockText.setText(context.getString(StringResourceIds.kucunm) + goods.specStock);
        }
        ((TextView) contentView.findViewById(IdResources.price_unit_tv)).setText(StorePrefs.getInstance().getCurrencySymbol());
        ((TextView) contentView.findViewById(IdResources.spec_price_tv)).setText(goods.specPrice);
        ((TextView) contentView.findViewById(IdResources.base_unit_name)).setText(goods.baseUnitName);
        final EditText priceEdit = contentView.findViewById(IdResources.goods_price_et);
        priceEdit.setText(goods.goodsPrice);
        // Enter or F6 on key down only dismisses, which triggers the commit in onDismiss. true
        // consumes the key, and other keys pass through to the field.
        priceEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_F6)) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        final EditText actualStockEdit =  contentView.findViewById(IdResources.actual_stock);
        actualStockEdit.setText(goods.actualStock);
        // Same key handling as the price field.
        actualStockEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_F6)) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        RelativeLayout jiabtn = contentView.findViewById(IdResources.jia_bt);
        // Adds 1 to the parsed field (default 0) and writes the result to both goods and the
        // field; empty text becomes 1, and "2.5" becomes 3.5.
        jiabtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double stock = AndroidUtil.parseDouble(actualStockEdit.getText().toString(), 0);

                stock++;

                goods.actualStock = AndroidUtil.formatDouble(stock);
                actualStockEdit.setText(goods.actualStock);
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        });
        RelativeLayout jianbtn = contentView.findViewById(IdResources.jian_bt);
        jianbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double stock = AndroidUtil.parseDouble(actualStockEdit.getText().toString(), 0);

                stock--;

                // Floors at 1, so "1" and empty text both give 1. Only onDismiss can store 0, from
                // a typed zero or negative.
                if (stock < 1)
                    stock = 1;

                goods.actualStock = AndroidUtil.formatDouble(stock);
                actualStockEdit.setText(goods.actualStock);
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        });

        ((TextView) contentView.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
        TextView okBt =  contentView.findViewById(IdResources.ok_bt);

        // Each option's id is the raw price string that the picker copies into priceEdit.
        List<TreeNode> priceList = new ArrayList<>();
        priceList.add(new TreeNode(goods.specPrice, "零售价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.specPrice));
        priceList.add(new TreeNode(goods.specPromotePrice, "现价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.specPromotePrice));
        priceList.add(new TreeNode(goods.costPrice, "参考成本价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.costPrice));
        RelativeLayout selectView = contentView.findViewById(IdResources.price_select);
        // PriceSelectClickListener holds priceEdit so that its callback can fill in the chosen
        // price.
        selectView.setOnClickListener(new PriceSelectClickListener(this, context, priceList, priceEdit));

        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        ((TextView) contentView.findViewById(IdResources.scan_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing triggers onDismiss's commit; scanCallback is then called only when it
                // is non-null.
                popupWindow.dismiss();
                if (scanCallback!=null)
                    scanCallback.onAction();
            }
        });

        // Same full-screen, focusable, keyboard-resizing window setup as GoodsSelectPopup2, with
        // the same reflective mLayoutInScreen flag and transparent background.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // >= 5.0
            try {
                Field field = PopupWindow.class.getDeclaredField("mLayoutInScreen"); //获得这个成员对象
                field.setAccessible(true);//为true时，Field对象反射可取消java的权限检查
                field.set(popupWindow, true);//将true作用于这个Field 即 mLayoutInScreen = true;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        // Every way out ends here, so this is the one place where goods receives the entered stock
        // and price.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                // Empty stock text becomes "1" without any of the checks below.
                goods.actualStock = actualStockEdit.getText().toString();

                if (TextUtils.isEmpty(goods.actualStock))
                    goods.actualStock = "1";
                else{

                    // Negatives become 0 and values above 999999 become 1. A result whose
                    // formatted text equals scanCode also becomes 1: with code "12", entering
                    // 12 saves "1".
                    double aDouble = AndroidUtil.parseDouble(goods.actualStock, 1);

                    if (aDouble < 0 )
                        aDouble = 0;
                    if (aDouble > 999999)
                        aDouble = 1;
                    if (scanCode.equalsIgnoreCase(AndroidUtil.formatDouble(aDouble))) {
                        aDouble = 1;
                    }
                    goods.actualStock = AndroidUtil.formatDouble(aDouble);
                }

                // The price text is copied as typed, even when it is empty.
                goods.goodsPrice = priceEdit.getText().toString();

                // dismissCallback runs last, after goods has been fully updated.
                if (dismissCallback != null) {
                    dismissCallback.onAction();
                }
            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Registered after showing: whenever the stock field gains focus, its whole text is
        // selected, so typing replaces the count.
        actualStockEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    ((EditText)v).selectAll();
                }
            }
        });
    }
}
