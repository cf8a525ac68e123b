/*
 * Lists the members who joined today, read from the local MemberDao on a background task, and
 * reloads them whenever a DownMemberData broadcast arrives. The handler processes three kinds of
 * messages. Reply 2 removes a member, and the removal is then applied to the local tables and the
 * list. Reply 3 accepts a member and sends a welcome message. Message 4 is a delayed self-post
 * that clears the welcome message if it is still pending. A long press on a confirmed member
 * offers deletion, and a tap opens the member's details. selectedPosition and selectedMember carry
 * the long-pressed row over to reply 2, and a refreshmember broadcast goes out after every handled
 * message.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody.SenderType;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter3;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.net.result.HttpResult;
import app.model2.MemberInfo;
import app.model2.Seller;
import app.model2.StoreInfo;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.broadcast.StorePrefs;
import app.net.MemberHttpInterface;
import app.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayNewMemberActivity extends BaseActivity2 {
	private Context context;
	private ListView memberListView;
	private NewMemberAdapter3 memberAdapter;
	private int selectedPosition = 0;
	private int memberId = 0;
	private MemberInfo selectedMember;
	private LinearLayout waitingLayout;
	/**
	 * Delay in milliseconds (30000, that is 30 s) before message 4 checks whether the welcome
	 * message is still pending.
	 */
	private int refreshDelay = 30000;
	private LinearLayout emptyLayout;
	private List<MemberInfo> members = new ArrayList<MemberInfo>();
	private TitleBar2 titleBar = null;
	private TextView shareButton;
	/**
	 * Built once, when the activity object is constructed. It reads the share URL and user id at
	 * that moment and appends "&f=<userId>&cl=0&pt=2".
	 */
	private String shareUrl = StorePrefs.getInstance().getDownloadShareUrl()+"&f="+AppSettings.getInstance().getUserId()+"&cl=0&pt=2";
	/**
	 * An anonymous inner Handler, so queued messages keep the activity reachable. onDestroy
	 * removes pending messages 2 and 4.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			waitingLayout.setVisibility(View.GONE);
			Bundle data = msg.getData();
			// Message 4 is posted with no data, so hr is null there. That case never reads it.
			HttpResult hr = (HttpResult) data.getSerializable("result");
			switch (msg.what) {
			case 2:
				if (hr.isSuccess()) {
					// The member is deleted from three local tables by memberId, and then the row
					// at selectedPosition is removed. Both values come from the same long press,
					// so a newer long press before the reply changes which row is removed.
					MemberDao.getInstance().deleteChangeMember(
							selectedMember.memberId);
					MemberDao.getInstance().deleteMember(
							selectedMember.memberId);
					MemberDao.getInstance().deleteStoreMember(
							selectedMember.memberId);
					members.remove(selectedPosition);
					memberAdapter.notifyDataSetChanged();
					// With five members, deleting one sets the title to "今日新增会员(4)". Deleting the
					// last one hides the list and shows the empty layout.
					if (members.size() > 0) {
						titleBar.setTitle(
								"今日新增会员(" + members.size() + ")",
								Color.rgb(255,
										255, 255));
					} else {
						memberListView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						titleBar.setTitle(
								"今日新增会员", Color.rgb(255, 255,
										255));
					}
				} else {
					Toast.makeText(context, "删除该会员请求失败！",
							Toast.LENGTH_LONG).show();
				}
				// 删除会员的处理到此结束
				break;
			case 3:
				if (hr.isSuccess()) {
					// The list is not reloaded here. The accepted state reaches other screens
					// through the updatesmember broadcast.
					memberAdapter.notifyDataSetChanged();
					Intent intent = new Intent(
							"com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					sendBroadcast(intent);

					sendWelcomeMessage();
				} else {
					Toast.makeText(context, "接受该会员失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 4:
				try {
					// The session id of the welcome message. If the IM service still holds pending
					// text for that id after the delay, the message is removed from the pending
					// set. A failure here is printed and ignored.
					String sessionId = (String) msg.obj;
					if (!TextUtils.isEmpty(XunXinBizApplication.getInstance()
							.getImService().getPendingMessage(sessionId))) {
						XunXinBizApplication.removePending(sessionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			// Runs after every case, including the delayed message 4 and failed replies.
			Intent intent = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
			sendBroadcast(intent);
		};
	};

	/**
	 * Sends a text welcome message (type 0) from the store and, when the send returns a session
	 * id, schedules message 4 to run refreshDelay later.
	 */
	private void sendWelcomeMessage() {
		ImMessage messageBody = new ImMessage();
		messageBody.setType(0);
		messageBody.setDirection(1);
		messageBody.setTimestamp(System.currentTimeMillis());
		messageBody.setSendState(4);
		// The recipient is the name stored for the adapter's selectedId, so the adapter must
		// set that before the accept reply. A null name becomes "null".
		messageBody.setToUser("" + MemberDao.getInstance().getMemberName(memberAdapter.selectedId));
		messageBody.setSessionId(MediaUtils.generateUuid());
		messageBody.setText("您好，您已成为本店的会员，您可以进行购物或有什么需求可以联系我们。");
		messageBody.setSenderType(SenderType.seller);
		
		Seller sellerIdentity = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		String senderNickName = AppSettings.getInstance().getNickname();
		// Falls back to the username when the nickname is empty or the literal "null". A seller
		// role is then added as a prefix: role "店长" with nickname "amy" gives "店长-amy".
		if (TextUtils.isEmpty(senderNickName)||senderNickName.equals("null")) {
			senderNickName = AppSettings.getInstance().getUsername();
		}
		if (sellerIdentity!=null && !TextUtils.isEmpty(sellerIdentity.sellerRole)) {
			senderNickName = sellerIdentity.sellerRole+"-"+senderNickName;
		}
		messageBody.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		messageBody.setSenderName(senderNickName);
		messageBody.setStoreName(StorePrefs.getInstance().getStoreName());

		try {
			if (XunXinBizApplication.getInstance().getImService() != null) {
				String sessionId = XunXinBizApplication.getInstance()
						.sendChatMessage(messageBody);
				// An empty session id means there is nothing to track, so no delayed check is
				// scheduled.
				if (!TextUtils.isEmpty(sessionId)) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = sessionId;
					handler.sendMessageDelayed(msg, refreshDelay);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmember_activity);
		context = this;

		// title bar
		titleBar = getTitleBar();
		titleBar.setTitle("今日新增会员", Color.rgb(255, 255,
				255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		waitingLayout = (LinearLayout) this.findViewById(R.id.xunxin_waiting);
		memberListView = (ListView) findViewById(R.id.newlist);

		emptyLayout = (LinearLayout) findViewById(R.id.nomemberll);
		shareButton = (TextView) findViewById(R.id.mshare);

		memberAdapter = new NewMemberAdapter3(this, handler);
		memberListView.setAdapter(memberAdapter);

		// Initial load. Later loads come only from the DownMemberData receiver.
		new LoadMembersTask().execute(0);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				StoreInfo store = StorePrefs.getInstance().getStoreInfo();

				// The "&cl=0&se=<storeId>&pt=2" suffix is added after the formatted text, so it
				// ends up at the end of the whole message rather than inside shareUrl.
				intent.putExtra(Intent.EXTRA_TEXT, String.format(
						getResources().getString(R.string.share_cntmsg),
						store.storeName, store.memberName, shareUrl)+"&cl=0&se="+StorePrefs.getInstance().getStoreId()+"&pt=2");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent, "分享方式"));
			}
		});

		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				// Indexes the current members list, which onPostExecute may have replaced since
				// the adapter was last given items.
				memberId = members.get(position).memberId;

				Intent intent = new Intent(context, MemberDetailActivity.class);
				intent.putExtra("member_id", memberId);
				startActivity(intent);
			}
		});

		memberListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						selectedPosition = position;
						selectedMember = members.get(position);
						// Only members whose store record has confirmed == 1 get the delete menu.
						// For the others, the long press is consumed and nothing happens.
						// Returning true in both cases stops the tap handler from also firing.
						if (MemberDao.getInstance()
								.getStoreMember(selectedMember.memberId).confirmed == 1) {
							List<Map<String, String>> itemsList = new ArrayList<Map<String, String>>();
							Map<String, String> map = new HashMap<String, String>();
							map.put("text", "删除");
							itemsList.add(map);

							new AlertDialog.Builder(context)
									.setAdapter(
											new SimpleAdapter(
													context,
													itemsList,
													R.layout.select_row,
													new String[] { "text" },
													new int[] { R.id.tv_row }),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (which == 0) {
														waitingLayout
																.setVisibility(View.VISIBLE);
														int storeId = AppSettings
																.getInstance()
																.getStoreId();
														// The reply arrives as code 2, and the handler then
														// deletes the row at selectedPosition.
														MemberHttpInterface m = new MemberHttpInterface(
																context,
																handler, 2);
														m.removeStoreMember(
																selectedMember.memberId,
																storeId);
														dialog.dismiss();
													}
												}
											}).show();
						}

						return true;
					}
				});
		// Registered at the end of onCreate and unregistered in onDestroy. Each broadcast starts a
		// new load task.
		IntentFilter intentFilter = new IntentFilter(
				"com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * Reads today's members from MemberDao on a background thread. onPostExecute then applies the
	 * result to the screen on the UI thread.
	 */
	public class LoadMembersTask extends AsyncTask<Integer, Integer, Integer> {
		private List<MemberInfo> loadedMembers;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Loads the list off the UI thread. onPostExecute then assigns it to the members field.
			loadedMembers = MemberDao.getInstance().getNewMembers();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The field is replaced with a new list. The adapter receives it only when it is
			// non-empty, so an empty result hides the list but leaves the adapter's earlier items
			// in place.
			members = loadedMembers;
			if (members.size() == 0) {
				memberListView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				titleBar.setTitle("今日新增会员", Color.rgb(255, 255,
						255));
			} else {
				emptyLayout.setVisibility(View.GONE);
				memberListView.setVisibility(View.VISIBLE);
				titleBar.setTitle("今日新增会员(" + members.size() + ")", Color.rgb(255,
						255, 255));
				memberAdapter.setItems(members);
			}

			Intent intent = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Drops a pending welcome check or a queued delete reply, so neither runs against a
		// destroyed screen.
		handler.removeMessages(4);
		handler.removeMessages(2);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadMembersTask().execute(0);
		}
	};

}
