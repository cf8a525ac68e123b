/*
 * Shows the store's newly registered members and lets the seller open, share, delete or accept
 * them. onCreate builds the views and starts MemberLoadTask, which reads members registered after
 * the saved "maxtime" from MemberDao and fills the list on the UI thread. Network replies from
 * MemberHttpInterface and from the adapter arrive at the shared handler, keyed by what (2 =
 * delete, 3 = accept, 4 = delayed welcome-message check). The handler updates the list, the DAO
 * and the title, then broadcasts a refresh action. A DownMemberData broadcast reloads the list
 * through the same task.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter3;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.net.MemberHttpInterface;
import app.model2.MemberInfo;
import app.model2.Seller;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//新会员页面
public class NewMemberActivity extends BaseActivity2 {

	private ListView memberListView; // 会员列表
	private LinearLayout emptyLayout;
	private NewMemberAdapter3 adapter;
	private Context context;
	private TextView shareView;
	private LinearLayout waitingLayout; // 用来提示用户的界面，主要控制加载
	private MemberInfo selectedMember; // 当前选中的会员
	private SharedPreferences preferences;
	/**
	 * Wait, in milliseconds, before the handler checks whether a welcome message sent by
	 * sendWelcomeMessage is still pending.
	 */
	private int delayMillis = 30000; // 检查欢迎消息是否发出的延时

	/**
	 * Replaced as a whole by MemberLoadTask.onPostExecute; the click handlers and the delete case
	 * index into whatever list is current.
	 */
	private List<MemberInfo> members = new ArrayList<MemberInfo>();

	private TitleBar2 titleBar = null;
	private int memberId = 0;
	/**
	 * Row last tapped or long-pressed; the delete case removes this index from members, so it must
	 * still match selectedMember when the reply arrives.
	 */
	private int selectedPosition = 0;
	/**
	 * Register-date threshold read from the "storetime" preferences in loadMembers; only members
	 * newer than this are loaded.
	 */
	private int maxTime = 0; // 最后注册时间
	/**
	 * Built once when the activity is created, so a later change to the user id or download URL is
	 * not picked up until the activity is recreated.
	 */
	private String shareUrl = StorePrefs.getInstance().getDownloadShareUrl()
			+ "&f=" + AppSettings.getInstance().getUserId() + "&cl=0&pt=2";

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every reply hides the loading overlay and ends with the refresh broadcast below,
			// whichever case ran.
			waitingLayout.setVisibility(View.GONE);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			switch (msg.what) {
			// Delayed check scheduled by sendWelcomeMessage: after delayMillis, a packet id still
			// pending in the IM service is handed to removePending.
			case 4:
				try {
					String packetId = (String) msg.obj;
					if (!TextUtils.isEmpty(XunXinBizApplication.getInstance()
							.getImService().getPendingMessage(packetId))) {
						XunXinBizApplication.removePending(packetId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 删除该会员
			case 2:
				// 是否成功的删除了会员
				if (result.isSuccess()) {
					// The member is removed from three DAO stores before the in-memory row, so
					// that a reload started by the broadcast below does not bring it back.
					MemberDao.getInstance().deleteChangeMember(
							selectedMember.memberId);
					MemberDao.getInstance().deleteMember(selectedMember.memberId);
					MemberDao.getInstance().deleteStoreMember(
							selectedMember.memberId);
					members.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					if (members.size() > 0) {
						titleBar.setTitle("新的会员(" + members.size() + ")",
								Color.rgb(255, 255, 255));
					} else {
						memberListView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
						titleBar.setTitle("新的会员", Color.rgb(255, 255, 255));
					}
				} else {
					Toast.makeText(context, "删除该会员请求失败！", Toast.LENGTH_LONG)
							.show();
				}
				// 删除会员的处理到此结束
				break;
			case 3:
				if (result.isSuccess()) {
					// Case 3 is sent by NewMemberAdapter3, which received this handler in
					// initViews; the welcome message goes to the adapter's selectedId.
					adapter.notifyDataSetChanged();
					// 通知刷新
					Intent intent = new Intent(
							"com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					NewMemberActivity.this.sendBroadcast(intent);
					// 发送欢迎信息
					sendWelcomeMessage();
				} else {
					Toast.makeText(context, "接受该会员失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			// 通知刷新
			Intent intent = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
			NewMemberActivity.this.sendBroadcast(intent);
		}
	};
	// 收到会员数据更新的广播后，重新加载会员数据
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The integer passed to execute is not read by doInBackground; the reload behaves like
			// the first load.
			MemberLoadTask task = new MemberLoadTask();
			task.execute(1);
		}
	};

	// 初始化标题栏
	private void initTitleBar() {
		titleBar = getTitleBar();
		titleBar.setTitle("新的会员", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 初始化控件
	private void initViews() {
		waitingLayout = (LinearLayout) findViewById(R.id.xunxin_waiting);
		memberListView = (ListView) findViewById(R.id.newlist);
		emptyLayout = (LinearLayout) findViewById(R.id.nomemberll);
		shareView = (TextView) findViewById(R.id.mshare);
		// The adapter gets the handler so that accepting a member from a row posts its reply with
		// what 3.
		adapter = new NewMemberAdapter3(this, handler);
		memberListView.setAdapter(adapter);

		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				StoreInfo storeInfo = StorePrefs.getInstance().getStoreInfo();
				String urlString = String.format(
						getResources().getString(R.string.share_cntmsg),
						storeInfo.storeName, storeInfo.memberName, shareUrl);
				// The share parameters are appended after the formatted share text, so the store
				// id goes after the shareUrl that ends the template.
				shareIntent.putExtra(Intent.EXTRA_TEXT, urlString
						+ "&cl=0&se=" + StorePrefs.getInstance().getStoreId()
						+ "&pt=2");
				// The chooser is started with FLAG_ACTIVITY_NEW_TASK set on the inner intent, so
				// the chosen sharing app opens in its own task.
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(shareIntent, "分享方式"));
			}
		});

		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int i,
					long l) {
				selectedPosition = i;
				memberId = members.get(i).memberId;
				Intent intent = new Intent(context, MemberDetailActivity.class);
				intent.putExtra("member_id", memberId);
				// 跳转到详细页面
				startActivity(intent);
			}
		});

		// 注册长按点击监听，点击后出现删除会员按钮
		memberListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int i, long l) {
				selectedPosition = i;
				selectedMember = members.get(i);
				// The delete menu is only offered when the store member is still unconfirmed (confirmed 1); otherwise
				// the long press does nothing.
				if (MemberDao.getInstance()
						.getStoreMember(selectedMember.memberId).confirmed == 1) {
					List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
					Map<String, String> map = new HashMap<String, String>();
					map.put("text", "删除");
					lists.add(map);

					new AlertDialog.Builder(context)
							.setAdapter(
									new SimpleAdapter(context, lists,
											R.layout.select_row,
											new String[] { "text" },
											new int[] { R.id.tv_row }),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int i) {
											if (i == 0) {
												waitingLayout
														.setVisibility(View.VISIBLE);
												// Despite its name, this local holds the store id
												// and is sent as the second argument of
												// removeStoreMember; the reply comes back with what
												// 2.
												int memberId = AppSettings
														.getInstance()
														.getStoreId();
												new MemberHttpInterface(
														context, handler,
														2)
														.removeStoreMember(
																selectedMember.memberId,
																memberId);
												dialog.dismiss();
											}
										}
									}).show();
				}
				// Returning true consumes the long press, so onItemClick does not also fire for
				// it.
				return true;
			}
		});
	}

	/**
	 * The background step loads into the task's own list, and onPostExecute replaces the members
	 * reference on the UI thread.
	 */
	public class MemberLoadTask extends AsyncTask<Integer, Integer, Integer> {
		private List<MemberInfo> loaded;

		@Override
		protected Integer doInBackground(Integer... params) {
			// 从数据库中获取会员
			loaded = MemberDao.getInstance().getRecentMembers(maxTime);
			int newMaxTime = MemberDao.getInstance().getLatestRegisterDate();
			if (newMaxTime > maxTime) {
				// The stored value only moves forward, e.g. stored 100 and latest 120 writes 120,
				// while latest 90 leaves 100.
				preferences.edit().putInt("maxtime", newMaxTime).commit();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Assigned on the UI thread, so the click listeners never see a half-filled list.
			members = loaded;
			waitingLayout.setVisibility(View.GONE);
			if (members.size() == 0) {
				memberListView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				titleBar.setTitle("新的会员", Color.rgb(255, 255, 255));
			} else {
				emptyLayout.setVisibility(View.GONE);
				memberListView.setVisibility(View.VISIBLE);
				titleBar.setTitle("新的会员(" + members.size() + ")",
						Color.rgb(255, 255, 255));
				adapter.setItems(members);
			}

			// 通知刷新
			Intent intent = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
			NewMemberActivity.this.sendBroadcast(intent);
		}
	}

	private void loadMembers() {
		waitingLayout.setVisibility(View.VISIBLE);
		// Must run before the task starts, because doInBackground writes through this preferences
		// object.
		preferences = context.getSharedPreferences("storetime", Context.MODE_PRIVATE);
		maxTime = preferences.getInt("maxtime", 0);
		MemberLoadTask task = new MemberLoadTask();
		task.execute(0);
	}

	// 发送欢迎消息
	private void sendWelcomeMessage() {
		ImMessage message = new ImMessage();
		message.setType(0);
		message.setDirection(1);
		message.setTimestamp(System.currentTimeMillis());
		message.setSendState(4);
		message.setToUser(MemberDao.getInstance().getMemberName(
				adapter.selectedId) + "");
		message.setSessionId(MediaUtils.generateUuid());
		message.setText("您好，您已成为本店的会员，您可以进行购物或有什么需求可以联系我们。");
		message.setSenderType(BizMessageBody.SenderType.seller);
		Seller seller = SellerDao.getInstance().getSellerByMemberId(
				AppSettings.getInstance().getUserId());
		String senderName = AppSettings.getInstance().getNickname();
		// A nickname of the literal string "null" is treated as missing and replaced by the sig.
		if (TextUtils.isEmpty(senderName) || senderName.equals("null")) {
			senderName = AppSettings.getInstance().getSig();
		}
		if (seller != null && !TextUtils.isEmpty(seller.sellerRole)) {
			// With a seller role the name becomes "role-nickname"; without a seller record the
			// name is used unchanged.
			senderName = seller.sellerRole + "-" + senderName;
		}

		message.setStoreId(String
				.valueOf(StorePrefs.getInstance().getStoreId()));
		message.setSenderName(senderName);
		message.setStoreName(StorePrefs.getInstance().getStoreName());
		try {
			if (XunXinBizApplication.getInstance().getImService() != null) {
				String packetId = XunXinBizApplication.getInstance()
						.getImService().sendChatMessage(message);
				if (!TextUtils.isEmpty(packetId)) {
					// Only a non-empty packet id schedules the check; handler case 4 then removes
					// the message from the pending set if it is still pending after delayMillis.
					Message msg = new Message();
					msg.what = 4;
					msg.obj = packetId;
					handler.sendMessageDelayed(msg, delayMillis);
					// 检测是否发送出去了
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
		initTitleBar();
		initViews();
		loadMembers();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");

		this.registerReceiver(refreshReceiver, intentFilter);

	}

	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
		// Drops queued welcome checks and delete replies so they are not handled after the views
		// are gone.
		handler.removeMessages(4);
		handler.removeMessages(2);
	}
}
