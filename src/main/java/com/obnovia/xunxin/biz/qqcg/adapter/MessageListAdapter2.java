/*
 * Renders the conversation list: each ChatMessage row shows a photo, a display name, the last
 * message text, a formatted time, an unread-notice badge and an optional VIP badge. Two
 * SharedPreferences files scoped by the current user id supply per-conversation state, keyed by
 * the message jid after MediaUtils.stripAfterAt. One holds unread notice counts; the other marks
 * pinned conversations, which get a highlighted background. The list is held by reference, so
 * getItems, removeItem and setItems all act on the caller's list, and none of them notifies the
 * view.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.emoji.EmojiParser;
import com.obnovia.srv.im.settings.AppSettings;

import app.model2.ChatMessage;
import app.util.DateUtil;
import app.util.MediaUtils;

import java.util.List;

public class MessageListAdapter2 extends BaseAdapter {

	private Context context = null;
	private List<ChatMessage> items;
	private DisplayImageOptions imageOptions;
	private SharedPreferences memberTopPrefs;

	private int[] vipIcons = {R.drawable.mvip1, R.drawable.mvip2, R.drawable.mvip3, R.drawable.mvip4, R.drawable.mvip5, 
			R.drawable.mvip6, R.drawable.mvip7, R.drawable.mvip8, R.drawable.mvip9, R.drawable.mvip10};
	
	public MessageListAdapter2(Context context) {
		this.context = context;

		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.chat_member)
				.showImageForEmptyUri(R.drawable.chat_member)
				.showImageOnFail(R.drawable.chat_member).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		// The pin-state file is opened once here, keyed by the user id current at construction, so
		// a later change of user is not picked up by this adapter.
		this.memberTopPrefs = this.context.getSharedPreferences("MemberTopBiz" + AppSettings.getInstance().getUserId(), Context.MODE_PRIVATE);
	}

	public List<ChatMessage> getItems() {
		return this.items;
	}

	public void removeItem(ChatMessage chatItem) {
		this.items.remove(chatItem);
	}

	public void setItems(List<ChatMessage> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setItems is called.
		if (this.items == null) {
			return 0;
		}
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions and a null list give null instead of throwing.
		if (this.items != null && this.items.size() > position) {
			return this.items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InlinedApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MessageViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.message_list_item, parent, false);
			holder = new MessageViewHolder();
			holder.listItem = (RelativeLayout) convertView.findViewById(R.id.listitem);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.vipLevel = (ImageView) convertView.findViewById(R.id.vip_level);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.msg = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.noticeReminder = (TextView) convertView.findViewById(R.id.notice_reminder_text);

			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		// Hidden first because recycled rows may still show the badge from an earlier message. The
		// level check below turns it back on only when it applies.
		holder.vipLevel.setVisibility(View.GONE);
		
		ChatMessage msg = this.items.get(position);
		String msgJid = MediaUtils.stripAfterAt(msg.getJid());
		// 设置通知数
		SharedPreferences prefs = this.context.getSharedPreferences("NoticeBiz" + AppSettings.getInstance().getUserId(),
				Context.MODE_MULTI_PROCESS);
		
		// The notice file is fetched on every bind with MODE_MULTI_PROCESS, so counts written by
		// another process are read fresh. A missing key reads as 0 and hides the badge.
		int noticeCount = prefs.getInt(msgJid, 0);// 未读通知
		int memberTopCount = this.memberTopPrefs.getInt(msgJid, 0);
		if (0 < noticeCount) {
			holder.noticeReminder.setVisibility(View.VISIBLE);
			holder.noticeReminder.setText(String.valueOf(noticeCount));
		} else {
			holder.noticeReminder.setVisibility(View.GONE);
		}

		// 分组置顶效果
		if (0 < memberTopCount) {
			// Any positive count in the pin file marks the conversation as pinned; 0 or a missing
			// key gives the normal background.
			holder.listItem.setBackgroundResource(R.color.msg_top_bg);
		} else {
			holder.listItem.setBackgroundResource(R.drawable.background);
		}

		holder.title.setText(msg.getDisplayName());

		String str = msg.getMessage();
		try {

			// Only type 0 messages go through EmojiParser, and its CharSequence result is set.
			// Other types are shown as raw text. If parsing throws, the trace is printed and the
			// text view keeps whatever it showed before.
			if (msg.getType() == 0) {
				// 表情解析
				CharSequence charSequence = EmojiParser.parse(this.context,
						str, false);
				holder.msg.setText(charSequence);
			} else {
				holder.msg.setText(str);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.time.setText(DateUtil.formatChatTime(this.context, msg.getDate()));

		// vipLevel picks the badge: 1 to 10 pick mvip1 to mvip10, so 3 shows
		// mvip3 at index 2. Zero, negative values and values above 10 leave the badge hidden.
		if (msg.vipLevel > -1) {
			if (0 < msg.vipLevel && msg.vipLevel <= this.vipIcons.length) {
				holder.vipLevel.setVisibility(View.VISIBLE);
				holder.vipLevel.setImageResource(this.vipIcons[msg.vipLevel - 1]);
			}
		}

		ImageLoader
			.getInstance()
			.displayImage(msg.getPhoto(), holder.icon, this.imageOptions);
		
		return convertView;
	}

	static class MessageViewHolder {
		RelativeLayout listItem;
		ImageView icon;
		ImageView vipLevel;
		TextView title;
		TextView msg;
		TextView time;
		TextView noticeReminder;
	}

}
