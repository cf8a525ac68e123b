/*
 * Lets the user pick a pickup store from a list loaded from the server, in a full-screen window
 * that shows as soon as the popup is constructed. The constructor wires an OptionAdapter, shows
 * the window and starts OrderHttpInterface.queryPickup, whose reply reaches handler with what 0.
 * handler turns the reply's datas array into OptionItems, puts a no-store choice first, and
 * refills pickupStores and the adapter. Confirm dismisses the window and hands the item at the
 * adapter's selected position to the listener.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.OrderHttpInterface;
import app.net.result.HttpResult;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///选择配送门店
public class PickupStorePopup extends PopupWindow {

    public interface OnPickupSelectListener {
        void onPickupSelected(OptionItem item);
    }

    /**
     * Empty until the query succeeds; then it holds the no-store item followed by the server's
     * stores in reply order.
     */
    private List<OptionItem> pickupStores = new ArrayList<>();

    private View contentView;
    private Context context;
    private OptionAdapter adapter;
    private PopupWindow popupWindow;

    public PickupStorePopup(Context context, final OnPickupSelectListener listener) {
        super(context);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_pickup_store, null);
        ConstraintLayout parentView = (ConstraintLayout) contentView.findViewById(R.id.parent_view_cl);
        // The handler is empty, so taps on the root view do nothing; only cancel and confirm close
        // the window.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((TextView) contentView.findViewById(R.id.cancel_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        ((TextView) contentView.findViewById(R.id.sure_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Nothing is reported before the list loads. Once it loads, position 0, selected
                // below, is the no-store item with an empty id.
                if (listener != null && !pickupStores.isEmpty()) {
                    listener.onPickupSelected(pickupStores.get(adapter.getSelectedPosition()));
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new OptionAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.setSelectedPosition(0);
        adapter.setItems(pickupStores);
        adapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String label) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // Instance field initializers run right after super(context), before the rest of the
        // constructor body, so handler is already set here.
        new OrderHttpInterface(context, handler, 0).queryPickup();
    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message carries its HttpResult in its data bundle under the key "result".
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            switch (msg.what) {
                case 0://查询自提点
                    if (result.isSuccess()) {
                        JSONObject data = result.getJson();
                        try {
                            JSONArray itemArray = data.getJSONArray("datas");
                            List<OptionItem> stores = new ArrayList<>();
                            // The first entry has an empty id and stands for choosing no store, so
                            // the server's stores begin at position 1.
                            stores.add(new OptionItem("", "不选择配送门店"));
                            for (int i = 0; i < itemArray.length(); i++) {
                                JSONObject itemObject = itemArray.getJSONObject(i);
                                String id = itemObject.getString("pickup_id");
                                String name = itemObject.getString("pickup_name");
                                stores.add(new OptionItem(id, name));
                            }
                            // The list is replaced only after the whole array parses. A
                            // JSONException, such as a missing datas or field, keeps the previous
                            // list and only prints the trace.
                            pickupStores.clear();
                            pickupStores.addAll(stores);
                            adapter.setItems(pickupStores);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Appending "" turns a null message into the text "null" rather than
                        // passing null.
                        Toast.makeText(context, result.getMessage() + "", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };
}
