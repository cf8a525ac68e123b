/*
 * Lets a user edit a seller member's profile: a Seller is looked up through SellerDao by the
 * "username" intent extra, or a blank Seller is used if none is found, and its values fill the
 * form. On submit, the form values are copied back into that same Seller. If a new avatar was
 * picked, it is uploaded first, and LazyLoader.updateSellerMember is then called with
 * resultHandler, which on success writes the values to AppSettings, broadcasts a refresh and
 * closes the screen. Back navigation checks isModified against the Seller and asks before
 * discarding; pickedImagePath is shared by the picker result, submit, isModified and onDestroy.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Seller;
import app.db.dao.SellerDao;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyLoader;
import com.obnovia.srv.im.settings.AppSettings;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 修改个人资料activity
 */
public class UpdateSellerMemberActivity extends BaseActivity2{
	/**
	 * Set to this activity in onCreate; used for toasts, the inflater, the image picker intent and
	 * LazyLoader.
	 */
	private Context context;
	private ImageView avatarView;
	private EditText nickEdit, telEdit,altTelEdit, nameEdit;
	private RelativeLayout avatarRow, sexRow;
	private TextView sexText,birthdayText;
	/**
	 * Snapshot the form is compared against; submit overwrites its fields with the form values
	 * before any request, so after a submit attempt isModified sees only the avatar path as a
	 * change.
	 */
	private Seller sellerMember;
	/**
	 * Empty means no new avatar was picked; a non-empty value makes submit upload first and makes
	 * isModified return true.
	 */
	private String pickedImagePath = "";
	/**
	 * Shown when a submit starts and hidden when any reply arrives or the avatar upload fails.
	 */
	private LinearLayout waitingView;
	
	/**
	 * One placeholder drawable covers the loading, empty-URI and failure states, with corners
	 * rounded to radius 10; shared by the stored avatar and the picked preview.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.seller_member_icon)
			.showImageForEmptyUri(R.drawable.seller_member_icon)
			.showImageOnFail(R.drawable.seller_member_icon).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10)).build();
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message reply) {
			Bundle b = reply.getData();
			HttpResult result = (HttpResult) b
					.getSerializable("result");
			waitingView.setVisibility(View.GONE);
			switch (reply.what) {
			case 1:
				// Persists the submitted values, as already copied into sellerMember, calls
				// savePrefs, then broadcasts storerefresh before the dialog that finishes the
				// activity.
				if (result.isSuccess()) {
					AppSettings.getInstance().setHandIcon(sellerMember.memberAvatar);
					AppSettings.getInstance().setNickname(sellerMember.memberNickname);
					AppSettings.getInstance().setSex(sellerMember.memberSex);
					AppSettings.getInstance().setTrueName(sellerMember.memberRealName);
					AppSettings.getInstance().setBirthday(sellerMember.memberBirthday);
					AppSettings.getInstance().setGdTel(sellerMember.memberLandline);
					AppSettings.getInstance().setMemberTel(sellerMember.memberTel);
					AppSettings.getInstance().savePrefs();
					Intent intent = new Intent(
							"com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
					sendBroadcast(intent);
					showSuccessDialog();
				} else {
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				break;

			}
		};

	};

	/**
	 * The positive button finishes without sending anything, and the negative one only closes the
	 * dialog, leaving the edits in place.
	 */
	private void confirmDiscard() {
		final ConfirmDialog dialog = new ConfirmDialog(this,
				"UpdateSellerMemberActivity", 1);
		dialog.setMessage("确定要放弃修改个人资料吗？");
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
	private void showSuccessDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, "",
				1);
		dialog.setMessage("恭喜您修改成功!");
		dialog.setTitle("");
		dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
		// Not cancelable, so the only way out is the button that also finishes the activity.
		dialog.setCancelable(false);
		dialog.show();
	}
	private void initTitleBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("修改个人资料", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same discard check as the hardware back key in onKeyDown.
						if (isModified()) {
							confirmDiscard();
						} else {
							finish();
						}
					}
				});
		titleBar.setRightButton("提交", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The nickname is validated before other fields are copied; an empty trimmed value
				// or the literal text "null" stops the submit, though the rejected value has
				// already been stored in sellerMember.
				sellerMember.memberNickname=nickEdit.getText().toString().trim();
				if(TextUtils.isEmpty(sellerMember.memberNickname)){
					Toast.makeText(context, "昵称不能为空!", Toast.LENGTH_LONG).show();
					return;

				}else if(sellerMember.memberNickname.equals("null")){
					Toast.makeText(context, "昵称不能为null，请重新设置！", Toast.LENGTH_LONG).show();
					return;
				}
				sellerMember.memberTel=telEdit.getText().toString().trim();
				sellerMember.memberRealName=nameEdit.getText().toString().trim();
				sellerMember.memberBirthday=birthdayText.getText().toString().trim();
				sellerMember.memberLandline=altTelEdit.getText().toString().trim();
				// "男" maps to 0 and any other text to 1, matching initViews and isModified.
				String sex=(sexText.getText().toString().trim());
				if(sex.equals("男")){
					sellerMember.memberSex=0;
				}else{
					sellerMember.memberSex=1;
				}
				
				waitingView.setVisibility(View.VISIBLE);
				
                // With a picked image, the update is sent only after the upload succeeds, carrying
                // the URL from UploadCallback2.parseUrl; otherwise memberAvatar keeps its loaded
                // value.
                if (!TextUtils.isEmpty(pickedImagePath)) {
                    TransferClient.getInstance().uploadImage(pickedImagePath, new UploadCallback2() {
                        @Override
                        public void onSuccess(Object arg) {
                            String url = (String) arg;
                            sellerMember.memberAvatar=UploadCallback2.parseUrl(url);
                            new LazyLoader(context, resultHandler,
            						1).updateSellerMember(sellerMember);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                        	System.out.println("礼品图片上传失败");
                        	// No update request is sent on failure; the form stays open for a
                        	// retry.
                        	waitingView.setVisibility(View.GONE);
                        	Toast.makeText(context, "头像上传失败，请重试!", Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                	new LazyLoader(context, resultHandler,
    						1).updateSellerMember(sellerMember);
				}

				
			}

		});
	}

	private void initViews() {
		avatarView = (ImageView) findViewById(R.id.seller_iv);
		//头像
		ImageLoader.getInstance().displayImage(sellerMember.memberAvatar, avatarView,displayOptions);
		nickEdit = (EditText) findViewById(R.id.seller_nick); 
		// The literal "null" is treated as no nickname and leaves the field blank; isModified then
		// compares "null" with "" and reports a change.
		if(!sellerMember.memberNickname.equals("null")){
			 nickEdit.setText(sellerMember.memberNickname);//昵称
		}
	
		nameEdit = (EditText) findViewById(R.id.seller_name);
		nameEdit.setText(sellerMember.memberRealName);
		birthdayText = (TextView) findViewById(R.id.seller_birthday);
		birthdayText.setText(sellerMember.memberBirthday);
		birthdayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		altTelEdit=(EditText) findViewById(R.id.seller_gdtel);
		altTelEdit.setText(sellerMember.memberLandline);
		telEdit=(EditText) findViewById(R.id.seller_tel);
		telEdit.setText(sellerMember.memberTel);
		sexText = (TextView) findViewById(R.id.seller_sex);
		// 0 shows "男"; any other value shows "女".
		if (sellerMember.memberSex ==0) {
			sexText.setText("男");
		}else{
			sexText.setText("女");
		}
		
		sexRow = (RelativeLayout) findViewById(R.id.seller_rl4);
		avatarRow = (RelativeLayout) findViewById(R.id.seller_rl1);
		waitingView=(LinearLayout) findViewById(R.id.xunxin_waiting);

		avatarRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickAvatar();
			}
		});
		sexRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSexPicker();
			}
		});

		
	}
	/**
	 * Returns true at the first trimmed form value that differs from sellerMember; sex is compared
	 * through the same text-to-number mapping, and any picked avatar counts as a change.
	 */
	private boolean isModified() {
		if (!(sellerMember.memberNickname.equals(nickEdit.getText().toString().trim()))) {
			return true;
		}
		if (!(sellerMember.memberRealName.equals(nameEdit.getText().toString().trim()))) {
			return true;
		}
		if (!(sellerMember.memberBirthday.equals(birthdayText.getText().toString().trim()))) {
			return true;
		}
		if (!(sellerMember.memberLandline.equals(altTelEdit.getText().toString().trim()))) {
			return true;
		}
		if (!(sellerMember.memberTel.equals(telEdit.getText().toString().trim()))) {
			return true;
		}
		
		String sex=(sexText.getText().toString());
		int sexValue=0;
		if(!sex.equals("男")){
			sexValue=1;
		}else{
			sexValue=0;
		}
		if ((sellerMember.memberSex!=sexValue)) {
			return true;
		}
		if (!TextUtils.isEmpty(pickedImagePath)) {
			return true;
		}
		return false;
	}

	/**
	 * Request code 0 is what onActivityResult checks; the picker is limited to one image, with
	 * zoom enabled.
	 */
	private void pickAvatar() {
		Intent startIntent = new Intent(context,
				MultiBucketChooserActivity.class);
		startIntent
				.putExtra("key_bucket_type",
						MultiBucketChooserActivity.TYPE_IMAGE);
		startIntent.putExtra("key_activity_type",
				"activity_start_for_result");
		startIntent.putExtra("title", "我的头像");
		startIntent.putExtra("MaxPic",
				1);
		startIntent.putExtra("PhotoZoom", true);
		startActivityForResult(startIntent, 0);
	}

	/**
	 * The dialog always opens on today's date, not on the current birthday text; DatePicker months
	 * are 0-based, so picking 5 March 1990 gives month 2 and the text "1990-3-5", without zero
	 * padding.
	 */
	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month,
							int date) {
						birthdayText.setText(year + "-" + (month + 1) + "-"+ date);
						
					}
				}, year, month, day);
		datePickerDialog.show();

	}

	/**
	 * Only sexText changes here; nothing is saved until submit, and the check mark starts on
	 * whichever row matches the current text.
	 */
	protected void showSexPicker() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.sex_item, null);

		RelativeLayout manRl = (RelativeLayout) layout
				.findViewById(R.id.sex_man_rl);
		RelativeLayout womanRl = (RelativeLayout) layout
				.findViewById(R.id.sex_woman_rl);
		ImageView selected1= (ImageView) layout.findViewById(R.id.selected1);
		ImageView selected2 = (ImageView) layout.findViewById(R.id.selected2);
		String sex=(sexText.getText().toString().trim());
		if(sex.equals("男")){
			selected1.setVisibility(View.VISIBLE);
			selected2.setVisibility(View.GONE);
		}else{
			selected1.setVisibility(View.GONE);
			selected2.setVisibility(View.VISIBLE);
		}
		 ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AppBaseTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// show() returns the dialog so the row listeners below can dismiss it after setting the
		// text.
		final AlertDialog dialog = builder.setView(layout).show();

		manRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("男");
				sexText.setText("男");
				dialog.dismiss();
				
			}
		});
		womanRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("女");
				sexText.setText("女");
				dialog.dismiss();
				
			}
		});
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == 0) && (data != null)) {
			ArrayList<String> images = data
					.getStringArrayListExtra("android.intent.extra.STREAM");
			if ((images != null) && (images.size() > 0)) {
				pickedImagePath = images.get(0);
				ImageLoader.getInstance().displayImage("file:///" + pickedImagePath,
						avatarView,displayOptions);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_sellermember_activity);
		// Must be set before initTitleBar and initViews, whose listeners and loaders use it.
		context = this;
		Intent intent = getIntent();
		String sellerToAccount = intent.getStringExtra("username");
		
		// A blank Seller lets the form open even when no stored seller matches the username.
		sellerMember = SellerDao.getInstance().getSellerByName(sellerToAccount);
		if (sellerMember == null) {
			sellerMember = new Seller();
		}
		initTitleBar();
		// Runs after sellerMember is set because it reads its fields into the views; the title bar
		// listeners use views from here only when clicked.
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Passes pickedImagePath to ImageCompressor.deleteFile on every destroy, whether or not
		// the submit succeeded and even when the path is empty.
		ImageCompressor.deleteFile(pickedImagePath);
		super.onDestroy();
	}
	 @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event)  
	    {  
	          
	      if(keyCode   ==   KeyEvent.KEYCODE_BACK) { //按下的如果是BACK
	    	  if (isModified()) {
					confirmDiscard();
				} else {
					finish();
				}
	    	  // Returning true consumes the back key, so the default finish does not run alongside
	    	  // the discard check.
	    	  return true;
	      }  
	        return super .onKeyDown(keyCode, event);  
	    }  
}
