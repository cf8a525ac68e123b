/*
 * Binds a mutable list of goods to list rows and lets each row send three changes to the server:
 * toggling hot status, toggling top (pinned) status, and taking goods off the shelf. getView draws
 * a row and attaches click listeners that change the goods in memory first. Each listener stores
 * the goods and its old value in the pending fields, shows overlayView, and starts a GoodsApi
 * request that reports to RefreshHandler. The handler then saves the change through GoodsDao and
 * refreshes or re-sorts the list, or it puts the old value back if the request failed. Each
 * pending field holds only the latest request of its kind.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import app.net.result.HttpResult;
import app.net.GoodsApi;
import app.db.dao.GoodsDao;
import app.db.dao.VersionDao;
import app.model2.Goods2;
import app.broadcast.StorePrefs;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class GoodsListAdapter3 extends BaseAdapter {
	
	/**
	 * Shown before every server request and hidden when the handler gets the reply, so it must be
	 * set through setOverlayView before any row is clicked.
	 */
	View overlayView;

	String TAG = "GoodsListAdapter";
	/**
	 * Every method that reads this list assumes setGoodsList was called first; getCount alone
	 * treats null as an empty list.
	 */
	public List<Goods2> goodsList = null;
	/**
	 * Each pending field holds the goods from the latest request of one kind, so RefreshHandler
	 * knows which object to save or roll back.
	 */
	private Goods2 pendingTopGoods = null;
	private Goods2 pendingHotGoods = null;
	Goods2 pendingDownGoods = null;
	/**
	 * The top value before the latest top toggle; case 3 puts it back if the request fails.
	 */
	private double pendingTopOld = 0;
	/**
	 * The goodsState before the latest shelf-down; case 0 puts it back if the request fails.
	 */
	private int pendingDownOldState = 0;
	

	/**
	 * Built with this adapter so that request replies are handled here on the handler's thread.
	 */
	RefreshHandler handler = new RefreshHandler(this);

	Context context;

	private DecimalFormat priceFormat = new DecimalFormat("0.00");

	public GoodsListAdapter3(Context context) {
		super();
		this.context = context;

	}

	public void setCurrentPosition(int currentPosition) {

	}

	public void setOverlayView(View overlayView) {
		this.overlayView = overlayView;
	}

	/**
	 * Removing or inserting through the adapter refreshes the list right away, unlike setGoodsList
	 * and sortGoods.
	 */
	public void removeGoods(Goods2 goods) {
		goodsList.remove(goods);
		notifyDataSetChanged();
	}

	public void addGoods(Goods2 goods, int index) {
		goodsList.add(index, goods);
		notifyDataSetChanged();
	}

	/**
	 * Sorts the given list in place without calling notifyDataSetChanged, so the caller must
	 * refresh afterwards, as case 3 of the handler does.
	 */
	public void sortGoods(List<Goods2> goodsList) {
		Collections.sort(goodsList, new GoodsSortComparator());
	}

	/**
	 * 商品排序结果
	 * 
	 * 具有“置顶”属性的商品靠前显示
	 * 商品根据“排序值”倒排
	 */
	public class GoodsSortComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Pinned goods are ordered by top, largest first. For example, lhs.top 5 and rhs.top 3
			// give 3 - 5 = -2, which returns -1 and puts lhs first.
			if (lhs.top != 0 && rhs.top != 0) {
				if (rhs.top - lhs.top > 0)
					return 1;
				else if (rhs.top - lhs.top < 0)
					return -1;
				else
					return 0;
			} else if (lhs.top == 0 && rhs.top != 0) {
				// One pinned and one unpinned: the pinned goods always comes first.
				return 1;
			} else if (lhs.top != 0 && rhs.top == 0) {
				return -1;
			} else {
				// Neither is pinned, so the goods are ordered by sort, largest first, in the same
				// way as top.
				if (rhs.sort - lhs.sort > 0) {
					return 1;
				} else if (rhs.sort - lhs.sort < 0) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Keeps the caller's list by reference without refreshing, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setGoodsList(List<Goods2> goodsList) {
		this.goodsList = goodsList;
	}

	@Override
	public int getCount() {
		if (goodsList == null)
			return 0;
		return goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids move whenever goods are removed, inserted or
		// re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHlder = null;

		// A new row is inflated only when there is no recycled view, and its subviews are cached
		// in a ViewHolder kept in the tag.
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.goods_list_item, null);

			viewHlder = new ViewHolder();
			viewHlder.nameView = (TextView) convertView
					.findViewById(R.id.goods_name);
			viewHlder.priceView = (TextView) convertView
					.findViewById(R.id.goods_price);
			viewHlder.oldPriceView = (TextView) convertView
					.findViewById(R.id.goods_old_price);
			viewHlder.goodsImage = (ImageView) convertView
					.findViewById(R.id.goods_img);
			viewHlder.hotIcon = (ImageView) convertView.findViewById(R.id.hot1);
			viewHlder.topIcon = (ImageView) convertView.findViewById(R.id.top1);
			viewHlder.grabMark = (ImageView) convertView
					.findViewById(R.id.goods_grab);
			viewHlder.lowerMark = (ImageView) convertView
					.findViewById(R.id.goods_lower);
			viewHlder.hotMark = (ImageView) convertView
					.findViewById(R.id.goods_hot);
			viewHlder.topLayout = (RelativeLayout) convertView
					.findViewById(R.id.top);
			viewHlder.downShelfLayout = (RelativeLayout) convertView
					.findViewById(R.id.goods_downshelf);
			viewHlder.hotLayout = (RelativeLayout) convertView
					.findViewById(R.id.hot);
			// Looked up but never stored in the holder.
			LinearLayout dragLayout = (LinearLayout) convertView
					.findViewById(R.id.drag_handle);
			viewHlder.itemBackground = (LinearLayout) convertView
					.findViewById(R.id.goods_item_bg);

			viewHlder.topView = convertView.findViewById(R.id.top_view);
			viewHlder.listTopView = convertView
					.findViewById(R.id.goods_list_top_view);

			convertView.setTag(viewHlder);
		} else {

			viewHlder = (ViewHolder) convertView.getTag();
		}

		// topView is always hidden, and listTopView shows only above the first row.
		viewHlder.topView.setVisibility(View.GONE);
		if (position == 0)
			viewHlder.listTopView.setVisibility(View.VISIBLE);
		else
			viewHlder.listTopView.setVisibility(View.GONE);
		final Goods2 goods = goodsList.get(position);

		int state = goods.state;

		// States 5 and 2 draw the same marks and price. If the goods has price specs, or specOpen
		// is 1, the spec price text is shown; otherwise promotion.newPrice is shown with
		// goodsPrice struck through beside it.
		if (state == 5) {
			viewHlder.lowerMark.setImageResource(R.drawable.goods_lower_mark);
			viewHlder.grabMark.setImageResource(R.drawable.goods_grap_mark);

			if (goods.getPriceSpecs().size() > 0 || goods.specOpen == 1) {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol() + goods.getPriceText());
				viewHlder.oldPriceView.setVisibility(View.GONE);
			} else {

				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.promotion.newPrice));
				viewHlder.oldPriceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.goodsPrice));
				viewHlder.oldPriceView.getPaint()
						.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHlder.oldPriceView.setVisibility(View.VISIBLE);

			}

		} else if (state == 2) {
			viewHlder.lowerMark.setImageResource(R.drawable.goods_lower_mark);
			viewHlder.grabMark.setImageResource(R.drawable.goods_grap_mark);

			if (goods.getPriceSpecs().size() > 0 || goods.specOpen == 1) {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol() + goods.getPriceText());
				viewHlder.oldPriceView.setVisibility(View.GONE);
			} else {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.promotion.newPrice));
				viewHlder.oldPriceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.goodsPrice));
				viewHlder.oldPriceView.getPaint()
						.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHlder.oldPriceView.setVisibility(View.VISIBLE);
			}
		} else if (state == 1) {
			viewHlder.lowerMark.setImageResource(R.drawable.goods_lower_mark);
			// Times are compared in seconds since the epoch. If endTime is already past, the
			// no-grab mark shows. Otherwise the grab mark shows only when startTime has been
			// reached and isLongTime is not 1. For example, startTime 100, endTime 200, now 150
			// and isLongTime 0 give the grab mark.
			if (goods.promotion.endTime < System.currentTimeMillis() / 1000) {
				viewHlder.grabMark.setImageResource(R.drawable.goods_nograp_mark);
			} else if (System.currentTimeMillis() / 1000 >= goods.promotion.startTime
					&& goods.promotion.isLongTime != 1) {
				viewHlder.grabMark.setImageResource(R.drawable.goods_grap_mark);
			} else {
				viewHlder.grabMark.setImageResource(R.drawable.goods_nograp_mark);
			}

			if (goods.getPriceSpecs().size() > 0 || goods.specOpen == 1) {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol() + goods.getPriceText());
				viewHlder.oldPriceView.setVisibility(View.GONE);
			} else {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.promotion.newPrice));
				viewHlder.oldPriceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.goodsPrice));
				viewHlder.oldPriceView.getPaint()
						.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				viewHlder.oldPriceView.setVisibility(View.VISIBLE);
			}
		} else if (state == -1) {
			// For state -1 only goodsPrice or the spec text is shown, with no struck-through old
			// price.
			viewHlder.lowerMark.setImageResource(R.drawable.goods_nodown_mark);
			viewHlder.grabMark.setImageResource(R.drawable.goods_nograp_mark);

			if (goods.getPriceSpecs().size() > 0 || goods.specOpen == 1) {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol() + goods.getPriceText());
			} else {
				viewHlder.priceView.setText(StorePrefs.getInstance()
						.getCurrencySymbol()
						+ priceFormat.format(goods.goodsPrice));
			}

			viewHlder.oldPriceView.setVisibility(View.GONE);
		}

		// Both branches set the icons, so a recycled row never keeps another goods' hot state.
		if (goods.isHot == 1) {
			viewHlder.hotIcon.setImageResource(R.drawable.btn_hot_pressed);
			viewHlder.hotMark.setImageResource(R.drawable.goods_hot_mark);
		} else {
			viewHlder.hotIcon.setImageResource(R.drawable.btn_hot_normal);
			viewHlder.hotMark.setImageResource(R.drawable.goods_nohot_mark);
		}

		// If parsing throws, the list stays this empty ArrayList, so the row falls back to the
		// default image. A null result falls back the same way.
		List<String> goodsFigureList = new ArrayList<String>();
		try {
			goodsFigureList = goods.parseFigureJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (goodsFigureList != null && goodsFigureList.size() > 0) {

			// Only the first figure is shown. A path that contains "http" is loaded as a URL; any
			// other path is wrapped as a file URI.
			if (goodsFigureList.get(0).contains("http")) {
				ImageLoader
						.getInstance()
						.displayImage(
								goodsFigureList.get(0),
								viewHlder.goodsImage,
								XunXinBizApplication.getInstance().goodsImageOptions);
			} else {
				String uri = ImageDownloader.Scheme.FILE
						.wrap(goodsFigureList.get(0));
				ImageLoader
						.getInstance()
						.displayImage(
								uri,
								viewHlder.goodsImage,
								XunXinBizApplication.getInstance().goodsImageOptions);
			}
		} else {
			viewHlder.goodsImage.setImageResource(R.drawable.commom_goods);
		}

		double top = goods.top;

		// Any nonzero top counts as pinned and gets the light-yellow background. Both branches set
		// the colour, so a recycled row is reset.
		if (top != 0) {
			viewHlder.topIcon.setImageResource(R.drawable.btn_top_pressed);
			viewHlder.itemBackground.setBackgroundColor(Color.rgb(254, 255, 199));
		} else {
			viewHlder.topIcon.setImageResource(R.drawable.btn_top_normal);
			viewHlder.itemBackground.setBackgroundColor(Color.rgb(255, 255, 255));
		}

		viewHlder.nameView.setText(goods.goodsName);

		// Listeners are made again on every bind because each one captures this row's goods.
		viewHlder.hotLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlayView.setVisibility(View.VISIBLE);
				// isHot is flipped before the request is sent. Case 1 of the handler flips it back
				// if the request fails.
				if (goods.isHot == 0) {
					goods.isHot = 1;

					pendingHotGoods = goods;
					new GoodsApi(context, handler, 1)
							.changeExposure(goods.goodsId, 1, -1L, -1L);
				} else {
					goods.isHot = 0;
					pendingHotGoods = goods;
					new GoodsApi(context, handler, 1)
							.changeExposure(goods.goodsId, 0, -1L, -1L);
				}

			}
		});

		viewHlder.downShelfLayout
				.setOnClickListener(new ShelfDownClickListener(this, goods,
						position));
		viewHlder.topLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double top = goods.top;
				overlayView.setVisibility(View.VISIBLE);
				pendingTopOld = top;
				// Pinning sets top to the largest stored top plus 2; for example, a maximum of 7
				// gives 9. After a successful reply the list is re-sorted, so this goods moves to
				// the front.
				if (top == 0) {
					double maxTop = GoodsDao.getInstance().getMaxTop(); // 获取最大置顶值
					goods.top = maxTop + 2;
					pendingTopGoods = goods;
					new GoodsApi(context, handler, 3).changeGoodsState(goods);
				} else {
					goods.top = 0;
					pendingTopGoods = goods;
					new GoodsApi(context, handler, 3).changeGoodsState(goods);
				}
			}
		});
		return convertView;
	}

	/**
	 * Holds the goods and position of the row it was made for, so the confirm step acts on that
	 * goods even after the row is recycled.
	 */
	private class ShelfDownClickListener implements View.OnClickListener {
		final GoodsListAdapter3 adapter;
		final Goods2 goods;
		final int position;

		ShelfDownClickListener(GoodsListAdapter3 adapter, Goods2 goods,
				int position) {
			this.adapter = adapter;
			this.goods = goods;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			ConfirmDialog cfmD = new ConfirmDialog(adapter.context,
					adapter.TAG, 1);
			// The longer message, which warns about promotion data, appears only when state is
			// positive.
			if (goods.state > 0) {
				cfmD.setMessage("确定下架商品？\n（促销信息会一起删除）");
			} else {
				cfmD.setMessage("确定下架商品？");
			}
			cfmD.setTitle("");
			cfmD.setPositiveButton(new ShelfDownConfirmListener(this, cfmD), "确定");
			// Cancel takes no action and leaves the goods unchanged.
			cfmD.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
				@Override
				public void onClick() {
				}
			}, "取消");

			cfmD.show();
		}
	}

	private class ShelfDownConfirmListener implements ConfirmDialog.DialogButtonListener {
		final ConfirmDialog dialog;
		final ShelfDownClickListener clickListener;

		ShelfDownConfirmListener(ShelfDownClickListener clickListener,
				ConfirmDialog dialog) {
			this.clickListener = clickListener;
			this.dialog = dialog;
		}

		@Override
		public void onClick() {
			// goodsState is set to 0 before the request. Its old value is kept in
			// pendingDownOldState so case 0 can put it back on failure.
			clickListener.adapter.overlayView.setVisibility(View.VISIBLE);
			clickListener.adapter.pendingDownOldState = clickListener.goods.goodsState;
			clickListener.goods.goodsState = 0;
			clickListener.adapter.pendingDownGoods = clickListener.goods;
			new GoodsApi(clickListener.adapter.context,
					clickListener.adapter.handler, 0)
					.changeGoodsState(clickListener.goods);
			// setCurrentPosition has an empty body, so this call has no effect.
			clickListener.adapter.setCurrentPosition(clickListener.position);
			this.dialog.dismiss();
		}
	}

	/**
	 * Caches a row's subviews so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView nameView;
		TextView priceView;
		TextView oldPriceView;
		ImageView goodsImage;
		ImageView hotIcon;
		ImageView topIcon;
		ImageView grabMark;
		ImageView lowerMark;
		ImageView hotMark;
		LinearLayout itemBackground;
		View topView;
		View listTopView;
		RelativeLayout topLayout;
		RelativeLayout downShelfLayout;
		RelativeLayout hotLayout;
	}

	static class RefreshHandler extends Handler {
		/**
		 * A weak reference lets the adapter be collected while a reply is still queued;
		 * handleMessage then returns without doing anything.
		 */
		WeakReference<GoodsListAdapter3> activityRef;

		RefreshHandler(GoodsListAdapter3 act) {
			this.activityRef = new WeakReference<GoodsListAdapter3>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			GoodsListAdapter3 adapter = activityRef.get();
			if (adapter == null) {
				return;
			}

			// Each case matches the number given when a request was built: 0 shelf-down, 1 hot
			// toggle, 2 exposure sync, 3 top toggle, 4 sales deletion. The handler expects an
			// HttpResult under the key "result".
			switch (msg.what) {
			case 0:
				if (((HttpResult) msg.getData().getSerializable("result"))
						.isSuccess()) {
					adapter.overlayView.setVisibility(View.GONE);
					// On success the goods is saved with its new goodsState and dropped from the
					// list.
					GoodsDao.getInstance().saveGoods(adapter.pendingDownGoods);
					adapter.removeGoods(adapter.pendingDownGoods);

					// If the goods has a promotion, its sales record is deleted and case 4 sends
					// the store broadcast and sync. If not, they are sent here directly.
					if (adapter.pendingDownGoods.promotion.salesId != 0)
						new SalesUploader(adapter.context, adapter.handler)
								.deleteSales(adapter.pendingDownGoods.promotion.salesId,
										adapter.handler, 4);
					else {
						try {
							XunXinBizApplication.sendBroadcastBean(String
									.valueOf(AppSettings.getInstance()
											.getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
							XunXinBizApplication.postSyncCommand(11);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(adapter.context, "商品下架成功",
							Toast.LENGTH_SHORT).show();
					
					// The goodsDownShelf intent is sent whether or not a sales deletion is still
					// pending.
					Intent offSale = new Intent();
					offSale.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf");
					adapter.context.sendBroadcast(offSale);
				} else {
					adapter.overlayView.setVisibility(View.GONE);
					adapter.pendingDownGoods.goodsState = adapter.pendingDownOldState;
					Toast.makeText(adapter.context, "商品下架失败，网络连接或服务器出错!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				if (((HttpResult) msg.getData().getSerializable("result"))
						.isSuccess()) {
					// On success the overlay stays visible while the exposure data is synced from
					// the stored "goodsexp" version. Case 2 hides it.
					String lastSyncVersion = VersionDao.getInstance()
							.findVersion("goodsexp");
					new GoodsApi(adapter.context, adapter.handler, 2)
							.syncExposure(lastSyncVersion);

				} else {
					adapter.overlayView.setVisibility(View.GONE);
					// Undoes the flip made in the click listener.
					adapter.pendingHotGoods.isHot = adapter.pendingHotGoods.isHot == 0 ? 1 : 0;
					adapter.notifyDataSetChanged();
					Toast.makeText(adapter.context, "热卖状态改变失败，网络连接或服务器出错!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (((HttpResult) msg.getData().getSerializable("result"))
						.isSuccess()) {
					adapter.overlayView.setVisibility(View.GONE);
					// The goods is saved locally only after both the hot change and the sync
					// succeed. If the sync fails, the in-memory isHot keeps its new value.
					GoodsDao.getInstance().saveGoods(adapter.pendingHotGoods);
					adapter.notifyDataSetChanged();
				} else {
					adapter.overlayView.setVisibility(View.GONE);
					Toast.makeText(adapter.context, "热卖状态改变成功，但是刷新失败!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:

				if (((HttpResult) msg.getData().getSerializable("result"))
						.isSuccess()) {
					adapter.overlayView.setVisibility(View.GONE);
					GoodsDao.getInstance().saveGoods(adapter.pendingTopGoods);
					// The list is re-sorted so the newly pinned or unpinned goods moves to its
					// place before the refresh.
					adapter.sortGoods(adapter.goodsList);
					adapter.notifyDataSetChanged();

				} else {
					adapter.overlayView.setVisibility(View.GONE);
					// Puts back the top value saved in pendingTopOld.
					adapter.pendingTopGoods.top = adapter.pendingTopOld;
					adapter.notifyDataSetChanged();
					Toast.makeText(adapter.context, "置顶失败", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 4:

				// Arrives only after a successful shelf-down whose goods had a nonzero salesId, so
				// the overlay is already hidden.
				boolean bEditorSuccess = ((HttpResult) msg.getData()
						.getSerializable("result")).isSuccess();
				if (bEditorSuccess) {
					Intent it = new Intent();
					it.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
					adapter.context.sendBroadcast(it);
					
					 XunXinBizApplication.sendBroadcastBean(String
							.valueOf(AppSettings.getInstance().getStoreId()),BroadcastBean.RoleType.all,
							106, "商品");
					 XunXinBizApplication.postSyncCommand(11);
				} else {

					Toast.makeText(adapter.context, "商品下架成功，但取消该商品促销时失败",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}

		}

	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
