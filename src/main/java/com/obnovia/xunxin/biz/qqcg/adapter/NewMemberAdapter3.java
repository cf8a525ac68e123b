/*
 * Lists member entries with a rounded avatar, a name line and a second line whose content depends
 * on memberLevel. memberFlag 1 or 2 shows a section header above the row. Level 1 rows show the
 * member's remark and a clickable icon. Tapping that icon loads the stored member from MemberDao,
 * sets confirmed to 0 and sends it through a ForumHelper built with the adapter's handler. Other
 * rows show a network-type icon, chosen from MemberDao's location record, and the formatted
 * registration time. Rows are recycled, so every bind resets the texts, icon visibility and click
 * state before filling them in.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.xxbiz.service.ForumHelper;
import com.obnovia.xunxin.biz.qqcg.R;

import app.db.dao.MemberDao;
import app.model2.Member;
import app.model2.MemberInfo;
import app.model2.MemberLocation;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class NewMemberAdapter3 extends BaseAdapter {
	private Context context;
	private List<MemberInfo> items = new ArrayList<MemberInfo>();

	private Handler handler;
	/**
	 * Holds the member id of the icon tapped most recently. It stays 0 until the first tap.
	 */
	public int selectedId = 0;

	/**
	 * Shared by every row. The member head icon is shown while loading, for an empty URI and on
	 * failure. Images are cached in memory and on disk, EXIF orientation is applied, and corners
	 * are rounded with radius 10.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.member_headicon)
			.showImageForEmptyUri(R.drawable.member_headicon)
			.showImageOnFail(R.drawable.member_headicon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();

	public NewMemberAdapter3(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Does not notify the view, so the caller must call notifyDataSetChanged after swapping the
	 * list.
	 */
	public void setItems(List<MemberInfo> list)
	{
		this.items = list;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MemberInfo member = items.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			// Passing the parent with attach set to false gives the row its layout params without
			// adding it; the ListView attaches rows itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.newmember_listitem, parent,false);
			holder =  new ViewHolder();
			holder.avatarView = (ImageView) convertView.findViewById(R.id.new_iv);
			holder.nameText = (TextView) convertView.findViewById(R.id.new_name);
			holder.nickText = (TextView) convertView.findViewById(R.id.new_nick);
			holder.netIcon = (ImageView) convertView.findViewById(R.id.web);
			holder.weekTitleLayout = (RelativeLayout) convertView.findViewById(R.id.week_title_rl);
			holder.weekTitleText = (TextView) convertView.findViewById(R.id.week_title_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// Texts are cleared and the icon hidden first because a recycled row may still show a
		// previous member's content.
		holder.nameText.setText("");
		holder.nickText.setText("");

		holder.netIcon.setVisibility(View.GONE);
		// memberFlag 1 and 2 show the two week header labels. Any other value hides the header.
		if(member.memberFlag==1){
			holder.weekTitleLayout.setVisibility(View.VISIBLE);
			holder.weekTitleText.setText("一周内");
		}else if(member.memberFlag==2){
			holder.weekTitleLayout.setVisibility(View.VISIBLE);
			holder.weekTitleText.setText("一周前");
		}else {
			holder.weekTitleLayout.setVisibility(View.GONE);
		}


		if(member.memberLevel == 1){
			holder.netIcon.setVisibility(View.VISIBLE);
			holder.netIcon.setImageResource(R.drawable.jieshou);

			String nameText = member.memberName;

			String memberNameStr = nameText;
			// The nickname is appended in parentheses only when it is non-empty. For example, name
			// "A" and nickname "B" give "A(B)".
			if(!TextUtils.isEmpty(member.memberNickname)){
				memberNameStr = memberNameStr +"("+member.memberNickname +")";
			}

			holder.nameText.setText(memberNameStr);

			holder.nickText.setTextColor(context.getResources().getColor(R.color.contact_smallletter));
			// A remark that is empty, null or the literal text "null" in any letter case is
			// replaced by the default request message.
			if(TextUtils.isEmpty(member.memberRemark)||member.memberRemark.equalsIgnoreCase("null")){
				holder.nickText.setText("对方请求成为您的会员");
			}else{
				holder.nickText.setText(member.memberRemark);
			}

			// The member id is kept in the icon's tag and read back in the handler. This way the
			// handler acts on whichever member the recycled icon is bound to when tapped.
			holder.netIcon.setTag(member.memberId);
			holder.netIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectedId = (Integer)v.getTag();
					ForumHelper forumHelper = new ForumHelper(context,handler,3);
					// The stored member is fetched by id at tap time, its confirmed field is set
					// to 0, and the update is passed to ForumHelper.
					Member mem = MemberDao.getInstance().getStoreMember(selectedId);
					mem.confirmed = 0;
					forumHelper.updateStoreMember(mem, 0);
				}
			});

		}else{
			holder.nickText.setTextColor(context.getResources().getColor(R.color.blackcolor));
			// The listener, clickable state and tag are cleared so that an icon recycled from a
			// level 1 row does nothing in this row.
			holder.netIcon.setOnClickListener(null);
			holder.netIcon.setClickable(false);
			holder.netIcon.setTag(null);
			MemberLocation memberLocation = MemberDao.getInstance().getChangeMember(member.memberId);
			// netType values 1 to 4 pick the wifi, 2G, 3G or 4G icon. A missing record or any
			// other value leaves the icon hidden from the reset above.
			if(memberLocation!=null){
				if(memberLocation.netType == 1){
					holder.netIcon.setVisibility(View.VISIBLE);
					holder.netIcon.setImageResource(R.drawable.net_wifi);
				}else if(memberLocation.netType == 2){
					holder.netIcon.setVisibility(View.VISIBLE);
					holder.netIcon.setImageResource(R.drawable.net_2g);
				}else if(memberLocation.netType == 3){
					holder.netIcon.setVisibility(View.VISIBLE);
					holder.netIcon.setImageResource(R.drawable.net_3g);
				}else if(memberLocation.netType == 4){
					holder.netIcon.setVisibility(View.VISIBLE);
					holder.netIcon.setImageResource(R.drawable.net_4g);
				}
			}

			String nameText = member.memberName;

			String memberNameStr = nameText;
			if(!TextUtils.isEmpty(member.memberNickname)){
				memberNameStr = memberNameStr +"("+member.memberNickname +")";
			}

			holder.nameText.setText(memberNameStr);
			// registerDate is multiplied by 1000 to turn seconds into milliseconds. The long literal
			// keeps large values such as 1700000000 from overflowing int, giving 1700000000000.
			holder.nickText.setText(DateUtil.formatChatTime(context, member.registerDate * 1000L));
		}

		// 加载头像
		ImageLoader.getInstance().displayImage(member.memberAvatar, holder.avatarView, options);

		return convertView;
	}

	public final class ViewHolder{
		public ImageView avatarView;
		public TextView nameText;
		public TextView nickText;
		public ImageView netIcon;
		public RelativeLayout weekTitleLayout;
		public TextView weekTitleText;
	}
}
