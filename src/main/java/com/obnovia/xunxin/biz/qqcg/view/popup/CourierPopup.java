/*
 * Shows a full-screen dialog that lists delivery teams and hands the one the user confirms to a
 * CourierSelectListener. The constructor inflates the layout, wires the buttons and the
 * RecyclerView adapter, shows the popup at once, and then starts the team query. The handler
 * receives the query result and rebuilds the shared couriers list. That list always opens with a
 * "no delivery team" entry whose id is empty. The confirm button then reads the adapter's selected
 * position back out of the same list, so the list and the adapter's position have to stay aligned.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

/**
 * The PopupWindow this class extends is never shown. Everything on screen goes through the inner
 * popupWindow field, so callers only need to construct the object, and they get no handle on what
 * is displayed.
 */
public class CourierPopup extends PopupWindow {

    private Context context;
    private PopupWindow popupWindow;
    private View rootView;

    private OptionAdapter adapter;

    /**
     * The same list is read by the handler, the adapter and the confirm button. Index i in the
     * adapter must match index i here, or confirm reports the wrong team.
     */
    private List<OptionItem> couriers = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            HttpResult result = (HttpResult) bundle.getSerializable("result");
            // Only messages with what code 0 are handled, the same code passed to
            // OrderHttpInterface at the end of the constructor. Any other code is ignored.
            if (msg.what == 0) {
                if (result.isSuccess()) {
                    JSONObject jsonObject = result.getJson();
                    try {
                        JSONObject datas = jsonObject.getJSONObject("datas");
                        JSONArray list = datas.getJSONArray("list");

                        // Clearing first means a repeated response replaces the list instead of
                        // appending to it. The first entry has an empty id and the label "do not
                        // select a delivery team", so choosing it reports "" to the listener.
                        couriers.clear();
                        couriers.add(new OptionItem("", "不选择配送团队"));
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            couriers.add(new OptionItem(obj.getString("id"), obj.getString("name")));
                        }
                        // Hands the refilled list to the adapter. The adapter was given the same
                        // empty list in the constructor, so it only shows the teams after this
                        // runs.
                        adapter.setItems(couriers);
                    } catch (JSONException e) {
                        // Malformed JSON only prints a stack trace. The list keeps whatever was
                        // added before the failure, so it may hold just the "no team" entry.
                        e.printStackTrace();
                    }
                } else {
                    // Concatenating with "" turns a null message into the visible text "null"
                    // instead of throwing.
                    Toast.makeText(context, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public CourierPopup(Context context, final CourierSelectListener listener) {
        super(context);
        this.context = context;

        rootView = LayoutInflater.from(context).inflate(R.layout.popup_select_courier, null);
        // An empty click listener makes taps on the content area get consumed there, so they do
        // not close or pass through the popup.
        ConstraintLayout constraintLayout = rootView.findViewById(R.id.parent_view_cl);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView cancelTextView = rootView.findViewById(R.id.cancel_tv);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView sureTextView = rootView.findViewById(R.id.sure_tv);
        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Before the response arrives the list is empty, so position 0 is not below size 0
                // and confirm only closes the popup without calling the listener. Once loaded,
                // position 0 returns the "no team" item.
                if (listener != null && adapter.getSelectedPosition() < couriers.size()) {
                    listener.onSelected(couriers.get(adapter.getSelectedPosition()));
                }
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new OptionAdapter(context);
        recyclerView.setAdapter(adapter);
        // Starts with position 0 selected, which becomes the "no team" entry once the list loads.
        adapter.setSelectedPosition(0);
        adapter.setItems(couriers);
        adapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String label) {
                // Records the tapped position and redraws every row. The selection only changes
                // here, so confirm uses the last row tapped.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });


        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        // Uses MATCH_PARENT for both width and height, so the popup covers the whole window. The
        // true argument makes it focusable.
        popupWindow = new PopupWindow(rootView, popupWidth, popupHeight, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Turning clipping off lets the popup window extend past the screen edges instead of being
        // moved to fit inside them.
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The popup is shown before the request is made, so the user first sees the list empty and
        // it fills in when the handler runs.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        new OrderHttpInterface(context, handler, 0).queryDeliveryTeam();
    }

    public interface CourierSelectListener {
        void onSelected(OptionItem courierItem);
    }
}
