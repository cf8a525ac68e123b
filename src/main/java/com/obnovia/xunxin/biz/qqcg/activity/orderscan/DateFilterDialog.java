/*
 * show lists the six labels. A preset at positions 0 to 4 is turned into a DateFilterItem at once
 * by preset, while the last label chains two DatePickerDialogs through pickCustom. Dates come from
 * the device calendar and default locale; start dates get " 00:00" and end dates " 23:59", so
 * every range covers whole days. mode only chooses the dialog title.
 */
package com.obnovia.xunxin.biz.qqcg.activity.orderscan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import common.core.app.data.model.DateFilterItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date range picker of the scan-order and cashier-order pages: today, yesterday, the last 7 or 30
 * days, this month, or a custom range picked as two dates. The chosen range goes to the listener
 * as a DateFilterItem with "yyyy-MM-dd HH:mm" bounds; its type is "" so the page keeps its order
 * type.
 */
public class DateFilterDialog {

    public interface OnDateSelectedListener {
        void onDateSelected(DateFilterItem dateFilterItem);
    }

    /**
     * Position matters: preset and show index by it, and the last entry must stay the custom
     * choice.
     */
    private static final String[] LABELS = {"今天", "昨天", "近7天", "近30天", "本月", "自定义"};

    private final Context context;
    private final OnDateSelectedListener listener;
    private final String mode;

    public DateFilterDialog(Context context, OnDateSelectedListener listener, String mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Makes a new formatter on each call, so no SimpleDateFormat is shared between calls.
     */
    private static String day(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    /**
     * Today shifted by the given number of days; negative goes back, and Calendar rolls across
     * month and year ends.
     */
    private static Calendar offset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** Builds the item for a preset choice (0..4). */
    static DateFilterItem preset(int which) {
        Calendar today = Calendar.getInstance();
        // End bound shared by presets 0 and 2 to 4: they all run to the end of today.
        String end = day(today) + " 23:59";
        switch (which) {
            case 1:
                return new DateFilterItem(LABELS[1], day(offset(-1)) + " 00:00", day(offset(-1)) + " 23:59", "");
            case 2:
                // Seven days including today: on the 10th, the start is the 4th.
                return new DateFilterItem(LABELS[2], day(offset(-6)) + " 00:00", end, "");
            case 3:
                // Thirty days including today, hence -29.
                return new DateFilterItem(LABELS[3], day(offset(-29)) + " 00:00", end, "");
            case 4:
                Calendar first = Calendar.getInstance();
                // First day of the current month; on the 1st this equals today.
                first.set(Calendar.DAY_OF_MONTH, 1);
                return new DateFilterItem(LABELS[4], day(first) + " 00:00", end, "");
            // Index 0, and any index outside 1 to 4, gives today.
            default:
                return new DateFilterItem(LABELS[0], day(today) + " 00:00", end, "");
        }
    }

    /** Opens the choices; startTime/endTime seed the custom pickers, type is the page's current type. */
    public void show(final String startTime, final String endTime, int type) {
        new AlertDialog.Builder(context)
                .setTitle("cashier".equals(mode) ? "收银订单时间" : "订单时间")
                .setItems(LABELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener hears nothing here; it is called only after the second date
                        // is set.
                        if (which == LABELS.length - 1) {
                            pickCustom(startTime, endTime);
                        } else if (listener != null) {
                            listener.onDateSelected(preset(which));
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Reads only the leading "yyyy-MM-dd" of a string such as "2024-01-05 00:00". Null, empty or
     * unparsable text throws inside the try and keeps today.
     */
    private Calendar parse(String time) {
        Calendar c = Calendar.getInstance();
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(time);
            if (d != null) c.setTime(d);
        } catch (Exception e) {
            // keeps today
        }
        return c;
    }

    private void pickCustom(String startTime, final String endTime) {
        final Calendar start = parse(startTime);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // The month is zero-based, as in Calendar, so it passes straight through.
                start.set(y, m, d);
                // The end picker opens only after a start date is set; cancelling either picker
                // means no callback.
                final Calendar end = parse(endTime);
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y2, int m2, int d2) {
                        end.set(y2, m2, d2);
                        // Dates picked in reverse are swapped: start 20th and end 5th give the 5th
                        // 00:00 to the 20th 23:59.
                        Calendar from = start.after(end) ? end : start;
                        Calendar to = start.after(end) ? start : end;
                        if (listener != null) {
                            listener.onDateSelected(new DateFilterItem(LABELS[LABELS.length - 1],
                                    day(from) + " 00:00", day(to) + " 23:59", ""));
                        }
                    }
                }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH)).show();
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }
}
