/*
 * Provides a screen that creates a new seller or edits an existing one, depending on whether a
 * nonzero "seller_id" extra arrives. onCreate loads the stored seller when editing, and the title
 * bar and views then read that state. Submission validates the form, copies the fields into
 * sellerData, uploads a newly picked avatar first when there is one, and then hands the record to
 * LazyLoader. LazyLoader posts its outcome to resultHandler, which updates the settings of the
 * signed-in user, broadcasts a refresh and closes the screen. Back navigation asks before
 * discarding edits.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.SellerDao;
import app.model2.Seller;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyLoader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

/**
 * One activity serves both add and edit modes, and isNewSeller selects the mode. It is its own
 * click listener for the avatar, sex, confirm and delete rows.
 */
public class UpdateSellerActivity extends BaseActivity2 implements
		OnClickListener {

	/**
	 * Local path of the picture picked in the chooser. An empty value means no new avatar, so
	 * submit skips the upload and hasChanges ignores the avatar.
	 */
	private String avatarPath = "";
	/**
	 * Stays true unless onCreate receives a nonzero seller id. It controls the name prefix,
	 * validation, the submit button and whether LazyLoader adds or updates.
	 */
	private boolean isNewSeller = true;
	/**
	 * Starts as a blank Seller for add mode and is replaced by the DAO record in edit mode. The
	 * toggles and submit write into it directly, and it is the object sent to the server.
	 */
	private Seller sellerData = new Seller();
	private Context context;
	private ImageView avatarImage;
	private EditText nameEdit, passwordEdit, roleEdit, nickEdit,
			descriptionEdit, realNameEdit;
	private TextView deleteText, confirmText, sexText, prefixText,
			roleSelectText, orderCheck, storeCheck;
	private RelativeLayout avatarRow, sexRow, orderRow, storeRow, extraRow;
	private LinearLayout waitingLayout;

	/**
	 * Fixed role labels offered by showRoleDialog. The chosen label is copied as text into
	 * roleEdit.
	 */
	CharSequence[] roleNames = { "总经理", "副总经理", "业务员", "销售客服", "售后客服" };

	/**
	 * Shared by both avatar loads. It shows the default member icon while loading, for an empty
	 * URI or on failure, caches in memory and on disk, and rounds corners with radius 10.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.seller_member_icon)
			.showImageForEmptyUri(R.drawable.seller_member_icon)
			.showImageOnFail(R.drawable.seller_member_icon).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10)).build();

	/**
	 * Shows a toast for the first rule that fails and returns false, so submit stops before
	 * touching sellerData.
	 */
	private boolean validateInput() {

		String sellerName;
		// In add mode the account name is the signed-in username joined directly to the typed
		// suffix. For example, "shop1" plus "ab" gives "shop1ab", and that whole string is what
		// gets checked.
		if (isNewSeller) {
			sellerName = AppSettings.getInstance().getUsername()
					+ nameEdit.getText().toString().trim();
		} else {
			sellerName = nameEdit.getText().toString().trim();
		}
		String sellerPassword = passwordEdit.getText().toString().trim();
		String sellerNick = nickEdit.getText().toString().trim();

		// Account and password are mandatory only when adding. When editing, the name field is
		// disabled and an empty password leaves the password unchanged.
		if (isNewSeller) {
			if (TextUtils.isEmpty(sellerName)
					|| TextUtils.isEmpty(sellerPassword)) {
				Toast.makeText(context, "账号、密码不能为空!", Toast.LENGTH_LONG).show();
				return false;
			}

			// matches() must cover the whole string, so the name must be 5 to 15 ASCII letters or
			// digits and not all digits. "shop1ab" passes, while "1234567" and "ab" fail.
			if (!sellerName.matches("[a-zA-Z0-9]{5,15}$")
					|| TextUtils.isDigitsOnly(sellerName)) {
				Toast.makeText(context,
						"账号格式不对！账号由5-15个数字或字母组成,不能为纯数字", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}

		// The nickname is required in both modes, and the literal text "null" is rejected the same
		// way as an empty value.
		if (TextUtils.isEmpty(sellerNick)) {
			Toast.makeText(context, "昵称不能为空，请重新设置！", Toast.LENGTH_LONG).show();
			return false;
		} else if (sellerNick.equals("null")) {
			Toast.makeText(context, "昵称不能为null，请重新设置！", Toast.LENGTH_LONG)
					.show();
			return false;
		}

		// A password that was entered must be 6 to 15 ASCII letters or digits. An empty password
		// skips this check.
		if (!TextUtils.isEmpty(sellerPassword)) {
			if (!sellerPassword.matches("[a-zA-Z0-9]{6,15}$")) {
				Toast.makeText(context, "密码格式不对！密码由6-15个数字或字母组成",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Confirming closes the activity without saving, and cancelling only dismisses the dialog.
	 */
	private void showDiscardDialog() {

		final ConfirmDialog dialog = new ConfirmDialog(this,
				"UpdateSellerActivity", 1);
		dialog.setMessage("确定要放弃提交员工资料吗？");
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
	 * The back button skips the prompt when hasChanges reports nothing edited. The submit button
	 * is added only in add mode.
	 */
	private void setupTitleBar() {

		TitleBar2 actionBar = getTitleBar();
		actionBar.setTitle("修改员工资料", Color.rgb(0xff, 0xff, 0xff));
		actionBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (hasChanges()) {
					showDiscardDialog();
				} else {
					finish();
				}
			}
		});

		if (isNewSeller)
			actionBar.setRightButton("提交", new OnClickListener() {
				@Override
				public void onClick(View v) {
					submit();
				}
			});
	}

	/**
	 * Must run after onCreate has set isNewSeller and sellerData, because it fills the fields from
	 * that record.
	 */
	private void initViews() {

		avatarImage = (ImageView) findViewById(R.id.seller_iv);

		nameEdit = (EditText) findViewById(R.id.seller_name);
		prefixText = (TextView) findViewById(R.id.seller_pre);

		roleEdit = (EditText) findViewById(R.id.seller_role);
		passwordEdit = (EditText) findViewById(R.id.seller_mm);
		nickEdit = (EditText) findViewById(R.id.seller_nick);
		descriptionEdit = (EditText) findViewById(R.id.seller_des);
		realNameEdit = (EditText) findViewById(R.id.seller_tname);
		sexText = (TextView) findViewById(R.id.seller_sex);
		waitingLayout = (LinearLayout) findViewById(R.id.xunxin_waiting);

		sexRow = (RelativeLayout) findViewById(R.id.seller_rl7);
		avatarRow = (RelativeLayout) findViewById(R.id.seller_rl1);

		deleteText = (TextView) findViewById(R.id.seller_del);
		confirmText = (TextView) findViewById(R.id.seller_ok);
		avatarRow.setOnClickListener(this);
		sexRow.setOnClickListener(this);
		deleteText.setOnClickListener(this);
		confirmText.setOnClickListener(this);

		roleSelectText = (TextView) findViewById(R.id.role_select);
		orderCheck = (TextView) findViewById(R.id.seller_order);
		storeCheck = (TextView) findViewById(R.id.seller_store);
		storeRow = (RelativeLayout) findViewById(R.id.seller_rl9);
		orderRow = (RelativeLayout) findViewById(R.id.seller_rl8);

		extraRow = (RelativeLayout) findViewById(R.id.seller_rl10);

		// In add mode the username prefix is shown in front of the name field. In edit mode the
		// existing values are loaded, and the name is locked because it identifies the member.
		if (isNewSeller) {
			extraRow.setVisibility(View.GONE);

			prefixText.setText(AppSettings.getInstance().getUsername() + "-");

		} else {
			prefixText.setVisibility(View.GONE);

			ImageLoader.getInstance().displayImage(sellerData.memberAvatar,
					avatarImage, imageOptions);
			nameEdit.setText(sellerData.memberName);
			nameEdit.setEnabled(false);
			roleEdit.setText(sellerData.sellerRole);
			nickEdit.setText(sellerData.memberNickname);
			realNameEdit.setText(sellerData.memberRealName);
			descriptionEdit.setText(sellerData.description);
		}

		// memberSex 0 maps to the label "男". Any other value shows "女".
		sexText.setText(sellerData.memberSex == 0 ? "男" : "女");

		// Only 0 and 1 set an icon, so any other stored value keeps the layout's default
		// background.
		int allowOrder = sellerData.allowOrder;
		if (allowOrder == 0) {
			orderCheck.setBackgroundResource(R.drawable.unchecked);
		} else if (allowOrder == 1) {
			orderCheck.setBackgroundResource(R.drawable.checked);
		}

		int allowStore = sellerData.allowStore;
		if (allowStore == 0) {
			storeCheck.setBackgroundResource(R.drawable.unchecked);
		} else if (allowStore == 1) {
			storeCheck.setBackgroundResource(R.drawable.checked);
		}

		// Each tap flips the flag between 0 and 1 inside sellerData itself. The new value
		// therefore reaches the server on the next submit without being read back from the view.
		orderRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sellerData.allowOrder == 0) {
					sellerData.allowOrder = 1;
					orderCheck.setBackgroundResource(R.drawable.checked);
				} else if (sellerData.allowOrder == 1) {
					sellerData.allowOrder = 0;
					orderCheck.setBackgroundResource(R.drawable.unchecked);
				}
			}
		});
		storeRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sellerData.allowStore == 0) {
					sellerData.allowStore = 1;
					storeCheck.setBackgroundResource(R.drawable.checked);
				} else if (sellerData.allowStore == 1) {
					sellerData.allowStore = 0;
					storeCheck.setBackgroundResource(R.drawable.unchecked);
				}
			}
		});

		roleSelectText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRoleDialog();
			}
		});
	}

	/**
	 * Compares the form against sellerData. Any typed password or newly picked avatar counts as a
	 * change. A null description is treated as empty so that an untouched empty field does not
	 * count.
	 */
	private boolean hasChanges() {

		if (!TextUtils.isEmpty(passwordEdit.getText().toString().trim()))
			return true;
		if (!sellerData.memberNickname.equals(nickEdit.getText().toString()))
			return true;
		if (!sellerData.memberRealName
				.equals(realNameEdit.getText().toString()))
			return true;
		if (!sellerData.sellerRole.equals(roleEdit.getText().toString()))
			return true;
		if (!TextUtils.equals(sellerData.description == null ? ""
				: sellerData.description, descriptionEdit.getText().toString()))
			return true;
		// Converts the label back to 0 or 1 with the same mapping initViews uses, then compares it
		// with the stored value.
		if ((sellerData.memberSex != (sexText.getText().toString().equals("男") ? 0
				: 1)))
			return true;
		if (!TextUtils.isEmpty(avatarPath))
			return true;
		return false;
	}

	/**
	 * Notifies every role in the current store, using the store id as a string, with code 102 and
	 * tag "seller".
	 */
	private void broadcastSellerRefresh() {
		String bnc = AppSettings.getInstance().getStoreId() + "";
		XunXinBizApplication.sendBroadcastBean(bnc, BroadcastBean.RoleType.all,
				102, "seller");
	}

	/**
	 * Request code 0 is the one onActivityResult handles. MaxPic 1 limits the chooser to a single
	 * picture.
	 */
	private void openAvatarChooser() {

		Intent intent = new Intent(context, MultiBucketChooserActivity.class);
		intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
		intent.putExtra("key_activity_type", "activity_start_for_result");
		intent.putExtra("MaxPic", 1);
		intent.putExtra("PhotoZoom", true);
		intent.putExtra("title", "员工头像");
		startActivityForResult(intent, 0);
	}

	/**
	 * Marks the currently shown sex in the dialog. A tap only changes sexText, and submit later
	 * turns that text into memberSex.
	 */
	private void showSexDialog() {

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.sex_item, null);
		RelativeLayout man = (RelativeLayout) view
				.findViewById(R.id.sex_man_rl);
		RelativeLayout woman = (RelativeLayout) view
				.findViewById(R.id.sex_woman_rl);
		ImageView manIm = (ImageView) view.findViewById(R.id.selected1);
		ImageView womanIm = (ImageView) view.findViewById(R.id.selected2);

		if (sexText.getText().toString().equals("男")) {
			manIm.setVisibility(View.VISIBLE);
			womanIm.setVisibility(View.GONE);
		} else {
			manIm.setVisibility(View.GONE);
			womanIm.setVisibility(View.VISIBLE);
		}

		// The AlertDialog is built on a ContextThemeWrapper so it uses AppBaseTheme. The local
		// variable hides the context field inside this method.
		ContextThemeWrapper context = new ContextThemeWrapper(
				UpdateSellerActivity.this, R.style.AppBaseTheme);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(
				view).show();

		man.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("男");
				sexText.setText("男");
				dialog.dismiss();
			}
		});
		woman.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				System.out.println("女");
				sexText.setText("女");
				dialog.dismiss();
			}
		});
	}

	/**
	 * Validation runs first, so an invalid form leaves sellerData and the spinner untouched.
	 */
	private void submit() {
		if (!validateInput())
			return;

		// Builds the account name the same way validateInput checked it: the username prefix in
		// add mode, the locked field in edit mode.
		sellerData.memberName = isNewSeller ? AppSettings.getInstance()
				.getUsername() + nameEdit.getText().toString().trim()
				: nameEdit.getText().toString().trim();
		// The password is sent in the remark field. It is empty when the user left it blank during
		// an edit.
		sellerData.remark = passwordEdit.getText().toString().trim();
		sellerData.sellerRole = roleEdit.getText().toString().trim();
		sellerData.memberNickname = nickEdit.getText().toString().trim();
		sellerData.memberRealName = realNameEdit.getText().toString().trim();
		sellerData.description = descriptionEdit.getText().toString().trim();
		sellerData.memberRealName = realNameEdit.getText().toString().trim();
		// sellerName mirrors memberName, so both carry the same account name.
		sellerData.sellerName = sellerData.memberName;

		if (sexText.getText().toString().equals("男")) {
			sellerData.memberSex = 0;
		} else
			sellerData.memberSex = 1;

		// resultHandler hides this spinner once the request finishes.
		waitingLayout.setVisibility(View.VISIBLE);

		// When a new picture was picked, the upload must finish first so memberAvatar holds the
		// returned URL before sendRequest runs. If the upload fails, the spinner is hidden, a
		// message is shown and no seller request is sent.
		if (!TextUtils.isEmpty(avatarPath)) {
			System.out.println("member_avatar==" + sellerData.memberAvatar);
			// upload the new avatar first, then send the seller data with its URL
			TransferClient.getInstance().uploadImage(avatarPath,
					new UploadCallback2() {

						@Override
						public void onSuccess(Object response) {
							String result = (String) response;
							// The raw response is a string, and parseUrl turns it into the URL
							// stored as memberAvatar.
							result = UploadCallback2.parseUrl(result);
							handleAvatarUrl(result);
						}

						@Override
						public void onFailure(Throwable t, String info) {

							waitingLayout.setVisibility(View.GONE);
							Toast.makeText(context, "头像上传失败，请重试！",
									Toast.LENGTH_LONG).show();
						}

						public void handleAvatarUrl(String url) {
							sellerData.memberAvatar = url;
							sendRequest();
						}
					});
		} else {
			sendRequest();
		}
	}

	/**
	 * Preselects index 0 each time. Picking an entry writes its label into roleEdit and closes the
	 * dialog.
	 */
	protected void showRoleDialog() {

		ContextThemeWrapper context = new ContextThemeWrapper(
				UpdateSellerActivity.this, R.style.AppBaseTheme);
		new AlertDialog.Builder(context).setSingleChoiceItems(roleNames, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						roleEdit.setText(roleNames[which]);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Only request code 0, the avatar chooser, is handled, and only with RESULT_OK. Other codes
	 * and cancellations leave avatarPath unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Takes the first path from the returned list. A null or empty list keeps the
				// previous selection.
				ArrayList<String> list = data
						.getStringArrayListExtra("android.intent.extra.STREAM");
				if (list != null && list.size() > 0) {
					avatarPath = list.get(0);
					// The picture is only previewed through a file URI here. The upload waits
					// until submit.
					String uri = "file:///" + avatarPath;
					ImageLoader.getInstance().displayImage(uri, avatarImage,
							imageOptions);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Routes taps from the four rows registered in initViews.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.seller_rl1:
			openAvatarChooser();
			break;
		case R.id.seller_rl7:
			showSexDialog();
			break;
		case R.id.seller_ok:
			submit();
			break;
		case R.id.seller_del:
			// A seller whose isConsult is 1 cannot be deleted, and the toast explains why. A
			// seller whose memberId equals the signed-in user's id is also refused.
			if (sellerData.isConsult == 1) {
				Toast.makeText(context, "该员工是咨询客服，请更改咨询客服后再删除！",
						Toast.LENGTH_LONG).show();
				break;
			}
			int userId = AppSettings.getInstance().getUserId();
			if (sellerData.memberId != userId) {
				// Result code 27 tells resultHandler this was a delete.
				new LazyLoader(context, resultHandler, 27).deleteSeller(
						sellerData.sellerId, sellerData.memberId);
			} else
				Toast.makeText(context, "您无法删除自己！", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Setting isNewSeller and sellerData before setupTitleBar and initViews matters, because both
	 * read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_seller_activity);

		context = this;
		// A missing extra defaults to 0, which keeps add mode. Any other id loads that seller from
		// SellerDao and switches to edit mode.
		int id = getIntent().getIntExtra("seller_id", 0);
		if (id != 0) {
			isNewSeller = false;
			sellerData = SellerDao.getInstance().getSellerById(id);
		}

		setupTitleBar();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Called with whatever avatarPath holds, which is the empty string when nothing was
		// picked.
		ImageCompressor.deleteFile(avatarPath);
		super.onDestroy();
	}

	/**
	 * Handles only the back key and consumes it. Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unlike the title bar's back button, add mode always asks before leaving, even when
			// no field was touched.
			if (hasChanges() || isNewSeller) {
				showDiscardDialog();
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 25: seller added, 26: seller updated, 27: seller deleted
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Intent intent1 = new Intent(
					"com.obnovia.xunxin.biz.qqcg.intent.action.DownSellerData");
			sendBroadcast(intent1);
			HttpResult result = (HttpResult) msg.getData().getSerializable(
					"result");
			waitingLayout.setVisibility(View.GONE);

			// Each success path shows a toast, closes the screen and sends the store refresh, then
			// returns. A failed result for codes 25 to 27 falls through to the server message at
			// the end.
			if (msg.what == 25) {
				if (result.isSuccess()) {
					Toast.makeText(context, "添加成功", Toast.LENGTH_LONG).show();
					finish();
					broadcastSellerRefresh();
					return;
				}
			}

			else if (msg.what == 26) {
				if (result.isSuccess()) {
					// When the edited seller is the signed-in account, its avatar, nickname, role,
					// sex and real name are copied into AppSettings and saved. The storerefresh
					// broadcast follows.
					if (sellerData.memberName.equals(AppSettings.getInstance()
							.getUsername())) {
						AppSettings.getInstance().setHandIcon(
								sellerData.memberAvatar);
						AppSettings.getInstance().setNickname(
								sellerData.memberNickname);
						AppSettings.getInstance().setSellerRole(
								sellerData.sellerRole);
						AppSettings.getInstance().setSex(sellerData.memberSex);
						AppSettings.getInstance().setTrueName(
								sellerData.memberRealName);
						AppSettings.getInstance().savePrefs();
						Intent intent5 = new Intent(
								"com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
						sendBroadcast(intent5);
					}

					Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
					finish();
					broadcastSellerRefresh();
					return;
				}

			} else if (msg.what == 27) {
				if (result.isSuccess()) {
					finish();
					Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
					broadcastSellerRefresh();
					return;
				}
			} else {
				// An unrecognized code returns quietly without showing any message.
				return;
			}

			// Reached only when a known request failed, and shows the server's message.
			Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Sends sellerData with code 25 when adding or 26 when updating. The outcome arrives in
	 * resultHandler.
	 */
	protected void sendRequest() {

		if (isNewSeller)
			new LazyLoader(context, resultHandler, 25).addSeller(sellerData);
		else
			new LazyLoader(context, resultHandler, 26).updateSellerMember(sellerData);
	}

}
