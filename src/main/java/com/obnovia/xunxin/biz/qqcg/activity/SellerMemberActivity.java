/*
 * Lists the store's sellers from SellerDao and lets an admin add staff, edit them or make one the
 * consult service, while any user can open a chat with a seller. onCreate reads the current user's
 * role, builds the list, loads it and registers a receiver that reloads on the DownSellerData
 * action. refreshSellers is the shared path that reloads the list, count, title, empty view and
 * adapter. Network replies reach the handler as what 25 or 26 with an HttpResult under "result",
 * and success reloads the list and sends a broadcast bean for the store.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.SellerDao;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.lib.xxbiz.service.LazyLoader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.SellerListAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SellerMemberActivity extends BaseActivity2 {

	private ListView listView;
	private TextView emptyView;
	private SellerListAdapter adapter;
	private List<Seller> sellers;
	private Context context;
	private TitleBar2 titleBar;
	/**
	 * Read from SellerDao for the logged-in user; 1 allows adding staff and opening the long-press
	 * menu.
	 */
	private int role = 0;
	private String currentUserId;
	/**
	 * The loaded list size, compared with the StorePrefs seller limit before adding.
	 */
	private int sellerCount = 0;

	private void initList() {
		listView = (ListView) findViewById(R.id.slist);
		emptyView = (TextView) findViewById(R.id.noseller);
		adapter = new SellerListAdapter(this, handler, role);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the add-new entry; an admin may add only while sellerCount is below
				// getSellerTotal, e.g. a limit of 5 with 5 sellers shows the full toast.
				if (position == 0) {
					// + 添加新店员
					if (role == 1) {
						if (sellerCount < StorePrefs.getInstance()
								.getSellerTotal()) {
							Intent i = new Intent(context,
									UpdateSellerActivity.class);
							startActivity(i);
						} else {
							Toast.makeText(context, "您当前版本的的员工容量已满",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "您不是管理员，无法添加新员工！",
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Other rows use the list position directly as the index into sellers; the
					// chat title is "role-name", or the name alone with no role, and the nickname
					// wins over memberName.
					Seller s = sellers.get(position);
					Intent i = new Intent(context, ChatDetailActivity.class);
					i.putExtra("jid", "" + s.memberName);
					i.putExtra("type", 0);
					String name = s.memberName;
					if (!TextUtils.isEmpty(s.memberNickname)) {
						name = s.memberNickname;
					}

					String roleText;
					if (TextUtils.isEmpty(s.sellerRole)) {
						roleText = name;
					} else {
						roleText = s.sellerRole + "-" + name;
					}

					i.putExtra("title", roleText);
					startActivity(i);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows after 0 and only an admin get the menu; returning true consumes the
				// long press so no click follows.
				if (position > 0) {
					if (role == 1) {
						final Seller s = sellers.get(position);
						final List<Map<String, String>> ms = new ArrayList<Map<String, String>>();
						Map<String, String> m = new HashMap<String, String>();
						m.put("text", "修改员工资料");
						ms.add(m);
						Map<String, String> m1 = new HashMap<String, String>();
						m1.put("text", "设置为咨询客服");
						ms.add(m1);

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setAdapter(new SimpleAdapter(context, ms,
								R.layout.select_row, new String[] { "text" },
								new int[] { R.id.tv_row }),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choice 0 edits the seller; choice 1 moves the consult
										// role from the seller returned by getConsult(0) to this
										// one, only if isServer is non-zero, using what 25 so the
										// reply lands in case 25.
										if (which == 0) {
											Intent i = new Intent(context,
													UpdateSellerActivity.class);
											i.putExtra("seller_id", s.sellerId);
											startActivity(i);
											dialog.dismiss();
										} else {

											Seller consultS = SellerDao
													.getInstance().getConsult(
															0);
											// 获取状态
											int status = s.isServer;
											if(status!=0){
												LazyLoader loader = new LazyLoader(
														context, handler,
														25);
												loader.updateConsult(
														consultS.sellerId,
														s.sellerId);
											}else{
												
												Toast.makeText(context, "请先开启服务，在设置咨询服务！", Toast.LENGTH_LONG).show();
											}

										}
									}
								}).show();
					}

				}
				return true;
			}
		});
	}

	/**
	 * Reloads sellers, so adapter, emptyView and titleBar must already exist when this is called.
	 */
	private void refreshSellers() {
		SellerDao sellerDao = SellerDao.getInstance();
		sellers = sellerDao.getSellers(0);
		sellerCount = sellers.size();
		titleBar.setTitle("企业员工(" + sellerCount + ")", Color.rgb(255, 255, 255));
		emptyView.setVisibility(sellers.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.setMembers(sellers);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sellermember_activity);
		context = this;

		currentUserId = AppSettings.getInstance().getUsername();
		SellerDao dao = SellerDao.getInstance();
		// The role is looked up once here, so role changes show only after the screen reopens.
		role = dao.getSellerAdmin(currentUserId);

		titleBar = getTitleBar();
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initList must run before refreshSellers, which uses the adapter and empty view it
		// creates.
		initList();
		refreshSellers();
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData");
		// The receiver registered here is unregistered in onDestroy.
		this.registerReceiver(this.receiver, intFilter);

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable(
					"result");
			int t=msg.what;

			switch (t) {
			// A successful consult change reloads the list and broadcasts code 101; a failure
			// shows the server message.
			case 25:
				// 设置咨询客服后通知IM
				if (result.isSuccess()) {
					Toast.makeText(SellerMemberActivity.this.context,
							"修改成功", Toast.LENGTH_LONG).show();
					refreshSellers();
					try {
						XunXinBizApplication.sendBroadcastBean(AppSettings.getInstance().getStoreId()+"", BroadcastBean.RoleType.all, 101, "seller咨询");
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(SellerMemberActivity.this.context,
							result.message, Toast.LENGTH_LONG).show();
				}
				break;
			// Success reloads and broadcasts code 102; a failure shows the message and clears the
			// adapter's operating state.
			case 26:
				if (result.isSuccess()) {
					refreshSellers();
					// 发送广播，改变角色
					XunXinBizApplication.sendBroadcastBean(AppSettings.getInstance().getStoreId()+"", BroadcastBean.RoleType.all, 102, "seller服务");
				} else {
					Toast.makeText(SellerMemberActivity.this.context,
							result.message, Toast.LENGTH_LONG).show();
					adapter.clearOperating();
				}
				break;
			

			}
		}
	};

	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Any broadcast with this action reloads sellers from the database.
			if (intent.getAction()
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData")) {
				refreshSellers();
				adapter.notifyDataSetChanged();
			}

		}

	};

	@Override
	public void onDestroy() {
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}
}
