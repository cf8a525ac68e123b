/*
 * Edits an existing purchase order whose id arrives in the order_id extra. onCreate asks the
 * server for the order through ErpApi (what code 3), and every network reply returns to
 * resultHandler, which tells its jobs apart by msg.what: 0 is a scanned-code lookup, 1 is the save
 * result, 2 is the supplier-versus-goods check and 3 is the loaded order. The user adds goods by
 * camera scan, by hardware scanner broadcasts or through the goods picker, attaches photos, and
 * saves the order as a draft or submits it through submitOrder, which uploads local photos before
 * calling modifyDraft. The static fields keep the goods, header choices, remark and photo paths
 * between instances until a successful save clears them, and onDestroy empties the goods list.
 */
package com.obnovia.stocktake.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.util.AndroidUtil;
import app.util.DateUtil;
import app.util.DeviceUtils;
import app.util.ImageCompressor;
import app.util.StringUtils2;
import app.broadcast.StorePrefs;
import app.net.ErpApi;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.stocktake.GlideApp;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.PhotoAdapter;
import com.obnovia.stocktake.model.Callback;
import com.obnovia.stocktake.model.OnItemClickListener;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.BottomOptionDialog;
import com.obnovia.stocktake.popup.EditConfirmPopup;
import com.obnovia.stocktake.popup.GoodsAddDepotPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.popup.SupplierSearchPopup;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.view.PermissionDeniedDialog;
import com.obnovia.stocktake.ui.view.PermissionRationaleDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen drives every flow. Clicks on the header fields and the save buttons all reach
 * onClick, and the ErpApi callbacks all arrive in resultHandler on the main thread. The fields
 * below are the only state those paths share.
 */
public class AddDepotCGActivity extends BaseActivity implements View.OnClickListener {
    /**
     * changku keeps the chosen depot id in its tag, and that tag is what the order JSON and the
     * scan lookups send. wanglaidanwei shows the supplier name with a prefix that depends on the
     * supplier's level.
     */
    private TextView riqi, changku, jingshouren, wanglaidanwei, yixuan_zhong_tv, zongjia_tv, sure_bt;
    private Button ok_bt;
    private LinearLayout goods_list_ll, tishi_ll;
    private RelativeLayout back_bt, to_scan_view;
    private EditText remark_et;

    ImageView img_photo;
    RelativeLayout photo_rl;
    RecyclerView photo_recy;
    PhotoAdapter photoAdapter;
    /**
     * Each entry is either a remote address beginning with h or H, which is already uploaded, or a
     * local file path. Local paths are compressed and uploaded at save time. The list is static,
     * so it outlives this activity until clearStaticState sets it to null and onCreate makes a new
     * one.
     */
    private static List<String> photoPaths = null;
    /**
     * takePhoto sets both values before it starts the camera. The camera writes to cameraUri and
     * returns no data Uri, so onActivityResult for request 2 passes null and addPhoto falls back
     * to cameraFilePath.
     */
    String cameraFilePath;
    Uri cameraUri;

    /**
     * This comes from the launch extra. It is sent to getPurchaseForModify on create and written
     * back as order_id in every save payload.
     */
    private String orderId;
    private TextView order_number_tv;

    private DecimalFormat df;
    private SelectPopup changkuDialog;
    private SupplierSearchPopup wanglaiDilog;
    private WaitingPopup dialog;
    private boolean isSubmitting;

    /**
     * New goods go in at index 0, so the list runs newest first. refreshGoodsView and onResume use
     * isUploaded to mark entries that have been merged into an earlier duplicate and must be
     * removed.
     */
    private static List<StocktakeItem> goodsList = new ArrayList<StocktakeItem>();
    /**
     * Holds seconds since the epoch, not milliseconds, and 0 means no time has been chosen yet.
     * initViews fills in the current time in that case, and the date picker callback overwrites
     * it.
     */
    private static int riqiValue;
    /**
     * A TreeNode with an empty id stands for no choice. Code that reads getId() relies on these
     * never being null once initViews has run. For wanglai, a level of 1 selects the first of the
     * two display prefixes and any other level selects the second.
     */
    private static TreeNode wanglai = null, changkuInfo = null;
    /**
     * onDestroy copies the remark text here and initViews puts it back, so a half-typed remark
     * survives a new instance. A successful save resets it to empty.
     */
    private static String savedRemark = "";

    /**
     * Set true in onResume and false in onPause. Both scanner receivers drop broadcasts while it
     * is false, so scans that arrive while another screen is in front are ignored.
     */
    private boolean isResume;
    /**
     * Holds the candidate items from the latest scan lookup. When more than one item matches, the
     * list stays filled while GoodsSelectActivity is open, and onResume uses a non-empty list to
     * know it has come back from that picker.
     */
    List<StocktakeItem> dataList = new ArrayList<>();
    /**
     * lastScanResult is the raw barcode or number, and the handler uses it to choose which unit of
     * a spec was scanned. lastGoodsId comes from a goods_detail QR address and is reused when a
     * later scan delivers an empty code.
     */
    String lastScanResult = "", lastGoodsId = "";
    /**
     * The first option opens the gallery and the second opens the camera. Both are started for a
     * result, and onActivityResult handles them as request codes 3 and 2.
     */
    private void showPhotoSourceDialog() {
        new BottomOptionDialog(this).showTwoOptions("相册", "拍照", new Callback() {
            @Override
            public void onComplete() {
                pickImageFromGallery();
            }
        }, new Callback() {
            @Override
            public void onComplete() {
                takePhoto();
            }
        });
    }

    /**
     * Below API 19 a generic GET_CONTENT chooser is used. From 19 on, ACTION_PICK on the external
     * MediaStore images is used. Either way the type is limited to images.
     */
    private void pickImageFromGallery() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");
        // Request code 3 makes onActivityResult pass data.getData() to addPhoto, which turns the
        // content Uri into a file path.
        this.startActivityForResult(Intent.createChooser(intent, "选择图片"), 3);
    }

    /**
     * Creates a file under external storage in /pda/Camera/ and asks the camera app to write the
     * picture there, so the full-size image is kept rather than a thumbnail.
     */
    private void takePhoto() {
        // 拍照时在SD卡建立/pda/Camera/目录，存储生成的照片
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pda/Camera/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        // path stays empty only when external storage is not mounted. In that case nothing is
        // started and cameraFilePath keeps its earlier value.
        if (TextUtils.isEmpty(path)) {

            Toast.makeText(this, "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
            return;
        }

        String format = "yyyyMMddHHmmss";
        // The name is temp_ followed by the time to the second in yyyyMMddHHmmss form, so two
        // photos taken within the same second get the same name and the second overwrites the
        // first.
        String filename = "temp_" + (new SimpleDateFormat(format)).format(new Date()) + ".jpg";

        File photoFile = new File(path, filename);
        cameraFilePath = path + filename;
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        // Up to API 23 a plain file Uri is handed to the camera. Above that the Uri comes from
        // FileProvider under the authority packageName plus .fileprovider, and the read and write
        // grant flags let the camera app write through it.
        if (Build.VERSION.SDK_INT <= 23) {
            cameraUri = Uri.fromFile(photoFile);
        } else {
            // 高版本通过FileProvider提供照片Uri
            getImageByCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getImageByCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        }

        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Request code 2. onActivityResult treats it like code 3 but passes null, so the stored
        // cameraFilePath is what gets added.
        startActivityForResult(getImageByCamera, 2);
    }

    /**
     * @param isSubmit 是否提交审核
     * @param status   1:完成；0：保存草稿
     */
    private void submitOrder(final int isSubmit, final int status) {
        // Called with (0,0) by save_cg for a draft, (1,1) by sure_and_rk_bt and (0,1) by sure_bt.
        // Nothing is sent without a supplier, because wanglai with an empty id is the no-supplier
        // placeholder.
        if (TextUtils.isEmpty(wanglai.getId())) {
            Toast.makeText(AddDepotCGActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
            return;
        }

        // Names are joined with trailing spaces. For example, goods A and C flagged 0 give "A C ",
        // so the non-empty check below sends the user through an extra confirmation before the
        // normal one.
        StringBuilder errorName = new StringBuilder();
        for (int i = 0; i < goodsList.size(); i++) {
            // supplierMatch 0 is written by the supplier check (what 2) for goods the chosen
            // supplier does not match. Those names are listed so the user can confirm before
            // saving.
            if (goodsList.get(i).supplierMatch == 0) {
                errorName.append(goodsList.get(i).goodsName).append(" ");
            }
        }
        if (!TextUtils.isEmpty(errorName.toString())) {
            new EditConfirmPopup(AddDepotCGActivity.this, "以下商品与供应商不符，是否继续保存？",
                    errorName.toString(), new ActionCallback() {
                @Override
                public void onAction() {
                    // The second confirmation is the same one the no-mismatch path shows at the
                    // end of this method, so mismatched goods need two confirmations and matched
                    // goods need one.
                    new EditConfirmPopup(AddDepotCGActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
                        @Override
                        public void onAction() {
                            JSONObject order = new JSONObject();
                            try {
                                // The payload carries the header, the current handler, the depot
                                // id from the changku tag and the time text exactly as riqi shows
                                // it.
                                order.put("order_id", orderId);
                                order.put("depot_id", (String) changku.getTag());
                                order.put("order_time", riqi.getText().toString());
                                order.put("supplier_id", wanglai.getId());
                                order.put("supplier_name", wanglai.getName());
                                order.put("order_type", "105");
                                order.put("supplier_type", wanglai.level);
                                order.put("remark", remark_et.getText().toString());
                                order.put("handle_id", AppSettings.getInstance().getUserId());
                                order.put("handle_name", AppSettings.getInstance().getUsername());
                                // is_audit is added only for the save-and-stock-in button. The
                                // other two buttons leave it out and differ only in draft_status.
                                if (isSubmit == 1) {
                                    order.put("is_audit", "1");
                                }
                                order.put("draft_status", status);
                                JSONArray details = new JSONArray();
                                // Walks the list from the end. Case 3 loads the server's details
                                // in reverse, so if the server sent A, B, C the list holds C, B, A
                                // and this loop sends A, B, C again. Goods added later at index 0
                                // go to the end of the payload.
                                for (int i = goodsList.size() - 1; i >= 0; i--) {
                                    details.put(goodsList.get(i).toStocktakeJson());
                                }
                                // An empty order stops here, before the waiting popup opens and
                                // before isSubmitting is set.
                                if (details.length() == 0) {
                                    Toast.makeText(AddDepotCGActivity.this, R.string.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                order.put("details", details);
                                // The waiting popup is created lazily and shared with the scan
                                // flow. Handler cases 0 to 3 close it, and so do the upload
                                // failure paths.
                                if (dialog == null) {
                                    dialog = new WaitingPopup(AddDepotCGActivity.this);
                                }
                                dialog.show();
                                isSubmitting = true;
                                // From here the save result arrives in handler case 1, which
                                // closes the popup and finishes the activity on success.
                                uploadPhotosAndSubmit(isSubmit, order);
                            } catch (Exception e) {
                                Toast.makeText(AddDepotCGActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            return;
        }
        // Builds the same payload as the mismatch branch above. A field added to one branch has to
        // be added to the other, or the two save paths will send different orders.
        new EditConfirmPopup(AddDepotCGActivity.this, "确定提交表单？", "保存成功后不可更改！", new ActionCallback() {
            @Override
            public void onAction() {
                JSONObject order = new JSONObject();
                try {
                    order.put("order_id", orderId);
                    order.put("depot_id", (String) changku.getTag());
                    order.put("order_time", riqi.getText().toString());
                    order.put("supplier_id", wanglai.getId());
                    order.put("supplier_name", wanglai.getName());
                    order.put("order_type", "105");
                    order.put("supplier_type", wanglai.level);
                    order.put("remark", remark_et.getText().toString());
                    order.put("handle_id", AppSettings.getInstance().getUserId());
                    order.put("handle_name", AppSettings.getInstance().getUsername());
                    if (isSubmit == 1) {
                        order.put("is_audit", "1");
                    }
                    order.put("draft_status", status);
                    JSONArray details = new JSONArray();
                    for (int i = goodsList.size() - 1; i >= 0; i--) {
                        details.put(goodsList.get(i).toStocktakeJson());
                    }
                    if (details.length() == 0) {
                        Toast.makeText(AddDepotCGActivity.this, R.string.qsmhsstjsp, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    order.put("details", details);
                    if (dialog == null) {
                        dialog = new WaitingPopup(AddDepotCGActivity.this);
                    }
                    dialog.show();
                    isSubmitting = true;
                    uploadPhotosAndSubmit(isSubmit, order);
                } catch (Exception e) {
                    Toast.makeText(AddDepotCGActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

    }

    private void uploadPhotosAndSubmit(final int isSubmit, final JSONObject order) {
        // An order with no photos skips straight to modifyDraft in the else branch at the end.
        if (photoPaths.size() > 0) {

            final List<String> paths = new ArrayList<>();
            ImageCompressor compressor = null;
            boolean hasPath = false;
            for (int i = 0; i < photoPaths.size(); i++) {
                // Only the first character decides whether an entry is remote. Anything starting
                // with h or H is sent back unchanged, and every other entry is compressed to a new
                // file.
                if (photoPaths.get(i).charAt(0) == 'h' || photoPaths.get(i).charAt(0) == 'H') {
                    paths.add(photoPaths.get(i));
                } else {
                    String path = compressor.compressToFileSize(photoPaths.get(i));
                    // A failed compression ends the whole save: the popup closes, the message
                    // names the photo by 1-based position (index 2 is reported as the third), and
                    // nothing is sent to the server.
                    if (path == null) {
                        if (dialog != null) dialog.close();
                        Toast.makeText(AddDepotCGActivity.this, "第" + (i + 1) + "张图片有问题，请删除重新拍摄", Toast.LENGTH_LONG).show();
                        return;
                    }
                    paths.add(path);
                    hasPath = true;
                }
            }
            // Copied to a final local so the anonymous upload callback below can delete the
            // compressed files.
            final ImageCompressor compressorF = compressor;
            // If every entry was already remote, nothing needs uploading and the attachment list
            // is built from those addresses directly.
            if (!hasPath) {
                JSONArray attachments = new JSONArray();
                for (int i = 0; i < paths.size(); i++) {
                    JSONObject path = new JSONObject();
                    try {
                        path.put("url", paths.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    attachments.put(path);
                }
                try {
                    order.put("attachment", attachments);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // what code 1 routes the reply to the save branch of resultHandler.
                ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 1);
                agent.modifyDraft(order.toString());
                return;
            }
            // paths can hold remote addresses and compressed local files side by side. The
            // callback builds attachments only from the urls it gets back, not from paths.
            TransferClient client = TransferClient.getInstance();
            client.uploadFiles(paths, new UploadCallback() {
                @Override
                public void onSuccess(List<String> urls) {
                    // The compressed copies are deleted only after a successful upload. On
                    // failure they stay so the user can retry. The user's own pictures are kept.
                    compressorF.deleteFiles(paths);
                    JSONArray attachments = new JSONArray();
                    for (int i = 0; i < urls.size(); i++) {
                        JSONObject path = new JSONObject();
                        try {
                            path.put("url", urls.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        attachments.put(path);
                    }
                    try {
                        order.put("attachment", attachments);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // After the save request is made, photoPaths is swapped for the returned urls.
                    // A later save after a server-side failure then finds only remote entries and
                    // does not upload the pictures again.
                    ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 1);
                    agent.modifyDraft(order.toString());

                    // 上传图片成功，将其从待上传列表中删除
                    photoPaths = urls;
                }

                @Override
                public void onFailure(List<String> urls, String error) {
                    // On upload failure modifyDraft is not called and photoPaths keeps its local
                    // entries, so pressing save again retries the whole upload.
                    if (dialog != null) dialog.close();
                    Toast.makeText(AddDepotCGActivity.this, "上传图片失败: " + error + " urls:" + urls.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // No photos: the order goes out without an attachment key.
            ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 1);
            agent.modifyDraft(order.toString());
        }
    }

    /**
     * Starts this screen for one order. onCreate reads order_id back out and loads that order.
     */
    public static void launch(Context context, String orderId) {
        Intent intent = new Intent(context, AddDepotCGActivity.class);
        intent.putExtra("order_id", orderId);
        context.startActivity(intent);
    }

    /**
     * Called only from handler case 1 after a successful save, so the next instance starts empty.
     * goodsList becomes null here, and onResume and case 3 both create a new list when they find
     * it null.
     */
    private void clearStaticState() {
        goodsList = null;
        riqiValue = 0;
        wanglai = null;
        changkuInfo = null;
        savedRemark = "";
        photoPaths = null;
    }

    /**
     * Binds the views and fills them from the static state kept from an earlier instance. onCreate
     * calls it before the receivers are registered and before the order request, so the views
     * exist when the handler runs.
     */
    private void initViews() {
        img_photo = (ImageView) findViewById(R.id.img_photo);
        photo_rl = (RelativeLayout) findViewById(R.id.photo_rl);
        photo_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photo_rl.setVisibility(View.GONE);
            }
        });
        photo_recy = (RecyclerView) findViewById(R.id.recy_photo);
        order_number_tv = (TextView) findViewById(R.id.order_id);
        photo_recy = (RecyclerView) findViewById(R.id.recy_photo);
        jingshouren = (TextView) findViewById(R.id.jingshouren_tv);
        jingshouren.setText(AppSettings.getInstance().getUsername());
        back_bt = (RelativeLayout) findViewById(R.id.back_bt);
        back_bt.setOnClickListener(this);
        ((TextView) findViewById(R.id.save_cg)).setOnClickListener(this);
        sure_bt = (TextView) findViewById(R.id.sure_bt);
        sure_bt.setOnClickListener(this);
        TextView sure_rukubutton = (TextView) findViewById(R.id.sure_and_rk_bt);
        // The save-and-stock-in button appears only when the stored quick in/out setting equals
        // "1" in any case. Otherwise it stays as the layout defines it and has no click listener.
        if (StorePrefs.getInstance().getQuickInOutStockCtrl().equalsIgnoreCase("1")) {
            sure_rukubutton.setVisibility(View.VISIBLE);
            sure_rukubutton.setOnClickListener(this);
        }
        riqi = (TextView) findViewById(R.id.riqi_select);
        // riqiValue holds seconds, so it is multiplied by 1000L before formatting. The long
        // literal keeps the product from overflowing int, since seconds near two billion times
        // 1000 do not fit in 32 bits.
        if (riqiValue == 0) {
            riqiValue = (int) (System.currentTimeMillis() / 1000);
        }
        riqi.setText(DateUtil.formatMillis("", 1000L * riqiValue));
        riqi.setOnClickListener(this);
        changku = (TextView) findViewById(R.id.changku_select);
        changku.setOnClickListener(this);
        yixuan_zhong_tv = (TextView) findViewById(R.id.yixuan_zhong_tv);
        ok_bt = (Button) findViewById(R.id.ok_bt);
        ok_bt.setOnClickListener(this);
        goods_list_ll = (LinearLayout) findViewById(R.id.goods_list_ll);
        remark_et = (EditText) findViewById(R.id.remark_et);
        // Focus is granted only when the remark field is tapped, which suggests the layout starts
        // it unfocusable so scanner input is not typed into it.
        remark_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remark_et.setFocusable(true);
                remark_et.setFocusableInTouchMode(true);
                remark_et.requestFocus();
            }
        });
        remark_et.setText(savedRemark);

        tishi_ll = (LinearLayout) findViewById(R.id.tishi_ll);
        TextView danwei_tv = (TextView) findViewById(R.id.danwei_tv);
        zongjia_tv = (TextView) findViewById(R.id.zongjia_tv);
        wanglaidanwei = (TextView) findViewById(R.id.wanglaidanwei_select);
        wanglaidanwei.setOnClickListener(this);
        // With no supplier yet, an empty placeholder is set so the many wanglai.getId() calls have
        // an object to work on. A restored supplier gets its level prefix only when its id is
        // non-empty.
        if (wanglai == null) {
            wanglai = new TreeNode("", "");
            wanglaidanwei.setTag("");
            wanglaidanwei.setText("");
        } else {
            wanglaidanwei.setTag(wanglai.getId());
            String prefix = "";
            if (!TextUtils.isEmpty(wanglai.getId())) {
                if (wanglai.level == 1) {
                    prefix = "(代)";
                } else {
                    prefix = "(购)";
                }
            }
            wanglaidanwei.setText(prefix + wanglai.getName());
        }

        // A depot is taken from StocktakeMainActivity's depot list at its current index when that
        // index is in range. Otherwise an empty placeholder is used and changku's tag stays unset.
        if (changkuInfo == null) {
            if (StocktakeMainActivity.depotList.size() <= StocktakeMainActivity.depotIndex) {
                changkuInfo = new TreeNode("", "");
            } else {
                changkuInfo = StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex);
                changku.setTag(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getId());
                changku.setText(StocktakeMainActivity.depotList.get(StocktakeMainActivity.depotIndex).getName());
            }
        } else {
            changku.setTag(changkuInfo.getId());
            changku.setText(changkuInfo.getName());
        }

        to_scan_view = (RelativeLayout) findViewById(R.id.to_scan_view);
        to_scan_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 扫描
                Intent intent = new Intent();
                intent.setClass(AddDepotCGActivity.this, CaptureActivity.class);
                // Request code 1: the capture screen returns the code in the result extra, which
                // onActivityResult looks up.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.to_select_goods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goods can be picked only after a supplier is chosen, because the picker is given
                // the supplier id along with the current goods and the depot id from the changku
                // tag.
                if (TextUtils.isEmpty(wanglai.getId())) {
                    Toast.makeText(AddDepotCGActivity.this, "请先选择供应商", Toast.LENGTH_SHORT).show();
                    return;
                }
                SelectGoodsNewActivity.startWithGoodsAndKey(AddDepotCGActivity.this, goodsList, (String) changku.getTag(), wanglai.getId());
            }
        });
    }

    /**
     * Rebuilds the goods rows from goodsList, merging duplicates first when the repeat-goods
     * setting is "0". Then it asks the server to check the goods against the supplier, and the
     * reply recolours the rows through redrawGoodsList.
     */
    private void refreshGoodsView() {
        // 检查重复商品
        if (StorePrefs.getInstance().getRepeatGoodsCtrl().equalsIgnoreCase("0")) {
            // Maps each getKey() to the first item seen with that key. Later items with the same
            // key add their quantity to that first item and are flagged for removal.
            Hashtable<String, StocktakeItem> goods = new Hashtable<>();
            for (int i = 0; i < goodsList.size(); i++) {
                StocktakeItem item = goodsList.get(i);
                if (goods.containsKey(item.getKey())) {

                    //合并相同商品
                    StocktakeItem item1 = goods.get(item.getKey());
                    // Merged quantities are parsed as decimals, so actualStock may hold text such
                    // as "1.5" here.
                    // For example, 3 and 2 are summed to 5 before formatDouble.
                    item1.actualStock = AndroidUtil.formatDouble(Double.parseDouble(item1.actualStock) + Double.parseDouble(item.actualStock));
                    //更改状态值
                    goods.put(item1.getKey(), item1);
                    // Worked case: [A qty 3, B qty 1, A qty 2] leaves the first A at 5 and flags
                    // the last A. The backward loop below removes it, giving [A 5, B 1].
                    item.isUploaded = true;

                }else {
                    goods.put(item.getKey(), item);
                }

            }
            // Removal runs from the end so that deleting index i does not shift entries the loop
            // has not visited yet.
            for (int i = goodsList.size() - 1; i >= 0; i--) {
                StocktakeItem item = goodsList.get(i);
                if (item.isUploaded) {
                    goodsList.remove(i);
                } else if (goods.containsKey(item.getKey())) {
                    item.actualStock = goods.get(item.getKey()).actualStock;
                }
            }
        }
        // The hint is hidden once there are goods. Nothing here shows it again if the list later
        // becomes empty.
        if (goodsList.size() > 0) {
            tishi_ll.setVisibility(View.GONE);
        }
        // The yixuan_zhong resource is a MessageFormat pattern, and the goods count fills its
        // first placeholder.
        yixuan_zhong_tv.setText(MessageFormat.format(getString(R.string.yixuan_zhong), goodsList.size()));
        goods_list_ll.removeAllViews();
        double totalPrice = 0;
        for (int i = 0; i < goodsList.size(); i++) {
            final StocktakeItem item = goodsList.get(i);

            // Rows are inflated with a null parent and then added to goods_list_ll, so every
            // refresh discards and recreates every row.
            View view = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);
            TextView goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_name.setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {
                TextView spec_name = (TextView) view.findViewById(R.id.spec_name);
                spec_name.setText(item.specName);
            } else {
                (view.findViewById(R.id.spec_name_ll)).setVisibility(View.GONE);
            }

            TextView spec_goods_number = (TextView) view.findViewById(R.id.spec_goods_number);
            //商品编号
            spec_goods_number.setText(item.specGoodsNumber);

            TextView unit_name = (TextView) view.findViewById(R.id.base_unit_name);
            unit_name.setText(item.goodsUnitName);

            TextView actual_stock = (TextView) view.findViewById(R.id.actual_stock);
            actual_stock.setText(item.actualStock);

            TextView price_symbol_tv = (TextView) view.findViewById(R.id.price_unit_hou_tv);
            price_symbol_tv.setText(StorePrefs.getInstance().getCurrencyUnit());
            TextView goods_price = (TextView) view.findViewById(R.id.goods_price);
            goods_price.setText(item.goodsPrice);
            TextView heji_tv = (TextView) view.findViewById(R.id.heji_tv);
            // An empty price or quantity counts as 0. Non-numeric text would make parseDouble
            // throw, because nothing here catches it.
            double price = 0;
            if (!TextUtils.isEmpty(item.goodsPrice)) {
                price = Double.parseDouble(item.goodsPrice);
            }
            double count = 0;
            if (!TextUtils.isEmpty(item.actualStock)) {
                count = Double.parseDouble(item.actualStock);
            }
            // The line total uses the 0.00 pattern from onCreate. For example, price "2.5" and
            // quantity "4" give 10.00, which is added to the running total shown below the list.
            totalPrice = totalPrice + price * count;
            heji_tv.setText(StorePrefs.getInstance().getCurrencySymbol() + df.format(price * count));

            // The row's own listener does nothing. Only the inner view_click area opens the goods
            // detail.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }

            });


            // The detail screen gets the row's item object and the current supplier id. Changes
            // made there show up when onResume refreshes the list.
            RelativeLayout view_click = (RelativeLayout) view.findViewById(R.id.view_click);
            view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAddDepotActivity.start(AddDepotCGActivity.this, item, wanglai.getId(), "");
                }
            });
            goods_list_ll.addView(view);
        }
        zongjia_tv.setText(df.format(totalPrice));
        //验证供应商
        if (goodsList.size() > 0 && !TextUtils.isEmpty(wanglai.getId())) {
            // Every goods id is sent as a string under supplier_id and goods_id. The reply comes
            // back as what 2 and sets supplierMatch on the matching items.
            JSONObject queryParams = new JSONObject();
            try {
                queryParams.put("supplier_id", wanglai.getId());
                JSONArray goodsIds = new JSONArray();
                for (int i = 0; i < goodsList.size(); i++) {
                    goodsIds.put("" + goodsList.get(i).goodsId);
                }
                queryParams.put("goods_id", goodsIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 2);
            agent.validateSupplierByGoodsIds(queryParams.toString());
        }

    }

    /**
     * Draws the same rows and total as refreshGoodsView but without merging or a new supplier
     * check. That lets handler case 2 recolour the rows without starting another check in a loop.
     */
    private void redrawGoodsList() {
        goods_list_ll.removeAllViews();
        double totalPrice = 0;
        for (int i = 0; i < goodsList.size(); i++) {
            final StocktakeItem item = goodsList.get(i);

            View view = LayoutInflater.from(this).inflate(R.layout.item_goods_list_in, null);
            RelativeLayout bg_rl = (RelativeLayout) view.findViewById(R.id.bg_rl);
            // Only supplierMatch 1 gets the normal background. Any other value, including the 0
            // set for a supplier mismatch, is shown in the error colour.
            if (item.supplierMatch == 1) {
                bg_rl.setBackgroundColor(getResources().getColor(R.color.color_white));
            } else {
                bg_rl.setBackgroundColor(getResources().getColor(R.color.color_error));
            }
            TextView goods_name = (TextView) view.findViewById(R.id.goods_name);
            goods_name.setText(item.goodsName);
            if (!TextUtils.isEmpty(item.specName)) {
                TextView spec_name = (TextView) view.findViewById(R.id.spec_name);
                spec_name.setText(item.specName);
            } else {
                (view.findViewById(R.id.spec_name_ll)).setVisibility(View.GONE);
            }

            TextView spec_goods_number = (TextView) view.findViewById(R.id.spec_goods_number);
            //商品编号
            spec_goods_number.setText(item.specGoodsNumber);

            TextView unit_name = (TextView) view.findViewById(R.id.base_unit_name);
            unit_name.setText(item.goodsUnitName);

            TextView actual_stock = (TextView) view.findViewById(R.id.actual_stock);
            actual_stock.setText(item.actualStock);

            TextView price_symbol_tv = (TextView) view.findViewById(R.id.price_unit_hou_tv);
            price_symbol_tv.setText(StorePrefs.getInstance().getCurrencyUnit());
            TextView goods_price = (TextView) view.findViewById(R.id.goods_price);
            goods_price.setText(item.goodsPrice);
            TextView heji_tv = (TextView) view.findViewById(R.id.heji_tv);
            double price = 0;
            if (!TextUtils.isEmpty(item.goodsPrice)) {
                price = Double.parseDouble(item.goodsPrice);
            }
            double count = 0;
            if (!TextUtils.isEmpty(item.actualStock)) {
                count = Double.parseDouble(item.actualStock);
            }
            totalPrice = totalPrice + price * count;
            heji_tv.setText(StorePrefs.getInstance().getCurrencySymbol() + df.format(price * count));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }

            });


            RelativeLayout view_click = (RelativeLayout) view.findViewById(R.id.view_click);
            view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoodsDetailAddDepotActivity.start(AddDepotCGActivity.this, item, wanglai.getId(), "");
                }
            });
            goods_list_ll.addView(view);
        }
        // The total is recomputed from scratch here, so it always matches the rows just drawn.
        zongjia_tv.setText(df.format(totalPrice));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call runs first so that the permission and other result handling in the parent
        // still happens.
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Cancelled scans, photos and picks are ignored.
        if (resultCode == -1) {
            switch (requestCode) {
                // The scanned code arrives in the result extra. The waiting popup opened here is
                // closed by handler case 0 when the lookup returns.
                case 1:
                    // 扫码二维码/条形码
                    String code = data.getStringExtra("result");
                    if (dialog == null) {
                        dialog = new WaitingPopup(this);
                    }
                    dialog.show();
                    queryGoodsByCode(code);
                    break;

                // Both photo codes share one path. Code 3 passes the gallery Uri and code 2 passes
                // null, so addPhoto uses the file path the camera wrote to.
                case 2:
                case 3:
                    // 拍照或从相册选取
                    addPhoto("3".equalsIgnoreCase(requestCode + "") ? data.getData() : null);
            }
        }
    }

    /**
     * Turns a gallery Uri into a file path through AndroidUtil, then adds it, or the camera file,
     * to the end of the shared list and pushes the list to the adapter.
     */
    private void addPhoto(Uri uri) {
        if (uri != null) {
            String path = AndroidUtil.getRealPathFromUri(this, uri);
            photoPaths.add(path);
        } else {
            photoPaths.add(cameraFilePath);
        }
        photoAdapter.setPaths(photoPaths);
    }

    @Override
    public void onClick(View v) {
        // The three save buttons differ only in the isSubmit and status values passed to
        // submitOrder. ok_bt is wired to this method but its branch does nothing.
        if (v.getId() == R.id.back_bt) {
            finish();
        } else if (v.getId() == R.id.save_cg) {
            //保存草稿
            //isSubmit  status
            submitOrder(0, 0);

        } else if (v.getId() == R.id.sure_and_rk_bt) {
            // 保存并完成入库
            submitOrder(1, 1);

        } else if (v.getId() == R.id.sure_bt) {
            // 提交不入库
            submitOrder(0, 1);

        } else if (v.getId() == R.id.riqi_select) {
            // The picker opens at the stored seconds value. Its callback sets the shown text and
            // the new timestamp together, so initViews can rebuild the same text in a later
            // instance.
            DatePickerDialog2 dialog2 = new DatePickerDialog2(this, riqiValue, 0, new DatePickerDialog2.OnDatePickedListener() {
                @Override
                public void onDatePicked(String date, int timestamp) {
                    riqi.setText(date);
                    riqiValue = timestamp;

                }
            });
            dialog2.show("yyyy-MM-dd HH:mm:ss");
        } else if (v.getId() == R.id.changku_select) {
            // Both selection popups are built on first use and reused. The depot list they show is
            // read from StocktakeMainActivity when they are built.
            if (changkuDialog == null) {
                changkuDialog = new SelectPopup(AddDepotCGActivity.this, "", StocktakeMainActivity.depotList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode selected) {
                        changku.setTag(selected.getId());
                        changku.setText(selected.getName());
                        changkuInfo = selected;
                    }
                });
            }
            changkuDialog.showPopup();

        } else if (v.getId() == R.id.ok_bt) {
        } else if (v.getId() == R.id.wanglaidanwei_select) {
            // The supplier popup searches StocktakeMainActivity's supplier list. Picking an entry
            // with an empty id clears the supplier back to the placeholder.
            if (wanglaiDilog == null) {
                wanglaiDilog = new SupplierSearchPopup(AddDepotCGActivity.this, "", StocktakeMainActivity.supplierList, -1, new OnItemSelectListener() {
                    @Override
                    public void onSelect(TreeNode selected) {
                        if (TextUtils.isEmpty(selected.getId())) {
                            wanglaidanwei.setTag("");
                            wanglaidanwei.setText("");
                            wanglai = new TreeNode("", "");
                        } else {
                            wanglaidanwei.setTag(selected.getId());
                            String prefix;
                            if (selected.level == 1) {
                                prefix = "(代)";
                            } else {
                                prefix = "(购)";
                            }
                            wanglaidanwei.setText(prefix + selected.getName());
                            wanglai = selected;

                            // Changing the supplier rechecks every goods id already on the order,
                            // so rows that no longer match are recoloured by handler case 2.
                            if (goodsList.size() > 0 && !TextUtils.isEmpty(wanglai.getId())) {
                                JSONObject queryParams = new JSONObject();
                                try {
                                    queryParams.put("supplier_id", wanglai.getId());
                                    JSONArray goodsIds = new JSONArray();
                                    for (int i = 0; i < goodsList.size(); i++) {
                                        goodsIds.put("" + goodsList.get(i).goodsId);
                                    }
                                    queryParams.put("goods_id", goodsIds);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 2);
                                agent.validateSupplierByGoodsIds(queryParams.toString());
                            }

                        }
                    }
                });
            }
            wanglaiDilog.showPopup();
        }
    }

    /**
     * Created with the activity so onCreate can register it and onDestroy can unregister the same
     * object.
     */
    DecodeReceiver decodeReceiver = new DecodeReceiver();
    Intent mIntent = new Intent("ismart.intent.scandown");
    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_depot_cg);
        // df has to exist before onResume runs refreshGoodsView, which formats every line total
        // with it.
        df = new DecimalFormat("0.00");
        initViews();

        // One receiver covers two scanner actions. Both filters are registered for the same
        // object, and the single unregister in onDestroy removes it for both. The receivers are
        // exported so that scanner broadcasts sent from other apps reach them.
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(myBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.scancode.resault");//扫描广播
        registerReceiver(myBroadcastReceiver, filter1, Context.RECEIVER_EXPORTED);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("android.intent.ACTION_DECODE_DATA");//扫描广播
        registerReceiver(decodeReceiver, filter2, Context.RECEIVER_EXPORTED);

        // Starts each instance with no remembered barcode, so a goods-id lookup is not mistaken
        // for a unit-specific scan.
        lastScanResult = "";

        // The photo strip scrolls sideways. The adapter is given the same static list object that
        // addPhoto and handler case 3 change in place.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        photo_recy.setLayoutManager(llm);
        photoAdapter = new PhotoAdapter(this, false);
        photo_recy.setAdapter(photoAdapter);
        if (photoPaths == null) {
            photoPaths = new ArrayList<>();
        }
        photoAdapter.setPaths(photoPaths);
        // The adapter reports a tag with each click: delete asks for confirmation and then removes
        // that index, add asks for permissions and then offers gallery or camera, and anything
        // else opens the full-size preview.
        photoAdapter.setPhotoListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final int position, String tag, RecyclerView.ViewHolder holder) {
                if (tag.equalsIgnoreCase("delete")) {
                    new EditConfirmPopup(AddDepotCGActivity.this, "确定删除?", "", new ActionCallback() {
                        @Override
                        public void onAction() {

                            // The position is checked again inside the confirm callback, because
                            // the list may have changed while the popup was open.
                            if (photoPaths.size() > position) {
                                photoPaths.remove(position);
                                photoAdapter.setPaths(photoPaths);
                            }
                        }
                    });
                } else if (tag.equalsIgnoreCase("add")) {
                    requestPhotoPermissions();
                } else {
                    // 查看图片
                    if (photoPaths.size() > position) {
                        showPhoto(photoPaths.get(position));
                    }
                }
            }
        });

        // Loads the order being edited. The reply is handler case 3, which fills the header, goods
        // and photos.
        orderId = getIntent().getStringExtra("order_id");
        ErpApi agent = new ErpApi(this, resultHandler, 3);
        agent.getPurchaseForModify(orderId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The remark is kept in a static field for the next instance, but the shared goods list is
        // emptied. The next instance gets its goods again from the order request.
        savedRemark = remark_et.getText().toString();
        if (goodsList != null) {
            goodsList.clear();
        }
        // Both receivers were registered in onCreate. myBroadcastReceiver was registered twice
        // with two filters, and one unregister call removes both registrations.
        unregisterReceiver(myBroadcastReceiver);
        unregisterReceiver(decodeReceiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open photo preview and only finishes the screen when no preview is
        // showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (photo_rl.getVisibility() == View.VISIBLE) {
                photo_rl.setVisibility(View.GONE);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, isResume stays false, so the scanner receivers drop every broadcast until
        // onResume runs again.
        isResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;

        // goodsList can be null after clearStaticState, so it is recreated before any code here
        // reads it.
        if (goodsList == null) {
            goodsList = new ArrayList<>();
        }
        // A non-empty dataList means the screen has come back from GoodsSelectActivity. Only the
        // first checked candidate gets a popup, because of the break, and the list is then cleared
        // so the popup is not shown twice.
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).isChecked) {
                    final StocktakeItem item = dataList.get(i);
                    new GoodsAddDepotPopup(this, item, lastScanResult, wanglai.getId(), new ActionCallback() {
                        @Override
                        public void onAction() {
                            // A confirmed item goes to the top. Then only the first entry flagged
                            // isUploaded, if any, is dropped before the view is rebuilt, which
                            // runs the merge and the supplier check again.
                            goodsList.add(0, item);
                            for (int i1 = 0; i1 < goodsList.size(); i1++) {
                                if (goodsList.get(i1).isUploaded) {
                                    goodsList.remove(i1);
                                    break;
                                }
                            }
                            refreshGoodsView();
                        }
                    }, new ActionCallback() {
                        @Override
                        public void onAction() {
                            // 扫描
                            Intent intent = new Intent();
                            intent.setClass(AddDepotCGActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                    break;
                }
            }
            dataList.clear();
        } else {
            // On a normal resume, such as returning from the detail screen, the first flagged
            // entry is dropped and the rows are redrawn, which also runs the supplier check.
            for (int i = 0; i < goodsList.size(); i++) {
                if (goodsList.get(i).isUploaded) {
                    goodsList.remove(i);
                    break;
                }
            }
            refreshGoodsView();
        }

    }

    /**
     * Stamps each lookup with the current time in milliseconds and sends it along. Handler case 0
     * throws away any reply whose info is not the latest stamp, so a slow reply to an older scan
     * cannot fill dataList.
     */
    private void queryGoodsByCode(String code) {
        requestTime = System.currentTimeMillis();
        // A QR code that holds a goods_detail address is looked up by its id parameter, and
        // lastScanResult is cleared so every spec of that goods is offered rather than one unit's
        // barcode.
        if (code.contains("a=goods_detail") && code.contains("&id=")) {
            lastGoodsId = StringUtils2.parseQuery(code).get("id");
            lastScanResult = "";
            ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 0);
            agent.queryGoodsSpecByScan(1, "", lastGoodsId, (String) changku.getTag(), false, wanglai.getId(), requestTime + "", 3);
        } else if (!TextUtils.isEmpty(code)) {
            lastScanResult = code;
            ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 0);
            agent.queryGoodsSpecByScan(1, code, "", (String) changku.getTag(), false, wanglai.getId(), requestTime + "", 3);
        } else if (!TextUtils.isEmpty(lastGoodsId)) {
            // An empty code repeats the lookup for the last QR goods id, if there was one.
            ErpApi agent = new ErpApi(AddDepotCGActivity.this, resultHandler, 0);
            agent.queryGoodsSpecByScan(1, "", lastGoodsId, (String) changku.getTag(), false, wanglai.getId(), requestTime + "", 3);
        } else {
            return;
        }
    }

    /**
     * Runs on the main thread of the activity that created it. Replies that arrive after the
     * activity is finishing or destroyed are dropped before they can touch the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 验证商品扫码
                    HttpResult result0 = (HttpResult) msg.getData().getSerializable("result");
                    // Only the reply whose info equals the current requestTime goes on. An older
                    // reply returns here and leaves the waiting popup open for the newer one.
                    if (!result0.getInfo().equalsIgnoreCase(requestTime + "")) {
                        return;
                    }
                    isSubmitting = false;
                    if (dialog != null) {
                        dialog.close();
                    }
                    if (result0.isSuccess()) {
                        dataList = new ArrayList<>();
                        JSONObject jsonObject = result0.getJson();
                        try {
                            JSONObject datas = jsonObject.getJSONObject("datas");
                            if (!datas.isNull("list")) {
                                JSONArray list = datas.getJSONArray("list");
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject json = list.getJSONObject(i);
                                    // Defaults to "0" when the reply does not say whether the
                                    // goods uses more than one unit. It is stored on each spec
                                    // item before splitStockByUnit runs.
                                    String is_more_unit = "0";
                                    if (!json.isNull("is_more_unit")) {
                                        is_more_unit = json.getString("is_more_unit");
                                    }
                                    if (!json.isNull("spec_attr")) {
                                        JSONArray specs = json.getJSONArray("spec_attr");
                                        for (int j = 0; j < specs.length(); j++) {
                                            JSONObject spec_attr = specs.getJSONObject(j);
                                            StocktakeItem item = new StocktakeItem(spec_attr);
                                            item.isMoreUnit = is_more_unit;
                                            // Every candidate starts with a quantity of "1",
                                            // whatever stock splitStockByUnit worked out.
                                            item.splitStockByUnit();
                                            item.actualStock = "1";
                                            //设置单位信息
                                            if (!TextUtils.isEmpty(lastScanResult)) {
                                                // When a barcode was scanned, each spec is kept only
                                                // if the code matches its base, first, second or
                                                // third unit barcode or number, and the matched
                                                // unit's id, name, codes and prices replace the main
                                                // fields. Specs that do not match are dropped. After
                                                // a goods-id lookup every spec is kept unchanged.
                                                if (lastScanResult.equalsIgnoreCase(item.goodsBarcode)
                                                        || lastScanResult.equalsIgnoreCase(item.goodsNumber)) {
                                                    dataList.add(item);
                                                } else if (lastScanResult.equalsIgnoreCase(item.goodsBarcode1)
                                                        || lastScanResult.equalsIgnoreCase(item.goodsNumber1)) {
                                                    // For example, a scan equal to goodsBarcode1 makes
                                                    // the item use unitId1 and goodsUnitName1, and the
                                                    // price, cost and new price are taken from the _1
                                                    // keys when present.
                                                    item.goodsUnitId = item.unitId1;
                                                    item.goodsUnitName = item.goodsUnitName1;
                                                    // baseUnitName is set to the unit name just copied
                                                    // in, so it names the scanned unit rather than the
                                                    // stock base unit.
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode1;
                                                    item.goodsNumber = item.goodsNumber1;
                                                    item.specGoodsNumber = item.goodsNumber1;
                                                    item.barcode = item.goodsBarcode1;
                                                    // Prices are copied only when the reply has that
                                                    // unit's key. Otherwise the item keeps the values
                                                    // its constructor set.
                                                    if (!spec_attr.isNull("goods_price_1")) {
                                                        item.goodsPrice = spec_attr.getString("goods_price_1");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!spec_attr.isNull("goods_cost_1")) {
                                                        item.costPrice = spec_attr.getString("goods_cost_1");
                                                    }
                                                    if (!spec_attr.isNull("new_price_1")) {
                                                        item.specPromotePrice = spec_attr.getString("new_price_1");
                                                    }
                                                    item.lastPurchasePrice = item.lastPurchasePrice1;
                                                    dataList.add(item);
                                                } else if (lastScanResult.equalsIgnoreCase(item.goodsBarcode2)
                                                        || lastScanResult.equalsIgnoreCase(item.goodsNumber2)) {
                                                    item.goodsUnitId = item.unitId2;
                                                    item.goodsUnitName = item.goodsUnitName2;
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode2;
                                                    item.goodsNumber = item.goodsNumber2;
                                                    item.specGoodsNumber = item.goodsNumber2;
                                                    item.barcode = item.goodsBarcode2;
                                                    if (!spec_attr.isNull("goods_price_2")) {
                                                        item.goodsPrice = spec_attr.getString("goods_price_2");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!spec_attr.isNull("goods_cost_2")) {
                                                        item.costPrice = spec_attr.getString("goods_cost_2");
                                                    }
                                                    if (!spec_attr.isNull("new_price_2")) {
                                                        item.specPromotePrice = spec_attr.getString("new_price_2");
                                                    }
                                                    item.lastPurchasePrice = item.lastPurchasePrice2;
                                                    dataList.add(item);
                                                } else if (lastScanResult.equalsIgnoreCase(item.goodsBarcode3)
                                                        || lastScanResult.equalsIgnoreCase(item.goodsNumber3)) {
                                                    item.goodsUnitId = item.unitId3;
                                                    item.goodsUnitName = item.goodsUnitName3;
                                                    item.baseUnitName = item.goodsUnitName;
                                                    item.goodsBarcode = item.goodsBarcode3;
                                                    item.goodsNumber = item.goodsNumber3;
                                                    item.specGoodsNumber = item.goodsNumber3;
                                                    item.barcode = item.goodsBarcode3;
                                                    if (!spec_attr.isNull("goods_price_3")) {
                                                        item.goodsPrice = spec_attr.getString("goods_price_3");
                                                        item.specPrice = item.goodsPrice;
                                                    }
                                                    if (!spec_attr.isNull("goods_cost_3")) {
                                                        item.costPrice = spec_attr.getString("goods_cost_3");
                                                    }
                                                    if (!spec_attr.isNull("new_price_3")) {
                                                        item.specPromotePrice = spec_attr.getString("new_price_3");
                                                    }
                                                    item.lastPurchasePrice = item.lastPurchasePrice3;
                                                    dataList.add(item);
                                                }
                                            } else {
                                                dataList.add(item);
                                            }
                                        }
                                    }
                                }
                                // An empty result only shows a toast. The size checks below then
                                // do nothing.
                                if (dataList.size() == 0) {
                                    Toast.makeText(AddDepotCGActivity.this, R.string.wzdgsp, Toast.LENGTH_SHORT).show();
                                }
                                // Several matches go to GoodsSelectActivity with dataList still
                                // filled, and onResume offers the checked one. A single match
                                // opens the quantity popup right away.
                                if (dataList.size() > 1) {
                                    GoodsSelectActivity.start(AddDepotCGActivity.this, dataList);
                                } else if (dataList.size() > 0) {
                                    final StocktakeItem item = dataList.get(0);
                                    GoodsAddDepotPopup popup = new GoodsAddDepotPopup(AddDepotCGActivity.this, item, lastScanResult, wanglai.getId(), new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            goodsList.add(0, item);
                                            for (int i1 = 0; i1 < goodsList.size(); i1++) {
                                                if (goodsList.get(i1).isUploaded) {
                                                    goodsList.remove(i1);
                                                    break;
                                                }
                                            }
                                            refreshGoodsView();
                                        }
                                    }, new ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            // 扫描
                                            Intent intent = new Intent();
                                            intent.setClass(AddDepotCGActivity.this, CaptureActivity.class);
                                            startActivityForResult(intent, 1);
                                        }
                                    });
                                    // Cleared once the popup is up, so the next onResume takes the
                                    // plain refresh path instead of showing the item again.
                                    dataList.clear();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AddDepotCGActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AddDepotCGActivity.this, result0.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    // 保存采购单提交后
                    isSubmitting = false;
                    if (dialog != null) {
                        dialog.close();
                    }
                    // On success the remark box is emptied before the static state is reset, so
                    // onDestroy copies an empty remark into savedRemark.
                    HttpResult result1 = (HttpResult) msg.getData().getSerializable("result");
                    if (result1.isSuccess()) {
                        remark_et.setText("");
                        clearStaticState();
                        finish();
                    } else {
                        Toast.makeText(AddDepotCGActivity.this, result1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 2:
                    //验证供应商是否正确
                    isSubmitting = false;
                    if (dialog != null) {
                        dialog.close();
                    }
                    HttpResult result2 = (HttpResult) msg.getData().getSerializable("result");
                    if (result2.isSuccess()) {
                        JSONObject response2 = result2.getJson();
                        try {
                            if (!response2.isNull("datas")) {
                                // datas is an array of objects with goods_id and is_true. A
                                // missing is_true counts as 1, a match, and a missing goods_id
                                // becomes an empty string.
                                JSONArray goodsIds = response2.getJSONArray("datas");
                                for (int i = 0; i < goodsIds.length(); i++) {
                                    JSONObject validate = goodsIds.getJSONObject(i);
                                    String goods_id = "";
                                    int is_true = 1;
                                    if (!validate.isNull("goods_id")) {
                                        goods_id = validate.getString("goods_id");
                                    }
                                    if (!validate.isNull("is_true")) {
                                        is_true = validate.getInt("is_true");
                                    }
                                    // Every entry that shares the goods id gets the flag, so all
                                    // specs of one goods are coloured the same way.
                                    for (int j = goodsList.size() - 1; j >= 0; j--) {
                                        if (goodsList.get(j).goodsId.equalsIgnoreCase(goods_id)) {
                                            goodsList.get(j).supplierMatch = is_true;
                                        }
                                    }
                                }
                                // Recolours the rows without sending another check. submitOrder
                                // later reads the same supplierMatch values to decide whether to
                                // warn.
                                redrawGoodsList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(AddDepotCGActivity.this, result2.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:// 获取采购单信息
                    // The static list is emptied or created before the reply is read, so goods
                    // left from an earlier instance never mix with the loaded order.
                    if (goodsList != null) {
                        goodsList.clear();
                    } else {
                        goodsList = new ArrayList<>();
                    }

                    isSubmitting = false;
                    if (dialog != null) {
                        dialog.close();
                    }
                    HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        dataList = new ArrayList<>();
                        JSONObject jsonObject = result.getJson();
                        try {
                            JSONObject datas = jsonObject.getJSONObject("datas");
                            if (!datas.isNull("order_sn")) {
                                order_number_tv.setText(datas.getString("order_sn"));
                            }
                            if (!datas.isNull("order_time")) {
                                riqi.setText(datas.getString("order_time"));
                            }
                            if (!datas.isNull("handle_name")) {
                                jingshouren.setText(datas.getString("handle_name"));
                            }
                            // A new supplier node is made only when both id and name are present.
                            // Otherwise the restored or placeholder node stays, and the type below
                            // sets its level.
                            if (!datas.isNull("supplier_id") && !datas.isNull("supplier_name")) {
                                wanglai = new TreeNode(datas.getString("supplier_id"), datas.getString("supplier_name"));
                            }
                            String narestr = "";
                            // supplier_type "1" gives the first prefix and any other value gives
                            // the second. The text is set even when no name follows, but the
                            // wanglaidanwei tag is left as initViews set it.
                            if (!datas.isNull("supplier_type")) {
                                String level = datas.getString("supplier_type");
                                if (level.equalsIgnoreCase("1")) {
                                    narestr = "(代)";
                                } else {
                                    narestr = "(购)";
                                }
                                if (wanglai == null) {
                                    wanglai = new TreeNode("");
                                }

                                // Integer.valueOf throws on a non-numeric type, and the catch
                                // below turns that into a toast, which stops the depot, goods and
                                // photos from loading.
                                wanglai.level = Integer.valueOf(level);

                            }
                            if (!datas.isNull("supplier_name")) {
                                narestr = narestr + datas.getString("supplier_name");
                            }
                            wanglaidanwei.setText(narestr);
                            // The depot is replaced only when both its name and id are present.
                            // changkuInfo is kept static so a new instance shows the same depot.
                            if (!datas.isNull("depot_name") && !datas.isNull("depot_id")) {
                                changkuInfo = new TreeNode(datas.getString("depot_id"), datas.getString("depot_name"));
                                changku.setTag(datas.getString("depot_id"));
                                changku.setText(datas.getString("depot_name"));
                            }
                            if (!datas.isNull("remark")) {
                                remark_et.setText(datas.getString("remark"));
                            }
                            if (!datas.isNull("details")) {
                                JSONArray details = datas.getJSONArray("details");
                                // Loaded from last to first, so the list is the reverse of the
                                // server's order. submitOrder reverses it again when saving.
                                for (int i = details.length() - 1; i >= 0; i--) {
                                    JSONObject detail = details.getJSONObject(i);
                                    StocktakeItem item = new StocktakeItem(detail);
                                    // The loaded unit count becomes the editable quantity that the
                                    // rows, totals and the save payload use.
                                    item.actualStock = item.unitsNum;
                                    goodsList.add(item);
                                }
                                refreshGoodsView();
                            }
                            if (!datas.isNull("attachment")) {
                                // Server attachments replace whatever the static list held, so
                                // photos restored from an earlier instance are dropped when the
                                // order has attachments. Each url starts with h, so it is sent
                                // back without being uploaded again.
                                photoPaths.clear();
                                JSONArray attachments = datas.getJSONArray("attachment");
                                for (int i = 0; i < attachments.length(); i++) {
                                    JSONObject imgObject = attachments.getJSONObject(i);
                                    photoPaths.add(imgObject.getString("url"));
                                }
                                photoAdapter.setPaths(photoPaths);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AddDepotCGActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AddDepotCGActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                default:
                    break;
            }
        }
    };

    /**
     * The stamp of the newest scan lookup, set by queryGoodsByCode and compared in handler case 0.
     */
    private long requestTime;

    /**
     * Handles the com.qs.scancode and com.scancode.resault broadcasts. The code is read from the
     * data extra, or from the code extra when data is empty.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResume) {
                return;
            }

            // Scans that DeviceUtils.isRapidRepeat reports as too close together are dropped
            // before the extras are read.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            } else {
                String code = intent.getStringExtra("data");
                if (TextUtils.isEmpty(code)) {
                    code = intent.getStringExtra("code");
                }
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Cuts the code at the first {, then at the first CRLF, CR or LF. For example,
                    // "ABC123\r\n" becomes "ABC123", and "ABC{x}" becomes "ABC".
                    if (code.contains("{")) {
                        code = code.substring(0, code.indexOf("{"));
                    }
                    if (code.contains("\r\n")) {
                        code = code.substring(0, code.indexOf("\r\n"));
                    }
                    if (code.contains("\r")) {
                        code = code.substring(0, code.indexOf("\r"));
                    }
                    if (code.contains("\n")) {
                        code = code.substring(0, code.indexOf("\n"));
                    }
                    // Opens the same waiting popup as a camera scan. Handler case 0 closes it when
                    // the lookup returns.
                    if (dialog == null) {
                        dialog = new WaitingPopup(AddDepotCGActivity.this);
                    }
                    dialog.show();
                    queryGoodsByCode(code);
                }

            }
        }
    }

    /**
     * Handles android.intent.ACTION_DECODE_DATA broadcasts, reading the code from the
     * barcode_string extra with the same isResume and repeat checks as the other receiver.
     */
    class DecodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResume) {
                return;
            }

            if (DeviceUtils.isRapidRepeat()) {
                return;
            } else {
                String code = intent.getStringExtra("barcode_string");
                // A broadcast without the extra is ignored with no toast, unlike the other
                // receiver, which reports an empty result.
                if (code == null) {
                    return;
                }
                // The code is trimmed the same way as in the other receiver. This path opens no
                // waiting popup before the lookup.
                if (code.contains("{")) {
                    code = code.substring(0, code.indexOf("{"));
                }
                if (code.contains("\r\n")) {
                    code = code.substring(0, code.indexOf("\r\n"));
                }
                if (code.contains("\r")) {
                    code = code.substring(0, code.indexOf("\r"));
                }
                if (code.contains("\n")) {
                    code = code.substring(0, code.indexOf("\n"));
                }
                queryGoodsByCode(code);
            }
        }
    }


    /**
     * Shows a photo full size in the overlay. A null url loads nothing and leaves the overlay
     * hidden.
     */
    private void showPhoto(String url) {
        RequestBuilder<Drawable> requestBuilder;
        if (url == null) {
            requestBuilder = GlideApp.with(this).load("");
        } else {
            photo_rl.setVisibility(View.VISIBLE);
            // Only a url that starts with http is loaded as remote. Anything else is treated as a
            // local file path and loaded through a file Uri.
            if (url.indexOf("http") == 0) {
                requestBuilder = GlideApp.with(this).load(url);
            } else {
                requestBuilder = GlideApp.with(this).load(Uri.fromFile(new File(url)));
            }
        }
        requestBuilder.into(img_photo);
    }

    /**
     * From API 23 the camera and external storage write permissions are requested at runtime, with
     * a rationale dialog. The photo source choice opens only after they are granted.
     */
    private void requestPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).rationale(new PermissionRationaleDialog()).onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    showPhotoSourceDialog();
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    // A plain denial does nothing. Only permissions denied permanently bring up
                    // the dialog that explains the denial.
                    if (AndPermission.hasAlwaysDeniedPermission(AddDepotCGActivity.this, permissions)) {
                        new PermissionDeniedDialog(AddDepotCGActivity.this).showDeniedDialog(permissions);
                    }
                }
            }).start();
        } else {
            // Below API 23 the permissions are granted at install time, so the source choice opens
            // right away.
            showPhotoSourceDialog();
        }
    }

}
