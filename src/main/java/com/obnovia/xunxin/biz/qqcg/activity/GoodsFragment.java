/*
 * Lists the store's on-sale goods from the local database beside a category tree, and lets the
 * user sort the list, drag items to reorder them and open, search or add goods. Background
 * AsyncTasks read from GoodsDao and ClassDao, and their onPostExecute hands the list to the shared
 * GoodsListAdapter3. That step shows either the plain single-row ListView or the DragSortListView,
 * depending on the item count. A broadcast receiver and MessageHandler, keyed by codes 3 to 7,
 * start reloads and handle server replies, and both work on the fields goodsList, currentClassId,
 * sortMode and the static MainActivity.syncStatus. rootView is inflated once in onCreateView, then
 * onActivityCreated must run initViews before setupAdapter, because setupAdapter uses
 * goodsListView and loadingLayout.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsListAdapter3;
import com.obnovia.xunxin.biz.qqcg.view.TreeNode;
import com.obnovia.xunxin.biz.qqcg.view.TreeView;
import com.obnovia.xunxin.biz.qqcg.view.dslv.DragSortListView;
import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.net.GoodsApi;
import app.net.GoodsClassHandler;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 商品界面
 */
public class GoodsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * 标记商品需要刷新
	 */
	public static boolean refreshPending = false;
	
	/**
	 * Set only on the first onCreateView, so it also marks that rootView was already inflated and
	 * should be reused.
	 */
	private Context context;
	private View rootView;
	private SwipeRefreshLayout swipeRefresh;
	private TreeView classTree = null;
	/**
	 * Replaced by each load task, and its doInBackground writes it off the main thread; item
	 * clicks, sort buttons and the code 4 rollback all read whichever list was assigned last.
	 */
	private List<Goods2> goodsList = new ArrayList<Goods2>();
	/**
	 * Selects what reloadCurrentGoods loads: 0 means all goods, -3 means unclassified goods, and
	 * any other value is a category id passed to ClassGoodsTask.
	 */
	private int currentClassId=0;
	/**
	 * Used instead of the drag list whenever a load returns at most one item.
	 */
	private ListView singleGoodsList;
	private DragSortListView goodsListView; // 容纳多条商品列表页
	private ScrollView classScroll;
	private LinearLayout classLayout;
	private RelativeLayout classShowLayout;
	private ImageView classShowImg;
	/**
	 * Rebuilt from scratch by buildClassViews on every tree load, then handed to
	 * classTree.setNodes.
	 */
	private ArrayList<TreeNode> classViews;
	private GoodsListAdapter3 goodsAdapter;
	private TextView titleText;
	private TextView goodsCountText;
	/**
	 * Screen density used to turn dp sizes into pixels; for example 49dp at density 2.0 gives
	 * (int)(98 + 0.5) = 98 px.
	 */
	private float density;
	private View loadingLayout;
	private IntentFilter receiverFilter;
	/**
	 * The item changed by the last drag; handler code 4 uses its goodsId to roll back on failure,
	 * or saves it locally on success.
	 */
	private Goods2 selectedGoods = null;

	private TextView loadingText;
	/**
	 * Read only by initViews to choose whether the category panel starts hidden and which toggle
	 * icon it shows.
	 */
	private boolean classListHidden = false;

	/**
	 * Starts true so the first sync failure shows the retry dialog; once cleared, later failures
	 * only show a toast. The receiver and handleSyncStatus share it.
	 */
	private boolean syncFailPrompted = true;
	/**
	 * True while the tree contains the unclassified row, so ClassCheckTask rebuilds the tree only
	 * when unclassified goods first appear.
	 */
	private boolean classesLoaded = false;

	// 拖动商品原来的排序值，排序失败时恢复
	private double savedSort,savedTop;
	
	/**
	 * 各种排序器
	 */
	private TextView sortNormalText;
	/**
	 * True only in sort mode 0; drag reordering is refused otherwise, because the sort and top
	 * values it writes only matter to DefaultComparator.
	 */
	private boolean sortByDefault = true;
	private RelativeLayout priceSortLayout;
	private TextView priceSortText;
	private ImageView priceSortImg;
	/**
	 * False means the next price click sorts ascending (mode 1) and then sets it to true, so the
	 * click after that sorts descending (mode 2).
	 */
	private boolean priceAsc = false;
	private RelativeLayout salesSortLayout;
	private TextView salesSortText;
	private ImageView salesSortImg;
	/**
	 * Despite the name, the first sales click sorts descending (mode 3) and sets this true; the
	 * next click sorts ascending (mode 4).
	 */
	private boolean salesAsc = false;
	private RelativeLayout storageSortLayout;
	private TextView storageSortText;
	private ImageView storageSortImg;
	/**
	 * Same toggle as price: the first click is ascending (mode 5) and the second is descending
	 * (mode 6).
	 */
	private boolean storageAsc = false;
	/**
	 * For sales, mode 3 is descending and mode 4 is ascending, while for price and storage the odd
	 * mode is ascending; applySortMode follows this mapping.
	 */
	private int sortMode = 0; // 0 默认；1/2 价格；3/4 销量；5/6 库存

	/**
	 * The "store" preferences file; handler code 6 reads store_id from it, with 1 as the fallback.
	 */
	private SharedPreferences prefs;

	/**
	 * Passed to GoodsApi and GoodsClassHandler with what-codes 4 and 6, and from code 6 on to code
	 * 7; it reaches the fragment only through a weak reference.
	 */
	private MessageHandler handler = new MessageHandler(this);

	/*
	 * 拖动排序事件处理器
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		// Gives the dragged item new sort/top values so that DefaultComparator places it at index
		// to. A non-zero top means pinned, with larger tops first, and unpinned items come in
		// descending sort order.
		@Override
		public void drop(int from, int to) {
			// A drag made under price, sales or storage order would write ordering values
			// unrelated to what is on screen, so it is rejected with a toast.
			if (!sortByDefault) {
				Toast.makeText(context, "请切换到前端排序才可以使用拖动排序", Toast.LENGTH_SHORT).show();
				return;
			}
			if (from == to) {
				// 未发生拖动
				return;
			}
			DragSortListView greenList = getGoodsListView();

			// The old values are saved before anything is changed so that handler code 4 can
			// restore them if the server rejects the new order.
			Goods2 drag = (Goods2) goodsAdapter.getItem(from);
			// 保存拖动商品原数据
			savedSort = drag.sort;
			savedTop = drag.top;
			
			Goods2 target = (Goods2) goodsAdapter.getItem(to);

			// Moving down: the item must land after target, so it takes a value between target and
			// the item following it.
			if(from < to){
				// Dropped on the last row: halving target's value puts drag just below it, e.g.
				// target.sort 2 becomes drag.sort 1. This relies on the values being positive.
				if(to>=goodsAdapter.goodsList.size()-1){
					// 拖到了最低位置
					if (target.top == 0) {
						drag.top = 0;
						drag.sort = target.sort*0.5;
					}else {
						// The last row is pinned, so drag stays pinned with half of target's top
						// and ranks after it; its sort is left unchanged.
						drag.top = target.top*0.5;
						
					}
				}else {
					Goods2 nextTarget = (Goods2) goodsAdapter.getItem(to+1);
					// Target is pinned: averaging with the next row's top keeps drag pinned
					// between them. If the next row is unpinned (top 0), the result is half of
					// target.top, e.g. 6 and 0 give 3.
					if (target.top != 0) {
						drag.top = (target.top+nextTarget.top)*0.5;
					}else {
						// Target is unpinned, so drag is unpinned and gets the midpoint sort, e.g.
						// 4 and 2 give 3.
						drag.top = 0;
						drag.sort = (target.sort+nextTarget.sort)*0.5;
					}
				}
				
			}else {
				// from > to
				if(to>0){
					// Moving up: the item must land before target, so it takes a value between
					// target and the row above it.
					Goods2 targetBefore = (Goods2) goodsAdapter.getItem(to-1);
					// Target is the first unpinned row and the row above is pinned. drag came from
					// below an unpinned row, so it is unpinned too, and sort + 1.5 makes it the
					// top unpinned row, right under the pinned block.
					if (target.top==0&&targetBefore.top!=0) {
						// 置顶碰到置底的情况
						drag.sort = target.sort+1.5;
						
					}else if (target.top != 0) {
						// Both neighbours are pinned, so drag becomes pinned at the midpoint, e.g.
						// tops 7 and 5 give 6.
						drag.top = (target.top+targetBefore.top)*0.5;
					}else {
						// Both neighbours are unpinned, so drag gets the midpoint sort, e.g. 5 and
						// 3 give 4.
						drag.sort = (target.sort+targetBefore.sort)*0.5;
					}
				}else {
					// Dropped at index 0: the value goes 1.5 above the old first row, e.g. top 10
					// gives 11.5, or an unpinned sort 8 gives 9.5 with top cleared.
					if (target.top != 0) {
						drag.top = target.top+1.5;
					}else {
						drag.top = 0;
						drag.sort = target.sort+1.5;
					}
				}
				
			}
			
			// The adapter row is moved directly instead of re-sorting, and moveCheckState moves
			// the checked state with the row so the two stay in line.
			goodsAdapter.removeGoods(drag);
			goodsAdapter.addGoods(drag, to);

			// Remembered for the code 4 reply to the sort update sent next.
			selectedGoods = drag;
			greenList.moveCheckState(from, to);

			// 同步修改商品排序
			new GoodsApi(context, handler, 4).updateGoodsSort(drag);
		}
	};

	// 广播接收器
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Handles refresh, sync-failure and removed-from-sale broadcasts that arrive while the
		// receiver is registered, between onActivityCreated and onDestroy.
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// Category data changed: the tree is rebuilt in its "sync" form, which can offer
			// category import when no categories exist, and then all goods are reloaded.
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")) {
				reloadClassTreeSynced();
				// 重新加载商品
				new AllGoodsLoadTask().execute();
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsFail")) {
				// 商品同步失败的处理
				if (syncFailPrompted) {
					// Cleared before the dialog opens so that only this first failure asks; the
					// else branch below handles later failures.
					syncFailPrompted = false;
					final ConfirmDialog dialog = new ConfirmDialog(GoodsFragment.this.context, "GoodsFragment", 2);
					dialog.setMessage("同步商品失败，是否重新同步？");
					dialog.setTitle("");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							// 确保网络是开启的
							ConnectivityManager manager = (ConnectivityManager) GoodsFragment.this.context
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							// getActiveNetworkInfo returns null when there is no active network,
							// so null is checked before isAvailable.
							NetworkInfo network = manager.getActiveNetworkInfo();
							if (network != null && network.isAvailable()) {

								// The list is emptied and the loading overlay shown while sync
								// command 5 runs; syncStatus goes back to 0.
								goodsAdapter.setGoodsList(null);
								goodsAdapter.notifyDataSetChanged();
								loadingLayout.setVisibility(View.VISIBLE);
								XunXinBizApplication.postSyncCommand(5);
								MainActivity.syncStatus = 0;
							} else {
								// Leaving syncStatus at 4 makes handleSyncStatus repeat the
								// failure handling when this fragment is next created.
								MainActivity.syncStatus = 4;
								swipeRefresh.setRefreshing(false);
								loadingLayout.setVisibility(View.GONE);
								loadingText.setText("加载失败！");
								loadingText.setVisibility(View.VISIBLE);
								Toast.makeText(GoodsFragment.this.context, "请检查网络状况~", Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					}, "确定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							loadingText.setVisibility(View.GONE);
							loadingLayout.setVisibility(View.GONE);
							swipeRefresh.setRefreshing(false);
							MainActivity.syncStatus = 0;
						}
					}, "取消");
					dialog.show();
				} else {
					// Later failures only show a toast: with a network the failure is blamed on
					// the server, and without one the load-failed text is shown.
					ConnectivityManager manager = (ConnectivityManager) GoodsFragment.this.context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo network = manager.getActiveNetworkInfo();
					if (network != null && network.isAvailable()) {
						swipeRefresh.setRefreshing(false);
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(GoodsFragment.this.context, "服务器异常，同步失败", Toast.LENGTH_SHORT).show();
					} else {
						swipeRefresh.setRefreshing(false);
						loadingLayout.setVisibility(View.GONE);
						loadingText.setText("加载失败！");
						loadingText.setVisibility(View.VISIBLE);
						Toast.makeText(GoodsFragment.this.context, "请检查网络状况~", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
				// 刷新商品
				swipeRefresh.setRefreshing(true);
				// Both refresh actions recheck whether an unclassified row is needed and reload
				// the list for the current selection.
				refreshPending = true;
				// 检查是否仍然有未分类数据
				checkClassData();
				// 加载当前分类商品
				reloadCurrentGoods();
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse")) {
				// 仓库数据变化时不做处理
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods")) {
				// 刷新商品
				loadingLayout.setVisibility(View.GONE);
				// Same as the refreshGoods branch, except the overlay is hidden first and
				// refreshPending is not set.
				swipeRefresh.setRefreshing(true);
				checkClassData();
				reloadCurrentGoods();
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf")) {
				// Decrements the displayed count in place instead of reloading.
				loadingLayout.setVisibility(View.VISIBLE);
				String countText = goodsCountText.getText().toString();
				// The count text has the form "(N)" set by this class, so the first and last
				// characters are dropped, e.g. "(12)" gives "12", which becomes "(11)".
				countText = countText.substring(1, countText.length() - 1);
				int goodsCount = Integer.valueOf(countText.toString());
				goodsCount--;
				goodsCountText.setText("(" + goodsCount + ")");
				loadingLayout.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// context doubles as a first-call flag: rootView is inflated once and returned again on
		// later calls, which is why onDestroyView detaches it from its parent.
		if (context == null) {
			this.context = getActivity();
			rootView = inflater.inflate(R.layout.goods_layout_fragment, null);
		}
		return rootView;
	}
	
	/**
	 * Overridden with an empty body, so the base class's handling of the visibility hint does not
	 * run.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews must come first, because setupAdapter uses goodsListView and loadingLayout,
		// which initViews looks up.
		initViews();
		setupAdapter();
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsFail");
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse"); // 前端仓库数据已变化
		receiverFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.goodsDownShelf");
		// Registered on the activity context and unregistered only in onDestroy, so broadcasts
		// still reach this fragment while its view is detached.
		context.registerReceiver(receiver, receiverFilter);
		currentClassId = 0;

		// Runs last so that any failure dialog it opens works on views that are already
		// initialized.
		handleSyncStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		if (rootView != null) {
			// rootView is handed back by the next onCreateView, and a view that still has a parent
			// cannot be added to another one, so it is removed here.
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// 恢复拖动列表的测量状态
		if(MainFrame.currentTabState!=1){
			if(goodsListView!=null){
				goodsListView.setMeasuredStatus(true);
			}
		}
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(goodsListView!=null){
			goodsListView.setMeasuredStatus(false);
		}
	}

	/**
	 * 根据同步状态显示加载页面，在加载该fragment时使用
	 * */
	private void handleSyncStatus() {
		// Sync states 1 and 2 only set refreshPending; state 4 runs the same prompt-or-toast
		// failure handling as the refreshGoodsFail broadcast; other values do nothing.
		switch (MainActivity.syncStatus) {
		case 1:
			refreshPending = true;
			break;
		case 2:
			refreshPending = true;
			break;
		case 4:

			// 商品同步失败的处理
			if (syncFailPrompted) {
				syncFailPrompted = false;
				final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsFragment", 2);
				dialog.setMessage("同步商品失败，是否重新同步？");
				dialog.setTitle("");
				dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						// 确保网络是开启的
						ConnectivityManager manager = (ConnectivityManager) GoodsFragment.this.context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo network = manager.getActiveNetworkInfo();
						if (network != null && network.isAvailable()) {

							goodsAdapter.setGoodsList(null);
							goodsAdapter.notifyDataSetChanged();
							loadingLayout.setVisibility(View.VISIBLE);
							XunXinBizApplication.postSyncCommand(5);
							MainActivity.syncStatus = 0;
						} else {
							MainActivity.syncStatus = 4;
							swipeRefresh.setRefreshing(false);
							loadingLayout.setVisibility(View.GONE);
							loadingText.setText("加载失败！");
							loadingText.setVisibility(View.VISIBLE);
							Toast.makeText(GoodsFragment.this.context, "请检查网络状况~", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				}, "确定");
				dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						loadingText.setVisibility(View.GONE);
						loadingLayout.setVisibility(View.GONE);
						swipeRefresh.setRefreshing(false);
						MainActivity.syncStatus = 0;
					}
				}, "取消");
				dialog.show();
			} else {
				ConnectivityManager manager = (ConnectivityManager) GoodsFragment.this.context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = manager.getActiveNetworkInfo();
				if (network != null && network.isAvailable()) {
					swipeRefresh.setRefreshing(false);
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(GoodsFragment.this.context, "服务器异常，同步失败", // 加载失败
							Toast.LENGTH_SHORT).show();
				} else {
					swipeRefresh.setRefreshing(false);
					loadingLayout.setVisibility(View.GONE);
					loadingText.setText("加载失败！");
					loadingText.setVisibility(View.VISIBLE);
					Toast.makeText(GoodsFragment.this.context, "请检查网络状况~", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * 按当前排序模式对商品列表排序
	 * */
	private void applySortMode(List<Goods2> list) {
		// Sorts the list in place with Collections.sort, which is stable, so equal keys keep their
		// previous order; a mode outside 0 to 6 leaves the list as it is.
		if (sortMode == 0) {
			// 默认排序
			Collections.sort(list, new DefaultComparator());
		} else if (sortMode == 1) {
			// 按价格升序
			sortByPriceAsc(list);
		} else if (sortMode == 2) {
			// 按价格降序
			sortByPriceDesc(list);
		} else if (sortMode == 3) {
			// 按销量降序
			sortBySalesDesc(list);
		} else if (sortMode == 4) {
			// 按销量升序
			sortBySalesAsc(list);
		} else if (sortMode == 5) {
			// 按库存升序
			sortByStorageAsc(list);
		} else if (sortMode == 6) {
			// 按库存降序
			sortByStorageDesc(list);
		}
	}

	/**
	 * @return 多件商品时使用的拖动排序列表
	 * */
	private DragSortListView getGoodsListView() {
		return goodsListView;
	}

	private void loadClassTree() {
		// The "" argument is ignored by doInBackground.
		new ClassTreeLoadTask().execute("");
	}

	private void setupAdapter() {
		// density is read here before any tree is built, since buildClassViews needs it to size
		// its rows.
		prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE);
		density = getResources().getDisplayMetrics().density;
		goodsAdapter = new GoodsListAdapter3(context);
		// The adapter starts on the still-empty goodsList, and loadingLayout is passed to it as
		// its overlay.
		goodsAdapter.setGoodsList(goodsList);
		goodsAdapter.setOverlayView(loadingLayout);
		goodsListView.setAdapter(goodsAdapter);
		getGoodsListView().setDropListener(dropListener);
		// Starts the category tree load and the all-goods load; each one fills its own part of the
		// screen when it finishes.
		resetClassTree();
		new AllGoodsLoadTask().execute("");
	}

	private void initViews() {
		// Looks up the views and wires the list, search, add and sort controls.
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setFocusable(false);
		swipeRefresh.setColorScheme(R.color.orange, R.color.red, R.color.green, R.color.blue);

		loadingText = (TextView) rootView.findViewById(R.id.loading_tv);
		loadingLayout = rootView.findViewById(R.id.loading_layout);
		titleText = (TextView) rootView.findViewById(R.id.type_tv);
		goodsCountText = (TextView) rootView.findViewById(R.id.goods_num);

		// 分类树悬浮框
		classLayout = (LinearLayout) rootView.findViewById(R.id.class_layout);
		classShowLayout = (RelativeLayout) rootView.findViewById(R.id.class_show);
		classShowImg = (ImageView) rootView.findViewById(R.id.class_show_img);
		// Sets the panel's starting visibility; the click listener below then toggles it from the
		// current visibility rather than from this flag.
		if (classListHidden) {
			classLayout.setVisibility(View.GONE);
			classShowImg.setImageResource(R.drawable.class_show);
		} else {
			classLayout.setVisibility(View.VISIBLE);
			classShowImg.setImageResource(R.drawable.class_hide);
		}

		classShowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (classLayout.getVisibility() == View.GONE) {
					classLayout.setVisibility(View.VISIBLE);
					classShowImg.setImageResource(R.drawable.class_hide);
				} else {
					classLayout.setVisibility(View.GONE);
					classShowImg.setImageResource(R.drawable.class_show);
				}
			}
		});

		LinearLayout goodsListLayout = (LinearLayout) rootView.findViewById(R.id.goods_list_layout);
		// 显示一件商品时使用
		singleGoodsList = (ListView) rootView.findViewById(R.id.goods_list_only_one);
		// 显示多件商品时使用
		goodsListView = (DragSortListView) LayoutInflater.from(context).inflate(R.layout.goods_list_view, null);
		goodsListView.setBackgroundColor(Color.rgb(241, 239, 240));
		goodsListLayout.removeAllViews();
		goodsListLayout.addView(goodsListView);

		goodsListLayout.setBackgroundColor(Color.rgb(241, 239, 240));

		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

				Bundle b = new Bundle();
				// position indexes goodsList, so this relies on goodsList being the list last
				// handed to the adapter by the load tasks.
				b.putSerializable("goodsBean", (Serializable) goodsList.get(position));
				Intent i = new Intent();
				i.putExtras(b);
				i.setClass(context, GoodsDetailActivity.class);
				context.startActivity(i);
			}
		});

		singleGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

				Bundle b = new Bundle();
				b.putSerializable("goodsBean", (Serializable) goodsList.get(position));
				Intent i = new Intent();
				i.putExtras(b);
				i.setClass(context, GoodsDetailActivity.class);
				context.startActivity(i);
			}
		});

		// 按钮等其他处理
		View search = rootView.findViewById(R.id.goods_search_rl);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), StoreSearchActivity.class);
				startActivity(i);
			}
		});

		View add = rootView.findViewById(R.id.goods_add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A goods item can be added only while the on-sale count is below the limit from
				// StorePrefs; the current category id goes along as now_gc_id.
				if (GoodsDao.getInstance().countOnSaleGoods() < StorePrefs.getInstance().getGoodsTotal()) {
					Intent i = new Intent();
					i.setClass(getActivity(), GoodsAddActivity.class);
					i.putExtra("now_gc_id", currentClassId);
					startActivity(i);
				} else {
					Toast.makeText(context, "您当前版本商品容量已满", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 排序绑定事件
		sortNormalText = (TextView) rootView.findViewById(R.id.sort_normal);
		sortNormalText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is re-sorted only when switching back from another mode, but the three
				// toggles are reset every time, so the next price click sorts ascending, the next
				// sales click descending and the next storage click ascending.
				if (!sortByDefault) {
					sortByDefault = true;
					sortMode = 0;
					applySortMode(goodsList);
					// 同步UI
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();

					sortNormalText.setTextColor(Color.rgb(164, 1, 1));
					priceSortText.setTextColor(Color.rgb(0, 0, 0));
					priceSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
					salesSortText.setTextColor(Color.rgb(0, 0, 0));
					salesSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
					storageSortText.setTextColor(Color.rgb(0, 0, 0));
					storageSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
				}
				priceAsc = false;
				salesAsc = false;
				storageAsc = false;
			}
		});

		priceSortLayout = (RelativeLayout) rootView.findViewById(R.id.sort_way_price);
		priceSortText = (TextView) rootView.findViewById(R.id.sort_way_price_tv);
		priceSortImg = (ImageView) rootView.findViewById(R.id.sort_way_price_img);
		priceSortLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips between ascending and descending and highlights only the price
				// control.
				if (!priceAsc) {
					sortMode = 1;
					sortByPriceAsc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					priceAsc = true;
				} else {
					sortMode = 2;
					sortByPriceDesc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					priceAsc = false;
				}
				sortByDefault = false;
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				priceSortText.setTextColor(Color.rgb(164, 1, 1));
				priceSortImg.setImageResource(R.drawable.goods_list_sort_img_p);

				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(0, 0, 0));
				salesSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});

		salesSortLayout = (RelativeLayout) rootView.findViewById(R.id.sort_way_sales);
		salesSortText = (TextView) rootView.findViewById(R.id.sort_way_sales_tv);
		salesSortImg = (ImageView) rootView.findViewById(R.id.sort_way_sales_img);
		salesSortLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click sorts by sales descending, and the next one ascending.
				if (!salesAsc) {
					sortMode = 3;
					sortBySalesDesc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesAsc = true;
				} else {
					sortMode = 4;
					sortBySalesAsc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesAsc = false;
				}
				sortByDefault = false;
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				priceSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(164, 1, 1));
				salesSortImg.setImageResource(R.drawable.goods_list_sort_img_p);
				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});

		storageSortLayout = (RelativeLayout) rootView.findViewById(R.id.sort_way_storage);
		storageSortText = (TextView) rootView.findViewById(R.id.sort_way_storage_tv);
		storageSortImg = (ImageView) rootView.findViewById(R.id.sort_way_storage_img);
		storageSortLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click sorts by storage ascending, and the next one descending.
				if (!storageAsc) {
					sortMode = 5;
					sortByStorageAsc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageAsc = true;
				} else {
					sortMode = 6;
					sortByStorageDesc(goodsList);
					goodsAdapter.setGoodsList(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageAsc = false;
				}
				sortByDefault = false;
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				storageSortText.setTextColor(Color.rgb(164, 1, 1));
				storageSortImg.setImageResource(R.drawable.goods_list_sort_img_p);
				priceSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(0, 0, 0));
				salesSortImg.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});

		
	}

	/**
	 * Reads all categories off the main thread and builds the tree on the UI thread; the empty tri
	 * argument keeps the root row as the all-goods entry even when there are no categories.
	 */
	private class ClassTreeLoadTask extends AsyncTask<String, String, List<GoodsCategory>> {

		@Override
		protected List<GoodsCategory> doInBackground(String... params) {

			return ClassDao.getInstance().getAllClasses();
		}

		@Override
		protected void onPostExecute(List<GoodsCategory> result) {

			// 预处理树数据
			buildClassViews(result, "");
			// The old children are cleared before the new nodes are set, and the scroll to the top
			// is posted so that it runs after the new tree has been laid out.
			classTree.removeAllViews();
			classScroll.removeAllViews();
			classTree.setNodes(classViews);
			classTree.setAnimationDuration(150);
			classScroll.addView(classTree);
			// 自己管理左边树,滚动到最上方
			classScroll.post(new Runnable() {
				public void run() {
					classScroll.fullScroll(ScrollView.FOCUS_UP);
				}
			});

			super.onPostExecute(result);
		}
	}

	/**
	 * Identical to ClassTreeLoadTask except that it passes "sync", which lets an empty category
	 * list turn the root row into a category import prompt.
	 */
	private class SyncClassTreeTask extends AsyncTask<String, String, List<GoodsCategory>> {

		@Override
		protected List<GoodsCategory> doInBackground(String... params) {

			return ClassDao.getInstance().getAllClasses();
		}

		@Override
		protected void onPostExecute(List<GoodsCategory> result) {

			// 预处理树数据
			buildClassViews(result, "sync");
			classTree.removeAllViews();
			classScroll.removeAllViews();
			classTree.setNodes(classViews);
			classTree.setAnimationDuration(150);
			classScroll.addView(classTree);
			// 自己管理左边树,滚动到最上方
			classScroll.post(new Runnable() {
				public void run() {
					classScroll.fullScroll(ScrollView.FOCUS_UP);
				}
			});

			super.onPostExecute(result);
		}
	}

	/**
	 * 同步后重新加载分类树，没有分类时提示添加分类
	 * */
	private void reloadClassTreeSynced() {
		// 清除分类树，重新加载
		if (classScroll != null) {
			// The old tree view is discarded and a fresh one inflated, so setNodes starts from an
			// empty view; classScroll is looked up again from rootView.
			classScroll.removeView(classTree);
			classScroll = null;
		}
		if (classTree != null) {
			classTree.removeAllViews();
			classTree = null;
		}

		classTree = (TreeView) LayoutInflater.from(context).inflate(R.layout.class_tree_view, null);
		classTree.setBackgroundColor(Color.rgb(241, 239, 240));
		classScroll = (ScrollView) rootView.findViewById(R.id.scroll_layout);
		// The title is reset to the all-goods label while the tree loads.
		new SyncClassTreeTask().execute();
		titleText.setText("全部商品");
	}

	/**
	 * 加载分类树
	 * */
	private void resetClassTree() {
		// 清除分类树，重新加载
		if (classScroll != null) {
			// Same reset as reloadClassTreeSynced, but it loads the tree through the plain task.
			classScroll.removeView(classTree);
			classScroll = null;
		}
		if (classTree != null) {
			classTree.removeAllViews();
			classTree = null;
		}
		classTree = (TreeView) LayoutInflater.from(context).inflate(R.layout.class_tree_view, null);
		classTree.setBackgroundColor(Color.rgb(241, 239, 240));
		classScroll = (ScrollView) rootView.findViewById(R.id.scroll_layout);
		loadClassTree();
		titleText.setText("全部商品");
	}

	/**
	 * Loads every on-sale item; doInBackground also replaces the goodsList field, so click
	 * handlers index the new list.
	 */
	private class AllGoodsLoadTask extends AsyncTask<String, String, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {

			goodsList = GoodsDao.getInstance().getOnSaleGoods();			
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {

			if (result != null && result.size() > 0) {
				goodsCountText.setText("(" + result.size() + ")");
				// Unlike the category tasks, this one sorts in onPostExecute, on the UI thread.
				applySortMode(result);
				goodsAdapter.setGoodsList(result);
				goodsAdapter.notifyDataSetChanged();
				loadingText.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.GONE);

				// The refresh indicator is turned on here only when syncStatus is 0.
				if (MainActivity.syncStatus == 0) {
					swipeRefresh.setRefreshing(true);
				}

				// Inside the non-empty branch this means exactly one item, which is shown in the
				// plain ListView.
				if (result.size() <= 1) {
					// 只有一件商品时使用普通列表
					singleGoodsList.setAdapter(goodsAdapter);
					singleGoodsList.setVisibility(View.VISIBLE);
					goodsListView.setVisibility(View.GONE);
				} else {
					singleGoodsList.setAdapter(null);
					singleGoodsList.setVisibility(View.GONE);
					goodsListView.setVisibility(View.VISIBLE);
				}
			} else {
				// An empty result still reaches the adapter; the overlay is shown only when
				// syncStatus is 0, and the empty-list hint replaces the count.
				if (MainActivity.syncStatus == 0) {
					loadingLayout.setVisibility(View.VISIBLE);
				}
				goodsAdapter.setGoodsList(result);
				goodsAdapter.notifyDataSetChanged();
				goodsCountText.setText("(0)");

				loadingText.setText("当前商品为空\n点击右上角“+”\n可添加商品");
				loadingText.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * If unclassified goods exist and the tree has no unclassified row yet, the tree is rebuilt;
	 * otherwise the flag is cleared so that a later appearance triggers a rebuild.
	 */
	private class ClassCheckTask extends AsyncTask<String, String, List<Goods2>> {
		@Override
		protected List<Goods2> doInBackground(String... params) {
			return GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			if (result != null && result.size() > 0) {
				if (!classesLoaded) {
					resetClassTree();
					classesLoaded = true;
				}
			} else {
				classesLoaded = false;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads on-sale goods for the category id given as a string in params[0], and sorts them in
	 * the background.
	 */
	private class ClassGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {

			goodsList = GoodsDao.getInstance().getOnSaleGoodsByClass(params[0]);
			// 依据当前排序模式进行排序
			applySortMode(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {

			super.onPostExecute(result);

			if (result != null && result.size() > 0) {
				goodsCountText.setText("(" + result.size() + ")");
				loadingText.setVisibility(View.GONE);
			} else {
				goodsCountText.setText("(0)");
			}

			goodsAdapter.setGoodsList(result);

			// Zero or one item goes to the plain ListView with the shared adapter; two or more
			// detach it and show the drag list.
			if (result.size() <= 1) {
				// 只有一件商品时使用普通列表
				singleGoodsList.setAdapter(goodsAdapter);
				singleGoodsList.setVisibility(View.VISIBLE);
				goodsListView.setVisibility(View.GONE);
			} else {
				singleGoodsList.setAdapter(null);
				singleGoodsList.setVisibility(View.GONE);
				goodsListView.setVisibility(View.VISIBLE);
			}

			goodsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads unclassified goods; when none are left, selection falls back to all goods with id 0
	 * and the tree is rebuilt without the unclassified row.
	 */
	private class UnclassifiedGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {
		@Override
		protected List<Goods2> doInBackground(String... params) {
			goodsList = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
			applySortMode(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);

			if (result != null && result.size() > 0) {
				goodsCountText.setText("(" + result.size() + ")");
				goodsAdapter.setGoodsList(result);
				goodsAdapter.notifyDataSetChanged();
				loadingText.setVisibility(View.GONE);
				if (result.size() <= 1) {
					// 一件商品使用普通listview
					singleGoodsList.setAdapter(goodsAdapter);
					singleGoodsList.setVisibility(View.VISIBLE);
					goodsListView.setVisibility(View.GONE);
				} else {
					singleGoodsList.setAdapter(null);
					singleGoodsList.setVisibility(View.GONE);
					goodsListView.setVisibility(View.VISIBLE);
				}
			} else {
				// 没有未分类数据，重新加载分类树
				classesLoaded = false;
				currentClassId = 0;
				resetClassTree();
				new AllGoodsLoadTask().execute();
			}
		}
	}

	/**
	 * Runs ClassCheckTask in the background; the tree is rebuilt only if it now needs an
	 * unclassified row.
	 */
	public void checkClassData() {
		new ClassCheckTask().execute();
	}

	/**
	 * Reloads using the task that matches currentClassId, so a refresh keeps the user's current
	 * selection.
	 */
	protected void reloadCurrentGoods() {
		if (currentClassId == 0) {
			new AllGoodsLoadTask().execute();
		} else if (currentClassId == -3) {
			new UnclassifiedGoodsTask().execute();
		} else {
			new ClassGoodsTask().execute(currentClassId + "");
		}
	}

	/**
	 * A pull gesture starts no load here; the broadcast, dialog and handler code paths turn the
	 * indicator off.
	 */
	@Override
	public void onRefresh() {
	}

	public void sortByPriceAsc(List<Goods2> list) {
		Collections.sort(list, new PriceAscComparator());
	}

	public class PriceAscComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// The effective price is the promotion's newPrice when state > 0 and goodsPrice
			// otherwise; for example, a 10.0 item on promotion at 8.0 sorts as 8.0.
			double x = lhs.state > 0 ? lhs.promotion.newPrice : lhs.goodsPrice;
			double y = rhs.state > 0 ? rhs.promotion.newPrice : rhs.goodsPrice;
			// Returns -1, 0 or 1 from direct comparisons instead of subtracting, since a double
			// difference cannot be returned as an int.
			return x == y ? 0 : (x > y ? 1 : -1);
		}
	}

	public void sortByPriceDesc(List<Goods2> list) {
		Collections.sort(list, new PriceDescComparator());
	}

	public class PriceDescComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			double x = lhs.state > 0 ? lhs.promotion.newPrice : lhs.goodsPrice;
			double y = rhs.state > 0 ? rhs.promotion.newPrice : rhs.goodsPrice;
			return x == y ? 0 : (x < y ? 1 : -1);
		}
	}

	public void sortBySalesAsc(List<Goods2> list) {
		Collections.sort(list, new SalesAscComparator());
	}

	public class SalesAscComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Compares salesVol in ascending order.
			int x = lhs.salesVol;
			int y = rhs.salesVol;
			return x == y ? 0 : (x > y ? 1 : -1);
		}
	}

	public void sortBySalesDesc(List<Goods2> list) {
		Collections.sort(list, new SalesDescComparator());
	}

	public class SalesDescComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Same comparison reversed, so higher sales come first.
			int x = lhs.salesVol;
			int y = rhs.salesVol;
			return x == y ? 0 : (x < y ? 1 : -1);
		}
	}

	public void sortByStorageAsc(List<Goods2> list) {
		Collections.sort(list, new StorageAscComparator());
	}

	public class StorageAscComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// A storage value of -1 is mapped to Integer.MAX_VALUE, so those items sort last in
			// ascending order and first in descending order.
			int x = lhs.goodsStorage == -1 ? Integer.MAX_VALUE : lhs.goodsStorage;
			int y = rhs.goodsStorage == -1 ? Integer.MAX_VALUE : rhs.goodsStorage;
			return x == y ? 0 : (x > y ? 1 : -1);
		}
	}

	public void sortByStorageDesc(List<Goods2> list) {
		Collections.sort(list, new StorageDescComparator());
	}

	public class StorageDescComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			int x = lhs.goodsStorage == -1 ? Integer.MAX_VALUE : lhs.goodsStorage;
			int y = rhs.goodsStorage == -1 ? Integer.MAX_VALUE : rhs.goodsStorage;
			return x == y ? 0 : (x < y ? 1 : -1);
		}
	}

	/**
	 * Builds the tree nodes in display order: the root row, an unclassified row if needed, and
	 * then the categories. A memberParentId of 0 starts a level-1 row; following entries whose
	 * parent is that row's memberId become level 2, and any other entry before the next level-1
	 * row becomes level 3 under the latest level-2 node. This relies on result listing each parent
	 * before its children.
	 */
	private void buildClassViews(final List<GoodsCategory> result, String tri) {
		classViews = null;
		classViews = new ArrayList<TreeNode>();
		// Running pixel total of the root and level-1 row heights; each level-1 row stores the
		// value it had before its own height was added as tag_second.
		int viewHeights = 0;

		// 第一级"全部商品"
		RelativeLayout rootClass = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.class_level_view, null);
		rootClass.setBackgroundColor(Color.rgb(255, 255, 255));
		rootClass.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		ImageView iv = (ImageView) rootClass.findViewById(R.id.clicked);
		iv.setBackgroundResource(R.drawable.class_click_view_1);
		iv.setVisibility(View.VISIBLE);

		TextView tv = (TextView) rootClass.findViewById(R.id.tv);
		// With tri non-empty and no categories, the root row becomes a category import prompt
		// instead of the all-goods entry.
		if (!TextUtils.isEmpty(tri) && (result.size() == 0 || result == null)) {
			tv.setText("添加分类");
			iv.setVisibility(View.GONE);
		} else {
			tv.setText("全部商品");
		}
		tv.setTextColor(Color.rgb(0, 0, 0));

		final TreeNode topnode = new TreeNode(0, rootClass, null);
		// Row sizes are in dp converted to pixels, with + 0.5 for rounding; for example 107dp at
		// density 3.0 gives (int)321.5 = 321.
		topnode.setWidth((int) (107 * density + 0.5f));
		topnode.setHeight((int) (49 * density + 0.5f));
		topnode.setId(0);

		View.OnClickListener rootListener;
		if (!TextUtils.isEmpty(tri) && (result.size() == 0 || result == null)) {
			// 没有分类时选择添加分类的方式
			rootListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final ConfirmDialog dialog = new ConfirmDialog(GoodsFragment.this.context, "GoodsFragment", 1);
					dialog.setMessage("当前没有任何分类\n您可以选择添加分类的方式");
					dialog.setTitle("");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							dialog.dismiss();
							// 导入默认分类
							swipeRefresh.setRefreshing(true);
							// Starts the default category request; the reply comes back to
							// MessageHandler as code 6.
							new GoodsClassHandler(context, handler, 6).requestDefaultClasses();
						}
					}, "导入默认");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
						@Override
						public void onClick() {
							Intent i = new Intent();
							i.putExtra("opentype", "edit_self");
							i.setClass(context, GoodsClassActivity.class);
							startActivity(i);
						}
					}, "自己编辑");
					dialog.show();

				}
			};
		} else {
			// 全部商品跳转到全部商品
			rootClass.setTag(R.id.tag_second, 0);
			rootListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ImageView clickImage = (ImageView) arg0.findViewById(R.id.clicked);
					// Goods are reloaded only when the row's clicked indicator is hidden, so
					// clicking the marked row again just toggles the node.
					if (clickImage.getVisibility() == View.GONE) {
						new AllGoodsLoadTask().execute("");
					}
					currentClassId = 0;
					TextView ctv = (TextView) arg0.findViewById(R.id.tv);
					titleText.setText(ctv.getText().toString());
					// The count comes from goodsList as it is now, before a reload started above
					// has finished.
					goodsCountText.setText("(" + goodsList.size() + ")");
					classTree.toggleNode(topnode);
				}
			};
		}
		rootClass.setOnClickListener(rootListener);

		classViews.add(topnode);
		viewHeights += topnode.getHeight();

		RelativeLayout mRL = null;
		// 构造未分类表头，若有未分类数据需显示
		List<Goods2> unclassifiedGoods = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
		// The unclassified row is added only when unclassified on-sale goods exist, and
		// classesLoaded is set to match.
		if (unclassifiedGoods != null && unclassifiedGoods.size() > 0) {

			classesLoaded = true;

			mRL = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.class_level_view, null);
			mRL.setBackgroundColor(Color.rgb(255, 255, 255));
			iv = (ImageView) mRL.findViewById(R.id.clicked);
			iv.setBackgroundResource(R.drawable.class_click_view_1);
			tv = (TextView) mRL.findViewById(R.id.tv);
			TreeNode childnode;
			tv.setText("未分类");
			tv.setTextColor(Color.rgb(0, 0, 0));
			// Its node id is 0, but clicking it sets currentClassId to -3, which
			// reloadCurrentGoods uses to pick UnclassifiedGoodsTask.
			childnode = new TreeNode(0, mRL, null);
			childnode.setWidth((int) (107 * density + 0.5f));
			childnode.setHeight((int) (49 * density + 0.5f));
			childnode.setId(0);

			final TreeNode finalNode = childnode;
			mRL.setTag(R.id.tag_second, viewHeights);
			mRL.setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View arg0) {
				ImageView clickImage = (ImageView) arg0.findViewById(R.id.clicked);
				if (clickImage.getVisibility() == View.GONE) {
					new UnclassifiedGoodsTask().execute();
				}
				currentClassId = -3;
				TextView ctv = (TextView) arg0.findViewById(R.id.tv);
				titleText.setText(ctv.getText().toString());
				classTree.toggleNode(finalNode);
			}
			});

			childnode.isChecked = true;
			classViews.add(childnode);
		} else {
			// 无需加载
			classesLoaded = false;
		}

		// 依据顺序是否为父子层次关系构建树结构
		if (result != null && result.size() > 0) {
			// 从末尾起标记最后一个一级分类及其子级，点击时滚到最下面
			for (int i = result.size() - 1; i >= 0; i--) {
				result.get(i).position = 1;
				if (result.get(i).memberParentId == 0) {
					// 找到顶级
					break;
				}
			}
			// 遍历列表
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i).memberParentId == 0) {
					// 构造一级分类
					int top = result.get(i).memberId; // 赋值当前级别的根
					rootClass = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.class_level_view, null);
					rootClass.setBackgroundColor(Color.rgb(255, 255, 255));
					iv = (ImageView) rootClass.findViewById(R.id.clicked);
					iv.setBackgroundResource(R.drawable.class_click_view_1);
					tv = (TextView) rootClass.findViewById(R.id.tv);
					tv.setText(result.get(i).name);
					tv.setTextColor(Color.rgb(0, 0, 0));
					// The category is kept as a view tag so that the shared click listener can
					// read it when the row is clicked.
					rootClass.setTag(R.id.tag_first, result.get(i));
					final TreeNode topNode1 = new TreeNode(0, rootClass, null);
					topNode1.setWidth((int) (107 * density + 0.5f));
					topNode1.setHeight((int) (49 * density + 0.5f));
					topNode1.setId(result.get(i).id);

					rootClass.setTag(R.id.tag_second, viewHeights);

					// 为每个顶级分类添加点击事件
					rootClass.setOnClickListener(new View.OnClickListener() {
						private GoodsCategory gc;
						@Override
						public void onClick(View arg0) {
							gc = (GoodsCategory) arg0.getTag(R.id.tag_first);
							ImageView clickImage = (ImageView) arg0.findViewById(R.id.clicked);
							if (clickImage.getVisibility() == View.GONE) {
								currentClassId = gc.id;
								new ClassGoodsTask().execute(gc.id + "");
							}
							TextView ctv = (TextView) arg0.findViewById(R.id.tv);
							titleText.setText(ctv.getText().toString());
							classTree.toggleNode(topNode1);
							if (gc.position == 1) {
								// 自己管理左边树,滚到最下面
								classScroll.post(new Runnable() {
									public void run() {
										classScroll.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}
						}
					});
					viewHeights += topNode1.getHeight();
					classViews.add(topNode1);

					TreeNode childnode = null;
					// 当前二级分类的位置与下一个二级分类的位置，展开和折叠时使用
					int parentPos = viewHeights;
					int nextPos = parentPos;
					// Consumes the entries after this level-1 row up to the next one, advancing i
					// so the outer loop does not visit them again.
					while (true) {
						int next = i + 1;
						if (next >= result.size() || result.get(next).memberParentId == 0) {
							// 表示已经加载到下一个一级分类，跳出循环
							break;
						}

						// A direct child of the current level-1 row becomes a level-2 node and
						// also becomes the parent for the level-3 rows that follow.
						if (result.get(next).memberParentId == top) {
							// 2级分类
							mRL = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.class_level_view, null);
							mRL.setBackgroundColor(Color.rgb(245, 244, 235));
							iv = (ImageView) mRL.findViewById(R.id.clicked);
							iv.setBackgroundResource(R.drawable.class_click_view_2);
							tv = (TextView) mRL.findViewById(R.id.tv);
							tv.setText(result.get(next).name);
							tv.setTextColor(Color.rgb(0, 0, 0));

							childnode = new TreeNode(0, mRL, null);
							childnode.setWidth((int) (107 * density + 0.5f));
							childnode.setHeight((int) (47.5 * density + 0.5f));
							childnode.setId(result.get(next).id);
							mRL.setTag(R.id.tag_first, childnode);
							mRL.setTag(R.id.tag_second, nextPos); // 展开折叠时使用
							mRL.setTag(R.id.tag_third, result.get(next));
							mRL.setOnClickListener(new View.OnClickListener() {@Override
							public void onClick(View arg0) {
								// The indicator's visibility is read before toggleNode, so the
								// decision to reload uses the state from before the toggle.
								int clickImageId = arg0.findViewById(R.id.clicked).getVisibility();

								TreeNode node = (TreeNode) arg0.getTag(R.id.tag_first);

								classTree.toggleNode(node);
								TextView tv = (TextView) arg0.findViewById(R.id.tv);
								titleText.setText(tv.getText().toString());
								if (((GoodsCategory) arg0.getTag(R.id.tag_third)).position == 1) {
									// 自己管理左边树,滚到最下面
									classScroll.post(new Runnable() {
										public void run() {
											classScroll.fullScroll(ScrollView.FOCUS_DOWN);
										}
									});
								}
								if (clickImageId == View.GONE) {
									currentClassId = node.getId();
									new ClassGoodsTask().execute(node.getId() + "");
								}
							}
							});
							// The offset grows by the level-2 row's height, e.g. 47.5dp at density
							// 2.0 adds 95 px.
							int afterPos = nextPos + childnode.getHeight();
							childnode.setParent(topNode1);
							classViews.add(childnode);
							parentPos = nextPos;
							nextPos = afterPos;
							i = next;
							continue;
						}

						// 3级分类，挂在前一个二级分类下面
						mRL = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.class_level_view,
								null);
						// Level-3 rows use a darker background and a 46dp height, and hang under
						// the most recent childnode.
						mRL.setBackgroundColor(Color.rgb(221, 218, 198));
						iv = (ImageView) mRL.findViewById(R.id.clicked);
						iv.setBackgroundResource(R.drawable.class_click_view_3);
						tv = (TextView) mRL.findViewById(R.id.tv);
						tv.setText(result.get(next).name);
						tv.setTextColor(Color.rgb(0, 0, 0));

						final TreeNode childnode3 = new TreeNode(0, mRL, null);
						childnode3.setWidth((int) (107 * density + 0.5f));
						childnode3.setHeight((int) (46 * density + 0.5f));
						childnode3.setId(result.get(next).id);
						mRL.setTag(R.id.tag_first, result.get(next));
						// Stores the offset of its level-2 parent, not its own.
						mRL.setTag(R.id.tag_second, parentPos);
						mRL.setOnClickListener(new View.OnClickListener() {@Override
						public void onClick(View arg0) {
							final ImageView clickImage = (ImageView) arg0.findViewById(R.id.clicked);
							TextView ctv = (TextView) arg0.findViewById(R.id.tv);
							titleText.setText(ctv.getText().toString());
							if (clickImage.getVisibility() == View.GONE) {
								GoodsCategory gc = (GoodsCategory) arg0.getTag(R.id.tag_first);
								currentClassId = gc.id;
								new ClassGoodsTask().execute(gc.id + "");
							}
							classTree.toggleNode(childnode3);
						}
						});
						childnode3.setParent(childnode);

						classViews.add(childnode3);
						i = next;
					}
				}
			}
		}

		// 用于补全左边空白
		Button blank = new Button(context);
		blank.setText("item");
		blank.setBackgroundColor(Color.BLACK);
		TreeNode blankNode = new TreeNode(0, blank, null);
		blankNode.setHeight(0);
		classViews.add(blankNode);
		Button bb = new Button(context);
		bb.setText("item");
		bb.setBackgroundColor(Color.BLACK);
		TreeNode bbNode = new TreeNode(0, blank, null);
		bbNode.setHeight(0);
		classViews.add(bbNode);
	}

	/**
	 * 默认为按顺序+在顶部顺序的综合排序算法
	 * */
	private class DefaultComparator implements Comparator<Goods2> {
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// 未置顶的排在置顶的后面
			if (lhs.top == 0 || rhs.top == 0) {
				if (lhs.top == 0 && rhs.top != 0)
					return 1;
				if (lhs.top != 0 && rhs.top == 0)
					return -1;
				// 两者都不在置顶
				if (lhs.top == 0 && rhs.top == 0) {
					// 按顺序
					return (rhs.sort == lhs.sort) ? 0 : (rhs.sort > lhs.sort ? 1 : -1);
				}
			} else if (lhs.top != 0 && rhs.top != 0) {
				// 均位于顶部，则按照顶部位置排序
				return (rhs.top == lhs.top) ? 0 : (rhs.top > lhs.top ? 1 : -1);
			}
			// Reached only when both items are unpinned with equal sort; every other case returns
			// inside the branches above.
			return 0;
		}
	}

	/**
	 * Handles server replies on the main thread by what-code; it ignores the message if the
	 * fragment has already been garbage collected.
	 */
	static class MessageHandler extends Handler {

		WeakReference<GoodsFragment> fragmentRef;

		MessageHandler(GoodsFragment fragment) {
			fragmentRef = new WeakReference<GoodsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			GoodsFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			HttpResult result = null;
			switch (msg.what) {
			// Success broadcasts an update to other screens, then sends push type 106 with the
			// store id and posts sync command 11; exceptions from those two calls are only
			// printed.
			case 3: // 商品下架回调
				result = (HttpResult) msg.getData().getSerializable("result");
				if (result.isSuccess()) {
					// 商品下架成功，需通知抢购界面删除商品
					Intent i = new Intent();
					i.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
					fragment.context.sendBroadcast(i);

					// 发送上下架推送
					try {
						XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
								BroadcastBean.RoleType.all, 106, "商品");
						XunXinBizApplication.postSyncCommand(11);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				} else {
					Toast.makeText(fragment.context, "商品下架成功，但取消该商品促销时失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				// 更新商品排序回调
				result = (HttpResult) msg.getData().getSerializable("result");
				// A failed sort update restores the saved sort/top on the entry whose goodsId
				// matches selectedGoods, then re-sorts and republishes the list so the row returns
				// to its old place.
				if (!result.isSuccess()) {
					Toast.makeText(fragment.context, "商品排序失败", Toast.LENGTH_SHORT).show();
					// 修改界面商品排序数据
					for(int i=0;i<fragment.goodsList.size();i++){
						if( fragment.goodsList.get(i).goodsId == fragment.selectedGoods.goodsId){
							fragment.goodsList.get(i).sort =  fragment.savedSort;
							fragment.goodsList.get(i).top =  fragment.savedTop;
						}
					}
					
					// 重置排序
					fragment.applySortMode(fragment.goodsList);
					fragment.goodsAdapter.setGoodsList(fragment.goodsList);
					fragment.goodsAdapter.notifyDataSetChanged();
					return;
				} else {
					Toast.makeText(fragment.context, "商品排序成功", Toast.LENGTH_SHORT).show();
					// On success the dragged item's new values are saved to the local database.
					GoodsDao.getInstance().saveGoods(fragment.selectedGoods);
				}
				break;
			case 5:
				
				Bundle data = msg.getData();
				result = (HttpResult) data.getSerializable("result");
				// On success the unclassified check and the current list are reloaded; in both
				// cases the indicator and overlays are cleared.
				if (result.isSuccess()) {
					// 重新加载
					fragment.checkClassData();
					fragment.reloadCurrentGoods();
				} else {
					Toast.makeText(fragment.context, "商品扩展表同步失败", Toast.LENGTH_SHORT).show();
				}
				fragment.swipeRefresh.setRefreshing(false);
				fragment.loadingText.setVisibility(View.GONE);
				fragment.loadingLayout.setVisibility(View.GONE);
				break;
			case 6:
				// 导入默认分类回调
				result = (HttpResult) msg.getData().getSerializable("result");
				// After a successful import the categories are read back, each is stamped with the
				// store id (1 if unset), and they are uploaded with reply code 7.
				if (result.isSuccess()) {
					// 成功，读取数据上传
					List<GoodsCategory> classes = ClassDao.getInstance().getAllClasses();

					if (classes.size() > 0) {
						int sid = fragment.prefs.getInt("store_id", 1);
						for (int i = 0; i < classes.size(); i++) {
							classes.get(i).storeId = sid;
						}
						new GoodsClassHandler(fragment.context, fragment.handler, 7)
								.uploadNewClasses(classes);
					} else {
						fragment.swipeRefresh.setRefreshing(false);
						fragment.loadingText.setVisibility(View.GONE);
						fragment.loadingLayout.setVisibility(View.GONE);

						// The dialog uses MainActivity.getInstance() instead of the fragment's
						// context.
						final ConfirmDialog dialog = new ConfirmDialog(MainActivity.getInstance(), "GoodsFragment", 1);
						dialog.setMessage("目前没有默认分类数据！\n请手动添加分类");
						dialog.setTitle("");
						dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
							@Override
							public void onClick() {
								dialog.dismiss();
								Intent i = new Intent();
								i.putExtra("opentype", "edit_self");
								i.setClass(MainActivity.getInstance(), GoodsClassActivity.class);
								MainActivity.getInstance().startActivity(i);
							}
						}, "确定");
						dialog.show();
					}
				} else {
					fragment.swipeRefresh.setRefreshing(false);
					fragment.loadingText.setVisibility(View.GONE);
					fragment.loadingLayout.setVisibility(View.GONE);
					// 在线分类导入失败
					Toast.makeText(fragment.context, "导入默认分类失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				// 上传默认回调
				result = (HttpResult) msg.getData().getSerializable("result");
				// Both outcomes clear the indicator and overlays; only the toast differs.
				if (result.isSuccess()) {
					fragment.swipeRefresh.setRefreshing(false);
					fragment.loadingText.setVisibility(View.GONE);
					fragment.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(fragment.context, "导入默认分类成功！", Toast.LENGTH_SHORT).show();
				} else {
					fragment.swipeRefresh.setRefreshing(false);
					fragment.loadingText.setVisibility(View.GONE);
					fragment.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(fragment.context, "上传默认分类失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
