/*
 * Shows one list in two sections: contact entries from members first, then chat messages. A
 * position below memberCount indexes members, and a higher position is offset by memberCount into
 * messages. The setters cache each list's size at call time, and getCount adds those cached sizes,
 * so both setters must run before the list is shown. A list that changes later is counted only
 * after its setter runs again. Both row kinds load pictures through the shared ImageLoader with
 * the same options.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.ChatMessage;
import app.model2.MemberInfo;
import app.util.DateUtil;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

	private List<MemberInfo> members = null;
	private List<ChatMessage> messages = null;
	private Context context = null;
	/**
	 * Sizes cached by the setters. The row count and the section split read these values, not the
	 * lists.
	 */
	private int memberCount = 0;
	private int messageCount = 0;
	
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.chat_member) // 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.chat_member) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.chat_member) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
			.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.build();

	public MessageListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the list by reference and reads its size at once, so the argument must be non-null.
	 */
	public void setMembers(List<MemberInfo> members) {
		this.members = members;
		memberCount = members.size();
	}
	
	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
		messageCount = messages.size();
	}
	
	@Override
	public int getCount() {
		// With 2 members and 3 messages there are 5 rows: positions 0 and 1 are members, and
		// positions 2 to 4 are messages.
		return memberCount + messageCount;
	}

	@Override
	public Object getItem(int position) {
		if(position < memberCount) {
			return members.get(position);
		}
		// With 2 members, position 3 maps to message index 1.
		return messages.get(position - memberCount);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row from the layout of the section the position falls in. The
		// offered convertView is replaced, not reused, and the holders are local to this call.
		if(position < memberCount) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_listitem, parent, false);
			SearchViewHolder holder = new SearchViewHolder();
			holder.tagView = (TextView) convertView.findViewById(R.id.search_tag);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.search_iv);
			holder.nameView = (TextView) convertView.findViewById(R.id.search_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.search_content);
			holder.timeView = (TextView) convertView.findViewById(R.id.search_time);
			
			TextView break1 = (TextView) convertView.findViewById(R.id.break1);
			TextView break2 = (TextView) convertView.findViewById(R.id.break2);
			
			MemberInfo info = members.get(position);
			// Only the first member row shows the 联系人 header. The other rows use GONE so the
			// header takes no space.
			if(position == 0) {
				holder.tagView.setVisibility(View.VISIBLE);
				holder.tagView.setText("联系人");
			} else {
				holder.tagView.setVisibility(View.GONE);
			}
			holder.nameView.setText(info.memberNickname);
			// Member rows hide the content and time fields that the search layout carries.
			holder.contentView.setVisibility(View.GONE);
			holder.timeView.setVisibility(View.GONE);

			// 加载用户头像
			ImageLoader.getInstance().displayImage(info.memberAvatar, holder.avatarView, displayOptions);
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
			MessageViewHolder holder = new MessageViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.messageView = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.chatItemLayout = (RelativeLayout) convertView.findViewById(R.id.chatitem);
			
			// The chatitem block shows only on the first message row, at position memberCount.
			// With 0 members that is position 0, and every later message row hides the block with
			// GONE.
			if(position == memberCount) {
				holder.chatItemLayout.setVisibility(View.VISIBLE);
			} else {
				holder.chatItemLayout.setVisibility(View.GONE);
			}
			
			// 消息排在联系人之后
			ChatMessage message = messages.get(position - memberCount);
			holder.titleView.setText(message.getDisplayName());
			holder.messageView.setText(message.getMessage());
			// The message date is formatted by DateUtil.formatChatTime, which is given the
			// context.
			holder.timeView.setText(DateUtil.formatChatTime(context, message.getDate()));

			// 加载用户头像
			ImageLoader.getInstance().displayImage(message.getPhoto(), holder.iconView, displayOptions);
		}
		
		return convertView;
	}

	/**
	 * Views of one message row, filled during a single getView call.
	 */
	static class MessageViewHolder {

		TextView titleView;
		TextView messageView;
		TextView timeView;
		ImageView iconView;
		RelativeLayout chatItemLayout;
	}

	static class SearchViewHolder {
		TextView tagView; // 分割头布局
		ImageView avatarView; // 头像
		TextView nameView; // 名字
		TextView contentView; // 消息
		TextView timeView; // 时间
	}
}
