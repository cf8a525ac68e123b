/*
 * Lists sellers below a first row for adding a seller, and lets a user with role 1 switch each
 * seller's service on or off. setMembers puts a blank Seller at index 0 for that row and counts
 * sellers whose service is on; getView draws position 0 as the add row and every other position as
 * a seller. A tap on the service icon sends an update through LazyLoader and sets isOperating,
 * which is static and so shared by all instances; later taps do nothing until clearOperating or
 * setMembers clears it.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.Seller;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.xxbiz.service.LazyLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import java.util.ArrayList;
import java.util.List;

public class SellerListAdapter extends BaseAdapter {

	private Context context;
	private List<Seller> members = new ArrayList<Seller>();
	private DisplayImageOptions imageOptions;
	private Handler handler;
	private static boolean isOperating;
	private int role;
	/**
	 * Number of entries with isServer 1, checked against getSellerTotal before a service is
	 * switched on.
	 */
	private int memberCount = 0;

	public SellerListAdapter(Context context, Handler handler, int role) {
		this.context = context;
		this.handler = handler;
		this.role = role;
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.member_headicon).showImageForEmptyUri(R.drawable.member_headicon).showImageOnFail(R.drawable.member_headicon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	public void clearOperating() {
		isOperating = false;
	}

	/**
	 * The blank entry is inserted into the caller's list itself, and the count below runs over
	 * every entry, that one included.
	 */
	public void setMembers(List<Seller> members) {
		this.members = members;

		// Placeholder entry for the "add seller" row
		Seller seller = new Seller();
		this.members.add(0, seller);
		memberCount = 0;
		for (int i = 0; i < this.members.size(); i++) {
			if (this.members.get(i).isServer == 1) {
				memberCount++;
			}
		}
		isOperating = false;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int index) {
		return members.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(final int position, View view, ViewGroup parent) {
		// Each call inflates a new row, and position 0 is always the add row rather than a member.
		if (position == 0) {
			view = LayoutInflater.from(context).inflate(R.layout.member_list_item, parent, false);
			ImageView memberIcon = (ImageView) view.findViewById(R.id.contact_iv);
			TextView memberName = (TextView) view.findViewById(R.id.contact_name);

			memberIcon.setImageResource(R.drawable.sellermember);

			memberName.setText(R.string.add_seller);
			TextView tag = (TextView) view.findViewById(R.id.tag);
			// The +1 leaves the blank entry out of the count: with a total of 5 and 3 sellers,
			// size is 4 and 2 more can be added.
			int remain = StorePrefs.getInstance().getSellerTotal() - members.size() + 1;
			if (remain > 0 && role == 1) {
				tag.setVisibility(View.VISIBLE);
				tag.setText("还可添加" + remain + "人");
			} else {
				tag.setVisibility(View.GONE);
			}
		} else {

			view = LayoutInflater.from(context).inflate(R.layout.seller_listitem, parent, false);
			SellerViewHolder sellerViewHolder = new SellerViewHolder();
			sellerViewHolder.avatarView = (ImageView) view.findViewById(R.id.seller_iv);
			ImageView iv_state = (ImageView) view.findViewById(R.id.iv_state);
			sellerViewHolder.adminIcon = (ImageView) view.findViewById(R.id.iv_admin);
			sellerViewHolder.consultIcon = (ImageView) view.findViewById(R.id.iv_consult);
			sellerViewHolder.nameView = (TextView) view.findViewById(R.id.seller_name);
			TextView state = (TextView) view.findViewById(R.id.seller_state);
			sellerViewHolder.roleView = (TextView) view.findViewById(R.id.seller_roler);
			sellerViewHolder.serverIcon = (ImageView) view.findViewById(R.id.seller_server);

			Seller seller = members.get(position);

			if (seller.isAdmin == 1) {
				sellerViewHolder.adminIcon.setVisibility(View.VISIBLE);
			} else {
				sellerViewHolder.adminIcon.setVisibility(View.GONE);
			}

			if (seller.isConsult == 1) {
				sellerViewHolder.consultIcon.setVisibility(View.VISIBLE);
			} else {
				sellerViewHolder.consultIcon.setVisibility(View.GONE);
			}

			ImageLoader.getInstance().displayImage(seller.memberAvatar, sellerViewHolder.avatarView, imageOptions);

			if (!TextUtils.isEmpty(seller.memberNickname)) {
				sellerViewHolder.nameView.setText(seller.memberNickname);
			} else {
				sellerViewHolder.nameView.setText(seller.sellerName);
			}
			sellerViewHolder.roleView.setText(seller.sellerRole);
			if (seller.isServer == 0) {
				sellerViewHolder.serverIcon.setImageResource(R.drawable.xunxin_close);
			} else {
				sellerViewHolder.serverIcon.setImageResource(R.drawable.xunxin_open);
			}

			// The click handler reads the position back from this tag to find its seller.
			sellerViewHolder.serverIcon.setTag(position);
			sellerViewHolder.serverIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Only role 1 can change a service; role 0 gets a message, and any other role
					// gets no response.
					if (role == 1) {
						// While isOperating is set, taps by role 1 are ignored.
						if (!isOperating) {
							int index = (Integer) view.getTag();
							Seller seller = members.get(index);
							LazyLoader mLazyLoader = new LazyLoader(context, handler, 26);
							if (seller.isServer == 0) {
								// Switching on is refused at capacity: with a total of 5 and 5
								// sellers already serving, the upgrade dialog appears and no
								// request is sent.
								if (memberCount >= StorePrefs.getInstance().getSellerTotal()) {
									NameFormatter.showUpgradeDialog(context, "您的员工容量已满，请去升级VIP等级", StorePrefs.getInstance().getStoreLevels().sellerNumGrade);
									return;
								}
								mLazyLoader.updateSellerService(seller.sellerId, 1);
								isOperating = true;
							} else {
								// A seller marked as consult cannot be switched off here.
								if (seller.isConsult == 1) {
									Toast.makeText(context, "该员工现在是咨询服务，请修改咨询服务，再关闭服务！", Toast.LENGTH_LONG).show();
									return;
								}
								mLazyLoader.updateSellerService(seller.sellerId, 0);
								isOperating = true;
							}
						}
					} else if (role == 0) {
						Toast.makeText(context, "您不是管理员，无法修改服务！", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		return view;
	}

	public final class SellerViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView roleView;
		public ImageView serverIcon;
		public ImageView adminIcon;
		public ImageView consultIcon;
	}

}
