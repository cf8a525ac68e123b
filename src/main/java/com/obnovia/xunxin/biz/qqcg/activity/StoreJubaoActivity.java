/*
 * Lets the user report another member: the typed content, tagged with the reported id from the
 * launching intent, is sent with the optional email through FeedbackHandler. Submitting shows the
 * loading layout. resultHandler then hides it and either shows a confirmation dialog that closes
 * the screen or toasts the server message. initViews must run before bindSubmitListener, because
 * the listener reads the fields it fills.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.net.FeedbackHandler;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class StoreJubaoActivity extends BaseActivity2  {

    private Button btnSubmit;
    private EditText etEamil;
    private EditText etContent;
    private LinearLayout loadingLayout;

    private void initViews(){
        btnSubmit = (Button) findViewById(R.id.yijian_denglu_bt);
        etEamil = (EditText) findViewById(R.id.yijian_email_et);
        etContent = (EditText) findViewById(R.id.yijian_content_et);
        // The loading overlay comes from the base class rather than this layout, and in this class
        // only resultHandler hides it again.
        loadingLayout = getLoadingLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.store_jubao_activity);

        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("举报", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

        bindSubmitListener();
    }

    private void bindSubmitListener(){
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEamil.getText().toString();
                String content = etContent.getText().toString();
                // Only the content is required, so an empty email is still submitted. When the
                // check passes, the content is rewritten, and the server receives the member's
                // text followed by the id suffix.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(StoreJubaoActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = getIntent();
                    // Both callers pass the member id as an int; it is appended to the body text.
                    String jubaoid = String.valueOf(intent.getIntExtra("jubao", 0));
                    content = content + " 举报用户id：" + jubaoid;
                }
                loadingLayout.setVisibility(View.VISIBLE);
                // The handler passed here is how the outcome returns to this activity, so the
                // loading layout stays visible until a message arrives.
                FeedbackHandler feedbackHandler = new FeedbackHandler(StoreJubaoActivity.this, resultHandler, 0);
                feedbackHandler.submitFeedback(email, content);
            }
        });
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message is expected to carry an HttpResult under the "result" key of its data
            // bundle. Both branches hide the loading layout before reacting.
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            if (result.isSuccess()) {
                loadingLayout.setVisibility(View.GONE);
                showSuccessDialog();
            } else {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(StoreJubaoActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void showSuccessDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(StoreJubaoActivity.this, "StoreyijianActivity",1);
        dialog.setMessage("提交成功!");
        dialog.setTitle("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                // Confirming the dialog also finishes the activity, so a successful report returns
                // to the previous screen.
                finish();
            }
        }, "确定");
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
