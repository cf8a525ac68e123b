/*
 * Looks up a present by id, fills the add-present form with it and sends the edited present back
 * to the server. Tapping the photo opens the chooser for one 1:1 cropped picture; its path is kept
 * and shown. save() validates and parses the form into the present. If a new picture was picked,
 * save() uploads it first and stores its URL; then it calls TaskHelper with tag 1. The handler
 * writes the present to PresentDao only after the server accepts it, broadcasts the change and
 * closes the screen.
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
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.db.dao.PresentDao;
import app.model2.Present;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

/**
 * 编辑礼品: opened from the edit icon of an exchange present (PresentAdapter, extra "present_id").
 * The present is read from PresentDao, shown in the add-present form and sent back through
 * TaskHelper.updatePresent (act=present&op=update). Same checks as AddPresentActivity.
 */
public class EditPresentActivity extends BaseActivity2 {
    private Context context;
    private ImageView photoImageView;
    private EditText nameEdit;
    private EditText quantityEdit;
    private EditText pointsEdit;
    private EditText dayEdit;
    private EditText lowestGradeEdit;
    private LinearLayout loadingLayout;
    /**
     * Empty until a picture is picked in onActivityResult; save() uploads only when it is
     * non-empty, otherwise the present's current pictureUrl is kept.
     */
    private String imagePath = "";
    private Present present;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only tag 1 is handled, the tag save() passes to every TaskHelper it creates.
            if (msg.what == 1) {
                loadingLayout.setVisibility(View.GONE);
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    // The local table is updated only on server success, so PresentDao never holds
                    // edits the server rejected.
                    PresentDao.getInstance().updatePresent(present);
                    sendBroadcast(new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData"));
                    Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
                    finish();
                    XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
                            BroadcastBean.RoleType.all, 104, "礼品");
                } else {
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_present_activity);
        context = this;
        // An unknown id finishes the screen at once; the return skips view binding, so no other
        // method of this screen runs on a null present.
        present = PresentDao.getInstance().getPresent(getIntent().getIntExtra("present_id", 0));
        if (present == null) {
            Toast.makeText(context, "礼品不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        photoImageView = (ImageView) findViewById(R.id.add_iv1);
        nameEdit = (EditText) findViewById(R.id.pname1);
        quantityEdit = (EditText) findViewById(R.id.pnum1);
        pointsEdit = (EditText) findViewById(R.id.pvalues1);
        dayEdit = (EditText) findViewById(R.id.pexplain1);
        lowestGradeEdit = (EditText) findViewById(R.id.lowest_grade);
        loadingLayout = getLoadingLayout();

        nameEdit.setText(present.name);
        quantityEdit.setText(String.valueOf(present.num));
        pointsEdit.setText(String.valueOf(present.score));
        dayEdit.setText(String.valueOf(present.day));
        lowestGradeEdit.setText(String.valueOf(present.lowestGrade));
        ImageLoader.getInstance().displayImage(present.pictureUrl, photoImageView,
                XunXinBizApplication.getInstance().goodsImageOptions);
        photoImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                // These extras ask the chooser for a single image cropped 1:1; request code 0 is
                // the one onActivityResult checks.
                intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                intent.putExtra("key_activity_type", "activity_start_for_result");
                intent.putExtra("MaxPic", 1);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("title", "礼品图片");
                intent.putExtra("PhotoZoom", true);
                startActivityForResult(intent, 0);
            }
        });
        initTitleBar();
    }

    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("编辑礼品", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightButton("完成", new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        String day = dayEdit.getText().toString().trim();
        // Name, quantity and points must be non-blank before any parsing. The day check is a plain
        // string comparison with "0".
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(quantityEdit.getText().toString().trim())
                || TextUtils.isEmpty(pointsEdit.getText().toString().trim())) {
            Toast.makeText(context, "礼品名，数量和积分不能为空！", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(day) || day.equals("0")) {
            Toast.makeText(context, "限制天数不能为0", Toast.LENGTH_SHORT).show();
            return;
        }
        // Values are assigned as each one parses. If points fails, for example, quantity has
        // already changed on the in-memory present, but nothing is sent or stored.
        try {
            present.num = Integer.valueOf(quantityEdit.getText().toString().trim());
            present.score = Integer.valueOf(pointsEdit.getText().toString().trim());
            present.day = Integer.parseInt(day);
            String grade = lowestGradeEdit.getText().toString().trim();
            // A blank minimum grade becomes 0: "" gives 0, "3" gives 3.
            present.lowestGrade = TextUtils.isEmpty(grade) ? 0 : Integer.parseInt(grade);
        } catch (NumberFormatException e) {
            Toast.makeText(context, "数量和积分值必须为整数！", Toast.LENGTH_LONG).show();
            return;
        }
        present.name = name;
        loadingLayout.setVisibility(View.VISIBLE);
        // With a new picture, the update waits for the upload and uses the URL parsed from its
        // response. If the upload fails, the loading layout is hidden and no update is sent, so
        // the present keeps its old pictureUrl.
        if (!TextUtils.isEmpty(imagePath)) {
            TransferClient.getInstance().uploadImage(imagePath, new UploadCallback2() {
                @Override
                public void onSuccess(Object result) {
                    present.pictureUrl = UploadCallback2.parseUrl((String) result);
                    new TaskHelper(context, handler, 1).updatePresent(present);
                }

                @Override
                public void onFailure(Throwable e, String msg) {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(context, "图片上传失败，礼品未修改", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            new TaskHelper(context, handler, 1).updatePresent(present);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (resCode == RESULT_OK && reqCode == 0) {
            // The chooser returns paths under "android.intent.extra.STREAM"; only the first is
            // used, matching MaxPic 1.
            ArrayList<String> imageList = data.getStringArrayListExtra("android.intent.extra.STREAM");
            if (imageList != null && imageList.size() > 0) {
                imagePath = imageList.get(0);
                ImageLoader.getInstance().displayImage("file:///" + imagePath, photoImageView,
                        XunXinBizApplication.getInstance().goodsImageOptions);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The picked path goes to ImageCompressor.deleteFile when the screen is destroyed, whether
        // or not the present was saved.
        ImageCompressor.deleteFile(imagePath);
        super.onDestroy();
    }
}
