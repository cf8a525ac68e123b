/*
 * Lets the user search members by the typed text and pick one from the results, handing it to
 * MemberSelectListener. Enter on the input or the OK button sends queryCustomerList for the
 * current store through ErpApi, passing resultHandler. The handler parses the reply's datas.list
 * into members and pushes that list to MemberSelectAdapter. Tapping a row dismisses the inner
 * popupWindow and reports members.get(position), so row positions rely on members holding the list
 * last shown. show() must be called after construction to open the window.
 */
package com.obnovia.stocktake.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ErpApi;
import app.broadcast.StorePrefs;
import app.net.result.HttpResult;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.adapter.MemberSelectAdapter;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.model.Member;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择会员列表
 */
public class MemberSelectPopup extends PopupWindow {

    private Context context;
    private View contentView;
    /**
     * The window actually shown and dismissed; the PopupWindow this class extends is not shown
     * here.
     */
    private PopupWindow popupWindow;
    private EditText inputEditText;
    private MemberSelectAdapter memberAdapter;
    /**
     * Refilled by each successful search and read by the row click callback.
     */
    private List<Member> members = new ArrayList<Member>();

    /**
     * 事件监听器
     */
    public interface MemberSelectListener {
        /**
         * 选择会员后回调
         */
        void onMemberSelected(Member member);
    }


    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds this
     * popup. It handles only messages whose what is 0, the same value passed to ErpApi below, and
     * reads the HttpResult from the message's Bundle under "result".
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                HttpResult result = (HttpResult) msg.getData().getSerializable("result");
                if (result.isSuccess()) {
                    // Cleared only on success, so a failed search keeps the previous results on
                    // screen.
                    members.clear();
                    JSONObject jDatas = result.getJson();
                    try {
                        // getJSONObject throws if "datas" is missing, and the catch then leaves
                        // members empty, or partly filled if a later entry fails; that list is
                        // still shown.
                        JSONObject jObjData = jDatas.getJSONObject("datas");
                        if (!jObjData.isNull("list")) {
                            JSONArray jList = jObjData.getJSONArray("list");
                            for (int i = 0; i < jList.length(); i++) {
                                Member member = new Member(jList.getJSONObject(i));

                                members.add(member);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Set even when empty, so a search with no hits clears the rows before the
                    // toast appears.
                    memberAdapter.setItems(members);
                    if (members.size() == 0) {
                        Toast.makeText(context, "搜索不到相关信息", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    public MemberSelectPopup(Context context, String title, MemberSelectListener memberSelectListener) {
        super(context);
        this.context = context;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_member, null);
        ConstraintLayout parentViewCl = (ConstraintLayout) contentView.findViewById(IdResources.parent_view_cl);
        parentViewCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        inputEditText = (EditText) contentView.findViewById(IdResources.input_et);
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key-down triggers a search and is consumed; other keys and the
                // Enter key-up return false and pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                    if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                        Toast.makeText(context, StringResourceIds.srzhhmchsjh, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // 请求数据
                    ErpApi erpApi = new ErpApi(context, resultHandler, 0);

                    erpApi.queryCustomerList(StorePrefs.getInstance().getStoreId(), inputEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        Button okBt = (Button) contentView.findViewById(IdResources.ok_bt);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                    Toast.makeText(context, StringResourceIds.srzhhmchsjh, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 请求数据
                ErpApi erpApi = new ErpApi(context, resultHandler, 0);

                erpApi.queryCustomerList(StorePrefs.getInstance().getStoreId(), inputEditText.getText().toString());
            }
        });

        TextView selectTitle = (TextView) contentView.findViewById(IdResources.select_title);
        // With an empty title the layout's own text stays.
        if (!TextUtils.isEmpty(title)) {
            selectTitle.setText(title);
        }

        // 选中列表
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(IdResources.select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        memberAdapter = new MemberSelectAdapter(context);
        recyclerView.setAdapter(memberAdapter);
        // reset
        memberAdapter.setSelectedPosition(-1);
        memberAdapter.setItems(members);
        memberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, String tag) {
                // The row is marked and the window closes before the listener runs; position
                // indexes members directly.
                memberAdapter.setSelectedPosition(position);
                memberAdapter.notifyDataSetChanged();

                // 点击会员后回调
                popupWindow.dismiss();
                if (memberSelectListener != null) {
                    memberSelectListener.onMemberSelected(members.get(position));
                }

            }
        });

        // Full-screen and focusable, with SOFT_INPUT_ADJUST_RESIZE so the window resizes for the
        // keyboard while the search field is in use.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // PopupWindow相关设置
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
    }

    /**
     * Must be called to open the popup; construction alone shows nothing.
     */
    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


}
