/*
 * Screen for editing the store's home-page banner adverts. AdvertiseAdapter is built with a count
 * from StorePrefs and seeded from AdvertiseDao. The 完成 button collects the filled items into
 * adverts, uploads any local images through TransferClient, then sends the whole list with
 * ServiceRequestHelper under request code 0. uploadHandler handles that reply, finishing the
 * screen and broadcasting a notice on success. Leaving through back compares the list with the
 * stored one and asks before dropping changes, and a registered receiver reloads the items when
 * downloaded advert data arrives.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.model2.Advertise;
import app.net.result.HttpResult;
import app.net.result.TransferClient;
import app.net.result.http.UploadCallback;
import app.db.dao.AdvertiseDao;
import app.broadcast.StorePrefs;
import app.util.ImageCompressor;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.lib.xxbiz.service.ServiceRequestHelper;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.AdvertiseAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺广告图片管理界面
 *
 */
public class AdvertiseManageActivity extends BaseActivity2{
    /**
     * Rebuilt by loadAdverts on each call and holds only the items that have something filled in.
     * hasChanges and uploadPendingImages both read it, so loadAdverts must run before either uses
     * it.
     */
    private ArrayList<Advertise> adverts = new ArrayList<Advertise>();
    private Context context ;
    private ListView listView;
    private AdvertiseAdapter adapter;
    private LinearLayout waitingLayout;

    /**
     * 判断广告内容是否有填写
     * @param advert
     * @return true表示为空（都没填写），false表示不为空（有填写内容）
     */
    private boolean isEmptyAdvert(Advertise advert){
        // check if use set something in that
        if(!TextUtils.isEmpty(advert.tag))
            return false;
        // Any single non-empty field makes the advert count as filled. tag counts too, since it
        // can hold a local image path that is waiting for upload.
        if(!TextUtils.isEmpty(advert.pictureUrl))
            return false;
        if(!TextUtils.isEmpty(advert.advertiseName))
            return false;
        if(!TextUtils.isEmpty(advert.advertiseLink))
            return false;
        return true;
    }
    /**
     * 广告内容上传完成的回调
     */
    @SuppressLint("HandlerLeak")
	private Handler uploadHandler = new Handler(){
        public void handleMessage(Message msg) {
            // Code 0 matches the request code passed to ServiceRequestHelper in
            // uploadPendingImages.
            if(msg.what == 0){
            	waitingLayout.setVisibility(View.GONE);
                HttpResult result = (HttpResult)	msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
                    // The screen finishes before the broadcast is sent. A failed broadcast is only
                    // printed, so the user still sees the success message.
                    finish();
                    try
                    {
                    	XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance()
                        		.getStoreId()),BroadcastBean.RoleType.all,103,"advertise广告");
					}
                    catch (Exception e)
					{
                    	e.printStackTrace();
					}
                }else{
                    Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                }
            }
            super.handleMessage(msg);
        };
    };
    /**
     * 显示退出活动的对话框
     */
    private void showExitDialog()
    {
    	final ConfirmDialog dialog = new ConfirmDialog(AdvertiseManageActivity.this,"AdvertiseManageActivity",1); 
    	dialog.setMessage("确定要放弃修改首页横幅吗？");
    	dialog.setPositiveButton(new DialogButtonListener() {
			
			@Override
			public void onClick() {
				dialog.dismiss();
				finish();
			}
		}, "确定");
    	dialog.setNegativeButton(new DialogButtonListener() {
			
			@Override
			public void onClick() {
				dialog.dismiss();
			}
		}, "取消");
    	dialog.show();
    }
    
    /**
     * 初始化topBar
     */
    private void initTitleBar() {
        TitleBar2 titleBar=getTitleBar();
        titleBar.setTitle("首页横幅",Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener(){//传一个图片的资源文件
            @Override
            public void onClick(View v) {
            	if (hasChanges())
				{
            		showExitDialog();
				}
            	else
            		finish();
            }                   
        });
        titleBar.setRightButton("完成", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                waitingLayout.setVisibility(View.VISIBLE);
                // loadAdverts must run first because uploadPendingImages reads adverts to find
                // images to upload.
                loadAdverts();
                // upload all pending local files
                uploadPendingImages();
            }
        });
    }

    /**
     * 检测广告有无变化
     * @return 广告有变化返回true，否则返回false
     */
    private boolean hasChanges(){
        loadAdverts();
        // If 2 adverts are stored and the adapter has 3 filled items, the sizes differ and the
        // result is true. With equal sizes the items are compared in order, so swapping two
        // adverts also counts as a change.
        List<Advertise> oldAds = AdvertiseDao.getInstance().getAdvertises();
        if(oldAds.size()!=adverts.size())
            return true;
        for(int i=0;i<oldAds.size();i++){
            Advertise oldAd = oldAds.get(i);
            if(!oldAd.isSameAs(adverts.get(i)))
                return true;
        }
        return false;
    }

    /**
     * 从适配器中收集已填写内容的广告
     */
    protected void loadAdverts() {
        // Items with all four fields empty are dropped. For example, five slots with two filled
        // give a list of two, in adapter order.
        List<Advertise> items= adapter.getAdItems();
        adverts.clear();
        for(int i=0;i<items.size();i++){
            Advertise ad = items.get(i);
            if(!isEmptyAdvert(ad)){
                adverts.add(ad);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
            case 0:
                // Only the first returned path is applied, and a null or empty list is ignored.
                // Results that are not RESULT_OK never reach here.
                ArrayList<String> uris = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
                if(uris!=null && uris.size()>0){
                    adapter.applyImagePath(uris.get(0));
                }
                break;
            case 1:
                adapter.applyLabelResult(data);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertise_activity);
        context = AdvertiseManageActivity.this;
        initTitleBar();
        adapter = new AdvertiseAdapter(this,StorePrefs.getInstance().getAdvertiseCount());
        adapter.setAdItems(AdvertiseDao.getInstance().getAdvertises());
        waitingLayout = (LinearLayout)findViewById(R.id.xunxin_waiting);
        listView = (ListView)findViewById(R.id.listview1);
        listView.setAdapter(adapter);
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData");
	    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
	    // the activity.
	    registerReceiver(adRefreshReceiver, intentFilter);//注册广播用于接收下载的广告数据，从而更新本地广告
    }

    /**
     * 刷新本地广告
     */
    private BroadcastReceiver adRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the download action, the items are replaced with what AdvertiseDao now holds and
			// the list is redrawn.
			if(intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownAdvertiseData"))//接收广播
			{
		        adapter.setAdItems(AdvertiseDao.getInstance().getAdvertises());//获取广告数据
				adapter.notifyDataSetChanged();
			}
		}
	};

    @Override
    protected void onDestroy() {
        // Deletes the local files listed by the last uploadPendingImages call.
        ImageCompressor.deleteFiles(imagePaths);/*若广告图片有改变，则把原先压缩文件删除*/
        unregisterReceiver(adRefreshReceiver);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    	if (hasChanges())
			{
        		showExitDialog();
			}
        	else
        		finish();
        	return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Parallel lists: positions[i] is the index in adverts of the advert whose local file is
     * imagePaths[i].
     */
    private ArrayList<String> imagePaths;
    private ArrayList<Integer> positions;

    public void uploadPendingImages() {
        imagePaths = new ArrayList<String>();
        positions = new ArrayList<Integer>();
        for(int i=0;i<adverts.size();i++){
            Advertise ad = adverts.get(i);
            // An advert needs an upload when it has a local path in tag but no pictureUrl from the
            // server yet.
            if(TextUtils.isEmpty(ad.pictureUrl) && (!TextUtils.isEmpty(ad.tag))){
                imagePaths.add(ad.tag);
                positions.add(i);
            }
        }
        if(imagePaths.size()>0){
            TransferClient.getInstance().uploadFiles(imagePaths, new UploadCallback(){
                @Override
                public void onSuccess(List<String> ids) {
                    // ids[i] is paired with positions[i]. Setting pictureUrl and clearing tag
                    // means the same image is not uploaded again on a later press.
                    for(int i=0;i<ids.size();i++){
                        int p = positions.get(i);
                        adverts.get(p).pictureUrl = ids.get(i);
                        adverts.get(p).tag="";
                    }
                    // update server
                    new ServiceRequestHelper(context,uploadHandler, 0).updateAdvertises(adverts);
                }

                @Override
                public void onFailure(List<String> paths, String errMsg) {
                    // On upload failure the server is not updated at all, and only the overlay is
                    // hidden and a message shown.
                    waitingLayout.setVisibility(View.GONE);
                    Toast.makeText(context, "上传图片失败", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            // With no local images pending, the advert list is sent straight away.
            new ServiceRequestHelper(context,uploadHandler, 0).updateAdvertises(adverts);
        }
    }

}
