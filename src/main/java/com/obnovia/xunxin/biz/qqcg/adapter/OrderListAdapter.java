/*
 * Backs a list of orders with one swipeable card per order, and turns taps on a card into server
 * requests and local list updates. getView binds each Order to a recycled OrderViewHolder and
 * wires listeners that record the tapped card in swipeLayout and its index in currentPosition,
 * then call RecordSender with resultHandler and a request code. resultHandler handles the reply on
 * the thread that built the adapter. It adjusts the order counters kept as static fields of
 * XunXinBizApplication and sends broadcasts. When the card's animation or page turn ends, it
 * removes orders[currentPosition] and refreshes. setOrders and setLoadingView must be called
 * before rows are bound or tapped, since the listeners and result paths use the list and the
 * loading view directly.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.PageTurningLinearLayout;
import com.obnovia.lib.xxbiz.service.RecordSender;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.BaiDuMapViewActivity;
import com.obnovia.xunxin.biz.qqcg.activity.ChatDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoogleMapViewActivity;
import com.obnovia.xunxin.biz.qqcg.activity.OrderCloseActivity;
import com.obnovia.xunxin.biz.qqcg.activity.OrderDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.OrderListFragment2;
import com.obnovia.xunxin.biz.qqcg.activity.OrderOneFragment;
import com.obnovia.xunxin.biz.qqcg.activity.OrderTwoFragment;
import com.obnovia.xunxin.biz.qqcg.print.LabelPrinter;
import com.obnovia.xunxin.biz.qqcg.print.OrderNotifier;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import app.db.dao.MemberDao;
import app.db.dao.OrderDao;
import app.model2.Goods2;
import app.model2.Order;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.DeviceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {
	/**
	 * When true, state-1 cards hide the confirm button and every card shows the courier row with
	 * either the courier's name or "待配送".
	 */
	private boolean showCourierInfo = false;
	// 总条目数，一般是集合的数量
	public int	itemCount = this.orders == null ? 0 : this.orders.size();

	// 被选中的条目
	public int	selectedPosition = -1;

	/**
	 * setOrders stores the caller's list itself, so removals done here also shrink the caller's
	 * list.
	 */
	public List<Order>						orders	= null;
	/**
	 * Maps an Order to the pixel height computed for its goods list; adjustListHeight adds entries
	 * and this class never removes them.
	 */
	public Hashtable<Order, Integer>		heightCache	= new Hashtable<Order, Integer>();

	Context									context	= null;
	/**
	 * Every request passes resultHandler plus a request code; that code becomes msg.what and
	 * selects the branch in resultHandler.
	 */
	RecordSender 							orderService = null;
	/**
	 * Holds each order's top (pin) value. It is read when pinning and reset to 0 when an order
	 * leaves the list.
	 */
	private OrderDao						orderManager = null;
	public EditText							inputText;
	/**
	 * The overlay that is currently open; listeners hide it before opening another so that at most
	 * one card shows an overlay.
	 */
	public View									openPanel;
	/**
	 * Card chosen for the pending request; resultHandler turns or animates it and sets it to null
	 * after every code from 100 to 107, so one tap drives at most one removal.
	 */
	PageTurningLinearLayout					swipeLayout;
	/**
	 * Shown when a request starts; hidden when the reply fails or when the removal animation
	 * finishes.
	 */
	LinearLayout							loadingView;
	OrderTwoFragment						orderTwoFragment;
	/**
	 * Index in orders that the next removal callback removes; the tap listeners set it before the
	 * request is sent.
	 */
	int			currentPosition	= 0;
	/**
	 * Receives a message with what 9 whenever a removal leaves orders empty.
	 */
	private Handler		emptyHandler	= null;
	/**
	 * Set only by enableFragmentNotify; when true, close and delete results also send refresh
	 * broadcasts to the order fragments.
	 */
	private boolean notifyFragments = false;
	/**
	 * Passed to OrderNotifier.init; its handleMessage lets every message fall to an empty default.
	 */
	private Handler defaultHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				default:
					break;
			}
		}
	};
	/**
	 * Each message carries an HttpResult under the key "result", and what is the request code that
	 * was given to RecordSender.
	 */
	Handler resultHandler = new Handler()
	{

		@Override
		public void handleMessage(Message arg0)
		{
			HttpResult result = (HttpResult) arg0.getData().getSerializable("result");
			int orderId = -1;
			JSONObject datas = null;
			// A reply without a "datas" object or an "order_id" only logs the JSONException;
			// orderId then stays -1, and that value is what the later broadcasts carry.
			try
			{
				 datas = result.getJson().getJSONObject("datas");
				orderId = datas.getInt("order_id");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Codes 100 and 101 move an order forward and play the fade animation. Codes 102, 104,
			// 105 and 106 close an order and turn the card's page. Code 103 deletes an order and
			// 107 deletes an unpaid one. Any other code returns before swipeLayout is cleared.
			switch (arg0.what)
			{
				case 100:
				{
					// On success, one order moves from the pending count to the accepted count
					// before the reminder broadcast is sent, so receivers read the new counts.
					if (result.isSuccess())
					{
						XunXinBizApplication.pendingOrderCount --;
						XunXinBizApplication.acceptedOrderCount++;

						Intent intent= new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
						context.sendBroadcast(intent);

						// Once no pending orders remain, the static empty view of
						// OrderListFragment2 is made visible.
						if (XunXinBizApplication.pendingOrderCount==0)
						{
							OrderListFragment2.noDataLayout.setVisibility(View.VISIBLE);
						}
						// When no card was recorded, no animation runs, so this path removes
						// nothing from orders.
						if (swipeLayout != null)
							playItemAnimation(swipeLayout, 100, orderId, 0);
						loadingView.setVisibility(View.GONE);
					} else
					{
						loadingView.setVisibility(View.GONE);
						Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case 101:
				{
					if (result.isSuccess())
					{
						XunXinBizApplication.acceptedOrderCount --;
						// Any value other than "1" counts the order as delivered rather than
						// waiting for a courier.
						if (StorePrefs.getInstance().getCourierSwitch().equals("1"))//配送总开关是开，即判断有没有配送员，
						{
								XunXinBizApplication.courierOrderCount++;
						} else
						{
							XunXinBizApplication.deliveredOrderCount++;
						}
						

						Intent intent= new Intent();
						intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
						context.sendBroadcast(intent);

						if (XunXinBizApplication.acceptedOrderCount==0) {
							OrderTwoFragment.noDataLayout.setVisibility(View.VISIBLE);
						}

						XunXinBizApplication.postSyncCommand(3);

						if (swipeLayout != null)
						{
							playItemAnimation(swipeLayout, 101, orderId, 0);
						}

						// The loading view hides here without waiting for the animation; removal
						// happens later, in onAnimationEnd.
						loadingView.setVisibility(View.GONE);;
					} else
					{
						loadingView.setVisibility(View.GONE);
						Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case 102:
				case 104:
				case 105:
				case 106:
				{
					if (result.isSuccess())
					{
						// Each closing code lowers the counter of the list the order came from:
						// 102 lowers pending, 104 lowers accepted, and 105 and 106 lower
						// delivered.
						if (arg0.what == 102)
						{
							XunXinBizApplication.pendingOrderCount --;

							Intent intent= new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.reminder.order");
							context.sendBroadcast(intent);


							if (notifyFragments)
							{
								Intent reminderIntent = new Intent();
								reminderIntent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderUntreatedfragment");
								context.sendBroadcast(reminderIntent);
							}


							if(XunXinBizApplication.pendingOrderCount==0) {
								OrderListFragment2.noDataLayout.setVisibility(View.VISIBLE);
							}
						} else if (arg0.what == 104)
						{
							XunXinBizApplication.acceptedOrderCount --;

							if (notifyFragments)
							{
								Intent intent = new Intent();
								intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.orderProcessedfragment");
								context.sendBroadcast(intent);
							}

							if(XunXinBizApplication.acceptedOrderCount==0){
								OrderTwoFragment.noDataLayout.setVisibility(View.VISIBLE);
							}
							
						} else if (arg0.what == 105)
						{
							XunXinBizApplication.deliveredOrderCount --;

							if (notifyFragments)
							{
								Intent intent = new Intent();
								intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
								context.sendBroadcast(intent);
							}

							if(XunXinBizApplication.deliveredOrderCount==0){
								OrderOneFragment.noDataLayout.setVisibility(View.VISIBLE);
							}
							
						} else if (arg0.what == 106)
						{
							Intent intent= new Intent();
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
							context.sendBroadcast(intent);

							XunXinBizApplication.postSyncCommand(3);
							// When the reply includes credits_data, its sum_score is sent with
							// sendBroadcastBean to all roles of this store; any failure there is
							// only logged and the close still counts.
							if (!datas.isNull("credits_data"))
							{
								try {
									JSONObject jsonobj = datas.getJSONObject("credits_data");
									try {
										XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
												BroadcastBean.RoleType.all,108,String.valueOf(jsonobj.getInt("sum_score")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							XunXinBizApplication.deliveredOrderCount --;

							if (notifyFragments)
							{
								Intent intent1 = new Intent();
								intent1.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
								context.sendBroadcast(intent1);
							}

							if(XunXinBizApplication.deliveredOrderCount==0){
								OrderOneFragment.noDataLayout.setVisibility(View.VISIBLE);
							}
							
						}
						// For codes 102, 104 and 106 the broadcast carries the order id; for 105
						// it is sent without one.
						Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
						if(arg0.what==104 || arg0.what==102 || arg0.what==106)
							intent.putExtra("OrderId", orderId);
						
						// The callback runs only after the page turn finishes. It clears the
						// order's top value in the DAO, removes orders[currentPosition], and
						// messages emptyHandler if that removal empties the list. The size check
						// skips all of this when the list has already become shorter than
						// currentPosition.
						if (swipeLayout != null)
							swipeLayout.turnPage(new PageTurningLinearLayout.OnTurnFinishListener()
							{
								@Override
								public void onTurnFinish()
								{
									if (orders.size() > currentPosition)
									{
										orderManager.setTop(orders.get(currentPosition).orderId, 0);
										orders.remove(currentPosition);
										if (orders.size() < itemCount)
											itemCount--;

										if (orders.size() == 0)
										{
											Message m = emptyHandler.obtainMessage();
											m.what = 9;
											emptyHandler.sendMessage(m);
										}

										notifyDataSetChanged();

										loadingView.setVisibility(View.GONE);
									}
								}
							});


						// With pay_type above 0, a pay_isfinish of -1 shows a dialog and adds a
						// failure refund_msg, and any other pay_isfinish adds a success
						// refund_msg. A pay_type of 0 adds nothing, and a missing field logs an
						// error while the broadcast still goes out. Example: pay_type 1 with
						// pay_isfinish -1 shows the dialog and sends "退款失败,请去申请退款".
						if (arg0.what == 102 || arg0.what == 104 || arg0.what == 106) {
							try {
								JSONObject jsonObj = datas;
								jsonObj.getInt("order_id");
								int pay_isfinish = jsonObj.getInt("pay_isfinish"); // 是否退款完成
								int pay_type = jsonObj.getInt("pay_type"); // 支付方式
								// 在线支付,且退款失败
								if(pay_isfinish == -1 && pay_type > 0){
									showMessageDialog("退单成功！退款申请中");
									intent.putExtra("refund_msg","退款失败,请去申请退款");
								}else if(pay_isfinish != -1 && pay_type > 0){
									intent.putExtra("refund_msg","退款成功");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// This broadcast goes out at once, before the page turn finishes and
						// before the order is removed.
						context.sendBroadcast(intent);

					} else
					{
						// On failure the card stays in place and the server's message is shown;
						// the same applies to every code below.
						loadingView.setVisibility(View.GONE);
						Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case 103:
				{
					if (result.isSuccess())
					{
						// Deletion path: after the turn, the row is removed and an empty list
						// shows OrderCloseActivity's static empty view instead of messaging
						// emptyHandler.
						if (swipeLayout != null)
						{
							swipeLayout.turnPage(new PageTurningLinearLayout.OnTurnFinishListener()
							{
								@Override
								public void onTurnFinish()
								{
									if (orders.size() > currentPosition)
									{
										if (notifyFragments)
										{
											Intent intent = new Intent();
											intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
											context.sendBroadcast(intent);
										}

										orders.remove(currentPosition);
										if (orders.size() < itemCount)
											itemCount--;

										if (orders.size()==0)
										{
											OrderCloseActivity.noDataLayout.setVisibility(View.VISIBLE);
										}

										Intent intent = new Intent();
										intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
										context.sendBroadcast(intent);

										notifyDataSetChanged();

										loadingView.setVisibility(View.GONE);
									}
								}
							});

							// Clearing swipeLayout does not stop the turn already started; the
							// listener never reads the field.
							swipeLayout = null;
						} else
						{
							swipeLayout = null;
						}

						
					} else
					{
						loadingView.setVisibility(View.GONE);
						Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
						swipeLayout = null;
					}
				}
					break;
				case 107:
				{
					// Unpaid-order deletion: the same removal as code 103, except that an empty
					// list triggers neither the empty view nor emptyHandler.
					if (result.isSuccess())
					{
						if (swipeLayout != null)
						{
							swipeLayout.turnPage(new PageTurningLinearLayout.OnTurnFinishListener()
							{
								@Override
								public void onTurnFinish()
								{
									if (orders.size() > currentPosition)
									{
										if (notifyFragments)
										{
											Intent intent = new Intent();
											intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.Orderhistoryfragment");
											context.sendBroadcast(intent);
										}

										orders.remove(currentPosition);
										if (orders.size() < itemCount)
											itemCount--;

										Intent intent = new Intent();
										intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delete_success");
										context.sendBroadcast(intent);

										notifyDataSetChanged();

										loadingView.setVisibility(View.GONE);
									}
								}
							});

							swipeLayout = null;
						} else
						{
							swipeLayout = null;
						}
					} else
					{
						loadingView.setVisibility(View.GONE);
						Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
						swipeLayout = null;
					}
				}
					break;
				// Unknown codes leave swipeLayout set, so the next handled result still uses the
				// card recorded earlier.
				default:
					return;
			}
			swipeLayout = null;
		}
	};

	/**
	 * Each of the three constructors creates its own RecordSender and OrderDao and calls
	 * OrderNotifier.getInstance().init with this context and defaultHandler; they differ only in
	 * the extra values they store.
	 */
	public OrderListAdapter(Context context, Handler emptyHandler)
	{
		this.context = context;
		orderService = new RecordSender(this.context);
		orderManager = new OrderDao();
		this.emptyHandler = emptyHandler;
		OrderNotifier.getInstance().init(this.context, defaultHandler);
	}

	/**
	 * Same setup as the first constructor, plus the flag that shows courier rows and hides the
	 * state-1 confirm button.
	 */
	public OrderListAdapter(Context context, Handler emptyHandler, boolean showCourierInfo){
		this.context = context;
		this.showCourierInfo = showCourierInfo;
		orderService = new RecordSender(this.context);
		orderManager = new OrderDao();
		this.emptyHandler = emptyHandler;
		OrderNotifier.getInstance().init(this.context, defaultHandler);
	}

	/**
	 * Same setup as the first constructor, plus a stored reference to the OrderTwoFragment.
	 */
	public OrderListAdapter(OrderTwoFragment orderTwoFragment, Context context, Handler emptyHandler)
	{
		this.orderTwoFragment = orderTwoFragment;
		this.context = context;
		orderService = new RecordSender(this.context);
		orderManager = new OrderDao();
		this.emptyHandler = emptyHandler;
		OrderNotifier.getInstance().init(this.context, defaultHandler);
	}

	/**
	 * Asks for the administrator password. A non-empty entry sends closeOrderByOwner with reason
	 * "退单" and code 106, and resultHandler then removes the card that the caller recorded in
	 * swipeLayout and currentPosition. An empty entry only shows a toast and leaves the dialog
	 * open.
	 */
	private void showRefundDialog(int orderId){
		final StoreInfo info = StorePrefs.getInstance().getStoreInfo();
		final ConfirmDialog dialogCredit = new ConfirmDialog(context, "OrderListOneAdapter", 0);
		View view = LayoutInflater.from(context).inflate(R.layout.credits_passdialog_view, null);
		final EditText reasonCredit = (EditText)view.findViewById(R.id.creadit_reason_et);
		TextView tv = (TextView)view.findViewById(R.id.credits_type_tv);
		tv.setText("  此操作需要管理员权限\n(在线支付需通过线下退款)");
		dialogCredit.setView(view);
		dialogCredit.setPositiveButton(new ConfirmDialog.DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				String pswCredit = reasonCredit.getText().toString();
				if (TextUtils.isEmpty(pswCredit)) {
					Toast.makeText(context, "管理员密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					loadingView.setVisibility(View.VISIBLE);
					OrderListAdapter.this.orderService.closeOrderByOwner(orderId, "退单", info.memberName, pswCredit, resultHandler, 106);
					dialogCredit.dismiss();
				}

			}
		}, "确定");
		dialogCredit.setNegativeButton(new ConfirmDialog.DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialogCredit.dismiss();
			}
		}, "取消");
		// With cancel disabled, only the two buttons can close the dialog.
		dialogCredit.getDialog().setCancelable(false);
		dialogCredit.show();
		reasonCredit.requestFocus();
		// The keyboard request runs 100 ms later on a Timer thread, after show() has returned; the
		// timer cancels itself after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) reasonCredit.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(reasonCredit, 0);
				timer.cancel();
			}

		}, 100);
	}

	/**
	 * On confirmation, sends deleteOrder with code 103 and shows the loading view; the caller must
	 * set currentPosition and swipeLayout first, because the result removes that row.
	 */
	private void confirmDelete(final Order order)
	{
		final ConfirmDialog dialog = new ConfirmDialog(context, "OrderListOneAdapter", 1);
		dialog.setMessage("确定删除订单项？\n（删除后将无法恢复）");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				orderService.deleteOrder(order.orderId, resultHandler, 103);
				dialog.dismiss();
				loadingView.setVisibility(View.VISIBLE);
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}

	/**
	 * Dialog with a single button that only dismisses it; code 102, 104 or 106 uses it to report a
	 * refund that is still pending.
	 */
	private void showMessageDialog(String message)
	{
		final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
		dialog.setMessage(message);
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener()
		{
			@Override
			public void onClick()
			{
				dialog.dismiss();
			}
		}, "确定");
		dialog.show();
	}

	/**
	 * There is no way to turn this back off; every later close and delete result sends the
	 * fragment broadcasts.
	 */
	public void enableFragmentNotify()
	{
		this.notifyFragments = true;
	}

	/**
	 * Everything happens in onAnimationEnd, so the row stays visible and in the list until the
	 * fade completes. Type 100 broadcasts order_comfirm_success and 101 broadcasts
	 * order_delivery_success, both with the order id. After that, the row at currentPosition is
	 * printed if needed and then removed.
	 */
	protected void playItemAnimation(View itemView, final int type, final int orderId, final int deliveryTime)
	{

		Animation anim = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.item_anim);
		Animation.AnimationListener animListener = new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (type == 100)
				{
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_comfirm_success");
					intent.putExtra("OrderId", orderId);
					context.sendBroadcast(intent);
				}
				else if (type == 101)
				{
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.order_delivery_success");
					intent.putExtra("OrderId", orderId);
					context.sendBroadcast(intent);
				}

				// The print check runs before the removal, which is the last point where this
				// Order is still reachable. It prints only when the local order state is 0 and the
				// store's order switch is 1.
				if (orders.size() > currentPosition)
				{
					Order order = orders.get(currentPosition);
					if (order.orderState == 0 && StorePrefs.getInstance().getOrderSwitch() == 1)
					{
						OrderNotifier.getInstance().printOrder(order);
					}

					orderManager.setTop(orders.get(currentPosition).orderId, 0);
					orders.remove(currentPosition);
					if (orders.size() < itemCount)
						itemCount--;

					if (orders.size() == 0)
					{
						Message m = emptyHandler.obtainMessage();
						m.what = 9;
						emptyHandler.sendMessage(m);
					}
				}

				animation.cancel();

				notifyDataSetChanged();
			}
		};
		anim.setAnimationListener(animListener);

		itemView.startAnimation(anim);
	}

	/**
	 * Sorts orders in place in doInBackground and refreshes in onPostExecute; the pin buttons
	 * start it after changing an order's top value.
	 */
	public class SortTask extends AsyncTask<Integer, Integer, List<Order>>
	{
		@Override
		protected List<Order> doInBackground(Integer... params)
		{
			sortOrders(orders);

			return orders;
		}

		@Override
		protected void onPostExecute(List<Order> result)
		{
			super.onPostExecute(result);

			notifyDataSetChanged();
		};
	}

	public void setLoadingView(LinearLayout loading)
	{
		this.loadingView = loading;
	}

	/**
	 * Sets the goods ListView height so it shows the first three goods only. A good from another
	 * store (storeId above 0 and not this store) counts 132 dp and any other good counts 102 dp,
	 * plus one divider for each adapter item after the first. Example at density 2 with a 1 px
	 * divider and five goods whose first three are own, own, foreign: 204+204+264 = 672, plus 4
	 * dividers = 676 px. A null adapter returns without resizing.
	 */
	public void adjustListHeight(Order order, ListView listView){
		Integer listViewHeight = 0;
		if (heightCache.contains(order)) {
			listViewHeight = heightCache.get(order);
		}else{
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null)
				return;

			for (int i = 0; i < order.goods.size(); i++) {
				Goods2 good = order.goods.get(i);
				int goodHeight = 0;
				if (good.storeId != StorePrefs.getInstance().getStoreId() && good.storeId > 0) {
					goodHeight = DeviceUtils.dpToPx(context, 132.0F);
					if (i < 3)
						listViewHeight += goodHeight;
				} else {
					goodHeight = DeviceUtils.dpToPx(context, 102.0F);
					if (i < 3)
						listViewHeight += goodHeight;
				}

			}
			// The divider count comes from the adapter's full item count, not from the three rows
			// that are measured.
			listViewHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
			heightCache.put(order, listViewHeight);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = listViewHeight;
		listView.setLayoutParams(params);
	}

	/**
	 * Sorts the given list in place with OrderComparator.
	 */
	public void sortOrders(List<Order> orders)
	{
		Collections.sort(orders, new OrderComparator());
	}

	/**
	 * Orders with a higher top value come first. Equal top values put the newest first, using the
	 * time field picked by order1's state: createTime for 0, acceptTime for 1, deliveryTime for 2,
	 * and closeTime for 3 and 4. Any other state ties at 0. Example: two unpinned state-0 orders
	 * created at 1000 and 2000 sort as 2000, then 1000. Only order1's state chooses the field.
	 */
	public class OrderComparator implements Comparator<Order>
	{
		@Override
		public int compare(Order order1, Order order2)
		{
			if (order1.top > order2.top)
			{
				return -1;
			}
			else if (order1.top < order2.top)
			{
				return 1;
			}
			else
			{
				if (order1.orderState == 0)
				{
					if (order2.createTime > order1.createTime)
						return 1;
					else if (order2.createTime == order1.createTime)
						return 0;
					else if (order2.createTime < order1.createTime)
						return -1;
				}
				else if (order1.orderState == 1)
				{
					if (order2.acceptTime == order1.acceptTime)
						return 0;
					else if (order2.acceptTime > order1.acceptTime)
						return 1;
					else if (order2.acceptTime < order1.acceptTime)
						return -1;
				}
				else if (order1.orderState == 2)
				{
					return order2.deliveryTime - order1.deliveryTime;
				}
				else if (order1.orderState == 3 || order1.orderState == 4)
				{
					return order2.closeTime - order1.closeTime;
				}

				return 0;
			}
		}
	}

	/**
	 * Keeps the caller's list itself (the new ArrayList is replaced at once) and does not call
	 * notifyDataSetChanged; callers refresh the view themselves.
	 */
	public void setOrders(List<Order> orders, ViewGroup listView)
	{
		this.orders = new ArrayList<Order>();
		this.orders = orders;
	}

	public void setLoadingView2(LinearLayout loading)
	{
		this.loadingView = loading;
	}

	/**
	 * Same as the two-argument overload: keeps the caller's list and leaves the refresh to the
	 * caller.
	 */
	public void setOrders(List<Order> orders)
	{
		this.orders = new ArrayList<Order>();
		this.orders = orders;
	}

	/**
	 * Also stores the size in itemCount, so the removal callbacks compare against the count the
	 * list last asked for.
	 */
	@Override
	public int getCount()
	{
		this.itemCount = (orders == null ? 0 : orders.size());
		return this.itemCount;
	}

	@Override
	public Object getItem(int position)
	{
		return orders.get(position);
	}

	/**
	 * The id is the position, so an order's id changes once a row above it is removed.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Returns null when no list is set. Otherwise it inflates a row and a holder, or reuses the
	 * holder tagged on convertView. Every listener is rebound on each call because the closures
	 * capture this row's order, position and holder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2)
	{
		if(orders==null)
			return null;
		final Order order = orders.get(position);
		final OrderViewHolder holderCopy;
		View view = null;
		if(convertView==null) {
			view = LayoutInflater.from(context).inflate(R.layout.orderlist_one_item, arg2, false);
			view.setClickable(true);
			final OrderViewHolder holder = new OrderViewHolder();
			holder.showDetailText = (TextView) view.findViewById(R.id.show_orderlist_detail);
			holder.pageLayout = (PageTurningLinearLayout) view;
			holder.goodsList = (ListView) view.findViewById(R.id.orderlist_two);
			holder.goodsAdapter = new OrderGoodsAdapter(context);
			holder.goodsList.setAdapter(holder.goodsAdapter);
			holder.orderIdText = (TextView) view.findViewById(R.id.orderId_tv);
			holder.allPriceLayout = (RelativeLayout) view.findViewById(R.id.all_price_rl);
			holder.orderMsgLayout = (RelativeLayout) view.findViewById(R.id.order_info_three_rl);
			holder.memberNameText = (TextView) view.findViewById(R.id.ordermember_name_tv);
			holder.memberTelText = (TextView) view.findViewById(R.id.ordermember_tel_tv);
			holder.memberAddressText = (TextView) view.findViewById(R.id.ordermember_address_tv);
			holder.memberMsgText = (TextView) view.findViewById(R.id.ordermember_msg_tv);
			holder.confirmText = (TextView) view.findViewById(R.id.order_confirm_tv);
			holder.memberMsgText = (TextView) view.findViewById(R.id.ordermember_msg_tv);
			holder.setTopText = (TextView) view.findViewById(R.id.order_settop);
			holder.memberLayout = (RelativeLayout) view.findViewById(R.id.ordermember_ly);
			holder.deleteImage = (ImageView) view.findViewById(R.id.order_delete_iv);
			holder.goodsOtherText = (TextView) view.findViewById(R.id.goods_other_tv);
			holder.goodsYizhiText = (TextView) view.findViewById(R.id.goods_yizhi_tv);
			holder.goodsNoNumberText = (TextView) view.findViewById(R.id.goods_nonumber_tv);
			holder.overlayLayout = (RelativeLayout) view.findViewById(R.id.order_yinying_ly);
			holder.orderInfoLayout = (LinearLayout) view.findViewById(R.id.goods_order_info_ly);
			holder.memberInfoLayout = (LinearLayout) view.findViewById(R.id.goods_member_info_ly);
			holder.addressText = (TextView) view.findViewById(R.id.goods_address_tv);
			holder.addressCopyText = (TextView) view.findViewById(R.id.address_copy_tv);
			holder.chatText = (TextView) view.findViewById(R.id.goods_chat_tv);
			holder.callText = (TextView) view.findViewById(R.id.goods_call_tv);
			holder.dateMdText = (TextView) view.findViewById(R.id.ordertime_md_tv);
			holder.timeHmText = (TextView) view.findViewById(R.id.ordertime_hm_tv);
			holder.cancelText = (TextView) view.findViewById(R.id.goods_cancell_tv);
			holder.closeText = (TextView) view.findViewById(R.id.goods_ccancell_tv);
			holder.closeReasonText = (TextView) view.findViewById(R.id.order_binfo_tv);
			ImageView iv = (ImageView)view.findViewById(R.id.order_address_iv);
			RelativeLayout infoTwoLayout = (RelativeLayout)view.findViewById(R.id.order_info_two_rl);
			holder.confirmDeleteView = view.findViewById(R.id.confirm_delete_view);

			LinearLayout ll = (LinearLayout)view.findViewById(R.id.order_send_tel_ll);
			holder.sendNameLayout = (LinearLayout) view.findViewById(R.id.order_send_name_ll);
			holder.goodsAddressErrorText = (TextView) view.findViewById(R.id.goods_address_error);
			holder.printText = (TextView) view.findViewById(R.id.goods_print_tv);
			holder.payTypeImage = (ImageView) view.findViewById(R.id.order_paytype_tv);
			holder.allPriceText = (TextView) view.findViewById(R.id.goods_allprices_tv);
			holder.refundImage = (ImageView) view.findViewById(R.id.order_tuikuan_iv);
			holder.couponsLayout = (RelativeLayout) view.findViewById(R.id.ordercoupons_rl);
			ImageView couponsImage = (ImageView)view.findViewById(R.id.ordercoupons_iv);
			holder.couponsNameText = (TextView) view.findViewById(R.id.ordercoupons_name_tv);
			holder.couponsPriceText = (TextView) view.findViewById(R.id.ordercoupons_price_tv);
			holder.couponsLine = (View) view.findViewById(R.id.ordercoupons_line);
			holder.balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_rl);
			holder.balanceView = view.findViewById(R.id.balance_view);
			holder.balancePayText = (TextView) view.findViewById(R.id.balance_paymoney_tv);
			holder.courierNameText = (TextView) view.findViewById(R.id.courier_name);
			holder.courierLayout= (RelativeLayout) view.findViewById(R.id.courier_rl);
			view.setTag(holder);
			holderCopy = holder;
		}else{
			holderCopy = (OrderViewHolder) convertView.getTag();
			view = convertView;
		}
		holderCopy.confirmText.setTag(view);
		//查看更多点击时，转到订单详情
		holderCopy.showDetailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OrderDetailActivity.class);//订单详情界面
				intent.putExtra("order_id", order.orderId);
				context.startActivity(intent);
			}
		});
		//商品超过3款时显示查看更多
		if (order.goods.size()>3)
		{
			holderCopy.showDetailText.setVisibility(View.VISIBLE);
		holderCopy.showDetailText.setText("总计商品"+order.goods.size()+"款,点击进入查看");
		}else {
			holderCopy.showDetailText.setVisibility(View.GONE);
		}

		// Clears the whole ImageLoader memory cache on each bind, then hands this order's goods to
		// the nested adapter.
		ImageLoader.getInstance().clearMemoryCache();
		holderCopy.goodsAdapter.setItems(order.goods);

		// Runs after setItems, so the nested adapter's count, which sets the divider total,
		// matches this order.
		adjustListHeight(order, holderCopy.goodsList);
		String date = DateUtil.formatSecondsTime(order.createTime, "MM月dd日");
		String time = DateUtil.formatSecondsTime(order.createTime, "HH:mm");
		DateUtil.formatSecondsTime(order.createTime, "yyyy-MM-dd");
		holderCopy.dateMdText.setText(date);
		holderCopy.timeHmText.setText(time);

		// Chooses buttons by state. State 0 shows "确认接单" and state 1 shows "确认发货", which is hidden
		// when courier info is on. States 2 and 7 put the delivery time in confirmText and make it
		// unclickable, and states 3 to 5 show closeReason. State 6 shows "修改订单", with delete
		// visibility set by cancelNopay. A cancelNopay other than 0 or 1, or any unlisted state,
		// leaves these views as the recycled row had them.
		switch (order.orderState)
		{
			case 0:
				holderCopy.deleteImage.setVisibility(View.VISIBLE);
				holderCopy.confirmText.setVisibility(View.VISIBLE);
				holderCopy.setTopText.setVisibility(View.VISIBLE);
				holderCopy.confirmDeleteView.setVisibility(View.VISIBLE);
				holderCopy.closeReasonText.setVisibility(View.GONE);
				holderCopy.confirmText.setText("确认接单");
				break;
			case 1:
				holderCopy.deleteImage.setVisibility(View.VISIBLE);
				holderCopy.setTopText.setVisibility(View.VISIBLE);
				holderCopy.confirmDeleteView.setVisibility(View.VISIBLE);
				holderCopy.closeReasonText.setVisibility(View.GONE);
				holderCopy.confirmText.setText("确认发货");
				if(showCourierInfo){
					holderCopy.confirmText.setVisibility(View.GONE);
				}else{
					holderCopy.confirmText.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				holderCopy.deleteImage.setVisibility(View.VISIBLE);
				String times = DateUtil.formatSecondsTime(order.deliveryTime, "HH:mm");
				String ymdtimes=  DateUtil.formatSecondsTime(order.deliveryTime, "yyyy-MM-dd");
				holderCopy.confirmDeleteView.setVisibility(View.GONE);
				holderCopy.confirmText.setVisibility(View.VISIBLE);
				holderCopy.setTopText.setVisibility(View.GONE);
				holderCopy.closeReasonText.setVisibility(View.GONE);
				holderCopy.confirmText.setText("发货时间:  "+ymdtimes+"    "+times);
				holderCopy.setTopText.setText("退单");
				holderCopy.confirmText.setClickable(false);
				break;
			case 7:
				holderCopy.deleteImage.setVisibility(View.GONE);
				String times7 = DateUtil.formatSecondsTime(order.deliveryTime, "HH:mm");
				String ymdtimes7=  DateUtil.formatSecondsTime(order.deliveryTime, "yyyy-MM-dd");
				holderCopy.confirmDeleteView.setVisibility(View.VISIBLE);
				holderCopy.confirmText.setVisibility(View.VISIBLE);
				holderCopy.setTopText.setVisibility(View.VISIBLE);
				holderCopy.closeReasonText.setVisibility(View.GONE);
				holderCopy.confirmText.setText("发货时间:  "+ymdtimes7+"    "+times7);
				holderCopy.setTopText.setText("退单");
				holderCopy.confirmText.setClickable(false);
				break;
			case 3:
			case 4:
			case 5:
				holderCopy.deleteImage.setVisibility(View.VISIBLE);
				holderCopy.confirmText.setVisibility(View.GONE);
				holderCopy.setTopText.setVisibility(View.GONE);
				holderCopy.closeReasonText.setVisibility(View.VISIBLE);
				holderCopy.confirmDeleteView.setVisibility(View.GONE);
				holderCopy.closeReasonText.setText(order.closeReason);
				break;
			case 6:
				if(order.cancelNopay == 0){
					holderCopy.deleteImage.setVisibility(View.INVISIBLE);
				}else if (order.cancelNopay == 1) {
					holderCopy.deleteImage.setVisibility(View.VISIBLE);
				}else {
					break;
				}
				holderCopy.confirmText.setVisibility(View.VISIBLE);
				holderCopy.setTopText.setVisibility(View.VISIBLE);
				holderCopy.confirmDeleteView.setVisibility(View.VISIBLE);
				holderCopy.closeReasonText.setVisibility(View.GONE);
				holderCopy.confirmText.setText("修改订单");
				break;
			default:
				break;
		}
		if (showCourierInfo) {
			holderCopy.courierLayout.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(order.courierName)){
				holderCopy.courierNameText.setText("待配送");
			}else {
				holderCopy.courierNameText.setText("配送员:" + order.courierName);
			}
		}else {
			holderCopy.courierLayout.setVisibility(View.GONE);
		}
		holderCopy.orderIdText.setText(order.orderId+"");
		holderCopy.memberNameText.setText(order.orderMemberName);
		holderCopy.memberTelText.setText(order.orderMemberTel);
		holderCopy.memberAddressText.setText(order.address);
		// The message row hides only when the message is blank and getToStore is 0. A non-zero
		// getToStore is in seconds and becomes milliseconds for formatChatTime; for example,
		// 1700000000 becomes 1700000000000.
		if(TextUtils.isEmpty(order.orderMsg.toString().trim())&&order.getToStore==0){
			holderCopy.orderMsgLayout.setVisibility(View.GONE);
		}else{
			holderCopy.orderMsgLayout.setVisibility(View.VISIBLE);

			long getToStore = order.getToStore*1000L;
			if(order.getToStore==0) {
				holderCopy.memberMsgText.setText(order.orderMsg);
			}else{
				holderCopy.memberMsgText.setText(order.orderMsg+" ［到"+order.pickupStoreName+"店自提］具体到店时间为："+DateUtil.formatChatTime(context,getToStore));
			}
		}
		// The shown total adds the credit, platform credit and platform coupon amounts back onto
		// totalPrice. Example: 18.5 + 1 + 0.5 + 0 displays as "20.00". allPrices is the sum of
		// quantity times unit price over every good.
		DecimalFormat df = new DecimalFormat("0.00");
		String orderprice = df.format(order.totalPrice+order.creditsExMoney+order.platformCreditsExMoney+order.platformCouponsMoney); //原订单金额
		holderCopy.allPriceText.setText(StorePrefs.getInstance().getCurrencySymbol()+orderprice);
		double allPrices = 0;
		for(int i=0;i<order.goods.size();i++){
			allPrices+=order.goods.get(i).gouNum*order.goods.get(i).goodsPrice;
		}

		// Records this card in swipeLayout first, so any result that follows animates it. For
		// states 0, 1 and 7 it opens the overlay with the order-info panel. State 2 closes the
		// order with code 105, and state 6 deletes it as unpaid with code 107. States 3, 4 and 5
		// ask for confirmation and then delete with code 103.
		holderCopy.deleteImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				swipeLayout = holderCopy.pageLayout;
				if (selectedPosition != -1)
				{
					openPanel.setVisibility(View.GONE);
				}
				selectedPosition = position;

				if(order.orderState != 3 && order.orderState != 4 && order.orderState != 2
						&& order.orderState != 5 && order.orderState != 6){
					openPanel = holderCopy.overlayLayout;
					openPanel.setVisibility(View.VISIBLE);
					holderCopy.memberInfoLayout.setVisibility(View.GONE);
					holderCopy.orderInfoLayout.setVisibility(View.VISIBLE);
				}else {
					if(order.orderState == 2){
						selectedPosition = -1;
						currentPosition = position;
						loadingView.setVisibility(View.VISIBLE);
						orderService.closeOrder(order.orderId, "正常关闭", resultHandler, 105);
					}
					else {
						if(order.orderState == 6){
							selectedPosition = -1;
							currentPosition = position;
							loadingView.setVisibility(View.VISIBLE);
							orderService.deleteNoPayOrder(order.orderId,resultHandler, 107);
						}else{
							selectedPosition = -1;
							currentPosition = position;
							confirmDelete(order);
						}
					}
				}
			}
		});
		// The overlay's visibility is recomputed from selectedPosition on every bind, so a
		// recycled row does not keep another position's open overlay.
		if (selectedPosition == position)
			holderCopy.overlayLayout.setVisibility(View.VISIBLE);
		else
			holderCopy.overlayLayout.setVisibility(View.GONE);

		//关闭按钮
		holderCopy.closeText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});

		holderCopy.cancelText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});


		// The refund badge appears only for paid orders (payType above 0) in state 5. A
		// payFinished below -1 shows the badge without changing its image.
		if(order.payType>0 && order.orderState==5){
			holderCopy.refundImage.setVisibility(View.VISIBLE);
			if (order.payFinished == -1){//-1退款失败
				holderCopy.refundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ontuikuan));
			}else if(order.payFinished == 0){//0退款中
				holderCopy.refundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.tuikuaning));
			}else if(order.payFinished == 1){//1退款成功
				holderCopy.refundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.tuikuanover));
			}else if (order.payFinished>1){
				holderCopy.refundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.tuikuanerror));
			}
		}else{
			holderCopy.refundImage.setVisibility(View.GONE);
		}

		// A pinned row is tinted light yellow, and its button unpins it: top goes to 0 in the DAO,
		// in the Order and in the list entry, and the list is then re-sorted. State-2 rows match
		// neither pin branch and keep whatever pin listener the recycled view had.
		if(order.top!=0 && order.orderState!=2){
			if(order.orderState!=2)
				holderCopy.setTopText.setText("取消置顶");
			holderCopy.couponsLayout.setBackgroundColor(Color.rgb(254, 255, 199));
			holderCopy.goodsList.setBackgroundColor(Color.rgb(254, 255, 199));
			holderCopy.allPriceLayout.setBackgroundColor(Color.rgb(254, 255, 199));
			holderCopy.memberLayout.setBackgroundColor(Color.rgb(254, 255, 199));
			if (order.orderState == 3) {
			}
			holderCopy.deleteImage.setImageResource(R.drawable.orderdelete_top);
			holderCopy.setTopText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (selectedPosition != -1)
					{
						openPanel.setVisibility(View.GONE);
					}
					selectedPosition = -1;
					orderManager.setTop(order.orderId, 0);
					order.top = 0;

					orders.get(position).top = 0;

					new SortTask().execute(0);
				}
			});
		}else if(order.top==0 && order.orderState!=2 && order.orderState != 7){
			if(order.orderState!=2 && order.orderState != 7)
				holderCopy.setTopText.setText("置  顶");

			holderCopy.couponsLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.goodsList.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.memberLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.allPriceLayout.setBackgroundColor(Color.rgb(254, 255, 255));
			holderCopy.deleteImage.setImageResource(R.drawable.order_delete);
			// Pinning stores one more than orderManager.getTopValue() returns. For example, a
			// returned 3 gives top 4, which the comparator puts above rows with top 3.
			holderCopy.setTopText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (selectedPosition != -1)
					{
						openPanel.setVisibility(View.GONE);
					}
					selectedPosition = -1;
					int topId=orderManager.getTopValue();
					orderManager.setTop(order.orderId, topId+1);
					order.top = topId+1;

					orders.get(position).top = topId+1;

					new SortTask().execute(0);

				}
			});
		}else if(order.orderState == 7){
			holderCopy.couponsLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.goodsList.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.memberLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			holderCopy.allPriceLayout.setBackgroundColor(Color.rgb(254, 255, 255));
			holderCopy.deleteImage.setImageResource(R.drawable.order_delete);
			holderCopy.setTopText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					swipeLayout = holderCopy.pageLayout;
					if (selectedPosition != -1)
					{
						openPanel.setVisibility(View.GONE);
					}

					selectedPosition = -1;
					showRefundDialog(order.orderId);
					currentPosition = position;
				}
			});
		}
		// The confirm tap is handed to OrderActionClickListener with this holder, order and
		// position; states 2 and 7 get no new listener here.
		if(order.orderState!=2 && order.orderState != 7){
			holderCopy.confirmText.setOnClickListener(new OrderActionClickListener(this,holderCopy,order,position));
		}

		// Tapping the member block, long-pressing the sender name or long-pressing the call button
		// opens the overlay with the member panel, after hiding any panel already open.
		holderCopy.memberLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selectedPosition != -1)
				{
					openPanel.setVisibility(View.GONE);
				}
				openPanel = holderCopy.overlayLayout;
				selectedPosition = position;
				holderCopy.overlayLayout.setVisibility(View.VISIBLE);
				holderCopy.memberInfoLayout.setVisibility(View.VISIBLE);
				holderCopy.orderInfoLayout.setVisibility(View.GONE);
			}
		});

		holderCopy.sendNameLayout.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{

				if (selectedPosition != -1)
				{
					openPanel.setVisibility(View.GONE);
				}
				openPanel = holderCopy.overlayLayout;
				selectedPosition = position;
				holderCopy.overlayLayout.setVisibility(View.VISIBLE);
				holderCopy.memberInfoLayout.setVisibility(View.VISIBLE);
				holderCopy.orderInfoLayout.setVisibility(View.GONE);
				return true;
			}
		});
		// Each reason button sends its own label text as the close reason, with code 102 for state
		// 0 and 104 for state 1. These buttons sit in the overlay opened by the delete tap, which
		// already recorded swipeLayout for the page turn.
		holderCopy.goodsOtherText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);
				if (order.orderState == 0)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsOtherText.getText().toString(), resultHandler, 102);

				} else if (order.orderState == 1)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsOtherText.getText().toString(), resultHandler, 104);

				}
				currentPosition = position;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});
		holderCopy.goodsYizhiText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);
				if (order.orderState == 0)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsYizhiText.getText().toString(), resultHandler, 102);
				} else if (order.orderState == 1)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsYizhiText.getText().toString(), resultHandler, 104);
				}
				currentPosition = position;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});
		holderCopy.goodsNoNumberText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);
				if (order.orderState == 0)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsNoNumberText.getText().toString(), resultHandler, 102);
				} else if (order.orderState == 1)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsNoNumberText.getText().toString(), resultHandler, 104);
				}
				currentPosition = position;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});
		holderCopy.goodsAddressErrorText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				loadingView.setVisibility(View.VISIBLE);

				if (order.orderState == 0)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsAddressErrorText.getText().toString(), resultHandler, 102);
				} else if (order.orderState == 1)
				{
					orderService.closeOrder(order.orderId, holderCopy.goodsAddressErrorText.getText().toString(), resultHandler, 104);
				}
				currentPosition = position;
				holderCopy.overlayLayout.setVisibility(View.GONE);
			}
		});


		// Map type "2" opens the Google map screen with the order's coordinates; any other value
		// opens the Baidu screen with only the address and member name.
		holderCopy.addressText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);

				Intent intent=null;
				if(StorePrefs.getInstance().getMapType().equalsIgnoreCase("2"))
				{
					intent = new Intent(context, GoogleMapViewActivity.class);
					intent.putExtra("address",order.address);
					intent.putExtra("member_name",order.memberName);
					intent.putExtra("orderlongitude",order.longitude);
					intent.putExtra("orderlatitude",order.latitude);
				}else {
					intent = new Intent(context, BaiDuMapViewActivity.class);
					intent.putExtra("address",order.address);
					intent.putExtra("member_name",order.memberName);
				}
				context.startActivity(intent);
			}
		});

		// Copies name, phone and address as three plain-text lines to the system clipboard.
		holderCopy.addressCopyText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);

				StringBuilder buffer = new StringBuilder();

                buffer.append("姓名: ").append(order.orderMemberName);
                buffer.append("\n电话: ").append(order.orderMemberTel);
                buffer.append("\n地址: ").append(order.address);

				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("data", buffer.toString());
				cmb.setPrimaryClip(clipData);
				Toast.makeText(context, "已复制到剪切版", Toast.LENGTH_LONG).show();
			}
		});

		// Opens a chat with the member's name as jid; the title is built by NameFormatter from the
		// member id that MemberDao finds for that name.
		holderCopy.chatText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);
				Intent intent = new Intent(context, ChatDetailActivity.class);
				intent.putExtra("jid",""+order.memberName);
				intent.putExtra("type",0);
				intent.putExtra("title", NameFormatter.format(MemberDao.getInstance().getMemberIdByName(order.memberName)));
				context.startActivity(intent);
			}
		});

		// ACTION_DIAL opens the dialer with the number filled in, without placing the call.
		holderCopy.callText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);

				Uri uri = Uri.parse("tel:" + order.orderMemberTel);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(uri);
				context.startActivity(intent);

			}
		});

		holderCopy.callText.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View arg0)
			{
				if (selectedPosition != -1)
				{
					openPanel.setVisibility(View.GONE);
				}
				openPanel = holderCopy.overlayLayout;
				selectedPosition = position;
				holderCopy.overlayLayout.setVisibility(View.VISIBLE);
				holderCopy.memberInfoLayout.setVisibility(View.VISIBLE);
				holderCopy.orderInfoLayout.setVisibility(View.GONE);
				return true;
			}
		});
		// Tapping any goods row opens the detail screen for the whole order.
		holderCopy.goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent intent = new Intent();
				intent.setClass(context, OrderDetailActivity.class);
				intent.putExtra("order_id", order.orderId);
				context.startActivity(intent);
			}
		});
		// Closes the overlay and prints this order's receipt with LabelPrinter.
		holderCopy.printText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = -1;
				holderCopy.overlayLayout.setVisibility(View.GONE);
				LabelPrinter.printReceipt(order);
			}
		});


		// Pay types 0 to 4 each pick an icon; any other value keeps the icon of the recycled row.
		if(order.payType==0){
			holderCopy.payTypeImage.setImageResource(R.drawable.store_nopay);


		}else if(order.payType==1){
			holderCopy.payTypeImage.setImageResource(R.drawable.store_wx_pay);
		}else if(order.payType==2){
			holderCopy.payTypeImage.setImageResource(R.drawable.unionpay);
		}else if(order.payType==3){
			holderCopy.payTypeImage.setImageResource(R.drawable.store_balancepay);
		}else if(order.payType==4){
			holderCopy.payTypeImage.setImageResource(R.drawable.store_alipay);
		}
		// The coupon row shows only for gouType 1 with extraInfo present, and a positive
		// limitMoney gives the "满…减…" label. Its amount is set only when totalPrice does not
		// exceed the goods sum: total plus balances, credits and platform coupon, minus goods sum
		// and postage. Example: 30 + 5 − 30 − 2 gives "3.00". Otherwise the amount keeps the
		// recycled row's text.
		if(order.gouType == 1 && order.extraInfo != null) {
			holderCopy.couponsLayout.setVisibility(View.VISIBLE);
			holderCopy.couponsLine.setVisibility(View.VISIBLE);
			if (order.extraInfo.limitMoney > 0)
				holderCopy.couponsNameText.setText("满" + order.extraInfo.limitMoney + "减" + order.extraInfo.couponMoney + StorePrefs.getInstance().getCurrencyUnit() + "优惠券");
			else
				holderCopy.couponsNameText.setText(order.extraInfo.couponMoney + StorePrefs.getInstance().getCurrencyUnit() + "优惠券");
			if(!(order.totalPrice>allPrices)) {
				holderCopy.couponsPriceText.setText(StorePrefs.getInstance().getCurrencySymbol()+df.format(order.totalPrice+ order.balance +order.platformBalance
						+ order.creditsExMoney + order.platformCreditsExMoney+order.platformCouponsMoney - allPrices - order.postage));
			}
		}else{
			holderCopy.couponsLayout.setVisibility(View.GONE);
			holderCopy.couponsLine.setVisibility(View.GONE);
		}
		// The balance row shows when either the store or the platform balance is positive, with
		// their sum.
		if(order.balance>0 || order.platformBalance> 0){
			holderCopy.balanceLayout.setVisibility(View.VISIBLE);
			holderCopy.balanceView.setVisibility(View.VISIBLE);
			holderCopy.balancePayText.setText(StorePrefs.getInstance().getCurrencySymbol()+df.format(order.balance+order.platformBalance));
		}else{
			holderCopy.balanceLayout.setVisibility(View.GONE);
			holderCopy.balanceView.setVisibility(View.GONE);
		}
		return view;
	}



	/**
	 * One holder per inflated row, stored as the row's tag, so getView runs findViewById only when
	 * it inflates a new row.
	 */
	static class OrderViewHolder
	{

		TextView showDetailText;
		ListView goodsList;
		OrderGoodsAdapter goodsAdapter;
		TextView orderIdText, memberNameText, memberTelText, memberAddressText, memberMsgText, confirmText, setTopText;
		ImageView deleteImage, refundImage, payTypeImage;
		LinearLayout sendNameLayout;
		RelativeLayout allPriceLayout, orderMsgLayout, balanceLayout, memberLayout, overlayLayout;
		PageTurningLinearLayout pageLayout;
		TextView goodsOtherText, goodsYizhiText, goodsNoNumberText, addressText, addressCopyText, chatText, callText, timeHmText, dateMdText;
		TextView cancelText, closeText, closeReasonText, printText, allPriceText, couponsNameText, couponsPriceText, balancePayText, courierNameText;
		LinearLayout orderInfoLayout, memberInfoLayout;
		RelativeLayout courierLayout, couponsLayout;
		TextView goodsAddressErrorText;
		View couponsLine, confirmDeleteView, balanceView;
	}

}
