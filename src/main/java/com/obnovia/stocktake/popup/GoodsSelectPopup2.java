/*
 * Shows a full-screen popup for editing one StocktakeItem's counted quantity and price and, for
 * multi-unit goods, its unit, and writes the edits back into that same item. The constructor fills
 * the views from goods and wires every button. It then creates and shows a separate PopupWindow
 * held in popupWindow, which is the window that every dismiss call closes. Values reach goods on
 * two paths: the plus/minus buttons and the unit picker write into goods at once, while confirm()
 * copies the stock and price fields on OK, scan or Enter/F6 and then calls listener. Dismissing by
 * the close button or a background tap skips confirm(), so typed text that was never committed is
 * dropped.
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

/**
 * The PopupWindow this class extends is only constructed with context and nothing in this class
 * shows it; the visible window is the inner popupWindow built in the constructor.
 */
public class GoodsSelectPopup2 extends PopupWindow {

    /**
     * Kept for dismissWithAnimation, which loads the hide animation after the constructor has
     * returned.
     */
    private Context context;
    /**
     * The window actually displayed; every button handler and dismissWithAnimation close this one.
     * It is assigned near the end of the constructor, before any click can arrive.
     */
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Mutated in place by confirm(), the plus/minus buttons, the unit picker and the close button,
     * so the caller sees the changes through its own reference rather than through a return value.
     */
    private StocktakeItem goods;
    /**
     * Both stock labels always get the same text; they are fields because the unit picker rewrites
     * them after construction.
     */
    private TextView stockText,stockText_alt,baseUnitText;
    /**
     * Both fields are read by confirm() when the popup is committed.
     */
    private EditText actualStockEdit,priceEdit;
    /**
     * Called only at the end of confirm(), so it fires after goods already holds the committed
     * stock and price.
     */
    private ActionCallback listener;
    /**
     * The view that both the show and the hide animations run on.
     */
    private LinearLayout animation_ll;


    /**
     * scanCallback selects the mode. When it is non-null the scan and close buttons are shown and
     * background taps are ignored; when it is null a background tap dismisses with animation.
     * listener may be null.
     */
    public GoodsSelectPopup2(final Context context, final StocktakeItem goods, ActionCallback listener, ActionCallback scanCallback) {
        super(context);
        this.context = context;
        this.goods = goods;
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_select_stockoi, null);

        ConstraintLayout container= contentView.findViewById(IdResources.parent_view_cl);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With scan mode on, a tap on the background is ignored, so the popup only closes
                // through a button or a key.
                if (scanCallback==null)
                    dismissWithAnimation();
            }
        });

        if (scanCallback != null) {
            contentView.findViewById(IdResources.scan_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.scan_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirm() runs before dismiss so listener sees the committed values, and
                    // scanCallback is called last.
                    confirm();
                    popupWindow.dismiss();
                    scanCallback.onAction();
                }
            });
            contentView.findViewById(IdResources.close_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Marks the item uploaded and closes without confirm(), so text typed into the
                    // stock and price fields is not copied to goods and listener is not called.
                    goods.isUploaded = true;
                    popupWindow.dismiss();

                }
            });
        }

        priceEdit = contentView.findViewById(IdResources.goods_price_et);
        priceEdit.setText(goods.goodsPrice);
        // Each option's id is the raw price string that the picker copies into priceEdit, and its
        // label adds the store currency symbol. The prices are read once here, so later changes to
        // goods do not update this list.
        final List<TreeNode> priceList = new ArrayList<>();
        priceList.add(new TreeNode(goods.specPrice, "零售价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.specPrice));
        priceList.add(new TreeNode(goods.specPromotePrice, "现价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.specPromotePrice));
        priceList.add(new TreeNode(goods.costPrice, "参考成本价  " + StorePrefs.getInstance().getCurrencySymbol()+goods.costPrice));
        RelativeLayout selectPriceView = contentView.findViewById(IdResources.price_select);
        selectPriceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed as the index here, whereas the unit picker passes the position of
                // the current unit.
                new SelectPopup(context, "", priceList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode item) {
                        priceEdit.setText(item.getId());
                        priceEdit.setSelection(priceEdit.length());
                    }
                }).showPopup();
            }
        });


        ImageView goodsImage = contentView.findViewById(IdResources.goods_image);
        // When there is no main image, a bundled placeholder drawable is shown instead of loading
        // an image through Glide.
        if (!TextUtils.isEmpty(goods.mainImg)) {
            GlideApp.with(context).load(goods.mainImg).into(goodsImage);
        }else {
            goodsImage.setImageResource(R.drawable.commom_goods);
        }

        ((TextView) contentView.findViewById(IdResources.goods_name)).setText(goods.goodsName);
        TextView goodsNumberText = contentView.findViewById(IdResources.spec_goods_number);
        // This label and the next two are cleared when their value is empty, so no bare prefix is
        // left showing.
        if (!TextUtils.isEmpty(goods.specGoodsNumber)) {
            goodsNumberText.setText("货号：" + goods.specGoodsNumber);
        }else {
            goodsNumberText.setText("");
        }
        TextView barcodeText = contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(goods.barcode)) {
            barcodeText.setText("条形码：" + goods.barcode);
        }else {
            barcodeText.setText("");
        }
        TextView speNametText = contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(goods.specName)) {
            speNametText.setText("规格：" + goods.specName);
        }else {
            speNametText.setText("");
        }
        // This first pass shows specStock in base units through formatDecimalString; for
        // multi-unit goods the loop below may overwrite both labels.
        stockText = contentView.findViewById(IdResources.spec_stock);
        if (!TextUtils.isEmpty(goods.specStock)) {
            stockText.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDecimalString(goods.specStock)+")");
        }
        stockText_alt = contentView.findViewById(IdResources.spec_stock1);
        if (!TextUtils.isEmpty(goods.specStock)) {
            stockText_alt.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDecimalString(goods.specStock)+")");
        }
        baseUnitText = contentView.findViewById(IdResources.base_unit_name);

        // A non-empty goodsUnitName means a unit has been chosen; otherwise the base unit name is
        // shown and the stock stays in base units.
        if (!TextUtils.isEmpty(goods.goodsUnitName)) {
            baseUnitText.setText(goods.goodsUnitName);

            // Converts the stock to the chosen unit: specStock 24 with a unit whose translated is
            // 12 gives unitStock 2.0, which AndroidUtil.formatDouble then formats. The loop does
            // not break, so if several units share the id, the last match sets the text.
            if (goods.isMoreUnit.equalsIgnoreCase("1")) {
                for (int i = 0;i<goods.getUnitList().size();i++) {
                    if (goods.goodsUnitId.equalsIgnoreCase(goods.getUnitList().get(i).id)) {
                        double stock = 0;
                        // Double.parseDouble throws NumberFormatException on non-numeric text; an
                        // empty specStock counts as 0.
                        if (!TextUtils.isEmpty(goods.specStock))
                            stock = Double.parseDouble(goods.specStock);
                        double unitStock = stock / goods.getUnitList().get(i).translated;
                        stockText.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(unitStock)+")");
                        stockText_alt.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(unitStock)+")");
                    }
                }
            }

        }else {
            baseUnitText.setText(goods.baseUnitName);
        }
        actualStockEdit =  contentView.findViewById(IdResources.actual_stock);
        actualStockEdit.setText(goods.actualStock);
        actualStockEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or F6 on key down commits and closes. Returning true consumes the event,
                // while every other key returns false, so normal typing still reaches the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_F6)) {
                    confirm();
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        RelativeLayout jiabtn = contentView.findViewById(IdResources.jia_bt);
        jiabtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps from the typed stock and writes the result back to both goods and the
                // field, e.g. "2.5" becomes "3.5".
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
                // The field is parsed with 0 as the default, so empty text steps down to -1 and is
                // then clamped.
                double stock = AndroidUtil.parseDouble(actualStockEdit.getText().toString(), 0);

                stock--;

                // Floors at 1: "1.5" becomes 0.5 and is raised to 1, and "0" becomes 1. confirm()
                // itself accepts 0, so 0 can only be reached by typing it.
                if (stock < 1)
                    stock = 1;

                goods.actualStock = AndroidUtil.formatDouble(stock);
                actualStockEdit.setText(goods.actualStock);
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        });


        ((TextView) contentView.findViewById(IdResources.price_unit_hou_tv)).setText(StorePrefs.getInstance().getCurrencyUnit());
        TextView okBt =  contentView.findViewById(IdResources.ok_bt);

        // Only multi-unit goods get a unit picker; for other goods just the picker's arrow icon is
        // hidden and no click listener is set.
        if (goods.isMoreUnit.equalsIgnoreCase("1")){

            // Entry 0 is labelled as the main unit and later entries as secondary units. id is the
            // unit id, unitName the name, unitRate the factor to the base unit. costPrice holds the cost for
            // that position; only the first four positions get one.
            final List<TreeNode> unitList = new ArrayList<>();
            for (int i = 0;i<goods.getUnitList().size();i++) {
                Language lang = goods.getUnitList().get(i);
                // The label joins the prefix, the unit name and "(=" + translated + baseUnitName +
                // ")", so a box of 12 base pcs reads box (=12pcs), with translated printed as
                // Java's default string for its type.
                String text = (i>0?"副单位":"主单位")+"  "+lang.name + " (="+lang.translated+""+goods.baseUnitName+")";
                TreeNode node = new TreeNode(lang.id,text);
                node.unitName = lang.name;
                node.unitRate = lang.translated;
                if (i==0)
                    node.costPrice = goods.costPrice;
                else if (i==1)
                    node.costPrice = goods.goodsCost1;
                else if (i==2)
                    node.costPrice = goods.goodsCost2;
                else if (i==3)
                    node.costPrice = goods.goodsCost3;
                unitList.add(node);
            }

            RelativeLayout selectUnitView = contentView.findViewById(IdResources.danwei_select);
            selectUnitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Preselects the item's current unit by matching its id; if no unit matches,
                    // index 0 is passed.
                    int currentIndex = 0;
                    for (int i=0;i<unitList.size();i++){
                        if (unitList.get(i).getId().equalsIgnoreCase(goods.goodsUnitId)) {
                            currentIndex = i;
                            break;
                        }
                    }

                    new SelectPopup(context, "", unitList, currentIndex, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode item) {

                            // Switching units updates the unit id, name and goodsPrice, and
                            // recomputes the shown stock as specStock / unitRate. priceEdit is left
                            // as it is, and confirm() copies its text into goodsPrice.
                            baseUnitText.setText(item.unitName);
                            goods.goodsUnitId = item.getId();
                            goods.goodsUnitName = item.unitName;
                            goods.goodsPrice = item.costPrice;

                            double stock = 0;
                            if (!TextUtils.isEmpty(goods.specStock))
                                stock = Double.parseDouble(goods.specStock);
                            // Example: specStock 30 and unitRate 6 show 5.0 after formatting.
                            // specStock in goods stays in base units; only the labels change.
                            double unitStock = stock / item.unitRate;
                            stockText.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(unitStock)+")") ;
                            stockText_alt.setText("("+context.getString(StringResourceIds.kucunm) + AndroidUtil.formatDouble(unitStock)+")");
                        }
                    }).showPopup();
                }
            });
        }else {
            contentView.findViewById(IdResources.danwei_select_iv).setVisibility(View.GONE);
        }



        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
                popupWindow.dismiss();
            }
        });

        // A focusable MATCH_PARENT window, so the content covers the screen and receives the key
        // events that the Enter/F6 handler needs.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // The input method mode and adjust-resize let the soft keyboard open and the content
        // resize above it.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // >= 5.0
            try {
                // Sets PopupWindow's private mLayoutInScreen to true by reflection. If the field
                // is missing or inaccessible, the exception is printed and the popup is shown
                // without the flag.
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
        // A fully transparent background drawable, so the window itself draws nothing behind the
        // content layout.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // Runs 300 ms after the window is shown: it makes the stock field focusable, focuses it
        // and puts the caret at its end, so a count can be typed at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                actualStockEdit.setFocusable(true);
                actualStockEdit.setFocusableInTouchMode(true);
                actualStockEdit.requestFocus();
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        }, 300);
        animation_ll =contentView.findViewById(IdResources.animation_ll);
        // The show animation starts on animation_ll right after display; its listener callbacks do
        // nothing.
        Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        animation_ll.startAnimation(loadAnimation);
    }

    /**
     * Commits the form into goods and then notifies listener. Empty stock text becomes "1";
     * otherwise the text is parsed with 1 as the default and negatives are raised to 0, so "-3" is
     * saved as 0 formatted. The price text is copied unchecked, even when it is empty.
     */
    private void confirm() {
        goods.actualStock = actualStockEdit.getText().toString();

        if (TextUtils.isEmpty(goods.actualStock)) {
            goods.actualStock = "1";
        }else{
            double s = AndroidUtil.parseDouble(goods.actualStock, 1);
            if (s<0)
                s = 0;
            goods.actualStock =  AndroidUtil.formatDouble(s);
        }

        goods.goodsPrice = priceEdit.getText().toString();

        if (listener != null)
            listener.onAction();
    }

    /**
     * Plays the hide animation and closes popupWindow only when the animation ends. It never calls
     * confirm(), so goods keeps only what the plus/minus buttons and the unit picker have already
     * written.
     */
    public void dismissWithAnimation() {
        // Returns without doing anything when DeviceUtils.isIntervalElapsed() is false.
        if (!DeviceUtils.isIntervalElapsed()) return;
        Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation_ll.startAnimation(loadAnimation);
    }
}
