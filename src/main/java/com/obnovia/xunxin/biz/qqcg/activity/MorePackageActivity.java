/*
 * Shows a grid of the apps installed on the device and launches the one the user taps.
 * LoadAppsTask builds the app items in the background and attaches the filled adapter to the grid
 * afterwards, so the grid has no adapter until loading ends. The app's own package is left out of
 * the list.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.AttachmentGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.ItemInfo;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

public class MorePackageActivity extends BaseActivity2 {	
	private LinearLayout waitingView;
	private GridView appGrid;
	private AttachmentGridAdapter adapter;
	private List<ItemInfo> apps=new ArrayList<ItemInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepackage_activity);
		TitleBar2 title = getTitleBar();
		title.setTitle("更多插件", Color.rgb(255, 255, 255));

		title.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MorePackageActivity.this.finish();
			}
		});
		
		waitingView=(LinearLayout) findViewById(R.id.xunxin_waiting);
		appGrid=(GridView) findViewById(R.id.Applist);
		adapter=new AttachmentGridAdapter(this);
		// Started before the click listener is set; taps cannot arrive before onPostExecute,
		// because the grid has no adapter to show rows until then.
		new LoadAppsTask().execute("");
		
		appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				ItemInfo info=apps.get(pos);
				try {
					// detail holds the package name, so the tapped item launches through that
					// package's launch intent.
					Intent app = getPackageManager().getLaunchIntentForPackage(info.detail);
					startActivity(app);
					finish();
				} catch (Exception ex) {
					Toast.makeText(MorePackageActivity.this, "该App无法启动！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	public class LoadAppsTask extends  AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(final String... args) {
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(
					PackageManager.GET_UNINSTALLED_PACKAGES);

			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				ItemInfo item = new ItemInfo();
				item.title = packageInfo.applicationInfo
						.loadLabel(getPackageManager()).toString();
				item.detail = packageInfo.packageName;
				item.icon = packageInfo.applicationInfo
						.loadIcon(getPackageManager());
				// Compares against this app's own package name so that it never appears among the
				// items.
				if(!item.detail.equals("com.obnovia.xunxin.biz.qqcg"))
					apps.add(item);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			adapter.setAttachments(apps);
			// The adapter is attached only after the items are set, which is why the grid stays
			// empty while the waiting view shows.
			appGrid.setAdapter(adapter);
			waitingView.setVisibility(View.GONE);
		}

	}
}
