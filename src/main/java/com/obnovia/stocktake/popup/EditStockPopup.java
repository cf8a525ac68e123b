/*
 * Builds and immediately shows a full-screen dialog for counting one stocktake item, filled from
 * the item's image, name, spec number, barcode, spec, system stock and unit. The user types the
 * actual count or steps it with plus and minus buttons. For multi-unit items the user can also
 * pick a unit through a SelectPopup, which writes the unit's id, name and price into the item and
 * shows stock divided by that unit's rate. The OK button, Enter or F6 and the scan button all run
 * commitActualStock, which normalises the text into the item and fires the confirm callback,
 * before the window is dismissed. Every edit lands on the StocktakeItem passed in, so the caller
 * sees changes through that same object.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import app.model2.Language;
import app.broadcast.StorePrefs;
import app.util.AndroidUtil;
import app.util.DeviceUtils;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EditStockPopup extends PopupWindow {

    /**
     * The window that is actually shown and dismissed; it is created near the end of the
     * constructor and wraps contentView, while the outer PopupWindow this class extends is never
     * shown here.
     */
    private PopupWindow popupWindow;
    private LinearLayout animationLayout;
    /**
     * The item being edited in place; unit, price, count and upload flag are written straight onto
     * it.
     */
    private StocktakeItem goods;
    private View contentView;
    private ActionCallback confirmListener;
    private Context context;
    private EditText actualStockView;
    private TextView unitNameView, stockView;

    /**
     * Constructing the popup also displays it, so callers only need the constructor. When
     * scanListener is non-null, scan and close buttons appear and a background tap no longer hides
     * the window.
     */
    public EditStockPopup(Context context, StocktakeItem item, ActionCallback listener,final ActionCallback scanListener) {
        super(context);
        this.context = context;
        this.goods = item;
        this.confirmListener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.popup_goods_select_edit, null);

        ConstraintLayout parentView = (ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl);
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no scan callback, a tap on the background starts the hide animation. The
                // confirm callback is then fired at once without reading the count field, so the
                // item keeps whatever actualStock it already had.
                if (scanListener == null){
                    hideWithAnimation();
                }
                if (confirmListener != null) {
                    confirmListener.onAction();
                }
            }
        });

        // 扫一扫和关闭
        if (scanListener != null){
            contentView.findViewById(IdResources.scan_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.scan_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is committed first, so the confirm callback runs before the scan
                    // callback. If the text cannot be parsed, the item keeps its old count and the
                    // confirm callback is skipped, but the window still closes and the scan
                    // callback still runs.
                    commitActualStock();
                    popupWindow.dismiss();
                    scanListener.onAction();
                }
            });
            contentView.findViewById(IdResources.close_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing marks the item as uploaded and dismisses without reading the count
                    // field.
                    goods.isUploaded = true;
                    popupWindow.dismiss();
                }
            });
        }

        ImageView goodsImg = (ImageView) contentView.findViewById(IdResources.goods_image);

        // Loads the main image through Glide when a URL is present; otherwise a bundled
        // placeholder drawable is shown.
        if (!TextUtils.isEmpty(goods.mainImg)) {
            GlideApp.with(this.context).load(goods.mainImg).into(goodsImg);
        } else {
            goodsImg.setImageResource(R.drawable.commom_goods);
        }

        TextView goodsName = (TextView) contentView.findViewById(IdResources.goods_name);
        goodsName.setText(goods.goodsName);

        TextView specGoodsNumber = (TextView) contentView.findViewById(IdResources.spec_goods_number);

        // Each info line gets a label prefix when its field has text, and is cleared to empty
        // otherwise so no stale layout text remains.
        if (!TextUtils.isEmpty(goods.specGoodsNumber)) {
            String goodsHao = "货号：" + goods.specGoodsNumber;
            specGoodsNumber.setText(goodsHao);
        } else {
            specGoodsNumber.setText("");
        }

        TextView specGoodsBarcode = (TextView) contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(goods.barcode)) {
            String barCode = "条形码：" + goods.barcode;
            specGoodsBarcode.setText(barCode);
        } else {
            specGoodsBarcode.setText("");
        }

        TextView goodsSpec = (TextView) contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(goods.specName)) {
            String spec = "规格：" + goods.specName;
            goodsSpec.setText(spec);
        } else {
            goodsSpec.setText("");
        }

        stockView = (TextView) contentView.findViewById(IdResources.spec_stock);
        // When specStock is empty this view keeps its layout default text.
        if (!TextUtils.isEmpty(goods.specStock)) {
            String stockText = "(" +context.getString(StringResourceIds.kucunm)+ AndroidUtil.formatDecimalString(goods.specStock) + ")";
            stockView.setText(stockText);
        }

        unitNameView = (TextView) contentView.findViewById(IdResources.base_unit_name);
        // The multi-unit recalculation only runs when the item already has a unit name; otherwise
        // the base unit name is shown and the stock stays in base units.
        if (!TextUtils.isEmpty(goods.goodsUnitName)) {

            unitNameView.setText(goods.goodsUnitName);

            // Finds the item's current unit in its unit list and shows stock in that unit, e.g.
            // specStock "24" with a unit whose translated is 12 shows 2.
            if(goods.isMoreUnit.equalsIgnoreCase("1")){
                for (int i = 0; i < goods.getUnitList().size(); i++) {
                    if(goods.goodsUnitId.equalsIgnoreCase(goods.getUnitList().get(i).id)){
                        double stock = 0;
                        if (!TextUtils.isEmpty(goods.specStock)) {
                            stock = Double.parseDouble(goods.specStock) ;
                        }
                        stock = stock / goods.getUnitList().get(i).translated;
                        String stockText = "(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stock) + ")";
                        stockView.setText(stockText);
                    }
                }
            }
        } else {
            unitNameView.setText(goods.baseUnitName);
        }

        actualStockView = (EditText) contentView.findViewById(IdResources.actual_stock);
        // The field starts with the item's stored count, so reopening shows the last committed
        // value.
        actualStockView.setText(goods.actualStock);

        actualStockView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // && binds tighter than ||, so this reads (down and Enter) or (down and F6);
                // both commit and close.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER||
                        event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6) {
                    commitActualStock();
                    popupWindow.dismiss();
                    // Returning true consumes the key so the EditText does not also handle Enter
                    // or F6; other keys return false and reach the field normally.
                    return true;
                }
                return false;
            }
        });

        RelativeLayout jiaBt = (RelativeLayout) contentView.findViewById(IdResources.jia_bt);
        jiaBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts from the typed stock; text that is not a number counts as 0.
                double temp = AndroidUtil.parseDouble(actualStockView.getText().toString(), 0);
                // For example, "2" becomes 3 and "abc" becomes 1. The result is written to both
                // the item and the field, and the cursor moves to the end.
                temp = temp + 1;

                goods.actualStock = AndroidUtil.formatDouble(temp);
                actualStockView.setText(goods.actualStock);
                actualStockView.setSelection(actualStockView.length());
            }
        });

        RelativeLayout jianBt = (RelativeLayout) contentView.findViewById(IdResources.jian_bt);
        jianBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double temp = AndroidUtil.parseDouble(actualStockView.getText().toString(), 0);

                // Minus never goes below 1: "5" gives 4, while "1", empty or unparsable text gives
                // 0, which is raised back to 1.
                temp = temp - 1;
                if (temp < 1) {
                    temp = 1;
                }
                goods.actualStock = AndroidUtil.formatDouble(temp);
                actualStockView.setText(goods.actualStock);
                actualStockView.setSelection(actualStockView.length());
            }
        });

        TextView priceUnitHouTV = (TextView) contentView.findViewById(IdResources.price_unit_hou_tv);
        // Shows the store's currency unit from StorePrefs next to the price.
        String unitStr = StorePrefs.getInstance().getCurrencyUnit();
        priceUnitHouTV.setText(unitStr);

        TextView okBt = (TextView) contentView.findViewById(IdResources.ok_bt);

        // Multi-unit items get a unit picker. Each list entry is labelled main for index 0 and
        // secondary after that, followed by the unit name and its rate in base units.
        if(goods.isMoreUnit.equalsIgnoreCase("1")){
            final List<TreeNode> list = new ArrayList<>();
            String unit;
            for (int i = 0; i < goods.getUnitList().size(); i++) {
                Language goodsUnit = goods.getUnitList().get(i);
                if(i > 0){
                    unit="副单位";
                }else {
                    unit="主单位";
                }
                unit += "  " + goodsUnit.name + " (="+ goodsUnit.translated + goods.baseUnitName + ")";
                TreeNode tree = new TreeNode(goodsUnit.id, unit);
                tree.unitName = goodsUnit.name;
                tree.unitRate = goodsUnit.translated;
                // Cost prices map by position: entry 0 takes costPrice and entries 1 to 3 take
                // goodsCost1 to goodsCost3. Entries past index 3 keep TreeNode's own default
                // costPrice.
                if(i == 0){
                    tree.costPrice = goods.costPrice;
                }else if(i == 1){
                    tree.costPrice = goods.goodsCost1;
                }else if(i == 2){
                    tree.costPrice = goods.goodsCost2;
                }else if(i == 3){
                    tree.costPrice = goods.goodsCost3;
                }
                list.add(tree);
            }
            RelativeLayout unitParentView =  (RelativeLayout) contentView.findViewById(IdResources.danwei_select);
            unitParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picker opens on the item's current unit, or on the first entry when
                    // goodsUnitId matches none of them.
                    int index = 0;

                    for (int i = 0; i < list.size(); i++) {
                        if(list.get(i).getId().equalsIgnoreCase(goods.goodsUnitId)){
                            index = i;
                            break;
                        }
                    }

                    new SelectPopup(context, "", list, index, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                            unitNameView.setText(node.unitName);
                            // Choosing a unit rewrites the item's unit id, name and price right
                            // away. This does not wait for OK, so it sticks even if the window is
                            // then closed without committing.
                            goods.goodsUnitId = node.getId();
                            goods.goodsUnitName = node.unitName;
                            goods.goodsPrice = node.costPrice;

                            double stock = 0;
                            if (!TextUtils.isEmpty(goods.specStock)) {
                                stock = Double.parseDouble(goods.specStock);
                            }

                            // The same per-unit division as at setup: stock over the chosen unit's
                            // unitRate, which is its translated value.
                            stock = stock / node.unitRate;

                            String stockText = "(" + context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(stock) + ")";

                            stockView.setText(stockText);
                        }
                    }).showPopup();
                }
            });
        }else{
            // Single-unit items only hide the dropdown arrow; the unit row gets no click listener.
            contentView.findViewById(IdResources.danwei_select_iv).setVisibility(View.GONE);
        }

        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitActualStock();
                popupWindow.dismiss();
            }
        });

        // 实例化PopupWindow
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The soft keyboard is allowed to appear for the count field, and the window resizes
        // instead of being covered by it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Lay the popup out in screen coordinates through the hidden mLayoutInScreen field
            try {
                final Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindow, true);
            } catch (NoSuchFieldException e) {
                // If the field is missing or inaccessible, the trace is printed and the popup is
                // shown with default layout behaviour.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }


        // Focusable lets the EditText receive key events. The transparent background drawable
        // works with outside touch so that taps outside the content can dismiss the window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Focus is requested 300 ms after showing, on the constructing thread's Looper, so the
        // window is attached before the field takes focus.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                actualStockView.requestFocus();
            }
        }, 300);

        animationLayout = (LinearLayout) contentView.findViewById(IdResources.animation_ll);

        Animation showAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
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
        // The show animation only plays on animationLayout; the window itself appears at once.
        animationLayout.startAnimation(showAnim);
    }

    /**
     * Reads the field into the item. Empty text becomes "1", negatives become 0, and other values
     * are normalised through formatDouble. The listener is then told. Text Double.parseDouble
     * cannot read is rejected: the item keeps its previous value and the listener is not told.
     */
    private void commitActualStock() {
        String previousStock = goods.actualStock;
        // Between here and the parse, the item briefly holds the raw typed text. An empty field
        // stores the literal "1" without going through formatDouble.
        goods.actualStock = actualStockView.getText().toString();

        if (TextUtils.isEmpty(goods.actualStock)) {
            goods.actualStock = "1";
        } else {
            double temp;
            try {
                temp = Double.parseDouble(goods.actualStock);
            } catch (NumberFormatException e) {
                // Restores the value saved before the overwrite, so a rejected entry leaves the
                // item untouched.
                goods.actualStock = previousStock;
                return;
            }
            if (temp < 0) {
                temp = 0;
            }
            goods.actualStock = AndroidUtil.formatDouble(temp);
        }

        if (confirmListener != null) {
            confirmListener.onAction();
        }
    }

    /**
     * Plays the hide animation on the same inner layout as the show animation and dismisses only
     * when it ends. It does nothing when DeviceUtils.isIntervalElapsed returns false, so repeated
     * taps in quick succession start at most one hide.
     */
    public void hideWithAnimation() {

        if (!DeviceUtils.isIntervalElapsed()) {
            return;
        }

        Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissal waits for the animation to end so the slide-out stays visible. The
                // count is not committed on this path.
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationLayout.startAnimation(hideAnim);
    }
}
