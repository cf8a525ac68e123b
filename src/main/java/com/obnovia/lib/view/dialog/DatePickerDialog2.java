package com.obnovia.lib.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date/time picker dialog. It opens on the given time (seconds since 1970; 0 or less = now) and
 * hands back the picked time both formatted and in seconds. Mode 0 picks date and time, mode 1 the
 * time of day only (the date part is kept), mode 2 the date only. Nothing shows until show().
 */
public class DatePickerDialog2 {

    public interface OnDatePickedListener {
        void onDatePicked(String formatted, int seconds);
    }

    private final Context context;
    private final int mode;
    private final OnDatePickedListener listener;
    private final Calendar calendar = Calendar.getInstance();
    private AlertDialog dialog;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public DatePickerDialog2(Context context, int seconds, int mode, OnDatePickedListener listener) {
        this.context = context;
        this.mode = mode;
        this.listener = listener;
        if (seconds > 0) {
            calendar.setTimeInMillis(seconds * 1000L);
        }
    }

    /** Shows the picker; the result is formatted with the mode's pattern. */
    public void show() {
        show(defaultFormat());
    }

    /** Shows the picker; the result is formatted with the given SimpleDateFormat pattern. */
    public void show(final String format) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (mode != 1) {
            datePicker = new DatePicker(context);
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);
            content.addView(datePicker);
        }
        if (mode != 2) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            content.addView(timePicker);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        pick(format);
                    }
                })
                .create();
        dialog.show();
    }

    /** Applies what the pickers show and reports it, as the OK button does. */
    void pick(String format) {
        if (datePicker != null) {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
        calendar.set(Calendar.MILLISECOND, 0);
        if (listener != null) {
            String text = new SimpleDateFormat(format != null ? format : defaultFormat(), Locale.getDefault())
                    .format(calendar.getTime());
            listener.onDatePicked(text, (int) (calendar.getTimeInMillis() / 1000L));
        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    private String defaultFormat() {
        if (mode == 1) {
            return "HH:mm";
        } else if (mode == 2) {
            return "yyyy-MM-dd";
        }
        return "yyyy-MM-dd HH:mm";
    }
}
