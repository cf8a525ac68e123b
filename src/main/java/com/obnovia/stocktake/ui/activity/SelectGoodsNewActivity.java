/*
 * Lets the user pick goods from a paged server list, narrowed by a category tree read from the
 * local class table, by typed search text or by a scanned code, and adds the chosen entries to a
 * list the caller passed in. Each static start method fills the static fields (target list, keys,
 * mode, multiSelect) before launching, and onCreate, the adapter, the tap handler and the reply
 * handler all read them. onCreate builds the views, registers the scan receivers, loads the tree
 * in the background and asks for page 1. Every request goes through ErpApi stamped with
 * requestTime, and resultHandler drops any reply that carries a different stamp, then turns each
 * spec into one or more rows. The confirm button copies the chosen entries into the caller's list
 * and closes the screen.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.db.dao.ClassDao;
import app.model2.GoodsCategory;
import app.model2.Language;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.DeviceUtils;
import app.util.StringUtils2;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.ResourceIds;
import com.obnovia.stocktake.adapter.ActionCallback;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.SelectGoodsAdapter;
import com.obnovia.stocktake.model.StocktakeItem;
import com.obnovia.stocktake.popup.DateSelectPopup;
import com.obnovia.stocktake.popup.EditStockPopup;
import com.obnovia.stocktake.popup.GoodsInventoryPopup;
import com.obnovia.stocktake.popup.GoodsSelectPopup;
import com.obnovia.stocktake.popup.GoodsSelectPopup2;
import com.obnovia.stocktake.popup.WaitingPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.view.StockTreeView;
import com.obnovia.stocktake.ui.view.TreeNode;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnLoadMoreListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnRefreshListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the back button's click listener and as both the pull-to-refresh and load-more
 * listener of swipeLayout, so onRefresh and onLoadMore are called by the layout as well as from
 * the tree and the search controls.
 */
public class SelectGoodsNewActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener {

    /**
     * The caller's list that commitSelection inserts into; it is static, so it is shared by every
     * instance and only one selection screen should be open at a time.
     */
    private static List<StocktakeItem> sourceGoods;
    /**
     * Passed unchanged as a parameter of every ErpApi query this screen sends.
     */
    private static String sourceKey;
    /**
     * Set only by startWithKeyMode, startWithGoodsAndKey and startDefault; the other start methods
     * leave whatever value an earlier launch stored here. It goes with every query and to
     * GoodsSelectPopup.
     */
    private static String packageKey = "";

    /**
     * Mode 0, single selection: a tapped row falls through to the final branch of the tap handler
     * and opens EditStockPopup.
     */
    public static void startWithGoods(Context context, List<StocktakeItem> goods, String key) {
        sourceGoods = goods;
        sourceKey = key;

        mode = 0;
        multiSelect = false;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }
    /**
     * Mode 1, single selection: a tapped row opens GoodsSelectPopup2.
     */
    public static void startSingleSelect(Context context, List<StocktakeItem> goods, String key) {
        sourceGoods = goods;
        sourceKey = key;

        mode = 1;
        multiSelect = false;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }
    /**
     * Mode 2 with multiSelect set: the tap handler checks multiSelect before any mode number, so a
     * tap toggles the row's selection in place instead of opening a popup.
     */
    public static void startMultiSelect(Context context, List<StocktakeItem> goods, String key) {
        sourceGoods = goods;
        sourceKey = key;

        mode = 2;
        multiSelect = true;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }
    /**
     * Mode 4: a tapped row opens GoodsSelectPopup with the stored packageKey.
     */
    public static void startWithKeyMode(Context context, List<StocktakeItem> goods, String key, String packageKey) {
        SelectGoodsNewActivity.sourceGoods = goods;
        SelectGoodsNewActivity.sourceKey = key;
        SelectGoodsNewActivity.packageKey = packageKey;

        mode = 4;
        multiSelect = false;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }
    /**
     * Mode 3: handled by the same GoodsSelectPopup branch as mode 4.
     */
    public static void startWithGoodsAndKey(Context context, List<StocktakeItem> goods, String key, String packageKey) {
        SelectGoodsNewActivity.sourceGoods = goods;
        SelectGoodsNewActivity.sourceKey = key;
        SelectGoodsNewActivity.packageKey = packageKey;

        mode = 3;
        multiSelect = false;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }
    // 跳转到生产打包
    public static void startDefault(Context context) {
        SelectGoodsNewActivity.sourceKey = "";
        SelectGoodsNewActivity.packageKey = "";


        // Mode 5 hides the bottom bar, sends a tap into the production-date flow and keeps only
        // some unit rows in the reply handler. sourceGoods is left as it was, since this flow
        // never calls commitSelection.
        mode = 5;
        multiSelect = false;

        Intent i = new Intent(context, SelectGoodsNewActivity.class);
        context.startActivity(i);
    }

    /**
     * Shown only by onScanResult and closed at the start of every handler message, including stale
     * replies.
     */
    private WaitingPopup loadingDialog;
    /**
     * Time stamp of the latest request. It is sent as text and read back from the result's info,
     * so only the newest request's reply is applied.
     */
    private long requestTime;
    /**
     * Screen density, used to turn the 85 by 44 dp tree rows into pixels.
     */
    private float density;
    /**
     * True between onResume and onPause; both scan receivers ignore broadcasts while it is false.
     */
    private boolean resumed;
    /**
     * Static like the start fields, so it holds the value set by the last start method called
     * before onCreate.
     */
    private static int mode;
    private static boolean multiSelect;

    private Context activityContext;
    private ScanReceiver scanReceiver;
    private RelativeLayout backLayout;
    private EditText searchInput;
    private RelativeLayout scanLayout;
    private RelativeLayout expandLayout;
    private RelativeLayout bottomLayout;
    private ImageView expandIcon;
    private TextView searchIcon;
    private RelativeLayout filterLayout;
    private LinearLayout classLayout;
    private TextView countText;
    private TextView totalCountText;
    private RecyclerView goodsList;
    private ImageView emptyImage;

    private SelectGoodsAdapter goodsAdapter;

    private SwipeToLoadLayout swipeLayout;
    private ScrollView treeScrollView;
    private StockTreeView treeView = null;
    /**
     * Flat list of tree nodes in display order, rebuilt by buildTree and handed to
     * treeView.setData.
     */
    private ArrayList<TreeNode> treeItems;

    /**
     * Next page to request. It is reset to 1 on refresh and scan, and increased after a reply only
     * when more goods remain.
     */
    private int pageNumber = 1;
    /**
     * Holds the tip given to requestGoods: empty makes the next reply replace the list, and "add"
     * makes it append.
     */
    private String searchKeyword;
    /**
     * Text of the search box, kept current by the TextWatcher and sent with queryGoodsSpecData; a
     * scan clears it.
     */
    private String searchQuery="";
    private String selectedLevel;           //0：全部商品  -1：未分类
    /**
     * Category filter sent with each list query. The tree sets it to "" for all goods, "-1" for
     * uncategorized, or a category id with level "1", "2" or "3" for top, second and leaf nodes.
     */
    private String groupId="";
    private String groupLevel="";

    /**
     * Computed from the server total after each reply that has a list; onLoadMore only requests
     * another page while it is true.
     */
    private boolean hasMore;
    /**
     * The same list instance is given to the adapter, so clearing or adding here changes what the
     * adapter holds.
     */
    private List<StocktakeItem> goodsItems = new ArrayList<>();
    /**
     * Shared with the adapter through setSelectedMap and keyed by item key. The adapter fills it,
     * and commitSelection reads it.
     */
    private Hashtable<String, StocktakeItem> selectedGoods = new Hashtable<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews must run before the receivers can deliver scans and before
        // TreeLoadTask touches classLayout, and onRefresh then loads page 1 with an empty query
        // and an empty group filter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_goods_new);
        activityContext = this;
        density = getResources().getDisplayMetrics().density;


        loadingDialog = new WaitingPopup(this);
        initViews();

        // One ScanReceiver object is registered for two actions, and barcodeReceiver is registered
        // separately because it reads a different extra. RECEIVER_EXPORTED lets broadcasts from
        // other apps reach them.
        scanReceiver = new ScanReceiver();
        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction("com.qs.scancode");
        registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_EXPORTED);
        IntentFilter resaultFilter = new IntentFilter();
        resaultFilter.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, resaultFilter, Context.RECEIVER_EXPORTED);
        IntentFilter barcodeFilter = new IntentFilter();
        barcodeFilter.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(barcodeReceiver, barcodeFilter, Context.RECEIVER_EXPORTED);

        initTree();
        onRefresh();
    }

    /**
     * Throws away any earlier tree view, inflates a fresh one, finds the scroll container and
     * starts the background load that fills it.
     */
    private void initTree() {
        if (this.treeScrollView!= null) {
            this.treeScrollView.removeView(treeView);
            this.treeScrollView=null;
        }
        if(this.treeView!=null){
            this.treeView.removeAllViews();
            this.treeView=null;
        }
        this.treeView = (StockTreeView) LayoutInflater.from(activityContext).inflate(R.layout.class_tree_view_st,null);
        this.treeView.setBackgroundColor(Color.rgb(241,239,240));
        this.treeScrollView = (ScrollView) ((Activity)activityContext).findViewById(IdResources.scroll_layout);
        // Reads the class table off the main thread; onPostExecute then builds and attaches the
        // tree on the main thread.
        new TreeLoadTask().execute();
    }

    /**
     * Loads every category from ClassDao in the background and shows the category panel only if at
     * least one exists.
     */
    private class TreeLoadTask extends AsyncTask<String,String, List<GoodsCategory>>{

        @Override
        protected List<GoodsCategory> doInBackground(String... strings) {
            return ClassDao.getInstance().getAllClasses();
        }

        @Override
        protected void onPostExecute(List<GoodsCategory> categories) {
            // With no categories the whole panel is hidden and buildTree is never called, so
            // treeItems stays null.
            if(categories==null||categories.size()==0){
                classLayout.setVisibility(View.GONE);
            }else{
                classLayout.setVisibility(View.VISIBLE);
                // The non-empty "sync" argument together with a non-empty list makes buildTree
                // attach the click listener to the "all goods" node.
                buildTree(categories, "sync");
                treeView.removeAllViews();
                // A ScrollView accepts only one child, so the old content must be removed before
                // the new tree is added.
                treeScrollView.removeAllViews();
                treeView.setData(treeItems,0);
                treeView.setAnimationDuration(150);
                treeScrollView.addView(treeView);
                // Posted so the scroll to the top runs after the new tree has been laid out.
                treeScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        treeScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
            super.onPostExecute(categories);
        }
    }

    /**
     * Flattens categories into treeItems: "all goods", then "uncategorized", then each top-level
     * category followed by its descendants. The input must list each top-level category directly
     * before its descendants, because the inner loop stops at the next top-level entry. A child
     * whose memberParentId matches the top-level memberId becomes a second-level node, and any
     * other entry becomes a leaf under the most recent second-level node. Each row is 85 by 44 dp;
     * at density 2.0 that is 170 by 88 pixels after the +0.5 rounding.
     */
    private void buildTree(List<GoodsCategory> categories,String date) {

        treeItems=null;
        treeItems=new ArrayList<>();

        // Vertical offset of the next first-level node
        int h=0;

        // 第一项：全部商品
        {
            RelativeLayout item= (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.class_level_view_st,null);
            item.setBackgroundColor(Color.rgb(255,255,255));
            ((ImageView)item.findViewById(IdResources.clicked)).setVisibility(View.VISIBLE);
            ((TextView)item.findViewById(IdResources.tv)).setText("全部商品");
            ((TextView)item.findViewById(IdResources.tv)).setTextColor(Color.rgb(255,255,255));
            TreeNode tn=new TreeNode(0,item,null);

            // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 85 dp
            // gives 127.5 + 0.5, which is 128.
            tn.setDefaultWidth((int)(85*density+0.5f));
            tn.setDefaultHeight((int)(44*density+0.5f));
            tn.setIndent(0);

            // With the "sync" call from TreeLoadTask the second part is true, so the listener is
            // attached; an empty date would attach it even for an empty list.
            if(TextUtils.isEmpty(date)||(categories.size()!=0&&categories!=null)){
                item.setTag(IdResources.tag_second,0);
                final TreeNode finalTn = tn;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The "clicked" indicator is GONE when this node is not the current one,
                        // and only then is the list fetched again. This node starts with the
                        // indicator visible, so its first tap does not repeat the initial load.
                        int isClick=(((ImageView)v.findViewById(IdResources.clicked)).getVisibility());
                        if(isClick==View.GONE){
                            groupId="";
                            groupLevel="1";
                            onRefresh();
                        }

                        selectedLevel="0";

                        TextView tv= (TextView) v.findViewById(IdResources.tv);

                        // The visibility is read before toggleNode runs, so the check reflects the
                        // state before this tap.
                        treeView.toggleNode(finalTn);
                    }
                });
            }

            // h collects the offset of the next top-level row and is stored in each row's
            // tag_second.
            h+=tn.getHeight();
            treeItems.add(tn);
        }

        // 第二项：未分类
        final TreeNode notypeNode;
        {
            RelativeLayout item= (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.class_level_view_st,null);
            item.setBackgroundColor(Color.rgb(255,255,255));
            ImageView clickIV = (ImageView) item.findViewById(IdResources.clicked);
            ((TextView)item.findViewById(IdResources.tv)).setText("未分类");
            notypeNode =new TreeNode(0,item,null);
            notypeNode.setDefaultWidth((int)(85*density+0.5f));
            notypeNode.setDefaultHeight((int)(44*density+0.5f));
            notypeNode.setIndent(0);
            // Placed right after "all goods", so its offset is the height of that first row.
            item.setTag(IdResources.tag_second,h);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int isClick=(((ImageView)v.findViewById(IdResources.clicked)).getVisibility());
                    if(isClick==View.GONE){
                        groupId="-1";
                        groupLevel="1";
                        onRefresh();
                    }

                    selectedLevel="-1";
                    TextView tv= (TextView) v.findViewById(IdResources.tv);

                    treeView.toggleNode(notypeNode);
                }

            });

            notypeNode.visible =true;
            treeItems.add(notypeNode);
        }

        if(categories!=null&&categories.size()>0){

            // Marks every category from the end back to the last top-level one with position=1.
            // Clicking these scrolls the tree to the bottom so the expanded children stay in view.
            // For [A, a1, B, b1, b2], where A and B are top level, b2, b1 and B are marked and the
            // loop stops at B.
            for(int i=categories.size()-1;i>=0;i--){
                categories.get(i).position=1;
                if(categories.get(i).memberParentId==0){
                    break;
                }
            }

            for(int i=0;i<categories.size();i++){
                if(categories.get(i).memberParentId==0){
                    // Children are linked through memberId and memberParentId, while the group
                    // filter and setIndent use the separate id field.
                    int parentId = categories.get(i).memberId;
                    RelativeLayout firstItem= (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.class_level_view_st,null);
                    firstItem.setBackgroundColor(Color.rgb(255,255,255));
                    ImageView clickIV = (ImageView) firstItem.findViewById(IdResources.clicked);
                    ((TextView)firstItem.findViewById(IdResources.tv)).setText(categories.get(i).name);
                    firstItem.setTag(IdResources.tag_first,categories.get(i));
                    final TreeNode liveTN =new TreeNode(0,firstItem,null);
                    liveTN.setDefaultWidth((int)(85*density+0.5f));
                    liveTN.setDefaultHeight((int)(44*density+0.5f));
                    // The category id is kept as the node's indent; the second-level handler reads
                    // it back with getIndent to build groupId.
                    liveTN.setIndent(categories.get(i).id);

                    firstItem.setTag(IdResources.tag_second,h);



                    firstItem.setOnClickListener(new View.OnClickListener() {
                        GoodsCategory classify;
                        @Override
                        public void onClick(View v) {
                            // The category is read from the view's tag, set just above, rather
                            // than captured from the loop.
                            classify= (GoodsCategory) v.getTag(IdResources.tag_first);

                            int isClick=(((ImageView)v.findViewById(IdResources.clicked)).getVisibility());
                            if(isClick==View.GONE){
                                groupId=classify.id+"";
                                groupLevel="1";
                                onRefresh();
                            }

                            TextView tv= (TextView) v.findViewById(IdResources.tv);

                            treeView.toggleNode(liveTN);
                            // Only categories marked by the loop above scroll the tree to the
                            // bottom, so the children that open under the last group stay visible.
                            if(classify.position==1){
                                treeScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                            }


                        }
                    });
                    h+=liveTN.getHeight();
                    treeItems.add(liveTN);

                    // The most recent second-level node; each following leaf is attached to it
                    // until another second-level node appears.
                    TreeNode icoTN = null;
                    // Offset of the current second-level node, used for its leaves
                    int secondTop = h;
                    // Offset of the next second-level node
                    int nextTop = secondTop;
                    // Scans forward only until the next top-level category, so each category is
                    // placed under exactly one top-level node.
                    for(int j=i+1;j<categories.size();j++){
                        if(categories.get(j).memberParentId==0) break;
                        if(categories.get(j).memberParentId==parentId){
                            RelativeLayout secondItem = (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.class_level_view_st, null);
                            secondItem.setBackgroundColor(Color.rgb(248, 248, 248));
                            ImageView clickIV2 = (ImageView) secondItem.findViewById(IdResources.clicked);

                            ((TextView) secondItem.findViewById(IdResources.tv)).setText(categories.get(j).name);
                            icoTN = new TreeNode(0, secondItem, null);
                            icoTN.setDefaultWidth((int) (85 * density + 0.5f));
                            icoTN.setDefaultHeight((int) (44 * density + 0.5f));
                            icoTN.setIndent(categories.get(j).id);
                            // The view carries its own node, offset and category, so the shared
                            // listener code needs no captured loop variables.
                            secondItem.setTag(IdResources.tag_first, icoTN);
                            secondItem.setTag(IdResources.tag_second, nextTop);
                            secondItem.setTag(IdResources.tag_third, categories.get(j));

                            secondItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int isClick=(((ImageView)v.findViewById(IdResources.clicked)).getVisibility());
                                    TreeNode goodsClass = (TreeNode) v.getTag(IdResources.tag_first);
                                    treeView.toggleNode(goodsClass);
                                    TextView tv= (TextView) v.findViewById(IdResources.tv);
                                    GoodsCategory child= (GoodsCategory) v.getTag(IdResources.tag_third);
                                    if(child.position==1){
                                        treeScrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                treeScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                            }
                                        });
                                    }

                                    // isClick was read before toggleNode, so the fetch still
                                    // depends on whether the node was selected before this tap.
                                    if(isClick==View.GONE){
                                        groupId=goodsClass.getIndent()+"";
                                        groupLevel="2";
                                        onRefresh();
                                    }

                                }
                            });

                            // Running offsets for second-level rows: if one starts at 132 and its
                            // height is 88, its leaves are tagged 132 and the next second-level
                            // row starts at 220.
                            int top = icoTN.getHeight() + nextTop;
                            icoTN.setParent(liveTN);
                            treeItems.add(icoTN);
                            secondTop = nextTop;
                            nextTop = top;
                            // Moves the outer index past the consumed child, so after the inner
                            // loop the outer i++ lands on the next top-level category.
                            i=j;
                        }else{

                            RelativeLayout leafItem= (RelativeLayout) LayoutInflater.from(activityContext).inflate(R.layout.class_level_view_st,null);
                            leafItem.setBackgroundColor(Color.rgb(240,240,240));

                            ImageView clickIV3 = (ImageView) leafItem.findViewById(IdResources.clicked);

                            ((TextView)leafItem.findViewById(IdResources.tv)).setText(categories.get(j).name);

                            TreeNode leafTN = new TreeNode(0, leafItem, null);
                            leafTN.setDefaultWidth((int) (85 * density + 0.5f));
                            leafTN.setDefaultHeight((int) (44 * density + 0.5f));
                            leafTN.setIndent(categories.get(j).id);
                            leafItem.setTag(IdResources.tag_first, categories.get(j));
                            leafItem.setTag(IdResources.tag_second, secondTop);
                            leafItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    ImageView checkV= (ImageView) v.findViewById(IdResources.clicked);
                                    TextView tv= (TextView) v.findViewById(IdResources.tv);
                                    // A leaf that is not yet selected asks for its category with
                                    // level "3"; selecting it again only toggles the node.
                                    if(checkV.getVisibility()==View.GONE){
                                        GoodsCategory goodsClassify = (GoodsCategory) v.getTag(IdResources.tag_first);
                                        groupId=goodsClassify.id+"";
                                        groupLevel="3";

                                        onRefresh();
                                    }

                                    treeView.toggleNode(leafTN);
                                }
                            });

                            // icoTN is the last second-level node created before this leaf in the
                            // input order.
                            leafTN.setParent(icoTN);
                            treeItems.add(leafTN);
                            i=j;
                        }
                    }
                }
            }
        }

        Button button0 = new Button(activityContext);
        button0.setText("item");
        button0.setBackgroundColor(Color.BLACK);

        // Two trailing nodes are added after all categories with a default height of 0, so they
        // add no row height.
        TreeNode tn0 = new TreeNode(0, button0,null);

        tn0.setDefaultHeight(0);
        treeItems.add(tn0);

        Button button1 = new Button(activityContext);
        button1.setText("item");
        button1.setBackgroundColor(Color.BLACK);

        TreeNode tn1 = new TreeNode(0, button0,null);

        tn1.setDefaultHeight(0);
        treeItems.add(tn1);
    }

    /**
     * Looks up every view and wires the search, scan, filter, confirm and list controls. It reads
     * the static mode, so a start method must have set it before the activity is created.
     */
    private void initViews() {

        emptyImage=findViewById(IdResources.empty_iv);
        searchIcon=findViewById(IdResources.search_tv);

        // Confirming copies the chosen entries into sourceGoods and closes the screen; in mode 5
        // the bar that holds this button is hidden.
        TextView sureBT = (TextView) findViewById(IdResources.sure_bt);
        sureBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitSelection();
                finish();
            }
        });

        countText = (TextView) findViewById(IdResources.total_tv1);
        totalCountText = (TextView) findViewById(IdResources.total_tv2);

        // The preference stores "1" or "0", and the selected state of the icon mirrors it both
        // here and when the filter panel is cleared.
        final ImageView noStateIcon = (ImageView) findViewById(IdResources.is_no_state_iv);
        RelativeLayout noStateLayout = (RelativeLayout) findViewById(IdResources.is_no_state_rl);
        noStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StorePrefs.getInstance().getGoodsSelectIsNoStateCtrl().equals("1")) {
                    StorePrefs.getInstance().setGoodsSelectIsNoStateCtrl("0");

                    noStateIcon.setSelected(false);

                } else {
                    StorePrefs.getInstance().setGoodsSelectIsNoStateCtrl("1");

                    noStateIcon.setSelected(true);
                }
            }
        });
        if (StorePrefs.getInstance().getGoodsSelectIsNoStateCtrl().equals("1")) {
            noStateIcon.setSelected(true);
        }else{
            noStateIcon.setSelected(false);
        }


        backLayout = (RelativeLayout) findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);

        searchInput = (EditText) findViewById(IdResources.input_et);

        // Keeps searchQuery in step with the box and tints the search icon; typing alone never
        // sends a request.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                searchQuery=s.toString();


                if(TextUtils.isEmpty(searchQuery)){
                    searchIcon.setTextColor(getResources().getColor(ResourceIds.color_graye));
                }else{
                    searchIcon.setTextColor(getResources().getColor(ResourceIds.theme));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchQuery=s.toString();
            }
        });
        // The keyboard's search action refreshes from page 1 with the current text; returning true
        // consumes the action.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                    return true;
                }

                return false;
            }
        });
        // This local RelativeLayout hides the field of the same name only inside initViews; the
        // field stays the TextView that the TextWatcher tints.
        RelativeLayout searchIcon = (RelativeLayout) findViewById(IdResources.search_rl);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });



        // Opens the camera scanner with request code 1; onActivityResult passes its "result" extra
        // to onScanResult.
        scanLayout = (RelativeLayout) findViewById(IdResources.to_scan_view);
        scanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent();
                openCameraIntent.setClass(SelectGoodsNewActivity.this, CaptureActivity.class);
                startActivityForResult(openCameraIntent, 1);
            }
        });




        expandIcon = (ImageView) findViewById(IdResources.zhankai_state_iv);
        filterLayout = (RelativeLayout) findViewById(IdResources.sx_rl);
        bottomLayout = (RelativeLayout) findViewById(IdResources.bottom_rl);

        if(mode==5){
            bottomLayout.setVisibility(View.GONE);
        }

        expandLayout = (RelativeLayout) findViewById(IdResources.zhankai_rl);
        // Toggles the filter panel and keeps the arrow's selected state matching the panel's
        // visibility.
        expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandIcon.isSelected()) {
                    expandIcon.setSelected(false);
                    filterLayout.setVisibility(View.GONE);
                } else {
                    expandIcon.setSelected(true);
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        classLayout=(LinearLayout)findViewById(IdResources.class_layout);

        goodsList = (RecyclerView) findViewById(IdResources.swipe_target);
        goodsList.setLayoutManager(new LinearLayoutManager(this));
        goodsList.setHasFixedSize(true);
        // The adapter shares selectedGoods and goodsItems by reference. updateTotals runs once
        // here so the counters show zero before any reply arrives.
        goodsAdapter = new SelectGoodsAdapter(this);
        goodsAdapter.setSelectedMap(selectedGoods);
        goodsAdapter.setMode(mode);
        goodsAdapter.setItems(goodsItems);
        updateTotals();
        goodsList.setAdapter(goodsAdapter);
        swipeLayout = (SwipeToLoadLayout) findViewById(IdResources.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);

        // Branches are tested in order: mode 5, then multiSelect, then modes 3 and 4, 2, 1, and
        // finally mode 0. Each popup calls back so the adapter can record the row and the totals
        // can be refreshed.
        goodsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final int position, String tag) {
                if (mode == 5) {
                    // 生产打包
                    new DateSelectPopup(activityContext, goodsAdapter.getItems().get(position), new DateSelectPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(StocktakeItem item, String dateText) {
                            Intent openCameraIntent = new Intent();
                            openCameraIntent.setClass(SelectGoodsNewActivity.this, CaptureActivity.class);
                            openCameraIntent.putExtra("type", "ProductPackagingActivity");
                            openCameraIntent.putExtra("sku_id", item.primaryId);
                            openCameraIntent.putExtra("goods_units_id", item.goodsUnitId);
                            openCameraIntent.putExtra("production_date_text", dateText);
                            openCameraIntent.putExtra("goods_name", item.goodsName);
                            openCameraIntent.putExtra("unit_name", item.goodsUnitName);
                            startActivity(openCameraIntent);
                            finish();
                        }
                    });
                } else if (multiSelect) {
                    // 多选

                    if (goodsAdapter.selectedMap.containsKey(goodsAdapter.getItems().get(position).getKey())) {
                        goodsAdapter.getItems().get(position).actualStock = "0";
                    } else {
                        goodsAdapter.getItems().get(position).actualStock = "1";
                    }
                    goodsAdapter.updateSelected(goodsAdapter.getItems().get(position));
                    updateTotals();
                } else if (mode == 3 || mode == 4) {
                    new GoodsSelectPopup(packageKey, activityContext, goodsAdapter.getItems().get(position), new ActionCallback() {
                        @Override
                        public void onAction() {
                            // The row is fetched again when the popup's action fires, using the
                            // index captured at tap time.
                            goodsAdapter.updateSelected(goodsAdapter.getItems().get(position));
                            updateTotals();
                        }
                    }, null);
                } else if (mode == 2) {
                    new GoodsInventoryPopup(activityContext, goodsAdapter.getItems().get(position), new ActionCallback() {
                        @Override
                        public void onAction() {
                            goodsAdapter.updateSelected(goodsAdapter.getItems().get(position));
                            updateTotals();
                        }

                    }, null);
                } else if (mode == 1) {
                    new GoodsSelectPopup2(activityContext, goodsAdapter.getItems().get(position), new ActionCallback() {
                        @Override
                        public void onAction() {
                            goodsAdapter.updateSelected(goodsAdapter.getItems().get(position));
                            updateTotals();
                        }
                    }, null);

                } else {
                    new EditStockPopup(activityContext, goodsAdapter.getItems().get(position), new ActionCallback() {
                        @Override
                        public void onAction() {
                            goodsAdapter.updateSelected(goodsAdapter.getItems().get(position));
                            updateTotals();
                        }
                    }, null);
                }
            }
        });


        // Resets the preference and closes the panel without sending a new request.
        TextView clearTV = (TextView) findViewById(IdResources.clear_sx_tv);
        clearTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorePrefs.getInstance().setGoodsSelectIsNoStateCtrl("0");
                noStateIcon.setSelected(false);
                filterLayout.setVisibility(View.GONE);
                expandIcon.setSelected(false);
            }
        });

        // Only closes the panel; the current list is not reloaded.
        TextView sureTV = (TextView) findViewById(IdResources.sure_sx_tv);
        sureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                filterLayout.setVisibility(View.GONE);
                expandIcon.setSelected(false);
            }
        });
    }

    /**
     * Shows "共：N种 M件" (N kinds, M pieces) from the adapter's selection count and total, and the
     * selected amount after the stored currency symbol.
     */
    private void updateTotals() {
        countText.setText("共：" + goodsAdapter.getSelectedCount() + "种 " + goodsAdapter.getSelectedTotal() + "件");
        totalCountText.setText(StorePrefs.getInstance().getCurrencySymbol() + goodsAdapter.getSelectedAmount());
    }

    /**
     * Each entry is inserted at index 0 of sourceGoods, so the inserted block is in reverse of the
     * Hashtable's iteration order, which is not defined. In multi-select mode each entry is split
     * by unit before it is added.
     */
    private void commitSelection() {
        for (Map.Entry<String, StocktakeItem> entry : selectedGoods.entrySet()) {

            if (entry.getValue().actualStock.equals("0")) {
                continue;
            }

            if (multiSelect) {
                entry.getValue().splitStockByUnit();
            }

            sourceGoods.add(0, entry.getValue());
        }
    }

    /**
     * Reads the code from the "data" extra, falls back to "code", and cuts it at the first "{" and
     * then at the first line break. For example "ABC{x}" becomes "ABC" and "123\r\n" becomes
     * "123".
     */
    class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the screen is paused are dropped, not queued.
            if (!resumed) {
                return;
            }


            // Drops the broadcast whenever DeviceUtils.isRapidRepeat reports true.
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }

            String result = intent.getStringExtra("data");
            if (TextUtils.isEmpty(result)) {
                result = intent.getStringExtra("code");
            }

            if (TextUtils.isEmpty(result)) {
                // An empty result in both extras is reported to the user instead of being
                // searched.
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }


            if (result.contains("{")) {
                result = result.substring(0, result.indexOf("{"));
            }
            if (result.contains("\r\n")) {
                result = result.substring(0, result.indexOf("\r\n"));
            }
            if (result.contains("\r")) {
                result = result.substring(0, result.indexOf("\r"));
            }

            if (result.contains("\n")) {
                result = result.substring(0, result.indexOf("\n"));
            }

            onScanResult(result);
        }
    }

    /**
     * Handles the decode action through the "barcode_string" extra and trims it the same way; a
     * missing extra is ignored without a toast, but an empty string is still searched.
     */
    private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resumed) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String barcodeString = intent.getStringExtra("barcode_string");
            if (barcodeString == null) {
                return;
            }

            if (barcodeString.contains("{")) {
                barcodeString = barcodeString.substring(0, barcodeString.indexOf("{"));
            }
            if (barcodeString.contains("\r\n")) {
                barcodeString = barcodeString.substring(0, barcodeString.indexOf("\r\n"));
            }
            if (barcodeString.contains("\r")) {
                barcodeString = barcodeString.substring(0, barcodeString.indexOf("\r"));
            }

            if (barcodeString.contains("\n")) {
                barcodeString = barcodeString.substring(0, barcodeString.indexOf("\n"));
            }

            onScanResult(barcodeString);
        }
    };

    /**
     * Sends a code lookup that always replaces the list from page 1. Text containing both
     * "a=goods_detail" and "&id=" is sent as the id value that parseQuery returns, and anything
     * else is sent as the raw code. The group filter is not part of this query. The search box is
     * then cleared, and its TextWatcher empties searchQuery as well.
     */
    private void onScanResult(String result) {
        requestTime = System.currentTimeMillis();
        if(loadingDialog!=null){
            loadingDialog.show();
        }

        // A scan always restarts at page 1 and replaces the list.
        pageNumber=1;
        // Empty, so resultHandler clears goodsItems before adding the scan's rows.
        searchKeyword="";

        if (result.contains("a=goods_detail") && result.contains("&id=")) {
            Map<String, String> queryMap = StringUtils2.parseQuery(result);
            new ErpApi(this, resultHandler, 0).queryGoodsSpecByScan(pageNumber,"", queryMap.get("id"), sourceKey, multiSelect, packageKey, requestTime + "", mode);
        } else {
            new ErpApi(this, resultHandler, 0).queryGoodsSpecByScan(pageNumber,result, "", sourceKey, multiSelect, packageKey, requestTime + "", mode);
        }

        searchInput.setText("");
        searchQuery="";

    }

    /**
     * Any exception from the input method service is swallowed, so hiding the keyboard never
     * interrupts the reply handling.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lets the scan receivers act again.
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver removes it for all of its filters, so one call covers both
        // actions registered for scanReceiver.
        unregisterReceiver(scanReceiver);
        unregisterReceiver(barcodeReceiver);

        // Drops the reference to the caller's list once the screen is finished, so the static does
        // not keep it alive.
        if (isFinishing()) {
            sourceGoods = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the camera request started by the scan button uses code 1; other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String result = data.getStringExtra("result");
            onScanResult(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every Enter key-down is consumed, even with an empty box, so the focused view never gets
        // it. Non-empty box text is handled as a scanned code rather than as a search. Key-up
        // events still go to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                onScanResult(searchInput.getText().toString());
            }

            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered to this listener; the IdResources ids must be
        // compile-time constants to be used as case labels.
        switch (view.getId()) {
            case IdResources.back_bt:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Restarts at page 1 with an empty tip, so the reply replaces the whole list.
        pageNumber=1;
        requestGoods("");
    }

    @Override
    public void onLoadMore() {
        // The "add" tip makes the reply append the next page. When nothing remains, the spinner is
        // stopped here, because no request will arrive to stop it.
        if (hasMore) {
            requestGoods("add");
        } else {
            if(swipeLayout!=null){
                swipeLayout.setLoadingMore(false);
            }

            Toast.makeText(this, "到底啦！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the tip for resultHandler and takes a new stamp, which makes any reply still on the
     * way stale. The current query text, group id and level are sent with it.
     */
    private void requestGoods(final String tip) {

        searchKeyword = tip;

        requestTime = System.currentTimeMillis();
        new ErpApi(this, resultHandler, 0).queryGoodsSpecData(pageNumber,searchQuery, groupId, groupLevel, sourceKey, multiSelect, packageKey, requestTime + "", mode);
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(loadingDialog!=null)
                loadingDialog.close();
            // Replies that arrive after the screen is finishing or destroyed are discarded after
            // the dialog is closed.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (msg.what == 0) {
                hideKeyboard();
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                // Example: a refresh at stamp 1000 followed by a load-more at 1500 means a reply
                // with info "1000" is dropped. The spinners keep running until the reply carrying
                // "1500" arrives.
                if (!result.getInfo().equalsIgnoreCase("" + requestTime)) {
                    return;
                }

                if(swipeLayout !=null) {
                    swipeLayout.setRefreshing(false);
                    swipeLayout.setLoadingMore(false);
                }
                // On failure the server message is shown and the current list is kept unchanged.
                if (!result.isSuccess()) {
                    Toast.makeText(SelectGoodsNewActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                List<StocktakeItem> itemUnits = new ArrayList<>();

                JSONObject json = result.getJson();

                try {
                    // Missing "total" counts as 0, and a missing "list" skips every update below,
                    // including hasMore and the empty image.
                    JSONObject datas = json.getJSONObject("datas");
                    int total = 0;
                    if(!datas.isNull("total")){
                        total = datas.getInt("total");
                    }
                    if (!datas.isNull("list")) {
                        JSONArray goodsList = datas.getJSONArray("list");
                        for (int i = 0; i < goodsList.length(); i++) {
                            JSONObject goodsJson = goodsList.getJSONObject(i);

                            // Missing image or unit flag values fall back to "" and "0".
                            String imageUrl = "";
                            if (!goodsJson.isNull("main_img")) {
                                imageUrl = goodsJson.getString("main_img");
                            }

                            String isMoreUnit = "0";
                            if (!goodsJson.isNull("is_more_unit")) {
                                isMoreUnit = goodsJson.getString("is_more_unit");
                            }

                            // The auxiliary units are only read for multi-unit goods outside
                            // multi-select, and only their count matters. When the array is empty,
                            // each spec becomes a single row.
                            JSONArray unitArray = new JSONArray();
                            if ("1".equalsIgnoreCase(isMoreUnit)) {
                                if (!multiSelect && !goodsJson.isNull("auxiliary_units")) {
                                    unitArray = goodsJson.getJSONArray("auxiliary_units");
                                }
                            }


                            if (!goodsJson.isNull("spec_attr")) {
                                JSONArray specList = goodsJson.getJSONArray("spec_attr");
                                for (int j = 0; j < specList.length(); j++) {
                                    JSONObject spec = specList.getJSONObject(j);
                                    StocktakeItem item = new StocktakeItem(spec);
                                    item.isMoreUnit = isMoreUnit;

                                    // 多计量单位
                                    if (unitArray.length() > 0) {

                                        if (item.getUnitList().size() > 0 && mode != 5) {
                                            Language unit0 = item.getUnitList().get(0);
                                            StocktakeItem item0 = new StocktakeItem(spec);
                                            item0.isMoreUnit = isMoreUnit;
                                            item0.mainImg = imageUrl;
                                            item0.actualStock = "1";
                                            item0.goodsUnitId = unit0.id;
                                            item0.goodsUnitName = unit0.name;
                                            item0.specStock = "0";
                                            itemUnits.add(item0);
                                        }

                                        // The unit at index k takes its price, cost and promotion
                                        // price from the spec fields ending in _k when they are
                                        // present, and its barcode, number and last purchase price
                                        // from the item fields ending in k. A spec with five units
                                        // still yields at most four rows.
                                        if (item.getUnitList().size() > 1) {
                                            Language unit0 = item.getUnitList().get(1);
                                            StocktakeItem item0 = new StocktakeItem(spec);
                                            item0.isMoreUnit = isMoreUnit;
                                            item0.mainImg = imageUrl;
                                            item0.actualStock = "1";
                                            item0.goodsUnitId = unit0.id;
                                            item0.goodsUnitName = unit0.name;

                                            if (!spec.isNull("goods_price_1")) {
                                                item0.goodsPrice = spec.getString("goods_price_1");
                                                item0.specPrice = item0.goodsPrice;
                                            }
                                            if (!spec.isNull("goods_cost_1")) {
                                                item0.costPrice = spec.getString("goods_cost_1");
                                            }
                                            if (!spec.isNull("new_price_1")) {
                                                item0.specPromotePrice = spec.getString("new_price_1");
                                            }
                                            item0.goodsBarcode = item0.goodsBarcode1;

                                            item0.goodsNumber = item0.goodsNumber1;
                                            item0.specGoodsNumber = item0.goodsNumber1;
                                            item0.barcode = item0.goodsBarcode1;
                                            item0.costPrice = item0.goodsCost1;
                                            item0.lastPurchasePrice = item0.lastPurchasePrice1;

                                            item0.specStock = "0";
                                            itemUnits.add(item0);
                                        }

                                        if (item.getUnitList().size() > 2) {
                                            Language unit0 = item.getUnitList().get(2);
                                            StocktakeItem item0 = new StocktakeItem(spec);
                                            item0.isMoreUnit = isMoreUnit;
                                            item0.mainImg = imageUrl;
                                            item0.actualStock = "1";
                                            item0.goodsUnitId = unit0.id;
                                            item0.goodsUnitName = unit0.name;

                                            if (!spec.isNull("goods_price_2")) {
                                                item0.goodsPrice = spec.getString("goods_price_2");
                                                item0.specPrice = item0.goodsPrice;
                                            }
                                            if (!spec.isNull("goods_cost_2")) {
                                                item0.costPrice = spec.getString("goods_cost_2");
                                            }
                                            if (!spec.isNull("new_price_2")) {
                                                item0.specPromotePrice = spec.getString("new_price_2");
                                            }
                                            item0.goodsBarcode = item0.goodsBarcode2;

                                            item0.goodsNumber = item0.goodsNumber2;
                                            item0.specGoodsNumber = item0.goodsNumber2;
                                            item0.barcode = item0.goodsBarcode2;
                                            item0.costPrice = item0.goodsCost2;
                                            item0.lastPurchasePrice = item0.lastPurchasePrice2;

                                            item0.specStock = "0";
                                            itemUnits.add(item0);
                                        }

                                        if (item.getUnitList().size() > 3) {
                                            Language unit0 = item.getUnitList().get(3);
                                            StocktakeItem item0 = new StocktakeItem(spec);
                                            item0.isMoreUnit = isMoreUnit;
                                            item0.mainImg = imageUrl;
                                            item0.actualStock = "1";
                                            item0.goodsUnitId = unit0.id;
                                            item0.goodsUnitName = unit0.name;

                                            if (!spec.isNull("goods_price_3")) {
                                                item0.goodsPrice = spec.getString("goods_price_3");
                                                item0.specPrice = item0.goodsPrice;
                                            }
                                            if (!spec.isNull("goods_cost_3")) {
                                                item0.costPrice = spec.getString("goods_cost_3");
                                            }
                                            if (!spec.isNull("new_price_3")) {
                                                item0.specPromotePrice = spec.getString("new_price_3");
                                            }
                                            item0.goodsBarcode = item0.goodsBarcode3;

                                            item0.goodsNumber = item0.goodsNumber3;
                                            item0.specGoodsNumber = item0.goodsNumber3;
                                            item0.barcode = item0.goodsBarcode3;
                                            item0.costPrice = item0.goodsCost3;
                                            item0.lastPurchasePrice = item0.lastPurchasePrice3;

                                            item0.specStock = "0";
                                            itemUnits.add(item0);
                                        }

                                    } else {
                                        // Single-unit specs are left out in mode 5. In
                                        // multi-select their actualStock is left as the
                                        // constructor set it, so a tap decides it.
                                        if (mode != 5) {
                                            item.mainImg = imageUrl;
                                            if (!multiSelect) {
                                                item.actualStock = "1";
                                            }
                                            itemUnits.add(item);
                                        }
                                    }

                                }

                            }
                        }

                        int size=itemUnits.size();


                        // An empty tip means a refresh or a scan, so the old rows are cleared
                        // before the new page is added.
                        if(TextUtils.isEmpty(searchKeyword))
                            goodsItems.clear();
                        goodsItems.addAll(itemUnits);
                        // The adapter gets the same list again, which signals that its contents
                        // have changed.
                        goodsAdapter.setItems(goodsItems);

                        if(goodsItems.size()==0){
                            emptyImage.setVisibility(View.VISIBLE);
                        }else{
                            emptyImage.setVisibility(View.GONE);
                        }
                        updateTotals();
                        // Compares the server total of goods with the goods asked for so far (20
                        // a page, the limit ErpApi sends), not with the rows, which extra units add
                        // and mode 5 drops. With total 45 after page 1, hasMore is true and
                        // pageNumber becomes 2.
                        hasMore=(total>pageNumber*20)?true:false;
                        // pageNumber only advances when more goods remain, so onLoadMore asks for
                        // the following page.
                        if(hasMore){
                            pageNumber++;
                        }
                    }
                } catch (Exception e) {
                    // Rows are merged only after the whole list has parsed, so a JSON error leaves
                    // goodsItems as it was and shows the message instead.
                    e.printStackTrace();
                    Toast.makeText(SelectGoodsNewActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
