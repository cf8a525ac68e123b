/*
 * Shows pending members read from MemberDao and lets the user pick some, either to return them to
 * the caller or to open a chat with them. NewMemberAdapter2 holds the selection state, and the
 * list, select-all row and send button all act through it. LoadMembersTask reads the members in
 * the background and then hands them to the adapter. The handler refreshes the count label when it
 * receives message 1, and the intent's type extra decides what the send button does.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.MemberDao;
import app.model2.MemberInfo;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

public class SelectMemberActivity extends BaseActivity2 {

	private List<MemberInfo> members;
	private NewMemberAdapter2 adapter;
	private ListView listView;
	private RelativeLayout selectAllLayout;
	private TextView checkBox;
	private TextView selectedCountText;
	private TextView sendText;
	/**
	 * 1 makes the send button open a chat; any other value returns the selection as the activity
	 * result.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_member_activity);
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("选择会员", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (getIntent() != null && getIntent().getExtras() != null) {
			type = getIntent().getExtras().getInt("type", 0);
		}

		checkBox = (TextView) findViewById(R.id.checkbox);
		selectAllLayout = (RelativeLayout) findViewById(R.id.allselect_rl);
		selectedCountText = (TextView) findViewById(R.id.member_select);
		sendText = (TextView) findViewById(R.id.tv_send);

		listView = (ListView) findViewById(R.id.listview1);
		// The handler is a field set up at construction, so it is ready by the time onCreate
		// passes it here.
		adapter = new NewMemberAdapter2(this, handler);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.toggleSelection(position);
			}
		});
		selectAllLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox image is chosen from the adapter's state after the toggle, not from
				// the state before it.
				adapter.toggleSelectAll();
				if (adapter.isAllSelected()) {
					checkBox.setBackgroundResource(R.drawable.pay_select_big);
				} else {
					checkBox.setBackgroundResource(R.drawable.pay_noselect_big);
				}
			}
		});
		sendText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<String> selectedNames = adapter.getSelectedNames();
				// With nothing selected the screen stays open.
				if (selectedNames.size() == 0) {
					Toast.makeText(SelectMemberActivity.this, "您未选择会员！",
							Toast.LENGTH_LONG).show();
					return;
				}

				if (type == 1) {
					Intent i = new Intent(SelectMemberActivity.this,
							ChatDetailActivity.class);
					String title;
					// One name opens a single chat with that name as jid and a formatted title;
					// two or more open a group send, e.g. 3 names give the title "群发助手(3人)".
					if (selectedNames.size() == 1) {
						// 单个发送
						String name = selectedNames.get(0);
						i.putExtra("jid", "" + name);
						i.putExtra("type", 0);
						title = NameFormatter.format(name);

					} else {
						// 群发
						i.putStringArrayListExtra("members",
								(ArrayList<String>) selectedNames);
						i.putExtra("type", 1);
						title = "群发助手(" + selectedNames.size() + "人)";
					}
					i.putExtra("title", title);
					startActivity(i);
				} else {
					// Names are returned under "members"; the cast requires getSelectedNames to
					// return an ArrayList.
					Intent data = new Intent();
					data.putStringArrayListExtra("members",
							(ArrayList<String>) selectedNames);
					setResult(RESULT_OK, data);
				}

				// Both branches close the screen once the selection is used.
				finish();
			}
		});
		new LoadMembersTask().execute("");
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 rewrites the label from the adapter's current count.
			if (msg.what == 1) {
				int i = adapter.getSelectedCount();
				selectedCountText.setText("选择 " + i + " 个会员");
			}
		}

	};

	public class LoadMembersTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread; the members field written here is read in onPostExecute on
			// the main thread, and the adapter is attached only then, so the list stays empty
			// until loading ends.
			members = MemberDao.getInstance().getPendingMembers();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			adapter.setItems(members);
			listView.setAdapter(adapter);
		}

	}

}
