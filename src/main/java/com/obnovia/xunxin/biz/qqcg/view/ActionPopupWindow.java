package com.obnovia.xunxin.biz.qqcg.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The drop-down menu of a title bar's right button: a column of MenuItems shown at the top right
 * of the screen, offsetX in from the right edge and offsetY down from the top (the screens set
 * these to the status bar plus the title bar height). A tap reports the item and its index, in
 * the order the items were added, and closes the menu.
 */
public class ActionPopupWindow extends PopupWindow {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(MenuItem item, int index);
	}

	public int offsetX;
	public int offsetY;

	private final Context context;
	private final LinearLayout listLayout;
	private final List<MenuItem> items = new ArrayList<MenuItem>();
	private OnMenuItemClickListener listener;

	public ActionPopupWindow(Context context, int width, int height) {
		super(context);
		this.context = context;
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setBackgroundColor(Color.argb(0xEE, 0x33, 0x33, 0x33));
		setContentView(listLayout);
	}

	public void addItem(MenuItem item) {
		if (item == null) return;
		final int index = items.size();
		items.add(item);
		TextView row = new TextView(context);
		row.setText(item.title);
		row.setTextColor(Color.WHITE);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad * 2, pad);
		if (item.icon != null) {
			item.icon.setBounds(0, 0, item.icon.getIntrinsicWidth(), item.icon.getIntrinsicHeight());
			row.setCompoundDrawables(item.icon, null, null, null);
			row.setCompoundDrawablePadding(pad);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) listener.onMenuItemClick(items.get(index), index);
			}
		});
		listLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the menu at the top right of the anchor's window. */
	public void show(View anchor) {
		showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, offsetX, offsetY);
	}
}
