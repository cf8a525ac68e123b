/*
 * Shows the store's active members in a pull-to-load list, 300 rows per page, and opens a detail
 * screen for the tapped member. A background task reads members from MemberDao. Its onPostExecute
 * then uses network availability and the application-wide memberDataState and creditsDataState
 * flags to show the list, show the empty layout, or keep the loading view. Broadcasts for credit
 * updates and for the start and end of a member download set those flags and trigger reloads, and
 * a swipe posts a sync command and requests the store record. The task, the handler, paging and
 * item clicks all share creditList and the static pageIndex.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model2.Member;
import app.net.StoreHttpInterface;
import app.broadcast.StorePrefs;
import app.db.dao.MemberDao;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.CreditsAdapter;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MemberCreditsFragment extends Fragment implements XListView.XListViewListener, SwipeRefreshLayout.OnRefreshListener {
	private View rootView;
	private List<Member> creditList;	    // 数据列表 
	private XListView listView;		// 列表
	private CreditsAdapter adapter;			// 数据适配器
	/**
	 * Static, so every instance of this fragment shares the page index. Each full load resets it
	 * to 1.
	 */
	private static int pageIndex=1; 
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout loadingLayout;
	private LinearLayout emptyLayout;
	private MemberDao memberDao;

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			// Message 1 sorts creditList by registerDate ascending, installs it as new data and
			// restarts at page 1.
			case 1:
				sortCredits(creditList);
				pageIndex= 1;
				updateList(pageIndex, creditList, 1);
				adapter.notifyDataSetChanged();
				break;
			// Message 2 only widens the visible count for the current pageIndex.
			case 2:
				updateList(pageIndex,creditList,2);
				break;
			default:
				break;
			}
			
		}
		
	};
	
	/**
	 * State 1 installs list as the adapter data before counting. Any other state keeps the
	 * existing data and only recomputes adapter.count. With 700 members, index 1 shows 300 with
	 * load-more on, index 2 shows 600, and index 3 gives 900 >= 700, so 700 show and load-more
	 * turns off.
	 */
	private void updateList(int index, List<Member> list, int state){

		if(state == 1){
			
			adapter.setData(list);
			
			if(index*300 <list.size()){
				adapter.count = index*300;
				listView.setPullLoadEnable(true);
			}else{
				adapter.count = list.size();
				listView.setPullLoadEnable(false);
			}
		}else{
			if(index*300 <list.size()){
				adapter.count = index*300;
				listView.setPullLoadEnable(true);
			}else{
				adapter.count = list.size();
				listView.setPullLoadEnable(false);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	//监听会员积分更新广播
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")){
				new MemberCreditsLoadTask().execute(0);
			}else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData")){
				// The finish action sets memberDataState to 2 before reloading. That lets an empty
				// result show the empty layout.
				XunXinBizApplication.memberDataState = 2;
				new MemberCreditsLoadTask().execute(0);
			}else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart")){
				// The start action sets memberDataState to 1. While it is below 2, an online empty
				// result keeps the loading view instead of the empty layout.
				XunXinBizApplication.memberDataState = 1;
				refreshLayout.setRefreshing(true);
			}
		}
	};
	
	private void loadData() {
		
		// A creditsDataState of 1 shows the spinner here. onPostExecute stops it when the online
		// path sees state 2.
		if(XunXinBizApplication.creditsDataState == 1){
			refreshLayout.setRefreshing(true);
		}
		
		loadingLayout.setVisibility(View.VISIBLE);
		
		new MemberCreditsLoadTask().execute(0);
		
		// The sync command is posted after the local read starts, so the list first shows the
		// members already stored.
		XunXinBizApplication.postSyncCommand(2);
	}

	/**
	 * 绑定会员列表点击事件
	 * */
	private void bindItemClick(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), MemberCreditsDetailActivity.class);
				// Position is offset by one against creditList. The member's id is passed as the
				// "mid" extra.
				intent.putExtra("mid", creditList.get(position-1).memberId);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 初始化数据、控件
	 * */
	private void initViews() {
		creditList = new ArrayList<Member>();
		
		new ArrayList<Member>();
		adapter = new CreditsAdapter(getActivity());
		
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.nodata_ly);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
		refreshLayout.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(this);
		
		loadingLayout = (LinearLayout) rootView.findViewById(R.id.xunxin_waiting);
		listView = (XListView) rootView.findViewById(R.id.CreditsDital_list);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		//广播监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData"); 
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberDataStart"); //下载开始标识广播
		// Registered on the activity. onDestroy unregisters it from the same activity.
		getActivity().registerReceiver(refreshReceiver, filter);
		
	}

	@Override
	public void onLoadMore() {
		// pageIndex is raised before message 2 is queued, so the handler counts rows for the new
		// page.
		pageIndex++;			
		Message msg=handler.obtainMessage(2);
		handler.sendMessage(msg);		
		resetListView();

	}

	public class CreditComparator implements Comparator<Member>{

		@Override
		public int compare(Member lhs, Member rhs) {
			// Orders by registerDate ascending, so earlier registrations come first.
			return lhs.registerDate-rhs.registerDate;
		}
		
	}
	 //会员列表排序
	 public void sortCredits(List<Member> orders){
		 	Collections.sort(orders, new CreditComparator());
	 }
	 
	 
	public MemberCreditsFragment() {
		// Required empty public constructor
	}

	
	 public void resetListView(){
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd  HH:mm:ss");		
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间		
		String refreshDate = dateFormat.format(curDate);
		listView.setRefreshTime(refreshDate);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All setup runs only when rootView is first inflated, so the receiver is registered and
		// data loaded once per instance. Later calls reuse the view.
		if(rootView == null){
			rootView = LayoutInflater.from(getActivity()).inflate(R.layout.creditsmanage_membercredits_fragment, null);
			memberDao = new MemberDao();
			initViews();
			loadData();
			bindItemClick();
		}
		// Detaching from the previous parent lets the same rootView be added to a new container.
		ViewGroup viewgroup = (ViewGroup) rootView.getParent();
		if(viewgroup != null){
			viewgroup.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onRefresh() {
		// Posts sync command 3 and requests the store whose id is saved in StorePrefs. This method
		// does not reload the list itself.
		XunXinBizApplication.postSyncCommand(3);
		int sid = StorePrefs.getInstance().getStoreId();
		StoreHttpInterface sh = new StoreHttpInterface(getActivity(), null, 0);
		sh.requestStore(sid);
		resetListView();
	}


	public class MemberCreditsLoadTask extends AsyncTask<Integer, Integer, List<Member>>{

		/**
		 * The result is stored in creditList on the main thread in onPostExecute, because clicks and
		 * the handler read that field.
		 */
		@Override
		protected List<Member> doInBackground(Integer... params) {
			//获取所有本店会员
			return memberDao.getActiveStoreMembers();
		}

		@Override
		protected void onPostExecute(List<Member> result) {
			super.onPostExecute(result);
			// creditList is set even when the fragment is detached. The view updates below are
			// then skipped, since they need getActivity().
			creditList = result;
			if(!isAdded())
				return;
			
			ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo(); //当前网络状态
			// Online, memberDataState decides the outcome. An empty result with state 2 shows the
			// empty layout, and a non-empty one shows page 1. An empty result with state below 2
			// leaves the loading view up while the download runs.
			if(networkInfo != null && networkInfo.isAvailable()){
				if(XunXinBizApplication.creditsDataState == 2){
					refreshLayout.setRefreshing(false);
				}
				
				if((result.size() == 0 || result == null) && XunXinBizApplication.memberDataState == 2){
					refreshLayout.setRefreshing(false);
					pageIndex= 1;
					adapter.count = 0;
					adapter.setData(result);
					adapter.notifyDataSetChanged();
					loadingLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}else if((result.size() != 0 && result != null) || XunXinBizApplication.memberDataState < 2){
					emptyLayout.setVisibility(View.GONE);
					if(result != null && result.size()>0){
						loadingLayout.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.GONE);
						pageIndex= 1;
						updateList(pageIndex,result,1);
						adapter.notifyDataSetChanged();
						refreshLayout.setRefreshing(false);
					}
				}
			}else{ //无网络
				// Offline, an empty result shows the empty layout at once, whatever
				// memberDataState is.
				refreshLayout.setRefreshing(false);
				if((result != null && result.size()!=0) || (result != null &&result.size()>0)){
					emptyLayout.setVisibility(View.GONE);
					loadingLayout.setVisibility(View.GONE);
					pageIndex= 1;
					updateList(pageIndex,result,1);
					adapter.notifyDataSetChanged();
				}else{
					pageIndex= 1;
					adapter.count = 0;
					adapter.setData(result);
					adapter.notifyDataSetChanged();
					loadingLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}
			}
			
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every load shows the spinner. The online path stops it only when a list is shown,
			// when the empty layout is chosen, or when creditsDataState is 2.
			refreshLayout.setRefreshing(true);
		}
	}
	
	
}
