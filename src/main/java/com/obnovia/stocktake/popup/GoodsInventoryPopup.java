/*
 * Shows a full-screen popup for counting one stock item. It displays the item's image, identifiers
 * and book quantity, and lets the user type, step or lock the counted quantity. Building the
 * object inflates the layout, wires every control to the shared StocktakeItem and shows the inner
 * popupWindow at once; after a short delay it focuses the quantity field. The OK button, Enter or
 * F6, the scan button and the pdpc button each run commitQuantity, which stores the normalised
 * text in goodsItem.actualStock and calls confirmCallback, before the window is dismissed. For
 * multi-unit items, picking a unit rewrites the item's unit and price and rescales the book
 * quantity shown; for shelf-life items the field is locked and counting moves to
 * BatchPanDianActivity.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import app.broadcast.StorePrefs;
import app.model2.Language;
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
import com.obnovia.stocktake.ui.activity.BatchPanDianActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择盘点数量 PopupWindow
 */
public class GoodsInventoryPopup extends PopupWindow {

    /**
     * The inflated layout. Its views are looked up once in the constructor and kept by the
     * listeners.
     */
    private final View contentView;
    /**
     * The window that is actually shown and dismissed. The shown code never shows this instance
     * itself, even though the class extends PopupWindow.
     */
    private final PopupWindow popupWindow;
    private final TextView stockQtyText;
    /**
     * Mirrors stockQtyText: every write in this class sets both views to the same text.
     */
    private final TextView stockQtyTextAlt;
    private final EditText actualStockEdit;
    private final TextView unitText;
    /**
     * Assigned near the end of the constructor and used by dismissWithAnimation for the hide
     * animation.
     */
    private LinearLayout animationLayout;

    private final Context context;
    /**
     * Mutated in place by the step buttons, commitQuantity, the unit selector and the close
     * button, so callers see the changes through their own reference.
     */
    private final StocktakeItem goodsItem;
    private final ActionCallback confirmCallback;

    /**
     * Constructing the popup also shows it. confirmCallback may be null. A non-null scanCallback
     * reveals the scan and close buttons and stops taps on the background from dismissing.
     */
    public GoodsInventoryPopup(Context context, final StocktakeItem goodsItem, ActionCallback confirmCallback, final ActionCallback scanCallback) {
        super(context);
        this.context = context;
        this.goodsItem = goodsItem;
        this.confirmCallback = confirmCallback;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_select_inventory, null);

        ((ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In scan mode the background tap does nothing, so the popup closes only through
                // its buttons or keys.
                if (scanCallback == null) {
                    dismissWithAnimation();
                }
            }
        });

        if (scanCallback != null) {
            contentView.findViewById(IdResources.scan_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.scan_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order matters: the quantity is committed and confirmCallback runs, the
                    // window closes, and only then is scanCallback told to start the next scan.
                    commitQuantity();
                    popupWindow.dismiss();
                    scanCallback.onAction();
                }
            });
            contentView.findViewById(IdResources.close_bt).setVisibility(View.VISIBLE);
            contentView.findViewById(IdResources.close_bt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without commitQuantity, so actualStock and confirmCallback are left
                    // untouched. The item is only flagged as uploaded.
                    goodsItem.isUploaded = true;
                    popupWindow.dismiss();
                }
            });
        }

        ImageView goodsImage = contentView.findViewById(IdResources.goods_image);
        // An empty or null image URL falls back to the bundled placeholder drawable instead of
        // calling Glide.
        if (!TextUtils.isEmpty(goodsItem.mainImg)) {
            GlideApp.with(context)
                    .load(goodsItem.mainImg)
                    .into(goodsImage);
        } else {
            goodsImage.setImageResource(R.drawable.commom_goods);
        }

        TextView goodsNameText = contentView.findViewById(IdResources.goods_name);
        goodsNameText.setText(goodsItem.goodsName);
        TextView skuText = contentView.findViewById(IdResources.spec_goods_number);
        // Empty fields are set to "" so no placeholder text from the layout shows through.
        if (!TextUtils.isEmpty(goodsItem.specGoodsNumber)) {
            skuText.setText("货号：" + goodsItem.specGoodsNumber);
        } else {
            skuText.setText("");
        }
        TextView specGoodsBarcode = contentView.findViewById(IdResources.spec_goods_barcode);
        if (!TextUtils.isEmpty(goodsItem.barcode)) {
            specGoodsBarcode.setText("条形码：" + goodsItem.barcode);
        } else {
            specGoodsBarcode.setText("");
        }
        TextView specText = contentView.findViewById(IdResources.goods_spec);
        if (!TextUtils.isEmpty(goodsItem.specName)) {
            specText.setText("规格：" + goodsItem.specName);
        } else {
            specText.setText("");
        }
        stockQtyText = contentView.findViewById(IdResources.spec_stock);
        // When specStock is empty, both stock views keep their layout text. A non-empty value is
        // formatted by AndroidUtil.formatDecimalString.
        if (!TextUtils.isEmpty(goodsItem.specStock)) {
            stockQtyText.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDecimalString(goodsItem.specStock));
        }
        stockQtyTextAlt = contentView.findViewById(IdResources.spec_stock1);
        if (!TextUtils.isEmpty(goodsItem.specStock)) {
            stockQtyTextAlt.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDecimalString(goodsItem.specStock));
        }

        unitText = contentView.findViewById(IdResources.base_unit_name);
        if (!TextUtils.isEmpty(goodsItem.goodsUnitName)) {
            unitText.setText(goodsItem.goodsUnitName);

            // Multi-unit items show the book quantity in the currently chosen unit. For example, a
            // specStock of "24" with a matching unit whose translated rate is 12 gives 24 / 12 =
            // 2, and this overwrites the text set just above.
            if(goodsItem.isMoreUnit.equalsIgnoreCase("1")){
                for (int i = 0; i < goodsItem.getUnitList().size(); i++) {
                    if(goodsItem.goodsUnitId.equalsIgnoreCase(goodsItem.getUnitList().get(i).id)){
                        double qty = 0;
                        if(!TextUtils.isEmpty(goodsItem.specStock)){
                            qty = Double.parseDouble(goodsItem.specStock);
                        }
                        double goodsQty = qty / goodsItem.getUnitList().get(i).translated;
                        stockQtyText.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDouble(goodsQty));
                        stockQtyTextAlt.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDouble(goodsQty));
                    }
                }
            }
        } else {
            // Without goodsUnitName, the base unit is shown and the stock quantity is not
            // converted.
            unitText.setText(goodsItem.baseUnitName);
        }
        actualStockEdit = contentView.findViewById(IdResources.actual_stock);
        // The field starts from the book quantity specStock, not from any earlier actualStock.
        actualStockEdit.setText(goodsItem.specStock);
        actualStockEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter, or F6, on key down commits and closes the popup. The event is
                // consumed so it goes no further.
                if ((event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_F6)) {
                    commitQuantity();
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        RelativeLayout jiaButton = contentView.findViewById(IdResources.jia_bt);
        jiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actualStock = actualStockEdit.getText().toString();
                // For example, "3.5" becomes 4.5. The formatted result is written to
                // goodsItem.actualStock and then echoed back into the field.
                double stack = AndroidUtil.parseDouble(actualStock, 0);
                // Empty or non-numeric text counts as 0. The result goes straight into goodsItem.actualStock
                // without clamping.
                double result = stack + 1;
                goodsItem.actualStock = AndroidUtil.formatDouble(result);
                actualStockEdit.setText(goodsItem.actualStock);
                // setText puts the cursor at the start, so it is moved to the end for further
                // typing.
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        });
        RelativeLayout jianButton = contentView.findViewById(IdResources.jian_bt);
        jianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String actualStock = actualStockEdit.getText().toString();
                double stack = AndroidUtil.parseDouble(actualStock, 0);
                // No lower bound here: from "0" this stores -1, and only commitQuantity later
                // clamps it to 0.
                double result = stack - 1;
                goodsItem.actualStock = AndroidUtil.formatDouble(result);
                actualStockEdit.setText(goodsItem.actualStock);
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        });
        TextView priceHouTv = contentView.findViewById(IdResources.price_unit_hou_tv);
        // The currency label comes from the store preferences singleton.
        priceHouTv.setText(StorePrefs.getInstance().getCurrencyUnit());

        TextView okButton = contentView.findViewById(IdResources.ok_bt);
        if(goodsItem.isMoreUnit.equalsIgnoreCase("1")){
            // Builds one selector entry per unit, in list order. The first entry's label gets the
            // first prefix and every later entry gets the second, followed by the unit name and
            // its rate against baseUnitName.
            final List<TreeNode> unitItems = new ArrayList<>();
            for (int i = 0; i < goodsItem.getUnitList().size(); i++) {
                Language language = goodsItem.getUnitList().get(i);
                String extra = "主单位";
                if(i > 0){
                    extra = "副单位";
                }
                extra += "  " + language.name + " (=" + language.translated + goodsItem.baseUnitName + ")";
                TreeNode treeNode = new TreeNode(language.id, extra);
                treeNode.unitName = language.name;
                treeNode.unitRate = language.translated;
                // Prices are picked by position: index 0 gets costPrice and indexes 1 to 3 get
                // goodsCost1 to goodsCost3. Units past the fourth keep whatever costPrice the TreeNode
                // starts with.
                if(i == 0){
                    treeNode.costPrice = goodsItem.costPrice;
                }else if(i == 1){
                    treeNode.costPrice = goodsItem.goodsCost1;
                }else if(i == 2){
                    treeNode.costPrice = goodsItem.goodsCost2;
                }else if(i == 3){
                    treeNode.costPrice = goodsItem.goodsCost3;
                }
                unitItems.add(treeNode);
            }
            RelativeLayout unitSelectLayout = contentView.findViewById(IdResources.danwei_select);
            unitSelectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preselects the entry whose id matches goodsUnitId, ignoring case. If no
                    // entry matches, the first entry is preselected.
                    int index = 0;
                    for (int i = 0; i < unitItems.size(); i++) {
                        TreeNode entity = unitItems.get(i);
                        if(entity.getId().equalsIgnoreCase(goodsItem.goodsUnitId)){
                            index = i;
                            break;
                        }
                    }
                    SelectPopup selectPopup = new SelectPopup(context, "", unitItems, index,
                            new OnItemSelectListener() {
                                @Override
                                public void onSelect(TreeNode entity) {
                                    // Picking a unit changes the item's unit id, name and price
                                    // and rescales the book quantity shown. The quantity already
                                    // typed in actualStockEdit is not converted.
                                    unitText.setText(entity.unitName);
                                    goodsItem.goodsUnitId = entity.getId();
                                    goodsItem.goodsUnitName = entity.unitName;
                                    goodsItem.goodsPrice = entity.costPrice;
                                    double qty = 0;
                                    if(!TextUtils.isEmpty(goodsItem.specStock)){
                                        qty = Double.parseDouble(goodsItem.specStock);
                                    }
                                    double goodsQty = qty / entity.unitRate;
                                    stockQtyText.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDouble(goodsQty));
                                    stockQtyTextAlt.setText(context.getString(StringResourceIds.zhangmianshuliangm) + AndroidUtil.formatDouble(goodsQty));
                                }
                            });
                    selectPopup.showPopup();
                }
            });
        }else{
            // Single-unit items only hide the selector icon. danwei_select gets no click listener
            // in this branch.
            contentView.findViewById(IdResources.danwei_select_iv).setVisibility(View.GONE);
        }
        TextView pdpcButton = contentView.findViewById(IdResources.pdpc_bt);
        // Shelf-life-controlled items cannot be edited here: the step buttons are hidden and
        // counting goes through BatchPanDianActivity.
        if (goodsItem.shelfLifeCtrl.equalsIgnoreCase("1")) {
            actualStockEdit.setFocusable(false);//不需要获取焦点
            actualStockEdit.setFocusableInTouchMode(false);//不需要获取焦点
            actualStockEdit.setEnabled(false);//不可编辑
            pdpcButton.setVisibility(View.VISIBLE);
            jianButton.setVisibility(View.GONE);
            jiaButton.setVisibility(View.GONE);
            pdpcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quantity is committed before the activity starts, so it receives
                    // goodsItem with actualStock already updated.
                    commitQuantity();
                    BatchPanDianActivity.start(context, goodsItem);
                    popupWindow.dismiss();
                }
            });
            actualStockEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit that differs from goodsItem.actualStock (ignoring case) is
                    // reverted. The setText inside fires this watcher again, and once the text
                    // matches it stops.
                    if(!s.toString().equalsIgnoreCase(goodsItem.actualStock)){
                        actualStockEdit.setText(goodsItem.actualStock);
                    }
                }
            });
        }
        // Commits and closes straight away, without the hide animation.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commitQuantity();
                popupWindow.dismiss();
            }
        });

        // The window fills the screen and takes focus. INPUT_METHOD_NEEDED with ADJUST_RESIZE
        // keeps the keyboard up and resizes the content around it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Uses reflection to set PopupWindow's private mLayoutInScreen flag. If the field is
        // missing or inaccessible, the exception is printed and the popup shows without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Field field = null;
            try {
                field = PopupWindow.class.getDeclaredField("mLayoutInScreen");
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
        // 设置背景色
        ColorDrawable cd = new ColorDrawable(0x0000);
        popupWindow.setBackgroundDrawable(cd);

        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        // Anchored to its own content view at the centre of the screen with no offset.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

        // A no-argument Handler binds to the calling thread's Looper, so the constructor must run
        // on a thread that has one, such as the UI thread. After 300 ms the field gets focus with
        // the cursor at its end. In shelf-life mode this makes it focusable again but leaves it
        // disabled.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                actualStockEdit.setFocusable(true);
                actualStockEdit.setFocusableInTouchMode(true);
                actualStockEdit.requestFocus();
                actualStockEdit.setSelection(actualStockEdit.length());
            }
        };
        handler.postDelayed(runnable, 300);
        animationLayout = contentView.findViewById(IdResources.animation_ll);
        // The show animation runs on animation_ll, the same view the hide animation later uses.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.catslist_show_st);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
        animationLayout.startAnimation(animation);
    }

    /**
     * Writes the entered quantity into goodsItem, then notifies confirmCallback. Empty input
     * becomes "1", and negatives are clamped to 0 before formatting, so "-2.5" is stored as the
     * formatted value of 0. Text that is not a number, such as a lone "." or "-", is treated
     * like empty input.
     */
    private void commitQuantity() {
        goodsItem.actualStock = actualStockEdit.getText().toString();
        if (TextUtils.isEmpty(goodsItem.actualStock)) {
            goodsItem.actualStock = "1";
        } else {
            double qty = AndroidUtil.parseDouble(goodsItem.actualStock, 1);
            if (qty < 0) {
                qty = 0;
            }
            goodsItem.actualStock = AndroidUtil.formatDouble(qty);
        }

        // The callback runs after actualStock is written and before the callers dismiss the
        // window, so it sees the normalised value.
        if (confirmCallback != null) {
            confirmCallback.onAction();
        }
    }

    /**
     * 带动画消失
     */
    public void dismissWithAnimation() {
        // Repeated calls within DeviceUtils' interval return early, so quick double taps start
        // only one hide animation.
        if (!DeviceUtils.isIntervalElapsed()) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.catslist_hide_st);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The window stays open until the hide animation ends, then closes.
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationLayout.startAnimation(animation);
    }
}
