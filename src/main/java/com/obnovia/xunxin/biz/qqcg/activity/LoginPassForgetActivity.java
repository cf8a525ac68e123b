/*
 * Runs the forgot-password screen: it checks the account, phone and SMS code, asks the server for
 * a code, then submits all three and, on success, opens LoginNewPassWordActivity with the account.
 * Server replies come back on handler with what 2 for a code request or R.id.next for a submit,
 * each carrying an HttpResult under the key "result". A successful code request starts a Timer
 * whose ticks go to handlerTm, which counts 180 seconds down on the code button and then turns it
 * back on. requestState stops a second code request from being sent while one is pending.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.LoginHttpInterface;
import app.net.result.HttpResult;
import app.util.LogUtil;
import app.util.MediaUtils;
import app.util.NetworkUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 忘记密码页
 */
public class LoginPassForgetActivity extends BaseActivity2 implements View.OnClickListener {
    private EditText accountInput, telInput, codeInput;
    private TextView codeButton;
    private Button nextButton;
    private LinearLayout loadingLayout;
    private Timer timer;
    /**
     * account and phone are filled in by isRightForm and trySubmit, and account is what the next
     * screen receives as "username".
     */
    private String account, email, phone;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            HttpResult result;
            switch (msg.what) {
                // Reply to the code request sent from onClick. requestState goes back to 0 on both
                // branches so the button can be used again.
                case 2:
                    loadingLayout.setVisibility(View.GONE);
                    result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {//请求验证码，成功
                        // The countdown posts what 1, the only value handlerTm acts on.
                        startCountdown(1);
                        requestState = 0;
                    } else {
                        requestState = 0;
                        codeButton.setText("获取验证码");
                        LogUtil.errorPair("PassForgetActivity", "login error:" + result.getCode() + ", desc:" + result.getMessage());
                        Toast.makeText(LoginPassForgetActivity.this, result.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // R.id.next doubles as the message code for the submit reply, set in trySubmit.
                case R.id.next:
                    loadingLayout.setVisibility(View.GONE);
                    result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {//下一步验证，成功
                        try {
                            // The check passed only when "datas" is exactly the string "true"; any
                            // other value means the phone and code did not match. A missing key
                            // makes getString throw JSONException, which is caught below.
                            if (result.getJson().getString("datas").equals("true")) {
                                Intent intent = new Intent();
                                intent.setClass(LoginPassForgetActivity.this, LoginNewPassWordActivity.class);
                                intent.putExtra("username", account);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(LoginPassForgetActivity.this, "密保信息有误，请重新输入", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LoginPassForgetActivity.this, "解析有误",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        LogUtil.errorPair("PassForgetActivity", "login error:" + result.getCode() + ", desc:" + result.getMessage());
                        Toast.makeText(LoginPassForgetActivity.this, result.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
    /**
     * Holds 1 while a code request is in flight and 0 otherwise; handler resets it when the reply
     * arrives.
     */
    int requestState = 0;//请求状态

    /**
     * 验证手机号码和验证码
     *
     * @param type 0 表修改密码，1表示获取验证码
     */
    private boolean isRightForm(int type) {
        // Returns true only when every check for the given type passes; otherwise it shows the
        // first failing message as a toast. Type 0 also needs a non-empty code, while any other
        // type checks only the account and phone.
        String txt_warring = null;
        if (type == 0) {//密码修改的账号验证
            account = accountInput.getText().toString();
            if (TextUtils.isEmpty(account)) {
                txt_warring = "请输入帐号";
            } else {
                // The raw text passed the emptiness check, so a whitespace-only entry such as "
                // " only fails here, once trimmed, with the message below.
                account = accountInput.getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    phone = telInput.getText().toString();
                    if (TextUtils.isEmpty(phone)) {
                        txt_warring = "请输手机号码";
                    } else {
                        // String.matches checks the whole string: 11 digits, a leading 1, then 3
                        // to 9. "13812345678" and "19912345678" pass, "12812345678" fails. The
                        // phone is not trimmed, so surrounding spaces fail too.
                        String regex = "[1][3-9]\\d{9}";
                        if (phone.matches(regex)) {
                            if (!TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                                return true;
                            }
                            txt_warring = "验证码不能为空!";
                        } else {
                            txt_warring = "手机号码格式不对！";
                        }
                    }

                } else {
                    txt_warring = "请输入账号信息";
                }
            }
        } else {
            account = accountInput.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                txt_warring = "请输入账号信息";
            } else {
                phone = telInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    txt_warring = "请输手机号码";
                } else {
                    // Same whole-string 11-digit rule as in the type 0 branch.
                    String regex = "[1][3-9]\\d{9}";
                    if (phone.matches(regex)) {
                        return true;
                    } else {
                        txt_warring = "手机号码格式不对！";
                    }
                }
            }
        }
        // Only reached on a failing path, and every such path has set txt_warring.
        Toast.makeText(this, txt_warring,
                Toast.LENGTH_SHORT).show();
        return false;

    }

    /**
     * Both clickable views share this activity's onClick, which tells them apart by view id.
     */
    private void initviews() {
        loadingLayout = getLoadingLayout();

        accountInput = (EditText) findViewById(R.id.passforget_account);
        telInput = (EditText) findViewById(R.id.passforget_tel);
        codeButton = (TextView) findViewById(R.id.yanzhenma);
        codeButton.setOnClickListener(this);
        codeInput = (EditText) findViewById(R.id.register_code);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
    }

    /**
     * 检查下一步数据
     */
    private void trySubmit() {
        // Validates first, then checks connectivity, so invalid input never reaches the network
        // check.
        if (isRightForm(0)) {
            if (!NetworkUtil.isNetworkConnected(this)) {
                NetworkUtil.showNetworkErrorDialog(this);
                Toast.makeText(this, "请检查网络，连接失败", Toast.LENGTH_SHORT).show();
                return;
            }
            MediaUtils.hideKeyboard(this);
            loadingLayout.setVisibility(View.VISIBLE);
            // Reads the fields again after validation; the phone stays untrimmed, which is the
            // form the regex accepted.
            account = accountInput.getText().toString().trim();
            phone = telInput.getText().toString();
            Log.d("PassForgetActivity", "strforget_email:" + email + ", strforget_tel:" + phone);

            LoginHttpInterface loginHttpInterface = new LoginHttpInterface(this,
                    handler, R.id.next);
            loginHttpInterface.requestForgetPassword(account, phone, codeInput.getText().toString().trim());
        }
    }

    /**
     * Seconds passed since the countdown started, counted up on the timer thread.
     */
    private int recLen = 0;

    /**
     * Sets recLen to 0 and cancels any running timer through stopCountdown, so a restart never
     * runs two timers. stopCountdown also turns the button on, so it is turned off again right
     * after. Ticks start at once and repeat every 1000 ms on the Timer thread, so the UI work is
     * posted to handlerTm.
     */
    public void startCountdown(int what) {
        recLen = 0;
        stopCountdown();
        if (timer == null) {
            timer = new Timer();
        }
        codeButton.setClickable(false);
        codeButton.setTextColor(Color.parseColor("#6f6f6f"));
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Each tick sends the new count as a boxed Integer in msg.obj.
                recLen++;
                Message message = new Message();
                message.what = what;
                message.obj = recLen;
                handlerTm.sendMessage(message);
            }
        }, 0, 1000);
    }

    /**
     * Gives back the clickable button and its default text and drops the timer. It is called on
     * timeout, on restart and in onDestroy.
     */
    public void stopCountdown() {
        codeButton.setClickable(true);
        codeButton.setTextColor(Color.parseColor("#4f4f4f"));
        codeButton.setText("获取验证码");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handlerTm = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                int countNum = 180 - (Integer) msg.obj;
                if (countNum < 1) {
                    stopCountdown();
                } else {
                    codeButton.setText(countNum + "秒");
                }
            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yanzhenma:
                // The account and phone must be valid, and no code request may be pending.
                if (isRightForm(1) && requestState != 1) {
                    requestState = 1;
                    codeButton.setText("请稍候...");
                    LoginHttpInterface loginHttpInterface = new LoginHttpInterface(this, handler, 2);
                    // Uses requestChangePassword to ask for the code, with the phone trimmed. The
                    // reply comes back with what 2.
                    loginHttpInterface.requestChangePassword(accountInput.getText().toString().trim(), telInput.getText().toString().trim());
                }
                break;
            case R.id.next:
                trySubmit();
                break;
        }
    }

    private TitleBar2 mTitleBar2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passforget_activity);
        mTitleBar2 = getTitleBar();
        mTitleBar2.setTitle("忘记密码", Color.rgb(0xff, 0xff, 0xff));
        mTitleBar2.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initviews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so no more ticks reach handlerTm after the screen is destroyed.
        stopCountdown();
        super.onDestroy();
    }

}
