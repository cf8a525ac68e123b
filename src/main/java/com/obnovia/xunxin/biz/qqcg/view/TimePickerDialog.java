/*
 * Lets the user pick a sale's start or end as a date and a 24-hour time in a dialog, and writes it
 * into a field as "yyyy年MM月dd日 HH:mm". The constructor parses the given text into initial, which
 * both pickers start from. Each pick method hands its own handler to pick, which builds the
 * calendar from the dialog when OK is tapped.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the start or end date and time of a sale ("yyyy年MM月dd日 HH:mm"), starting from the time
 * already written (else now). A start later than the end clears the end.
 */
public class TimePickerDialog {

	private static final String FORMAT = "yyyy年MM月dd日 HH:mm";

	private final Context context;
	/**
	 * Starts at the current time; it is kept when the text is empty or doesn't match FORMAT.
	 */
	private final Calendar initial = Calendar.getInstance();

	public TimePickerDialog(Context context, String time) {
		this.context = context;
		if (time != null && time.length() > 0) {
			try {
				initial.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA).parse(time));
			} catch (ParseException ignored) {
			}
		}
	}

	public void pickStartTime(final EditText startEdit, final EditText endEdit) {
		pick("开始时间", new Picked() {
			@Override
			public void onPicked(Calendar c) {
				String text = new SimpleDateFormat(FORMAT, Locale.CHINA).format(c.getTime());
				startEdit.setText(text);
				String end = endEdit.getText().toString();
				try {
					// Compares against the end already written. An empty or unreadable end is left
					// as is, and an end equal to the start is kept, since before is strict.
					if (end.length() > 0 && new SimpleDateFormat(FORMAT, Locale.CHINA).parse(end).before(c.getTime())) {
						endEdit.setText("");
					}
				} catch (ParseException ignored) {
				}
			}
		});
	}

	public void pickEndTime(final EditText endEdit) {
		pick("结束时间", new Picked() {
			@Override
			public void onPicked(Calendar c) {
				endEdit.setText(new SimpleDateFormat(FORMAT, Locale.CHINA).format(c.getTime()));
			}
		});
	}

	private interface Picked {
		void onPicked(Calendar c);
	}

	private void pick(String title, final Picked picked) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(context);
		datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
				initial.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(initial.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar c = Calendar.getInstance();
						c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getHour(), timePicker.getMinute(), 0);
						// Seconds and milliseconds are zeroed so the picked time matches what the
						// minute-level text can hold; a start equal to a written end then compares
						// as equal.
						c.set(Calendar.MILLISECOND, 0);
						picked.onPicked(c);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
