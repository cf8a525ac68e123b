/*
 * Drives a screen where the user picks several on-sale goods and then either takes them off sale
 * (openType 0) or moves them to another top-level category (openType 1). Goods come from the local
 * GoodsDao and are shown through GoodsAdapter, which keeps the selection; the left-hand category
 * tree is rebuilt from ClassDao each time refreshTree runs. A batch action sends the selected
 * goods ids through GoodsApi with a message code. ResultHandler then applies the reply to the
 * local database, reloads the list and broadcasts refresh intents. goodsList, currentClassId and
 * selectedGoods are shared by click handlers, background tasks and the handler, so each holds
 * whatever the latest load or action stored.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.KeyValuePair;
import app.model2.Sale;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.TreeNode;
import com.obnovia.xunxin.biz.qqcg.view.TreeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements OnClickListener itself only for the shelf/move button wired in initViews; every other
 * view gets its own anonymous listener.
 */
public class BatchOperationGoodsActivity extends BaseActivity2 implements OnClickListener {
	private TextView sortNormalText;
	private TextView typeText;
	private TextView goodsCountText;

	private RelativeLayout sortPriceLayout;
	private TextView sortPriceText;
	private ImageView sortPriceIcon;

	private RelativeLayout sortSalesLayout;
	private TextView sortSalesText;
	private ImageView sortSalesIcon;

	private RelativeLayout sortStorageLayout;
	private TextView sortStorageText;
	private ImageView sortStorageIcon;

	private TextView shelfButton;
	private ImageView selectAllCheck;// 全选按钮
	private RelativeLayout animLayout;
	private View animBackground;
	private ImageView typeImage;

	private ListView goodsListView;

	private ListView typeListView; // 商品分类列表

	private GoodsTypeAdapter mgoodsTypeAdapter;
	private TextView addClassButton;// 添加分类
	private TextView addClassText;
	private List<GoodsCategory> topClasses; // 一级商品分类集合

	/**
	 * True while the title bar shows the search box; the back key and the shelf-button fallback in
	 * onClick use it to decide whether to restore the full list.
	 */
	private boolean inSearchMode = false;
	private TitleBar2 titleBar;

	// TreeNode
	private TreeView treeView = null;
	/**
	 * Flat node list handed to TreeView.setNodes; buildClassTree replaces it on every rebuild.
	 */
	private ArrayList<TreeNode> treeNodes;
	private ScrollView treeScrollView;
	private LinearLayout classLayout;// 包括分类树

	/**
	 * List currently behind the adapter; reassigned by each load task on its worker thread, by
	 * searchGoods and by the back actions, and read by the sort buttons and select-all.
	 */
	private List<Goods2> goodsList;
	private LinearLayout loadingLayout;

	private GoodsAdapter adapter;

	private boolean defaultSort = true; // 默认排序
	/**
	 * Despite the names, each of these three flags records which direction the next tap on its
	 * button will use: price and storage start ascending, sales starts descending, and each tap
	 * flips only its own flag.
	 */
	private boolean priceSortDesc = false;// 按价格升序排序标识
	private boolean salesSortDesc = false;// 按销量升序排序标识
	private boolean storageSortDesc = false;// 按库存升序标识
	private int sortMode;// 排序标识，0默认，1价格升序，2价格降序，3销量降序，4销量升序，5库存升序，6库存降序

	private Context context;
	private IntentFilter intentFilter;

	/**
	 * Set in initData before any tree is built; buildClassTree uses it to turn dp sizes into
	 * pixels.
	 */
	private float density; // 屏幕密度
	private TextView selectedCountText;// 已选中多少件商品
	private EditText searchEditText;// 商品搜索输入框

	/**
	 * Read from the launching intent's openType extra in onCreate; showNormalTitle and
	 * showSearchTitle test it against 0, while onClick tests it against 1.
	 */
	private int openType = 0;// 0为批量下架，1为批量修改商品分类

	/**
	 * Synthetic root built in onResume with id 0 so that loadChildClasses can fetch the categories
	 * whose parent is 0.
	 */
	private GoodsCategory rootClass = null;

	/**
	 * Target picked in the category panel; its key is shown in the confirm dialog and its value is
	 * sent to the server, then written to each moved goods' categoryId in ResultHandler case 7.
	 */
	private KeyValuePair moveTargetClass = new KeyValuePair();

	/**
	 * Passed to GoodsAdapter, GoodsApi and SalesUploader; their results come back as messages on
	 * this handler.
	 */
	private ResultHandler handler = new ResultHandler(this);

	/**
	 * Captured right before a network request and read again in ResultHandler, so it must still
	 * hold the goods that were sent when the reply arrives.
	 */
	public List<Goods2> selectedGoods;
	// 当前商品分类列表
	private String currentClassId = "0";

	// 用于监听页面刷新情况
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Registered in onCreate and unregistered in onDestroy, so it reacts only while this
		// screen exists. A goods refresh reloads all on-sale goods whatever category is shown, and
		// a class refresh rebuilds the tree.
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新商品列表与分类列表
			if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
				new LoadAllGoodsTask().execute();
			}
			// 刷新分类树
			else if (intent.getAction().equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")) {
				refreshTree();
			}
		}
	};

	// 加载某个分类下的所有子分类
	// 递归加载商品分类
	private void loadChildClasses(GoodsCategory parentClass) {
		// Replaces parentClass.children with the query result; a null result leaves children null
		// and ends this branch. Recursion then descends only into children whose childCount field
		// is 0; the others are not descended into.
		parentClass.children = ClassDao.getInstance().getClassesByParentId(parentClass.id);
		if (parentClass.children == null) {
			return;
		}
		// 非叶子分类继续加载其子分类
		for (int i = 0; i < parentClass.children.size(); i++) {
			if (parentClass.children.get(i).childCount == 0) {
				loadChildClasses(parentClass.children.get(i));
			}
		}
	}

	// 根据分类树，构造分类视图，返回一个TreeNode数组
	private void buildClassTree(final List<GoodsCategory> classes, String syncFlag) {
		// Builds one TreeNode per row: the all-goods row, an unclassified row when such goods
		// exist, the categories in list order, and finally two zero-height nodes. classes must be
		// flat, with each top-level entry (parentId 0) followed by its descendants up to the next
		// top-level entry. count is the pixel offset of the next top-level row with every branch
		// collapsed, and each row stores its own offset under tag_second.
		treeNodes = null;
		treeNodes = new java.util.ArrayList<>();
		int parentId = 0;
		LayoutInflater inflater = LayoutInflater.from(context);
		int count = 0;
		// 第一级分类：所有商品
		RelativeLayout allClassRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.class_level_view,
				null);
		allClassRelativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));
		View topview = (View) allClassRelativeLayout.findViewById(R.id.top_view);
		topview.setVisibility(View.VISIBLE);
		ImageView clicked = (ImageView) allClassRelativeLayout.findViewById(R.id.clicked);
		clicked.setBackgroundResource(R.drawable.class_click_view_1);
		clicked.setVisibility(View.VISIBLE);
		TextView allClassTitle = (TextView) allClassRelativeLayout.findViewById(R.id.tv);
		// The add-class label and the missing click listener apply only when syncFlag is non-empty
		// and the list is empty; in every other case the row reads all goods and is clickable.
		if (!TextUtils.isEmpty(syncFlag) && (classes.size() == 0 || classes == null)) {
			allClassTitle.setText("添加分类");
			clicked.setVisibility(View.GONE);
		} else {
			allClassTitle.setText("全部商品");
		}
		allClassTitle.setTextColor(Color.rgb(0, 0, 0));
		final TreeNode allClassNode = new TreeNode(0, allClassRelativeLayout, null);
		// 	添加全部商品的TreeNode
		allClassNode.setWidth((int) (107 * density + 0.5f));
		allClassNode.setHeight((int) (49 * density + 0.5f));
		allClassNode.setId(0);

		if (!TextUtils.isEmpty(syncFlag) && (classes.size() == 0 || classes == null)) {

		} else {
			allClassRelativeLayout.setTag(R.id.tag_second, 0);
			allClassRelativeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The marker's visibility is read before toggleNode runs, so goods are
					// reloaded only when the marker was hidden at tap time; tapping an
					// already-marked row only toggles it.
					ImageView clicked = (ImageView) v.findViewById(R.id.clicked);
					int visible = clicked.getVisibility();
					if (visible == View.GONE)
						// 加载该分类所有商品
						new LoadAllGoodsTask().execute();

					currentClassId = "0";
					TextView title = (TextView) v.findViewById(R.id.tv);
					typeText.setText(title.getText().toString());
					// goodsList.size() is read at tap time; when a load was just started,
					// LoadAllGoodsTask overwrites this label once it finishes.
					goodsCountText.setText("(" + goodsList.size() + ")");
					treeView.toggleNode(allClassNode);
				}
			});
		}
		count += allClassNode.getHeight();
		treeNodes.add(allClassNode);
		// 添加未分类的TreeNode
		List<Goods2> unclassityGoods;

		// Queried on the calling thread, which is onPostExecute and so the UI thread; the
		// unclassified row is added only when this returns at least one goods.
		unclassityGoods = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
		if (unclassityGoods != null && unclassityGoods.size() > 0) {
			// 第一级分类：未分类
			RelativeLayout unclassClassRelativeLayout = (RelativeLayout) inflater.inflate(
					R.layout.class_level_view, null);
			unclassClassRelativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			ImageView clicked3 = (ImageView) unclassClassRelativeLayout.findViewById(R.id.clicked);
			clicked3.setBackgroundResource(R.drawable.class_click_view_1);
			TextView unclassClassTitle = (TextView) unclassClassRelativeLayout.findViewById(R.id.tv);
			unclassClassTitle.setText("未分类");
			unclassClassTitle.setTextColor(Color.rgb(0, 0, 0));
			final TreeNode unclassClassNode = new TreeNode(0, unclassClassRelativeLayout, null);
			// 	设置未分类商品的TreeNode
			unclassClassNode.setWidth((int) (107 * density + 0.5f));
			unclassClassNode.setHeight((int) (49 * density + 0.5f));
			unclassClassNode.setId(0);
			// Its offset equals the all-goods row height, since count holds only that row so far.
			unclassClassRelativeLayout.setTag(R.id.tag_second, count);
			unclassClassRelativeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView clicked = (ImageView) v.findViewById(R.id.clicked);
					int visible = clicked.getVisibility();
					if (visible == View.GONE)
						// load unclass goods.
						new LoadUnclassifiedGoodsTask().execute();

					currentClassId = "-1";
					TextView title = (TextView) v.findViewById(R.id.tv);
					typeText.setText(title.getText().toString());

					// The count shown comes from the list fetched when the tree was built, not
					// from the task just started.
					if (unclassityGoods != null) {
						goodsCountText.setText("(" + unclassityGoods.size() + ")");
					}
					treeView.toggleNode(unclassClassNode);
				}
			});
			unclassClassNode.isChecked = true;
			count += unclassClassNode.getHeight();
			treeNodes.add(unclassClassNode);

		}

		// The backward loop gives position 1 to every entry up to and including the last top-level
		// category. For rows A(top), a1, B(top), b1, b2 it marks b2, b1 and B, then stops. Clicks
		// on rows with position 1 scroll the tree to the bottom.
		if (classes != null && classes.size() > 0) {
			// 设置目录树所有叶子节点属性
			for (int i = classes.size() - 1; i >= 0; --i) {
				// 从末尾到最后一个一级分类都标记为末端分类
				classes.get(i).position = 1;
				if (classes.get(i).parentId == 0) {
					break;
				}
			}
			// parentId keeps the current top-level id so the inner loop can tell direct children
			// (parentId equal to it) from deeper rows.
			for (int i = 0; i < classes.size(); i++) {
				// 第一级分类
				if (classes.get(i).parentId == 0) {
					parentId = classes.get(i).id;
					RelativeLayout layerRelativeLayout1 = (RelativeLayout) inflater.inflate(
							R.layout.class_level_view, null);
					layerRelativeLayout1.setBackgroundColor(Color.rgb(255, 255, 255));
					ImageView clicked1 = (ImageView) layerRelativeLayout1.findViewById(R.id.clicked);
					clicked1.setBackgroundResource(R.drawable.class_click_view_1);
					TextView layerTitle = (TextView) layerRelativeLayout1.findViewById(R.id.tv);
					layerTitle.setText(classes.get(i).name);
					layerTitle.setTextColor(Color.rgb(0, 0, 0));
					// The category rides on the view tag so the click handler can read its id and
					// position.
					layerRelativeLayout1.setTag(R.id.tag_first, classes.get(i));
					final TreeNode levelNode1 = new TreeNode(0, layerRelativeLayout1, null);
					// 设置第一级商品的TreeNode
					levelNode1.setWidth((int) (107 * density + 0.5f));
					levelNode1.setHeight((int) (49 * density + 0.5f));
					levelNode1.setId(classes.get(i).id);
					layerRelativeLayout1.setTag(R.id.tag_second, count);
					layerRelativeLayout1.setOnClickListener(new OnClickListener() {
						private GoodsCategory c;

						@Override
						public void onClick(View v) {
							c = (GoodsCategory) v.getTag(R.id.tag_first);
							ImageView clicked = (ImageView) v.findViewById(R.id.clicked);
							int visible = clicked.getVisibility();
							if (visible == View.GONE)
								// 加载属于该分类的商品
								new LoadClassGoodsTask().execute("" + c.id);
							TextView title = (TextView) v.findViewById(R.id.tv);
							typeText.setText(title.getText().toString());
							treeView.toggleNode(levelNode1);
							// The scroll is posted, so it runs on a later pass of the UI thread's
							// message queue, after this click handler and its toggle have
							// returned.
							if (c.position == 1) {
								treeScrollView.post(new Runnable() {

									@Override
									public void run() {
										treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}

						}
					});
					// Only top-level rows advance count; second- and third-level rows take offsets
					// relative to their parent through levelTwoTag and levelThreeTag.
					count += levelNode1.getHeight();
					treeNodes.add(levelNode1);
					TreeNode levelNode2 = null;
					// 第三级分类的位置取其所属第二级分类的位置
					int levelThreeTag = count;
					// levelTwoTag starts just below this top-level row and grows by each
					// second-level height; levelThreeTag is set to the offset of the latest
					// second-level row, and its third-level children share it. At density 2.0 with
					// the top row at 0, a first child gets offset 98 and a second child 98 + 95 =
					// 193, since 47.5 dp rounds to 95 px.
					int levelTwoTag = levelThreeTag;
					// Scans forward from the top-level row and stops at the next top-level entry.
					for (int j = i + 1; j < classes.size(); j++) {
						if (classes.get(j).parentId == 0) {
							break;
						} else {
							// 第二级别分类,必须满足分类父类id为第一级类别的id
							if (classes.get(j).parentId == parentId) {
								RelativeLayout layerRelativeLayout2 = (RelativeLayout) inflater.inflate(
										R.layout.class_level_view, null);
								layerRelativeLayout2.setBackgroundColor(Color.rgb(245, 244, 235));
								ImageView clicked2 = (ImageView) layerRelativeLayout2
										.findViewById(R.id.clicked);
								clicked2.setBackgroundResource(R.drawable.class_click_view_2);
								TextView layerTitle1 = (TextView) layerRelativeLayout2.findViewById(R.id.tv);
								layerTitle1.setText(classes.get(j).name);
								layerTitle1.setTextColor(Color.rgb(0, 0, 0));
								levelNode2 = new TreeNode(0, layerRelativeLayout2, null);
								// 设置第二级商品的TreeNode
								levelNode2.setWidth((int) (107 * density + 0.5f));
								levelNode2.setHeight((int) (47.5 * density + 0.5f));
								levelNode2.setId(classes.get(j).id);
								// Here tag_first holds the node itself rather than the category,
								// so the handler toggles the node and loads goods by the node's
								// id.
								layerRelativeLayout2.setTag(R.id.tag_first, levelNode2);
								layerRelativeLayout2.setTag(R.id.tag_second, levelTwoTag);
								layerRelativeLayout2.setTag(R.id.tag_third, classes.get(j));
								layerRelativeLayout2.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										ImageView clicked = (ImageView) v.findViewById(R.id.clicked);
										int visible = clicked.getVisibility();
										TreeNode temp = (TreeNode) v.getTag(R.id.tag_first);
										treeView.toggleNode(temp);
										TextView title = (TextView) v.findViewById(R.id.tv);
										typeText.setText(title.getText().toString());
										GoodsCategory temp2 = (GoodsCategory) v.getTag(R.id.tag_third);
										if (temp2.position == 1) {
											treeScrollView.post(new Runnable() {

												@Override
												public void run() {
													treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
												}
											});

										}
										// The node is toggled before this check, but visible was
										// captured earlier, so the load decision still reflects
										// the state at tap time.
										if (visible == View.GONE)
											// 加载属于该分类的商品
											new LoadClassGoodsTask().execute("" + temp.getId());
									}
								});
								levelThreeTag = levelTwoTag;
								levelTwoTag += levelNode2.getHeight();
								levelNode2.setParent(levelNode1);
								treeNodes.add(levelNode2);
							}
							// 第三级分类
							else {
								// Any row in the branch whose parentId is not the top-level id
								// becomes a third-level row under the most recently built
								// second-level node.
								RelativeLayout layerRelativeLayout3 = (RelativeLayout) inflater.inflate(
										R.layout.class_level_view, null);
								layerRelativeLayout3.setBackgroundColor(Color.rgb(221, 218, 198));
								ImageView clicked3 = (ImageView) layerRelativeLayout3
										.findViewById(R.id.clicked);
								clicked3.setBackgroundResource(R.drawable.class_click_view_3);
								TextView layerTitle3 = (TextView) layerRelativeLayout3.findViewById(R.id.tv);
								layerTitle3.setText(classes.get(j).name);
								layerTitle3.setTextColor(Color.rgb(0, 0, 0));
								TreeNode levelNode3 = new TreeNode(0, layerRelativeLayout3, null);
								// 设置末端节点的TreeNode
								levelNode3.setWidth((int) (107 * density + 0.5f));
								levelNode3.setHeight((int) (46 * density + 0.5f));
								levelNode3.setId(classes.get(j).id);
								layerRelativeLayout3.setTag(R.id.tag_first, classes.get(j));
								layerRelativeLayout3.setTag(R.id.tag_second, levelThreeTag);
								layerRelativeLayout3.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										ImageView clicked = (ImageView) v.findViewById(R.id.clicked);
										TextView title = (TextView) v.findViewById(R.id.tv);
										typeText.setText(title.getText().toString());
										int visible = clicked.getVisibility();
										if (visible == View.GONE) {
											// 加载属于该分类的商品
											GoodsCategory c = (GoodsCategory) v.getTag(R.id.tag_first);
											new LoadClassGoodsTask().execute("" + c.id);
										}
										treeView.toggleNode(levelNode3);
									}
								});
								levelNode3.setParent(levelNode2);
								treeNodes.add(levelNode3);
							}
						}
					}
				}
			}

		}

		// 末尾添加两个高度为0的占位节点
		Button button = new Button(context);
		button.setText("item");
		button.setBackgroundColor(Color.BLACK);
		TreeNode newTreeNode = new TreeNode(0, button, null);
		newTreeNode.setHeight(0);
		treeNodes.add(newTreeNode);
		Button button1 = new Button(context);
		button1.setText("item");
		button1.setBackgroundColor(Color.BLACK);
		TreeNode newTreeNode1 = new TreeNode(0, button1, null);
		newTreeNode1.setHeight(0);
		treeNodes.add(newTreeNode1);
	}

	// -------------------内部类----------------------------------------------------------------
	// 默认排序规则：
	private class DefaultGoodsComparator implements Comparator<Goods2> {

		// 返回值：1 大于, 0 等于，-1小于
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {

			// Goods with a non-zero sort value come first, larger values ahead (sort 5 before sort
			// 3); goods with sort 0 follow, newest goodsAddTime first. Cases that do not return
			// early, such as lhs.sort greater than rhs.sort, fall through to -1, which puts lhs
			// first.
			int result = -1;
			if (lhs.sort != 0 && rhs.sort != 0) {
				if (rhs.sort == lhs.sort) {
					return 0;
				} else if (rhs.sort > lhs.sort) {
					return 1;
				}
			} else if (lhs.sort == 0 && rhs.sort != 0) {
				return 1;
			} else if (lhs.sort != 0 && rhs.sort == 0) {
				return -1;
			} else if (lhs.sort == 0 && rhs.sort == 0) {
				if (rhs.goodsAddTime == lhs.goodsAddTime) {
					return 0;
				} else if (rhs.goodsAddTime > lhs.goodsAddTime) {
					return 1;
				}
			}
			return result;
		}

	}

	/**
	 * 	默认排序
	 * 
	 * @param list
	 */
	private void sortByDefault(List<Goods2> list) {
		// Sorts in place; callers pass goodsList and then hand that same list to the adapter.
		Collections.sort(list, new DefaultGoodsComparator());
	}

	private void refreshTree() {
		// Detaches the old TreeView before a fresh one is inflated; the scroll view is looked up
		// again from the layout afterwards, so nulling it here only drops the old reference.
		if (treeScrollView != null) {
			treeScrollView.removeView(treeView);
			treeScrollView = null;
		}
		if (treeView != null) {
			treeView.removeAllViews();
			treeView = null;
		}
		treeView = (TreeView) LayoutInflater.from(context).inflate(R.layout.class_tree_view, null);
		treeView.setBackgroundColor(Color.rgb(241, 239, 240));
		// The new tree is attached only in LoadClassTreeTask.onPostExecute, after the categories
		// have been read off the UI thread.
		treeScrollView = (ScrollView) ((Activity) context).findViewById(R.id.scroll_layout);

		// 加载全部商品分类
		new LoadClassTreeTask().execute();
		typeText.setText("全部商品");
	}

	// 初始化按钮监听器
	private void initData() {
		// density must be set before LoadClassTreeTask reaches buildClassTree. This runs from
		// onCreate and again after a successful take-down, reloading both the tree and all on-sale
		// goods and setting the select-all listener again.
		density = getResources().getDisplayMetrics().density;

		// 显示加载中
		loadingLayout.setVisibility(View.VISIBLE);
		refreshTree();
		new LoadAllGoodsTask().execute();
		selectAllCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deselecting clears the adapter selection at once. Selecting goes through
				// CountSelectedTask, which hands the whole current goodsList to the adapter off
				// the UI thread and shows the count it returns.
				if (selectAllCheck.isSelected()) {
					selectAllCheck.setSelected(false);
					adapter.clearSelection();
					selectedCountText.setText("已选中0件商品");
				} else {
					loadingLayout.setVisibility(View.VISIBLE);
					selectAllCheck.setSelected(true);
					new CountSelectedTask().execute();
				}
			}
		});
	}

	private void showNormalTitle() {
		// Restores the category panel, the back and search buttons and the mode title; select-all
		// is unticked, but the adapter's selection is left as it is.
		inSearchMode = false;
		classLayout.setVisibility(View.VISIBLE);
		titleBar.reset();
		titleBar.setLeftVisibility(View.GONE);
		selectAllCheck.setSelected(false); // 取消全选

		if (openType == 0) {
			titleBar.setTitle("批量下架", Color.rgb(255, 255, 255));

		} else {
			titleBar.setTitle("批量移动", Color.rgb(255, 255, 255));
		}

		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setRightButton(R.drawable.search, new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchTitle();
			}
		});
		if (openType == 0) {
			shelfButton.setText("商品下架");

		} else {
			shelfButton.setText("更改分类");
		}

	}

	private void showSearchTitle() {
		// Hides the category tree and empties the list so that only search results appear; the
		// right button is cleared and hidden, and the search box takes the center of the title
		// bar.
		inSearchMode = true;
		classLayout.setVisibility(View.GONE);
		if (openType == 0) {
			shelfButton.setText("商品下架");

		} else {
			shelfButton.setText("更改分类");
		}

		adapter.clearGoods();
		goodsList = new ArrayList<>();

		selectAllCheck.setSelected(false); // 取消全选

		titleBar.clearRight();
		titleBar.setRightButton(0, null);
		titleBar.setRightVisibility(View.GONE);
		titleBar.setRightButton(0, null);
		if (openType == 0) {
			titleBar.setTitle("  ", Color.rgb(255, 255, 255));

		} else {
			titleBar.setTitle("  ", Color.rgb(255, 255, 255));
		}

		// Leaving search reloads all on-sale goods in default order whatever category was shown
		// before; currentClassId and the type label keep their earlier values.
		titleBar.setLeftButton(R.drawable.back_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重新刷新商品列表
				goodsList = GoodsDao.getInstance().getOnSaleGoods();
				sortByDefault(goodsList);
				adapter.replaceGoods(goodsList);
				goodsListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// 退回到默认标题栏
				showNormalTitle();
			}
		});
		View view = LayoutInflater.from(context).inflate(R.layout.search_top_view, null);
		titleBar.setCenterView(view);
		searchEditText = (EditText) view.findViewById(R.id.search_et);
		// Tapping the box clears its text, which reaches afterTextChanged as empty text and so
		// leaves the current results.
		searchEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("onTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Empty text runs no search, so deleting the query keeps the last results on
				// screen; any other change runs searchGoods at once.
				if (editable != null && editable.length() > 0) {
					searchGoods(editable.toString().trim());
				}
			}
		});

	}

	private void initViews() {
		// 商品分类动画view
		animLayout = (RelativeLayout) findViewById(R.id.goods_rl);
		animBackground = findViewById(R.id.goods_rl_bg);
		animBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGoodsPanel();
			}
		});

		typeImage = (ImageView) findViewById(R.id.type_image);
		typeImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGoodsPanel();
			}
		});

		typeListView = (ListView) findViewById(R.id.list_type);
		addClassButton = (TextView) findViewById(R.id.start_add_class_bt);
		addClassText = (TextView) findViewById(R.id.start_add_class_tv);

		goodsListView = (ListView) findViewById(R.id.listview);
		// The adapter receives the handler, so its messages are handled by ResultHandler.
		adapter = new GoodsAdapter(context, handler);

		selectedCountText = (TextView) findViewById(R.id.goods_select);
		// 下架/更改分类按钮
		shelfButton = (TextView) findViewById(R.id.shangjia_bt);
		shelfButton.setOnClickListener(this);

		loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
		// 全选按钮
		selectAllCheck = (ImageView) findViewById(R.id.selectall_check);

		// 分类树和搜索按钮所在layout
		classLayout = (LinearLayout) findViewById(R.id.class_layout);
		typeText = (TextView) findViewById(R.id.type_tv);
		goodsCountText = (TextView) findViewById(R.id.goods_num);

		// 默认排序按钮
		sortNormalText = (TextView) findViewById(R.id.sort_normal);
		sortNormalText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-sorts only when another order is active, but resets all three direction flags
				// either way, so the next price, sales or storage tap starts from its first
				// direction.
				if (defaultSort == false) {
					defaultSort = true;
					sortMode = 0;
					sortByDefault(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					sortNormalText.setTextColor(Color.rgb(164, 1, 1));
					sortPriceText.setTextColor(Color.BLACK);
					sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_n);

					sortStorageText.setTextColor(Color.BLACK);
					sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_n);

					sortSalesText.setTextColor(Color.BLACK);
					sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_n);

				}
				priceSortDesc = false;
				salesSortDesc = false;
				storageSortDesc = false;

			}
		});
		// 价格排序布局
		sortPriceLayout = (RelativeLayout) findViewById(R.id.sort_way_price);
		sortPriceText = (TextView) findViewById(R.id.sort_way_price_tv);
		sortPriceIcon = (ImageView) findViewById(R.id.sort_way_price_img);
		sortPriceLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap sorts ascending and sets the flag so the next tap sorts
				// descending; the list is sorted in place and given back to the adapter.
				if (priceSortDesc == false) {
					sortMode = 1;
					sortByPriceAsc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					priceSortDesc = true;
				} else {
					sortMode = 2;
					sortByPriceDesc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					priceSortDesc = false;
				}
				defaultSort = false;
				sortNormalText.setTextColor(Color.BLACK);
				sortPriceText.setTextColor(Color.rgb(164, 1, 1));
				sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_p);

				sortStorageText.setTextColor(Color.rgb(0, 0, 0));
				sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_n);

				sortSalesText.setTextColor(Color.rgb(0, 0, 0));
				sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});

		// 销量排序布局
		sortSalesLayout = (RelativeLayout) findViewById(R.id.sort_way_sales);
		sortSalesText = (TextView) findViewById(R.id.sort_way_sales_tv);
		sortSalesIcon = (ImageView) findViewById(R.id.sort_way_sales_img);
		sortSalesLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sales starts with descending on the first tap, unlike price and storage.
				if (salesSortDesc == false) {
					sortMode = 3;
					sortBySalesDesc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					salesSortDesc = true;
				} else {
					sortMode = 4;
					sortBySalesAsc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					salesSortDesc = false;
				}
				defaultSort = false;
				sortNormalText.setTextColor(Color.BLACK);
				sortPriceText.setTextColor(Color.rgb(0, 0, 0));
				sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_n);

				sortSalesText.setTextColor(Color.rgb(164, 1, 1));
				sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_p);

				sortStorageText.setTextColor(Color.rgb(0, 0, 0));
				sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_n);

			}
		});
		// 库存排序布局
		sortStorageLayout = (RelativeLayout) findViewById(R.id.sort_way_storage);
		sortStorageText = (TextView) findViewById(R.id.sort_way_storage_tv);
		sortStorageIcon = (ImageView) findViewById(R.id.sort_way_storage_img);
		sortStorageLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap sorts ascending by storage, which puts goods with storage -1 last
				// (see AscendingSeqComparator).
				if (storageSortDesc == false) {
					sortMode = 5;
					sortByStorageAsc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					storageSortDesc = true;
				} else {
					sortMode = 6;
					sortByStorageDesc(goodsList);
					adapter.replaceGoods(goodsList);
					adapter.notifyDataSetChanged();
					storageSortDesc = false;
				}
				defaultSort = false;
				sortNormalText.setTextColor(Color.BLACK);

				sortStorageText.setTextColor(Color.rgb(164, 1, 1));
				sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_p);

				sortPriceText.setTextColor(Color.rgb(0, 0, 0));
				sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_n);

				sortSalesText.setTextColor(Color.rgb(0, 0, 0));
				sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});
	}

	protected void searchGoods(String name) {
		// 从数据库中搜索该商品
		goodsList = GoodsDao.getInstance().searchGoods(name); // 商品搜索接口
		// The query runs on the UI thread; results get default order and the adapter is set on the
		// list view again.
		sortByDefault(goodsList);
		adapter.replaceGoods(goodsList);
		goodsListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Static, holding a weak reference, so queued messages do not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped. Codes: 1 selection changed, 5
	 * take-down reply, 6 promotion removal reply, 7 category move reply.
	 */
	static class ResultHandler extends Handler {
		WeakReference<BatchOperationGoodsActivity> framentReference;

		ResultHandler(BatchOperationGoodsActivity activity) {
			framentReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BatchOperationGoodsActivity activity = framentReference.get();
			if (activity == null) {
				return;
			}

			HttpResult result;
			switch (msg.what) {
			case 1:
				int sns = activity.adapter.getSelectedCount();
				activity.selectedCountText.setText("已选中" + sns + "件商品");
				break;
			case 5:// 批量下架
				result = (HttpResult) msg.getData().getSerializable("result");
				// On success each selected goods is marked with goodsState 0 and saved locally,
				// and those with a promotion (salesId not 0) are collected for removal.
				if (result.isSuccess()) {
					List<Sale> salesList = new ArrayList<>();
					for (int i = 0; i < activity.selectedGoods.size(); i++) {
						// 标记为已下架
						activity.selectedGoods.get(i).goodsState = 0;
						GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
						if (activity.selectedGoods.get(i).promotion.salesId != 0) {
							salesList.add(activity.selectedGoods.get(i).promotion);
						}
					}

					// When there are promotions to remove, the store notification and sync command
					// wait for the SalesUploader reply as code 6; without any, they are sent now,
					// and an exception there is only logged.
					if (salesList.size() > 0) {
						SalesUploader salesUploader = new SalesUploader(activity.context, activity.handler);
						salesUploader.deleteSales(salesList, activity.handler, 6);
					} else {

						try {
							// 后台发送广播通知小店刷新商品消息
							XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance()
									.getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
							XunXinBizApplication.postSyncCommand(11);
						} catch (Exception e2) {
							e2.printStackTrace();

						}

					}
					activity.adapter.clearSelection();
					activity.selectedCountText.setText("已选中0件商品");
					// 下架分类商品成功后，刷新商品
					activity.initData();
					Intent intent3 = new Intent();
					intent3.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
					activity.context.sendBroadcast(intent3);
					Intent intent2 = new Intent();
					intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
					// 发送广播刷新下架列表
					activity.context.sendBroadcast(intent2);

					activity.loadingLayout.setVisibility(View.GONE);

				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "下架商品失败" + result.message, Toast.LENGTH_SHORT).show();
				}
				break;
			case 6://修改促销
				result = (HttpResult) msg.getData().getSerializable("result");

				// Reached only after a take-down that had promotions; on failure the goods stay
				// off sale locally, only a toast is shown, and no store notification or sync
				// command is sent.
				if (result.isSuccess()) {
					// 发送广播，刷新营销界面
					Intent intentt33 = new Intent();
					intentt33.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
					activity.context.sendBroadcast(intentt33);

					// 后台发送广播通知小店刷新商品消息
					XunXinBizApplication.sendBroadcastBean(
							String.valueOf(AppSettings.getInstance().getStoreId()),
							BroadcastBean.RoleType.all, 106, "商品");
					XunXinBizApplication.postSyncCommand(11);
				} else {
					Toast.makeText(activity.context, "商品下架成功，但取消该商品促销时失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:// 移动分类
				result = (HttpResult) msg.getData().getSerializable("result");

				if (result.isSuccess()) {
					// 修改本地商品表的分类id
					for (int i = 0; i < activity.selectedGoods.size(); i++) {
						// Each moved goods takes the chosen category value locally; reloadGoods
						// then reloads whichever category is shown, so moved goods can drop out of
						// it.
						activity.selectedGoods.get(i).categoryId = activity.moveTargetClass.value;
						GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
					}

					// 清除所有选中商品
					activity.adapter.clearSelection();
					activity.selectedCountText.setText("已选中0件商品");
					// 重新加载商品列表
					activity.reloadGoods();

					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
					activity.context.sendBroadcast(intent);
					activity.loadingLayout.setVisibility(View.GONE);
					Toast.makeText(activity.context, "更改商品分类成功", Toast.LENGTH_SHORT).show();

					// 后台发送广播通知小店刷新商品消息
					XunXinBizApplication.sendBroadcastBean(
							String.valueOf(AppSettings.getInstance().getStoreId()),
							BroadcastBean.RoleType.all, 106, "商品");
					XunXinBizApplication.postSyncCommand(11);

				} else {
					Toast.makeText(activity.context, "更改商品分类失败", Toast.LENGTH_SHORT).show();
					activity.loadingLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	}

	// 加载全部商品的异步任务
	public class LoadAllGoodsTask extends AsyncTask<String, String, List<Goods2>> {

		/**
		 * Assigns goodsList from the worker thread before the UI gets the result; the list is
		 * already in default order when it arrives.
		 */
		@Override
		protected List<Goods2> doInBackground(String... params) {
			goodsList = GoodsDao.getInstance().getOnSaleGoods();
			sortByDefault(goodsList);
			return goodsList;

		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			// Since the list arrives in default order, the sort indicators and every direction
			// flag are reset to match it.
			loadingLayout.setVisibility(View.GONE);
			adapter.replaceGoods(result);
			goodsListView.setAdapter(adapter);
			goodsCountText.setText("(" + result.size() + ")");
			// 	排序恢复默认状态
			sortNormalText.setTextColor(Color.rgb(164, 1, 1));
			sortPriceText.setTextColor(Color.BLACK);
			sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_n);

			sortSalesText.setTextColor(Color.BLACK);
			sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_n);

			sortStorageText.setTextColor(Color.BLACK);
			sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_n);

			defaultSort = true;
			priceSortDesc = false;
			salesSortDesc = false;
			storageSortDesc = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * adapter.setGoods runs on the worker thread, and its return value is shown as the selected
	 * count.
	 */
	public class CountSelectedTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return adapter.setGoods(goodsList);
		}

		@Override
		protected void onPostExecute(Integer result) {
			loadingLayout.setVisibility(View.GONE);
			selectedCountText.setText("已选中" + result + "件商品");
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	// 	加载某个分类商品的异步任务
	private class LoadClassGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		/**
		 * Records the category first, so a later reloadGoods returns to it. Unlike
		 * LoadAllGoodsTask, it leaves the sort indicators and flags as they were.
		 */
		@Override
		protected List<Goods2> doInBackground(String... params) {
			currentClassId = params[0];
			goodsList = GoodsDao.getInstance().getGoodsByClass(params[0]);
			// 默认排序
			sortByDefault(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			goodsCountText.setText("(" + result.size() + ")");
			adapter.replaceGoods(result);
			goodsListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	// 	加载未分类商品的异步任务
	private class LoadUnclassifiedGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		/**
		 * Works like LoadClassGoodsTask, but reads goods from the unclassified query and records
		 * -1 as the current class.
		 */
		@Override
		protected List<Goods2> doInBackground(String... params) {
			// 	未分类标志为-1
			currentClassId = "-1";
			goodsList = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
			// 	默认排序
			sortByDefault(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			goodsCountText.setText("(" + result.size() + ")");
			adapter.replaceGoods(result);
			goodsListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads every category off the UI thread. onPostExecute then builds the nodes and swaps the
	 * new TreeView into the scroll view, or hides the whole category area when there are none.
	 */
	private class LoadClassTreeTask extends AsyncTask<String, String, List<GoodsCategory>> {

		@Override
		protected List<GoodsCategory> doInBackground(String... params) {
			return ClassDao.getInstance().getAllClasses();
		}

		@Override
		protected void onPostExecute(List<GoodsCategory> result) {
			if (result != null && result.size() != 0) {
				classLayout.setVisibility(View.VISIBLE);
				buildClassTree(result, "sync");
				treeView.removeAllViews();
				// The scroll view is emptied before the tree is added, because a ScrollView
				// accepts only one direct child.
				treeScrollView.removeAllViews();
				treeView.setNodes(treeNodes);
				treeView.setAnimationDuration(150);
				treeScrollView.addView(treeView);
				// Posted so the scroll to the top runs after the newly added tree has been queued
				// for layout.
				treeScrollView.post(new Runnable() {

					@Override
					public void run() {
						treeScrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			} else {
				classLayout.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}
	}

	// 各种排序规则

	/**
	* 正序
	 *
	 */
	public  class AscendingPriceComparator implements Comparator<Goods2> {

		// 返回值：1 大于, 0 等于，-1小于
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {

			// Goods whose state is above 0 are compared by their promotion's newPrice, others by
			// goodsPrice. A goods priced 20 with state 1 and newPrice 15 therefore sorts before
			// one priced 18 with state 0.
			double price1, price2;
			if (lhs.state > 0) {
				price1 = lhs.promotion.newPrice;

			}else {
				price1 = lhs.goodsPrice;
			}

			if (rhs.state > 0) {
				price2 = rhs.promotion.newPrice;

			}else {
				price2 = rhs.goodsPrice;
			}
			return price1 == price2 ? 0 : price1 > price2 ? 1 : -1;
		}
	}

	/**
	* 倒序
	 *
	 */
	public  class DescendingPriceComparator implements Comparator<Goods2> {

		// 返回值：1 大于, 0 等于，-1小于
		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Uses the same effective price as the ascending version with the result reversed;
			// equal prices return 0 and keep their existing order, since Collections.sort is
			// stable.
			double price1, price2;
			if (lhs.state > 0) {
				price1 = lhs.promotion.newPrice;

			}else {
				price1 = lhs.goodsPrice;
			}

			if (rhs.state > 0) {
				price2 = rhs.promotion.newPrice;

			}else {
				price2 = rhs.goodsPrice;
			}
			return price1 == price2 ? 0 : price1 < price2 ? 1 : -1;
		}
	}

	/**
	 * 正序
	 *
	 */
	public  class AscendingWeightComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Compares salesVol only; sortBySalesAsc uses it.
			return lhs.salesVol == rhs.salesVol ? 0 : lhs.salesVol > rhs.salesVol ? 1 : -1;
		}
	}

	/**
	 * 倒序
	 *
	 */

	public class DescendingWeightComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// Reversed salesVol order; a sales button's first tap uses it through sortBySalesDesc.
			return lhs.salesVol == rhs.salesVol ? 0 : lhs.salesVol < rhs.salesVol ? 1 : -1;
		}
	}

	/**
	 * 正序
	 *
	 */
	public class AscendingSeqComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {

			// Storage -1 is mapped to Integer.MAX_VALUE, so it sorts after every real count:
			// storages 5, -1, 2 come out as 2, 5, -1.
			int  r1 = lhs.goodsStorage, r2 = rhs.goodsStorage;

			if (r1 == -1) {
				r1 = Integer.MAX_VALUE;
			}
			if (r2 == -1) {
				r2 = Integer.MAX_VALUE;
			}
			if (r1 == r2) {
				return 0;
			}else if (r1 > r2) {
				return 1;
			}

			return -1;
		}
	}

	/**
	 * 倒序
	 *
	 */
	public class DescendingSeqComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 lhs, Goods2 rhs) {
			// The same mapping puts -1 first in this order: 5, -1, 2 become -1, 5, 2.
			int r1 = lhs.goodsStorage, r2 = rhs.goodsStorage;

			if (r1 == -1) {
				r1 = Integer.MAX_VALUE;
			}
			if (r2 == -1) {
				r2 = Integer.MAX_VALUE;
			}
			if (r1 == r2) {
				return 0;
			}else if (r1 < r2) {
				return 1;
			}

			return -1;
		}
	}
	// -------------------------------


	/**
	 * 价格升序
	 *
	 * @param list
	 */
	public  void sortByPriceAsc(List<Goods2> list) {
		Collections.sort(list, new AscendingPriceComparator());
	}

	/**
	 * 价格降序
	 * 
	 * @param list
	 */
	public  void sortByPriceDesc(List<Goods2> list) {
		Collections.sort(list, new DescendingPriceComparator());
	}

	/**
	 * 销量升序
	 * 
	 * @param list
	 */
	public void sortBySalesAsc(List<Goods2> list) {
		Collections.sort(list, new AscendingWeightComparator());
	}

	/**
	 * 销量降序
	 * 
	 * @param list
	 */
	public void sortBySalesDesc(List<Goods2> list) {
		Collections.sort(list, new DescendingWeightComparator());
	}

	/**
	 * 库存升序
	 * 
	 * @param list
	 */
	public void sortByStorageAsc(List<Goods2> list) {
		Collections.sort(list, new AscendingSeqComparator());
	}

	/**
	 * 库存降序
	 * 
	 * @param list
	 */
	public void sortByStorageDesc(List<Goods2> list) {
		Collections.sort(list, new DescendingSeqComparator());
	}

	protected void reloadGoods() {
		// Picks the load task from currentClassId: "0" means all goods, "-1" unclassified goods,
		// anything else the stored category id. Called after a successful category move.
		if (currentClassId.equalsIgnoreCase("0")) {
			new LoadAllGoodsTask().execute();
		} else if (currentClassId.equalsIgnoreCase("-1")) {
			new LoadUnclassifiedGoodsTask().execute();
		} else {
			new LoadClassGoodsTask().execute("" + currentClassId);
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Only the shelf/move button is routed here. In move mode it requires a selection and then
		// slides the category panel in or out; in take-down mode it asks for confirmation and
		// sends the selected ids with code 5.
		if (v.getId() == R.id.shangjia_bt) {
			if (openType == 1) {
				if (adapter.getSelectedCount() == 0) {
					Toast.makeText(context, "您没有选择商品！", Toast.LENGTH_LONG).show();
					return;
				}
				if (animLayout.getVisibility() == View.GONE) {

					animLayout.setVisibility(View.VISIBLE);
					animBackground.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.catslist_show);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
					animLayout.startAnimation(anim);
				} else {

					// Hiding mirrors hideGoodsPanel: the background goes at animation start, the
					// panel only at its end, so the panel stays visible while it slides out.
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							animBackground.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animLayout.setVisibility(View.GONE);
						}
					});
					animLayout.startAnimation(anim);
				}

			}
			// 商品批量下架
			else {
				// 显示背景
				loadingLayout.setVisibility(View.VISIBLE);

				// The loading overlay shown above stays up until ResultHandler case 5 or the
				// cancel button hides it.
				int sns = adapter.getSelectedCount();
				if (sns == 0) {
					Toast.makeText(context, "您没有选择商品！", Toast.LENGTH_LONG).show();
					loadingLayout.setVisibility(View.GONE);
					return;
				}
				selectedGoods = adapter.getSelectedGoods();
				// Goes on only when the adapter's selected list matches its selected count;
				// otherwise search mode falls back to the full list and normal mode shows a
				// failure toast.
				if (selectedGoods.size() == sns) {
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					dialog.setMessage("确定下架" + sns + "个商品？");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {
							dialog.dismiss();
							List<String> params = new ArrayList<>();
							for (int i = 0; i < selectedGoods.size(); i++) {
								// Ids are sent as strings; selectedGoods stays set so that
								// ResultHandler updates these same goods on success.
								params.add(selectedGoods.get(i).goodsId + "");
							}
							new GoodsApi(context, handler, 5).downGoodsList(params);
						}
					}, "确定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {
							loadingLayout.setVisibility(View.GONE);
						}
					}, "取消");
					dialog.show();

				} else {

					if (inSearchMode) {
						loadingLayout.setVisibility(View.GONE);
						// 重新刷新商品列表
						goodsList = GoodsDao.getInstance().getOnSaleGoods();
						sortByDefault(goodsList);
						adapter.replaceGoods(goodsList);
						goodsListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						// 退回到默认标题栏
						showNormalTitle();
					} else {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
					}

				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: openType is read before initViews and showNormalTitle use it,
		// titleBar must exist before showNormalTitle, and initData needs the views from initViews.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_operation_goods_activity);
		context = this;

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
		context.registerReceiver(broadcastReceiver, intentFilter);

		openType = getIntent().getIntExtra("openType", 0);
		initViews();

		titleBar = getTitleBar();
		showNormalTitle();

		initData();

	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate.
		super.onDestroy();
		context.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In search mode the back key restores the full on-sale list and the normal title and
		// consumes the key; otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && inSearchMode) {
			// 重新刷新商品列表
			goodsList = GoodsDao.getInstance().getOnSaleGoods();
			sortByDefault(goodsList);
			adapter.replaceGoods(goodsList);
			goodsListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// 退回到默认标题栏
			showNormalTitle();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 加载一级分类列表
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, so returning from GoodsClassActivity rebuilds the move panel. The
		// synthetic root has id 0, so loadChildClasses queries the children of id 0.
		rootClass = new GoodsCategory();
		rootClass.id = 0;
		rootClass.parentId = -1;
		rootClass.depth = 0;
		rootClass.children = new ArrayList<>();
		rootClass.name = "Root";
		loadChildClasses(rootClass);

		topClasses = new ArrayList<>();
		// The fresh list is replaced at once by the root's children, which can be null when the
		// query returns none.
		topClasses = rootClass.children;

		// 监听底部的分类选择事件
		if (topClasses != null && topClasses.size() > 0) {
			typeListView.setVisibility(View.VISIBLE);

			addClassText.setVisibility(View.GONE);
			addClassButton.setVisibility(View.GONE);

			mgoodsTypeAdapter = new GoodsTypeAdapter(BatchOperationGoodsActivity.this, topClasses);
			typeListView.setAdapter(mgoodsTypeAdapter);
			mgoodsTypeAdapter.notifyDataSetChanged();

			typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen pair is read from the adapter's items and stays in
					// moveTargetClass until the code 7 reply is handled.
					moveTargetClass = mgoodsTypeAdapter.items.get(position);
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					dialog.setMessage("确定移动到:" + moveTargetClass.key + "?");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {
							dialog.dismiss();
							loadingLayout.setVisibility(View.VISIBLE);
							// The selection is read again at confirm time; the panel closes
							// without animation whether or not a request was sent.
							selectedGoods = adapter.getSelectedGoods();
							if (selectedGoods.size() == 0) {
								Toast.makeText(context, "请选择商品", Toast.LENGTH_SHORT).show();
								loadingLayout.setVisibility(View.GONE);
							} else {
								List<String> params = new ArrayList<>();
								for (int i = 0; i < selectedGoods.size(); i++) {
									params.add(selectedGoods.get(i).goodsId + "");
								}
								GoodsApi goodsApi = new GoodsApi(context, handler, 7);
								goodsApi.removeClassGoods(params, moveTargetClass.value);
							}
							animLayout.setVisibility(View.GONE);
							animBackground.setVisibility(View.GONE);
						}
					}, "确定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {

						@Override
						public void onClick() {

						}
					}, "取消");
					dialog.show();
				}
			});
		} else {
			// 	添加分类
			addClassText.setVisibility(View.VISIBLE);
			addClassButton.setVisibility(View.VISIBLE);
			addClassButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, GoodsClassActivity.class);
					startActivity(intent);
				}
			});
		}
		super.onResume();
	}

	/**
	 * 隐藏商品分类列表动画
	 */
	public void hideGoodsPanel() {
		// The background hides as the slide starts, the panel only when it ends.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animBackground.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animLayout.setVisibility(View.GONE);
			}
		});
		animLayout.startAnimation(anim);
	}
}
