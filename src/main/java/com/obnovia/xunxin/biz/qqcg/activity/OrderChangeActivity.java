/*
 * Edits an existing order passed in as the serialized "orderbean" intent extra and submits the
 * change or a deletion to the server. onCreate runs initViews, which loads the order and wires the
 * buttons, and then fillData, which fills the views and registers reduceWatcher. The order total
 * is recomputed whenever the reduce field changes or messageHandler receives what 2 or 3.
 * OrderHttpInterface replies come back to the same handler as what 1 (change) or 4 (delete). A
 * successful change also sends an IM notice to the buyer, and SendNoticeThread resends it once if
 * it is still pending after three seconds.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;
import app.model2.Order;
import app.model2.Seller;
import app.broadcast.StorePrefs;
import app.db.dao.SellerDao;
import app.net.OrderHttpInterface;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.MediaUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.ImMessage;
import com.obnovia.srv.im.body.BizMessageBody;
import com.obnovia.srv.im.body.MessageBody;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsListAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * 确认修改订单
 */
public class OrderChangeActivity extends BaseActivity2 {

	/**
	 * Set to this in onCreate before initViews runs, because the listeners and HTTP helpers
	 * created there use it.
	 */
	private Context context;
	/**
	 * Loaded in initViews and then read and changed in place by fillData, reduceWatcher,
	 * messageHandler and the Next button; it is what changeOrder finally submits.
	 */
	private Order orderBean;

	private EditText memberNameEdit;    //买家姓名
	private EditText memberTelEdit;     //买家电话
	private EditText memberAddressEdit; //买家地址
	private TextView orderIdText;        //订单号
	private TextView createTimeText;    //创建时间
	private TextView deleteText;         //删除订单
	private ListView goodsListView;     //商品列表
	private TextView couponsUsableText; //优惠券是否可用
	private TextView couponsInfoText;   //优惠券内容
	private View divider;               //优惠券分隔符
	private RelativeLayout couponsLayout; //优惠券模块布局
	private EditText reduceEdit;        //立减优惠
	private TextView oldPayTypeText;    //原支付方式
	private TextView oldAllNumText;     //原商品总数量
	private TextView oldAllMoneyText;	//原合计
	private TextView newAllMoneyText;	//新合计
	private TextView newAllNumText;     //新商品总数量
	private Button nextButton;          //下一步

	private GoodsListAdapter2 goodsAdapter;

	private LinearLayout loadingLayout;

	/**
	 * fillData sets this to 1 for an order that has a coupon, and each recount sets it again; the
	 * Next button turns it into gouType, so a coupon that stops qualifying after a larger
	 * reduction is dropped from the submitted order.
	 */
	private int couponUsable = 0; // 0=不可用， 1= 可用
	/**
	 * Locale.US keeps '.' as the decimal separator so Double.valueOf can parse the output; for
	 * example 19.999 formats as "20.00" and is stored as 20.0.
	 */
	DecimalFormat priceFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	{
		new DisplayImageOptions.Builder()
			               .showImageOnLoading(R.drawable.seller_member_icon)
			               .showImageForEmptyUri(R.drawable.seller_member_icon)
			               .showImageOnFail(R.drawable.seller_member_icon)
			               .cacheInMemory(true).cacheOnDisk(true)
			               .considerExifParams(true)
			               .displayer(new RoundedBitmapDisplayer(10))
			               .build();
	}

	/**
	 * Sums gouNum over the list; quantities 2 and 3 give 5, and an empty list gives 0, which the
	 * Next button rejects.
	 */
	private int countGoods(List<Goods2> list){
		int count = 0;
		for (int i=0;i<list.size();i++){
			count += list.get(i).gouNum;
		}
		return count;
	}
	/**
	 * Measures every row unconstrained and adds the divider gaps between rows, so the list is tall
	 * enough to show all rows without scrolling; for example three 100px rows with a 1px divider
	 * give 302px. It must run after setAdapter because it reads the adapter.
	 */
	public static void fitListViewHeight(ListView listview) {
		ListAdapter listadapter = listview.getAdapter();
		if (listadapter == null) {
			return;
		}
		int xTotalHeight = 0;
		for (int i = 0; i < listadapter.getCount(); i++) {
			View listitem = listadapter.getView(i, null, listview);
			listitem.measure(0, 0);
			xTotalHeight += listitem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = xTotalHeight + listview.getDividerHeight() * (listadapter.getCount() - 1);
		listview.setLayoutParams(params);
	}

	/**
	 * Gross price before the reduction or coupon, as the sum of price times quantity; for example
	 * 2 × 10.0 + 1 × 5.5 gives 25.5.
	 */
	private double calculateTotal(List<Goods2> list){
		double total = 0;
		for (int i=0;i<list.size();i++){
			total += list.get(i).goodsPrice *list.get(i).gouNum ;
		}
		return total;
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		// Every reply first hides the loading layout. The "result" bundle entry is only read in
		// cases 1 and 4.
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data
					.getSerializable("result");

			loadingLayout.setVisibility(View.GONE);

			double total = calculateTotal(orderBean.goods);

			String reduceStr = reduceEdit.getText().toString().trim();
			if (TextUtils.isEmpty(reduceStr)){
				reduceStr = "0";
			}
			// Empty text, or text that does not parse such as a lone "." or "-", counts as zero.
			double reduce = AndroidUtil.parseDouble(reduceStr, 0);
			// Cases 2 and 3 run the same recount as reduceWatcher, and like the watcher they
			// store reduceMoney on the order.
			switch (msg.what) {
				case 2:
					newAllNumText.setText("共"+countGoods(orderBean.goods)+"件");

					double realpay = 0;
					// A reduction above the gross total is replaced by the total. Setting the text
					// fires reduceWatcher once more, and on that pass reduce equals total, so the
					// price becomes 0 and the loop stops. For example, with a total of 25.5,
					// typing 30 turns the field into "25.5".
					if (reduce>total){
						reduceEdit.setText(String.valueOf(total));
						realpay = 0;
					}else{
						realpay = total - reduce;
					}

					if (orderBean.gouType == 1){ //订单使用了优惠券
						// The coupon applies only when the price after the reduction still reaches
						// limitMoney. For example, with a total of 100, a limit of 80 and a coupon
						// of 20, a reduction of 10 gives 90, which qualifies, so the price is 70.
						// A reduction of 30 gives 70, which does not qualify, so the price stays
						// 70 and the coupon is marked unusable. Math.max keeps the price from
						// going negative.
						if (orderBean.extraInfo.limitMoney<=realpay){  // 比较现金券
							realpay = Math.max(0, realpay - orderBean.extraInfo.couponMoney);
							couponUsable = 1;
						}else{
							couponUsable = 0;
						}
						if (couponUsable == 1){
							couponsUsableText.setText("可用");
						}else{
							couponsUsableText.setText("不可用");
						}
					}
					orderBean.reduceMoney = reduce;
					// Rounding through priceFormat keeps the stored total at two decimals.
					orderBean.totalPrice = Double.valueOf(priceFormat.format(realpay));

					newAllMoneyText.setText("合计:"+ StorePrefs.getInstance().getCurrencySymbol() +orderBean.totalPrice);
					break;
				case 3:
					newAllNumText.setText("共"+countGoods(orderBean.goods)+"件");

					double realpay2  = 0;
					if (reduce>total){
						reduceEdit.setText(String.valueOf(total));
						realpay2  = 0;
					}else{
						realpay2  = total - reduce;
					}
					if (orderBean.gouType == 1){ //订单使用了优惠券
						if (orderBean.extraInfo.limitMoney<=realpay2){  // 比较现金券
							realpay2 = Math.max(0, realpay2 - orderBean.extraInfo.couponMoney);
							couponUsable = 1;
						}else{
							couponUsable = 0;
						}
						if (couponUsable == 1){
							couponsUsableText.setText("可用");
						}else{
							couponsUsableText.setText("不可用");
						}
					}

					orderBean.reduceMoney = reduce;
					orderBean.totalPrice = Double.valueOf(priceFormat.format(realpay2));

					newAllMoneyText.setText("合计:"+ StorePrefs.getInstance().getCurrencySymbol() +orderBean.totalPrice);
					break;
				// On success, broadcasting DownOrderData lets any receiver of that action reload
				// order data before the dialog closes this screen.
				case 4:  //删除订单
					if (result.isSuccess()){
						Intent intentNotify = new Intent();  //发送广播
						intentNotify.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownOrderData");
						context.sendBroadcast(intentNotify);

						showDeleteSuccessDialog();
					}else{
						Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
					}
					break;

				// On success, the sync command and the buyer notice are sent before the dialog, so
				// they happen even if the user never presses the button.
				case 1: //修改订单
					if (result.isSuccess()){
						XunXinBizApplication.postSyncCommand(1);
						sendChangeNotice();
						showModifySuccessDialog();
					}else{
						Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
					}
					break;
			}
		}
	};

	/**
	 * The dialog cannot be cancelled, so its only exit is the button, which also finishes the
	 * activity.
	 */
	private void showDeleteSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this,"", 1);
		dialog.setMessage("删除订单成功!");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				OrderChangeActivity.this.finish();
			}
		}, "确定");
		dialog.setCancelable(false);
		dialog.show();

	}
	/**
	 * Same dialog as the delete case with a different message; pressing the button finishes the
	 * activity.
	 */
	private void showModifySuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this,"", 1);
		dialog.setMessage("修改订单成功!");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				OrderChangeActivity.this.finish();
			}
		}, "确定");
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * The back arrow finishes the activity without saving anything.
	 */
	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("修改订单",Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderChangeActivity.this.finish();
			}
		});
	}

	/**
	 * Registered at the end of fillData, so the new total shown first is the stored totalPrice
	 * until the first edit. After that, each change recomputes from the current goods.
	 */
	private TextWatcher reduceWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			double total = calculateTotal(orderBean.goods);

			String reduceStr = reduceEdit.getText().toString().trim();
			if (TextUtils.isEmpty(reduceStr)){
				reduceStr = "0";
			}
			double reduce = AndroidUtil.parseDouble(reduceStr, 0);
			double realpay = 0;
			if (reduce>total){
				reduceEdit.setText(String.valueOf(total));
				realpay = 0;
			}else{
				realpay = total - reduce;
			}

			if (orderBean.gouType == 1){ //订单使用了优惠券
				if (orderBean.extraInfo.limitMoney<=realpay){  // 比较现金券
					realpay = Math.max(0, realpay - orderBean.extraInfo.couponMoney);
					couponUsable = 1;
				}else{
					couponUsable = 0;
				}
				if (couponUsable == 1){
					couponsUsableText.setText("可用");
				}else{
					couponsUsableText.setText("不可用");
				}
			}

			// Both reduceMoney and totalPrice are updated here, as in messageHandler cases 2 and 3.
			orderBean.reduceMoney = reduce;
			orderBean.totalPrice = Double.valueOf(priceFormat.format(realpay));
			newAllMoneyText.setText("合计:"+ StorePrefs.getInstance().getCurrencySymbol() +orderBean.totalPrice);

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {

		}
	};

	/**
	 * The order must be read from the intent first, because the click handlers and the orderState
	 * check below depend on it.
	 */
	private void initViews() {
		((TextView)findViewById(R.id.dollar_tv)).setText("减"+ StorePrefs.getInstance().getCurrencySymbol());
		orderBean  = (Order)getIntent().getSerializableExtra("orderbean");
		loadingLayout = (LinearLayout)findViewById(R.id.xunxin_waiting);

		memberNameEdit = (EditText)findViewById(R.id.member_name_et);
		memberTelEdit = (EditText)findViewById(R.id.member_tel_et);
		memberAddressEdit = (EditText)findViewById(R.id.member_address_et);
		orderIdText = (TextView)findViewById(R.id.orderid_tv);
		createTimeText = (TextView)findViewById(R.id.createtime_tv);
		deleteText = (TextView)findViewById(R.id.delete_tv);
		goodsListView = (ListView)findViewById(R.id.goods_listview);
		couponsUsableText = (TextView)findViewById(R.id.coupons_isuse_tv);
		couponsInfoText = (TextView)findViewById(R.id.couponsinfo_tv);
		divider = (View)findViewById(R.id.line_one);
		couponsLayout = (RelativeLayout)findViewById(R.id.coupons_isuse_rl);

		reduceEdit = (EditText)findViewById(R.id.reduce_et);
		oldPayTypeText = (TextView)findViewById(R.id.old_paytype_tv);
		oldAllNumText = (TextView)findViewById(R.id.old_allnum_tv);
		oldAllMoneyText = (TextView)findViewById(R.id.old_allmoney_tv);
		newAllMoneyText = (TextView)findViewById(R.id.new_allmoney_tv);
		newAllNumText = (TextView)findViewById(R.id.new_allnum_tv);

		nextButton = (Button)findViewById(R.id.next);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The buyer fields are copied onto the order before validation, so a rejected tap
				// still leaves the edited values on orderBean.
				orderBean.orderMemberName = memberNameEdit.getText().toString().trim();
				orderBean.orderMemberTel = memberTelEdit.getText().toString().trim();
				orderBean.address = memberAddressEdit.getText().toString().trim();

				if (TextUtils.isEmpty(orderBean.orderMemberName)||TextUtils.isEmpty(orderBean.orderMemberTel)
						||TextUtils.isEmpty(orderBean.address)){
					Toast.makeText(context, "送货信息不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				if (countGoods(orderBean.goods)<=0){
					Toast.makeText(context, "商品数量不能未空", Toast.LENGTH_SHORT).show();
					return;
				}

				// The final coupon decision is written to gouType just before submitting, so the
				// server only receives the coupon if the last recount found it usable.
				if (couponUsable == 0){
					orderBean.gouType = 0 ;
				}else{
					orderBean.gouType= 1 ;
				}
				loadingLayout.setVisibility(View.VISIBLE);

				// Request code 1 sends the reply to the handler's change branch.
				OrderHttpInterface orderHttp = new OrderHttpInterface(context,messageHandler,1);
				orderHttp.changeOrder(orderBean);
			}
		});

		// Orders in state 6 cannot be deleted from this screen.
		if (orderBean.orderState == 6){
			deleteText.setVisibility(View.GONE);
		}

		deleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				// Request code 4 sends the reply to the handler's delete branch.
				OrderHttpInterface orderHttp = new OrderHttpInterface(context,messageHandler,4);
				orderHttp.deleteOrder(String.valueOf(orderBean.orderId));
			}
		});
	}

	/**
	 * Fills the read-only order details, the coupon block, the old and new totals and the goods
	 * list, then starts watching the reduce field.
	 */
	private void fillData(){

		memberNameEdit.setText(orderBean.orderMemberName);
		memberTelEdit.setText(orderBean.orderMemberTel);
		memberAddressEdit.setText(orderBean.address);
		orderIdText.setText("订单号:"+orderBean.orderId);

		String createTime = DateUtil.formatSecondsTime(orderBean.createTime, "yyyy-MM-dd HH:mm");
		createTimeText.setText(createTime);

		if (orderBean.gouType == 1){
			divider.setVisibility(View.VISIBLE);
			couponsLayout.setVisibility(View.VISIBLE);
			// With a positive limitMoney the text reads "满limit减amount"; otherwise only the coupon
			// amount and currency unit are shown.
			if (orderBean.extraInfo.limitMoney>0){
				couponsInfoText.setText("满"+orderBean.extraInfo.limitMoney+"减"+orderBean.extraInfo.couponMoney+ StorePrefs.getInstance().getCurrencyUnit() +"优惠券");
			}else{
				couponsInfoText.setText(""+orderBean.extraInfo.couponMoney+ StorePrefs.getInstance().getCurrencyUnit() +"优惠券");
			}

			// A coupon order starts as usable whatever its limit; the first recount checks it
			// against the limit.
			couponsUsableText.setText("可用");
			couponUsable = 1;
		}else{
			divider.setVisibility(View.GONE);
			couponsLayout.setVisibility(View.GONE);
		}

		oldPayTypeText.setText("原: "+orderBean.payName);
		oldAllNumText.setText("共"+countGoods(orderBean.goods)+"件");
		// The old and new totals both start from the stored totalPrice rather than calculateTotal,
		// so they match until something changes.
		oldAllMoneyText.setText("合计:"+ StorePrefs.getInstance().getCurrencySymbol() +orderBean.totalPrice);

		newAllMoneyText.setText("合计:"+ StorePrefs.getInstance().getCurrencySymbol() +orderBean.totalPrice);
		newAllNumText.setText("共"+countGoods(orderBean.goods)+"件");

		// The adapter receives messageHandler, so any message it posts reaches the same recount
		// code as the reduce field.
		goodsAdapter = new GoodsListAdapter2(this,messageHandler);
		goodsAdapter.setGoods(orderBean.goods);
		goodsListView.setAdapter(goodsAdapter);

		fitListViewHeight(goodsListView);

		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The Goods2 object is taken from orderBean.goods itself, so setting goodsFlag
				// here also changes the goods list that is later submitted.
				Goods2 goodsBean = orderBean.goods.get(position);
				goodsBean.goodsFlag = 1;
				bundle.putSerializable("goodsBean", goodsBean);
				bundle.putInt("pre_view", 1);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(context, GoodsDetailActivity.class);
				context.startActivity(intent);
			}
		});

		reduceEdit.addTextChangedListener(reduceWatcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_change_activity);
		// context is assigned before initViews, because the listeners created there capture it.
		context = this;
		initTitleBar();
		initViews();
		fillData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back finishes the activity, and the key is still passed on to super.
			case KeyEvent.KEYCODE_BACK:
				OrderChangeActivity.this.finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	//发送修改通知消息函数
	private void sendChangeNotice(){
		ImMessage notice = new ImMessage();
		String nowString = DateUtil.formatNow("yyyy-MM-dd HH:mm");
		String title = "您的订单号：" + orderBean.orderId + "我们于"+nowString+"已修改。";
		MessageBody messageBody = new MessageBody();
		messageBody.setText(title);
		messageBody.setOrderId(orderBean.orderId);
		messageBody.setCloseReason(orderBean.closeReason);
		messageBody.setOrderState(orderBean.orderState);

		notice.setExternalData(messageBody.toString());
		notice.setType(6);
		notice.setDirection(1);
		notice.setTimestamp(System.currentTimeMillis());
		notice.setSendState(100);
		notice.setText("[订单]");

		String xunxinuserName = AppSettings.getInstance().getNickname();
		if (TextUtils.isEmpty(xunxinuserName)||xunxinuserName.equals("null")){
			xunxinuserName = AppSettings.getInstance().getUsername();
		}
		Seller seller = SellerDao.getInstance().getSellerByMemberId(AppSettings.getInstance().getUserId());
		if (seller != null){
			// When a seller record exists, the sender name becomes "sellerRole-nickname".
			xunxinuserName = seller.sellerRole + "-" + xunxinuserName;
		}
		notice.setStoreId(String.valueOf(StorePrefs.getInstance().getStoreId()));
		notice.setSenderName(xunxinuserName);
		notice.setThumbUrl(StorePrefs.getInstance().getStringValue("store_img"));

		notice.setSenderType(BizMessageBody.SenderType.seller);

		try {
			// Without an IM service no notice is sent; the toast asks the user to contact the
			// buyer.
			if (XunXinBizApplication.getInstance().getImService()!=null){

			}else{
				Toast.makeText(this, "订单提醒失败，请联系买家！", Toast.LENGTH_LONG).show();
				return;
			}
			// The notice is addressed to the order's memberName, with a fresh session id for each
			// send.
			notice.setToUser("" + orderBean.memberName);
			notice.setSessionId(MediaUtils.generateUuid());
			String packetId = XunXinBizApplication.getInstance().sendChatMessage(notice);

			// Only a message that got a non-empty packet id gets the delayed resend check.
			if (packetId != null && !packetId.isEmpty()) {
				notice.setPacketId(packetId);
				new SendNoticeThread(notice).start();
			}


		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Runs off the UI thread and keeps the message whose packetId was already set by
	 * sendChangeNotice.
	 */
	class SendNoticeThread extends Thread{
		private ImMessage msg;
		SendNoticeThread(ImMessage msg){
			this.msg = msg;
		}

		@Override
		public void run() {
			try {
				// Waits 3 seconds before checking the packet id with the IM service. If the
				// service still returns a body for it, removePending is called and the
				// same message is sent again.
				Thread.sleep(3*1000);

				String packetId = msg.getPacketId();
				// Any exception during the wait or the lookup, including a missing IM service, is
				// caught below, and no resend happens.
				String msgBody = XunXinBizApplication.getInstance().getImService().getPendingMessage(packetId);
				if (msgBody != null && !msgBody.isEmpty()){
					XunXinBizApplication.removePending(packetId);
					if (XunXinBizApplication.getInstance().getImService() != null){
						XunXinBizApplication.getInstance().sendChatMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}

	}
}
