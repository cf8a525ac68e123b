/*
 * Collects an account name plus a contact value and asks the server whether they match, opening
 * NewPassWordActivity with that account on success. A tap on the next button runs submitForget,
 * which validates, checks connectivity, shows the loading layout and sends the request tagged with
 * R.id.next. The reply comes back on resultHandler with that same what value, which hides the
 * loading layout and branches on the "datas" field. The account, email and tel fields are shared
 * between validation and submission.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import org.json.JSONException;

public class PassForgetActivity extends BaseActivity2 implements View.OnClickListener {

	private TitleBar2 titleBar = null;
	private EditText accountInput, emailInput, telInput;
	private Button nextButton;
	private LinearLayout progressLayout;
	private String account,email,tel;

	/**
	 * Runs on the thread whose looper was current at construction, which here is the main thread,
	 * so it can touch views and show toasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.next) {
				progressLayout.setVisibility(View.GONE);
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					try {
						// A match is reported as the exact string "true" under "datas". Any other
						// value, such as "false", shows the mismatch toast and leaves the screen
						// open.
						if (result.getJson().getString("datas").equals("true")) {
							Intent intent = new Intent();
							intent.setClass(PassForgetActivity.this,NewPassWordActivity.class);
							intent.putExtra("username", account);
							startActivity(intent);
							// Finishing here means the back key on the new-password screen does
							// not come back to this form.
							finish();
						} else {
							Toast.makeText(PassForgetActivity.this,"密保信息有误，请重新输入", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PassForgetActivity.this,"服务器返回数据有误，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				} else {
					// On a failed request the loading layout is already hidden, and the error is
					// only logged, with no toast.
					LogUtil.errorPair("PassForgetActivity", "login error:"+ result.getCode() + ", desc:"+ result.getMessage());
				}
			}
		}
	};
	
	/**
	 * Returns true only when the account is non-empty and at least one of email or tel is
	 * non-empty. For example, account "a" with both contacts empty shows the second error toast
	 * and returns false.
	 */
	private boolean validateInput() {
		account = accountInput.getText().toString();
		String error = null;
			 if(TextUtils.isEmpty(account)){
				error = "请输入帐号"; 
			}else{
				// no email input is bound in initViews, so a missing one counts as empty
				email = emailInput != null ? emailInput.getText().toString() : "";
				tel = telInput.getText().toString();
				// The empty branch is the passing case; only the else sets an error.
				if(!TextUtils.isEmpty(email)||!TextUtils.isEmpty(tel)){
				}else{
					error = "请输入绑定邮箱或绑定电话号码";
				} 
			}
		
		if (error != null) {
			Toast.makeText(PassForgetActivity.this, error, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private void initViews() {
		// The loading layout comes from the base activity rather than from this layout.
		progressLayout = getLoadingLayout();
		accountInput = (EditText) findViewById(R.id.passforget_account);
		telInput = (EditText) findViewById(R.id.passforget_tel);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	private void submitForget() {
		if(validateInput()){
			//检查网络连接
			if (!NetworkUtil.isNetworkConnected(PassForgetActivity.this)) {
				NetworkUtil.showNetworkErrorDialog(PassForgetActivity.this);
				Toast.makeText(PassForgetActivity.this, "请检查网络，连接失败", Toast.LENGTH_SHORT).show();
				return;
			}
			MediaUtils.hideKeyboard(this);
			progressLayout.setVisibility(View.VISIBLE);
			//提交请求
			account = accountInput.getText().toString();
			email = emailInput != null ? emailInput.getText().toString() : "";
			tel = telInput.getText().toString();
			Log.d("PassForgetActivity", "mStrforget_email:"+email+", mStrforget_tel:"+tel);
			// R.id.next doubles as the message what value that resultHandler filters on.
			new LoginHttpInterface(this, resultHandler, R.id.next).requestForgetPassword(account,email, tel);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			submitForget();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passforget_activity);
		titleBar = getTitleBar();
		titleBar.setTitle("忘记密码", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PassForgetActivity.this.finish();
					}
				});
		// This must run after setContentView, because findViewById can only find views once the
		// layout is set.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
