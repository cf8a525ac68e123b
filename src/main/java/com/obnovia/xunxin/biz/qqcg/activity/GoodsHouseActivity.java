/*
 * Shows the local goods library as a category tree beside a multi-select goods list, and imports
 * the chosen goods, or one found by barcode scan, into the store. The loader tasks, search and
 * back navigation all replace the shared goodsList, which the adapter, select-all and show-all
 * handlers then read. An import fills the static pendingGoods, rewrites each item's category path
 * to store class ids and opens GoodsHouseEditActivity with request 2. If that screen returns "ok",
 * GoodsHouseHandler uploads the goods, and ResultHandler message 2 stores the returned ids through
 * GoodsDao. The refreshGoodsHouse and refreshClass broadcasts reload the list or rebuild the tree,
 * and onCreate binds the views before showNormalTitleBar and initContent use them.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.broadcast.StorePrefs;
import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.db.dao.GoodsHouseDao;
import app.db.dao.VersionDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.net.GoodsClassHandler;
import app.net.GoodsHouseHandler;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsHouseAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.TreeNode;
import com.obnovia.xunxin.biz.qqcg.view.TreeView;
import com.obnovia.xunxin.capture.camera.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从系统中添加商品 底下分2部分：第一是分类，右边的点击tag有动画 第二个是商品列表，可多选
 */
public class GoodsHouseActivity extends BaseActivity2 implements
		OnClickListener {

	private ListView listView;

	private GoodsHouseAdapter goodsAdapter;

	private TextView goodsSelectText; // 已经选取的商品数

	private TextView shangjiaButton; // 上架按钮

	private LinearLayout loadingLayout;

	private LinearLayout allShowCheck; // 是否展开所有子分类的复选框

	private boolean allSelected = false; // 是否展开所有子分类

	private ImageView selectAllCheck; // “选取本页所有商品”复选框上的按钮

	private boolean searchMode = false; // 是否搜索商品状态

	/**
	 * Each loader task, the search, the back actions and the search-mode switch replace this list.
	 * The show-all and select-all handlers always work on whichever list was loaded last.
	 */
	private List<Goods2> goodsList; // 当前页面中的商品列表

	/**
	 * Static so that the static ResultHandler can read it. onClick or the scan path fills it
	 * before an upload, and the server's "datas" array is matched to it by index.
	 */
	public static List<Goods2> pendingGoods; // 待录入的商品

	/**
	 * Shows how many loaded goods have a state below zero. ResultHandler parses this text back as
	 * an int and subtracts the imported count, so the text must stay a plain number.
	 */
	private TextView notSjNumText;

	private TreeView treeView = null;

	private LinearLayout classLayout; // 树形布局父容器

	private ScrollView scrollView;

	private TextView noDataTips; // 暂无数据

	/**
	 * Handles message 1 from the adapter and the scan path, and messages 2, 3 and 4 from the
	 * network handlers. It holds the activity weakly and drops any message that arrives after the
	 * activity has been collected.
	 */
	static class ResultHandler extends Handler {

		WeakReference<GoodsHouseActivity> activity;

		ResultHandler(GoodsHouseActivity activity) {
			this.activity = new WeakReference<GoodsHouseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GoodsHouseActivity activity = this.activity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:// 更新已选中的商品数量
				// Recounts from the adapter each time, so the label always matches the adapter's
				// current selection.
				int selectCount = activity.goodsAdapter.getSelectedCount();
				activity.goodsSelectText.setText("已选中" + selectCount + "件商品");
				break;
			case 2: // 上架
				// Each network result arrives as a serialized HttpResult under the "result" key of
				// the message data.
				HttpResult result = (HttpResult) msg.getData().getSerializable(
						"result");
				if (result.isSuccess()) {

					activity.selectAllCheck.setSelected(false);
					// 获取添加成功的商品ID
					JSONObject json = result.getJson();
					// 更新这些商品的上架状态
					JSONArray datas = new JSONArray();
					try {

						datas = json.getJSONArray("datas");
						// The result counts as a full success only when the server returns one id
						// per pending item. Any other count takes the failure branch below.
						if (datas != null
								&& datas.length() == pendingGoods.size()) {
							// New sort values continue after the highest stored one. For example,
							// with a current maximum of 7.0, maxSort is 8.0 and three imported
							// goods get 8.0, 9.0 and 10.0.
							double maxSort = GoodsDao.getInstance().getMaxSort() + 1.0;
							for (int i = 0; i < datas.length(); i++) {
								JSONObject object = (JSONObject) datas.get(i);
								// goods_id arrives as a string. A non-numeric value throws
								// NumberFormatException, which is caught below, so insertGoods is
								// skipped for the whole batch and only the loading view is hidden.
								int goodsId = Integer.valueOf(object
										.getString("goods_id"));
								// The i-th returned id goes to the i-th pending item, so ids pair
								// with goods only by position.
								pendingGoods.get(i).goodsId = goodsId;
								pendingGoods.get(i).sort = i + maxSort;
								pendingGoods.get(i).goodsState = 1;
								pendingGoods.get(i).state = 3;
								pendingGoods.get(i).storeId = StorePrefs.getInstance().getStoreId();
							}
							GoodsDao.getInstance().insertGoods(pendingGoods);
							// Example: if the label shows 10 and 3 ids came back, it now shows 7.
							int syn_before = Integer.valueOf(activity.notSjNumText
									.getText().toString());
							int syn_after = syn_before - datas.length();
							(activity.notSjNumText).setText(String
									.valueOf(syn_after));

							// Rebinds the adapter to the current goodsList with the show-all flag,
							// then drops the selection so the imported goods are no longer
							// counted.
							activity.goodsAdapter.setGoodsListUnsorted(
									activity.goodsList, activity.allSelected);
					
							activity.goodsAdapter.clearSelection();

							// 清空已选商品
							activity.goodsSelectText.setText("已选中0件商品");

							// 刷新当前商品
							Intent intent = new Intent();
							// Sent through the activity's context to ask other listeners to reload
							// current goods. This activity's own receiver does not listen for this
							// action.
							intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
							activity.context.sendBroadcast(intent);
						} else { // 不相符说明失败了
							// On a count mismatch it posts sync command 5, shows a toast and
							// finishes the activity. The break skips the notification block and
							// the shared hide below.
							XunXinBizApplication.postSyncCommand(5);
							Toast.makeText(activity.context, "部分商品导入失败",
									Toast.LENGTH_SHORT).show();
							activity.finish();
							activity.loadingLayout.setVisibility(View.GONE);
							break;
						}

						try {

							// Sends code 106 to all roles of the store, then posts sync command
							// 11. Any exception is only logged, so the loading view is still
							// hidden afterwards.
							XunXinBizApplication.sendBroadcastBean(
									String.valueOf(AppSettings.getInstance()
											.getStoreId()),
									BroadcastBean.RoleType.all,
									106, "商品");
							XunXinBizApplication
									.postSyncCommand(11);

						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Reached after success and after a caught JSON or number error, so the
					// spinner never stays up on those paths.
					activity.loadingLayout.setVisibility(View.GONE);
				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					// 上架操作失败
					Toast.makeText(activity.context, "商品导入失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3: // 商品库同步
				HttpResult result2 = (HttpResult) msg.getData()
						.getSerializable("result");
				if (result2.isSuccess()) {
					// On success the shared state becomes 1, and the broadcast reaches this
					// activity's own receiver. The receiver starts LoadAllGoodsTask, which hides
					// the loading view. On failure the state becomes 2 and the view is hidden
					// here.
					MainActivity.goodsHouseSyncState = 1;
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse");
					activity.sendBroadcast(intent);
				} else {
					MainActivity.goodsHouseSyncState = 2;
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "商品库同步失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4: // 同步超市默认商品分类
				HttpResult result3 = (HttpResult) msg.getData()
						.getSerializable("result");
				result3.isSuccess();
				break;
			}
		}

	}

	/**
	 * Created with the activity and passed to the adapter and to every GoodsHouseHandler or
	 * GoodsClassHandler started here, so all their results return through handleMessage.
	 */
	private ResultHandler handler = new ResultHandler(this);
	private ArrayList<TreeNode> treeNodes;
	private IntentFilter intentFilter;
	/**
	 * Registered in onCreate and unregistered in onDestroy. refreshGoodsHouse reloads the whole
	 * library, and refreshClass rebuilds the category tree from scratch.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse")) {
				new LoadAllGoodsTask().execute();
			} else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")) {
				loadClassTree();
			}
		}
	};

	/**
	 * Reads the whole library on a worker thread and also stores it in goodsList. The UI-thread
	 * part then rebinds the adapter, recounts the unlisted goods and switches between the list and
	 * the empty tip.
	 */
	public class LoadAllGoodsTask extends AsyncTask<String, String, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {
			GoodsHouseDao goodsHouseDao = GoodsHouseDao.getInstance();
			goodsList = goodsHouseDao.getAll();
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			loadingLayout.setVisibility(View.GONE);
			goodsAdapter.setGoodsList(result, allSelected);
			listView.setAdapter(goodsAdapter);
			// Counts goods with a negative state. For example, states -1, 3 and -1 give 2.
			int notsj_num = 0;
			for (int i = 0; i < result.size(); i++) {
				if (result.get(i).state < 0)
					notsj_num += 1;
			}
			notSjNumText.setText(String.valueOf(notsj_num));
			if (result == null || result.size() == 0) {
				noDataTips.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				noDataTips.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 根据当前分类加载全部商品数据
	 * 
	 */
	private class GoodsByClassTask extends
			AsyncTask<String, Integer, List<Goods2>> {

		/**
		 * params[0] is the category id as a string, built by the callers as id + "".
		 */
		@Override
		protected List<Goods2> doInBackground(String... params) {

			GoodsHouseDao goodsHouseDao = GoodsHouseDao.getInstance();
			goodsList = goodsHouseDao.getByCategory(params[0]);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			((GoodsHouseAdapter) goodsAdapter).setGoodsList(result, allSelected);
			listView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载未分类商品
	 * 
	 */
	private class UncategorizedGoodsTask extends
			AsyncTask<String, Integer, List<Goods2>> {

		/**
		 * Same flow as the category task, but it reads the goods that the DAO reports as
		 * uncategorized.
		 */
		@Override
		protected List<Goods2> doInBackground(String... params) {
			GoodsHouseDao goodsHouseDao = GoodsHouseDao.getInstance();
			goodsList = goodsHouseDao.getUncategorized();
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			((GoodsHouseAdapter) goodsAdapter).setGoodsList(result, allSelected);
			listView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}

	private EditText searchEdit;

	private TitleBar2 titleBar;

	// 加载树形数据
	private class LoadClassTreeTask extends
			AsyncTask<String, String, List<GoodsCategory>> {

		/**
		 * The UI-thread part needs loadClassTree to have set up treeView and scrollView first. It
		 * fills the tree with the built nodes and makes it the only child of the scroll view.
		 */
		@Override
		protected List<GoodsCategory> doInBackground(String... params) {
			List<GoodsCategory> all = ClassDao.getInstance()
					.getAllGoodsHouseClasses();
			return all;
		}

		@Override
		protected void onPostExecute(List<GoodsCategory> result) {
			// 如果没有分类，就不显示出来
			if (result == null || result.size() == 0) {
				classLayout.setVisibility(View.GONE);
			} else { // 有分类
				classLayout.setVisibility(View.VISIBLE);
				buildClassTree(result, "sync");
				treeView.removeAllViews();
				scrollView.removeAllViews();
				treeView.setNodes(treeNodes);
				treeView.setAnimationDuration(150);
				scrollView.addView(treeView);
				// Posted so the scroll to the top runs after the new tree has been laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(View.FOCUS_UP);
					}
				});
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Set in initContent before the first tree build. It converts dp sizes to pixels, for example
	 * 107 dp at density 2.0 gives (int) 214.5, which is 214 px.
	 */
	private float density;

	// 生产树形图
	private void buildClassTree(List<GoodsCategory> groupList,
			String setGoodsHouseFlag) {

		// Builds the nodes in display order: "all" first, then an optional "uncategorized" node,
		// then each top-level category followed by its descendants, then two padding nodes.
		// tag_second on each row holds the running node count at the point where the row was
		// added.
		treeNodes = null;
		treeNodes = new ArrayList<TreeNode>();
		// 这个是一级菜单——“全部菜单”
		// 具体设置在class_level_view.xml里面设置好
		RelativeLayout convertView = (RelativeLayout) LayoutInflater.from(
				context).inflate(R.layout.class_level_view, null);
		convertView.setBackgroundColor(Color.rgb(255, 255, 255));
		convertView.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		ImageView clickView = (ImageView) convertView
				.findViewById(R.id.clicked);
		clickView.setBackgroundResource(R.drawable.class_click_view_1);
		clickView.setVisibility(View.VISIBLE);
		TextView txt_content = (TextView) convertView.findViewById(R.id.tv);
		// LoadClassTreeTask calls this method only with a non-empty list, so from there the first
		// row always reads "全部商品" and gets the click listener below.
		if (!TextUtils.isEmpty(setGoodsHouseFlag)
				&& (groupList.size() == 0 || groupList == null)) {
			txt_content.setText("添加分类");
			clickView.setVisibility(View.GONE);
		} else {
			txt_content.setText("全部商品");
		}
		txt_content.setTextColor(Color.rgb(0, 0, 0));
		final TreeNode allNode = new TreeNode(0, convertView, null);
		allNode.setWidth(((int) (107 * density + 0.5f)));
		allNode.setHeight(((int) (49 * density + 0.5f)));
		allNode.setId(0);
		if (TextUtils.isEmpty(setGoodsHouseFlag)
				|| !(groupList.size() == 0 || groupList == null)) {
			convertView.setTag(R.id.tag_second, 0);
			// 全部菜单的点击事件
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView clickView = (ImageView) v
							.findViewById(R.id.clicked);
					// Goods load only while the row's indicator is hidden. Tapping a row whose
					// indicator already shows just toggles the node and does not reload.
					int visible = clickView.getVisibility();
					if (visible == View.GONE) { // 点击后全部商品变成选中
						new LoadAllGoodsTask().execute();
					}
					treeView.toggleNode(allNode);
				}
			});
		}

		// 已添加的一级节点数
		int lastNodeCount = 0 + allNode.getNodeCount();

		treeNodes.add(allNode);// 顶级父菜单的第一个子view

		// 增加未分类商品按钮
		// 看有没有未分类的商品
		List<Goods2> uncategorizedGoods = GoodsHouseDao.getInstance().getUncategorized();
		// The "uncategorized" row appears only when the DAO returns at least one such goods. It is
		// placed at the top-level count taken before it was added.
		if (uncategorizedGoods != null && (uncategorizedGoods.size() > 0)) {
			convertView = (RelativeLayout) LayoutInflater.from(context).inflate(
					R.layout.class_level_view, null);
			convertView.setBackgroundColor(Color.rgb(255, 255, 255));
			ImageView clickView1 = (ImageView) convertView
					.findViewById(R.id.clicked);
			clickView1.setBackgroundResource(R.drawable.class_click_view_1);
			txt_content = (TextView) convertView.findViewById(R.id.tv);
			txt_content.setText("未分类");
			txt_content.setTextColor(Color.rgb(0, 0, 0));
			final TreeNode secondNode = new TreeNode(0, convertView, null);
			secondNode.setWidth(((int) (107 * density + 0.5f)));
			secondNode.setHeight(((int) (49 * density + 0.5f)));
			secondNode.setId(0);

			convertView.setTag(R.id.tag_second, lastNodeCount);

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView clickView = (ImageView) v
							.findViewById(R.id.clicked);
					int visible = clickView.getVisibility();
					if (visible == View.GONE) {
						new UncategorizedGoodsTask().execute();
					}
					treeView.toggleNode(secondNode);
				}
			});
			secondNode.isChecked = true;
			// 添加的是一级子view
			treeNodes.add(secondNode);
		}

		if (groupList != null && groupList.size() > 0) {
			// 标记最后一个一级分类及其子分类，点击之后滚动到底部
			for (int i = groupList.size() - 1; i >= 0; i--) {
				groupList.get(i).position = 1;
				if (groupList.get(i).parentId == 0) {
					break;
				}
			}

			for (int i = 0; i < groupList.size(); i++) {
				if (groupList.get(i).parentId == 0) {

					final TreeNode secondNode;
					// The list must keep each top-level category directly followed by its
					// descendants. The inner loop starts right after it and stops at the next
					// entry whose parentId is 0.
					final int pid = groupList.get(i).id;

					// 父菜单
					{
						convertView = (RelativeLayout) LayoutInflater.from(
								context).inflate(R.layout.class_level_view,
								null);
						convertView.setBackgroundColor(Color.rgb(255, 255, 255));
						ImageView parentClickView = (ImageView) convertView
								.findViewById(R.id.clicked);
						parentClickView
								.setBackgroundResource(R.drawable.class_click_view_1);
						txt_content = (TextView) convertView
								.findViewById(R.id.tv);
						txt_content.setText(groupList.get(i).name);
						txt_content.setTextColor(Color.rgb(0, 0, 0));

						// The row carries its category in tag_first, and the listener reads it
						// back at click time.
						convertView.setTag(R.id.tag_first, groupList.get(i));

						secondNode = new TreeNode(0, convertView, null);
						secondNode.setWidth(((int) (107 * density + 0.5f)));
						secondNode.setHeight(((int) (49 * density + 0.5f)));
						secondNode.setId(groupList.get(i).id);

						convertView.setTag(R.id.tag_second, lastNodeCount);

						// Loads the category's goods before toggling the node, then scrolls to the
						// bottom for the categories marked at the end.
						class GoodsCategoryClickListener implements
								OnClickListener {
							private GoodsCategory category;

							@Override
							public void onClick(View v) {
								this.category = (GoodsCategory) v
										.getTag(R.id.tag_first);
								ImageView clickView = (ImageView) v
										.findViewById(R.id.clicked);
								int visible = clickView.getVisibility();
								if (visible == View.GONE) {
									new GoodsByClassTask().execute(category.id + "");
								}
								treeView.toggleNode(secondNode);
								if (category.position == 1) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.fullScroll(View.FOCUS_DOWN);
										}
									});
								}
							}
						}

						convertView
								.setOnClickListener(new GoodsCategoryClickListener());

						lastNodeCount += secondNode.getNodeCount();
						treeNodes.add(secondNode); // 添加的是一级子view
					}

					// 子菜单
					{
						// Entries whose parentId is pid become second-level nodes under
						// secondNode. Any other non-zero parentId becomes a third-level node under
						// the latest second-level node. For example, in [A, a1(A), x(a1)], x hangs
						// under a1.
						TreeNode lastParentNode = null;
						int parentNodeCount = lastNodeCount;
						int childNodeCount = parentNodeCount;
						for (int j = i + 1; j < groupList.size()
								&& groupList.get(j).parentId != 0; j++) {

							// Second-level rows keep their own node in tag_first and their
							// category in tag_third. The click toggles the node first and then
							// loads goods by the node's id, which setId set to the category id.
							class GoodsCategoryClickListener implements
									OnClickListener {
								@Override
								public void onClick(View v) {
									ImageView clickView = (ImageView) v
											.findViewById(R.id.clicked);
									int visible = clickView.getVisibility();
									final TreeNode parentNode = (TreeNode) v
											.getTag(R.id.tag_first);
									treeView.toggleNode(parentNode);
									if (((GoodsCategory) v
											.getTag(R.id.tag_third)).position == 1) {
										scrollView
												.post(new Runnable() {

													@Override
													public void run() {
														scrollView
																.fullScroll(View.FOCUS_DOWN);
													}
												});
									}
									if (visible == View.GONE) {
										new GoodsByClassTask().execute(parentNode
												.getId() + "");
									}
								}
							}

							if (groupList.get(j).parentId == pid) {
								convertView = (RelativeLayout) LayoutInflater
										.from(context).inflate(
												R.layout.class_level_view,
												null);
								convertView
										.setBackgroundColor(Color.rgb(245, 244,
												235));
								ImageView clickView2 = (ImageView) convertView
										.findViewById(R.id.clicked);
								clickView2
										.setBackgroundResource(R.drawable.class_click_view_2);
								txt_content = (TextView) convertView
										.findViewById(R.id.tv);
								txt_content.setText(groupList.get(j).name);
								txt_content.setTextColor(Color.rgb(0, 0, 0));

								TreeNode childNode = new TreeNode(0,
										convertView, null); // 添加的是子view
								childNode.setWidth(((int) (107 * density + 0.5f)));
								childNode.setHeight(((int) (47.5 * density + 0.5)));
								childNode.setId(groupList.get(j).id);

								convertView.setTag(R.id.tag_first, childNode);

								convertView.setTag(R.id.tag_second,
										childNodeCount);

								// 用tag传递category信息
								convertView.setTag(R.id.tag_third,
										groupList.get(j));

								convertView
										.setOnClickListener(new GoodsCategoryClickListener());

								// childNodeCount advances by each second-level node's count.
								// parentNodeCount keeps the value from before the latest
								// second-level node, and third-level rows store that value in
								// tag_second.
								int nextNodeCount = childNodeCount + childNode.getNodeCount();

								lastParentNode = childNode; // 添加的是子view
								childNode.setParent(secondNode);
								treeNodes.add(lastParentNode);
								parentNodeCount = childNodeCount;
								childNodeCount = nextNodeCount;
							} else {
								convertView = (RelativeLayout) LayoutInflater
										.from(context).inflate(
												R.layout.class_level_view,
												null);
								convertView
										.setBackgroundColor(Color.rgb(221, 218,
												198));
								ImageView clickView2 = (ImageView) convertView
										.findViewById(R.id.clicked);
								clickView2
										.setBackgroundResource(R.drawable.class_click_view_3);
								txt_content = (TextView) convertView
										.findViewById(R.id.tv);
								txt_content.setText(groupList.get(j).name);
								txt_content.setTextColor(Color.rgb(0, 0, 0));

								final TreeNode childNode = new TreeNode(0,
										convertView, null); // 添加的是子view
								childNode.setWidth(((int) (107 * density + 0.5f)));
								childNode.setHeight(((int) (46 * density + 0.5f)));
								childNode.setId(groupList.get(j).id);

								// 用tag传递category信息
								convertView.setTag(R.id.tag_first,
										groupList.get(j));

								convertView.setTag(R.id.tag_second,
										parentNodeCount);

								// The anonymous subclass replaces onClick completely. A
								// third-level row loads its own category's goods and toggles only
								// its own node, with no bottom scroll.
								convertView
										.setOnClickListener(new GoodsCategoryClickListener() {
											@Override
											public void onClick(View v) {
												ImageView clickView = (ImageView) v
														.findViewById(R.id.clicked);
												int visible = clickView
														.getVisibility();
												if (visible == View.GONE) {

													GoodsCategory category = (GoodsCategory) v
															.getTag(R.id.tag_first);
													new GoodsByClassTask()
															.execute(category.id
																	+ "");
												}
												treeView.toggleNode(childNode);
											}
										});

								childNode.setParent(lastParentNode);
								treeNodes.add(childNode);// 添加的是子view
							}
						}
					}
				}
			}
		}

		// Appends zero-height nodes after all categories, so they take no visible space at the end
		// of the tree.
		Button button1 = new Button(context);
		button1.setText("item");
		button1.setBackgroundColor(Color.BLACK);
		TreeNode root1 = new TreeNode(0, button1, null);
		root1.setHeight(0);
		treeNodes.add(root1);

		Button button2 = new Button(context);
		button2.setText("item");
		button2.setBackgroundColor(Color.BLACK);
		root1 = new TreeNode(0, button1, null);
		root1.setHeight(0);
		treeNodes.add(root1);
	}

	private Context context;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			loadingLayout.setVisibility(View.VISIBLE);
			String barcode = data.getStringExtra("result");
			GoodsHouseDao dao = GoodsHouseDao.getInstance();

			Goods2 goods = dao.findByBarcode(barcode);
			// Only goods with a negative state and goodsFlag 0 can be imported. goodsFlag 0 with
			// any other state gives the "already imported" toast, and a non-zero flag gives the
			// "not found" toast.
			if (goods.state < 0 && goods.goodsFlag == 0) {
				// 将未上架商品中的商品直接选中
				goodsAdapter.selectGoods(goods);
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

				// 商品总数
				int totalGoodNum = GoodsDao.getInstance().countOnSaleGoods();
				int maxGoodNum = StorePrefs.getInstance().getGoodsTotal();

				// The check is strict, so 100 goods on sale with a limit of 100 counts as full.
				// For one item this gives the same answer as onClick's sum <= limit test.
				if (totalGoodNum < maxGoodNum) { // 商品总数未达到最大商品数
					pendingGoods = new ArrayList<Goods2>();
					pendingGoods.add(goods);
					// Each "|"-separated default category is turned into its name, and the name is
					// looked up as a store class at layer i + 1. The ids found are joined with
					// "|", for example "12|34". If nothing is found, or categoryId is empty, it
					// becomes "0".
					for (int j = 0; j < pendingGoods.size(); j++) {
						String goodsClass = pendingGoods.get(j).categoryId;
						String goodClassIdPath = "";
						if (!TextUtils.isEmpty(goodsClass)) {
							String[] goodSort = goodsClass.split("\\|");
							for (int i = 0; i < goodSort.length; i++) {
								// 查询默认分类具体名字
								String className = ClassDao.getInstance()
										.getDefaultClassName(goodSort[i]);
								if (!TextUtils.isEmpty(className)) {
									// 根据名字查询class_id
									String class_id = ClassDao.getInstance()
											.getClassIdByNameAndLayer(
													className,
													String.valueOf(i + 1));
									if (!TextUtils.isEmpty(class_id)) {
										if (i == 0) { // 1级分类
											goodClassIdPath = goodClassIdPath
													+ class_id;
										} else {
											goodClassIdPath = goodClassIdPath
													+ "|" + class_id;
										}
									}
								}
							}
						}

						if (!TextUtils.isEmpty(goodClassIdPath)) {
							pendingGoods.get(j).categoryId = goodClassIdPath;
						} else {
							pendingGoods.get(j).categoryId = "0";
						}
					}
					loadingLayout.setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.setClass(context, GoodsHouseEditActivity.class);
					startActivityForResult(intent, 2);
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context,
									"您的商品容量已满，升级VIP等级后会有更大的容量",
									Toast.LENGTH_SHORT).show();
				}
			} else {
				if (goods.goodsFlag == 0) {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context, "该商品已导入", Toast.LENGTH_SHORT).show();
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context, "商品库里找不到该商品",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 2) {
			String result = data.getStringExtra("result");
			// Only "ok" uploads pendingGoods, with result message 2. Any other answer just redraws
			// the list and leaves the selection as it was.
			if (result.equalsIgnoreCase("ok")) {
				loadingLayout.setVisibility(View.VISIBLE);
				GoodsHouseHandler handler = new GoodsHouseHandler(context,
						GoodsHouseActivity.this.handler, 2);
				handler.uploadGoodsHouse(pendingGoods);
			} else {
				goodsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Lets the retry dialog show at most once per activity instance.
	 */
	private boolean dialogShown = true;

	/**
	 * Must run after bindViews. For sync state 1 it loads all goods, for state 2 it offers a
	 * retry. For any other state the loading view stays visible until a refreshGoodsHouse
	 * broadcast or a failed sync result hides it.
	 */
	private void initContent() {
		density = this.getResources().getDisplayMetrics().density;

		loadingLayout.setVisibility(View.VISIBLE);

		// 加载整个树形视图
		loadClassTree();

		// 加载所有商品
		if (MainActivity.goodsHouseSyncState == 1) {
			new LoadAllGoodsTask().execute();
		} else if (MainActivity.goodsHouseSyncState == 2) { // 同步失败
			
			if(dialogShown){
				dialogShown = false;
				
				final ConfirmDialog npro = new ConfirmDialog(context, "", 2);
				npro.setMessage("同步商品库失败，是否重新同步？");
				npro.setTitle("");
				npro.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						// A retry needs an available network. It starts the library sync with the
						// stored "goodshouse" version (result 3) and the default-class sync
						// (result 4), and sets the state to 0 while they run.
						ConnectivityManager manger = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = manger.getActiveNetworkInfo();
						if (networkInfo != null && networkInfo.isAvailable()) {
							VersionDao localDataDao = VersionDao.getInstance();
							String goodHouseVersion = localDataDao
									.findVersion("goodshouse");
							// 去同步商品库
							GoodsHouseHandler handler = new GoodsHouseHandler(
									GoodsHouseActivity.this.context, GoodsHouseActivity.this.handler,
									3);
							handler.requestGoodsHouseSync(goodHouseVersion);

							// 同步超市默认分类
							GoodsClassHandler classHandler = new GoodsClassHandler(
									GoodsHouseActivity.this.context, GoodsHouseActivity.this.handler,
									4);
							classHandler.requestSupplierDefaultClasses();
							MainActivity.goodsHouseSyncState = 0;
						} else {
							// 显示网络异常
							MainActivity.goodsHouseSyncState = 2;
							loadingLayout.setVisibility(View.GONE);
							Toast.makeText(GoodsHouseActivity.this.context, "请检查网络状况~",
									Toast.LENGTH_SHORT).show();
						}
						npro.dismiss();
					}
				}, "确定");
				npro.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
					@Override
					public void onClick() {
						loadingLayout.setVisibility(View.GONE);
						MainActivity.goodsHouseSyncState = 0;
					}
				}, "取消");
				npro.show(); 
			}else{
				ConnectivityManager manger = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = manger.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(GoodsHouseActivity.this.context, "服务器异常，同步失败",
							Toast.LENGTH_SHORT).show();
				} else {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(GoodsHouseActivity.this.context, "请检查网络状况~",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		// 显示全部商品点击
		allShowCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected;
				if (allShowCheck.isSelected()) { // 原来选中
					allShowCheck.setSelected(false);
					selected = false;
				} else { // 原来不选中
					allShowCheck.setSelected(true);
					selected = true;
				}
				// Rebinds the same goodsList with the new flag, so the change needs no reload from
				// the DAO.
				allSelected = selected; // 更改是否要全部显示选项
				goodsAdapter.setGoodsList(goodsList, allSelected);
				goodsAdapter.notifyDataSetChanged();
			}
		});
		// 选取本页上面所有商品
		selectAllCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deselecting clears the selection at once. Selecting shows the loading view and
				// lets SelectAllTask pick and count the goods.
				if (selectAllCheck.isSelected()) {
					selectAllCheck.setSelected(false);
					goodsAdapter.clearSelection();
					goodsSelectText.setText("已选中0件商品");
				} else {
					loadingLayout.setVisibility(View.VISIBLE);
					selectAllCheck.setSelected(true);
					new SelectAllTask().execute();
				}
			}
		});
	}

	/** 选取本页商品 */
	public class SelectAllTask extends AsyncTask<String, String, Integer> {

		private int selectCount;

		@Override
		protected void onPreExecute() {
			// Selection is computed on the UI thread before the task starts, and the label and
			// list refresh run in onPostExecute on the UI thread.
			selectCount = goodsAdapter.loadSelectableGoods(goodsList,
					allSelected);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Only hands back the count already worked out in onPreExecute, so no adapter data is
			// touched off the UI thread.
			return selectCount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			loadingLayout.setVisibility(View.GONE);

			goodsSelectText.setText("已选中" + result + "件商品");
			goodsAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	private void showNormalTitleBar() {
		// Rebuilds the whole title bar from a reset. The scan button starts CaptureActivity with
		// request 1 and type "goods_house", and the search icon switches to search mode.
		searchMode = false;

		classLayout.setVisibility(View.VISIBLE);

		titleBar.reset(); // 清空所有按钮

		titleBar.setCenterVisibility(View.GONE); // 隐藏中间按钮

		// 选取本页按钮不选中
		selectAllCheck.setSelected(false);

		// 右边搜索按钮
		View searchView = LayoutInflater.from(context).inflate(
				R.layout.right_top_view, null);
		titleBar.addRightView(searchView);

		// 标题
		titleBar.setTitle("常用商品库", Color.rgb(255, 255, 255));

		// 返回按钮
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// 扫码按钮
		titleBar.setRightButton(R.drawable.shaomiao, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("type", "goods_house");
				intent.setClass(context, CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		// 搜索按钮
		searchView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showSearchTitleBar();
			}
		});

		shangjiaButton.setText("导入");
	}

	/**
	 * 在标题栏显示搜索框
	 */
	private void showSearchTitleBar() {
		// Hides the tree and empties both the adapter and goodsList, so the list stays blank until
		// text is typed. The import button reads "确定" if goods are already selected.
		searchMode = true;

		classLayout.setVisibility(View.GONE);

		// 根据已选商品设置按钮文字
		if (goodsAdapter.getSelectedCount() > 0) {
			shangjiaButton.setText("确定");
		} else {
			shangjiaButton.setText("导入");
		}

		// 清除列表
		goodsAdapter.clearGoods();
		goodsList = new ArrayList<Goods2>();

		// 选取本页按钮不选中
		selectAllCheck.setSelected(false);

		titleBar.clearRight();

		titleBar.setRightButton(0, null);

		titleBar.setCenterVisibility(View.GONE);

		titleBar.setRightButton(0, null);

		// 标题
		titleBar.setTitle("   ", Color.rgb(255, 255, 255));
		
		// 返回按钮
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 搜索状态返回到系统商品库
				goodsList = GoodsHouseDao.getInstance().getAll();
				goodsAdapter.setGoodsList(goodsList, allSelected);
				listView.setAdapter(goodsAdapter);
				goodsAdapter.notifyDataSetChanged();
				showNormalTitleBar();
			}
		});
		

		// 搜索框
		View searchEt = LayoutInflater.from(context).inflate(
				R.layout.search_top_view, null);
		titleBar.setCenterView(searchEt);
		searchEdit = (EditText) searchEt.findViewById(R.id.search_et);

		searchEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchEdit.setText("");
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				System.out.println("onTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				System.out.println("beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only non-empty text starts a search, so deleting all text keeps the last
				// results. The key is trimmed, so text of spaces only searches with an empty key.
				if (s != null && s.length() > 0) {
					String searchKey = s.toString().trim();
					searchGoods(searchKey);
				}
			}
		});
	}

	/** 搜索 */
	protected void searchGoods(String key) {
		// Queries the DAO on the calling thread. Each keystroke therefore runs a full search and
		// rebinds the adapter.
		goodsList = GoodsHouseDao.getInstance().searchByName(key);
		goodsAdapter.setGoodsList(goodsList, allSelected);
		listView.setAdapter(goodsAdapter);
		goodsAdapter.notifyDataSetChanged();
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.listview);
		// The adapter receives the handler so that it can post message 1 whenever its selection
		// changes.
		goodsAdapter = new GoodsHouseAdapter(context, handler);

		goodsSelectText = (TextView) findViewById(R.id.goods_select);
		shangjiaButton = (TextView) findViewById(R.id.shangjia_bt);
		shangjiaButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
		allShowCheck = (LinearLayout) findViewById(R.id.allshow_check);
		selectAllCheck = (ImageView) findViewById(R.id.selectall_check);
		notSjNumText = (TextView) findViewById(R.id.not_sj_num);
		classLayout = (LinearLayout) findViewById(R.id.class_layout);
		noDataTips = (TextView) findViewById(R.id.no_data_tips);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_house_activity);
		
		// Set before bindViews and every later use, since the adapter, the inflaters and the
		// dialogs all take this context.
		context = GoodsHouseActivity.this;

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoodsHouse");
		context.registerReceiver(receiver, intentFilter);

		bindViews();
		
		titleBar = this.getTitleBar();
		showNormalTitleBar();
		initContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shangjia_bt: // 上架
			// 将已选的商品上架
			loadingLayout.setVisibility(View.VISIBLE);
			int selectCount = goodsAdapter.getSelectedCount();
			if (selectCount == 0) { // 没选取商品做提示
				Toast.makeText(context, "您没有选择商品！", Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
			} else {
				// The selected goods list is compared with the adapter's count. If they differ,
				// search mode returns to the full library, and otherwise the user is told not to
				// import across categories.
				pendingGoods = goodsAdapter.getSelectedGoods();
				if (pendingGoods.size() == selectCount) {
					// 当前有多少件商品在架上
					int onSaleGoodsNum = GoodsDao.getInstance()
							.countOnSaleGoods();
					// 判断是否超过当前上架的最大数
					int canusegoods = StorePrefs.getInstance()
							.getGoodsTotal();
					// Example: 95 goods on sale plus 6 selected against a limit of 100 gives 101,
					// which is refused. Because 95 is below 100, the "not enough space left" toast
					// shows rather than "full".
					if (onSaleGoodsNum + pendingGoods.size() <= canusegoods) { // 可以上架
						// 同步处理商品分类
						for (int j = 0; j < pendingGoods.size(); j++) {
							String goodsClass = pendingGoods.get(j).categoryId;
							if (!TextUtils.isEmpty(goodsClass)) {
								String[] goodSort = goodsClass
										.split("\\|");
								String goodClassIdPath = "";
								for (int i = 0; i < goodSort.length; i++) {
									// 查询默认分类具体名字
									String className = ClassDao
											.getInstance()
											.getDefaultClassName(
													goodSort[i]);
									if (!TextUtils
											.isEmpty(className)) {
										// 根据名字查询class_id
										String class_id = ClassDao
												.getInstance()
												.getClassIdByNameAndLayer(
														className,
														String.valueOf(i + 1));
										if (!TextUtils
												.isEmpty(class_id)) {
											if (i == 0) { // 1级分类
												goodClassIdPath = goodClassIdPath
														+ class_id;
											} else {
												goodClassIdPath = goodClassIdPath
														+ "|"
														+ class_id;
											}
										}
									}
								}
								if (!TextUtils
										.isEmpty(goodClassIdPath)) {
									pendingGoods.get(j).categoryId = goodClassIdPath;
								} else {
									pendingGoods.get(j).categoryId = "0";
								}
							} else {
								pendingGoods.get(j).categoryId = "0";
							}
						}
						loadingLayout.setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.setClass(context, GoodsHouseEditActivity.class);
						startActivityForResult(intent, 2);
					} else {
						loadingLayout
								.setVisibility(View.GONE);
						if (GoodsDao.getInstance().countOnSaleGoods() < StorePrefs.getInstance()
								.getGoodsTotal()) {
							Toast.makeText(context, "您当前版本商品容量剩余不足,无法一次导入",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "您当前版本商品容量已满",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else { // 不相符
					if (searchMode) {
						loadingLayout.setVisibility(View.GONE);
						// 搜索状态返回到系统商品库
						goodsList = GoodsHouseDao.getInstance().getAll();
						goodsAdapter.setGoodsList(goodsList, allSelected);
						listView.setAdapter(goodsAdapter);
						goodsAdapter.notifyDataSetChanged();
						showNormalTitleBar();
					} else {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(context, "导入失败，请尝试不要跨分类导入",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is Android's back key. In search mode it restores the full library instead of
		// closing the activity.
		if (keyCode == 4 && searchMode) { // 搜索状态返回到系统商品库
			goodsList = GoodsHouseDao.getInstance().getAll();
			goodsAdapter.setGoodsList(goodsList, allSelected);
			listView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
			showNormalTitleBar();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drops the old tree and its scroll-view link, inflates a fresh TreeView and looks up the
	 * scroll view again before the task starts. LoadClassTreeTask's UI-thread part depends on both
	 * fields being set first.
	 */
	private void loadClassTree() {

		if (scrollView != null) {
			scrollView.removeView(treeView);
			scrollView = null;
		}

		if (treeView != null) {
			treeView.removeAllViews();
			treeView = null;
		}

		// 从这里面来控制二级父菜单和二级菜单
		treeView = (TreeView) LayoutInflater.from(context).inflate(
				R.layout.class_tree_view, null);
		treeView.setBackgroundColor(Color.rgb(241, 239, 240));

		scrollView = (ScrollView) ((Activity) context)
				.findViewById(R.id.scroll_layout);

		// 刷新分类
		new LoadClassTreeTask().execute();
	}
}
