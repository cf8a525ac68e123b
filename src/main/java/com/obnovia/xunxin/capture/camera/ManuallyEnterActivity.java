/*
 * Collects a code typed or pasted by the user and returns it to the activity that started this
 * one. OK puts the non-empty text in a "result" extra with RESULT_OK and finishes. Cancel and back
 * finish without setting a result, so the caller sees RESULT_CANCELED. The "type" extra only
 * changes the input hint.
 */
package com.obnovia.xunxin.capture.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class ManuallyEnterActivity extends BaseActivity2 {
	private String type;
	private EditText codeText;
	private Button okButton, cancelButton;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manually_enter_activity);
		context = this;

		// Read once at creation and used only for the hint below.
		type = getIntent().getStringExtra("type");

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("返回", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ManuallyEnterActivity.this.finish();
					}
				});

		codeText = (EditText) this.findViewById(R.id.code_string);
		// Matches "gift" in any letter case, for example "GIFT".
		if (type.equalsIgnoreCase("gift")) {
			codeText.setHint("请粘贴奖礼品码");
		}
		okButton = (Button) this.findViewById(R.id.is_ok);
		cancelButton = (Button) this.findViewById(R.id.cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(codeText.getText().toString())) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("result", codeText.getText().toString());
					intent.putExtras(bundle);
					((Activity) context).setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// Empty input keeps the screen open, so an empty string is never returned as a
					// result.
					Toast.makeText(context, "输入不能为空", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
