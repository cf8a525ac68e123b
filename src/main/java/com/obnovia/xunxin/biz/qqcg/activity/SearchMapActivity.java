/*
 * Lets the user search points of interest in one city with the Baidu Maps PoiSearch and returns
 * the coordinates of the picked place to the caller. onCreate creates the PoiSearch, registers
 * this activity as its listener and reads the city from the launching intent. The search text in
 * the title bar starts a city search, and onGetPoiResult fills the adapter. Tapping a row sets
 * RESULT_OK with latitude and longitude extras and finishes, and onDestroy releases the PoiSearch.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.PoiAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.List;

public class SearchMapActivity extends BaseActivity2 implements OnGetPoiSearchResultListener{
	private Context context;
	private EditText searchEdit;
	private ListView listView;
	private LinearLayout progressView;
	private TextView emptyView;
	
	private PoiAdapter poiAdapter;
	private List<PoiInfo> poiList = new ArrayList<PoiInfo>();

	private PoiSearch poiSearch = null;
	/**
	 * This default is replaced in onCreate by the city extra of the launching intent.
	 */
	private String city = "厦门市";
	
	
	private void initSearchBar(){
		TitleBar2 bar = getTitleBar();
		View v = LayoutInflater.from(this).inflate(R.layout.search_top_view, null);
		bar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchEdit = (EditText)v.findViewById(R.id.search_et);
		TextView searchText = (TextView) v.findViewById(R.id.search_text);
		searchText.setVisibility(View.VISIBLE);
		searchText.setText("搜索");
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or blank input starts no search; otherwise the keyboard is hidden and the
				// loading view stays shown until onGetPoiResult hides it.
				String s = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(s)) {
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					progressView.setVisibility(View.VISIBLE);
					poiSearch.searchInCity((new PoiCitySearchOption()).city(city).keyword(s));
				}
			}
		});
		bar.setCenterView(v);
	}

	private void initListView(){
		progressView = getLoadingLayout();

		listView = (ListView)findViewById(R.id.listview);
		emptyView = (TextView)findViewById(R.id.textView1);
		emptyView.setText("您可以搜索地点");
		emptyView.setVisibility(View.VISIBLE);
		
		poiAdapter = new PoiAdapter(context);
		listView.setAdapter(poiAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Indexes poiList, which onGetPoiResult keeps as the same list given to the
				// adapter, so row positions match.
				PoiInfo info = poiList.get(position);
				Intent intent = new Intent();
				intent.putExtra("latitude", info.location.latitude);
				intent.putExtra("longitude", info.location.longitude);
				setResult(RESULT_OK,intent);
				finish();
			}
			
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchmap_activity);
		
		context = this;
		poiSearch=PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
		city = getIntent().getStringExtra("city");
		initSearchBar();
		initListView();
	}

	@Override
	protected void onDestroy() {
		// The search created in onCreate is released here, before the framework teardown.
		poiSearch.destroy();
		super.onDestroy();
	}


	/**
	 * The detail and indoor callbacks are left empty because this screen only issues city
	 * searches.
	 */
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailSearchResult result) {
		
	}


	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult result) {
		
	}


	@Override
	public void onGetPoiResult(PoiResult result) {
		// The loading view is hidden for every result, hit or miss; a null result, or one with no
		// POI list, shows the not-found text.
		progressView.setVisibility(View.GONE);
		if(result==null||result.getAllPoi()==null){
			emptyView.setText("未搜索到该地点");
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}else{
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			emptyView.setText("您可以搜索地点");
			// poiList is replaced rather than filled, so the click listener reads the new results.
			poiList = (ArrayList<PoiInfo>)result.getAllPoi();
			poiAdapter.setPois(poiList);
			poiAdapter.notifyDataSetChanged();
		}
	}
}
