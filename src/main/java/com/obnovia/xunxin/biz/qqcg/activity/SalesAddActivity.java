/*
 * Runs the screen that creates a promotion for one goods item, which arrives as the "goodsBean"
 * intent extra. onCreate sets up the title-bar buttons, then calls initViews to bind the widgets
 * and initData to fill them; that order matters because initData writes into the widgets. The
 * long-term toggle changes salesBean.isLongTime directly, and that flag decides whether the submit
 * path reads the date fields. Submitting calls addSales with code 100, and the answer comes back
 * through resultHandler, which either shows the success dialog or a toast with the server message.
 * Both back paths always go through the discard prompt.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;
import app.model2.Sale;
import app.broadcast.SalesBroadcaster;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.MediaUtils;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TimePickerDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 创建促销
 *
 */
public class SalesAddActivity extends BaseActivity2 {
	
	private EditText startTimeEt;
	private EditText endTimeEt;
	private ImageButton openCloseBtn;
	private TextView nameTv;
	private TextView oldPriceTv;
	private EditText nowPriceEt;
	private EditText numEt;
	private LinearLayout progressLayout;
	private SalesUploader bizService;
	private Goods2 goodsBean;
	private Sale salesBean;

	private SalesBroadcaster requestManager;

	private View lineView;
	private LinearLayout setTimeLayout;

	/**
	 * Only the positive button finishes the activity; the negative one just closes the prompt and
	 * leaves the form as it was.
	 */
	private void showDiscardDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "SalesAddActivity", 1);
		dialog.setTitle("确定要放弃添加促销?");
		dialog.setMessage("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}
	
	/**
	 * Shown only from resultHandler after the server reports success; confirming it leaves the
	 * screen.
	 */
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "SalesAddActivity", 1);
		dialog.setTitle("恭喜您添加促销成功!");
		dialog.setMessage("");       
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.show();
	}
	
	private void initData(){
		salesBean = new Sale();
		goodsBean = new Goods2();
		// The Goods2 built on the line before is replaced by the extra; with no "goodsBean" extra
		// getSerializableExtra returns null and the next line fails on it.
		goodsBean = (Goods2) getIntent().getSerializableExtra("goodsBean");
		salesBean.goodsId = (int)goodsBean.goodsId;
		// discount carries the goods' original price, shown struck through in oldPriceTv; the
		// submit check compares the entered price with goodsBean.goodsPrice itself.
		salesBean.discount = goodsBean.goodsPrice;
		salesBean.title = goodsBean.goodsName;
		// Every new promotion starts as long-term, so the first branch below is the one taken here
		// and the date rows start hidden.
		salesBean.isLongTime = 1;
		
		nameTv.setText(salesBean.title);
		oldPriceTv.setText(String.valueOf(salesBean.discount));
		
		if(salesBean.isLongTime == 1){
			openCloseBtn.setBackgroundResource(R.drawable.xunxin_close);
			setTimeLayout.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}else {
			setTimeLayout.setVisibility(View.VISIBLE);
			lineView.setVisibility(View.VISIBLE);
			startTimeEt.setHint("请填写活动开始日期");
			endTimeEt.setHint("请填写活动结束日期");
		}
		
		// Each picker opens on the field's current text, so an empty field opens the picker with
		// an empty string.
		startTimeEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					TimePickerDialog dialog=new TimePickerDialog(SalesAddActivity.this, startTimeEt.getText().toString());
					dialog.pickStartTime(startTimeEt, endTimeEt);
				
			}
		});
		
		endTimeEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					TimePickerDialog dialog=new TimePickerDialog(SalesAddActivity.this, endTimeEt.getText().toString());
					dialog.pickEndTime(endTimeEt);
				
			}
		});
		
		openCloseBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Switching to dated mode (1 to 0) empties both date fields, so no old dates are
				// submitted; switching back only hides them, and submit ignores them while the
				// flag is 1.
				MediaUtils.hideKeyboard(SalesAddActivity.this);
				if(salesBean.isLongTime == 1){
					salesBean.isLongTime = 0;
					startTimeEt.setText("");
					endTimeEt.setText("");
					lineView.setVisibility(View.VISIBLE);
					setTimeLayout.setVisibility(View.VISIBLE);
					openCloseBtn.setBackgroundResource(R.drawable.xunxin_open);
					
				}else {
					salesBean.isLongTime = 1;
					lineView.setVisibility(View.GONE);
					setTimeLayout.setVisibility(View.GONE);
					openCloseBtn.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
	}
	
	/**
	 * SalesBroadcaster is a shared instance whose context is set to this activity; SalesUploader
	 * delivers its results to the Handler passed with each call.
	 */
	private void initViews(){
		requestManager = SalesBroadcaster.getInstance();
		requestManager.setContext(this);
		bizService = new SalesUploader(this, null);
		startTimeEt = (EditText)findViewById(R.id.saleseditor_starttime_et);
		endTimeEt = (EditText)findViewById(R.id.saleseditor_endtime_et);
		openCloseBtn = (ImageButton)findViewById(R.id.saleseditor_octime_iv);
		nameTv = (TextView)findViewById(R.id.saleseditor_name_tv);
		setTimeLayout = (LinearLayout)findViewById(R.id.sales_settime_ll);
		lineView = (View)findViewById(R.id.sales_line_view_big);
		oldPriceTv = (TextView)findViewById(R.id.saleseditor_oldprice_tv);
		// setFlags replaces all of the paint's flags with the strike-through flag alone, so the
		// original price shows crossed out.
		oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  
		nowPriceEt = (EditText)findViewById(R.id.saleseditor_nowprice_et);
		numEt = (EditText)findViewById(R.id.saleseditor_num_et);
		progressLayout = getLoadingLayout();

	}
	
	/**
	 * Receives the addSales reply, an HttpResult stored under "result" in the message bundle; only
	 * code 100 is handled and other codes do nothing.
	 */
	private Handler resultHandler = new Handler(){
		public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		Bundle data = msg.getData();
    		
    		HttpResult resultRoot = null;
    		Object ret = data.getSerializable("result");
    		resultRoot = (HttpResult)ret;
    		
    		switch(msg.what){
    		case 100:
    			if(resultRoot.isSuccess()){
    				Intent intent2 = new Intent();
    				// Both broadcasts and the two SalesBroadcaster calls run before the success
    				// dialog, so other screens can refresh while it is showing.
    				intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_add");
    				sendBroadcast(intent2);
    				requestManager.sendSalesEditorSuccess();
    				requestManager.sendRefreshNowGoods();
    				progressLayout.setVisibility(View.GONE);
    				Intent intent = new Intent();
    				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
    				sendBroadcast(intent);
    				showSuccessDialog();
    				// An exception from the store-wide notification or sync call is only printed,
    				// so it cannot stop the success dialog shown above.
    				try {
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),BroadcastBean.RoleType.all,109, "促销");
						XunXinBizApplication.postSyncCommand(12);
					} catch (Exception e) {
						e.printStackTrace();
					}
    				    			
    			}else{
    				progressLayout.setVisibility(View.GONE);
    				Toast.makeText(SalesAddActivity.this, resultRoot.getMessage(), Toast.LENGTH_SHORT).show();
    			}
    			break;
    		}
    		
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saleseditor_layout_activity);
		TitleBar2 bar = getTitleBar();
		bar.setTitle("新增促销", Color.rgb(0xff,
				0xff, 0xff));
		bar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDiscardDialog();
			}
		});
		// Checks run in order: empty price, non-numeric price, price not below the goods price;
		// each failure shows a toast and sends nothing. With goodsPrice 10.0, "10" is rejected and
		// "9.5" passes.
		bar.setRightButton("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MediaUtils.hideKeyboard(SalesAddActivity.this);
				if (nowPriceEt.getText().toString().equals("")){
					Toast.makeText(SalesAddActivity.this, "请填写促销价", Toast.LENGTH_SHORT).show();
				}else if(!AndroidUtil.isNumber(nowPriceEt.getText().toString())) {
					Toast.makeText(SalesAddActivity.this, "请填写促销价", Toast.LENGTH_SHORT).show();
				}else if(Double.valueOf(nowPriceEt.getText().toString()) >= goodsBean.goodsPrice) {
					Toast.makeText(SalesAddActivity.this, "促销价格必须低于原价", Toast.LENGTH_SHORT).show();
				}else {
					// Locale.US symbols keep a dot as the decimal separator so Double.valueOf can
					// read the result back; "9.456" becomes "9.46".
					DecimalFormat df = new DecimalFormat( "0.00", new DecimalFormatSymbols(Locale.US));  
					String str=df.format(Double.valueOf(nowPriceEt.getText().toString().trim()));
					salesBean.newPrice = Double.valueOf(str);
					
					// An empty quantity field leaves num at the value the new Sale started with.
					if(!TextUtils.isEmpty(numEt.getText().toString())){
						salesBean.num = Integer.valueOf(numEt.getText().toString());
					}
				
					// Long-term promotions skip date parsing, send endTime as Integer.MAX_VALUE
					// and leave startTime at the Sale's initial value.
					if (salesBean.isLongTime == 1){
						salesBean.endTime=Integer.MAX_VALUE;
						salesBean.endTime=Integer.MAX_VALUE;

		    			progressLayout.setVisibility(View.VISIBLE);
		    			bizService.addSales(salesBean, resultHandler, 100);//调用服务器方法
					} else {
						String startTime, endTime;
						startTime = startTimeEt.getText().toString();
						endTime = endTimeEt.getText().toString();
						
						if (startTime.equals("") || endTime.equals("")) {
							Toast.makeText(SalesAddActivity.this, "请填写活动日期", Toast.LENGTH_SHORT).show();
						} else {
							// Parses with the same pattern SalesEditorActivity uses to display
							// stored times; a ParseException is only printed, so the spinner stays
							// hidden and no request is sent.
							SimpleDateFormat simt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
							try {
								Timestamp tp = new Timestamp(simt.parse(startTime).getTime());
								// Dividing by 1000 gives whole epoch seconds, the unit of the
								// Sale's int time fields.
								long t1 = tp.getTime()/1000;
								tp = new Timestamp(simt.parse(endTime).getTime());
								long t2 = tp.getTime()/1000;
								
								// A start equal to the end is accepted; after that, a range whose
								// end has already passed is rejected as expired.
								if(t1 > t2){
									Toast.makeText(SalesAddActivity.this, "开始时间大于结束时间,请重新设置时间",Toast.LENGTH_SHORT).show();

								}else if(t2 < System.currentTimeMillis()/1000){
									Toast.makeText(SalesAddActivity.this, "促销时间已过期",Toast.LENGTH_SHORT).show();

								}else {
									salesBean.startTime = (int)t1;
									salesBean.endTime = (int)t2;
					    			progressLayout.setVisibility(View.VISIBLE);
					    			bizService.addSales(salesBean, resultHandler, 100);//调用服务器方法
								}
								
							} catch (ParseException e) {
								e.printStackTrace();
							}								
						}
					}
				}
			}
		});
		initViews();
		initData();
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and sent to the discard prompt; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDiscardDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
