/*
 * Changes the logged-in member's password after three local checks on the form, then records the
 * new password's MD5 in AppSettings once the server accepts it. The confirm button validates the
 * form, shows the progress layout and calls MemberHttpInterface.updateMemberPassword.
 * resultHandler receives the HttpResult and either saves the password and shows a success dialog
 * that closes the screen, or shows the server message.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.broadcast.ImClientFacade;
import app.net.MemberHttpInterface;
import app.net.result.HttpResult;
import app.util.Md5Util;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StoreEditorpassActivity extends
		BaseActivity2 {
	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	private Button confirmButton;
	
	private LinearLayout progressLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_editorpass_activity);
		
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("密码修改", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initViews();
		initData();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void initData(){
		
	}
	
	/**
	 * The new password is read from the edit text again when the reply arrives, so the saved MD5
	 * reflects the field's content at that moment.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult result = (HttpResult) msg.getData().getSerializable(
					"result");
			if (result.isSuccess()) {
				AppSettings settings = AppSettings.getInstance();
				settings.setPassword(Md5Util.md5(newPasswordEditText.getText()
						.toString()));
				settings.savePrefs();
				progressLayout.setVisibility(View.GONE);
				showSuccessDialog();
			} else {
				progressLayout.setVisibility(View.GONE);
                Toast.makeText(StoreEditorpassActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	/*
	 * 修改成功
	 */
	private void showSuccessDialog() {
		final ConfirmDialog dialog;
		dialog = new ConfirmDialog(StoreEditorpassActivity.this, "StoreEditorpassActivity", 1);
		dialog.setMessage("恭喜您修改成功!");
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
	
	/** 初始化控件*/
	private void initViews(){
		oldPasswordEditText = findViewById(R.id.old_password_et);
		newPasswordEditText = findViewById(R.id.store_newpassword_et);
		confirmPasswordEditText = findViewById(R.id.store_comfirmpassword_et);
		confirmButton = findViewById(R.id.store_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order: confirmation match, then the MD5 of the old password
				// against ImClientFacade's stored password, then format. The first failure shows
				// its toast and stops.
				if (!confirmPasswordEditText.getText().toString()
						.equals(newPasswordEditText.getText().toString())) {
					Toast.makeText(StoreEditorpassActivity.this, "新密码和确认密码不一致",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Md5Util.md5(
						oldPasswordEditText.getText().toString()).equals(
						ImClientFacade.getInstance().getPassword())) {
					Toast.makeText(StoreEditorpassActivity.this, "密码错误",
							Toast.LENGTH_SHORT).show();
					return;

				}
					// String.matches needs the whole text to match, so "abc123" (6 characters)
					// passes while "abc12" and "abc_123" fail. Text of 16 or more characters also
					// fails.
					if (!newPasswordEditText.getText().toString()
							.matches("[a-zA-Z0-9]{6,15}$")) {
						Toast.makeText(StoreEditorpassActivity.this, "密码格式不对！密码由6-15个数字或字母组成",
								Toast.LENGTH_SHORT).show();
						return;
						}
					progressLayout.setVisibility(View.VISIBLE);
					
					MemberHttpInterface httpversion = new MemberHttpInterface(
							StoreEditorpassActivity.this, resultHandler,
							0);
					// The user id and the plain new password go to the server; the handler later
					// stores the MD5 of the new password locally.
					httpversion.updateMemberPassword(
							ImClientFacade.getInstance().getUserId(),
							newPasswordEditText.getText().toString());

				
			}
		});
		// progressLayout is assigned after the listener is set. This works because the listener
		// only reads it when the button is clicked.
		progressLayout=getLoadingLayout();
	}
}
