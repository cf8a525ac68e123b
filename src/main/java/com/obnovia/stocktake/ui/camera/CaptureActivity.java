/*
 * Scan screen that takes a barcode either from the camera preview, through handleDecode, or from
 * scanner broadcasts caught by two receivers, and routes every code through handleScannedText. In
 * plain mode the text goes back to the caller as the "result" extra. For packaging and anti-fake
 * modes it goes to the server through ErpApi, and the replies come back to resultHandler, whose
 * message codes 0 to 4 chain the requests and open the next screen. The camera opens only after
 * the activity is resumed and the surface exists, and it is released on pause. On model i6310
 * every camera step is skipped and only broadcasts deliver scans.
 */
package com.obnovia.stocktake.ui.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.net.result.HttpResult;
import app.net.ErpApi;
import app.util.DeviceUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.manager.SoundPlayer;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.ui.activity.ProductPackagingActivity;
import com.obnovia.stocktake.ui.activity.QueryAntiFakeCodeActivity;
import com.obnovia.stocktake.ui.camera.decode.CaptureHandler;
import base.core.capture.camera.decoding.InactivityTimer;
import com.obnovia.xunxin.capture.camera.CameraManager;
import com.obnovia.stocktake.ui.camera.view.ViewfinderViewST;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONObject;

public class CaptureActivity extends FragmentActivity implements SurfaceHolder.Callback {

    /**
     * Camera decode loop; created only after the driver opens, set to null on pause, and never
     * created on i6310.
     */
    private CaptureHandler captureHandler;

    /**
     * Tracks whether the preview surface exists, so onResume knows whether it can open the camera
     * at once or must wait for surfaceCreated.
     */
    private boolean hasSurface;

    private InactivityTimer inactivityTimer;

    /**
     * Set to null on every resume, so each CaptureHandler built afterwards receives null formats
     * and character set.
     */
    private Vector<BarcodeFormat> decodeFormats;

    private String characterSet;

    private ViewfinderViewST viewfinderView;

    /**
     * Last scanned text, kept so the confirm action after server error 110004 can bind the same
     * code again.
     */
    private String scannedCode = "";
    /**
     * From the "type" extra; "ProductPackagingActivity" or "QueryAntiFakeCodeActivity", compared
     * without case, send scans to the server, and any other value, including null, returns the
     * code to the caller.
     */
    private String scanType;
    private String skuId, goodsUnitsId, productionDateText;
    private String goodsName, unitName = "";

    /**
     * Set when a server request starts so later scans don't start another one; cleared by message
     * 4, which arrives 2.5 s after each scan, and by some reply cases.
     */
    private boolean requesting;
    /**
     * Only one popup is kept; the previous one is dismissed before a new one replaces it.
     */
    private EditConfirmPopup dialog;

    private ScanReceiver scanReceiver;

    public ViewfinderViewST getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_camera_activity_st);

        // On i6310 the camera manager is not initialized, and no later camera call runs on that
        // model.
        if (!Build.MODEL.equalsIgnoreCase("i6310")) {
            CameraManager.init(getApplicationContext());
        }

        viewfinderView = (ViewfinderViewST) findViewById(IdResources.viewfinder_view);

        hasSurface = false;

        Intent intent = getIntent();
        scanType = intent.getStringExtra("type");
        skuId = intent.getStringExtra("sku_id");
        goodsUnitsId = intent.getStringExtra("goods_units_id");
        productionDateText = intent.getStringExtra("production_date_text");
        goodsName = intent.getStringExtra("goods_name");
        unitName = intent.getStringExtra("unit_name");

        inactivityTimer = new InactivityTimer(this);
        ((RelativeLayout) findViewById(IdResources.back_bt)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(IdResources.done)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RelativeLayout pda_scan_toast_rl = (RelativeLayout) findViewById(IdResources.pda_scan_toast_rl);
        TextView title1 = (TextView) findViewById(IdResources.title_1);
        // In both server modes an empty unit name falls back to a default label, which the title
        // and the goods line then use.
        if ("ProductPackagingActivity".equalsIgnoreCase(scanType) || "QueryAntiFakeCodeActivity".equalsIgnoreCase(scanType)) {
            if (TextUtils.isEmpty(unitName)) {
                unitName = "溯源";
            }
            title1.setText("请扫描" + unitName + "码");
        } else {
            title1.setText("请扫描商品条码或单号");
        }

        TextView title2 = (TextView) findViewById(IdResources.title_2);
        TextView goods_name_tv = (TextView) findViewById(IdResources.goods_name_tv);
        if (!TextUtils.isEmpty(goodsName)) {
            goods_name_tv.setText("正在包装[" + unitName + "]" + goodsName);
            goods_name_tv.setVisibility(View.VISIBLE);
        }

        ImageView pda_scan_toast_iv = (ImageView) findViewById(IdResources.pda_scan_toast_iv);
        // On i6310 the hint text and picture are replaced, since scans there come from the
        // device's side keys, not the camera.
        if (Build.MODEL.equalsIgnoreCase("i6310")) {
            title2.setText("点按设备左右侧边黄色按键即可扫码");
            pda_scan_toast_iv.setBackgroundResource(R.drawable.pda_scan_toast2);
        }

        // The scanner hint panel shows only on models 3503M and i6310.
        pda_scan_toast_rl.setVisibility((Build.MODEL.equalsIgnoreCase("3503M") || (Build.MODEL.equalsIgnoreCase("i6310"))) ? View.VISIBLE : View.GONE);

        // Camera permission is checked only where the camera is used; if it is missing, the dialog
        // leads to settings and closes this screen.
        if (!Build.MODEL.equalsIgnoreCase("i6310") && !hasCameraPermission()) {
            showPermissionDeniedDialog();
        }

        // One ScanReceiver instance is registered for two actions; dataReceiver handles a third
        // action that carries its text in a different extra.
        scanReceiver = new ScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, filter2);

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(dataReceiver, filter3);

    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate, so each unregister call here has a matching
        // registration.
        inactivityTimer.shutdown();
        super.onDestroy();

        unregisterReceiver(scanReceiver);
        unregisterReceiver(dataReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode loop is stopped before the driver closes, and its field is cleared so that
        // initCamera builds a fresh one on resume.
        if (!Build.MODEL.equalsIgnoreCase("i6310")) {
            if (captureHandler != null) {
                captureHandler.quitSynchronously();
                captureHandler = null;
            }
            CameraManager.get().closeDriver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Build.MODEL.equalsIgnoreCase("i6310")) {
            SurfaceView surfaceView = (SurfaceView) findViewById(IdResources.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // If the surface outlived the pause, the camera reopens now; otherwise surfaceCreated
            // opens it once the surface is ready.
            if (hasSurface) {
                initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(this);
                // Push-buffer type is needed for camera preview on old platform versions and is
                // ignored on newer ones.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
        decodeFormats = null;
        characterSet = null;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (!Build.MODEL.equalsIgnoreCase("i6310")) {
            try {
                // If opening fails with an IOException or a RuntimeException, the method returns
                // without a decode loop, so the preview yields no scans until the next resume.
                CameraManager.get().openDriver(surfaceHolder);

            } catch (IOException ioe) {
                return;
            } catch (RuntimeException e) {
                return;
            }
            // An existing decode loop is kept rather than replaced.
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!Build.MODEL.equalsIgnoreCase("i6310")) {
            // The guard keeps a repeated surfaceCreated from opening the camera twice.
            if (!hasSurface) {
                hasSurface = true;
                initCamera(holder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Plays sound 4 and resets the inactivity timer for every decode. Empty text shows a toast and
     * replaces the decode loop so scanning continues. Otherwise handleScannedText decides: true
     * means plain mode, so the text returns with RESULT_OK and the screen closes; false means a
     * server request is handled and the screen stays open.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        SoundPlayer.getInstance().play(4);
        inactivityTimer.onActivity();

        String resultString = rawResult.getText();
        String barcodeFormat = rawResult.getBarcodeFormat().toString();
        if (resultString.equals("")) {
            Toast.makeText(CaptureActivity.this, "扫描结果为空", Toast.LENGTH_SHORT).show();
            if (!Build.MODEL.equalsIgnoreCase("i6310")) {
                if (captureHandler != null) {
                    captureHandler.quitSynchronously();
                }
                captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
            }
        } else {
            if (handleScannedText(resultString, barcodeFormat)) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", resultString);
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);

                finish();
            }
        }
    }

    /**
     * Returns true only in plain mode. In both server modes it schedules message 4 for 2500 ms
     * later and starts a request only when none is pending. For example, two packaging scans 1 s
     * apart make one bindGoods call with flag "0" but two message-4 posts. The third ErpApi
     * argument matches the resultHandler case that reads the reply: 2 for a bind and 1 for an
     * anti-fake query.
     */
    private boolean handleScannedText(String code, String barCodeType) {
        scannedCode = code;

        if ("ProductPackagingActivity".equalsIgnoreCase(scanType)) {
            resultHandler.sendEmptyMessageDelayed(4, 2500);
            if (!requesting) {
                requesting = true;
                new ErpApi(CaptureActivity.this, resultHandler, 2).bindGoods(scannedCode, skuId, goodsUnitsId, productionDateText, "0");
            }
        } else if ("QueryAntiFakeCodeActivity".equalsIgnoreCase(scanType)) {
            resultHandler.sendEmptyMessageDelayed(4, 2500);
            if (!requesting) {
                requesting = true;
                new ErpApi(CaptureActivity.this, resultHandler, 1).queryCodeDetail(scannedCode);
            }
        } else {
            return true;
        }
        return false;
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                // Detail reply after a bind. The code is rejected when "id" is null or when
                // "process_record" is a non-empty array; if reading that array throws, the error
                // is swallowed and packaging goes ahead. On success the packaging screen opens
                // with the server's code, without a transition animation.
                case 0:
                    //查询码详情后进入包装
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        JSONObject json = result.getJson();
                        try {
                            JSONObject data = json.getJSONObject("datas");
                            if (data.isNull("id")) {
                                Toast.makeText(CaptureActivity.this, "找不到该码", Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (!data.isNull("process_record")) {
                                try {
                                    if (data.getJSONArray("process_record").length() > 0) {
                                        Toast.makeText(CaptureActivity.this, "该码已出库，无法包装！", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            ProductPackagingActivity.start(CaptureActivity.this, data.getString("code"), skuId, goodsUnitsId, productionDateText, goodsName, unitName);
                            finish();
                            overridePendingTransition(0, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(CaptureActivity.this, "找不到该码：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SoundPlayer.getInstance().play(1);
                        Toast.makeText(CaptureActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;

                // Anti-fake reply; the query screen opens with the server's code. The early return
                // for a missing id skips the reset below, so the flag then stays set until message
                // 4 arrives.
                case 1:
                    //查询防伪码所在
                    HttpResult result15 = (HttpResult) msg.getData().getSerializable("result");
                    if (result15.isSuccess()) {
                        JSONObject json = result15.getJson();
                        try {
                            JSONObject data = json.getJSONObject("datas");
                            if (data.isNull("id")) {
                                Toast.makeText(CaptureActivity.this, "找不到该码", Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                QueryAntiFakeCodeActivity.start(CaptureActivity.this, data.getString("code"));
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(CaptureActivity.this, "找不到该码：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SoundPlayer.getInstance().play(1);
                        Toast.makeText(CaptureActivity.this, result15.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    requesting = false;
                    break;

                // Bind reply. On success a detail query tagged 0 follows for the returned code.
                // Error 110004 plays sound 6 and offers a confirm popup whose action binds
                // scannedCode again with flag "1", tagged 3. Any other error shows a popup whose
                // action does nothing.
                case 2:
                    HttpResult result2 = (HttpResult) msg.getData().getSerializable("result");
                    if (result2.isSuccess()) {
                        JSONObject json = result2.getJson();
                        try {
                            JSONObject data = json.getJSONObject("datas");
                            new ErpApi(CaptureActivity.this, resultHandler, 0).queryCodeDetail(data.getString("code"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(CaptureActivity.this, "找不到该码：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (result2.getCode() == 110004) {
                            SoundPlayer.getInstance().play(6);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = new EditConfirmPopup(CaptureActivity.this, result2.getMessage(), "", new ActionCallback() {

                                @Override
                                public void onAction() {
                                    new ErpApi(CaptureActivity.this, resultHandler, 3).bindGoods(scannedCode, skuId, goodsUnitsId, productionDateText, "1");
                                }
                            });
                        } else {
                            SoundPlayer.getInstance().play(1);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = new EditConfirmPopup(CaptureActivity.this, result2.getMessage(), "", true, new ActionCallback() {

                                @Override
                                public void onAction() {

                                }
                            });
                        }
                    }
                    requesting = false;
                    break;

                // Reply to the flag "1" bind from the confirm popup; success chains the same
                // detail query as case 2, and failure shows a message popup.
                case 3:
                    HttpResult result3 = (HttpResult) msg.getData().getSerializable("result");
                    if (result3.isSuccess()) {
                        JSONObject json = result3.getJson();
                        try {
                            JSONObject data = json.getJSONObject("datas");
                            new ErpApi(CaptureActivity.this, resultHandler, 0).queryCodeDetail(data.getString("code"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            SoundPlayer.getInstance().play(1);
                            Toast.makeText(CaptureActivity.this, "找不到该码：" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SoundPlayer.getInstance().play(1);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        dialog = new EditConfirmPopup(CaptureActivity.this, result3.getMessage(), "", true, new ActionCallback() {

                            @Override
                            public void onAction() {

                            }
                        });
                    }
                    break;

                case 4:
                    // 允许下一次请求并重新开始解码
                    requesting = false;
                    // Because message 4 is scheduled for every server-mode scan, camera decoding
                    // resumes 2.5 s after each scan whether or not a reply has come; on i6310 only
                    // the flag is cleared.
                    if (!Build.MODEL.equalsIgnoreCase("i6310")) {
                        if (captureHandler != null) {
                            captureHandler.quitSynchronously();
                        }
                        captureHandler = new CaptureHandler(CaptureActivity.this, decodeFormats, characterSet);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the two scanner actions. The text comes from the "data" extra, or from "code" when
     * "data" is empty. Broadcasts are dropped when DeviceUtils.isRapidRepeat returns true. The
     * text is cut at the first "{" and then at the first line break, so "6901234567892\r\n"
     * becomes "6901234567892" and "AB{x}" becomes "AB".
     */
    class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String returnData = intent.getStringExtra("data");
            if (TextUtils.isEmpty(returnData)) {
                returnData = intent.getStringExtra("code");
            }
            // Both extras empty or missing: only a toast, and nothing reaches handleScannedText.
            if (TextUtils.isEmpty(returnData)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
            } else {
                if (returnData.contains("{")) {
                    returnData = returnData.substring(0, returnData.indexOf("{"));
                }
                if (returnData.contains("\r\n")) {
                    returnData = returnData.substring(0, returnData.indexOf("\r\n"));
                }
                if (returnData.contains("\r")) {
                    returnData = returnData.substring(0, returnData.indexOf("\r"));
                }
                if (returnData.contains("\n")) {
                    returnData = returnData.substring(0, returnData.indexOf("\n"));
                }

                if (handleScannedText(returnData, "")) {
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", returnData);
                    resultIntent.putExtras(bundle);
                    CaptureActivity.this.setResult(RESULT_OK, resultIntent);

                    finish();
                }
            }
        }
    }

    /**
     * Handles the third scanner action, reading the "barcode_string" extra, with the same repeat
     * check and trimming as ScanReceiver. A missing extra is ignored silently, without the toast
     * that ScanReceiver shows.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String returnData = intent.getStringExtra("barcode_string");
            if (returnData == null) {
                return;
            }
            if (returnData.contains("{")) {
                returnData = returnData.substring(0, returnData.indexOf("{"));
            }
            if (returnData.contains("\r\n")) {
                returnData = returnData.substring(0, returnData.indexOf("\r\n"));
            }
            if (returnData.contains("\r")) {
                returnData = returnData.substring(0, returnData.indexOf("\r"));
            }
            if (returnData.contains("\n")) {
                returnData = returnData.substring(0, returnData.indexOf("\n"));
            }
            if (handleScannedText(returnData, "")) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", returnData);
                resultIntent.putExtras(bundle);
                CaptureActivity.this.setResult(RESULT_OK, resultIntent);

                finish();
            }
        }
    };

    /**
     * Checks the CAMERA permission for this process or the calling process.
     */
    private boolean hasCameraPermission() {
        return checkCallingOrSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The confirm button first tries a vendor-specific permission editor for this app's uid; if
     * startActivity throws, it opens the standard app details settings page instead. In both cases
     * this screen then finishes, so the user comes back to the previous screen.
     */
    public void showPermissionDeniedDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, "没有权限通知", 1);
        confirmDialog.setMessage("拍照和录像权限被禁用，请检查权限设置");
        confirmDialog.setTitle("");
        confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

            @Override
            public void onClick() {
                confirmDialog.dismiss();

                PackageManager packageManager = getPackageManager();
                PackageInfo packInfo = null;
                try {
                    packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor");
                intent.putExtra("extra_package_uid", packInfo.applicationInfo.uid);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intents = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    startActivity(intents);
                }
                finish();
            }
        }, "确定");
        confirmDialog.show();

    }

}
