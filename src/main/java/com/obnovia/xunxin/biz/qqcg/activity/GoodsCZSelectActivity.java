/*
 * Lets the user set goodsUnit to 1 or 0 on a shared Goods2 and, while it is 1, set weightUnit to 1
 * or 0, writing each tap straight into the object. start() stores the goods in the static sGoods
 * and launches the screen. onCreate closes at once if sGoods is missing; otherwise setupTitleBar
 * and setupViews build the screen. setupViews first paints the current goodsUnit and weightUnit,
 * then attaches row listeners that follow the same visibility rules. Both title buttons only
 * finish, because every change is already on the object.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.model2.Goods2;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class GoodsCZSelectActivity extends BaseActivity2 {
    /**
     * Passed in by start() rather than through the Intent. It must be set before onCreate runs,
     * because setupViews reads it right away. onDestroy sets it back to null once the screen is
     * finishing.
     */
    private static Goods2 sGoods;

    private RelativeLayout yesSelectLayout;
    private ImageView yesSelectImage;

    private RelativeLayout yesGjLayout;
    private ImageView yesGjImage;

    private RelativeLayout yesJLayout;
    private ImageView yesJImage;

    private RelativeLayout noSelectLayout;
    private ImageView noSelectImage;

    /**
     * Use this instead of a plain Intent. Otherwise sGoods is null and onCreate closes the screen.
     */
    public static void start(Context context, Goods2 goods) {
        // sGoods holds the caller's own object, not a copy, so every change made on this screen is
        // seen by the caller after it closes.
        sGoods = goods;
        Intent intent = new Intent(context, GoodsCZSelectActivity.class);
        context.startActivity(intent);
    }

    private void setupTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("称重商品", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Confirm does the same as back, because each row tap has already written goodsUnit or
        // weightUnit into sGoods.
        titleBar.setRightButton("   确定  ", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupViews() {
        yesSelectLayout = (RelativeLayout) findViewById(R.id.yes_sel_rl);
        yesSelectImage = (ImageView) findViewById(R.id.yes_sel_img);

        yesGjLayout = (RelativeLayout) findViewById(R.id.yes_sel_gj_rl);
        yesGjImage = (ImageView) findViewById(R.id.yes_sel_gj_img);

        yesJLayout = (RelativeLayout) findViewById(R.id.yes_sel_j_rl);
        yesJImage = (ImageView) findViewById(R.id.yes_sel_j_img);

        noSelectLayout = (RelativeLayout) findViewById(R.id.no_sel_rl);
        noSelectImage = (ImageView) findViewById(R.id.no_sel_img);

        // Initial state: goodsUnit 1 shows both weight rows and the yes check. Any other value,
        // not only 0, hides them and checks the no row. Within yes, weightUnit 1 checks the J row
        // and any other value checks the Gj row.
        if (sGoods.goodsUnit == 1) {
            yesGjLayout.setVisibility(View.VISIBLE);
            yesJLayout.setVisibility(View.VISIBLE);

            yesSelectImage.setVisibility(View.VISIBLE);
            noSelectImage.setVisibility(View.GONE);

            if (sGoods.weightUnit == 1) {
                yesJImage.setVisibility(View.VISIBLE);
                yesGjImage.setVisibility(View.GONE);
            } else {
                yesJImage.setVisibility(View.GONE);
                yesGjImage.setVisibility(View.VISIBLE);
            }
        } else {
            yesGjLayout.setVisibility(View.GONE);
            yesJLayout.setVisibility(View.GONE);

            yesSelectImage.setVisibility(View.GONE);
            noSelectImage.setVisibility(View.VISIBLE);
        }

        // These listeners repeat the initial branches above, so a change to one display rule must
        // be made in both places.
        yesSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoods.goodsUnit = 1;
                yesGjLayout.setVisibility(View.VISIBLE);
                yesJLayout.setVisibility(View.VISIBLE);

                yesSelectImage.setVisibility(View.VISIBLE);
                noSelectImage.setVisibility(View.GONE);

                if (sGoods.weightUnit == 1) {
                    yesJImage.setVisibility(View.VISIBLE);
                    yesGjImage.setVisibility(View.GONE);
                } else {
                    yesJImage.setVisibility(View.GONE);
                    yesGjImage.setVisibility(View.VISIBLE);
                }
            }
        });

        noSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // weightUnit is left as it is, so tapping yes again restores the earlier weight
                // choice; for example, 1 still checks the J row.
                sGoods.goodsUnit = 0;
                yesGjLayout.setVisibility(View.GONE);
                yesJLayout.setVisibility(View.GONE);

                yesSelectImage.setVisibility(View.GONE);
                noSelectImage.setVisibility(View.VISIBLE);
            }
        });

        yesGjLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The weight rows can only be tapped while they are visible, which is only while
                // goodsUnit is 1.
                sGoods.weightUnit = 0;
                yesJImage.setVisibility(View.GONE);
                yesGjImage.setVisibility(View.VISIBLE);
            }
        });

        yesJLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoods.weightUnit = 1;
                yesJImage.setVisibility(View.VISIBLE);
                yesGjImage.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews would dereference a null sGoods, so the screen closes before any layout is
        // set.
        if (sGoods == null) {
            finish();
            return;
        }
        setContentView(R.layout.goods_czse_activity);
        setupTitleBar();
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only on a real finish: a destroy for recreation, such as rotation, keeps sGoods so the
        // new instance can still read it.
        if (isFinishing()) {
            sGoods = null;
        }
    }
}
