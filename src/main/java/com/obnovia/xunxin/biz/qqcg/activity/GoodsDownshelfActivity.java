/*
 * Shows the goods that the local database lists as inactive and lets the user delete all of them.
 * The list is read from GoodsDao in onCreate and again whenever the refreshDownShelf broadcast
 * arrives. The "清空" button asks for confirmation, stores every listed id on ClearHandler and sends
 * one delete request. When the server reports success, the handler removes those ids from the
 * local database, broadcasts a goods refresh and empties the adapter. The receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.model2.Goods2;
import app.db.dao.GoodsDao;
import app.broadcast.ClassRefreshBroadcaster;
import app.net.GoodsApi;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsDownshelfAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 下架商品管理，从本地数据库读取下架商品
 */
public class GoodsDownshelfActivity extends BaseActivity2 {

	/**
	 * Passed to ConfirmDialog as its tag.
	 */
	private String tag = "GoodsDownshelfActivity";
    private ListView listView;
    private Context context;
    private List<Goods2> goodsList = new ArrayList<Goods2>();
    private GoodsDownshelfAdapter adapter;
    private ClearHandler handler = new ClearHandler(this);
    private View loadingView;
    
    /**
     * 广播接收器：编辑商品后重新加载下架商品列表
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf")) {
				loadingView.setVisibility(View.VISIBLE);
				// A reload replaces the list reference and gives it to the adapter, so the clear
				// button then reads the fresh list.
				GoodsDownshelfActivity.this.goodsList = GoodsDao.getInstance().getInactiveGoods();
				GoodsDownshelfActivity.this.adapter.setGoods(GoodsDownshelfActivity.this.goodsList);
				GoodsDownshelfActivity.this.adapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
				Toast.makeText(GoodsDownshelfActivity.this.context, "编辑商品成功!", Toast.LENGTH_SHORT).show();
			}
		}
	};
    private IntentFilter intentFilter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_downshelf_activity);

        listView = (ListView) findViewById(R.id.list_view);

        context = GoodsDownshelfActivity.this;
        
        // 注册广播接收器：编辑商品后刷新下架列表
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
        // Paired with unregisterReceiver in onDestroy on the same context.
        context.registerReceiver(refreshReceiver, intentFilter);
        
        loadingView = findViewById(R.id.loading_layout);
        
        initTitleBar();
        // load data
        goodsList = GoodsDao.getInstance().getInactiveGoods();
        adapter = new GoodsDownshelfAdapter(context);
        adapter.setGoods(goodsList);
        listView.setAdapter(adapter);
    }

    private void initTitleBar() {
    	TitleBar2 titleBar = getTitleBar();
    	titleBar.setTitle("下架管理", Color.rgb(255, 255, 255));
    	titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	titleBar.setRightButton("清空", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null or empty list only shows a toast; no dialog opens and no request is sent.
				if(goodsList == null || goodsList.size() <= 0) {
					Toast.makeText(context, "当前没有下架的商品", Toast.LENGTH_SHORT).show();
					return;
				}
				final ConfirmDialog dialog = new ConfirmDialog(context, tag, 1);
				dialog.setMessage("删除所有商品？\n（此操作不可恢复）");
				dialog.setTitle("");
				dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
                    
                    @Override
                    public void onClick() {
						loadingView.setVisibility(View.VISIBLE);
						// Ids are taken from goodsList at the moment of confirming and turned into
						// strings for the request.
						List<String> list = new ArrayList<String>();
						for(int i = 0; i < goodsList.size(); i++)
							list.add(String.valueOf(goodsList.get(i).goodsId));
						// Stored on the handler before the request so the reply deletes exactly
						// the ids that were sent, even if a refresh replaces goodsList in the
						// meantime.
						handler.goodsIds = list;
						new GoodsApi(context, handler, 0).deleteGoodsList(list);
                        dialog.dismiss();
                    }
                }, "确定");
                // The cancel listener is empty, so cancelling sends nothing.
                dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
                    
                    @Override
                    public void onClick() {
                    }
                }, "取消");
                dialog.show();
			}
		});
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	context.unregisterReceiver(refreshReceiver);
    }
    
    /*************************************************************************
	 * 接口请求： 
	 ************************************************************************/
	static class ClearHandler extends Handler {
		WeakReference<GoodsDownshelfActivity> activityRef;
		/**
		 * Ids sent with the last clear request.
		 */
		List<String> goodsIds = new ArrayList<String>();
		
		ClearHandler(GoodsDownshelfActivity a) {
			activityRef = new WeakReference<GoodsDownshelfActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			GoodsDownshelfActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Only what == 0 is handled, which matches the code the delete request was created
			// with.
			if(msg.what == 0) {
				// get data
				HttpResult result = (HttpResult)msg.getData().getSerializable("result");
				if(result.isSuccess()) {
					// Iterates the ids that were sent with the request.
					for(int i = 0; i < goodsIds.size(); i++)
						GoodsDao.getInstance().deleteGoodsById(goodsIds.get(i));
					// Tells other screens to reload their goods now that these are gone.
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					if(activity == null)
						return;
					
					activity.loadingView.setVisibility(View.GONE);
					activity.adapter.clear();
					Toast.makeText(activity.context, "清空商品成功", Toast.LENGTH_SHORT).show();
				} else {
					if(activity == null)
						return;
					activity.loadingView.setVisibility(View.GONE);
					// On failure only the loading view is hidden and a message shown; goodsIds
					// stays until the next clear request replaces it.
					Toast.makeText(activity.context, "清空商品失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
    
}
