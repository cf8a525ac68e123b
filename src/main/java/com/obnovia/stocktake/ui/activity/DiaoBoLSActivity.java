/*
 * Shows a paged, filterable list of orders fetched through ErpApi.queryDepotTransfer, with a
 * collapsible filter panel, a search box, and barcode input from broadcasts or a camera screen.
 * Every trigger (search, confirm, scan, camera result, pull-to-refresh, resume) ends in onRefresh,
 * which resets pageNo to 1 and calls loadData. The reply comes back through resultHandler. The
 * handler parses it, replaces or extends the shared items list, flags the first item of each
 * orderTimeText group, and works out hasMore and the next pageNo. onLoadMore requests the next
 * page. The scanEnabled flag limits scan handling to the span between onResume and onPause.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
import com.obnovia.stocktake.adapter.TransferListAdapter;
import com.obnovia.stocktake.model.StockOrder;
import com.obnovia.stocktake.model.TreeNode;
import com.obnovia.stocktake.popup.DatePickerPopup;
import com.obnovia.stocktake.popup.SelectPopup;
import com.obnovia.stocktake.ui.camera.CaptureActivity;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnLoadMoreListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnRefreshListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调拨单
 */
public class DiaoBoLSActivity extends BaseActivity implements OnRefreshListener, OnLoadMoreListener, View.OnClickListener{
    /**
     * Opens the list screen with no extras; everything it shows comes from its own requests.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DiaoBoLSActivity.class);
        context.startActivity(intent);
    }
    private RelativeLayout filterLayout;
    private TextView createTimeMin;
    private TextView createTimeMax;
    private TextView orderTimeMin;
    private TextView orderTimeMax;
    private TextView depot;
    private TextView status;
    private TextView objectDepot;
    private TextView objectStatus;
    private RelativeLayout isObsoleteLayout;
    private ImageView isObsoleteIv;
    private TextView clearBt;
    private TextView sureBt;
    /**
     * 自定义弹出
     */
    private DatePickerPopup createTimeMinPicker;
    private DatePickerPopup createTimeMaxPicker;
    private DatePickerPopup orderTimeMinPicker;
    private DatePickerPopup orderTimeMaxPicker;
    private SelectPopup depotPicker;
    private SelectPopup objectDepotPicker;

    private List<TreeNode> statusItems;
    private SelectPopup statusPicker;
    private SelectPopup objectStatusPicker;
    private List<TreeNode> objectStatusItems;

    private EditText inputEt;
    private TextView searchBt;

    /**
     * Page number sent with the next request: onRefresh sets it to 1, and resultHandler raises it
     * only when more rows remain.
     */
    private int pageNo = 1;
    /**
     * Set true in onResume and false in onPause. Both scan receivers ignore broadcasts while it is
     * false, so scans made while the screen is in the background are dropped.
     */
    private boolean scanEnabled;
    private ScanReceiver scanReceiver;
    private RelativeLayout backLayout;
    private SwipeToLoadLayout refreshLayout;
    private RecyclerView recyclerView;
    private TransferListAdapter adapter;
    /**
     * The same list object is handed to the adapter in initViews. resultHandler changes it in
     * place and then calls notifyDataSetChanged, so it must never be replaced with a new list.
     */
    private List<StockOrder> items = new ArrayList<>();
    private boolean hasMore;
    /**
     * "" for a fresh load and "add" for load-more. resultHandler clears items only when this is
     * empty.
     */
    private String keyword;
    /**
     * Handles the "android.intent.ACTION_DECODE_DATA" broadcast, reading the code from the
     * "barcode_string" extra.
     */
    private BroadcastReceiver decodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanEnabled) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String barcode_string = intent.getStringExtra("barcode_string");
            if (barcode_string == null) {
                return;
            }
            // Keeps only the text before the first '{' and then before the first line break. For
            // example, "ABC123{x}\r\n" becomes "ABC123", and "ABC123\n" becomes "ABC123".
            if(barcode_string.contains("{")) barcode_string = barcode_string.substring(0, barcode_string.indexOf("{"));
            if(barcode_string.contains("\r\n")) barcode_string = barcode_string.substring(0, barcode_string.indexOf("\r\n"));
            if(barcode_string.contains("\r")) barcode_string = barcode_string.substring(0, barcode_string.indexOf("\r"));
            if(barcode_string.contains("\n")) barcode_string = barcode_string.substring(0, barcode_string.indexOf("\n"));
            // The trimmed code goes into the search box, so the refresh that follows sends it as
            // the query text.
            inputEt.setText(barcode_string);
            onRefresh();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Drops replies that arrive after the screen has finished and any message whose what
            // is not 0, the code loadData passes to ErpApi.
            if(isFinishing() || isDestroyed() || msg.what != 0) return;
            // Both spinners are stopped before the success check, so a failed request does not
            // leave them running.
            if(refreshLayout != null){
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadingMore(false);
            }
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            if(result.isSuccess()){
                int total = 0;
                List<StockOrder> list = new ArrayList<>();
                JSONObject jo = result.getJson();
                // If an exception is thrown while parsing, it is printed and the rows parsed
                // before it are still added. A missing "total" leaves total at 0, which makes
                // hasMore false.
                try {
                    JSONObject data = jo.getJSONObject("datas");
                    if(!data.isNull("total")) total = data.getInt("total");
                    if(!data.isNull("list")){
                        JSONArray stockArray = data.getJSONArray("list");
                        for (int i = 0; i < stockArray.length(); i++)
                            list.add(new StockOrder(stockArray.getJSONObject(i)));
                    }
                } catch (Exception e){e.printStackTrace();}

                if(TextUtils.isEmpty(keyword)) items.clear();
                items.addAll(list);
                // Walks from the last item down to index 1 and flags an item when its
                // orderTimeText differs from the one before it, ignoring case; index 0 is flagged
                // afterwards. Example: times [A, A, B, B] give flags [true, false, true, false].
                // Running over the whole list keeps the flags correct across page boundaries after
                // appending.
                for (int i = items.size()-1; i > 0; i--) {
                    items.get(i).selected = false;
                    // 与上一项分组不同时标记为分组首项
                    if (!items.get(i).orderTimeText.equalsIgnoreCase(items.get(i-1).orderTimeText)) {
                        items.get(i).selected = true;
                    }
                }
                if(items.size() > 0) items.get(0).selected = true;
                adapter.notifyDataSetChanged();

                // Example: total 45 with 20 rows per page. After page 1, items holds 20, so
                // hasMore is true and pageNo becomes 2. After page 3, items holds 45, so hasMore
                // is false and pageNo stays 3.
                hasMore = total > items.size();
                if(hasMore) pageNo++;
            } else Toast.makeText(DiaoBoLSActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Records the load mode and requests page pageNo of 20 rows with every current filter. Empty
     * date fields send empty strings. Depot and status tags are null until chosen, and "" after
     * Clear.
     */
    private void loadData(String state){
        keyword = state;
        new ErpApi(this, resultHandler, 0)
                .queryDepotTransfer(pageNo, 20, inputEt.getText().toString(), createTimeMin.getText().toString(), createTimeMax.getText().toString(),
                orderTimeMin.getText().toString(), orderTimeMax.getText().toString(), (String) depot.getTag(), (String) status.getTag(),
                        (String) objectDepot.getTag(), (String) objectStatus.getTag(), isObsoleteIv.isSelected() ? 1 : 0);
    }

    /**
     * Its selected state mirrors whether the filter panel is shown.
     */
    private ImageView expandIv;
    private void initViews() {
        backLayout = findViewById(IdResources.back_bt);
        backLayout.setOnClickListener(this);
        findViewById(IdResources.to_scan_view).setOnClickListener(this);
        findViewById(IdResources.to_diaobo_xz).setOnClickListener(this);

        recyclerView = findViewById(IdResources.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new TransferListAdapter(this);
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        refreshLayout = findViewById(IdResources.swipeToLoadLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        // Opens the detail screen with the tapped order's id. The size check skips taps on
        // positions the list no longer has.
        adapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                if(items.size() > position)
                    DiaoBoDetailActivity.start(DiaoBoLSActivity.this, items.get(position).orderId);
            }
        });

        expandIv = findViewById(IdResources.zhankai_state_iv);
        filterLayout = findViewById(IdResources.sx_rl);
        findViewById(IdResources.zhankai_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandIv.isSelected()){
                    expandIv.setSelected(false);
                    filterLayout.setVisibility(View.GONE);
                } else {
                    expandIv.setSelected(true);
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Searches from page 1 with whatever text is in the input box.
        searchBt = findViewById(IdResources.search);
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        inputEt = findViewById(IdResources.input_et);

        createTimeMin = findViewById(IdResources.create_time_min);
        createTimeMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // The picker is created on the first tap only, and that tap also fills the field with
        // AndroidUtil.getDateAfterDays(0). Later taps reuse the picker and open it at the field's
        // current text. The other three date fields follow the same pattern.
        if(createTimeMinPicker == null){
            createTimeMin.setText(AndroidUtil.getDateAfterDays(0));
            createTimeMinPicker = new DatePickerPopup(DiaoBoLSActivity.this, new DatePickerPopup.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    createTimeMin.setText(date);
                }
            });
        }
        createTimeMinPicker.show(createTimeMin.getText().toString());
            }
        });
        createTimeMax = findViewById(IdResources.create_time_max);
        createTimeMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if(createTimeMaxPicker == null){
            createTimeMax.setText(AndroidUtil.getDateAfterDays(0));
            createTimeMaxPicker = new DatePickerPopup(DiaoBoLSActivity.this, new DatePickerPopup.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    createTimeMax.setText(date);
                }
            });
        }
        createTimeMaxPicker.show(createTimeMax.getText().toString());
            }
        });
        orderTimeMin = findViewById(IdResources.order_time_min);
        orderTimeMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if(orderTimeMinPicker == null){
            orderTimeMin.setText(AndroidUtil.getDateAfterDays(0));
            orderTimeMinPicker = new DatePickerPopup(DiaoBoLSActivity.this, new DatePickerPopup.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    orderTimeMin.setText(date);
                }
            });
        }
        orderTimeMinPicker.show(orderTimeMin.getText().toString());
            }
        });
        orderTimeMax = findViewById(IdResources.order_time_max);
        orderTimeMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if(orderTimeMaxPicker == null){
            orderTimeMax.setText(AndroidUtil.getDateAfterDays(0));
            orderTimeMaxPicker = new DatePickerPopup(DiaoBoLSActivity.this, new DatePickerPopup.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    orderTimeMax.setText(date);
                }
            });
        }
        orderTimeMaxPicker.show(orderTimeMax.getText().toString());
            }
        });

        depot = findViewById(IdResources.depot_id);
        depot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if (depotPicker == null) {
            // Uses StocktakeMainActivity's static depotList and depotIndex, read once when the
            // picker is created. The chosen node's id goes into the tag, which loadData sends, and
            // its name is shown as the text.
            depotPicker = new SelectPopup(DiaoBoLSActivity.this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                @Override
                public void onSelect(TreeNode node) {
                    depot.setTag(node.getId());
                    depot.setText(node.getName());
                }
            });
        }
        depotPicker.showPopup();
            }
        });
        status = findViewById(IdResources.status);
        // Option ids sent as the status filter: "" for all, otherwise "0" or "1".
        statusItems = new ArrayList<>();
        statusItems.add(new TreeNode("", "全部"));
        statusItems.add(new TreeNode("0", "未出库"));
        statusItems.add(new TreeNode("1", "已出库"));
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if (statusPicker == null) {
            statusPicker = new SelectPopup(DiaoBoLSActivity.this, "", statusItems, 0, new OnItemSelectListener() {
                @Override
                public void onSelect(TreeNode node) {
                    status.setTag(node.getId());
                    status.setText(node.getName());
                }
            });
        }
        statusPicker.showPopup();
            }
        });
        objectDepot = findViewById(IdResources.object_depot_id);
        objectDepot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if (objectDepotPicker == null) {
            // Shares the same static depot list as the first depot filter but keeps its own picker
            // and tag.
            objectDepotPicker = new SelectPopup(DiaoBoLSActivity.this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                @Override
                public void onSelect(TreeNode node) {
                    objectDepot.setTag(node.getId());
                    objectDepot.setText(node.getName());
                }
            });
        }
        objectDepotPicker.showPopup();
            }
        });
        objectStatus = findViewById(IdResources.object_status);
        // Same id scheme as the status options, sent in the object-status parameter.
        objectStatusItems = new ArrayList<>();
        objectStatusItems.add(new TreeNode("", "全部"));
        objectStatusItems.add(new TreeNode("0", "未入库"));
        objectStatusItems.add(new TreeNode("1", "已入库"));
        objectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        if (objectStatusPicker == null) {
            objectStatusPicker = new SelectPopup(DiaoBoLSActivity.this, "", objectStatusItems, 0, new OnItemSelectListener() {
                @Override
                public void onSelect(TreeNode node) {
                    objectStatus.setTag(node.getId());
                    objectStatus.setText(node.getName());
                }
            });
        }
        objectStatusPicker.showPopup();
            }
        });
        isObsoleteLayout = findViewById(IdResources.is_obsolete_rl);
        // The listener reads isObsoleteIv only when clicked, so assigning that field a few lines
        // later is fine. The toggled state is sent as 1 or 0.
        isObsoleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        isObsoleteIv.setSelected(isObsoleteIv.isSelected() ? false : true);
            }
        });
        isObsoleteIv = findViewById(IdResources.is_obsolete);
        clearBt = findViewById(IdResources.clear_bt);
        // Resets every filter to empty or "全部" and clears the checkbox but does not reload. The
        // new filters apply on the next refresh.
        clearBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        createTimeMin.setText("");
        createTimeMax.setText("");
        orderTimeMin.setText("");
        orderTimeMax.setText("");
        depot.setTag("");
        depot.setText("全部");
        status.setTag("");
        status.setText("全部");
        objectDepot.setTag("");
        objectDepot.setText("全部");
        objectStatus.setTag("");
        objectStatus.setText("全部");
        isObsoleteIv.setSelected(false);
            }
        });
        sureBt = findViewById(IdResources.sure_bt);
        // Collapses the panel and reloads from page 1 with the chosen filters.
        sureBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandIv.setSelected(false);
                filterLayout.setVisibility(View.GONE);
                onRefresh();
            }
        });
    }

    /**
     * Appends the next page when one remains. Otherwise the load-more spinner has to be stopped
     * here, because no request will reach resultHandler to stop it.
     */
    @Override
    public void onLoadMore() {
        if(hasMore) loadData("add");
        else {
            if(refreshLayout != null) refreshLayout.setLoadingMore(false);
            Toast.makeText(this, "到底啦！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the camera scan started in onClick. The returned "result" text
        // becomes the query, and the list reloads from page 1.
        if (resultCode == RESULT_OK && requestCode == 1) {
            inputEt.setText("");
            String result = data.getStringExtra("result");
            inputEt.setText(result);
            onRefresh();
        }
    }

    /**
     * Back closes the screen, the scan view opens CaptureActivity for a result, and the new-order
     * control opens DiaoBoXZActivity.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == IdResources.back_bt) finish();
        else if(v.getId() ==  IdResources.to_scan_view){
            Intent intent = new Intent();
            intent.setClass(this, CaptureActivity.class);
            startActivityForResult(intent, 1);
        } else if(v.getId() == IdResources.to_diaobo_xz) DiaoBoXZActivity.launch(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diaobo_ls);
        initViews();
        // The same ScanReceiver instance is registered twice, for two scanner actions, and
        // decodeReceiver for a third. All three are exported so broadcasts sent from other apps
        // are delivered. onDestroy unregisters both receivers.
        scanReceiver = new ScanReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qs.scancode");
        registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, filter2, Context.RECEIVER_EXPORTED);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(decodeReceiver, filter3, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanReceiver);
        unregisterReceiver(decodeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scan broadcasts from changing the query while another screen is in front.
        scanEnabled = false;
    }

    /**
     * Starts again at page 1 in fresh mode, so resultHandler replaces the list instead of
     * appending.
     */
    @Override
    public void onRefresh() {
        pageNo = 1;
        loadData("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans are re-enabled and the list reloads each time the screen returns, including after
        // the detail, creation and camera screens. On return from the camera, onActivityResult
        // triggers a second refresh as well.
        scanEnabled = true;
        onRefresh();
    }

    /**
     * Handles the two scanner actions, taking the code from the "data" extra and falling back to
     * "code". It shows a toast and stops when both are empty, then trims and searches the same way
     * decodeReceiver does.
     */
    class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanEnabled) {
                return;
            }
            if (DeviceUtils.isRapidRepeat()) {
                return;
            }
            String code = intent.getStringExtra("data");
            if(TextUtils.isEmpty(code)) code = intent.getStringExtra("code");
            if(TextUtils.isEmpty(code)) {
                Toast.makeText(context, "扫描回调为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if(code.contains("{")) code = code.substring(0, code.indexOf("{"));
            if(code.contains("\r\n")) code = code.substring(0, code.indexOf("\r\n"));
            if(code.contains("\r")) code = code.substring(0, code.indexOf("\r"));
            if(code.contains("\n")) code = code.substring(0, code.indexOf("\n"));
            inputEt.setText(code);
            onRefresh();
        }
    }
}
