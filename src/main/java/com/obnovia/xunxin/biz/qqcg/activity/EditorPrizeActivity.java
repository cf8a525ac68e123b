/*
 * Lets the user edit one prize (a Present passed in by the starting intent) and save it to the
 * server. onCreate fills the form and the two toggle images from the bean. Tapping the image opens
 * a one-picture chooser, then the system crop screen; the cropped bitmap is saved as a JPEG whose
 * path is kept in localPath. The Done button checks the inputs and copies them into the bean. If a
 * new picture was saved, it uploads it first and then calls TaskHelper.updatePresent, whose reply
 * comes back to resultHandler with code 25.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model2.Present;

import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.DateUtil;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 修改奖品
 *
 */
public class EditorPrizeActivity extends BaseActivity2 {

	private EditText nameInput;// 奖品名称
	private EditText descInput;// 兑换说明
	private EditText countInput;// 奖品数量
	private EditText limitCountInput;// 限量
	private EditText limitDaysInput;// 限制天数
	private ImageView prizeImage;// 奖品图片
	private ImageView storeSwitch;// 本店奖品开关
	private ImageView prizeSwitch;// 讯信奖品开关
	private Context context;
	private LinearLayout loadingLayout;
	private Present presentBean;
	// 处理回调
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpResult result = (HttpResult) msg.getData().getSerializable("result");
			// 25 is the code passed to each TaskHelper created in the Done handler, so only save
			// replies take this branch.
			if (msg.what == 25) {
				loadingLayout.setVisibility(View.GONE);
				if (result.isSuccess()) {
					// 发广播刷新数据
					Intent intent = new Intent();
					// Other screens listening for this action can reload their prize lists once
					// the edit has been saved.
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
					sendBroadcast(intent);
					showSuccessDialog();
				} else {
					Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private String localPath = "";

	// 相册、裁剪返回处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser or crop returns another result code and leaves the form unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // 相册
				ArrayList<String> path = data
						.getStringArrayListExtra(Intent.EXTRA_STREAM);
				if (path != null && path.size() > 0) {
					// Only the first chosen path is cropped; the chooser was opened with MaxPic 1.
					cropImage(path.get(0));
				}
				break;

			case 1: // 处理裁剪图片
				// The crop intent sets return-data to true, so the cropped bitmap arrives inline
				// in the "data" extra rather than as a file.
				Bitmap photo = data.getParcelableExtra("data");
				try {
					File sdFile = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
							.getPath()
							+ "/XunXinBiz/picture");
					if (!sdFile.exists()) {
						sdFile.mkdirs();
					}
					// The name has one-second precision. Two crops within the same second reuse
					// one name, and FileOutputStream overwrites that file.
					File imgFile = new File(sdFile, DateUtil.formatNow("yyyyMMddHHmmss")
							+ ".jpg");
					if (!imgFile.exists()) {
						imgFile.createNewFile();
					}
					FileOutputStream out = new FileOutputStream(imgFile);
					boolean written;
					try {
						// If compress returns false, localPath and the preview keep their earlier
						// values, so a failed save never points the upload at a partial file.
						written = photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					// Set after the file is written. The Done button uploads this path, onDestroy
					// deletes it, and a non-empty value counts as unsaved input.
					if (written) {
						localPath = imgFile.toString();
						prizeImage.setImageBitmap(photo);
					}
				} catch (Exception e) {
					// Any I/O failure is only logged, and the previous picture stays selected.
					e.printStackTrace();
				}
			}
		}
	}

	// 裁剪图片
	private void cropImage(String path) {
		Uri localUri = Uri.fromFile(new File(path));
		Intent localIntent = new Intent("com.android.camera.action.CROP");
		localIntent.setDataAndType(localUri, "image/*");
		localIntent.putExtra("crop", "true");
		// An aspect of 1 by 1 asks the crop screen for a square image.
		localIntent.putExtra("aspectX", 1);
		localIntent.putExtra("aspectY", 1);
		localIntent.putExtra("return-data", true);
		localIntent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(localIntent, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_prize_activity);

		context = this;
		presentBean = new Present();
		// The starting intent must carry a Present under "presentBean". Every field read below
		// depends on it, and the Done button edits this same object in place.
		presentBean = (Present) this.getIntent().getSerializableExtra("presentBean");

		initTitleBar();

		prizeImage = (ImageView) this.findViewById(R.id.add_iv1);
		nameInput = (EditText) this.findViewById(R.id.pname1);
		descInput = (EditText) this.findViewById(R.id.pname2);
		countInput = (EditText) this.findViewById(R.id.pname3);
		limitCountInput = (EditText) this.findViewById(R.id.pname5);
		limitDaysInput = (EditText) this.findViewById(R.id.pexplain1);

		storeSwitch = (ImageView) this.findViewById(R.id.store_prize_oct);
		prizeSwitch = (ImageView) this.findViewById(R.id.xunxin_prize_oct);

		storeSwitch.setVisibility(View.VISIBLE);
		prizeSwitch.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(presentBean.pictureUrl)) {
			ImageLoader.getInstance().displayImage(presentBean.pictureUrl, prizeImage,
					XunXinBizApplication.getInstance().goodsImageOptions);
		} else {
			prizeImage.setImageResource(R.drawable.commom_goods);
		}
		// day, num and commonNum are shown as plain numbers, so a loaded 0 appears as the text
		// "0".
		limitDaysInput.setText(String.valueOf(presentBean.day));
		nameInput.setText(presentBean.name);
		descInput.setText(presentBean.description);
		countInput.setText(String.valueOf(presentBean.num));
		limitCountInput.setText(String.valueOf(presentBean.commonNum));

		// The bean's prizeSwitch drives the store toggle view. A value of 0 shows closed and any
		// other value shows open, so a loaded 2 shows open and one click sets it to 0.
		if (presentBean.prizeSwitch == 0) {
			storeSwitch.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			storeSwitch.setBackgroundResource(R.drawable.xunxin_open);
		}
		storeSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (presentBean.prizeSwitch == 0) {
					presentBean.prizeSwitch = 1;
					storeSwitch.setBackgroundResource(R.drawable.xunxin_open);
				} else {
					presentBean.prizeSwitch = 0;
					storeSwitch.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
		});

		// Likewise, the bean's commonSwitch drives the prizeSwitch view. The bean is updated at
		// once, but the change reaches the server only through the Done button.
		if (presentBean.commonSwitch == 0) {
			prizeSwitch.setBackgroundResource(R.drawable.xunxin_close);
		} else {
			prizeSwitch.setBackgroundResource(R.drawable.xunxin_open);
		}
		prizeSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (presentBean.commonSwitch == 0) {
					presentBean.commonSwitch = 1;
					prizeSwitch.setBackgroundResource(R.drawable.xunxin_open);
				} else {
					presentBean.commonSwitch = 0;
					prizeSwitch.setBackgroundResource(R.drawable.xunxin_close);
				}
			}
		});

		loadingLayout = (LinearLayout) this.findViewById(R.id.loading_ly);

		prizeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MultiBucketChooserActivity.class);
				intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
				intent.putExtra("key_activity_type", "activity_start_for_result");
				intent.putExtra("MaxPic", 1);
				intent.putExtra("title", "奖品图片");
				// Request code 0 sends the chosen paths to the gallery branch of onActivityResult,
				// which then starts the crop with code 1.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes the cropped JPEG written in onActivityResult. This runs whether or not an image
		// was picked or uploaded.
		ImageCompressor.deleteFile(localPath);
		super.onDestroy();
	}

	private void showExitDialog() {
		// The confirm button closes the screen without saving. Cancel only dismisses the dialog
		// and keeps the edits.
		ConfirmDialog dialog = new ConfirmDialog(this, "AddPresentActivity", 1);
		dialog.setMessage(this.getString(R.string.sure_drop_editorprize));
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		dialog.setNegativeButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
		dialog.show();
	}

	private void showSuccessDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this, "", 1);
		dialog.setMessage(this.getString(R.string.editorprize_success));
		dialog.setTitle("");
		dialog.setPositiveButton(new DialogButtonListener() {
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		// The dialog cannot be cancelled, so the only way out is the button that finishes the
		// activity after a successful save.
		dialog.getDialog().setCancelable(false);
		dialog.show();
	}

	private boolean hasUnsavedInput() {
		String name = nameInput.getText().toString().trim();
		// onCreate fills the name from the bean, so a loaded non-empty name alone already counts
		// as unsaved input.
		if (!(TextUtils.isEmpty(name))) {
			return true;
		}
		if (!(TextUtils.isEmpty(localPath))) {
			return true;
		}
		return false;
	}

	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("新增奖品", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the hardware back key, the title-bar back button finishes at once without
				// asking.
				finish();
			}
		});
		titleBar.setRightButton("完成", new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order: the name must be non-blank, then the days field must be
				// neither empty nor exactly "0", and only then is it parsed. For example, " 7 " is
				// trimmed to 7, while "abc" shows the invalid-days toast and stops.
				if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
					Toast.makeText(EditorPrizeActivity.this, "奖品名不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (TextUtils.isEmpty(limitDaysInput.getText().toString().trim())
						|| limitDaysInput.getText().toString().trim().equals("0")) {
					Toast.makeText(EditorPrizeActivity.this, "限制天数不能为0",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						presentBean.day = Integer.valueOf(limitDaysInput.getText().toString()
								.trim());
					} catch (NumberFormatException e) {
						Toast.makeText(EditorPrizeActivity.this, "限制天数无效",
								Toast.LENGTH_SHORT).show();
						return;
					}
					presentBean.name = nameInput.getText().toString().trim();
					presentBean.description = descInput.getText().toString().trim();
					// Every saved prize gets type 1 and the store id from the current settings,
					// whatever values it was loaded with.
					presentBean.type = 1;
					presentBean.storeId = AppSettings.getInstance().getStoreId();
					// An empty count or limit field keeps the value loaded from presentBean; one
					// that is not a whole number is refused.
					try {
						// For example, if num was loaded as 50 and the count field is cleared, num
						// stays 50. Typing "x" stops the save before anything is sent.
						if (!(TextUtils.isEmpty(countInput.getText().toString().trim()))) {
							presentBean.num = Integer.valueOf(countInput.getText().toString()
									.trim());
						}

						if (!(TextUtils.isEmpty(limitCountInput.getText().toString().trim()))) {
							presentBean.commonNum = Integer.valueOf(limitCountInput.getText()
									.toString().trim());
						}
					} catch (NumberFormatException e) {
						Toast.makeText(EditorPrizeActivity.this, "数量格式不正确",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The loading layer stays visible until the handler receives code 25 or the
					// upload fails.
					loadingLayout.setVisibility(View.VISIBLE);
					System.out.println("addpresent_mLocalmPath==" + localPath);
					if (!TextUtils.isEmpty(localPath)) {
						// The update is sent only from inside onSuccess, so the new pictureUrl is
						// in place before the server sees the bean.
						TransferClient.getInstance().uploadImage(localPath,
								new UploadCallback2() {

									@Override
									public void onSuccess(Object response) {
										handleUploadedPath((String) response);
									}

									@Override
									public void onFailure(Throwable error,
											String content) {
										// On upload failure, the loading layer is hidden but
										// updatePresent is never called and the form stays open.
										loadingLayout.setVisibility(View.GONE);
										System.out.println("奖品图片上传失败");
									}

									public void handleUploadedPath(String path) {
										// The upload response is turned into the stored picture
										// URL by UploadCallback2.parseUrl.
										presentBean.pictureUrl = UploadCallback2.parseUrl(path);
										System.out.println("奖品图片上传路径"
												+ presentBean.pictureUrl);
										TaskHelper helper = new TaskHelper(context,
												resultHandler, 25);
										helper.updatePresent(presentBean);
										System.out.println("奖品图片上传成功");
									}
								});
					} else {
						// With no new picture, the bean keeps the pictureUrl it was loaded with.
						TaskHelper helper = new TaskHelper(context, resultHandler, 25);
						helper.updatePresent(presentBean);
					}

				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.hasUnsavedInput()) {
				showExitDialog();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the activity's default back handling does
			// not run as well.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
