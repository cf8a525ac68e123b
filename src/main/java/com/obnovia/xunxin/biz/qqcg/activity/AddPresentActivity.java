/*
 * Collects a gift's name, quantity, points, a day count, a minimum grade and an optional picture,
 * then submits it. The title bar's "完成" button validates the fields into the shared present
 * object. If a picture was picked, it is uploaded through TransferClient first and the returned
 * URL is stored on present. The present is then sent through TaskHelper with request code 1.
 * handler receives the result: on success it broadcasts a reload, toasts, closes the screen and
 * sends a store-wide broadcast. Back and the title back button ask for confirmation whenever
 * hasUnsavedInput finds entered data.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.model2.Present;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;
import app.util.ImageCompressor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.TaskHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

/**
 * 新增礼品
 */
public class AddPresentActivity extends BaseActivity2 {
    private Context context;
    private ImageView photoImageView;
    private EditText goodsNameEdit;
    private EditText quantityEdit;
    private EditText pointsEdit;
    private EditText descriptionEdit;
    /**
     * Local path of the picked picture, set in onActivityResult. Empty means no picture, and then
     * the upload step is skipped.
     */
    private String imagePath = "";
    /**
     * Reused across submit attempts. A failed attempt may leave some fields set, and the next
     * attempt overwrites them.
     */
    private Present present = new Present();
    private LinearLayout loadingLayout;
    private EditText lowestGradeEdit;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1 is the request code given to both TaskHelper calls, with or without a picture.
            if (msg.what == 1) {
                loadingLayout.setVisibility(View.GONE);
                Bundle data = msg.getData();
                HttpResult result = (HttpResult) data.getSerializable("result");
                if (result.isSuccess()) {
                    // Lets a gift list elsewhere reload its data after the add.
                    Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");
                    sendBroadcast(intent);
                    Toast.makeText(context, "添加成功", Toast.LENGTH_LONG)
                            .show();
                    finish();
                    // finish() only schedules closing, so this store-wide notice still runs. It
                    // uses the store id, every role, type 104 and the label "礼品".
                    XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
                            BroadcastBean.RoleType.all, 104, "礼品");
                } else {
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                }

            }
        }
    };

    private void showDiscardDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, "AddPresentActivity", 1);
        dialog.setMessage("确定要放弃添加礼品?");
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

    private void initTitleBar() {
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("新增礼品", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks first only when a name, quantity, points or an un-uploaded picture is
                // present. Otherwise it closes right away.
                if (hasUnsavedInput()) {
                    showDiscardDialog();
                } else {
                    finish();
                }
            }
        });
        titleBar.setRightButton("完成", new OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsName = goodsNameEdit.getText().toString().trim();
                String quantity = quantityEdit.getText().toString().trim();
                String points = pointsEdit.getText().toString().trim();
                // Name, quantity and points are required. Their integer form is checked further
                // down, after the day and grade fields.
                if (TextUtils.isEmpty(goodsName) || TextUtils.isEmpty(quantity) || TextUtils.isEmpty(points)) {
                    Toast.makeText(context, "礼品名，数量和积分不能为空！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                int day;
                try {
                    // The field bound as descriptionEdit holds the day count. Empty or non-numeric
                    // input becomes 0 and is then rejected. Example: "abc" gives day 0, which
                    // shows "限制天数不能为0".
                    day = Integer.parseInt(descriptionEdit.getText().toString().trim());
                } catch (NumberFormatException e) {
                    day = 0;
                }
                if (day == 0) {
                    Toast.makeText(AddPresentActivity.this, "限制天数不能为0",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Minimum grade is optional: empty means 0. Text that is not an integer stops the
                // submit with a toast.
                if (TextUtils.isEmpty(lowestGradeEdit.getText().toString().trim())) {
                    present.lowestGrade = 0;
                } else {
                    try {
                        present.lowestGrade=Integer.parseInt(lowestGradeEdit.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, "最低等级必须为整数！",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                try{
                    // Both parse inside one try. If points is invalid, num may already be set, but
                    // nothing is sent.
                    present.num = Integer.valueOf(quantityEdit.getText().toString().trim());
                    present.score = Integer.valueOf(pointsEdit.getText().toString().trim());
                }catch (Exception e){
                    Toast.makeText(context, "数量和积分值必须为整数！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                present.name = goodsName;
                present.day = day;
                // The overlay covers the upload and the add request. It is hidden by handler or by
                // the upload failure callback.
                loadingLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(imagePath)) {
                    TransferClient.getInstance().uploadImage(imagePath, new UploadCallback2() {
                        @Override
                        public void onSuccess(Object result) {
                            String filePathName = (String) result;//文件名全称
                            // The upload result is treated as the full stored file name. It is
                            // turned into a URL before the present is sent, so the gift is added
                            // only after its picture is stored.
                            saveImageAndSend(filePathName);
                        }

                        @Override
                        public void onFailure(Throwable e, String msg) {
                            // A failed upload ends the attempt without adding the gift and without
                            // clearing imagePath, so the user can submit again.
                            loadingLayout.setVisibility(View.GONE);
                            Toast.makeText(context, "图片上传失败，礼品未添加", Toast.LENGTH_LONG).show();
                        }

                        public void saveImageAndSend(String filePathName) {
                            String path = UploadCallback2.parseUrl(filePathName);
                            present.pictureUrl = path;
                            TaskHelper taskHelper = new TaskHelper(context, handler, 1);
                            taskHelper.addPresent(present);
                        }
                    });
                } else {
                    // Without a picture, the present goes straight to TaskHelper and pictureUrl is
                    // left as it is.
                    TaskHelper taskHelper = new TaskHelper(context, handler,1);
                    taskHelper.addPresent(present);
                }
            }
        });
    }

    /**
     * Only name, quantity, points and the picture count here. Text in the day or grade fields
     * alone does not trigger the discard prompt. A picture counts only while it is picked but not
     * yet uploaded.
     */
    private boolean hasUnsavedInput() {
        if (!TextUtils.isEmpty(goodsNameEdit.getText().toString().trim())) {
            return true;
        } else if (!TextUtils.isEmpty(quantityEdit.getText().toString().trim())) {
            return true;
        } else if (!TextUtils.isEmpty(pointsEdit.getText().toString().trim())) {
            return true;
        } else if (!TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(present.pictureUrl)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (resCode == RESULT_OK)
            switch (reqCode) {
                // 0 is the request code used by the photo click listener. Only the first returned
                // path is kept and previewed from the local file.
                case 0:
                    ArrayList<String> imageList = data
                            .getStringArrayListExtra("android.intent.extra.STREAM");
                    if (imageList != null && imageList.size() > 0) {
                        imagePath = imageList.get(0);
                        ImageLoader.getInstance().displayImage(
                                "file:///" + imagePath, photoImageView,
                                XunXinBizApplication.getInstance().goodsImageOptions);

                    }
                    break;
            }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_present_activity);
        context = AddPresentActivity.this;
        initTitleBar();
        photoImageView = (ImageView) findViewById(R.id.add_iv1);
        goodsNameEdit = (EditText) findViewById(R.id.pname1);
        quantityEdit = (EditText) findViewById(R.id.pnum1);
        pointsEdit = (EditText) findViewById(R.id.pvalues1);
        descriptionEdit = (EditText) findViewById(R.id.pexplain1);
        lowestGradeEdit = (EditText)findViewById(R.id.lowest_grade);

        loadingLayout = getLoadingLayout();
        photoImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image picker limited to one picture with a 1:1 crop. The result
                // returns to onActivityResult with request code 0.
                Intent intent = new Intent(context, MultiBucketChooserActivity.class);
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
    }

    @Override
    protected void onDestroy() {
        // Passes the picked picture's path to ImageCompressor.deleteFile when the screen goes
        // away. The path is still empty if nothing was picked.
        ImageCompressor.deleteFile(imagePath);
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same rule as the title back button. Returning true consumes the key so
        // the framework does not close the screen itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedInput()) {
                showDiscardDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
