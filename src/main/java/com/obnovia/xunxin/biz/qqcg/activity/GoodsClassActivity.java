/*
 * Lets the user edit a tree of goods categories up to three levels deep, then stores it locally
 * and uploads it. A background task loads the tree from ClassDao into rootClass. renderChildren,
 * addClassView, showChildren and hideChildren turn the tree into nested inflated rows, and the
 * rows' EditTexts write name and sort straight back into the GoodsCategory objects. Adding,
 * deleting and tapping the title all re-sort and renumber this shared tree; a delete only marks
 * nodes. Saving validates the tree, rewrites the local table, derives parent ids and uploads
 * through GoodsClassHandler, whose replies arrive in ClassHandler, which also drives the
 * default-category import.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.ClassDao;
import app.db.dao.GoodsDao;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.net.GoodsClassHandler;
import app.net.result.HttpResult;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoodsClassActivity extends BaseActivity2 {

	/**
	 * Set to this activity in onCreate; dialogs, toasts, system services and GoodsClassHandler all
	 * use it.
	 */
	private Context context;
	/**
	 * Holds the top-level rows and doubles as rootClass.view, so addClassView finds the root's
	 * itemcontainer the same way it finds any parent's.
	 */
	private LinearLayout mainLayout = null;
    /**
     * Synthetic root with memberId 0 and memberParentId -1; it never gets a row of its own, and
     * every loaded or added category hangs below it.
     */
    private GoodsCategory rootClass = null;
    private RelativeLayout addButtonLayout = null;
    private LayoutInflater inflater = null;
    /**
     * Counter that hands out memberIds during the preorder walk of saveClassTree; the save button
     * resets it to 0 so the root gets 0 and each saved node the next integer.
     */
    private int nextId = 0;
    /**
     * Set by checkClass while validating a save and cleared just before each check.
     */
    boolean hasEmptyName = false;
    boolean hasBlankName = false;
    /**
     * Raised by every name, number, add or delete change; while it is set, both back paths ask
     * before discarding. onCreate clears it as its last step.
     */
    boolean modified = false;
    private ClassHandler handler = new ClassHandler(this);
    /**
     * Rows read back from the local table after saving, then edited into the list that is
     * uploaded.
     */
    private List<GoodsCategory> classList;
    private SharedPreferences storePrefs;//加载本地店铺id，
    private android.view.View loadingLayout;
    private TextView classTitleView;
    /**
     * Deleted entries split off during save; ClassHandler reads them after a successful upload to
     * move their goods.
     */
    private ArrayList<GoodsCategory> removedClasses;
    private IntentFilter refreshFilter;
    /**
     * Registered in onCreate and unregistered in onDestroy; on the refresh action, confirming
     * finishes without saving, while cancelling keeps the current edits.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.goodsclass.refresh")) {
				final ConfirmDialog dialog = new ConfirmDialog(GoodsClassActivity.this.context, "GoodsClassActivity", 1);
				dialog.setMessage("分类有更新！");
				dialog.setTitle("如果您继续修改将会覆盖别人修改的内容，是否放弃编辑？");
    			dialog.setPositiveButton(new DialogButtonListener() {
    				@Override
    				public void onClick() {
    					dialog.dismiss();
    					finish();
    				}
    			}, "确定");
    			dialog.setNegativeButton(new DialogButtonListener() {
    				@Override
    				public void onClick() {
    				}
    			}, "取消");
    			dialog.show();
			}
		}
    };

    /**
     * 添加分类的布局
     * @param newClass 要显示的分类
     * @param newAdded 是否为页面上新建的分类
     */
    private void addClassView(GoodsCategory newClass,boolean newAdded) {

    		// The parent must already have a view, because the row is inserted into its
    		// itemcontainer at the end. Root uses mainLayout; other parents get theirs when
    		// rendered first. Depth is the parent's plus one, so top-level rows are depth 1.
    		GoodsCategory parent = newClass.parent;
    		parent.selected = true;
    		newClass.depth = parent.depth + 1;
    		// inflate 分类管理的LinearLayout 控件，xml布局文件兑现为java可识别的View控件
    		final LinearLayout shopCatLayout = (LinearLayout) inflater.inflate(R.layout.class_manage_item, null);
    		// Rows created by Add get focus, and the keyboard opens after 100 ms on a Timer
    		// thread; the timer cancels itself on its first run.
    		if(newAdded)
			{
    			//自动起来弹出键盘
    			final EditText et = shopCatLayout.findViewById(R.id.content1);
				et.requestFocus();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						timer.cancel();
						InputMethodManager inputManager =
								(InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); inputManager.showSoftInput(et, 0);
					}
				}, 100);
			}
    		newClass.view = shopCatLayout;
    		//折叠按钮
    		RelativeLayout foldButton = shopCatLayout.findViewById(R.id.show_or_hide);
    		// The category rides on the tag so the shared click code knows which row to toggle; a
    		// visible right arrow is read as "collapsed".
    		foldButton.setTag(newClass);
    		foldButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				GoodsCategory cat = (GoodsCategory)v.getTag();
					ImageView right = cat.view.findViewById(R.id.class_rt_img);
					ImageView bottom = cat.view.findViewById(R.id.class_dt_img);
					if(right.getVisibility()==View.VISIBLE) {
					    right.setVisibility(View.GONE);
					    bottom.setVisibility(View.VISIBLE);
					    showChildren(cat);
				    }else {
					    right.setVisibility(View.VISIBLE);
					    bottom.setVisibility(View.GONE);
					    hideChildren(cat);
				    }
    			}
    		});

    		final EditText numText = (EditText) shopCatLayout.findViewById(R.id.num1);
    		// addNewChild calls this before appending the new child, so siblings.size() does not
    		// include it. childCount is subtracted because markDeleted raises it once per deleted
    		// child. Example: three siblings, one deleted, childCount 1 gives 3+1-1 = 3, the third
    		// live sibling.
    		if(newAdded)
    		{
    			List<GoodsCategory> siblings = newClass.parent.children;
    			if(siblings!=null)
    			{
    				int newNum = siblings.size()+1-newClass.parent.childCount;
    				numText.setText(String.valueOf(newNum));
    				newClass.sort=newNum;
    			}
    			else
    			{
    				numText.setText("1");
    				newClass.sort=1;
    			}
    		}
    		else
    		{
    			numText.setText("" + newClass.sort);
    		}
    		numText.addTextChangedListener(new TextWatcher() {
    			public void onTextChanged(CharSequence s, int start, int before, int count) {

    			}
    			public void beforeTextChanged(CharSequence s, int start,
    					int count, int after) {
    			}
    			// Writes straight into newClass.sort. An empty field stores -1, which checkClass
    			// rejects on save; non-integer text shows a toast and leaves the previous sort
    			// unchanged.
    			public void afterTextChanged(Editable s) {
				try{
					if(!TextUtils.isEmpty(s.toString())){
						modified = true;
						newClass.sort = Integer.parseInt(s.toString());
					}else{
						newClass.sort = -1;
						modified = true;
					}

				} catch(Exception e) {
					Toast.makeText(context, "请输入正确的整数序号", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
    			}
    		});



    		final EditText text = (EditText) shopCatLayout.findViewById(R.id.content1);
    		// New rows start with an empty name, which fails checkClass until the user types one.
    		if(newAdded)
    		{
    			newClass.name="";
    		}
    		else
    		{
    			if(!TextUtils.isEmpty(newClass.name)) {
        			text.setText(newClass.name.toString());
    			}else{
					text.setText("");
				}

    		}
    		text.addTextChangedListener(new TextWatcher() {
    			public void onTextChanged(CharSequence s, int start, int before, int count) {

    			}
    			public void beforeTextChanged(CharSequence s, int start,
    					int count, int after) {

    			}
    			// Clearing the field stores "" rather than keeping the old name, so checkClass
    			// catches it on save.
    			public void afterTextChanged(Editable s) {
    				try{
						if(!TextUtils.isEmpty(s.toString())){
							newClass.name = s.toString();
							modified = true;
						}else{
							modified = true;
							newClass.name = "";
						}

					} catch(Exception e) {
						e.printStackTrace();
					}
    			}
    		});

    		Button add = (Button) shopCatLayout.findViewById(R.id.add1);
    		// Depth-3 rows get no add button, which caps the tree at three levels. Every other row
    		// routes its add click through AddClassClickListener, with its own category as the
    		// tag.
    		if(newClass.depth == 3)
    		{
    			add.setVisibility(View.GONE);
    		}
    		else
    		{
    			add.setTag(newClass);
        		add.setOnClickListener(new AddClassClickListener());
    		}

    		Button remove = (Button) shopCatLayout.findViewById(R.id.del1);
    		remove.setTag(newClass);
    		// Confirming a delete marks the category and its whole subtree deleted, hides their
    		// rows and re-sorts the tree.
    		remove.setOnClickListener(new View.OnClickListener() {
    			public void onClick(final View view) {
    				final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsClassActivity", 1);
    				dialog.setMessage("确定删除分类？\n(该分类下的商品会归到未分类)");
    				dialog.setTitle("");
    	    			dialog.setPositiveButton(new DialogButtonListener() {
    	    				@Override
    	    				public void onClick() {
	    					GoodsCategory cat = (GoodsCategory)view.getTag();
	    					if(cat!=null) {
		    					markDeleted(cat);
		                    	// Finds the deleted category by identity, then walks its later
		                    	// siblings, skipping deleted ones. The first live follower takes
		                    	// over the deleted one's sort, and each following one gets the
		                    	// previous value plus one. Example: sorts 1,2,3, deleting the
		                    	// first, become 1 and 2 for the remaining two.
		                    	int i = 0;
		                    	boolean newStart = true;
		                    	while(cat.parent.children.get(i)!=cat)
		                    	{
		                    		i++;
		                    	}
		                    	while(i<cat.parent.children.size()-1)
		                    	{
		                    		int j=i+1;
		                    		while(cat.parent.children.get(j).deleted==1&&j<cat.parent.children.size()-1)
		                    		{
		                    			j++;
		                    		}
		                    		if(j<cat.parent.children.size()&&newStart)
		                    		{
		                    			cat.parent.children.get(j).sort = cat.parent.children.get(i).sort;
		                    			newStart=false;
		                    		}
		                    		else
		                    		{
		                    			cat.parent.children.get(j).sort = cat.parent.children.get(i).sort+1;
		                    		}
		                    		i=j;
		                    	}
		                    	// The whole tree is then reordered and renumbered from 1 per
		                    	// level, so the display order and numbers agree.
		                    	sortChildren(rootClass);
		                    	renumberChildren(rootClass);
	    					}
	    					dialog.dismiss();
    	    				}
    	    			}, "确定");
    	    			dialog.setNegativeButton(new DialogButtonListener() {
    	    				@Override
    	    				public void onClick() {
    	    				}
    	    			}, "取消");
    	    			dialog.show();
                    }
                });
    		// 获取添加到下面的一级和二级title分别做标记
    		if (newClass.depth == 2) {
    			shopCatLayout.findViewById(R.id.layer1).setVisibility(View.VISIBLE);
    			shopCatLayout.findViewById(R.id.layer_2).setVisibility(View.VISIBLE);
				//设置edittext的hint
				text.setHint("二级分类名称");
			} else if (newClass.depth == 3) {
				shopCatLayout.findViewById(R.id.layer2).setVisibility(View.VISIBLE);
				shopCatLayout.findViewById(R.id.class_dt_img).setBackgroundColor(0xFFFFFFFF);
				text.setHint("三级分类名称");
    		}

			// Inserting at index 0 means that, as renderChildren adds siblings in list order, each
			// later sibling lands above the earlier ones.
			LinearLayout childContainer = (LinearLayout) parent.view.findViewById(R.id.itemcontainer);
    		childContainer.addView(shopCatLayout, 0);
    		// Reveals this row's own live children, if it has any.
    		showChildren(newClass);
    }

    /**
     * Runs on the LoadClassesTask background thread. It fetches children by memberId and recurses
     * only into undeleted ones, so deleted nodes get no loaded subtree. Parent links are not set
     * here; renderChildren sets them.
     */
    private void loadChildren(GoodsCategory cat)
    {
		//获取当前父商品分类的子分类
    	cat.children = ClassDao.getInstance().getClassesByParentId(cat.memberId);
    	if(cat.children==null) return;
    	for(int i=0; i<cat.children.size(); i++)
    	{
    		if(cat.children.get(i).deleted==0)
    		{
    			loadChildren(cat.children.get(i));
    		}
    	}
    }

    /**
     * Preorder walk: each node takes the current nextId before its children are visited, so
     * memberParentId can be copied from the parent's already-assigned memberId. The root gets
     * memberParentId -1 and id 0. Children with an empty name are skipped together with their
     * subtrees, while deleted nodes that still have a name are written, so the save step can find
     * them. A failed insert only shows a toast, and nextId still advances.
     */
    private void saveClassTree(GoodsCategory cat)
    {
    	//递归保存商品分类到本地数据库
		cat.memberId=nextId;
		cat.storeId = storePrefs.getInt("store_id",1);
		if(cat.parent!=null) {
			cat.memberParentId = cat.parent.memberId;
		}else{
			cat.memberParentId=-1;
			cat.id=0;
		}

		if(!ClassDao.getInstance().insertClass(cat)){
			Toast.makeText(context,"插入数据库失败",Toast.LENGTH_SHORT).show();
		}
		nextId++;
    	if (cat.children != null) {
    		for (int i = 0; i < cat.children.size(); i++) {
    			GoodsCategory curCat = (GoodsCategory) cat.children.get(i);
    			if (curCat != null && !TextUtils.isEmpty(curCat.name)) {
    				saveClassTree(curCat);
    			}
    		}
    	}
    }


    /**
     * 收起所有子分类并显示右箭头
     * @param cat
     */
    private void collapseChildren(GoodsCategory cat)
    {
		// Only rootClass's direct children get the right arrow. hideChildren hides everything
		// below them, leaving just the top-level rows visible. cat.children must not be null.
		GoodsCategory curCat;
    	for(int i=0; i<cat.children.size(); i++)
    	{
    		curCat = cat.children.get(i);
    		if(curCat.view==null) continue;
    		curCat.view.findViewById(R.id.class_rt_img).setVisibility(View.VISIBLE);
			curCat.view.findViewById(R.id.class_dt_img).setVisibility(View.GONE);
    		hideChildren(curCat);
		}
    }

    /**
     * Post-order: each subtree is sorted before its own sibling list, and the order comes from
     * PointsComparator.
     */
    private void sortChildren(GoodsCategory cat)
    {
    	if(cat.children==null) return;
    	for(int i=0; i<cat.children.size(); i++)
    	{
    		sortChildren(cat.children.get(i));
    	}
		Collections.sort(cat.children, new PointsComparator());
    }

    /**
     * Nodes already marked are skipped, so a parent's childCount is never raised twice for the
     * same child. Because childCount counts deleted children here, the parent's connector line is
     * hidden once every child is deleted. The recursion marks all descendants and raises each
     * intermediate node's own count.
     */
    private void markDeleted(GoodsCategory cat)
    {
    	modified = true;
    	if(cat.deleted==0)
    	{
    		cat.deleted=1;
    		cat.parent.childCount++;
    		if(cat.parent.children.size()==cat.parent.childCount)
    		{
    			cat.parent.view.findViewById(R.id.layer_link).setVisibility(View.GONE);
    		}
    		if(cat.children!=null)
    		{
    			for(int i=0; i<cat.children.size(); i++)
    			{
    				GoodsCategory curCat = (GoodsCategory) cat.children.get(i);
	    			if(curCat!=null)
	    			{
	    				markDeleted(curCat);
	    			}
    			}
    		}
    		cat.view.setVisibility(View.GONE);
    	}
    }

    /**
     * Returns early when there are no children or childCount says all are deleted. Otherwise it
     * hides each descendant's rows depth first and clears selected on cat.
     */
    private void hideChildren(GoodsCategory cat)
    {
    	if(cat.children==null) return;
    	if(cat.children.size()==cat.childCount) return;

		if(cat.memberParentId!=-1) {
			cat.view.findViewById(R.id.layer_link).setVisibility(View.GONE);
		}
		GoodsCategory curCat;
		for(int i=0; i<cat.children.size(); i++)
		{
			curCat = cat.children.get(i);
			cat.selected = false;
	    	hideChildren(curCat);
	    	if(curCat.view!=null) {
	    		curCat.view.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Reveals only one level, leaving grandchildren as they were. Children of a depth-2 category
     * are at depth 3 and cannot have children, so their right arrow is hidden; other children show
     * the right arrow as collapsed, and every child's down arrow is hidden.
     */
    private void showChildren(GoodsCategory cat)
    {
		// 非根分类才动态变化颜色线条的连接
		if (cat.memberParentId != -1) {
			if (cat.children != null && cat.children.size() > cat.childCount) {
				// 显示连接线并切换为下箭头
				LinearLayout shopCatLayout = cat.view;
				shopCatLayout.findViewById(R.id.layer_link).setVisibility(View.VISIBLE);
				ImageView right = shopCatLayout.findViewById(R.id.class_rt_img);
				ImageView bottom = shopCatLayout.findViewById(R.id.class_dt_img);
				right.setVisibility(View.GONE);
				bottom.setVisibility(View.VISIBLE);
			}
		}
		if(cat.children==null) return;
  	  	if(cat.children.size()==cat.childCount) return;
  	  	cat.selected = true;
  	  	GoodsCategory curCat;
  	  	for(int i=0; i<cat.children.size(); i++)
  	  	{
  	  		if(cat.children.get(i).deleted==0)
  	  		{
  	  			curCat = (GoodsCategory) cat.children.get(i);
  	  			if(curCat.view!=null)
  	  			{
	  	  		curCat.view.setVisibility(View.VISIBLE);
	  	  			if (cat.depth == 2) {
	  	  				ImageView img = (ImageView) curCat.view.findViewById(R.id.class_rt_img);
	  	  				img.setVisibility(View.GONE);
	  	  			} else {
	  	  				ImageView img = (ImageView) curCat.view.findViewById(R.id.class_rt_img);
	  	  				img.setVisibility(View.VISIBLE);
	  	  			}
	  	  				ImageView img = (ImageView) curCat.view.findViewById(R.id.class_dt_img);
	  	  				img.setVisibility(View.GONE);
  	  			}
  	  		}
  	  	}

    }

    /**
     * Shared by the title-bar back button and the hardware back key, and reached only when
     * modified is set.
     */
    private void confirmDiscard()
    {
    	final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsClassActivity", 2);
		dialog.setMessage("确定要放弃修改？");
		dialog.setTitle("");
			dialog.setPositiveButton(new DialogButtonListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
					finish();
				}
			}, "确定");
			dialog.setNegativeButton(new DialogButtonListener() {
				@Override
				public void onClick() {
				}
			}, "取消");
			dialog.show();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.goods_class_activity);
		// Must be set before the receiver registration and the listeners below use it.
		context = this;

		inflater = LayoutInflater.from(this);

		loadingLayout = findViewById(R.id.loading_layout);
		loadingLayout.setVisibility(View.VISIBLE);

	    refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.goodsclass.refresh");
        context.registerReceiver(refreshReceiver, refreshFilter);

		mainLayout = (LinearLayout) findViewById(R.id.class_mainLy);
		classTitleView = (TextView) findViewById(R.id.class_tv1);
		// Tapping the title applies the typed sort numbers to the display order, then collapses
		// the tree to the top level. removeAllViews is needed because renderChildren inflates
		// fresh rows for every node.
		classTitleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortChildren(rootClass);
            	renumberChildren(rootClass);
            	((LinearLayout) mainLayout.findViewById(R.id.itemcontainer)).removeAllViews();
            	renderChildren(rootClass);
            	collapseChildren(rootClass);
			}
		});
		//加载本地商店信息
		storePrefs = getSharedPreferences("store", MODE_PRIVATE);

		// Depth 0 makes top-level rows depth 1, and using mainLayout as its view puts their rows
		// into its itemcontainer.
		rootClass = new GoodsCategory();
		rootClass.memberId = 0;
		rootClass.memberParentId = -1;
		rootClass.depth = 0;
		rootClass.children = new ArrayList<GoodsCategory>();
		rootClass.name = "Root";
		rootClass.view = mainLayout;

		// 设置标题栏
		TitleBar2 titlebar2 = getTitleBar();
		titlebar2.setTitle("分类管理", Color.rgb(255, 255, 255));
		titlebar2.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(modified)
				{
		    		confirmDiscard();
				}
				else
				{
					finish();
				}
			}
		});
		titlebar2.setRightButton("保存", new View.OnClickListener() {

			// 检查分类的 name 和 order 是否为空
			private void checkClass(GoodsCategory cat)
			{

				if (cat.children != null) {
		    		for (int i = 0; i < cat.children.size(); i++) {
		    			GoodsCategory curCat = (GoodsCategory) cat.children.get(i);
		    			if(curCat.deleted==1)
		    			{
		    				continue;
		    			}
		    			if (TextUtils.isEmpty(curCat.name) || curCat.sort == -1) {
		    				hasEmptyName = true;
		    				return;
		    			} else if (TextUtils.isEmpty(curCat.name.trim())){
		    				hasBlankName = true;
		    				return;
		    			} else {
		    				checkClass(curCat);
		    			}
		    		}
				}

			}

			@Override
			public void onClick(View arg0) {
				// 更新到本地和服务器数据库
				loadingLayout.setVisibility(View.VISIBLE);
				// Cleared so a result from an earlier failed save cannot block this one.
				hasEmptyName = false;
				hasBlankName = false;
				checkClass(rootClass);
				if (hasEmptyName) {
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context, "分类名称不能不能为空！请重新输入", Toast.LENGTH_SHORT).show();
				} else if (hasBlankName){
					loadingLayout.setVisibility(View.GONE);
					Toast.makeText(context, "分类名不能是纯空格！请重新输入", Toast.LENGTH_SHORT).show();
				}else {
					// nextId is reset and the tree renumbered, so stored memberIds start again at
					// 0 and stored sort values match the list order.
					nextId=0;
					sortChildren(rootClass);
		        	renumberChildren(rootClass);
		        	boolean connect = true;
		        	ConnectivityManager cwjManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo info=cwjManager.getActiveNetworkInfo();

		    	// Only the active network is checked. When offline, a dialog is shown and nothing
		    	// is written locally.
		    	if(info!=null&&info.isAvailable())
		    	{
		    		connect=true;
		    	}
		    	else
		    	{
		    		connect=false;
		    	}

		    	if(connect){

		        		// 1. 将更新目录写到本地数据库(按照树型结构遍历放入分类表中)
		            	// 1.1: 清空本地分类表
		            	ClassDao.getInstance().clearTable();
		            	// 1.2: 将当前的商品分类遍历放入数据库

		            	saveClassTree(rootClass);

		            	classList = ClassDao.getInstance().getAllClasses();
		            	/*
						* 处理删除的情况
						* 1.让所有删除数据对应的位置后数据前移，把对应的parentId算好
						* 2.parentId问题，先判断deleted=1的分类的下标，让所有层级关系在它后面的都减一
						*/
		            	for(int i=0;i<classList.size();i++) {
		            		if (classList.get(i).deleted == 1) {
		            			int a = classList.get(i).memberId;
		            			for(int j=i; j<classList.size(); j++) {
		            				classList.get(j).memberId--;
		            				if(classList.get(j).memberParentId >= a) {
		            					classList.get(j).memberParentId--;
									}
		            			}
							}
		            		// Every parentId is reset to -1, marking it for the lookup below;
		            		// removed entries keep -1.
		            		classList.get(i).parentId=-1;
						}
						//把deleted为1的数据移出并放入集合列表
						removedClasses=new ArrayList<GoodsCategory>();
		            	// The index advances only when nothing was removed, so two adjacent
		            	// deleted entries are both taken out.
		            	for(int i=0;i<classList.size();) {
							if(classList.get(i).deleted==1){
								removedClasses.add(classList.get(i));
								classList.remove(i);
								continue;
							}
							i++;
						}
		            	//再次设置好parentId
		            	for(int i=0;i<classList.size();i++) {
		            		if(classList.get(i).parentId == -1) {
		            			int parentId = classList.get(i).memberParentId;
		            			if(parentId==0) {
									parentId=0;
								}else {
									parentId=classList.get(parentId-1).id;
								}
		            			classList.get(i).parentId=parentId;
							}
		            	}
		            	// Deleted entries go back at the end, so the upload sees them too, with
		            	// parentId -1.
		            	if(removedClasses!=null&&removedClasses.size()>0){

							for (int i = 0; i < removedClasses.size(); i++) {
								classList.add(removedClasses.get(i));
							}
						}

		            	// The reply arrives in ClassHandler as what 0, and the loading overlay
		            	// stays up until then.
		            	GoodsClassHandler goodss = new GoodsClassHandler(context, handler, 0);
		            	goodss.uploadClassUpdates(classList);
		        	}else{
		        		final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsClassActivity", 2);
		    			dialog.setMessage("上传分类失败\n请检查网络连接!");
		    			dialog.setTitle("");
			        		dialog.setPositiveButton(new DialogButtonListener() {
			        			@Override
			        			public void onClick() {
			        				dialog.dismiss();
			        			}
			        		}, "确定");
				    	dialog.show();

		        		loadingLayout.setVisibility(View.GONE);
		        	}
				}
			}
    	});


    	// A non-empty opentype extra skips loading, so editing starts from an empty root;
    	// otherwise LoadClassesTask fills the tree.
    	String type = getIntent().getStringExtra("opentype");

    	if(!TextUtils.isEmpty(type)){
			loadingLayout.setVisibility(View.GONE);

		}else{
			new LoadClassesTask().execute("");
		}


		// The root-level add button carries rootClass, so AddClassClickListener adds a top-level
		// category.
		addButtonLayout = (RelativeLayout) findViewById(R.id.class_add);
		addButtonLayout.setTag(rootClass);
		addButtonLayout.setOnClickListener(new AddClassClickListener());
		// Cleared only after setup, so nothing done during setup counts as an edit.
		modified = false;

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		context.unregisterReceiver(refreshReceiver);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// The back key is always consumed here; every other key returns false.
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		if(modified)
	    		{
		    		confirmDiscard();
	    		}
	    		else
	    		{
	    			finish();
	    		}
			return true;
	    	}
	    	return false;
	}

    /**
     * doInBackground fills rootClass from ClassDao off the UI thread, and onPostExecute builds the
     * rows on the UI thread. An empty tree offers to import default categories or to start editing
     * by hand.
     */
    private class LoadClassesTask extends AsyncTask<String, String, GoodsCategory> {

		@Override
		protected GoodsCategory doInBackground(String... params) {
			loadChildren(rootClass);
			return rootClass;
		}

	    @Override
	    protected void onPostExecute(GoodsCategory result) {
			if(result.children==null||result.children.size()==0)
    		{
    			final ConfirmDialog dialog = new ConfirmDialog(context, "GoodsClassActivity", 1);
    			dialog.setMessage("当前没有任何分类\n您可以选择添加分类的方式");
    			dialog.setTitle("");
    				dialog.setPositiveButton(new DialogButtonListener() {
    					@Override
    					public void onClick() {
    						dialog.dismiss();
	    		    		// The loading overlay stays visible while ClassHandler runs what 1 and
	    		    		// then what 2.
	    		    		GoodsClassHandler goodsClass = new GoodsClassHandler(context, handler, 1);
		  		    		goodsClass.requestDefaultClasses();
    					}
    				}, "导入默认");
    				dialog.setNegativeButton(new DialogButtonListener() {
    					@Override
    					public void onClick() {
    						loadingLayout.setVisibility(View.GONE);
    					}
    				}, "自己编辑");
    				dialog.show();
    		}
    		else
    		{
		        // Renumbering before rendering makes each level's number fields read 1..n.
		        renumberChildren(result);
    			renderChildren(result);
    			collapseChildren(result);
    	    		loadingLayout.setVisibility(View.GONE);
    		}
			super.onPostExecute(result);
	    }
    }

    /**
     * 点击“添加”事件
     */
	public class AddClassClickListener implements View.OnClickListener {

        /**
         * Rebuilding every row first also gives the tagged category a fresh view, which
         * addNewChild then inserts into. After the collapse, a depth-2 category's own row is
         * hidden, so its parent is expanded first; showChildren(cat) then reveals the new row with
         * its siblings.
         */
        @Override
        public void onClick(View v) {
    		sortChildren(rootClass);
        	renumberChildren(rootClass);
        	((LinearLayout) mainLayout.findViewById(R.id.itemcontainer)).removeAllViews();
        	renderChildren(rootClass);
        	collapseChildren(rootClass);
			modified = true;
			GoodsCategory cat = (GoodsCategory)v.getTag();
			addNewChild(cat);
			if (cat.depth == 2) {
				showChildren(cat.parent);
			}
			showChildren(cat);
        }
    }

	/**
	 * Sets the parent link, which nodes loaded from ClassDao lack, and creates rows top-down so
	 * each parent's view exists before its children are added. Deleted nodes and their subtrees
	 * are skipped, and it returns at once when every child is deleted.
	 */
	public void renderChildren(GoodsCategory cat)
    {
    	if(cat.children==null) return;
  	  	if(cat.children.size()==cat.childCount) return;
  	  	for(int i=0; i<cat.children.size(); i++)
  	  	{
  	  		if(cat.children.get(i).deleted==0)
  	  		{
  	  			GoodsCategory curCat = (GoodsCategory) cat.children.get(i);
	  	  		curCat.parent = cat;
	  	  		addClassView(curCat,false);
	  	  		renderChildren(curCat);
  	  		}
  	  	}
    }

	/**
	 * Live children are numbered 1..n in list order and deleted ones keep their old sort. Example:
	 * children A, B (deleted), C give A=1 and C=2.
	 */
	public void renumberChildren(GoodsCategory cat)
    {
    	if(cat.children==null) return;
  	  	if(cat.children.size()==cat.childCount) return;
  	  	int num = 1;
    	for(int i=0; i<cat.children.size(); i++)
    	{
    		GoodsCategory curCat = (GoodsCategory) cat.children.get(i);
    		if(curCat.deleted==0)
    		{
	  	  		curCat.sort = num;
	  	  		num++;
	  	  		renumberChildren(curCat);
    		}
    	}
    }

    /**
     * 页面创建的新cat
     * @param cat
     */
    public void addNewChild(GoodsCategory cat)
    {
    	// addClassView runs before the append, so its numbering sees the old sibling count; a leaf
    	// gets its child list created on demand.
    	GoodsCategory newChild = new GoodsCategory();
		newChild.parent = cat;
		if(cat.children == null) {
			cat.children = new ArrayList<GoodsCategory>();
		}
		//加载新一级tableitem布局
		addClassView(newChild,true);
		cat.children.add(newChild);
    }

	/**
	 * Static, with a weak reference, so pending messages do not keep the activity alive; once it
	 * is gone, messages are dropped. what 0 is the upload of the edited tree, 1 the default
	 * request and 2 the upload of the defaults.
	 */
	static class ClassHandler extends Handler {
		WeakReference<GoodsClassActivity> activityRef;

		ClassHandler(GoodsClassActivity activity){
			activityRef = new WeakReference<GoodsClassActivity>(activity);
		}

        @Override
          public void handleMessage(Message msg) {
               GoodsClassActivity activity = activityRef.get();
               if (activity == null) {
                   return;
               }
                switch (msg.what) {
					case 0: {
						// case 0 更新好的分类上传之后的返回结果
						HttpResult classUpdateResult = (HttpResult) msg.getData().getSerializable("result");
						if(classUpdateResult.isSuccess()){
							/**
							 *如果删除的分类里面还有商品 之前的商品放到未分类当中
							 */
							if(activity.removedClasses!=null&&activity.removedClasses.size()>0){
								for (int i = 0; i < activity.removedClasses.size(); i++) {
									// Goods of each removed category, looked up by that category's
									// id, are moved to categoryId "0" and saved.
									List<Goods2> list = GoodsDao.getInstance().getGoodsByClass(String.valueOf(activity.removedClasses.get(i).id));
									if(list!=null&&list.size()>0){
										for (int j=0; j<list.size(); j++) {
											list.get(j).categoryId="0";
											GoodsDao.getInstance().saveGoods(list.get(j));
										}
									}
								}
							}


							// The activity finishes before the broadcast and sync are sent;
							// failures there are only logged.
							activity.loadingLayout.setVisibility(View.GONE);
				            activity.finish();
				            try {
				             	XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
				    					BroadcastBean.RoleType.all, 105, "商品分类");
				    			// 发送广播给所有人
				    			XunXinBizApplication.postSyncCommand(10);
				            } catch (Exception e) {
				            	e.printStackTrace();
				            }
						} else {
							activity.loadingLayout.setVisibility(View.GONE);
				    		final ConfirmDialog dialog = new ConfirmDialog(activity.context, "GoodsClassActivity", 2);
			    			dialog.setMessage("上传分类失败\n网络连接或服务器出错!");
			    			dialog.setTitle("");
				    		dialog.setPositiveButton(new DialogButtonListener() {
				    			@Override
				    			public void onClick() {
				    				dialog.dismiss();
				    			}
				    		}, "确定");
					    	dialog.show();
						}
						break;
					}
					case 1: {
						// case 1 是点击导入默认分类之后返回的结果
						HttpResult defaultClassResult = (HttpResult) msg.getData().getSerializable("result");
						if(defaultClassResult.isSuccess()){
					    	// 上传网络请求成功之后的操作 -- 把本地所有分类获取
					    	List<GoodsCategory> defaultClasses = ClassDao.getInstance().getAllClasses();
					    	if (defaultClasses.size() > 0) {
							    	// 分类上传到服务器
							    	int storeId = activity.storePrefs.getInt("store_id", 1);
							    	for (int i = 0; i < defaultClasses.size(); i++) {
							    		defaultClasses.get(i).storeId = storeId;
							    	}
							    	GoodsClassHandler goodsClass = new GoodsClassHandler(activity.context, activity.handler, 2);
							    	goodsClass.uploadNewClasses(defaultClasses);
						    	} else {
									activity.loadingLayout.setVisibility(View.GONE);
					    			final ConfirmDialog dialog = new ConfirmDialog(activity.context, "GoodsClassActivity", 1);
					    			dialog.setMessage("目前没有默认分类数据！\n请手动添加分类");
					    			dialog.setTitle("");
						    		dialog.setPositiveButton(new DialogButtonListener() {
						    			@Override
						    			public void onClick() {
						    				dialog.dismiss();
						    			}
						    		}, "确定");
							    	dialog.show();
								}
						} else {
							activity.loadingLayout.setVisibility(View.GONE);
							Toast.makeText(activity.context, "导入默认分类失败！", Toast.LENGTH_SHORT).show();
						}
						break;
					}
					case 2: {
						HttpResult defaultUpdateResult = (HttpResult) msg.getData().getSerializable("result");
						if (defaultUpdateResult.isSuccess()) {
							// Runs on the thread that created this handler, so the tree is
							// reloaded from ClassDao here synchronously, before being renumbered,
							// rendered and collapsed.
							activity.loadChildren(activity.rootClass);
            				// 重新编号
            				activity.renumberChildren(activity.rootClass);
            				// 渲染
            				activity.renderChildren(activity.rootClass);
            				// 收起分类
            				activity.collapseChildren(activity.rootClass);
            				activity.loadingLayout.setVisibility(View.GONE);
            				Toast.makeText(activity.context, "导入默认分类成功！", Toast.LENGTH_SHORT).show();
            				try {
            					XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()),
            	    					BroadcastBean.RoleType.all, 105, "商品分类");
            	    			// 发送广播给所有人
            	    			XunXinBizApplication.postSyncCommand(10);
            	            } catch (Exception e) {
            	            	e.printStackTrace();
            	            }
						} else {
							activity.loadingLayout.setVisibility(View.GONE);
							Toast.makeText(activity.context, "上传默认分类失败！", Toast.LENGTH_SHORT).show();
						}
						break;
					}
					default:
						break;
	    		}
            }
        }


}
