/*
 * Lists sellers with a rounded avatar loaded through Universal Image Loader, a title, a role and a
 * description. setSellers must be given a non-null list before the list is shown, because getCount
 * reads its size directly. The title uses the member nickname and falls back to the seller name
 * when the nickname is null or empty.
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

import app.model2.Seller;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;

import java.util.List;

public class MallSellerAdapter extends BaseAdapter {
	private Context context;
	private List<Seller> sellers;
	/**
	 * One set of options for every row: chat_member is shown while loading, for an empty URI and
	 * on failure. Images are cached in memory and on disk, EXIF orientation is respected, and
	 * corners are rounded with a 10-pixel radius.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.chat_member) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.chat_member) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.chat_member) // 设置图片加载/解码过程中错误时候显示的图片
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10)).build();

	public MallSellerAdapter(Context context) {
		this.context = context;
	}

	public void setSellers(List<Seller> list) {
		this.sellers = list;
	}

	@Override
	public int getCount() {
		return sellers.size();
	}

	@Override
	public Object getItem(int position) {
		return sellers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SellerViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mallseller_item, null);
			holder = new SellerViewHolder();
			holder.iconImage = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			holder.roleText = (TextView) convertView.findViewById(R.id.tv_role);
			holder.messageText = (TextView) convertView.findViewById(R.id.tv_msg);
			convertView.setTag(holder);
		} else {
			holder = (SellerViewHolder) convertView.getTag();
		}
		Seller seller = sellers.get(position);
		// An empty nickname with seller name "Shop" shows "Shop" as the title.
		if (TextUtils.isEmpty(seller.memberNickname)) {
			holder.titleText.setText(seller.sellerName);
		} else {
			holder.titleText.setText(seller.memberNickname);
		}
		holder.roleText.setText(seller.sellerRole);
		holder.messageText.setText(seller.description);
		ImageLoader.getInstance().displayImage(seller.memberAvatar, holder.iconImage, displayOptions);
		return convertView;
	}

	public class SellerViewHolder {
		public ImageView iconImage;
		public TextView titleText;
		public TextView messageText;
		public TextView roleText; // 角色名：
	}

}
