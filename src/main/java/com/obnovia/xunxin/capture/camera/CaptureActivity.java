/*
 * Runs a camera barcode and QR-code scanner and routes each decoded code by the mode given in the
 * "type" intent extra. The camera opens only once the preview surface exists: onResume either
 * opens it at once or waits for surfaceCreated, and onPause stops decoding and closes the camera.
 * Each decode arrives in handleDecodeResult, which beeps and vibrates and then asks
 * handleScanResult what to do. A true answer returns the raw text to the caller as "result" and
 * finishes. A false answer means the mode's branch already acted by showing a dialog, starting
 * another screen or sending a request. Request replies come back through ScanResultHandler, which
 * reads the static lastScanResult and the pendingGoods field set where those requests are sent.
 */
package com.obnovia.xunxin.capture.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.CodeHttpInterface;
import app.net.GoodsApi;
import app.model2.Goods2;
import app.db.dao.GoodsDao;
import app.db.dao.GoodsHouseDao;
import app.broadcast.ClassRefreshBroadcaster;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.MediaUtils;
import app.util.StringUtils2;

import com.obnovia.stocktake.ui.camera.decode.CaptureHandler;
import base.core.capture.camera.decoding.InactivityTimer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.ExchangeDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsAddActivity;
import com.obnovia.xunxin.biz.qqcg.activity.GoodsDetailActivity;
import com.obnovia.xunxin.biz.qqcg.activity.MainActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.CameraPermissionHandler;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.PermissionDeniedDialog;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.capture.view.ViewfinderView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the camera driver is opened only after the preview surface
 * has been created; hasSurface carries that fact across pause and resume.
 */
public class CaptureActivity extends BaseActivity2 implements SurfaceHolder.Callback {

    /**
     * Created by initCamera or restartDecode and set to null in onPause, so it is null while
     * paused and after initCamera fails to open the driver.
     */
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to choose between
     * opening the camera now and waiting for the callback.
     */
    private boolean hasSurface;
    /**
     * Nothing in this class gives decodeFormats or characterSet a non-null value; onResume resets
     * both to null, and they are passed to every new CaptureHandler as they are.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * Created in onCreate, told about every decode in handleDecodeResult, and shut down in
     * onDestroy.
     */
    private InactivityTimer inactivityTimer;
    /**
     * Prepared lazily by initBeepSound, and released either in onDestroy or when preparing it
     * throws IOException.
     */
    private MediaPlayer beepPlayer;
    /**
     * Recomputed on every resume from the ringer mode, so a phone switched to silent between
     * sessions gets no beep.
     */
    private boolean playBeep;
    private boolean vibrate;
    private Button cancelButton;

    //闪光灯
    private LinearLayout flashLayout;
    /**
     * Tracks the torch state locally and is flipped only after setParameters succeeds; it is never
     * read back from the camera.
     */
    private boolean flashOn = false;
    /**
     * Fetched again from CameraManager on each flash click rather than kept from an earlier click.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;
    private ImageView lightImage;

    //手输
    private Button manualInputButton;
    /**
     * Taken from the "type" extra; onCreate replaces a missing or unrecognised value with "all",
     * so handleScanResult always gets a non-null mode.
     */
    private String scanType;
    /**
     * Taken from the "goods_id" extra and 0 when that extra is absent; confirmDuplicateGoods uses
     * it so that re-scanning the code of the goods being edited raises no duplicate warning.
     */
    private long goodsId;

    //加载动画
    private View loadingLayout;
    //查询商品
    private static String lastScanResult;
    /**
     * Set in handleExistingGoods just before the up-shelf request is sent, and read by
     * ScanResultHandler case 1 to save the goods locally once the server accepts the request.
     */
    private Goods2 pendingGoods;
    /**
     * These layouts only have their visibility changed, once, in onCreate, according to scanType.
     */
    private LinearLayout onlyAddGoodsLayout;
    private LinearLayout onlySendGiftLayout;
    private LinearLayout addGoodsLayout;
    private LinearLayout goodsDetailLayout;
    private LinearLayout sendGiftLayout;

    private LinearLayout onlyBingQrcodeLayout;
    private TextView onlyBingQrcodeText;
    private LinearLayout bingQrcodeLayout;

    private LinearLayout onlySendGoodsLayout;
    private LinearLayout onlyUpshelfGoodsLayout;
    private View permissionTipLayout;
    /**
     * Built during field initialisation, so it is bound to the thread that creates the activity.
     * It goes to CodeHttpInterface with what 0 or 2 and to GoodsApi with what 1, which are the
     * cases handled below.
     */
    private ScanResultHandler handler = new ScanResultHandler(this);

    /**
     * Counts onResume calls; from the third resume on, the permission tip is hidden whatever the
     * permission state.
     */
    private int resumeCount = 0;
    /**
     * Static and set in onCreate to the latest created activity; the scan dialogs, including those
     * raised by ScanResultHandler case 2, use it as their context.
     */
    public static CaptureActivity instance;

    /**
     * Receives network replies on the main thread: what 0 is a barcode lookup from
     * CodeHttpInterface (barcode lookup), 1 is an up-shelf reply from GoodsApi, 2 is a QR code claim reply from
     * CodeHttpInterface. The activity is held weakly so a pending reply does not keep it alive.
     */
    static class ScanResultHandler extends Handler {
        WeakReference<CaptureActivity> activityRef;

        ScanResultHandler(CaptureActivity activity) {
            activityRef = new WeakReference<CaptureActivity>(activity);
        }

        /**
         * Each case reads the HttpResult that the request class put in the message bundle under
         * "result", then decides whether to finish, open another screen or resume scanning.
         */
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the activity has been collected is dropped here.
            // onDestroy also removes queued messages of all three kinds.
            final CaptureActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only case 0 fills this object, and it is the one sent to GoodsAddActivity.
            Goods2 newGoods = new Goods2();

            switch (msg.what) {
                case 0:
                    HttpResult httpResult = (HttpResult) msg.getData().getSerializable("result");
                    if (httpResult.isSuccess()) {
                        JSONObject json = httpResult.getJson();
                        try {
                            // The barcode is set before any parsing, so GoodsAddActivity still
                            // gets it when "datas" is null or the JSON fails part way.
                            // lastScanResult is static so this static nested class can read it,
                            // and it is assigned right after the lookup request is sent.
                            newGoods.goodsBarcode = lastScanResult;
                            if (!json.isNull("datas")) {
                                JSONArray datasJson = json.getJSONArray("datas");
                                // Only the first element of the "datas" array is used; any further
                                // matches are ignored.
                                JSONObject dataJson = datasJson.getJSONObject(0);

                                //扫码所对应的商品条码
                                newGoods.goodsBarcode = lastScanResult;
                                //获取名称
                                String unfindItem = "";
                                // Missing fields are collected in unfindItem, joined with "、"
                                // after the first. For example, a missing name and a missing image
                                // with a price present give "名称、图片", which the toast below appends
                                // to its message.
                                if (!dataJson.isNull("name") && !TextUtils.isEmpty(dataJson.getString("name"))) {
                                    newGoods.goodsName = dataJson.getString("name");
                                    if (!dataJson.isNull("specification")) {
                                        if (!TextUtils.isEmpty(dataJson.getString("specification"))) {
                                            // A non-empty specification is appended to the name
                                            // after ", ", giving for example "Milk, 250ml".
                                            newGoods.goodsName += ", " + dataJson.getString("specification");
                                        }
                                    }
                                } else {
                                    unfindItem += "名称";
                                }
                                //获取价格
                                if (!dataJson.isNull("price")) {
                                    // getDouble throws JSONException when the value cannot be read
                                    // as a number; the catch below logs it and the goods opens in
                                    // GoodsAddActivity partly filled.
                                    newGoods.goodsPrice = dataJson.getDouble("price");
                                } else {
                                    if (TextUtils.isEmpty(unfindItem)) {
                                        unfindItem += "价格";
                                    } else {
                                        unfindItem += "、价格";
                                    }
                                }

                                //获取图片，如果是字符串则转为数组
                                if (!dataJson.isNull("img") && !TextUtils.isEmpty(dataJson.getString("img"))) {
                                    // The "img" value may be a JSON array string or a single URL.
                                    // It is first parsed as an array and re-serialised; if parsing
                                    // fails it is added as a single figure and the figure list is
                                    // serialised instead, so goodsImage always holds array JSON.
                                    try {
                                        newGoods.goodsImage = (new JSONArray(dataJson.getString("img"))).toString();
                                    } catch (JSONException e) {
                                        newGoods.addFigure(dataJson.getString(("img")));
                                        newGoods.goodsImage = newGoods.getFiguresJson().toString();
                                    }
                                } else {
                                    if (TextUtils.isEmpty(unfindItem)) {
                                        unfindItem += "图片";
                                    } else {
                                        unfindItem += "、图片";
                                    }
                                }
                                activity.loadingLayout.setVisibility(View.GONE);
                                if (!TextUtils.isEmpty(unfindItem)) {
                                    Toast.makeText(activity, "找不到商品" + unfindItem, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A successful lookup always opens GoodsAddActivity in "all" mode, whether
                        // or not "datas" had a usable entry.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsBean", newGoods);
                        Intent intent = new Intent();
                        intent.putExtra("scanType", "all");
                        intent.putExtras(bundle);
                        intent.setClass(activity, GoodsAddActivity.class);
                        activity.startActivity(intent);
                    } else {
                        // A failed lookup passes the raw scanned text to ClickCopyActivity
                        // instead.
                        Toast.makeText(activity, "没有找到相关商品", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent();
                        intent.setClass(activity, ClickCopyActivity.class);
                        intent.putExtra("result", lastScanResult);
                        activity.startActivity(intent);
                    }
                    // The scanner closes after either outcome of a barcode lookup, so no
                    // restartDecode is needed here.
                    activity.finish();
                    activity.loadingLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    HttpResult httpResult1 = (HttpResult) msg.getData().getSerializable("result");
                    // The local copy is saved only after the server accepts the state change.
                    // pendingGoods already had goodsState set to 1 when the request was sent.
                    if (httpResult1.isSuccess()) {
                        GoodsDao.getInstance().saveGoods(activity.pendingGoods);
                        ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
                        activity.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(activity, "商品上架成功", Toast.LENGTH_SHORT).show();
                        activity.finish();

                        // The notifications run after finish() and sit in their own try, so a
                        // failure there is only logged and does not undo the save or the success
                        // toast.
                        try {
                            XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
                            XunXinBizApplication.postSyncCommand(11);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // On failure pendingGoods is not saved and decoding restarts so the user
                        // can scan again.
                        activity.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(activity, "商品上架失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
                        activity.restartDecode();
                    }
                    break;
                case 2:
                    // Loading is hidden before either dialog appears.
                    activity.loadingLayout.setVisibility(View.GONE);
                    HttpResult httpResult2 = (HttpResult) msg.getData().getSerializable("result");
                    // Both claim dialogs cannot be cancelled, so the user has to press a button.
                    // On success the buttons lead to another scan or back out; on failure the
                    // server's message is shown and the only button restarts decoding.
                    if (httpResult2.isSuccess()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                        confirmDialog.setMessage("恭喜领取二维码成功");
                        confirmDialog.setTitle("");
                        confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onClick() {
                                confirmDialog.dismiss();
                                activity.restartDecode();
                            }
                        }, "继续领取");
                        confirmDialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onClick() {
                                confirmDialog.dismiss();
                                activity.finish();
                            }
                        }, "返回");
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                        confirmDialog.setMessage(httpResult2.message);
                        confirmDialog.setTitle("");
                        confirmDialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                            @Override
                            public void onClick() {
                                confirmDialog.dismiss();
                                activity.restartDecode();
                            }
                        }, "确定");
                        confirmDialog.setCancelable(false);
                        confirmDialog.show();
                    }
                    break;
            }
        }
    }

    /**
     * Any IOException or RuntimeException from opening the driver ends the method quietly with no
     * CaptureHandler, so nothing is decoded until a later resume succeeds. The null check keeps a
     * second call from creating a second handler.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats,
                    characterSet);
        }
    }

    /** Quits the current CaptureHandler and its decode thread, then starts a new one. */
    private void restartDecode() {
        // After onPause or a failed initCamera there is nothing to quit, and a fresh handler is
        // simply created.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
        }
        captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
    }

    /**
     * Returns true and shows a dialog when a local goods record has this code, a goodsFlag other
     * than 1 and an id different from goodsId. Confirm returns the code as "result" and finishes;
     * cancel resumes decoding. For example, with goodsId 0 (no extra) and a stored record whose id
     * is 42, the dialog appears; when editing goods 42 its own code passes. Returning false lets
     * handleScanResult return the code directly.
     */
    private boolean confirmDuplicateGoods(final String code) {
        Goods2 existingGoods = GoodsDao.getInstance().getGoodsByCode(code);
        if (existingGoods != null && existingGoods.goodsFlag != 1
                && goodsId != existingGoods.goodsId) {
            final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
            dialog.setMessage("本店已有该商品，确定要重复添加？");
            dialog.setTitle("");
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", code);
                    resultIntent.putExtras(bundle);
                    CaptureActivity.this.setResult(RESULT_OK, resultIntent);
                    dialog.dismiss();
                    finish();
                }
            }, "确定");
            dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    restartDecode();
                }
            }, "取消");
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Returns true when handleDecodeResult should hand the raw text back to the caller and finish.
     * Returns false when this method or a helper has already dealt with the scan. codeType is the
     * BarcodeFormat name, such as "QR_CODE" or "EAN_13"; each mode accepts or rejects on that name
     * and, for QR content, on the parsed "type" query parameter.
     */
    private boolean handleScanResult(final String code, String codeType) {
        // Send-goods mode checks only 2D codes, which must carry type=goods; 1D barcodes pass
        // through unchecked.
        if (scanType.equalsIgnoreCase("send_goods")) {
            if (codeType.equalsIgnoreCase("QR_CODE") || codeType.equalsIgnoreCase("DATA_MATRIX")) {
                Map<String, String> params = StringUtils2.parseQuery(code);
                if (params.containsKey("type") && params.get("type").equalsIgnoreCase("goods")) {
                    //格式正确，继续
                    return true;
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                    dialog.setMessage("您扫描错了~\n请扫描商品二维码");
                    dialog.setTitle("");
                    dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                            restartDecode();
                        }
                    }, "确定");
                    dialog.show();
                    return false;
                }
            } else {
                return true;
            }
        } else if (scanType.equalsIgnoreCase("goods_house")) {
            // Goods-house mode rejects 2D codes. A 1D barcode goes to handleGoodsHouseScan and
            // false is returned whatever the helper does, because the helper handles the result
            // itself through its dialogs or the cloud lookup.
            if (codeType.equalsIgnoreCase("QR_CODE") || codeType.equalsIgnoreCase("DATA_MATRIX")) {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("请扫描和商品有关的条形码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            } else {
                handleGoodsHouseScan(code);
                return false;
            }
        } else if (scanType.equalsIgnoreCase("waybill_num")) {
            // Waybill mode accepts only 1D barcodes and returns them unchanged.
            if (codeType.equalsIgnoreCase("QR_CODE") || codeType.equalsIgnoreCase("DATA_MATRIX")) {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("请扫描和物流单有关的条形码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            } else {
                return true;
            }
        } else if (scanType.equalsIgnoreCase("add_goods")) {
            // Add-goods mode accepts only 1D barcodes, and returns them unless the duplicate
            // dialog was shown.
            if (codeType.equalsIgnoreCase("QR_CODE") || codeType.equalsIgnoreCase("DATA_MATRIX")) {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("请扫描和商品有关的条形码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            } else {
                return !confirmDuplicateGoods(code);
            }
        } else if (scanType.equalsIgnoreCase("bing_qrcode")) {
            // Bind mode accepts any format whose parsed query has type=goods, then refuses a code
            // that is already bound to a local goods record.
            Map<String, String> params = StringUtils2.parseQuery(code);
            if (params.containsKey("type") && params.get("type").equalsIgnoreCase("goods")) {
                //格式正确，继续
                return checkBindGoods(code);
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("您扫描错了~\n请扫描商品二维码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            }
        } else if (scanType.equalsIgnoreCase("receive_qrcode")) {
            // Receive mode needs type=goods; handleReceiveScan always returns false because the
            // claim reply arrives later in ScanResultHandler case 2.
            Map<String, String> params = StringUtils2.parseQuery(code);
            if (params.containsKey("type") && params.get("type").equalsIgnoreCase("goods")) {
                return handleReceiveScan(code);
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("您扫描错了~\n请扫描商品二维码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            }
        } else if (scanType.equalsIgnoreCase("send_gift")) {
            // When the gift code has a gift_code parameter, only that value is returned as
            // "result" and the activity finishes here. Without gift_code, true is returned and the
            // whole scanned text becomes the result.
            Map<String, String> params = StringUtils2.parseQuery(code);
            if (params.containsKey("type") && params.get("type").equalsIgnoreCase("gift")) {
                //格式正确
                if (params.containsKey("gift_code")) {
                    String giftCode = params.get("gift_code");
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", giftCode);
                    resultIntent.putExtras(bundle);
                    this.setResult(RESULT_OK, resultIntent);
                    finish();
                    return false;
                }
                return true;
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("您扫描错了~\n请扫描礼品二维码");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
                return false;
            }
        } else if (scanType.equalsIgnoreCase("all")) {
            if (code.indexOf("http://") == 0 || code.indexOf("https://") == 0) {
                Map<String, String> params = StringUtils2.parseQuery(code);
                if (params.containsKey("type") && params.get("type").equalsIgnoreCase("goods")) {
                    //格式正确，继续
                    //判断二维码是否已经绑定商品，如已绑定，则进入该商品页面；否则进入添加商品页面
                    if (handleExistingGoods(code)) {
                        // An existing local goods record has already been handled by a dialog or
                        // the detail screen, so scanning stops here without finishing the
                        // activity.
                        return false;
                    }
                    // Binding is refused once the number of QR-bound local goods reaches the
                    // store's allowed total. A total of 0 gets its own message, and for example 5
                    // bound against a limit of 5 also triggers the upgrade prompt. The dialog is
                    // shown on MainActivity's instance because this activity finishes right after.
                    if (GoodsDao.getInstance().countQrcodeGoods() >= StorePrefs.getInstance().getGoodsCodeTotal()) {
                        if (StorePrefs.getInstance().getGoodsCodeTotal() == 0) {
                            NameFormatter.showUpgradeDialog(
                                    MainActivity.getInstance(),
                                    "  您当前的VIP等级无法绑定二维码，是否去升级VIP等级？",
                                    StorePrefs.getInstance().getStoreLevels().goodsCodeGrade);
                        } else {
                            NameFormatter.showUpgradeDialog(
                                    MainActivity.getInstance(),
                                    "  您当前的VIP等级只能绑定" + StorePrefs.getInstance().getGoodsCodeTotal() + "个二维码，是否去升级VIP等级？",
                                    StorePrefs.getInstance().getStoreLevels().goodsCodeGrade);
                        }
                        finish();
                        return false;
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("QRCodeString", code);
                        intent.putExtra("now_gc_id", -3);
                        intent.setClass(instance, GoodsAddActivity.class);
                        startActivity(intent);
                    }
                } else if (params.containsKey("type") && params.get("type").equalsIgnoreCase("gift")) {
                    // Without a gift_code parameter, the whole URL is passed on as the gift code.
                    Intent intent = new Intent();
                    String giftCode = params.containsKey("gift_code") ? params.get("gift_code") : code;
                    intent.putExtra("giftCode", giftCode);
                    intent.setClass(instance, ExchangeDetailActivity.class);
                    startActivity(intent);
                    finish();
                    return false;
                } else if (params.containsKey("type") && params.get("type").equalsIgnoreCase("store")) {
                    final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                    dialog.setMessage("商家无法添加商家!");
                    dialog.setTitle("");
                    dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                            restartDecode();
                        }
                    }, "确定");
                    dialog.show();
                    return false;
                } else {
                    // A URL of any other type is opened with MediaUtils.openUrl. This path and the
                    // goods-add path fall through to finish below and then return true at the end,
                    // so handleDecodeResult also sets the URL as the result.
                    MediaUtils.openUrl(this, code);
                }
                finish();
            } else {
                //先判断商品是否已经存在，如已存在，则跳转该商品，否则生成商品
                if (handleExistingGoods(code)) {
                    // A plain barcode first looks for a local goods record; only when none exists
                    // does handleGoodsScan check the warehouse and then the cloud.
                    return false;
                }
                handleGoodsScan(code);
                return false;
            }
        }
        // Every mode that onCreate can set returns inside its own branch, so this line is reached
        // only by the "all" URL paths above.
        return true;
    }

    /**
     * Returns true only when no local goods record with a goodsFlag other than 1 already uses this
     * code; otherwise it shows the already-bound dialog and resumes decoding on dismissal.
     */
    private boolean checkBindGoods(String code) {
        Goods2 existingGoods = GoodsDao.getInstance().getGoodsByCode(code);
        if (existingGoods != null && existingGoods.goodsFlag != 1) {
            final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
            dialog.setMessage("该二维码已绑定了商品\n不能重复绑定！");
            dialog.setTitle("");
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    restartDecode();
                }
            }, "确定");
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Checks the warehouse record for this barcode first: state -1 offers an import preview, and
     * state 3 reports that it was already imported, both only when goodsFlag is not 1. Otherwise
     * it checks the local goods table: goodsFlag 1 sends a cloud lookup answered by handler case
     * 0, goodsFlag 0 with goodsState 1 reports the goods as on shelf, and goodsFlag 0 with
     * goodsState 0 offers to edit it.
     */
    private boolean handleGoodsHouseScan(final String code) {
        final Goods2 goods = GoodsHouseDao.getInstance().findByBarcode(code);
        if (goods != null && goods.goodsFlag != 1 && goods.state == -1) {
            View dialogLayout = LayoutInflater.from(this).inflate(R.layout.goods_house_dialog_view, null);
            ImageView goodsImage = (ImageView) dialogLayout.findViewById(R.id.goods_image);
            TextView goodsName = (TextView) dialogLayout.findViewById(R.id.goods_name);
            TextView goodsPrice = (TextView) dialogLayout.findViewById(R.id.goods_price);
            TextView goodsCode = (TextView) dialogLayout.findViewById(R.id.goods_number);

            // Starts as an empty list so a JSONException from parseFigureJson leaves no figures
            // and the placeholder image is used.
            List<String> figures = new ArrayList<String>();
            try {
                figures = goods.parseFigureJson();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (figures != null && figures.size() > 0) {
                ImageLoader.getInstance().displayImage(figures.get(0), goodsImage, XunXinBizApplication.getInstance().goodsImageOptions);
            } else {
                goodsImage.setImageResource(R.drawable.commom_goods);
            }
            goodsName.setText(goods.goodsName);
            // The price is the currency symbol followed by String.valueOf of the double, so 12.5
            // shows as, for example, "¥12.5".
            goodsPrice.setText(StorePrefs.getInstance().getCurrencySymbol() + String.valueOf(goods.goodsPrice));
            goodsCode.setText("条码 " + goods.goodsBarcode);

            // Import returns the warehouse barcode as "result" and finishes; cancel resumes
            // decoding.
            final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
            dialog.setView(dialogLayout);
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", goods.goodsBarcode);
                    resultIntent.putExtras(bundle);
                    CaptureActivity.this.setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }, "导入");
            dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    restartDecode();
                }
            }, "取消");
            dialog.show();
            return true;
        } else if (goods != null && goods.goodsFlag != 1 && goods.state == 3) {
            final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
            dialog.setMessage("该商品已导入!");
            dialog.setTitle("");
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    restartDecode();
                }
            }, "确定");
            dialog.show();
            return true;
        } else {
            // Loading is shown before the local lookup and hidden again by each dialog branch. The
            // cloud branch leaves it visible until the reply is handled.
            loadingLayout.setVisibility(View.VISIBLE);
            Goods2 existingGoods = GoodsDao.getInstance().getGoodsByCode(code);
            if (existingGoods != null && existingGoods.goodsFlag == 1) {
                //如果不存在就直接访问云端
                final CodeHttpInterface goodsHouseRequest = new CodeHttpInterface(this, handler, 0);
                goodsHouseRequest.fetchGoodsByBarcode(code);
                // Set after the request is sent but in the same main-thread step, so it is in
                // place before the handler handles a reply delivered as a message.
                lastScanResult = code;
            } else if (existingGoods != null && existingGoods.goodsFlag == 0
                    && existingGoods.goodsState == 1) {
                loadingLayout.setVisibility(View.GONE);
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("该商品已上架!");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        restartDecode();
                    }
                }, "确定");
                dialog.show();
            } else if (existingGoods != null && existingGoods.goodsFlag == 0
                    && existingGoods.goodsState == 0) {
                // Editing opens GoodsAddActivity with the local record and now_gc_id -2 in the
                // bundle, then finishes the scanner.
                loadingLayout.setVisibility(View.GONE);
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
                dialog.setMessage("该商品当前状态是已下架\n是否去编辑然后上架？");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goodsBean", existingGoods);
                        Intent intent1 = new Intent();
                        bundle.putInt("now_gc_id", -2);
                        intent1.putExtras(bundle);
                        intent1.setClass(CaptureActivity.this, GoodsAddActivity.class);
                        startActivity(intent1);
                        finish();
                        dialog.dismiss();
                    }
                }, "确定");
                dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        restartDecode();
                    }
                }, "取消");
                dialog.show();
            } else {
                return false;
            }
        }
        return false;
    }

    private void handleGoodsScan(String code) {
        // Used by "all" mode for a plain barcode with no local goods record. A warehouse match
        // with state -1 and goodsFlag other than 1 opens GoodsAddActivity directly; anything else
        // goes to the cloud lookup, whose reply handler case 0 turns into GoodsAddActivity or
        // ClickCopyActivity.
        Goods2 goods = GoodsHouseDao.getInstance().findByBarcode(code);
        if (goods != null && goods.goodsFlag != 1 && goods.state == -1) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("goodsBean", goods);
            Intent intent = new Intent();
            intent.putExtra("scanType", "all");
            intent.putExtras(bundle);
            intent.setClass(CaptureActivity.instance, GoodsAddActivity.class);
            startActivity(intent);
            finish();
        } else {
            //如果不存在就直接访问云端
            loadingLayout.setVisibility(View.VISIBLE);
            // The request reports back through handler with what 0; lastScanResult is set right
            // after so case 0 can attach the barcode.
            final CodeHttpInterface goodsHouseRequest = new CodeHttpInterface(this, handler, 0);
            goodsHouseRequest.fetchGoodsByBarcode(code);
            lastScanResult = code;
        }
    }

    private boolean handleExistingGoods(String code) {
        /* 查询该商品是否存在，如已下架则询问是否上架，否则跳到该商品详情页面 */
        Goods2 goods = GoodsDao.getInstance().getGoodsByCode(code);
        // Returns true whenever a local record with a goodsFlag other than 1 exists. An off-shelf
        // record (goodsState 0) gets a put-on-shelf dialog; any other state opens
        // GoodsDetailActivity without finishing the scanner.
        if (goods != null && goods.goodsFlag != 1) {
            if (goods.goodsState == 0) {
                final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 2);
                dialog.setMessage("该商品当前已下架，是否上架？");
                dialog.setTitle("");
                dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        loadingLayout.setVisibility(View.VISIBLE);
                        pendingGoods = goods;
                        pendingGoods.goodsState = 1;
                        // 上架
                        new GoodsApi(
                                CaptureActivity.this, handler, 1
                        ).changeGoodsState(pendingGoods);
                        // pendingGoods shares this object with the DAO result, and its goodsState
                        // was already changed to 1 before the request. Handler case 1 saves that
                        // same object when the server succeeds.
                        dialog.dismiss();
                    }
                }, "确定");
                dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        restartDecode();
                    }
                }, "取消");
                dialog.show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("goodsBean", goods);
                intent.setClass(instance, GoodsDetailActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    private boolean handleReceiveScan(String code) {
        // A code already bound to a local goods record cannot be claimed. Otherwise a claim
        // request is sent with what 2 and loading stays visible until handler case 2 hides it.
        Goods2 existingGoods = GoodsDao.getInstance().getGoodsByCode(code);
        if (existingGoods != null && existingGoods.goodsFlag != 1) {
            final ConfirmDialog dialog = new ConfirmDialog(instance, "CaptureActivity", 1);
            dialog.setMessage("该二维码已绑定了商品\n不能重复领取！");
            dialog.setTitle("");
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    restartDecode();
                }
            }, "确定");
            dialog.show();
            return false;
        }

        loadingLayout.setVisibility(View.VISIBLE);
        CodeHttpInterface codeHttpRequest = new CodeHttpInterface(this, handler, 2);
        codeHttpRequest.receiveCode(code);
        return false;
    }

    /**
     * 检测相机权限状态
     */
    private boolean hasCameraPermission() {
        return checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * CameraManager is initialised right after the layout is set, before onResume and initCamera
     * call CameraManager.get(). The rest looks up the views, records instance, reads the mode
     * extras, shows the mode's hint layout, wires the flash toggle and asks for camera permission
     * when it is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_camera_activity);

        //初始化
        CameraManager.init(this);
        permissionTipLayout = findViewById(R.id.quan_xian_ti_shi_ll);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        cancelButton = (Button) findViewById(R.id.btn_cancel_scan);
        manualInputButton = (Button) findViewById(R.id.btn_shoushu);
        addGoodsLayout = (LinearLayout) findViewById(R.id.add_goods_img);
        goodsDetailLayout = (LinearLayout) findViewById(R.id.goods_detail_img);
        sendGiftLayout = (LinearLayout) findViewById(R.id.send_gift_img);
        bingQrcodeLayout = (LinearLayout) findViewById(R.id.bing_qrcode_img);
        onlyAddGoodsLayout = (LinearLayout) findViewById(R.id.only_add_goods_img);
        onlySendGiftLayout = (LinearLayout) findViewById(R.id.only_send_gift_img);
        onlyBingQrcodeLayout = (LinearLayout) findViewById(R.id.only_bing_qrcode_img);
        onlyBingQrcodeText = (TextView) findViewById(R.id.only_bing_qrcode_text);
        onlySendGoodsLayout = (LinearLayout) findViewById(R.id.only_send_goods_img);
        onlyUpshelfGoodsLayout = (LinearLayout) findViewById(R.id.only_upshelf_goods_img);
        loadingLayout = (View) findViewById(R.id.loading_layout);
        hasSurface = false;
        instance = this;

        Intent intent = getIntent();
        scanType = intent.getStringExtra("type");
        // getLongExtra returns 0 when "goods_id" is absent, which confirmDuplicateGoods then
        // compares against stored ids.
        goodsId = intent.getLongExtra("goods_id", 0);

        // Each known mode shows its own hint layout and sets the manual-entry button; all but
        // send_goods also pass the mode to the viewfinder.
        if (scanType != null && scanType.equalsIgnoreCase("goods_house")) {
            onlyUpshelfGoodsLayout.setVisibility(View.VISIBLE);
            viewfinderView.setType(scanType);
        } else if (scanType != null && scanType.equalsIgnoreCase("add_goods")) {
            onlyAddGoodsLayout.setVisibility(View.VISIBLE);
            viewfinderView.setType(scanType);
        } else if (scanType != null && scanType.equalsIgnoreCase("waybill_num")) {
            manualInputButton.setVisibility(View.VISIBLE);
            viewfinderView.setType(scanType);
        } else if (scanType != null && scanType.equalsIgnoreCase("bing_qrcode")) {
            onlyBingQrcodeLayout.setVisibility(View.VISIBLE);
            manualInputButton.setVisibility(View.GONE);
            viewfinderView.setType(scanType);
        } else if (scanType != null && scanType.equalsIgnoreCase("send_gift")) {
            onlySendGiftLayout.setVisibility(View.VISIBLE);
            manualInputButton.setVisibility(View.VISIBLE);
            viewfinderView.setType(scanType);
        } else if (scanType != null && scanType.equalsIgnoreCase("send_goods")) {
            onlySendGoodsLayout.setVisibility(View.VISIBLE);
            manualInputButton.setVisibility(View.GONE);
        } else if (scanType != null && scanType.equalsIgnoreCase("receive_qrcode")) {
            onlyBingQrcodeLayout.setVisibility(View.VISIBLE);
            onlyBingQrcodeText.setText("领取二维码");
            manualInputButton.setVisibility(View.GONE);
            viewfinderView.setType(scanType);
        } else {
            // Any other value, including null, becomes "all", which shows the four combined hint
            // layouts and hides manual entry.
            scanType = "all";
            goodsDetailLayout.setVisibility(View.VISIBLE);
            addGoodsLayout.setVisibility(View.VISIBLE);
            sendGiftLayout.setVisibility(View.VISIBLE);
            bingQrcodeLayout.setVisibility(View.VISIBLE);
            manualInputButton.setVisibility(View.GONE);
        }

        inactivityTimer = new InactivityTimer(this);

        //闪光灯
        flashLayout = (LinearLayout) findViewById(R.id.kaideng_ll);
        // The title bar's back button just finishes without setting a result, so the caller gets
        // the default cancelled result.
        final TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("扫一扫", Color.rgb(0xff, 0xff, 0xff));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        lightImage = (ImageView) findViewById(R.id.btn_light);
        // Toggles between torch and off on the live camera. A null camera or any exception while
        // reading or setting parameters shows the permission toast and finishes, and flashOn
        // changes only after setParameters succeeds.
        flashLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                camera = CameraManager.getCamera();
                if (camera == null) {
                    Toast.makeText(CaptureActivity.this, "无法访问摄像头，请检查权限设置", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                try {
                    cameraParameters = camera.getParameters();

                    if (cameraParameters == null) {
                        return;
                    }
                    if (flashOn) {
                        lightImage.setImageResource(R.drawable.light_close);
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                        flashOn = false;
                    } else {
                        lightImage.setImageResource(R.drawable.light_open);
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParameters);
                        flashOn = true;
                    }
                } catch (Exception e) {
                    Toast.makeText(CaptureActivity.this, "无法访问摄像头，请检查权限设置", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        if (!hasCameraPermission()) {
            permissionTipLayout.setVisibility(View.VISIBLE);
            // Asked only when the permission is missing. The tip layout stays visible until the
            // grant callback hides it, and a permanent denial also opens PermissionDeniedDialog
            // listing the denied permissions.
            AndPermission.with(this).runtime()
                    .permission(Manifest.permission.CAMERA)
                    .rationale(new CameraPermissionHandler())
                    .onGranted(new Action<List<String>>() {

                        @Override
                        public void onAction(List<String> permissions) {
                            // Successfully.
                            permissionTipLayout.setVisibility(View.GONE);
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Failure.
                            permissionTipLayout.setVisibility(View.VISIBLE);
                            if (AndPermission.hasAlwaysDeniedPermission(CaptureActivity.this, permissions)) {
                                new PermissionDeniedDialog(CaptureActivity.this).show(permissions);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Queued replies for all three request kinds are removed before teardown, so none reach a
     * destroyed activity. The beep player is released and nulled, and the inactivity timer is shut
     * down.
     */
    @Override
    protected void onDestroy() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(0);
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * The handler is quit and nulled so initCamera builds a new one on the next resume. The driver
     * is closed so the camera is not held while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The counter rises on every resume; the first two keep the permission tip as onCreate
        // left it, and later ones always hide it.
        resumeCount++;
        if (resumeCount > 2) {
            permissionTipLayout.setVisibility(View.GONE);
        }

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // When the surface survived the pause the camera opens at once. Otherwise this activity
        // registers as the surface callback and surfaceCreated opens the camera later.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off;
        // initBeepSound then skips creating the player.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();

        vibrate = true;

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The manual entry screen is told "gift" in send_gift mode and "goods" otherwise. Its
        // result comes back under request code 0 in onActivityResult.
        manualInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(CaptureActivity.this, ManuallyEnterActivity.class);
                intent.putExtra("type", scanType.equalsIgnoreCase("send_gift") ? "gift" : "goods");
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A manually typed code is passed back to this activity's caller under the same "result"
        // key a scanned code uses, and the scanner finishes.
        if (resultCode == RESULT_OK && requestCode == 0) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", data.getStringExtra("result"));
            resultIntent.putExtras(bundle);
            CaptureActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated callback from opening the camera twice for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera on a surface that no longer exists.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null between onPause and the next successful initCamera.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public void resetViewfinder() {
        viewfinderView.drawViewfinder();
    }

    private void initBeepSound() {
        // The player is built only once per activity and only when beeping is on. STREAM_MUSIC is
        // used, and set as the volume-control stream, so the media volume keys adjust the beep.
        if (playBeep && beepPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            // The raw resource is read through its file descriptor with start offset and length,
            // so the player plays only the beep's bytes.
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.1f, 0.1f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer.release();
                beepPlayer = null;
            }
        }
    }

    /**
     * The beep plays only when it is enabled and the player was prepared; vibration is on after
     * every resume and lasts 200 ms.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    /**
     * Rewinds the player to the start after each beep so the next start() plays the whole sound
     * again.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };


    /**
     * Called with each decoded result. It records activity, gives feedback and then runs
     * handleScanResult, which does any dialog, navigation or request. Only a true return makes
     * this method set the raw text as "result" and finish. Empty text only shows a toast.
     */
    public void handleDecodeResult(Result obj, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        String resultString = obj.getText();
        // The format name, for example "QR_CODE" or "CODE_128", is what handleScanResult compares
        // to tell 2D codes from 1D barcodes.
        String codeType = obj.getBarcodeFormat().toString();
        if (resultString.equals("")) {
            Toast.makeText(CaptureActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else if (handleScanResult(resultString, codeType)) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", resultString);
            resultIntent.putExtras(bundle);
            CaptureActivity.this.setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
