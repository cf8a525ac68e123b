/*
 * Collects a store-opening application from eight text fields and submits it once the agreement
 * image is selected and the input passes validation. The submit button sends the trimmed field
 * values through AccountAddInterface with resultHandler. The handler hides the progress view and
 * then shows either a success dialog, which finishes the activity, or the server message as a
 * toast. agreeCheckImage is only assigned in onCreate after initViews, and tapping select_ll
 * toggles its selected state.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ServerConfig;
import app.net.result.HttpResult;
import app.net.AccountAddInterface;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StoreAccountActivity extends BaseActivity2 {

  private EditText storeNameInput, storeAddressInput, contactNameInput, contactPhoneInput,
      emailInput, memberCodeInput, registrationNoInput, memberNameInput;
  private Button submitButton;
  private LinearLayout progressLayout;
  private ImageView agreeCheckImage;

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity (the main
   * thread), so the UI can be updated here; each message must carry a non-null HttpResult under
   * "result".
   */
  private Handler resultHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Bundle data = msg.getData();
      HttpResult result = (HttpResult) data.getSerializable("result");
      if (result.isSuccess()) {
        progressLayout.setVisibility(View.GONE);
        showSuccessDialog();
      }
      else {
        progressLayout.setVisibility(View.GONE);
        Toast.makeText(StoreAccountActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * Confirming closes the dialog and finishes the activity, returning to the previous screen.
   */
  private void showSuccessDialog() {
    final ConfirmDialog dialog =
        new ConfirmDialog(this, "StoreAccountActivity", 1);
    dialog.setTitle("您的申请已成功提交，我们将在三个工作日内完成审核，审核通过后我们将通过电话或邮箱通知您！");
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

  private void initViews() {
    storeNameInput = findViewById(R.id.store_name);
    storeAddressInput = findViewById(R.id.store_address);
    contactNameInput = findViewById(R.id.member_name);
    contactPhoneInput = findViewById(R.id.member_tel);
    emailInput = findViewById(R.id.member_email);
    memberCodeInput = findViewById(R.id.member_ma);
    submitButton = findViewById(R.id.tijiao);
    registrationNoInput = findViewById(R.id.store_zhucehao);
    memberNameInput = findViewById(R.id.member_name_et);
    // Taken from BaseActivity2, which provides the shared loading view.
    progressLayout = getLoadingLayout();
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The image's selected state acts as the agreement checkbox; if the view is missing and
        // the field stays null, the agreement check is skipped.
        if (agreeCheckImage != null && !agreeCheckImage.isSelected()) {
          Toast.makeText(StoreAccountActivity.this, "请点击我已阅读并同意协议", Toast.LENGTH_LONG).show();
          return;
        }
        if (validateInput()) {
          progressLayout.setVisibility(View.VISIBLE);
          // Values are trimmed the same way validateInput checks them; memberCodeInput and
          // memberNameInput are sent without any emptiness check.
          new AccountAddInterface(StoreAccountActivity.this, resultHandler, 0).addAccount(
              storeNameInput.getText().toString().trim(),
              storeAddressInput.getText().toString().trim(),
              contactNameInput.getText().toString().trim(),
              contactPhoneInput.getText().toString().trim(), emailInput.getText().toString().trim(),
              memberCodeInput.getText().toString().trim(),
              registrationNoInput.getText().toString().trim(),
              memberNameInput.getText().toString().trim());
        }
      }
    });
  }

  /**
   * Shows only the first failing rule: emptiness checks come first, then format checks, so the
   * isEmpty guards in the format branches are always true when they are reached.
   */
  public boolean validateInput() {
    String message = "";
    if (TextUtils.isEmpty(storeNameInput.getText().toString().trim())) {
      message = "门店招牌不能为空";
    }
    else if (TextUtils.isEmpty(storeAddressInput.getText().toString().trim())) {
      message = "门店地址不能为空";
    }
    else if (TextUtils.isEmpty(contactNameInput.getText().toString().trim())) {
      message = "联系人不能为空";
    }
    else if (TextUtils.isEmpty(contactPhoneInput.getText().toString().trim())) {
      message = "联系手机不能为空";
    }
    else if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
      message = "常用邮箱不能为空";
    }
    else if (TextUtils.isEmpty(registrationNoInput.getText().toString().trim())) {
      message = "营业执照注册号不能为空";
    }
    else if (!TextUtils.isEmpty(emailInput.getText().toString().trim()) && (!emailInput.getText()
        .toString()
        .trim()
        .matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"))) {
      message = "邮箱格式不对！";
    }
    else if (!TextUtils.isEmpty(contactPhoneInput.getText().toString().trim()) && (!contactPhoneInput
        .getText()
        .toString()
        .trim()
        .matches("[1][3-9]\\d{9}"))) {
      message = "手机格式不对！";
    }
    else {
      return true;
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.store_account_activity);
    TitleBar2 titleBar = getTitleBar();
    // 设置左边按钮的监听
    titleBar.setTitle("我也要开店", Color.rgb(255, 255, 255));
    titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    initViews();

    TextView yhxy_tv = findViewById(R.id.yonghuxieyi_tv);
    yhxy_tv.setText("用户协议");
    // LinkMovementMethod lets clickable spans in this text react to taps; the click listener below
    // opens the agreement page.
    yhxy_tv.setMovementMethod(LinkMovementMethod.getInstance());
    yhxy_tv.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(StoreAccountActivity.this, WebViewActivity.class);
        intent.putExtra("title", "用户协议");
        String urlStr = ServerConfig.getAppWebsite() + "/user-agreement";
        intent.putExtra("weburl", urlStr + "/?cl=" + "0" + "&pt=2");
        startActivity(intent);
      }
    });

    TextView yhxy_tv1 = findViewById(R.id.yinsixieyi_tv);
    yhxy_tv1.setText("隐私政策");
    yhxy_tv1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(StoreAccountActivity.this, WebViewActivity.class);
        intent.putExtra("title", "隐私政策");
        String urlStr = ServerConfig.getAppWebsite() + "/user-agreement/privacy";
        intent.putExtra("weburl", urlStr + "/?cl=" + "0" + "&pt=2&type=1");
        startActivity(intent);
      }
    });
    // Each tap flips the selected state that the submit button checks.
    LinearLayout selectLayout = findViewById(R.id.select_ll);
    agreeCheckImage = findViewById(R.id.select_iv);
    selectLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        agreeCheckImage.setSelected(!agreeCheckImage.isSelected());
      }
    });
  }
}
