/*
 * Edits a goods item's sale mode in a full-screen popup. The modes are original price ("-1"),
 * promotional price ("0"), and four limited-time types "1" to "4". The constructor copies the
 * item's mode, start and end times, and start and end days into working fields. The buttons and
 * pickers change only those fields, and refreshTimeViews redraws the time rows from them. Confirm
 * checks that the visible fields for the current limited mode are filled, writes the working
 * fields back to the item, and calls ResultCallback. Cancel or an outside tap leaves the item
 * unchanged. Unlike the other popups, this one is built without being shown, and show() must be
 * called.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.Goods2;

import com.obnovia.lib.view.dialog.DatePickerDialog2;
import com.obnovia.xunxin.biz.qqcg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The PopupWindow this class extends is never displayed. The inner popupWindow field is what
 * show() opens.
 */
public class SaleModeSettingPopup extends PopupWindow {

    private Button closeButton;
    private Button longTimeButton;
    private Button limitTimeButton;

    private TextView toastText;

    private LinearLayout limitTypeLayout;
    private Button limitType1Button;
    private Button limitType2Button;
    private Button limitType3Button;
    private Button limitType4Button;

    private LinearLayout twoTimeLayout;
    private LinearLayout fourTimeLayout;

    private TextView twoTimeStartView;
    private TextView twoTimeEndView;

    private TextView fourTimeStartDayView;
    private TextView fourTimeStartTimeView;
    private TextView fourTimeEndDayView;
    private TextView fourTimeEndTimeView;

    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Two sets of options for the day pickers. Week options are used for modes "1" to "3", and
     * day-of-month options only for mode "4". Each id is a 1-based number kept as a string.
     */
    private List<OptionItem> weekOptions;
    private List<OptionItem> dayOfMonthOptions;

    /**
     * Working copy of the sale mode: "-1", "0", or "1" to "4". Every button handler and
     * refreshTimeViews branches on it, and confirm writes it back.
     */
    private String mode;
    /**
     * Start and end times in seconds, as taken from the item and from the picker callbacks. They
     * are multiplied by 1000 when formatted as a Date.
     */
    private int startTime;
    private int endTime;
    /**
     * Start and end days hold an option id, a weekday "1" to "7" or a day of month "1" to "31".
     * refreshTimeViews turns each into a list index by subtracting 1.
     */
    private String startDay;
    private String endDay;

    private PopupWindow popupWindow;
    private View rootView;

    public SaleModeSettingPopup(final Context context, final Goods2 item, final ResultCallback callback) {
        rootView = LayoutInflater.from(context).inflate(R.layout.popup_sale_mode_set, null);

        // The ids "1" to "7" run from Monday to Sunday in list order. That lets refreshTimeViews
        // find a label at index id - 1; for example "3" maps to index 2, Wednesday.
        weekOptions = new ArrayList<>();
        weekOptions.add(new OptionItem("1", "周一"));
        weekOptions.add(new OptionItem("2", "周二"));
        weekOptions.add(new OptionItem("3", "周三"));
        weekOptions.add(new OptionItem("4", "周四"));
        weekOptions.add(new OptionItem("5", "周五"));
        weekOptions.add(new OptionItem("6", "周六"));
        weekOptions.add(new OptionItem("7", "周日"));

        dayOfMonthOptions = new ArrayList<>();
        // With i from 0 to 30 this makes ids "1" to "31" with labels such as "1号". Id "31" sits at
        // index 30.
        for (int i = 0; i < 31; i++) {
            dayOfMonthOptions.add(new OptionItem(String.valueOf(i+1), (i+1) + "号"));
        }

        // Both formats use the device's default locale and time zone. dateTimeFormat gives full
        // date and time, and timeFormat only the hour and minute.
        dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        timeFormat = new SimpleDateFormat("HH:mm");

        ((RelativeLayout) rootView.findViewById(R.id.popup_untouch_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        toastText = rootView.findViewById(R.id.toast_tv);

        closeButton = rootView.findViewById(R.id.close_action);
        longTimeButton = rootView.findViewById(R.id.long_time_action);
        limitTimeButton = rootView.findViewById(R.id.limit_time_action);

        limitTypeLayout = rootView.findViewById(R.id.limit_type_ll);
        limitType1Button = rootView.findViewById(R.id.limit_type_1_action);
        limitType2Button = rootView.findViewById(R.id.limit_type_2_action);
        limitType3Button = rootView.findViewById(R.id.limit_type_3_action);
        limitType4Button = rootView.findViewById(R.id.limit_type_4_action);

        twoTimeLayout = rootView.findViewById(R.id.two_time_select_ll);
        fourTimeLayout = rootView.findViewById(R.id.four_time_select_ll);

        twoTimeStartView = rootView.findViewById(R.id.two_time_1_action);
        twoTimeEndView = rootView.findViewById(R.id.two_time_2_action);

        fourTimeStartDayView = rootView.findViewById(R.id.four_time_1_action);
        fourTimeStartTimeView = rootView.findViewById(R.id.four_time_2_action);
        fourTimeEndDayView = rootView.findViewById(R.id.four_time_3_action);
        fourTimeEndTimeView = rootView.findViewById(R.id.four_time_4_action);

        // The item's fields are only copied here. The item itself is changed only when confirm
        // passes validation, so cancelling discards every edit.
        this.mode = item.qianggouType;
        this.startTime = item.qianggouStartTime;
        this.endTime = item.qianggouEndTime;
        this.startDay = item.startDw;
        this.endDay = item.endDw;

        // Sets up the starting screen from the stored mode. Any value other than these six leaves
        // the views as inflated.
        switch (mode) {
            case "-1": showOriginalPrice(); break;
            case "0": showDiscountPrice(); break;
            case "1":
            case "2":
            case "3":
            case "4": showLimitMode(); break;
        }

        twoTimeStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes mode 1 for sale mode "2", the same case refreshTimeViews shows as HH:mm
                // only, and mode 0 for every other type. The mode is read at tap time, so it
                // follows the currently selected type.
                int timeMode = mode.equalsIgnoreCase("2") ? 1 : 0;
                new DatePickerDialog2(context, startTime, timeMode, new DatePickerDialog2.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String timeString, int seconds) {
                        twoTimeStartView.setText(timeString);
                        // Stores the picked seconds. This view's text is set directly by the
                        // callback, not through refreshTimeViews.
                        startTime = seconds;
                    }
                });
            }
        });

        twoTimeEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int timeMode = mode.equalsIgnoreCase("2") ? 1 : 0;
                new DatePickerDialog2(context, endTime, timeMode, new DatePickerDialog2.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String timeString, int seconds) {
                        twoTimeEndView.setText(timeString);
                        endTime = seconds;
                    }
                });
            }
        });

        fourTimeStartDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Week options are the default. Only mode "4" switches to day-of-month options.
                List<OptionItem> options = weekOptions;
                int current = 0;
                if (!TextUtils.isEmpty(startDay)) {
                    // Passes the stored 1-based id as the current value, or 0 when no day is set.
                    current = Integer.valueOf(startDay);
                }
                if (mode.equalsIgnoreCase("4")) {
                    options = dayOfMonthOptions;
                }
                SelectPopup2 selectPopup = new SelectPopup2(context, "请选择", options, current, new SelectPopup2.OnSelectListener() {
                    @Override
                    public void onSelected(OptionItem optionItem) {
                        fourTimeStartDayView.setText(optionItem.getLabel());
                        // Stores the option's id, not its label, so refreshTimeViews can find the
                        // label again by index.
                        startDay = optionItem.getId();
                    }
                });
                selectPopup.show();
            }
        });

        fourTimeEndDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<OptionItem> options = weekOptions;
                int current = 0;
                if (!TextUtils.isEmpty(endDay)) {
                    current = Integer.valueOf(endDay);
                }

                if (mode.equalsIgnoreCase("4")) {
                    options = dayOfMonthOptions;
                }
                SelectPopup2 selectPopup = new SelectPopup2(context, "请选择", options, current, new SelectPopup2.OnSelectListener() {
                    @Override
                    public void onSelected(OptionItem optionItem) {
                        fourTimeEndDayView.setText(optionItem.getLabel());
                        endDay = optionItem.getId();
                    }
                });
                selectPopup.show();
            }
        });

        fourTimeStartTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start and end time pickers in the four-field row always use mode 1. They
                // share startTime and endTime with the two-field row, so a pick here also changes
                // what that row shows on the next refresh.
                new DatePickerDialog2(context, startTime, 1, new DatePickerDialog2.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String timeString, int seconds) {
                        fourTimeStartTimeView.setText(timeString);
                        startTime = seconds;
                    }
                });
            }
        });

        fourTimeEndTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog2(context, endTime, 1, new DatePickerDialog2.OnDatePickedListener() {
                    @Override
                    public void onDatePicked(String timeString, int seconds) {
                        fourTimeEndTimeView.setText(timeString);
                        endTime = seconds;
                    }
                });
            }
        });

        // The three top-level buttons switch between original price, promotional price and limited
        // time. Each switch rewrites mode.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOriginalPrice();
            }
        });
        longTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDiscountPrice();
            }
        });
        // Reopening limited time keeps a subtype already in mode "1" to "4". After original or
        // promotional price it falls back to "1", because those set mode to "-1" or "0".
        limitTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLimitMode();
            }
        });

        limitType1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subtype must be set before showLimitMode runs, since showLimitMode only
                // replaces "-1" and "0".
                mode = "1";
                showLimitMode();
            }
        });
        limitType2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = "2";
                showLimitMode();
            }
        });
        limitType3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = "3";
                showLimitMode();
            }
        });
        limitType4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = "4";
                showLimitMode();
            }
        });

        TextView sureTextView = rootView.findViewById(R.id.sure_tv);
        sureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation reads the visible text, not the fields. For example, an old startDay
                // of "15" from mode "4" shows as empty in mode "3", so the user has to pick again.
                // Modes "-1" and "0" skip the checks.
                switch (mode) {
                    case "1":
                    case "2":
                        if (TextUtils.isEmpty(twoTimeStartView.getText().toString())) {
                            Toast.makeText(context, "请选择开始时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(twoTimeEndView.getText().toString())) {
                            Toast.makeText(context, "请选择结束时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "3":
                        if (TextUtils.isEmpty(fourTimeStartDayView.getText().toString())) {
                            Toast.makeText(context, "请选择周几开始", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeStartTimeView.getText().toString())) {
                            Toast.makeText(context, "请选择开始时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeEndDayView.getText().toString())) {
                            Toast.makeText(context, "请选择周几结束", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeEndTimeView.getText().toString())) {
                            Toast.makeText(context, "请选择结束时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "4":
                        if (TextUtils.isEmpty(fourTimeStartDayView.getText().toString())) {
                            Toast.makeText(context, "请选择几号开始", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeStartTimeView.getText().toString())) {
                            Toast.makeText(context, "请选择开始时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeEndDayView.getText().toString())) {
                            Toast.makeText(context, "请选择几号结束", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(fourTimeEndTimeView.getText().toString())) {
                            Toast.makeText(context, "请选择结束时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                }

                // All five fields are written back in every mode. Choosing original price still
                // keeps the earlier times and days on the item.
                item.qianggouType = mode;
                item.qianggouStartTime = startTime;
                item.qianggouEndTime = endTime;
                item.startDw = startDay;
                item.endDw = endDay;

                if (callback != null) {
                    // The callback always receives an empty string. The result is the changed item
                    // itself.
                    callback.onResult("");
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
        // Built here but only displayed when show() is called.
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
    }

    public void show() {
        // Centers the popup on the window that rootView is attached to.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Marks only the close button as selected and hides every limited-time row. Mode is set last,
     * so nothing here depends on the old value.
     */
    private void showOriginalPrice() {
        closeButton.setSelected(true);
        longTimeButton.setSelected(false);
        limitTimeButton.setSelected(false);
        toastText.setText("商品按原价显示");
        toastText.setVisibility(View.VISIBLE);
        limitTypeLayout.setVisibility(View.GONE);
        twoTimeLayout.setVisibility(View.GONE);
        fourTimeLayout.setVisibility(View.GONE);
        mode = "-1";
    }

    /**
     * Same as showOriginalPrice but for the promotional-price button, and it sets mode to "0".
     */
    private void showDiscountPrice() {
        closeButton.setSelected(false);
        longTimeButton.setSelected(true);
        limitTimeButton.setSelected(false);
        toastText.setText("商品按促销价显示");
        toastText.setVisibility(View.VISIBLE);
        limitTypeLayout.setVisibility(View.GONE);
        twoTimeLayout.setVisibility(View.GONE);
        fourTimeLayout.setVisibility(View.GONE);
        mode = "0";
    }

    private void showLimitMode() {
        closeButton.setSelected(false);
        longTimeButton.setSelected(false);
        limitTimeButton.setSelected(true);
        toastText.setVisibility(View.GONE);
        limitTypeLayout.setVisibility(View.VISIBLE);
        // Only "-1" and "0" are replaced. Any subtype already chosen survives, so showLimitMode
        // always leaves mode in "1" to "4" when called from the buttons.
        if (mode.equalsIgnoreCase("-1") || mode.equalsIgnoreCase("0")) {
            mode = "1";
        }
        refreshTimeViews();
    }

    /**
     * Highlights the button for the current subtype and shows the two-field row (modes "1" and
     * "2") or the four-field row (modes "3" and "4"). It then redraws times and days from the
     * working fields. A time of 0 or less leaves the existing text untouched. A day that is empty,
     * 0, or past the end of the list clears its text.
     */
    private void refreshTimeViews() {
        switch (mode) {
            case "1":
                limitType1Button.setSelected(true);
                limitType2Button.setSelected(false);
                limitType3Button.setSelected(false);
                limitType4Button.setSelected(false);
                twoTimeLayout.setVisibility(View.VISIBLE);
                fourTimeLayout.setVisibility(View.GONE);
                break;
            case "2":
                limitType1Button.setSelected(false);
                limitType2Button.setSelected(true);
                limitType3Button.setSelected(false);
                limitType4Button.setSelected(false);
                twoTimeLayout.setVisibility(View.VISIBLE);
                fourTimeLayout.setVisibility(View.GONE);
                break;
            case "3":
                limitType1Button.setSelected(false);
                limitType2Button.setSelected(false);
                limitType3Button.setSelected(true);
                limitType4Button.setSelected(false);
                twoTimeLayout.setVisibility(View.GONE);
                fourTimeLayout.setVisibility(View.VISIBLE);
                break;
            case "4":
                limitType1Button.setSelected(false);
                limitType2Button.setSelected(false);
                limitType3Button.setSelected(false);
                limitType4Button.setSelected(true);
                twoTimeLayout.setVisibility(View.GONE);
                fourTimeLayout.setVisibility(View.VISIBLE);
                break;
        }

        // 刷新开始结束时间显示
        if (startTime > 0) {
            // Mode "2" shows the start as HH:mm, and the other modes show yyyy/MM/dd HH:mm.
            // Switching between "1" and "2" reformats the same seconds.
            if (mode.equalsIgnoreCase("2")) {
                // Multiplying by 1000L widens to long before the product. In int arithmetic, any
                // value above about 2.1 million seconds would overflow.
                twoTimeStartView.setText(timeFormat.format(new Date(startTime * 1000L)));
            } else {
                twoTimeStartView.setText(dateTimeFormat.format(new Date(startTime * 1000L)));
            }
            fourTimeStartTimeView.setText(timeFormat.format(new Date(startTime * 1000L)));
        }
        // Mirrors the start-time handling for endTime in both rows.
        if (endTime > 0) {
            if (mode.equalsIgnoreCase("2")) {
                twoTimeEndView.setText(timeFormat.format(new Date(endTime * 1000L)));
            } else {
                twoTimeEndView.setText(dateTimeFormat.format(new Date(endTime * 1000L)));
            }
            fourTimeEndTimeView.setText(timeFormat.format(new Date(endTime * 1000L)));
        }

        int startDayInt = 0;
        if (!TextUtils.isEmpty(startDay)) {
            startDayInt = Integer.valueOf(startDay);
        }
        // Converts the 1-based id to an index. For example, "7" in mode "3" gives index 6, Sunday,
        // and "31" in mode "4" gives index 30. In modes "1" and "2" neither branch matches, so the
        // text stays as it was.
        if (startDayInt > 0) {
            startDayInt -= 1;
            if (mode.equalsIgnoreCase("3")) {
                // An id past the end, such as "15" when week options hold 7 items, clears the text
                // instead of indexing out of range.
                if (weekOptions.size() <= startDayInt) {
                    fourTimeStartDayView.setText("");
                } else {
                    fourTimeStartDayView.setText(weekOptions.get(startDayInt).getLabel());
                }
            } else if (mode.equalsIgnoreCase("4")) {
                if (dayOfMonthOptions.size() <= startDayInt) {
                    fourTimeStartDayView.setText("");
                } else {
                    fourTimeStartDayView.setText(dayOfMonthOptions.get(startDayInt).getLabel());
                }
            }
        } else {
            fourTimeStartDayView.setText("");
        }

        // Follows the same rules as the start day: empty or 0 clears the text, and an id past the
        // end of the active list clears it too.
        int endDayInt = 0;
        if (!TextUtils.isEmpty(endDay)) {
            endDayInt = Integer.valueOf(endDay);
        }
        if (endDayInt > 0) {
            endDayInt -= 1;
            if (mode.equalsIgnoreCase("3")) {
                if (weekOptions.size() <= endDayInt) {
                    fourTimeEndDayView.setText("");
                } else {
                    fourTimeEndDayView.setText(weekOptions.get(endDayInt).getLabel());
                }
            } else if (mode.equalsIgnoreCase("4")) {
                if (dayOfMonthOptions.size() <= endDayInt) {
                    fourTimeEndDayView.setText("");
                } else {
                    fourTimeEndDayView.setText(dayOfMonthOptions.get(endDayInt).getLabel());
                }
            } else {
                return;
            }
        } else {
            fourTimeEndDayView.setText("");
        }
    }

    /**
     * Receives an empty string after confirm writes the chosen mode, times and days onto the
     * Goods2 item.
     */
    public interface ResultCallback {
        void onResult(String result);
    }
}
