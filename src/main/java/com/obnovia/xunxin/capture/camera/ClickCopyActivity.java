/*
 * Shows a string passed in the "result" extra in an editable field and lets the user copy it. Copy
 * puts the field's current text on the system clipboard as plain text labelled "scanString", shows
 * a toast and closes. An empty field only shows a toast and keeps the screen open. Cancel and the
 * title bar back button close the screen without copying.
 */
package com.obnovia.xunxin.capture.camera;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class ClickCopyActivity extends BaseActivity2 {
	private EditText codeText;
	private Button copyButton, cancelButton;
	private Context context;
	private ClipboardManager clipboardManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.click_copy_activity);
		context = this;

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("返回", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ClickCopyActivity.this.finish();
					}
				});

		Intent intent = getIntent();

		codeText = (EditText) this.findViewById(R.id.code_string);
		// The text can be edited before copying, and copy reads the field at click time, so any
		// edits are what get copied.
		codeText.setText(intent.getStringExtra("result"));
		copyButton = (Button) this.findViewById(R.id.copy);
		cancelButton = (Button) this.findViewById(R.id.cancel);

		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(codeText.getText().toString())) {
					// The clipboard service is looked up on each successful click, not at
					// creation.
					clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("scanString",
							codeText.getText().toString());
					clipboardManager.setPrimaryClip(clip);

					Toast.makeText(context, "已复制到剪切板", Toast.LENGTH_SHORT).show();
					// The screen closes only after a successful copy; no result is returned to the
					// caller.
					finish();
				} else {
					Toast.makeText(context, "复制内容不能为空", Toast.LENGTH_SHORT)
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
