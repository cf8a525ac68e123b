/*
 * Shows a full-screen year, month and day wheel in an inner PopupWindow and reports the chosen
 * date as dash-joined text. Each column is a RecyclerView driven by a PickerLayoutManager. Its
 * selection callback writes the picked entry into the year, month or day field, and a change of
 * year or month rebuilds the shared day list through updateDays. showDatePicker must be called to
 * seed those fields from a date string and show the window; the confirm, clear, cancel and
 * background handlers dismiss it. In YM mode the day column is hidden and only year and month are
 * reported.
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.xunxin.biz.qqcg.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Although it extends PopupWindow, all showing and dismissing goes through the inner popupWindow
 * field built in the constructor.
 */
public class DatePickerPopup extends PopupWindow {

    /**
     * Years and months get three empty strings at each end, so the first real entry sits at index
     * 3: 2009 for years, "01" for months.
     */
    private List<String> years = new ArrayList<>(100);
    private List<String> months = new ArrayList<>(20);
    /**
     * Stays empty until updateDays fills it. The day adapter holds this same list object, so it
     * must be refilled in place rather than reassigned.
     */
    private List<String> days = new ArrayList<>(40);

    private Context context;
    private View contentView;
    private RecyclerView yearRecycler;
    private RecyclerView monthRecycler;
    private RecyclerView dayRecycler;
    private TextView clearButton;
    private RelativeLayout dayLayout;
    private View clearButtonLine;

    private PopupWindow popupWindow;

    /**
     * Current selection as list text, e.g. "2021", "03", "07". showDatePicker overwrites year and
     * month, and day too in YMD mode.
     */
    private String year = "2019";
    private String month = "1";
    private String day = "1";

    private PickerLayoutManager yearLayoutManager;
    private PickerLayoutManager monthLayoutManager;
    private PickerLayoutManager dayLayoutManager;

    private OnDateSelectListener listener;

    /**
     * Null until showDatePicker runs; the confirm handler treats null like YMD.
     */
    private DatePickerMode mode;

    public enum DatePickerMode {
        YMD, YM
    }

    public DatePickerPopup(Context context, final OnDateSelectListener listener) {
        this.context = context;
        this.listener = listener;

        //初始化年月日列表
        years.add(new String());
        years.add(new String());
        years.add(new String());
        months.add(new String());
        months.add(new String());
        months.add(new String());

        // Covers 2009 through 2098, since the loop stops before 2099: 90 real entries between the
        // pads.
        int year = 2009;
        for(int i = year; i < 2099; i++) {
            this.years.add(String.valueOf(i));
        }
        for(int i = 1; i <= 12; i++) {
            // Zero-padded, so month holds text like "03", which Integer.valueOf in updateDays
            // still parses as 3.
            this.months.add(String.format(Locale.getDefault(), "%02d", i));
        }
        years.add(new String());
        years.add(new String());
        years.add(new String());
        months.add(new String());
        months.add(new String());
        months.add(new String());

        //初始界面控件
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_date, null);
        ((RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        ((TextView) contentView.findViewById(R.id.sure_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the result from the current fields, e.g. "2021-03" in YM mode or
                // "2021-03-07" otherwise.
                if(DatePickerPopup.this.listener != null) {
                    if(mode == DatePickerMode.YM) {
                        DatePickerPopup.this.listener.onDateSelected(DatePickerPopup.this.year + "-" + DatePickerPopup.this.month);
                    }else {
                        DatePickerPopup.this.listener.onDateSelected(DatePickerPopup.this.year + "-" + DatePickerPopup.this.month + "-" + DatePickerPopup.this.day);
                    }
                }
                popupWindow.dismiss();
            }
        });
        ((TextView) contentView.findViewById(R.id.cancel_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        clearButton = (TextView) contentView.findViewById(R.id.clear_bt);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports an empty string so the caller can erase its date.
                if(DatePickerPopup.this.listener != null) {
                    DatePickerPopup.this.listener.onDateSelected("");
                }
                popupWindow.dismiss();
            }
        });
        clearButtonLine = contentView.findViewById(R.id.clear_bt_line);

        //年
        yearRecycler = (RecyclerView) contentView.findViewById(R.id.recycler1);
        yearLayoutManager = new PickerLayoutManager(context, yearRecycler, LinearLayoutManager.VERTICAL, false, 0, 0.5f, true);
        yearRecycler.setLayoutManager(yearLayoutManager);
        yearRecycler.setAdapter(new PickerAdapter(years));
        yearLayoutManager.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onSelected(View view, int position) {
                // A padding index stores an empty year; updateDays then fails to parse it and
                // shows the toast instead of rebuilding the days.
                if(years.size() > position) {
                    DatePickerPopup.this.year = years.get(position);
                    updateDays();
                }
            }
        });
        //月
        monthRecycler = (RecyclerView) contentView.findViewById(R.id.recycler2);
        monthLayoutManager = new PickerLayoutManager(context, monthRecycler, LinearLayoutManager.VERTICAL, false, 0, 0.5f, true);
        monthRecycler.setLayoutManager(monthLayoutManager);
        // The extra string arguments only select the constructor, and so the column type; their
        // values are unused.
        monthRecycler.setAdapter(new PickerAdapter("", months));
        monthLayoutManager.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onSelected(View view, int position) {
                if(months.size() > position) {
                    DatePickerPopup.this.month = months.get(position);
                    updateDays();
                }
            }
        });
        //日
        dayRecycler = (RecyclerView) contentView.findViewById(R.id.recycler3);
        dayLayoutManager = new PickerLayoutManager(context, dayRecycler, LinearLayoutManager.VERTICAL, false, 0, 0.5f, true);
        dayRecycler.setLayoutManager(dayLayoutManager);
        dayRecycler.setAdapter(new PickerAdapter("", "", days));
        dayLayoutManager.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onSelected(View view, int position) {
                // Landing on a padding row sets day to an empty string.
                if(days.size() > position) {
                    DatePickerPopup.this.day = days.get(position);
                }
            }
        });
        dayLayout = (RelativeLayout) contentView.findViewById(R.id.day_rl);

        //初始弹窗
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * February gives 29 in a leap year (2024) and 28 otherwise (2023). Months 1, 3, 5, 7, 8, 10
     * and 12 give 31, and every other value, even 13, gives 30.
     */
    private int getDaysInMonth(int year, int month) {
        int days = 0;
        if(month==2) {
            days = isLeapYear(year) ? 29 : 28;
        } else if(month==1 || month==3 || month==5 || month==7 || month==8 || month==10 || month==12) {
            days = 31;
        } else {
            days = 30;
        }
        return days;
    }

    /**
     * Refills days in place with three pads, "01" up to the month length, then three pads. It then
     * refreshes the column, scrolls it to the top and resets day to "01". For 2024 and "02" this
     * gives 29 real entries, 35 items in all.
     */
    private void updateDays() {
        try {
            if(days == null) {
                days = new ArrayList<>(40);
            }
            days.clear();
            days.add(new String());
            days.add(new String());
            days.add(new String());
            // An empty or non-numeric year or month throws here. The catch shows a toast, leaves
            // days with only the three leading pads, and leaves day unchanged.
            int daysOfTheMonth = getDaysInMonth(Integer.valueOf(DatePickerPopup.this.year), Integer.valueOf(DatePickerPopup.this.month));
            for(int i = 1; i <= daysOfTheMonth; i++) {
                days.add(String.format("%02d", i));
            }
            days.add(new String());
            days.add(new String());
            days.add(new String());

            if(dayRecycler != null) {
                dayRecycler.getAdapter().notifyDataSetChanged();
                dayRecycler.scrollToPosition(0);
            }
            day = "01";
        }catch (Exception e) {
            Toast.makeText(context, "请选择月份", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A century year is a leap year only when it divides by 400 (2000 yes, 1900 no); any other
     * year when it divides by 4 (2024 yes, 2023 no).
     */
    private boolean isLeapYear(int year) {
        int i = year % 100;
        int j = year % 400;
        return ((i == 0) && (j == 0)) || ((i != 0) && (year % 4 == 0));
    }

    /**
     * Serves one of three lists, picked by how many constructor arguments are given (one for
     * years, two for months, three for days) and recorded in pickerType. Binding and counting read
     * only that list.
     */
    class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.PickerViewHolder> {
        private List<String> yearItems;
        private List<String> monthItems;
        private List<String> dayItems;
        private int pickerType = 2;
        public PickerAdapter(List<String> yearItems) {
            this.pickerType = 0;
            this.yearItems = yearItems;
        }
        public PickerAdapter(String priIm, List<String> monthItems) {
            this.pickerType = 1;
            this.monthItems = monthItems;
        }
        public PickerAdapter(String priIm, String pri2m, List<String> dayItems) {
            this.pickerType = 2;
            this.dayItems = dayItems;
        }
        @Override
        public PickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_picker, parent, false);
            return new PickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PickerViewHolder holder, int position) {
            if(pickerType == 0) {
                holder.label.setText(yearItems.get(position));
                // Labels longer than six characters get size 13. Every entry built here has at
                // most four characters, so they all show at 20.
                if(yearItems.get(position).length() > 6) {
                    holder.label.setTextSize(13);
                }else {
                    holder.label.setTextSize(20);
                }
            }else if(pickerType == 1) {
                holder.label.setText(monthItems.get(position));
                if(monthItems.get(position).length() > 6) {
                    holder.label.setTextSize(13);
                }else {
                    holder.label.setTextSize(20);
                }
            }else if(pickerType == 2) {
                holder.label.setText(dayItems.get(position));
                if(dayItems.get(position).length() > 6) {
                    holder.label.setTextSize(13);
                }else {
                    holder.label.setTextSize(20);
                }
            }
        }

        @Override
        public int getItemCount() {
            if(pickerType == 0) {
                return yearItems == null ? 0 : yearItems.size();
            }else if(pickerType == 1) {
                return monthItems == null ? 0 : monthItems.size();
            }else if(pickerType == 2) {
                return dayItems == null ? 0 : dayItems.size();
            }
            return 0;
        }

        public class PickerViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            public PickerViewHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tv_text);
            }
        }
    }

    public void showDatePicker(String dateStr) {
        showDatePicker(dateStr, null);
    }

    public void showDatePicker(String dateStr, OnDateSelectListener listener) {
        showDatePicker( dateStr, DatePickerMode.YMD, listener);
    }

    /**
     * Parses dateStr as year-month[-day], maps each part to its padded list index, sets the fields
     * and scroll positions, then shows the window centred. For "2021-03-07" the year index is
     * 2021-2009+3 = 15, the month index 3+2 = 5 and the day index 7+2 = 9.
     */
    public void showDatePicker(String dateStr, DatePickerMode mode, OnDateSelectListener listener) {
        // A null listener keeps the one set earlier instead of clearing it.
        if (listener != null) {
            this.listener = listener;
        }
        this.mode = mode;
        // An empty date hides the clear button and its divider; a set date shows them.
        if(TextUtils.isEmpty(dateStr)) {
            clearButton.setVisibility(View.GONE);
            clearButtonLine.setVisibility(View.GONE);
            dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        } else {
            clearButton.setVisibility(View.VISIBLE);
            clearButtonLine.setVisibility(View.VISIBLE);
        }
        String[] dateObj = dateStr.split("-");
        // A string with fewer than three parts falls back to today, except a "2019-05" style
        // string in YM mode. Non-numeric parts make parseInt throw.
        if (dateObj.length < (mode == DatePickerMode.YM ? 2 : 3)) {
            dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            dateObj = dateStr.split("-");
        }
        int defaultYear = Integer.parseInt(dateObj[0]);
        int defaultMonth = Integer.parseInt(dateObj[1]);
        // A two-part string in YM mode gives day 1, which is used only to scroll the day column.
        int defaultDay = dateObj.length > 2 ? Integer.parseInt(dateObj[2]) : 1;

        // Years 2009 to 2098 map to real entries. A few years just past either end land on padding
        // and give an empty year, and anything further out makes get throw.
        this.year = years.get(defaultYear - 2009 + 3);
        this.month = months.get(defaultMonth + 2);

        if (mode != DatePickerMode.YM) {
            dayLayout.setVisibility(View.VISIBLE);
            // This must come after year and month are set and before days.get. The day list is
            // empty until updateDays fills it for those values, and its reset to "01" is replaced
            // on the next line.
            updateDays();
            this.day = days.get(defaultDay + 2);
        } else {
            dayLayout.setVisibility(View.GONE);
        }

        // Each column scrolls to the entry's index minus the three leading pads, e.g. position 12
        // for 2021, whose entry is at 15.
        yearRecycler.scrollToPosition(defaultYear - 2009);
        monthRecycler.scrollToPosition(defaultMonth - 1);
        dayRecycler.scrollToPosition(defaultDay - 1);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);

    }


    ///选择回调
    public interface OnDateSelectListener {
        /**
         * Receives text like "2021-03" or "2021-03-07" on confirm, or an empty string on clear.
         */
        void onDateSelected(String date);
    }
}
