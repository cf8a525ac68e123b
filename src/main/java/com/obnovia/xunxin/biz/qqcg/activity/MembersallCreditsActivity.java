/*
 * Lists the store's active members with their credits, ordered by registration date.
 * LoadCreditsTask reads the members from MemberDao off the UI thread, then swaps them into the
 * shared credits field and the adapter. The same task reruns whenever the credit-update broadcast
 * arrives. Tapping a row opens the detail screen for that member's id.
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
import app.model2.Member;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.CreditsAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MembersallCreditsActivity extends BaseActivity2 {
	private Context context;
	private ListView listView;
	private CreditsAdapter adapter;
	private TextView emptyView;
	private List<Member> credits=new ArrayList<Member>();
	/**
	 * Each credit-update broadcast starts a new task rather than reusing one, because an AsyncTask
	 * instance can execute only once.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			new LoadCreditsTask().execute(0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.members_allcredits_activity);
		context = this;
		TitleBar2 title = getTitleBar();
		title.setTitle("会员积分", Color.rgb(255, 255, 255));
		title.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MembersallCreditsActivity.this.finish();
					}
				});
		listView = (ListView) findViewById(R.id.CreditsDital_list);
		emptyView=(TextView)findViewById(R.id.nocredits);
		adapter=new CreditsAdapter(this);
		listView.setAdapter(adapter);
		
		new LoadCreditsTask().execute(0);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> viewData, View view, int index,
					long id) {
				Intent intent = new Intent();
				intent.setClass(context, MemberCreditsDetailActivity.class);
				// Rows map straight to credits indexes, since this list has no header row; the id
				// goes to the detail screen under the key "mid".
				intent.putExtra("mid", credits.get(index).memberId);
				startActivity(intent);
			}

		});
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
        registerReceiver(receiver, filter);
	}

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
	public class CreditComparator implements Comparator<Member>{

		@Override
		public int compare(Member lhs, Member rhs) {
			// Ascending order: dates 5 and 9 give 5 - 9 = -4, so the earlier-registered member is
			// listed first.
			return lhs.registerDate-rhs.registerDate;
		}
		
	}
	
	public class LoadCreditsTask extends AsyncTask<Integer, Integer, Integer>{
		/**
		 * Kept per task so doInBackground never touches the credits field that the UI thread reads
		 * on item clicks.
		 */
		private List<Member> loaded;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Loads a fresh list each run. onPostExecute then stores it in the shared field and
			// passes it to the adapter on the UI thread.
			loaded=MemberDao.getInstance().getActiveStoreMembers();
			if (loaded != null) {
				Collections.sort(loaded, new CreditComparator());
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A null result from the DAO becomes an empty list, which shows the empty-state text
			// instead of the list.
			credits = loaded != null ? loaded : new ArrayList<Member>();
			if (credits.size()==0) {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
			    listView.setVisibility(View.VISIBLE);
			    emptyView.setVisibility(View.GONE);
			}
			adapter.setData(credits);
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
		
	}
}
