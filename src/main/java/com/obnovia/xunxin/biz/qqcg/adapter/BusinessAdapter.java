/*
 * Shows store items as rows with an on/off button, plus one extra row at the end that shows a
 * notice layout instead of an item. When no list has been set, that notice row is the only row.
 * Tapping a button shows the Activity's loading view, flips the item's state in memory and sends
 * it through BusinessHttpInterface, passing the adapter's ResultHandler and request code 0. The
 * reply arrives in ResultHandler, which either saves the new state through BusinessDao or flips it
 * back. The click and the reply share selectedBusiness, so a reply is always applied to whichever
 * item was tapped last.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;

import java.lang.ref.WeakReference;
import java.util.List;

import app.db.dao.BusinessDao;
import app.model2.StoreItem;
import app.net.BusinessHttpInterface;
import app.net.result.HttpResult;

/**
 * 开启（关闭）服务类
 *
 */
public class BusinessAdapter extends BaseAdapter {
	private Context context;
	private List<StoreItem> businesses = null;
	private StoreItem selectedBusiness;
	private View loadingView;
	private ResultHandler handler = new ResultHandler(this);
	public BusinessAdapter(Context context) {
		this.context = context;
		// The context must be an Activity, or this cast throws. The loading view is looked up only
		// once, here, so the Activity's content view must already be set when the adapter is
		// built.
		loadingView = ((Activity)context).findViewById(R.id.loading_layout);
	}
	
	/**
	 * The handler is static and holds the adapter only weakly, so a reply that is still pending
	 * does not keep the adapter or its Activity alive.
	 */
	static class ResultHandler extends android.os.Handler{
		WeakReference<BusinessAdapter> adapterRef;
		ResultHandler(BusinessAdapter adapter){
			adapterRef = new WeakReference<BusinessAdapter>(adapter);
		}
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			BusinessAdapter adapter = adapterRef.get();
			// If the adapter has already been collected, the reply is dropped without any effect.
			if(adapter==null){
				return;
			}
			// Only code 0 is handled; it matches the code passed to BusinessHttpInterface in the
			// click listener.
			if(msg.what==0){
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				// Success saves the state already toggled by the click. On failure that toggled
				// state is reverted on the item in memory, the spinner is hidden and a toast
				// shown.
				if(result.isSuccess()){
					BusinessDao.getInstance().updateBusiness(adapter.selectedBusiness);
					adapter.notifyDataSetChanged();
					adapter.loadingView.setVisibility(View.GONE);
				}else{
					adapter.selectedBusiness.state = adapter.selectedBusiness.state == 1 ? 0 : 1;
					adapter.loadingView.setVisibility(View.GONE);
					Toast.makeText(adapter.context,"操作失败!",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public void setBusinesses(List<StoreItem> businesses) {
		this.businesses = businesses;
	}

	@Override
	public int getCount() {
		// The count is always one more than the list size. For example, 3 items give 4 rows, and
		// position 3 shows the notice layout.
		if(businesses==null){
			return 1;
		}
		return businesses.size() + 1;
	}

	@Override
	public Object getItem(int arg0) {
		return businesses.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the row id.
		return arg0;
	}

	static class BusinessViewHolder {
		public RelativeLayout itemLayout;
		public RelativeLayout toastLayout;
		public TextView nameText;
		public TextView descText;
		public ImageView imageView;
		public View serveButton;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		BusinessViewHolder holder = null;
		if (null == arg1) {
			arg1 = LayoutInflater.from(context).inflate(
					R.layout.business_item, null);
			holder = new BusinessViewHolder();
			holder.itemLayout = (RelativeLayout) arg1
					.findViewById(R.id.business_item);
			holder.toastLayout = (RelativeLayout) arg1
					.findViewById(R.id.toast_item);
			holder.nameText = (TextView) arg1.findViewById(R.id.business_name);
			holder.descText = (TextView) arg1.findViewById(R.id.business_desc);
			holder.imageView = (ImageView) arg1
					.findViewById(R.id.business_img);
			holder.serveButton = (View) arg1
					.findViewById(R.id.business_serve);
			arg1.setTag(holder);
		} else {
			holder = (BusinessViewHolder) arg1.getTag();
		}
		// This check also sends the extra last row, and every row when the list is null, to the
		// notice branch below.
		if (businesses!=null && businesses.size()>arg0) {
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.toastLayout.setVisibility(View.GONE);
			StoreItem item = businesses.get(arg0);

			ImageLoader.getInstance().displayImage(item.image,
					holder.imageView,XunXinBizApplication.getInstance().goodsImageOptions);
			// Name colours cycle in threes by position: positions 0 and 3 use bussiness1, 1 uses
			// bussiness2 and 5 uses bussiness3.
			int index = arg0 % 3;
			if (index == 0) {
				holder.nameText.setTextColor(context.getResources().getColor(
						R.color.bussiness1));
			} else if (index == 1) {
				holder.nameText.setTextColor(context.getResources().getColor(
						R.color.bussiness2));
			} else if (index == 2) {
				holder.nameText.setTextColor(context.getResources().getColor(
						R.color.bussiness3));
			}
			holder.nameText.setText(item.name);
			holder.descText.setText(item.detail);
			// State 1 shows the open drawable; every other value shows the closed one.
			if (item.state == 1) {
				holder.serveButton
						.setBackgroundResource(R.drawable.xunxin_open);
			} else {
				holder.serveButton
						.setBackgroundResource(R.drawable.xunxin_close);
			}

			// The item travels in the button's tag, so the listener reads the row's current item
			// even after the view has been recycled.
			holder.serveButton.setTag(item);
			holder.serveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loadingView.setVisibility(View.VISIBLE);
					selectedBusiness = (StoreItem) arg0.getTag();
					// The state is flipped before the request, so the request carries the new
					// value and the handler only has to save it or undo it.
					if (selectedBusiness.state == 1) {
						selectedBusiness.state = 0;

					} else {
						selectedBusiness.state = 1;
					}
					BusinessHttpInterface hInterface = new BusinessHttpInterface(context, handler, 0);
					hInterface.changeBusinessState(selectedBusiness);
				}
			});
		} else {
			holder.itemLayout.setVisibility(View.GONE);
			holder.toastLayout.setVisibility(View.VISIBLE);
		}
		return arg1;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
