/*
 * Builds a full-screen order filter panel and reports the chosen criteria through
 * DataChooseCallback. The constructor inflates the layout, wires the controls in initViews and the
 * reset and confirm buttons in bindFooterActions, then creates the inner focusable window that
 * show opens. Time shortcuts, date pickers and three SelectPopup2 lists write into the shared
 * filter bundle as the user acts, but the text box is read only at confirm. Confirm checks the
 * date order, fills the keyword, hands filter to the callback and closes. Reset swaps in a fresh
 * bundle and restores the labels.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.model2.ConfigBundle;
import app.util.AndroidUtil;

import com.obnovia.xunxin.biz.qqcg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen order filter panel. The visible window is the inner popupWindow, not this object,
 * and show opens it. Choices are written into filter and handed to the callback on confirm.
 */
public class OrderFilterPopup extends PopupWindow {

    private TextView resetTimeView;
    private TextView todayView;
    private TextView lastWeekView;
    private TextView lastMonthView;
    private TextView startTimeView;
    private TextView endTimeView;
    private LinearLayout searchSwitchLayout;
    private TextView buildDataView;
    private EditText universalInput;
    private TextView logisticsView;
    private TextView paymentView;
    private TextView addressView;
    private TextView resetView;
    private TextView sureView;

    /**
     * The pickers write startDate, endDate, searchField, deliveryMode and payMode, and keyword is
     * filled from the text box only on confirm.
     */
    private ConfigBundle filter = new ConfigBundle();
    private DatePickerPopup calendarPopup;
    private SelectPopup2 logisticsPopup;
    private SelectPopup2 paymentPopup;
    private SelectPopup2 inputItemPopup;
    /**
     * Holds the last search-field option picked, or null until the first pick. Reset reads it so
     * the chosen field survives a reset.
     */
    private OptionItem inputItem;
    private PopupWindow popupWindow;
    private View contentView;
    private Context context;
    /**
     * May be null, in which case confirm only closes the panel.
     */
    private DataChooseCallback callback;

    public interface DataChooseCallback {
        void onDataChosen(ConfigBundle data);
    }

    public OrderFilterPopup(Context context, DataChooseCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        contentView = LayoutInflater.from(context).inflate(R.layout.order_choose_data, null);
        initViews(contentView);
        bindFooterActions();
        // A tap on the root layout, which fills the window, closes the panel without calling back.
        // The filter and the views keep their values for the next show.
        ConstraintLayout parent = contentView.findViewById(R.id.parent_view_cl);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The window is focusable and MATCH_PARENT both ways, so the text box can take keyboard
        // focus and the panel covers the screen. The input-method and ADJUST_RESIZE settings let
        // the soft keyboard resize the window instead of covering the fields.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A fully transparent drawable gives the window a background, which PopupWindow uses for
        // outside-touch and back-key dismissal, while the layout's own look stays visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void initViews(View contentView) {
        resetTimeView = contentView.findViewById(R.id.order_time_action_time0);
        todayView = contentView.findViewById(R.id.order_time_action_time1);
        lastWeekView = contentView.findViewById(R.id.order_time_action_time2);
        lastMonthView = contentView.findViewById(R.id.order_time_action_time3);
        startTimeView = contentView.findViewById(R.id.order_time_min_action);
        endTimeView = contentView.findViewById(R.id.order_time_max_action);
        searchSwitchLayout = contentView.findViewById(R.id.switch_search_ll);
        buildDataView = contentView.findViewById(R.id.bill_choose_data_build_tv);
        universalInput = contentView.findViewById(R.id.universal_input_et);
        logisticsView = contentView.findViewById(R.id.wuliufangshi_action);
        paymentView = contentView.findViewById(R.id.zhifufangshi_action);
        addressView = contentView.findViewById(R.id.ashdzpx_action);
        resetView = contentView.findViewById(R.id.action_reset);
        sureView = contentView.findViewById(R.id.action_sure);


        List<OptionItem> inputItems = new ArrayList<>();
        inputItems.add(new OptionItem("0", "订单编号"));
        inputItems.add(new OptionItem("1", "物流单号"));
        inputItems.add(new OptionItem("2", "买家账号"));
        inputItems.add(new OptionItem("3", "收货人"));
        inputItems.add(new OptionItem("4", "收货人手机号"));
        inputItems.add(new OptionItem("5", "收货地址"));
        // Ids 0 to 5 are written with setSearchField, and index 0 is the initial selection.
        inputItemPopup = new SelectPopup2(context, "选择输入项", inputItems, 0, new SelectPopup2.OnSelectListener() {
            @Override
            public void onSelected(OptionItem option) {
                buildDataView.setText(option.getLabel());
                // Kept so the reset button can put the same search field back into its new bundle.
                inputItem = option;
                filter.setSearchField(option.getId());
            }
        });
        searchSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputItemPopup.show();
            }
        });

        // Clears both dates in the views and in the filter together, so what is shown matches what
        // confirm will send.
        resetTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimeView.setText("");
                endTimeView.setText("");
                filter.setStartDate("");
                filter.setEndDate("");
            }
        });
        todayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One string fills both start and end, so the range covers just the current day.
                String today = AndroidUtil.getDateAfterDays(0);
                startTimeView.setText(today);
                endTimeView.setText(today);
                filter.setStartDate(today);
                filter.setEndDate(today);
            }
        });
        lastWeekView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts seven days back from today, with today as the end of the range.
                startTimeView.setText(AndroidUtil.getDateAfterDays(-7));
                endTimeView.setText(AndroidUtil.getDateAfterDays(0));
                filter.setStartDate(AndroidUtil.getDateAfterDays(-7));
                filter.setEndDate(AndroidUtil.getDateAfterDays(0));
            }
        });

        lastMonthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a fixed 30 days back, not a calendar month, so the span is the same
                // whatever month it is.
                String lastMouth = AndroidUtil.getDateAfterDays(-30);
                String todayStr = AndroidUtil.getDateAfterDays(0);
                startTimeView.setText(lastMouth);
                endTimeView.setText(todayStr);
                filter.setStartDate(lastMouth);
                filter.setEndDate(todayStr);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One DatePickerPopup is created lazily on first use and shared by the start and
                // end fields. Each call passes its own listener, so only the field that opened the
                // picker is updated.
                if (calendarPopup == null) {
                    calendarPopup = new DatePickerPopup(context, null);
                }
                // The field's current text is the picker's starting value. That text is empty
                // after a reset or before any choice.
                calendarPopup.showDatePicker(startTimeView.getText().toString(), new DatePickerPopup.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        startTimeView.setText(date);
                        filter.setStartDate(date);
                    }
                });
            }
        });



        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calendarPopup == null) {
                    calendarPopup = new DatePickerPopup(context, null);
                }
                calendarPopup.showDatePicker(endTimeView.getText().toString(), new DatePickerPopup.OnDateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        endTimeView.setText(date);
                        filter.setEndDate(date);
                    }
                });
            }
        });


        // Index 0 is the initial selection, and its label matches the one the reset button
        // restores. Only the option id goes into the filter.
        List<OptionItem> logModeItems = new ArrayList<>();
        logModeItems.add(new OptionItem("", "全部"));
        logModeItems.add(new OptionItem("1", "商家配送"));
        logModeItems.add(new OptionItem("2", "上门自提"));
        logisticsPopup = new SelectPopup2(context, "物流方式", logModeItems, 0, new SelectPopup2.OnSelectListener() {
            @Override
            public void onSelected(OptionItem option) {
                logisticsView.setText(option.getLabel());
                filter.setDeliveryMode(option.getId());
            }
        });
        logisticsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logisticsPopup.show();
            }
        });

        // Ids are not in list order: the fourth entry has id 3 and the last has id 0. The filter
        // therefore gets the option's id, never its position.
        List<OptionItem> payModeItems = new ArrayList<>();
        payModeItems.add(new OptionItem("", "全部"));
        payModeItems.add(new OptionItem("1", "微信支付"));
        payModeItems.add(new OptionItem("4", "支付宝支付"));
        payModeItems.add(new OptionItem("3", "余额支付"));
        payModeItems.add(new OptionItem("0", "线下支付"));
        paymentPopup = new SelectPopup2(context, "支付方式", payModeItems, 0, new SelectPopup2.OnSelectListener() {
            @Override
            public void onSelected(OptionItem option) {
                paymentView.setText(option.getLabel());
                filter.setPayMode(option.getId());
            }
        });
        paymentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentPopup.show();
            }
        });
    }

    private void bindFooterActions() {


        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new bundle drops the dates, both modes and the keyword at once. Only the
                // search field is copied back from inputItem; the search-field label and its popup
                // keep their state. If no field was ever picked, the new bundle gets no search
                // field, like the initial one.
                filter = new ConfigBundle();
                if (inputItem != null) {
                    filter.setSearchField(inputItem.getId());
                }
                startTimeView.setText("");
                endTimeView.setText("");
                universalInput.setText("");
                logisticsView.setText("全部");
                paymentView.setText("全部");
                addressView.setText("无");
                // Both selection popups are reset together with the labels set just above. The
                // search-field popup is left alone, in line with inputItem being kept.
                logisticsPopup.reset();
                paymentPopup.reset();
            }
        });

        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dates are compared as strings, so the check depends on their format sorting in
                // date order. When start sorts after end, a toast is shown and the panel stays
                // open with every choice kept.
                if (filter.getStartDate().compareTo(filter.getEndDate()) > 0) {
                    Toast.makeText(context, "起始时间不能大于截止时间", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyword is taken only here, so typing alone never changes filter before
                // confirm.
                filter.setKeyword(universalInput.getText().toString());
                if (callback != null) {
                    // The callback receives the live filter object. Reset later replaces the field
                    // rather than clearing the object, but picker changes made before a reset
                    // still write into the object that was handed over.
                    callback.onDataChosen(filter);
                }
                popupWindow.dismiss();
            }
        });


    }


    /**
     * Centres the full-screen window. All views and the filter keep their state from the last time
     * the panel was shown.
     */
    public void show() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
