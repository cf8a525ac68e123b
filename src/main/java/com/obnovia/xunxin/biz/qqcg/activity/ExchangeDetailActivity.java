/*
 * Shows the store's list of gift and prize exchange records and lets the seller search them, open
 * one from a scanned or passed-in code, confirm a pending one as issued, and delete finished ones.
 * LoadExchangesTask reads every record from ExchangeDao, sorts pending ones first, and the list
 * shows 50 rows per page by setting the adapter's count. Typing in the search box instead queries
 * the DAO directly. Server requests go through CommandHelper, whose replies come back on
 * messageHandler as what 26 (issue) or 27 (delete). A successful issue updates the local row,
 * reloads the list and sends an IM notice to the member, then queues a delayed resend check as
 * what 1. The fields exchangeList and currentPage are shared by the loader, the search, the click
 * handlers and the paging methods.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ExchangeDao;
import app.db.dao.PresentDao;
import app.db.dao.SellerDao;
import app.model2.Present;
import app.model2.PresentExchange;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.xxbiz.service.CommandHelper;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.body.ExchangeMessage;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.ExchangeDetailAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类描述的是：积分兑换（详情）
 */
@SuppressLint("InflateParams")
public class ExchangeDetailActivity extends BaseActivity2 implements
		XListView.XListViewListener {
	/**
	 * Set to this activity in onCreate before any view is built, because the listeners, dialogs
	 * and toasts all use it.
	 */
	private Context context;
	private EditText searchInput;
	private XListView listView;
	private ExchangeDetailAdapter adapter;
	private TextView emptyView;
	//从数据库中读取的所有数据
	private List<PresentExchange> exchangeList;
	//弹窗
	private AlertDialog presentDialog;
	//延迟30秒执行
	private int messageDelay = 30000;
	//分页加载
	private int currentPage = 1;

	/**
	 * Handles server replies for issue (26) and delete (27) requests, the delayed resend check (1)
	 * and the load-more refresh (2).
	 */
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// Only the reply cases 26 and 27 read this. The messages for 1 and 2 are built locally
			// without a bundle, so for them it is null.
			HttpResult result = (HttpResult) bundle.getSerializable("result");
			switch (msg.what) {
			case 26:
				if (result.isSuccess()) {
					// Stays 0 if "datas" has no exchange_id or the JSON cannot be parsed, and then
					// no IM notice is sent below.
					int exchangeId = 0;
					// 发放成功后 更新本地数据
					try {
						JSONObject jobj = result.getJson()
								.getJSONObject("datas");
						if (!jobj.isNull("exchange_id")) {
							exchangeId = jobj.getInt("exchange_id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PresentExchange done = ExchangeDao.getInstance().getExchangeById(exchangeId);
					done.exchangeType = 1;
					// Stored in seconds rather than milliseconds because the dialog formats it
					// with formatSecondsTime. For example, 1,700,000,000,000 ms becomes
					// 1,700,000,000 s.
					done.finishedTime = (int) (System.currentTimeMillis() / 1000);
					ExchangeDao.getInstance().updateExchange(done);
					Toast.makeText(context, "礼品发放成功", Toast.LENGTH_LONG).show();
					reloadExchanges();
					// 更新数据库成功后和表示成功后 发消息
					if (exchangeId > 0) {
						sendExchangeMessage(exchangeId);
					}
				} else {
					Toast.makeText(context, result.message, Toast.LENGTH_LONG)
							.show();
					reloadExchanges();
				}
				break;
			case 1:
				try {
					// The obj is the message id string returned by sendChatMessage in
					// sendExchangeMessage. A non-empty pending entry means no receipt has arrived
					// yet, so the message is resent.
					String msgStr = (String) msg.obj;
					// 每次发消息 判断是否已经发送成功过  如果已经成功  再去判断是否已经接收成功 如果收到回执 不需要重复发送  如果没收到 重复发送
					String isSuccess = XunXinBizApplication.getInstance().getImService()
							.getPendingMessage(msgStr);
					if (!TextUtils.isEmpty(isSuccess)) {
						XunXinBizApplication.resendPending(msgStr);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 27:
				if(result.isSuccess())
				{
					Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
					reloadExchanges();
				} else {
					Toast.makeText(context, result.message, Toast.LENGTH_LONG)
							.show();
				}
				break;
			// Posted by onLoadMore after it has advanced the page.
			case 2:
				updateLoadMoreState();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reloads the list when exchange data has been downloaded. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver exchangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.obnovia.xunxin.biz.qqcg.intent.action.DownExchangeData")) {
				reloadExchanges();
			}
		}
	};
	
	/**
	 * Puts pending records (exchangeType 0) before all others and sorts each group by
	 * exchangeTime, newest first. For example, with two pending records at times 100 and 200, 200
	 * − 100 = 100 is returned, so the record at 200 comes first.
	 */
	private class ExchangeComparator implements Comparator<PresentExchange>{
		@Override
		public int compare(PresentExchange ex1, PresentExchange ex2) {
			if(ex1.exchangeType == 0 && ex2.exchangeType == 0){
				return (int) (ex2.exchangeTime - ex1.exchangeTime);
			}
			if(ex1.exchangeType != 0 && ex2.exchangeType == 0){
				return 1;
			}
			if(ex1.exchangeType == 0 && ex2.exchangeType != 0){
				return -1;
			}
			if(ex1.exchangeType == 0 || ex2.exchangeType == 0){
				return 0;
			}
			// Here both records are non-pending, so issued and expired records share one group and
			// are ordered by time alone.
			return (int) (ex2.exchangeTime - ex1.exchangeTime);
		}
	}
	
	// 加载礼品兑换列表
	public class LoadExchangesTask extends
			AsyncTask<Integer, Integer, List<PresentExchange>> {
		@Override
		protected List<PresentExchange> doInBackground(Integer... params) {
			// The list is built on the background thread and handed to onPostExecute, which
			// replaces the field on the UI thread.
			List<PresentExchange> list = ExchangeDao.getInstance().getAllExchanges();
			
			Collections.sort(list, new ExchangeComparator());
			
			return list;
		}

		@Override
		protected void onPostExecute(List<PresentExchange> result) {
			super.onPostExecute(result);
			// While search text is present, the loaded list is dropped and the search query runs
			// again, so a reload never clears an active filter.
			if (searchInput.getText().length() > 0) {
				filterExchanges(searchInput.getText().toString());
				return;
			}
			exchangeList = result;
			adapter.setRecords(exchangeList);
			// Paging is set up only for a non-empty list, because updateLoadMoreState reads
			// exchangeList.size().
			if (exchangeList != null && exchangeList.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				updateLoadMoreState();
			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyView.setText("无兑换、中奖记录");
			}
		}
	}

	/**
	 * 点击item显示弹窗，显示礼品内容
	 * @param exchangeP
	 */
	private void showPresentDialog(final PresentExchange exchangeP) {
		final View getDetialView = LayoutInflater.from(context).inflate(
				R.layout.present_dialog, null);

		// 自定义主体
		ContextThemeWrapper themewrapper = new ContextThemeWrapper(context,
				R.style.AppBaseTheme);
		// Kept in a field so the close and confirm listeners below can dismiss it. Each call
		// replaces the previous dialog.
		presentDialog = new AlertDialog.Builder(themewrapper).setView(
				getDetialView).show();

		TextView dname = (TextView) getDetialView.findViewById(R.id.dname);
		TextView dtime = (TextView) getDetialView.findViewById(R.id.dtime);
		TextView dcode = (TextView) getDetialView.findViewById(R.id.dcode);
		RelativeLayout rl1 = (RelativeLayout) getDetialView
				.findViewById(R.id.rl1);
		TextView dpanme = (TextView) getDetialView.findViewById(R.id.dpanme);
		ImageView pimg = (ImageView) getDetialView.findViewById(R.id.pimg);
		TextView dstatus = (TextView) getDetialView.findViewById(R.id.dstate);
		TextView dsend = (TextView) getDetialView.findViewById(R.id.dsend);
		TextView finished = (TextView) getDetialView.findViewById(R.id.finished);
		TextView tv2 = (TextView) getDetialView.findViewById(R.id.tv2);
		TextView tv3 = (TextView) getDetialView.findViewById(R.id.tv3);
		TextView tv4 = (TextView) getDetialView.findViewById(R.id.tv4);
		RelativeLayout dclose = (RelativeLayout) getDetialView
				.findViewById(R.id.dclose);
		// Odd type values (1 and 3) change the three labels to prize wording: winning time, gift
		// code and prize name.
		if(exchangeP.type % 2 == 1){
			tv2.setText("中奖时间：");
			tv3.setText("礼  品  码：");
			tv4.setText("奖品名称：");
		}

		// The code travels in the view tag, and tapping it copies the code to the clipboard as
		// plain text.
		dcode.setTag(exchangeP.exchangeCode);
		dcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String codeData = (String) v.getTag();
				ClipboardManager clip = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
				clip.setPrimaryClip(ClipData.newPlainText("data", codeData));
				Toast.makeText(context, "兑换码已经复制到剪切版，可以粘贴发放奖品！",
						Toast.LENGTH_LONG).show();
			}
		});
		// 设置礼品图片
		if (exchangeP.type < 2) {
			ImageLoader.getInstance().displayImage(exchangeP.presentUrl, pimg,
					XunXinBizApplication.getInstance().goodsImageOptions);
		} else {
			pimg.setImageResource(R.drawable.coupons);
		}
		
		// 查看礼品 
		rl1.setTag(exchangeP.presentId);
		rl1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int presentId = (Integer) v.getTag();
				// A null result means the present is no longer in the local database, so nothing
				// is opened.
				Present result = PresentDao.getInstance().getPresent(presentId);
				if (result == null) {
					Toast.makeText(context, "该礼品已删除，无法查看！", Toast.LENGTH_LONG)
							.show();
					return;
				}

				// Each present type 0 to 3 opens a different screen, and the two coupon types open
				// theirs in look mode. Any other type does nothing.
				if (result.type == 0) {
					Intent intent = new Intent(context,
							LookPresentActivity.class);
					intent.putExtra("present_id", presentId);
					startActivity(intent);

				} else if (result.type == 2) {
					Intent intent = new Intent();
					intent.setClass(context, EditorPresentCouponsActivity.class);
					intent.putExtra("preaentbean", result);
					intent.putExtra("look", true);
					startActivity(intent);

				} else if (result.type == 1) {
					Intent intent = new Intent();
					intent.setClass(context, LookPrizeActivity.class);
					intent.putExtra("presentBean", result);
					startActivity(intent);

				} else if (result.type == 3) {
					Intent intent = new Intent();
					intent.setClass(context, EditorPrizeCouponsActivity.class);
					intent.putExtra("presentBean", result);
					intent.putExtra("look", true);
					startActivity(intent);
				}
			}
		});

		dclose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presentDialog.dismiss();
			}
		});

		dtime.setText(DateUtil.formatSecondsTime(exchangeP.exchangeTime, "MM-dd  HH:mm"));
		dpanme.setText(exchangeP.presentName);
		dname.setText(exchangeP.memberName);
		dcode.setText(exchangeP.exchangeCode);
		// Status 0 is pending and shows the confirm button, 1 is issued and shows the finish time,
		// and 2 is expired.
		switch (exchangeP.exchangeType) {
		case 0:
			finished.setVisibility(View.GONE);
			dstatus.setVisibility(View.VISIBLE);
			dstatus.setText("未发放");
			dsend.setVisibility(View.VISIBLE);
			dsend.setText("确认发放");
			dsend.setTag(exchangeP);
			dsend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PresentExchange exchange = (PresentExchange) v.getTag();
					// This marks the record object held by the list as issued before the request
					// is sent. The list is rebuilt from the database when the reply with code 26
					// arrives.
					exchange.exchangeType = 1;
					//发起兑换
					new CommandHelper(context, messageHandler, 26).updateExchange(exchange);
					
					presentDialog.dismiss();
				}
			});
			break;
		case 1:
			finished.setVisibility(View.VISIBLE);
			dsend.setVisibility(View.GONE);
			dstatus.setVisibility(View.GONE);
			// Types 0 and 1 are labelled as issued and higher types as issued automatically.
			if(exchangeP.type < 2)
			{
				finished.setText(DateUtil.formatSecondsTime(exchangeP.finishedTime, "MM-dd  HH:mm") + "  已发放成功");
			}
			else
			{
				finished.setText(DateUtil.formatSecondsTime(exchangeP.finishedTime, "MM-dd  HH:mm") + "  自动发放成功");
			}
			break;
		case 2:
			finished.setVisibility(View.VISIBLE);
			dsend.setVisibility(View.GONE);
			dstatus.setVisibility(View.GONE);
			// The expiry is shown as the exchange time plus 15 days, which is 15 × 24 × 60 × 60 =
			// 1,296,000 seconds.
			finished.setText(DateUtil.formatSecondsTime(exchangeP.exchangeTime + 15 * 24 * 60 * 60, "MM-dd  HH:mm")
					+ "  已过期"); 
			break;
		default:
			break;
		}
	}

	/**
	 * 处理扫描的兑换码
	 * @param code   扫描的码
	 */
	private void handleExchangeCode(String code) {
		// A scanned URL keeps only the text after "code=". For example, "…?code=AB12" becomes
		// "AB12". With limit −1, a text ending in "code=" yields an empty string, which is
		// rejected below.
		if(code.contains("code="))
		{
			code = code.split("code=", -1)[1];
		}
		if (!TextUtils.isEmpty(code)) {
			PresentExchange exchange = ExchangeDao.getInstance()
					.getExchangeByCode(code);
			// The DAO lookup is treated as returning a record with exchangeId 0 when no record
			// matches the code.
			if(exchange.exchangeId == 0)
			{
				Toast.makeText(context, "无效兑换码！", Toast.LENGTH_LONG).show();
			} else {
				// 显示领奖活动明細
				showPresentDialog(exchange);
			}
		} else {
			Toast.makeText(context, "无效兑换码！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 过滤已兑换的礼品
	 */
	private void filterExchanges(String content) {
		// 充数据库中查询 过滤数据
		exchangeList = ExchangeDao.getInstance().searchExchanges(content);
		// Replaces exchangeList itself, so list taps and paging then work on the search results.
		if (exchangeList == null || exchangeList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyView.setText("无搜索结果");
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		adapter.setRecords(exchangeList);
		adapter.notifyDataSetChanged();
	}

	// 发放后 异步发送存储消息 
	private void sendExchangeMessage(int exchangeId) {
		// The record is read again so it carries the values written by the reply handler.
		PresentExchange exchange = ExchangeDao.getInstance().getExchangeById(exchangeId);
		 
		String curTime = DateUtil.formatNow("yyyy-MM-dd HH:mm");
		
	    ImMessage storeXxt = new ImMessage();
		
		ExchangeMessage exchangeMessage = new ExchangeMessage();
		
		exchangeMessage.setExchangeId(exchangeId);
		exchangeMessage.setPresentName(exchange.presentName);
		exchangeMessage.setExchangeState(exchange.exchangeType);
		exchangeMessage.setContent("您的礼品( " + exchange.presentName + " )我们于 " + curTime + " 已发放，请注意查收！");
		storeXxt.setExternalData(exchangeMessage.toString());
		storeXxt.setType(7);
		storeXxt.setDirection(1);
		storeXxt.setTimestamp(System.currentTimeMillis());
		storeXxt.setSendState(4);
		// The notice is addressed to the member name stored on the record, and each notice gets a
		// fresh UUID as its session id.
		storeXxt.setToUser("" + exchange.memberName);
		storeXxt.setSessionId(MediaUtils.generateUuid());
		storeXxt.setText("[礼品兑换]");
		storeXxt.setSenderType(BizMessageBody.SenderType.seller);
			
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		String senderName = AppSettings.getInstance().getNickname();
		
		// Falls back to the account username when the nickname is empty or holds the literal text
		// "null".
		if(TextUtils.isEmpty(senderName) || senderName.equals("null")) {
			senderName = AppSettings.getInstance().getUsername();
		}
			
		// A seller role is put before the name. For example, role R and name N give "R-N".
		if(seller != null && !TextUtils.isEmpty(seller.sellerRole)) {
			senderName = seller.sellerRole + "-" + senderName;
		}
			
		storeXxt.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		storeXxt.setSenderName(senderName);
		storeXxt.setStoreName(StorePrefs.getInstance().getStoreName());
		
		try {
				// 发给服务器
				if (XunXinBizApplication.getInstance().getImService() != null) {
					// A non-empty returned id means the message was handed to the IM service. A
					// check is then queued for messageDelay (30 s) to resend it if it is still
					// pending.
					String xxtMess = XunXinBizApplication.getInstance().sendChatMessage(storeXxt);
					if (!TextUtils.isEmpty(xxtMess)) { 
						// 发送信息延迟发送。
						Message message = new Message();
						message.what = 1;
						message.obj = xxtMess;
						messageHandler.sendMessageDelayed(message, messageDelay);
					}
				} else {
					// Shown when the IM service is not available, so the seller knows the member
					// was not notified.
					Toast.makeText(context, "兑换提醒失败，请联系买家", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Resets paging to the first 50 rows before loading again in the background.
	 */
	private void reloadExchanges() {
		//分页加载
		currentPage = 1;
		// 重新加载数据
		LoadExchangesTask loadTask = new LoadExchangesTask();
		loadTask.execute(0);
	}

	private void initTitleBar() {
		TitleBar2 titleBar = this.getTitleBar();
		titleBar.setTitle("兑换明细", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				finish();
			}
		});
        titleBar.setRightButton(R.drawable.shaomiao, new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				// 二维码扫描 
				Intent intent1 = new Intent(context, CaptureActivity.class);
				intent1.putExtra("type", "send_gift");
				// Request code 0 is the one onActivityResult checks for a scanned code.
				startActivityForResult(intent1, 0);
			}
		});
	}

	private void initViews() {	
		adapter=new ExchangeDetailAdapter(this);
		listView = (XListView) findViewById(R.id.CreditsDital_list);
		emptyView = (TextView) findViewById(R.id.noexchange);
		searchInput = (EditText) findViewById(R.id.credits_sousotext_et);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// 自定义输入框的事件监听
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the search box brings back the full sorted list.
				if (s != null && s.length() > 0) {
					//搜索
					filterExchanges(s.toString());
				} else {
					reloadExchanges();
				}
			}
		});
		
		// 弹出详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is shifted by one for the list's header row, so position 1 is the
				// first record.
				PresentExchange selectObject = exchangeList.get(position - 1);
				showPresentDialog(selectObject); // 点击弹出详情
			}
		});

		// 删除
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, final long id) {
				final PresentExchange exchange = exchangeList.get(position - 1);
				// Only issued or expired records offer deletion. Returning true below consumes the
				// long press even for pending records.
				if(exchange.exchangeType != 0)
				{
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					Map<String, String> map = new HashMap<String, String>();
					map.put("text", "删除兑换记录");
					list.add(map);
					ContextThemeWrapper cw = new ContextThemeWrapper(context,
							R.style.AppBaseTheme);
					AlertDialog.Builder builder = new AlertDialog.Builder(cw);
					builder.setAdapter(
							new SimpleAdapter(context, list,
									R.layout.select_row, new String[] { "text" },
									new int[] { R.id.tv_row }),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									//发送请求 
									new CommandHelper(context, messageHandler,
											27).deleteExchange(exchange.exchangeId);
									dialog.dismiss();
								}
							});
					builder.show();
				}
				
				return true;
			}
		});
	}

	/**
	 * 下来刷新
	 */
	@Override
	public void onRefresh() {
		// Refresh asks for a sync only when the network is available, and always stops the
		// spinner.
		if (NetworkUtil.checkNetworkAvailable(context)) {
			XunXinBizApplication.postSyncCommand(4);
		}
		stopRefreshing();
	}

	/**
	 * 加载更多数据
	 */
	@Override
	public void onLoadMore() {
		/** 停止下拉刷新，上拉加载 */
		stopRefreshing();
		
		// Example with 120 records: page 1 shows 50, and since 50 < 120 the page moves to 2 and
		// 100 rows show. Next, 100 < 120 gives page 3, which shows 120 rows and turns loading off.
		if(currentPage * 50 < exchangeList.size())
		{
			currentPage++;
			updateLoadMoreState();
			// Posts a second state update through the handler.
			messageHandler
					.sendEmptyMessage(2);
		}
	}

	//每次加载50条，判断是否需要设置禁止底部加载
	public void updateLoadMoreState() {
		// The adapter's count sets how many rows are visible. Pull-to-load stays on only while
		// more rows remain beyond the current page.
		if(currentPage * 50 >= exchangeList.size())
		{
			adapter.count = exchangeList.size();
			listView.setPullLoadEnable(false);
		}
		else
		{
			adapter.count = currentPage * 50;
			listView.setPullLoadEnable(true);
		}
		adapter.notifyDataSetChanged();
	}

	public void stopRefreshing() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Shows the time of this stop as the list's last refresh time.
		listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The unbraced if means only an OK result for request 0 is handled. A missing or empty
		// result shows the invalid-code toast.
		if(resultCode == RESULT_OK)
		if (requestCode == 0) {
			if(data != null)
			{
				String url = data.getStringExtra("result");
				if(!TextUtils.isEmpty(url))
				{
					handleExchangeCode(url);
					return;
				}
			}
			Toast.makeText(context, "无效兑换码！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchangedetail_activity);
		// Starts the sync service before any sync command is posted below.
		XunXinBizApplication.getInstance().startSyncService();
		
		// Must be set before initTitleBar and initViews, whose listeners use context.
		context = this;
		initTitleBar();
		initViews();
		reloadExchanges(); // 重新加载数据
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownExchangeData");
		registerReceiver(exchangeReceiver, intentFilter);

		// A code passed in the intent opens its dialog at once. handleExchangeCode reads the DAO
		// directly, so it does not wait for the async reload.
		String giftCode = getIntent().getStringExtra("giftCode");
		if(!TextUtils.isEmpty(giftCode))
		{
			handleExchangeCode(giftCode);
		}
		
		/** 检查网络 */
		if (NetworkUtil.checkNetworkAvailable(context)) {
			XunXinBizApplication.postSyncCommand(4);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any issue or delete replies still queued for this handler.
		messageHandler.removeMessages(26);
		messageHandler.removeMessages(27);
		context.unregisterReceiver(exchangeReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen becomes visible, it broadcasts the read action for the
		// "system_exchange" conversation.
		Intent intent = new Intent();
		intent.putExtra("newjid", "system_exchange");
		intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.exchange.read");
		sendBroadcast(intent);
	}
}
