/*
 * Adapter for a list of orders in which each row is a PageTurningLinearLayout holding order
 * details and a nested ListView of goods. Row buttons start UnionOrderHttp requests with reply
 * codes 104 (delete), 100 (accept), 101 (ship) and 105 (cancel with a reason). Each reply reaches
 * the shared handler, which hides loadingView, updates the local OrderManager copy and broadcasts
 * a refresh action. Two pieces of state are shared across rows: pendingPage, the row the last
 * delete or cancel acts on, and expandedPosition with shadowView, which track the single open
 * cancel panel. setOrders and setLoadingView or bindLoadingView must be called before the user can
 * tap a row.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.lib.view.PageTurningLinearLayout;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.ChatDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsDetailActivity;

import app.db.dao.OrderManager;
import app.net.UnionOrderHttp;
import app.model2.Goods2;
import app.model2.UnionOrder;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.DeviceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联盟商订单适配器
 */
public class UnionOrderAdapter extends BaseAdapter{
	/**
	 * Stays null until setOrders is called; while it is null, getCount returns 0 and getView
	 * returns null.
	 */
	public List<UnionOrder> orders = null;
	/**
	 * The initializer runs while orders is still null, so this starts at 0; getCount recomputes it
	 * on every call.
	 */
	public int count = orders == null ? 0 : orders.size();
	/**
	 * Position of the row whose cancel panel (shadow layout) is open, or -1 for none. cancelText
	 * sets it, and the restore, sold-out and dismiss buttons reset it.
	 */
	public int expandedPosition = -1;
	/**
	 * Page layout of the row whose delete or cancel button was tapped last. Reply 104 animates
	 * this row, and replies 100, 101 and 105 clear it.
	 */
	private PageTurningLinearLayout pendingPage;
	public Hashtable<UnionOrder, Integer> heightCache = new Hashtable<UnionOrder, Integer>(); 
	private Context context = null;
	private OrderManager dataManager = null;
	/**
	 * Shadow layout that is open now, kept so it can be hidden when another row opens its panel.
	 */
	public View shadowView;
	private LinearLayout loadingView;
	private UnionOrderHttp requestTask;
	Handler tmp = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	/**
	 * Runs on the thread that created the adapter. It expects each message to carry an HttpResult
	 * under key "result" and uses msg.what as the reply code passed to UnionOrderHttp.
	 */
	private Handler handler = new Handler() {     
		@Override     
		public void handleMessage(final Message msg) {  
			HttpResult result = (HttpResult)msg.getData().getSerializable("result");
			// The spinner is hidden before the switch, so every reply, success or failure, clears
			// it.
			loadingView.setVisibility(View.GONE);
			switch (msg.what) {  
            // Delete reply: on success, removes the local order by its id and then plays the
            // page-turn animation on the tapped row.
            case 104:
            	UnionOrder orders = null;
            	if(result.isSuccess()){
            		JSONObject json = null;
            		try {
						json = result.getJson().getJSONObject("datas");
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		orders = new UnionOrder(json);
            		//唯一key order id
            		dataManager.deleteOrder(String.valueOf(orders.id));
            		// The refresh broadcast is sent only after the animation finishes, so the list
            		// does not reload while the row is still turning.
            		pendingPage.turnPage(new PageTurningLinearLayout.OnTurnFinishListener() {
						@Override
						public void onTurnFinish() {
							Intent intent = new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder");
							context.sendBroadcast(intent);
						}
            			
            		});
            	}else{
            		// Concatenating with "" turns a null message into the text "null" instead of
            		// failing.
            		Toast.makeText(context, ""+result.getMessage(), Toast.LENGTH_SHORT).show();
            	}
            	// Returns here rather than breaking, so pendingPage keeps its value after a delete
            	// reply.
            	return;
           // Accept reply: on success, the server's updated order replaces the local copy before
           // the list is asked to refresh.
           case 100:
            	UnionOrder payed = null;
            	if(result.isSuccess()){
            		JSONObject json = null;
            		try {
            			json = result.getJson().getJSONObject("datas");
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            		payed = new UnionOrder(json);
            		dataManager.updateOrder(payed);
            		//重新设置处理后的数据
            		Intent intent = new Intent();
            		intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder");
            		context.sendBroadcast(intent);
            	}else{
            		Toast.makeText(context, ""+result.getMessage(), Toast.LENGTH_SHORT).show();
            	}
                   break;
           // Ship reply, handled the same way as accept.
           case 101:
        	   UnionOrder cancel = null;
        	   if(result.isSuccess()){
        		   JSONObject json = null;
        		   try {
        			   json = result.getJson().getJSONObject("datas");
        		   } catch (JSONException e) {
        			   e.printStackTrace();
        		   }
        		   cancel = new UnionOrder(json);
        		   dataManager.updateOrder(cancel);
        		   //重新设置处理后的数据
        		   Intent intent = new Intent();
        		   intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder");
        		   context.sendBroadcast(intent);
        	   }else{
        		   Toast.makeText(context, ""+result.getMessage(), Toast.LENGTH_SHORT).show();
        	   }
        	   break;
           // Cancel reply, shared by the restore and sold-out buttons; only the reason and flag
           // sent with the request differ.
           case 105:
        	   UnionOrder restore = null;
        	   if(result.isSuccess()){
        		   JSONObject json = null;
        		   try {
        			   json = result.getJson().getJSONObject("datas");
        		   } catch (JSONException e) {
        			   e.printStackTrace();
        		   }
        		   restore = new UnionOrder(json);
        		   dataManager.updateOrder(restore);
        		   //重新设置处理后的数据
        		   Intent intent = new Intent();
        		   intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshunionorder");
        		   context.sendBroadcast(intent);
        	   }else{
        		   Toast.makeText(context, ""+result.getMessage(), Toast.LENGTH_SHORT).show();
        	   }
        	   break;
           // Unknown codes return without clearing pendingPage.
           default:  
                return;  
            }
            
			
			pendingPage = null;
		}
	}; 
	static class UnionOrderViewHolder {
		  PageTurningLinearLayout pageLayout;
		  TextView orderIdText;
		  ImageView deleteIcon;
		  RelativeLayout shadowLayout;
		  TextView timeMdText;
		  TextView timeHmText;
		  TextView totalPriceText;
		  ListView itemList;
		  OrderGoodsAdapter goodsAdapter;
		  TextView stateText;
		  TextView agentText;
		  TextView statusText;
		  TextView cancelText;
		  ImageView chatIcon;
		  ImageView telIcon;
		  TextView restoreText;
		  TextView soldOutText;
		  TextView cancelYyText;
	  }
	public UnionOrderAdapter(Context context,Handler f) {
		this.context = context;
		dataManager = new OrderManager();
	}
	/**
	 * Sets the spinner view; bindLoadingView does the same. The handler and several click
	 * listeners use loadingView without a null check, so one of these setters must be called
	 * first.
	 */
	public void setLoadingView(LinearLayout loadingView){
		this.loadingView = loadingView;
	}
	/**
	 * A ListView nested inside a list row gets no useful height of its own, so the height is set
	 * here as row count times 102dp plus the dividers between rows. For example, with 3 goods,
	 * 102dp equal to 204px and a 2px divider, the height is 204*3 + 2*2 = 616.
	 */
	public void fitListHeight(UnionOrder order,ListView listView) {
		Integer totalHeightOrNull = 0;
		if (!heightCache.contains(order)) {
			ListAdapter adapter = listView.getAdapter();
			// With no adapter, the current height is left unchanged.
			if (adapter == null) {
				return;
			}
			int intrinsicHeight = (int) (DeviceUtils.dpToPx(context, 102.0F) * adapter.getCount() + (adapter.getCount() - 1)
					* listView.getDividerHeight());
			heightCache.put(order, intrinsicHeight);
		} 
		totalHeightOrNull = heightCache.get(order);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeightOrNull;
		listView.setLayoutParams(params);
	}
	/**
	 * Stores the caller's list by reference; the caller must call notifyDataSetChanged for the
	 * view to update.
	 */
	public void setOrders(List<UnionOrder> orders) {
		this.orders = new ArrayList<UnionOrder>();
		this.orders = orders;
	}
	public void bindLoadingView(LinearLayout loadingView){
		this.loadingView = loadingView;
	}
	@Override
	public int getCount() {
		count = orders==null?0:orders.size();
		return count;
	}
	
	
	@Override
	public Object getItem(int position) {
		 return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(orders==null){
			return null;
		}
		final UnionOrder order = orders.get(position);
		final UnionOrderViewHolder holder;
		
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.union_orderlist_one_item, parent, false);
			// The row itself takes clicks, so taps on blank parts of the row are consumed by the
			// row.
			convertView.setClickable(true);
			holder = new UnionOrderViewHolder();
			// The root of the inflated layout must be the PageTurningLinearLayout, because the
			// delete reply animates this view.
			holder.pageLayout = (PageTurningLinearLayout) convertView;
			holder.itemList = (ListView) convertView.findViewById(R.id.orderlist_two);
			// Each row holder owns one goods adapter, which is reused with the recycled row and
			// given new items on every bind.
			holder.goodsAdapter = new OrderGoodsAdapter(context);
			holder.itemList.setAdapter(holder.goodsAdapter);
			holder.orderIdText = (TextView) convertView.findViewById(R.id.orderId_tv);
			RelativeLayout all_price_rl = (RelativeLayout) convertView.findViewById(R.id.all_price_rl);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.order_delete_iv);

			TextView goods_yizhi_tv = (TextView) convertView.findViewById(R.id.goods_yizhi_tv);
			TextView goods_nonumber_tv = (TextView) convertView.findViewById(R.id.goods_nonumber_tv);

			holder.shadowLayout = (RelativeLayout) convertView.findViewById(R.id.order_yinying_ly);
			LinearLayout goods_order_info_ly = (LinearLayout) convertView.findViewById(R.id.goods_order_info_ly);
			holder.timeMdText = (TextView) convertView.findViewById(R.id.ordertime_md_tv);
			holder.timeHmText = (TextView) convertView.findViewById(R.id.ordertime_hm_tv);

			holder.totalPriceText = (TextView) convertView.findViewById(R.id.goods_allprices_tv);
			View line = convertView.findViewById(R.id.ordercoupons_line);
			// stateText and statusText refer to the same TextView, so the visibility set through
			// one and the text and clicks set through the other all apply to one view.
			holder.stateText = (TextView) convertView.findViewById(R.id.unionorder_state_tv);
			holder.agentText = (TextView) convertView.findViewById(R.id.agent_tv);
			/** 确认接单、确认发货、交易成功 */
			holder.statusText = (TextView) convertView.findViewById(R.id.unionorder_state_tv);
			holder.cancelText = (TextView) convertView.findViewById(R.id.unionorder_cancel_tv);
			holder.chatIcon = (ImageView) convertView.findViewById(R.id.unionorder_chat);
			holder.telIcon = (ImageView) convertView.findViewById(R.id.unionorder_tel);
			/** 恢复上架 售罄*/
			holder.restoreText = (TextView) convertView.findViewById(R.id.unionorder_restore_tv);
			holder.soldOutText = (TextView) convertView.findViewById(R.id.unionorder_soldout_tv);
			holder.cancelYyText = (TextView) convertView.findViewById(R.id.unionorder_cancelyy_tv);
			convertView.setTag(holder);
		} else {
			holder = (UnionOrderViewHolder) convertView.getTag();
			
		}
		holder.stateText.setTag(convertView);
		// The items must be set before fitListHeight, because the height is computed from the
		// goods adapter's count.
		holder.goodsAdapter.setItems(order.items);
		fitListHeight(order,holder.itemList);
		final DateUtil du = null ;
		String formatSecondsTime = du.formatSecondsTime(order.createTime, "MM月dd日");
		String floatTime=du.formatSecondsTime(order.createTime, "HH:mm");
		String yesterDay=du.formatSecondsTime(order.createTime, "yyyy-MM-dd");
		
		holder.timeMdText.setText(formatSecondsTime);
		holder.timeHmText.setText(floatTime);
		holder.orderIdText.setText(String.valueOf( order.orderId));
		// "0.00" always prints two decimals; for example, 12.5 is shown as "12.50" after the
		// store's currency symbol.
		DecimalFormat df = new DecimalFormat("0.00");
		String totalPrice = df.format(order.totalPrice);
		holder.totalPriceText.setText(StorePrefs.getInstance().getCurrencySymbol() + totalPrice);
		int all = 0;
		for(int i=0;i<order.items.size();i++){
			all +=order.items.get(i).gouNum*order.items.get(i).goodsPrice ;
		}
		 // Records this row as the one to animate, shows the spinner and sends the delete request;
		 // the reply arrives in handler as code 104.
		 holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingPage = holder.pageLayout;
				loadingView.setVisibility(View.VISIBLE);
				/**注意执行该方法的线程是主线程*/
				requestTask = new UnionOrderHttp(context, handler, 104);
				requestTask.deleteOrder(order.id);
			}
		});
		
		// Only the expanded row shows its panel, so a recycled row never shows the panel of the
		// row it showed before.
		if (expandedPosition == position) {
			holder.shadowLayout.setVisibility(View.VISIBLE);
		} else {
			holder.shadowLayout.setVisibility(View.GONE);
		}
		holder.itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Goods2 goods = new Goods2();
				
			  // goods refers to the element of order.items itself, so setting goodsFlag changes
			  // the order's item as well as the copy sent in the Serializable extra.
			  goods= order.items.get(position);
			  goods.goodsFlag=1;
			  Bundle bundle = new Bundle();
			  bundle.putSerializable("goodsBean", goods);
			  bundle.putInt("pre_view", 1);
			  Intent intent = new Intent();
			  intent.putExtras(bundle);
			  intent.setClass(context, GoodsDetailActivity.class);
			  context.startActivity(intent);
				
				
			}
		});
		holder.agentText.setText(order.agentStoreName);
		/** 未支付 */
		if(order.orderState == 6 ){
			holder.deleteIcon.setVisibility(View.VISIBLE);
			holder.stateText.setVisibility(View.VISIBLE);
			holder.statusText.setText("未支付");
			if(order.unionorderState !=0){
				holder.cancelText.setVisibility(View.INVISIBLE);
			}else {
				holder.cancelText.setVisibility(View.VISIBLE);
			}
		}else{
			switch (order.unionorderState) {
			/** 0:确认接单 */
			case 0:
				holder.deleteIcon.setVisibility(View.GONE);
				holder.stateText.setVisibility(View.VISIBLE);
				holder.statusText.setText("确认接单");
				if(order.orderState != 0){
					holder.cancelText.setVisibility(View.INVISIBLE);
				}else {
					holder.cancelText.setVisibility(View.VISIBLE);
				}
				break;
				/** 1:确认发货  */
			case 1:
				holder.deleteIcon.setVisibility(View.GONE);
				holder.stateText.setVisibility(View.VISIBLE);
				holder.statusText.setText("确认发货");
				holder.cancelText.setVisibility(View.INVISIBLE);
				break;
				/** 2:交易成功  */
			case 2:
				holder.stateText.setVisibility(View.VISIBLE);
				holder.statusText.setText("交易成功");
				holder.cancelText.setVisibility(View.INVISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				break;
			case 3:
				holder.stateText.setVisibility(View.VISIBLE);
				holder.statusText.setText(order.cancelReason);
				holder.cancelText.setVisibility(View.INVISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		// The label acts as a button only for orders not in state 6: in state 0 it sends accept
		// (code 100), in state 1 it sends ship (code 101), and in all other states it does
		// nothing.
		holder.statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(order.orderState != 6){
					switch (order.unionorderState) {
					/** 0:确认接单 */
					case 0:
						loadingView.setVisibility(View.VISIBLE);
						/**注意执行该方法的线程是主线程*/
						requestTask = new UnionOrderHttp(context, handler, 100);
						requestTask.acceptOrder(order.id);
						
						break;
						/** 1:确认发货  */
					case 1:
						loadingView.setVisibility(View.VISIBLE);
						/**注意执行该方法的线程是主线程*/
						requestTask = new UnionOrderHttp(context, handler, 101);
						requestTask.shipOrder(order.id);
						break;
					default:
						break;
					}
				}
				 		
			}
		});
		
		if (expandedPosition == position) {
			holder.shadowLayout.setVisibility(View.VISIBLE);
		} else {
			holder.shadowLayout.setVisibility(View.GONE);
		}
		// Opens this row's cancel panel and closes the one that was open. For example, if row 2's
		// panel is open and row 5 is tapped, row 2's shadow is hidden and expandedPosition becomes
		// 5.
		holder.cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				pendingPage = holder.pageLayout;
				if (expandedPosition != -1) {
					shadowView.setVisibility(View.GONE);
				}
				expandedPosition = position;
				shadowView = holder.shadowLayout;
				shadowView.setVisibility(View.VISIBLE);
			}
		});
		holder.chatIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,
						ChatDetailActivity.class);
				// The chat screen is opened with the agent owner as jid and a title made of the
				// store name and owner joined by "-".
				intent.putExtra("jid", "" +order.agentOwner);
				intent.putExtra("type", 0);
				intent.putExtra("title", order.agentStoreName+"-"+order.agentOwner);
				context.startActivity(intent);
				
			}
		});
		/** 跳入拨打电话界面 */
		holder.telIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When there is no phone number, a toast is shown instead of starting the dialer;
				// ACTION_DIAL only opens the dialer and does not place the call.
				if (TextUtils.isEmpty(order.agentStoreTel)) {
					Toast.makeText(context, "代理商电话号码为空", Toast.LENGTH_SHORT).show();
				} else {
					Uri uri = Uri.parse("tel:" + order.agentStoreTel);
					Intent it = new Intent();
					it.setAction(Intent.ACTION_DIAL);
					it.setData(uri);
					context.startActivity(it);
				}

			}
		});
		/** 恢复上架*/
		holder.restoreText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Restore and sold-out both send cancelOrder with reply code 105, differing only
				// in reason text and flag ("1" here, "0" for sold out).
				expandedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);
				/**注意执行该方法的线程是主线程*/
				requestTask = new UnionOrderHttp(context, handler, 105);
				requestTask.cancelOrder(order.id,"正常取消","1");
			}
		});
		/** 售罄*/
		holder.soldOutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);
				/**注意执行该方法的线程是主线程*/
				requestTask = new UnionOrderHttp(context, handler, 105);
				requestTask.cancelOrder(order.id,"商品售罄","0");
			}
		});
		/** 取消 */
		holder.cancelYyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the panel locally without any request; pendingPage keeps the row set by
				// cancelText.
				expandedPosition = -1;
				holder.shadowLayout.setVisibility(View.GONE);
			}
		});
		
		return convertView;
		
	}
	
}
