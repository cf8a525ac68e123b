/*
 * Two-level picker from popup_select_tree_st: the left list holds the given nodes and the right
 * list holds the children of the highlighted one. The left highlight starts on the node whose id
 * matches the stored pickup id from StorePrefs. Tapping a parent with children reloads the right
 * list and keeps the popup open; tapping a childless parent or any child reports the pair to
 * TreeSelectListener and closes. The lists and the window itself are created only when items is
 * non-empty.
 */
package com.obnovia.stocktake.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.adapter.OnItemClickListener;
import com.obnovia.stocktake.adapter.SelectItemAdapter;
import com.obnovia.stocktake.model.TreeNode;

import java.util.List;

import app.broadcast.StorePrefs;

/**
 * 两级取单选项
 */
public class TreeSelectPopup extends PopupWindow {
    /**
     * Stays null when the constructor got an empty list, so showPopup needs a non-empty list.
     */
    private PopupWindow popupWindow;
    private View contentView;

    private SelectItemAdapter parentAdapter;
    private SelectItemAdapter childAdapter;

    public TreeSelectPopup(Context context, List<TreeNode> items, TreeSelectListener listener) {
        super(context);

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_select_tree_st, null);
        ConstraintLayout mConstraintLayout = contentView.findViewById(IdResources.parent_view_cl);
        mConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        if (items.size() > 0) {
            RecyclerView parentRecyclerView = contentView.findViewById(IdResources.select_recycler_view);
            parentRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            parentAdapter = new SelectItemAdapter(context);
            parentRecyclerView.setAdapter(parentAdapter);
            // Falls back to the first node when no id matches.
            int selPos = 0;

            for (int i = 0; i < items.size(); i++) {
                // Case-insensitive match on the string form of the pickup id, and a later match
                // overwrites an earlier one, so the last matching index wins. Example: pickup id
                // 12 becomes "12" and matches a node with id "12".
                if (items.get(i).getId().equalsIgnoreCase(StorePrefs.getInstance().getPickupId() + "")) {
                    selPos = i;
                }

            }

            parentAdapter.setItems(items);
            parentAdapter.setSelectedPosition(selPos);

            parentAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position, String tag) {
                    parentAdapter.setSelectedPosition(position);
                    parentAdapter.notifyDataSetChanged();

                    // When the node has children, the right list is refilled with them and its
                    // first row highlighted; the popup stays open for a second tap.
                    if (items.get(position).getChildren().size() > 0) {
                        childAdapter.setItems(items.get(position).getChildren());
                        childAdapter.setSelectedPosition(0);
                        childAdapter.notifyDataSetChanged();
                    } else {
                        childAdapter.setItems(null);
                        childAdapter.notifyDataSetChanged();

                        if (listener != null) {
                            // parentAdapter's selected position was just set to position, so root
                            // is the tapped node, reported with its getChild(0).
                            TreeNode root = items.get(parentAdapter.getSelectedPosition());
                            listener.onSelected(root, root.getChild(0));
                        }
                        popupWindow.dismiss();
                    }
                }
            });

            RecyclerView child2RecyclerView = contentView.findViewById(IdResources.select_recycler_view1);
            child2RecyclerView.setLayoutManager(new LinearLayoutManager(context));
            childAdapter = new SelectItemAdapter(context);
            // The right list starts with the children of the preselected node, with the first one
            // highlighted. childAdapter is assigned here, before the popup can be shown, so the
            // parent click handler above finds it set.
            childAdapter.setItems(items.get(selPos).getChildren());
            childAdapter.setSelectedPosition(0);

            child2RecyclerView.setAdapter(childAdapter);

            childAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position, String tag) {
                    childAdapter.setSelectedPosition(position);
                    childAdapter.notifyDataSetChanged();
                    if (listener != null) {
                        TreeNode root = items.get(parentAdapter.getSelectedPosition());
                        // The selected position was just set to the tapped row, so the child
                        // reported is the one tapped under the highlighted parent.
                        listener.onSelected(root, root.getChild(childAdapter.getSelectedPosition()));
                    }
                    popupWindow.dismiss();
                }
            });

            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setClippingEnabled(false); //设置弹框延伸到状态栏底部
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
        }

    }

    /**
     * Receives the highlighted parent and the chosen child.
     */
    public interface TreeSelectListener {
        void onSelected(TreeNode parent, TreeNode selectedNode);
    }

    public void showPopup() {
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }
}
