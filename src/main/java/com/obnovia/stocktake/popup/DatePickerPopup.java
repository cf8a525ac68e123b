/*
 * Shows a full-screen date picker with scrolling columns for year, month and day, and reports the
 * choice through DateSelectListener as a "-"-joined string. The constructor fills the padded year
 * and month lists, wires each column's PickerLayoutManager so a selection updates selectedYear,
 * selectedMonth or selectedDay, and builds the inner popupWindow that is actually displayed. A
 * show(...) call is needed to parse the starting date, preset the selections and open the window.
 * Picking a year or month rebuilds the day list through refreshDays. Confirm reports the current
 * selections, clear reports an empty string, and both dismiss.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.StringResourceIds;
import com.obnovia.stocktake.manager.PickerLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 选择日期
 */
public class DatePickerPopup extends PopupWindow {

    /**
     * YMD reports "year-month-day" and shows the day column; YM reports "year-month" and hides it.
     */
    public enum DatePickerMode {
        YMD,
        YM,
    }


    private Context context;
    private View contentView;
    /**
     * The window that is shown and dismissed; the PopupWindow this class extends is not shown by
     * any code here.
     */
    private PopupWindow popupWindow;
    private DateSelectListener listener;
    private DatePickerMode pickerMode;
    /**
     * Columns in order year, month, day.
     */
    private RecyclerView recyclerView1, recyclerView2, recyclerView3;
    private PickerLayoutManager pickerLayoutManager1, pickerLayoutManager2, pickerLayoutManager3;
    /**
     * Each list starts and ends with three empty strings, so a value's index is its offset plus 3:
     * year 2009 and month "01" both sit at index 3. The adapters hold these same list objects, so
     * refreshDays can refill days in place.
     */
    private List<String> years = new ArrayList<>(100), months = new ArrayList<String>(20), days = new ArrayList<String>(40);
    /**
     * Starting values used until show(...) or a column selection replaces them; once taken from
     * the lists, month and day are two-digit strings such as "05".
     */
    private String selectedYear = "2019", selectedMonth = "1", selectedDay = "1";
    private RelativeLayout dayParentView;

    private TextView clearBt;
    private View clearBtLine;


    /**
     * 日期选择监听
     */
    public interface DateSelectListener {
        /**
         * 日期选择完成后
         */
        void onDateSelected(String date);
    }


    public DatePickerPopup(Context context, DateSelectListener dateSelectListener) {
        this.context = context;
        this.listener = dateSelectListener;

        // Three leading blanks for both years and months, matched by three trailing blanks after
        // the real entries.
        years.add(new String());
        years.add(new String());
        years.add(new String());

        months.add(new String());
        months.add(new String());
        months.add(new String());

        // Years 2009 through 2098, since the bound is exclusive: 90 entries at indices 3 to 92.
        for (int i = 2009; i < 2099; i++) {
            years.add(String.valueOf(i));

        }
        // Months "01" to "12" at indices 3 to 14, zero-padded so a reported date reads like
        // "2024-05-03".
        for (int i = 1; i <= 12; i++) {
            months.add(String.format(Locale.getDefault(), "%02d", i));
        }

        years.add(new String());
        years.add(new String());
        years.add(new String());

        months.add(new String());
        months.add(new String());
        months.add(new String());

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_date, null);
        RelativeLayout popupUntouchRl = (RelativeLayout) contentView.findViewById(IdResources.popup_untouch_rl);
        // Tapping the backdrop closes the picker without reporting anything.
        popupUntouchRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // 确定选择、取消
        TextView sureButton = (TextView) contentView.findViewById(IdResources.sure_bt);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In YM mode selectedDay is left out, so year "2024" and month "05" give
                // "2024-05".
                if (null != listener) {
                    if (pickerMode == DatePickerMode.YM) {
                        listener.onDateSelected(selectedYear + "-" + selectedMonth);
                    } else {
                        listener.onDateSelected(selectedYear + "-" + selectedMonth + "-" + selectedDay);
                    }
                }
                popupWindow.dismiss();
            }
        });
        TextView cancelButton = (TextView) contentView.findViewById(IdResources.cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel
                popupWindow.dismiss();
            }
        });

        // 清空按钮
        clearBt = (TextView) contentView.findViewById(IdResources.clear_bt);
        clearBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string tells the listener the date was cleared.
                if (null != listener) {
                    listener.onDateSelected("");
                }
                popupWindow.dismiss();
            }
        });
        clearBtLine = (View) contentView.findViewById(IdResources.clear_bt_line);


        // 年
        recyclerView1 = (RecyclerView) contentView.findViewById(IdResources.recycler1);
        pickerLayoutManager1 = new PickerLayoutManager(context, recyclerView1, LinearLayout.VERTICAL, false, 0, 0.5f, true);
        recyclerView1.setLayoutManager(pickerLayoutManager1);
        recyclerView1.setAdapter(new PickerAdapter(years));

        // The position is bounds-checked against the list; if a blank padding entry is reported,
        // refreshDays cannot parse it and shows a toast instead.
        pickerLayoutManager1.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position) {
                if (years.size() > position) {
                    selectedYear = years.get(position);
                    refreshDays();
                }
            }
        });

        // 月
        recyclerView2 = (RecyclerView) contentView.findViewById(IdResources.recycler2);
        pickerLayoutManager2 = new PickerLayoutManager(context, recyclerView2, LinearLayout.VERTICAL, false, 0, 0.5f, true);
        recyclerView2.setLayoutManager(pickerLayoutManager2);
        // The unused "" argument selects the month constructor of PickerAdapter; "", "" below
        // selects the day one.
        recyclerView2.setAdapter(new PickerAdapter("", months));

        pickerLayoutManager2.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position) {
                if (months.size() > position) {
                    selectedMonth = months.get(position);
                    refreshDays();
                }
            }
        });

        // 日
        recyclerView3 = (RecyclerView) contentView.findViewById(IdResources.recycler3);
        pickerLayoutManager3 = new PickerLayoutManager(context, recyclerView3, LinearLayout.VERTICAL, false, 0, 0.5f, true);
        recyclerView3.setLayoutManager(pickerLayoutManager3);
        recyclerView3.setAdapter(new PickerAdapter("", "", days));

        pickerLayoutManager3.setOnItemSelectedListener(new PickerLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position) {
                if (days.size() > position) {
                    selectedDay = days.get(position);
                }
            }
        });
        // Container of the day column, hidden in YM mode.
        dayParentView = (RelativeLayout) contentView.findViewById(IdResources.day_rl);

        // Full-screen and focusable so the window takes input; clipping is off so it may extend
        // past the screen edges, and the transparent background leaves the layout's own backdrop
        // visible.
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
     * 年 月 日 adapter
     */
    class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.PickerViewHolder> {

        /**
         * Only the list matching itemType is set; the other two stay null, which getItemCount
         * treats as zero items.
         */
        private List<String> yearList;
        private List<String> monthList;
        private List<String> dayList;

        /**
         * 0 for years, 1 for months, 2 for days, fixed by which constructor was called.
         */
        private int itemType = 0;

        /**
         * 年
         */
        public PickerAdapter(List<String> yearList) {
            this.itemType = 0;
            this.yearList = yearList;
        }

        /**
         * 月
         */
        public PickerAdapter(String temp, List<String> monthList) {
            this.itemType = 1;
            this.monthList = monthList;
        }

        /**
         * 日
         */
        public PickerAdapter(String temp1, String temp2, List<String> dayList) {
            this.itemType = 2;
            this.dayList = dayList;
        }

        @Override
        public int getItemCount() {
            if (itemType == 0) {
                return yearList != null ? yearList.size() : 0;
            } else if (itemType == 1) {
                return monthList != null ? monthList.size() : 0;
            } else {
                return dayList != null ? dayList.size() : 0;
            }
        }

        @Override
        public void onBindViewHolder(PickerAdapter.PickerViewHolder holder, int position) {
            if (itemType == 0) {
                holder.textView.setText(yearList.get(position));
                // Entries longer than six characters drop to size 13; every entry built in this
                // class has at most four characters and so uses 20.
                if (yearList.get(position).length() > 6) {
                    holder.textView.setTextSize(13);
                } else {
                    holder.textView.setTextSize(20);
                }
            } else if (itemType == 1) {
                holder.textView.setText(monthList.get(position));
                if (monthList.get(position).length() > 6) {
                    holder.textView.setTextSize(13);
                } else {
                    holder.textView.setTextSize(20);
                }
            } else if (itemType == 2) {
                holder.textView.setText(dayList.get(position));
                if (dayList.get(position).length() > 6) {
                    holder.textView.setTextSize(13);
                } else {
                    holder.textView.setTextSize(20);
                }
            }
        }

        @Override
        public PickerAdapter.PickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every column inflates the same item layout.
            View view = LayoutInflater.from(context).inflate(R.layout.item_picker_st, parent, false);
            return new PickerViewHolder(view);
        }

        public class PickerViewHolder extends RecyclerView.ViewHolder {

            TextView textView;

            public PickerViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(IdResources.tv_text);

            }

        }

    }

    /**
     * Gregorian month lengths; February uses isLeapYear, so (2024, 2) gives 29 and (2023, 2) gives
     * 28.
     */
    private int daysInMonth(int year, int month) {
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return isLeapYear(year) ? 29 : 28;
            // Any month outside 1–12 falls back to 30 days.
            default:
                return 30;
        }
    }

    /**
     * Rebuilds days for the selected year and month, notifies the day column, scrolls it to the
     * top and resets selectedDay. Integer.valueOf turns "05" into 5. A blank or non-numeric
     * selection throws, and the catch shows a toast after days has already been cleared and given
     * its three leading blanks.
     */
    private void refreshDays() {

        try {
            if (days == null) {
                days = new ArrayList<>(40);
            }
            days.clear();

            days.add(new String());
            days.add(new String());
            days.add(new String());

            // "2023" and "02" give 28 days, so days ends up with 3 + 28 + 3 = 34 entries.
            int dayCount = daysInMonth(Integer.valueOf(selectedYear), Integer.valueOf(selectedMonth));
            for (int i = 1; i <= dayCount; i++) {
                days.add(String.format("%02d", i));
            }

            days.add(new String());
            days.add(new String());
            days.add(new String());
            if (recyclerView3 != null) {
                recyclerView3.getAdapter().notifyDataSetChanged();
                recyclerView3.scrollToPosition(0);
            }

            // Reset to the first real day, the same string as days.get(3).
            selectedDay = "01";
        } catch (Exception e) {
            Toast.makeText(context, StringResourceIds.qxzyf, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Divisible by 4 but not by 100, or divisible by 400: 2024 and 2000 are leap years, while 1900
     * and 2023 are not.
     */
    private boolean isLeapYear(int year) {
        return ((year % 100) == 0 && (year % 400) == 0) || ((year % 100) != 0 && (year % 4) == 0);
    }

    /**
     * Opens in YMD mode; a null listener keeps the one given to the constructor.
     */
    public void show(String date) {
        show(date, null);
    }

    public void show(String date, DateSelectListener dateSelectListener) {
        show(date, DatePickerMode.YMD, dateSelectListener);
    }

    /**
     * An empty date, or one with fewer than three "-" parts, is replaced by today; in YM mode a
     * "2019-05" style date is kept. Years below 2009 clamp to 2009. In YM mode the day column is
     * hidden and selectedDay is left unchanged.
     */
    public void show(String date, DatePickerMode currentPickerMode, DateSelectListener dateSelectListener) {
        // A null argument keeps the previous listener, so a listener set once stays in use.
        if (dateSelectListener != null) {
            listener = dateSelectListener;
        }

        pickerMode = currentPickerMode;
        // 未传入日期时隐藏清空按钮
        if (TextUtils.isEmpty(date)) {
            clearBt.setVisibility(View.GONE);
            clearBtLine.setVisibility(View.GONE);
        } else {
            clearBt.setVisibility(View.VISIBLE);
            clearBtLine.setVisibility(View.VISIBLE);
        }

        // The clear-button check above runs first so it still sees whether a date was passed; only
        // then is an empty date replaced by today in yyyy-MM-dd form.
        if (TextUtils.isEmpty(date)) {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        }

        String[] dateArr = date.split("-");
        // YM mode needs two parts and YMD three; a shorter date such as "2024" falls back to
        // today. Every part used must parse as an int, or parseInt throws.
        if (dateArr.length < (currentPickerMode == DatePickerMode.YM ? 2 : 3)) {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            dateArr = date.split("-");
        }
        int year = Integer.parseInt(dateArr[0]);
        int month = Integer.parseInt(dateArr[1]);
        // Without a day part, as in YM mode's "2024-05", day defaults to 1.
        int day = dateArr.length > 2 ? Integer.parseInt(dateArr[2]) : 1;

        if (year < 2009) {
            year = 2009;
        }

        // Values become padded indices: year 2024 gives 2024 − 2009 + 3 = 18, which holds "2024",
        // and month 5 gives index 7, which holds "05". A year above 2098 is past the last entry
        // and makes get throw; a month outside 1–12 lands on a blank or outside the list.
        selectedYear = years.get(year - 2009 + 3);
        selectedMonth = months.get(month + 2);

        if (currentPickerMode != DatePickerMode.YM) {
            dayParentView.setVisibility(View.VISIBLE);
            // refreshDays must run first so days matches the chosen month, and day 5 then reads
            // index 7, "05"; this line also replaces the "01" that refreshDays set.
            refreshDays();
            selectedDay = days.get(day + 2);
        } else {
            dayParentView.setVisibility(View.GONE);
        }

        // Scroll targets are the raw offsets year − 2009, month − 1 and day − 1, without the +3
        // used for the get calls above; the day column is scrolled even when hidden in YM mode.
        recyclerView1.scrollToPosition(year - 2009);
        recyclerView2.scrollToPosition(month - 1);
        recyclerView3.scrollToPosition(day - 1);

        // Opens the window centered, with all selections already set.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


}
