/*
 * Collects a new prize's name, description, stock, amount, day limit, two on/off switches and an
 * optional picture, then submits them as one Present. The title bar's right button checks the
 * fields and copies them into the Present created in onCreate. If a picture was picked through the
 * chooser opened from the image view, it is uploaded first and its parsed URL is stored before the
 * add task runs; otherwise the task runs at once. Both paths report through resultHandler with
 * code 25, which ends the loading state and then either broadcasts a refresh action and shows a
 * success dialog or toasts the server's message.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model2.Present;

import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

public class AddPrizeActivity extends BaseActivity2 {
	private Context context;
	/**
	 * Empty means no picture was picked. Only onActivityResult sets it, and whether it is empty
	 * decides if the upload step runs before the prize is submitted.
	 */
	private String localImagePath = "";
	private EditText prizeNameInput;
	private EditText prizeDescInput;
	private EditText prizeStockInput;
	private EditText prizeAmountInput;
	private EditText limitDaysInput;
	private ImageView prizeImage;
	private ImageView storePrizeToggle;
	private ImageView xunxinPrizeToggle;
	/**
	 * 1 means on and 0 means off, as the switch fields expect. Both switches start on.
	 */
	private int storeToggleOn = 1;
	private int xunxinToggleOn = 1;
	/**
	 * Created once in onCreate and reused on every tap of the finish button, so stock or amount
	 * left blank on a later try keep the values set by an earlier one.
	 */
	private Present prizeData;
	private LinearLayout loadingLayout;
	/**
	 * The back key leads here. The positive button closes the screen; the negative one only
	 * dismisses the dialog, so the user stays on the form.
	 */
	private void showExitDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "AddPresentActivity", 1);
		dialog.setMessage(getString(R.string.sure_drop_addprize));
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				AddPrizeActivity.this.finish();
			}
		}, "确定");;
		dialog.setNegativeButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");;
		dialog.show();
	}
	/**
	 * The dialog cannot be cancelled, so its only way out is the positive button, which also
	 * closes this screen.
	 */
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
		dialog.setMessage(getString(R.string.addprize_success));
		String sureText = "";
		dialog.setTitle(sureText);
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				AddPrizeActivity.this.finish();
			}
		}, "确定");
		dialog.getDialog().setCancelable(false);
		dialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void initTitleBar() {
		TitleBar2 tb2 = getTitleBar();
		tb2.setTitle("新增奖品", Color.rgb(255, 255, 255));
		tb2.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		tb2.setRightButton("完成", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order: name, then day limit. The name is tested before
				// trimming but stored trimmed. "0+" matches only strings made of zeros, so "000"
				// is refused while "010" passes and parses to 10.
				if(TextUtils.isEmpty(prizeNameInput.getText().toString())){
					Toast.makeText(AddPrizeActivity.this, "奖品名不能为空", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(limitDaysInput
                        .getText().toString().trim())
                        || limitDaysInput.getText().toString().trim()
                        .matches("0+")){
					Toast.makeText(AddPrizeActivity.this, "限制天数不能为0", Toast.LENGTH_SHORT).show();
				}else{
					// An empty field or a zero is refused above, so the days value
					// reaches the server as a whole number parsed from the trimmed text.
					try {
						// Text that is too large for an int, such as 99999999999, fails to parse
						// and is caught below.
						prizeData.day = Integer.valueOf(limitDaysInput
								.getText().toString().trim());
					} catch (NumberFormatException e) {
						Toast.makeText(AddPrizeActivity.this, "限制天数无效", Toast.LENGTH_SHORT).show();
						return;
					}
					prizeData.name =prizeNameInput.getText().toString().trim() ;
					prizeData.description = prizeDescInput.getText().toString()
							.trim();
					// The type is always 1 and the store id comes from the app settings, whatever
					// was typed.
					prizeData.type = 1;
					prizeData.storeId = AppSettings.getInstance().getStoreId();
					// Stock and amount are set only when filled in; otherwise the Present keeps
					// whatever it was constructed with. One that is not a whole number is refused.
					try {
						if (!TextUtils.isEmpty(prizeStockInput.getText()
								.toString().trim()))
							prizeData.num =Integer.valueOf(prizeStockInput.getText()
									.toString().trim());
						if (!TextUtils.isEmpty(prizeAmountInput.getText()
								.toString().trim()))
							prizeData.commonNum = Integer
									.valueOf(prizeAmountInput.getText()
											.toString().trim());
					} catch (NumberFormatException e) {
						Toast.makeText(AddPrizeActivity.this, "数量格式不正确", Toast.LENGTH_SHORT).show();
						return;
					}

					prizeData.commonSwitch = xunxinToggleOn;// 0是关闭 1是开启
					prizeData.prizeSwitch = storeToggleOn;// 0是关闭 1是开启

					// The loading layout is shown before either branch. It is hidden again on
					// upload failure or when resultHandler receives code 25.
					loadingLayout.setVisibility(View.VISIBLE);
					System.out.println("addpresent_mLocalmPath=="+localImagePath);
					if (!TextUtils.isEmpty(localImagePath)) {
						// The upload runs asynchronously. Only its success callback parses the
						// returned URL into pictureUrl and then starts the add task, so a present
						// with a picture is never submitted before its URL is set.
						TransferClient
								.getInstance().uploadImage(localImagePath,
										new UploadCallback2() {
											@Override
											public void onSuccess(Object arg0) {
												String result = (String) arg0;
												handleUploadedImage(result);
											}

											@Override
											public void onFailure(Throwable arg0, String message) {
												loadingLayout.setVisibility(View.GONE);
												Toast.makeText(context, "奖品图片上传失败",
														Toast.LENGTH_LONG).show();
												System.out.println("奖品图片上传失败");
											}

											public void handleUploadedImage(String path) {
												prizeData.pictureUrl = UploadCallback2
														.parseUrl(path);
												
												System.out.println("奖品图片上传路径"+prizeData.pictureUrl);
												new TaskHelper(context,
														resultHandler, 25)
														.addPresent(prizeData);
												System.out.println("奖品图片上传成功");
											}
										});
					} else {
						// With no picture picked, pictureUrl keeps whatever the new Present
						// started with.
						new TaskHelper(context, resultHandler, 25).addPresent(prizeData);
					}

				}
			}
		});
	}
	/**
	 * Both TaskHelper calls pass code 25 with this handler. The HttpResult arrives in the message
	 * data under the key "result", and any other code is ignored.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable(
					"result");
			switch (msg.what) {
			case 25:
				loadingLayout.setVisibility(View.GONE);
				if (result.isSuccess()) {
				         Intent itPresent = new Intent();
				         // The broadcast is sent only on success, just before the success dialog
				         // appears.
				         itPresent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
				         AddPrizeActivity.this.sendBroadcast(itPresent);
							showSuccessDialog();

				} else {
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the chooser opened from the picture view. Only the first returned path
		// is used, which matches MaxPic being 1.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				ArrayList<String> pickedPaths = data
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (pickedPaths != null && pickedPaths.size() > 0) {
					localImagePath = pickedPaths.get(0);
					ImageLoader.getInstance().displayImage(
							"file:///" + localImagePath, prizeImage,
							XunXinBizApplication.getInstance().goodsImageOptions);
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_prize_activity);
		this.context = this;

		// The Present must exist before initTitleBar attaches the finish listener that writes into
		// it.
		prizeData=new Present();
		
		initTitleBar();
		
		// Looking up the views after initTitleBar works because its listeners read them only when
		// tapped.
		prizeImage=(ImageView)findViewById(R.id.add_iv1);
		prizeNameInput = (EditText) findViewById(R.id.pname1);
		prizeDescInput=(EditText) findViewById(R.id.pname2);
		prizeStockInput=(EditText) findViewById(R.id.pname3);
		prizeAmountInput=(EditText) findViewById(R.id.pname5);
		limitDaysInput=(EditText) findViewById(R.id.pexplain1);
		storePrizeToggle=(ImageView)findViewById(R.id.store_prize_oct);
		xunxinPrizeToggle=(ImageView)findViewById(R.id.xunxin_prize_oct);
		
		storePrizeToggle.setVisibility(View.VISIBLE);
		xunxinPrizeToggle.setVisibility(View.VISIBLE);
		
		// The starting background follows the field's initial value, so the icon and the stored
		// switch agree from the first draw.
		if(storeToggleOn==0){
			storePrizeToggle.setBackgroundResource(R.drawable.xunxin_close);
		}else{
			storePrizeToggle.setBackgroundResource(R.drawable.xunxin_open);
		}
		
		storePrizeToggle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each tap flips the value between 0 and 1 and swaps the drawable with it, keeping
				// the icon and the value that gets sent in step.
				if(storeToggleOn==0){
					storeToggleOn=1;
					storePrizeToggle.setBackgroundResource(R.drawable.xunxin_open);
				}else{
					storeToggleOn=0;
					storePrizeToggle.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
		
		if(xunxinToggleOn==0){
			xunxinPrizeToggle.setBackgroundResource(R.drawable.xunxin_close);
		}else{
			xunxinPrizeToggle.setBackgroundResource(R.drawable.xunxin_open);
		}
		xunxinPrizeToggle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(xunxinToggleOn==0){
					xunxinToggleOn=1;
					xunxinPrizeToggle.setBackgroundResource(R.drawable.xunxin_open);
				}else{
					xunxinToggleOn=0;
					xunxinPrizeToggle.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
			
		});
		// Looked up here; it is only shown or hidden after the finish button is tapped, so the
		// later lookup is not a problem.
		loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
		prizeImage.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// 调转到图片
				Intent intent = new Intent(context,
						MultiBucketChooserActivity.class);
				// Asks the chooser for a single image with a square crop and returns the result to
				// onActivityResult with request code 0.
				intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
				intent.putExtra("key_activity_type",
						"activity_start_for_result");
				intent.putExtra("MaxPic", 1);
				// 动态配置截图的宽高比
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("title", "奖品图片");
				intent.putExtra("PhotoZoom", true);
				startActivityForResult(intent, 0);
			}
			
		});
		
	}
	@Override
	protected void onDestroy() {
		// The chosen local path is passed to ImageCompressor.deleteFile whether or not it was
		// uploaded; it is still empty if no picture was picked.
		ImageCompressor.deleteFile(localImagePath);
		super.onDestroy();
	}
	
}
