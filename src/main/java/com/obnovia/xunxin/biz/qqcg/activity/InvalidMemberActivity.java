/*
 * Shows the members that the DAO reports as deleted or shielded. onCreate sets up the title bar
 * and list, then starts a MemberLoadTask. A receiver for the member-download broadcast starts
 * another load each time that broadcast arrives, and onDestroy unregisters it. Each task queries
 * off the main thread, then in onPostExecute replaces the activity's members list and switches
 * between the list and the empty-result view.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.dao.MemberDao;
import app.model2.MemberInfo;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.NewMemberAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

public class InvalidMemberActivity extends BaseActivity2 {

	private ListView listView;
	private NewMemberAdapter adapter;
	private Context context;
	/**
	 * Each finished non-empty load replaces this wholesale. The item-click listener reads it by
	 * position, so it must be the same list the adapter was given.
	 */
	private List<MemberInfo> members = new ArrayList<MemberInfo>();
	private TextView noResultView;
	private TitleBar2 titleBar = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invalidmember_activity);
		context = this;

		titleBar = getTitleBar();
		titleBar.setTitle("无效会员", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				InvalidMemberActivity.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.newlist);

		noResultView = (TextView) findViewById(R.id.noresult);
		adapter = new NewMemberAdapter(this);
		listView.setAdapter(adapter);
		// The Integer argument is never read by doInBackground.
		new MemberLoadTask().execute(0);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData");
		context.registerReceiver(downloadReceiver, filter);
		
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts trigger reloads only
	 * between those two calls.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.DownMemberData")){
				new MemberLoadTask().execute(0);
			}
		}
	};
	
	public class MemberLoadTask extends AsyncTask<Integer, Integer, Integer> {
		private List<MemberInfo> loaded;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Runs on a background thread. The result is kept in a field because onPostExecute
			// ignores the returned code.
			loaded = MemberDao.getInstance().getDeletedOrShieldedMembers();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			members = loaded;
			if(members.size()==0){
				listView.setVisibility(View.GONE);
				noResultView.setVisibility(View.VISIBLE);
			}else{
				noResultView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// The member count is appended to the title, so 3 loaded members give the title
				// followed by "(3)".
				titleBar.setTitle("无效会员(" + members.size() + ")", Color.rgb(255, 255, 255));

				adapter.setMembers(members);
				adapter.notifyDataSetChanged();
				// Set again on every non-empty load. The position indexes straight into members
				// because the adapter was handed that same list.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						Intent intent = new Intent(context, MemberDetailActivity.class);
						intent.putExtra("member_id", members.get(position).memberId);
						startActivity(intent);
					}
				});
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}
}
