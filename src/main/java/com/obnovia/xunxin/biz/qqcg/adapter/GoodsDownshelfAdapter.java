/*
 * Shows goods that are off the shelf, with a button on each row to put the item back on sale, edit
 * it, or delete it. Putting an item on sale and deleting it both send a request through GoodsApi
 * with a request code: 0 for the state change and 1 for the delete. The reply comes back as a
 * message to DownshelfHandler. On success the handler updates the local GoodsDao, removes the row,
 * shows or hides the empty view, and notifies other screens. The item being acted on is kept in
 * pendingUpGoods or pendingDeleteGoods until its reply arrives, so a second click before then
 * replaces it.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsAddActivity;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;

import app.broadcast.ClassRefreshBroadcaster;
import app.broadcast.StorePrefs;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.net.GoodsApi;
import app.net.result.HttpResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GoodsDownshelfAdapter extends BaseAdapter {
	/**
	 * Passed to ConfirmDialog as its tag string.
	 */
	private String tag = "GoodsDownshelfAdapter";
	private List<Goods2> goodsList;
	private Context context;
	/**
	 * Set when the delete dialog opens and read again when the delete reply arrives in
	 * DownshelfHandler case 1.
	 */
	private Goods2 pendingDeleteGoods;
	/**
	 * Set by the up-shelf click and read in DownshelfHandler case 0, which saves it and removes it
	 * from the list.
	 */
	private Goods2 pendingUpGoods;
	private TextView emptyView;
	private View loadingView;
	/**
	 * Given to every GoodsApi and SalesUploader call, so all replies for this adapter go through
	 * one handleMessage.
	 */
	private DownshelfHandler handler;

	
	
	/**
	 * The context must be an Activity, because of the cast, and its layout must contain
	 * loading_layout. That view is shown while a request is running and hidden again when the
	 * reply arrives or the request is refused.
	 */
	public GoodsDownshelfAdapter(Context context) {
		goodsList = new ArrayList<Goods2>();
		this.handler = new DownshelfHandler(this);
		this.context = context;
		loadingView = ((Activity)context).findViewById(R.id.loading_layout);
	}
	
	public void clear(){
		goodsList.clear();
		notifyDataSetChanged();
	}
	/**
	 * Must be called before any successful reply arrives, because the handler calls setVisibility
	 * on this view with no null check.
	 */
	public void setEmptyView(TextView emptyView){
		this.emptyView = emptyView;
	}
	
	/**
	 * 删除商品 
	 */
	public void removeGoods(Goods2 goods){
		// List.remove matches by equals and drops only the first match; an item that is not in the
		// list leaves it unchanged.
		goodsList.remove(goods);
		notifyDataSetChanged();
	}
	
	/**
	 * Copies the items into the adapter's own list, so later changes to the caller's list do not
	 * affect the rows; null leaves the list empty.
	 */
	public void setGoods(List<Goods2> goods){
		this.goodsList.clear();
		if(goods != null){
			this.goodsList.addAll(goods);
		}
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		if(goodsList==null){
			return 0;
		}
		return goodsList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable once rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsViewHolder holder;
		if (convertView == null) {
			// The currency symbol is set only when a row is first inflated, so recycled rows keep
			// the symbol they were created with.
			convertView = LayoutInflater.from(context).inflate(R.layout.goods_downshelf_item, null);
			holder = new GoodsViewHolder();
			holder.unitText = (TextView) convertView.findViewById(R.id.goods_price_danwei);
			holder.unitText.setText(StorePrefs.getInstance().getCurrencySymbol());
			holder.nameText = (TextView) convertView.findViewById(R.id.goods_name);
			holder.priceText = (TextView) convertView.findViewById(R.id.goods_price);
			holder.imageView = (ImageView) convertView.findViewById(R.id.goods_img);
			holder.upShelfButton = (RelativeLayout) convertView.findViewById(R.id.up_shelf);
			holder.editButton = (RelativeLayout) convertView.findViewById(R.id.edit_goods);
			holder.deleteButton = (RelativeLayout) convertView.findViewById(R.id.delete_goods);
			holder.topLine = (View) convertView.findViewById(R.id.down_shelf_top);
			convertView.setTag(holder);
		}
		else{
			holder = (GoodsViewHolder) convertView.getTag();
		}
		
		View topLine = holder.topLine;
		// Only the first row shows the top divider; the else branch is needed because a recycled
		// view may have had it shown.
		if(position==0){
			topLine.setVisibility(View.VISIBLE);
		}
		else{
			topLine.setVisibility(View.GONE);
		}
		Goods2 goods = goodsList.get(position);
		// If parsing throws, temp stays an empty list and the default image is used; a null result
		// falls through to the same default.
		List<String> temp = new ArrayList<String>();
		try {
			temp = goods.parseFigureJson();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (temp != null && temp.size() > 0)
			ImageLoader.getInstance().displayImage(temp.get(0), holder.imageView, XunXinBizApplication.getInstance().goodsImageOptions);
		else
			holder.imageView.setImageResource(R.drawable.commom_goods);
		holder.nameText.setText(goods.goodsName);
		holder.priceText.setText(""+goods.goodsPrice);
		
		// Listeners are bound again on every bind because recycled views now show a different
		// item; the tag carries the current item to the click.
		holder.upShelfButton.setTag(goods);
		holder.upShelfButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingView.setVisibility(View.VISIBLE);
				GoodsDao dao = GoodsDao.getInstance();
				// Compares the number of on-sale goods in the local database with the store's
				// limit. For example, with a limit of 50 and 50 items already on sale, the upgrade
				// dialog is shown and no request is sent.
				int onSaleGoodsCount = dao.countOnSaleGoods();
				if(onSaleGoodsCount < StorePrefs.getInstance().getGoodsTotal()){
					pendingUpGoods = (Goods2) v.getTag();
					// goodsState is set on the same object held in the list before the request
					// goes out; case 0 saves this object on success.
					pendingUpGoods.goodsState = 1;
					// Request code 0 sends the reply to case 0 of DownshelfHandler.
					GoodsApi api = new GoodsApi(context,handler, 0);
					api.changeGoodsState(pendingUpGoods);
				}
				else{
					loadingView.setVisibility(View.GONE);
					NameFormatter.showUpgradeDialog(context, "您的商品容量已满，升级VIP等级后会有更大的容量", StorePrefs.getInstance().getStoreLevels().goodsGrade);
				}
			}
		});
		
		
		holder.editButton.setTag(goods);
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				Goods2 goods = (Goods2) v.getTag();
				// GoodsAddActivity receives the item under the key goodsBean, along with
				// now_gc_id.
				bundle.putSerializable("goodsBean", goods);
				bundle.putInt("now_gc_id", -2);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(context, GoodsAddActivity.class);
				context.startActivity(intent);
			}
		});
		
		holder.deleteButton.setTag(goods);
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingDeleteGoods = (Goods2) v.getTag();
				final ConfirmDialog dialog = new ConfirmDialog(context, tag, 1);
				// The dialog message depends on whether the item's state is above 0.
				dialog.setMessage(pendingDeleteGoods.state>0 ? "确定删除商品？\n（促销信息会一起删除）" :  "确定删除商品？\n（此操作不可恢复）");
				dialog.setTitle("");
				dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						loadingView.setVisibility(View.VISIBLE);
						// Request code 1 sends the reply to case 1, which reads pendingDeleteGoods
						// as set when this dialog opened.
						GoodsApi api = new GoodsApi(context,handler, 1);
						api.deleteGoods(String.valueOf(pendingDeleteGoods.goodsId));
						dialog.dismiss();
					}
				}, "确定");
				dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {

					}
				}, "取消");
				dialog.show();
			}
		});
		return convertView;
	}
	
	
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	
	static class GoodsViewHolder {
		public TextView unitText;
		public TextView nameText;
		public TextView priceText;
		public ImageView imageView;
		public RelativeLayout upShelfButton;
		public RelativeLayout editButton;
		public RelativeLayout deleteButton;
		public View topLine;
	}
	/**
	 * 返回消息处理
	 *
	 */
	static class DownshelfHandler extends Handler {
		/**
		 * Holds only a weak reference, so a pending reply does not keep the adapter alive; replies
		 * that arrive after it has been collected are dropped.
		 */
		WeakReference<GoodsDownshelfAdapter> adapterRef;
		
		DownshelfHandler(GoodsDownshelfAdapter adapter){
			adapterRef = new WeakReference<GoodsDownshelfAdapter>(adapter);
		}
		@Override
		public void handleMessage(Message msg) {
			GoodsDownshelfAdapter adapter = adapterRef.get();
			if (adapter == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// Each reply carries an HttpResult in its data Bundle under the key "result".
				HttpResult serverResult = (HttpResult) msg.getData().getSerializable("result");
				if (serverResult.isSuccess()) {
					// Saves the item locally with its new state before removing it from this list.
					GoodsDao.getInstance().saveGoods(adapter.pendingUpGoods);
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					adapter.loadingView.setVisibility(View.GONE);
					adapter.removeGoods(adapter.pendingUpGoods);
					Toast.makeText(adapter.context, "商品上架成功", Toast.LENGTH_SHORT).show();
					if(adapter.goodsList.size()==0){
						adapter.emptyView.setVisibility(View.VISIBLE);
					}
					else{
						adapter.emptyView.setVisibility(View.GONE);
					}
					// Broadcast and sync failures are only printed; by this point the row has
					// already been removed and the success toast shown.
					try {
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
						XunXinBizApplication.postSyncCommand(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					adapter.loadingView.setVisibility(View.GONE);
					Toast.makeText(adapter.context, "商品上架失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					SalesUploader up = new SalesUploader(adapter.context, adapter.handler);
					// After a successful delete, the item's promotion is sent with code 2, whose
					// reply is handled in case 2. This reads promotion.salesId, so the item's promotion
					// must be non-null.
					up.deleteSales(adapter.pendingDeleteGoods.promotion.salesId, adapter.handler, 2);
					// The local record is deleted while the promotion delete is still in flight;
					// that reply is handled separately in case 2.
					GoodsDao.getInstance().deleteGoodsById(String.valueOf(adapter.pendingDeleteGoods.goodsId));
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					adapter.loadingView.setVisibility(View.GONE);
					adapter.removeGoods(adapter.pendingDeleteGoods);
					Toast.makeText(adapter.context, "商品删除成功", Toast.LENGTH_SHORT).show();
					if(adapter.goodsList.size()==0){
						adapter.emptyView.setVisibility(View.VISIBLE);
					}
					else{
						adapter.emptyView.setVisibility(View.GONE);
					}
					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance()
							.getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
					XunXinBizApplication.postSyncCommand(11);
				} else {
					adapter.loadingView.setVisibility(View.GONE);
					Toast.makeText(adapter.context, "商品删除失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				break;
			// Reply to the promotion delete. On success it sends a broadcast with this action; a
			// failure does nothing here.
			case 2:
				HttpResult result2 = (HttpResult) msg.getData().getSerializable("result");
				if (result2.isSuccess()) {
				Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
				adapter.context.sendBroadcast(intent);
				}
				break;
			default:
				break;
			}
		}
	
	}
}
