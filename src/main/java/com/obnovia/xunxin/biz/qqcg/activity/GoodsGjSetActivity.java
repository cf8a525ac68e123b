/*
 * Edits the advanced settings of one Goods2 item in place, handed over through a static field that
 * start sets before launching the activity. onCreate builds the screen through initViews, which
 * loads the item's values into the views and wires edit fields and toggle rows that write straight
 * back to the same object. Other rows open popups or further activities that change that object
 * too. onResume re-renders every summary text derived from the item, so changes made elsewhere
 * show on return, and popups call onResume on dismissal for the same reason. The static reference
 * is cleared in onDestroy only when the activity is finishing.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.Goods2;
import app.broadcast.StorePrefs;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.GoodsZtSetPopup;
import com.obnovia.xunxin.biz.qqcg.view.popup.SaleCtrlPopup;

/**
 * 高级设置
 */
public class GoodsGjSetActivity extends BaseActivity2 {
    private Context context;

    // 商品状态
    private TextView statusText;

    // 是否计量
    private TextView unitText;

    // 上下架
    private TextView shelfStatusText;

    // 预售商品
    private TextView presaleText;

    // 销售类型
    private TextView salesTypeText;

    // 优惠券
    private TextView couponText;

    // 积分使用
    private ImageView pointsUseImage;

    // 会员折扣
    private ImageView memberDiscountImage;

    // 积分赠送
    private TextView pointsGiftText;

    private TextView bulkShippingText;

    private TextView retailShippingText;

    /**
     * Shared between start and the created instance instead of being put in the Intent, so the
     * object edited here is the very one the caller passed, and the caller sees changes without
     * any result being returned.
     */
    private static Goods2 goods;

    /**
     * goods must be assigned before startActivity, because onCreate reads it and finishes at once
     * when it is null.
     */
    public static void start(Context context, Goods2 item) {
        Intent starter = new Intent(context, GoodsGjSetActivity.class);
        goods = item;
        context.startActivity(starter);
    }

    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("高级设置", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        View.OnClickListener listener;

        getTitleBar();

        // 税率项按店铺设置显示
        LinearLayout line = (LinearLayout) findViewById(R.id.xiaoshousuilv_ll);
        // Each tax row is made visible only when its store setting equals "1" (case-insensitive);
        // otherwise it keeps the visibility the layout gives it.
        if (StorePrefs.getInstance().getSaleTaxRateCtrl().equalsIgnoreCase("1")) {
            line.setVisibility(View.VISIBLE);
        }
        RelativeLayout purchaseTaxLine = (RelativeLayout) findViewById(R.id.caigousuilv_rl);
        if (StorePrefs.getInstance().getPurchaseTaxRateCtrl().equalsIgnoreCase("1")) {
            purchaseTaxLine.setVisibility(View.VISIBLE);
        }

        // 商品状态
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.spzt_rl);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup works on goods; calling onResume by hand on dismissal re-runs the
                // summary rendering so statusText reflects whatever the popup changed.
                new GoodsZtSetPopup(context, goods, new GoodsZtSetPopup.DismissListener() {
                    @Override
                    public void onDismissed() {
                        onResume();
                    }
                });
            }
        };
        relativeLayout.setOnClickListener(listener);
        statusText = (TextView) findViewById(R.id.spzt_tv);

        retailShippingText = (TextView) findViewById(R.id.tcps_tv);
        relativeLayout = (RelativeLayout) findViewById(R.id.tcps_rl);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The third argument selects the delivery mode the next screen edits: 0 for this
                // row, whose text onResume derives from noSendPrice and freightType, and 1 for the
                // row below, derived from cityNoSendPrice and cityFreightType.
                GoodsTCPSActivity.start(context, goods, 0);
            }
        };
        relativeLayout.setOnClickListener(listener);

        bulkShippingText = (TextView) findViewById(R.id.cjps_tv);
        relativeLayout = (RelativeLayout) findViewById(R.id.cjps_rl);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsTCPSActivity.start(context, goods, 1);
            }
        };
        relativeLayout.setOnClickListener(listener);

        // 是否计量
        relativeLayout = (RelativeLayout) findViewById(R.id.czsp_rl);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsCZSelectActivity.start(context, goods);
            }
        };
        relativeLayout.setOnClickListener(listener);
        unitText = (TextView) findViewById(R.id.czsp_tv);

        // 发货地址
        EditText editText = (EditText) findViewById(R.id.from_address_et);
        // The text is filled before the watcher is attached, so the initial setText does not fire
        // afterTextChanged and write the value back.
        editText.setText(goods.fromAddress);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                goods.fromAddress = s.toString();
            }
        });

        // 商品重量
        editText = (EditText) findViewById(R.id.goods_weight_et);
        // Zero or negative weights show as an empty field rather than "0.0"; a weight of 2.5 shows
        // as "2.5".
        if (goods.goodsWeight > 0) {
            editText.setText(goods.goodsWeight + "");

        } else {
            editText.setText("");
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text and a lone "." both store 0, since Double.parseDouble cannot parse
                // either; typing "1.5" stores 1.5, and clearing the field stores 0.
                if (!TextUtils.isEmpty(s.toString()) && !".".equals(s.toString())) {
                    goods.goodsWeight = Double.parseDouble(s.toString());
                } else {
                    goods.goodsWeight = 0;
                }
            }
        });

        // 销售税率
        editText = (EditText) findViewById(R.id.sale_tax_rate_et);
        // Same display rule as the weight: only positive rates are shown.
        if (goods.saleTaxRate > 0) {
            editText.setText(goods.saleTaxRate + "");
        } else {
            editText.setText("");
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same parsing rule as the weight field: empty or "." stores 0, anything else is
                // parsed as a double.
                if (!TextUtils.isEmpty(s.toString()) && !".".equals(s.toString())) {
                    goods.saleTaxRate = Double.parseDouble(s.toString());
                } else {
                    goods.saleTaxRate = 0;
                }
            }
        });

        // 采购税率
        editText = (EditText) findViewById(R.id.purchase_tax_rate_et);
        if (goods.purchaseTaxRate > 0) {
            editText.setText(goods.purchaseTaxRate + "");
        } else {
            editText.setText("");
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same parsing rule again, for the purchase tax rate.
                if (!TextUtils.isEmpty(s.toString()) && !".".equals(s.toString())) {
                    goods.purchaseTaxRate = Double.parseDouble(s.toString());
                } else {
                    goods.purchaseTaxRate = 0;
                }
            }
        });

        // 上下架
        relativeLayout = (RelativeLayout) findViewById(R.id.sjzt_rl);
        shelfStatusText = (TextView) findViewById(R.id.sjzt_tv);
        // Only goodsState 1 reads as on shelf; any other value is shown as off.
        shelfStatusText.setText(goods.goodsState == 1 ? "上架" : "下架");
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking from 1 sets 0, and from any other value sets 1, so one click normalises
                // an unexpected state to on shelf.
                if (goods.goodsState == 1) {
                    goods.goodsState = 0;
                    shelfStatusText.setText("下架");
                } else {
                    goods.goodsState = 1;
                    shelfStatusText.setText("上架");
                }
            }
        });

        // 预售商品
        relativeLayout = (RelativeLayout) findViewById(R.id.yssp_rl);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsYSSetActivity.start(context, goods);
            }
        });
        presaleText = (TextView) findViewById(R.id.yssp_tv);

        // 销售类型
        relativeLayout = (RelativeLayout) findViewById(R.id.xslx_rl);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaleCtrlPopup(context, goods, new SaleCtrlPopup.OnPopupDismissedListener() {
                    @Override
                    public void onDismissed() {
                        onResume();
                    }
                });
            }
        });
        salesTypeText = (TextView) findViewById(R.id.xslx_tv);

        // 优惠券
        relativeLayout = (RelativeLayout) findViewById(R.id.yhq_rl);
        couponText = (TextView) findViewById(R.id.yhq_tv);
        // Same toggle pattern as the shelf state: only 1 counts as allowed, and a click flips
        // between 1 and 0 while updating the label.
        couponText.setText(goods.allowCoupon == 1 ? "可使用" : "不可使用");
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.allowCoupon == 1) {
                    goods.allowCoupon = 0;
                    couponText.setText("不可使用");
                } else {
                    goods.allowCoupon = 1;
                    couponText.setText("可使用");
                }
            }
        });

        // 积分使用
        relativeLayout = (RelativeLayout) findViewById(R.id.jfsy_rl);
        pointsUseImage = (ImageView) findViewById(R.id.jfsy_img);
        // creditSwitch 1 shows the _x drawable and any other value the _y drawable; the click
        // handler below flips between 1 and 0 and swaps the drawable to match.
        if (goods.creditSwitch == 1) {
            pointsUseImage.setBackgroundResource(R.drawable.add_goods_spec_x);
        } else {
            pointsUseImage.setBackgroundResource(R.drawable.add_goods_spec_y);
        }
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.creditSwitch == 1) {
                    goods.creditSwitch = 0;
                    pointsUseImage.setBackgroundResource(R.drawable.add_goods_spec_y);
                } else {
                    goods.creditSwitch = 1;
                    pointsUseImage.setBackgroundResource(R.drawable.add_goods_spec_x);
                }
            }
        });

        // 会员折扣
        relativeLayout = (RelativeLayout) findViewById(R.id.hyzk_rl);
        memberDiscountImage = (ImageView) findViewById(R.id.hyzk_img);
        // Same drawable and toggle pattern as the points switch, applied to discountCtrl.
        if (goods.discountCtrl == 1) {
            memberDiscountImage.setBackgroundResource(R.drawable.add_goods_spec_x);
        } else {
            memberDiscountImage.setBackgroundResource(R.drawable.add_goods_spec_y);
        }
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.discountCtrl == 1) {
                    goods.discountCtrl = 0;
                    memberDiscountImage.setBackgroundResource(R.drawable.add_goods_spec_y);
                } else {
                    goods.discountCtrl = 1;
                    memberDiscountImage.setBackgroundResource(R.drawable.add_goods_spec_x);
                }
            }
        });

        // 积分赠送
        relativeLayout = (RelativeLayout) findViewById(R.id.jfzs_rl);
        pointsGiftText = (TextView) findViewById(R.id.jfzs_tv);
        // Same 1/0 toggle, with sendCreditCtrl 1 labelled as the system default and any other
        // value as no gift.
        pointsGiftText.setText(goods.sendCreditCtrl == 1 ? "系统默认" : "无赠送");
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goods.sendCreditCtrl == 1) {
                    goods.sendCreditCtrl = 0;
                    pointsGiftText.setText("无赠送");
                } else {
                    goods.sendCreditCtrl = 1;
                    pointsGiftText.setText("系统默认");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers a launch that bypassed start and a launch after the static was cleared; the
        // activity closes before any view is built.
        if (goods == null) {
            finish();
            return;
        }

        setContentView(R.layout.goods_gjset_activity);
        context = this;

        initTitleBar();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing only on a real finish keeps the item available for an instance recreated after
        // a configuration change, which would otherwise find goods null and close in onCreate.
        if (isFinishing()) {
            goods = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 商品状态
        if (statusText != null) {
            // Labels are joined with padding spaces; isHot 1 and isAbroad 1 give " 热卖  境外商品 ", and
            // no flags give an empty text.
            String text = "";
            if (goods.isHot == 1) {
                text += " 热卖 ";
            }

            if (goods.isSpecial == 1) {
                text += " 精选 ";
            }

            if (goods.isChains == 1) {
                text += " 接龙 ";
            }

            if (goods.isAbroad == 1) {
                text += " 境外商品 ";
            }
            statusText.setText(text);
        }

        // 是否计量商品
        if (unitText != null) {
            // Only goodsUnit 1 counts as metered; the unit label then depends on weightUnit, with
            // 1 shown as 斤 and any other value as 公斤.
            if (goods.goodsUnit == 1) {
                unitText.setText(goods.weightUnit == 1 ? "斤" : "公斤");
            } else {
                unitText.setText("否");
            }
        }

        if (retailShippingText != null) {
            // noSendPrice 1 takes precedence, so freightType is consulted only when it is not 1.
            if (goods.noSendPrice == 1) {
                retailShippingText.setText("0元起送");

            } else {
                if (goods.freightType == 0) {
                    retailShippingText.setText("按起送价运费模板");
                } else {
                    retailShippingText.setText("按件/重量运费模板");
                }
            }
        }

        if (bulkShippingText != null) {
            // Same precedence for the second delivery mode, using the city fields.
            if (goods.cityNoSendPrice == 1) {
                bulkShippingText.setText("0元起送");

            } else {
                if (goods.cityFreightType == 0) {
                    bulkShippingText.setText("按起送价运费模板");
                } else {
                    bulkShippingText.setText("按件/重量运费模板");
                }
            }
        }

        // 预售商品
        if (presaleText != null) {
            if (goods.isBooking == 1) {
                // An empty value or "0" leaves the label untouched. An all-digit value is passed
                // to DateUtil.formatSecondsTime and the formatted "yyyy-MM-dd" string replaces the
                // field on goods itself, so later resumes see a non-digit string and skip the
                // conversion.
                if (!TextUtils.isEmpty(goods.bookingDeliveryTime) && !goods.bookingDeliveryTime.equalsIgnoreCase("0")) {
                    if (TextUtils.isDigitsOnly(goods.bookingDeliveryTime)) {
                        goods.bookingDeliveryTime = DateUtil.formatSecondsTime(Long.parseLong(goods.bookingDeliveryTime), "yyyy-MM-dd");
                    }
                    presaleText.setText(goods.bookingDeliveryTime);
                }
            } else {
                presaleText.setText("否");
            }
        }

        if (salesTypeText != null) {
            // Same space-padded concatenation as the status text; with neither channel set to 1
            // the label is empty.
            String text = "";
            if (goods.onlineSaleCtrl == 1) {
                text += " 线上商城 ";
            }
            if (goods.pickupSaleCtrl == 1) {
                text += " 线下门店 ";
            }
            salesTypeText.setText(text);
        }
    }
}
