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

/**
 * Shows a tree of TreeNode rows as a flat vertical list. Non-root rows stay GONE until an ancestor
 * expands them. The selected row is marked by its "clicked" icon and white text.
 */
public class StockTreeView extends LinearLayout {
    private List<TreeNode> nodes;
    private int animationDuration;
    private boolean animationEnabled = false;
    private ImageView selectedIcon = null;
    private TextView selectedText = null;
    private TreeNode selectedNode = null;
    private int anchorIndex = 0;
    private int translationOffset = 0;

    public StockTreeView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        setOrientation(VERTICAL);
    }

    /**
     * Roots go into nodes, and every other node is appended to its parent's children in input
     * order. Those lists are appended to, never reset, so each node should pass through here once.
     */
    private void buildTree(List<TreeNode> paramList) {
        this.nodes = new ArrayList<>(8);
        Iterator localIterator = paramList.iterator();
        while (true) {
            if (!localIterator.hasNext())
                return;
            TreeNode localTreeNode = (TreeNode) localIterator.next();
            (localTreeNode.getParent() == null ? this.nodes : localTreeNode.getParent().getChildren()).add(localTreeNode);
        }
    }

    /**
     * Shows hidden direct children, and their descendants too when recursive is true. Each shown
     * child's height is subtracted from translationOffset. Returns true whenever the node has
     * children, even if all were already visible.
     */
    private boolean expandChildren(TreeNode paramTreeNode, boolean paramBoolean) {
        int i = paramTreeNode.getChildren().size();
        boolean flag = false;
        if (i > 0) {
            Iterator localIterator = paramTreeNode.getChildren().iterator();
            while (true) {
                if (!localIterator.hasNext())
                    return true;
                TreeNode localTreeNode = (TreeNode) localIterator.next();
                View localView = localTreeNode.getView();
                if (localTreeNode.visible)
                    continue;
                // Counts rows newly made visible.
                this.anchorIndex = (1 + this.anchorIndex);
                localView.setVisibility(VISIBLE);
                localTreeNode.visible = true;
                if (this.animationEnabled)
                    translationOffset -= localTreeNode.getHeight();
                localTreeNode.expanded = true;
                if (paramBoolean)
                    expandChildren(localTreeNode, true);
            }
        }
        return flag;
    }


    /**
     * Hides visible children, descendants first when recursive, and adds each hidden height to
     * translationOffset. Every direct child's expanded flag is set back to true, hidden or not.
     * Returns true only for nodes with children.
     */
    private boolean collapseChildren(TreeNode paramTreeNode, boolean paramBoolean) {
        if ((paramTreeNode.getChildren() == null) || (paramTreeNode.getChildren().size() <= 0))
            return false;
        Iterator localIterator = paramTreeNode.getChildren().iterator();
        while (true) {
            if (!localIterator.hasNext())
                return true;
            TreeNode localTreeNode = (TreeNode) localIterator.next();
            localTreeNode.expanded = true;
            View localView = localTreeNode.getView();
            if (!localTreeNode.visible)
                continue;
            if (paramBoolean)
                collapseChildren(localTreeNode, true);
            localTreeNode.visible = false;
            if (this.animationEnabled)
                translationOffset += localTreeNode.getHeight();
            localView.setVisibility(GONE);
        }
    }


    /**
     * Shifts the row after this subtree, and every row below it, by translationOffset, then
     * animates them back to 0.
     */
    @SuppressLint("NewApi")
    private void animateExpand(TreeNode paramTreeNode) {
        TreeNode localTreeNode = findNextSibling(paramTreeNode);
        this.anchorIndex = localTreeNode == null ? -1 : indexOfChild(localTreeNode.getView());
        if ((localTreeNode != null) && (this.anchorIndex >= 0)) {
            AnimatorSet localAnimatorSet = new AnimatorSet();
            View localView1 = localTreeNode.getView();
            localView1.setTranslationY(this.translationOffset);
            ObjectAnimator localAnimator = ObjectAnimator.ofFloat(localView1, "translationY", new float[]{0.0F});
            localAnimator.setDuration(this.animationDuration);
            localAnimatorSet.play(localAnimator);
            for (int i = 1 + this.anchorIndex; i < getChildCount(); i++) {
                View localView2 = getChildAt(i);
                localView2.setTranslationY(this.translationOffset);
                localAnimatorSet.play(localAnimator).with(ObjectAnimator.ofFloat(localView2, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
            }
            localAnimatorSet.start();
        }
        // Reset so the next expand or collapse accumulates from zero.
        this.translationOffset = 0;
    }


    /**
     * Like animateExpand, but it starts at the anchor row. It also runs a zero-distance
     * TranslateAnimation on rows 1 to anchorIndex - 1.
     */
    @SuppressLint("NewApi")
    private void animateCollapse(TreeNode paramTreeNode) {
        TreeNode localTreeNode = findNextSibling(paramTreeNode);
        this.anchorIndex = localTreeNode == null ? -1 : indexOfChild(localTreeNode.getView());
        if ((localTreeNode != null) && (this.anchorIndex >= 0)) {
            if (this.anchorIndex < getChildCount()) {
                AnimatorSet localAnimatorSet = new AnimatorSet();
                View localView1 = getChildAt(this.anchorIndex);
                localView1.setTranslationY(this.translationOffset);
                AnimatorSet.Builder localBuilder = localAnimatorSet.play(ObjectAnimator.ofFloat(localView1, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
                for (int i = this.anchorIndex; i < getChildCount(); i++) {
                    View localView2 = getChildAt(i);
                    localView2.setTranslationY(this.translationOffset);
                    localBuilder.with(ObjectAnimator.ofFloat(localView2, "translationY", new float[]{0.0F}).setDuration(this.animationDuration));
                }
                localAnimatorSet.start();
                TranslateAnimation localTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
                localTranslateAnimation.setFillAfter(false);
                localTranslateAnimation.setFillBefore(true);
                localTranslateAnimation.setDuration(this.animationDuration);
                for (int j = 1; j < this.anchorIndex; j++)
                    getChildAt(j).startAnimation(localTranslateAnimation);
            }
        }
        this.translationOffset = 0;
    }

    /**
     * Returns the following node in the same sibling list. For the last sibling it walks up to the
     * parent's next sibling, and returns null when every ancestor is also last. Matching uses
     * identity.
     */
    private TreeNode findNextSibling(TreeNode paramTreeNode) {
        TreeNode localTreeNode1 = paramTreeNode.getParent();
        List localList;
        if (paramTreeNode.getParent() == null)
            localList = this.nodes;
        else
            localList = paramTreeNode.getParent().getChildren();
        for (int i = 0; i < localList.size(); i++)
            if (localList.get(i) == paramTreeNode)
                if (i < -1 + localList.size()) {
                    TreeNode localTreeNode2 = (TreeNode) localList.get(i + 1);
                    return localTreeNode2;
                }
        if (localTreeNode1 != null)
            return findNextSibling(localTreeNode1);
        return null;
    }

    /**
     * Adds the subtree in pre-order, so row order matches depth-first tree order. Roots are
     * visible and all others start GONE.
     */
    private void layoutNode(TreeNode paramTreeNode) {
        View localView = paramTreeNode.getView();
        localView.setLayoutParams(new LinearLayout.LayoutParams(paramTreeNode.getWidth(), paramTreeNode.getHeight()));
        // Removing first moves a view already in this layout to the end. addView throws if the
        // child still has a parent.
        removeView(localView);
        addView(localView);
        if (paramTreeNode.getParent() != null) {
            localView.setVisibility(GONE);
            paramTreeNode.visible = false;
        } else {
            localView.setVisibility(VISIBLE);
            paramTreeNode.visible = true;
        }
        List<TreeNode> children = paramTreeNode.getChildren();
        if (!children.isEmpty())
            for (TreeNode localTreeNode : children) {
                layoutNode(localTreeNode);
            }
    }

    /**
     * A value of 0 or less disables animation. Property animators need API 11, so older devices
     * never animate.
     */
    public void setAnimationDuration(int paramInt) {
        if (paramInt <= 0) {
            this.animationEnabled = false;
        } else if (Build.VERSION.SDK_INT >= 11) {
            this.animationDuration = paramInt;
            this.animationEnabled = true;
        } else {
            this.animationEnabled = false;
        }

    }

    /**
     * expanded means "the next tap opens": true expands via setSelectedNode, false collapses via
     * selectNode. Leaves always stay true.
     */
    public void toggleNode(TreeNode paramTreeNode) {
        if (paramTreeNode.expanded) {
            this.setSelectedNode(paramTreeNode);
        } else {
            this.selectNode(paramTreeNode);
        }

        if (paramTreeNode.getChildren().size() != 0) {
            paramTreeNode.expanded = !paramTreeNode.expanded;
        } else {
            paramTreeNode.expanded = true;
        }

    }

    /**
     * Null or empty input leaves the view unchanged.
     */
    public void setData(List<TreeNode> paramList, int paramInt) {
        if (paramList != null && paramList.size() != 0) {
            this.buildTree(paramList);
            int i = this.nodes.size();

            for (int j = 0; j < i; ++j) {
                this.layoutNode(this.nodes.get(j));
            }
        }

    }

    /**
     * Moves the highlight to this node and hides its whole subtree.
     */
    public void selectNode(TreeNode paramTreeNode) {
        if (this.selectedIcon != null) {
            this.selectedIcon.setVisibility(GONE);
            this.selectedIcon = null;
            this.selectedText.setTextColor(Color.BLACK);
            this.selectedText = null;
        }

        // Each row layout must contain views with the ids clicked and tv.
        ImageView localImageView = paramTreeNode.view.findViewById(
                IdResources.clicked);
        localImageView.setVisibility(VISIBLE);
        TextView localTextView = paramTreeNode.view.findViewById(
                IdResources.tv);

        localTextView.setTextColor(Color.WHITE);
        this.selectedIcon = localImageView;
        this.selectedText = localTextView;
        // Points at the row just after this node.
        this.anchorIndex = 1 + indexOfChild(paramTreeNode.getView());
        boolean bool = this.collapseChildren(paramTreeNode, true);
        if (this.animationEnabled && bool) {
            this.animateCollapse(paramTreeNode);
        }

    }

    /**
     * Hides all descendants without animating, and marks the node to expand on its next tap.
     */
    public void collapseSelected(TreeNode paramTreeNode) {
        paramTreeNode.expanded = true;
        this.anchorIndex = 1 + indexOfChild(paramTreeNode.getView());
        boolean bool = this.collapseChildren(paramTreeNode, true);
        if (this.animationEnabled && bool) {
            this.translationOffset = 0;
        }

    }

    /**
     * Moves the highlight and shows the node's direct children. Depending on depths, it first
     * closes the previously selected branch.
     */
    public void setSelectedNode(TreeNode paramTreeNode) {
        // With no highlight recorded, the first root is assumed to be highlighted. This requires
        // nodes to be non-empty.
        if (this.selectedIcon == null) {

            ((ImageView) ((this.nodes.get(0)).view.findViewById(IdResources.clicked))).setVisibility(GONE);
            ((TextView) this.nodes.get(0).view.findViewById(IdResources.tv)).setTextColor(Color.BLACK);
        } else {

            this.selectedIcon.setVisibility(GONE);
            this.selectedIcon = null;
            this.selectedText.setTextColor(Color.BLACK);
            this.selectedText = null;
        }

        ImageView localImageView = ((ImageView) paramTreeNode.view.findViewById(
                IdResources.clicked));
        localImageView.setVisibility(VISIBLE);
        TextView localTextView = (TextView) paramTreeNode.view.findViewById(
                IdResources.tv);
        localTextView.setTextColor(Color.WHITE);
        this.selectedIcon = localImageView;
        this.selectedText = localTextView;

        // Roots: switching to a different root first collapses the whole tree of the previous
        // selection, so only one root stays open.
        if (paramTreeNode.getDepth() == 0)
            if (this.selectedNode == null) {

                this.anchorIndex = indexOfChild(paramTreeNode.getView());
                boolean bool2 = this.expandChildren(paramTreeNode, false);
                if (this.animationEnabled && bool2) {
                    this.animateExpand(paramTreeNode);
                }
            } else if (this.selectedNode == paramTreeNode) {
                this.anchorIndex = indexOfChild(paramTreeNode.getView());
                boolean bool1 = this.expandChildren(paramTreeNode, false);
                if (!this.animationEnabled || !bool1) {
                    // Re-selecting the same node expands again but keeps selectedNode as it was.
                    return;
                }
                this.animateExpand(paramTreeNode);
            } else {
                this.collapseSelected(getRootNode(this.selectedNode));
                this.selectedNode = null;
                this.anchorIndex = indexOfChild(paramTreeNode.getView());
                boolean bool0 = this.expandChildren(paramTreeNode, false);
                if (this.animationEnabled && bool0) {
                    this.animateExpand(paramTreeNode);
                }
            }
        else if (this.selectedNode == null) {
            // A non-root tap with nothing selected changes only the highlight. selectedNode stays
            // null.
            return;
        } else if (this.selectedNode == paramTreeNode) {
            this.anchorIndex = indexOfChild(paramTreeNode.getView());
            boolean bool2 = this.expandChildren(paramTreeNode, false);
            if (!this.animationEnabled || !bool2) {
                return;
            }
            this.animateExpand(paramTreeNode);
        } else if ((this.selectedNode.getDepth() == 1) && (paramTreeNode.getDepth() == 1)) {
            // Moving between two depth-1 nodes closes the previous one.
            collapseSelected(this.selectedNode);
            this.selectedNode = null;
            this.anchorIndex = indexOfChild(paramTreeNode.getView());
            boolean bool1 = this.expandChildren(paramTreeNode,
                    false);
            if (this.animationEnabled && bool1) {
                this.animateExpand(paramTreeNode);
            }

        } else if ((this.selectedNode.getDepth() == 2) && (paramTreeNode.getDepth() == 1)) {

            // Moving from a depth-2 node to a depth-1 node closes the previous node's parent.
            collapseSelected(this.selectedNode.getParent());
            this.selectedNode = null;
            this.anchorIndex = indexOfChild(paramTreeNode.getView());
            boolean bool0 = this.expandChildren(paramTreeNode,
                    false);
            if (this.animationEnabled && bool0) {
                this.animateExpand(paramTreeNode);
            }

        } else {

            // Any other depth combination expands without closing anything.
            this.anchorIndex = indexOfChild(paramTreeNode.getView());
            boolean bool2 = this.expandChildren(paramTreeNode, false);
            if (animationEnabled && bool2) {
                animateExpand(paramTreeNode);
            }
        }

        // Remembered to decide what to close on the next selection.
        this.selectedNode = paramTreeNode;
    }

    /**
     * Follows parent links to the top. A node without a parent is returned as is.
     */
    public TreeNode getRootNode(TreeNode paramTreeNode) {
        while (true) {
            if (paramTreeNode.getParent() == null)
                return paramTreeNode;
            paramTreeNode = paramTreeNode.getParent();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

}
