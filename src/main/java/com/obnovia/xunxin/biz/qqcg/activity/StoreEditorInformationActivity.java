/*
 * Lets a store owner edit the phone number, address, map marker and logo of a store passed in by
 * the launching intent, then submits the change. initViews reads the StoreInfo from the intent and
 * fills the form. The title bar's right button writes the fields back into that same object,
 * uploads a newly picked logo first if there is one, and hands the object to
 * LazyClient.updateStore. The reply comes back through resultHandler, which caches the store,
 * broadcasts a refresh and shows a success dialog. onActivityResult feeds the picked logo path and
 * the chosen map coordinates into the shared storeData and logoPath fields before submission.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.model2.StoreInfo;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyClient;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

public class StoreEditorInformationActivity extends BaseActivity2 {

    private ImageView logoImageView;
    private TextView titleTextView;
    private EditText telEditText;
    private EditText addressEditText;
    private ImageView addressClearButton;
    private ImageView telClearButton;
    private LazyClient storeService;

    private LinearLayout progressLayout;
    /**
     * The store being edited. It is read from the "storeData" intent extra in initViews and
     * changed in place by the form, the map result and the logo upload. This same object is sent
     * to updateStore and cached on success.
     */
    private StoreInfo storeData = null;
    /**
     * Local file path of a newly picked logo. It stays empty until the picker returns, and an
     * empty value makes submission skip the upload and keep the existing label.
     */
    private String logoPath = "";
    /**
     * Copied from the "gotype" extra, with a default of 0. The value 1 makes the success dialog
     * non-cancelable and routes to MainActivity on confirm.
     */
    private int fromType = 0;
    private ImageView mapButton;
    private TextView addressStatusText;
    private TextView addressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_editorinformation_activity);

        TitleBar2 titleBar = getTitleBar();
        // The runtime permission request runs only on API 23 and above and only when the stored
        // review flag equals "false" in any letter case; otherwise no prompt is shown here.
        if (Build.VERSION.SDK_INT >= 23 && StorePrefs.getInstance().getIsReview().equalsIgnoreCase("false")) {
            AndPermission.with(this)
                    .runtime().permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION)
                    .rationale(new CameraPermissionHandler())
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> list) {

                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> list) {
                            if (AndPermission.hasAlwaysDeniedPermission(StoreEditorInformationActivity.this, list)) {
                                new PermissionDeniedDialog(StoreEditorInformationActivity.this).show(list);
                            }
                        }
                    }).start();
        }
        titleBar.setTitle("编辑门店资料", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightButton("完成", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edit texts are copied into storeData before validation, so even a rejected
                // submit leaves the typed values on the object.
                storeData.storeTel = telEditText.getText().toString();
                storeData.address = addressEditText.getText().toString();

                if (TextUtils.isEmpty(storeData.storeTel) || TextUtils.isEmpty(storeData.address)) {
                    Toast.makeText(StoreEditorInformationActivity.this, "电话或地址为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Coordinates of exactly 0,0 mean the store has no map marker. Latitude 0 with
                // longitude 12.5 would still pass this check.
                if (storeData.latitude == 0 && storeData.longitude == 0) {
                    Toast.makeText(StoreEditorInformationActivity.this, getResources().getString(R.string.toast_set_biz_address), Toast.LENGTH_LONG).show();
                    return;
                }
                progressLayout.setVisibility(View.VISIBLE);
                // With a picked logo, the update runs only after the upload succeeds, inside
                // handleUploaded. Without one, the update is sent at once with the existing label
                // and imageUrl.
                if (!TextUtils.isEmpty(logoPath)) {
                    TransferClient.getInstance().uploadImage(logoPath, new UploadCallback2() {
                        @Override
                        public void onSuccess(Object data) {
                            handleUploaded((String) data);
                        }

                        @Override
                        public void onFailure(Throwable error, String desc) {
                            progressLayout.setVisibility(View.GONE);
                            System.out.println(getResources().getString(R.string.biz_picture_upload_error));
                            Toast.makeText(StoreEditorInformationActivity.this, getResources().getString(R.string.biz_picture_upload_error), Toast.LENGTH_SHORT).show();
                        }

                        public void handleUploaded(String key) {
                            // The label, which initViews shows as the logo, and the imageUrl both
                            // get the same URL parsed from the upload key.
                            storeData.label = UploadCallback2.parseUrl(key);
                            storeData.imageUrl = UploadCallback2.parseUrl(key);
                            System.out.println("store图片上传路径" + storeData.label);
                            storeService = new LazyClient(StoreEditorInformationActivity.this, resultHandler, 0);
                            storeService.updateStore(storeData);
                            System.out.println("商铺上传成功");
                        }
                    });

                } else {
                    storeService = new LazyClient(StoreEditorInformationActivity.this, resultHandler, 100);
                    storeService.updateStore(storeData);
                }
            }
        });

        // initViews must run here because it loads storeData, which the right-button handler and
        // every result branch depend on.
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives the outcome of updateStore as an HttpResult stored under "result" in the message
     * bundle. Both branches hide the progress layout.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HttpResult result = (HttpResult) (msg.getData().getSerializable("result"));
            if (result.isSuccess()) {
                Intent storeInfoIntent = new Intent();
                storeInfoIntent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.storerefresh");
                StoreEditorInformationActivity.this.sendBroadcast(storeInfoIntent);
                // 缓存更新后的门店资料
                StorePrefs.getInstance().saveStoreInfo(storeData);
                progressLayout.setVisibility(View.GONE);
                showSuccessDialog();
                // The broadcast bean and the sync command are sent after the success dialog is
                // already showing. Any exception from them is only printed, so the user still sees
                // success.
                try {
                    XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 202, "商铺信息");
                    XunXinBizApplication.postSyncCommand(14);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(StoreEditorInformationActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /*
     * 修改成功
     */
    private void showSuccessDialog() {
        final ConfirmDialog dialog;
        dialog = new ConfirmDialog(StoreEditorInformationActivity.this, "", 1);
        dialog.setMessage("恭喜您修改成功!");
        dialog.setTitle("");
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

            @Override
            public void onClick() {
                dialog.dismiss();
                // With fromType 1 the confirm button opens MainActivity before finishing; any
                // other value just finishes and returns to the caller.
                if (fromType == 1) {
                    Intent intent = new Intent();
                    intent.setClass(StoreEditorInformationActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }

        }, "确定");
        // For fromType 1 the dialog is non-cancelable, so it can only be left through the confirm
        // button and its MainActivity path.
        if (fromType == 1) {
            dialog.setCancelable(false);
        }
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored entirely, leaving logoPath and the coordinates unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 0 is the image picker. It takes the first path of the returned list,
                // then falls through into case 1 to decode that file and show it as the logo
                // preview.
                case 0:
                    ArrayList<String> list = data.getStringArrayListExtra("android.intent.extra.STREAM");
                    // An empty or missing list returns before logoPath changes, so the previous
                    // pick stays.
                    if (list == null || list.size() <= 0) {
                        return;
                    }
                    logoPath = list.get(0);
                case 1:
                    Bitmap bm = BitmapFactory.decodeFile(logoPath);
                    logoImageView.setImageBitmap(bm);
                    break;
                // Request 2 is the map screen. Its coordinates and address replace those in
                // storeData, but the address is copied into the editable field only when that
                // field is empty, so typed text wins.
                case 2:
                    storeData.latitude = data.getExtras().getDouble("latitude");
                    storeData.longitude = data.getExtras().getDouble("longitude");
                    storeData.position = data.getExtras().getString("address");
                    if (TextUtils.isEmpty(addressEditText.getText().toString())) {
                        addressEditText.setText(data.getExtras().getString("address"));
                    }
                    // If the map returns 0,0, the marker status resets to unmarked and the
                    // marker-address line is hidden.
                    if (storeData.latitude == 0 && storeData.longitude == 0) {
                        addressStatusText.setText("未标注");
                        addressText.setVisibility(View.GONE);
                        return;
                    } else {
                        addressStatusText.setText("已标注");
                        addressText.setVisibility(View.VISIBLE);
                    }
                    addressText.setText("标注地址:" + storeData.position);
                    break;
                // Case 6 reads no extras. It only refreshes the address field and the marker
                // labels from the values already held in storeData.
                case 6:
                    if (TextUtils.isEmpty(addressEditText.getText().toString())) {
                        addressEditText.setText(storeData.position);
                    }
                    if (storeData.latitude == 0 && storeData.longitude == 0) {
                        addressStatusText.setText("未标注");
                        addressText.setVisibility(View.GONE);
                        return;
                    } else {
                        addressStatusText.setText("已标注");
                        addressText.setVisibility(View.VISIBLE);
                    }
                    addressText.setText("标注地址:" + storeData.position);
                    break;
            }
        }
    }

    /** 初始化控件 */
    private void initViews() {
        mapButton = findViewById(R.id.type_address);
        progressLayout = getLoadingLayout();
        Intent intent = getIntent();
        // The store object comes from the launching intent. The marker labels below are set from
        // its coordinates before the remaining views are bound.
        storeData = (StoreInfo) intent.getSerializableExtra("storeData");
        fromType = intent.getIntExtra("gotype", 0);

        addressStatusText = findViewById(R.id.biaozhi_tv);
        addressText = findViewById(R.id.biaozhi_address_tv);
        // This uses the same 0,0 rule as submission. A marked store shows "标注地址:" followed by its
        // position.
        if (storeData.latitude == 0 && storeData.longitude == 0) {
            addressStatusText.setText("未标注");
            addressText.setVisibility(View.GONE);
        } else {
            addressStatusText.setText("已标注");
            addressText.setVisibility(View.VISIBLE);
            addressText.setText("标注地址:" + storeData.position);
        }

        logoImageView = findViewById(R.id.store_logo_iv);
        titleTextView = findViewById(R.id.store_title_tv);
        telEditText = findViewById(R.id.store_tel_et);
        addressEditText = findViewById(R.id.store_address_et);
        addressClearButton = findViewById(R.id.store_adress_delete);
        telClearButton = findViewById(R.id.store_tel_delete);
        if (storeData != null) {
            // The logo is loaded through ImageLoader with the application's goodsImageOptions only
            // when label is not the empty string.
            if (!"".equals(storeData.label)) {
                ImageLoader.getInstance().displayImage(
                        storeData.label, logoImageView, XunXinBizApplication.getInstance().goodsImageOptions);

            }
        }
        titleTextView.setText(storeData.storeName);
        addressEditText.setText(storeData.address);
        telEditText.setText(storeData.storeTel);

        logoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the multi-bucket chooser limited to one image with a 1:1 crop; its result
                // arrives as request code 0.
                Intent intent = new Intent(StoreEditorInformationActivity.this, MultiBucketChooserActivity.class);
                intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                intent.putExtra("key_activity_type", "activity_start_for_result");
                intent.putExtra("MaxPic", 1);
                intent.putExtra("title", "门店头像");
                intent.putExtra("PhotoZoom", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, 0);
            }
        });
        telClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                telEditText.setText("");
            }
        });
        addressClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addressEditText.setText("");
            }
        });
        // The map button and the marker-status text both open BaiDuMapEditActivity with the
        // current position and coordinates as the starting point. Both return under request code
        // 2.
        mapButton.setOnClickListener(new View.OnClickListener() {//地图定位

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoreEditorInformationActivity.this, BaiDuMapEditActivity.class);
                intent.putExtra("address", storeData.position);
                intent.putExtra("longitude", storeData.longitude);
                intent.putExtra("latitude", storeData.latitude);
                startActivityForResult(intent, 2);
            }
        });
        addressStatusText.setOnClickListener(new View.OnClickListener() { //地图定位

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoreEditorInformationActivity.this, BaiDuMapEditActivity.class);
                intent.putExtra("address", storeData.position);
                intent.putExtra("longitude", storeData.longitude);
                intent.putExtra("latitude", storeData.latitude);
                startActivityForResult(intent, 2);
            }
        });
    }

}
