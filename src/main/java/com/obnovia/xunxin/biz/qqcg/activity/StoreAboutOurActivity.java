/*
 * Shows an "about" screen with the app version, a dial shortcut, a guide-page row, user-agreement
 * and privacy links, a buyer download page and share options, and it runs an in-app update.
 * Tapping the update row runs a check on a new thread, and updateReceiver handles the broadcast
 * action this screen registers for, whose JSON "response" extra either gives an up-to-date toast
 * or leads to a confirm dialog. Confirming enqueues a DownloadManager request into the app's
 * external Downloads folder, and DownloadCompleteReceiver opens the package installer for the
 * finished file. Both receivers are registered in initViews and unregistered in onDestroy, and the
 * download step and the completion step share updateUrl and mApkName.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.config.ServerConfig;
import app.model2.StoreInfo;
import app.net.StoreHttpInterface;
import app.broadcast.StorePrefs;
import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreAboutOurActivity extends BaseActivity2 implements View.OnClickListener {
  private LinearLayout telLayout;
  private LinearLayout welcomeLayout, updateLayout, buyerAppLayout, businessLayout, shareLayout;
  private TextView versionText;
  /**
   * Rebuilt each time the update dialog is confirmed.
   */
  private DownloadManager.Request request;
  /**
   * Set in initViews, so the update confirm button can only enqueue after initViews has run.
   */
  private DownloadManager dm;

  private DownloadCompleteReceiver receiver;
  /**
   * Last path segment of updateUrl; it is also stored in StorePrefs so the completion handler can
   * still find the file when this field is empty, such as in a new instance of this activity.
   */
  private String mApkName;
  private View loadingLayout;

  private TextView reminderText;
  private StoreInfo storeInfo;
  /**
   * Filled from the JSON "url" key before the update dialog is shown; the dialog's positive button
   * reads it later.
   */
  private String updateUrl = "";
  /**
   * Stays null until the store label image finishes loading, so a share started before then passes
   * null.
   */
  private Bitmap logoBitmap = null;
  /**
   * 为0时显示更新提示文字
   */
  private int isNew = -1;
  /**
   * Evaluated once, when the activity object is constructed; for example, a stored base URL "B"
   * and user id 42 give "B&f=42&cl=0&pt=2", and later changes to either value are not picked up.
   */
  private String shareUrl = StorePrefs.getInstance().getDownloadShareUrl() + "&f="
      + AppSettings.getInstance().getUserId() + "&cl=0&pt=2";
  private String shareText = "app下载页 " + shareUrl;

  /**
   * Loads asynchronously; logoBitmap is only assigned in the completion callback, and it is
   * assigned only when store info exists and its label is non-empty.
   */
  private void loadStoreInfo() {
    storeInfo = StorePrefs.getInstance().getStoreInfo();
    if (storeInfo != null && !TextUtils.isEmpty(storeInfo.label)) {
      ImageLoader.getInstance().loadImage(storeInfo.label, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          logoBitmap = loadedImage;
        }
      });
    }
  }

  private void initViews() {
    // Defaults to -1 when the extra is missing, and only 0 shows the reminder text.
    isNew = getIntent().getIntExtra("new", -1);
    dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    // 注册广播接收者，监听下载状态
    receiver = new DownloadCompleteReceiver();
    // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
    // registered throws IllegalArgumentException.
    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    welcomeLayout = findViewById(R.id.huanying_ll);
    updateLayout = findViewById(R.id.gengxin_ll);
    versionText = findViewById(R.id.our_version_tv);
    buyerAppLayout = findViewById(R.id.xunxuncnt_ll);
    businessLayout = findViewById(R.id.xunxunbiz_ll);
    shareLayout = findViewById(R.id.fenxiang_ll);
    loadingLayout = findViewById(R.id.loading_layout);
    reminderText = findViewById(R.id.store_reminder_text);
    LinearLayout copyrightLayout = findViewById(R.id.wjd_copyright_ll);
    telLayout = findViewById(R.id.tel_ll);
    telLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        /* 移动端的拨号意图 */
        Uri uri = Uri.parse("tel:0000-0000000");
        Intent intent = new Intent();
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(uri);
        startActivity(intent);
      }
    });
    // On failure the version text keeps its layout value; for example, versionName "2.3" shows
    // "V2.3版".
    try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pinfo.versionName;
      versionText.setText("V" + version + "版");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The welcome row is hidden when the config channel_type is "2", channel_id is "8", or the
    // stored channel type is 3; a GONE view cannot be tapped even though a listener is attached
    // below.
    if (DeviceUtils.getConfigValue(this, "channel_type").equalsIgnoreCase("2")
        || DeviceUtils.getConfigValue(this, "channel_id").equalsIgnoreCase("8")
        || StorePrefs.getInstance().getChannelType() == 3) {
      welcomeLayout.setVisibility(View.GONE);
    } else {
      welcomeLayout.setOnClickListener(this);
    }
    welcomeLayout.setOnClickListener(this);
    updateLayout.setOnClickListener(this);
    buyerAppLayout.setOnClickListener(this);
    businessLayout.setOnClickListener(this);
    shareLayout.setOnClickListener(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2");
    // With RECEIVER_NOT_EXPORTED, other apps' broadcasts do not reach this receiver.
    registerReceiver(updateReceiver, filter,
        Context.RECEIVER_NOT_EXPORTED);
    if (isNew == 0) {// 0:显示提示
      reminderText.setVisibility(View.VISIBLE);
    } else {
      reminderText.setVisibility(View.GONE);
    }
    TextView yhxy_tv = findViewById(R.id.yonghuxieyi_tv);
    yhxy_tv.setText("用户协议");
    yhxy_tv.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(StoreAboutOurActivity.this, WebViewActivity.class);
        intent.putExtra("title", "用户协议");
        // For a website base "S" this opens "S/user-agreement/?cl=0&pt=2"; the privacy link below
        // uses the same pattern plus "&type=1".
        String urlStr = ServerConfig.getAppWebsite() + "/user-agreement";
        intent.putExtra("weburl", urlStr + "/?cl=" + "0" + "&pt=2");
        startActivity(intent);
      }
    });

    TextView yhxy_tv1 = findViewById(R.id.yinsixieyi_tv);
    yhxy_tv1.setText("隐私政策");
    yhxy_tv1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(StoreAboutOurActivity.this, WebViewActivity.class);
        intent.putExtra("title", "隐私政策");
        String urlStr = ServerConfig.getAppWebsite() + "/user-agreement/privacy";
        intent.putExtra("weburl", urlStr + "/?cl=" + "0" + "&pt=2&type=1");
        startActivity(intent);
      }
    });
  }

  /**
   * Any missing key ("update", "features", "url", "version") or malformed JSON throws and is
   * caught below, so nothing is shown to the user.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownGengXin2")) {
        String response = "";
        JSONObject jsonObject = null;
        try {
          response = intent.getStringExtra("response");
          jsonObject = new JSONObject(response);
          String increasedVoiceOff = jsonObject.getString("update");
          String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
          // Only the exact string "0" counts as up to date; any other value shows the update
          // dialog.
          if (increasedVoiceOff.equals("0")) {
            Toast.makeText(StoreAboutOurActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
          } else {
            String description = jsonObject.getString("features");
            updateUrl = jsonObject.getString("url");
            final ConfirmDialog dialog = new ConfirmDialog(StoreAboutOurActivity.this,
                "StoreAboutOurActivity", 1);
            dialog.setTitle("发现新版本" + jsonObject.getString("version") + ",是否更新? ");
            // Empty features give an empty message; otherwise the text is prefixed with "描述:".
            dialog.setMessage(TextUtils.isEmpty(description) ? "" : "描述:" + description);
            dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
              @Override
              public void onClick() {
                dialog.dismiss();
                request = new DownloadManager.Request(Uri.parse(updateUrl));
                // For example, "a/b/c.apk" gives "c.apk"; a URL without "/" makes lastIndexOf
                // return -1, so the whole URL becomes the name.
                mApkName =
                    updateUrl.substring(updateUrl.lastIndexOf("/") + 1, updateUrl.length());
                System.out.println("mApkName:" + mApkName);
                StorePrefs.getInstance().setUpdateApkName(mApkName);
                // Removes an older file of the same name, so the file the completion handler later
                // opens by this name is not a leftover from an earlier download.
                if (new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mApkName).exists()) {
                  new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mApkName).delete();
                }
                request.setDestinationInExternalFilesDir(StoreAboutOurActivity.this,
                    Environment.DIRECTORY_DOWNLOADS, mApkName);
                dm.enqueue(request);
                ConfirmDialog.removeTag("MainActivity");
              }
            }, "确定");
            dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
              @Override
              public void onClick() {
                dialog.dismiss();
                ConfirmDialog.removeTag("MainActivity");
              }
            }, "取消");
            dialog.show();
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    }

  };

  /**
   * Option order in data defines pos in the listener: 0 is friend, 1 is moments, and 2 is the
   * system chooser.
   */
  protected void showShareDialog() {
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    Map<String, String> item = null;
    item = new HashMap<String, String>();
    item.put("text", "分享给朋友");
    data.add(item);
    item = new HashMap<String, String>();
    item.put("text", "分享到朋友圈");
    data.add(item);
    item = new HashMap<String, String>();
    item.put("text", "更多分享");
    data.add(item);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // pos--代表点击选项的index。
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int pos) {
        if (pos == 0) {
          // 分享给朋友
          WXShareHelper.shareWebpage(StoreAboutOurActivity.this, shareUrl, loadingLayout, "app下载页", shareText,
              logoBitmap, 0);
        } else if (pos == 1) {
          // 朋友圈
          WXShareHelper.shareWebpage(StoreAboutOurActivity.this, shareUrl, loadingLayout, "app下载页", shareText,
              logoBitmap, 1);
        } else if (pos == 2) {
          // 更多
          Intent shareIntent = new Intent();
          shareIntent.setAction(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(Intent.createChooser(shareIntent, "选择分享"));
          // Hides the loading view after the chooser is launched; onResume hides it again on
          // return.
          loadingLayout.setVisibility(View.GONE);
        }
      }
    };
    // SimpleAdapter copies each map's "text" value into tv_row of one select_row view per option.
    builder.setAdapter(new SimpleAdapter(this, data, R.layout.select_row, new String[] {"text"},
        new int[] {R.id.tv_row}), listener).show();

  }

  @Override
  public void onClick(View v) {
    Intent intentViewIntro = null;
    switch (v.getId()) {
      case R.id.huanying_ll:
        intentViewIntro = new Intent(this, GuidePageActivity.class);
        startActivity(intentViewIntro);
        break;
      case R.id.gengxin_ll:
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is why null is
        // checked before isAvailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
          // checkUpdate runs on a new thread, and this click handler does not wait for it.
          new Thread() {
            @Override
            public void run() {
              new StoreHttpInterface(StoreAboutOurActivity.this, null, 1).checkUpdate(2);
            }
          }.start();
        } else {
          Toast.makeText(StoreAboutOurActivity.this, "网络不可用，请检查网络~~", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.xunxuncnt_ll:
        StoreInfo storeInfo = StorePrefs.getInstance().getStoreInfo();
        // Without stored store info the tap does nothing.
        if (storeInfo == null) {
          break;
        }
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.putExtra("title", storeInfo.storeName + "买家版下载");
        // user_app_url is a format string filled with the website and the URI-encoded memberName
        // (a space becomes %20), and tracking parameters are then appended.
        intent.putExtra("weburl",
            String.format(getResources().getString(R.string.user_app_url),
                ServerConfig.getAppWebsite(), Uri.encode(storeInfo.memberName)) + "&f="
                + AppSettings.getInstance().getUserId() + "&cl=" + "0" + "&se="
                + StorePrefs.getInstance().getStoreId() + "&pt=2");
        startActivity(intent);
        break;
      case R.id.xunxunbiz_ll:
        showShareDialog();
        break;
      case R.id.fenxiang_ll:
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> item = null;
        item = new HashMap<String, String>();
        item.put("text", "分享买家版");
        data.add(item);
        item = new HashMap<String, String>();
        item.put("text", "分享商户版");
        data.add(item);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 选项点击暂不处理
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int pos) {
          }
        };
        builder.setAdapter(new SimpleAdapter(this, data, R.layout.select_row, new String[] {"text"},
            new int[] {R.id.tv_row}), listener).show();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.store_aboutour_activity);
    TitleBar2 titleBar = getTitleBar();
    // 设置左边按钮的监听
    titleBar.setTitle("关于" + getResources().getString(R.string.appname), Color.rgb(255, 255, 255));
    titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // initViews must run before onResume, which uses loadingLayout; onCreate always finishes
    // first.
    initViews();
    loadStoreInfo();
  }

  /**
   * 下载管理器下载完成时的广播接收者
   */
  class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Gets DownloadManager again here rather than using the activity's field.
      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
        // The default 0 matches no download, so the query finds no row and the else-branch toast
        // appears.
        long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        checkStatus(downloadApkId, dm);
      }
    }

    private void checkStatus(long downloadApkId, DownloadManager dm) {
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadApkId);
      Cursor c = dm.query(query);
      // moveToFirst is false when no row matches the id, for example a removed download.
      if (c.moveToFirst()) {
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        switch (status) {
          // Paused, pending, running and failed downloads are all left alone; only success acts.
          case DownloadManager.STATUS_PAUSED:
          case DownloadManager.STATUS_PENDING:
          case DownloadManager.STATUS_RUNNING:
            break;
          case DownloadManager.STATUS_SUCCESSFUL:
            // The local URI is only shown in the toast; the install path is rebuilt from mApkName
            // instead.
            String string = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            Toast.makeText(StoreAboutOurActivity.this, "下载完成" + string, Toast.LENGTH_SHORT).show();

            // 文件名为空时从本地保存的记录中读取
            if (TextUtils.isEmpty(mApkName)) {
              mApkName = StorePrefs.getInstance().getUpdateApkName();
            }
            // Must point to the same folder and name that setDestinationInExternalFilesDir used,
            // or the exists check fails and no installer opens.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mApkName);

            if (file.exists()) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              Uri uri;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 7.0 及以上通过 FileProvider 提供安装包并授予读权限
                Context context = StoreAboutOurActivity.this;
                // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
                // and folder match a provider declared in the manifest.
                String authority = "com.obnovia.xunxin.biz.qqcg.fileprovider";
                uri = FileProvider.getUriForFile(context, authority, file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              } else {
                // Below Android 7.0 a plain file URI is still accepted by the installer.
                uri = Uri.fromFile(file);
              }
              intent.setDataAndType(uri, "application/vnd.android.package-archive");
              startActivity(intent);
            }
            break;
          case DownloadManager.STATUS_FAILED:
            break;
        }
      } else {
        Toast.makeText(StoreAboutOurActivity.this, "或许本地路径失败", Toast.LENGTH_SHORT).show();
      }
      // Closed on both branches, after the row has been read.
      c.close();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters both receivers that initViews registered, so the activity is not leaked.
    this.unregisterReceiver(receiver);
    this.unregisterReceiver(updateReceiver);
  }

  @Override
  protected void onResume() {
    // Clears the loading view each time the screen returns, for example after a share.
    loadingLayout.setVisibility(View.GONE);
    super.onResume();
  }
}
