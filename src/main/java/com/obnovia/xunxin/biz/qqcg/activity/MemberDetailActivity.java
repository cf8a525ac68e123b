/*
 * Shows one member's profile for the current store and runs the store's actions on that member.
 * onCreate reads the "member_id" extra and loads two records from MemberDao: the member profile
 * (member) and the store-side record (storeMember: group, block flag, pending request, balance,
 * credits, remarks). It must build the agent group list before initTitleBar, which reads it, and
 * initViews must bind the views before showMemberInfo fills them. Each network call gets the
 * shared handler and a numeric code, and handleMessage branches on that code. storeMember is
 * replaced or changed by onResume, onActivityResult, the handler and the broadcast receiver, so
 * each of them redraws only the views it touches.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Member;
import app.model2.MemberCard;
import app.model2.MemberInfo;
import app.model2.MemberLocation;
import app.model2.Seller;
import app.model2.StoreGroup;
import app.db.dao.MemberDao;
import app.db.dao.OrderDao;
import app.db.dao.SellerDao;
import app.db.dao.SignDao;
import app.db.dao.StoreGroupDao;
import app.broadcast.StorePrefs;
import app.net.MemberGroupHttpInterface;
import app.net.MemberHttpInterface;
import app.net.result.HttpResult;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.ForumHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 会员详细信息
 */
public class MemberDetailActivity extends BaseActivity2 implements OnClickListener{
	/**
	 * Holds this activity; the listeners and the handler use it to start screens and show toasts.
	 */
	private Context context;
	private MemberInfo member;
	/**
	 * Store-side record for this member; it may be null, which is why showMemberInfo and onResume
	 * check it before use.
	 */
	private Member storeMember;
	private TitleBar2 titleBar;
	/**
	 * Title built by NameFormatter from memberId; it is reused in the confirm dialogs and passed
	 * to the chat screen, and the receiver rebuilds it on an update broadcast.
	 */
	private String displayTitle;
	private RelativeLayout rootLayout;
	private LinearLayout loadingLayout;
	private ActionPopupWindow moreMenu;
	/**
	 * Delay in milliseconds before the handler checks an outgoing message for a receipt; 30000 ms
	 * is 30 seconds.
	 */
	private int timeoutMillis = 30000;

    private TextView accountView, creditView, pointsView, scoreView,
            balanceView,
            nickView, birthdayView, agentView,
            telView, bindTelView, otherTelView, addressView,
            remarksView,
            shieldView, chatView, wxNameView, cardNameView, cardNumberView,
            addressRemarkView, recommendView;
    private ImageView avatarView, sexView, vipLevelView;
    private RelativeLayout telLayout, bindTelLayout, mapLayout, addressRemarkLayout,
            otherTelLayout, remarksLayout,
            cardNumberLayout, cardLayout, wxLayout, recommendLayout;
    private RelativeLayout orderItem, creditItem, signItem, balanceItem;
    private View itemDivider, recommendLine;
    private TextView phoneDivider,
            bindTelDivider, addressDivider, otherTelDivider,
            cardNumberDivider,
            wxDivider, remarksDivider, cardBreakView;

	/**
	 * Defaults to 0 when the intent has no "member_id" extra.
	 */
	private int memberId = 0;
	/**
	 * Avatar display: detail_member_icon is shown while loading, for an empty URI and on failure;
	 * images are cached in memory and on disk and drawn with rounded corners of radius 95.
	 */
	private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.detail_member_icon).showImageForEmptyUri(R.drawable.detail_member_icon)
			.showImageOnFail(R.drawable.detail_member_icon).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(95))
			.build();

	// 会员等级标识
	private int[] vipIcons = {R.drawable.mvip1, R.drawable.mvip2, R.drawable.mvip3,
			R.drawable.mvip4, R.drawable.mvip5, R.drawable.mvip6, R.drawable.mvip7,
			R.drawable.mvip8, R.drawable.mvip9, R.drawable.mvip10};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberdetail_activity);
		
		context = this;
		Intent intent = getIntent();
		memberId = intent.getIntExtra("member_id", 0);
		member = MemberDao.getInstance().getMember(memberId);
		storeMember = MemberDao.getInstance().getStoreMember(memberId);
		// agentOptions has one more slot than there are groups: slot 0 is the plain-member choice
		// and slot i+1 is group i. With 3 groups there are 4 options, and a member in the group at
		// list index 1 gives currentAgentIndex 2.
		agentGroups = StoreGroupDao.getInstance().getAllStoreGroups();
		agentOptions = new CharSequence[agentGroups.size() + 1];
		agentOptions[0] = "普通会员";
		for (int i = 0; i < agentGroups.size(); i++) {
			StoreGroup storeGroup = agentGroups.get(i);
			// currentAgentIndex becomes the preselected choice in showAgentDialog; it stays 0
			// (plain member) when no group id matches.
			if (storeGroup.groupId == storeMember.groupId) {
				currentAgentIndex = i + 1;
			}
			agentOptions[i + 1] = storeGroup.groupName + "(" + storeGroup.discount + "折优惠)";
		}
		
		// initTitleBar reads agentGroups to decide on the third menu item, so the list must be
		// loaded first.
		initTitleBar();
		initViews();
		showMemberInfo();
		
		// The receiver is registered here and unregistered in onDestroy; these two calls must stay
		// paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
		registerReceiver(receiver, filter);
	}
	
	private void initTitleBar() {
		// The popup is created before the right button's listener, which positions and shows it.
		moreMenu = new ActionPopupWindow(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleBar = getTitleBar();
		displayTitle = NameFormatter.format(memberId);
		titleBar.setTitle(displayTitle, Color.rgb(0xff, 0xff, 0xff));
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton(R.drawable.title_top_rightmore, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offsets are recomputed on every open because the status bar and title heights
				// are only known after layout.
				adjustMenuPosition();
				moreMenu.setAnimationStyle(R.style.popupanimation);
				moreMenu.show(v);
				moreMenu.update();
			}
		});
		
		moreMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(MenuItem menu, int position) {
				Intent intent;
				// Positions follow the order of addItem below: 0 reports, 1 edits remarks, 2
				// changes the agent group.
				if (position == 0) {
					// 举报
					intent = new Intent();
					// Only the member id is passed, under the key "jubao".
					intent.putExtra("jubao", storeMember.memberId);
					intent.setClass(context, StoreJubaoActivity.class);
					startActivity(intent);
				} else if (position == 1) {
					// 修改备注信息
					intent = new Intent();
					Bundle mBundle = new Bundle(); 
					// The whole store-side record is handed over as a Serializable; onResume later
					// reloads it from MemberDao.
					mBundle.putSerializable("storemember", storeMember); // 传递Serializable
					intent.putExtras(mBundle);
					intent.setClass(context, EditMemberActivity.class);
					startActivity(intent);
					
				} else if (position == 2) {
					showAgentDialog();
				}
			}
		});
		moreMenu.addItem(new MenuItem(context, "举报"));
		moreMenu.addItem(new MenuItem(context, "修改备注信息"));
		// The group item exists only when the store has agent groups, so position 2 can only
		// arrive in that case.
		if (agentGroups.size() > 0) {
			moreMenu.addItem(new MenuItem(context, "修改代理分组"));
		}
	}
	
	private void initViews() {
		rootLayout = (RelativeLayout)findViewById(R.id.detail_rl1);
		// Decodes the page background from a raw resource; any failure (open, decode or close) is
		// logged and falls back to a white background.
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			InputStream is = context.getResources().openRawResource(R.drawable.detail_bg);
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			is.close();
			// setBackground exists from API level 16; older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16) {
				rootLayout.setBackground(new BitmapDrawable(getResources(), bm));
			} else {
			    rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(),bm));
			}
		} catch (Exception e) {
			e.printStackTrace();
			rootLayout.setBackgroundColor(Color.WHITE);
		}
		// Shown before each network call and hidden at the start of every handleMessage call.
		loadingLayout = getLoadingLayout();

		phoneDivider		= (TextView)findViewById(R.id.break1);
		bindTelDivider		= (TextView)findViewById(R.id.break11);
		addressDivider		= (TextView)findViewById(R.id.break2);
		otherTelDivider		= (TextView)findViewById(R.id.break3);
		remarksDivider		= (TextView)findViewById(R.id.break4);
		telLayout 			= (RelativeLayout)findViewById(R.id.rl1);
		bindTelLayout 		= (RelativeLayout)findViewById(R.id.rl11);
		mapLayout 			= (RelativeLayout)findViewById(R.id.rl2);
		addressRemarkLayout = (RelativeLayout)findViewById(R.id.rl12);
		otherTelLayout 		= (RelativeLayout)findViewById(R.id.rl3);
		remarksLayout 		= (RelativeLayout)findViewById(R.id.rl4);
		telLayout.setOnClickListener(this);
		bindTelLayout.setOnClickListener(this);
		mapLayout.setOnClickListener(this);
		addressRemarkLayout.setOnClickListener(this);
		otherTelLayout.setOnClickListener(this);
		remarksLayout.setOnClickListener(this);
		
		accountView = (TextView)findViewById(R.id.tv1);
		orderItem   = (RelativeLayout)findViewById(R.id.item1);
		orderItem.setOnClickListener(this);
		creditItem  = (RelativeLayout)findViewById(R.id.item2);
		creditItem.setOnClickListener(this);
		signItem    = (RelativeLayout)findViewById(R.id.item3);
		signItem.setOnClickListener(this);
		balanceItem = (RelativeLayout)findViewById(R.id.item4);
		balanceItem.setOnClickListener(this);
		itemDivider = findViewById(R.id.itembreak);
		
		// For store type 2 the balance entry and its divider are hidden; any other type shows
		// them.
		if (StorePrefs.getInstance().getStoreType() == 2) {
			balanceItem.setVisibility(View.GONE);
			itemDivider.setVisibility(View.GONE);
		} else {
			balanceItem.setVisibility(View.VISIBLE);
			itemDivider.setVisibility(View.VISIBLE);
		}
		
		pointsView		= (TextView)findViewById(R.id.tv4);
		creditView		= (TextView)findViewById(R.id.tv5);
		scoreView		= (TextView)findViewById(R.id.tv6);
		balanceView		= (TextView)findViewById(R.id.balance_tv);
		addressRemarkView = (TextView)findViewById(R.id.address_remark);
		
		// The sign-in and order counts come from local DAOs once, here; onResume does not refresh
		// them. Orders are looked up by the member id as a string.
		int signCount = SignDao.getInstance().getSignCount(memberId);
		scoreView.setText("（" + signCount + "）");
		
		int orderCount = OrderDao.getInstance().countByBuyer(String.valueOf(memberId));
		pointsView.setText("（" + orderCount + "）");

		remarksView		= (TextView)findViewById(R.id.remarks);// 备注
		nickView		= (TextView)findViewById(R.id.nick);
		sexView			= (ImageView)findViewById(R.id.sex);
		vipLevelView	= (ImageView)findViewById(R.id.vip_level);
		birthdayView	= (TextView)findViewById(R.id.birthday);
		agentView		= (TextView)findViewById(R.id.agent_tv);
		telView			= (TextView)findViewById(R.id.tel);
		bindTelView		= (TextView)findViewById(R.id.bindtel);
		otherTelView	= (TextView)findViewById(R.id.othertel);
		addressView		= (TextView)findViewById(R.id.address);
		avatarView		= (ImageView)findViewById(R.id.iv1);
		shieldView		= (TextView)findViewById(R.id.shield);
		shieldView.setOnClickListener(this);
		chatView		= (TextView)findViewById(R.id.chat);
		chatView.setOnClickListener(this);
		
		cardLayout        = (RelativeLayout)findViewById(R.id.rl5);
		cardNameView      = (TextView)findViewById(R.id.card_name);
		cardBreakView     = (TextView)findViewById(R.id.break5);
		cardNumberLayout  = (RelativeLayout)findViewById(R.id.rl6);
		cardNumberView    = (TextView)findViewById(R.id.card_number);
		cardNumberDivider = (TextView)findViewById(R.id.break6);
		wxLayout          = (RelativeLayout)findViewById(R.id.rl7);
		wxNameView        = (TextView)findViewById(R.id.wx_name);
		wxDivider         = (TextView)findViewById(R.id.break7);
		recommendLayout   = (RelativeLayout)findViewById(R.id.recommend_rl);
		recommendView     = (TextView)findViewById(R.id.recommend_tv);
		recommendLine     = findViewById(R.id.recommend_line);
		
		// Result code 7: the handler shows card name, card number, WeChat number and referrer, but
		// only for non-empty values, so those rows keep their layout state until then.
		new MemberGroupHttpInterface(context, handler, 7).fetchPartnerInfo(member.memberId, StorePrefs.getInstance().getStoreId());
	}
	
	/**
	 * Fills the views from member and storeMember; called from onCreate and again from the
	 * receiver after an update broadcast. The store-side block is skipped when storeMember is
	 * null.
	 */
	private void showMemberInfo() {
		accountView.setText(member.memberName);
		if (storeMember != null) {
			// A group id of 0 means no group. This branch only makes the label visible; hiding it
			// happens in handler case 6.
			if (storeMember.groupId > 0) {
				// 会员分组
				StoreGroup storeGroup = StoreGroupDao.getInstance().getStoreGroup(storeMember.groupId);
				String groupName = storeGroup.groupName;
				if (!TextUtils.isEmpty(groupName)) {
					agentView.setVisibility(View.VISIBLE);
					agentView.setText(groupName);
				}
			}
			
			addressRemarkView.setText(storeMember.address);
			balanceView.setText("（" + storeMember.balance + "）");
			creditView.setText("（" + storeMember.sumScore + "）");

			// Each optional row and its divider are shown or hidden together so that no divider is
			// left without its row.
			if (!TextUtils.isEmpty(storeMember.remarks)) {
				remarksView.setText(storeMember.remarks);
				remarksLayout.setVisibility(View.VISIBLE);
				remarksDivider.setVisibility(View.VISIBLE);
			} else {
				remarksLayout.setVisibility(View.GONE);
				remarksDivider.setVisibility(View.GONE);
			}
			
			if (!TextUtils.isEmpty(storeMember.otherTel)) {
				otherTelView.setText(storeMember.otherTel);
				otherTelLayout.setVisibility(View.VISIBLE);
				otherTelDivider.setVisibility(View.VISIBLE);
			} else {
				otherTelLayout.setVisibility(View.GONE);
				otherTelDivider.setVisibility(View.GONE);
			}
			
			int shield = storeMember.shield;
			System.out.println("shield==" + shield);
			// shield 1 means blocked: both buttons take the blocked style and the left one offers
			// unblocking. For shield 0, confirmed 1 marks a pending request, and the buttons
			// become reject and accept. Any other shield value leaves the buttons as they were.
			if (shield == 1) {
				shieldView.setBackgroundResource(R.drawable.shield2);
				chatView.setBackgroundResource(R.drawable.shield2);
				shieldView.setText("取消屏蔽");
			} else if (shield == 0) {
				shieldView.setBackgroundResource(R.drawable.shield1);
				chatView.setBackgroundResource(R.drawable.detailchat_bg);
				shieldView.setText("屏蔽此人");
				if (storeMember.confirmed == 1) {
					shieldView.setText("拒绝请求");
					chatView.setText("接受请求");
				} else {
					shieldView.setText("屏蔽此人");
					chatView.setText("发起聊天");
				}
			}
			
			// Level 3, for example, shows vipIcons[2] (mvip3); level 0 or above 10 leaves the
			// badge in its layout state.
			if (storeMember.level > 0 && storeMember.level <= vipIcons.length) {
				vipLevelView.setVisibility(View.VISIBLE);
				vipLevelView.setImageResource(vipIcons[storeMember.level - 1]);
			}
		}
		
		
		// Falls back to the account name when the nickname is empty.
		nickView.setText(TextUtils.isEmpty(member.memberNickname) ?
				member.memberName : member.memberNickname);
		
		// 0 shows the male icon and 1 the female icon; any other value hides the icon.
		if (member.memberSex == 0) {
            sexView.setImageResource(R.drawable.man);
            sexView.setVisibility(View.VISIBLE);
            
        } else if (member.memberSex == 1) {
            sexView.setImageResource(R.drawable.women);
            sexView.setVisibility(View.VISIBLE);
            
        } else {
        	sexView.setVisibility(View.GONE);
        }
		
		if (!TextUtils.isEmpty(member.memberBirthday)) {
			birthdayView.setText(member.memberBirthday);
			birthdayView.setVisibility(View.VISIBLE);
		} else {
			birthdayView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(member.memberTel)) {
			telView.setText(member.memberTel);
			telLayout.setVisibility(View.VISIBLE);
			phoneDivider.setVisibility(View.VISIBLE);
		} else {
			telLayout.setVisibility(View.GONE);
			phoneDivider.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(member.bindTel)) { // 绑定电话
			bindTelView.setText(member.bindTel);
			bindTelLayout.setVisibility(View.VISIBLE);
			bindTelDivider.setVisibility(View.VISIBLE);
		} else {
			bindTelLayout.setVisibility(View.GONE);
			bindTelDivider.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(member.memberAddress)) {
			addressView.setText(member.memberAddress);
			mapLayout.setVisibility(View.VISIBLE);
			addressDivider.setVisibility(View.VISIBLE);
		} else {
			mapLayout.setVisibility(View.GONE);
			addressDivider.setVisibility(View.GONE);
		}

		// display avatar
		ImageLoader.getInstance().displayImage(member.memberAvatar, avatarView, avatarOptions);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				storeMember.latitude = data.getExtras().getDouble("latitude");
				storeMember.longitude = data.getExtras().getDouble("longitude");
				storeMember.address = data.getExtras().getString("address");
				addressRemarkView.setText(data.getExtras().getString("address"));
				MemberDao.getInstance().updateStoreMember(storeMember);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Reloads the store-side record so credit, balance and address changed on other screens
		// show up on return; other fields are not redrawn here.
		storeMember = MemberDao.getInstance().getStoreMember(memberId);
		if (storeMember != null) {
			creditView.setText("（" + storeMember.sumScore + "）");
			balanceView.setText("（" + storeMember.balance + "）");
			addressRemarkView.setText(storeMember.address);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing queued messages keeps a delayed receipt check (code 4, 30 s) from reaching the
		// handler after the activity is gone.
		unregisterReceiver(receiver);
		handler.removeMessages(3);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(4);
		handler.removeMessages(5);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each row id maps to one action; the phone rows only open a dial confirmation.
		switch (v.getId()) {
		case R.id.rl1:
			// 拨打电话
			dialPhone(member.memberTel);
			break;

		case R.id.rl11:
				// 拨打电话
			dialPhone(member.bindTel);
			break;
			
		case R.id.rl2:
			// The view-map screen gets coordinates as strings from the location record; the edit
			// screen below gets storeMember's doubles.
			MemberLocation location = MemberDao.getInstance().getChangeMember(memberId);
			// Map type "2" opens the Google map screen; any other value opens the Baidu one.
			if (StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
				intent = new Intent(context, GoogleMapViewActivity.class);
			} else {
				intent = new Intent(context, BaiDuMapViewActivity.class);
			}
			intent.putExtra("latitude", String.valueOf(location.latitude));
			intent.putExtra("longitude", String.valueOf(location.longitude));
			intent.putExtra("address", member.memberAddress);
			startActivity(intent);
			break;
			
		case R.id.rl12:
			intent = new Intent(context, BaiDuMapEditActivity.class);
			intent.putExtra("latitude", storeMember.latitude);
			intent.putExtra("longitude", storeMember.longitude);
			intent.putExtra("address", storeMember.address);
			intent.putExtra("StoreMemberBean", storeMember);
			// Request code 0 is matched in onActivityResult.
			startActivityForResult(intent, 0);
			break;
			
		case R.id.rl3:
			// 拨打电话
			dialPhone(storeMember.otherTel);
			break;
			
		case R.id.rl4:
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppBaseTheme);
			new AlertDialog.Builder(ctw).setMessage(storeMember.remarks).show();
			break;
			
		case R.id.shield:
			// One button, three roles: reject a pending request, block an unblocked member, or
			// unblock a blocked one.
			if (storeMember.confirmed == 1) {
				showRejectConfirm();
				return;
			}
			if (storeMember.shield == 0) {
				showBlockConfirm();
				return;
			}
			// Unblocking counts against the store's member capacity. With a total of 100 and 100
			// active members it shows a toast and stops; with 99 active it sends the update with
			// code 2.
			int contain = MemberDao.getInstance().countActiveStoreMembers();
			if (StorePrefs.getInstance().getMemberTotal() <= contain) {
				Toast.makeText(this.context, "您的会员容量已经已达上限，无法取消屏蔽", Toast.LENGTH_LONG).show();
				return;
			}
			loadingLayout.setVisibility(View.VISIBLE);
			new ForumHelper(context, handler, 2).updateStoreMember(storeMember,  1);
			break;
			
		case R.id.chat:
			if (storeMember.confirmed == 1) {
				loadingLayout.setVisibility(View.VISIBLE);
				ForumHelper helper = new ForumHelper(context, handler, 3);
				// confirmed is cleared before updateStoreMember so that the record sent to the server
				// already carries the accepted state. The result arrives as message 3.
				storeMember.confirmed = 0;
				helper.updateStoreMember(storeMember, 0);
				return;
			}
			// Blocked or deleted members get a toast instead of a chat; otherwise the chat screen
			// opens with the account name as the "jid" value.
			if (storeMember.shield == 1 || storeMember.isDeleted == 1) {
				Toast.makeText(context, "该会员无效或被屏蔽，无法进行聊天", Toast.LENGTH_LONG).show();
				break;
			}
			intent = new Intent(this.context, ChatDetailActivity.class);
			intent.putExtra("jid", ""+member.memberName);
			intent.putExtra("type", 0); //普通用户
			intent.putExtra("title", displayTitle);
			startActivity(intent);
			break;
			
		case R.id.item1:
			intent = new Intent(this.context, AllOrderActivity.class);
			// Orders, credits and balance take the id under "mid"; the sign-in screen uses
			// "member_id" and also gets the name.
			intent.putExtra("mid", memberId);
			intent.putExtra("mname", member.memberName);
			startActivity(intent);
			break;
			
		case R.id.item2:
			intent = new Intent(this.context, MemberCreditsDetailActivity.class);
			intent.putExtra("mid", memberId);
			startActivity(intent);
			break;
			
		case R.id.item3:
			intent = new Intent(this.context, MemberSignActivity.class);
			intent.putExtra("member_name", member.memberName);
			intent.putExtra("member_id", memberId);
			startActivity(intent);
			break;
			
		case R.id.item4:
			intent = new Intent();
			intent.setClass(this.context, MemberBalanceDetailActivity.class);
			intent.putExtra("mid", memberId);
			context.startActivity(intent);
			break;
		}
	}
	
	/**
	 * Builds a system-style chat message to the member telling them whether the store accepted
	 * them. The sender name is the nickname, or the username when the nickname is empty or the
	 * text "null", prefixed with the seller's role when one is stored. For example, role "Manager"
	 * with an empty nickname and username "abc" gives "Manager-abc".
	 */
	private void sendWelcomeMessage(boolean isAccept) {
		String displayMessage = "";
		if (!isAccept) {
			displayMessage = "非常抱歉，您未成为本店的会员！";
		} else {
			displayMessage = "您好，您已成为本店的会员，您可以进行购物或有什么需求可以联系我们。";
		}
		ImMessage im = new ImMessage();
		im.setType(0);
		im.setDirection(1);
		im.setTimestamp(System.currentTimeMillis());
		im.setSendState(4);
		im.setToUser("" + member.memberName);
		im.setSessionId(MediaUtils.generateUuid());
		im.setText(displayMessage);
		im.setSenderType(BizMessageBody.SenderType.seller);
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		String senderName = AppSettings.getInstance().getNickname();
		if (TextUtils.isEmpty(senderName) || senderName.equals("null")) {
			senderName = AppSettings.getInstance().getUsername();
		}
		if (seller != null && !TextUtils.isEmpty(seller.sellerRole)) {
			senderName = seller.sellerRole + "-" + senderName;
		}
		im.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		im.setSenderName(senderName);
		im.setStoreName(StorePrefs.getInstance().getStoreName());
		try {
			// send message to server
			if (XunXinBizApplication.getInstance().getImService() != null) {
				String packetId = XunXinBizApplication.getInstance().sendChatMessage(im);
				if (!TextUtils.isEmpty(packetId)) {
					// 30秒后检查该消息是否仍未收到回执
					Message message = new Message();
					message.what = 4;
					message.obj = packetId;
					handler.sendMessageDelayed(message, timeoutMillis);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks before dialing; ACTION_DIAL opens the dialer with the number filled in and does not
	 * place the call. Touching outside the dialog does not close it.
	 */
	private void dialPhone(final String number) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialogview, null);
		TextView tv = (TextView) layout.findViewById(R.id.dialog_context);
		tv.setText("拨打" + number + "?");
		builder.setView(layout);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("tel:" + number);
				Intent it = new Intent();
				it.setAction(Intent.ACTION_DIAL);
				it.setData(uri);
				startActivity(it);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * On confirm, calls removeStoreMember with result code 5, using the store id from AppSettings;
	 * handler case 5 then deletes the local records.
	 */
	private void showRejectConfirm() {
		final ConfirmDialog dialog = new ConfirmDialog(this, 
				"MemberDetailActivity", 1);
		dialog.setMessage("确定拒绝" + displayTitle + "的请求？");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				loadingLayout.setVisibility(View.VISIBLE);
				int sellerId = AppSettings.getInstance().getStoreId();
				new MemberHttpInterface(context, handler, 5).removeStoreMember(memberId, sellerId);
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}
	
	/**
	 * On confirm, calls deleteStoreMember with the store id from StorePrefs and a final argument
	 * of 1; handler case 1 applies the block locally.
	 */
	private void showBlockConfirm() {
		final ConfirmDialog dialog = new ConfirmDialog(this,
				"MemberDetailActivity", 1);
		dialog.setMessage("确定屏蔽会员" + displayTitle + "?");
		dialog.setTitle(getResources().getString(R.string.delete_members));
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				loadingLayout.setVisibility(View.VISIBLE);
				new ForumHelper(context, handler, 1).deleteStoreMember(
						StorePrefs.getInstance().getStoreInfo().storeId, storeMember.memberId, 1);
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			
			loadingLayout.setVisibility(View.GONE);
			switch (msg.what) {

			// If the packet id is still pending 30 seconds after sending, it is removed from the
			// pending list; errors are logged.
			case 4:
				// 消息超时检查
				try {
					String packetId = (String) msg.obj;
					String pending = XunXinBizApplication.getInstance().getImService().getPendingMessage(packetId);
					if (!TextUtils.isEmpty(pending)) {
						XunXinBizApplication.removePending(packetId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			// On success the block is applied to the in-memory record, the buttons and MemberDao,
			// and a broadcast bean is sent to the member's name. A failed result changes nothing
			// and shows no message.
			case 1:
				if (result.isSuccess()) {
					storeMember.shield = 1;
					shieldView.setBackgroundResource(R.drawable.shield2);
					chatView.setBackgroundResource(R.drawable.shield2);
					shieldView.setText("取消屏蔽");
					chatView.setText("发起聊天");
					
					MemberDao.getInstance().setShield(storeMember.memberId, 1);
					try {
						if (!TextUtils.isEmpty(member.memberName)) {
							XunXinBizApplication.sendBroadcastBeanToUser(
									String.valueOf(AppSettings.getInstance().getStoreId()), member.memberName,
									BroadcastBean.RoleType.users,
									201,
									"屏蔽会员");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			// Reverse of case 1: the record, MemberDao and buttons return to the unblocked state.
			case 2:
				if (result.isSuccess()) {
					storeMember.shield = 0;
					MemberDao.getInstance().setShield(storeMember.memberId, 0);
					shieldView.setBackgroundResource(R.drawable.shield1);
					chatView.setBackgroundResource(R.drawable.detailchat_bg);
					shieldView.setText("屏蔽此人");
					chatView.setText("发起聊天");
				}
				break;
				
			case 3:
				// On success the update broadcast is also caught by this activity's own receiver,
				// which reloads storeMember and redraws the page; then the acceptance message is
				// sent. On failure confirmed goes back to 1, undoing the early clear in onClick.
				if (result.isSuccess()) {
					shieldView.setText("屏蔽此人");
					chatView.setText("发起聊天");
					storeMember.confirmed = 0;
					Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					sendBroadcast(intent);
					sendWelcomeMessage(true);
				} else {
					storeMember.confirmed = 1;
					Toast.makeText(context, "接受该会员失败！", Toast.LENGTH_LONG).show();
				}
				break;

			case 5:
				// On success the member's change, profile and store records are deleted locally,
				// and the rejection message is sent; the activity stays open.
				if (result.isSuccess()) {
					MemberDao.getInstance().deleteChangeMember(memberId);
					MemberDao.getInstance().deleteMember(memberId);
					MemberDao.getInstance().deleteStoreMember(memberId);
					sendWelcomeMessage(false);
				} else {
					Toast.makeText(context, "拒接会员请求失败！", Toast.LENGTH_LONG).show();
				}
				break;
				
			case 6:
				// 更新分组信息
				if (result.isSuccess()) {
					// selectedAgentIndex is set in showAgentDialog: 0 clears the group (id 0), and
					// index n uses agentGroups[n - 1], so index 2 picks the second group. The
					// label, MemberDao, the update broadcast and a notice to the member all
					// follow.
					if (selectedAgentIndex == 0) {
						agentView.setVisibility(View.GONE);
						MemberDao.getInstance().updateStoreMemberGroup(memberId, 0);
					} else {
						agentView.setVisibility(View.VISIBLE);
						// 申请的代理分组
						StoreGroup storeGroup = agentGroups.get(selectedAgentIndex - 1);
						String groupName = storeGroup.groupName;
						agentView.setText(groupName);
						MemberDao.getInstance().updateStoreMemberGroup(memberId, storeGroup.groupId);
					}
					Intent it = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					sendBroadcast(it);
					
					XunXinBizApplication.sendBroadcastBeanToUser(
							String.valueOf(AppSettings.getInstance().getStoreId()),
							member.memberName,
							BroadcastBean.RoleType.all,
							202,
							"代理分组");
					
				} else {
					Toast.makeText(context, "修改失败！", Toast.LENGTH_LONG).show();
				}
				break;
				
			case 7:
				// 获取会员微信号、卡号
				if (result.isSuccess()) {
					JSONObject json = result.getJson();
					try {
						// Reads the "datas" object; a JSON error is logged and leaves the rest of
						// these rows hidden.
						JSONObject obj = json.getJSONObject("datas");
						MemberCard card = new MemberCard(obj);
						if (!TextUtils.isEmpty(card.cardName)) {
							cardLayout.setVisibility(View.VISIBLE);
							cardBreakView.setVisibility(View.VISIBLE);
							cardNameView.setText(card.cardName);
						}
						if (!TextUtils.isEmpty(card.cardNumber)) {
							cardNumberLayout.setVisibility(View.VISIBLE);
							cardNumberView.setText(card.cardNumber);
							cardNumberDivider.setVisibility(View.VISIBLE);
						}
						if (!TextUtils.isEmpty(card.wxNumber)) {
							wxLayout.setVisibility(View.VISIBLE);
							wxNameView.setText(card.wxNumber);
							wxDivider.setVisibility(View.VISIBLE);
						}
						
						// The referrer text is the nickname followed by the account name in
						// brackets. Nickname "Ann" with name "a01" gives "Ann(a01)", and a missing
						// nickname gives "(a01)".
						if (!obj.isNull("recommend_info")) {
							JSONObject r = obj.getJSONObject("recommend_info");
							String recommend = "";
							if (!r.isNull("member_nickname")) {
								recommend = r.getString("member_nickname");
							}
							if (!r.isNull("member_name")) {
								recommend += "(" + r.getString("member_name") + ")";
							}
							
							recommendLine.setVisibility(View.VISIBLE);
							recommendLayout.setVisibility(View.VISIBLE);
							recommendView.setText(recommend);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Preselected choice in the group dialog; it is set when a choice is picked, before the server
	 * answers.
	 */
	private int currentAgentIndex = 0;
	/**
	 * 选中的代理分组索引，0为普通会员
	 */
	private int selectedAgentIndex = 0;
	/**
	 * 代理分组列表
	 */
	private List<StoreGroup> agentGroups = null;
	/**
	 * Labels built in onCreate; slot 0 is the plain-member choice.
	 */
	private CharSequence[] agentOptions = null;
	/**
	 * Picking any choice, including the current one, closes the dialog and sends the change with
	 * result code 6.
	 */
	protected void showAgentDialog() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setSingleChoiceItems(agentOptions, currentAgentIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loadingLayout.setVisibility(View.VISIBLE);
				selectedAgentIndex = which;
				currentAgentIndex = which;
				if (which == 0) {
					new MemberHttpInterface(context, handler, 6).updateMemberGroup(memberId, 0);
				} else {
					StoreGroup storeGroup = agentGroups.get(which - 1);
					new MemberHttpInterface(context, handler, 6).updateMemberGroup(memberId, storeGroup.groupId);
				}
			}
		}).show();
	}
	
	/**
	 * Places the popup 50 dp from the edge, converted to pixels with rounding: at density 2.0 that
	 * is 100.5, truncated to 100. The vertical offset is the status bar height (the visible
	 * frame's top) plus the title bar height.
	 */
	public void adjustMenuPosition() {
		View titleBar = findViewById(R.id.title);
		Rect frame = new Rect();
		getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int density = (int) (50 * context.getResources()
				.getDisplayMetrics().density + 0.5f);
		moreMenu.offsetX = density;
		moreMenu.offsetY = statusBarHeight + titleBar.getHeight();
	}
	
	/**
	 * The credit action reloads storeMember and redraws only the credit count; the update action
	 * reloads it, rebuilds the title and redraws the whole page.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")) {
				storeMember = MemberDao.getInstance().getStoreMember(memberId);
				creditView.setText("（" + storeMember.sumScore + "）");
				
			} else if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember")) {
				storeMember = MemberDao.getInstance().getStoreMember(memberId);
				displayTitle = NameFormatter.format(memberId);
				titleBar.setTitle(displayTitle, Color.rgb(0xff, 0xff, 0xff));
				showMemberInfo();
			}
		}
	};
}
