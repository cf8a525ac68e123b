/*
 * Shows one prize read-only, reusing the add-prize layout with its fields made non-focusable. The
 * Present comes from the "presentBean" extra and fills the inputs, the image and the two switch
 * icons. Delete sends deletePresent through TaskHelper with what 25. On success, handler
 * broadcasts a refresh action and finishes the screen; on failure it shows the server message. The
 * title bar's edit button passes the same Present on to EditorPrizeActivity and closes this
 * screen.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.model2.Present;
import app.net.result.HttpResult;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

public class LookPrizeActivity extends BaseActivity2 {
    private Present prize;
    private Context context;
    private Button deleteButton;
    private ImageView prizeImage;
    private EditText nameInput;
    private EditText subtitleInput;
    private EditText countInput;
    private EditText valueInput;
    private EditText explainInput;
    private LinearLayout loadingLayout;
    private RelativeLayout priceLayout;
    private ImageView storeOctopus, xunxinOctopus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_prize_activity);
        context = this;
        // This placeholder is replaced by the extra a few lines down. The edit button only reads
        // prize when clicked, so it always gets the extra.
        prize = new Present();
        initTitleBar();
        Intent i = getIntent();
        prize = (Present) i.getSerializableExtra("presentBean");
        prizeImage = (ImageView) findViewById(R.id.add_iv1);
        // An empty or null URL shows the default goods drawable instead of loading an image.
        if (!TextUtils.isEmpty(prize.pictureUrl)) {
            ImageLoader.getInstance().displayImage(prize.pictureUrl,
                    prizeImage, XunXinBizApplication.getInstance().goodsImageOptions);
        } else {
            prizeImage.setImageResource(R.drawable.commom_goods);
        }
        prizeImage.setFocusable(false);
        nameInput = (EditText) findViewById(R.id.pname1);
        nameInput.setText(prize.name);
        subtitleInput = (EditText) findViewById(R.id.pname2);
        subtitleInput.setText(prize.description);
        countInput = (EditText) findViewById(R.id.pname3);
        // Numeric fields are turned into text so that EditText shows them as numbers.
        countInput.setText(String.valueOf(prize.num));
        valueInput = (EditText) findViewById(R.id.pname5);
        valueInput.setText(String.valueOf(prize.commonNum));
        explainInput = (EditText) findViewById(R.id.pexplain1);
        priceLayout = (RelativeLayout) findViewById(R.id.rl7);
        // Forced visible because the shared layout may hide this row for other uses.
        priceLayout.setVisibility(View.VISIBLE);
        deleteButton = (Button) findViewById(R.id.prize_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reply arrives on handler with what 25.
                TaskHelper taskHelper = new TaskHelper(context, handler, 25);
                taskHelper.deletePresent(prize.presentId);

            }
        });

        // Non-focusable fields cannot be edited, so the inputs act as plain labels.
        nameInput.setFocusable(false);
        subtitleInput.setFocusable(false);
        countInput.setFocusable(false);
        valueInput.setFocusable(false);

        explainInput.setFocusable(false);
        // The explain field shows the day count here, not the description, which went into the
        // subtitle.
        explainInput.setText(String.valueOf(prize.day));
        storeOctopus = (ImageView) findViewById(R.id.store_prize_oct);
        xunxinOctopus = (ImageView) findViewById(R.id.xunxin_prize_oct);
        storeOctopus.setVisibility(View.VISIBLE);
        xunxinOctopus.setVisibility(View.VISIBLE);
        // A switch value of 0 shows the closed icon, and any other value shows the open one.
        if (prize.prizeSwitch == 0) {
            storeOctopus.setBackgroundResource(R.drawable.xunxin_close);
        } else {
            storeOctopus.setBackgroundResource(R.drawable.xunxin_open);
        }
        if (prize.commonSwitch == 0) {
            xunxinOctopus.setBackgroundResource(R.drawable.xunxin_close);
        } else {
            xunxinOctopus.setBackgroundResource(R.drawable.xunxin_open);
        }
        // Looked up last, but ready before any delete reply, which can only come after a click.
        loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);

    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("查看奖品", Color.rgb(0xff, 0xff, 0xff));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //编辑按钮
        titleBar.setRightButton("编辑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the unchanged Present to the editor and finishes, so going back from the
                // editor skips this screen.
                Intent i = new Intent();
                i.setClass(LookPrizeActivity.this, EditorPrizeActivity.class);
                i.putExtra("presentBean", prize);
                startActivity(i);
                finish();
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The result is read before the switch, so every message sent to this handler must
            // carry "result".
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            switch (msg.what) {
                case 25://删除奖品
                    loadingLayout.setVisibility(View.GONE);
                    if (result.isSuccess()) {//删除奖品成功
                        Intent intent = new Intent();
                        // Any receiver registered for this action can reload its prize list after
                        // the delete.
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshprize");
                        sendBroadcast(intent);
                        finish();
                    } else {
                        Toast.makeText(context, result.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };
}
