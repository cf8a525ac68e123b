/*
 * Shows the store's supplier relationships and lets the user apply to become an agent of a store
 * entered by its code. Each request is a SupplierAgentHttp built with this activity's handler and
 * a request code, and its reply reaches SupplierHandler with msg.what set to that code. Code 1 is
 * a store lookup that opens a confirm dialog. Code 2 is the application, which then resyncs and
 * notifies the store. Code 3 is the sync that rebuilds the list, and codes 4 and 5 trigger a
 * resync. supplierCode is shared between the add button, the dialog and reply 2, so the lookup
 * must set it before the apply step reads it.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody.SenderType;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.SupplierAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import app.util.DateUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;
import app.broadcast.StorePrefs;
import app.net.SupplierAgentHttp;
import app.net.result.HttpResult;
import app.model2.SupplierAgentInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierActivity extends BaseActivity2 implements XListView.XListViewListener {
	private Context context;
	private EditText searchEdit;
	private TextView addButton;
	private SupplierAdapter adapter;
	private XListView listView;
	private List<SupplierAgentInfo> supplierList;
	public LinearLayout waitingLayout;
	private TextView emptyView;
	//申请的商家code
	private String supplierCode="";
	private AlertDialog confirmDialog;

	/**
	 * Holds the activity only through a WeakReference, so a late reply does nothing once the
	 * activity is collected. Every reply is expected to carry an HttpResult in its data Bundle
	 * under the key "result".
	 */
	private SupplierHandler handler = new SupplierHandler(this);
	static class SupplierHandler extends Handler{
		WeakReference<SupplierActivity> activityRef;
		SupplierHandler(SupplierActivity activity){
			this.activityRef = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			SupplierActivity supActivity = activityRef.get();
			if (supActivity == null) {
				return;
			}
			// Every reply first hides the spinner. Replies that start a resync (2, 4, 5) show it
			// again until reply 3 arrives.
			supActivity.waitingLayout.setVisibility(View.GONE);
			Bundle data = msg.getData();
			HttpResult hr = (HttpResult) data.getSerializable("result");
			switch (msg.what) {
			// 查询商家信息
			case 1:
				if (hr.isSuccess()) {
					JSONObject json = hr.getJson();
					// A missing or null "datas" means no store has that code, so no dialog is
					// shown and no message appears. A screen already closed gets no dialog.
					if (!json.isNull("datas") && !supActivity.isFinishing() && !supActivity.isDestroyed()) { // 如果有商家数据
						try {
							JSONObject mJson = json.getJSONObject("datas");
							String storeName = mJson.getString("store_name");
							supActivity.showApplyDialog(storeName);
							supActivity.adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else { // 获取数据失败
					Toast.makeText(supActivity,
							hr.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Application accepted. This resyncs the list, with the reply coming back as code 3,
			// and sends an IM notice to the store it applied to.
			case 2:
				if (hr.isSuccess()) {
					Toast.makeText(supActivity, "已提交申请，请等待对方审核！",
							Toast.LENGTH_SHORT).show();
					supActivity.waitingLayout.setVisibility(View.VISIBLE);
					SupplierAgentHttp s = new SupplierAgentHttp(
							supActivity, supActivity.handler, 3);//同步代理商的数据
					s.syncAgent();
					
					// supplierCode is only assigned by the add button. It still holds the code
					// that was looked up, and it is used here as the recipient's jid.
					String sendJid = supActivity.supplierCode;
					String sendContent = "［"+StorePrefs.getInstance().getStoreName()+"］向您申请了代理商权限";
					supActivity.sendNotice(sendJid, sendContent);
				} else { // 申请失败
					Toast.makeText(supActivity,
							hr.getMessage(),
							Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 3:
				if (hr.isSuccess()) {
					JSONObject json = hr.getJson();
					// A reply without "datas" leaves the current list and the empty view as they
					// were.
					if (!json.isNull("datas")) { // 如果有供应商数据
						try {
							// The list is cleared before parsing. If a JSONException occurs
							// partway through, the entries parsed so far are kept and shown. For
							// example, with three entries where the second is malformed, only the
							// first appears.
							supActivity.supplierList.clear();
							JSONArray empArray = json.getJSONArray("datas");
							if (empArray.length() > 0) {
								for (int i = 0; i < empArray.length(); i++) {
									JSONObject obj = (JSONObject) empArray.get(i);
									SupplierAgentInfo supplier = new SupplierAgentInfo(obj);
									supActivity.supplierList.add(supplier);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						supActivity.adapter.setSuppliers(supActivity.supplierList);
						supActivity.adapter.notifyDataSetChanged();

						// An empty result, including a "datas" array of length 0, shows the empty
						// placeholder.
						if (supActivity.supplierList.size() == 0) {
							supActivity.emptyView.setVisibility(View.VISIBLE);
						} else {
							supActivity.emptyView.setVisibility(View.GONE);
						}
					}
				} else {
					Toast.makeText(supActivity,
							hr.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				if (hr.isSuccess()) {
					supActivity.waitingLayout.setVisibility(View.VISIBLE);
					SupplierAgentHttp s = new SupplierAgentHttp(
							supActivity, supActivity.handler, 3);//同步代理商的数据
					s.syncAgent();
				} else {
					Toast.makeText(supActivity,
							hr.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				if (hr.isSuccess()) {
					supActivity.waitingLayout.setVisibility(View.VISIBLE);
					SupplierAgentHttp s = new SupplierAgentHttp(
							supActivity, supActivity.handler, 3);//同步代理商的数据
					s.syncAgent();
					
					// The notice goes to the jid the adapter currently holds as selected. The
					// adapter must have set it before this reply arrives.
					String sendJid = supActivity.adapter.getCurrentJid();
					String sendContent = "代理商［"+StorePrefs.getInstance().getStoreName()	+"］取消了和您的合作关系";
					supActivity.sendNotice(sendJid, sendContent);
				} else {
					Toast.makeText(supActivity,
							hr.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Builds an outgoing notice message (type 21, direction 1, send state 4) with a fresh UUID
	 * session id and this store as the sender, and hands it to the application for sending. When
	 * no IM service is running, nothing is sent and no error is shown. Any exception is printed
	 * and swallowed. Concatenating with "" turns a null jid into the string "null".
	 */
	public void sendNotice(String jid,String noticeString){
		ImMessage message = new ImMessage();
		message.setExternalData(noticeString);
		message.setType(21);
		message.setDirection(1);
		message.setTimestamp(System.currentTimeMillis());
		message.setSendState(4);
		message.setSessionId(MediaUtils.generateUuid());
		message.setText("[通知]");
		message.setSenderType(SenderType.seller);

		message.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		message.setSenderName(StorePrefs.getInstance().getStoreOwner());
		message.setStoreName(StorePrefs.getInstance().getStoreName());

		try {
			if (XunXinBizApplication.getInstance().getImService() != null) {
				message.setToUser("" + jid);
				XunXinBizApplication.getInstance().sendChatMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the confirm dialog for an application. Confirming sends the apply request for
	 * supplierCode with reply code 2. The dialog is kept in a field so that either button and
	 * onDestroy can dismiss it.
	 */
	private void showApplyDialog(String storeName){
		// Only the dialog window uses the themed wrapper. Its content view is inflated with the
		// plain activity context.
		final Context applyContext = new ContextThemeWrapper(context, R.style.AppBaseTheme);  
		LayoutInflater inflater = LayoutInflater.from(context);  
		View v = inflater.inflate(R.layout.addstore_dialog, null);
		TextView dialog_content=(TextView)v.findViewById(R.id.dialog_content);
		TextView s_tv=(TextView)v.findViewById(R.id.sure_tv2);
		TextView c_tv=(TextView)v.findViewById(R.id.cancle_tv2);
		confirmDialog = new AlertDialog.Builder(applyContext).setView(v).show();
		// For store "A" and code "123", the text reads "确定申请成为 A(123) 的代理商？" after the leading
		// spaces.
		String language = new StringBuilder()
		.append("        确定申请成为 ").append(storeName).append("(")
		.append(supplierCode).append(") 的代理商？").toString();
		dialog_content.setText(language);
		
		s_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SupplierAgentHttp s=new SupplierAgentHttp(
						context, handler, 2);//申请商家
				s.applyAgent(supplierCode);
				confirmDialog.dismiss();
			}
		});
		
		c_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("我的供应商", Color.rgb(
				255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * The adapter and the handler's reply 3 share the same supplierList instance, so reply 3
	 * refills it in place. The first sync runs only when a network is available. Offline, the list
	 * starts empty and no message is shown.
	 */
	private void initViews() {
		waitingLayout = getLoadingLayout();
		searchEdit = (EditText) findViewById(R.id.unionstore_sousou_et);
		addButton = (TextView) findViewById(R.id.unionstore_add_tv);

		supplierList = new ArrayList<SupplierAgentInfo>();

		adapter = new SupplierAdapter(this, handler);
		adapter.setSuppliers(supplierList);
		
		listView = (XListView) findViewById(R.id.unionstore_list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		emptyView = (TextView) this.findViewById(R.id.no_ad_data);
		
		if (NetworkUtil.checkNetworkAvailable(context)) {
			waitingLayout.setVisibility(View.VISIBLE);
			SupplierAgentHttp s = new SupplierAgentHttp(
					context, handler, 3);//同步代理商的数据
			s.syncAgent();
		}
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaUtils.hideKeyboard(SupplierActivity.this);
				// Whitespace-only input counts as empty, so it shows a toast and sends no request.
				if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
					Toast.makeText(context, "商家号不能为空", Toast.LENGTH_SHORT).show();
				} else {
					waitingLayout.setVisibility(View.VISIBLE);
					SupplierAgentHttp s = new SupplierAgentHttp(
							context, handler, 1);
					// The trimmed code is stored before the lookup, so the dialog text and the
					// later notice both use the same value.
					supplierCode = searchEdit.getText().toString().trim();
					s.getStoreInfo(supplierCode);
				}
			}
		});
	}
	@Override
	public void onRefresh() {
		if (NetworkUtil.checkNetworkAvailable(context)) {
			SupplierAgentHttp s = new SupplierAgentHttp(context, this.handler,
					3);
			s.syncAgent();
		}
		// Closes the refresh header at once, also offline, not when a reply arrives.
		stopLoading();
	}

	@Override
	public void onLoadMore() {
		stopLoading();
	}

	/**
	 * Ends both pull gestures on the list and stamps the refresh header with the current time.
	 */
	public void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtil
				.formatNow("yy-MM-dd  HH:mm:ss"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supplier_activity);

		// The sync service is started before the views, and initViews starts its own sync request.
		XunXinBizApplication.getInstance().startSyncService();
		context = this;
		// title bar
		initTitleBar();
		
		initViews();
	}

	@Override
	public void onDestroy() {
		// Dismisses a dialog that is still showing, so its window does not outlive the activity.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
		super.onDestroy();
	}
}
