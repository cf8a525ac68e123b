/*
 * Lists the store's coupons from the local coupon database and lets the seller add a coupon,
 * delete one, view its restrictions or send it to chosen members. Tapping a row stores the coupon
 * in selectedCoupon and opens an action menu. Deleting and sending go through HTTP interfaces that
 * report back to the shared handler by message code: 1 for delete, 3 for send. A successful send
 * starts a timer that posts code 4 every 300 ms, and each tick delivers one chat message carrying
 * the coupon to the next selected member. List reloads run through RefreshCouponsTask, started by
 * a successful delete or by either of two broadcast actions.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.net.CouponsHttpInterface;
import app.net.MemberCouponHttpInterface;
import app.model2.Coupon;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.CouponMessage;
import com.obnovia.srv.im.body.BizMessageBody.SenderType;
import com.obnovia.srv.im.dao.ImReceiptDao;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.CouponsAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 优惠券管理
 * 
 */
public class StoreCouponsManageActivity extends BaseActivity2 implements View.OnClickListener {

	private CouponsAdapter2 adapter;
	private ListView listView;
	private LinearLayout emptyLayout;
	private List<Coupon> coupons;
	private ActionPopupWindow popupMenu;
	private RelativeLayout titleLayout;
	private Coupon selectedCoupon;
	/**
	 * Member names returned by the member picker. They are looked up to get server ids, and each
	 * one is also used as the chat recipient of its coupon message.
	 */
	private List<String> selectedMembers;
	private ContextThemeWrapper themeWrapper;
	private LinearLayout loadingLayout;
	/**
	 * Index of the next entry of selectedMembers to message during a timed send. It goes back to 0
	 * after the last recipient.
	 */
	private int pageIndex = 0;
	/**
	 * Replaced by a fresh Timer in startSendingCoupon, because a java.util.Timer cannot schedule
	 * again once it has been cancelled.
	 */
	private Timer sendTimer = new Timer();
	private Coupon sendingCoupon; // 正在发送的礼券
	private TimerTask refreshTask;
	private TitleBar2 titleBar = null;

	/**
	 * Runs on the main thread and hides the loading overlay for every message, including each
	 * timer tick. For code 4 the message is empty, so result is null there, and that branch never
	 * reads it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			loadingLayout.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				String packetId;
				if (result.isSuccess()) {
					// After a successful delete the list is reloaded from the local coupon
					// database rather than edited in place.
					new RefreshCouponsTask().execute(0);
					XunXinBizApplication.postSyncCommand(7);
					try {
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 104, "礼品");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					Toast.makeText(StoreCouponsManageActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				try {
					packetId = (String) msg.obj;
					// Code 2 carries a packet id in msg.obj. The id is cleared from the pending
					// set only if the IM service still holds a pending message for it. Any
					// exception, including one from a missing service, is only logged.
					if (!TextUtils.isEmpty(XunXinBizApplication.getInstance().getImService().getPendingMessage(packetId))) {
						XunXinBizApplication.removePending(packetId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				if (result.isSuccess()) {
					// Per-member chat delivery starts only after the server has accepted the
					// coupon for these members. A failed send shows nothing here.
					startSendingCoupon();
					XunXinBizApplication.postSyncCommand(14);
					XunXinBizApplication.postSyncCommand(15);
				}
				break;
			case 4:
				// One recipient is sent per tick. With three members, ticks at 0, 300 and 600 ms
				// send indexes 0, 1 and 2. The third tick sets pageIndex to 3, which cancels the
				// timer, resets the index and broadcasts the message refresh action. The clamp
				// keeps nextPos inside the list.
				int nextPos = pageIndex + 1;
				if (nextPos > selectedMembers.size()) {
					nextPos = selectedMembers.size();
				}
				for (int i = pageIndex; i < nextPos; i++) {
					// A new message instance is built for every recipient. It gets its own toUser
					// and a fresh session id.
					String toUser = "" + selectedMembers.get(i);
					ImMessage memberMessage = buildCouponMessage();
					memberMessage.setToUser(toUser);
					memberMessage.setSessionId(MediaUtils.generateUuid());
					StoreCouponsManageActivity.this.sendMessage(memberMessage);
				}
				pageIndex = nextPos;
				if (pageIndex >= selectedMembers.size()) {
					loadingLayout.setVisibility(View.GONE);
					sendTimer.cancel();
					pageIndex = 0;
					Intent newIntent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.msg.refresh");
					sendBroadcast(newIntent);
				}
				break;
			}
		}

	};

	/**
	 * The message is stored in the receipt database only for a single-recipient send, or when no
	 * member list exists, so batch sends skip storage. A failed insert stops the send with a
	 * toast. When the IM service returns a non-empty packet id, that id is kept on the message and
	 * CouponSendThread checks it three seconds later. An empty id starts no retry.
	 */
	private void sendMessage(ImMessage couponMessage) {
		try {
			if ((selectedMembers == null || selectedMembers.size() <= 1)
					&& !ImReceiptDao.getInstance().insertMessage(couponMessage)) {
				Toast.makeText(StoreCouponsManageActivity.this, "发送消息失败，插入数据库失败！", Toast.LENGTH_LONG).show();
				return;
			}
			if (XunXinBizApplication.getInstance().getImService() != null) {
				String packetIndex = XunXinBizApplication.getInstance().sendChatMessage(couponMessage);
				if (!TextUtils.isEmpty(packetIndex)) {
					couponMessage.setPacketId(packetIndex);
					new CouponSendThread(couponMessage).start();
				}
			} else {
				Toast.makeText(this, "礼券提醒失败，请联系买家！", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the restrictions in a disabled EditText inside a themed dialog. An empty className
	 * selects the fallback text, which says all categories are usable.
	 */
	private void showRestrictionDialog(String className) {
		LayoutInflater factory = LayoutInflater.from(this);
		View dialogView = factory.inflate(R.layout.store_dialog, null);
		((TextView) dialogView.findViewById(R.id.tv_title)).setText("温馨提示");
		EditText tv_content = (EditText) dialogView.findViewById(R.id.tv_content);
		tv_content.setEnabled(false);
		if (!TextUtils.isEmpty(className)) {
			tv_content.setText("不可用商品：抢购，促销商品" + "\n" + "不可用分类：" + className);
		} else {
			tv_content.setText("不可用商品：抢购，促销商品" + "\n" + "不可用分类：所有分类都可用");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
		builder.setView(dialogView);
		builder.show();
	}

	/**
	 * 发送礼券到用户列表
	 */
	private void sendCouponsToMembers() {
		// Each picked name is turned into a member id through MemberDao, and names that resolve to
		// 0 are dropped. The request goes out only for a coupon with a nonzero id and at least one
		// remaining id, and its result comes back to the handler as code 3.
		List<String> userIds = new ArrayList<String>();
		for (int i = 0; i < selectedMembers.size(); i++) {
			String nickName = selectedMembers.get(i);
			int memberId = MemberDao.getInstance().findMemberByName(nickName).memberId;
			if (memberId != 0) {
				userIds.add(String.valueOf(memberId));
			}
		}
		if (selectedCoupon.couponId != 0 && userIds.size() > 0) {
			loadingLayout.setVisibility(View.VISIBLE);
			new MemberCouponHttpInterface(this, handler, 3).sendCoupons(selectedCoupon.couponId,
					userIds);
		}
	}

	/**
	 * Row order fixes the meaning of the click index: 0 opens the member picker with request code
	 * 1, 1 asks to confirm deletion, and 2 shows the category restrictions. All three act on
	 * selectedCoupon, which the list click sets.
	 */
	private void showOperationMenu() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> email = new HashMap<String, String>();
		email.put("text", "发送优惠券");
		list.add(email);
		email = new HashMap<String, String>();
		email.put("text", "删除优惠券");
		list.add(email);
		email = new HashMap<String, String>();
		email.put("text", "优惠券限制");
		list.add(email);

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.select_row,
				new String[] { "text" }, new int[] { R.id.tv_row });
		AlertDialog.Builder builder = new AlertDialog.Builder(this); // 商家的操作栏
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				if (index == 0) {
					Intent intent = new Intent(StoreCouponsManageActivity.this,
							SelectMemberActivity.class);
					StoreCouponsManageActivity.this.startActivityForResult(intent, 1);
				} else if (index == 1) {
					showDeleteDialog();
				} else if (index == 2) {
					List<String> classIds = selectedCoupon.getClassIds();
					String className = "";
					// Category names are joined with "、" between them and nothing after the last
					// one, so ids for A, B and C give "A、B、C". An empty id list leaves "", which
					// makes the dialog show its fallback text.
					for (int i = 0; i < classIds.size(); i++) {
						if (i < classIds.size() - 1) {
							className = className + ClassDao.getInstance().getClassNameById(classIds.get(i)) + "、";
						} else {
							className = className + ClassDao.getInstance().getClassNameById(classIds.get(i));
						}
					}
					showRestrictionDialog(className);
				}
			}
		});
		builder.show();
	}

	private void showDeleteDialog() {
		// Confirming deletes selectedCoupon on the server. The outcome arrives at the handler as
		// code 1, which hides the loading overlay and then either reloads the list or shows the
		// server's message.
		final ConfirmDialog confirmDialog = new ConfirmDialog(this, "AddPresentActivity", 1);
		confirmDialog.setTitle("是否删除优惠券");
		confirmDialog.setMessage("温馨提示:删除此优惠券，会自动下架摇一摇，积分商城..中的优惠券");
		confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				confirmDialog.dismiss();
				loadingLayout.setVisibility(View.VISIBLE);
				new CouponsHttpInterface(StoreCouponsManageActivity.this, handler, 1).deleteCoupon(selectedCoupon.couponId);
			}
		}, "确定");
		confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				confirmDialog.dismiss();
			}
		}, "取消");
		confirmDialog.show();
	}

	private void initViews() {
		loadingLayout = getLoadingLayout();
		popupMenu = new ActionPopupWindow(this, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		MenuItem menuItem = new MenuItem(this, "新增优惠券");
		popupMenu.addItem(menuItem);
		menuItem = new MenuItem(this, "已发优惠券");
		popupMenu.addItem(menuItem);
		// Popup position 0 opens coupon creation and 1 opens the list of coupons already sent. Any
		// other position does nothing.
		popupMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(MenuItem items, int position) {
				Intent intent = new Intent();
				if (position == 0) {
					intent.setClass(StoreCouponsManageActivity.this, AddCouponsActivity.class);
				} else if (position == 1) {
					intent.setClass(StoreCouponsManageActivity.this, MemberCouponsListActivity.class);
				} else {
					return;
				}
				startActivity(intent);
			}
		});
		this.adapter = new CouponsAdapter2(this);
		this.listView = ((ListView) findViewById(R.id.coupons_listview));
		this.emptyLayout = ((LinearLayout) findViewById(R.id.nodata_ly));

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshcoupons");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownCouponsData");
		// Registered here and unregistered in onDestroy, so the two calls must stay paired. Either
		// action reloads the list.
		registerReceiver(receiver, filter);

		coupons = new ArrayList<Coupon>();
		// This first load reads the database on the main thread. Later reloads go through
		// RefreshCouponsTask.
		coupons = CouponDao.getInstance().getAllCoupons();
		if (coupons == null || coupons.size() <= 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		this.adapter.setCoupons(this.coupons);
		listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the current coupons field. RefreshCouponsTask replaces that
				// field together with the adapter's list, so clicks stay aligned with the rows
				// shown.
				selectedCoupon = coupons.get(position);
				showOperationMenu();
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshcoupons")) {
				new RefreshCouponsTask().execute(0);
			}
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownCouponsData")) {
				new RefreshCouponsTask().execute(0);
			}
		};
	};

	/**
	 * Reads all coupons on a background thread and ignores its integer argument. On the main
	 * thread it then replaces both the field and the adapter's list, and shows the empty view for
	 * a null or empty result.
	 */
	public class RefreshCouponsTask extends AsyncTask<Integer, Integer, List<Coupon>> {
		RefreshCouponsTask() {
		}

		protected List<Coupon> doInBackground(Integer... params) {
			return CouponDao.getInstance().getAllCoupons();
		}

		@Override
		protected void onPostExecute(List<Coupon> result) {
			super.onPostExecute(result);
			if ((result != null) && (result.size() != 0)) {
				emptyLayout.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
			}
			coupons = result;
			adapter.setCoupons(coupons);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a fresh chat message from sendingCoupon rather than selectedCoupon, so tapping
	 * another row during a timed send does not change the coupon being delivered. The sender name
	 * falls back to the username when the nickname is empty or the text "null". It gets the seller
	 * role as a prefix when a seller record exists, as in "role-name".
	 */
	private ImMessage buildCouponMessage() {
		ImMessage chatMessage = new ImMessage();
		CouponMessage couponMessage = new CouponMessage();
		couponMessage.setCouponId(sendingCoupon.couponId);
		couponMessage.setMoney(sendingCoupon.money);
		couponMessage.setLimitMoney(sendingCoupon.limitMoney);
		couponMessage.setLimitTime(sendingCoupon.limitTime);
		chatMessage.setExternalData(couponMessage.toString());
		chatMessage.setType(17);
		chatMessage.setDirection(1);
		chatMessage.setTimestamp(System.currentTimeMillis());
		chatMessage.setSendState(4);
		chatMessage.setText("[礼券]");
		String nickname = AppSettings.getInstance().getNickname();
		if (TextUtils.isEmpty(nickname) || nickname.equals("null")) {
			nickname = AppSettings.getInstance().getUsername();
		}
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		if (seller != null) {
			nickname = seller.sellerRole + "-" + nickname;
		}
		chatMessage.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		chatMessage.setSenderName(nickname);
		chatMessage.setStoreName(StorePrefs.getInstance().getStoreName());
		chatMessage.setSenderType(SenderType.seller);
		return chatMessage;
	}

	private void startSendingCoupon() {
		sendingCoupon = selectedCoupon;
		// The TimerTask runs on the timer's own thread, so it only posts code 4 and leaves all
		// view and list work to the handler on the main thread.
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(4);
			}
		};
		sendTimer = new Timer();
		sendTimer.schedule(refreshTask, 0, 300);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	public void updatePopupPosition() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		// Converts 50 dp to pixels with rounding, so a density of 2.0 gives 100. The vertical
		// offset is the status bar height plus the title bar height, which places the popup just
		// below the title.
		int screenH = (int) (50.0F * getResources().getDisplayMetrics().density + 0.5F);
		popupMenu.offsetX = screenH;
		popupMenu.offsetY = (statusBarHeight + titleLayout.getHeight());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The picker returns names under "members", and an empty or absent list sends
				// nothing. Results other than RESULT_OK are ignored.
				selectedMembers = data.getStringArrayListExtra("members");
				if (selectedMembers != null && selectedMembers.size() > 0) {
					sendCouponsToMembers();
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.coupons_activity);
		titleLayout = (RelativeLayout) this.findViewById(R.id.title);
		titleBar = getTitleBar();
		titleBar.setTitle("优惠券", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePopupPosition();
				popupMenu.setAnimationStyle(R.style.popupanimation);
				popupMenu.show(v);
				popupMenu.update();
			}
		});
		// Must exist before initViews runs and before any restriction dialog is built, because
		// those dialogs use this theme wrapper.
		themeWrapper = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering the receiver and clearing handler codes 1 to 4 stops queued results from
		// touching the finished activity. Cancelling the timer stops further ticks.
		unregisterReceiver(receiver);
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(3);
		handler.removeMessages(4);
		if (sendTimer != null) {
			sendTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Waits three seconds, then checks whether the IM service still lists this packet id as
	 * pending. If it does, it removes the id and sends the message once more. Only one retry is
	 * made, and the id returned by the resend is not recorded.
	 */
	class CouponSendThread extends Thread {
		private ImMessage couponMessage;

		CouponSendThread(ImMessage couponMessage) {
			this.couponMessage = couponMessage;
		}

		public void run() {
			try {
				Thread.sleep(3000);
				if (XunXinBizApplication.getInstance().getImService() != null) {
					String newPacketId = couponMessage.getPacketId();
					if (!TextUtils.isEmpty(XunXinBizApplication.getInstance().getImService().getPendingMessage(newPacketId))) {
						XunXinBizApplication.removePending(newPacketId);
						XunXinBizApplication.getInstance().sendChatMessage(couponMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
