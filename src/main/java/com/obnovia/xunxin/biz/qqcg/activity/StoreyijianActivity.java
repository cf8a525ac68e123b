/*
 * Collects an optional email and the feedback text, then submits them through FeedbackHandler with
 * the loading layer shown. The reply arrives on handler, which hides the layer and either shows a
 * success dialog that closes the screen or toasts the server message. An ApiRequestSender is built
 * at creation with the user id and device id.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.net.FeedbackHandler;
import lib.common.app.report.ApiRequestSender;
import app.net.result.HttpResult;
import app.util.DeviceUtils;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * 意见与反馈(商家使用)
 */
public class StoreyijianActivity extends BaseActivity2 {

	private Button submitButton; //提交按钮
	private EditText emailEdit, contentEdit; //用户邮箱和用户反馈内容\意见

	private LinearLayout progressLayout; //进度层布局
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_yijian_activity);//意见与反馈
		
		TitleBar2 titleBar = this.getTitleBar();		//标题栏
		titleBar.setTitle("意见与反馈", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Constructed with an empty callback; the instance is not kept in any field.
		new ApiRequestSender(new ApiRequestSender.ApiSendCallback() {}, "APP_ID_PLACEHOLDER", String.valueOf(AppSettings.getInstance().getUserId()),
				DeviceUtils.getDeviceId(this));
		
		// Must run before bindSubmitClick, which attaches the listener to the submitButton found
		// here.
		initViews();
		bindSubmitClick();
	}

	//提交按钮
	private void bindSubmitClick() {
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String email = emailEdit.getText().toString();
				String content = contentEdit.getText().toString();
				// Only the content is required; the email is sent as typed, even when empty, and
				// neither value is trimmed.
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(StoreyijianActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					progressLayout.setVisibility(View.VISIBLE);
					// Request code 0 goes to the shared handler, which ignores msg.what and reacts
					// only to the result.
					new FeedbackHandler(StoreyijianActivity.this, handler, 0).submitFeedback(email, content);//提交反馈
				}
			}
		});
	}
	
	private void initViews(){
		submitButton = (Button) findViewById(R.id.yijian_denglu_bt);
		emailEdit = (EditText) findViewById(R.id.yijian_email_et);
		contentEdit = (EditText) findViewById(R.id.yijian_content_et);
		progressLayout = this.getLoadingLayout();
	}

	//提交成功弹出对话框
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(StoreyijianActivity.this, "StoreyijianActivity", 1);
		dialog.setMessage("恭喜您提交成功!");
		dialog.setTitle("");
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				// Closing the activity after confirmation returns the user to the previous screen
				// once the submission succeeds.
				finish();
			}
		}, "确定");
		dialog.show();
	}

	protected void onDestroy() {
		super.onDestroy();
		
	};
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Both branches hide the loading layer before showing the dialog or the error toast.
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			if(result.isSuccess()) {
				progressLayout.setVisibility(View.GONE);// 隐藏显示动画
				showSuccessDialog();	
			}else{
				progressLayout.setVisibility(View.GONE);// 隐藏显示动画
				Toast.makeText(StoreyijianActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		};
	};

}
