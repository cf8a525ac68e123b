/*
 * Logs a store account in and routes it to the next screen. onCreate shows the agreement dialog
 * until it has been accepted, and onResume, once it is accepted, takes one location fix into
 * appSettings. The login button runs doLogin, which checks the agreement tick, the inputs and the
 * network, then sends the account, the MD5 of the password and the stored coordinates through
 * LoginHttpInterface. The reply reaches loginHandler under R.id.login; the handler saves the user,
 * token and store into AppSettings and StorePrefs, then opens the stocktake screen, the
 * store-address editor or the main screen, and finishes this activity.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ServerConfig;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.net.LoginHttpInterface;
import app.net.result.HttpRequestThread;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.Md5Util;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obnovia.lib.view.dialog.AgreementDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.ui.activity.StocktakeMainActivity;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView registerView;
    private TextView callTelView;
    private ProgressDialog progressDialog;
    private String account;
    private String password;

    /**
     * A new client is created on each onResume after the agreement is accepted, and the previous
     * one is stopped first. onDestroy stops it and drops it.
     */
    private LocationClient locationClient = null;// 定位

    /**
     * Its selected state is the agreement tick. doLogin refuses to continue while it is
     * unselected.
     */
    private ImageView agreementCheck;

    @SuppressLint("HandlerLeak")
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages whose what equals R.id.login, the id handed to LoginHttpInterface in
            // doLogin, are handled. The HttpResult arrives in the message bundle under "result".
            if (msg.what == R.id.login) {
                HttpResult result = (HttpResult) msg.getData()
                        .getSerializable("result");
                if (result.isSuccess()) {
                    try {
                        // Each getString, getInt or getJSONArray below throws JSONException when
                        // its key is missing, which sends control to the catch block. There the
                        // dialog is dismissed and a retry toast is shown, and values already set
                        // on appSettings earlier in this block stay set.
                        JSONObject json = result.getJson().getJSONObject("datas");
                        appSettings.setUsername(accountInput.getText().toString().trim());
                        // The password is kept as the MD5 of the trimmed input, the same form
                        // doLogin sends to the server.
                        appSettings.setPassword(Md5Util.md5(passwordInput.getText().toString().trim()));
                        appSettings.setStoreId(json.getInt("store_id"));
                        appSettings.setUserId(Integer.valueOf(json.getInt("id")).intValue());
                        appSettings.setNickname(json.getString("member_nickname"));
                        appSettings.setHandIcon(json.getString("member_avatar"));
                        appSettings.setMemberTel(json.getString("member_tel"));
                        appSettings.setToken(json.getString("key"));
                        appSettings.setGdTel(json.getString("member_gdtel"));
                        appSettings.setBirthday(json.getString("member_birthday"));
                        appSettings.setSellerRole(json.getString("seller_role"));
                        appSettings.setSex(json.optInt("member_sex"));
                        // A sig that is absent or JSON null is stored as an empty string rather
                        // than skipped.
                        if (!json.isNull("sig")) {
                            appSettings.setSig(json.getString("sig"));
                        } else {
                            appSettings.setSig("");
                        }
                        StorePrefs.getInstance().setIsReview(json.getString("is_review"));
                        // Only the first store in the array is used. An empty array throws
                        // JSONException and the login fails through the catch block.
                        JSONObject storejson = json.getJSONArray("store").getJSONObject(0);
                        StoreInfo storeInfo = new StoreInfo(storejson);
                        StorePrefs.getInstance().saveStoreInfo(storeInfo);
                        // Persists the appSettings values set above. The StorePrefs values are
                        // written through their own setters, not by this call.
                        appSettings.savePrefs();
                        if (!json.isNull("pickup_ids")) {
                            StorePrefs.getInstance().setPickupId(json.getInt("pickup_ids"));
                        }
                        if (!json.isNull("ctrl_info")) {
                            JSONObject ctrlObj = json.getJSONObject("ctrl_info");
                            if (!ctrlObj.isNull("quick_in_out_stock_ctrl")) {
                                StorePrefs.getInstance().setQuickInOutStockCtrl(ctrlObj.getString("quick_in_out_stock_ctrl"));
                            }
                        }
                        progressDialog.dismiss();
                        //登录的时候 是否进盘点和控制出入库
                        StorePrefs.getInstance().setIsStockTake(0);
                        // Stocktake mode skips both the IM login and the store-address check.
                        if (!json.isNull("is_stock_take") && "1".equalsIgnoreCase(json.getString("is_stock_take"))) {
                            StorePrefs.getInstance().setIsStockTake(1);
                            LoginActivity.this.goToStocktake();
                        } else {
                            XunXinBizApplication.getInstance().loginIm();
                            // Coordinates of exactly 0,0 are taken to mean the store location was
                            // never set. In that case the user goes to the store editor with the
                            // parsed StoreInfo and gotype 1, and sees a toast, instead of going to
                            // the main screen.
                            if (storeInfo.latitude == 0 && storeInfo.longitude == 0) {
                                Intent intent = new Intent(LoginActivity.this,
                                        StoreEditorInformationActivity.class);
                                intent.putExtra("storeData", storeInfo);
                                intent.putExtra("gotype", 1);
                                LoginActivity.this.startActivity(intent);
                                LoginActivity.this.finish();
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.toast_set_biz_address), Toast.LENGTH_LONG).show();
                            } else {
                                LoginActivity.this.goToMain();
                            }
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();

                    }

                } else {
                    // On a server-side failure the server's message is shown, the error is logged
                    // with its code, and then ServerConfig.reportDefaultVersion is called.
                    Toast.makeText(LoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                    progressDialog.dismiss();
                    LogUtil.errorPair("LoginActivity", "login error:"
                            + result.getCode() + ", desc:" + result.getMessage());
                    ServerConfig.reportDefaultVersion();
                }
            }
        }
    };

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so the user still places the
     * call. Touching outside the dialog does not close it.
     */
    private void showCallDialog(final String urlnumber) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(LoginActivity.this, R.style.AppBaseTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
        View layout = inflater.inflate(R.layout.dialogview, null);
        TextView dialog_context = (TextView) layout.findViewById(R.id.dialog_context);
        dialog_context.setText("拨打" + urlnumber + "?");
        builder.setView(layout);

        // 确定
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("tel:" + urlnumber);
                Intent it = new Intent();
                it.setAction(Intent.ACTION_DIAL);
                it.setData(uri);
                LoginActivity.this.startActivity(it);
            }
        });

        // 关闭提示
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Rejects empty fields only, checking the account before the password and showing a toast for
     * the first empty one.
     */
    private boolean checkInput() {
        if (TextUtils.isEmpty(accountInput.getText().toString())) {
            Toast.makeText(this, "请输入帐号", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void initViews() {
        accountInput = (EditText) findViewById(R.id.account);
        // Prefills the username that loginHandler saved on the last successful login.
        if (!TextUtils.isEmpty(AppSettings.getInstance().getUsername())) {
            accountInput.setText(AppSettings.getInstance().getUsername());
        }
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        registerView = (TextView) findViewById(R.id.login_register);
        callTelView = (TextView) findViewById(R.id.call_tel);

        registerView.setVisibility(View.VISIBLE);
        callTelView.setVisibility(View.GONE);

        registerView.setOnClickListener(this);
        ((TextView) findViewById(R.id.login_wangji)).setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // The view is set GONE just above, so this listener only fires if the view is made visible
        // again.
        callTelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showCallDialog("000-00000000");
            }
        });

        //用户协议
        TextView yonghuxieyiTv = (TextView) findViewById(R.id.yonghuxieyi_tv);
        yonghuxieyiTv.setText("用户协议");
        yonghuxieyiTv.setMovementMethod(LinkMovementMethod.getInstance());
        yonghuxieyiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("title", "用户协议");

                String appWebsite = ServerConfig.getAppWebsite();
                // The result is the site base followed by "/user-agreement/?cl=0&pt=2".
                String shareUrl = appWebsite + "/user-agreement";
                shareUrl += ("/?cl=" + 0 + "&pt=2");

                intent.putExtra("weburl", shareUrl);
                startActivity(intent);
            }
        });

        //隐私协议
        TextView yinsixieyiTv = (TextView) findViewById(R.id.yinsixieyi_tv);
        yinsixieyiTv.setText("隐私政策");
        yinsixieyiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("title", "隐私政策");

                String appWebsite = ServerConfig.getAppWebsite();
                String shareUrl = appWebsite + "/user-agreement/privacy";
                // Same query as the user agreement with "&type=1" added, on the privacy path.
                shareUrl += ("/?cl=" + 0 + "&pt=2" + "&type=" + 1);

                intent.putExtra("weburl", shareUrl);
                startActivity(intent);
            }
        });

        // toggles agreement acceptance and remembers it
        LinearLayout selectLl = (LinearLayout) findViewById(R.id.select_ll);
        agreementCheck = (ImageView) findViewById(R.id.select_iv);
        // The stored flag runs opposite to the tick. Selecting writes isFirstAgreement=false,
        // which onCreate and onResume read as accepted; clearing writes true, so the agreement
        // dialog comes back on the next onCreate.
        selectLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                agreementCheck.setSelected(!agreementCheck.isSelected());
                if (agreementCheck.isSelected()) {
                    SharedPreferences sp = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("isFirstAgreement", false).apply();
                } else {
                    SharedPreferences sp = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("isFirstAgreement", true).apply();
                }
            }
        });
    }

    /**
     * The agreement tick is checked first and initAfterAgreement runs next. Input and connectivity
     * are checked only after that, so a rejected input still leaves the post-agreement
     * initialisation done.
     */
    private void doLogin() {
        if (agreementCheck != null && !agreementCheck.isSelected()) {
            // In this branch the soft keyboard is hidden from the password field before the
            // reminder toast is shown.
            final InputMethodManager imm = (InputMethodManager) passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            Toast.makeText(this, "请点击我已阅读并同意协议", Toast.LENGTH_LONG).show();
            return;
        }
        XunXinBizApplication.getInstance().initAfterAgreement();
        if (checkInput()) {
            if (!NetworkUtil.isNetworkConnected(this)) {
                NetworkUtil.showNetworkErrorDialog(this);
                return;
            }

            MediaUtils.hideKeyboard(this);
            ContextThemeWrapper themedContext = new ContextThemeWrapper(LoginActivity.this, R.style.AppBaseTheme);
            progressDialog = new ProgressDialog(themedContext);
            progressDialog.setMessage("正在登录，请稍候...");
            // The dialog cannot be cancelled, so it stays until loginHandler dismisses it on the
            // success, parse-failure or server-error path.
            progressDialog.setCancelable(false);
            if (progressDialog != null)
                progressDialog.show();

            account = accountInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            Log.d("LoginActivity", "login, name:" + account);

            LoginHttpInterface httpInterface = new LoginHttpInterface(this, loginHandler, R.id.login);
            // The coordinates come from appSettings, which the location listener in onResume
            // fills. If no fix has arrived yet, whatever appSettings already holds is sent.
            httpInterface.requestLoginWithLocation(account, Md5Util.md5(password),
                    String.valueOf(appSettings.getLongitude()), String.valueOf(appSettings.getLatitude()));
        }
    }

    /**
     * Finishes the login screen after starting MainActivity, so it is not left on the back stack.
     */
    private void goToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Passes from=1 to StocktakeMainActivity and finishes the login screen, in the same way as
     * goToMain.
     */
    private void goToStocktake() {
        Intent intent = new Intent();
        intent.putExtra("from", 1);
        intent.setClass(this, StocktakeMainActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void readFirstInFlag() {
        SharedPreferences pref = getSharedPreferences("first_pref",
                Context.MODE_PRIVATE);
        pref.getBoolean("isFirstIn", true);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.login_register:
                intent = new Intent();
                intent.setClass(this, StoreAccountActivity.class);
                startActivity(intent);
                break;

            case R.id.login:// 登录
                // A tap that MediaUtils reports as a double tap is dropped, so one press sends one
                // login request.
                if (MediaUtils.isDoubleTap()) {
                    return;
                }
                LogUtil.info("LoginActivity 点击登录按钮");
                doLogin();
                break;

            case R.id.login_wangji:

                intent = new Intent();
                intent.setClass(this, LoginPassForgetActivity.class);
                startActivity(intent);
                break;


            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        getTitleBar().setTitle(getString(R.string.appname), Color.WHITE);

        initViews();


        // device identifiers are withheld until the privacy agreement is accepted
        HttpRequestThread.macAddress = "Privacy agreement not agreed";
        HttpRequestThread.deviceId = "Privacy agreement not agreed";
        final SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);

        // The default of true means that a store with no saved flag is treated as not yet
        // accepted, and the dialog is shown.
        if (preferences.getBoolean("isFirstAgreement", true)) {
            final SharedPreferences sp = preferences;
            // The agreement dialog opens 500 ms after onCreate instead of at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AgreementDialog(LoginActivity.this, true, new AgreementDialog.AgreementListener() {
                        @Override
                        public void onAgreementResult(boolean accepted) {
                            // Only acceptance clears the identifiers and saves the flag as false.
                            // A refusal leaves the flag true, so the dialog appears again on the
                            // next onCreate.
                            if (accepted) {
                                HttpRequestThread.macAddress = "";
                                HttpRequestThread.deviceId = "";

                                sp.edit().putBoolean("isFirstAgreement", false).apply();
                                readFirstInFlag();
                            }
                        }
                    });
                }
            }, 500L);

        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                StorePrefs.getInstance().getIsReview().equalsIgnoreCase("false");
            }


        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
        // This holds the isFirstAgreement value, so the block below runs only when it is false,
        // meaning after acceptance. It runs again on every resume.
        boolean userAgreementAccepted = preferences.getBoolean("isFirstAgreement", true);
        if (!userAgreementAccepted) {
            // get location
            if (locationClient != null) {
                locationClient.stop();
            }
            locationClient = new LocationClient(this);
            LocationClientOption lco = new LocationClientOption();
            lco.setOpenGps(true);// open gps
            lco.setCoorType("bd09ll"); // 设置坐标类型
            // The scan interval is 3000 ms, but the listener stops the client after the first
            // non-null fix, so at most one fix per resume is stored.
            lco.setScanSpan(3000);
            lco.setProdName("XunXun");
            locationClient.setLocOption(lco);
            locationClient.registerLocationListener(new BDLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    if (location == null) {
                        return;
                    }
                    // These values are the ones doLogin later sends with the login request.
                    appSettings.setLatitude(location.getLatitude());
                    appSettings.setLongitude(location.getLongitude());
                    locationClient.stop();
                }
            });
            locationClient.start();
            locationClient.requestLocation();
        }

    }
}
