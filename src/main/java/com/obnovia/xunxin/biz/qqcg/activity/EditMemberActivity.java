/*
 * Edits a store member's three note fields and sends the changed member to the server. onCreate
 * fills the edit boxes from the member; "保存" copies the trimmed text back into that same Member
 * object, shows the loading layout and hands the member to ForumHelper along with this activity's
 * handler. The handler hides the loading layout and either closes the screen or reports the
 * failure, so the user can correct the fields and save again.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model2.Member;
import app.net.result.HttpResult;

import com.obnovia.lib.xxbiz.service.ForumHelper;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * Edits a store member's remark name, other name and other phone (MemberDetailActivity's
 * "修改备注信息"; the member comes in the "storemember" extra). "保存" sends the changed member
 * (act=members&op=update_storemember, which also stores it locally on success) and closes the
 * screen when the server accepts it.
 */
public class EditMemberActivity extends BaseActivity2 {

	private Member member;
	private EditText remarksEdit;
	private EditText otherNameEdit;
	private EditText otherTelEdit;
	private LinearLayout loadingLayout;

	/**
	 * ForumHelper reports back through this handler, which runs on the thread that created the
	 * activity, so it can touch the views and call finish directly.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadingLayout.setVisibility(View.GONE);
			// The reply arrives in the message's bundle under "result"; a missing result counts as
			// a failure and shows the generic "修改失败" text instead of a server message.
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			if (result != null && result.isSuccess()) {
				Toast.makeText(EditMemberActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(EditMemberActivity.this, result == null ? "修改失败" : result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_member_activity);
		member = (Member) getIntent().getSerializableExtra("storemember");
		// Without the extra, an empty Member is used, so the setText calls and a later save never
		// dereference null.
		if (member == null) {
			member = new Member();
		}
		loadingLayout = getLoadingLayout();
		remarksEdit = (EditText) findViewById(R.id.member_remarks_et);
		otherNameEdit = (EditText) findViewById(R.id.member_othername_et);
		otherTelEdit = (EditText) findViewById(R.id.member_othertel_et);
		remarksEdit.setText(member.remarks);
		otherNameEdit.setText(member.otherName);
		otherTelEdit.setText(member.otherTel);

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("修改备注信息", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton("保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are written into the member before the request, so after a failed
				// save the in-memory member already holds the new text and a retry resends it.
				member.remarks = remarksEdit.getText().toString().trim();
				member.otherName = otherNameEdit.getText().toString().trim();
				member.otherTel = otherTelEdit.getText().toString().trim();
				// The loading layout stays visible until the handler's reply hides it.
				loadingLayout.setVisibility(View.VISIBLE);
				new ForumHelper(EditMemberActivity.this, handler, 0).updateStoreMember(member, 0);
			}
		});
	}
}
