/*
 * Opens the store's income and withdrawal web page in a WebView with a signed query string.
 * onCreate builds url from the stored deposit URL plus encoded parameters, including an MD5 key
 * derived from the store id. initWebView then configures the WebView and loads that url.
 * JavaScript alerts appear as native dialogs, and followed links stay inside the WebView.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.Md5Util;
import app.broadcast.StorePrefs;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 收入页面对象
 * 
 */
public class IncomeActivity extends BaseActivity2 {
	
	private WebView webView = null;
	private String url;
	/**
	 * Starts non-empty, so onPageFinished only records the page title and leaves the title bar as
	 * onCreate set it.
	 */
	private String title = "收入提现";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.income_activity);
		
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("收入提现", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		int groupId = StorePrefs.getInstance().getStoreId();
		// The key is the MD5 of the store id followed by a fixed suffix, sent beside sup_id.
		String key = Md5Util.md5(groupId + "YOUR_SIGN_SALT");
		url = StorePrefs.getInstance().getDepositUrl();
		Map<String, Object> mapParams = new HashMap<String, Object>();  
	    mapParams.put("fromtype", 1);  
	    mapParams.put("from", StorePrefs.getInstance().getFrom());
	    mapParams.put("mall_name", StorePrefs.getInstance().getMallName());
	    mapParams.put("member_name", AppSettings.getInstance().getUsername());
	    mapParams.put("sup_id", groupId);  
	    mapParams.put("key", key);
		
	    // Each pair is appended as &name=value with a URI-encoded value, in the HashMap's
	    // iteration order; no '?' is added here.
	    Set<Map.Entry<String, Object>> entrySet = mapParams.entrySet();
	    for (Iterator<Map.Entry<String, Object>> it = entrySet.iterator(); it.hasNext();) {  
	        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();  
	        Object key1 = entry.getKey();  
	        Object val = entry.getValue();  
	        url = url + "&" + key1 + "=" + Uri.encode(String.valueOf(val));
	    }
	    
		initWebView();
	}
	
	private void initWebView() {
		webView = (WebView)findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		
		webView.loadUrl(url);
		webView.setWebViewClient(new PageWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			// The alert becomes a non-cancelable dialog; result.confirm runs only from its button,
			// so the page's script waits until the user taps it.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				final ConfirmDialog dialog = new ConfirmDialog(IncomeActivity.this, "IncomeActivity", 1);
				dialog.setMessage(message);
				dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						dialog.dismiss();
						result.confirm();
					}
				}, "确定");
				dialog.setCancelable(false);
				dialog.show();
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
        	String title = view.getTitle();
            if (title == null) return;
            if (TextUtils.isEmpty(IncomeActivity.this.title)) {
            	getTitleBar().setTitle(title, Color.rgb(255, 255, 255));
            }
            IncomeActivity.this.title = title;
            super.onPageFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	view.loadUrl(url);
        	return true;
        }
	}
}
