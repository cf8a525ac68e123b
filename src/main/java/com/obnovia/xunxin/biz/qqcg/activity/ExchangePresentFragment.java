/*
 * Lists gift presents from the local present DAO, 50 rows per page, in a pull-to-load list.
 * Creating the view or swiping posts a sync command. A receiver for the DownPresentData action
 * resets paging and reloads presents on a background task. Tapping a present of type 2 looks up
 * its coupon and shows a read-only dialog naming the classes the coupon can't be used in. The load
 * task, the load-more callback and the handler share currentPage and presents, and
 * refreshPageState turns them into the adapter's visible count.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model2.Coupon;
import app.model2.Present;

import app.db.dao.ClassDao;
import app.db.dao.CouponDao;
import app.db.dao.PresentDao;
import app.util.DateUtil;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.PresentAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class ExchangePresentFragment extends Fragment implements com.obnovia.xunxin.biz.qqcg.view.XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Reads on a worker thread and applies the result on the main thread. presents is replaced
	 * whole, and paging is recomputed from currentPage, which reloadData sets to 1 before starting
	 * the task.
	 */
	public class PresentLoadTask extends AsyncTask<String, String, List<Present>>{

		@Override
		protected List<Present> doInBackground(String... params) {
			List<Present> plist = new ArrayList<Present>();
			PresentDao presentDao = PresentDao.getInstance();
			plist = presentDao.listPresentsType02();
			return plist;
		}

		@Override
		protected void onPostExecute(List<Present> result) {
			super.onPostExecute(result);
			presents = result;
			if(presents == null || presents.size() == 0){
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			refreshLayout.setRefreshing(false);
			adapter.setPresents(presents);
			listView.setAdapter(adapter);
			refreshPageState();
		};
	}
	
	//弹出框
	private void showUnavailableDialog(String cnames) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View unavailableView = inflater.inflate(R.layout.store_dialog, null);
		TextView title_tv = (TextView) unavailableView
				.findViewById(R.id.tv_title);
		title_tv.setText("温馨提示");
		EditText unavailable_edittext = (EditText) unavailableView
				.findViewById(R.id.tv_content);
		unavailable_edittext.setEnabled(false);
		if(!TextUtils.isEmpty(cnames)){
			unavailable_edittext.setText("不可用商品：抢购，促销商品\n不可用分类："+cnames);
		}else{
			unavailable_edittext.setText("不可用商品：抢购，促销商品\n不可用分类：所有分类都可用");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
		AlertDialog alertDialog = builder.setView(unavailableView).show();
	}

	private Context context;
	private List<Present> presents;
	/**
	 * All coupons, read once when the view is first built. Item clicks search this list by
	 * couponId.
	 */
	private List<Coupon> categories;
	private View rootView;
	private ContextThemeWrapper themeWrapper;
	private TextView emptyView;
	private XListView listView;
	private SwipeRefreshLayout refreshLayout;
	private PresentAdapter adapter;
	/**
	 * 1-based page of 50 rows. The visible count is the smaller of currentPage*50 and
	 * presents.size().
	 */
	private int currentPage = 1;


	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			
			// Message 2 only recomputes the visible page count.
			case 2:
				refreshPageState();
				break;
			default:
				break;
			}
			
		}
		
	};	
	
	//监听礼品更新广播
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData")) {
				reloadData();
			}
		}
	};	
	private void reloadData(){
		currentPage = 1;   //重置分页
		
		refreshLayout.setRefreshing(true);
		new PresentLoadTask().execute("");
	}
	private void initViews(){
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);
		
		adapter = new PresentAdapter(context);
		listView = (XListView) rootView.findViewById(R.id.credits_listview);
		listView.setXListViewListener(this);
		
		emptyView = (TextView) rootView.findViewById(R.id.nopresent);
		
		themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme);
		// Starts the first load from inside view setup, so refreshLayout, adapter, listView and
		// emptyView must already be assigned at this point.
		reloadData();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions are offset by one against presents, so position 1 maps to
				// presents.get(0).
				Present p = presents.get(position-1);
				Coupon cc = null;
				// Linear search by couponId. If no coupon matches, cc stays null and the class
				// list below stays empty.
				for(int i = 0;i<categories.size();i++){
					if(categories.get(i).couponId == p.couponsId){
						cc = categories.get(i);
						break;
					}
				}
				if(p.type == 2){
					Present ppp = presents.get(position-1);
					List<String> tempList = new ArrayList<String>();
					if(cc != null){
						tempList = cc.getClassIds();
					}
					String cnames = "";
					// Puts 、 between names but not after the last one, so ids [a, b] give
					// name(a)、name(b).
					for(int k = 0;k<tempList.size();k++){
						if(k<tempList.size()-1){
							cnames = cnames + ClassDao.getInstance().getClassNameById(tempList.get(k)) + "、";
						}else{
							cnames = cnames + ClassDao.getInstance().getClassNameById(tempList.get(k));
						}
					}
					showUnavailableDialog(cnames);
				}
			}
		});
	}
	@Override
	public void onLoadMore() {
		resetListView();
		// With 120 presents, page 1 shows 50, a load-more goes to page 2 (100 rows), and the next
		// goes to page 3, where 150 >= 120, so all 120 show and load-more turns off. If the
		// current page already covers the list, nothing changes.
		if ((currentPage*50) < presents.size()){
			currentPage++;
			refreshPageState();
			handler.sendEmptyMessage(2);
		}
	}
	public void resetListView(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
	}
	
	public void refreshPageState(){
		// Reads presents.size(), so a load must have finished before this runs.
		if ((currentPage*50) >= presents.size()){
			adapter.count = presents.size();
			listView.setPullLoadEnable(false);
		}else{
			adapter.count = (currentPage*50);
			listView.setPullLoadEnable(true);
		}
		adapter.notifyDataSetChanged();
	}
	
	
	public ExchangePresentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		context = getActivity();
		// The view, the receiver and the coupon list are set up only on first creation. Later
		// calls reuse rootView, so the receiver is registered once, matching the single unregister
		// in onDestroy.
		if(rootView == null){
			rootView = LayoutInflater.from(context).inflate(R.layout.creditsmanage_exchangepresent_fragment, null); 
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownPresentData");
			context.registerReceiver(refreshReceiver, filter);
			categories = CouponDao.getInstance().getAllCoupons();
			initViews();
		}
		// Runs on every view creation, so each return to this screen posts the sync command and
		// resets the list header again.
		onRefresh();
		ViewGroup viewgroup = (ViewGroup) rootView.getParent();
		if(viewgroup != null){
			viewgroup.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onRefresh() {
		//同步数据
		XunXinBizApplication.postSyncCommand(7);
		resetListView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}		

	@Override
	public void onStart() {
		super.onStart();
	}

}
