/*
 * Shows a store's member list as an Android fragment with four tabs (all, new, normal, VIP) and a
 * tag flow of VIP levels, server groups and a last tag for invalid members, all drawn in one list
 * view below two header views. Contacts load through ContactLoadTask into allMembers. Each tab or
 * tag then rebuilds a filtered contact list, looking up each contact's level and group in
 * MemberDao; the new and invalid views instead show MemberInfo rows from memberList. Server
 * replies and delayed IM checks arrive on resultHandler, which ends every message by broadcasting
 * a refresh action that the fragment's own receiver turns into a reload. The filters, clicks and
 * letter bar share selectedMode, selectedTag and sortMode, so they must agree on which list the
 * adapter is showing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.net.result.HttpResult;
import app.model2.Member;
import app.model2.StoreGroup;
import app.model2.MemberInfo;
import app.model2.Seller;
import app.db.dao.MemberDao;
import app.db.dao.SellerDao;
import app.net.MemberHttpInterface;
import com.obnovia.srv.im.dao.IMProvider;
import android.net.Uri;
import app.net.StoreGroupHttpInterface;
import app.broadcast.StorePrefs;
import app.util.DeviceUtils;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter3;
import com.obnovia.xunxin.biz.qqcg.adapter.MemberGuideAdapter;
import com.obnovia.xunxin.biz.qqcg.contact.AlphabetScrollBar;
import com.obnovia.xunxin.biz.qqcg.contact.ContactAdapter;
import com.obnovia.xunxin.biz.qqcg.contact.Contact;
import com.obnovia.xunxin.biz.qqcg.download.ContactLoadTask;
import com.obnovia.xunxin.biz.qqcg.view.BadgeView;
import com.obnovia.xunxin.biz.qqcg.view.BaseFragment;
import com.obnovia.xunxin.biz.qqcg.view.GuideItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;
import com.obnovia.xunxin.biz.qqcg.view.menu.callback.MainCallback;
import com.obnovia.xunxin.capture.view.ListViewForScroll;
import com.obnovia.xunxin.flowlayout.TagAdapter;
import com.obnovia.xunxin.flowlayout.TagFlowLayout;
import com.obnovia.xunxin.flowlayout.TagHolder;

import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody.SenderType;
import com.obnovia.srv.im.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnClickListener {

	/**
	 * Set by a long click on a row and read when the code-2 removal reply arrives, so it names the
	 * member that reply is for; selectedIndex is its position in memberList.
	 */
	protected MemberInfo selectedMember;
	protected int selectedIndex;
	protected int selectedMemberId;

	private Context context;
	private SharedPreferences prefs;
	private long installTime;
	private TitleBar titleBar;
	private MainCallback mainCallback;
	private LinearLayout waitingView;
	/**
	 * Static, so the mainCallback refresh in onActivityCreated runs only for the first instance
	 * created in the process.
	 */
	private static int initCount = 0;

	private View lineUp;
	private View lineTag;
	private TextView tabVip;
	private TextView tabNormal;
	private TextView tabNew;
	private TextView tabAll;
	private ImageView moreIcon;
	private LinearLayout switchLayout;
	private TagFlowLayout tagFlow;
	private TextView headerTabVip;
	private TextView headerTabNormal;
	private TextView headerTabNew;
	private TextView headerTabAll;
	private ImageView headerMoreIcon;
	private LinearLayout headerSwitchLayout;
	private TagFlowLayout headerTagFlow;
	private View headerLineTag;
	private LinearLayout sortLayout;
	private LinearLayout settingItem;
	private LinearLayout pointsItem;
	private LinearLayout signItem;
	private LinearLayout distributionItem;
	private AlphabetScrollBar alphabetBar;
	private TextView letterNotice;
	private ListViewForScroll listView;
	private MemberGuideAdapter groupAdapter;
	private int[] groupIcons;
	private String[] groupNames;
	/**
	 * -1 means no tag is chosen; otherwise a position in tagNames, which the tag adapter also uses
	 * to paint the chosen tag red.
	 */
	int selectedTag = -1;
	private ArrayList<String> tagNames;
	/**
	 * 0 all, 1 new, 2 normal, 3 VIP, and -1 while a tag filter is active; item clicks and the
	 * letter bar read it to find the list on screen.
	 */
	int selectedMode = 0;
	private BadgeView tabNewBadge;
	private BadgeView headerTabNewBadge;

	/**
	 * True while the list shows MemberInfo rows from memberList (new members or the invalid list)
	 * instead of Contact rows, so clicks index memberList and the letter bar does nothing.
	 */
	private boolean sortMode;
	/**
	 * Set only by the new-member tab click; LoadMembersTask then puts its result on screen and may
	 * store a newer maxtime.
	 */
	private boolean showNewOnly;

	/**
	 * Milliseconds before the code-4 pending check for a welcome message, i.e. 30 s.
	 */
	private int refreshDelay = 30000;
	private ContactAdapter listAdapter = null;
	private List<GuideItem> guideItems = new ArrayList<GuideItem>();

	private List<Contact> allMembers = new ArrayList<Contact>();
	private List<Contact> vipMembers = new ArrayList<Contact>();
	private List<Contact> normalMembers = new ArrayList<Contact>();
	private List<Contact> groupMembers = new ArrayList<Contact>();

	private List<MemberInfo> memberList = new ArrayList<MemberInfo>();
	com.obnovia.xunxin.flowlayout.TagAdapter tagAdapter;
	public NewMemberAdapter sortAdapter;

	private View rootView = null;
	private boolean refreshing = false;
	/**
	 * Last stored "maxtime" preference, compared in LoadMembersTask with the newest register date.
	 */
	private int maxTime = 0;
	private NewMemberAdapter3 memberAdapter;

	private ArrayList<StoreGroup> memberGroups = new ArrayList<StoreGroup>();

	/**
	 * Runs on the main thread. msg.what is either the request code passed to an HTTP helper (15
	 * for groups, 2 for removal) or 4 from sendWelcomeMessage. Code-4 messages carry no result in
	 * their data, so result is null there and is read only in the other cases.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HttpResult result = ((HttpResult) msg.getData().getSerializable("result"));
			switch (msg.what) {
			case 15:
				if (result.isSuccess()) {
					try {
						JSONArray ja = result.getJson().getJSONArray("datas");
						// Cleared first so a repeat sync replaces the groups instead of appending,
						// keeping tag positions aligned with group indexes.
						memberGroups.clear();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = (JSONObject) ja.get(i);
							StoreGroup group = new StoreGroup(jo);
							memberGroups.add(group);
						}
						// Tag layout: positions 0–2 are the three VIP levels, then one tag per
						// server group in response order, then one fixed last tag. With 2 groups
						// the size is 6: positions 3 and 4 map to memberGroups.get(position - 3),
						// and position 5 opens the invalid-member list.
						tagNames = new ArrayList<String>();
						tagNames.add("VIP1");
						tagNames.add("VIP2");
						tagNames.add("VIP3");
						for (int i = 0; i < memberGroups.size(); i++) {
							tagNames.add(memberGroups.get(i).groupName);
						}
						tagNames.add("无效会员");
						// One adapter serves both the pinned and the header tag flow, so a single
						// notifyDataChanged repaints both.
						tagAdapter = new com.obnovia.xunxin.flowlayout.TagAdapter<String>(tagNames) {

							@Override
							public View getView(TagHolder holder, int position, String s) {
								LayoutInflater inflater = LayoutInflater
										.from(context);
								View view = inflater.inflate(
										R.layout.item_more_tv, null);
								TextView tv = (TextView) view
										.findViewById(R.id.tv_tag);
								tv.setText(s);
								if (position == selectedTag) {
									tv.setTextColor(Color.RED);
								} else {
									tv.setTextColor(Color.parseColor("#6d6d6d"));
								}
								return tv;
							}
						};
						tagFlow.setAdapter(tagAdapter);
						headerTagFlow.setAdapter(tagAdapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case 4:
				try {
					// obj is the value sendChatMessage returned; if the IM service still lists it
					// as pending when this runs, it is dropped from the application's pending set.
					String messageContent = (String) msg.obj;
					if(!TextUtils.isEmpty(XunXinBizApplication.getInstance().getImService().getPendingMessage(messageContent))){
						XunXinBizApplication.removePending(messageContent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				if (result.isSuccess()) {
					// Success removes the member locally and deletes its stored IM messages by jid
					// (the member name). Only then is the row at selectedIndex dropped from
					// memberList.
					MemberDao.getInstance()
							.deleteMember(selectedMember.memberId);
					MemberDao.getInstance()
							.deleteStoreMember(selectedMember.memberId);
					context.getContentResolver().delete(Uri.withAppendedPath(IMProvider.CONTENT_URI, "message"),
							"jid = ?", new String[] { selectedMember.memberName });
					memberList.remove(selectedIndex);
					// On the invalid list the sort adapter gets the shortened list. The break
					// still reaches the refresh broadcast below the switch.
					if (sortMode && !showNewOnly) {
						sortAdapter.setMembers(memberList);
						sortAdapter.notifyDataSetChanged();
						break;
					}
					// Otherwise the new-member view is showing, so its adapter is refreshed and
					// the title carries the remaining count, e.g. "(4)" after removing one of
					// five; at zero the list is hidden.
					memberAdapter.notifyDataSetChanged();
					if (memberList.size() > 0) {
						titleBar.setTitle("新的会员(" + memberList.size()+ ")",
								Color.rgb(255, 255, 255));
					} else {
						listView.setVisibility(View.GONE);
						titleBar.setTitle("新的会员",
								Color.rgb(255, 255, 255));
					}
				} else {
					Toast.makeText(context, "删除该会员请求失败！", Toast.LENGTH_LONG).show();
				}
				break;
			case 3:

				if (result.isSuccess()) {
					// memberAdapter, which was given this handler, is refreshed. On success the
					// member-update broadcast makes the receiver reload contacts, and a welcome
					// message is sent.
					memberAdapter.notifyDataSetChanged();
					Intent updatesmemberaccept = new Intent(
							"com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
					context.sendBroadcast(updatesmemberaccept);
					sendWelcomeMessage();
				} else {
					Toast.makeText(context, "接受该会员失败！", Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			// Sent after every message, success or failure; the receiver below answers by running
			// LoadMembersTask again.
			Intent refreshmemeber = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
			context.sendBroadcast(refreshmemeber);

		}
	};

	public MemberFragment() {
		TextView[] tabs = { tabAll, tabNew, tabNormal, tabVip };
	}

	/**
	 * Paints the tab at index red in both tab rows and the rest black, hides the tag flows and
	 * resets the more icons. With index -1 every tab turns black and selectedTag is kept, which is
	 * how tag clicks leave their tag marked.
	 */
	private void selectTab(int index) {
		sortLayout.setVisibility(View.GONE);
		headerLineTag.setVisibility(View.GONE);
		selectedMode = index;
		TextView[] tabs = { tabAll, tabNew, tabNormal, tabVip };
		TextView[] headerTabs = { headerTabAll, headerTabNew, headerTabNormal,
				headerTabVip };

		for (int i = 0; i < tabs.length; i++) {
			if (i == index) {
				headerTabs[i].setTextColor(Color.RED);
				tabs[i].setTextColor(Color.RED);
			} else {
				headerTabs[i].setTextColor(Color.BLACK);
				tabs[i].setTextColor(Color.BLACK);
			}
		}
		moreIcon.setImageResource(R.drawable.more_tags);
		headerMoreIcon.setImageResource(R.drawable.more_tags);
		tagFlow.setVisibility(View.GONE);
		headerTagFlow.setVisibility(View.GONE);
		if (tagAdapter != null&&index!=-1) {
			selectedTag = -1;
			tagAdapter.notifyDataChanged();
		}

	}

	/**
	 * Re-applies the active filter to freshly loaded allMembers, and a tag takes precedence over
	 * the tab mode. Mode 1 re-runs showNewMembers, which starts another LoadMembersTask. With no
	 * tag and a mode outside 0–3, nothing changes.
	 */
	protected void applyFilter() {

		if (selectedTag != -1) {
			if (selectedTag >= 0) {
				if (selectedTag < 3) {
					if (selectedTag == 0) {
						filterByVipLevel(1);
					} else if (selectedTag == 1) {
						filterByVipLevel(2);
					} else {
						filterByVipLevel(3);
					}
				} else {
					// Last tag: the invalid-member list, loaded off the main thread.
					if (selectedTag == tagNames.size() - 1) {
						new SortMembersTask().execute(0);
						sortMode = true;
					} else {
						// With groups [a, b], tag 4 maps to memberGroups index 1, which is b.
						filterByGroup(memberGroups.get(selectedTag - 3).groupId);
					}
				}
			}

		} else {
			if (selectedMode == 0) {
				showAllMembers();
			} else if (selectedMode == 1) {
				showNewMembers();
			} else if (selectedMode == 2) {
				showNormalMembers();
			} else if (selectedMode == 3) {
				showVipMembers();
			}
		}

	}

	/**
	 * Replaces groupMembers with a fresh list, so item clicks index the filtered result. This does
	 * one DAO lookup per contact.
	 */
	private void filterByGroup(int groupId) {
		this.sortMode = false;
		this.groupMembers = new ArrayList<Contact>();
		for (int i = 0; i < this.allMembers.size(); i++) {
			Contact ct = this.allMembers.get(i);
			Member mb = MemberDao.getInstance()
					.getStoreMember(ct.id);
			if (groupId == mb.groupId) {
				this.groupMembers.add(ct);
			}
		}
		this.listAdapter.setContacts(this.groupMembers);
		this.listView.setAdapter(this.listAdapter);
	}

	/**
	 * Fills vipMembers, the same list the VIP tab uses. Only a level of 1–9 counts, and it must
	 * equal vipLevel.
	 */
	private void filterByVipLevel(int vipLevel) {
		this.sortMode = false;
		this.vipMembers = new ArrayList<Contact>();
		for (int i = 0; i < this.allMembers.size(); i++) {
			Contact ct = this.allMembers.get(i);
			Member mb = MemberDao.getInstance()
					.getStoreMember(ct.id);
			if (mb.level > 0 && mb.level < 10
					&& vipLevel == mb.level) {
				this.vipMembers.add(ct);
			}
		}
		this.listAdapter.setContacts(this.vipMembers);
		this.listView.setAdapter(this.listAdapter);
	}

	/**
	 * Adds exactly two header views, guide first and tabs second; every position offset of 2 in
	 * the click and letter handlers depends on this count.
	 */
	private void initHeader() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.header_member_guide, null);
		this.listView.addHeaderView(v);
		settingItem = (LinearLayout) v.findViewById(R.id.ll_member_setting);
		pointsItem = (LinearLayout) v.findViewById(R.id.ll_member_points);
		signItem = (LinearLayout) v.findViewById(R.id.ll_member_sign);
		distributionItem = (LinearLayout) v
				.findViewById(R.id.ll_member_distribution);
		settingItem.setOnClickListener(this);
		pointsItem.setOnClickListener(this);
		signItem.setOnClickListener(this);
		distributionItem.setOnClickListener(this);
		updateDistributionVisibility();

		View hv = LayoutInflater.from(context).inflate(R.layout.header_member,
				null);
		this.listView.addHeaderView(hv);
		this.headerTabAll = (TextView) hv.findViewById(R.id.tv_all_member1);
		headerTabAll.setOnClickListener(this);
		this.headerTabNew = (TextView) hv.findViewById(R.id.tv_new_member1);
		this.headerTabNewBadge = new BadgeView(context);
		this.headerTabNewBadge.setTargetView(headerTabNew);
		this.headerTabNewBadge.setBadgeMargin(5);
		headerTabNew.setOnClickListener(this);
		this.headerTabNormal = (TextView) hv
				.findViewById(R.id.tv_normal_member1);
		headerTabNormal.setOnClickListener(this);
		this.headerTabVip = (TextView) hv.findViewById(R.id.tv_vip_member1);
		headerTabVip.setOnClickListener(this);

		headerSwitchLayout = (LinearLayout) hv
				.findViewById(R.id.ll_layout_switch1);
		headerMoreIcon = (ImageView) hv.findViewById(R.id.iv_more_type1);
		headerTagFlow = (TagFlowLayout) hv.findViewById(R.id.fl_tag1);
		headerLineTag = hv.findViewById(R.id.linetag1);
		hv.findViewById(R.id.linetop);
		// Toggles the header tag flow and its divider together.
		headerSwitchLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (headerTagFlow.isShown()) {
					headerTagFlow.setVisibility(View.GONE);
					headerLineTag.setVisibility(View.GONE);

				} else {
					headerLineTag.setVisibility(View.VISIBLE);
					headerTagFlow.setVisibility(View.VISIBLE);
				}
			}
		});
		headerTagFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

			@Override
			public boolean onTagClick(View view, int position, TagHolder parent) {
				// Same handling as the pinned tag flow in initTabs, so keep both in step.
				// selectedMode is set to -1 before filtering and selectedTag after it, so
				// selectTab(-1) colors every tab black without clearing the tag.
				selectedMode = -1;
				showNewOnly = false;
				if (position < 3) {
					if (position == 0) {
						filterByVipLevel(1);
					} else if (position == 1) {
						filterByVipLevel(2);
					} else {
						filterByVipLevel(3);
					}
				} else {

					if (position == tagNames.size() - 1) {
						new SortMembersTask().execute(0);
						// Set after execute, but onPostExecute runs later on the main thread, so
						// the flag is already true when the sort adapter appears.
						sortMode = true;
					} else {
						StoreGroup group = memberGroups
								.get(position - 3);
						filterByGroup(group.groupId);
					}
				}
				selectedTag = position;
				selectTab(-1);
				tagAdapter.notifyDataChanged();
				headerTagFlow.setVisibility(View.GONE);
				headerMoreIcon.setImageResource(R.drawable.more_tags_red);
				return false;
			}
		});

	}

	/**
	 * On the first load in the process the waiting view shows and the task gets "first".
	 */
	private void loadMembers() {
		if (firstLoad)
			this.waitingView.setVisibility(View.VISIBLE);
		ContactLoadTask loader = new ContactLoadTask();
		loader.setListener(new ContactLoadTask.ContactLoadListener() {

			@Override
			public void onLoadFailed() {
				refreshing = false;
				firstLoad = false;
				waitingView.setVisibility(View.GONE);
				Toast.makeText(context, "获取会员失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoaded(List<Contact> contactList, int storeMemberCount) {
				// If the store reports more members than were loaded, the load runs once more
				// without the first flag. For example, 40 contacts with a count of 55 starts a
				// second load, and the 40 are still shown until it ends.
				if (firstLoad && storeMemberCount > contactList.size()) {
					firstLoad = false;
					loadMembers();
				} else {
					if (contactList.size() > 0) {
						titleBar.setTitle("会员(" + contactList.size()
								+ ")", Color.rgb(255, 255, 255));
					}
				}
				// Both callbacks clear refreshing, which lets onRefresh post a new sync.
				refreshing = false;
				allMembers = contactList;
				applyFilter();
				waitingView.setVisibility(View.GONE);
			}
		});
		if (firstLoad)
			loader.execute(new String[] { "first" });
		else
			loader.execute(new String[] { "" });
	}

	/**
	 * Only hides the item; nothing in this file shows it again.
	 */
	private void updateDistributionVisibility() {
		if (StorePrefs.getInstance().getStoreLevels()
				.memberMap <= 0) {
			this.distributionItem.setVisibility(View.GONE);
		}
	}

	/**
	 * Items are dropped only for channel_id "8": index 1 when the store's config flag (storeExtra)
	 * is "0", index 2 when its sign setting (signaInfo) is "0". && binds tighter than ||.
	 */
	private void buildGuideItems() {

		// A fresh list on each call, so a storerefresh broadcast rebuilds the items rather than
		// appending to them.
		this.guideItems = new ArrayList<GuideItem>();
		// iconRes and titleRes are read at the same index, so they must stay the same length and
		// order.
		for (int i = 0; i < this.iconRes.length; i++) {
			if ((DeviceUtils.getMetaData(context, "channel_id")
					.equalsIgnoreCase("8"))
					&& ("0".equals(StorePrefs
							.getInstance().getStoreInfo().storeExtra) && i == 1
							|| "0".equals(StorePrefs.getInstance().getStoreInfo().signaInfo)
							&& i == 2)) {
				continue;
			}
			GuideItem item = new GuideItem();
			item.icon = this.context.getResources().getDrawable(
					this.iconRes[i]);
			item.title = this.context.getString(this.titleRes[i]);
			this.guideItems.add(item);
		}
		this.listAdapter.setGuideItems(this.guideItems);
		this.listAdapter.notifyDataSetChanged();

	}

	/**
	 * Parallel to titleRes; indexes 1 and 2 are the ones buildGuideItems may drop.
	 */
	private int[] iconRes = { R.drawable.new_member, R.drawable.member_setting,
			R.drawable.member_sign, R.drawable.member_credits,R.drawable.invalid_member };

	private int[] titleRes = { R.string.new_member, R.string.member_setting,
			R.string.member_sign, R.string.member_credits, R.string.invalid_member };

	/**
	 * The left button uses mainCallback, which initTabs assigns, so it works only once initTabs
	 * has run.
	 */
	private void initTitleBar() {
		this.titleBar = getTitleBar();
		titleBar.setLeftImage(R.drawable.member_top_left);
		titleBar.setLeftClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainCallback.showMenu(0);
			}
		});
		titleBar.setTitle("会员", Color.rgb(255, 255, 255));
		titleBar.setRightButton(R.drawable.search, new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent searchIntent = new Intent(context,
						SearchActivity.class);
				startActivity(searchIntent);
			}
		});

		int maxTime = this.prefs.getInt("maxtime", 0);
		MemberDao.getInstance()
				.getRecentMembers(maxTime).size();
	}

	/**
	 * Needs rootView from onCreateView and a MainActivity host. It creates listAdapter, which
	 * buildGuideItems and every filter use, so it must run before them.
	 */
	private void initTabs() {
		this.lineUp = rootView.findViewById(R.id.lineup);
		this.lineTag = rootView.findViewById(R.id.linetag);
		this.tabAll = (TextView) rootView.findViewById(R.id.tv_all_member);
		this.tabAll.setOnClickListener(this);
		this.tabNew = (TextView) rootView.findViewById(R.id.tv_new_member);
		this.tabNewBadge = new BadgeView(context);
		this.tabNewBadge.setTargetView(tabNew);
		this.tabNewBadge.setBadgeMargin(5);
		this.tabNew.setOnClickListener(this);
		this.tabNormal = (TextView) rootView.findViewById(R.id.tv_normal_member);
		this.tabNormal.setOnClickListener(this);
		this.tabVip = (TextView) rootView.findViewById(R.id.tv_vip_member);
		this.tabVip.setOnClickListener(this);
		this.switchLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_layout_switch);
		this.moreIcon = (ImageView) rootView.findViewById(R.id.iv_more_type);
		this.tagFlow = (TagFlowLayout) rootView.findViewById(R.id.fl_tag);
		// Pinned copy of the header tag handler; positions follow the mapping built in
		// resultHandler case 15.
		this.tagFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

			@Override
			public boolean onTagClick(View view, int position, TagHolder parent) {
				selectedMode = -1;
				showNewOnly = false;
				if (position < 3) {
					if (position == 0) {
						filterByVipLevel(1);
					} else if (position == 1) {
						filterByVipLevel(2);
					} else {
						filterByVipLevel(3);
					}

				} else {
					if (position == tagNames.size() - 1) {
						new SortMembersTask().execute(0);
						sortMode = true;
					} else {
						StoreGroup group = memberGroups
								.get(position - 3);
						filterByGroup(group.groupId);
					}
				}
				selectedTag = position;
				selectTab(-1);
				tagAdapter.notifyDataChanged();
				tagFlow.setVisibility(View.GONE);
				moreIcon.setImageResource(R.drawable.more_tags_red);
				return false;
			}
		});
		this.switchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tagFlow.isShown()) {
					tagFlow.setVisibility(View.GONE);
					lineTag.setVisibility(View.GONE);
				} else {
					lineTag.setVisibility(View.VISIBLE);
					tagFlow.setVisibility(View.VISIBLE);
				}
			}
		});
		this.groupAdapter = new MemberGuideAdapter(context);
		this.groupAdapter.setData(this.groupNames, this.groupIcons);
		this.waitingView = ((LinearLayout) rootView
				.findViewById(R.id.xunxin_waiting));
		this.mainCallback = ((MainActivity) getActivity()).getMainCallback();
		this.alphabetBar = ((AlphabetScrollBar) rootView
				.findViewById(R.id.alphabetscrollbar));

		this.letterNotice = ((TextView) rootView
				.findViewById(R.id.letter_notice));
		this.alphabetBar
				.setOnTouchBarListener(new MemberFragment.LetterTouchListener());
		this.alphabetBar.setTextView(this.letterNotice);
		this.sortLayout = (LinearLayout) rootView.findViewById(R.id.ll_sort);
		this.listView = (ListViewForScroll) rootView
				.findViewById(R.id.listvew);
		// Once the first header scrolls away, the pinned sort bar and its top line appear. Back at
		// the top they hide along with the pinned tag flow, leaving the header copy in view.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > 0) {
					sortLayout.setVisibility(View.VISIBLE);
				} else {
					if (tagFlow != null) {
						tagFlow.setVisibility(View.GONE);
					}
					sortLayout.setVisibility(View.GONE);
				}
				lineUp.setVisibility(sortLayout.getVisibility());
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		initHeader();
		this.listAdapter = new ContactAdapter(this.context);
		this.listView.setAdapter(this.listAdapter);
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// the list has two header views
				int index = arg2 - 2;
				selectedIndex = index;
				// memberList rows line up with the screen only in sortMode, and outside sortMode
				// no dialog is shown anyway.
				if (index < 0 || memberList.size() <= index)
					return true;
				selectedMember = memberList.get(index);
				final Member member = MemberDao.getInstance()
						.getStoreMember(selectedMember.memberId);
				if (sortMode) {
					List<Map<String, String>> stringList = new ArrayList<Map<String, String>>();
					Map<String, String> map1 = new HashMap<String, String>();
					// Shielded members (shield 1) get a server removal; others are only removed
					// from the local store.
					map1.put("text", (member.shield == 1 ? "删除" : "清除"));
					stringList.add(map1);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MemberFragment.this.context).setAdapter(
							new SimpleAdapter(MemberFragment.this.context,
									stringList, R.layout.select_row,
									new String[] { "text" },
									new int[] { R.id.tv_row }),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int w) {
									switch (w) {
									case 0:
										if (member.shield == 1) {
											waitingView.setVisibility(View.VISIBLE);
											// The reply comes back to resultHandler as code 2,
											// which uses the selectedMember and selectedIndex set
											// above.
											int storeId = AppSettings
													.getInstance().getStoreId();
											new MemberHttpInterface(
													MemberFragment.this.context,
													MemberFragment.this.resultHandler,
													2)
													.removeStoreMember(
															selectedMember.memberId,
															storeId);
										} else {
											// Local-only removal, followed by a reload of recent
											// members.
											MemberDao.getInstance().deleteStoreMember(
													member.memberId);
											new MemberFragment.LoadMembersTask()
													.execute(0);
										}
										dialog.dismiss();
										return;
									default:
										return;
									}
								}
							});
					builder.show();
				}
				return true;
			}
		});
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 and 1 are the header views.
				if (arg2 < 2)
					return;
				int position = arg2 - 2;
				if (sortMode) {
					selectedIndex = position;
					selectedMemberId = memberList.get(position).memberId;
					Intent detailIntent = new Intent(context,
							MemberDetailActivity.class);
					detailIntent.putExtra("member_id", selectedMemberId);
					startActivity(detailIntent);
				} else {
					Intent detailIntent = new Intent(context,
							MemberDetailActivity.class);
					// This must pick the list the adapter is currently showing. Mode 3 and tags
					// 0–2 both read vipMembers because showVipMembers and filterByVipLevel both fill
					// it. Other tags read groupMembers.
					List<Contact> ctList = allMembers;
					if (selectedMode == 0) {
						ctList = allMembers;
					} else if (selectedMode == 2) {
						ctList = normalMembers;
					} else if (selectedMode == 3) {
						ctList = vipMembers;
					} else {
						if (selectedTag == 0 || selectedTag == 1
								|| selectedTag == 2) {
							ctList = vipMembers;
						} else {
							ctList = groupMembers;
						}

					}
					detailIntent.putExtra("member_id", ctList.get(position).id);
					startActivity(detailIntent);
				}
			}
		});
	}

	/**
	 * Builds an outgoing text message addressed to the member that memberAdapter holds as
	 * selected.
	 */
	private void sendWelcomeMessage() {
		ImMessage message = new ImMessage();
		message.setType(0);
		message.setDirection(1);
		message.setTimestamp(System.currentTimeMillis());
		message.setSendState(4);
		message.setToUser(MemberDao.getInstance()
				.getMemberName(memberAdapter.selectedId) + "");
		message.setSessionId(MediaUtils.generateUuid());
		message.setText("您好，您已成为本店的会员，您可以进行购物或有什么需求可以联系我们。");
		message.setSenderType(SenderType.seller);
		
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		// The sender name is the nickname, or the username if the nickname is empty or the text
		// "null". It is prefixed by the seller role when one exists, so role R and nickname N give
		// "R-N".
		String memberName = AppSettings.getInstance().getNickname();
		if(TextUtils.isEmpty(memberName) || memberName.equals("null")){
			memberName = AppSettings.getInstance().getUsername();
		}
		if(seller != null && !TextUtils.isEmpty(seller.sellerRole)){
			memberName = seller.sellerRole + "-" + memberName;
		}
		message.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		message.setSenderName(memberName);
		message.setStoreName(StorePrefs.getInstance().getStoreName());
		
		try {
			if (XunXinBizApplication.getInstance()
					.getImService() != null) {
				String result = XunXinBizApplication.getInstance().sendChatMessage(
						message);
				// A non-empty result schedules a code-4 check refreshDelay ms later. Exceptions
				// from the IM service are only logged.
				if (!TextUtils.isEmpty(result)) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = result;
					this.resultHandler.sendMessageDelayed(msg,
							this.refreshDelay);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows allMembers as loaded, with no DAO lookups.
	 */
	private void showAllMembers() {
		selectTab(0);
		this.sortMode = false;
		this.listAdapter.setContacts(this.allMembers);
		this.listView.setAdapter(this.listAdapter);	
	}

	private void showNewMembers() {
		// Badges are cleared only while showNewOnly is set, which the new-member tab click does
		// before calling here.
		if (this.showNewOnly) {
			tabNewBadge.setBadgeCount(0);
			headerTabNewBadge.setBadgeCount(0);
		}
		Intent intent = new Intent("hide_red_point");
		this.context.sendBroadcast(intent);
		maxTime = this.prefs.getInt("maxtime", 0);
		// The list itself changes in LoadMembersTask.onPostExecute, which sees showNewOnly and
		// installs memberAdapter.
		new LoadMembersTask().execute(0);
		this.sortMode = true;
		selectTab(1);
	}

	/**
	 * A normal member has neither a VIP level of 1–9 nor any group id above 0.
	 */
	private void showNormalMembers() {
		selectTab(2);
		this.normalMembers = new ArrayList<Contact>();
		this.sortMode = false;
		for (int i = 0; i < this.allMembers.size(); i++) {
			Contact ct = this.allMembers.get(i);
			Member mb = MemberDao.getInstance()
					.getStoreMember(ct.id);
			if ((mb.level > 0 && mb.level < 10)
					|| mb.groupId > 0)
				continue;
			this.normalMembers.add(ct);
		}
		this.listAdapter.setContacts(this.normalMembers);
		this.listView.setAdapter(this.listAdapter);
	}

	/**
	 * Any level 1–9 counts here, while filterByVipLevel needs one exact level; both fill
	 * vipMembers.
	 */
	private void showVipMembers() {
		selectTab(3);
		this.vipMembers = new ArrayList<Contact>();
		this.sortMode = false;
		for (int i = 0; i < this.allMembers.size(); i++) {
			Contact ct = this.allMembers.get(i);
			Member mb = MemberDao.getInstance()
					.getStoreMember(ct.id);
			if (mb.level > 0 && mb.level < 10) {
				this.vipMembers.add(ct);
			}
		}
		this.listAdapter.setContacts(this.vipMembers);
		this.listView.setAdapter(this.listAdapter);
	}

	/**
	 * Always searches allMembers, whatever list is on screen.
	 */
	public int indexOfLetter(String letter) {
		return indexOfLetter(this.allMembers, letter);
	}

	/**
	 * Returns the index within members of the first contact whose sortKey starts with letter,
	 * ignoring case, or -1 if none does. Contacts with empty keys are skipped, and a key such as
	 * "3abc" counts under "#".
	 */
	private int indexOfLetter(List<Contact> members, String letter) {
		for (int i = 0; i < members.size(); i++) {
			if ((TextUtils.isEmpty(members.get(i).sortKey))
					|| (members.get(i).sortKey.isEmpty())) {

			} else {

				String tag = members.get(i).sortKey.substring(0, 1);
				// entries starting with a digit are grouped under "#"
				if (tag.compareTo("0") >= 0 && tag.compareTo("9") <= 0) {
					tag = "#";
				}

				if (tag.compareToIgnoreCase(letter) == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Must pick the same list as the item click handler does for the same selectedMode and
	 * selectedTag.
	 */
	private List<Contact> shownContacts() {
		if (selectedMode == 0) {
			return allMembers;
		} else if (selectedMode == 2) {
			return normalMembers;
		} else if (selectedMode == 3 || selectedTag == 0 || selectedTag == 1
				|| selectedTag == 2) {
			return vipMembers;
		}
		return groupMembers;
	}

	private class LetterTouchListener implements AlphabetScrollBar.OnTouchBarListener {
		private LetterTouchListener() {
		}

		@Override
		public void onLetterSelected(String letter) {
			// The two top markers jump to the first header.
			if ((letter == "↑") || (letter == "☆")) {
				MemberFragment.this.listView.setSelection(0);
			} else {
				int position = MemberFragment.this.indexOfLetter(shownContacts(), letter);
				// The +2 skips the two header views. The jump is skipped in sortMode, where the
				// rows are not contacts.
				if (position != -1 && !sortMode)
					MemberFragment.this.listView
							.setSelection(position + 2);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Starts a sync only with a network and when no load is in flight; the load callbacks
		// clear refreshing again.
		if (NetworkUtil.checkNetworkAvailable(this.context)) {
			if (!this.refreshing) {
				this.refreshing = true;
				XunXinBizApplication.postSyncCommand(3);
			}
		} else
			this.refreshing = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here. prefs and memberAdapter must exist before the group sync and
		// LoadMembersTask reply, and initTabs must run before buildGuideItems and loadMembers,
		// which use listAdapter and waitingView. Task callbacks run after this method returns, so
		// the badges that initTabs creates exist by then.
		this.context = getActivity();
		this.prefs = this.context.getSharedPreferences("storetime", Context.MODE_PRIVATE);
		this.maxTime = this.prefs.getInt("maxtime", 0);
		// Defaults to maxTime when no install time is stored; LoadMembersTask counts members
		// registered after it.
		installTime = getContext().getSharedPreferences("first_pref",
				Context.MODE_PRIVATE).getLong("install_time", maxTime);
		this.memberAdapter = new NewMemberAdapter3(this.context,
				this.resultHandler);
		new StoreGroupHttpInterface(this.context, this.resultHandler, 15)
				.syncStoreGroups();
		new LoadMembersTask().execute(0);
		initTitleBar();
		initTabs();
		if (initCount == 0) {
			initCount = 1;
			if (this.mainCallback != null) {
				this.mainCallback.refresh();
			}
		}
		buildGuideItems();
		loadMembers();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
		// Unregistered in onDestroy on the same context.
		context.registerReceiver(actionReceiver, filter);
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// DownMemberData is checked on its own; the chain below handles the other four
			// actions.
			if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData")) {
				loadMembers();
			}
			
			if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshmember")){
				 new LoadMembersTask().execute(0);
				 listAdapter.notifyDataSetChanged();
			}
			else if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.updatesmember")) {
				loadMembers();
			} else if (action
					.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart")) {
				// Marks a sync in progress so onRefresh does not post another.
				refreshing = true;
				maxTime = prefs.getInt("maxtime", 0);
				new LoadMembersTask().execute(0);
			} else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh")){
				buildGuideItems();
			}
		}
	};

	/**
	 * Loads deleted or shielded members off the main thread and shows them with a
	 * NewMemberAdapter. It replaces memberList, so row clicks and the code-2 removal index this
	 * list.
	 */
	public class SortMembersTask extends AsyncTask<Integer, Integer, Integer> {
		private List<MemberInfo> invalid;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			invalid = MemberDao.getInstance().getDeletedOrShieldedMembers();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			memberList = invalid;
			sortAdapter = new NewMemberAdapter(context);
			sortAdapter.setMembers(memberList);
			listView.setAdapter(sortAdapter);
		}
	}

	private static boolean firstLoad = true;

	/**
	 * Loads members registered since installTime and marks them. It then either updates the
	 * new-member badges or, on the new-member tab, shows the members.
	 */
	public class LoadMembersTask extends AsyncTask<Integer, Integer, Integer> {
		private List<MemberInfo> recent;

		@Override
		protected Integer doInBackground(Integer... params) {
			// installTime is narrowed to int for the DAO call.
			recent = MemberDao.getInstance().getRecentMembers((int)installTime);

			int maxDate = MemberDao.getInstance()
					.getLatestRegisterDate();
			// The stored maxtime advances only while the new tab is shown and the DAO reports a
			// later register date.
			if (maxDate > maxTime && showNewOnly) {
				prefs.edit().putInt("maxtime", maxDate).commit();
			}
			// Seconds, to match registerDate.
			long time = System.currentTimeMillis() / 1000;
			
			// mark the first entry and stop at the first one older than a week
			for (int i = 0; i < recent.size(); i++) {
				MemberInfo im = recent.get(i);
				// im.registerDate is compared in seconds, so the cutoff is 7 * 24 * 3600 = 604800 s. The
				// first entry gets mark 1 unless it is already older than that, in which case it
				// gets mark 2. The loop stops at the first old entry, so later entries keep their
				// marks.
				if ((time - im.registerDate) > 7 * 24 * 3600) {
					im.memberFlag = 2;
					break;
				}
				if (i == 0) {
					im.memberFlag = 1;
				}

			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// On the invalid list memberList is left alone, so its rows keep matching the screen.
			if (!(sortMode && !showNewOnly)) {
				memberList = recent;
			}
			if (!showNewOnly) {
				if (recent == null || recent.size() == 0) {
					tabNewBadge.setBadgeCount(0);
					headerTabNewBadge.setBadgeCount(0);
				} else {
					// For example, 3 recent members put 3 on both badges.
					tabNewBadge.setBadgeCount(recent.size());
					headerTabNewBadge.setBadgeCount(recent.size());
				}
			} else {
				memberAdapter.setItems(memberList);
				listView.setAdapter(memberAdapter);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; initTabs reads rootView later.
		this.rootView = inflater.inflate(R.layout.main_member_fragment_layout,
				null);
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onActivityCreated.
		context.unregisterReceiver(actionReceiver);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs on every show and hide.
		if (this.mainCallback != null) {
			this.mainCallback.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_member_setting:
			startActivity(new Intent(this.context, MemberSettingActivity.class));
			break;
		case R.id.ll_member_points:
			Intent pointIntent = new Intent(this.context,
					CreditsManageActivity.class);
			pointIntent.putExtra("page", 1);
			startActivity(pointIntent);
			break;
		case R.id.ll_member_sign:
			startActivity(new Intent(this.context, MemberSignActivity.class));
			break;
		// memberMap <= 0 blocks the map. mapType "2" picks the GMap activity.
		case R.id.ll_member_distribution: {
			if (StorePrefs.getInstance().getStoreLevels().memberMap <= 0) {
				int version = StorePrefs.getInstance().getStoreLevels().storeGrade;
				Toast.makeText(this.context, "您当前版本权限不够", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (StorePrefs.getInstance().getMapType().equalsIgnoreCase("2")) {
					startActivity(new Intent(this.context,
							MemberGMapActivity.class));
				} else {
					Intent mapIntent = new Intent(this.context,
							MemberMapActivity.class);
					startActivity(mapIntent);
				}
			}
			break;
		}
		// Each tab has two ids, one for the pinned copy and one for the header copy. showNewOnly
		// is set before showNewMembers because that method and LoadMembersTask read it; the other
		// tabs clear it afterward.
		case R.id.tv_all_member:
		case R.id.tv_all_member1:
			this.showAllMembers();
			this.showNewOnly = false;
			break;
		case R.id.tv_new_member:
		case R.id.tv_new_member1:
			this.showNewOnly = true;
			showNewMembers();
			break;
		case R.id.tv_normal_member:
		case R.id.tv_normal_member1:
			this.showNormalMembers();
			this.showNewOnly = false;
			break;
		case R.id.tv_vip_member:
		case R.id.tv_vip_member1:
			this.showVipMembers();
			this.showNewOnly = false;
			break;
		}
	}

}
