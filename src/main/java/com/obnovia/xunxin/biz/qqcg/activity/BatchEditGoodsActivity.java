/*
 * Shows the store's on-sale goods beside a collapsible category tree. The user can reorder the
 * list, search it, mark goods through the list adapter, and then either submit the edits or move
 * the marked goods to another category. Data comes from local DAOs in AsyncTasks; each task's
 * onPostExecute swaps goodsList and rebinds the shared GoodsListAdapter, while currentClassId
 * records which source the list came from ("0" all, "-1" unclassified, otherwise a category id).
 * GoodsApi requests report back to ResultHandler by message code, and on success it clears the
 * adapter's edits and reloads either everything or the current source. onCreate must run initViews
 * before showNormalTitleBar and initData, because both use the views it looks up.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.model2.KeyValuePair;
import app.net.GoodsApi;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsListAdapter;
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
 * The activity itself handles clicks only for the submit button; every other view gets its own
 * anonymous listener.
 */
public class BatchEditGoodsActivity extends BaseActivity2 implements OnClickListener {
	private Context context;
	private GoodsListAdapter goodsAdapter;//商品列表的适配器
	private List<Goods2> goodsList;
	private TreeView treeView=null;//树形结构
	private ArrayList<TreeNode> treeNodes; 
	private ListView goodsListView;//商品列表
	private LinearLayout loadingLayout;
	private LinearLayout classLayout;
	private EditText searchEditText;
	private ScrollView treeScrollView;
	/**
	 * True while the search title bar is showing; the back key, the title back button and a
	 * mismatched submit use it to return to the normal list.
	 */
	private boolean batchEditMode=false;
	private IntentFilter filterIntent;
	private TextView typeText,goodsCountText,goodsSelectText,submitButton;
	private TextView sortNormalText;//默认排序
	/**
	 * True while the list is in DefaultOrderComparator order; the default-sort label re-sorts only
	 * when this is false.
	 */
	private boolean defaultSortActive = true;
	
	 private RelativeLayout priceSortLayout;//价格排序布局
     private TextView priceSortText;
     private ImageView priceSortImage;
     /**
      * Each of these flags means "the next tap goes the other way". A first tap sorts one
      * direction and sets the flag to true, a second tap sorts the opposite direction and sets it
      * back to false.
      */
     private boolean priceSortDesc =false;
     private RelativeLayout salesSortLayout;//销量排序布局
     private TextView salesSortText;
     private ImageView salesSortImage;
     private boolean salesSortDesc =false;
     private RelativeLayout storageSortLayout;//库存排序布局
     private TextView storageSortText;
     private ImageView storageSortImage;
     private boolean storageSortDesc =false;
	/**
	 * Message code for the category move, passed to GoodsApi and matched in ResultHandler. The
	 * batch edit uses the literal 5 and edit-count updates use 1, so these codes must stay
	 * distinct.
	 */
	private static final int CHANGE_CLASS = 7;

/************商品分类******************/
	private GoodsTypeAdapter classListAdapter;
	private List<GoodsCategory> rootChildren;
	private RelativeLayout goodsRootLayout;
	private View goodsRootBackground;
	private ImageView typeImage;
	private ListView typeListView;//分类列表
	private TextView startAddClassText;
    private TextView startAddClassButton;

    /**
     * The same handler is given to GoodsListAdapter and to every GoodsApi call, so all their
     * messages arrive at ResultHandler on the main thread.
     */
    private ResultHandler handler = new ResultHandler(this);
	private GoodsCategory rootClassNode = null;
	private TitleBar2 titleBar;
	/**
	 * Filled just before a batch edit or a category move is sent; after a successful move
	 * ResultHandler reads it back to update each good's categoryId.
	 */
	public List<Goods2> selectedGoods;//当前选中的商品列表
	/**
	 * The category picked in the move panel. Its key is shown in the confirm text, and its value
	 * is sent as the target id and written into categoryId on success.
	 */
	private KeyValuePair targetClass = new KeyValuePair();//目标分类
	
	/**
	 * Holds "0" for all on-sale goods, "-1" for unclassified goods, and otherwise a category id
	 * for LoadGoodsByClassTask; refreshCurrentList switches on it.
	 */
	private String currentClassId="0";//当前分类ID，0为默认值，也用于全部商品
	//有数据更新时使用：用来接收广播更新本页面数据
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
					currentClassId = "0";
					new LoadAllGoodsTask().execute();
				}else if(action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")){
					reloadTree();
				}
			}
	};
	/**
	 * 递归填充子节点（如果有子分类的情况下）
	 * @param parentNode 父分类
	 */
	private void fillChildren(GoodsCategory parentNode) {
		
		// Children come from ClassDao, keyed by the parent's memberId; a null result leaves
		// children null and ends the recursion here.
		parentNode.children = ClassDao.getInstance().getClassesByParentId(parentNode.memberId);
		
		if (null == parentNode.children)
			return;
		
		// The recursion goes only into a child whose childCount is 0; a child with a nonzero
		// childCount keeps what the DAO returned and is not descended into.
		for(int i=0; i<parentNode.children.size(); i++) {
			if (parentNode.children.get(i).childCount == 0) {
				 fillChildren(parentNode.children.get(i));
			}
		}
	}
	
	/**
	 * Set in initData before the tree is first built. Row sizes are dp values multiplied by this,
	 * then rounded by adding 0.5 and truncating: 49dp at density 1.5 gives 73.5 + 0.5 = 74 px.
	 */
	private float screenDensity;
	/**
	 * 构造分类树
	 * @param list
	 * @param tag
	 */
	private void buildClassTree(List<GoodsCategory> list,String tag) {
		// A fresh node list is created on each build; the TreeView receives it in
		// LoadClassTreeTask.onPostExecute.
		treeNodes=null;
		treeNodes = new ArrayList<TreeNode>();	
		// 全部商品显示节点
		RelativeLayout rlClasses = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.class_level_view, null);
		rlClasses.setBackgroundColor(Color.rgb(255 ,255 ,255));
		rlClasses.findViewById(R.id.top_view).setVisibility(View.VISIBLE);
		ImageView class_click = (ImageView)rlClasses.findViewById(R.id.clicked);
		class_click.setBackgroundResource(R.drawable.class_click_view_1);
		class_click.setVisibility(View.VISIBLE);
		TextView allClassText = (TextView)rlClasses.findViewById(R.id.tv);	
		// With no tag, the first row always reads 全部商品. With a tag, it reads 添加分类 and hides its
		// marker only when the category list is empty.
		if(TextUtils.isEmpty(tag)){
			allClassText.setText("全部商品");
		} else {
			if(list.size() == 0 ||  list == null){  
				allClassText.setText("添加分类");
				class_click.setVisibility(View.GONE);
			}else{
				allClassText.setText("全部商品");
			}
		}
		
		allClassText.setTextColor(Color.rgb(0,0,0));
		// On each row, tag_second holds the row's vertical offset in pixels within the tree,
		// accumulated in currentHeight; the all-goods row starts at 0.
		final TreeNode allNode = new TreeNode(0,rlClasses,null); 
		allNode.setWidth((int) (107*screenDensity + 0.5f));
		allNode.setHeight((int) (49*screenDensity + 0.5f));
		allNode.setId(0);
		
		// 显示“添加分类”时，全部商品节点不可点击
		if(TextUtils.isEmpty(tag) || list.size() != 0 && list != null){
			rlClasses.setTag(R.id.tag_second, 0);
			rlClasses.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					ImageView clickedIcon = (ImageView)v.findViewById(R.id.clicked);
					
					// A hidden marker means this row is not the current one, so its goods are
					// reloaded; tapping the marked row again only toggles the node.
					if(clickedIcon.getVisibility() == View.GONE){
						new LoadAllGoodsTask().execute();//商品数据		
					}
					currentClassId = "0";
					TextView tv = (TextView)v.findViewById(R.id.tv);
					typeText.setText(tv.getText().toString());
					goodsCountText.setText("(" + goodsList.size() + ")");
					treeView.toggleNode(allNode);
					
				}
			});
		}

		  // Running top offset for the next row. Each top-level row adds its own height, while
		  // branch rows under a parent use their own counters.
		  int currentHeight = allNode.getHeight() + 0;
		  treeNodes.add(allNode);
	  
		// 未分类显示节点
		List<Goods2> unclassifiedGoods = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
		if((null != unclassifiedGoods) && (unclassifiedGoods.size() > 0)) {
			
			RelativeLayout rls = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.class_level_view, null); 
			rls.setBackgroundColor(Color.rgb(255 ,255 ,255));
	         
			ImageView class_click_two = (ImageView)rls.findViewById(R.id.clicked);
			class_click_two.setBackgroundResource(R.drawable.class_click_view_1);
			TextView tvs = (TextView)rls.findViewById(R.id.tv);
			tvs.setText("未分类");
			tvs.setTextColor(Color.rgb(0,0,0));
			
			final TreeNode unclassifiedNode=new TreeNode(0,rls,null); 	 
			unclassifiedNode.setWidth((int) (107*screenDensity + 0.5f));
			unclassifiedNode.setHeight((int) (49*screenDensity + 0.5f));
			unclassifiedNode.setId(0);
	        rls.setTag(R.id.tag_second,currentHeight);
	        rls.setOnClickListener(new OnClickListener(){
	        	
				@Override
				public void onClick(View v) {
					ImageView clickedIcon = (ImageView)v.findViewById(R.id.clicked);
					if(clickedIcon.getVisibility() == View.GONE){	
						new LoadUngroupedGoodsTask().execute();
						
					}
					// Set before the async load so that refreshCurrentList targets unclassified
					// goods; LoadUngroupedGoodsTask writes the same value again.
					currentClassId = "-1";
					TextView tv = (TextView)v.findViewById(R.id.tv);
					typeText.setText(tv.getText().toString());
					if(null != unclassifiedGoods){
						goodsCountText.setText("(" + unclassifiedGoods.size() + ")");
					}
					treeView.toggleNode(unclassifiedNode);

					
				}
			});

	        // The unclassified row starts out checked in the TreeView.
	        unclassifiedNode.isChecked=true;
	        currentHeight += unclassifiedNode.getHeight();
	        treeNodes.add(unclassifiedNode);
		}
        
		// The loop below relies on the list order putting each top-level class (memberParentId 0)
		// directly before its descendants.
		if(list!=null&&list.size()>0){
        	int length = list.size();
        	// Walks back from the end, setting position = 1 on every entry up to and including the
        	// last top-level class, then stops. For memberParentId values [0, 5, 0, 7, 7], indices
        	// 4, 3 and 2 are marked. Rows with position 1 scroll the
        	// tree to the bottom when clicked.
        	for(int i=length-1;i>=0;i--){
        		list.get(i).position = 1;
        		if(list.get(i).memberParentId == 0){
        			break;
        		}
        	}
        	
        	
        	// A top-level entry makes a parent node, then the inner while loop consumes every
        	// following non-top-level entry. Entries whose memberParentId equals this parent's
        	// memberId become branches; any other entry becomes a leaf under the most recent
        	// branch. For A(memberId 1, parent 0), B(parent 1), C(parent 9), D(parent 1): B and D
        	// are branches of A, and C is a leaf under B.
        	for(int i=0;i<list.size();i++){
				if(list.get(i).memberParentId==0){//创建父节点
					
					final int parentId = list.get(i).memberId;      //父亲节点id
					
					// 设置二级分类
					RelativeLayout rls = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.class_level_view, null); 
					rls.setBackgroundColor(Color.rgb(255 ,255 ,255));
					ImageView class_click_two = (ImageView)rls.findViewById(R.id.clicked);
					class_click_two.setBackgroundResource(R.drawable.class_click_view_1);
					TextView tvs = (TextView)rls.findViewById(R.id.tv);
					tvs.setText(list.get(i).name);
					tvs.setTextColor(Color.rgb(0,0,0));
					
					// tag_first carries the category so the click handler can read its id and
					// position flag.
					rls.setTag(R.id.tag_first, list.get(i));
					final TreeNode treeNode=new TreeNode(0,rls,null); 	 
					treeNode.setWidth((int) (107*screenDensity + 0.5f));
					treeNode.setHeight((int) (49*screenDensity + 0.5f));
					// The node id is the category's id field, while parentId, used to match
					// branches, is its memberId.
					treeNode.setId(list.get(i).id);
					
					
					rls.setTag(R.id.tag_second,currentHeight);
					rls.setOnClickListener(new OnClickListener(){
						private GoodsCategory c;
						@Override
						public void onClick(View v) {
							c=(GoodsCategory)v.getTag(R.id.tag_first);
							
							 ImageView clickedIcon = (ImageView)v.findViewById(R.id.clicked);
							if(clickedIcon.getVisibility() == View.GONE){
								new LoadGoodsByClassTask().execute(c.id + "");
							}
							TextView tv = (TextView)v.findViewById(R.id.tv);
							typeText.setText(tv.getText().toString());
							
							treeView.toggleNode(treeNode);//点击之后,收缩或伸展
							// position 1 comes from the backward marking pass, so rows from the
							// last top-level class on scroll the tree fully down after toggling.
							// post defers the scroll until the current click has been handled.
							if(c.position ==1){
								treeScrollView.post(new Runnable() {			
									@Override
									public void run() {
										treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}
						}
					});
					// Children start directly under their parent: childTop and nextChildTop both
					// begin at the offset just after the parent row.
					currentHeight += treeNode.getHeight();
					treeNodes.add(treeNode);
					TreeNode childNode = null;
					int childTop = currentHeight;      // 上一个小类节点的起始高度
					int nextChildTop = childTop;       // 下一个小类节点的起始高度
					
					// 处理紧随父节点之后的非顶级分类
					while(i + 1 < list.size() && list.get(i + 1).memberParentId != 0) {
						int j = i + 1;
						if(list.get(j).memberParentId == parentId) {
							// 小类为树枝
							RelativeLayout rls2 = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.class_level_view, null); 
							rls2.setBackgroundColor(Color.rgb(245 ,244 ,235));
							ImageView class_click_two2 = (ImageView)rls2.findViewById(R.id.clicked);
							class_click_two2.setBackgroundResource(R.drawable.class_click_view_2);
							TextView tvs2 = (TextView)rls2.findViewById(R.id.tv);
							tvs2.setText(list.get(j).name);
							tvs2.setTextColor(Color.rgb(0,0,0));
							childNode = new TreeNode(0,rls2,null); 	 
							childNode.setWidth((int) (107*screenDensity + 0.5f));
							// Branch rows are 47.5dp high and are truncated the same way: density
							// 2 gives 95 + 0.5 = 95.5, stored as 95.
							childNode.setHeight((int) (47.5*screenDensity + 0.5));
							childNode.setId(list.get(j).id);
							// Unlike top-level rows, branch rows keep the TreeNode in tag_first
							// and the category in tag_third.
							rls2.setTag(R.id.tag_first, childNode);
							rls2.setTag(R.id.tag_second, nextChildTop);
							rls2.setTag(R.id.tag_third, list.get(j));
							rls2.setOnClickListener(new OnClickListener(){

								@Override
								public void onClick(View v) {
									// The marker's visibility is read before toggleNode runs, so
									// the load decision reflects the state before this tap.
									int visibility = ((ImageView)v.findViewById(R.id.clicked)).getVisibility();
									TreeNode temp = (TreeNode)v.getTag(R.id.tag_first);
									treeView.toggleNode(temp);
									TextView tv = (TextView)v.findViewById(R.id.tv);
									typeText.setText(tv.getText().toString());
									GoodsCategory c = (GoodsCategory)v.getTag(R.id.tag_third);
									if(c.position == 1){
										treeScrollView.post(new Runnable() {			
											@Override
											public void run() {
												treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
											}
										});
									}
									if(visibility == View.GONE){		
										new LoadGoodsByClassTask().execute(temp.getId() + "");
									}
									
								}
							});
							// childTop keeps this branch's own top, which the leaves that follow
							// use as their tag_second; nextChildTop moves past the branch for the
							// next one. If the parent ends at 98 px and branches are 95 px, the
							// first branch gets 98 and the second 193. Leaves do not advance
							// either counter.
							int afterChildTop = nextChildTop + childNode.getHeight();
							childNode.setParent(treeNode);
							treeNodes.add(childNode);
							childTop = nextChildTop;
							nextChildTop = afterChildTop;
						} else {
							// 设置小类的子类:树叶，挂在上一个小类下
							RelativeLayout rls3 = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.class_level_view, null); 
							rls3.setBackgroundColor(Color.rgb(221 ,218 ,198));
							ImageView class_click_two3 = (ImageView)rls3.findViewById(R.id.clicked);
							class_click_two3.setBackgroundResource(R.drawable.class_click_view_3);
							TextView tvs3 = (TextView)rls3.findViewById(R.id.tv);
							tvs3.setText(list.get(j).name);
							tvs3.setTextColor(Color.rgb(0,0,0));
							
							// Leaf rows are 46dp high and attach to childNode, the latest branch
							// built for this parent.
							final TreeNode childNode2 = new TreeNode(0,rls3,null); 	 
							childNode2.setWidth((int) (107*screenDensity + 0.5f));
							childNode2.setHeight((int) (46*screenDensity + 0.5f));
							childNode2.setId(list.get(j).id);
							
							rls3.setTag(R.id.tag_first, list.get(j));
							// A leaf reuses its branch's top offset instead of having one of its
							// own.
							rls3.setTag(R.id.tag_second, childTop);
							
							rls3.setOnClickListener(new OnClickListener(){
								
								@Override
								public void onClick(View v) {
									ImageView clickedIcon = (ImageView)v.findViewById(R.id.clicked);
									TextView tv = (TextView)v.findViewById(R.id.tv);
									typeText.setText(tv.getText().toString());
									if(clickedIcon.getVisibility() == View.GONE){		
										GoodsCategory temp = (GoodsCategory)v.getTag(R.id.tag_first);
										new LoadGoodsByClassTask().execute(temp.id + "");
									}
									
									treeView.toggleNode(childNode2);
								}
							});
							
							childNode2.setParent(childNode);
							treeNodes.add(childNode2);
						}
						i = j;
					}
					
				}//父节点创建结束
			}//for循环结束
		}//if(list!=null&&list.size()>0)结束
        
        // 布局增加空余区域
        Button empty = new Button(context);
        empty.setText("item");
        empty.setBackgroundColor(Color.BLACK);
        TreeNode emptyTreeNode = new TreeNode(0,empty,null);
        emptyTreeNode.setHeight(0);
        treeNodes.add(emptyTreeNode);

        Button empty2 = new Button(context);
        empty2.setText("item");
        empty2.setBackgroundColor(Color.BLACK);
        emptyTreeNode = new TreeNode(0,empty,null);
        emptyTreeNode.setHeight(0);
        treeNodes.add(emptyTreeNode);
	}
    
    /**
	 * 默认排序：置顶值非零的在前并按置顶值降序，其余按排序值降序
	 */
	private class DefaultOrderComparator implements Comparator<Goods2> {
		/**
		 * Returning 1 when arg1 ranks higher puts arg1 first. Example: goods with top values 3, 0
		 * and 5 sort as 5, 3, then the untopped good; two untopped goods with sort 2 and 8 come
		 * out 8 then 2.
		 */
		@Override
	    public int compare(Goods2 arg0,Goods2 arg1) {
	        int i = 0;
			if( (arg1.top != 0) && (arg0.top != 0) ){
				if(arg1.top == arg0.top)
					i =  0;
				else if(arg1.top>arg0.top)
					i =  1;
				else
					i = -1;
			} else if( (arg0.top==0) && (arg1.top!=0) ){
				i = 	1;
			} else if( (arg0.top!=0) && (arg1.top==0) ) {
				i =  -1;
			} else if( (arg0.top==0) && (arg1.top==0) ){
				if(arg1.sort == arg0.sort)
					i=  0;
				else if(arg1.sort>arg0.sort)
					i =  1;
				else
					i =  -1;	
			}
	        return i;
	    }
	}
	
	/**
	* 默认排序
	*/
	private void sortByDefault(List<Goods2> goods) {
		// Sorts in place; the loading tasks call this in doInBackground before the list is
		// published.
		Collections.sort(goods,new DefaultOrderComparator());
	}
	

	/**
	 * Records the active ordering: 0 is default, 1/2 price ascending/descending, 3/4 sales
	 * descending/ascending, 5/6 storage ascending/descending.
	 */
	private int sortMode;
	/**
	 * Discards the old TreeView, inflates a new one and looks up the ScrollView again.
	 * LoadClassTreeTask then fills and attaches the new tree, so treeView stays empty until that
	 * task finishes.
	 */
	private void reloadTree(){
		if(treeScrollView != null) {
			treeScrollView.removeView(treeView);
			treeScrollView = null;
		}
		if(treeView != null) {
			treeView.removeAllViews();
			treeView = null;
		}
		treeView=(TreeView)LayoutInflater.from(context).inflate(R.layout.class_tree_view, null);
		treeView.setBackgroundColor(Color.rgb(241 ,239 ,240));

		treeScrollView=(ScrollView)((Activity) context).findViewById(R.id.scroll_layout);

		new LoadClassTreeTask().execute();
		typeText.setText("全部商品");
	}

	/**
	 * 数据
	 */
	private void initData() {
		
		// The density must be known before LoadClassTreeTask builds the rows.
		screenDensity = getResources().getDisplayMetrics().density;
		
		// loadingLayout stays visible until LoadAllGoodsTask.onPostExecute hides it.
		loadingLayout.setVisibility(View.VISIBLE);
		reloadTree();
		new LoadAllGoodsTask().execute();
	}
	

	/**
	 * 将标题栏显示成正常查看模式
	 */
	private void showNormalTitleBar() {
		// In normal mode the category bar is shown, the back button finishes the activity and the
		// right button switches to search.
		batchEditMode=false;
		classLayout.setVisibility(View.VISIBLE);
		titleBar.reset();
		titleBar.setLeftVisibility(View.GONE);
		titleBar.setTitle("批量编辑", Color.rgb(0xff, 0xff, 0xff));

		titleBar.setLeftButton(R.drawable.back_btn,new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				
				finish();
				
			}
		});
		titleBar.setRightButton(R.drawable.search, new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchTitleBar();
			}
		});		
		submitButton.setText("确定修改");
	}
	
	/**
	 * 将标题栏显示成搜索查看模式
	 */
	private void showSearchTitleBar() {
		// Search mode empties the list and the adapter until text is typed. Its left button
		// restores all on-sale goods and returns to normal mode.
		batchEditMode=true;
		classLayout.setVisibility(View.GONE);
		goodsAdapter.clearItems();
		goodsList = new ArrayList<Goods2>();
		titleBar.clearRight();
		titleBar.setRightButton(0, null);
		titleBar.setRightVisibility(View.GONE);
		titleBar.setRightButton(0, null);
		titleBar.setTitle("  ", Color.rgb(0xff, 0xff, 0xff));
		
		titleBar.setLeftButton(R.drawable.back_btn,new OnClickListener(){
			@Override
			public void onClick(View v) {
				goodsList = GoodsDao.getInstance().getOnSaleGoods();
				goodsAdapter.setItems(goodsList);
				goodsListView.setAdapter(goodsAdapter);
				goodsAdapter.notifyDataSetChanged();
				
				showNormalTitleBar();
			}
		});
		
		// The search box replaces the title text, and its EditText is looked up again each time
		// search mode opens.
		View centerView = LayoutInflater.from(context).inflate(R.layout.search_top_view, null);
		titleBar.setCenterView(centerView);
		searchEditText = (EditText)centerView.findViewById(R.id.search_et);
		searchEditText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("onTextChanged");
			}
			@Override
			public void afterTextChanged(Editable s) {
				// A search runs on every change that leaves non-empty text, with whitespace
				// trimmed; deleting all the text leaves the last results on screen.
				if (s != null && s.length() > 0) {
					String key = s.toString().trim();
					searchGoods(key);
				}
			}
		});
	}
	
	
	

	private void initViews() {
		
		
		goodsRootLayout=(RelativeLayout)findViewById(R.id.goods_rl);
		goodsRootBackground = findViewById(R.id.goods_rl_bg);
		// Tapping either the dimmed background or the type image closes the move-to-category panel
		// with its hide animation.
		goodsRootBackground.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				hideClassPanel();				
			}
		});
		typeImage=(ImageView)findViewById(R.id.type_image);
		typeImage.setOnClickListener(new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			hideClassPanel();
		}
		});
		
		typeListView=(ListView)findViewById(R.id.list_type);

		//无分类时
		startAddClassButton = (TextView)findViewById(R.id.start_add_class_bt);
		startAddClassText = (TextView)findViewById(R.id.start_add_class_tv);
		

		goodsListView = (ListView)findViewById(R.id.listview);
		goodsAdapter = new GoodsListAdapter(context,handler);
		
		goodsSelectText=(TextView)findViewById(R.id.goods_select);
		submitButton =(TextView)findViewById(R.id.shangjia_bt);
		submitButton.setOnClickListener(this);
		loadingLayout=(LinearLayout) findViewById(R.id.loading_ly);
		classLayout=(LinearLayout) findViewById(R.id.class_layout);
		typeText = (TextView)findViewById(R.id.type_tv);
		goodsCountText = (TextView)findViewById(R.id.goods_num);
		
		
        sortNormalText = (TextView)findViewById(R.id.sort_normal); 
        sortNormalText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	
				//当前不是默认排序时，恢复默认排序
				if(!defaultSortActive){
					defaultSortActive = true;
					sortMode = 0;
					sortByDefault(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
					
					sortNormalText.setTextColor(Color.rgb(164, 1, 1));
					priceSortText.setTextColor(Color.rgb(0, 0, 0));
					priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
					
					salesSortText.setTextColor(Color.rgb(0, 0, 0));
					salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);

					 storageSortText.setTextColor(Color.rgb(0,0,0));
					 storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
					
				} 
				
				priceSortDesc = false;
				salesSortDesc = false;
	            storageSortDesc  = false;
				
				
			}
        	
        });
        
        priceSortLayout = (RelativeLayout)findViewById(R.id.sort_way_price); 
        priceSortText = (TextView)findViewById(R.id.sort_way_price_tv); 
        priceSortImage = (ImageView)findViewById(R.id.sort_way_price_img);
        priceSortLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// Price: the first tap sorts ascending (mode 1), the second descending (mode 2),
				// alternating after that. The active label turns red and the others revert to
				// black.
				if(!priceSortDesc){  //第一次点击
					sortMode = 1;
					sortByPriceAsc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
				    priceSortDesc =true;
				    
				}else{
					sortMode = 2;
					sortByPriceDesc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
				    priceSortDesc =false;
				}
				
				defaultSortActive = false;
				
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				
				priceSortText.setTextColor(Color.rgb(164, 1, 1));
				priceSortImage.setImageResource(R.drawable.goods_list_sort_img_p);
				
				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				
				salesSortText.setTextColor(Color.rgb(0, 0, 0));
				salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				
			}
        	
        });
        
        salesSortLayout = (RelativeLayout)findViewById(R.id.sort_way_sales); 
        salesSortText = (TextView)findViewById(R.id.sort_way_sales_tv); 
        salesSortImage = (ImageView)findViewById(R.id.sort_way_sales_img);
        salesSortLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// Sales starts descending (mode 3), unlike price and storage, which start
				// ascending.
				if(!salesSortDesc){  //第一次点击
					sortMode = 3;
					sortBySalesDesc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesSortDesc =true;
				    
				}else{
					sortMode = 4;
					sortBySalesAsc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
					salesSortDesc =false;
				}
				
				defaultSortActive = false;
				
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				priceSortText.setTextColor(Color.rgb(0, 0, 0));
				priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				
				salesSortText.setTextColor(Color.rgb(164, 1, 1));
				salesSortImage.setImageResource(R.drawable.goods_list_sort_img_p);
				
				storageSortText.setTextColor(Color.rgb(0, 0, 0));
				storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
				
			}
        	
        });
        
        storageSortLayout = (RelativeLayout)findViewById(R.id.sort_way_storage); 
        storageSortText = (TextView)findViewById(R.id.sort_way_storage_tv); 
        storageSortImage = (ImageView)findViewById(R.id.sort_way_storage_img);
        storageSortLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
				// Storage: the first tap sorts ascending (mode 5), the second descending (mode 6).
				if(!storageSortDesc){  //第一次点击
					sortMode = 5;
					sortByStorageAsc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageSortDesc =true;
				    
				}else{
					sortMode = 6;
					sortByStorageDesc(goodsList);
					goodsAdapter.setItems(goodsList);
					goodsAdapter.notifyDataSetChanged();
					storageSortDesc =false;
				}
				
				defaultSortActive = false;
				
				sortNormalText.setTextColor(Color.rgb(0, 0, 0));
				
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
	 * 搜索商品
	 * @param key
	 */
	protected void searchGoods(String key) {
		// Replaces goodsList with the DAO's search result, so later sort taps act on the matches.
		goodsList = GoodsDao.getInstance().searchGoods(key);
		
		goodsAdapter.setItems(goodsList);
		goodsListView.setAdapter(goodsAdapter);
		goodsAdapter.notifyDataSetChanged();
	}
	
	// 价格从小到大排序
	public void sortByPriceAsc(List<Goods2> orderList) {
	    PriceAscComparator cmp = new PriceAscComparator();
	    Collections.sort(orderList,cmp);
	}
	
	/**
	 * Compares effective prices: a good with state > 0 uses its promotion's newPrice, any other
	 * good uses goodsPrice. A good with goodsPrice 10, state 1 and promotion newPrice 8 sorts as
	 * 8.
	 */
	public class PriceAscComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
			double g1Price = goods1.state > 0 ? goods1.promotion.newPrice
                    : goods1.goodsPrice;
            double g2Price = goods2.state > 0 ? goods2.promotion.newPrice
                    : goods2.goodsPrice;
            int result = 0;
            if (g1Price == g2Price) {
                result = 0;
            } else {
                result = g1Price > g2Price ? 1 : -1;
            }
            return result;
		}		
	}

	// 价格从大到小排序
    public void sortByPriceDesc(List<Goods2> orderList) {
        PriceDescComparator cmp = new PriceDescComparator();
        Collections.sort(orderList,cmp);
    }      

	
	/**
	 * Uses the same effective price as PriceAscComparator with the sign reversed, so higher prices
	 * come first.
	 */
	public class PriceDescComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
			double g1Price = goods1.state > 0 ? goods1.promotion.newPrice
                    : goods1.goodsPrice;
            double g2Price = goods2.state > 0 ? goods2.promotion.newPrice
                    : goods2.goodsPrice;
            int result = 0;
            if (g1Price == g2Price) {
                result = 0;
            } else {
                result = g1Price < g2Price ? 1 : -1;
            }
            return result;
		}		
	}
	
	// 累计销量从小到大排序
	public void sortBySalesAsc(List<Goods2> orderList) {
		SalesAscComparator cmp = new SalesAscComparator();
	    Collections.sort(orderList, cmp);
	}
	
	/**
	 * Orders by salesVol ascending; equal volumes compare as 0, so Collections.sort keeps their
	 * previous relative order.
	 */
	public class SalesAscComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
			
            int result = 0;
            if (goods1.salesVol == goods2.salesVol) {
                result = 0;
            } else {
                result =  goods1.salesVol > goods2.salesVol ? 1 : -1;
            }
            return result;
		}		
	}

	// 累计销量从大到小排序
    public void sortBySalesDesc(List<Goods2> orderList) {
        SalesDescComparator cmp = new SalesDescComparator();
        Collections.sort(orderList, cmp);

    }      

	
	/**
	 * Mirror of SalesAscComparator, with higher volumes first.
	 */
	public class SalesDescComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
            int result = 0;
            if (goods1.salesVol == goods2.salesVol) {
                result = 0;
            } else {
                result =  goods1.salesVol < goods2.salesVol ? 1 : -1;
            }
            return result;
		}		
	}
	
	// 库存从小到大排序（库存无限值为最大值）
	public void sortByStorageAsc(List<Goods2> orderList) {
		StorageAscComparator cmp = new StorageAscComparator();
	    Collections.sort(orderList, cmp);
	}
	
	/**
	 * A storage of -1 counts as Integer.MAX_VALUE, so unlimited stock sorts last: storages 5, -1,
	 * 2 come out 2, 5, -1.
	 */
	public class StorageAscComparator implements Comparator<Goods2> {

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
			
            int result = 0;
            int g1g = goods1.goodsStorage;
            if(g1g==-1){    //库存无限
            	g1g = Integer.MAX_VALUE;
            }
            int g2g = goods2.goodsStorage;
            if(g2g==-1){    //库存无限
            	g2g = Integer.MAX_VALUE;
            }
            if (g1g == g2g) {
                result = 0;
            } else {
                result =  g1g > g2g ? 1 : -1;
            }
            return result;
		}		
	}

	// 库存从大到小排序   （库存无限值为最大值）
    public void sortByStorageDesc(List<Goods2> orderList) {
        StorageDescComparator cmp = new StorageDescComparator();
        Collections.sort(orderList, cmp);

    }      

	
	/**
	 * Same -1 mapping as StorageAscComparator, so unlimited stock comes first: 5, -1, 2 come out
	 * -1, 5, 2.
	 */
	public class StorageDescComparator implements Comparator<Goods2> {
		

		@Override
		public int compare(Goods2 goods1, Goods2 goods2) {
            int result = 0;
            int g1g = goods1.goodsStorage;
            if(g1g==-1){    //库存无限
            	g1g = Integer.MAX_VALUE;
            }
            int g2g = goods2.goodsStorage;
            if(g2g==-1){    //库存无限
            	g2g = Integer.MAX_VALUE;
            }
            if (g1g == g2g) {
                result = 0;
            } else {
                result =  g1g < g2g ? 1 : -1;
            }
            return result;
		}		
	}

	
	
	
	//根据当前ID刷新列表
	protected void refreshCurrentList() {
		// Reloads from whichever source currentClassId names; ResultHandler calls this after a
		// successful category move.
		if (currentClassId.equalsIgnoreCase("0")) {
			new LoadAllGoodsTask().execute();
		} else if (currentClassId.equalsIgnoreCase("-1")) {
			new LoadUngroupedGoodsTask().execute();
		} else {
			new LoadGoodsByClassTask().execute(currentClassId + "");
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.shangjia_bt) {			
			// The loading overlay is shown first, then hidden on every branch, by the dialog's
			// cancel button, or by ResultHandler once the request returns.
			loadingLayout.setVisibility(View.VISIBLE);
			
			int cnt = goodsAdapter.getEditedCount();//获取已编辑的商品个数
			if (cnt == 0) {
				Toast.makeText(context, "您没有编辑任何商品！", Toast.LENGTH_LONG).show();
				loadingLayout.setVisibility(View.GONE);
			} else {
				selectedGoods = goodsAdapter.getEditedGoods();//如果有编辑的，把编辑过的商品放如容器				
				// The request is sent only when the adapter's edited list size matches its edited
				// count. Otherwise, in search mode the full on-sale list is restored and normal
				// mode returns; outside search mode a failure toast appears.
				if (selectedGoods.size() == cnt) {
					//已编辑的商品个数=容器内商品个数
					
					final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					dialog.setMessage("确定修改" + cnt + "个商品？");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener(){

						@Override
						public void onClick() {
							dialog.dismiss();
							// The result comes back to ResultHandler as message 5.
							new GoodsApi(context, handler, 5).batchEditGoods(selectedGoods);		
							
						}}, "确定");
		            dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener(){

						@Override
						public void onClick() {
							loadingLayout.setVisibility(View.GONE);
						}}, "取消");
		            dialog.show();	
				} else {
					if (batchEditMode) {
						loadingLayout.setVisibility(View.GONE);
						goodsList = GoodsDao.getInstance().getOnSaleGoods();
						goodsAdapter.setItems(goodsList);
						goodsListView.setAdapter(goodsAdapter);
						goodsAdapter.notifyDataSetChanged();
						
						showNormalTitleBar();
					} else {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(context,"操作失败", Toast.LENGTH_SHORT).show();//操作失败
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_edit_goods_activity);	
		
		this.context = this;
    	filterIntent = new IntentFilter();   	

    	filterIntent.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");    	
    	filterIntent.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
    	context.registerReceiver(refreshReceiver, filterIntent);
		getIntent();
		// initViews must come first: showNormalTitleBar sets submitButton's text and initData
		// shows loadingLayout, and both views are looked up there.
		initViews();	
		titleBar = getTitleBar();
		showNormalTitleBar();
		initData();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	context.unregisterReceiver(refreshReceiver);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // In search mode the back key restores the full on-sale list and normal mode instead of
	    // leaving the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK && batchEditMode) {
	    	goodsList = GoodsDao.getInstance().getOnSaleGoods();
			goodsAdapter.setItems(goodsList);
			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
			showNormalTitleBar();
			return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onResume() {
		
        // The category list for the move panel is rebuilt on every resume from a synthetic root
        // with memberId 0, so categories added in GoodsClassActivity appear on return.
        rootClassNode = new GoodsCategory();
        rootClassNode.memberId = 0;
        rootClassNode.memberParentId = -1;
        rootClassNode.depth = 0;
        rootClassNode.children = new ArrayList<GoodsCategory>();
        rootClassNode.name = "Root";
        fillChildren(rootClassNode);              
         
        rootChildren = new ArrayList<GoodsCategory>();        
        rootChildren = rootClassNode.children;
        if(rootChildren != null && rootChildren.size() > 0){
        	typeListView.setVisibility(View.VISIBLE);
        	startAddClassText.setVisibility(View.GONE);
        	startAddClassButton.setVisibility(View.GONE);

        	classListAdapter = new GoodsTypeAdapter(this,rootChildren);
        	typeListView.setAdapter(classListAdapter);
        	classListAdapter.notifyDataSetChanged();
        	
        	typeListView.setOnItemClickListener(new ListView.OnItemClickListener(){

        		@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
        			// Adapter items are KeyValuePair objects: the key is shown in the dialog and
        			// the value is sent as the target category.
        			targetClass=classListAdapter.items.get(position);//获取选择的商品分类
        			final ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
					dialog.setMessage("确定移动到:" + targetClass.key + "?");
					dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener(){

						@Override
						public void onClick() {
							dialog.dismiss();
							loadingLayout.setVisibility(View.VISIBLE);
					        
							// Only goods the adapter reports as edited are moved; with none, a
							// toast appears and no request is made. The panel closes in both
							// cases.
							selectedGoods = goodsAdapter.getEditedGoods();
							
							if (selectedGoods.size() == 0) {
								Toast.makeText(context, "请选择商品", Toast.LENGTH_SHORT).show();
								loadingLayout.setVisibility(View.GONE);
							} else {
								List<String> ids = new ArrayList<String>();
								for (int i=0; i<selectedGoods.size(); i++) {
									ids.add(String.valueOf(selectedGoods.get(i).goodsId));
								}
								
								// Goods ids are sent as strings, and the result returns as
								// CHANGE_CLASS.
								new GoodsApi(context, handler, CHANGE_CLASS).removeClassGoods(ids,targetClass.value);
								
							}
							goodsRootLayout.setVisibility(View.GONE);
							goodsRootBackground.setVisibility(View.GONE);
							
							
						}},"确定");
					dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener(){

						@Override
						public void onClick() {
						}}, "取消");
		            dialog.show();
					
				}
			});
        } else {
        	// With no categories, a prompt is shown along with a button that opens
        	// GoodsClassActivity.
        	startAddClassText.setVisibility(View.VISIBLE);
        	startAddClassButton.setVisibility(View.VISIBLE);
        	startAddClassButton.setOnClickListener(new OnClickListener(){
  				@Override            
  				public void onClick(View arg0) {
  					Intent intent = new Intent();
  					intent.setClass(context, GoodsClassActivity.class);
  					startActivity(intent);
  				}
  			});
        }
        
		super.onResume();
	}

 	public void hideClassPanel(){
        // The background hides as the animation starts, but the panel hides only when it ends, so
        // the panel stays visible while it animates out.
        Animation am = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
        am.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				goodsRootLayout.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				goodsRootBackground.setVisibility(View.GONE);
			}
        });

		goodsRootLayout.startAnimation(am);

    }

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep it reachable;
	 * messages that arrive after it is collected are dropped.
	 */
	static class ResultHandler extends Handler {
		WeakReference<BatchEditGoodsActivity> activityRef;
		
		ResultHandler(BatchEditGoodsActivity activity) {
			activityRef = new WeakReference<BatchEditGoodsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			final BatchEditGoodsActivity  activity = activityRef.get();
			if (null == activity) {
				return;
			}
			
			switch (msg.what) {
			case 5://批量修改
				Bundle data = msg.getData();
				// Both request results arrive as an HttpResult serialized under the "result" key
				// of the message bundle.
				HttpResult result = (HttpResult)data.getSerializable("result");
				if (result.isSuccess()) {

					Toast.makeText(activity.context, "批量修改成功", Toast.LENGTH_SHORT).show();
					
					// On success, sync commands 11 and 13 are posted and a broadcast with code 106
					// is sent for this store to all roles; an exception in that step is printed
					// and ignored. Edits are then cleared and initData reloads the tree and all
					// goods.
					XunXinBizApplication.postSyncCommand(11);
					XunXinBizApplication.postSyncCommand(13);
					try{
						String accountId = String.valueOf(AppSettings.getInstance().getStoreId());
						XunXinBizApplication.sendBroadcastBean(accountId, BroadcastBean.RoleType.all, 106, "商品");
						XunXinBizApplication.postSyncCommand(11);
					}catch(Exception ex){ex.printStackTrace();}
					
					activity.goodsAdapter.clearEdits();
					activity.goodsSelectText.setText("已编辑0件商品");
					//刷新table表
					activity.initData();
					activity.loadingLayout.setVisibility(View.GONE);	
				} else {
					activity.loadingLayout.setVisibility(View.GONE);	
					Toast.makeText(activity.context, "修改商品失败"+result.message, Toast.LENGTH_SHORT).show();
				}
				break;
				
				case CHANGE_CLASS://移动分类
					data = msg.getData();
					result = (HttpResult)data.getSerializable("result");
					if (result.isSuccess()) {
						// The local copies get the new category and are saved, so DAO-backed lists
						// reflect the move without waiting for a sync.
						for (int i=0; i<activity.selectedGoods.size();i++){
							activity.selectedGoods.get(i).categoryId = activity.targetClass.value;
							GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
						}
						
						//刷新table表
						activity.goodsAdapter.clearEdits();//更改分类，清空编辑缓存
						activity.goodsSelectText.setText("已编辑0件商品");
						activity.refreshCurrentList();
						
						Intent intentRefreshNowGoods = new Intent();
						// Sends the refreshNowGoods broadcast once the local data has been saved.
						intentRefreshNowGoods.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");    	
				    	activity.context.sendBroadcast(intentRefreshNowGoods);
						
						activity.loadingLayout.setVisibility(View.GONE);					
						Toast.makeText(activity.context, "更改商品分类成功", Toast.LENGTH_SHORT).show();							
					} else {
						Toast.makeText(activity.context, "更改商品分类失败" , Toast.LENGTH_SHORT).show();
						activity.loadingLayout.setVisibility(View.GONE);	
					}
					break;
					
				case 1:
					// Message 1 only refreshes the edited-count label from the adapter.
					int c = activity.goodsAdapter.getEditedCount();
					activity.goodsSelectText.setText("已编辑"+c+"件商品");
					break;
			}
		}
	}

	private class LoadUngroupedGoodsTask extends AsyncTask<String, Integer, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {
			// currentClassId is written on the worker thread before the query, so a refresh after
			// this starts targets unclassified goods.
			currentClassId = "-1";//-1表示未分类
			List<Goods2> list = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
			sortByDefault(list);
			return list;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			// goodsList now points to this result, and sort taps reorder it in place; unlike
			// LoadAllGoodsTask, this task leaves the sort indicators as they were.
			goodsList = result;
			
			goodsCountText.setText("(" + result.size() + ")");	
			goodsAdapter.setItems(result);
			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}
	
   private class LoadGoodsByClassTask extends AsyncTask<String, Integer, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {
			// params[0] is the category id as a string, and it becomes currentClassId for
			// refreshCurrentList.
			currentClassId = params[0];
			List<Goods2> list = GoodsDao.getInstance().getOnSaleGoodsByClass(params[0]);
			sortByDefault(list);
			return list;
		}

		@Override
		protected void onPostExecute(List<Goods2> result) {
			super.onPostExecute(result);
			goodsList = result;
			
			goodsCountText.setText("(" + result.size() + ")");	
			goodsAdapter.setItems(result);
			goodsListView.setAdapter(goodsAdapter);
			goodsAdapter.notifyDataSetChanged();
		}
	}
   
   private class LoadClassTreeTask extends AsyncTask<String, String, List<GoodsCategory>> {

		@Override
		protected List<GoodsCategory> doInBackground(String... arg0) {
			return ClassDao.getInstance().getAllClasses();
		}
		
		@Override
		protected void onPostExecute(List<GoodsCategory> result) {
			// A null or empty category list hides the category bar and leaves the new TreeView
			// unattached.
			if (null == result || result.size() == 0)
			{
				classLayout.setVisibility(View.GONE);
			} else {
				classLayout.setVisibility(View.VISIBLE);
				// The tag is non-empty and the list is non-empty here, so the first row reads
				// 全部商品.
				buildClassTree(result,"sync");
		
				treeView.removeAllViews();
				// Old views are removed from both containers before the newly built nodes are set
				// and the tree is added; the scroll to the top is posted so it runs after the
				// current handler returns.
				treeScrollView.removeAllViews();
				treeView.setNodes(treeNodes);
				treeView.setAnimationDuration(150);

		        treeScrollView.addView(treeView);
		        treeScrollView.post(new Runnable() {			
					@Override
					public void run() {
						treeScrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			}
			super.onPostExecute(result);
		}
	}
   
   
   public class LoadAllGoodsTask extends AsyncTask<String, String, List<Goods2>> {

		@Override
		protected List<Goods2> doInBackground(String... params) {		
			// Sorted with DefaultOrderComparator off the main thread, matching the default
			// indicator that onPostExecute highlights.
			List<Goods2> list = GoodsDao.getInstance().getOnSaleGoods();
			sortByDefault(list);
			return list;
		}
		
		
		@Override
		protected void onPostExecute(List<Goods2> result) {
			// Resets the screen to the all-goods defaults: loading hidden, currentClassId "0", the
			// default-sort label highlighted and every direction flag cleared.
			loadingLayout.setVisibility(View.GONE);
			goodsList = result;
			currentClassId = "0";
			goodsAdapter.setItems(result);
			goodsListView.setAdapter(goodsAdapter);
			goodsCountText.setText("(" + result.size() + ")");	
					
			sortNormalText.setTextColor(Color.rgb(164, 1, 1));
			priceSortText.setTextColor(Color.rgb(0, 0, 0));
			priceSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			
			salesSortText.setTextColor(Color.rgb(0, 0, 0));
			salesSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			
			storageSortText.setTextColor(Color.rgb(0, 0, 0));
			storageSortImage.setImageResource(R.drawable.goods_list_sort_img_n);
			
			defaultSortActive =true;
			priceSortDesc =false;
			salesSortDesc =false;
			storageSortDesc =false;
			
			super.onPostExecute(result);
		}
	}


}
