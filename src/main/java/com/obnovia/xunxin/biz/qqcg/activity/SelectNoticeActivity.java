/*
 * Lists notices of type 1 from NoticeDao and returns the id of the one the user taps.
 * LoadNoticesTask reads them in the background and only then creates NoticeAdapter, which keeps
 * the position set by item clicks. The confirm button reads that position back and returns the
 * matching notice's id.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.db.dao.NoticeDao;
import app.model2.Notice;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.NoticeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.List;

public class SelectNoticeActivity extends BaseActivity2 {

	private List<Notice> notices;
	private NoticeAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectnotice_activity);
		TitleBar2 titleBar = getTitleBar();
		titleBar.setTitle("选择公告", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton("确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 选择公告信息列表中的一项
				int p = adapter != null ? adapter.getSelectedPosition() : -1;
				// Before loading ends the adapter is null and p is -1; without a valid position
				// the screen closes with no result, and otherwise the id is returned as a string
				// under "NoticeId".
				if (p >= 0 && notices.size() > p) {
					Notice n = notices.get(p);
					int noticeId = n.noticeId;
					Intent data = new Intent();
					data.putExtra("NoticeId", String.valueOf(noticeId));
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.listview1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.setSelectedPosition(position);
			}
		});
		new LoadNoticesTask().execute("");
	}

	public class LoadNoticesTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Type 1 is the only notice type listed here.
			notices = NoticeDao.getInstance().getNoticesByType(1);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			adapter = new NoticeAdapter(SelectNoticeActivity.this, notices);
			listView.setAdapter(adapter);
		}

	}
}
