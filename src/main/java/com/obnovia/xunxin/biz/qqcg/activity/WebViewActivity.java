/*
 * Opens the web page from the "weburl" extra in a WebView, after adding the store id, user id,
 * device tags and, for the app's own hosts, the login token to its query string. A title-bar
 * button opens a three-item share popup, whose handler strips the token from the URL and passes it
 * to WXShareHelper or the system share chooser. Files the page offers for download are queued in
 * DownloadManager under the app's external Downloads folder. A receiver registered in initWebView
 * opens the package installer on the saved file once it completes. onCreate must set pageTitle and
 * titleBar before initWebView runs, because initWebView reads both.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.broadcast.StorePrefs;
import app.config.ServerConfig;
import app.model2.StoreInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.wxapi.WXShareHelper;

import java.io.File;

public class WebViewActivity extends BaseActivity2{

    private WebView webView = null;
    /**
     * Final URL built in initWebView; the share handler later removes the token from it, so later
     * shares reuse the stripped form.
     */
    private String url = "";
    /**
     * Title from the "title" extra, replaced by each loaded page's own title once that page
     * finishes.
     */
    private String pageTitle = "";
    private RelativeLayout titleLayout;
    private ActionPopupWindow sharePopup;
    private StoreInfo storeInfo;
    /**
     * Filled asynchronously by loadLogo; still null if the label image has not loaded when a share
     * is made.
     */
    private Bitmap logoBitmap;
    private TitleBar titleBar = null;
    private Context context;
    private DownloadManager.Request downloadRequest;
    private DownloadManager downloadManager;
    /**
     * Last path segment of the download URL, also saved in StorePrefs so the completion receiver
     * can recover it when this field is empty.
     */
    private String apkName;
    private DownloadCompleteReceiver downloadReceiver;
    private View loadingLayout;

    /**
     * Loads the image at the store's label URL without blocking; the callback keeps it for use as
     * the share thumbnail.
     */
    private void loadLogo() {
        //加载微商logo
        storeInfo = StorePrefs.getInstance().getStoreInfo();
        if (storeInfo != null) {
            if(!TextUtils.isEmpty(storeInfo.label)) {
                ImageLoader.getInstance().loadImage(storeInfo.label, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        logoBitmap = loadedImage;
                    }
                });
            }
        }
    }
    private void initWebView(){

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        downloadReceiver = new DownloadCompleteReceiver();
        // Paired with the unregister in onDestroy; initWebView runs once, from onCreate.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        loadingLayout = findViewById(R.id.loading_layout);


        url = getIntent().getStringExtra("weburl");
        titleBar.setTitle(pageTitle, Color.rgb(0xff,0xff,0xff));
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (url.indexOf("http") != 0) {
            url = "http://" + url;
        }
        // Each parameter is added only if absent, joined with "&" when a query string exists and
        // with "?" otherwise, so the token and device parts below can be joined with "&".
        if(!url.contains("&se=") && !url.contains("?se=")) {
            if (url.contains("?")) {
                url = url +"&se="+ StorePrefs.getInstance().getStoreId();
            } else {
                url = url +"?se="+ StorePrefs.getInstance().getStoreId();
            }
        }
        if(!url.contains("&f=") && !url.contains("?f=")) {
            if (url.contains("?")) {
                url = url +"&f="+ AppSettings.getInstance().getUserId();
            } else {
                url = url +"?f="+ AppSettings.getInstance().getUserId();
            }
        }
        // The token is added only for hosts that isOwnServer accepts, so other sites never receive
        // it.
        if (!url.contains("&token=") && isOwnServer(url)) {
            url = url + "&token=" + AppSettings.getInstance().getToken();
        }
        // Appended every time, even when the URL already carries these parameters.
        url += "&device=android&sfrom=android";
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        // 日志中不输出token
        Log.e("tester url ", url.replaceAll("&token=[^&]*", ""));
        // Set after loadUrl; PageLoadClient handles link clicks and title updates from then on.
        webView.setWebViewClient(new PageLoadClient());
        webView.setDownloadListener(new ApkDownloadListener());
    }
    /** Whether the page is on the app's web site or on the store's domain, the two the app's server names. */
    private static boolean isOwnServer(String url) {
        String host = Uri.parse(url).getHost();
        String storeDomain = StorePrefs.getInstance().getStoreDomain();
        if (!storeDomain.contains("http")) {
            storeDomain = "http://" + storeDomain;
        }
        // Hosts compare case-insensitively, and a URL without a host is never treated as the app's
        // own server.
        return host != null && (host.equalsIgnoreCase(Uri.parse(ServerConfig.getAppWebsite()).getHost())
                || host.equalsIgnoreCase(Uri.parse(storeDomain).getHost()));
    }
    protected void adjustSharePopup() {
        Rect outRect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int topBarHeight = outRect.top; // 状态栏的高度
        // 50 dp converted to pixels and rounded: density 2.0 gives 100 px, density 1.5 gives 75
        // px.
        int xOffset = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
        sharePopup.offsetX = xOffset;
        // Vertical offset is the status-bar height plus the title layout's height.
        sharePopup.offsetY = topBarHeight + titleLayout.getHeight();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_gongneng_activity);
        context = this;
        titleBar = getTitleBar();
        sharePopup = new ActionPopupWindow(context,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayout = (RelativeLayout) findViewById(R.id.title);
        // Placeholder title; initWebView replaces it with the title extra.
        titleBar.setTitle("功能介绍", Color.rgb(0xff, 0xff, 0xff));

        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        pageTitle = getIntent().getStringExtra("title");
        // The share button is left out only when the title extra equals the sales-report title.
        if (!pageTitle.equalsIgnoreCase("销售报表")) {
            titleBar.setRightButton(R.drawable.goods_look_share, new View.OnClickListener() {
                public void onClick(View v) {
                    adjustSharePopup();
                    sharePopup.setAnimationStyle(R.style.popupanimation);
                    sharePopup.show(v);
                    sharePopup.update();
                }
            });
        }
        // Indexes follow the addItem order below: 0 and 1 go to WXShareHelper with that index as
        // the last argument, and 2 opens the system chooser with "title,url" as plain text.
        sharePopup.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuItem item, int index) {
                // Shown while sharing; the chooser branch hides it at once, and onResume hides it
                // when the user comes back.
                loadingLayout.setVisibility(View.VISIBLE);
                String tag = pageTitle + "," + url;
                // Token removed from both the share text and the stored url, so it is not passed
                // to the share targets.
                url = url.replaceAll("&token="+ AppSettings.getInstance().getToken(),"");
                tag = tag.replaceAll("&token="+ AppSettings.getInstance().getToken(), "");
                if(index == 0) {
                    WXShareHelper.shareWebpage(context,url,loadingLayout,pageTitle,tag,logoBitmap,0);
                } else if(index == 1) {
                    WXShareHelper.shareWebpage(context,url,loadingLayout,pageTitle,tag,logoBitmap,1);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, tag);
                    startActivity(Intent.createChooser(intent, "选择分享"));
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
        sharePopup.addItem(new MenuItem(context,
                "分享到微信"));
        sharePopup.addItem(new MenuItem(context,
                "发到朋友圈"));
        sharePopup.addItem(new MenuItem(context,
                "更多分享"));

        // Must follow the pageTitle read above, which initWebView shows in the title bar.
        initWebView();
        loadLogo();
    }
    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in initWebView.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        // Clears the share loading layout left visible while another app was in front.
        loadingLayout.setVisibility(View.GONE);
        super.onResume();
    }
    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            String webTitle = view.getTitle();
            // Pages without a title leave pageTitle and the title bar unchanged.
            if (null == webTitle) {
                return;
            }
            // The bar follows the page only when no title extra was given; once pageTitle holds
            // the first page's title, later pages change the share title but not the bar.
            if (TextUtils.isEmpty(pageTitle)) {
                getTitleBar().setTitle(webTitle, Color.rgb(0xff, 0xff, 0xff));
            }
            pageTitle = webTitle;
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * 版本下载
     */
    private class ApkDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // 判断网络状态
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
            // Offline, only a toast is shown and nothing is queued.
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                // The file name is the text after the last "/": a URL ending in "/app.apk" gives
                // "app.apk".
                apkName = url.substring(url.lastIndexOf("/") + 1, url.length());
                StorePrefs.getInstance().setUpdateApkName(apkName);
                // 创建下载任务，url就是下载链接
                downloadRequest = new DownloadManager.Request(Uri.parse(url));

                if (!TextUtils.isEmpty(apkName)) {
                    System.out.println("mApkName:" + apkName);
                    // An older file with the same name is deleted first, so the new download is
                    // stored under exactly the name the completion receiver looks for.
                    if (new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName).exists()) {
                        new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName).delete();
                    }
                    // Without a name, the request keeps DownloadManager's default destination.
                    downloadRequest.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, apkName);
                }

                try {
                    // 把任务加入下载队列，会自动开始下载
                    downloadManager.enqueue(downloadRequest);
                } catch (Exception ex) {

                }

            } else {
                Toast.makeText(WebViewActivity.this, getString(R.string.net_notuse), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /* 下载接收器 */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing id extra defaults to 0.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downId);
                Cursor cursor = dManager.query(query);
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        String downloadPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // Falls back to the name saved in StorePrefs when this activity's field is
                        // empty.
                        if (TextUtils.isEmpty(apkName)) {
                            // 下载的apk名称为空，上一次的本地获取
                            apkName = StorePrefs.getInstance().getUpdateApkName();
                        }
                        File downloadApk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName);
                        if (downloadApk.exists()) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            Uri contentUri;
                            // From Android 7.0 a file URI cannot be handed to another app, so a
                            // content URI from the FileProvider with authority
                            // "<package>.fileprovider" is used, with read permission granted to
                            // the receiving app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Android 7.0 以上需要使用FileProvider技术分享文件给第三方应用程序
                                contentUri = FileProvider.getUriForFile(WebViewActivity.this, getPackageName() + ".fileprovider", downloadApk);
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                contentUri = Uri.fromFile(downloadApk);
                            }
                            // The package-archive MIME type routes the intent to the system
                            // installer.
                            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            startActivity(installIntent);
                        }
                    } else {
                        // The download row exists but its status is not successful.
                        Toast.makeText(WebViewActivity.this, "获取下载信息失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No row was found for that download id.
                    Toast.makeText(WebViewActivity.this, "未找到安装路径", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
