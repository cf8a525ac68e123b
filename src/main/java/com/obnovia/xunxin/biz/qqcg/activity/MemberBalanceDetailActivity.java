/*
 * Shows one member's balance history and lets the seller recharge or deduct that balance after
 * entering a password. The recharge or deduct dialog fills the shared record field and then opens
 * the password dialog, which posts the operation through BalanceHttpInterface with the handler and
 * request code 100. On success the handler stores the returned balance, sends the member a chat
 * notice for the returned amount and broadcasts the operation_balance action. The receiver
 * registered in initViews then redraws the balance and reloads the list through LoadRecordsTask.
 * The loading view appears when the request is sent and is hidden on failure or when the broadcast
 * arrives.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.BalanceDao;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.model2.BalanceRecord;
import app.model2.MemberInfo;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.net.BalanceHttpInterface;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.MediaUtils;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.BalanceRecordAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberBalanceDetailActivity extends BaseActivity {
	private List<BalanceRecord> records;
	private BalanceDao recordDao;
	private MemberInfo memberInfo;
	/**
	 * Pending operation built by the recharge or deduct dialog and read by the password dialog.
	 * One instance is created in onCreate and reused, so each new operation overwrites the fields
	 * of the previous one.
	 */
	private BalanceRecord record;
	private ListView listView;
	private BalanceRecordAdapter adapter;
	private TextView emptyView;
	private View loadingView;
	private TextView deductView;
	private TextView rechargeView;
	private TextView balanceView, totalRechargeView;
	/**
	 * Stays 0 when the launching intent carries no mid extra.
	 */
	private int memberId = 0;
	private String memberName = "";
	/**
	 * Seeded from the store member in onCreate and replaced by the server value after a successful
	 * operation. It is used for display and to reject deductions larger than it.
	 */
	double balance = 0;
	/**
	 * Always prints two decimals, so 12.5 shows as 12.50 and 3 shows as 3.00.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");

	private String displayName = "";
	private TitleBar titleBar = null;
	/**
	 * Receives the operationBalance result under request code 100, the only what value handled.
	 * The HttpResult is read from the message bundle under the key result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			switch (msg.what) {
			case 100:
				if (result.isSuccess()) {
					try {
						// The balance and money fields are each used only when present and not
						// JSON null, so the notice is sent only when the server returns money.
						JSONObject json = result.getJson().getJSONObject("datas");
						if (!json.isNull("balance"))
							balance = json.getDouble("balance");
						if (!json.isNull("money")) {
							double money = json.getDouble("money");
							sendBalanceNotice(money);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The broadcast goes out even when the JSON fails to parse, so the receiver
					// still refreshes and hides the loading view, with balance left at its earlier
					// value.
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance");
					sendBroadcast(intent);
				} else {
					// No broadcast follows a failure, so the loading view must be hidden here.
					loadingView.setVisibility(View.GONE);
					Toast.makeText(MemberBalanceDetailActivity.this,
							result.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			}

		}
	};

	/**
	 * Builds a chat message to the member that describes the operation and sends it through the IM
	 * service. A positive amount reads as a successful recharge. Zero or a negative amount reads
	 * as a deduction of the negated value, so -20.0 gives 20.0 followed by the currency unit,
	 * because the double is concatenated directly.
	 */
	private void sendBalanceNotice(double money) {
		ImMessage balanceMessage = new ImMessage();
		balanceMessage.setExternalData((money > 0 ? "恭喜您，余额充值"
				+ money + StorePrefs.getInstance().getCurrencyUnit() + "成功！"
				: "您的余额被扣除" + (-money)
						+ StorePrefs.getInstance().getCurrencyUnit() + "，如有疑问请联系商家！"));
		balanceMessage.setType(20);
		balanceMessage.setDirection(1);
		balanceMessage.setTimestamp(System.currentTimeMillis());
		balanceMessage.setSendState(100);
		balanceMessage.setText("[余额]");

		// Falls back to the username when the nickname is empty or is the literal text null.
		String nick = AppSettings.getInstance().getNickname();
		if (TextUtils.isEmpty(nick) || nick.equals("null")) {
			nick = AppSettings.getInstance().getUsername();
		}
		Seller contact = SellerDao.getInstance().getSellerByMemberId(
				AppSettings.getInstance().getUserId());
		// When the logged-in user has a seller record, the sender name becomes "role-nick".
		if (contact != null) {
			nick = contact.sellerRole + "-" + nick;
		}

		balanceMessage.setStoreId(StorePrefs.getInstance().getStoreId() + "");
		balanceMessage.setSenderName(nick);
		balanceMessage.setThumbUrl(StorePrefs.getInstance()
				.getStringValue("store_img"));
		balanceMessage.setSenderType(BizMessageBody.SenderType.seller);
		// Each notice gets a fresh session id.
		balanceMessage.setSessionId(MediaUtils.generateUuid());
		try {
			if (XunXinBizApplication.getInstance().getImService() != null) {
				// The recipient is the member name stored for memberId, not the mname extra from
				// the intent.
				balanceMessage.setToUser("" + MemberDao.getInstance().getMember(memberId).memberName);
				String packetId = XunXinBizApplication.getInstance()
						.sendChatMessage(balanceMessage);

				// The resend check needs the packet id to look up the pending message, so it
				// starts only when the send returned one.
				if (!TextUtils.isEmpty(packetId)) {
					balanceMessage.setPacketId(packetId);
					new ResendThread(
							balanceMessage).start();
				}
			} else {
				// Without an IM service no notice is sent, and only a toast is shown.
				Toast.makeText(MemberBalanceDetailActivity.this,
						"订单提醒失败，请联系买家！", Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a recharge amount and a note. An empty amount, or one that AndroidUtil.parseDouble
	 * reports as 0, shows a toast and leaves the dialog up. Otherwise the record gets the positive
	 * amount, type 3 and this member, and the password dialog follows.
	 */
	private void showRechargeDialog() {
		final ConfirmDialog alertDialog = new ConfirmDialog(MemberBalanceDetailActivity.this,
				"MemberBalanceDetailActivity", 4);
		View chongzhiView = LayoutInflater.from(MemberBalanceDetailActivity.this)
				.inflate(R.layout.credits_dialog_view, null);
		ImageView type_img = (ImageView) chongzhiView
				.findViewById(R.id.credits_type_iv);
		type_img.setBackgroundResource(R.drawable.credit_add);
		final EditText description = (EditText) chongzhiView
				.findViewById(R.id.creadit_reason_et);
		description.setHint("添加充值说明");
		TextView type_tv = (TextView) chongzhiView
				.findViewById(R.id.credits_type_tv);
		type_tv.setText("充值");
		final EditText price_et = (EditText) chongzhiView
				.findViewById(R.id.creadit_add_et);
		price_et.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alertDialog.setView(chongzhiView);
		alertDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {

				String price = price_et.getText().toString();
				String desc = description.getText().toString();
				if (TextUtils.isEmpty(price) || (AndroidUtil.parseDouble(price, 0) == 0)) {
					String s = "充值金额不能为空";
					// An empty field gives the cannot-be-empty message. Text that parses to 0,
					// such as 0.00, gives the must-be-greater-than-0 message.
					if (!TextUtils.isEmpty(price)) {
						s = "充值金额要大于0";
					}
					Toast.makeText(MemberBalanceDetailActivity.this, s,
							Toast.LENGTH_SHORT).show();
					// keep the dialog open after the button click
					try {
						// Left from an AlertDialog-based version: ConfirmDialog has no mShowing
						// field, so this only prints the exception; the dialog stays up anyway,
						// because ConfirmDialog's buttons never dismiss it themselves.
						Field field = alertDialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						
						field.setAccessible(true);
						
						field.set(alertDialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					record.remark = desc;
					record.money = Double.valueOf(price);
					record.typeId = 3;
					record.memberId = memberId;
					alertDialog.dismiss();
					showPasswordDialog();

				}

			}
		}, "确定");
		alertDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				alertDialog.dismiss();
			}
		}, "取消");
		alertDialog.show();
		
		// The soft keyboard is requested 100 ms after show() on a one-shot timer that cancels
		// itself after its single run.
		price_et.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) price_et.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(price_et, 0); 
                timer.cancel();
            }
        }, 100);
	}

	/**
	 * Final step shared by recharge and deduct. A non-empty password closes the dialog and sends
	 * the record fields with it. An empty password only shows a toast.
	 */
	private void showPasswordDialog() {
		final ConfirmDialog alertDialog = new ConfirmDialog(MemberBalanceDetailActivity.this,
				"MemberBalanceDetailActivity", 0);
		View chongzhiView = LayoutInflater.from(MemberBalanceDetailActivity.this)
				.inflate(R.layout.credits_passdialog_view, null);
		final EditText sale_password = (EditText) chongzhiView
				.findViewById(R.id.creadit_reason_et);
		alertDialog.setView(chongzhiView);
		alertDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {

				String pass_str = sale_password.getText().toString();
				if (!TextUtils.isEmpty(pass_str)) {
					alertDialog.dismiss();
					BalanceHttpInterface request = new BalanceHttpInterface(
							MemberBalanceDetailActivity.this, handler, 100);
					// Every value is sent as a string. A deduction of 20 goes out as money -20.0
					// with type 4.
					request.operationBalance(StorePrefs.getInstance().getStoreId() + "", record.memberId + "",
							record.typeId + "", pass_str, record.money + "", record.remark);
					// The handler failure branch or the broadcast receiver hides this again.
					loadingView.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(MemberBalanceDetailActivity.this, "密码不能为空",
							Toast.LENGTH_SHORT).show();

				}

			}
		}, "确定");
		alertDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				alertDialog.dismiss();
			}
		}, "取消");
		// Back and outside touches cannot close this dialog, so only the two buttons close it.
		alertDialog.getDialog().setCancelable(false);
		alertDialog.show();
		
		sale_password.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) sale_password.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(sale_password, 0); 
                timer.cancel();
            }
        }, 100);
	}

	/**
	 * Uses the same layout as recharge, with the deduct icon and label. An empty amount leaves the
	 * dialog up. An amount of 0, or one greater than the current balance, shows a toast. Otherwise
	 * the record gets the negated amount with type 4.
	 */
	private void showDeductDialog() {
		final ConfirmDialog alertDialog = new ConfirmDialog(MemberBalanceDetailActivity.this,
				"MemberBalanceDetailActivity", 4);
		View chongzhiView = LayoutInflater.from(MemberBalanceDetailActivity.this)
				.inflate(R.layout.credits_dialog_view, null);

		final EditText description = (EditText) chongzhiView
				.findViewById(R.id.creadit_reason_et);
		description.setHint("添加充值说明");
		TextView type_tv = (TextView) chongzhiView
				.findViewById(R.id.credits_type_tv);
		type_tv.setText("扣除");
		final EditText price_et = (EditText) chongzhiView
				.findViewById(R.id.creadit_add_et);
		price_et.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ImageView type_img = (ImageView) chongzhiView
				.findViewById(R.id.credits_type_iv);
		type_img.setBackgroundResource(R.drawable.credit_jian);

		alertDialog.setView(chongzhiView);
		alertDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {

				String price = price_et.getText().toString();
				String desc = description.getText().toString();
				if (TextUtils.isEmpty(price)) {

					Toast.makeText(MemberBalanceDetailActivity.this, "金额不能为空",
							Toast.LENGTH_SHORT).show();
					// keep the dialog open after the button click
					try {
						Field field = alertDialog.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						
						field.setAccessible(true);
						
						field.set(alertDialog, false);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					String s = "";
					// With a balance of 30, entering 40 gives the over-balance message, while
					// entering 30 passes because only amounts greater than the balance are
					// rejected.
					if (AndroidUtil.parseDouble(price, 0) > balance || AndroidUtil.parseDouble(price, 0) == 0) {
						if (AndroidUtil.parseDouble(price, 0) == 0) {
							s = "充值金额要大于0";
						} else {
							s = "扣款金额大于总金额";
						}
					}
					if (TextUtils.isEmpty(s)) {
						record.remark = desc;
						// Stored negated, so the sign of record.money alone tells a deduction from
						// a recharge in the request.
						record.money = -Double.valueOf(price);
						record.typeId = 4;
						record.memberId = memberId;
						alertDialog.dismiss();
						showPasswordDialog();
					} else
						Toast.makeText(MemberBalanceDetailActivity.this, s,
								Toast.LENGTH_SHORT).show();
				}
			}
		}, "确定");
		alertDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				alertDialog.dismiss();
			}
		}, "取消");
		alertDialog.show();
		
		price_et.requestFocus();
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) price_et.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(price_et, 0); 
                timer.cancel();
            }
        }, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. The record must exist before any dialog fills it, and initViews must
		// run before initData because initData uses the listView and adapter that initViews
		// creates.
		setContentView(R.layout.memberbalance_detail_activity);
		XunXinBizApplication.postSyncCommand(17);
		Intent intent = getIntent();
		memberId = intent.getIntExtra("mid", 0);
		memberName = intent.getStringExtra("mname");
		memberInfo = MemberDao.getInstance().getMember(memberId);
		// The mname extra is used when the formatter returns an empty name.
		displayName = NameFormatter.format(memberId);
		if (TextUtils.isEmpty(displayName)) {
			displayName = memberName;
		}
		String title = displayName + "充值消费记录";
		// The initial balance comes from the store-member row, not from the network.
		balance = MemberDao.getInstance().getStoreMember(memberId).balance;
		record = new BalanceRecord();
		RelativeLayout headLayout = (RelativeLayout) findViewById(R.id.title);
		titleBar = getTitleBar();
		titleBar.setTitle(title, Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			public void onClick(View v) {

				MemberBalanceDetailActivity.this.finish();
			}
		});
		initViews();
		initData();
		initListeners();
	}

	/**
	 * The load task runs in the background, and its onPostExecute runs on the UI thread after this
	 * method returns, so the adapter is already attached when the data arrives. Item clicks do
	 * nothing.
	 */
	private void initData() {
		recordDao = BalanceDao.getInstance();
		new LoadRecordsTask().execute(0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

	}

	private void initListeners() {
		deductView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeductDialog();

			}
		});
		rechargeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRechargeDialog();

			}
		});
	}

	/**
	 * Creates the views and adapter and shows the starting balance. It also registers the
	 * receiver, which onDestroy unregisters.
	 */
	private void initViews() {
		records = new ArrayList<BalanceRecord>();
		adapter = new BalanceRecordAdapter(this);
		listView = (ListView) findViewById(R.id.BalanceDital_list);
		emptyView = (TextView) findViewById(R.id.nocredits);
		deductView = (TextView) findViewById(R.id.koukuan_tv);
		rechargeView = (TextView) findViewById(R.id.chongzhi_tv);
		balanceView = (TextView) findViewById(R.id.my_balance);
		totalRechargeView = (TextView) findViewById(R.id.allChongZhi);
		balanceView.setText(StorePrefs.getInstance().getCurrencySymbol()
				+ decimalFormat.format(balance));
		loadingView = getLoadingLayout();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance");
		// Registered for the lifetime of the activity, so any broadcast of this action, from this
		// screen or another, triggers a refresh.
		registerReceiver(receiver, filter);
	}

	/**
	 * Reads the member's records off the UI thread into the records field. Back on the UI thread
	 * it toggles the empty view, totals the recharges and hands the list to the adapter.
	 */
	public class LoadRecordsTask extends
			AsyncTask<Integer, Integer, List<BalanceRecord>> {

		@Override
		protected List<BalanceRecord> doInBackground(Integer... params) {
			records = recordDao.getBalances(memberId);
			return records;
		}

		@Override
		protected void onPostExecute(List<BalanceRecord> result) {
			super.onPostExecute(result);

			// An empty list hides the list view and shows the empty view instead.
			if (records == null || records.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			// Only positive amounts count toward the recharge total, so deductions do not reduce
			// it. For example, money 50, -20 and 30 shows 80.00.
			double all = 0;
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i).money > 0)
					all += result.get(i).money;
			}
			totalRechargeView.setText(StorePrefs.getInstance().getCurrencySymbol()
					+ decimalFormat.format(all));
			// The adapter's data and count are both set from the same result before the list is
			// redrawn.
			adapter.setData(result);
			adapter.count = result.size();
			adapter.notifyDataSetChanged();

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Redraws the balance from the field set by the handler, reloads the records from the database
	 * and hides the loading view.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			if (intent.getAction().equals(
					"com.obnovia.xunxin.biz.qqcg.intent.action.operation_balance")) {
				XunXinBizApplication.postSyncCommand(6);
				balanceView.setText(StorePrefs.getInstance().getCurrencySymbol()
						+ decimalFormat.format(balance));
				new LoadRecordsTask().execute(0);
				loadingView.setVisibility(View.GONE);
			
			}
		}
	};

	// resends the notice if it is still pending after three seconds
	class ResendThread extends Thread {

		/**
		 * The message is kept so it can be sent again unchanged.
		 */
		private ImMessage balanceMessage = null;

		ResendThread(ImMessage balanceMessage) {
			this.balanceMessage = balanceMessage;

		}

		/**
		 * Sleeps three seconds off the UI thread. If the IM service still reports this packet id
		 * as pending, the pending entry is removed and the same message is sent once more. The
		 * packet id from that second send is not kept, and no further check follows.
		 */
		@Override
		public void run() {
			try {

				Thread.sleep(3000);

				String packetId = balanceMessage.getPacketId();

				if (!TextUtils.isEmpty(XunXinBizApplication.getInstance().getImService()
						.getPendingMessage(packetId))) {
					XunXinBizApplication.removePending(packetId);

					if (XunXinBizApplication.getInstance().getImService() != null)
						XunXinBizApplication.getInstance().sendChatMessage(balanceMessage);

				}
			} catch (Exception e) {
				// Any exception, including an interrupt during the sleep, is only printed.
				e.printStackTrace();
			}
			super.run();
		}
	}
}
