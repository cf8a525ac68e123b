/*
 * Shows a QR code for the store's web page and offers two actions: tapping the code saves it as a
 * PNG under the pictures path, and the share button opens a dialog with two WXShareHelper targets
 * and a plain-text send through the system chooser. onCreate binds the views, then loadQrCode
 * reads store data from StorePrefs, draws the code and attaches both listeners. The logo bitmap is
 * fetched in the background and used by whichever share action runs later. The loading view is
 * raised by share actions and cleared in onResume or right after the chooser starts.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ServerConfig;
import app.model2.StoreInfo;
import app.broadcast.StorePrefs;
import app.util.DeviceUtils;

import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXShareHelper;
import lib.qrcode.QrCodeEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreMyQRCodeActivity extends BaseActivity2 {
    private ImageView qrimage;
    private Bitmap qrBitmap ;
    private Bitmap logoBitmap = null;
    private TextView btnShare;
    private String savedPath;
    private String storeName;
    private String storeNumber;
    private TextView tvdes;
    private File qrDir;
    /**
     * Built once when the instance is created, from the stored download share URL plus the current
     * user id. It only feeds the share message text, because showShareDialog declares its own link
     * with the same name.
     */
    private String url = StorePrefs.getInstance().getDownloadShareUrl() + "&f=" + AppSettings.getInstance().getUserId() + "&cl=0&pt=2";
    private StoreInfo info;
    private TextView becomeMember;
    private View loadingView;

    private void loadQrCode(){
        info = StorePrefs.getInstance().getStoreInfo();
        // The logo is loaded in the background and only when a label is set. Until it arrives,
        // or otherwise, logoBitmap stays null for the share calls.
        if (info != null && !TextUtils.isEmpty(info.label)) {
            ImageLoader.getInstance().loadImage(info.label, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    logoBitmap = loadedImage;
                }
            });
        }

        storeName = StorePrefs.getInstance().getStoreName();
        storeNumber = StorePrefs.getInstance().getStoreOwner();
        String x = getResources().getString(R.string.share_cntmsg);

        // The share_cntmsg format receives the store name, member name and this url, and the store
        // id and platform parameters are appended after formatting. The finished text is stored in
        // the share button's tag and read back on click.
        String shareMsg = String.format(x, info.storeName, info.memberName, url) + "&cl=0&se=" + StorePrefs.getInstance().getStoreId() + "&pt=2";

        tvdes.setText("你也可以点击下方的分享按钮，将本店的logo和商家号等信息分享出去");
        int m = StorePrefs.getInstance().getStoreId();
        // The encoded link points at the store page on the stored domain. The store id appears as
        // both id and se, and the user id appears as f.
        String URL = StorePrefs.getInstance().getStoreDomain() + "/index.php?type=store&id=" + m +"&s=12&f=" +AppSettings.getInstance().getUserId() + "&cl=0&se=" + StorePrefs.getInstance().getStoreId() + "&pt=2";

        Point size = DeviceUtils.getScreenSize(this);

        try {
            // The side length is seven eighths of the screen width, for example 630 px on a 720 px
            // wide screen. If encoding throws, the exception is only logged and qrBitmap stays
            // null.
            qrBitmap = QrCodeEncoder.encode(URL, size.x * 7 / 8);
            qrimage.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        qrimage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Each tap calls saveQrBitmap again. It returns null both when storage is not
                // mounted and when the write fails, and the toast covers both cases.
                savedPath = saveQrBitmap(qrBitmap);
                if (savedPath == null) {
                    Toast.makeText(StoreMyQRCodeActivity.this, "没有找到SD卡，无法打开该二维码的目录", Toast.LENGTH_SHORT).show();
                } else {
                    new File(savedPath);
                    final ConfirmDialog dialog = new ConfirmDialog(StoreMyQRCodeActivity.this,"StoreMyQRCodeActivity",1);
                    // The dialog only reports where the file lives. The positive button dismisses
                    // it, and the negative listener does nothing itself.
                    dialog.setMessage("图片位于SD卡中图库里\n" + "名为:"+storeName+"的商家号："+storeNumber+".png");
                    dialog.setTitle("");
                    dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            dialog.dismiss();
                        }
                    }, "确定");
                    dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                        }
                    }, "取消");
                    dialog.show();
                }
            }
        });
        btnShare.setTag(shareMsg);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String shareDspText = (String) arg0.getTag();
                String shareTitle = "分享我的商铺";
                showShareDialog(shareTitle, storeName, shareDspText, null);
            }
        });
    }

    private void initViews(){
        qrimage = (ImageView) findViewById(R.id.my_qrcode);
        btnShare = (TextView) findViewById(R.id.share_bt);
        tvdes = (TextView) findViewById(R.id.my_qrcode_tv);
        LinearLayout copyrightNav = (LinearLayout) findViewById(R.id.wjd_copyright_ll);
        becomeMember = (TextView) findViewById(R.id.sao_code_become_member);
        becomeMember.setText(getString(R.string.sao_code_become_member));
    }

    /**
     * Writes the bitmap as a PNG into a 图库 folder under the pictures path and returns the file's
     * path, or null when external storage is not mounted or writing throws. The file name comes
     * from the store name and owner, so an existing file with that name is returned as is and is
     * not rewritten, even if the code has changed.
     */
    public String saveQrBitmap(Bitmap drawBM) {

        String filePath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //  存储卡存在的操作
            String qrUrl = DeviceUtils.getPicturesPath()+File.separator+"图库"+File.separator;
            qrDir = new File(qrUrl);
            if (!qrDir.exists() && !qrDir.isDirectory()) {
                // mkdir creates only the last folder, so this depends on the pictures path already
                // existing.
                qrDir.mkdir();
            }
            final File bitmapFile = new File(qrUrl,this.storeName+ "的商家号："+this.storeNumber+".png");

            if(bitmapFile.exists()) {
                filePath = bitmapFile.toString();
                return filePath;
            }

            try (FileOutputStream stream=new FileOutputStream(bitmapFile))
            {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                drawBM.compress(Bitmap.CompressFormat.PNG, 90, stream);
                stream.flush();

                // The file is checked after the write. try-with-resources closes the stream on
                // every path out of the block.
                if(bitmapFile.exists()) {
                    filePath = bitmapFile.toString();
                }else {
                    filePath = null;
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
        }else {
            //存储卡不存在的操作
            filePath = null;

        }
        return filePath;
    }

    @Override
    protected void onResume() {
        // Hiding the loading view here clears what a share action left visible once the user
        // returns to this screen.
        loadingView.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.store_myqrcode_activity);

        loadingView = findViewById(R.id.loading_layout);

        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle("我的二维码", Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

        loadQrCode();
    }


    public void showShareDialog(final String title, final String subject, final String text, final String imagePath) {
        String storelist = "/";
        // This local link shadows the url field: it points at the app website root with the member
        // name, user id and store id, and both WXShareHelper entries send it as the webpage.
        final String url = ServerConfig.getAppWebsite() + storelist + "?m=" + this.info.memberName + "&f=" + AppSettings.getInstance().getUserId() + "&cl=0&se=" + StorePrefs.getInstance().getStoreId() + "&pt=2";

        List<HashMap<String, String>> shareItemList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("text", "分享给朋友");
        shareItemList.add(item);
        item = new HashMap<String, String>();
        item.put("text", "分享到朋友圈");
        shareItemList.add(item);
        item = new HashMap<String, String>();
        item.put("text", "更多分享(纯文本)");
        shareItemList.add(item);

        AlertDialog dialog = new AlertDialog.Builder(this).setAdapter(new SimpleAdapter(this, shareItemList, R.layout.select_row, new String[]{"text"}, new int[]{R.id.tv_row}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    loadingView.setVisibility(View.VISIBLE);
                    // The list position is passed as the last argument, 0 for the first entry and
                    // 1 for the second, and loadingView is handed over with it.
                    WXShareHelper.shareWebpage(StoreMyQRCodeActivity.this, url, loadingView, subject, text, logoBitmap, 0);
                } else if (position == 1) {
                    loadingView.setVisibility(View.VISIBLE);
                    WXShareHelper.shareWebpage(StoreMyQRCodeActivity.this, url, loadingView, subject, text, logoBitmap, 1);
                } else if (position == 2) {
                    loadingView.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The only caller in this class passes null, so this branch sends plain text.
                    // A path that is not an existing file leaves the type unset.
                    if (imagePath == null || imagePath.equals("")) {
                        intent.setType("text/plain"); // 纯文本
                    } else {

                        File f = new File(imagePath);
                        if (f.exists() && f.isFile()) {
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                        }
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The flag is set on the inner send intent, which createChooser wraps.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, title));
                    // The chooser is started without waiting for a result, so the loading view is
                    // hidden immediately after launch.
                    loadingView.setVisibility(View.GONE);
                }
            }
        }).create();
        dialog.show();
    }
}
