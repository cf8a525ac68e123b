/*
 * Shows a collapsible tree as one flat vertical list of row views: setData groups the given
 * TreeNodes into roots and child lists, then adds every row in depth-first order with only roots
 * visible. Taps go through toggleNode, which either reveals a node's direct children via
 * setSelectedNode or hides its whole subtree via selectNode, moving a highlight (icon shown, text
 * white) to the tapped row each time. expandChildren and collapseChildren sum the heights of the
 * rows they show or hide into translationOffset. animateExpand and animateCollapse then start
 * every row below at that offset, slide it back to zero and reset the sum. setSelectedNode also
 * collapses a previously opened branch, depending on the depths of the old and new nodes.
 */
package com.obnovia.stocktake.ui.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.stocktake.IdResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StockTreeView extends LinearLayout {
    /**
     * Root nodes in input order; null until setData is called with a non-empty list.
     */
    private List<TreeNode> nodes;
    private int animationDuration;
    private boolean animationEnabled = false;
    private ImageView selectedIcon = null;
    private TextView selectedText = null;
    private TreeNode selectedNode = null;
    /**
     * Child index of the row where an animation starts; expandChildren also raises it once per row
     * it reveals.
     */
    private int anchorIndex = 0;
    /**
     * Signed pixel sum of heights: negative after revealing rows, positive after hiding them,
     * accumulated only while animation is on, and reset to 0 after each animation or
     * collapseSelected.
     */
    private int translationOffset = 0;

    public StockTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Input order decides sibling order. Children are appended to their parent's existing child
     * list, so those lists must be empty when this runs.
     */
    private void buildTree(List<TreeNode> nodeList) {
        this.nodes = new ArrayList<>(8);
        Iterator iterator = nodeList.iterator();
        while (true) {
            if (!iterator.hasNext())
                return;
            TreeNode child = (TreeNode) iterator.next();
            (child.getParent() == null ? this.nodes : child.getParent().getChildren()).add(child);
        }
    }

    /**
     * Reveals each hidden direct child (and its descendants when recursive), adding its height
     * negatively to translationOffset. Returns true whenever the node has children, even if all
     * were already visible. For example, two hidden children 48 px tall leave the offset at -96
     * and anchorIndex raised by 2.
     */
    private boolean expandChildren(TreeNode node, boolean recursive) {
        int i = node.getChildren().size();
        boolean flag = false;
        if (i > 0) {
            Iterator iterator = node.getChildren().iterator();
            while (true) {
                if (!iterator.hasNext())
                    return true;
                TreeNode child = (TreeNode) iterator.next();
                View view = child.getView();
                if (child.visible)
                    continue;
                this.anchorIndex = (1 + this.anchorIndex);
                view.setVisibility(VISIBLE);
                child.visible = true;
                if (this.animationEnabled)
                    translationOffset -= child.getHeight();
                // Each revealed child is reset so that its next toggle expands it.
                child.expanded = true;
                if (recursive)
                    expandChildren(child, true);
            }
        }
        return flag;
    }


    /**
     * Hides every visible child, descendants first when recursive, adding each hidden height to
     * translationOffset; returns true when the node has any children.
     */
    private boolean collapseChildren(TreeNode node, boolean recursive) {
        if ((node.getChildren() == null) || (node.getChildren().size() <= 0))
            return false;
        Iterator iterator = node.getChildren().iterator();
        while (true) {
            if (!iterator.hasNext())
                return true;
            TreeNode child = (TreeNode) iterator.next();
            // Set before the visibility check, so even already hidden children expand on their
            // next toggle.
            child.expanded = true;
            View view = child.getView();
            if (!child.visible)
                continue;
            if (recursive)
                collapseChildren(child, true);
            child.visible = false;
            if (this.animationEnabled)
                translationOffset += child.getHeight();
            view.setVisibility(GONE);
        }
    }


    @SuppressLint("NewApi")
    private void animateExpand(TreeNode node) {
        // Rows from the node that follows this subtree in tree order to the end are shifted by
        // translationOffset, which is negative so they sit where they were before the reveal, and
        // slide down to 0. With 96 px revealed they start 96 px higher. If no node follows,
        // nothing moves.
        TreeNode nextSibling = findNextSibling(node);
        this.anchorIndex = nextSibling == null ? -1 : indexOfChild(nextSibling.getView());
        if ((nextSibling != null) && (this.anchorIndex >= 0)) {
            AnimatorSet animatorSet = new AnimatorSet();
            View anchorView = nextSibling.getView();
            anchorView.setTranslationY(this.translationOffset);
            // Each later row is added with a builder from play(animator), so all of them run
            // together with the anchor's animator.
            ObjectAnimator animator = ObjectAnimator.ofFloat(anchorView, "translationY", new float[]{0.0F});
            animator.setDuration(this.animationDuration);
            animatorSet.play(animator);
            for (int i = 1 + this.anchorIndex; i < getChildCount(); i++) {
                View rowView = getChildAt(i);
                rowView.setTranslationY(this.translationOffset);
                animatorSet.play(animator).with(ObjectAnimator.ofFloat(rowView, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
            }
            animatorSet.start();
        }
        // Cleared even when nothing was animated, so heights from this expand do not carry into
        // the next one.
        this.translationOffset = 0;
    }


    @SuppressLint("NewApi")
    private void animateCollapse(TreeNode node) {
        // Mirror of animateExpand: the offset is positive, so rows after the collapsed subtree
        // start where they were before the rows vanished and slide up to 0.
        TreeNode nextSibling = findNextSibling(node);
        this.anchorIndex = nextSibling == null ? -1 : indexOfChild(nextSibling.getView());
        if ((nextSibling != null) && (this.anchorIndex >= 0)) {
            if (this.anchorIndex < getChildCount()) {
                AnimatorSet animatorSet = new AnimatorSet();
                View anchorView = getChildAt(this.anchorIndex);
                anchorView.setTranslationY(this.translationOffset);
                AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(anchorView, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
                for (int i = this.anchorIndex; i < getChildCount(); i++) {
                    View rowView = getChildAt(i);
                    rowView.setTranslationY(this.translationOffset);
                    builder.with(ObjectAnimator.ofFloat(rowView, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
                }
                animatorSet.start();
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
                translateAnimation.setFillAfter(false);
                translateAnimation.setFillBefore(true);
                translateAnimation.setDuration(this.animationDuration);
                for (int j = 1; j < this.anchorIndex; j++)
                    getChildAt(j).startAnimation(translateAnimation);
            }
        }
        this.translationOffset = 0;
    }

    /**
     * Returns the node that follows this one's subtree: its next sibling by identity, else the
     * next sibling of the nearest ancestor that has one, else null. In a tree A(a1, a2), B, the
     * result for a2 is B and for B it is null.
     */
    private TreeNode findNextSibling(TreeNode node) {
        TreeNode parent = node.getParent();
        List siblings;
        if (node.getParent() == null)
            siblings = this.nodes;
        else
            siblings = node.getParent().getChildren();
        for (int i = 0; i < siblings.size(); i++)
            if (siblings.get(i) == node)
                if (i < -1 + siblings.size()) {
                    return (TreeNode) siblings.get(i + 1);
                }
        if (parent != null)
            return findNextSibling(parent);
        return null;
    }

    /**
     * Appends the node's row and then its descendants' rows, so rows end up in depth-first order,
     * with only roots visible at first. Removing first moves a row already in this layout to the
     * end instead of adding it twice, which addView rejects.
     */
    private void layoutNode(TreeNode node) {
        View view = node.getView();
        // Width and height come from the view's size once it has been laid out, else from the
        // node's defaults.
        view.setLayoutParams(new LinearLayout.LayoutParams(node.getWidth(), node.getHeight()));
        removeView(view);
        addView(view);
        if (node.getParent() != null) {
            view.setVisibility(GONE);
            node.visible = false;
        } else {
            view.setVisibility(VISIBLE);
            node.visible = true;
        }
        List<TreeNode> children = node.getChildren();
        if (!children.isEmpty())
            for (TreeNode child : children) {
                layoutNode(child);
            }
    }

    public void setAnimationDuration(int duration) {
        if (duration <= 0) {
            this.animationEnabled = false;
        } else if (Build.VERSION.SDK_INT >= 11) {
            this.animationDuration = duration;
            this.animationEnabled = true;
        } else {
            this.animationEnabled = false;
        }

    }

    /**
     * A true expanded flag routes to setSelectedNode, which reveals children; false routes to
     * selectNode, which hides the subtree. The flag then flips only for nodes with children, so a
     * root with children expands on the first tap and collapses on the second, while a leaf always
     * takes the setSelectedNode path.
     */
    public void toggleNode(TreeNode node) {
        if (node.expanded) {
            this.setSelectedNode(node);
        } else {
            this.selectNode(node);
        }

        if (node.getChildren().size() != 0) {
            node.expanded = !node.expanded;
        } else {
            node.expanded = true;
        }

    }

    public void setData(List<TreeNode> nodeList, int paramInt) {
        // A null or empty list leaves the current rows untouched.
        if (nodeList != null && nodeList.size() != 0) {
            this.buildTree(nodeList);
            int i = this.nodes.size();

            for (int j = 0; j < i; ++j) {
                this.layoutNode(this.nodes.get(j));
            }
        }

    }

    /**
     * Moves the highlight here and hides the node's whole subtree, animating only when the node
     * has children.
     */
    public void selectNode(TreeNode node) {
        // selectedText is always set together with selectedIcon, so checking the icon covers both.
        if (this.selectedIcon != null) {
            this.selectedIcon.setVisibility(GONE);
            this.selectedIcon = null;
            this.selectedText.setTextColor(Color.BLACK);
            this.selectedText = null;
        }

        // Row views must contain views with the clicked and tv ids; otherwise findViewById returns
        // null and the calls on it throw.
        ImageView iconView = node.view.findViewById(
                IdResources.clicked);
        iconView.setVisibility(VISIBLE);
        TextView textView = node.view.findViewById(
                IdResources.tv);

        textView.setTextColor(Color.WHITE);
        this.selectedIcon = iconView;
        this.selectedText = textView;
        this.anchorIndex = 1 + indexOfChild(node.getView());
        boolean hasChildren = this.collapseChildren(node, true);
        if (this.animationEnabled && hasChildren) {
            this.animateCollapse(node);
        }

    }

    /**
     * Collapses without animation, so the heights collapseChildren summed are discarded here to
     * keep them out of the animateExpand that follows. expanded is reset so the node reopens on
     * its next toggle.
     */
    public void collapseSelected(TreeNode node) {
        node.expanded = true;
        this.anchorIndex = 1 + indexOfChild(node.getView());
        boolean hasChildren = this.collapseChildren(node, true);
        if (this.animationEnabled && hasChildren) {
            this.translationOffset = 0;
        }

    }

    public void setSelectedNode(TreeNode node) {
        // With no highlight recorded yet, the first root row is unhighlighted instead; this needs
        // setData to have filled nodes.
        if (this.selectedIcon == null) {

            ((ImageView) ((this.nodes.get(0)).view.findViewById(IdResources.clicked))).setVisibility(GONE);
            ((TextView) this.nodes.get(0).view.findViewById(IdResources.tv)).setTextColor(Color.BLACK);
        } else {

            this.selectedIcon.setVisibility(GONE);
            this.selectedIcon = null;
            this.selectedText.setTextColor(Color.BLACK);
            this.selectedText = null;
        }

        ImageView iconView = ((ImageView) node.view.findViewById(
                IdResources.clicked));
        iconView.setVisibility(VISIBLE);
        TextView textView = (TextView) node.view.findViewById(
                IdResources.tv);
        textView.setTextColor(Color.WHITE);
        this.selectedIcon = iconView;
        this.selectedText = textView;

        // For roots, a previous node that is missing or the same just leads to revealing direct
        // children; a different previous node first collapses the whole branch under that node's
        // root. For example, after opening a1 under root A, tapping root B hides a1 and a2 with
        // their descendants, then shows B's children.
        if (node.getDepth() == 0)
            if (this.selectedNode == null) {

                this.anchorIndex = indexOfChild(node.getView());
                boolean hasChildren = this.expandChildren(node, false);
                if (this.animationEnabled && hasChildren) {
                    this.animateExpand(node);
                }
            } else if (this.selectedNode == node) {
                this.anchorIndex = indexOfChild(node.getView());
                boolean hasChildren = this.expandChildren(node, false);
                if (!this.animationEnabled || !hasChildren) {
                    return;
                }
                this.animateExpand(node);
            } else {
                this.collapseSelected(getRootNode(this.selectedNode));
                this.selectedNode = null;
                this.anchorIndex = indexOfChild(node.getView());
                boolean hasChildren = this.expandChildren(node, false);
                if (this.animationEnabled && hasChildren) {
                    this.animateExpand(node);
                }
            }
        else if (this.selectedNode == null) {
            // A non-root tapped before any node was recorded only gets the highlight; nothing
            // expands and selectedNode stays null.
            return;
        } else if (this.selectedNode == node) {
            this.anchorIndex = indexOfChild(node.getView());
            boolean hasChildren = this.expandChildren(node, false);
            if (!this.animationEnabled || !hasChildren) {
                return;
            }
            this.animateExpand(node);
        } else if ((this.selectedNode.getDepth() == 1) && (node.getDepth() == 1)) {
            // Switching between depth-1 nodes collapses the old one's subtree before opening the
            // new one.
            collapseSelected(this.selectedNode);
            this.selectedNode = null;
            this.anchorIndex = indexOfChild(node.getView());
            boolean hasChildren = this.expandChildren(node,
                    false);
            if (this.animationEnabled && hasChildren) {
                this.animateExpand(node);
            }

        } else if ((this.selectedNode.getDepth() == 2) && (node.getDepth() == 1)) {

            // Coming from a depth-2 node, its depth-1 parent's subtree is collapsed instead.
            collapseSelected(this.selectedNode.getParent());
            this.selectedNode = null;
            this.anchorIndex = indexOfChild(node.getView());
            boolean hasChildren = this.expandChildren(node,
                    false);
            if (this.animationEnabled && hasChildren) {
                this.animateExpand(node);
            }

        } else {

            // Other depth combinations, such as a depth-2 node or a previously selected root, open
            // the new node without collapsing anything.
            this.anchorIndex = indexOfChild(node.getView());
            boolean hasChildren = this.expandChildren(node, false);
            if (animationEnabled && hasChildren) {
                animateExpand(node);
            }
        }

        // Reached by every path except the early returns; on those, selectedNode is either already
        // this node or stays null.
        this.selectedNode = node;
    }

    /**
     * Follows parent links up to the node that has no parent.
     */
    public TreeNode getRootNode(TreeNode node) {
        while (true) {
            if (node.getParent() == null)
                return node;
            node = node.getParent();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

}
