/*
 * Shows a list of store areas, each with a title strip, image, name and six on/off switches,
 * alternating between two row layouts by position parity. Each switch click flips one entry of the
 * Area's flags array, repaints that switch, updates the shared selectedIds string and sends
 * message 2 to the Handler given through setHandler so the host can react. setItems,
 * setSelectedIds and setHandler must all be called before rows are shown and clicked. selectedIds
 * holds the switched-on set as tokens of row position followed by switch index, which
 * getSelectedIds hands back.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import app.model2.Area;

import java.util.List;

public class StoreAreaAdapter extends BaseAdapter {
	private List<Area> items = null;
	private int[] areaBackgrounds = { R.drawable.store_zhuanqu1,
			R.drawable.store_zhuanqu2, R.drawable.store_zhuanqu3,
			R.drawable.store_zhuanqu4, R.drawable.store_zhuanqu5,
			R.drawable.store_zhuanqu6, R.drawable.store_zhuanqu7,
			R.drawable.store_zhuanqu8, R.drawable.store_zhuanqu9 };
	private int[] areaColors = { R.color.storearea_color1,
			R.color.storearea_color2, R.color.storearea_color3,
			R.color.storearea_color4, R.color.storearea_color5,
			R.color.storearea_color6, R.color.storearea_color7,
			R.color.storearea_color8, R.color.storearea_color9 };

	private Context context;
	private Handler handler;
	/**
	 * Pipe-separated tokens, each the row position followed by a one-digit switch index from 0 to
	 * 5, e.g. "|00|32|" means row 0 switch 0 and row 3 switch 2 are on; the switch digit is always
	 * last, so row 12 switch 3 reads as 123. Removal looks for a pipe on both sides of a token, so
	 * the string is expected to start with "|".
	 */
	private String selectedIds;

	public String getSelectedIds() {
		return selectedIds;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSelectedIds(String selectedIds) {
		this.selectedIds = selectedIds;
	}

	public void setItems(List<Area> items) {
		this.items = items;
	}

	public StoreAreaAdapter(Context context) {
		this.context = context;

	}

	/**
	 * Only delegates to the base class; the override changes no behaviour.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero rows until setItems supplies a non-null list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// E.g. a view built for row 4 (layoutType 0) is not reused for row 5 (needs 1) and a new
		// one is inflated instead.
		AreaHolder holder;
		// 复用的视图布局类型（奇偶行）不一致时重新创建
		if (convertView == null
				|| ((AreaHolder) convertView.getTag()).layoutType != (position % 2)) {
			// according to position to create different type view
			convertView = createItemView(position);
		}
		holder = (AreaHolder) convertView.getTag();
		// area and position are captured as finals by the click handlers below; each getView call
		// replaces the handlers, so they always match the row just bound.
		final Area area = this.items.get(position);
		View topDiverView = holder.topDivider;
		// Top divider only on the first row.
		if (position == 0) {
			topDiverView.setVisibility(View.VISIBLE);
		} else {
			topDiverView.setVisibility(View.GONE);
		}

		// Both this table and areaColors are indexed by position modulo their length, so rows
		// after the ninth repeat the themes.
		holder.areaTitle.setBackgroundResource(areaBackgrounds[position % areaBackgrounds.length]);
		// A figure starting with "h" is loaded as a remote URL as given; any other non-empty value
		// is treated as a local path and wrapped into a file URI; an empty one shows the default
		// goods drawable.
		if (!TextUtils.isEmpty(area.areaFigure)) {
			// 图标
			if (area.areaFigure.startsWith("h")) {
				ImageLoader.getInstance().displayImage(area.areaFigure,
						holder.areaImage,
						XunXinBizApplication.getInstance().goodsImageOptions);
			} else {
				String local = ImageDownloader.Scheme.FILE.wrap(area.areaFigure);
				ImageLoader.getInstance().displayImage(local, holder.areaImage,
						XunXinBizApplication.getInstance().goodsImageOptions);
			}
		} else {
			holder.areaImage.setImageResource(R.drawable.commom_goods);
		}
		holder.areaName.setText(area.areaName);
		// The table holds color resource ids, so each is resolved through the context's resources
		// before use.
		holder.areaName.setTextColor(context.getResources().getColor(
				areaColors[position % areaColors.length]));

		// Each switch is painted from its flag: 开启 on the on colour when set, 关闭 on the off colour
		// when clear, white text either way.
		if (area.flags[0]) {
			holder.label1.setText("开启");
			holder.label1.setTextColor(Color.WHITE);
			holder.switchLayout1.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label1.setText("关闭");
			holder.label1.setTextColor(Color.WHITE);
			holder.switchLayout1.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		// The holder rides on the switch so the handler repaints through that holder's own label
		// and layout.
		holder.switchLayout1.setTag(holder);
		holder.switchLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				// The flag decides the direction, so selectedIds must agree with flags. Turning
				// off cuts the token from between its pipes, e.g. row 3 switch 0 turns "|30|41|"
				// into "|41|"; turning on appends token and pipe, turning "|41|" into "|41|30|".
				// Both need selectedIds to be non-null.
				if (area.flags[0]) {
					tag.label1.setText("关闭");
					tag.label1.setTextColor(Color.WHITE);
					tag.switchLayout1
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "0|",
							"|");
					area.flags[0] = false;
				} else {
					tag.label1.setText("开启");
					tag.label1.setTextColor(Color.WHITE);
					tag.switchLayout1.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "0|";
					area.flags[0] = true;
				}
				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		// Switch 1 (flags[1], label2, switchLayout2) repeats the same pattern with token suffix 1.
		if (area.flags[1]) {
			holder.label2.setText("开启");
			holder.label2.setTextColor(Color.WHITE);
			holder.switchLayout2.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label2.setText("关闭");
			holder.label2.setTextColor(Color.WHITE);
			holder.switchLayout2.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		holder.switchLayout2.setTag(holder);
		holder.switchLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				if (area.flags[1]) {
					tag.label2.setText("关闭");
					tag.label2.setTextColor(Color.WHITE);
					tag.switchLayout2
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "1|",
							"|");
					area.flags[1] = false;
				} else {
					tag.label2.setText("开启");
					tag.label2.setTextColor(Color.WHITE);
					tag.switchLayout2.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "1|";
					area.flags[1] = true;
				}
				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		// Switch 2 (flags[2], label3, switchLayout3) repeats the pattern with token suffix 2.
		if (area.flags[2]) {
			holder.label3.setText("开启");
			holder.label3.setTextColor(Color.WHITE);
			holder.switchLayout3.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label3.setText("关闭");
			holder.label3.setTextColor(Color.WHITE);
			holder.switchLayout3.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		holder.switchLayout3.setTag(holder);
		holder.switchLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				if (area.flags[2]) {
					tag.label3.setText("关闭");
					tag.label3.setTextColor(Color.WHITE);
					tag.switchLayout3
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "2|",
							"|");
					area.flags[2] = false;
				} else {
					tag.label3.setText("开启");
					tag.label3.setTextColor(Color.WHITE);
					tag.switchLayout3.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "2|";
					area.flags[2] = true;
				}

				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		// Switch 3 (flags[3], label4, switchLayout4) repeats the pattern with token suffix 3.
		if (area.flags[3]) {
			holder.label4.setText("开启");
			holder.label4.setTextColor(Color.WHITE);
			holder.switchLayout4.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label4.setText("关闭");
			holder.label4.setTextColor(Color.WHITE);
			holder.switchLayout4.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		holder.switchLayout4.setTag(holder);
		holder.switchLayout4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				if (area.flags[3]) {
					tag.label4.setText("关闭");
					tag.label4.setTextColor(Color.WHITE);
					tag.switchLayout4
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "3|",
							"|");
					area.flags[3] = false;
				} else {
					tag.label4.setText("开启");
					tag.label4.setTextColor(Color.WHITE);
					tag.switchLayout4.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "3|";
					area.flags[3] = true;
				}
				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		// Switch 4 (flags[4], label5, switchLayout5) repeats the pattern with token suffix 4.
		if (area.flags[4]) {
			holder.label5.setText("开启");
			holder.label5.setTextColor(Color.WHITE);
			holder.switchLayout5.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label5.setText("关闭");
			holder.label5.setTextColor(Color.WHITE);
			holder.switchLayout5.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		holder.switchLayout5.setTag(holder);
		holder.switchLayout5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				if (area.flags[4]) {
					tag.label5.setText("关闭");
					tag.label5.setTextColor(Color.WHITE);
					tag.switchLayout5
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "4|",
							"|");
					area.flags[4] = false;
				} else {
					tag.label5.setText("开启");
					tag.label5.setTextColor(Color.WHITE);
					tag.switchLayout5.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "4|";
					area.flags[4] = true;
				}
				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		// Switch 5 (flags[5], label6, switchLayout6) repeats the pattern with token suffix 5; the
		// Area's flags array needs at least six entries.
		if (area.flags[5]) {
			holder.label6.setText("开启");
			holder.label6.setTextColor(Color.WHITE);
			holder.switchLayout6.setBackgroundColor(Color.rgb(127, 186, 2));
		} else {
			holder.label6.setText("关闭");
			holder.label6.setTextColor(Color.WHITE);
			holder.switchLayout6.setBackgroundColor(Color.rgb(225, 225, 225));
		}
		holder.switchLayout6.setTag(holder);
		holder.switchLayout6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AreaHolder tag = (AreaHolder) v.getTag();
				if (area.flags[5]) {
					tag.label6.setText("关闭");
					tag.label6.setTextColor(Color.WHITE);
					tag.switchLayout6
							.setBackgroundColor(Color.rgb(225, 225, 225));
					selectedIds = selectedIds.replace("|" + position + "5|",
							"|");
					area.flags[5] = false;
				} else {
					tag.label6.setText("开启");
					tag.label6.setTextColor(Color.WHITE);
					tag.switchLayout6.setBackgroundColor(Color.rgb(127, 186, 2));
					selectedIds = selectedIds + position + "5|";
					area.flags[5] = true;
				}
				// 发送msg消息
				handler.sendEmptyMessage(2);
			}
		});

		return convertView;
	}

	/**
	 * Even positions inflate ad_zhuanqu_manage_item1 and odd ones ad_zhuanqu_manage_item2,
	 * recording 0 or 1 in layoutType for the reuse check in getView. Every child view is cached in
	 * a new holder set as the view's tag. Both layouts must provide all the ids looked up here.
	 */
	private View createItemView(int position) {
		View view;
		AreaHolder holder = new AreaHolder();
		if ((position % 2) == 0) {
			view = LayoutInflater.from(context).inflate(
					R.layout.ad_zhuanqu_manage_item1, null);
			holder.layoutType = 0;
		} else {
			view = LayoutInflater.from(context).inflate(
					R.layout.ad_zhuanqu_manage_item2, null);
			holder.layoutType = 1;
		}
		holder.topDivider = view.findViewById(R.id.top_view);
		holder.areaTitle = (RelativeLayout) view.findViewById(R.id.area_title);
		holder.areaName = (TextView) view.findViewById(R.id.area_name);
		holder.areaImage = (ImageView) view.findViewById(R.id.img);
		holder.label1 = (TextView) view.findViewById(R.id.label_1);
		holder.label2 = (TextView) view.findViewById(R.id.label_2);
		holder.label3 = (TextView) view.findViewById(R.id.label_3);
		holder.label4 = (TextView) view.findViewById(R.id.label_4);
		holder.label5 = (TextView) view.findViewById(R.id.label_5);
		holder.label6 = (TextView) view.findViewById(R.id.label_6);
		holder.switchLayout1 = (RelativeLayout) view.findViewById(R.id.label_r1);
		holder.switchLayout2 = (RelativeLayout) view.findViewById(R.id.label_r2);
		holder.switchLayout3 = (RelativeLayout) view.findViewById(R.id.label_r3);
		holder.switchLayout4 = (RelativeLayout) view.findViewById(R.id.label_r4);
		holder.switchLayout5 = (RelativeLayout) view.findViewById(R.id.label_r5);
		holder.switchLayout6 = (RelativeLayout) view.findViewById(R.id.label_r6);
		view.setTag(holder);
		return view;
	}

	/**
	 * Per-view cache of child views; label1 to label6 and switchLayout1 to switchLayout6 pair up
	 * with flags[0] to flags[5] in order.
	 */
	static class AreaHolder {
		public RelativeLayout switchLayout2;
		public RelativeLayout switchLayout3;
		public RelativeLayout switchLayout4;
		public RelativeLayout switchLayout5;
		public RelativeLayout switchLayout6;
		public RelativeLayout switchLayout1;
		/**
		 * 0 for the even-row layout, 1 for the odd-row one, compared against position % 2 before a
		 * view is reused.
		 */
		private int layoutType;
		private ImageView areaImage;
		private TextView areaName;
		private TextView label1;
		private TextView label2;
		private TextView label3;
		private TextView label4;
		private TextView label5;
		private TextView label6;
		private View topDivider;// item顶部分割横线
		private RelativeLayout areaTitle;
	}

}
