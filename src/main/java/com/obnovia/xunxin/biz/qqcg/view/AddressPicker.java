/*
 * Reads a store's daily hours from text such as "08:00-22:00" into two hour and minute pairs,
 * shows them in two 24-hour time pickers in a dialog, and on confirm writes the picked pair back
 * into the field in the same form. The constructor does the parsing, and show reads its result
 * when it builds the pickers.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Picks a store's daily hours ("08:00-22:00", opening or delivery hours) with two time pickers,
 * starting from the hours already written, and writes the result into the field.
 */
public class AddressPicker {

	private final Context context;
	/**
	 * Hour and minute of the opening time; these stay 8:00 unless the given text parses.
	 */
	private final int[] from = {8, 0};
	private final int[] to = {22, 0};

	public AddressPicker(Context context, String hours) {
		this.context = context;
		if (hours != null) {
			String[] parts = hours.trim().split("-");
			if (parts.length == 2) {
				parse(parts[0], from);
				parse(parts[1], to);
			}
		}
	}

	/**
	 * Fills out only when hm is two numbers split by a colon, within 0-23 and 0-59. Any other
	 * text, such as "25:00" or "8h", leaves the earlier values, so one bad half keeps only its own
	 * default.
	 */
	private static void parse(String hm, int[] out) {
		String[] p = hm.trim().split(":");
		if (p.length != 2) return;
		try {
			int h = Integer.parseInt(p[0].trim()), m = Integer.parseInt(p[1].trim());
			if (h >= 0 && h < 24 && m >= 0 && m < 60) {
				out[0] = h;
				out[1] = m;
			}
		} catch (NumberFormatException ignored) {
		}
	}

	public void show(final EditText target) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TimePicker start = picker(from);
		final TimePicker end = picker(to);
		TextView fromLabel = new TextView(context);
		fromLabel.setText("开始时间");
		TextView toLabel = new TextView(context);
		toLabel.setText("结束时间");
		layout.addView(fromLabel);
		layout.addView(start);
		layout.addView(toLabel);
		layout.addView(end);
		new AlertDialog.Builder(context)
				.setTitle("选择时间")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Zero-padded so that 9:05 to 21:30 reads "09:05-21:30", the same form the
						// constructor parses. Cancel writes nothing.
						target.setText(String.format(Locale.US, "%02d:%02d-%02d:%02d", start.getHour(),
								start.getMinute(), end.getHour(), end.getMinute()));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private TimePicker picker(int[] hm) {
		TimePicker picker = new TimePicker(context);
		picker.setIs24HourView(true);
		picker.setHour(hm[0]);
		picker.setMinute(hm[1]);
		return picker;
	}
}
