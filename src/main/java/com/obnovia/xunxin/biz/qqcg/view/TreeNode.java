package com.obnovia.xunxin.biz.qqcg.view;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a TreeView (a goods category): its view, its parent and children, the category id,
 * and the size the row takes before it is measured. expanded and visible are kept by the
 * TreeView; isChecked marks the row selected when the tree is built.
 */
public class TreeNode {

	public boolean expanded = true;
	public boolean visible = false;
	public boolean isChecked = false;
	public View itemView;

	private TreeNode parent;
	private final List<TreeNode> children = new ArrayList<TreeNode>(0);
	private int id;
	private int width;
	private int height;

	/** The children are linked by TreeView.setNodes from each node's parent. */
	public TreeNode(int id, View itemView, TreeNode parent) {
		this.id = id;
		this.itemView = itemView;
		this.parent = parent;
	}

	public View getView() {
		return itemView;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	/** 0 for a root, 1 for its child, and so on. */
	public int getLevel() {
		int level = 0;
		for (TreeNode p = parent; p != null; p = p.getParent()) level++;
		return level;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** The rows this node and its linked descendants take. */
	public int getNodeCount() {
		int count = 1;
		for (TreeNode child : children) count += child.getNodeCount();
		return count;
	}

	/** The measured width, or the set one before layout. */
	public int getWidth() {
		if (itemView != null && itemView.getWidth() != 0) return itemView.getWidth();
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/** The measured height, or the set one before layout. */
	public int getHeight() {
		if (itemView != null && itemView.getHeight() != 0) return itemView.getHeight();
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
