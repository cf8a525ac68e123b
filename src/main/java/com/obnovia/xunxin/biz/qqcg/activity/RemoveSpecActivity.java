/*
 * Lets the user map each old spec onto one of the new specs whose specs string contains it, then
 * copies the old spec's id, prices, stock and related fields into the chosen new spec. start()
 * hands over both lists and a callback and launches the screen. onCreate builds one row per old
 * spec that has candidates, and each row's SpecClickListener changes that spec's rank. Committing
 * reports true to the callback, while either back path reports false.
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

import java.util.List;

/**
 * 迁移规格
 *
 */
public class RemoveSpecActivity extends BaseActivity2 {

	public interface OnFinishListener{
		public void onFinished(boolean success);
	}

	private LinearLayout container;
	
	/**
	 * The lists and callback travel through static fields, not the Intent. start() must set them
	 * before launch, and onDestroy clears them once the screen finishes.
	 */
	private static List<Goods> oldSpecs;
	private static List<Goods> newSpecs;
	private static OnFinishListener finishCallback;
	
	public static void start(Context context, List<Goods> oldSpecs, List<Goods> newSpecs, OnFinishListener onFinishListener){
		finishCallback = onFinishListener;
		RemoveSpecActivity.oldSpecs = oldSpecs;
		RemoveSpecActivity.newSpecs = newSpecs;
		context.startActivity(new Intent(context, RemoveSpecActivity.class));
	}

	/**
	 * rank indexes the subGoods candidates built in onCreate. The size check skips old specs that
	 * have no candidates or an out-of-range rank. For example, rank 1 with two candidates writes
	 * into the second candidate.
	 */
	private void commitSpecs(){

		// 将旧规格的数据写入所选的新规格
		for (int i = 0; i < oldSpecs.size(); i++) {
			Goods oldG = oldSpecs.get(i);
			if (oldG.subGoods.size() > oldG.rank){
				
				// The id is copied along with the values, so the chosen new spec takes over the
				// old spec's id.
				oldG.subGoods.get(oldG.rank).id = oldG.id;
				oldG.subGoods.get(oldG.rank).price = oldG.price;
				oldG.subGoods.get(oldG.rank).promotePrice = oldG.promotePrice;
				oldG.subGoods.get(oldG.rank).pv = oldG.pv;
				oldG.subGoods.get(oldG.rank).goodsNumber = oldG.goodsNumber;
				oldG.subGoods.get(oldG.rank).barcode = oldG.barcode;
				oldG.subGoods.get(oldG.rank).thumb = oldG.thumb;
				oldG.subGoods.get(oldG.rank).salesBase = oldG.salesBase;
				oldG.subGoods.get(oldG.rank).stock = oldG.stock;
			}
		}

		// The callback runs before finish(), and onDestroy clears it afterwards.
		if (finishCallback != null){
			finishCallback.onFinished(true);
		}
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		// The system back button finishes the screen first and then reports false.
		super.onBackPressed();
		if (finishCallback != null){
			finishCallback.onFinished(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remove_spec_activity);
		
		TitleBar2 actionBar = getTitleBar();
		actionBar.setTitle("迁移规格", Color.rgb(0xFF, 0xFF, 0xFF));
		actionBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveSpecActivity.this.finish();
				if (finishCallback != null){
					finishCallback.onFinished(false);
				}
			}
		});
		actionBar.setRightButton(" 完成   ", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitSpecs();
			}
		});

		container = (LinearLayout) findViewById(R.id.remove_ll);
		container.removeAllViews();
		Goods old;
		for(int i=0;i<oldSpecs.size();i++){

			old = oldSpecs.get(i);
			// Candidates are rebuilt from scratch each time onCreate runs, so a recreated screen
			// doesn't duplicate them.
			old.subGoods.clear();
			
			for(int j=0;j<newSpecs.size();j++){
				// A new spec is a candidate when its specs string contains the old one but is not
				// equal to it. For example, old "red" matches "red,XL" but not "red" itself.
				if (newSpecs.get(j).specs.contains(old.specs) && !newSpecs.get(j).specs.equals(old.specs)){
					old.subGoods.add(newSpecs.get(j));
				}
			}
			
			// Old specs with no candidates get no row, and commitSpecs later skips them because
			// their subGoods is empty.
			if (old.subGoods.size() == 0)continue;
			
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.remove_spec_select_item, null);
			TextView oldName = (TextView) view.findViewById(R.id.old_name);
			TextView newName = (TextView) view.findViewById(R.id.new_name);
			oldName.setText(old.specsName);
			if (old.subGoods.size()>0){
				newName.setText(old.subGoods.get(0).specsName);
			}
			// The listener shares this goods and label, so a choice in the popup updates both rank
			// and the text shown.
			view.setOnClickListener(new SpecClickListener(RemoveSpecActivity.this,old,newName));
			container.addView(view);
		}
		
		// When no row was added there is nothing to choose, so the copy and the success callback
		// happen at once and the screen finishes.
		if (container.getChildCount() == 0){
			commitSpecs();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static fields are cleared only when the screen is finishing, so a configuration
		// change keeps the lists for the recreated screen.
		if (isFinishing()) {
			oldSpecs = null;
			newSpecs = null;
			finishCallback = null;
		}
	}
}
