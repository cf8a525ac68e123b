/*
 * Shows one tappable row per spec in the static goodsSpecs table, and a tap opens
 * GoodsQiChuActivity for that spec with the stored pickMode. As in GoodsQiChuActivity, the inputs
 * travel through static fields set by start() rather than intent extras, and the table is dropped
 * only once the screen is finishing. The Goods objects are passed on as they are, so edits on the
 * detail screen land in the caller's table. Row order follows Hashtable iteration, which does not
 * keep insertion order.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.Goods;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.Hashtable;

/**
 * 设置规格期初库存列表
 */
public class GoodsQiChuDGGActivity extends BaseActivity2 {
	
    private Context context;

    /**
     * Set by start() before launch and cleared in onDestroy once the screen is finishing, so the
     * screen must be opened through start().
     */
    private static Hashtable<String, Goods> goodsSpecs;
    /**
     * Passed through unchanged as GoodsQiChuActivity's mode, where 1 sends quantity entry to the
     * batch screen.
     */
    private static int pickMode;

    public static void start(Context context, Hashtable<String,Goods> goodsSpecs, int pickMode) {
        Intent intent = new Intent(context, GoodsQiChuDGGActivity.class);
        GoodsQiChuDGGActivity.goodsSpecs = goodsSpecs;
        GoodsQiChuDGGActivity.pickMode = pickMode;
        context.startActivity(intent);
    }
    
    private LinearLayout listLayout;
    
    private void initViews() {
    	final TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("期初库存", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightButton("    ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
    
    private void loadSpecs() {
    	// Rows are built once in onCreate and are not rebuilt when the user returns from the
    	// detail screen.
    	listLayout = (LinearLayout) this.findViewById(R.id.list_ll);
    	
    	for(final Goods spec : goodsSpecs.values()) {
    		View item = LayoutInflater.from(context).inflate(R.layout.goods_qichudgg_item, null);
    		
    		TextView nameTv = (TextView) item.findViewById(R.id.spec_name_tv);
    		nameTv.setText(spec.specsName);
    		
    		item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GoodsQiChuActivity.start(context, spec, pickMode);
				}
			});
    		
    		listLayout.addView(item);
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without start() having set the table, the screen has nothing to list and closes at once.
		if (goodsSpecs == null) {
			finish();
			return;
		}
		this.setContentView(R.layout.goods_qichudgg_activity);
		context = this;
		
		initViews();
		loadSpecs();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			goodsSpecs = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
