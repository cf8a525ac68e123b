/*
 * Logs the user in at start-up and then opens StocktakeMainActivity. On API 23 and above this
 * waits until storage permissions are granted. It first tries to sign in with the username,
 * password and token saved in AppSettings. If any of these is empty, nothing happens until the
 * login button sends the typed account and the Md5Util hash of the typed password.
 * LoginHttpInterface posts the reply to loginHandler as message 100, which writes the returned
 * member and store data to settings and moves on. The fields account and password carry the sent
 * credentials from login to the handler, which saves them.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.net.LoginHttpInterface;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.MediaUtils;
import app.util.Md5Util;
import app.util.NetworkUtil;

import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ui.view.PermissionDeniedDialog;
import com.obnovia.stocktake.ui.view.PermissionRationaleDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SplashActivity extends FragmentActivity {
	/**
	 * Starts at 1 and is never reassigned in this class, so initData always tries the
	 * saved-credentials login first; the login button passes 0 as a parameter instead.
	 */
	private int loginType = 1; //以前保存过信息，可以自动登录，=0则需要输入账号、密码

	private EditText accountEt;

	private EditText passwordEt;

	private Button loginBtn;

	private String account;

	private String password;

	private ProgressDialog progressDialog;

	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The reply travels as a Serializable HttpResult under the key result in the
				// message bundle.
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// A missing key, an unparsable number or an empty store array throws here. The
					// catch shows the message as a toast and the user stays on this screen;
					// savePrefs is then never reached.
					try {
						JSONObject datas = result.getJson().getJSONObject("datas");
						

						AppSettings settings = AppSettings.getInstance();
						settings.setUsername(account);
						settings.setPassword(password);
						settings.setStoreId(datas.getInt("store_id"));
						settings.setUserId(Integer.valueOf(datas.getInt("id")).intValue());
						settings.setNickname(datas.getString("member_nickname"));
						

						settings.setHandIcon(datas.getString("member_avatar"));
						settings.setMemberTel(datas.getString("member_tel"));
						settings.setToken(datas.getString("key"));
						settings.setGdTel(datas.getString("member_gdtel"));
						settings.setBirthday(datas.getString("member_birthday"));
						settings.setSellerRole(datas.getString("seller_role"));
						// member_sex arrives as a string, so a non-numeric value throws
						// NumberFormatException, which the catch below handles.
						settings.setSex(Integer.valueOf(datas.getString("member_sex")).intValue());
						// sig may be absent or JSON null; in that case an empty string is stored.
						settings.setSig(!datas.isNull("sig") ? datas.getString("sig") : "");

						// Only the first store of the array is kept.
						JSONObject jo = datas.getJSONArray("store").getJSONObject(0);
						StoreInfo user = new StoreInfo(jo);
						StorePrefs.getInstance().saveStoreInfo(user);
						settings.savePrefs();
						Intent i = new Intent(SplashActivity.this, StocktakeMainActivity.class);
						startActivity(i);
						finish();
					} catch (Exception e) {
						Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else {
					// If a token from an earlier login exists, a rejected login still opens the
					// main screen; the error toast is shown either way.
					if (!TextUtils.isEmpty(AppSettings.getInstance().getToken())) {
						Intent i = new Intent(SplashActivity.this, StocktakeMainActivity.class);
						startActivity(i);
						finish();
					}
					Toast.makeText(SplashActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Returns false, so login does nothing, when a needed credential is empty. For type 1 these
	 * are the saved username, password and token; otherwise they are the two text fields.
	 * Whitespace-only input passes here and is trimmed later.
	 */
	private boolean checkLoginInput(int loginType) {
		if (loginType == 1) {
			if (TextUtils.isEmpty(AppSettings.getInstance().getUsername())) {
				return false;
			}
			if (TextUtils.isEmpty(AppSettings.getInstance().getPassword())) {
				return false;
			}
			if (TextUtils.isEmpty(AppSettings.getInstance().getToken())) {
				return false;
			}
		} else {
			if (TextUtils.isEmpty(accountEt.getText().toString())) {
				return false;
			}
			if (TextUtils.isEmpty(passwordEt.getText().toString())) {
				return false;
			}
		}

		return true;
	}

	private void login(int loginType) {
		if (checkLoginInput(loginType) == false) {
			return;
		}

		MediaUtils.hideKeyboard(this);
		
		// The saved password is sent as stored, without hashing it again.
		if (loginType == 1) {
			account = AppSettings.getInstance().getUsername();
			password = AppSettings.getInstance().getPassword();
			
			if(NetworkUtil.isNetworkConnected(this)) {
				//有网络，继续
			} else {
				// Offline with saved credentials, the server is skipped and the main screen opens
				// straight after the error dialog.
				NetworkUtil.showNetworkErrorDialog(this);
				startActivity(new Intent(this, StocktakeMainActivity.class));
				finish();
				return;
			}
			
		} else {
			account = accountEt.getText().toString().trim();
			
			password = passwordEt.getText().toString().trim();

			// Tests the field, not the parameter. With the field at 1, the typed plain password is
			// saved so initData can refill the field next time.
			if(this.loginType == 1){
				AppSettings.getInstance().setPlainPassword(password);
				AppSettings.getInstance().savePrefs();
			}
			
			// Only the hash is sent; the saved plain copy keeps the typed text.
			password = Md5Util.md5(password);
			
		}
		
		// The wrapper gives the dialog the AppBaseTheme style; setCancelable(false) keeps it up
		// until loginHandler dismisses it.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(SplashActivity.this, R.style.AppBaseTheme);
		progressDialog = new ProgressDialog(contextThemeWrapper);
		progressDialog.setMessage("正在登录，请稍候...");
		progressDialog.setCancelable(false);
		if (progressDialog != null) {
			progressDialog.show();
		}

		// 100 is the message code that loginHandler checks for.
		new LoginHttpInterface(this, loginHandler, 100).requestLogin(account, password);

	}

	/**
	 * Views are bound and filled from saved settings before the auto-login, so the fields are
	 * ready to edit if that login is skipped or fails.
	 */
	private void initData() {
		bindViews();
		bindListeners();

		accountEt.setText(AppSettings.getInstance().getUsername());
		passwordEt.setText(AppSettings.getInstance().getPlainPassword());

		login(loginType);
	}

	private void bindViews() {
		accountEt = (EditText) findViewById(com.obnovia.stocktake.IdResources.lgMemberEt);
		passwordEt = (EditText) findViewById(com.obnovia.stocktake.IdResources.lgPasswordEt);
		loginBtn = (Button) findViewById(com.obnovia.stocktake.IdResources.lgBtn);
	}

	private void bindListeners() {
		// 点击登陆按钮
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(0);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 系统会调用 finish()
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		// From API 23 the storage permissions are requested at run time and initData waits for the
		// grant. Cancelling the rationale, or a denial, closes the activity. A dialog comes first
		// when the denial is permanent.
		if (Build.VERSION.SDK_INT >= 23) {
			AndPermission.with(this).runtime().permission(
					"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE").rationale(
					new PermissionRationaleDialog(new DialogInterface() {
						@Override
						public void dismiss() {
						}

						@Override
						public void cancel() {
							finish();
						}
					})).onGranted(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							// 权限申请成功
							initData();
						}
					}).onDenied(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							// 权限申请失败
							if (AndPermission.hasAlwaysDeniedPermission(SplashActivity.this, permissions)) {
								new PermissionDeniedDialog(SplashActivity.this).showDeniedDialog(permissions, new DialogInterface() {
									@Override
									public void dismiss() {
									}

									@Override
									public void cancel() {
										finish();
									}
								});
							} else {
								finish();
							}
						}
					}).start();
		} else {
			initData();
		}
		
	}
	
	
}
