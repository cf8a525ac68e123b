/*
 * Lets the user pick on-sale goods from the local goods database, browse them through a category
 * tree, sort or search them, and return the chosen goods IDs to the caller with setResult.
 * onCreate reads an optional selection cap and a filter mode from the intent, builds the views,
 * and then starts two background loads: one for the category tree and one for the goods. Every
 * goods loader applies the same filter, sorts by priority and hands the list to GoodsAdapter. The
 * loaders and the sort buttons share goodsList, and currentClassId records which loader
 * reloadGoods should run again. ResultHandler applies selection-count updates and network replies
 * (move to another category, take off shelf, cancel promotion), and onResume builds the list of
 * target categories for the move panel.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class SendGoodsActivity extends BaseActivity2 implements
		OnClickListener {
	private LinearLayout loadingLayout;
	private RelativeLayout goodsPanel;
	private View goodsPanelBackground;
	private ListView typeListView;
	private TextView addClassText;
	private TextView addClassButton;
	private LinearLayout classLayout;
	private TextView goodsCountText;
	/**
	 * Filled from the adapter just before a network request and read again by ResultHandler cases
	 * 5 and 7 when the reply arrives, so it must not be replaced while a request is pending.
	 */
	public List<Goods2>  selectedGoods;
	private TextView shelfButton;
	private Context context;
	private List<GoodsCategory> classLevels;
	private GoodsTypeAdapter typeAdapter; 
	private TitleBar2 titleBar;
	private ScrollView scrollView;
	private TreeView treeView = null;
	private List<Goods2> goodsList;
	private GoodsAdapter goodsAdapter;
	private ListView goodsListView;
	private TextView normalSortText;
	private RelativeLayout priceSortLayout;
	private TextView priceSortText;
	private ImageView priceSortImage;
	private RelativeLayout salesSortLayout;
	private TextView salesSortText;
	private ImageView salesSortImage;
	private RelativeLayout storageSortLayout;
	private TextView storageSortText;
	private ImageView storageSortImage;
	/**
	 * Set to 0 for the default order and 1 to 6 for price ascending/descending, sales
	 * descending/ascending and storage ascending/descending, in the order the sort handlers assign
	 * them.
	 */
	private int sortMode;
	private TextView typeNameText;
	 
	/**
	 * True while the search box replaces the title; the back key and the confirm button use it to
	 * leave search mode rather than finish or fail.
	 */
	private boolean searching = false;
	private EditText searchEdit;
	/**
	 * The three toggle flags decide the direction of the next click on their sort button; false
	 * means the first direction of that button is used next.
	 */
	private boolean defaultSort = true;
	private boolean priceSortToggled=false;
	private boolean salesSortToggled=false;
	private boolean storageSortToggled=false;
	/**
	 * Handed to the adapter and to network helpers so their replies reach ResultHandler on the
	 * main thread.
	 */
	private ResultHandler handler = new ResultHandler(this);
	private GoodsCategory rootClass = null;

	/**
	 * Category picked in the move panel; its key is shown in the confirm dialog and its value is
	 * both sent in the move request and written into each moved good on success.
	 */
	private KeyValuePair targetClass = new KeyValuePair();

	/**
	 * Rebuilt by each buildClassTree call and then given to the TreeView.
	 */
	private ArrayList<TreeNode> treeItems;
	/**
	 * "0" means all goods, "-1" means unclassified goods, and any other value is a category id;
	 * reloadGoods dispatches on it.
	 */
	private String currentClassId ="0";//商品分类当前分类id 
	/**
	 * Screen density used to turn the row sizes in dp into pixels; set in initData before any tree
	 * is built.
	 */
	private  float  density;
	/**
	 * Maximum number of goods that may be confirmed, read from the "goodnum" extra; 0 means no cap
	 * and 1 also hides the select-all controls.
	 */
	private int goodNum = 0;  
	private TextView selectedCountText;
	private ImageView typeImage;
	private ImageView selectAllCheck;
	/**
	 * Registered in onCreate and unregistered in onDestroy; one action reloads all goods and the
	 * other rebuilds the category tree.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")){
				new LoadAllGoodsTask().execute();
			}else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")){
				reloadClassTree();
			}
		}
	};
	private IntentFilter intentFilter; 
	/**
	 * Filter mode from the "limit" extra, applied by every goods loader; see
	 * LoadAllGoodsTask.doInBackground for what each value keeps.
	 */
	private int limit = 0;
	
	
    /**
     * Walks down from clazz, replacing its children with the DAO's list for its memberId, and
     * recurses only into children whose childCount is 0; a null result from the DAO ends that
     * branch.
     */
    private void loadSubclasses(GoodsCategory clazz)
    {
        clazz.children = ClassDao.getInstance().getClassesByParentId(clazz.memberId);
        if(clazz.children == null)
        {
            return;
        }
        for(int i = 0; i < clazz.children.size(); i++)
        {
            if(clazz.children.get(i).childCount==0)
                loadSubclasses(clazz.children.get(i));
        }
    }

	private void buildClassTree(List<GoodsCategory> classes,String pro) {
		// A new list on every call, so rebuilding the tree never adds rows to the previous set.
		treeItems = null;
		treeItems = new ArrayList<TreeNode>();

		// The first row always stands for all goods; its offset tag is 0.
		RelativeLayout root1 = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.class_level_view, null);
		root1.setBackgroundColor(Color.rgb(255, 255, 255));
		View topView = root1.findViewById(R.id.top_view);
		topView.setVisibility(View.VISIBLE);
		ImageView img = (ImageView) root1.findViewById(R.id.clicked);
		img.setBackgroundResource(R.drawable.class_click_view_1);
		img.setVisibility(View.VISIBLE);
		TextView tv = (TextView) root1.findViewById(R.id.tv);

		// With a non-empty pro and no classes, this row becomes the add-category label with its
		// marker hidden; LoadClassTreeTask passes "sync" and only non-empty lists, so there it
		// always shows the all-goods label.
		if (!TextUtils.isEmpty(pro) && (classes.size() == 0 || classes == null)) {
			tv.setText("添加分类");
			img.setVisibility(View.GONE);
		} else {
			tv.setText("全部商品");
		}
		tv.setTextColor(Color.rgb(0, 0, 0));
		int level = 0;
		final TreeNode node = new TreeNode(level, root1, null);
		// Converts 49 dp to pixels with rounding: at density 2.0 that is 98.5, cut to 98; at 1.5
		// it is 73.5 + 0.5, giving 74.
		int nodeHeight = (int) (49 * density + 0.5f);
		int nodeWidth = (int) (107 * density + 0.5f);
		node.setWidth(nodeWidth);
		node.setHeight(nodeHeight);
		node.setId(0);

		// The click handler is attached under the opposite condition of the label test above, so
		// the add-category variant of the row does not react to clicks.
		if (TextUtils.isEmpty(pro) || classes.size() != 0 && classes != null) {
			root1.setTag(R.id.tag_second, 0);
			root1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The goods are reloaded only while the marker image is hidden, so clicking a
					// row whose marker is showing only toggles the node.
					ImageView img = (ImageView) v.findViewById(R.id.clicked);
					int f = img.getVisibility();
					if (f == View.GONE) {
						new LoadAllGoodsTask().execute();
					}
					currentClassId = "0";
					TextView tv = (TextView) v.findViewById(R.id.tv);
					typeNameText.setText(tv.getText().toString());
					// goodsList may still hold the previous selection here because
					// LoadAllGoodsTask has only been started, so the count can show the old size
					// until the task finishes.
					goodsCountText.setText("(" + goodsList.size() + ")");
					treeView.toggleNode(node);
				}
			});
		}
		// h is the running sum of row heights, that is, the vertical offset in pixels where the
		// next row starts; each row keeps its offset in the tag_second tag.
		int h = node.getHeight() + 0;
		treeItems.add(node);

		GoodsDao dao = null;
		// This DAO query runs on the thread that calls buildClassTree, which is the UI thread when
		// it is called from LoadClassTreeTask.onPostExecute.
		final List<Goods2> gsds = dao.getInstance().getUnclassifiedOnSaleGoods();// 获取未分类所有商品
		if (gsds != null) {
			if (gsds.size() > 0) {
				RelativeLayout root = (RelativeLayout) LayoutInflater.from(
						context).inflate(R.layout.class_level_view, null);
				root.setBackgroundColor(Color.rgb(255, 255, 255));

				ImageView img0 = (ImageView) root.findViewById(R.id.clicked);
				img0.setBackgroundResource(R.drawable.class_click_view_1);
				TextView tv0 = (TextView) root.findViewById(R.id.tv);
				tv0.setText("未分类");
				tv0.setTextColor(Color.rgb(0, 0, 0));

				int level0 = 0;
				final TreeNode node0 = new TreeNode(level0, root, null);
				int nodeWidth0 = (int) (107 * density + 0.5f);
				int nodeHeight0 = (int) (49 * density + 0.5f);
				node0.setWidth(nodeWidth0);
				node0.setHeight(nodeHeight0);
				node0.setId(0);

				// The unclassified row starts right below the all-goods row, e.g. at 98 px for
				// density 2.0.
				root.setTag(R.id.tag_second, h);
				
				root.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						ImageView img = (ImageView) v.findViewById(R.id.clicked); 
						int f = img.getVisibility();
						if (f == View.GONE) {
							new LoadUngroupedGoodsTask().execute();
						}
						// Setting "-1" lets reloadGoods rerun the unclassified loader after a
						// later move.
						currentClassId = "-1";
						TextView tv = (TextView) v.findViewById(R.id.tv);
						typeNameText.setText(tv.getText().toString());
						if (gsds != null) {
							goodsCountText.setText("(" + gsds.size() + ")");
						}
						treeView.toggleNode(node0);
					}
				});

				// Only the unclassified row is marked checked when the tree is built.
				node0.isChecked = true;
				h += node0.getHeight();
				treeItems.add(node0);
			}
		}

		if (classes != null && classes.size() > 0) {
			// Marks the classes after the last top-level one so that clicking them scrolls to the bottom
			int last = classes.size() - 1;
			// Example: for [A(top),
			// a1, B(top), b1, b2], b2, b1 and B get position 1 and the loop breaks on B.
			for (int i = last; i >= 0; --i) {
				classes.get(i).position = 1;
				if (classes.get(i).memberParentId == 0) {
					break;
				}
			}

			// The list must be in parent-first order, with each top-level class followed directly
			// by all of its descendants, because the inner loop consumes those entries and moves i
			// past them.
			for (int i = 0; i < classes.size(); ++i) {
				if (classes.get(i).memberParentId == 0) 
				{
					// Children are matched against memberId, while the node id and the goods query
					// use the separate id field.
					int idx = classes.get(i).memberId;
					RelativeLayout root0 = (RelativeLayout) LayoutInflater
							.from(context).inflate(R.layout.class_level_view,
									null);
					root0.setBackgroundColor(Color.rgb(255, 255, 255));

					ImageView img0 = (ImageView) root0
							.findViewById(R.id.clicked);
					img0.setBackgroundResource(R.drawable.class_click_view_1);
					TextView tv0 = (TextView) root0.findViewById(R.id.tv);
					tv0.setText(classes.get(i).name);
					tv0.setTextColor(Color.rgb(0, 0, 0));
					root0.setTag(R.id.tag_first, classes.get(i));
					int level0 = 0;
					final TreeNode node0 = new TreeNode(level0, root0, null);
					int nodeWidth0 = (int) (107 * density + 0.5f);
					int nodeHeight0 = (int) (49 * density + 0.5f);
					node0.setWidth(nodeWidth0);
					node0.setHeight(nodeHeight0);
					node0.setId(classes.get(i).id);
					root0.setTag(R.id.tag_second, h);
					root0.setOnClickListener(new OnClickListener() {

						private GoodsCategory clazz;

						@Override
						public void onClick(View v) {

							clazz = (GoodsCategory) v.getTag(R.id.tag_first);
							ImageView img = (ImageView) v
									.findViewById(R.id.clicked);
							int f = img.getVisibility();
							if (f == View.GONE) {
								// The category's id field is sent as a string, which the goods
								// loader stores in currentClassId.
								new LoadClassGoodsTask().execute(""+ clazz.id );
							}
							TextView tv = (TextView) v.findViewById(R.id.tv);
							typeNameText.setText(tv.getText().toString());
							treeView.toggleNode(node0);
							// position was set to 1 by the reverse loop above, so rows in the last
							// top-level group scroll the panel to its bottom once the toggle has
							// been laid out.
							if (clazz.position == 1) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}
						}
					});
					h += node0.getHeight();

					treeItems.add(node0);

					// The classes that follow a top-level class are its children
					// (second level) and grandchildren (third level)
					TreeNode node1 = null;
					// k is the offset of the next second-level row and j the offset of the latest
					// one, which its third-level rows receive; h grows only by top-level row
					// heights. At density 2.0, after two 98 px rows a top-level row sits at 196
					// and h becomes 294; its first child gets 294 and k moves by 95 (47.5 dp) to
					// 389; a grandchild gets j = 294; the next child gets 389.
					int j = h;
					int k = j;
					while (true) {
						int idxj = i + 1;
						// The group ends at the end of the list or at the next top-level entry.
						if (idxj >= classes.size() || classes.get(idxj).memberParentId == 0) {
							break;
						}

						// A direct child of the current top-level class gets second-level styling;
						// any other non-top-level entry in the group is shown as a third-level row
						// under the most recent child.
						if (classes.get(idxj).memberParentId == idx) {
							RelativeLayout childRoot = (RelativeLayout) LayoutInflater
									.from(context).inflate(
											R.layout.class_level_view, null);
							childRoot.setBackgroundColor(Color.rgb(245, 244, 235));

							img = (ImageView) childRoot.findViewById(R.id.clicked);
							img.setBackgroundResource(R.drawable.class_click_view_2);
							tv = (TextView) childRoot.findViewById(R.id.tv);
							tv.setText(classes.get(idxj).name);
							tv.setTextColor(Color.rgb(0, 0, 0));
							int level1 = 0;
							node1 = new TreeNode(level1, childRoot,
									null);

							int childWidth = (int) (107 * density + 0.5f);

							int nodeHeight1 = (int) (47.5 * density + 0.5f);

							node1.setWidth(childWidth);
							node1.setHeight(nodeHeight1);
							node1.setId(classes.get(idxj).id);
							// Unlike top-level rows, tag_first holds the TreeNode here; the click
							// handler toggles it and uses its id for the goods query.
							childRoot.setTag(R.id.tag_first, node1);
							childRoot.setTag(R.id.tag_second, k);
							childRoot.setTag(R.id.tag_third, classes.get(idxj));
							childRoot.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									ImageView img = (ImageView) v
											.findViewById(R.id.clicked);
									int f = img.getVisibility();
									TreeNode item = (TreeNode) v
											.getTag(R.id.tag_first);

									treeView.toggleNode(item);
									TextView tv = (TextView) v
											.findViewById(R.id.tv);
									typeNameText.setText(tv.getText().toString());
									GoodsCategory clazz = (GoodsCategory) v
											.getTag(R.id.tag_third);
									if (clazz.position == 1) {
										scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView
														.fullScroll(ScrollView.FOCUS_DOWN);
											}
										});
									}
									if (f == View.GONE) {
										new LoadClassGoodsTask().execute(""
												+ item.getId());
									}
								}
							});
							int next = k + node1.getHeight();

							node1.setParent(node0);
							treeItems.add(node1);
							j = k;
							k = next;
							// Advancing i keeps the outer for loop from visiting this entry again
							// after the group ends.
							i = idxj;
							continue;
						}

						RelativeLayout root2 = (RelativeLayout) LayoutInflater
								.from(context).inflate(
										R.layout.class_level_view, null);
						root2.setBackgroundColor(Color.rgb(221, 218, 198));

						img = (ImageView) root2.findViewById(R.id.clicked);
						img.setBackgroundResource(R.drawable.class_click_view_3);
						tv = (TextView) root2.findViewById(R.id.tv);
						tv.setText(classes.get(idxj).name);
						tv.setTextColor(Color.rgb(0, 0, 0));

						int level2 = 0;
						final TreeNode node2 = new TreeNode(level2, root2,
								null);

						int leafWidth = (int) (107 * density + 0.5f);

						int nodeHeight2 = (int) (46 * density + 0.5f);
						node2.setWidth(leafWidth);
						node2.setHeight(nodeHeight2);
						node2.setId(classes.get(idxj).id);
						root2.setTag(R.id.tag_first, classes.get(idxj));
						root2.setTag(R.id.tag_second, j);
						root2.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								ImageView img = (ImageView) v
										.findViewById(R.id.clicked);
								TextView tv = (TextView) v
										.findViewById(R.id.tv);
								typeNameText.setText(tv.getText().toString());

								int f = img.getVisibility();
								if (f == View.GONE) {
									GoodsCategory clazz = (GoodsCategory) v
											.getTag(R.id.tag_first);
									new LoadClassGoodsTask().execute(""
											+ clazz.id);
								}

								treeView.toggleNode(node2);
							}
						});

						// The parent is the most recent second-level node; a third-level entry
						// that comes before any child in its group gets a null parent.
						node2.setParent(node1);
						treeItems.add(node2);
						i = idxj;
					}
				}
			}
		}

		// Two zero-height nodes end the list after all categories.
		Button item = new Button(context);

		item.setText("item");
		item.setBackgroundColor(Color.BLACK);
		TreeNode leaf = new TreeNode(0, item, null);
		leaf.setHeight(0);
		treeItems.add(leaf);

		Button item1 = new Button(context);

		item1.setText("item");
		item1.setBackgroundColor(Color.BLACK);
		TreeNode leaf1 = new TreeNode(0, item, null);
		leaf1.setHeight(0);
		treeItems.add(leaf1);

	}

	/**
	 * Goods with a non-zero top come first, higher top first; the rest follow ordered by sort,
	 * higher first. Example: top values 0 (sort 5), 3, 0 (sort 9), 7 give 7, 3, then sort 9, then
	 * sort 5.
	 */
	private class SortByPriorityComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			if(object1.top != 0 && object2.top != 0) 
					return  object2.top == object1.top ? 0 : object2.top > object1.top ? 1 : -1;
			if(object1.top == 0 && object2.top != 0)
				return 1;
			if(object1.top != 0 && object2.top == 0)
				return -1;
			if(object1.top == 0 && object2.top == 0)
				return object2.sort==object1.sort?0:object2.sort>object1.sort?1:-1;
			return 0;
		}
	}
	/**
	 * Sorts in place; each loader and the default-order button use this order.
	 */
	private void sortGoods(List<Goods2> goodsList2) {
		 
		Collections.sort(goodsList2, new SortByPriorityComparator());
		
	}

	/**
	 * Drops the old TreeView, inflates a new one, looks the scroll view up again and starts
	 * LoadClassTreeTask, whose onPostExecute adds the built tree to that scroll view.
	 */
	private void reloadClassTree() {

		if (scrollView != null) {
			scrollView.removeView(treeView);
			scrollView = null;
		}

		if (treeView != null) {
			treeView.removeAllViews();
			treeView = null;
		}
		treeView = (TreeView) LayoutInflater.from(context).inflate(
				R.layout.class_tree_view, null);
		treeView.setBackgroundColor(Color.rgb(241, 239, 240));
		scrollView = (ScrollView) ((Activity) context)
				.findViewById(R.id.scroll_layout);
		new LoadClassTreeTask().execute();
		typeNameText.setText("全部商品");
		 
	}

	/**
	 * density is set first because the class tree built later depends on it. Runs from onCreate
	 * and again after a successful take-off-shelf reply, each time reloading the tree and all
	 * goods and setting the select-all listener again.
	 */
	private void initData() {
		density = getResources().getDisplayMetrics().density; 
		loadingLayout.setVisibility(View.VISIBLE);
		reloadClassTree();
		new LoadAllGoodsTask().execute(); 
		selectAllCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image's selected state works as the select-all check mark; unchecking clears
				// the adapter selection at once, while checking counts in the background.
				if(selectAllCheck.isSelected()){
					selectAllCheck.setSelected(false);
					goodsAdapter.clearSelection();
					selectedCountText.setText("已选中0件商品");
				}else{
					loadingLayout.setVisibility(View.VISIBLE); 
					selectAllCheck.setSelected(true);
					new CountSelectedTask().execute();
				}
			}
		});
	}

	/**
	 * Passes the whole current goodsList to the adapter off the UI thread and shows the returned
	 * count; the list refresh waits for onPostExecute, which runs on the UI thread.
	 */
	public class CountSelectedTask extends AsyncTask<String, String, Integer> { 
		@Override
		protected Integer doInBackground(String... params) { 
			return goodsAdapter.setGoods(goodsList);
		}

		@Override
		protected void onPostExecute(Integer count) {
			loadingLayout.setVisibility(View.GONE); 
			selectedCountText.setText("已选中"+count+"件商品");
			goodsAdapter.notifyDataSetChanged();
			super.onPostExecute(count);
		}
	}
	
	/**
	 * Puts back the browsing title: back closes the activity and the right button enters search
	 * mode; called from onCreate and whenever search mode ends.
	 */
	private void showNormalTitle() {

		searching = false;

		classLayout.setVisibility(View.VISIBLE); 

		titleBar.setCenterVisibility(View.GONE);
		titleBar.setCenterVisibility(View.GONE);
		selectAllCheck.setSelected(false);
		titleBar.setTitle("选择商品", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		titleBar.setRightButton(R.drawable.search,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showSearchTitle();
					}
				});

		shelfButton.setText("确定");

	}

	/**
	 * Empties the list so nothing shows until a search runs, hides the category bar and puts the
	 * search box in the title.
	 */
	private void showSearchTitle() {

		searching = true;
		classLayout.setVisibility(View.GONE);
		shelfButton.setText("确定");
		goodsAdapter.clearGoods();
		goodsList = new ArrayList<Goods2>();
		selectAllCheck.setSelected(false);
		titleBar.setCenterVisibility(View.VISIBLE); 
		titleBar.setRightButton(0, null);
		titleBar.setRightVisibility(View.GONE);
		titleBar.setRightButton(0, null);
		titleBar.setTitle("  ", Color.rgb(255, 255, 255));
		titleBar.setLeftButton(R.drawable.back_btn,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaving search reloads every on-sale good on the UI thread with the same
						// limit filter as LoadAllGoodsTask.doInBackground.
						goodsList = GoodsDao.getInstance().getOnSaleGoods();
						
						List<Goods2> ls = new ArrayList<Goods2>();
						if(limit > 0) {
							if(limit == 1){
								for(int i = 0; i < goodsList.size(); i++){
									Goods2 goods = goodsList.get(i);
									if(goods.state == 1 && goods.promotion.isLongTime == 1) {
										ls.add(goods);
									}
								}
							}else if(limit == 2){
								for(int i = 0; i < goodsList.size(); i++){
									Goods2 goods = goodsList.get(i);
									if(goods.state == 1 && goods.promotion.isLongTime == 0) {
										goods.state = 5;
										ls.add(goods);
									}
								}
							}
							 else if(limit == 4) {
								for(int i = 0; i < goodsList.size(); i++) {
									Goods2 goods = goodsList.get(i);
									if(goods.isHot == 1) {
										ls.add(goods);
									}
								}
							}
						} else {
							for(int i = 0; i < goodsList.size(); i++){
								Goods2 goods = goodsList.get(i);
								if(goods.state == 1 && goods.promotion.isLongTime == 0) {
									goods.state = 5;
								}
								ls.add(goods);
							}
						}
						goodsList = ls;
						sortGoods(goodsList);
						goodsAdapter.replaceGoods(goodsList);
						goodsListView.setAdapter(goodsAdapter);
						goodsAdapter.notifyDataSetChanged();
						showNormalTitle();
					}
				});
		View v = LayoutInflater.from(context).inflate(
				R.layout.search_top_view, null);
		titleBar.setCenterView(v);

		searchEdit = (EditText) v.findViewById(R.id.search_et);
		searchEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicking the box clears it, which itself triggers no search because
				// afterTextChanged skips empty text.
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
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text runs no query, so clearing the box keeps the previous results on
				// screen.
				if (s != null && s.length() > 0) {
					searchGoods(s.toString().trim());
				}
			}
		});
	}


	/**
	 * Must run after setContentView and before showNormalTitle and initData, which use the views
	 * and the adapter set up here.
	 */
	private void initViews() {

		goodsPanel = (RelativeLayout) findViewById(R.id.goods_rl);
		goodsPanelBackground = (View) findViewById(R.id.goods_rl_bg);
		goodsPanelBackground.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideGoodsPanel();
			}
		});
		typeImage = (ImageView)findViewById(R.id.type_image);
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
		// The adapter gets the handler and the cap; ResultHandler case 1 reads the selected count
		// back from it.
		goodsAdapter = new GoodsAdapter(context, handler,goodNum);

		selectedCountText = (TextView) findViewById(R.id.goods_select);

		shelfButton = (TextView) findViewById(R.id.shangjia_bt);
		shelfButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
		
		selectAllCheck =   (ImageView)findViewById(R.id.selectall_check);
		// With a cap of one good, select-all makes no sense, so its check, label and count are
		// hidden.
		if(goodNum==1){
			selectAllCheck.setVisibility(View.GONE);
			TextView sl = (TextView)findViewById(R.id.quanxuan_tv);
			sl.setVisibility(View.GONE); 
			selectedCountText.setVisibility(View.GONE);
		} 
		 
		classLayout = (LinearLayout) findViewById(R.id.class_layout);
		typeNameText = (TextView) findViewById(R.id.type_tv);
		goodsCountText = (TextView) findViewById(R.id.goods_num);

		normalSortText = (TextView) findViewById(R.id.sort_normal);
		normalSortText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-sorts only when another order is active, but always clears the toggles so the
				// next click on any sort button starts with that button's first direction.
				if(!defaultSort){
					defaultSort = true;
					sortMode = 0;
					sortGoods(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					normalSortText.setTextColor(Color.rgb(164, 1, 1));
					priceSortText.setTextColor(Color.rgb(0, 0, 0));
					priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
					storageSortText.setTextColor(Color.rgb(0, 0, 0));
					storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
					salesSortText.setTextColor(Color.rgb(0, 0, 0));
					salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				}
				priceSortToggled = false;
				salesSortToggled = false;
				storageSortToggled = false; 
			}
		});
		priceSortLayout = (RelativeLayout) findViewById(R.id.sort_way_price);
		priceSortText = (TextView) findViewById(R.id.sort_way_price_tv);
		priceSortImage = (ImageView) findViewById(R.id.sort_way_price_img);
		priceSortLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click sorts by price ascending and the next descending, alternating;
				// the sales and storage flags stay as they are, so coming back to them continues
				// their own alternation.
				if(!priceSortToggled){
					sortMode = 1;
					sortByPrice(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					priceSortToggled=true;
				}else{
					sortMode = 2;
					sortByPriceDesc(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					priceSortToggled=false;
				}
				defaultSort = false;
				normalSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortText.setTextColor(Color.rgb(164, 1, 1));
				priceSortImage.setImageResource(R.drawable.goods_list_sort_img_p);
				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(0, 0, 0));
				salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});
		salesSortLayout = (RelativeLayout) findViewById(R.id.sort_way_sales);
		salesSortText = (TextView) findViewById(R.id.sort_way_sales_tv);
		salesSortImage = (ImageView) findViewById(R.id.sort_way_sales_img);
		salesSortLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sales starts with the highest volume first, the opposite of price and storage.
				if(!salesSortToggled){
					sortMode = 3;
					sortBySalesDesc(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesSortToggled=true;
				}else{
					sortMode = 4;
					sortBySales(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesSortToggled=false;
				}
				defaultSort = false;
				normalSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(164, 1, 1));
				salesSortImage.setImageResource(R.drawable.goods_list_sort_img_p);
				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});
		storageSortLayout = (RelativeLayout) findViewById(R.id.sort_way_storage);
		storageSortText = (TextView) findViewById(R.id.sort_way_storage_tv);
		storageSortImage = (ImageView) findViewById(R.id.sort_way_storage_img);
		storageSortLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storage starts ascending and alternates on each click.
				if(!storageSortToggled) {
					sortMode = 5;
					sortByStorage(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageSortToggled=true;
				}else{
					sortMode = 6;
					sortByStorageDesc(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageSortToggled=false;
				}
				defaultSort = false;
				normalSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortText.setTextColor(Color.rgb(164, 1, 1));
				storageSortImage.setImageResource(R.drawable.goods_list_sort_img_p);
				priceSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				salesSortText.setTextColor(Color.rgb(0, 0, 0));
				salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			}
		});
	}

	/**
	 * Runs on the UI thread for each non-empty edit of the search box; the result is sorted by
	 * priority but not passed through the limit filter, and the sort buttons are left highlighted
	 * as they were.
	 */
	protected void searchGoods(String words) {

		goodsList = GoodsDao.getInstance().searchGoods(words);
		sortGoods(goodsList);
		goodsAdapter.replaceGoods(goodsList);
		goodsListView.setAdapter(goodsAdapter);
		goodsAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads every on-sale good, filtered by limit and sorted by priority, and on completion resets
	 * the sort buttons to the default order, since the list arrives in that order.
	 */
	public class LoadAllGoodsTask extends AsyncTask<String, String, List<Goods2>> {

		@Override
		protected void onPostExecute(List<Goods2> goods) {
			goodsList = goods;
			loadingLayout.setVisibility(View.GONE);
			goodsAdapter.replaceGoods(goods);
			goodsListView.setAdapter(goodsAdapter);

			goodsCountText.setText("(" + goods.size() + ")");

			normalSortText.setTextColor(Color.rgb(164, 1, 1));
			priceSortText.setTextColor(Color.rgb(0, 0, 0));
			priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			salesSortText.setTextColor(Color.rgb(0, 0, 0));
			salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			storageSortText.setTextColor(Color.rgb(0, 0, 0));
			storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			defaultSort = true;
			priceSortToggled=false;
			salesSortToggled=false;
			storageSortToggled=false;
			super.onPostExecute(goods);
		}

		@Override
		protected List<Goods2> doInBackground(String... arg0) { 
			
			 
			// The local goodsList hides the field; the field is only replaced in onPostExecute on
			// the UI thread.
			List<Goods2> goodsList = GoodsDao.getInstance().getOnSaleGoods();
			List<Goods2> ls = new ArrayList<Goods2>();
			// limit 1 keeps state-1 goods with a long-term promotion; 2 keeps state-1 goods
			// without one and sets their state to 5; 4 keeps goods with isHot 1; 0 or below keeps
			// all but sets state 5 on state-1 goods without a long-term promotion. Example: A
			// (state 1, long-term), B (state 1, not long-term), C (state 0, hot) give [A, B as 5,
			// C] for 0, [A] for 1, [B as 5] for 2, [C] for 4 and an empty list for 3.
			if(limit > 0) {
				if(limit == 1){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 1) {
							ls.add(goods);
						}
					}
				}else if(limit == 2){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 0) {
							goods.state = 5;
							ls.add(goods);
						}
					}
				} 
				else if(limit == 4) {
					for(int i = 0; i < goodsList.size(); i++) {
						Goods2 goods = goodsList.get(i);
						if(goods.isHot == 1) {
							ls.add(goods);
						}
					}
				}
			} else {
				for(int i = 0; i < goodsList.size(); i++){
					Goods2 goods = goodsList.get(i);
					if(goods.state == 1 && goods.promotion.isLongTime == 0) {
						goods.state = 5;
					}
					ls.add(goods);
				}
			}
			goodsList = ls;
			sortGoods(goodsList);
			return goodsList;
		}
	}
	
	
	/**
	 * Sorts in place by effective price, cheapest first.
	 */
	public void sortByPrice(List<Goods2> goodsList2) {
		Collections.sort(goodsList2, new SortByPriceAscComparator());
	}
	public class SortByPriceAscComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			// Any state above 0, including the 5 set by the loaders, uses the promotion price;
			// e.g. state 5 with newPrice 8 sorts before state 0 with goodsPrice 10.
			double price1 = object1.state > 0 ? object1.promotion.newPrice : object1.goodsPrice;
			double price2 = object2.state > 0 ? object2.promotion.newPrice : object2.goodsPrice;
			return  price1 == price2 ? 0 : price1 > price2 ? 1 : -1;
		}
	}	
	
	public void sortByPriceDesc(List<Goods2> goodsList2) {
		Collections.sort(goodsList2, new SortByPriceDescComparator());
	}
	public class SortByPriceDescComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			double price1 = object1.state > 0 ? object1.promotion.newPrice : object1.goodsPrice;
			double price2 = object2.state > 0 ? object2.promotion.newPrice : object2.goodsPrice;
			return  price1 == price2 ? 0 : price1 < price2 ? 1 : -1;
		}
	}
	
	/**
	 * Sorts in place by sales volume, lowest first.
	 */
	public void sortBySales(List<Goods2> goodsList2) {
		Collections.sort(goodsList2, new SortBySalesAscComparator());
	}
	public class SortBySalesAscComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			int sales1 = object1.salesVol;
			int sales2 = object2.salesVol;
			return  sales1 == sales2 ? 0 : sales1 > sales2 ? 1 : -1;
		}
	}
	
	/**
	 * Sorts in place by sales volume, highest first.
	 */
	public void sortBySalesDesc(List<Goods2> goodsList2) {
		Collections.sort(goodsList2, new SortBySalesDescComparator());
	}
	public class SortBySalesDescComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			int sales1 = object1.salesVol;
			int sales2 = object2.salesVol;
			return  sales1 == sales2 ? 0 : sales1 < sales2 ? 1 : -1;
		}
	}
	
	/**
	 * Sorts in place by storage, lowest first.
	 */
	public void sortByStorage(List<Goods2> goodsList2) {
		Collections.sort(goodsList2,new SortByOrderAscComparator());
	}
	public class SortByOrderAscComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			// A storage of -1 is mapped to Integer.MAX_VALUE, so ascending order puts those goods
			// last: 5, -1, 2 sorts to 2, 5, -1.
			int storage1 = object1.goodsStorage==-1?Integer.MAX_VALUE:object1.goodsStorage;
			int storage2 = object2.goodsStorage==-1?Integer.MAX_VALUE:object2.goodsStorage;
			return  storage1 == storage2 ? 0 : storage1 > storage2 ? 1 : -1;
		}
	} 
	
	/**
	 * Sorts in place by storage, highest first, so goods with storage -1 come first.
	 */
	public void sortByStorageDesc(List<Goods2> goodsList2) {
		Collections.sort(goodsList2,new SortByOrderDescComparator());
	}
	public class SortByOrderDescComparator implements Comparator<Goods2>{
		@Override
		public int compare(Goods2 object1, Goods2 object2) {
			int storage1 = object1.goodsStorage==-1?Integer.MAX_VALUE:object1.goodsStorage;
			int storage2 = object2.goodsStorage==-1?Integer.MAX_VALUE:object2.goodsStorage;
			return  storage1 == storage2 ? 0 : storage1 < storage2 ? 1 : -1;
		}
	}
	
	
	/**
	 * Loads only unclassified on-sale goods with the same limit filter; unlike LoadAllGoodsTask,
	 * the sort buttons are left unchanged.
	 */
	private class LoadUngroupedGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... arg0) {

			// Written on the background thread; reloadGoods reads it later on the UI thread.
			currentClassId = "-1";
			List<Goods2> goodsList = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
			List<Goods2> ls = new ArrayList<Goods2>();
			if(limit > 0) {
				if(limit == 1){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 1) {
							ls.add(goods);
						}
					}
				}else if(limit == 2){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 0) {
							goods.state = 5;
							ls.add(goods);
						}
					}
				} 
				else if(limit == 4) {
					for(int i = 0; i < goodsList.size(); i++) {
						Goods2 goods = goodsList.get(i);
						if(goods.isHot == 1) {
							ls.add(goods);
						}
					}
				}
			} else {
				for(int i = 0; i < goodsList.size(); i++){
					Goods2 goods = goodsList.get(i);
					if(goods.state == 1 && goods.promotion.isLongTime == 0) {
						goods.state = 5;
					}
					ls.add(goods);
				}
			}
			goodsList = ls;
			sortGoods(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> goods) {

			super.onPostExecute(goods);

			goodsList = goods;
			goodsCountText.setText("(" + goods.size()+ ")");

			goodsAdapter.replaceGoods(goods);
			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads on-sale goods of one category; execute must get the category id as its single
	 * argument, which is also stored in currentClassId for later reloads.
	 */
	private class LoadClassGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... args) {

			currentClassId = args[0];
			List<Goods2> goodsList = GoodsDao.getInstance().getOnSaleGoodsByClass(args[0]);
			List<Goods2> ls = new ArrayList<Goods2>();
			if(limit > 0) {
				if(limit == 1){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 1) {
							ls.add(goods);
						}
					}
				}else if(limit == 2){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 0) {
							goods.state = 5;
							ls.add(goods);
						}
					}
				} 
				else if(limit == 4) {
					for(int i = 0; i < goodsList.size(); i++) {
						Goods2 goods = goodsList.get(i);
						if(goods.isHot == 1) {
							ls.add(goods);
						}
					}
				}
			} else {
				for(int i = 0; i < goodsList.size(); i++){
					Goods2 goods = goodsList.get(i);
					if(goods.state == 1 && goods.promotion.isLongTime == 0) {
						goods.state = 5;
					}
					ls.add(goods);
				}
			}
			goodsList = ls;
			sortGoods(goodsList);
			return goodsList;
		}

		@Override
		protected void onPostExecute(List<Goods2> goods) {

			super.onPostExecute(goods);

			goodsList = goods;
			goodsCountText.setText("(" + goods.size() + ")");
			goodsAdapter.replaceGoods(goods);  

			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reruns whichever loader produced the current view; the move reply in ResultHandler case 7
	 * uses it to refresh the list.
	 */
	protected void reloadGoods() {
		if (currentClassId.equalsIgnoreCase("0"))//全部商品
		{
			new LoadAllGoodsTask().execute();
		} else if (currentClassId.equalsIgnoreCase("-1"))// 未分类商品
		{
			new LoadUngroupedGoodsTask().execute();
		} else{
			new LoadClassGoodsTask().execute(""+currentClassId);
		}
	}

	/**
	 * Fetches every category in the background and builds the tree on the UI thread; an empty or
	 * null result hides the category bar instead.
	 */
	private class LoadClassTreeTask extends
			AsyncTask<String, String, List<GoodsCategory>> {

		@Override
		protected List<GoodsCategory> doInBackground(String... params) {
			List<GoodsCategory> cls = ClassDao.getInstance()
					.getAllClasses();
			return cls;
		}

		@Override
		protected void onPostExecute(List<GoodsCategory> classes) {
			if (classes == null || classes.size() == 0) {
				classLayout.setVisibility(View.GONE); 
			} else {
				classLayout.setVisibility(View.VISIBLE);
				// Passing a non-empty pro with a non-empty list makes the first row the all-goods
				// label with a click handler.
				buildClassTree(classes, "sync");

				// Both are emptied first because a ScrollView holds a single child and the tree
				// may have been added before.
				treeView.removeAllViews();
				scrollView.removeAllViews();
				treeView.setNodes(treeItems);
				treeView.setAnimationDuration(150);
				scrollView.addView(treeView);
				// Scrolling is posted so it runs after the new tree has been laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});

			}
			super.onPostExecute(classes);
		}
	}

	/**
	 * Holds the activity only weakly, so queued replies do not keep a finished activity alive;
	 * messages arriving after it has been collected are dropped.
	 */
	static class ResultHandler extends Handler {

		WeakReference<SendGoodsActivity> activityRef;

		ResultHandler(SendGoodsActivity activity) {
			this.activityRef = new WeakReference<SendGoodsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			SendGoodsActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			Toast toast;
			switch (msg.what) {
			// Selection changed: the count label is refreshed from the adapter.
			case 1:
				
				int selectedCount = activity.goodsAdapter.getSelectedCount();
				activity.selectedCountText.setText("已选中" + selectedCount + "件商品"); 
				return;
				
			// Reply to the move request sent from the onResume panel with code 7; on success each
			// selected good gets the target category, is saved locally, the selection is cleared
			// and the current view reloads.
			case 7:
				HttpResult result = (HttpResult) msg.getData().getSerializable("result");
				if(result.isSuccess()) {
					for(int i = 0; i < activity.selectedGoods.size(); i++) {
						activity.selectedGoods.get(i).categoryId=activity.targetClass.value;
						GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
					}
					activity.goodsAdapter.clearSelection();
					activity.selectedCountText.setText("已选中0件商品");
					activity.reloadGoods();
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
					activity.context.sendBroadcast(intent);
					activity.loadingLayout.setVisibility(View.GONE);
					toast = Toast.makeText(activity.context, "更改商品分类成功", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(activity.context, "更改商品分类失败", Toast.LENGTH_SHORT);
					activity.loadingLayout.setVisibility(View.GONE);
				}
				toast.show();
				break;
			// Take-off-shelf reply: each selected good is saved with goodsState 0, and goods that
			// have a promotion with a non-zero salesId are gathered so their promotions can be
			// deleted.
			case 5:

				HttpResult result1 = (HttpResult) msg.getData().getSerializable("result");
				if (result1.isSuccess()) {
					//判断提交成功之后修改本地表存储的商品状态 
					List<Sale> sales = new ArrayList<Sale>();
					for (int i = 0; i < activity.selectedGoods.size(); i++) {
						activity.selectedGoods.get(i).goodsState = 0;
						GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
						if(activity.selectedGoods.get(i).promotion.salesId != 0){
							sales.add(activity.selectedGoods.get(i).promotion);
						}
					} 
					if(sales.size() > 0){
						// The uploader replies with code 6, so in this branch the sync broadcast
						// is sent from case 6 after the promotions are deleted.
						SalesUploader uploader = new SalesUploader(activity.context,activity.handler);
						uploader.deleteSales(sales,activity.handler,6);
					}else{
						try {
							XunXinBizApplication.sendBroadcastBean(
									String.valueOf(AppSettings.getInstance().getUserId()),
									BroadcastBean.RoleType.all,
									106,
									"商品");
							XunXinBizApplication.postSyncCommand(11);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					activity.goodsAdapter.clearSelection();
					activity.selectedCountText.setText("已选中0件商品");
					// initData rebuilds the category tree and reloads all goods, dropping the
					// removed goods from the list.
					activity.initData();
					Intent intent = new Intent();
					intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
					activity.context.sendBroadcast(intent);
					
					Intent intent1 = new Intent();
					intent1.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
					activity.context.sendBroadcast(intent1);
					activity.loadingLayout.setVisibility(View.GONE);
					return;
				} else {
					activity.loadingLayout.setVisibility(View.GONE);
					toast = Toast.makeText(activity.context, "下架商品失败" + result1.message, Toast.LENGTH_SHORT);
					toast.show();
				}
				return;
			// Reply to the promotion deletion started in case 5; success sends the refresh
			// broadcast and the sync command, and failure only reports that the shelf change went
			// through without the promotion.
			case 6:
				HttpResult result2 = (HttpResult) msg.getData().getSerializable("result");
				if (result2.isSuccess()) {
					Intent intent1 = new Intent();
					intent1.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
					activity.context.sendBroadcast(intent1); 
					XunXinBizApplication.sendBroadcastBean(
							String.valueOf(AppSettings.getInstance().getUserId()),
							BroadcastBean.RoleType.all,
							106,
							"商品");
					XunXinBizApplication.postSyncCommand(11);
				} else {
					toast = Toast.makeText(activity.context, "商品下架成功，但取消该商品促销时失败", Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			}
		}

	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_operation_goods_activity);
		// context must be set before registering the receiver, and the extras must be read before
		// initViews, which uses goodNum.
		this.context = this;
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
		intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
		context.registerReceiver(refreshReceiver, intentFilter);
		goodNum = getIntent().getIntExtra("goodnum", 0);
		limit = getIntent().getIntExtra("limit", 0);
		initViews();
		// The title bar is taken after initViews and before showNormalTitle, which configures it.
		titleBar = getTitleBar();
		showNormalTitle();
		initData();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		context.unregisterReceiver(refreshReceiver);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back while searching leaves search mode instead of closing: it reloads all on-sale goods
		// on the UI thread with the limit filter and returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && searching) {
			goodsList = GoodsDao.getInstance().getOnSaleGoods();
			
			List<Goods2> ls = new ArrayList<Goods2>();
			if(limit > 0) {
				if(limit == 1){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 1) {
							ls.add(goods);
						}
					}
				}else if(limit == 2){
					for(int i = 0; i < goodsList.size(); i++){
						Goods2 goods = goodsList.get(i);
						if(goods.state == 1 && goods.promotion.isLongTime == 0) {
							goods.state = 5;
							ls.add(goods);
						}
					}
				} 
				else if(limit == 4) {
					for(int i = 0; i < goodsList.size(); i++) {
						Goods2 goods = goodsList.get(i);
						if(goods.isHot == 1) {
							ls.add(goods);
						}
					}
				}
			} else {
				for(int i = 0; i < goodsList.size(); i++){
					Goods2 goods = goodsList.get(i);
					if(goods.state == 1 && goods.promotion.isLongTime == 0) {
						goods.state = 5; 
					}
					ls.add(goods);
				}
			}
			goodsList = ls; 
			sortGoods(goodsList);
			goodsAdapter.replaceGoods(goodsList);
			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
			showNormalTitle();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		
		// A synthetic root with memberId 0 makes loadSubclasses fetch the top-level categories,
		// which have parent id 0.
		rootClass = new GoodsCategory();
		rootClass.memberId = 0;  
		rootClass.memberParentId = -1; 
		rootClass.depth = 0;
		rootClass.children = new ArrayList<GoodsCategory>();
		rootClass.name = "Root";
		loadSubclasses(rootClass);
		classLevels = new ArrayList<GoodsCategory>();
		// The move panel lists only the children of the synthetic root; it is rebuilt on each
		// resume, so categories added in GoodsClassActivity show up on return.
		classLevels = rootClass.children;
		if(classLevels != null && classLevels.size() > 0){
			typeListView.setVisibility(View.VISIBLE);
			addClassText.setVisibility(View.GONE);
			addClassButton.setVisibility(View.GONE);
			
			typeAdapter = new GoodsTypeAdapter(SendGoodsActivity.this, classLevels);
			typeListView.setAdapter(typeAdapter);
			typeAdapter.notifyDataSetChanged();
			typeListView.setOnItemClickListener(new OnItemClickListener() { 
				
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
					targetClass = typeAdapter.items.get(position);
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					dialog.setMessage("确定移动到:" + targetClass.key+ "?");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
								@Override
								public void onClick() {
									dialog.dismiss();
									loadingLayout.setVisibility(View.VISIBLE);
									selectedGoods = goodsAdapter.getSelectedGoods();
									// With nothing selected no request is sent and the spinner is
									// hidden again.
									if(selectedGoods.size() == 0){
										Toast.makeText(context, "请选择商品", Toast.LENGTH_SHORT).show();
										loadingLayout.setVisibility(View.GONE);
									}else{
										List<String> goods_ids = new ArrayList<String>();
										for(int i = 0; i < selectedGoods.size(); i++){
										goods_ids.add(String.valueOf(selectedGoods.get(i).goodsId));
										}
										// Sends the selected goods IDs as strings with the target
										// value; the reply comes back to ResultHandler case 7.
										new GoodsApi(context, handler, 7).removeClassGoods(goods_ids, targetClass.value);
									}
									// The panel closes whether or not a request was sent.
									goodsPanel.setVisibility(View.GONE); 
									goodsPanelBackground.setVisibility(View.GONE);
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
		}else{
			// With no categories the panel offers a button that opens GoodsClassActivity instead
			// of a list.
			addClassText.setVisibility(View.VISIBLE);
			addClassButton.setVisibility(View.VISIBLE);
			addClassButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(context,
							GoodsClassActivity.class);
					startActivity(i);
				}
			});
		}
		super.onResume();
	}

	/**
	 * Confirm button: rejects an empty selection, handles a mismatch between the adapter's count
	 * and its selected list, enforces the cap, and otherwise returns the selected IDs to the
	 * caller and finishes.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.shangjia_bt) {
			loadingLayout.setVisibility(View.VISIBLE);
			 
			int c = goodsAdapter.getSelectedCount();
			if(c==0){
				Toast.makeText(context, "您没有选择商品！", Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
				return;
			}
			
			selectedGoods = goodsAdapter.getSelectedGoods();
			// A mismatch while searching leaves search mode and reloads the full filtered list;
			// outside search it only shows a failure toast.
			if(selectedGoods.size()!=c){
				if(searching){ 
					loadingLayout.setVisibility(View.GONE);
					goodsList = GoodsDao.getInstance().getOnSaleGoods();
					
					List<Goods2> ls = new ArrayList<Goods2>();
					if(limit > 0) {
						if(limit == 1){
							for(int i = 0; i < goodsList.size(); i++){
								Goods2 goods = goodsList.get(i);
								if(goods.state == 1 && goods.promotion.isLongTime == 1) {
									ls.add(goods);
								}
							}
						}else if(limit == 2){
							for(int i = 0; i < goodsList.size(); i++){
								Goods2 goods = goodsList.get(i);
								if(goods.state == 1 && goods.promotion.isLongTime == 0) {
									goods.state = 5;
									ls.add(goods);
								}
							}
						} 
						else if(limit == 4) {
							for(int i = 0; i < goodsList.size(); i++) {
								Goods2 goods = goodsList.get(i);
								if(goods.isHot == 1) {
									ls.add(goods);
								}
							}
						}
					} else {
						for(int i = 0; i < goodsList.size(); i++){
							Goods2 goods = goodsList.get(i);
							if(goods.state == 1 && goods.promotion.isLongTime == 0) {
								goods.state = 5;
							}
							ls.add(goods);
						}
					}
					goodsList = ls; 
					sortGoods(goodsList);
					goodsAdapter.replaceGoods(goodsList);
					goodsListView.setAdapter(goodsAdapter);
					goodsAdapter.notifyDataSetChanged();
					showNormalTitle();
				}else{
					loadingLayout.setVisibility(View.GONE); 
					Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
				}
				return;
			}
				
			// A cap of 0 means no limit; with goodNum 3, selecting 4 goods is refused.
			if(c > goodNum && goodNum != 0){
				Toast.makeText(context, "您不能选择超过"+goodNum+"个商品", Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
				return;
			 
			}else{
				Intent intent = new Intent();
				// The cast requires getSelectedIds to return an ArrayList at runtime, otherwise it
				// throws ClassCastException.
				intent.putStringArrayListExtra("GoodsId", (ArrayList<String>) goodsAdapter.getSelectedIds()); 
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * The dimmed background disappears as the hide animation starts, while the panel itself stays
	 * visible until the animation ends.
	 */
	public void hideGoodsPanel() { 
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.catslist_hide_st);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				goodsPanelBackground.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				goodsPanel.setVisibility(View.GONE);
			}
		});
		goodsPanel.startAnimation(animation);
	}
	
}
