/*
 * Searches the store's goods as the user types and lists the matches sorted by top, then by sort
 * value. onCreate builds the intent filter, then the list and adapter, then the search box in the
 * title bar, and only then registers the receiver, because the receiver reads the search box. Each
 * text change, each goods-down-shelf broadcast and each resume queries goodsRepository with the
 * trimmed keyword. The result is sorted with GoodsPriceComparator and handed to the adapter, or a
 * no-result hint is shown. Tapping a row opens GoodsDetailActivity with that Goods2 as
 * "goodsBean", and closing the screen broadcasts a refresh-now-goods action before unregistering.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.broadcast.ClassRefreshBroadcaster;
import app.model2.Goods2;

import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsListAdapter3;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

//商家搜索
public class StoreSearchActivity extends BaseActivity2 {

	private ListView listView;
	private TextView emptyTextView;
	private List<Goods2> goodsList;
	private Context context;
	private ClassRefreshBroadcaster goodsRepository;
	private GoodsListAdapter3 goodsAdapter;
	private View loadingView;
	private IntentFilter filter;
	
	
	/**
	 * Must run after loadingView and context are set in onCreate, because the adapter is built
	 * with context and given loadingView as its overlay. The hint starts visible, so an empty
	 * search box shows guidance rather than an empty list.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		
		emptyTextView = (TextView) findViewById(R.id.textView1);
		emptyTextView.setText("您可以搜索到本店的所有商品");
		emptyTextView.setVisibility(View.VISIBLE);
		
		goodsAdapter = new GoodsListAdapter3(context);
		goodsAdapter.setOverlayView(loadingView);
		listView.setAdapter(goodsAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				Bundle bundle = new Bundle();
				// The position indexes whatever list the adapter last received through
				// setGoodsList.
				Object obj = goodsAdapter.getItem(postion);
				bundle.putSerializable("goodsBean", (Goods2) obj);
				
				Intent intend = new Intent();
				intend.putExtras(bundle);
				intend.setClass(context, GoodsDetailActivity.class);
				context.startActivity(intend);
			}
		});
	}
	
	
	/**
	 * Null or empty text hides the list and restores the hint. Otherwise the trimmed text is
	 * queried, and a null or empty result shows "无结果" in place of the list. A non-empty result is
	 * sorted in place before the adapter gets it.
	 */
	public void onSearchTextChanged(Editable s) {
		if(s != null && s.length() > 0){
			goodsList = new ArrayList<Goods2>();
			String search = s.toString();
			// Only the query is trimmed, so text made only of spaces passes the length check above
			// and is queried as an empty string.
			goodsList = goodsRepository.queryClasses(search.trim());

			if(goodsList != null && goodsList.size() > 0){
				listView.setVisibility(View.VISIBLE);
				emptyTextView.setVisibility(View.GONE);
				
				sortGoods(goodsList);
				goodsAdapter.setGoodsList(goodsList);
				goodsAdapter.notifyDataSetChanged();
			}
			else {
				emptyTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyTextView.setText("无结果");
			}
		}else{
			listView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText("您可以搜索到本店的所有商品");
		}

	}

	public void sortGoods(List<Goods2> goodsList){
		Collections.sort(goodsList, new GoodsPriceComparator());
	}
	/**
	 * Puts goods with a non-zero top ahead of those with top zero, higher top first; among
	 * top-zero goods, higher sort comes first. For tops 3, 0, 5 the order is 5, 3, 0, and two
	 * top-zero goods with sort 2 and 1 come out as 2 then 1. Each branch returns only -1, 0 or 1,
	 * taken from the sign of the difference.
	 */
	public class GoodsPriceComparator  implements Comparator<Goods2>{

		@Override
		public int compare(Goods2 g1, Goods2 g2) {
			/*top 不为 0 的商品放在前面，按 top 由高到低*/
			if(g1.top != 0 && g2.top != 0){
				if(g2.top - g1.top > 0){
					return 1;
				}
				else if(g2.top - g1.top < 0){
					return -1;
				}
				else
					return 0;
			}
			else if(g1.top == 0 && g2.top != 0){
				return 1;
			}
			else if(g1.top != 0 && g2.top == 0){
				return -1;
			}
			else if(g1.top == 0 && g2.top == 0){
				if((g2.sort - g1.sort)>0){  //两个 top 都为 0 时，按 sort 由高到低排序
					return 1;
				}
				else if((g2.sort - g1.sort)<0){
					return -1;
				}
				else
					return 0;
			}
			else
				return 0;
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		loadingView = this.findViewById(R.id.loading_layout);
		context = this;
		goodsRepository = new ClassRefreshBroadcaster();
		
		// The filter must exist before registerRefreshReceiver runs at the end of onCreate.
		filter = new IntentFilter();
		filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf");

		initViews();
		initSearchBar();
		registerRefreshReceiver();
		
	}

	private EditText searchEdit;

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// A goods change (e.g. taken off the shelf) re-runs the current search.
			onSearchTextChanged(searchEdit.getText());
		}
	};

	/** The search box in the title bar; each edit runs onSearchTextChanged. */
	private void initSearchBar() {
		TitleBar2 titleBar = getTitleBar();
		titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View searchView = LayoutInflater.from(this).inflate(R.layout.search_top_view, null);
		searchEdit = (EditText) searchView.findViewById(R.id.search_et);
		searchEdit.setHint("搜索商品");
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				onSearchTextChanged(s);
			}
		});
		titleBar.setCenterView(searchView);
	}

	private void registerRefreshReceiver() {
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver, so
		// only this app's goods-down-shelf action triggers a re-search.
		registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** The text in the search box. */
	private String getKeyword() {
		return searchEdit.getText().toString();
	}

	@Override
	protected void onDestroy() {
		// The refresh-now-goods broadcast goes out first, then the receiver registered in onCreate
		// is released before super.onDestroy.
		Intent intent = new Intent("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
		context.sendBroadcast(intent);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		// Re-queries each time the screen comes back, so the list is rebuilt from goodsRepository.
		// An empty box leaves the current views untouched.
		String key_word = getKeyword();
		if(!TextUtils.isEmpty(key_word)){
			goodsList = new ArrayList<Goods2>();
			String search = key_word;
			goodsList = goodsRepository.queryClasses(search.trim());

			if(goodsList != null && goodsList.size() > 0){
				listView.setVisibility(View.VISIBLE);
				emptyTextView.setVisibility(View.GONE);
				
				sortGoods(goodsList);
				goodsAdapter.setGoodsList(goodsList);
				goodsAdapter.notifyDataSetChanged();
			}
			else {
				emptyTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyTextView.setText("无结果");
			}
		}
		super.onResume();
	}
	
}
