/*
 * Shows a chat contact's profile screen. onCreate reads the contact's title, jid and seller flag
 * from the launching intent and opens a per-user preferences file of pin orders. initViews then
 * looks the contact up locally to fill in the avatar, the name and the pin toggle. onClick routes
 * taps to pin or unpin the chat, open the member's orders, clear the chat history through a
 * confirmation dialog, or open the report screen. Pin state lives in that preferences file as one
 * integer per contact plus a shared "maxtop" counter, and both onClick and showClearHistoryDialog
 * write to it.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.model2.MemberInfo;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.srv.im.dao.IMProvider;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.InputStream;

public class ContactDetailActivity extends BaseActivity2 implements View.OnClickListener {
	private TextView nameView;
	private ImageView avatarView;
	private TextView topToggleText, topToggleLayout;
	private RelativeLayout orderLayout,reportLayout,clearLayout;
	private RelativeLayout backgroundLayout;
	private int memberId;
	private String memberName;
	private String memberJid;
	private String contactName;
	private boolean isSeller;//是否是商家

	private Context context;

	private int topOrder = 0;
	private SharedPreferences topPrefs;
	private SharedPreferences.Editor topPrefsEditor;

	/**
	 * Avatar loads use the same placeholder while loading, for an empty URL and on failure. They
	 * are cached in memory and on disk and drawn with rounded corners of radius 95 pixels.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.detail_member_icon)
			.showImageForEmptyUri(R.drawable.detail_member_icon).showImageOnFail(R.drawable.detail_member_icon).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(95)).build();

	/**
	 * Builds and shows a confirmation dialog from the custom dialogview layout, themed with
	 * AppBaseTheme; only the positive button deletes anything.
	 */
	private void showClearHistoryDialog() {
		Context themeContext = new ContextThemeWrapper(ContactDetailActivity.this, R.style.AppBaseTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
		
		LayoutInflater factory = LayoutInflater.from(ContactDetailActivity.this);
		View view = factory.inflate(R.layout.dialogview, null);
		TextView textContext = (TextView) view.findViewById(R.id.dialog_context);
		textContext.setText("清空与" + contactName + "的聊天记录");
		
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri deleteUri = Uri.withAppendedPath(IMProvider.CONTENT_URI, "message");
				// Removes every stored message whose jid column equals this contact's jid through
				// the app's content provider; the result is the number of deleted rows.
				int result = context.getContentResolver().delete(deleteUri, "jid = ?", new String[] { memberJid });
				if (result > 0) {
					// Only when at least one row was deleted is the contact's pin order reset to
					// 0, which unpins the chat; the "maxtop" counter is not touched here.
					topPrefsEditor.putInt(MediaUtils.stripAfterAt(memberJid), 0);
					topPrefsEditor.commit();
					Toast.makeText(context, "删除聊天记录成功!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "删除聊天记录失败!", Toast.LENGTH_LONG).show();
				}
				
				// The refresh broadcast goes out whether or not the delete succeeded, so listeners
				// reload messages in both cases.
				Intent intent2 = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshMesssage");
				sendBroadcast(intent2);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog sell = builder.create();
		sell.setCanceledOnTouchOutside(false);
		sell.show();
	}

	/**
	 * Expects context, topPrefs, memberJid and isSeller to be set already, which onCreate does
	 * before calling it.
	 */
	private void initViews() {
		backgroundLayout = (RelativeLayout) findViewById(R.id.rl1);
        try {
        	BitmapFactory.Options options=new BitmapFactory.Options();
        	options.inPurgeable = true;
        	options.inInputShareable = true;
        	
        	// Decodes the background from the raw resource stream. Any failure in decoding or
        	// closing falls into the catch, which paints a plain white background instead.
        	InputStream bg = context.getResources().openRawResource(R.drawable.contactdetail_bg);
        	Bitmap bmp = BitmapFactory.decodeStream(bg, null, options); 
			bg.close();
			
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable
			// with the same drawable.
			if (Build.VERSION.SDK_INT >= 16) {
        		backgroundLayout.setBackground(new BitmapDrawable(getResources(), bmp));
            } else {
            	
        		backgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
            }
		} catch (Exception e) {
			e.printStackTrace();
			backgroundLayout.setBackgroundColor(Color.WHITE);
		}
        // memberName comes from the jid, not from the "title" extra, and serves as both the lookup
        // key below and the displayed name.
        memberName = MediaUtils.stripAfterAt(memberJid);
        String urlSting = "";
        // The contact record must already be stored locally, since the lookup result is used
        // without a null check. memberId is the member's or the seller's own member id.
        if (isSeller) {
			MemberInfo sellerInfo = SellerDao.getInstance().getSellerByName(memberName);
			urlSting = sellerInfo.memberAvatar;	//用户头像
			memberId = sellerInfo.memberId;
		} else {
	        MemberInfo memberInfo  = MemberDao.getInstance().findMemberByName(memberName);
	        urlSting = memberInfo.memberAvatar;
	        memberId = memberInfo.memberId;	
		}
		avatarView = (ImageView) findViewById(R.id.iv1);
		// A null or empty avatar URL shows the placeholder from displayOptions.
		ImageLoader.getInstance().displayImage(urlSting, avatarView, displayOptions);
		
		nameView = (TextView) findViewById(R.id.tv1);
		nameView.setText(memberName);	
		
		topToggleLayout = (TextView) findViewById(R.id.chat_top);
		topToggleText = (TextView) findViewById(R.id.chat_top_text);
		topOrder = topPrefs.getInt(MediaUtils.stripAfterAt(memberJid), 0); //0 => not top.
		// A positive value is the contact's pin order, and the toggle then offers unpinning; 0 or
		// a missing key shows the pin option.
		if (topOrder > 0) {
			topToggleLayout.setBackgroundResource(R.drawable.xunxin_open);
			topToggleText.setText("取消置顶聊天");
		} else {
			topToggleLayout.setBackgroundResource(R.drawable.xunxin_close);
			topToggleText.setText("置顶聊天");
		}
		topToggleLayout.setOnClickListener(this);
		
		orderLayout = (RelativeLayout) findViewById(R.id.chat_order);
		// Sellers get no order list here, so the row is hidden and has no listener; chat_order
		// clicks therefore only come from non-seller contacts.
		if (isSeller) {
			orderLayout.setVisibility(View.GONE);
		} else {
			orderLayout.setVisibility(View.VISIBLE);
			orderLayout.setOnClickListener(this);
		}
		
		clearLayout = (RelativeLayout) findViewById(R.id.chat_clear);
		clearLayout.setOnClickListener(this);
		
		reportLayout = (RelativeLayout)findViewById(R.id.jubao_rl);
		reportLayout.setOnClickListener(this);
	}

	/**
	 * Dispatches on the clicked view's id. Each branch either rewrites the pin state in topPrefs
	 * or starts another screen with the memberId found in initViews.
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.chat_top:
			String key = MediaUtils.stripAfterAt(memberJid);
			int maxTop = topPrefs.getInt("maxtop", 0);
			if (topOrder > 0) {
				// Unpinning lowers "maxtop" by one only when this contact held the highest order:
				// unpinning order 4 with maxtop 4 leaves 3, while unpinning order 2 with maxtop 4
				// leaves 4.
				if (topOrder == maxTop) {
					topPrefsEditor.putInt("maxtop", --maxTop);
				}
				topPrefsEditor.putInt(key, 0);
				topToggleLayout.setBackgroundResource(R.drawable.xunxin_close);
				topToggleText.setText("置顶聊天");
				topOrder = 0;
			} else {
				// Pinning gives the contact one more than the stored "maxtop", e.g. 4 when maxtop
				// is 3; only the contact's own key is written in this branch.
				topOrder = ++maxTop;
				topPrefsEditor.putInt(key, maxTop);
				topToggleLayout.setBackgroundResource(R.drawable.xunxin_open);
				topToggleText.setText("取消置顶聊天");
			}
			// One commit writes whichever keys the branch changed.
			topPrefsEditor.commit();
			break;
		case R.id.chat_order:
			i = new Intent(context, AllOrderActivity.class);
			// AllOrderActivity receives the member id and the jid-derived name under "mid" and
			// "mname".
			i.putExtra("mid", memberId);
			i.putExtra("mname", memberName);
			startActivity(i);
			break;				
			
		case R.id.chat_clear:
			showClearHistoryDialog();
			break;
			
		case R.id.jubao_rl:
			i = new Intent();
			i.putExtra("jubao", memberId);
			i.setClass(context, StoreJubaoActivity.class);
			startActivity(i);
			break;
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail_activity);
		context = this;
		// The file name carries the logged-in user id, so each account keeps its own pin orders.
		topPrefs = getSharedPreferences("MemberTopBiz" + AppSettings.getInstance().getUserId(), MODE_PRIVATE);
		// One editor serves the whole activity; onClick and the clear dialog each commit after
		// their puts.
		topPrefsEditor = topPrefs.edit();

		Intent intent = getIntent();
		contactName = intent.getStringExtra("title");
		memberJid = intent.getStringExtra("jid");
		isSeller = intent.getBooleanExtra("isseller", false);

		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle(contactName, Color.rgb(255,255,255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run last, because it reads memberJid, isSeller and topPrefs set above.
		initViews();
	}
}
