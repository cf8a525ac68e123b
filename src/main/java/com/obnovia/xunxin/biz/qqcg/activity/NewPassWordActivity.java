/*
 * Lets a user set a new password for the username passed in the "username" intent extra. Tapping
 * save runs submit, which checks the input, shows the loading overlay and asks LoginHttpInterface
 * to update the password. The reply comes back to resultHandler with what equal to R.id.save. On
 * success, when the "datas" field is "true", a dialog is shown whose button closes the screen;
 * otherwise the error code and message are logged.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import org.json.JSONException;

public class NewPassWordActivity extends BaseActivity2 implements
		View.OnClickListener {

	private EditText newPasswordInput, confirmPasswordInput;
	private String newPassword, confirmPassword;
	private Button saveButton;

	private LinearLayout waitingLayout; // 用来提示用户的界面，主要控制加载
	private String username;

	private TitleBar2 titleBar = null;

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The request id is the save button's view id, so this case matches only replies to
			// submit.
			case R.id.save:
				waitingLayout.setVisibility(View.GONE);
				Bundle data = msg.getData();
				final HttpResult result = (HttpResult) data
						.getSerializable("result");
				if (result.isSuccess()) {
					try {
						// A success whose "datas" is anything other than "true" shows nothing, and
						// the return still leaves the loading overlay hidden.
						if (result.getJson().getString("datas")
								.equals("true")) {
							final ConfirmDialog dialog = new ConfirmDialog(
									NewPassWordActivity.this,
									"PassForgetActivity", 1);
							dialog.setMessage("恭喜您修改密码成功!");
							dialog.setTitle("");
							dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onClick() {
									dialog.dismiss();
									finish();
								}
							}, "确定");
							dialog.show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				} else {
					LogUtil.errorPair("PassForgetActivity", "login error:"
							+ result.getCode() + ", desc:"
							+ result.getMessage());
				}
				break;
			}
		}
	};

	private boolean validatePassword() {
		newPassword = newPasswordInput.getText().toString();
		// matches() checks the whole string, so the password must be 6 to 15 ASCII letters or
		// digits: "abc12" (5 chars) fails, "abc123" passes, and "abc-123" fails.
		if (!newPassword.matches("[a-zA-Z0-9]{6,15}$")) {
			Toast.makeText(NewPassWordActivity.this,"密码格式不对！密码由6-15个数字或字母组成",Toast.LENGTH_SHORT).show();
			return false;
		}
		confirmPassword = confirmPasswordInput.getText().toString();
		// Runs only after the format check, so a mismatch is reported only for a well-formed first
		// password.
		if (!confirmPassword.equals(newPassword)) {
			Toast.makeText(NewPassWordActivity.this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	private void initViews() {
		waitingLayout = getLoadingLayout();
		newPasswordInput = (EditText) findViewById(R.id.new_password);
		confirmPasswordInput = (EditText) findViewById(R.id.comfirm_new_password);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
	}

	/** 提交 */
	private void submit() {
		if (!validatePassword())
			return;
		// Validation runs before the network check, so input errors are shown even when offline.
		if (!NetworkUtil.isNetworkConnected(this)) {
			NetworkUtil.showNetworkErrorDialog(this);
			return;
		}
		MediaUtils.hideKeyboard(this);
		waitingLayout.setVisibility(View.VISIBLE);
		confirmPassword = confirmPasswordInput.getText().toString();
		newPassword = newPasswordInput.getText().toString();
		Log.d("PassForgetActivity", "submit new password");
		// The username comes from the launching intent; when that extra is absent this passes
		// null.
		new LoginHttpInterface(NewPassWordActivity.this, resultHandler,
				R.id.save).requestUpdateMemberPassword(username, newPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newpassword_activity);
		titleBar = getTitleBar();
		titleBar.setTitle("重置密码", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
