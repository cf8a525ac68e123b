/*
 * Shows one pending stock-take record, passed in through a static field, and lets the user edit
 * its actual quantity, remark and batch by writing the edits straight into that same record
 * object. start stores the record and puts the operation type and order type text into the intent.
 * onCreate reads both before initViews builds the screen, because the title, batch colour and
 * limit toasts depend on operType. The quantity is capped at the record's goodsNum by both a text
 * watcher and the plus and minus buttons. Confirm, delete and back close the page, while plus and
 * minus leave it open.
 */
package com.obnovia.stocktake.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtil;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.model.StocktakeRecord2;
import com.obnovia.stocktake.popup.GoodsBatchEditPopup;

public class GoodsDetailWaitActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backButton;
    private RelativeLayout plusButton, minusButton;
    private TextView okButton, deleteButton;

    private EditText actualNumEt;
    private RelativeLayout batchLayout;
    private EditText remarkEt;

    private TextView goodsNameText, goodsNumberText, goodsBarcodeText, specNameText, baseUnitText, batchText;
    private LinearLayout specNameLayout;
    /**
     * Holds the record by reference and is never cleared here, so every edit made on this page
     * changes the object that start was given.
     */
    private static StocktakeRecord2 goods;
    private int operType;
    private String orderTypeText;

    /**
     * The record travels only through the static field; just the two extras go into the intent, so
     * this method is the way to open the page.
     */
    public static void start(Context context, StocktakeRecord2 stocktakeRecord2, int type, String orderTypeText) {
        goods = stocktakeRecord2;
        Intent intent = new Intent(context, GoodsDetailWaitActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("order_type_text", orderTypeText);
        context.startActivity(intent);
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(IdResources.back_bt);
        backButton.setOnClickListener(this);

        deleteButton = (TextView) findViewById(IdResources.delete_bt);
        deleteButton.setOnClickListener(this);
        okButton = (TextView) findViewById(IdResources.ok_bt);
        okButton.setOnClickListener(this);

        TextView titleText = (TextView) findViewById(IdResources.title);
        goodsNameText = (TextView) findViewById(IdResources.goods_name);
        goodsNameText.setText(goods.goodsName);

        goodsNumberText = (TextView) findViewById(IdResources.spec_goods_number);
        goodsNumberText.setText(goods.goodsNumber);

        goodsBarcodeText = (TextView) findViewById(IdResources.spec_goods_barcode);
        goodsBarcodeText.setText(goods.barcode);

        specNameText = (TextView) findViewById(IdResources.spec_name);
        specNameLayout = (LinearLayout) findViewById(IdResources.spec_name_ll);
        if (!TextUtils.isEmpty(goods.specName)) {
            specNameText.setText(goods.specName);
        } else {
            specNameLayout.setVisibility(View.GONE);
        }

        TextView leftBottomText = (TextView) findViewById(IdResources.type_name_tv);
        TextView diff = (TextView) findViewById(IdResources.base_unit_name1);
        diff.setText(goods.goodsUnitName);
        baseUnitText = (TextView) findViewById(IdResources.base_unit_name);
        baseUnitText.setText(goods.goodsUnitName);

        plusButton = (RelativeLayout) findViewById(IdResources.jia_bt);
        plusButton.setOnClickListener(this);
        minusButton = (RelativeLayout) findViewById(IdResources.jian_bt);
        minusButton.setOnClickListener(this);

        remarkEt = (EditText) findViewById(IdResources.remark_et);
        remarkEt.setText(goods.remark);

        TextView diffNumText = (TextView) findViewById(IdResources.goods_num_tv);
        diffNumText.setText(goods.goodsNum);

        actualNumEt = (EditText) findViewById(IdResources.actual_num);
        actualNumEt.setText(AndroidUtil.formatDecimalString(goods.actualNum));
        // Puts the cursor at the end so that typing appends to the prefilled quantity.
        actualNumEt.setSelection(actualNumEt.length());
        actualNumEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is parsed with 0 passed as the fallback. Above the limit, the text is
                // replaced by the limit. The nested afterTextChanged that this setText triggers
                // then sees a value equal to the limit and does nothing, so there is no loop.
                // Example: with goodsNum "10", typing 12 becomes "10.0".
                double actualNum = AndroidUtil.parseDouble(s.toString(), 0);
                // An empty goodsNum makes the limit 0, so any positive entry is cut back to "0.0".
                double diffNum = TextUtils.isEmpty(goods.goodsNum) ? 0 : Double.parseDouble(goods.goodsNum);
                if (actualNum > diffNum) {
                    actualNumEt.setText(String.valueOf(diffNum));
                    actualNumEt.setSelection(actualNumEt.length());
                    Toast.makeText(GoodsDetailWaitActivity.this, operType == 1 ? ("不能超过待出(" + goods.goodsUnitName + ") " + diffNum)
                            : ("不能超过待入(" + goods.goodsUnitName + ") " + diffNum), Toast.LENGTH_SHORT).show();
                }
            }
        });

        batchLayout = (RelativeLayout) findViewById(IdResources.batch_rl);

        // Only operType 1 changes the title and bottom label; other values keep the layout's own
        // text.
        if (operType == 1) {
            titleText.setText(StringResourceIds.chukushangpin);
            leftBottomText.setText(StringResourceIds.daichuk);
        }

        // The batch row exists only when shelfLifeCtrl is "1" (case ignored). Otherwise batchText
        // stays null, which the null checks in the popup callback and onResume depend on.
        if (goods.shelfLifeCtrl.equalsIgnoreCase("1")) {
            batchLayout.setVisibility(View.VISIBLE);
            batchText = (TextView) findViewById(IdResources.batch);
            batchText.setText(goods.batch);
            // Red only for expired batches when operType is below 1, the same rule the popup
            // callback uses.
            batchText.setTextColor(goods.isExpired && operType < 1 ? Color.RED : Color.BLACK);
            batchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // operType 1, or an order type text equal to this literal, opens the batch
                    // selection screen. Every other case builds the popup, whose callback repaints
                    // the batch text and colour.
                    if (operType == 1 || "调拨".equalsIgnoreCase(orderTypeText)) {
                        GoodsBatchSelectActivity.start(GoodsDetailWaitActivity.this, goods, operType, orderTypeText);
                    } else {
                        GoodsBatchEditPopup popup = new GoodsBatchEditPopup(GoodsDetailWaitActivity.this, goods, new ActionCallback() {
                            @Override
                            public void onAction() {
                                if (batchText != null) {
                                    batchText.setText(goods.batch);
                                    batchText.setTextColor(goods.isExpired && operType < 1 ? Color.RED : Color.BLACK);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            batchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Back has no body, so like delete and confirm it falls through to finish at the end.
        if (v.getId() == IdResources.back_bt) {
            // back only closes the page
        } else if (v.getId() == IdResources.delete_bt) {
            // Only flags the record; quantity, remark and batch are left as they were.
            goods.isEmptyBatch = true;
        } else if (v.getId() == IdResources.ok_bt) {
            goods.actualNum = actualNumEt.getText().toString();
            // Empty input is stored as "0". Only the exact text "0" is matched, so "0.0" is saved
            // unchanged.
            if (TextUtils.isEmpty(goods.actualNum) || goods.actualNum.equalsIgnoreCase("0")) {
                goods.actualNum = "0";
            }
            goods.remark = remarkEt.getText().toString();
        } else if (v.getId() == IdResources.jia_bt) {
            double actualNum = TextUtils.isEmpty(actualNumEt.getText().toString()) ? 0 : Double.parseDouble(actualNumEt.getText().toString());
            double diffNum = TextUtils.isEmpty(goods.goodsNum) ? 0 : Double.parseDouble(goods.goodsNum);
            // Example: limit 5 and field "4.5" give 5.5, which exceeds 5, so the value is clamped
            // to 5 and the toast is shown.
            actualNum += 1;
            if (actualNum > diffNum) {
                actualNum = diffNum;
                Toast.makeText(this, operType == 1 ? ("不能超过待出(" + goods.goodsUnitName + ") " + diffNum)
                        : ("不能超过待入(" + goods.goodsUnitName + ") " + diffNum), Toast.LENGTH_SHORT).show();
            }
            actualNumEt.setText(AndroidUtil.formatDouble(actualNum));
            actualNumEt.setSelection(actualNumEt.length());
            // Plus and minus return early so that the page stays open after a step.
            return;
        } else if (v.getId() == IdResources.jian_bt) {
            double actualNum = TextUtils.isEmpty(actualNumEt.getText().toString()) ? 0 : Double.parseDouble(actualNumEt.getText().toString());
            double diffNum = TextUtils.isEmpty(goods.goodsNum) ? 0 : Double.parseDouble(goods.goodsNum);
            // Example: field "1" drops to 0 and is raised to 1 below, so minus never goes under 1;
            // an empty field gives -1 and also ends at 1. The upper check only applies when the
            // field held more than the limit plus one.
            actualNum -= 1;
            if (actualNum > diffNum) {
                actualNum = diffNum;
                Toast.makeText(this, operType == 1 ? ("不能超过待出(" + goods.goodsUnitName + ") " + diffNum)
                        : ("不能超过待入(" + goods.goodsUnitName + ") " + diffNum), Toast.LENGTH_SHORT).show();
            }
            if (actualNum < 1) {
                actualNum = 1;
            }
            actualNumEt.setText(AndroidUtil.formatDouble(actualNum));
            actualNumEt.setSelection(actualNumEt.length());
            return;
        } else {
            return;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_wait_detail);
        // goods is null if the activity is created without start having set it, and the page then
        // closes at once.
        if (goods == null) {
            finish();
            return;
        }

        // Read before initViews, which uses operType and orderTypeText while wiring the views.
        operType = getIntent().getIntExtra("type", 0);
        orderTypeText = getIntent().getStringExtra("order_type_text");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the shared record's batch so that a batch changed while another screen was on
        // top shows on return; the colour is not refreshed here.
        if (batchText != null) {
            batchText.setText(goods.batch);
        }
    }
}
