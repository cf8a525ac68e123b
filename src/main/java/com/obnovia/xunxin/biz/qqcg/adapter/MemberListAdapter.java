/*
 * Shows member cards as rows with a rounded avatar, a name and a nickname. setItems hands in the
 * card list. On each bind, getView looks up the card's memberId through MemberDao and fills the
 * row from the returned MemberInfo, loading the avatar asynchronously with ImageLoader. Rows are
 * recycled through a view holder kept in the view tag.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;

import app.db.dao.MemberDao;
import app.model2.MemberCard;
import app.model2.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class MemberListAdapter extends BaseAdapter {

	private List<MemberCard> items = new ArrayList<MemberCard>();
	private Context context;
	private DisplayImageOptions imageOptions;

	public MemberListAdapter(Context context) {
		this.context = context;

		// The same head-icon drawable stands in while loading, for an empty URI and on failure.
		// Decoded images are cached in memory and on disk and drawn with corners of radius 10.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.member_headicon)
				.showImageForEmptyUri(R.drawable.member_headicon)
				.showImageOnFail(R.drawable.member_headicon).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	/**
	 * Stores the caller's list by reference without notifying, so call notifyDataSetChanged
	 * afterwards. Pass a non-null list, because getCount calls size on it.
	 */
	public void setItems(List<MemberCard> items) {
		this.items = items;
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
	public View getView(int pos, View convertView, ViewGroup parent) {

		MemberViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.newmember_listitem, parent, false);
			holder = new MemberViewHolder();

			holder.avatar = (ImageView) convertView.findViewById(R.id.new_iv);
			holder.name = (TextView) convertView.findViewById(R.id.new_name);
			holder.nick = (TextView) convertView.findViewById(R.id.new_nick);

			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}

		MemberCard memberCard = this.items.get(pos);

		MemberInfo memberInfo = MemberDao.getInstance().getMember(
				memberCard.memberId);
		holder.name.setText(memberInfo.memberName);
		// An empty or null nickname falls back to the member name, so the nickname line then
		// repeats the name.
		if (!TextUtils.isEmpty(memberInfo.memberNickname)) {
			holder.nick.setText(memberInfo.memberNickname);
		} else {
			holder.nick.setText(memberInfo.memberName);
		}

		ImageLoader
				.getInstance()
				.displayImage(
						memberInfo.memberAvatar,
						holder.avatar,
						this.imageOptions);

		return convertView;
	}

	public final class MemberViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView nick;
	}

}
