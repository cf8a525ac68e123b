/*
 * Confirms the user's identity before the security-info change by checking the typed password on
 * the device. verifyPassword compares the input's MD5 hash with the password stored in
 * AppSettings, then opens PersonNewMibaoActivity and finishes on a match. A mismatch hides the
 * loading layout and shows a toast. resultHandler handles R.id.next messages the same way as the
 * other screens, opening the next screen when "datas" is "true".
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.Md5Util;
import app.util.NetworkUtil;
import app.util.MediaUtils;

import com.obnovia.srv.im.settings.AppSettings;

import org.json.JSONException;

/*
 修改密保-确认身份
 */
public class PersonComfirmMibaoActivity extends BaseActivity2 implements View.OnClickListener {

	private TitleBar2 titleBar = null;
	private EditText telInput;
	private Button nextButton;
	private LinearLayout progressLayout;
	private String password;

	/**
	 * Unlike the other screens, a failed result here also shows the server's message as a toast,
	 * not only a log entry.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.next) {
				progressLayout.setVisibility(View.GONE);
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					try {
						if (result.getJson().getString("datas").equals("true")) {
							Intent intent = new Intent();
							intent.setClass(PersonComfirmMibaoActivity.this,PersonNewMibaoActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(PersonComfirmMibaoActivity.this,"密保信息有误，请重新输入", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PersonComfirmMibaoActivity.this, "解析有误", Toast.LENGTH_SHORT).show();
					}
				} else {
					LogUtil.errorPair("PersonComfirmMibaoActivity", "login error:"+ result.getCode() + ", desc:"+ result.getMessage());
					Toast.makeText(PersonComfirmMibaoActivity.this,result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * The password is read from the field named telInput, which is bound to the passforget_tel
	 * view. An empty value shows a toast and returns false.
	 */
	private boolean validatePassword() {
		password = telInput.getText().toString();
		if(TextUtils.isEmpty(password)){
			Toast.makeText(PersonComfirmMibaoActivity.this,"密码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private void initViews() {
		progressLayout = getLoadingLayout();
		telInput = (EditText) findViewById(R.id.passforget_tel);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	private void verifyPassword() {
		if(validatePassword()){
			// A network connection is required even before the local comparison. Without one, the
			// error dialog and a toast are shown and nothing else happens.
			if (!NetworkUtil.isNetworkConnected(PersonComfirmMibaoActivity.this)) {
				NetworkUtil.showNetworkErrorDialog(PersonComfirmMibaoActivity.this);
				Toast.makeText(PersonComfirmMibaoActivity.this, "请检查网络，连接失败", Toast.LENGTH_SHORT).show();
				return;
			}
			MediaUtils.hideKeyboard(this);
			// The loading layout is shown here. On a match the activity finishes; on a mismatch it
			// is hidden again.
			progressLayout.setVisibility(View.VISIBLE);
			password = telInput.getText().toString();
			// The hash of the input is the receiver of equals, so a null stored password yields
			// false rather than an exception.
			if (Md5Util.md5(password).equals(AppSettings.getInstance().getPassword())) {
				Intent intent = new Intent();
				intent.setClass(this, PersonNewMibaoActivity.class);
				startActivity(intent);
				// Finishing removes this step from the back stack, so leaving the next screen
				// skips the password check.
				finish();
			} else {
				progressLayout.setVisibility(View.GONE);
				Toast.makeText(PersonComfirmMibaoActivity.this, "密码错误!", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			verifyPassword();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personcomfirmmibao_activity);
		titleBar = getTitleBar();
		titleBar.setTitle("修改密保", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PersonComfirmMibaoActivity.this.finish();
					}
				});
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
