/*
 * Shows the sign-in records for one member, or for all members when no member name is passed.
 * loadSignData fetches the records through DeviceLoadTask, sorts them newest first and hands them
 * to the adapter, which shows them 50 rows per page as the user pulls up. A pull-down refresh only
 * posts a sync command; the list reloads when the sync-data broadcast arrives. Deletes go through
 * LazyFetcher, whose reply comes back to the handler as message 1 and triggers a fresh load.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.SignRecord;
import app.net.result.HttpResult;
import app.util.DateUtil;
import app.util.NetworkUtil;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.LazyFetcher;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.SignListAdapter;
import com.obnovia.xunxin.biz.qqcg.download.DeviceLoadTask;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberSignActivity extends BaseActivity2  implements XListView.XListViewListener{
	private Context context;
	private XListView listView;
	private SignListAdapter adapter;
	/**
	 * Full sorted record list; the adapter gets the whole list, but only the first adapter.count
	 * rows are shown.
	 */
	private List<SignRecord> signList=new ArrayList<SignRecord>();
	/**
	 * Set when a sync is posted and cleared by either load callback, so repeated pull-downs post
	 * only one sync at a time.
	 */
	private boolean refreshing=false;
	private LinearLayout waitingView;
	private TextView emptyView;
	private int memberId=0;
	private String memberName=null;
	/**
	 * Number of 50-row pages currently shown; a reload resets it to 1.
	 */
	private int page=1;
	private ActionPopupWindow clearPopup;
	
	/**
	 * Needs memberId, waitingView, adapter, listView and emptyView already set, which is why
	 * onCreate runs setupTitleBar and initViews first.
	 */
	private void loadSignData(){
		page=1;
		DeviceLoadTask task=new DeviceLoadTask(memberId);
		task.setListener(new DeviceLoadTask.DeviceLoadListener() {
			
			@Override
			public void onLoadFailed() {
				waitingView.setVisibility(View.GONE);
				refreshing=false;
				Toast.makeText(context, "获取签到信息失败", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onLoaded(List<SignRecord> signs) {
				waitingView.setVisibility(View.GONE);
				refreshing=false;
				MemberSignActivity.this.signList=signs;
				// An empty result swaps the list for the empty-state text; the adapter is then
				// left holding its previous items.
				if(signList.size()==0){
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// The sort runs in place on the list the task returned before it reaches the
					// adapter.
					Collections.sort(MemberSignActivity.this.signList,new SignTimeComparator());
					adapter.setItems(MemberSignActivity.this.signList);
					updatePageState();
				}
			}
		});
		task.execute("");
	}
	
	
	/**
	 * Fires on the sync-data action registered in onCreate, so a finished sync reloads page 1.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSignData();
		}
	};
	
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data=msg.getData();
			// Message 2 comes from sendEmptyMessage and carries no bundle data, so result is null
			// there; only case 1 reads it.
			HttpResult result=(HttpResult) data.getSerializable("result");
			switch (msg.what) {
			case 1:
				waitingView.setVisibility(View.GONE);
				if(result.isSuccess()){
					Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
					loadSignData();
				}
				break;
			case 2:
				updatePageState();
				break;
			default:
				break;
			}
		}
	};
	
	public class SignTimeComparator implements Comparator<SignRecord>{

		@Override
		public int compare(SignRecord lhs, SignRecord rhs) {
			// Sorts descending by signTime: records with times 300 and 100 give 100 - 300 = -200,
			// so the record at 300 comes first.
			return rhs.signTime-lhs.signTime;
		}
		
	}
	private void setupTitleBar(){
		TitleBar2 title = getTitleBar();
		Intent i=getIntent();
		memberId=i.getIntExtra("member_id", 0);
		memberName=i.getStringExtra("member_name");
		String titleStr="";
		// The clear-history menu is only built when no member name was passed, which is the
		// all-members view.
		if(TextUtils.isEmpty(memberName)){
			clearPopup=new ActionPopupWindow(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			title.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	updatePopupPosition();
			    	clearPopup.setAnimationStyle(R.style.popupanimation);
			    	clearPopup.show(v);
			    	clearPopup.update();
			    }
			});
			
			clearPopup.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
				
				@Override
				public void onMenuItemClick(MenuItem item, int position) {
					if(position==0){
						final ConfirmDialog dialog=new ConfirmDialog(context, "MemberSignActivity", 1);
						dialog.setMessage("清空签到数据不影响积分数据");
						dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
							
							@Override
							public void onClick() {
								LazyFetcher fetcher=new LazyFetcher(context, handler, 1);
								// The clear-all path calls deleteSign(0, 1), while the long-press
								// path calls deleteSign(signId, 0).
								fetcher.deleteSign(0, 1);
								dialog.dismiss();
							}
						}, "确定");
						
						dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
							
							@Override
							public void onClick() {
								dialog.dismiss();
							}
						}, "取消");
						dialog.show();
					}
				}
			});
			
			clearPopup.addItem(new MenuItem(context, "清空历史记录"));
			
			titleStr="会员签到";
		}else{
			titleStr=memberName+"签到详情";
		}
		title.setTitle(titleStr, Color.rgb(255, 255, 255));	
		title.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MemberSignActivity.this.finish();
            }

        }); 
		
	}
	
	private void initViews(){
		waitingView=(LinearLayout) findViewById(R.id.xunxin_waiting);
		waitingView.setVisibility(View.VISIBLE);
		listView=(XListView) findViewById(R.id.slist);
		emptyView=(TextView)findViewById(R.id.nosign);
		adapter=new SignListAdapter(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// List positions run one ahead of signList indexes, so tapping position 1 removes
				// the record at index 0.
				final SignRecord sign=signList.get(position-1);
				
				//对话框中的行对应的数据源
		        List<Map<String, String>> gridData = new ArrayList<Map<String, String>>();
		        Map<String, String> map = new HashMap<String, String>();
		        map.put("text", "删除签到记录");
		        gridData.add(map);
		        
		        //数据和视图间的适配器
		        SimpleAdapter adapter=new SimpleAdapter(context, gridData, R.layout.select_row, 
		        		new String[] {"text"}, new int[] {R.id.tv_row});
		        
		        //创建一个对话框
		        new AlertDialog.Builder(context)
				   .setAdapter(adapter, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	LazyFetcher fetcher=new LazyFetcher(context, handler, 1);
							// The reply goes to handler as message 1, which hides the waiting view
							// and reloads the list on success.
							fetcher.deleteSign(sign.signId, 0);
				            dialog.dismiss();
				        }
				    }).show();
				return true;
			}
			
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membersign_activity);
		context=MemberSignActivity.this;
		setupTitleBar();
		initViews();
		loadSignData();
		
		//接收数据同步数据广播
        IntentFilter filter_down = new IntentFilter();
        filter_down.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownSignData");
        // Registered here and unregistered in onDestroy, so the reload receiver lives exactly as
        // long as the activity.
        registerReceiver(receiver, filter_down);
	}

	@Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
	
	@Override
	public void onLoadMore() {
		resetListView();
		// Moves to the next page only while records remain beyond the shown ones; with 120
		// records, page 2 shows 100 and page 3 would not be reached.
		if(page*50<signList.size()){
			page++;
			updatePageState();
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onRefresh() {
		resetListView();
		if(NetworkUtil.checkNetworkAvailable(context)){
			// Only one sync is posted until a load finishes and clears the flag.
			if(!refreshing){
				refreshing=true;
				// The list does not reload here; it reloads when the sync-data broadcast arrives.
				XunXinBizApplication.postSyncCommand(10);
			}
		}else{
			refreshing=false;
		}
	}
	/**
	 * 重置XListView上拉下拉的状态
	 */
	public void resetListView(){
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtil.formatNow("yy-MM-dd  HH:mm:ss"));
	}
	
	/**
	 * 根据当前加载的页面规则，更新列表显示的内容
	 */
	public void updatePageState(){
		boolean isPullLoad=false;
		// With 120 records, page 1 shows 50 and keeps pull-to-load on, page 2 shows 100, and page
		// 3 gives 150, which is not below 120, so all 120 show and pull-to-load turns off.
		if(page*50<signList.size()){
			isPullLoad=true;
			adapter.count=page*50;
		}else{
			adapter.count=signList.size();
			isPullLoad=false;
		}
		listView.setPullLoadEnable(isPullLoad);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 更新PopupWindow的位置
	 */
	public void updatePopupPosition() {
		Rect frame = new Rect();
		RelativeLayout rl_title=(RelativeLayout)findViewById(R.id.title);
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// Converts 50 dp to pixels with rounding: at density 2.0 this is 100.5, truncated to 100.
		int pxStatusHight=(int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		clearPopup.offsetX=pxStatusHight;
		// Places the popup just below the status bar and the title bar.
		clearPopup.offsetY=statusBarHeight+rl_title.getHeight();
    }
}
