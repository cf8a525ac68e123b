/*
 * Lets the user add a business with a logo, name, description and auto-reply, or edit one passed
 * in as a serialized StoreItem when "open_type" is 1. Tapping the logo opens an image picker
 * (request 1) when no image is set, or a photo viewer (request 2) otherwise; both results come
 * back through onActivityResult and set businessBean.image. Saving validates the fields, uploads a
 * logo first when hasValidImage is true, then sends a create or change request. Its reply arrives
 * in UploadHandler as message 0, which stores the bean through BusinessDao, broadcasts the
 * list-refresh action and finishes. The modified flag decides whether leaving asks for
 * confirmation first.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import app.model2.StoreItem;
import app.net.BusinessHttpInterface;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.util.ImageCompressor;
import app.db.dao.BusinessDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessAddOrEditActivity extends BaseActivity2 implements android.view.View.OnClickListener, View.OnFocusChangeListener {
    private Context context = null;
    /**
     * Set once in onCreate: true unless "open_type" is 1. It picks between create and change in
     * submit and decides whether the server's id and creation time are copied in UploadHandler.
     */
    private boolean isNew;
    /**
     * Set by any successful activity result and by any focus change on the three text fields. The
     * back button checks it to choose between showDiscardDialog and finishing at once.
     */
    private boolean modified;
    private int openType;
    /**
     * Starts as an empty StoreItem and is replaced by the intent's "BusinessBean" in edit mode.
     * Text fields are copied into it only in validateInput, and image is set by the pickers and by
     * the upload result.
     */
    private StoreItem businessBean = null;
    private ConfirmDialog dialog = null;
    private ImageView logoView;
    private EditText nameEdit;
    private EditText descEdit;
    private EditText autoReplyEdit;
    private View loadingLayout;
    /**
     * Created with the activity and tied to it only through a WeakReference. Both create and
     * change requests reply to it with what 0.
     */
    private UploadHandler uploadHandler = new UploadHandler(this);
    /**
     * Recorded only when save uploads a logo. onDestroy deletes that file unless the path starts
     * with 'h' or 'H', so a picked local image is removed once the screen closes.
     */
    private String originalLogoPath;

    /**
     * Finishes only on the positive button. The negative button's listener is empty, so the dialog
     * just closes. The dialog is kept in a field so onPause can dismiss it.
     */
    private void showDiscardDialog() {
        dialog = new ConfirmDialog(context, "BusinessAddOrEditActivity", 1);
        dialog.setTitle("确定要放弃修改？");
        dialog.setMessage("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

            @Override
            public void onClick() {
                finish();

            }
        }, "确定");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

            @Override
            public void onClick() {

            }
        }, "取消");
        dialog.show();

    }

    /**
     * A failed check leaves the loading layout hidden and nothing is sent. After it, the layout
     * stays visible until the upload fails, the upload result is rejected, or UploadHandler
     * handles the reply.
     */
    protected void save() {
        if (!validateInput()) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);

        // Only this branch uploads; otherwise the current image value is submitted as is.
        if (businessBean.hasValidImage()) {
            originalLogoPath = businessBean.image;
            List<String> filePathList = new ArrayList<String>();
            filePathList.add(businessBean.image);
            TransferClient.getInstance().uploadFiles(filePathList, new UploadCallback() {

                @Override
                public void onSuccess(List<String> urlList) {
                    // The first returned URL replaces the image, and hasValidImage is evaluated
                    // again on that new value. Only when it is now false does the request go out.
                    businessBean.image = urlList.get(0);
                    if (businessBean.hasValidImage()) {
                        loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(context, "上传图片失败，返回的不是网络路径!", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        submit();
                    }

                }

                @Override
                public void onFailure(List<String> failFiles, String msg) {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(context, "上传图片失败，图片不存在或服务器出错!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            submit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Set before the request code is checked, so any result returned with RESULT_OK marks
            // the screen as modified.
            modified = true;
            switch (requestCode) {
            case 1: {
                ArrayList<String> mSelectPath = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
                String imgPath = null;
                if (mSelectPath != null) {
                    imgPath = mSelectPath.get(0);
                    if (!TextUtils.isEmpty(imgPath)) {
                        String loadPath = ImageDownloader.Scheme.FILE.wrap(imgPath);
                        ImageLoader.getInstance().displayImage(loadPath, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
                        businessBean.image = imgPath;
                    }
                }
            }
                break;
            case 2: {
                ArrayList<PhotoVedioBean> mSelectPath = (ArrayList<PhotoVedioBean>) data.getSerializableExtra("result");

                if (mSelectPath != null && mSelectPath.size() > 0) {
                    // The viewer returns PhotoVedioBean items. The remote URL wins unless it is
                    // exactly "", in which case the local path is used.
                    businessBean.image = mSelectPath.get(0).getRemoteUrl().equalsIgnoreCase("") ? mSelectPath.get(0).getLocalPath() : mSelectPath.get(0).getRemoteUrl();

                    // Any value containing "http" is loaded as a URL; anything else is wrapped as
                    // a file URI. onCreate uses the same rule.
                    if (businessBean.image.contains("http")) {
                        ImageLoader.getInstance().displayImage(businessBean.image, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
                    } else {
                        String loadPath = ImageDownloader.Scheme.FILE.wrap(businessBean.image);
                        ImageLoader.getInstance().displayImage(loadPath, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
                    }
                }
            }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.business_img:
            // An empty image means nothing has been chosen yet, so the multi-bucket picker opens
            // for a single image. Otherwise the current image is shown in ViewPhotosActivity, and
            // its result arrives as request 2.
            if (TextUtils.isEmpty(businessBean.image)) {
                Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                intent.putExtra("key_activity_type", "activity_start_for_result");
                intent.putExtra("MaxPic", 1);
                intent.putExtra("PhotoZoom", true);
                intent.putExtra("title", "业务logo");
                BusinessAddOrEditActivity.this.startActivityForResult(intent, 1);
            } else {
                ArrayList<PhotoVedioBean> photoList = new ArrayList<PhotoVedioBean>();
                PhotoVedioBean photo;
                // Values starting with "http" go to the remote URL and anything else to the local
                // path, so the viewer knows where to load the photo from.
                if (businessBean.image.startsWith("http")) {
                    photo = new PhotoVedioBean();
                    photo.setRemoteUrl(businessBean.image);
                } else {
                    photo = new PhotoVedioBean();
                    photo.setLocalPath(businessBean.image);
                }
                photo.setThumbUrl("编辑图片");

                photoList.add(photo);

                Intent intent = new Intent(this, ViewPhotosActivity.class);
                intent.putExtra("photos_select_index", 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("photos_list", photoList);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_add_or_edit_activity);

        businessBean = new StoreItem();
        Intent it = getIntent();
        // -1 is the default when the extra is missing, which selects add mode.
        // BusinessManageActivity passes 1 only when opening an existing row.
        openType = it.getIntExtra("open_type", -1);
        if (openType == 1) {
            isNew = false;
            businessBean = (StoreItem) it.getSerializableExtra("BusinessBean");
        } else {
            isNew = true;
        }
        modified = false;
        context = this;

        loadingLayout = findViewById(R.id.loading_layout);
        logoView = (ImageView) findViewById(R.id.business_img);
        logoView.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.business_name);
        nameEdit.setOnFocusChangeListener(this);
        nameEdit.addTextChangedListener(nameWatcher);
        descEdit = (EditText) findViewById(R.id.business_desc);
        descEdit.setOnFocusChangeListener(this);
        autoReplyEdit = (EditText) findViewById(R.id.business_auto_reply);
        autoReplyEdit.setOnFocusChangeListener(this);

        if (!isNew) {
            // Edit mode reads image without a null check, so the passed StoreItem is expected to
            // carry an image string.
            if (businessBean.image.contains("http")) {
                ImageLoader.getInstance().displayImage(businessBean.image, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
            } else {
                String loadPath = ImageDownloader.Scheme.FILE.wrap(businessBean.image);
                ImageLoader.getInstance().displayImage(loadPath, logoView, XunXinBizApplication.getInstance().goodsImageOptions);
            }
            nameEdit.setText(businessBean.name);
            descEdit.setText(businessBean.detail);
            autoReplyEdit.setText(businessBean.autoReply);

        }

        TitleBar2 titleBar = getTitleBar();

        if (isNew) {
            titleBar.setTitle("增加业务", Color.rgb(255, 255, 255));
            // Both modes install the same back behaviour and differ only in the title text.
            titleBar.setLeftButton(com.obnovia.xunxin.biz.qqcg.R.drawable.back_btn, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (modified) {
                        showDiscardDialog();
                    } else {
                        finish();
                    }

                }
            });
        } else {
            titleBar.setTitle("编辑业务", Color.rgb(255, 255, 255));
            titleBar.setLeftButton(com.obnovia.xunxin.biz.qqcg.R.drawable.back_btn, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (modified) {
                        showDiscardDialog();
                    } else {
                        finish();
                    }
                }
            });
        }

        // The right-hand title button is the only path to save.
        titleBar.setRightButton(" 完成   ", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Drops any undelivered reply so the handler does not update the bean or start DAO work
        // after the screen is gone.
        uploadHandler.removeMessages(0);
        if (!TextUtils.isEmpty(originalLogoPath) && originalLogoPath.charAt(0) != 'h' && originalLogoPath.charAt(0) != 'H') {
            ImageCompressor.deleteFile(originalLogoPath);
        }
        super.onDestroy();
    }

    /**
     * Any focus change on these fields counts as a change, whether focus is gained or lost and
     * whether or not the text changed. So tapping into a field is enough to trigger the discard
     * dialog on back.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
        case R.id.business_name:
            modified = true;
            break;
        case R.id.business_desc:
            modified = true;
            break;
        case R.id.business_auto_reply:
            modified = true;
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open discard dialog when the activity leaves the foreground.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only after validation and, if needed, after a logo URL has been returned. The server
     * reply goes to uploadHandler as message 0.
     */
    protected void submit() {

        if (isNew) {
            // A new business is placed after the current top entry. For example, a top sort of 3.0
            // gives 4.0.
            businessBean.sort = BusinessDao.getInstance().getTopSort() + 1.0;
            new BusinessHttpInterface(context, uploadHandler, 0).createBusiness(businessBean);
        } else {
            new BusinessHttpInterface(context, uploadHandler, 0).changeBusiness(businessBean);
        }
    }

    /**
     * Checks run in the order image, name, description, auto-reply, and stop at the first empty
     * one with a single toast. Each field that passes is copied into businessBean right away, so a
     * later failure leaves the earlier fields already copied.
     */
    protected boolean validateInput() {
        if (TextUtils.isEmpty(businessBean.image)) {
            Toast.makeText(context, "请设置业务logo", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(context, "业务名称不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            businessBean.name = nameEdit.getText().toString();
        }

        if (TextUtils.isEmpty(descEdit.getText().toString())) {
            Toast.makeText(context, "业务描述不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            businessBean.detail = descEdit.getText().toString();
        }
        if (TextUtils.isEmpty(autoReplyEdit.getText().toString())) {
            Toast.makeText(context, "快速回复不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            businessBean.autoReply = autoReplyEdit.getText().toString();
        }
        return true;
    }

    // Limits the business name to 4 characters
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Truncating the Editable in place fires this callback again with length 4, which
            // changes nothing further. For example, pasting "abcdef" leaves "abcd" and shows one
            // toast.
            if (s.length() > 4) {
                s.delete(4, s.length());
                Toast.makeText(context, "最多输入4个字", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    static class UploadHandler extends Handler {
        /**
         * Holds the activity only weakly, so a pending reply does not keep a destroyed activity
         * reachable. If the activity has been collected, the message is dropped.
         */
        WeakReference<BusinessAddOrEditActivity> activityRef;

        UploadHandler(final BusinessAddOrEditActivity activity) {
            activityRef = new WeakReference<BusinessAddOrEditActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final BusinessAddOrEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            case 0:
                // The reply's HttpResult comes in the message bundle under "result".
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    JSONObject json = result.getJson();
                    JSONObject jsonDatas = null;
                    try {
                        jsonDatas = json.getJSONObject("datas");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    try {
                        // A missing "datas" object is routed into the same catch as other JSON
                        // errors. Parse failures are only printed, so the bean is still saved with
                        // whatever id and times it already had.
                        if (jsonDatas == null) {
                            throw new JSONException("datas missing");
                        }
                        if (activity.isNew) {
                            // The server returns id and time as strings. A new business takes its
                            // id and both timestamps from that reply, while an edited one only
                            // updates editTime.
                            activity.businessBean.id = Integer.valueOf(jsonDatas.getString("id"));
                            activity.businessBean.createTime = Integer.valueOf(jsonDatas.getString("time"));
                            activity.businessBean.editTime = Integer.valueOf(jsonDatas.getString("time"));
                        } else {
                            activity.businessBean.editTime = Integer.valueOf(jsonDatas.getString("time"));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // The bean is stored locally for both add and edit. The broadcast makes
                    // BusinessManageActivity reload its list from BusinessDao before this screen
                    // finishes.
                    BusinessDao.getInstance().updateBusiness(activity.businessBean);
                    Intent intent = new Intent();
                    intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshbusinesslist");
                    activity.context.sendBroadcast(intent);

                    activity.loadingLayout.setVisibility(View.GONE);
                    activity.finish();
                } else {
                    // On a failed reply the screen stays open with the user's input, so the user
                    // can tap save again.
                    activity.loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(activity.context, "上传失败，" + result.message, Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }

    }
}
