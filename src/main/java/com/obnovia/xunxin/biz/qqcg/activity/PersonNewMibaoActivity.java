/*
 * Lets the user submit a new tel value for the current store. validateTel checks that it is
 * present and well formed. submitNewTel then checks connectivity, shows the loading layout and
 * calls requestUpdateMemberTel with the store id from StorePrefs, tagged with R.id.next.
 * resultHandler hides the loading layout, then shows a success toast and finishes when "datas" is
 * "true", and otherwise shows a toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import app.broadcast.StorePrefs;
import android.annotation.SuppressLint;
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

import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import org.json.JSONException;

/*
 修改密保
 */
public class PersonNewMibaoActivity extends BaseActivity2 implements View.OnClickListener {

	private TitleBar2 titleBar = null;
	private EditText telInput;
	private Button nextButton;
	private LinearLayout progressLayout;
	private String tel;

	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.next) {
				progressLayout.setVisibility(View.GONE);
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					try {
						if (result.getJson().getString("datas").equals("true")) {
							Toast.makeText(PersonNewMibaoActivity.this,
									"恭喜您修改密保成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(PersonNewMibaoActivity.this,"密保信息有误，请重新输入", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PersonNewMibaoActivity.this, "解析有误", Toast.LENGTH_SHORT).show();
					}
				} else {
					LogUtil.errorPair("PersonNewMibaoActivity", "login error:"+ result.getCode() + ", desc:"+ result.getMessage());
					// Both a failed request and a failed parse keep the screen open, so the user
					// can retry.
					Toast.makeText(PersonNewMibaoActivity.this,result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Accepts only an 11-digit string whose first digit is 1 and second digit is 3 to 9. For
	 * example, "13812345678" passes, while "12812345678" or a 10-digit value shows the format
	 * toast. An empty value gets its own toast.
	 */
	private boolean validateTel() {
		tel = telInput.getText().toString();
		boolean valid;
		if(TextUtils.isEmpty(tel)){
			valid = false;
			Toast.makeText(PersonNewMibaoActivity.this, "新密保电话不能为空 ", Toast.LENGTH_SHORT).show();
		}else{
			if (TextUtils.isEmpty(tel)
					|| tel.matches("[1][3-9]\\d{9}")) {
				valid = true;
			} else {
				valid = false;
				Toast.makeText(PersonNewMibaoActivity.this, "手机格式不对！", Toast.LENGTH_SHORT).show();
			}
		}
		return valid;
	}
	
	private void initViews() {
		progressLayout = getLoadingLayout();
		telInput = (EditText) findViewById(R.id.passforget_tel);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	private void submitNewTel() {
		if(validateTel()){
			//检查网络连接
			if (!NetworkUtil.isNetworkConnected(PersonNewMibaoActivity.this)) {
				NetworkUtil.showNetworkErrorDialog(PersonNewMibaoActivity.this);
				Toast.makeText(PersonNewMibaoActivity.this, "请检查网络，连接失败", Toast.LENGTH_SHORT).show();
				return;
			}
			MediaUtils.hideKeyboard(this);
			progressLayout.setVisibility(View.VISIBLE);
			//提交请求
			tel = telInput.getText().toString();
			// The store id is turned into a string with String.valueOf before it is sent alongside
			// the new value.
			new LoginHttpInterface(this, resultHandler, R.id.next).requestUpdateMemberTel(String.valueOf(StorePrefs.getInstance().getStoreId()), tel);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			submitNewTel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personnewmibao_activity);
		titleBar = getTitleBar();
		titleBar.setTitle("设置新密保", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						PersonNewMibaoActivity.this.finish();
					}
				});
		// This comes after the title bar setup and setContentView, so the views it looks up exist.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
