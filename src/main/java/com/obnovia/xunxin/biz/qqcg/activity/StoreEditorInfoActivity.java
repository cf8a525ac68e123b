/*
 * Edits a store's phone, address, working hours, delivery time and description, starting from the
 * StoreInfo passed in the "mStorebean" extra. Saving shows a progress dialog, copies the five
 * fields back into that object and hands it to LazyClient, whose result reaches saveHandler. On
 * success the handler broadcasts a store refresh, saves the object to StorePrefs and shows a
 * dialog whose button closes the screen. On failure it dismisses the progress dialog and shows a
 * toast.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.AddressPicker;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

/**
 * 编辑资料
 * 
 */
public class StoreEditorInfoActivity extends BaseActivity2{

	private LazyClient storeService;	
	public AlertDialog progressDialog = null;
	private EditText telEdit, addressEdit, timeEdit, workEdit,sotimeEdit;
	private ImageView telDeleteButton, addressDeleteButton;
	private StoreInfo storeBean;
	
	/**
	 * Dismisses progressDialog in both branches, so showProgressDialog must run before the update
	 * request is sent. The local copy is written to StorePrefs only after the server reports
	 * success.
	 */
	private Handler saveHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			HttpResult result = (HttpResult) data.getSerializable("result");
			if (result.isSuccess()) {
				Intent intent = new Intent();
				intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
				sendBroadcast(intent);
				StorePrefs.getInstance().saveStoreInfo(storeBean);
				progressDialog.dismiss();
				showSuccessDialog();
			} else {
				progressDialog.dismiss();
				Toast.makeText(StoreEditorInfoActivity.this, "编辑资料失败", Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * An outside tap cannot close this dialog. Its button both dismisses it and finishes the
	 * activity.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder builder = null;
		final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		builder = new AlertDialog.Builder(wrapper);
		builder.setMessage("恭喜您修改成功?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog exitDialog = builder.create();
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.show();
	}

	private void showProgressDialog() {
		AlertDialog.Builder builder = null;
		final ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		builder = new AlertDialog.Builder(wrapper);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialogvprogressbar, null);
		builder.setView(dialogView);
		progressDialog = builder.create();
		// Touching outside does not close the progress dialog. The save result handler dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Fills the fields from storeBean, so initViews must have run first. Each delete icon clears
	 * only its own field.
	 */
	private void bindListeners(){
		telEdit.setText(storeBean.storeTel);
		addressEdit.setText(storeBean.address);
		timeEdit.setText(storeBean.workingHours);
		sotimeEdit.setText(storeBean.deliveryTime);
		workEdit.setText(storeBean.description);
		telDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				telEdit.setText("");
			}
		});
		addressDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addressEdit.setText("");
			}
		});
		timeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both time fields open an AddressPicker seeded with the field's current text and
				// anchored to that field.
				new AddressPicker(StoreEditorInfoActivity.this, timeEdit.getText().toString())
						.show(timeEdit);
			}
		});
		sotimeEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AddressPicker(StoreEditorInfoActivity.this, sotimeEdit.getText().toString())
				.show(sotimeEdit);
			}
		});
	}

	private void initViews() {
		storeBean = new StoreInfo();
		// storeBean is the object taken from the intent extra, and saving writes the edited values
		// into it directly.
		storeBean = (StoreInfo)getIntent().getSerializableExtra("mStorebean");
		telEdit = (EditText) findViewById(R.id.store_tel_et);
		addressEdit = (EditText) findViewById(R.id.store_address_et);
		timeEdit =  (EditText) findViewById(R.id.store_time_et);
		sotimeEdit = (EditText) findViewById(R.id.store_sotime_et);
		telDeleteButton = (ImageView) findViewById(R.id.store_tel_delete);
		addressDeleteButton = (ImageView) findViewById(R.id.store_adress_delete);
		workEdit = (EditText) findViewById(R.id.store_work_et);
		// Update results from this client are delivered to saveHandler.
		storeService = new LazyClient(this, saveHandler, 0);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_editorinfo_activity);
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("编辑资料",Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton("保存", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The progress dialog is shown first so that saveHandler has a dialog to dismiss.
				// The edited text then overwrites the fields before the request goes out.
				showProgressDialog();
				storeBean.storeTel =telEdit.getText().toString();
				storeBean.address =addressEdit.getText().toString();
				storeBean.workingHours =timeEdit.getText().toString();
				storeBean.deliveryTime =sotimeEdit.getText().toString();
				storeBean.description =workEdit.getText().toString();
				storeService.updateStore(storeBean);
			}
		});
		// Views must be found before bindListeners reads and fills them.
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
