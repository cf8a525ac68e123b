/*
 * Shows a filterable, paged list of purchase orders and lets the user open one, either by tapping
 * it or by entering or scanning an order code. Every refresh, load-more, filter confirm, scan
 * result and resume ends in loadDepots, which reads the current filter views and asks ErpApi for
 * one page of 20 rows. The reply comes back on resultHandler, which either replaces or extends the
 * shared depotItems list and decides whether another page exists. Two broadcast receivers and the
 * camera screen all put a code into the input box and then trigger a fresh first-page query. The
 * draft filter is recorded both when a request is sent and when its reply lands, so that taps open
 * the editor only for lists that were loaded as drafts.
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

import app.broadcast.StorePrefs;
import app.net.ErpApi;
import app.net.result.HttpResult;
import app.util.AndroidUtil;
import app.util.DeviceUtils;

import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.DepotListAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.OnItemSelectListener;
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
 * Screen that queries orders and handles refresh, load-more and its own back and scan clicks.
 */
public class DepotListActivity extends com.obnovia.stocktake.ui.activity.BaseActivity implements
        OnRefreshListener, OnLoadMoreListener, View.OnClickListener {

    private TextView          depotIdView;//库房id
    private TextView          statusView;//状态
    private TextView          objectDepotIdView;//调往库房id
    private TextView          objectStatusView;//对象状态
    private TextView          createTimeMinView;//创建时间开始
    private TextView          createTimeMaxView;//创建时间结束
    private TextView          orderTimeMinView;//单据时间开始
    private TextView          orderTimeMaxView;//单据时间结束
    private TextView          searchButton;
    private RelativeLayout       backButton;
    private SelectPopup       depotIdDialog;
    private SelectPopup       statusDialog;
    private List<TreeNode>       depotOptions;
    private SelectPopup       objectDepotIdDialog;
    private SelectPopup       objectStatusDialog;
    private List<TreeNode>       objectStatusOptions;
    private EditText          inputEdit;
    private RecyclerView      recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private DepotListAdapter  depotAdapter;
    private ScanResultReceiver   scanReceiver;
    private RelativeLayout     isObsoleteLayout;//显示所有已删除单据
    private ImageView              isObsoleteIcon;
    private RelativeLayout filterLayout;
    private ImageView              expandIcon;

    private TextView     clearButton;//清空
    private TextView     sureButton;//确认
    private TextView     totalPriceView;//合计金额

    /**
     * Set only from a successful reply: true while the server total is above the number of rows
     * held.
     */
    private boolean           hasMore;
    private int               pageNo   = 1;//下一次要请求的页码

    private DatePickerPopup createTimeMinPicker;
    private DatePickerPopup orderTimeMinPicker;
    private DatePickerPopup createTimeMaxPicker;
    private DatePickerPopup orderTimeMaxPicker;

    /**
     * Holds the action of the request in flight: empty for a first-page refresh, "add" for
     * load-more; the reply handler clears the list only when it is empty.
     */
    private String            keyword;

    private String            requestObjectStatus = "1";//最近一次请求的草稿筛选
    private String            listObjectStatus = "1";//当前列表对应的草稿筛选

    /**
     * Opens this screen with a plain intent and no extras.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, DepotListActivity.class);
        ctx.startActivity(intent);
    }


    /**
     * True between onResume and onPause; both receivers drop broadcasts while it is false, so
     * scans made while another screen is in front do not reload this list.
     */
    private boolean      isResumed;

    /**
     * Same list instance is given to the adapter, so the handler mutates it in place and then
     * notifies the adapter instead of passing a new list.
     */
    private List<StockOrder>  depotItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depot_list);
        initViews();

        // One receiver instance serves two scanner actions; it is registered twice with separate
        // filters, and one unregisterReceiver call in onDestroy removes it for both.
        scanReceiver =  new ScanResultReceiver();
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("com.qs.scancode");
        // RECEIVER_EXPORTED lets broadcasts sent from outside this app, such as from a scanner
        // service, reach the receiver.
        registerReceiver(scanReceiver, intFilter, Context.RECEIVER_EXPORTED);

        //扫描广播
         intFilter = new IntentFilter();
        intFilter.addAction("com.scancode.resault");
        registerReceiver(scanReceiver, intFilter, Context.RECEIVER_EXPORTED);

        //扫码枪
         intFilter= new IntentFilter();
        intFilter.addAction("android.intent.ACTION_DECODE_DATA");
        // Hardware scanner broadcasts carry the code in a different extra, so they go to a
        // separate receiver.
        registerReceiver(barcodeReceiver, intFilter, Context.RECEIVER_EXPORTED);    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate must be unregistered here, or the activity leaks
        // the registration.
        unregisterReceiver(scanReceiver);
        unregisterReceiver(barcodeReceiver);
    }

    private void initViews() {
        // Switches to the return screen and closes this list, so back does not return here.
        findViewById(R.id.caigoutuihuo_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReturnDepotActivity.start(DepotListActivity.this);
                finish();
            }
        });
        backButton = (RelativeLayout) findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);

        // Scan button is routed to the shared onClick below, which starts the camera screen with
        // request code 1.
        findViewById(R.id.to_scan_view).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        depotAdapter = new DepotListAdapter(this);
        depotAdapter.setItems(depotItems);
        recyclerView.setAdapter(depotAdapter);

        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);

        // Item taps use the position the adapter reports; the size check skips a position that no
        // longer exists after the list has been cleared or shrunk.
        depotAdapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                if(depotItems.size() > position) {
                    //草稿单据进入编辑页，否则查看详情
                    if("0".equalsIgnoreCase(listObjectStatus)) {
                        AddDepotCGActivity.launch(DepotListActivity.this,depotItems.get(position).orderId);
                    } else {
                        DetailDepotActivity.start(DepotListActivity.this,depotItems.get(position).orderId);
                    }
                }
            }

        });
        expandIcon = (ImageView) findViewById(R.id.zhankai_state_iv);
        filterLayout = (RelativeLayout) findViewById(R.id.sx_rl);
        RelativeLayout expandLayout = (RelativeLayout) findViewById(R.id.zhankai_rl);
        // Toggles the filter panel; the icon's selected state is what records whether the panel is
        // open.
        expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expandIcon.isSelected()) {
                    expandIcon.setSelected(false);
                    filterLayout.setVisibility(View.GONE);
                } else {
                    expandIcon.setSelected(true);
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        searchButton = (TextView) findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefresh();
            }
        });
        inputEdit = (EditText) findViewById(R.id.input_et);

        createTimeMinView = (TextView) findViewById(R.id.create_time_min);
        createTimeMinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is built once, on first click; before that the field is set to
                // today's date so the picker opens on today instead of an empty value.
                if (createTimeMinPicker == null) {
                    // Offset 0 days from the current date.
                    createTimeMinView.setText(AndroidUtil.getDateAfterDays(0));
                    createTimeMinPicker = new DatePickerPopup(DepotListActivity.this, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String datetime) {
                            createTimeMinView.setText(datetime);
                        }
                    });
                }
                // Every later click reopens the same picker at whatever text the field holds,
                // including an empty field after the clear button.
                createTimeMinPicker.show(createTimeMinView.getText().toString());
            }
        });

        createTimeMaxView = (TextView) findViewById(R.id.create_time_max);
        createTimeMaxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (createTimeMaxPicker == null) {
                    createTimeMaxView.setText(AndroidUtil.getDateAfterDays(0));
                    createTimeMaxPicker = new DatePickerPopup(DepotListActivity.this, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String datetime) {
                            createTimeMaxView.setText(datetime);
                        }
                    });
                }
                createTimeMaxPicker.show(createTimeMaxView.getText().toString());
            }
        });
        orderTimeMinView = (TextView) findViewById(R.id.order_time_min);
        orderTimeMinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderTimeMinPicker == null) {
                    orderTimeMinView.setText(AndroidUtil.getDateAfterDays(0));
                    orderTimeMinPicker = new DatePickerPopup(DepotListActivity.this, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String datetime) {
                            orderTimeMinView.setText(datetime);
                        }
                    });
                }
                orderTimeMinPicker.show(orderTimeMinView.getText().toString());
            }
        });
        orderTimeMaxView = (TextView) findViewById(R.id.order_time_max);
        orderTimeMaxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderTimeMaxPicker == null) {
                    orderTimeMaxView.setText(AndroidUtil.getDateAfterDays(0));
                    orderTimeMaxPicker = new DatePickerPopup(DepotListActivity.this, new DatePickerPopup.DateSelectListener() {
                        @Override
                        public void onDateSelected(String datetime) {
                            orderTimeMaxView.setText(datetime);
                        }
                    });
                }
                orderTimeMaxPicker.show(orderTimeMaxView.getText().toString());
            }
        });
        depotIdView = (TextView) findViewById(R.id.depot_id);
        depotIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depot choices come from StocktakeMainActivity's shared list and index, so that
                // list must already be filled before this popup is first opened.
                if(depotIdDialog == null) {
                    depotIdDialog = new SelectPopup(DepotListActivity.this, "", StocktakeMainActivity.depotList,StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                            // Selected id is kept in the view's tag; loadDepots reads the tag, not
                            // the shown name, as the filter value.
                            depotIdView.setTag(node.getId());
                            depotIdView.setText(node.getName());
                        }
                    });
                }
                depotIdDialog.showPopup();
            }
        });
        statusView = (TextView) findViewById(R.id.status);
        // Status options; the empty id stands for no status filter and is the popup's start
        // position, index 0.
        depotOptions = new ArrayList<>();
        depotOptions.add(new TreeNode("", "全部"));
        depotOptions.add(new TreeNode("0", "未出库"));
        depotOptions.add(new TreeNode("1", "已出库"));
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(statusDialog == null) {
                    statusDialog = new SelectPopup(DepotListActivity.this, "", depotOptions,0, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                            statusView.setTag(node.getId());
                            statusView.setText(node.getName());
                        }
                    });
                }
                statusDialog.showPopup();
            }
        });
        objectDepotIdView = (TextView) findViewById(R.id.object_depot_id);
        objectDepotIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(objectDepotIdDialog == null) {
                    objectDepotIdDialog = new SelectPopup(DepotListActivity.this, "", StocktakeMainActivity.depotList, StocktakeMainActivity.depotIndex, new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                            objectDepotIdView.setTag(node.getId());
                            objectDepotIdView.setText(node.getName());
                        }
                    });
                }
                objectDepotIdDialog.showPopup();
            }
        });
        objectStatusView = (TextView) findViewById(R.id.object_status);
        // Starts on non-draft ("1") so the first query loads finished orders and taps open the
        // detail screen.
        objectStatusView.setTag("1");
        objectStatusView.setText("非草稿");
        objectStatusOptions = new ArrayList<>();
        objectStatusOptions.add(new TreeNode("1", "非草稿"));
        objectStatusOptions.add(new TreeNode("0", "草稿"));
        objectStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(objectStatusDialog == null) {
                    objectStatusDialog = new SelectPopup(DepotListActivity.this, "", objectStatusOptions,0,new OnItemSelectListener() {
                        @Override
                        public void onSelect(TreeNode node) {
                            objectStatusView.setTag(node.getId());
                            objectStatusView.setText(node.getName());
                        }
                    });
                }
                objectStatusDialog.showPopup();
            }
        });
        isObsoleteLayout = (RelativeLayout) findViewById(R.id.is_obsolete_rl);
        // Toggle reads isObsoleteIcon, which is assigned just below; this works because clicks
        // only arrive after initViews has finished.
        isObsoleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isObsoleteIcon.isSelected()) {
                    isObsoleteIcon.setSelected(false);
                } else {
                    isObsoleteIcon.setSelected(true);
                }
            }
        });
        isObsoleteIcon = (ImageView) findViewById(R.id.is_obsolete);

        clearButton = (TextView) findViewById(R.id.clear_bt);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only resets the views; no query runs until search or confirm is
                // pressed.
                createTimeMinView.setText("");
                createTimeMaxView.setText("");
                orderTimeMinView.setText("");
                orderTimeMaxView.setText("");
                depotIdView.setTag("");depotIdView.setText("全部");
                statusView.setTag("");statusView.setText("全部");
                objectDepotIdView.setTag("");objectDepotIdView.setText("全部");
                // Draft filter resets to non-draft rather than to an empty value, so it is never
                // left without an id.
                objectStatusView.setTag("1");objectStatusView.setText("非草稿");
                isObsoleteIcon.setSelected(false);
            }
        });
        sureButton = (TextView) findViewById(R.id.sure_bt);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm closes the panel the same way the expand toggle does and then reloads
                // from page 1.
                expandIcon.setSelected(false);
                filterLayout.setVisibility(View.GONE);
                onRefresh();

            }
        });
        totalPriceView = findViewById(R.id.total_price_tv);
    }

    @Override
    public void onLoadMore() {
        // When no further page exists the request is skipped, so the load-more spinner has to be
        // stopped here or it would keep spinning.
        if (hasMore) {
            loadDepots("add");
        } else {
            if (swipeLayout != null) {
                swipeLayout.setLoadingMore(false);
            }
            Toast.makeText(this, "到底啦！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 1 matches the camera screen started in onClick; its "result" extra
            // becomes the search text and triggers a page-1 reload.
            if (requestCode == 1) {
                inputEdit.setText("");
                String result = data.getStringExtra("result");
                inputEdit.setText(result);
                onRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        } else if (v.getId() == R.id.to_scan_view) {
            Intent intent1 = new Intent();
            intent1.setClass(DepotListActivity.this, CaptureActivity.class);
            // Result arrives in onActivityResult with the same request code 1.
            startActivityForResult(intent1, 1);
        }
    }

    private void loadDepots(final String action) {
        // Stored so the reply handler can tell a refresh from an append.
        keyword = action;
        // Draft filter at send time; the handler copies it to listObjectStatus only when this
        // reply succeeds.
        requestObjectStatus = (String) objectStatusView.getTag();
        ErpApi erpApi = new ErpApi(this, this.resultHandler, 0);
        // Requests page pageNo with 20 rows, passing every filter as currently shown: text fields
        // as their text, choices as their tag ids, and the deleted-orders toggle as 1 or 0.
        erpApi.queryPurchase(pageNo,20,
                inputEdit.getText().toString(),
                createTimeMinView.getText().toString(),
                createTimeMaxView.getText().toString(),
                orderTimeMinView.getText().toString(),
                orderTimeMaxView.getText().toString(),
                (String) depotIdView.getTag(),
                (String) statusView.getTag(),
                (String) objectDepotIdView.getTag(),
                (String) objectStatusView.getTag(),
                isObsoleteIcon.isSelected() ? 1 : 0
        );
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 plus the empty action makes the reply replace the whole list instead
        // of appending.
        pageNo = 1;
        loadDepots("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // List is reloaded on every resume, so edits made on the editor or detail screen show up
        // on return.
        onRefresh();
    }

    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops scans while the screen is not in front; DeviceUtils.isRapidRepeat then drops
            // repeated scans in quick succession.
            if(!isResumed) {
                return;
            }
            if(DeviceUtils.isRapidRepeat())
                return;
            // Reads the "data" extra first and falls back to "code", since the two registered
            // actions may use either key; if both are empty a toast is shown and nothing is
            // queried.
            String code = intent.getStringExtra("data");
            if(TextUtils.isEmpty(code)) {
                code = intent.getStringExtra("code");
            }
            if(TextUtils.isEmpty(code)) {
                Toast.makeText(context,"扫描回调为空",Toast.LENGTH_SHORT).show();
                return;
            }
            // Trims the code at the first "{" and then at the first line break, so only the
            // leading part is searched; for example "PO123\r\n" becomes "PO123" and "PO123{x}"
            // becomes "PO123".
            if(code.contains("{")) {
                code = code.substring(0,code.indexOf("{"));
            }
            if(code.contains("\r\n")) {
                code = code.substring(0, code.indexOf("\r\n"));
            }
            if(code.contains("\r")) {
                code = code.substring(0, code.indexOf("\r"));
            }
            if(code.contains("\n")) {
                code = code.substring(0, code.indexOf("\n"));
            }
            // Setting the text and refreshing makes the scanned code the search term for a new
            // first-page query.
            inputEdit.setText(code);
            onRefresh();
        }
    }

    private BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isResumed) {
                return;
            }
            if(DeviceUtils.isRapidRepeat())
                return;
            // Scanner broadcasts carry the code in "barcode_string"; an empty value is ignored
            // silently, unlike the other receiver, which shows a toast.
            String decodeBarCode = intent.getStringExtra("barcode_string");
            if(TextUtils.isEmpty(decodeBarCode)) {
                return;
            }
            // Same trimming as ScanResultReceiver: cut at the first "{", then at the first "\r\n",
            // "\r" or "\n".
            if(decodeBarCode.contains("{")) {
                decodeBarCode = decodeBarCode.substring(0,decodeBarCode.indexOf("{"));
            }
            if(decodeBarCode.contains("\r\n")) {
                decodeBarCode = decodeBarCode.substring(0, decodeBarCode.indexOf("\r\n"));
            }
            if(decodeBarCode.contains("\r")) {
                decodeBarCode = decodeBarCode.substring(0, decodeBarCode.indexOf("\r"));
            }
            if(decodeBarCode.contains("\n")) {
                decodeBarCode = decodeBarCode.substring(0, decodeBarCode.indexOf("\n"));
            }
            inputEdit.setText(decodeBarCode);
            onRefresh();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler     resultHandler   = new Handler() {
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity has begun finishing are ignored, so no view
            // is touched on a dead screen.
            if(isFinishing() || isDestroyed())
                return;
            switch (msg.what) {
                // What 0 matches the code passed to the ErpApi constructor in loadDepots.
                case 0: {

                    if(swipeLayout != null) {
                        // Both indicators are stopped whatever the request type and whether it
                        // succeeded.
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoadingMore(false);
                    }
                    Bundle b = msg.getData();
                    HttpResult result = (HttpResult) b.getSerializable("result");
                    // On failure the server message is shown and the list, pageNo and hasMore are
                    // left as they were, so load-more retries the same page.
                    if (result.isSuccess()) {

                        List<StockOrder> moreItems = new ArrayList<>();
                        JSONObject jsonResult = result.getJson();
                        // Stays 0 when the reply lacks a total or parsing fails early, which makes
                        // hasMore false below.
                        int total = 0;
                        try {
                            JSONObject datas = jsonResult.getJSONObject("datas");
                            if(!datas.isNull("total")) {
                                total = datas.getInt("total");
                            }
                            if (!datas.isNull("list")) {
                                JSONArray list = datas.getJSONArray("list");
                                for (int i = 0; i < list.length(); i++) {
                                    // Rows are parsed into a separate list first, so a parse error
                                    // only drops the rows after it; rows read before the error are
                                    // still added.
                                    StockOrder order = new StockOrder(list.getJSONObject(i));
                                    moreItems.add(order);
                                }
                            }
                            if (!datas.isNull("meta")) {
                                JSONObject meta = datas.getJSONObject("meta");
                                // Total price label is updated only when the reply's meta carries
                                // it; otherwise the previous text remains.
                                if (!meta.isNull("total_price")) {
                                    totalPriceView.setText("合计金额:"+ StorePrefs.getInstance().getCurrencySymbol()+meta.getString("total_price"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Empty keyword means a refresh, so earlier pages are dropped before the
                        // new rows are added.
                        if(TextUtils.isEmpty(keyword)) {
                            depotItems.clear();
                        }
                        // From here on, taps route by the draft filter of the request that
                        // produced this list.
                        listObjectStatus = requestObjectStatus;
                        depotItems.addAll(moreItems);
                        // Walks from the end and flags a row when its order time text differs from
                        // the row above it, marking the first row of each time group; for times A,
                        // A, B, only the row at index 2 is flagged here.
                        for (int i = depotItems.size() - 1; i > 0; i--) {
                            depotItems.get(i).selected = false;
                            if (!depotItems.get(i).orderTimeText.equalsIgnoreCase(depotItems.get(i - 1).orderTimeText)) {
                                depotItems.get(i).selected = true;
                            }
                        }
                        // Row 0 has no row above it, so it always starts a group; with A, A, B the
                        // flags end as true, false, true.
                        if (depotItems.size() > 0) {
                            depotItems.get(0).selected = true;
                        }
                        depotAdapter.notifyDataSetChanged();
                        // With total 45: after page 1 there are 20 rows, so hasMore is true and
                        // pageNo becomes 2; after page 3 there are 45 rows, so hasMore is false
                        // and pageNo stays 3.
                        hasMore = total > depotItems.size();
                        // pageNo advances only after a successful page with more to come, so a
                        // failed or final request never skips a page.
                        if(hasMore) {
                            pageNo++;
                        }
                    } else {
                        Toast.makeText(DepotListActivity.this, result.getMessage(),Toast.LENGTH_SHORT).show();
                    }

                    break;
                }
            }
        };
    };
}
