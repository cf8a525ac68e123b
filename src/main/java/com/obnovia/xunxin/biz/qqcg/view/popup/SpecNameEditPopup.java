/*
 * Full-screen editor for one spec group, with a group name field, a fixed first-item field and a
 * removable row for each further item. It is shown as soon as it is constructed, through the inner
 * popupWindow rather than this PopupWindow instance. Nothing touches the group until the sure
 * button passes its checks. Then the title and items are written into spec in place, a new group
 * is appended to the list, and the callback gets an empty string. The delete button goes to
 * DeleteSpecListener, which reads spec and popupWindow from here.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.GroupItem;
import app.model2.ItemGroup;
import app.util.DeviceUtils;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.List;

public class SpecNameEditPopup extends PopupWindow {

    private ScrollView scrollView;
    /**
     * The group being edited: the list's entry at position, or a new empty group that joins the
     * list only on save. DeleteSpecListener compares it against the list.
     */
    ItemGroup spec;
    private LinearLayout itemContainer;
    /**
     * The window actually displayed; sure, cancel and the delete handlers close this one.
     */
    PopupWindow popupWindow;
    private View contentView;

    public SpecNameEditPopup(final Context context, final List<ItemGroup> list, int position, List<app.model2.Goods> goodsList, final ResultCallback callback) {

        contentView = LayoutInflater.from(context).inflate(R.layout.spec_name_edit_popup, null);
        ((RelativeLayout) contentView.findViewById(R.id.popup_untouch_rl)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        scrollView = (ScrollView) contentView.findViewById(R.id.scroll_view);

        final EditText groupEt = (EditText) contentView.findViewById(R.id.spec_group_et);
        final EditText itemEt = (EditText) contentView.findViewById(R.id.spec_item_et);
        itemContainer = (LinearLayout) contentView.findViewById(R.id.spec_item_ll);
        // A position inside the list edits that group; any other position starts a new one.
        if (list.size() > position) {
            spec = list.get(position);
            // When the list holds a single group titled 默认 (any case), the name field starts empty
            // instead of showing that title. The same rule applies below to a single item.
            if (list.size() != 1 || !spec.title.equalsIgnoreCase("默认")) {
                groupEt.setText(spec.title);
            }
            if (spec.items.size() > 0) {
                if (spec.items.size() != 1 || !spec.items.get(0).title.equalsIgnoreCase("默认")) {
                    itemEt.setText(spec.items.get(0).title);
                }
                // Item 0 uses the fixed itemEt. Items from index 1 on get one row each, tagged with
                // its item, so a deleted row takes its own item along.
                if (spec.items.size() > 1) {
                    for (int i = 1; i < spec.items.size(); i++) {
                        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_spec_item_edit, null);
                        ((EditText) itemView.findViewById(R.id.spec_item_et)).setText(spec.items.get(i).title);
                        // Saving retitles this tagged object itself rather than creating a new
                        // GroupItem.
                        itemView.setTag(spec.items.get(i));
                        ((RelativeLayout) itemView.findViewById(R.id.del_spec_item)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the view goes; spec.items still holds the item until sure
                                // trims it.
                                itemContainer.removeView(itemView);
                            }
                        });
                        itemContainer.addView(itemView);
                    }
                }
            }
        } else {
            // Unsaved new group. It is not in list, so DeleteSpecListener just closes the popup on
            // delete.
            spec = new ItemGroup("");
        }
        ((TextView) contentView.findViewById(R.id.add_spec_item)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each new row gets its own remove handler. Its text starts empty and must be
                // filled before sure accepts.
                final View itemView = LayoutInflater.from(context).inflate(R.layout.item_spec_item_edit, null);
                ((RelativeLayout) itemView.findViewById(R.id.del_spec_item)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemContainer.removeView(itemView);
                    }
                });
                itemContainer.addView(itemView);
                // Scrolling to the bottom and focusing the new field wait 300 ms, after the row
                // has been added.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        ((EditText) itemView.findViewById(R.id.spec_item_et)).requestFocus();
                    }
                }, 300);
            }
        });

        ((TextView) contentView.findViewById(R.id.del_spec)).setOnClickListener(new DeleteSpecListener(this, list, context, callback, goodsList, position));

        ((TextView) contentView.findViewById(R.id.sure_tv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: group name, first item, then each extra row. The first
                // empty field stops the save, before anything is written to spec.
                if (TextUtils.isEmpty(groupEt.getText().toString())) {
                    // Each failed check focuses the empty field and scrolls toward it before
                    // showing the toast.
                    groupEt.requestFocus();
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    Toast.makeText(context, "请输入规格名称", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(itemEt.getText().toString())) {
                    itemEt.requestFocus();
                    scrollView.scrollTo(0, itemEt.getTop() - DeviceUtils.dpToPx(context, 43));
                    Toast.makeText(context, "请输入规格项", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < itemContainer.getChildCount(); i++) {
                    EditText editText = ((EditText) itemContainer.getChildAt(i).findViewById(R.id.spec_item_et));
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        editText.requestFocus();
                        scrollView.scrollTo(0, editText.getTop() + DeviceUtils.dpToPx(context, 180));
                        Toast.makeText(context, "请输入规格项", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Past the checks, spec is changed in place, so an existing group in the list
                // updates directly.
                spec.title = groupEt.getText().toString();
                // A group with no items gets its first item created; otherwise item 0 keeps its
                // object and only its title changes.
                if(spec.items.size()==0){
                    GroupItem specItem = new GroupItem(itemEt.getText().toString());
                    spec.items.add(specItem);
                }else {
                    spec.items.get(0).title=itemEt.getText().toString();
                }

                // Row i puts its own item (its tag), retitled, at items[i+1], keeping that item's
                // other fields. Rows added here get new GroupItems.
                int i = 0;
                for (; i < itemContainer.getChildCount(); i++) {
                    EditText editText = ((EditText) itemContainer.getChildAt(i).findViewById(R.id.spec_item_et));
                    GroupItem specItem = itemContainer.getChildAt(i).getTag() != null ? (GroupItem) itemContainer.getChildAt(i).getTag() : new GroupItem(editText.getText().toString());
                    specItem.title = editText.getText().toString();
                    // Example: one item and two new rows means both rows are appended, giving
                    // three items.
                    if (spec.items.size() > i + 1) {
                        spec.items.set(i + 1, specItem);
                    } else {
                        spec.items.add(specItem);
                    }
                }
                // Items past rowCount + 1 are left over from deleted rows. Example: 4 items and 1
                // row left removes items 3 then 2.
                while (spec.items.size() > itemContainer.getChildCount() + 1) {
                    spec.items.remove(spec.items.size() - 1);
                }
                // Only a new group is appended, and only after a successful save; cancel leaves
                // the list untouched.
                if (list.size() <= position) list.add(spec);

                if (callback != null) {
                    callback.onResult("");
                }
                popupWindow.dismiss();
            }
        });
        ((TextView) contentView.findViewById(R.id.cancel_tv)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Fills the screen and takes focus; ADJUST_RESIZE lets the keyboard shrink the window
        // rather than cover it.
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);//设置popupwindow弹起输入法的模式
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//设置窗口显示的模式
        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Constructing the popup shows it immediately, centered.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }


    /**
     * Called after a save or a delete, not after cancel; every call in these files passes an empty
     * string.
     */
    public interface ResultCallback {
        void onResult(String spec);
    }

}
