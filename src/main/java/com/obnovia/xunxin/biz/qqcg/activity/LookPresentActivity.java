/*
 * Shows one gift read-only: it loads a Present from PresentDao by the "present_id" extra and fills
 * the labels with its name, count and score. Type 0 gifts show a network image and a pickup notice
 * built from their day count. Other types show the coupon drawable and their own description. The
 * VIP row is hidden when the lowest grade is 0.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db.dao.PresentDao;
import app.model2.Present;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class LookPresentActivity extends BaseActivity2 {
    private Present present;
    private TitleBar2 titleBar = null;
    private ImageView presentImage;
    private TextView nameView;
    private TextView numView;
    private TextView valuesView;
    private TextView explainView;
    private TextView lowestGradeView;
    private RelativeLayout vipLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_present_activity);

        Intent it = getIntent();
        // Falls back to id 0 when the extra is missing.
        int id = it.getIntExtra("present_id", 0);
        present = PresentDao.getInstance().getPresent(id);
        titleBar = getTitleBar();
        populateViews();
        initTitleBar();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {

        titleBar.setTitle("查看礼品", Color.rgb(0xff, 0xff, 0xff));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void populateViews() {
        presentImage = (ImageView) findViewById(R.id.add_iv);
        nameView = (TextView) findViewById(R.id.pname);
        numView = (TextView) findViewById(R.id.pnum);
        valuesView = (TextView) findViewById(R.id.pvalues);
        explainView = (TextView) findViewById(R.id.pexplain);
        lowestGradeView = (TextView) findViewById(R.id.lowest_grade);
        vipLayout = (RelativeLayout) findViewById(R.id.lrl5);
        nameView.setText(present.name);
        numView.setText(String.valueOf(present.num));
        valuesView.setText(String.valueOf(present.score));

        // For type 0 with day 7, the text reads "兑换礼品成功后7天内到店领取，逾期作废。".
        if (present.type == 0) {
            ImageLoader.getInstance().displayImage(present.pictureUrl,
                    presentImage, XunXinBizApplication.getInstance().goodsImageOptions);
            explainView.setText("兑换礼品成功后" + present.day
                    + "天内到店领取，逾期作废。");
        } else {
            presentImage.setImageResource(R.drawable.coupons);
            explainView.setText(present.description);
        }
        // A lowestGrade of 0 hides the whole row; a grade of 3 shows "VIP3".
        if (present.lowestGrade == 0) {
            vipLayout.setVisibility(View.GONE);
        } else {
            lowestGradeView.setText("VIP" + present.lowestGrade);
        }

    }
}
