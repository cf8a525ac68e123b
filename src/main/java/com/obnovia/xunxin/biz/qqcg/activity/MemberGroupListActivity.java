/*
 * Shows a list of member cards fetched from the server and reloads it whenever a refresh broadcast
 * arrives. Code 1 of the shared handler fills the list, and codes 2 and 3 remove the card in
 * selectedMember after the server accepts or refuses it. A tap on a row records that card and
 * opens GroupDetailActivity with it, and the title bar's right button opens MemberGroupActivity.
 * The receiver is registered in initViews and unregistered in onDestroy, and the "no data" label
 * is re-evaluated after every list change.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.MemberDao;
import app.net.MemberGroupHttpInterface;
import app.model2.MemberCard;
import app.net.result.HttpResult;

import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.MemberListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberGroupListActivity extends BaseActivity2 {

	private Context context;

	private MemberListAdapter memberAdapter;

	/**
	 * Rows shown by memberAdapter. Code 1 refills it, and codes 2 and 3 remove one card.
	 */
	private ArrayList<MemberCard> members = new ArrayList<MemberCard>();

	private LinearLayout loadingView;

	private ListView listView;

	private MemberCard selectedMember;

	private TextView emptyView;

	/**
	 * msg.what is the request code given to MemberGroupHttpInterface. The reply arrives as the
	 * HttpResult under "result".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingView.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			HttpResult result = (HttpResult) bundle.getSerializable("result");
			JSONArray groupsjArray = null;
			switch (msg.what) {
			case 1:
				if (result.isSuccess()) {
					try {
						JSONObject responJObject = result.getJson();

						groupsjArray = responJObject.getJSONArray("datas");

						// Cleared only after "datas" parses as an array, so a bad reply leaves the
						// old cards in place.
						members.clear();

						for (int i = 0; i < groupsjArray.length(); i++) {
							JSONObject groupJsonObject = (JSONObject) groupsjArray
									.get(i);

							MemberCard member = new MemberCard(
									groupJsonObject);

							members.add(member);

						}
						// The empty label tracks the list size: shown at zero cards, hidden
						// otherwise.
						if (members.size() > 0) {
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}

						memberAdapter.setItems(members);
						memberAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (result.isSuccess()) {
					// This file never starts codes 2 and 3 itself. Both act on selectedMember,
					// which is the card from the most recent row tap.
					members.remove(selectedMember);

					memberAdapter.notifyDataSetChanged();
					
					// Saves the card's groupId locally for that memberId, then opens
					// MemberDetailActivity for the same member.
					MemberDao.getInstance().updateStoreMemberGroup(
							selectedMember.memberId,
							selectedMember.groupId);

					Intent intent = new Intent(context,
							MemberDetailActivity.class);
					intent.putExtra("member_id",
							selectedMember.memberId);
					startActivity(intent);
					
					if (members.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
					
					// Event 202 goes only to the selected member, addressed by memberName within
					// this store.
					XunXinBizApplication
							.sendBroadcastBeanToUser(
									String.valueOf(AppSettings
											.getInstance()
											.getStoreId()),
									selectedMember.memberName,
									BroadcastBean.RoleType.all,
									202,
									"代理分组");
				} else {
					Toast.makeText(context, "通过申请失败！",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				if (result.isSuccess()) {
					members.remove(selectedMember);

					memberAdapter.notifyDataSetChanged();

					Toast.makeText(context, "已拒绝申请！", Toast.LENGTH_LONG)
							.show();
							
					if (members.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					Toast.makeText(context, "拒绝申请失败！",
							Toast.LENGTH_LONG).show();
				}
				break;
			}

		}
	};

	/**
	 * Any broadcast with the refresh action refetches the whole list through loadMembers.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshpartnergrouplist")) {
				loadMembers();
			}
		}
	};

	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("代理商管理", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		titleBar.setRightButton("设置", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MemberGroupActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initViews() {

		loadingView = (LinearLayout) findViewById(R.id.xunxin_waiting);

		listView = (ListView) findViewById(R.id.newlist);
		emptyView = (TextView) findViewById(R.id.nodata_tv);
		memberAdapter = new MemberListAdapter(this);
		listView.setAdapter(memberAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Also kept in the field so that a later code 2 or 3 knows which card to remove.
				selectedMember = members.get(position);
				Intent intent = new Intent();
				intent.putExtra("membergroupbean", selectedMember);
				intent.setClass(context, GroupDetailActivity.class);
				startActivity(intent);
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshpartnergrouplist");
		// Registered once per onCreate. onDestroy unregisters it, so the two must stay paired.
		registerReceiver(refreshReceiver, intentFilter);
	}

	/**
	 * Called both on creation and from the refresh receiver. Each call shows the spinner, which
	 * the handler hides when the code 1 reply arrives.
	 */
	private void loadMembers() {
		loadingView.setVisibility(View.VISIBLE);
		MemberGroupHttpInterface memberHttpInterface = new MemberGroupHttpInterface(
				context, handler, 1);
		memberHttpInterface.fetchGroups();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newmember_activity);

		context = this;

		initTitleBar();

		initViews();

		loadMembers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes queued replies for the three codes so the handler does not touch views after
		// destruction.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);

		unregisterReceiver(refreshReceiver);
	}
}
