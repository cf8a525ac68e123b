/*
 * Binds Notice items to notice_layout_listitem rows through a ViewHolder kept in each row's tag.
 * Each bind sets the time, the title ("公告" when empty), the content, and the first image URL or a
 * stock image. It then shows the checkbox only in selection mode and checks it when the screen's
 * selectedIds holds the notice id as a string. updateItems only swaps the list and does not
 * redraw, so callers follow it with notifyDataSetChanged. When the context is not a
 * StoreNoticeListActivity, every box shows unchecked.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.StoreNoticeListActivity;

import app.model2.Notice;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's notice list (StoreNoticeListActivity). In selection mode (isChecked) each row shows
 * a checkbox whose state mirrors the screen's selectedIds; the row tap toggles it, and every
 * change of a box sends message {@code countWhat} so the screen refreshes its "N项" count.
 */
public class NoticeAdapter2 extends BaseAdapter {

	/**
	 * Public and replaced by updateItems; never null after the constructor or updateItems.
	 */
	public List<Notice> items;
	/** Selection mode: checkboxes shown. */
	public boolean isChecked = false;
	private final Context context;
	private final Handler handler;
	private final int countWhat;

	public NoticeAdapter2(Context context, List<Notice> items, Handler handler, int countWhat) {
		this.context = context;
		this.items = items == null ? new ArrayList<Notice>() : items;
		this.handler = handler;
		this.countWhat = countWhat;
	}

	public void updateItems(List<Notice> items) {
		this.items = items == null ? new ArrayList<Notice>() : items;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.notice_layout_listitem, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.notice_iv);
			holder.contentView = (TextView) convertView.findViewById(R.id.content_tv);
			holder.titleView = (TextView) convertView.findViewById(R.id.title_tv);
			holder.timeView = (TextView) convertView.findViewById(R.id.time_tv);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_cb_notice);
			// The row tap toggles the box, so the box itself takes no touches.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Notice notice = items.get(position);
		holder.timeView.setText("发布时间:  " + DateUtil.formatSecondsTime(notice.createTime, "yyyy-MM-dd HH:mm"));
		holder.titleView.setText(TextUtils.isEmpty(notice.title) ? "公告" : notice.title);
		holder.contentView.setText(notice.content);
		// The stock image is used when there are no URLs, the list is empty, or the first URL is
		// ""; otherwise only the first URL is loaded.
		if (notice.getUrls() == null || notice.getUrls().size() <= 0 || "".equals(notice.getUrls().get(0))) {
			holder.imageView.setImageResource(R.drawable.commom_goods);
		} else {
			ImageLoader.getInstance().displayImage(notice.getUrls().get(0), holder.imageView,
					XunXinBizApplication.getInstance().goodsImageOptions);
		}
		// Set on every bind, so reused rows follow the current mode.
		holder.checkBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// The old listener is removed first, so setChecked for this row's state neither sends a
		// count message nor fires a listener left from the row's previous use.
		holder.checkBox.setOnCheckedChangeListener(null);
		boolean selected = context instanceof StoreNoticeListActivity
				&& ((StoreNoticeListActivity) context).selectedIds.contains(String.valueOf(notice.noticeId));
		holder.checkBox.setChecked(selected);
		// From here on, only real changes, such as the row tap toggling the box, send countWhat.
		// The listener itself does not change selectedIds.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (handler != null) handler.sendEmptyMessage(countWhat);
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's views in its tag, so getView skips findViewById on reuse.
	 */
	static class ViewHolder {
		TextView timeView;
		TextView titleView;
		TextView contentView;
		ImageView imageView;
		CheckBox checkBox;
	}
}
