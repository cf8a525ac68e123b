/*
 * Runs the screen that edits an existing promotion, which arrives as the "salesone" intent extra.
 * initData first keeps a deep copy in loadedSale, then fills the form and wires the date pickers
 * and the toggle. The toggle changes only editMode, which is copied into salesBean on submit.
 * Submitting checks the input the same way the add screen does and calls updateSales with code
 * 103, answered through resultHandler. Both back paths call hasChanges, which compares the form
 * with loadedSale, and finish straight away when nothing differs.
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

import app.model2.Sale;
import app.broadcast.SalesBroadcaster;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DateUtil;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 编辑促销
 *
 */
public class SalesEditorActivity extends BaseActivity2 {
	
	private EditText startTimeEt;
	private EditText endTimeEt;
	private TextView nameTv;
	private ImageButton openCloseBtn;
	private TextView oldPriceTv;
	private EditText nowPriceEt;
	private EditText numEt;
	/**
	 * Holds the pending isLongTime choice. It is copied into salesBean only on submit;
	 * hasChanges compares it with loadedSale, the sale as it was opened.
	 */
	private int editMode=0;
	private LinearLayout progressLayout;
	private SalesBroadcaster requestManager;
	
	private SalesUploader bizService;
	
	/**
	 * The sale being edited; submit writes the new values into this object in place before sending
	 * it.
	 */
	private Sale salesBean;
	
	/**
	 * The sale as it was opened. hasChanges compares with this rather than salesBean because
	 * salesBean is changed during submit.
	 */
	private Sale loadedSale;
	
	/**
	 * Makes a deep copy by writing the sale through Java serialization into a byte array and
	 * reading it back, so no nested object is shared with the original; any serialization failure
	 * is rethrown as a RuntimeException.
	 */
	private static Sale copyOf(Sale sale) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(sale);
			out.close();
			return (Sale) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private View lineView;
	private LinearLayout setTimeLayout;
	
	/**
	 * Compares the form's text with loadedSale field by field and returns true at the first
	 * difference.
	 */
	private boolean hasChanges(){
		Sale salesBean = loadedSale;
		// Compares text, not numbers: a stored newPrice of 9.5 reads as "9.5", so typing "9.50"
		// counts as a change.
		if (!String.valueOf(salesBean.newPrice).trim().equals(nowPriceEt.getText().toString().trim())){
			return true;
		}
		if(!String.valueOf(salesBean.num).trim().equals(numEt.getText().toString()))
			return true;

		// Reports a change whenever editMode differs from the opening flag, even if the dates stay
		// the same.
		if(!String.valueOf(salesBean.isLongTime).trim().equals(String.valueOf(editMode).trim()))
			return true;
		// If either date text does not parse, for example an empty field, the catch below skips
		// the date comparison and the method can still return false.
		String startTime = startTimeEt.getText().toString();
		String endTime = endTimeEt.getText().toString();
		SimpleDateFormat simt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		Timestamp tp;
		try {
			tp = new Timestamp(simt.parse(startTime).getTime());
			long t3 = tp.getTime()/1000;
			tp = new Timestamp(simt.parse(endTime).getTime());
			long t4 = tp.getTime()/1000;
			
			// Compares in whole seconds against the stored epoch-second values.
			if((t3 - salesBean.startTime) != 0)
				return true;
			if((t4 - salesBean.endTime) != 0)
				return true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void showDiscardDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "SalesEditorActivity", 1);
		dialog.setTitle("确定要放弃修改?");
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
	 * Confirming sends the refreshNowGoods broadcast before leaving the screen.
	 */
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "SalesEditorActivity", 1);
		dialog.setTitle("恭喜您修改促销成功!");
		dialog.setMessage("");       
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
				sendBroadcast(intent);
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.show();
	}
	
	private void initData(){
		salesBean = new Sale();
		
		// The Sale created on the line before is replaced by the extra, and the copy is taken at
		// once so loadedSale holds the values from before any edit.
		salesBean = (Sale) getIntent().getSerializableExtra("salesone");	
		loadedSale = copyOf(salesBean);
		// editMode starts equal to the stored flag, so hasChanges finds no toggle difference until
		// the button is pressed.
		editMode = salesBean.isLongTime;
		nameTv.setText(salesBean.title);
		oldPriceTv.setText(String.valueOf(salesBean.discount));
		// Prefills with String.valueOf, the same form hasChanges compares with, so an untouched
		// form matches loadedSale.
		nowPriceEt.setText(String.valueOf(salesBean.newPrice));
		numEt.setText(String.valueOf(salesBean.num));
		
		if(salesBean.isLongTime == 1){
			openCloseBtn.setBackgroundResource(R.drawable.xunxin_close);
			setTimeLayout.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}else {
			openCloseBtn.setBackgroundResource(R.drawable.xunxin_open);
            setTimeLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            
            // Stored epoch seconds are formatted with the same pattern that submit and hasChanges
            // parse, so an unchanged field reads back to the same minute.
            String start = DateUtil.formatSecondsTime(salesBean.startTime, "yyyy年MM月dd日 HH:mm");			
            String end = DateUtil.formatSecondsTime(salesBean.endTime, "yyyy年MM月dd日 HH:mm");
			
			startTimeEt.setText(start);
			endTimeEt.setText(end);
		}
		
		startTimeEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog dialog=new TimePickerDialog(SalesEditorActivity.this, startTimeEt.getText().toString());
				dialog.pickStartTime(startTimeEt, endTimeEt);
			}
		});
		
		endTimeEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					TimePickerDialog dialog=new TimePickerDialog(SalesEditorActivity.this, endTimeEt.getText().toString());
					dialog.pickEndTime(endTimeEt);
				
			}
		});
		
		openCloseBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MediaUtils.hideKeyboard(SalesEditorActivity.this);
				// Unlike the add screen, the date fields are not emptied here, so the loaded dates
				// come back when switching to dated mode again.
				if(editMode == 1){
					editMode = 0;
					setTimeLayout.setVisibility(View.VISIBLE);
					lineView.setVisibility(View.VISIBLE);
					openCloseBtn.setBackgroundResource(R.drawable.xunxin_open);
					
				}else {
					editMode = 1;
					lineView.setVisibility(View.GONE);
					setTimeLayout.setVisibility(View.GONE);
					openCloseBtn.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
	}

	private void initViews(){
		
		requestManager = SalesBroadcaster.getInstance();
		requestManager.setContext(this);
		
		bizService = new SalesUploader(this, null);
		startTimeEt = (EditText)findViewById(R.id.saleseditor_starttime_et);
		endTimeEt = (EditText)findViewById(R.id.saleseditor_endtime_et);
		openCloseBtn = (ImageButton)findViewById(R.id.saleseditor_octime_iv);
		nameTv = (TextView)findViewById(R.id.saleseditor_name_tv);
		setTimeLayout = (LinearLayout)findViewById(R.id.sales_settime_ll);
		
		oldPriceTv = (TextView)findViewById(R.id.saleseditor_oldprice_tv);
		oldPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		nowPriceEt = (EditText)findViewById(R.id.saleseditor_nowprice_et);
		numEt = (EditText)findViewById(R.id.saleseditor_num_et);
		lineView = (View)findViewById(R.id.sales_line_view_big);
		progressLayout = getLoadingLayout();

	}
	/**
	 * Receives the updateSales reply under "result"; only code 103 is handled. This screen sends
	 * refreshNowGoods when the success dialog is confirmed rather than here.
	 */
	private Handler resultHandler = new Handler(){
		public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		Bundle data = msg.getData();
    		
    		HttpResult resultRoot = null;
    		Object ret = data.getSerializable("result");
    		resultRoot = (HttpResult)ret;
    		
    		switch(msg.what){
    		
    		case 103://修改促销
    			if(resultRoot.isSuccess()){
    				requestManager.sendSalesEditorSuccess();
    				progressLayout.setVisibility(View.GONE);
    				showSuccessDialog();
    				try {
						// Exceptions from the notification and sync calls are only printed and do
						// not undo the success dialog shown above.
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),BroadcastBean.RoleType.all,109, "促销");
						XunXinBizApplication.postSyncCommand(12);
					} catch (Exception e) {
						e.printStackTrace();
					}

    				
    			}else{
    				progressLayout.setVisibility(View.GONE);
    				Toast.makeText(SalesEditorActivity.this, resultRoot.getMessage(), Toast.LENGTH_SHORT).show();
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
		bar.setTitle("编辑促销", Color.rgb(0xff,
				0xff, 0xff));
		// Leaves at once when hasChanges finds no difference; otherwise asks before discarding the
		// edits.
		bar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(hasChanges()){
					showDiscardDialog();
				}else {
					finish();
				}
				
			}
		});
		bar.setRightButton("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MediaUtils.hideKeyboard(SalesEditorActivity.this);
				if (nowPriceEt.getText().toString().equals("")){
					Toast.makeText(SalesEditorActivity.this, "请填写促销价", Toast.LENGTH_SHORT).show();
				}else if(!AndroidUtil.isNumber(nowPriceEt.getText().toString())) {
					Toast.makeText(SalesEditorActivity.this, "请填写促销价", Toast.LENGTH_SHORT).show();
				}else if(Double.valueOf(nowPriceEt.getText().toString()) >= salesBean.discount) {
					Toast.makeText(SalesEditorActivity.this, "促销价格必须低于原价", Toast.LENGTH_SHORT).show();
				}else {
					// From here on salesBean is changed in place even if the date checks below
					// reject the input; loadedSale keeps the opening values, so hasChanges still
					// reports the edit.
					salesBean.isLongTime = editMode;
					
					DecimalFormat df = new DecimalFormat( "0.00", new DecimalFormatSymbols(Locale.US));  
					String str=df.format(Double.valueOf(nowPriceEt.getText().toString().trim()));
					salesBean.newPrice = Double.valueOf(str);
					
					if(!TextUtils.isEmpty(numEt.getText().toString())){
						salesBean.num = Integer.valueOf(numEt.getText().toString());
					}
												
					// Long-term promotions send endTime as Integer.MAX_VALUE and keep the loaded
					// startTime.
					if (salesBean.isLongTime == 1){
						salesBean.endTime=Integer.MAX_VALUE;
						salesBean.endTime=Integer.MAX_VALUE;
						progressLayout.setVisibility(View.VISIBLE);
						bizService.updateSales(salesBean, resultHandler, 103);
					} else {
						String startTime, endTime;
						startTime = startTimeEt.getText().toString();
						endTime = endTimeEt.getText().toString();
						
						if (startTime.equals("") || endTime.equals("")) {
							Toast.makeText(SalesEditorActivity.this, "请填写活动日期", Toast.LENGTH_SHORT).show();
						} else {
							// A ParseException is only printed, so no request is sent and the
							// spinner stays hidden.
							SimpleDateFormat simt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
							try {
								Timestamp tp = new Timestamp(simt.parse(startTime).getTime());
								long t1 = tp.getTime()/1000;
								tp = new Timestamp(simt.parse(endTime).getTime());
								long t2 = tp.getTime()/1000;
								
								// A start equal to the end is accepted; a range whose end is
								// earlier than now is rejected as expired.
								if(t1 > t2){
									Toast.makeText(SalesEditorActivity.this, "开始时间大于结束时间,请重新设置时间",Toast.LENGTH_SHORT).show();
								}else if(t2 < System.currentTimeMillis()/1000){
									Toast.makeText(SalesEditorActivity.this, "促销时间已过期",Toast.LENGTH_SHORT).show();
								}else {
									salesBean.startTime = (int)t1;
									salesBean.endTime = (int)t2;
									progressLayout.setVisibility(View.VISIBLE);
									bizService.updateSales(salesBean, resultHandler, 103);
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
		// The back key is consumed: it asks only when hasChanges reports an edit and otherwise
		// finishes directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(hasChanges()){
				showDiscardDialog();
			}else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
