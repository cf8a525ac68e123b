/*
 * Shows a full-screen dialog with two buttons, one to pick a delivery team and one to pick a
 * pickup store, and reports both ids on confirm. Each button opens a nested picker, CourierPopup
 * or PickupStorePopup. The picker's callback stores the chosen id in a field and copies the label
 * onto the button. Confirm passes the two stored ids to the StoreSelectListener and closes the
 * popup. The popup shows itself at the end of the constructor, so building one is enough to
 * display it.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

/**
 * The PopupWindow this class extends is never displayed. The inner popupWindow field is the window
 * the user sees.
 */
public class CourierStorePopup extends PopupWindow {

    private TextView teamTextView;
    private TextView storeTextView;

    /**
     * Both ids start as empty strings. Confirming without picking anything reports "" for that
     * part, and choosing CourierPopup's "no team" entry reports "" as well.
     */
    private String courierId = "";
    private String storeId = "";

    private PopupWindow popupWindow;
    private View rootView;

    public CourierStorePopup(final Context context, final StoreSelectListener listener) {
        // Inflates the layout, then makes a tap on the popup_untouch_rl layout close the popup
        // without notifying the listener.
        rootView = LayoutInflater.from(context).inflate(R.layout.popup_select_courier_and_store, null);
        ((RelativeLayout) rootView.findViewById(R.id.popup_untouch_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        teamTextView = rootView.findViewById(R.id.select_tuandui_bt);
        teamTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new CourierPopup, which displays itself and loads the teams on
                // construction. A later pick overwrites the earlier one.
                new CourierPopup(context, new CourierPopup.CourierSelectListener() {
                    @Override
                    public void onSelected(OptionItem courierItem) {
                        // Keeps the id for confirm and shows the label on the button. The button
                        // text is the only visible record of the choice.
                        courierId = courierItem.getId();
                        teamTextView.setText(courierItem.getLabel());
                    }
                });
            }
        });

        storeTextView = rootView.findViewById(R.id.select_mendian_bt);
        storeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PickupStorePopup(context, new PickupStorePopup.OnPickupSelectListener() {
                    @Override
                    public void onPickupSelected(OptionItem pickupOption) {
                        // Works like the team picker: the picked store's id replaces storeId and
                        // its label replaces the button text.
                        storeId = pickupOption.getId();
                        storeTextView.setText(pickupOption.getLabel());
                    }
                });
            }
        });

        TextView sureTextView = rootView.findViewById(R.id.sure_tv);
        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the popup closes, with whatever ids are stored at
                // that moment, including empty ones.
                if (listener != null) {
                    listener.onSelected(courierId, storeId);
                }
                popupWindow.dismiss();
            }
        });


        TextView cancelTextView = rootView.findViewById(R.id.cancel_tv);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        // The popup fills the window and takes focus. It uses a fully transparent background, so
        // only the inflated layout is drawn.
        popupWindow = new PopupWindow(rootView, popupWidth, popupHeight, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public interface StoreSelectListener {
        void onSelected(String courierId, String storeId);
    }
}
