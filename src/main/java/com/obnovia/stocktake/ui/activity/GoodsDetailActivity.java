/*
 * Shows one stocktake item for editing and writes the counted quantity and remark back into that
 * same item object. A caller passes the item through one of the static start methods, which store
 * it and an optional batch index in static fields. onCreate reads them, builds the view in
 * initViews and may open BatchPanDianActivity straight away. Items whose isMoreUnit is "1" get up
 * to four quantity rows, one per unit, and saving them yields a base-unit total; other items get a
 * single row. When shelfLifeCtrl is "1" the rows cannot be typed into, and onResume rebuilds them
 * from the item's batch list each time the screen resumes.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.model.StocktakeItem;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The item on screen, held in a static field shared by every instance. start stores the
     * caller's own reference, so the save, delete and onResume steps change the caller's object
     * directly, and BatchPanDianActivity is handed the same reference.
     */
    private static StocktakeItem currentGoods;
    /**
     * Batch screen that onCreate opens once the view is built: 0 to 3 pick a unit row, 5 picks the
     * plain batch screen, and -1 or any other value opens none. onCreate sets it back to -1 after
     * reading it.
     */
    private static int position = -1;
    /**
     * Only the single-unit layout assigns these two; the per-unit plus and minus buttons are
     * locals inside initViews.
     */
    private RelativeLayout backBt, jianBt, jiaBt;
    /**
     * Which of these are bound depends on the item. The single-unit layout binds only
     * actualStockEt. The multi-unit layout binds actualStock0Et, plus the field for each of units
     * 1 to 3 that has a name. Unbound fields stay null, and the save, step and resume code depends
     * on that null to tell which rows exist.
     */
    private EditText actualStockEt, actualStock0Et, actualStock1Et, actualStock2Et, actualStock3Et, remarkEt;
    private TextView goodsNameTv, specGoodsNumberTv, specNameTv, deleteBt, okBt, specGoodsBarcodeTv, specStockTv, baseUnitNameTv;
    private LinearLayout specNameLl;
    private RelativeLayout actualStockRl;

    /**
     * Opens the screen for an item without auto-opening any batch screen, because position is
     * cleared to -1 before the activity starts.
     */
    public static void start(Context context, StocktakeItem info) {
        currentGoods = info;
        position = -1;
        context.startActivity(new Intent(context, GoodsDetailActivity.class));
    }

    /**
     * @param position 0~3: 打开对应计量单位的批次盘点; 5: 打开批次盘点; 其他: 不打开
     */
    public static void start(Context context, StocktakeItem info, int position) {
        // Both values are stored before startActivity because onCreate runs later and reads them
        // from the statics; a second call made before then replaces the first item.
        currentGoods = info;
        GoodsDetailActivity.position = position;
        context.startActivity(new Intent(context, GoodsDetailActivity.class));
    }

    /**
     * Save check for one field. A null field (a row not bound for this item) or an empty one
     * passes; anything else must parse as a double, so "2.5" passes while "2,5" and "abc" fail.
     */
    private static boolean isValidQuantity(EditText et) {
        if (et == null || TextUtils.isEmpty(et.getText().toString())) {
            return true;
        }
        try {
            Double.parseDouble(et.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Binds every view of activity_goods_detail and fills it from currentGoods, so it must run
     * after setContentView and needs a non-null item. isMoreUnit chooses the layout: either row 0
     * plus only the unit rows that have a name, or the single actual_stock row. For each shown
     * row, shelfLifeCtrl "1" replaces the plus and minus buttons with a batch button and stops the
     * field from taking focus.
     */
    private void initViews() {
        backBt = findViewById(IdResources.back_bt);
        backBt.setOnClickListener(this);
        deleteBt = findViewById(IdResources.delete_bt);
        deleteBt.setOnClickListener(this);
        okBt = findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(this);

        goodsNameTv = findViewById(IdResources.goods_name);
        goodsNameTv.setText(currentGoods.goodsName);

        specGoodsNumberTv = findViewById(IdResources.spec_goods_number);
        specGoodsBarcodeTv = findViewById(IdResources.spec_goods_barcode);
        // Single-unit items show the raw code and barcode here; multi-unit items instead get
        // combined, unit-labelled lists that are set at the end of their branch.
        if (!currentGoods.isMoreUnit.equalsIgnoreCase("1")) {
            specGoodsNumberTv.setText(currentGoods.specGoodsNumber);
            specGoodsBarcodeTv.setText(currentGoods.barcode);
        }

        specNameTv = findViewById(IdResources.spec_name);
        specNameLl = findViewById(IdResources.spec_name_ll);
        // An empty spec name hides the whole spec row instead of leaving a blank label.
        if (!TextUtils.isEmpty(currentGoods.specName)) {
            specNameTv.setText(currentGoods.specName);
        } else {
            specNameLl.setVisibility(View.GONE);
        }

        specStockTv = findViewById(IdResources.spec_stock);
        baseUnitNameTv = findViewById(IdResources.base_unit_name);
        baseUnitNameTv.setText(currentGoods.baseUnitName);

        remarkEt = findViewById(IdResources.remark_et);
        remarkEt.setText(currentGoods.remark);

        actualStockRl = (RelativeLayout) findViewById(IdResources.actual_stock_rl);
        if (currentGoods.isMoreUnit.equalsIgnoreCase("1")) {
            baseUnitNameTv.setVisibility(View.GONE);
            // Splits the book stock starting from the largest unit, each step taking the truncated
            // quotient and passing the remainder to the next unit. With stock 125 and factors 100,
            // 10 and 0 for units 3, 2 and 1: unit 3 takes 1 and leaves 25, unit 2 takes 2 and
            // leaves 5, unit 1 has no factor and reads "0", and the base part keeps 5. A unit
            // whose factor is 0 or less is skipped, so its share stays in the remainder.
            double specStock = Double.parseDouble(currentGoods.specStock);
            String sj310 = "", sj210 = "", sj110 = "", sj10 = "";
            String sjNameStr = "";
            int surplus = 0;
            if (currentGoods.goodsUnitTranslated3 > 0) {
                // The int cast truncates toward zero and Java's % keeps the sign of the dividend,
                // so a negative stock gives negative parts: -125 gives -1 here and leaves -25.
                surplus = (int) (specStock / currentGoods.goodsUnitTranslated3);
                specStock = specStock % currentGoods.goodsUnitTranslated3;
                sj310 = AndroidUtil.formatDouble(surplus);
            } else {
                sj310 = "0";
            }

            if (currentGoods.goodsUnitTranslated2 > 0) {
                surplus = (int) (specStock / currentGoods.goodsUnitTranslated2);
                specStock = specStock % currentGoods.goodsUnitTranslated2;
                sj210 = AndroidUtil.formatDouble(surplus);
            } else {
                sj210 = "0";
            }

            if (currentGoods.goodsUnitTranslated1 > 0) {
                surplus = (int) (specStock / currentGoods.goodsUnitTranslated1);
                specStock = specStock % currentGoods.goodsUnitTranslated1;
                sj110 = AndroidUtil.formatDouble(surplus);
            } else {
                sj110 = "0";
            }

            sj10 = AndroidUtil.formatDouble(specStock);

            // Builds the text starting from the base unit and prepends each larger non-zero part
            // with its unit name, so the result reads largest unit first. Parts whose formatted
            // value equals "0" are left out. For a negative stock each part carries its own minus,
            // and the substring(1) after each prepend strips the leading one. With the factors
            // above, -125 therefore ends as 1, 2 and 5 with their unit names and no sign, provided
            // formatDouble keeps the minus.
            if (!sj10.equalsIgnoreCase("0")) {
                sjNameStr = sj10 + currentGoods.goodsUnitName;
                if (sjNameStr.contains("-")) {
                    sjNameStr = sjNameStr.substring(1);
                }
            }

            if (!sj110.equalsIgnoreCase("0")) {
                sjNameStr = sj110 + currentGoods.goodsUnitName1 + sjNameStr;
                if (sjNameStr.contains("-")) {
                    sjNameStr = sjNameStr.substring(1);
                }
            }

            if (!sj210.equalsIgnoreCase("0")) {
                sjNameStr = sj210 + currentGoods.goodsUnitName2 + sjNameStr;
                if (sjNameStr.contains("-")) {
                    sjNameStr = sjNameStr.substring(1);
                }
            }

            if (!sj310.equalsIgnoreCase("0")) {
                sjNameStr = sj310 + currentGoods.goodsUnitName3 + sjNameStr;
                if (sjNameStr.contains("-")) {
                    sjNameStr = sjNameStr.substring(1);
                }
            }

            // When every part formats to "0" the text is empty, and the stock is shown as 0 in
            // goodsUnitName instead.
            if (!TextUtils.isEmpty(sjNameStr)) {
                // The single sign is put back whenever the stock itself is negative.
                if (Double.parseDouble(currentGoods.specStock) < 0) {
                    sjNameStr = "-" + sjNameStr;
                }
                specStockTv.setText(sjNameStr);
            } else {
                specStockTv.setText("0" + currentGoods.goodsUnitName);
            }

            findViewById(IdResources.units_name_ll).setVisibility(View.VISIBLE);
            TextView unitsNameTv = findViewById(IdResources.units_name);
            // Lists the base unit first, then each named extra unit followed in parentheses by its
            // factor and the base unit name, joined by 、. For example, a unit box with factor 12
            // over base unit bottle adds 、box(12bottle), provided formatDouble prints 12 as 12.
            String unitsName = currentGoods.baseUnitName;
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName1)) {
                unitsName += "、" + currentGoods.goodsUnitName1 + "(" + AndroidUtil.formatDouble(currentGoods.goodsUnitTranslated1) + currentGoods.baseUnitName + ")";
            }
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName2)) {
                unitsName += "、" + currentGoods.goodsUnitName2 + "(" + AndroidUtil.formatDouble(currentGoods.goodsUnitTranslated2) + currentGoods.baseUnitName + ")";
            }
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName3)) {
                unitsName += "、" + currentGoods.goodsUnitName3 + "(" + AndroidUtil.formatDouble(currentGoods.goodsUnitTranslated3) + currentGoods.baseUnitName + ")";
            }
            unitsNameTv.setText(unitsName);

            // Both lists start with the base entry labelled with goodsUnitName. Each unit block
            // below adds its own entry only when that unit has a name and a value. The entry
            // becomes the first one when the list is still empty and is otherwise appended after
            // 、.
            String barcodeStr = "";
            String specGoodsNumberStr = "";
            if (!TextUtils.isEmpty(currentGoods.barcode)) {
                barcodeStr = currentGoods.barcode + "(" + currentGoods.goodsUnitName + ")";
            }
            if (!TextUtils.isEmpty(currentGoods.specGoodsNumber)) {
                specGoodsNumberStr = currentGoods.specGoodsNumber + "(" + currentGoods.goodsUnitName + ")";
            }

            // The single-field row is hidden; in this layout row 0 always holds the count in the
            // base unit.
            actualStockRl.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(IdResources.actual_stock_0_rl)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(IdResources.sj111_0)).setText("实际数量(" + currentGoods.goodsUnitName + ")：");
            actualStock0Et = findViewById(IdResources.actual_stock_0);
            actualStock0Et.setText(currentGoods.actualStock0);
            RelativeLayout jiaBt0 = findViewById(IdResources.jia_bt_0);
            jiaBt0.setOnClickListener(this);
            RelativeLayout jianBt0 = findViewById(IdResources.jian_bt_0);
            jianBt0.setOnClickListener(this);
            TextView pdpcBt0 = findViewById(IdResources.pdpc_bt_0);
            // With shelf-life control the count comes from batches. The batch button opens
            // BatchPanDianActivity for unit index 0 with the base unit name, the step buttons are
            // hidden, and the field cannot take focus, so onResume fills it instead of the user
            // typing.
            if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                pdpcBt0.setVisibility(View.VISIBLE);
                jianBt0.setVisibility(View.GONE);
                jiaBt0.setVisibility(View.GONE);
                pdpcBt0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BatchPanDianActivity.start(GoodsDetailActivity.this, currentGoods, 0, currentGoods.baseUnitName);
                    }
                });
                actualStock0Et.setFocusable(false);
                actualStock0Et.setFocusableInTouchMode(false);
            } else {
                // Otherwise the cursor is placed at the end of the prefilled count, so typing
                // appends to it.
                actualStock0Et.setSelection(actualStock0Et.length());
            }
            // 计量单位1
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName1)) {
                // The unit 1 row is set up only when the unit has a name. When it is skipped,
                // actualStock1Et stays null, and the save, step and resume code rely on that.
                // Units 2 and 3 below follow the same pattern with their own index and names.
                if (!TextUtils.isEmpty(currentGoods.goodsBarcode1)) {
                    if (TextUtils.isEmpty(barcodeStr)) {
                        barcodeStr = currentGoods.goodsBarcode1 + "(" + currentGoods.goodsUnitName1 + ")";
                    } else {
                        barcodeStr += "、" + currentGoods.goodsBarcode1 + "(" + currentGoods.goodsUnitName1 + ")";
                    }
                }
                if (!TextUtils.isEmpty(currentGoods.goodsNumber1)) {
                    if (TextUtils.isEmpty(specGoodsNumberStr)) {
                        specGoodsNumberStr = currentGoods.goodsNumber1 + "(" + currentGoods.goodsUnitName1 + ")";
                    } else {
                        specGoodsNumberStr += "、" + currentGoods.goodsNumber1 + "(" + currentGoods.goodsUnitName1 + ")";
                    }

                }
                ((RelativeLayout) findViewById(IdResources.actual_stock_1_rl)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(IdResources.sj111_1)).setText("实际数量(" + currentGoods.goodsUnitName1 + ")：");
                actualStock1Et = findViewById(IdResources.actual_stock_1);
                actualStock1Et.setText(currentGoods.actualStock1);
                RelativeLayout jiaBt = findViewById(IdResources.jia_bt_1);
                jiaBt.setOnClickListener(this);
                RelativeLayout jianBt = findViewById(IdResources.jian_bt_1);
                jianBt.setOnClickListener(this);

                TextView pdpcBt = findViewById(IdResources.pdpc_bt_1);
                if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                    pdpcBt.setVisibility(View.VISIBLE);
                    jianBt.setVisibility(View.GONE);
                    jiaBt.setVisibility(View.GONE);
                    pdpcBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatchPanDianActivity.start(GoodsDetailActivity.this, currentGoods, 1, currentGoods.goodsUnitName1);
                        }
                    });
                    actualStock1Et.setFocusable(false);
                    actualStock1Et.setFocusableInTouchMode(false);
                } else {
                    actualStock1Et.setSelection(actualStock1Et.length());
                }
            }
            // 计量单位2
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName2)) {
                // Same steps as unit 1, except that the batch button passes index 2 and
                // goodsUnitName2.
                if (!TextUtils.isEmpty(currentGoods.goodsBarcode2)) {
                    if (TextUtils.isEmpty(barcodeStr)) {
                        barcodeStr = currentGoods.goodsBarcode2 + "(" + currentGoods.goodsUnitName2 + ")";
                    } else {
                        barcodeStr += "、" + currentGoods.goodsBarcode2 + "(" + currentGoods.goodsUnitName2 + ")";
                    }
                }
                if (!TextUtils.isEmpty(currentGoods.goodsNumber2)) {
                    if (TextUtils.isEmpty(specGoodsNumberStr)) {
                        specGoodsNumberStr = currentGoods.goodsNumber2 + "(" + currentGoods.goodsUnitName2 + ")";
                    } else {
                        specGoodsNumberStr += "、" + currentGoods.goodsNumber2 + "(" + currentGoods.goodsUnitName2 + ")";
                    }
                }
                ((RelativeLayout) findViewById(IdResources.actual_stock_2_rl)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(IdResources.sj111_2)).setText("实际数量(" + currentGoods.goodsUnitName2 + ")：");
                actualStock2Et = findViewById(IdResources.actual_stock_2);
                actualStock2Et.setText(currentGoods.actualStock2);
                RelativeLayout jiaBt = findViewById(IdResources.jia_bt_2);
                jiaBt.setOnClickListener(this);
                RelativeLayout jianBt = findViewById(IdResources.jian_bt_2);
                jianBt.setOnClickListener(this);
                TextView pdpcBt = findViewById(IdResources.pdpc_bt_2);
                if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                    pdpcBt.setVisibility(View.VISIBLE);
                    jianBt.setVisibility(View.GONE);
                    jiaBt.setVisibility(View.GONE);
                    pdpcBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatchPanDianActivity.start(GoodsDetailActivity.this, currentGoods, 2, currentGoods.goodsUnitName2);
                        }
                    });
                    actualStock2Et.setFocusable(false);
                    actualStock2Et.setFocusableInTouchMode(false);
                } else {
                    actualStock2Et.setSelection(actualStock2Et.length());
                }
            }
            // 计量单位3
            if (!TextUtils.isEmpty(currentGoods.goodsUnitName3)) {
                // Unit 3 block. Its field is also the one onResume checks last, returning early
                // when it is null.
                if (!TextUtils.isEmpty(currentGoods.goodsBarcode3)) {
                    if (TextUtils.isEmpty(barcodeStr)) {
                        barcodeStr = currentGoods.goodsBarcode3 + "(" + currentGoods.goodsUnitName3 + ")";
                    } else {
                        barcodeStr += "、" + currentGoods.goodsBarcode3 + "(" + currentGoods.goodsUnitName3 + ")";
                    }
                }
                if (!TextUtils.isEmpty(currentGoods.goodsNumber3)) {
                    if (TextUtils.isEmpty(specGoodsNumberStr)) {
                        specGoodsNumberStr = currentGoods.goodsNumber3 + "(" + currentGoods.goodsUnitName3 + ")";
                    } else {
                        specGoodsNumberStr += "、" + currentGoods.goodsNumber3 + "(" + currentGoods.goodsUnitName3 + ")";
                    }
                }
                ((RelativeLayout) findViewById(IdResources.actual_stock_3_rl)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(IdResources.sj111_3)).setText("实际数量(" + currentGoods.goodsUnitName3 + ")：");
                actualStock3Et = findViewById(IdResources.actual_stock_3);
                actualStock3Et.setText(currentGoods.actualStock3);
                RelativeLayout jiaBt = findViewById(IdResources.jia_bt_3);
                jiaBt.setOnClickListener(this);
                RelativeLayout jianBt = findViewById(IdResources.jian_bt_3);
                jianBt.setOnClickListener(this);
                TextView pdpcBt = findViewById(IdResources.pdpc_bt_3);
                if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                    pdpcBt.setVisibility(View.VISIBLE);
                    jianBt.setVisibility(View.GONE);
                    jiaBt.setVisibility(View.GONE);
                    pdpcBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BatchPanDianActivity.start(GoodsDetailActivity.this, currentGoods, 3, currentGoods.goodsUnitName3);
                        }
                    });
                    actualStock3Et.setFocusable(false);
                    actualStock3Et.setFocusableInTouchMode(false);
                } else {
                    actualStock3Et.setSelection(actualStock3Et.length());
                }
            }

            // Set only after all unit blocks have run, so the lists contain the code and barcode
            // of every named unit.
            specGoodsNumberTv.setText(specGoodsNumberStr);
            specGoodsBarcodeTv.setText(barcodeStr);
        } else {
            // Single-unit layout: the book and counted stock are shown with trailing zeros
            // trimmed, and one step-button pair is bound to the class fields jiaBt and jianBt.
            specStockTv.setText(AndroidUtil.trimTrailingZeros(currentGoods.specStock));
            actualStockEt = (EditText) findViewById(IdResources.actual_stock);
            actualStockEt.setText(AndroidUtil.trimTrailingZeros(currentGoods.actualStock));
            jiaBt = (RelativeLayout) findViewById(IdResources.jia_bt);
            jiaBt.setOnClickListener(this);
            jianBt = (RelativeLayout) findViewById(IdResources.jian_bt);
            jianBt.setOnClickListener(this);
            TextView pdpcBt = findViewById(IdResources.pdpc_bt);
            // Shelf-life items open the plain batch screen with no unit index and lock the field,
            // the same way as the per-unit rows.
            if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
                pdpcBt.setVisibility(View.VISIBLE);
                jianBt.setVisibility(View.GONE);
                jiaBt.setVisibility(View.GONE);
                pdpcBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BatchPanDianActivity.start(GoodsDetailActivity.this, currentGoods);
                    }
                });
                actualStockEt.setFocusable(false);
                actualStockEt.setFocusableInTouchMode(false);
            } else {
                actualStockEt.setSelection(actualStockEt.length());
            }
        }
    }

    /**
     * Handles every button bound to this listener. Back, delete and a save that passes validation
     * fall through to finish(). The step buttons, a save blocked by invalid input and any other
     * view id return first and keep the screen open. Neither back nor delete touches the counted
     * quantities.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdResources.back_bt) {// 返回
        } else if (v.getId() == IdResources.delete_bt) {// 删除, 不会变更数量
            // Only sets isUploaded on the shared item and closes the screen; the remark is left
            // unchanged as well.
            currentGoods.isUploaded = true;
        } else if (v.getId() == IdResources.ok_bt) {// 保存数量
            // All five fields are checked, not only the visible ones. Unbound rows are null and
            // pass, so the save is blocked only by a bound field holding unreadable text.
            if (!isValidQuantity(actualStockEt) || !isValidQuantity(actualStock0Et) || !isValidQuantity(actualStock1Et)
                    || !isValidQuantity(actualStock2Et) || !isValidQuantity(actualStock3Et)) {
                return;
            }
            if (currentGoods.isMoreUnit.equalsIgnoreCase("1")) {
                // An empty field is saved as "0". Other text is parsed and reformatted. If any
                // field holds text that parseDouble cannot read, nothing is saved and the screen
                // stays open.
                if (actualStock0Et != null) {
                    // Each bound unit field is written back to its own actualStockN; the value for
                    // a unit without a field stays whatever the item already held.
                    currentGoods.actualStock0 = actualStock0Et.getText().toString();
                    if (TextUtils.isEmpty(currentGoods.actualStock0)) {
                        currentGoods.actualStock0 = "0";
                    } else {
                        double stock0 = Double.parseDouble(currentGoods.actualStock0);
                        currentGoods.actualStock0 = AndroidUtil.formatDouble(stock0);
                    }
                }
                if (actualStock1Et != null) {
                    currentGoods.actualStock1 = actualStock1Et.getText().toString();
                    if (TextUtils.isEmpty(currentGoods.actualStock1)) {
                        currentGoods.actualStock1 = "0";
                    } else {
                        double stock1 = Double.parseDouble(currentGoods.actualStock1);
                        currentGoods.actualStock1 = AndroidUtil.formatDouble(stock1);
                    }
                }
                if (actualStock2Et != null) {
                    currentGoods.actualStock2 = actualStock2Et.getText().toString();
                    if (TextUtils.isEmpty(currentGoods.actualStock2)) {
                        currentGoods.actualStock2 = "0";
                    } else {
                        double stock2 = Double.parseDouble(currentGoods.actualStock2);
                        currentGoods.actualStock2 = AndroidUtil.formatDouble(stock2);
                    }
                }
                if (actualStock3Et != null) {
                    currentGoods.actualStock3 = actualStock3Et.getText().toString();
                    if (TextUtils.isEmpty(currentGoods.actualStock3)) {
                        currentGoods.actualStock3 = "0";
                    } else {
                        double stock3 = Double.parseDouble(currentGoods.actualStock3);
                        currentGoods.actualStock3 = AndroidUtil.formatDouble(stock3);
                    }
                }
                // Example: 2 in unit 1 with factor 12 plus 3 in the base unit gives 2 * 12 + 3 =
                // 27. Values equal to "0" are skipped, and units without a bound field still add
                // their stored value.
                double calculateTotalQuantity = 0;
                // 以货号规格中的包装比来算出总数
                if (!TextUtils.isEmpty(currentGoods.actualStock3) && (!currentGoods.actualStock3.equalsIgnoreCase("0"))) {
                    calculateTotalQuantity += Double.parseDouble(currentGoods.actualStock3) * currentGoods.goodsUnitTranslated3;
                }
                if (!TextUtils.isEmpty(currentGoods.actualStock2) && (!currentGoods.actualStock2.equalsIgnoreCase("0"))) {
                    calculateTotalQuantity += Double.parseDouble(currentGoods.actualStock2) * currentGoods.goodsUnitTranslated2;
                }
                if (!TextUtils.isEmpty(currentGoods.actualStock1) && (!currentGoods.actualStock1.equalsIgnoreCase("0"))) {
                    calculateTotalQuantity += Double.parseDouble(currentGoods.actualStock1) * currentGoods.goodsUnitTranslated1;
                }
                if (!TextUtils.isEmpty(currentGoods.actualStock0) && (!currentGoods.actualStock0.equalsIgnoreCase("0"))) {
                    calculateTotalQuantity += Double.parseDouble(currentGoods.actualStock0);
                }
                currentGoods.actualStock = AndroidUtil.formatDouble(calculateTotalQuantity);
            } else {
                // Single-unit save: an empty field becomes "0"; any other text is parsed and
                // reformatted through formatDouble.
                currentGoods.actualStock = actualStockEt.getText().toString();
                if (TextUtils.isEmpty(currentGoods.actualStock)) {
                    currentGoods.actualStock = "0";
                } else {
                    double stock = Double.parseDouble(currentGoods.actualStock);
                    currentGoods.actualStock = AndroidUtil.formatDouble(stock);
                }
            }
            // The remark is saved in both layouts, and only on the save path.
            currentGoods.remark = remarkEt.getText().toString();
        } else if (v.getId() == IdResources.jia_bt) {// 加
            // The step buttons read the field (empty counts as 0), add or subtract 1, write the
            // result back formatted, move the cursor to the end, and return so the screen stays
            // open. There is no lower limit, so 0 minus 1 gives -1.
            double stock = (TextUtils.isEmpty(actualStockEt.getText().toString()) ? 0 : Double.parseDouble(actualStockEt.getText().toString())) + 1;
            actualStockEt.setText(AndroidUtil.formatDouble(stock));
            actualStockEt.setSelection(actualStockEt.length());
            return;
        } else if (v.getId() == IdResources.jian_bt) {// 减
            double stock = (TextUtils.isEmpty(actualStockEt.getText().toString()) ? 0 : Double.parseDouble(actualStockEt.getText().toString())) - 1;
            actualStockEt.setText(AndroidUtil.formatDouble(stock));
            actualStockEt.setSelection(actualStockEt.length());
            return;
        } else if (v.getId() == IdResources.jia_bt_0) {// 加
            // The same step for the unit 0 field. The unit 1 to 3 pairs below repeat it for their
            // own fields, whose buttons get this listener only in the block that binds the
            // matching field.
            double stock = (TextUtils.isEmpty(actualStock0Et.getText().toString()) ? 0 : Double.parseDouble(actualStock0Et.getText().toString())) + 1;
            actualStock0Et.setText(AndroidUtil.formatDouble(stock));
            actualStock0Et.setSelection(actualStock0Et.length());
            return;
        } else if (v.getId() == IdResources.jian_bt_0) {// 减
            double stock = (TextUtils.isEmpty(actualStock0Et.getText().toString()) ? 0 : Double.parseDouble(actualStock0Et.getText().toString())) - 1;
            actualStock0Et.setText(AndroidUtil.formatDouble(stock));
            actualStock0Et.setSelection(actualStock0Et.length());
            return;
        } else if (v.getId() == IdResources.jia_bt_1) {// 加
            double stock = (TextUtils.isEmpty(actualStock1Et.getText().toString()) ? 0 : Double.parseDouble(actualStock1Et.getText().toString())) + 1;
            actualStock1Et.setText(AndroidUtil.formatDouble(stock));
            actualStock1Et.setSelection(actualStock1Et.length());
            return;
        } else if (v.getId() == IdResources.jian_bt_1) {// 减
            double stock = (TextUtils.isEmpty(actualStock1Et.getText().toString()) ? 0 : Double.parseDouble(actualStock1Et.getText().toString())) - 1;
            actualStock1Et.setText(AndroidUtil.formatDouble(stock));
            actualStock1Et.setSelection(actualStock1Et.length());
            return;
        } else if (v.getId() == IdResources.jia_bt_2) {// 加
            double stock = (TextUtils.isEmpty(actualStock2Et.getText().toString()) ? 0 : Double.parseDouble(actualStock2Et.getText().toString())) + 1;
            actualStock2Et.setText(AndroidUtil.formatDouble(stock));
            actualStock2Et.setSelection(actualStock2Et.length());
            return;
        } else if (v.getId() == IdResources.jian_bt_2) {// 减
            double stock = (TextUtils.isEmpty(actualStock2Et.getText().toString()) ? 0 : Double.parseDouble(actualStock2Et.getText().toString())) - 1;
            actualStock2Et.setText(AndroidUtil.formatDouble(stock));
            actualStock2Et.setSelection(actualStock2Et.length());
            return;
        } else if (v.getId() == IdResources.jia_bt_3) {// 加
            double stock = (TextUtils.isEmpty(actualStock3Et.getText().toString()) ? 0 : Double.parseDouble(actualStock3Et.getText().toString())) + 1;
            actualStock3Et.setText(AndroidUtil.formatDouble(stock));
            actualStock3Et.setSelection(actualStock3Et.length());
            return;
        } else if (v.getId() == IdResources.jian_bt_3) {// 减
            double stock = (TextUtils.isEmpty(actualStock3Et.getText().toString()) ? 0 : Double.parseDouble(actualStock3Et.getText().toString())) - 1;
            actualStock3Et.setText(AndroidUtil.formatDouble(stock));
            actualStock3Et.setSelection(actualStock3Et.length());
            return;
        } else {
            // Clicks from any other view are ignored and do not close the screen.
            return;
        }
        // Reached only by back, delete and a save that passed validation.
        finish();
    }

    /**
     * Closes at once when no item has been set through start. Otherwise initViews runs before any
     * batch screen opens, so the fields are bound when onResume fills them after the batch screen
     * returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (currentGoods == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_goods_detail);
        initViews();
        // Indices 0 to 3 open the batch screen for that unit with its name, and 5 opens the plain
        // one; any other value opens nothing.
        if (position == 0) {
            BatchPanDianActivity.start(this, currentGoods, 0, currentGoods.baseUnitName);
        } else if (position == 1) {
            BatchPanDianActivity.start(this, currentGoods, 1, currentGoods.goodsUnitName1);
        } else if (position == 2) {
            BatchPanDianActivity.start(this, currentGoods, 2, currentGoods.goodsUnitName2);
        } else if (position == 3) {
            BatchPanDianActivity.start(this, currentGoods, 3, currentGoods.goodsUnitName3);
        } else if (position == 5) {
            BatchPanDianActivity.start(this, currentGoods);
        }
        // Cleared so that a later onCreate of this screen, with the statics unchanged, does not
        // open the batch screen again.
        position = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * For shelf-life items, recomputes the item's counts from batchList on every resume, including
     * the return from BatchPanDianActivity, and writes them into the shown fields. It relies on
     * currentGoods, which onCreate checks, and on batchList being non-null. Items without
     * shelf-life control are left as edited.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (currentGoods.shelfLifeCtrl.equalsIgnoreCase("1")) {
            double actualStock = 0;
            if (currentGoods.isMoreUnit.equalsIgnoreCase("1")) {
                double actualStock0 = 0, actualStock1 = 0, actualStock2 = 0, actualStock3 = 0, sumTotal = 0;
                // Sums each unit's count over all batches and also stores each batch's own total
                // in base units. With factor 12 for unit 1, a batch of 1 in unit 1 plus 2 base
                // gives 14, and a batch of 3 base gives 3. Unit 1 then totals 1, the base totals
                // 5, and actualStock becomes 17. Empty batch fields count as 0.
                for (int j = 0; j < currentGoods.batchList.size(); j++) {
                    double stock0 = !TextUtils.isEmpty(currentGoods.batchList.get(j).actualStock0) ? Double.valueOf(currentGoods.batchList.get(j).actualStock0) : 0;
                    double stock1 = !TextUtils.isEmpty(currentGoods.batchList.get(j).actualStock1) ? Double.valueOf(currentGoods.batchList.get(j).actualStock1) : 0;
                    double stock2 = !TextUtils.isEmpty(currentGoods.batchList.get(j).actualStock2) ? Double.valueOf(currentGoods.batchList.get(j).actualStock2) : 0;
                    double stock3 = !TextUtils.isEmpty(currentGoods.batchList.get(j).actualStock3) ? Double.valueOf(currentGoods.batchList.get(j).actualStock3) : 0;
                    actualStock0 += stock0;
                    actualStock1 += stock1;
                    actualStock2 += stock2;
                    actualStock3 += stock3;

                    double total = ((currentGoods.goodsUnitTranslated3 * stock3) + (currentGoods.goodsUnitTranslated2 * stock2) + (currentGoods.goodsUnitTranslated1 * stock1) + (stock0));
                    currentGoods.batchList.get(j).actualStock = AndroidUtil.formatDouble(total);
                    sumTotal += total;
                }

                // The summed counts replace the item's previous per-unit and total values every
                // time this runs.
                currentGoods.actualStock0 = AndroidUtil.formatDouble(actualStock0);
                currentGoods.actualStock1 = AndroidUtil.formatDouble(actualStock1);
                currentGoods.actualStock2 = AndroidUtil.formatDouble(actualStock2);
                currentGoods.actualStock3 = AndroidUtil.formatDouble(actualStock3);
                currentGoods.actualStock = AndroidUtil.formatDouble(sumTotal);
                if (actualStock0Et != null)
                    actualStock0Et.setText(currentGoods.actualStock0);
                if (actualStock1Et != null)
                    actualStock1Et.setText(currentGoods.actualStock1);
                if (actualStock2Et != null)
                    actualStock2Et.setText(currentGoods.actualStock2);
                // The early return comes at the last step, so only the unit 3 field write is
                // skipped when that row is not bound.
                if (actualStock3Et == null) {
                    return;
                }
                actualStock3Et.setText(currentGoods.actualStock3);
            } else {
                // Single-unit items add up each batch's actualStock, skipping empty ones, and show
                // the result in the one field.
                for (int j = 0; j < currentGoods.batchList.size(); j++) {
                    if (!TextUtils.isEmpty(currentGoods.batchList.get(j).actualStock)) {
                        actualStock += Double.valueOf(currentGoods.batchList.get(j).actualStock);
                    }
                }
                currentGoods.actualStock = AndroidUtil.formatDouble(actualStock);
                actualStockEt.setText(currentGoods.actualStock);
            }
        }
    }
}
