/*
 * Holds one tree row: its view, parent link, child list, and the expanded and visible flags that
 * StockTreeView reads and writes as it shows and hides rows. Its size getters prefer the view's
 * laid-out size and fall back to the stored defaults.
 */
package com.obnovia.stocktake.ui.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    /**
     * True means the next toggle in StockTreeView expands this node; new nodes start that way.
     */
    public boolean expanded = true;
    public boolean visible = false;
    /**
     * Filled by StockTreeView.buildTree, not by the constructors.
     */
    private List<TreeNode> children = new ArrayList<TreeNode>(0);
    private int defaultHeight;
    private int defaultWidth;
    private TreeNode parent;
    public View view;
    private int indent;

    public TreeNode() {
    }

    public TreeNode(int indent, View view, TreeNode parent) {
        this.indent = indent;
        this.view = view;
        this.parent = parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setParent(TreeNode parent) {
        this.parent =parent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public int getIndent() {
        return indent;
    }

    public void setDefaultHeight(int height) {
        this.defaultHeight = height;
    }

    /**
     * Counts ancestors: a root is 0, its child 1, a grandchild 2.
     */
    public int getDepth() {
        int c = 0;
        TreeNode p = this.parent;
        while (p != null) {
            c++;
            p = p.getParent();
        }
        return c;
    }

    public void setDefaultWidth(int width){
        this.defaultWidth =width;
    }

    public TreeNode getParent() {
        return parent;
    }

    public View getView() {
        if (view != null) {
            // Depth times zero is always 0, so each call clears all four paddings.
            view.setPadding(this.getDepth() * 0, 0, 0, 0);
        }
        return view;
    }

    public int getHeight() {
        // A view not yet laid out reports 0, so the value set by setDefaultHeight is used.
        if (view != null && view.getHeight() != 0)
            return view.getHeight();
        return defaultHeight;
    }

    public int getWidth(){
        if (view!=null&&view.getWidth()!=0)
            return view.getWidth();
        return defaultWidth;
    }
}
