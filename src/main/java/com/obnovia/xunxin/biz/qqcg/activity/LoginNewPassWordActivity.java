/*
 * Sets a new password for the username passed in the "username" intent extra. Tapping save runs
 * submitNewPassword, which validates both fields, checks the network, shows the loading layout and
 * sends the update through LoginHttpInterface. saveHandler receives the reply under R.id.save,
 * hides the loading layout, and either shows a success dialog that closes the screen or shows a
 * toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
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

import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import org.json.JSONException;

public class LoginNewPassWordActivity extends BaseActivity2 implements View.OnClickListener {
	private Button saveButton;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;

	private String username;
	private String newPassword;
	private String confirmPassword;
	private LinearLayout loadingLayout;
	private TitleBar2 titleBar = null;
	
	/**
	 * matches() must cover the whole string, so the password must be 6 to 15 ASCII letters or
	 * digits. For example "abc12" fails on length, "abc12!" fails on the symbol, and "abc123"
	 * passes. The confirm field must then equal it exactly, case included.
	 */
	private boolean validatePassword() {
		newPassword = newPasswordInput.getText().toString();
		if(!newPassword.matches("[a-zA-Z0-9]{6,15}$")){
			Toast.makeText(this, getResources().getString(R.string.registerpass_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		confirmPassword = confirmPasswordInput.getText().toString();
		if (!confirmPassword.equals(newPassword)) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void initViews() {
		this.loadingLayout = getLoadingLayout();
		newPasswordInput = (EditText) findViewById(R.id.new_password);
		confirmPasswordInput = (EditText) findViewById(R.id.comfirm_new_password);
		saveButton = (Button) findViewById(R.id.save);
		
		saveButton.setOnClickListener(this);
	}

	private void submitNewPassword() {
		if (validatePassword()) {
			if (!NetworkUtil.isNetworkConnected(this)) {
				NetworkUtil.showNetworkErrorDialog(this);
				return;
			}
			MediaUtils.hideKeyboard(this);
			
			loadingLayout.setVisibility(View.VISIBLE);
			// Reads both fields again; they hold the same text that validatePassword just checked.
			confirmPassword = confirmPasswordInput.getText().toString();
			newPassword = newPasswordInput.getText().toString();
			Log.d("PassForgetActivity", "submitting new password");
			LoginHttpInterface httpInterface = new LoginHttpInterface(this,
					saveHandler, R.id.save);
			// username comes from the starting intent in onCreate. If that extra was absent, null
			// is passed here.
			httpInterface.requestUpdateMemberPassword(username, newPassword);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.save) {
				// Hidden before the result is inspected, so every reply with this id clears the
				// loading state, whether it succeeded or failed.
				loadingLayout.setVisibility(View.GONE);
				HttpResult result = (HttpResult) msg.getData().getSerializable(
						"result");
				if (result.isSuccess()) {
					try {
						// Success needs both a successful HttpResult and a "datas" value equal to
						// the string "true". Any other value gives a failure toast, and a missing
						// key gives the parse-error toast.
						if (result.getJson().getString("datas")
								.equals("true")) {

							final ConfirmDialog dialog = new ConfirmDialog(
									LoginNewPassWordActivity.this,
									"PassForgetActivity",
									1);
							dialog.setMessage("恭喜您修改密码成功!");
							dialog.setTitle("");
							dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onClick() {
									// The screen closes only when the user confirms the success
									// dialog, and the dialog is dismissed before the activity
									// finishes.
									dialog.dismiss();
									LoginNewPassWordActivity.this.finish();
								}
							}, "确定");
							dialog.show();
						} else {
							Toast.makeText(LoginNewPassWordActivity.this, "修改密码失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(LoginNewPassWordActivity.this, "解析有误",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					LogUtil.errorPair("PassForgetActivity", "login error:"
							+ result.getCode() + ", desc:" + result.getMessage());
					Toast.makeText(LoginNewPassWordActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newpassword_activity);
		
		titleBar = getTitleBar();
		titleBar.setTitle("重置密码", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginNewPassWordActivity.this.finish();
			}
		});
		this.username = getIntent().getStringExtra("username");
		initViews();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			submitNewPassword();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
