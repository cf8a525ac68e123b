/*
 * Shows the store's on-sale goods from the local database and prints one price label per selected
 * goods item; goods with several specs are instead queued and opened one at a time in a popup. The
 * goods list can be narrowed by a category tree, by search text, or by one of four sort orders. A
 * category panel can also move the selected goods to another category through GoodsApi. The shared
 * fields goodsList, currentClassId, selectedGoods and pendingMultiSpecGoods link the UI callbacks,
 * the AsyncTasks and ResultHandler. The handler receives selection-count updates, network results
 * for codes 5, 6 and 7, and the popup chain for code 8.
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
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.util.StringUtils2;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;
import com.obnovia.lib.xxbiz.service.SalesUploader;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.GoodsTypeAdapter;
import com.obnovia.xunxin.biz.qqcg.print.LabelPrinter;
import com.obnovia.xunxin.biz.qqcg.printer.support.Printer;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;
import com.obnovia.xunxin.biz.qqcg.view.TreeNode;
import com.obnovia.xunxin.biz.qqcg.view.TreeView;
import com.obnovia.xunxin.biz.qqcg.view.popup.LabelMorePrintPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 商品批量操作
 */
public class BatchLabelPrintGoodsActivity extends BaseActivity2 implements
        OnClickListener {

    /**
     * Lists the top-level categories inside the goods panel. Tapping a row asks the user to
     * confirm moving the currently selected goods into that category.
     */
    private ListView classListView;
    private GoodsTypeAdapter classAdapter;
    /**
     * Holds the children of the virtual root built in onResume. It may be null when the DAO
     * returns null.
     */
    private List<GoodsCategory> rootChildClasses;

    private ListView goodsListView;
    private GoodsAdapter goodsAdapter;
    private TextView selectedCountText;
    private TextView submitButton;
    private TextView classNameText;
    private TextView goodsCountText;
    private RelativeLayout goodsPanel;
    private RelativeLayout sortPriceLayout;
    private RelativeLayout sortSalesLayout;
    private RelativeLayout sortStorageLayout;

    private TextView sortNormalText;
    private TextView sortPriceText;
    private TextView sortSalesText;
    private TextView sortStorageText;
    private ImageView sortPriceIcon;
    private ImageView sortSalesIcon;
    private ImageView sortStorageIcon;
    private LinearLayout classLayout;
    private LinearLayout loadingLayout;
    private Context context;
    /**
     * Snapshot of the adapter's selection, taken when printing or moving starts. Handler cases 5
     * and 7 read it again when the server replies, so it has to keep the same goods until then.
     */
    public List<Goods2> selectedGoods;
    private EditText searchEdit;
    private TitleBar2 topBar;
    /**
     * Set to true by showSearchTopBar and to false by showNormalTopBar. The back key and the print
     * button branch on it.
     */
    private boolean inSearchMode = false;
    /**
     * The list the adapter currently shows. Background loads, search and the back actions reassign
     * it, and the sort clicks reorder it in place.
     */
    private List<Goods2> goodsList;
    /**
     * Replaced by a freshly inflated TreeView on every refreshClassTree call.
     */
    private TreeView classTreeView = null;

    private ImageView selectAllCheck;

    /**
     * Flat, ordered node list that buildClassTreeViews fills and LoadClassTreeTask hands to
     * classTreeView.setNodes.
     */
    private ArrayList<TreeNode> levelViews;
    private ScrollView treeScrollView;
    /**
     * Screen density, set in loadInitialData before the tree is built and used to turn dp sizes
     * into pixels. For example, 107dp at density 2.0 gives (int)(214 + 0.5) = 214 px.
     */
    private float density;

    /**
     * True while the default order is active. The three direction flags below flip on each click
     * of their sort header and decide which direction the next click sorts in.
     */
    private boolean isNormalSort = true;
    private boolean isPriceSortDesc = false;
    private boolean isSalesSortDesc = false;
    private boolean isStorageSortDesc = false;
    /**
     * Written by the sort headers as a code: 0 default, 1 price ascending, 2 price descending, 3
     * sales descending, 4 sales ascending, 5 storage ascending, 6 storage descending.
     */
    private int sortMode;

    private IntentFilter intentFilter;

    /**
     * Created in the field initializer, so it already exists when bindViews passes it to
     * GoodsAdapter. GoodsApi and SalesUploader also post their results to it.
     */
    private ResultHandler resultHandler = new ResultHandler(this);
    private View goodsPanelBg;
    private TextView addClassButton, addClassHintText;
    private ImageView typeImage;
    /**
     * Read from the "openType" intent extra, which defaults to 0 when absent.
     */
    private int openType = 0;
    /**
     * Virtual root category with memberId 0. onResume rebuilds it on every resume.
     */
    private GoodsCategory rootClass = null;
    /**
     * Target category for a move. Its key is shown in the confirm dialog, and its value is sent to
     * the server and written into categoryId.
     */
    private KeyValuePair selectedClass = new KeyValuePair();

    /**
     * "0" means all goods, "-1" means unclassified goods, and any other value is a category id.
     * reloadCurrentGoods uses it to choose which task to run.
     */
    private String currentClassId = "0";

    /**
     * Binds the views before anything touches them, then builds the top bar and starts the first
     * data load. The refresh receiver is a field initializer, so it is already non-null when it is
     * registered here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_operation_goods_activity);
        context = this;
        // Listens for the class-refresh and goods-refresh actions. The matching unregister call is
        // in onDestroy.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
        intentFilter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
        context.registerReceiver(refreshReceiver, intentFilter);

        openType = getIntent().getIntExtra("openType", 0);
        // Must run before showNormalTopBar and loadInitialData, because both use the views and the
        // adapter created here.
        bindViews();
        topBar = getTitleBar();
        showNormalTopBar();
        loadInitialData();
        MainActivity.getInstance().refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(refreshReceiver);
    }

    /**
     * While search mode is active, the back key restores the full on-sale list in default order
     * and the normal top bar. Returning true consumes the key so the activity does not finish. Any
     * other key, or back outside search mode, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && inSearchMode) {
            goodsList = GoodsDao.getInstance().getOnSaleGoods();
            sortGoods(goodsList);
            goodsAdapter.replaceGoods(goodsList);
            goodsListView.setAdapter(goodsAdapter);
            goodsAdapter.notifyDataSetChanged();
            showNormalTopBar();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Recursively fills root.children with the categories whose parent is root.memberId. If the
     * DAO returns null, the recursion stops at that node.
     */
    private void loadChildClasses(GoodsCategory root) {
        root.children = ClassDao.getInstance().getClassesByParentId(
                root.memberId);
        if (root.children == null) {
            return;
        }

        for (int j = 0; j < root.children.size(); j++) {

            // Only descends into children whose childCount is 0. Children with a non-zero
            // childCount keep whatever children field they already have.
            if (root.children.get(j).childCount == 0) {
                loadChildClasses(root.children.get(j));
            }
        }
    }

    /**
     * Rebuilds the category list on every resume, so categories added in GoodsClassActivity appear
     * after returning to this screen. super.onResume is called only at the end, after the list has
     * been set up.
     */
    @Override
    protected void onResume() {
        rootClass = new GoodsCategory();
        rootClass.memberId = 0; // this virtual root class's id is 0;
        rootClass.memberParentId = -1;
        rootClass.depth = 0;
        rootClass.children = new ArrayList<GoodsCategory>();
        rootClass.name = "Root";
        loadChildClasses(rootClass);
        // The new empty list is immediately replaced by a reference to rootClass.children, which
        // may be null.
        rootChildClasses = new ArrayList<GoodsCategory>();
        rootChildClasses = rootClass.children;
        // A non-empty category list shows the list and wires the move dialog. Otherwise the
        // add-category hint and button are shown instead.
        if (rootChildClasses != null && rootChildClasses.size() > 0) {

            classListView.setVisibility(View.VISIBLE);
            addClassHintText.setVisibility(View.GONE);
            addClassButton.setVisibility(View.GONE);

            classAdapter = new GoodsTypeAdapter(BatchLabelPrintGoodsActivity.this, rootChildClasses);
            classListView.setAdapter(classAdapter);
            classAdapter.notifyDataSetChanged();
            // On confirm, the ids of the selected goods are converted to strings and sent to
            // GoodsApi.removeClassGoods together with the target category value. The reply is
            // handled by case 7 of ResultHandler.
            classListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // Keeps the tapped row's pair so case 7 can later write its value into each
                    // goods item.
                    selectedClass = classAdapter.items.get(position);

                    ConfirmDialog dialog = new ConfirmDialog(context, "", 1);
                    dialog.setMessage("确定移动到:" + selectedClass.key + "?");
                    dialog.setPositiveButton(new DialogButtonListener() {

                        @Override
                        public void onClick() {
                            dialog.dismiss();
                            loadingLayout.setVisibility(View.VISIBLE);

                            selectedGoods = goodsAdapter.getSelectedGoods();
                            // With nothing selected, the user only gets a toast and the loading
                            // overlay is hidden again. The goods panel below is still closed.
                            if (selectedGoods.size() == 0) {
                                Toast.makeText(context, "请选择商品", Toast.LENGTH_SHORT).show();
                                loadingLayout.setVisibility(View.GONE);
                            } else {
                                List<String> goodsIds = new ArrayList<String>();
                                for (int i = 0; i < selectedGoods.size(); i++) {
                                    goodsIds.add(String.valueOf(selectedGoods.get(i).goodsId));
                                }
                                // The code 7 passed here matches the case 7 branch of
                                // ResultHandler, which reads the HttpResult from the message
                                // bundle.
                                GoodsApi api = new GoodsApi(context,
                                        resultHandler, 7);
                                api.removeClassGoods(goodsIds,
                                        selectedClass.value);
                            }

                            // Runs for both the empty and the non-empty branch. It hides the panel
                            // at once, without the animation that hideGoodsPanel plays.
                            goodsPanel.setVisibility(View.GONE);
                            goodsPanelBg.setVisibility(View.GONE);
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
        } else {
            addClassHintText.setVisibility(View.VISIBLE);
            addClassButton.setVisibility(View.VISIBLE);
            // With no categories to move into, this button opens the category editor.
            addClassButton.setOnClickListener(new View.OnClickListener() {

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
     * Plays the hide animation on the goods panel. The dim background disappears when the
     * animation starts, and the panel is set to GONE only when it ends, so it stays visible while
     * it slides out.
     */
    public void hideGoodsPanel() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.catslist_hide_st);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                goodsPanelBg.setVisibility(View.GONE);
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

    /**
     * A goods refresh always reloads all goods, whatever category is currently chosen. A class
     * refresh rebuilds the category tree.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods")) {
                LoadAllGoodsTask loadTask = new LoadAllGoodsTask();
                loadTask.execute();
            } else if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass")) {
                refreshClassTree();
            }
        }
    };

    /**
     * Static so that it does not hold a strong reference to the activity. If the activity has
     * already been collected, messages that arrive later are dropped.
     */
    static class ResultHandler extends Handler {

        WeakReference<BatchLabelPrintGoodsActivity> activityRef;

        ResultHandler(BatchLabelPrintGoodsActivity activity) {
            activityRef = new WeakReference<BatchLabelPrintGoodsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BatchLabelPrintGoodsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Refreshes the "selected N goods" counter from the adapter's current selection
                // count.
                case 1:
                    int selectedCount = activity.goodsAdapter.getSelectedCount();
                    activity.selectedCountText.setText("已选中" + selectedCount + "件商品");
                    break;
                // Handles the take-off-shelf reply. On success, every selected goods item gets
                // state 0 and is saved, and each one with a promotion salesId other than 0 has its
                // promotion collected for deletion.
                case 5:
                    Bundle bundle = msg.getData();
                    HttpResult result = (HttpResult) bundle.getSerializable("result");
                    if (result.isSuccess()) {
                        List<Sale> list = new ArrayList<Sale>();
                        for (int i = 0; i < activity.selectedGoods.size(); i++) {
                            activity.selectedGoods.get(i).state = 0;
                            GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
                            if (activity.selectedGoods.get(i).promotion.salesId != 0) {
                                list.add(activity.selectedGoods.get(i).promotion);
                            }

                        }

                        // When promotions were collected, the store broadcast and sync command
                        // wait until case 6 receives the sales-deletion reply. Otherwise they are
                        // sent here directly.
                        if (list.size() > 0) {
                            SalesUploader s = new SalesUploader(activity.context, activity.resultHandler);
                            s.deleteSales(list, activity.resultHandler, 6);
                        } else {
                            try {
                                XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
                                XunXinBizApplication.postSyncCommand(11);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The selection and counter are reset, and loadInitialData rebuilds the
                        // tree and reloads all goods. Two broadcasts then tell other screens to
                        // refresh their goods and off-shelf lists.
                        activity.goodsAdapter.clearSelection();
                        activity.selectedCountText.setText("已选中0件商品");


                        activity.loadInitialData();

                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
                        activity.context.sendBroadcast(intent);
                        Intent intent2 = new Intent();
                        intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
                        activity.context.sendBroadcast(intent2);
                        activity.loadingLayout.setVisibility(View.GONE);
                    } else {
                        activity.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(activity.context, "下架商品失败" + result.message, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply to the promotion deletion started in case 5. On success it broadcasts the
                // sales-editor update and then the store broadcast and sync. On failure it only
                // reports that the goods went off shelf but the promotion was not removed.
                case 6:
                    Bundle bundle6 = msg.getData();
                    HttpResult result6 = (HttpResult) bundle6.getSerializable("result");
                    if (result6.isSuccess()) {
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_sales_editor_success");
                        activity.context.sendBroadcast(intent);
                        XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
                        XunXinBizApplication.postSyncCommand(11);
                    } else {
                        Toast.makeText(activity.context, "商品下架成功，但取消该商品促销时失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply to the category move started from the panel. On success, each selected
                // goods item gets the target category value as its categoryId and is saved
                // locally.
                case 7:
                    Bundle bundle7 = msg.getData();
                    HttpResult result7 = (HttpResult) bundle7.getSerializable("result");
                    if (result7.isSuccess()) {
                        for (int i = 0; i < activity.selectedGoods.size(); i++) {
                            activity.selectedGoods.get(i).categoryId = activity.selectedClass.value;
                            GoodsDao.getInstance().saveGoods(activity.selectedGoods.get(i));
                        }
                        // 清除掉已经选中的项
                        activity.goodsAdapter.clearSelection();
                        // The list is reloaded through reloadCurrentGoods, so when a category is
                        // shown, goods that have just moved out of it disappear from the view.
                        activity.selectedCountText.setText("已选中0件商品");
                        // refresh goods
                        activity.reloadCurrentGoods();
                        // send broadcast to refresh goods list
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshNowGoods");
                        activity.context.sendBroadcast(intent);

                        activity.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(activity.context, "更改商品分类成功", Toast.LENGTH_SHORT).show();
                        XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 106, "商品");
                        XunXinBizApplication.postSyncCommand(11);

                    } else {
                        // On failure, no local record is changed and the selection is kept.
                        Toast.makeText(activity.context, "更改商品分类失败", Toast.LENGTH_SHORT).show();
                        activity.loadingLayout.setVisibility(View.GONE);
                    }
                    break;
                // Drives the multi-spec popup chain. It shows a popup for the head of the queue,
                // and when that popup is dismissed it removes the head and posts 8 again. For
                // three queued goods A, B and C, the popups appear as A, then B, then C, and the
                // chain stops once the queue is empty.
                case 8:
                    if (activity.pendingMultiSpecGoods.size() > 0) {
                        new LabelMorePrintPopup(activity, activity.pendingMultiSpecGoods.get(0), new LabelMorePrintPopup.DismissListener() {

                            @Override
                            public void onDismissed() {
                                activity.pendingMultiSpecGoods.remove(0);
                                activity.resultHandler.sendEmptyMessage(8);
                            }
                        });
                    }
                    break;
            }

        }
    }

    /**
     * Reruns the load that matches currentClassId: all goods for "0", unclassified goods for "-1",
     * otherwise the goods of that category id.
     */
    protected void reloadCurrentGoods() {
        if (currentClassId.equalsIgnoreCase("0")) {
            LoadAllGoodsTask loadGoodsTask = new LoadAllGoodsTask();
            loadGoodsTask.execute();
        } else if (currentClassId.equalsIgnoreCase("-1")) {
            LoadUnclassifiedGoodsTask loadGoodsTask = new LoadUnclassifiedGoodsTask();
            loadGoodsTask.execute();
        } else {
            LoadGoodsByClassTask loadGoodsTask = new LoadGoodsByClassTask();
            loadGoodsTask.execute(currentClassId + "");
        }
    }

    /**
     * Only the print button is handled, because it is the only view given this activity as its
     * click listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shangjia_bt) {
            // Compares the adapter's selected count with the size of the selected-goods list. The
            // print path runs only when the two agree.
            final int selectedCount = goodsAdapter.getSelectedCount();
            if (selectedCount == 0) {
                Toast.makeText(context, "您没有选择商品！",
                        Toast.LENGTH_LONG).show();
            } else {
                selectedGoods = goodsAdapter.getSelectedGoods();
                if (selectedGoods.size() == selectedCount) {
                    // Label type "1" requires printer slot 9 to exist, to have a non-empty address
                    // and to be connected. Any other label type skips this check.
                    if (StorePrefs.getInstance().getLabelType().equals("1")) {
                        if (Printer.getPrinters()[9] == null || TextUtils.isEmpty(Printer.getPrinters()[9].getAddress())
                                || !Printer.getPrinters()[9].isConnected()) {
                            Toast.makeText(this, "1.0标签打印机未连接", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The queue is recreated on every print click, so popups from an earlier click
                    // are not replayed.
                    pendingMultiSpecGoods = new ArrayList<>();
                    for (int i = 0; i < selectedGoods.size(); i++) {
                        Goods2 goods = selectedGoods.get(i);
                        boolean needAdd = true;
                        // specAttr is parsed as a JSON object with one entry per spec. Goods with
                        // no specAttr are printed with their own fields.
                        if (!StringUtils2.isNullOrEmptyOrNull(goods.specAttr)) {
                            try {
                                JSONObject oneJson = new JSONObject(goods.specAttr);
                                // With exactly one spec, its values are copied into the Goods2
                                // object itself before printing. For example,
                                // {"x":{"spec_promote_price":0,"spec_price":12.5,...}} sets
                                // goodsPrice to 12.5, because a promote price of 0 falls back to
                                // spec_price. If a key is missing partway, the fields already
                                // copied stay and the label is still printed.
                                if (oneJson.length() == 1) {
                                    try {
                                        goods.goodsPrice = oneJson.getJSONObject(oneJson.keys().next()).getDouble("spec_promote_price");
                                        if (goods.goodsPrice == 0) {
                                            goods.goodsPrice = oneJson.getJSONObject(oneJson.keys().next()).getDouble("spec_price");
                                        }
                                        goods.goodsNumber = oneJson.getJSONObject(oneJson.keys().next()).getString("goods_number");
                                        goods.goodsBarcode = oneJson.getJSONObject(oneJson.keys().next()).getString("goods_barcode");
                                        goods.extraCode = oneJson.getJSONObject(oneJson.keys().next()).getString("spec_name");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (oneJson.length() > 1) {
                                    // 多规格商品稍后逐个弹窗选择
                                    needAdd = false;
                                    // Goods with more than one spec are not printed here. They
                                    // wait in the queue for the popup chain, where one spec is
                                    // chosen per goods item. A spec object with zero entries is
                                    // printed with the existing fields.
                                    pendingMultiSpecGoods.add(goods);
                                }
                            } catch (Exception e) {
                                // If specAttr is not valid JSON, needAdd stays true and the goods
                                // item is printed with its current fields.
                                e.printStackTrace();
                            }
                        }
                        if (needAdd) {
                            // Builds one label record per printable goods item, using the keys
                            // LabelPrinter.printLabel reads. Labels are sent in selection order
                            // inside this loop.
                            JSONObject item = new JSONObject();
                            try {
                                item.put("goods_id", goods.goodsId);
                                item.put("goods_name", goods.goodsName);
                                item.put("spec_price", goods.goodsPrice);
                                item.put("spec_name", goods.extraCode);
                                item.put("goods_number", goods.goodsNumber);
                                item.put("goods_barcode", goods.goodsBarcode);

                                LabelPrinter.printLabel(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Code 8 is posted only after the loop, so the popups start after every direct
                    // label has been passed to the printer.
                    if (pendingMultiSpecGoods.size() > 0) {
                        resultHandler.sendEmptyMessage(8);
                    }


                } else if (inSearchMode) {
                    goodsList = GoodsDao.getInstance().getOnSaleGoods();
                    sortGoods(goodsList);
                    goodsAdapter.replaceGoods(goodsList);
                    goodsListView.setAdapter(goodsAdapter);
                    goodsAdapter.notifyDataSetChanged();
                    showNormalTopBar();
                } else {
                    Toast.makeText(context, "数据勾选异常，请重新勾选",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Queue of multi-spec goods waiting for a popup. It stays null until the first print click,
     * and handler case 8 is only posted after it has been assigned.
     */
    private List<Goods2> pendingMultiSpecGoods;

    /**
     * Detaches the old tree from its scroll view and inflates a new TreeView. The nodes are built
     * and attached later, in LoadClassTreeTask.onPostExecute.
     */
    private void refreshClassTree() {

        if (treeScrollView != null) {
            treeScrollView.removeView(classTreeView);
            treeScrollView = null;
        }
        if (classTreeView != null) {
            classTreeView.removeAllViews();
            classTreeView = null;
        }

        classTreeView = (TreeView) LayoutInflater.from(context).inflate(
                R.layout.class_tree_view, null);
        classTreeView.setBackgroundColor(Color.rgb(241, 239, 240));
        // The scroll view is looked up again from the layout, so later steps always work with the
        // activity's current scroll_layout.
        treeScrollView = (ScrollView) ((Activity) context)
                .findViewById(R.id.scroll_layout);
        LoadClassTreeTask ct = new LoadClassTreeTask();
        ct.execute();
        // Only the header label is reset to all goods here. The goods list itself is reloaded by
        // whichever caller starts a load task.
        classNameText.setText("全部商品");
    }

    /**
     * Sorts in place with the default comparator: pinned goods first, then by sort value.
     */
    private void sortGoods(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortByDefault());
    }

    /**
     * Shows the loading overlay, which LoadAllGoodsTask hides when it finishes. It then rebuilds
     * the category tree, loads all goods and attaches the select-all toggle. Both onCreate and the
     * case 5 success path call it.
     */
    private void loadInitialData() {
        density = getResources().getDisplayMetrics().density;
        loadingLayout.setVisibility(View.VISIBLE);
        refreshClassTree();

        LoadAllGoodsTask loadGoodsTask = new LoadAllGoodsTask();
        loadGoodsTask.execute();

        // The ImageView's selected state works as the select-all checkbox. Clearing happens
        // immediately, while selecting all runs through SelectAllTask behind the loading overlay.
        selectAllCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (selectAllCheck.isSelected()) {
                    selectAllCheck.setSelected(false);
                    goodsAdapter.clearSelection();
                    selectedCountText.setText("已选中" + 0 + "件商品");
                } else {
                    loadingLayout.setVisibility(View.VISIBLE);
                    selectAllCheck.setSelected(true);
                    SelectAllTask s = new SelectAllTask();
                    s.execute();
                }
            }
        });
    }

    /**
     * Leaves search mode and resets the title bar. Back finishes the activity, search switches to
     * the search bar, and the select-all mark is cleared.
     */
    private void showNormalTopBar() {
        inSearchMode = false;
        classLayout.setVisibility(View.VISIBLE);
        topBar.reset();
        topBar.setLeftVisibility(View.GONE);
        selectAllCheck.setSelected(false);
        String title = "";


        title = "批量打印价签";

        topBar.setTitle(title, Color.rgb(255, 255, 255));
        int backBtnResourceId = R.drawable.back_btn;
        int searchBtnResourceId = R.drawable.search;

        topBar.setLeftButton(backBtnResourceId,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BatchLabelPrintGoodsActivity.this.finish();
                    }
                });
        topBar.setRightButton(searchBtnResourceId,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSearchTopBar();
                    }
                });

        submitButton.setText("打印");

    }

    /**
     * Enters search mode by emptying the list, hiding the category column and putting a search
     * field in the title bar. Results then come from searchGoods as the user types.
     */
    private void showSearchTopBar() {
        inSearchMode = true;
        classLayout.setVisibility(View.GONE);

        submitButton.setText("打印");
        goodsAdapter.clearGoods();

        goodsList = new ArrayList<Goods2>();

        selectAllCheck.setSelected(false);
        topBar.clearRight();
        topBar.setRightButton(0, null);
        topBar.setRightVisibility(View.GONE);
        topBar.setRightButton(0, null);
        String title = "";
        int backBtnResourceId = R.drawable.back_btn;
        int currentOpenType = openType;

        title = "  ";
        topBar.setTitle(title, Color.rgb(255, 255, 255));

        // In search mode, the title-bar back button does the same restore as the hardware back
        // key: all on-sale goods in default order and the normal bar.
        topBar.setLeftButton(backBtnResourceId,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        goodsList = GoodsDao.getInstance().getOnSaleGoods();
                        sortGoods(goodsList);
                        goodsAdapter.replaceGoods(goodsList);
                        goodsListView.setAdapter(goodsAdapter);
                        goodsAdapter.notifyDataSetChanged();

                        showNormalTopBar();
                    }
                });
        View v = LayoutInflater.from(context).inflate(R.layout.search_top_view,
                null);
        topBar.setCenterView(v);
        searchEdit = (EditText) v.findViewById(R.id.search_et);
        // Tapping the field clears it. Because afterTextChanged ignores empty text, the last
        // results stay visible after clearing.
        searchEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                System.out.println("onTextChanged");

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Searches on every non-empty change, with surrounding spaces trimmed. An empty
                // field does not trigger a query.
                if (s != null && s.length() > 0) {
                    searchGoods(s.toString().trim());

                }
            }
        });

    }

    /**
     * Finds and wires all views. It also creates the goods adapter with resultHandler, so the
     * adapter has the handler that receives code 1 counter updates.
     */
    private void bindViews() {

        goodsPanel = (RelativeLayout) findViewById(R.id.goods_rl);
        goodsPanelBg = (View) findViewById(R.id.goods_rl_bg);
        // Tapping the dim background or the type image closes the goods panel with its animation.
        goodsPanelBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGoodsPanel();
            }
        });
        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideGoodsPanel();
            }
        });
        classListView = (ListView) findViewById(R.id.list_type);
        addClassButton = (TextView) findViewById(R.id.start_add_class_bt);
        addClassHintText = (TextView) findViewById(R.id.start_add_class_tv);

        goodsListView = (ListView) findViewById(R.id.listview);
        goodsAdapter = new GoodsAdapter(context, resultHandler);
        selectedCountText = (TextView) findViewById(R.id.goods_select);
        submitButton = (TextView) findViewById(R.id.shangjia_bt);
        submitButton.setOnClickListener(this);

        loadingLayout = (LinearLayout) findViewById(R.id.loading_ly);
        selectAllCheck = (ImageView) findViewById(R.id.selectall_check);
        classLayout = (LinearLayout) findViewById(R.id.class_layout);
        classNameText = (TextView) findViewById(R.id.type_tv);
        goodsCountText = (TextView) findViewById(R.id.goods_num);

        sortNormalText = (TextView) findViewById(R.id.sort_normal);
        // Re-sorts only when the default order is not already active. The three direction flags
        // are always reset, so the next header click starts from its first direction. The active
        // header is drawn in dark red and the others in black.
        sortNormalText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isNormalSort == false) {
                    isNormalSort = true;
                    sortMode = 0;
                    sortGoods(goodsList);
                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    sortNormalText.setTextColor(Color.rgb(164, 1, 1));
                    sortPriceText.setTextColor(Color.rgb(0, 0, 0));
                    sortPriceIcon
                            .setImageResource(R.drawable.goods_list_sort_img_n);
                    sortStorageText.setTextColor(Color.rgb(0, 0, 0));
                    sortStorageIcon
                            .setImageResource(R.drawable.goods_list_sort_img_n);
                    sortSalesText.setTextColor(Color.rgb(0, 0, 0));
                    sortSalesIcon
                            .setImageResource(R.drawable.goods_list_sort_img_n);
                }
                isPriceSortDesc = false;
                isSalesSortDesc = false;
                isStorageSortDesc = false;
            }
        });

        sortPriceLayout = (RelativeLayout) findViewById(R.id.sort_way_price);
        sortPriceText = (TextView) findViewById(R.id.sort_way_price_tv);
        sortPriceIcon = (ImageView) findViewById(R.id.sort_way_price_img);
        // Alternates between directions: the first click sorts by price ascending and the next one
        // descending. It highlights the price header and resets the other headers' colours and
        // icons.
        sortPriceLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPriceSortDesc == false) {
                    sortMode = 1;
                    sortByPriceAsc(goodsList);

                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isPriceSortDesc = true;
                } else {
                    sortMode = 2;

                    sortByPriceDesc(goodsList);
                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isPriceSortDesc = false;
                }
                isNormalSort = false;
                sortNormalText.setTextColor(Color.rgb(0, 0, 0));
                sortPriceText.setTextColor(Color.rgb(164, 1, 1));
                sortPriceIcon
                        .setImageResource(R.drawable.goods_list_sort_img_p);
                sortStorageText.setTextColor(Color.rgb(0, 0, 0));
                sortStorageIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
                sortSalesText.setTextColor(Color.rgb(0, 0, 0));
                sortSalesIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
            }
        });
        sortSalesLayout = (RelativeLayout) findViewById(R.id.sort_way_sales);
        sortSalesText = (TextView) findViewById(R.id.sort_way_sales_tv);
        sortSalesIcon = (ImageView) findViewById(R.id.sort_way_sales_img);
        // The first click sorts by sales volume descending and the next one ascending, alternating
        // after that.
        sortSalesLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSalesSortDesc == false) {
                    sortMode = 3;
                    sortBySalesDesc(goodsList);

                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isSalesSortDesc = true;
                } else {
                    sortMode = 4;
                    sortBySalesAsc(goodsList);
                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isSalesSortDesc = false;
                }
                isNormalSort = false;
                sortNormalText.setTextColor(Color.rgb(0, 0, 0));
                sortPriceText.setTextColor(Color.rgb(0, 0, 0));
                sortPriceIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
                sortSalesText.setTextColor(Color.rgb(164, 1, 1));
                sortSalesIcon
                        .setImageResource(R.drawable.goods_list_sort_img_p);
                sortStorageText.setTextColor(Color.rgb(0, 0, 0));
                sortStorageIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
            }
        });
        sortStorageLayout = (RelativeLayout) findViewById(R.id.sort_way_storage);
        sortStorageText = (TextView) findViewById(R.id.sort_way_storage_tv);
        sortStorageIcon = (ImageView) findViewById(R.id.sort_way_storage_img);
        // The first click sorts by storage ascending and the next one descending. Unlimited
        // storage (-1) goes last in ascending order, as the comparators below show.
        sortStorageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStorageSortDesc == false) {
                    sortMode = 5;
                    sortByStorageAsc(goodsList);

                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isStorageSortDesc = true;
                } else {
                    sortMode = 6;
                    sortByStorageDesc(goodsList);

                    goodsAdapter.replaceGoods(goodsList);
                    goodsAdapter.notifyDataSetChanged();
                    isStorageSortDesc = false;
                }
                isNormalSort = false;
                sortNormalText.setTextColor(Color.rgb(0, 0, 0));
                sortStorageText.setTextColor(Color.rgb(164, 1, 1));
                sortStorageIcon
                        .setImageResource(R.drawable.goods_list_sort_img_p);
                sortPriceText.setTextColor(Color.rgb(0, 0, 0));
                sortPriceIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
                sortSalesText.setTextColor(Color.rgb(0, 0, 0));
                sortSalesIcon
                        .setImageResource(R.drawable.goods_list_sort_img_n);
            }
        });

    }

    /**
     * Runs a DAO search on the UI thread for each text change, then applies the default order and
     * reattaches the adapter.
     */
    protected void searchGoods(String text) {

        goodsList = GoodsDao.getInstance().searchGoods(text);
        sortGoods(goodsList);
        goodsAdapter.replaceGoods(goodsList);
        goodsListView.setAdapter(goodsAdapter);
        goodsAdapter.notifyDataSetChanged();
        return;
    }

    /**
     * Turns the flat category list into a flat list of TreeNodes in display order. It adds an
     * all-goods node, an unclassified node when such goods exist, then one node per category, and
     * finally two zero-height filler nodes. Each node's tag_second stores a running pixel offset.
     */
    private void buildClassTreeViews(List<GoodsCategory> classes, String classSign) {

        levelViews = null;
        levelViews = new ArrayList<TreeNode>();

        RelativeLayout allGoodsView = (RelativeLayout) LayoutInflater.from(
                context).inflate(R.layout.class_level_view, null);
        allGoodsView.setBackgroundColor(Color.rgb(255, 255, 255));
        View allTopView = allGoodsView.findViewById(R.id.top_view);
        allTopView.setVisibility(View.VISIBLE);
        ImageView allClickView = (ImageView) allGoodsView
                .findViewById(R.id.clicked);
        allClickView.setBackgroundResource(R.drawable.class_click_view_1);
        allClickView.setVisibility(View.VISIBLE);
        TextView allGoodsTextView = (TextView) allGoodsView
                .findViewById(R.id.tv);

        // Only the only caller in view passes a non-empty classSign ("sync"). In that case an
        // empty category list turns the first row into an "add category" label with no click
        // handler.
        if (!TextUtils.isEmpty(classSign)) {
            if (classes.size() == 0 || classes == null) {
                allGoodsTextView.setText("添加分类");
                allClickView.setVisibility(View.GONE);
            } else {
                allGoodsTextView.setText("全部商品");
            }

        } else {
            allGoodsTextView.setText("全部商品");
        }

        allGoodsTextView.setTextColor(Color.rgb(00, 00, 00));
        final TreeNode tnAll = new TreeNode(0, allGoodsView, null);
        // Converts dp to pixels and rounds to the nearest value. For example, at density 1.5,
        // 107dp gives (int)(160.5 + 0.5) = 161 px wide, and 49dp gives 74 px high.
        tnAll.setWidth((int) (density * 107 + 0.5f));
        tnAll.setHeight((int) (density * 49 + 0.5f));
        tnAll.setId(0);

        if (!TextUtils.isEmpty(classSign)) {
            if (classes.size() != 0 && classes != null) {
                allGoodsView.setTag(R.id.tag_second, 0);
                allGoodsView
                        .setOnClickListener(new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ImageView clickView = (ImageView) v
                                        .findViewById(R.id.clicked);

                                // Goods are reloaded only when the row's clicked indicator is
                                // hidden. Tapping a row that is already marked only toggles the
                                // node and updates the header.
                                if (clickView.getVisibility() == View.GONE) {
                                    LoadAllGoodsTask ct = new LoadAllGoodsTask();
                                    ct.execute();
                                }
                                currentClassId = "0";
                                TextView txtName = (TextView) v
                                        .findViewById(R.id.tv);
                                classNameText.setText(txtName.getText()
                                        .toString());
                                goodsCountText.setText("(" + goodsList.size()
                                        + ")");
                                classTreeView.toggleNode(tnAll);
                            }
                        });
            }
        } else {
            allGoodsView.setTag(R.id.tag_second, 0);
            allGoodsView
                    .setOnClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ImageView clickView = (ImageView) v
                                    .findViewById(R.id.clicked);

                            if (clickView.getVisibility() == View.GONE) {
                                LoadAllGoodsTask ct = new LoadAllGoodsTask();
                                ct.execute();
                            }
                            currentClassId = "0";
                            TextView txtName = (TextView) v
                                    .findViewById(R.id.tv);
                            classNameText.setText(txtName.getText().toString());
                            goodsCountText.setText("(" + goodsList.size() + ")");
                            classTreeView.toggleNode(tnAll);
                        }
                    });

        }
        // Running vertical offset in pixels, starting below the all-goods node. Only the
        // unclassified node and the first-level nodes advance it.
        int top = tnAll.getHeight() + 0;
        levelViews.add(tnAll);

        // 初始化未分类项目
        final List<Goods2> unclassifiedGoodsList = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
        // Unclassified on-sale goods are fetched on the UI thread while the tree is built. The row
        // is added only when at least one such goods item exists, and the list is kept for the
        // row's count label.
        if (unclassifiedGoodsList != null && unclassifiedGoodsList.size() > 0) {
            RelativeLayout unclassifiedView = (RelativeLayout) LayoutInflater.from(context)
                    .inflate(R.layout.class_level_view, null);
            unclassifiedView.setBackgroundColor(Color.rgb(255, 255, 255));

            ImageView clickView = (ImageView) unclassifiedView.findViewById(R.id.clicked);
            clickView.setBackgroundResource(R.drawable.class_click_view_1);
            TextView unclassifiedTV = (TextView) unclassifiedView.findViewById(R.id.tv);

            unclassifiedTV.setText("未分类");

            unclassifiedTV.setTextColor(Color.rgb(00, 00, 00));
            final TreeNode tnUnclassified = new TreeNode(0, unclassifiedView, null);
            tnUnclassified.setWidth((int) (density * 107 + 0.5f));
            tnUnclassified.setHeight((int) (density * 49 + 0.5f));
            tnUnclassified.setId(0);
            unclassifiedView.setTag(R.id.tag_second, top);
            unclassifiedView.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ImageView clickView = (ImageView) v
                            .findViewById(R.id.clicked);

                    if (clickView.getVisibility() == View.GONE) {
                        LoadUnclassifiedGoodsTask ct = new LoadUnclassifiedGoodsTask();
                        ct.execute();
                    }
                    // Marks the unclassified view, so reloadCurrentGoods later reruns
                    // LoadUnclassifiedGoodsTask.
                    currentClassId = "-1";
                    TextView txtName = (TextView) v.findViewById(R.id.tv);
                    classNameText.setText(txtName.getText().toString());
                    if (unclassifiedGoodsList != null)
                        goodsCountText.setText("(" + unclassifiedGoodsList.size()
                                + ")");
                    classTreeView.toggleNode(tnUnclassified);

                }
            });

            tnUnclassified.isChecked = true;
            levelViews.add(tnUnclassified);
        }

        // The code relies on the list being in pre-order: each top-level category (memberParentId
        // 0) is followed directly by all of its descendants. The inner while loop uses that order
        // to nest the nodes.
        if (classes != null && classes.size() > 0) {
            // 标记最后一个一级分类及其子分类，点击后滚动到底部
            for (int j = classes.size() - 1; j > 0; j--) {
                classes.get(j).position = 1;
                if (classes.get(j).memberParentId == 0)
                    break;
            }
            for (int i = 0; i < classes.size(); i++) {

                if (classes.get(i).memberParentId == 0) {
                    // memberId is what children refer to in memberParentId, while the node id and
                    // the goods query use the category's id field.
                    int rootId = classes.get(i).memberId;

                    RelativeLayout topLevel = (RelativeLayout) LayoutInflater.from(
                            context).inflate(R.layout.class_level_view, null);
                    topLevel.setBackgroundColor(Color.rgb(255, 255, 255));

                    ImageView clickView = (ImageView) topLevel
                            .findViewById(R.id.clicked);
                    clickView.setBackgroundResource(R.drawable.class_click_view_1);
                    TextView txt = (TextView) topLevel.findViewById(R.id.tv);
                    txt.setText(classes.get(i).name);
                    txt.setTextColor(Color.rgb(00, 00, 00));

                    // For first-level and third-level rows, tag_first holds the GoodsCategory. For
                    // second-level rows it holds the TreeNode instead.
                    topLevel.setTag(R.id.tag_first, classes.get(i));

                    final TreeNode tnFirstLevel = new TreeNode(0, topLevel, null);

                    tnFirstLevel.setWidth((int) (density * 107 + 0.5f));
                    tnFirstLevel.setHeight((int) (density * 49 + 0.5f));
                    tnFirstLevel.setId(classes.get(i).id);

                    topLevel.setTag(R.id.tag_second, top);

                    topLevel.setOnClickListener(new android.view.View.OnClickListener() {
                        private GoodsCategory category;

                        @Override
                        public void onClick(View v) {
                            category = (GoodsCategory) v
                                    .getTag(R.id.tag_first);

                            ImageView clickView = (ImageView) v
                                    .findViewById(R.id.clicked);
                            if (clickView.getVisibility() == View.GONE) {
                                LoadGoodsByClassTask ct = new LoadGoodsByClassTask();
                                ct.execute("" + category.id);
                            }

                            TextView txtName = (TextView) v.findViewById(R.id.tv);
                            classNameText.setText(txtName.getText().toString());

                            classTreeView.toggleNode(tnFirstLevel);
                            if (category.position == 1) {
                                // Posted so the scroll runs after the current click has been
                                // handled, once the toggle has had a chance to change the layout.
                                treeScrollView.post(new Runnable() {
                                    public void run() {
                                        treeScrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });

                            }

                        }
                    });
                    // Only first-level heights move the offset. A later first-level row's tag
                    // therefore does not include the heights of the child rows above it.
                    top += tnFirstLevel.getHeight();
                    levelViews.add(tnFirstLevel);

                    TreeNode tnSecondLevel = null;
                    int thirdLevelTop = top;
                    int secondLevelTop = thirdLevelTop;
                    // Consumes the entries after the current top-level category until the next
                    // top-level entry or the end of the list. A child of rootId becomes a
                    // second-level node, and any other entry becomes a third-level node under the
                    // most recent second-level node.
                    while (true) {
                        int next = i + 1;
                        if (next >= classes.size() || classes.get(next).memberParentId == 0) {
                            break;
                        }

                        // A direct child of the current top-level category. Its height is 47.5dp,
                        // rounded like the others: at density 2.0 it is (int)(95 + 0.5) = 95 px.
                        if (classes.get(next).memberParentId == rootId) {
                            // 第二层
                            RelativeLayout secondLevel = (RelativeLayout) LayoutInflater
                                    .from(context).inflate(
                                            R.layout.class_level_view, null);
                            secondLevel
                                    .setBackgroundColor(Color.rgb(245, 244, 235));

                            ImageView clickView2 = (ImageView) secondLevel
                                    .findViewById(R.id.clicked);
                            clickView2
                                    .setBackgroundResource(R.drawable.class_click_view_2);
                            TextView txt2 = (TextView) secondLevel
                                    .findViewById(R.id.tv);

                            txt2.setText(classes.get(next).name);
                            txt2.setTextColor(Color.rgb(00, 00, 00));

                            tnSecondLevel = new TreeNode(0, secondLevel, null);

                            tnSecondLevel.setWidth((int) (density * 107 + 0.5f));
                            tnSecondLevel.setHeight((int) (density * 47.5 + 0.5));
                            tnSecondLevel.setId(classes.get(next).id);

                            // The TreeNode, its offset and its category are stored as tags, so the
                            // shared click handler can read them back from the tapped view.
                            secondLevel.setTag(R.id.tag_first, tnSecondLevel);
                            secondLevel.setTag(R.id.tag_second, secondLevelTop);
                            secondLevel.setTag(R.id.tag_third, classes.get(next));

                            secondLevel
                                    .setOnClickListener(new android.view.View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            ImageView clickView = (ImageView) v
                                                    .findViewById(R.id.clicked);
                                            // The indicator state is read before toggleNode runs,
                                            // so the reload decision below uses the state at the
                                            // moment of the tap.
                                            int clickFlag = clickView.getVisibility();

                                            TreeNode node = (TreeNode) v
                                                    .getTag(R.id.tag_first);
                                            classTreeView.toggleNode(node);

                                            TextView txtName = (TextView) v
                                                    .findViewById(R.id.tv);
                                            classNameText.setText(txtName.getText()
                                                    .toString());

                                            GoodsCategory cc = (GoodsCategory) v.getTag(R.id.tag_third);
                                            if (cc.position == 1) {
                                                treeScrollView
                                                        .post(new Runnable() {
                                                            public void run() {
                                                                treeScrollView
                                                                        .fullScroll(View.FOCUS_DOWN);
                                                            }
                                                        });
                                            }

                                            if (clickFlag == View.GONE) {

                                                LoadGoodsByClassTask ct = new LoadGoodsByClassTask();
                                                ct.execute("" + node.getId());
                                            }
                                        }
                                    });

                            // Second-level rows stack down from the first-level row's bottom.
                            // thirdLevelTop keeps this row's own offset for the third-level rows
                            // that follow it. At density 2.0, a first child at 196 px moves the
                            // next second-level offset to 291 px.
                            int nextSecondTop = secondLevelTop + tnSecondLevel.getHeight();
                            tnSecondLevel.setParent(tnFirstLevel);
                            levelViews.add(tnSecondLevel);
                            thirdLevelTop = secondLevelTop;
                            secondLevelTop = nextSecondTop;
                            // Advances the outer index past the consumed entry, so the for loop
                            // resumes at the next unhandled category.
                            i = next;
                            continue;
                        }

                        // 第三层
                        RelativeLayout thirdLevelv = (RelativeLayout) LayoutInflater
                                .from(context).inflate(
                                        R.layout.class_level_view, null);
                        // Any entry that is neither top-level nor a direct child of rootId is
                        // drawn at third-level depth, whatever its real depth. Its parent is the
                        // last second-level node, or null if none has appeared yet.
                        thirdLevelv.setBackgroundColor(Color.rgb(221, 218, 198));
                        ImageView clickView3 = (ImageView) thirdLevelv
                                .findViewById(R.id.clicked);
                        clickView3.setBackgroundResource(R.drawable.class_click_view_3);
                        TextView txt3 = (TextView) thirdLevelv
                                .findViewById(R.id.tv);
                        txt3.setText(classes.get(next).name);
                        txt3.setTextColor(Color.rgb(00, 00, 00));

                        final TreeNode tnThirdLevel = new TreeNode(0,
                                thirdLevelv, null);
                        tnThirdLevel.setWidth((int) (density * 107 + 0.5f));
                        tnThirdLevel.setHeight((int) (density * 46 + 0.5f));
                        tnThirdLevel.setId(classes.get(next).id);
                        thirdLevelv.setTag(R.id.tag_first,
                                classes.get(next));
                        // Every third-level row stores the offset of the second-level row it
                        // follows.
                        thirdLevelv.setTag(R.id.tag_second, thirdLevelTop);

                        thirdLevelv
                                .setOnClickListener(new android.view.View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ImageView clickView3 = (ImageView) v
                                                .findViewById(R.id.clicked);
                                        TextView txtName = (TextView) v
                                                .findViewById(R.id.tv);
                                        classNameText.setText(txtName.getText()
                                                .toString());

                                        if (clickView3.getVisibility() == View.GONE) {
                                            GoodsCategory node = (GoodsCategory) v
                                                    .getTag(R.id.tag_first);
                                            LoadGoodsByClassTask ct = new LoadGoodsByClassTask();
                                            ct.execute("" + node.id);
                                        }
                                        classTreeView.toggleNode(tnThirdLevel);

                                    }
                                });
                        tnThirdLevel.setParent(tnSecondLevel);
                        levelViews.add(tnThirdLevel);
                        i = next;
                    }
                }
            }
        }
        // Appends two zero-height filler nodes at the end of the node list.
        Button btn = new Button(context);
        btn.setText("item");
        btn.setBackgroundColor(Color.BLACK);
        TreeNode tnButton = new TreeNode(0, btn, null);
        tnButton.setHeight(0);
        levelViews.add(tnButton);

        Button btnB = new Button(context);
        btnB.setText("item");
        btnB.setBackgroundColor(Color.BLACK);
        TreeNode tnButtonB = new TreeNode(0, btn, null);
        tnButtonB.setHeight(0);
        levelViews.add(tnButtonB);

    }

    /**
     * Loads one category's on-sale goods on a worker thread. It also records the id in
     * currentClassId, so reloadCurrentGoods reloads the same category later. The UI is updated in
     * onPostExecute on the main thread.
     */
    private class LoadGoodsByClassTask extends
            AsyncTask<String, Integer, List<Goods2>> {
        @Override
        protected List<Goods2> doInBackground(String... params) {

            currentClassId = params[0];
            goodsList = GoodsDao.getInstance().getOnSaleGoodsByClass(params[0]);
            sortGoods(goodsList);

            return goodsList;
        }

        @Override
        protected void onPostExecute(List<Goods2> result) {

            super.onPostExecute(result);
            goodsCountText.setText("(" + result.size() + ")");
            goodsAdapter.replaceGoods(result);
            goodsListView.setAdapter(goodsAdapter);
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as the category task, with currentClassId set to "-1" and the unclassified query
     * used instead.
     */
    private class LoadUnclassifiedGoodsTask extends
            AsyncTask<String, Integer, List<Goods2>> {

        @Override
        protected List<Goods2> doInBackground(String... params) {
            currentClassId = "-1";
            goodsList = GoodsDao.getInstance().getUnclassifiedOnSaleGoods();
            sortGoods(goodsList);

            return goodsList;
        }

        @Override
        protected void onPostExecute(List<Goods2> result) {
            super.onPostExecute(result);
            goodsCountText.setText("(" + result.size() + ")");
            goodsAdapter.replaceGoods(result);
            goodsListView.setAdapter(goodsAdapter);
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads all on-sale goods in default order without touching currentClassId. On completion it
     * hides the loading overlay, resets the four sort headers to the default look and clears every
     * direction flag.
     */
    public class LoadAllGoodsTask extends
            AsyncTask<String, String, List<Goods2>> {

        @Override
        protected List<Goods2> doInBackground(String... params) {

            goodsList = GoodsDao.getInstance().getOnSaleGoods();
            sortGoods(goodsList);
            return goodsList;
        }

        @Override
        protected void onPostExecute(List<Goods2> result) {
            loadingLayout.setVisibility(View.GONE);
            goodsAdapter.replaceGoods(result);
            goodsListView.setAdapter(goodsAdapter);
            goodsCountText.setText("(" + result.size() + ")");
            sortNormalText.setTextColor(Color.rgb(164, 1, 1));
            sortPriceText.setTextColor(Color.rgb(0, 0, 0));
            sortPriceIcon.setImageResource(R.drawable.goods_list_sort_img_n);
            sortSalesText.setTextColor(Color.rgb(0, 0, 0));
            sortSalesIcon.setImageResource(R.drawable.goods_list_sort_img_n);
            sortStorageText.setTextColor(Color.rgb(0, 0, 0));
            sortStorageIcon.setImageResource(R.drawable.goods_list_sort_img_n);
            isNormalSort = true;
            isPriceSortDesc = false;
            isSalesSortDesc = false;
            isStorageSortDesc = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Reads every category off the main thread. An empty or null result hides the whole category
     * column. Otherwise the nodes are built, attached and scrolled to the top on the UI thread.
     */
    private class LoadClassTreeTask extends
            AsyncTask<String, String, List<GoodsCategory>> {

        @Override
        protected List<GoodsCategory> doInBackground(String... params) {
            List<GoodsCategory> classes = ClassDao.getInstance().getAllClasses();
            return classes;
        }

        @Override
        protected void onPostExecute(List<GoodsCategory> result) {

            if( result == null || result.size() == 0){
                classLayout.setVisibility(View.GONE);
            }else{
                classLayout.setVisibility(View.VISIBLE);

                buildClassTreeViews(result, "sync");
                // Both containers are emptied before the new tree is attached, because the
                // ScrollView may hold only one direct child.
                classTreeView.removeAllViews();
                treeScrollView.removeAllViews();
                classTreeView.setNodes(levelViews);
                classTreeView.setAnimationDuration(150);
                treeScrollView.addView(classTreeView);

                // Posted so the scroll to the top happens after the new tree has been added to the
                // layout.
                treeScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        treeScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }


            super.onPostExecute(result);
        }

    }

    /**
     * Passes the current goodsList to the adapter's setGoods on a worker thread and shows the
     * returned integer as the selected count. Afterwards it hides the overlay and redraws the
     * list.
     */
    public class SelectAllTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            return goodsAdapter.setGoods(goodsList);
        }

        @Override
        protected void onPostExecute(Integer result) {

            loadingLayout.setVisibility(View.GONE);
            selectedCountText.setText("已选中" + result + "件商品");
            goodsAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }

    /**
     * Pinned goods (top not 0) come before unpinned ones, and a higher top comes first among
     * pinned goods. Unpinned goods are ordered by sort, highest first. For example, tops 0, 3 and
     * 5 end up as 5, 3, then the 0.
     */
    private class SortByDefault implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {

            if (object1.top != 0 && object2.top != 0) {
                if (object2.top == object1.top) {
                    return 0;
                } else if (object2.top > object1.top) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (object1.top == 0 && object2.top != 0) {
                return 1;
            } else if (object1.top != 0 && object2.top == 0) {
                return -1;
            } else if (object1.top == 0 && object2.top == 0) {
                if (object2.sort == object1.sort) {
                    return 0;
                } else if (object2.sort > object1.sort) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        }

    }

    public void sortByPriceAsc(List<Goods2> goodsList) {

        Collections.sort(goodsList, new SortByPriceAsc());
    }

    /**
     * Uses the promotion's newPrice when state is above 0, and goodsPrice otherwise. Lower prices
     * come first, and equal prices compare as 0 so their order is kept.
     */
    public class SortByPriceAsc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {

            double price1;
            if (object1.state > 0) {
                price1 = object1.promotion.newPrice;
            } else {
                price1 = object1.goodsPrice;
            }
            double price2;
            if (object2.state > 0) {
                price2 = object2.promotion.newPrice;
            } else {
                price2 = object2.goodsPrice;
            }
            if (price1 == price2) {
                return 0;
            } else if (price1 > price2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    public void sortByPriceDesc(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortByPriceDesc());
    }

    /**
     * Same price choice as the ascending comparator, with the result reversed so the highest price
     * comes first.
     */
    public class SortByPriceDesc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {

            double price1;
            if (object1.state > 0) {
                price1 = object1.promotion.newPrice;
            } else {
                price1 = object1.goodsPrice;
            }
            double price2;
            if (object2.state > 0) {
                price2 = object2.promotion.newPrice;
            } else {
                price2 = object2.goodsPrice;
            }
            if (price1 == price2) {
                return 0;
            } else if (price1 < price2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    public void sortBySalesAsc(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortBySalesAsc());
    }

    /**
     * Compares salesVol directly, lowest first. Equal volumes compare as 0.
     */
    public class SortBySalesAsc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {
            int sales1 = object1.salesVol;
            int sales2 = object2.salesVol;

            if (sales1 == sales2) {
                return 0;
            } else if (sales1 > sales2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    public void sortBySalesDesc(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortBySalesDesc());
    }

    /**
     * Highest salesVol first. This is the order the first click on the sales header applies.
     */
    public class SortBySalesDesc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {
            int sales1 = object1.salesVol;
            int sales2 = object2.salesVol;

            if (sales1 == sales2) {
                return 0;
            } else if (sales1 < sales2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    public void sortByStorageAsc(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortByIndexAsc());
    }

    /**
     * Storage -1 is treated as Integer.MAX_VALUE, so goods with unlimited storage sort last. For
     * storages 5, -1 and 2 the order becomes 2, 5, -1.
     */
    public class SortByIndexAsc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {

            int storage1 = object1.goodsStorage;
            if (storage1 == -1) {
                storage1 = Integer.MAX_VALUE;
            }

            int storage2 = object2.goodsStorage;
            if (storage2 == -1) {
                storage2 = Integer.MAX_VALUE;
            }

            if (storage1 == storage2) {
                return 0;
            } else if (storage1 > storage2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    public void sortByStorageDesc(List<Goods2> goodsList) {
        Collections.sort(goodsList, new SortByIndexDesc());
    }

    /**
     * Same -1 mapping as the ascending comparator, but highest first, so the same input gives -1,
     * 5, 2.
     */
    public class SortByIndexDesc implements Comparator<Goods2> {

        @Override
        public int compare(Goods2 object1, Goods2 object2) {

            int storage1 = object1.goodsStorage;
            if (storage1 == -1) {
                storage1 = Integer.MAX_VALUE;
            }

            int storage2 = object2.goodsStorage;
            if (storage2 == -1) {
                storage2 = Integer.MAX_VALUE;
            }

            if (storage1 == storage2) {
                return 0;
            } else if (storage1 < storage2) {
                return 1;
            } else {
                return -1;
            }
        }

    }

}
