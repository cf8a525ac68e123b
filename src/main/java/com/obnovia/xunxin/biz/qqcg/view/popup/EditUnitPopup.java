/*
 * Builds and immediately shows a full-screen dialog for creating or editing a unit with a name, a
 * remark and an on/off state. The constructor fills the widgets from its arguments. Confirm checks
 * the name, then sends an add request when unitId is empty or a modify request otherwise. Both
 * requests report back through resultHandler. On success the handler passes the current widget
 * values and state to the listener and closes the window; on failure it shows the server message
 * and keeps the dialog open for another try.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.GoodsApi;
import app.net.result.HttpResult;
import app.util.StringUtils2;

import com.obnovia.xunxin.biz.qqcg.R;

public class EditUnitPopup extends PopupWindow {

    private View contentView;
    private Context context;
    private PopupWindow popupWindow;
    /**
     * Only whether this is greater than 0 is read; after a tap it is exactly 0 or 1, whatever int
     * the constructor received.
     */
    private int state;
    private EditText inputEt, remarkEt;
    private OnUnitSavedListener callback;

    public EditUnitPopup(final Context context, String unitName, String remark, int state, final String unitId, OnUnitSavedListener callback) {

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_goods_danwei_edit, null);
        this.callback = callback;
        this.context = context;
        this.state = state;

        inputEt = (EditText) contentView.findViewById(R.id.input_et);
        inputEt.setText(unitName);
        // Puts the cursor after the existing name; unitName must be non-null, because its length
        // is read.
        inputEt.setSelection(unitName.length());
        remarkEt = (EditText) contentView.findViewById(R.id.remark_et);
        remarkEt.setText(remark);
        final ImageView stateImg = (ImageView) contentView.findViewById(R.id.state_img);
        stateImg.setBackgroundResource(state > 0 ? R.drawable.add_goods_spec_x : R.drawable.add_goods_spec_y);
        RelativeLayout state_bt = (RelativeLayout) contentView.findViewById(R.id.state_bt);
        state_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any positive state becomes 0 and anything else becomes 1, with the icon swapped
                // to match; the value is only sent when confirm is pressed.
                if (EditUnitPopup.this.state > 0) {
                    EditUnitPopup.this.state = 0;
                    stateImg.setBackgroundResource(R.drawable.add_goods_spec_y);
                } else {
                    EditUnitPopup.this.state = 1;
                    stateImg.setBackgroundResource(R.drawable.add_goods_spec_x);
                }
            }
        });

        RelativeLayout popup_untouch_rl = (RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl);
        popup_untouch_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        TextView sure_tv = (TextView) contentView.findViewById(R.id.sure_tv);
        sure_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name is rejected with a toast before any request is made.
                if (StringUtils2.isNullOrEmptyOrNull(inputEt.getText().toString())) {
                    Toast.makeText(context, "请输入单位名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty unitId selects addUnit with request code 0, and any other id selects
                // modifyUnit with code 1. Both send the state as its decimal string, e.g. "1".
                // unitId must be non-null, because equalsIgnoreCase is called on it.
                if (unitId.equalsIgnoreCase(""))
                    new GoodsApi(context, resultHandler, 0).addUnit(inputEt.getText().toString(), remarkEt.getText().toString(), "" + EditUnitPopup.this.state);
                else
                    new GoodsApi(context, resultHandler, 1).modifyUnit(unitId, inputEt.getText().toString(), remarkEt.getText().toString(), "" + EditUnitPopup.this.state);
            }
        });
        TextView cancel_tv = (TextView) contentView.findViewById(R.id.cancel_tv);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Being a field initializer, this exists before the constructor body hands it to GoodsApi.
     * Both request types share it, and it reads the HttpResult stored under the "result" key of
     * the message bundle.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HttpResult result = (HttpResult) msg.getData().getSerializable("result");
            if (result.isSuccess()) {
                if (callback != null)
                    callback.onSaved(inputEt.getText().toString(), remarkEt.getText().toString(), EditUnitPopup.this.state);
                popupWindow.dismiss();
            } else {
                Toast.makeText(EditUnitPopup.this.context, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public interface OnUnitSavedListener {
        void onSaved(String unitName, String remark, int state);
    }
}
