/*
 * Edits the store's exchange rule text. onCreate takes the StoreInfo from StorePrefs and puts its
 * exchangeRule into the input. The title bar's finish button rejects a blank rule; otherwise it
 * sends the rule with LazyClient under the field name "exchange_rule" and request code 1, which
 * resultHandler answers. The back key and the title-bar back both use hasChanges to decide whether
 * to confirm before leaving.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.net.result.HttpResult;

public class ExchageRuleActivity extends BaseActivity2 {

	private LinearLayout waitingLayout;
	private EditText ruleInput;
	private StoreInfo exchangeSettings;
	private Context context;
	
	private void showDiscardDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this, "ExchageRuleActivity", 1);
		dialog.setMessage("确定要放弃修改兑换规则?");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				ExchageRuleActivity.this.finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}	
		}, "取消");
		dialog.show();
	}
	
	private void setupTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("兑换规则", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(hasChanges()) {
						showDiscardDialog();
					}
					else {
						finish();
					}
				}
			});
		titleBar.setRightButton("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String rule = ruleInput.getText().toString().trim();
				if(TextUtils.isEmpty(rule)) {
					Toast.makeText(context, "兑换规则不能为空！", Toast.LENGTH_LONG).show();
					return ;
				}
				// exchangeSettings takes the new rule only once the server accepts it.
				waitingLayout.setVisibility(View.VISIBLE);
				new LazyClient(context, resultHandler, 1).updateStoreField("exchange_rule", rule);
			}
		});
	}
	
	/**
	 * Compares the trimmed input with the stored rule untrimmed, so a stored rule with a trailing
	 * space counts as changed even if untouched.
	 */
	private boolean hasChanges() {
		String rule = ruleInput.getText().toString().trim();
		if(exchangeSettings.exchangeRule.equals(rule)) {
			return false;
		}
		return true;
	}
	
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			switch (msg.what) {
			// Request 1 is the rule update. On success the trimmed input is written into
			// exchangeSettings before closing. On failure the server's message is shown and the
			// screen stays open for another try.
			case 1: {
				waitingLayout.setVisibility(View.GONE);
				if (result.isSuccess()) {
					exchangeSettings.exchangeRule = ruleInput.getText().toString().trim();
					Toast.makeText(context, "更改成功", Toast.LENGTH_LONG).show();
					ExchageRuleActivity.this.finish();
				} else {
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}
			}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_rule_activity);
		context = this;
		
		exchangeSettings = StorePrefs.getInstance().getStoreInfo();
		waitingLayout = (LinearLayout) findViewById(R.id.xunxin_waiting);
		ruleInput = (EditText) findViewById(R.id.rule);
		ruleInput.setText(exchangeSettings.exchangeRule);
		
		setupTitleBar();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, and it asks for confirmation only when hasChanges is true.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(hasChanges()) {
				showDiscardDialog();
			}
			else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
