/*
 * Sets whether a Goods2 handed over by start() is a pre-sale item, and its delivery date, editing
 * the object in place. onCreate closes the screen when config is null, and otherwise calls
 * initViews. initViews draws the yes/no checks from isBooking and turns an all-digit delivery time
 * into yyyy-MM-dd text. The date row opens a DatePickerPopup whose chosen string is written into
 * config and shown.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model2.Goods2;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.popup.DatePickerPopup;

/**
 * 商品管理,预售设置
 */
public class GoodsYSSetActivity extends BaseActivity2 {
    /**
     * Set by start() and edited in place, and both title buttons just close the screen. It is null
     * after the screen finishes, so the screen must be opened through start(); without it onCreate
     * closes the screen.
     */
    private static Goods2 config;

    private RelativeLayout yesRow, noRow, timeRow;
    private TextView timeText;
    private ImageView yesCheck, noCheck;

    public static void start(Context context, Goods2 config) {
        GoodsYSSetActivity.config = config;
        Intent intent = new Intent(context, GoodsYSSetActivity.class);
        context.startActivity(intent);
    }

    private void initTitleBar() {
        TitleBar2 mAppBar = getTitleBar();
        mAppBar.setTitle("预售商品", Color.rgb(0xff, 0xff, 0xff));
        mAppBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsYSSetActivity.this.finish();
            }
        });
        mAppBar.setRightButton("   确定  ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsYSSetActivity.this.finish();
            }
        });
    }

    private void initViews() {
        yesRow = (RelativeLayout) findViewById(R.id.yes_sel_rl);
        yesCheck = (ImageView) findViewById(R.id.yes_sel_img);
        noRow = (RelativeLayout) findViewById(R.id.no_sel_rl);
        noCheck = (ImageView) findViewById(R.id.no_sel_img);
        timeRow = (RelativeLayout) findViewById(R.id.ys_sel_time_rl);
        timeText = (TextView) findViewById(R.id.ys_sel_time_tv);

        // A value of 1 shows the yes check and the date row; any other value shows the no check
        // and hides the date row.
        if (config.isBooking == 1) { // 预售
            yesCheck.setVisibility(View.VISIBLE);
            timeRow.setVisibility(View.VISIBLE);
            noCheck.setVisibility(View.GONE);
        } else {
            yesCheck.setVisibility(View.GONE);
            timeRow.setVisibility(View.GONE);
            noCheck.setVisibility(View.VISIBLE);
        }
        yesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to pre-sale leaves bookingDeliveryTime as it was, so an earlier date
                // shows again.
                config.isBooking = 1;
                yesCheck.setVisibility(View.VISIBLE);
                timeRow.setVisibility(View.VISIBLE);
                noCheck.setVisibility(View.GONE);
            }
        });
        noRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching off keeps the stored date; only the flag changes.
                config.isBooking = 0;
                yesCheck.setVisibility(View.GONE);
                timeRow.setVisibility(View.GONE);
                noCheck.setVisibility(View.VISIBLE);
            }
        });

        // An empty value or "0" leaves the date text blank.
        if (!TextUtils.isEmpty(config.bookingDeliveryTime) && !config.bookingDeliveryTime.equalsIgnoreCase("0")) {
            // An all-digit value is passed to formatSecondsTime with the yyyy-MM-dd pattern and
            // written back, so config then holds the formatted string and a second visit skips
            // this conversion.
            if (TextUtils.isDigitsOnly(config.bookingDeliveryTime)) {
                config.bookingDeliveryTime = DateUtil.formatSecondsTime(Long.parseLong(config.bookingDeliveryTime), "yyyy-MM-dd"); // 格式化时间
            }
            timeText.setText(config.bookingDeliveryTime);
        }

        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerPopup pop = new DatePickerPopup(GoodsYSSetActivity.this, new DatePickerPopup.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        config.bookingDeliveryTime = date;
                        timeText.setText(config.bookingDeliveryTime);
                    }
                });
                // The current value, which may still be empty or "0", is passed as the picker's
                // starting date.
                pop.showDatePicker(config.bookingDeliveryTime); // 时间
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.goods_yssz_activity);
        initTitleBar();
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            config = null;
        }
    }
}
