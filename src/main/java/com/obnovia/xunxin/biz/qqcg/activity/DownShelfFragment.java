/*
 * Shows the store's inactive goods in a list, with a search box that filters them by keyword.
 * Every path that fills the list queries the local goods DAO. A delayed background task fills the
 * list once, each text change re-queries, and two broadcast actions re-query with whatever keyword
 * is current. The keyword field is the state that keeps these paths consistent: empty means the
 * full inactive list, and any other value means search results. Views are looked up in
 * onActivityCreated, so onCreateView must have inflated rootView and set context first.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model2.Goods2;
import app.db.dao.GoodsDao;
import app.broadcast.ClassRefreshBroadcaster;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsDownshelfAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下架商品
 * */
public class DownShelfFragment extends Fragment {
	private Context context;
	private View rootView;
	private TextView emptyView;
	private View loadingView;
	private EditText searchEdit;
	private GoodsDownshelfAdapter adapter;   //已下架商品适配器
	private ListView listView;
	/**
	 * Rows the adapter currently shows. Each query replaces the list, and ClearShelfHandler walks
	 * it to delete rows, so it has to match what is on screen.
	 */
	private List<Goods2> shelfGoods = new ArrayList<Goods2>();
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	/**
	 * Trimmed search text, where empty means no filter. The receiver and ShelfLoadTask read it to
	 * choose between the full list and a search.
	 */
	private String keyword = "";
	public DownShelfFragment(){
		new ClearShelfHandler(this);
		// The receiver is built in the constructor but registered only in onActivityCreated, after
		// the views it touches have been looked up, and unregistered in onDestroyView.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Both actions run the same reload. An action outside these two returns early
				// without touching the adapter or the loading view.
				if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf")){
					loadingView.setVisibility(View.VISIBLE);
					if(keyword.equalsIgnoreCase("")){
						shelfGoods = GoodsDao.getInstance().getInactiveGoods();
					}else{
						shelfGoods = GoodsDao.getInstance().searchInactiveGoods(keyword);
					}
					if(shelfGoods.size() != 0){
						emptyView.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.VISIBLE);
					}
				}else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf")){
					loadingView.setVisibility(View.VISIBLE);
					if(keyword.equalsIgnoreCase("")){
						shelfGoods = GoodsDao.getInstance().getInactiveGoods();
					}else{
						shelfGoods = GoodsDao.getInstance().searchInactiveGoods(keyword);
					}
					if(shelfGoods.size() != 0){
						emptyView.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.VISIBLE);
					}
				}else{
					return;
				}
				
				adapter.setGoods(shelfGoods);
				loadingView.setVisibility(View.GONE);
			}
		};
		
	}
	
	public void onSearchChanged(Editable editable){
		// This checks length, not trimmed length. Input made only of spaces passes here, stores an
		// empty keyword and searches with an empty string.
		if (editable != null && editable.length() > 0) {
			keyword  = editable.toString().trim();
			shelfGoods = GoodsDao.getInstance().searchInactiveGoods(editable.toString().trim());
			if (shelfGoods != null && shelfGoods.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				adapter.setGoods(shelfGoods);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				// The empty view's text is set here and reset in the else branch, so it tells
				// whether a search or the full list came up empty.
				emptyView.setText("查无结果");
			}
		} else {
			keyword = "";
			listView.setVisibility(View.VISIBLE);
			shelfGoods = GoodsDao.getInstance().getInactiveGoods();
			if(shelfGoods.size() == 0){
				emptyView.setVisibility(View.VISIBLE);
			}else{
				emptyView.setVisibility(View.GONE);
			}
			adapter.setGoods(shelfGoods);
			emptyView.setText("您没有已下架的商品");
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) rootView.findViewById(R.id.list_view);
		// 注册下架商品刷新广播
		filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf");
		// Registered each time the activity is created. onDestroyView unregisters it, which keeps
		// the pair balanced when the view is recreated.
		context.registerReceiver(receiver, filter);
		loadingView = rootView.findViewById(R.id.loading_layout);
		emptyView = (TextView)rootView.findViewById(R.id.nothing_down_shelf);
		adapter = new GoodsDownshelfAdapter(context);	
		adapter.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		searchEdit = (EditText)rootView.findViewById(R.id.search_et);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("onTextChanged");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				System.out.println("beforeTextChanged");
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only afterTextChanged triggers a query, so each edit runs one DAO query. The
				// other two callbacks just print.
				onSearchChanged(s);
				
			}
		});
		// Only this task makes the initial fill. Until it finishes, the list stays empty unless a
		// search or a broadcast fills it first.
		new ShelfLoadTask().execute(0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null context marks the first call. The view is inflated once, and later calls return
		// the same rootView.
		if (context == null) {
			context = getActivity();
			rootView = LayoutInflater.from(getActivity()).inflate(R.layout.goods_downshelf_activity, null);
		}
		return rootView; 
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching rootView from its old parent lets onCreateView hand back the same view to a
		// new container.
		if(rootView != null){
			ViewGroup viewGroup = (ViewGroup) rootView.getParent();
			if (viewGroup != null) viewGroup.removeView(rootView);
			context.unregisterReceiver(receiver);
		}
		
	}
	public class ShelfLoadTask extends AsyncTask<Integer, Integer, List<Goods2>>{

		@Override
		protected List<Goods2> doInBackground(Integer... params) {
			try {
				// Waits 7 s before reading. The result travels through the return value and is
				// applied on the main thread.
				Thread.sleep(7000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return GoodsDao.getInstance().getInactiveGoods();
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			// If the user typed a search during the delay, this full-list result is dropped so it
			// cannot overwrite the filtered rows.
			if(!keyword.equalsIgnoreCase("")){
				return;
			}
			shelfGoods = result;
			if(shelfGoods.size() == 0){
				emptyView.setVisibility(View.VISIBLE);
			}else{
				emptyView.setVisibility(View.GONE);
			}
			adapter.setGoods(shelfGoods);
		}
	}
	
	/**
	 * Holds the fragment through a weak reference, so queued messages do not keep it alive.
	 * Messages are ignored once the fragment has been collected.
	 */
	static class ClearShelfHandler extends Handler{
		WeakReference<DownShelfFragment> fragmentRef;
		ClearShelfHandler(DownShelfFragment f){
			fragmentRef = new WeakReference<DownShelfFragment>(f);
		}
		@Override
		public void handleMessage(Message msg) {
			final DownShelfFragment f = fragmentRef.get();
			if (f == null) {
				return;
			}
			switch (msg.what) {
			// Message 0 carries an HttpResult under the "result" key of its data bundle.
			case 0:
				Bundle bundle = msg.getData();
				HttpResult result = (HttpResult)bundle.getSerializable("result");
				if(result.isSuccess()){ //清除成功
					// Deletes exactly the rows in shelfGoods. When a keyword is set these are the
					// search results, not the whole inactive list.
					for(int i= 0; i < f.shelfGoods.size(); i++){
						GoodsDao.getInstance().deleteGoodsById(String.valueOf(f.shelfGoods.get(i).goodsId));
					}
					ClassRefreshBroadcaster.getInstance().sendRefreshGoods();
					f.loadingView.setVisibility(View.GONE);
					f.adapter.clear();
					Toast.makeText(f.context, "清空商品成功", Toast.LENGTH_SHORT).show();
					f.emptyView.setVisibility(View.VISIBLE);
				}else{
					f.loadingView.setVisibility(View.GONE);
					Toast.makeText(f.context, "清空商品失败，网络连接或服务器出错!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
