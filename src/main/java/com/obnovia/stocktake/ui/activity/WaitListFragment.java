/*
 * Shows a paged, pull-to-refresh list of waiting orders, filtered by the direction and status
 * given in the arguments, and opens a goods-selection or detail screen when an item is tapped. The
 * swipe layout's refresh and load-more callbacks go through loadPage, which records whether the
 * next reply replaces or appends and asks ErpApi for a page of 20. The reply comes back on the
 * handler with what 0. The handler parses it, merges the orders into the items list that was given
 * to the adapter, flags the first order of each time group and advances page while more remain.
 */
package com.obnovia.stocktake.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.net.result.HttpResult;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.WaitListAdapter;
import com.obnovia.stocktake.model.Order;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnLoadMoreListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.OnRefreshListener;
import com.obnovia.stocktake.ui.view.swipetoloadlayout.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitListFragment extends Fragment implements OnRefreshListener,
            OnLoadMoreListener {
    /**
     * Next page to request, starting at 1; onRefresh resets it, and it only grows after a
     * successful reply that leaves orders still unloaded.
     */
    private int page = 1;
    private boolean hasMore;
    private List<Order> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private WaitListAdapter adapter;
    private SwipeToLoadLayout swipeLayout;

    /**
     * An empty value makes the handler replace the list and "add" makes it append; the handler
     * reads it when the reply arrives, so a second request sent before then overwrites it.
     */
    private String action;
    private String status = "";
    /**
     * Ordinal of Direction (IN is 0, OUT is 1), sent with each query and passed to the screens
     * opened from the list.
     */
    private int type;
    private View rootView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment is detached is dropped, since the toast and
            // the views need an attached context.
            if (!isAdded()) return;

            switch (msg.what) {
                // 加载列表
                case 0:
                    // Both spinners are stopped on every reply, because the same message serves
                    // both refresh and load-more.
                    if (swipeLayout != null) {
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoadingMore(false);
                    }
                    HttpResult result = (HttpResult)msg.getData().getSerializable("result");
                    if (result.isSuccess()) {
                        List<Order> newItems = new ArrayList<Order>();
                        int total = 0;
                        JSONObject json = result.getJson();
                        // A parse error is only printed; orders parsed before it are kept, and if
                        // total was never read it stays 0, so hasMore becomes false.
                        try {
                            JSONObject datas = json.getJSONObject("datas");
                            total = datas.isNull("total") ? 0 : datas.getInt("total");
                            if (!datas.isNull("list")) {
                                JSONArray arr = datas.getJSONArray("list");
                                for (int i = 0; i < arr.length(); i++) {
                                    newItems.add(new Order(arr.getJSONObject(i)));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (TextUtils.isEmpty(action)) {
                            items.clear();
                        }
                        items.addAll(newItems);

                        // 按时间分组，每组第一项做标记
                        int size = items.size();
                        // Walks back from the last item to index 1, clearing each flag first
                        // because appended pages reuse earlier items. For times A, A, B, index 1
                        // stays false and index 2 becomes true.
                        for(int i=size-1; i>0; i--) {
                            items.get(i).checked=false;
                            if(!items.get(i).orderTimeText.equalsIgnoreCase(items.get(i-1).orderTimeText)) {
                                items.get(i).checked = true;
                            }
                        }
                        if(items.size() > 0) {
                            items.get(0).checked = true;
                        }

                        adapter.notifyDataSetChanged();

                        // With total 45, the first reply leaves 20 items and page 2, and the
                        // second leaves 40 items and page 3. The third reply leaves 45 items, so
                        // hasMore turns false and page stays 3.
                        hasMore = total > items.size();
                        if (hasMore) page++;
                    } else {
                        Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * The status and the direction's ordinal are stored as arguments; onCreateView reads them
     * back.
     */
    public static WaitListFragment newInstance(Direction direction,String status) {
        Bundle args = new Bundle();
        WaitListFragment fragment = new WaitListFragment();
        args.putString("status", status);
        args.putInt("type", direction.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    private void loadPage(final String action) {
        this.action = action;
        ErpApi api = new ErpApi(getContext(), handler, 0);
        api.queryWaitList(page, 20, type, status);
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            loadPage("add");
        } else {
            if (swipeLayout != null) swipeLayout.setLoadingMore(false);
            Toast.makeText(getContext(), "到底啦！", Toast.LENGTH_SHORT).show();
        }
    }

    public void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(IdResources.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new WaitListAdapter(getContext());
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        swipeLayout = (SwipeToLoadLayout)rootView.findViewById(IdResources.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                // Guards against a position that is stale after the list was replaced.
                if (items.size() > position) {
                    // A non-empty tag opens goods selection for the order; otherwise the detail
                    // screen opens with the same values.
                    if(!TextUtils.isEmpty(tag))
                        WaitGoodsSelectActivity.startForOrder(getContext(), items.get(position).orderId, type, tag, items.get(position).orderTypeText);
                    else
                        WaitDetailActivity.start(getContext(), items.get(position).orderId, type, tag, items.get(position).orderTypeText);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so views and listeners are built once. When the fragment's
        // view is created again, the cached view is first removed from its old parent, because a
        // view can have only one parent.
        if (rootView == null) {
            rootView =  inflater.inflate(R.layout.fragment_wait_list, container, false);
            if (getArguments() != null) {
                status = getArguments().getString("status");
                type = getArguments().getInt("type");
            }
            initViews();
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null)
            parent.removeView(rootView);

        return rootView;
    }

    @Override
    public void onRefresh() {
        page = 1;
        loadPage("");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every return to the foreground reloads page 1 and replaces the list.
        onRefresh();
    }

    public enum Direction {
        IN,
        OUT
    }
}
