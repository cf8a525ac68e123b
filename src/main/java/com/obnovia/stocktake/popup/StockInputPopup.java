/*
 * Shows a full-screen popup where the user enters a counted quantity for one stocktake item and
 * adds it to the item's running totals. The constructor resolves the scan code (falling back to
 * the item's barcode), fills in the item details and, for items with several units, splits the
 * book stock across up to four units and picks the unit whose number or barcode matches the scan
 * code. entryQuantity and the actualStock field are shared by the plus and minus buttons and the
 * dismiss listener. Every exit path ends in dismiss, and only the dismiss listener writes the
 * quantity into the item and calls okCallback. Delayed tasks after showing keep focus and
 * selection in the input field.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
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

import app.util.AndroidUtil;
import app.util.LogUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import java.lang.reflect.Field;

public class StockInputPopup extends PopupWindow {
    /**
     * The code the popup was opened for; it selects which unit's labels and totals are used, both
     * when displaying and when committing on dismiss.
     */
    private String scanCode;
    /**
     * The window that is actually shown; all show and dismiss calls go to this inner window, not
     * to this object.
     */
    private PopupWindow popupWindow;
    private TextView lastNumText;
    private TextView quantityLabel;
    private EditText actualStock;
    /**
     * Starts at 1, so the field opens showing one unit; the dismiss listener overwrites it from
     * the field text.
     */
    private float entryQuantity = 1;
    private View contentView;

    /**
     * Empty or null text counts as 0; text that is not a number throws NumberFormatException,
     * which no caller here catches.
     */
    private static double parseStock(String value) {
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    public StockInputPopup(final Context context, final StocktakeItem stocktakeItem, String code, final ActionCallback okCallback, final ActionCallback scanCallback) {
        super(context);
        this.scanCode = code;

        LogUtil.logToXlog("now_scan_code " + scanCode, Log.DEBUG);
        // With no scan code given, the goods barcode is used, which selects the base-unit branch
        // whenever that barcode is set.
        if (TextUtils.isEmpty(scanCode)) {
            scanCode = stocktakeItem.goodsBarcode;
            LogUtil.logToXlog("now_scan_code " + scanCode, Log.DEBUG);
        }

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_stock, null);
        final RelativeLayout parentViewCl = contentView.findViewById(IdResources.parent_view_cl);
        // An empty listener still makes the root clickable, so taps on the dimmed area are
        // consumed here instead of reaching anything else.
        parentViewCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is flagged before dismissing; the dismiss listener still runs
                // afterwards and adds whatever quantity is in the field.
                stocktakeItem.isUploaded = true;
                popupWindow.dismiss();
            }
        });
        TextView goodsNameTv = contentView.findViewById(IdResources.goods_name);
        goodsNameTv.setText(stocktakeItem.goodsName);

        TextView spec_goods_number = contentView.findViewById(IdResources.spec_goods_number);
        TextView spec_goods_barcode = contentView.findViewById(IdResources.spec_goods_barcode);
        final TextView spec_name = contentView.findViewById(IdResources.spec_name);
        LinearLayout spec_name_ll = contentView.findViewById(IdResources.spec_name_ll);
        if (!TextUtils.isEmpty(stocktakeItem.specName)) {
            spec_name.setText(stocktakeItem.specName);
        } else {
            spec_name_ll.setVisibility(View.GONE);
        }
        TextView spec_stock = contentView.findViewById(IdResources.spec_stock);
        TextView base_unit_name = contentView.findViewById(IdResources.base_unit_name);
        lastNumText = contentView.findViewById(IdResources.last_num);
        quantityLabel = contentView.findViewById(IdResources.sj111);

        // goodsUnitTranslatedN is used below as the number of base units in unit N. The stock is
        // divided from the largest unit down, and each remainder passes to the next smaller unit.
        // For specStock 27 with unit 3 = 24 and unit 2 = 6, this gives 1 of unit 3, 0 of unit 2
        // and 3 base units.
        if (stocktakeItem.isMoreUnit.equalsIgnoreCase("1")) {
            // 按从大到小的单位拆分库存数量
            double specStockDouble = Double.parseDouble(stocktakeItem.specStock);
            String specStockStr3 = "0";
            if (stocktakeItem.goodsUnitTranslated3 > 0) {
                // The (int) cast and % both truncate toward zero, so a negative stock gives parts
                // that are each zero or negative and carry their own sign.
                int count3 = (int) (specStockDouble / stocktakeItem.goodsUnitTranslated3);
                specStockDouble %= stocktakeItem.goodsUnitTranslated3;
                specStockStr3 = AndroidUtil.formatDouble(count3);
            }

            String specStockStr2 = "0";
            if (stocktakeItem.goodsUnitTranslated2 > 0) {
                int count2 = (int) (specStockDouble / stocktakeItem.goodsUnitTranslated2);
                specStockDouble %= stocktakeItem.goodsUnitTranslated2;
                specStockStr2 = AndroidUtil.formatDouble(count2);
            }

            String specStockStr1 = "0";
            if (stocktakeItem.goodsUnitTranslated1 > 0) {
                int count1 = (int) (specStockDouble / stocktakeItem.goodsUnitTranslated1);
                specStockDouble %= stocktakeItem.goodsUnitTranslated1;
                specStockStr1 = AndroidUtil.formatDouble(count1);
            }

            // Whatever is left after the unit splits is shown in the base unit.
            String specStockStr0 = AndroidUtil.formatDouble(specStockDouble);
            String specStockUnitStr;
            // A part is left out when its formatted text is "0"; larger units are prefixed in
            // front, so the text reads from the largest unit down, for example "1<unit3>3<base
            // unit>" for the split above.
            if (!specStockStr0.equalsIgnoreCase("0")) {
                specStockUnitStr = specStockStr0 + stocktakeItem.goodsUnitName;
                // substring(1) drops the first character, which is the sign of the part just
                // prefixed.
                if (specStockUnitStr.contains("-")) {
                    specStockUnitStr = specStockUnitStr.substring(1);
                }
            } else {
                specStockUnitStr = "";
            }

            if (!specStockStr1.equalsIgnoreCase("0")) {
                specStockUnitStr = specStockStr1 + stocktakeItem.goodsUnitName1 + specStockUnitStr;
                if (specStockUnitStr.contains("-")) {
                    specStockUnitStr = specStockUnitStr.substring(1);
                }
            }
            if (!specStockStr2.equalsIgnoreCase("0")) {
                specStockUnitStr = specStockStr2 + stocktakeItem.goodsUnitName2 + specStockUnitStr;
                if (specStockUnitStr.contains("-")) {
                    specStockUnitStr = specStockUnitStr.substring(1);
                }
            }
            if (!specStockStr3.equalsIgnoreCase("0")) {
                specStockUnitStr = specStockStr3 + stocktakeItem.goodsUnitName3 + specStockUnitStr;
                if (specStockUnitStr.contains("-")) {
                    specStockUnitStr = specStockUnitStr.substring(1);
                }
            }

            // An empty result means every part was zero. One minus sign is put back whenever the
            // stock itself is negative.
            if (!TextUtils.isEmpty(specStockUnitStr)) {
                if (Double.parseDouble(stocktakeItem.specStock) < 0)
                    specStockUnitStr = "-" + specStockUnitStr;
                spec_stock.setText(specStockUnitStr);
            } else {
                // When every part is zero, a plain zero in the base unit is shown.
                spec_stock.setText("0" + stocktakeItem.goodsUnitName);
            }
            // The unit names are already in the stock text, so the separate unit label is cleared.
            base_unit_name.setText("");

            // The first unit whose number or barcode matches the scan code, ignoring case, wins;
            // the dismiss listener repeats this same chain, so the two must stay in the same
            // order. With no match, the labels keep the layout's own text.
            if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode)) {
                if (!TextUtils.isEmpty(stocktakeItem.goodsNumber)) {
                    spec_goods_number.setText(stocktakeItem.goodsNumber + "(" + stocktakeItem.baseUnitName + ")");
                }
                if (!TextUtils.isEmpty(stocktakeItem.goodsBarcode)) {
                    spec_goods_barcode.setText(stocktakeItem.goodsBarcode + "(" + stocktakeItem.baseUnitName + ")");
                }

                if (!TextUtils.isEmpty(stocktakeItem.actualStock0)) {
                    lastNumText.setText("累计数量(" + stocktakeItem.baseUnitName + ")：" + AndroidUtil.formatDecimalString(stocktakeItem.actualStock0));
                }
                quantityLabel.setText("本次数量(" + stocktakeItem.baseUnitName + ")：");
            } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber1) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode1)) {
                if (!TextUtils.isEmpty(stocktakeItem.goodsNumber1)) {
                    spec_goods_number.setText(stocktakeItem.goodsNumber1 + "(" + stocktakeItem.goodsUnitName1 + ")");
                }
                if (!TextUtils.isEmpty(stocktakeItem.goodsBarcode1)) {
                    spec_goods_barcode.setText(stocktakeItem.goodsBarcode1 + "(" + stocktakeItem.goodsUnitName1 + ")");
                }

                if (!TextUtils.isEmpty(stocktakeItem.actualStock1)) {
                    lastNumText.setText("累计数量(" + stocktakeItem.goodsUnitName1 + ")：" + AndroidUtil.formatDecimalString(stocktakeItem.actualStock1));
                }
                quantityLabel.setText("本次数量(" + stocktakeItem.goodsUnitName1 + ")：");
            } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber2) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode2)) {
                if (!TextUtils.isEmpty(stocktakeItem.goodsNumber2)) {
                    spec_goods_number.setText(stocktakeItem.goodsNumber2 + "(" + stocktakeItem.goodsUnitName2 + ")");
                }
                if (!TextUtils.isEmpty(stocktakeItem.goodsBarcode2)) {
                    spec_goods_barcode.setText(stocktakeItem.goodsBarcode2 + "(" + stocktakeItem.goodsUnitName2 + ")");
                }

                if (!TextUtils.isEmpty(stocktakeItem.actualStock2)) {
                    lastNumText.setText("累计数量(" + stocktakeItem.goodsUnitName2 + ")：" + AndroidUtil.formatDecimalString(stocktakeItem.actualStock2));
                }
                quantityLabel.setText("本次数量(" + stocktakeItem.goodsUnitName2 + ")：");
            }

            else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber3) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode3)) {
                if (!TextUtils.isEmpty(stocktakeItem.goodsNumber3)) {
                    spec_goods_number.setText(stocktakeItem.goodsNumber3 + "(" + stocktakeItem.goodsUnitName3 + ")");
                }
                if (!TextUtils.isEmpty(stocktakeItem.goodsBarcode3)) {
                    spec_goods_barcode.setText(stocktakeItem.goodsBarcode3 + "(" + stocktakeItem.goodsUnitName3 + ")");
                }

                if (!TextUtils.isEmpty(stocktakeItem.actualStock3)) {
                    lastNumText.setText("累计数量(" + stocktakeItem.goodsUnitName3 + ")：" + AndroidUtil.formatDecimalString(stocktakeItem.actualStock3));
                }
                quantityLabel.setText("本次数量(" + stocktakeItem.goodsUnitName3 + ")：");
            }

        } else {
            // Single-unit items show the raw item fields with no unit split.
            spec_goods_number.setText(stocktakeItem.specGoodsNumber);
            spec_goods_barcode.setText(stocktakeItem.barcode);
            spec_stock.setText(stocktakeItem.specStock);
            base_unit_name.setText(stocktakeItem.baseUnitName);

            if (!TextUtils.isEmpty(stocktakeItem.actualStock)) {
                lastNumText.setText("累计数量：" + AndroidUtil.formatDecimalString(stocktakeItem.actualStock));
            }
        }

        actualStock = contentView.findViewById(IdResources.actual_stock);
        // The text mirrors entryQuantity. entryQuantity changes only on the buttons and on dismiss.
        actualStock.setText(AndroidUtil.formatDouble(entryQuantity));

        RelativeLayout jiaBt = contentView.findViewById(IdResources.jia_bt);
        jiaBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from entryQuantity, not from the typed text. There is no bound in either
                // direction.
                entryQuantity++;
                // For example, typing 5 and then pressing plus shows 2 when entryQuantity is still
                // 1.
                actualStock.setText(AndroidUtil.formatDouble(entryQuantity));
                // Moves the cursor to the end so further typing appends instead of landing
                // mid-number.
                actualStock.setSelection(actualStock.length());
            }
        });

        RelativeLayout jianBt = contentView.findViewById(IdResources.jian_bt);
        jianBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing minus from the initial 1 shows 0, then -1.
                entryQuantity--;
                actualStock.setText(AndroidUtil.formatDouble(entryQuantity));
                actualStock.setSelection(actualStock.length());
            }
        });

        actualStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) v;
                // Tapping the field selects all its text, so the next digit typed replaces the
                // whole value.
                edit.selectAll();
            }
        });

        actualStock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText edit = (EditText) v;
                    edit.selectAll(); // 全选内容
                }
            }
        });

        actualStock.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on key-down, so no newline reaches the field and the dismiss
                // listener commits the value.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // 当按下回车键时关闭弹窗
                    popupWindow.dismiss();
                    return true;
                }
                // F6 key-down also dismisses and commits; key-up and other keys fall through to
                // normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        TextView okBt = contentView.findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only dismisses; the quantity is committed in the dismiss listener.
                popupWindow.dismiss();
            }
        });
        TextView scanBt = contentView.findViewById(IdResources.scan_bt);
        scanBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first runs the dismiss listener, so the quantity is added and
                // okCallback fires before scanCallback starts the next scan.
                popupWindow.dismiss();
                if (scanCallback != null)
                    scanCallback.onAction();
            }
        });

        // focusable true lets the EditText receive keyboard and scanner key events.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // 需要时显示软键盘，并随键盘调整布局
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // 通过反射让PopupWindow布局在整个屏幕内
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // The field is set through reflection; when it is missing or not writable, the
                // stack trace is printed and the popup still shows with default layout behaviour.
                Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // An alpha of zero gives a fully transparent window background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000000));
        // Every way out, including an outside touch, passes through this listener, so this is the
        // only place that changes the item's totals.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // An empty field, or text that is not a number, adds 0.
                if (TextUtils.isEmpty(actualStock.getText().toString())) {
                    entryQuantity = 0;
                } else {
                    try {
                        // Text such as "2.5" becomes 2.5; partial units are kept.
                        entryQuantity = Float.parseFloat(actualStock.getText().toString());
                    } catch (NumberFormatException e) {
                        entryQuantity = 0;
                    }
                    LogUtil.logToXlog("now_scan_code temp_num" + entryQuantity, Log.DEBUG);

                    // A value above 999999, or one whose formatted text equals the scan code, is
                    // reset to 1; for example, a scan of "6901234567" landing in the field parses
                    // above the limit and counts as a single unit.
                    if (entryQuantity > 999999 || scanCode.equalsIgnoreCase(AndroidUtil.formatDouble(entryQuantity))) {
                        entryQuantity = 1;
                        LogUtil.logToXlog("now_scan_code temp_num" + entryQuantity, Log.DEBUG);
                    }
                }

                // last_num is the entry converted to base units and added to the item's overall
                // total.
                double last_num = 0;
                if (stocktakeItem.isMoreUnit.equalsIgnoreCase("1")) {
                    double tmp_last_num = 0;
                    // 多单位
                    if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode)) {
                        // An empty actualStockN counts as 0.
                        tmp_last_num = parseStock(stocktakeItem.actualStock0);
                        // The base unit's own total grows by the entry, and the overall total
                        // grows by the same amount because one base unit converts to one.
                        stocktakeItem.actualStock0 = AndroidUtil.formatDouble(tmp_last_num + entryQuantity);
                        last_num = entryQuantity;
                    } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber1) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode1)) {
                        tmp_last_num = parseStock(stocktakeItem.actualStock1);
                        stocktakeItem.actualStock1 = AndroidUtil.formatDouble(tmp_last_num + entryQuantity);
                        // The per-unit total grows by the entry as counted, while the overall
                        // total grows by entry × units-per-base; for example, 2 entered with unit
                        // 1 = 6 adds 2 to actualStock1 and 12 to actualStock.
                        last_num = (entryQuantity * stocktakeItem.goodsUnitTranslated1);
                    } else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber2) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode2)) {
                        tmp_last_num = parseStock(stocktakeItem.actualStock2);
                        stocktakeItem.actualStock2 = AndroidUtil.formatDouble(tmp_last_num + entryQuantity);
                        last_num = (entryQuantity * stocktakeItem.goodsUnitTranslated2);
                    }
                    else if (scanCode.equalsIgnoreCase(stocktakeItem.goodsNumber3) || scanCode.equalsIgnoreCase(stocktakeItem.goodsBarcode3)) {
                        tmp_last_num = parseStock(stocktakeItem.actualStock3);
                        stocktakeItem.actualStock3 = AndroidUtil.formatDouble(tmp_last_num + entryQuantity);
                        last_num = (entryQuantity * stocktakeItem.goodsUnitTranslated3);
                    }
                    // When the scan code matches no unit, last_num stays 0 and the overall total
                    // is only reformatted, with empty text becoming "0".
                    tmp_last_num = parseStock(stocktakeItem.actualStock);
                    stocktakeItem.actualStock = AndroidUtil.formatDouble(tmp_last_num + last_num);

                } else {
                    // 单单位
                    double tmp_last_num = parseStock(stocktakeItem.actualStock);
                    // Single-unit items add the entry straight onto the one total.
                    stocktakeItem.actualStock = AndroidUtil.formatDouble(tmp_last_num + entryQuantity);
                }
                // The callback runs after the item is updated, so the caller reads the new totals.
                if (okCallback != null)
                    okCallback.onAction();
            }
        });
        // Shown centred straight from the constructor; focus is then set on the field so the entry
        // can be typed at once.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // 确保输入框获取焦点并选中内容
        actualStock.setSelection(actualStock.length());
        actualStock.selectAll();
        actualStock.requestFocus();

        // The selection and focus are applied again after 100 ms, once the window has settled.
        actualStock.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (actualStock != null) {

                    // 确保输入框获得焦点
                    actualStock.selectAll();
                    actualStock.requestFocus();
                }
            }
        }, 100);

        // The second retry, at 300 ms, runs only while the window is still showing.
        actualStock.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && popupWindow.isShowing()) {
                    if (actualStock != null) {
                        actualStock.selectAll();
                        actualStock.requestFocus();
                    }
                }
            }
        }, 300);

        // 延迟弹出并关闭一个选择弹窗，再让输入框重新获取焦点
        actualStock.postDelayed(new Runnable() {
            @Override
            public void run() {
                // It is skipped when the popup has already been dismissed, for example by a fast
                // Enter or OK within 1.5 seconds.
                if (popupWindow != null && popupWindow.isShowing()) {
                    SelectPopup selectPopup = new SelectPopup(context, "", null, -1, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                        }
                    });
                    // The select popup is shown and closed in the same run, then focus is
                    // requested again for the quantity field.
                    selectPopup.showPopup();
                    selectPopup.closePopup();
                    if (actualStock != null) {
                        actualStock.requestFocus();
                    }
                }
            }
        }, 1500);
    }

}
