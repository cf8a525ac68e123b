/*
 * Shows a member's group application, lets the store approve it into a chosen group or refuse it,
 * and, for custom-form applications, loads and renders the submitted form. onCreate fills the card
 * fields from the MemberCard passed in the intent, lists the local store groups and wires the two
 * buttons. Each button, and the form fetch, starts a MemberGroupHttpInterface call that reports
 * back through handler with its what code. The handler hides the waiting overlay, then finishes
 * through a success dialog, renders the form, or toasts the server message.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.MemberCard;
import app.model2.StoreGroup;
import app.model2.MemberInfo;
import app.net.MemberGroupHttpInterface;
import app.net.result.HttpResult;
import app.db.dao.MemberDao;
import app.db.dao.StoreGroupDao;
import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.PartnerGroupAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.DiyItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends BaseActivity2 {
	private Context context;
	/**
	 * Application record read from the intent in onCreate before any button or fetch can use it.
	 */
	private MemberCard memberGroup = null;
	private MemberInfo userInfo = null;
	private ListView listView;
	private TextView cardNameView;
	private TextView cardNumberView;
	private TextView telView;
	private TextView wxNameView;
	private Button throughButton;
	private Button refuseButton;
	private PartnerGroupAdapter adapter;
	private LinearLayout waitingLayout;
	/**
	 * All local store groups, shared by the list adapter and the approve handler, which picks the
	 * first one whose flag is 1.
	 */
	private List<StoreGroup> groups = null;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			HttpResult httpResult;
			switch (msg.what) {
			case 1:
				waitingLayout.setVisibility(View.GONE);
				httpResult = (HttpResult)msg.getData().getSerializable("result");
				if(httpResult.isSuccess()){
					// Asks listeners of this action to reload the partner group list before the
					// dialog closes this screen.
					Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshpartnergrouplist");
					sendBroadcast(intent);
					showSuccessDialog();
					return;
				}
				break;
			case 2:
				waitingLayout.setVisibility(View.GONE);
				httpResult = (HttpResult)msg.getData().getSerializable("result");
				if(httpResult.isSuccess()){
					Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshpartnergrouplist");
					sendBroadcast(intent);
					showSuccessDialog();
					return;
				}
				break;
			case 3:
				waitingLayout.setVisibility(View.GONE);
				httpResult = (HttpResult)msg.getData().getSerializable("result");
				// Cleared first so a repeated fetch replaces the form items instead of appending
				// to them, even when the request failed.
				diyItems.clear();
				if(httpResult.isSuccess()){
					try{
						JSONObject json = httpResult.getJson();
						// Expects datas.chooseResult as an array of objects, one DiyItem each; a
						// missing key or bad entry lands in the catch and shows a parse-failure
						// toast instead of a form.
						JSONObject data = json.getJSONObject("datas");
						JSONArray array = data.getJSONArray("chooseResult");
						for(int i=0;i<array.length();i++){
							JSONObject dataDetail = array.getJSONObject(i);
							DiyItem item = new DiyItem(dataDetail);
							diyItems.add(item);
						}
						fillDetailViews();
						return;
					}catch(Exception e){
						Toast.makeText(GroupDetailActivity.this, "数据解析失败", Toast.LENGTH_LONG).show();
						return;
					}
				}
				break;
			default:
				return;
			}
			// Reached only by a failed result in cases 1 to 3; every successful path returns
			// above.
			Toast.makeText(GroupDetailActivity.this, httpResult.message, Toast.LENGTH_LONG).show();
		}
	};
	
	private List<DiyItem> diyItems = new ArrayList<DiyItem>();
	
	/**
	 * Sizes a ListView to its whole content: each row is built and measured unconstrained
	 * (measure(0, 0) is an UNSPECIFIED spec), then dividers are added between rows. For example, 3
	 * rows of 40 px with a 1 px divider give 40*3 + 1*2 = 122 px. Does nothing without an adapter,
	 * so call it after setAdapter.
	 */
	public static void setListViewHeightByChildren(ListView listView){
		ListAdapter listAdapter = listView.getAdapter();
		if(listAdapter == null){
			return;
		}
		int totalHeight = 0;
		for(int i=0;i < listAdapter.getCount();i++){
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	
	/**
	 * Non-cancelable, so the user must tap the button, which dismisses the dialog and closes the
	 * activity.
	 */
	private void showSuccessDialog(){
		final ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
		dialog.setMessage("处理成功!");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Hides the four fixed sections and adds each DiyItem to diy_ll as a bold name label. An imgs
	 * item then gets one ImageView per URL in its JSON-array value, and any other item gets a text
	 * view of its value. An imgs value that is not valid JSON leaves only the label.
	 */
	private void fillDetailViews(){
		findViewById(R.id.ly1).setVisibility(View.GONE);
		findViewById(R.id.ly2).setVisibility(View.GONE);
		findViewById(R.id.ly3).setVisibility(View.GONE);
		findViewById(R.id.ly4).setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout)findViewById(R.id.diy_ll);
		for(int i=0;i < diyItems.size();i++){
			DiyItem item = diyItems.get(i);
			if(item.type.equalsIgnoreCase("imgs")){
				TextView textView = new TextView(this);
				textView.setText(item.name);
				textView.setTextColor(getResources().getColor(R.color.black));
				textView.setTextSize(15f);
				textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				textView.setPadding(DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 10), 0, DeviceUtils.dpToPx(this, 10));
				layout.addView(textView);
				try{
					JSONArray array = new JSONArray(item.value);
					for(int j=0;j<array.length();j++){
						ImageView imgView = new ImageView(this);
						String imgUrl = array.getString(j);
						ImageLoader.getInstance().displayImage(imgUrl, imgView, XunXinBizApplication.getEmptyPhotoOptions());
						layout.addView(imgView);
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}else{
				TextView textView = new TextView(this);
				textView.setText(item.name);
				textView.setTextColor(getResources().getColor(R.color.black));
				textView.setTextSize(15f);
				textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				textView.setPadding(DeviceUtils.dpToPx(this, 15), DeviceUtils.dpToPx(this, 10), 0, DeviceUtils.dpToPx(this, 6));
				layout.addView(textView);
				TextView valueView = new TextView(this);
				valueView.setText(item.value);
				valueView.setTextColor(getResources().getColor(R.color.black));
				valueView.setTextSize(15f);
				valueView.setPadding(DeviceUtils.dpToPx(this, 15), 0, 0, DeviceUtils.dpToPx(this, 15));
				layout.addView(valueView);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupdetail_activity);
		context = GroupDetailActivity.this;
		waitingLayout = (LinearLayout)findViewById(R.id.xunxin_waiting);
		
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("查看申请资料", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		memberGroup = (MemberCard)getIntent().getSerializableExtra("membergroupbean");
		
		groups = StoreGroupDao.getInstance().getAllStoreGroups();
		listView = (ListView)findViewById(R.id.listview);
		adapter = new PartnerGroupAdapter(context);
		adapter.setItems(groups);
		listView.setAdapter(adapter);
		setListViewHeightByChildren(listView);
		cardNameView = (TextView)findViewById(R.id.card_name);
		cardNumberView = (TextView)findViewById(R.id.card_number);
		telView = (TextView)findViewById(R.id.tel);
		wxNameView = (TextView)findViewById(R.id.wx_name);
		throughButton = (Button)findViewById(R.id.group_through);
		refuseButton = (Button)findViewById(R.id.group_refuse);
		
		cardNameView.setText(memberGroup.cardName);
		cardNumberView.setText(memberGroup.cardNumber);
		telView.setText(memberGroup.tel);
		wxNameView.setText(memberGroup.wxNumber);
		
		userInfo = MemberDao.getInstance().getMember(memberGroup.memberId);
		
		
		throughButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first group with flag 1 is used; with none, a toast asks for a group and no
				// request is sent.
				boolean allowed = false;
				StoreGroup group = new StoreGroup();
				for(int i=0;i<groups.size();i++){
					if(groups.get(i).flag == 1){
						group = groups.get(i);
						allowed = true;
						break;
					}
				}
				if(allowed){
					waitingLayout.setVisibility(View.VISIBLE);
					MemberGroupHttpInterface httpInterface = new MemberGroupHttpInterface(context, handler, 1);
					// The final argument 1 marks approval; the reply arrives as handler code 1.
					httpInterface.updatePartnerGroup(memberGroup.id, group.groupId, group.groupName, userInfo.memberName, 1);
				}else{
					Toast.makeText(context, "请选择分组", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		refuseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refusal sends group id 0, an empty group name and action code 2, but uses
				// handler code 1, so its reply goes through case 1.
				waitingLayout.setVisibility(View.VISIBLE);
				MemberGroupHttpInterface httpInterface = new MemberGroupHttpInterface(context, handler, 1);
				httpInterface.updatePartnerGroup(memberGroup.id, 0, "", userInfo.memberName, 2);
			}
		});
		
		
		// Only applications whose isDiy is "1" fetch a custom form; the others keep the fixed
		// sections.
		if(memberGroup.isDiy.equalsIgnoreCase("1")){
			waitingLayout.setVisibility(View.VISIBLE);
			MemberGroupHttpInterface httpInterface = new MemberGroupHttpInterface(context, handler, 3);
			httpInterface.fetchMemberForm(memberGroup.memberId);
		}
	}
}
