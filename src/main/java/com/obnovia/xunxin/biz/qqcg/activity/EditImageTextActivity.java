package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * Edits the text of one photo of ViewPhotosActivity ("text" extra) and, in mode 1 ("com" extra,
 * 图片描述和商品绑定), the id of the goods the photo is bound to ("mgoods_id"). "完成" returns
 * RESULT_OK with "result" (the text) and "mgoods_id"; back returns nothing.
 */
public class EditImageTextActivity extends BaseActivity2 {

	private EditText textEdit;
	private EditText goodsIdEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_image_text_activity);
		final int mode = getIntent().getIntExtra("com", 0);
		String text = getIntent().getStringExtra("text");
		String goodsId = getIntent().getStringExtra("mgoods_id");

		textEdit = (EditText) findViewById(R.id.image_text_et);
		goodsIdEdit = (EditText) findViewById(R.id.image_goods_id_et);
		LinearLayout goodsLayout = (LinearLayout) findViewById(R.id.image_goods_ll);
		// A single space stands for "no text" in the photo list.
		textEdit.setText(text == null || text.trim().isEmpty() ? "" : text);
		goodsIdEdit.setText(goodsId == null ? "" : goodsId);
		goodsLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle(mode == 1 ? "图片描述和商品绑定" : "图片描述", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				String result = textEdit.getText().toString().trim();
				data.putExtra("result", result.isEmpty() ? " " : result);
				data.putExtra("mgoods_id", goodsIdEdit.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
