/*
 * Vertical LinearLayout that shows a tree of TreeNode rows as a flat, pre-order list of child
 * views, with roots visible and descendants hidden until expanded. setNodes links nodes to their
 * parents and adds the views; toggleNode then either asks selectNode to expand one level or has
 * onNodeClicked collapse the whole subtree, moving a selection marker between rows. Both
 * directions share insertIndex and translationOffset: the show/hide pass gathers the height
 * change, and the animate pass slides later rows from that offset back to zero and then resets it.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnovia.xunxin.biz.qqcg.R;

import java.util.ArrayList;
import java.util.List;


public class TreeView extends LinearLayout {
	private int animDuration;
	private boolean animationEnabled = false;
	private List<TreeNode> rootNodes;
	/**
	 * selectedIcon is the R.id.clicked marker in the marked row, and selectedNode is the last node
	 * selectNode finished on; onNodeClicked moves the marker but leaves selectedNode as it was.
	 */
	private ImageView selectedIcon=null;
	private TreeNode selectedNode=null;
	private int insertIndex=0;
	/**
	 * Pixel shift gathered while animating, negative when rows are shown and positive when they
	 * are hidden; every animate pass, and collapseNode, set it back to 0.
	 */
	private int translationOffset=0;

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

		/**
		 * Shows each hidden child, marks it expanded and, when animating, subtracts its height
		 * from translationOffset; with expandAllChildren it also descends into those children.
		 * Returns true whenever the node has children, even if all were already visible.
		 */
		private boolean expandChildren(TreeNode node, boolean expandAllChildren) {
			List<TreeNode> children = node.getChildren();
			if(children.size() > 0) {
				for (TreeNode treeNode : children) {
					View v = treeNode.getView();
					if (!treeNode.visible) {
						insertIndex++;
						v.setVisibility(View.VISIBLE);
						treeNode.visible = true;
						if (animationEnabled)
						translationOffset -= treeNode.getHeight();
						treeNode.expanded=true;
						if(expandAllChildren)
							expandChildren(treeNode,true);
					}
				}
				return true;
			}
			return false;
		}



	/**
	 * Rebuilds rootNodes from the parentless nodes and appends every other node to its parent's
	 * children, so sibling order follows the input list.
	 */
	private void organizeNodes(List<TreeNode> nodes) {

		rootNodes=new ArrayList<TreeNode>(8);

		int count = nodes.size();
		for(int i=0; i < count; i++) {
			TreeNode n = nodes.get(i);
			if(n.getParent()==null)
				rootNodes.add(n);
			else {
				n.getParent().getChildren().add(n);
			}
		}

	}

			/**
			 * Hides each visible child, first hiding its descendants when collapseAllChildren is
			 * set, and adds each hidden row's height when animating. Every child gets expanded set
			 * to true, so its next toggle expands it. Returns false for a null or empty child
			 * list.
			 */
			private boolean collapseChildren(TreeNode node, boolean collapseAllChildren) {
				List<TreeNode> children = node.getChildren();
				if (children == null)
					return false;
				if (children.size() > 0) {
					for (TreeNode treeNode : children) {
						treeNode.expanded = true;
						View v = treeNode.getView();
						if (treeNode.visible) {
							if (collapseAllChildren)
								collapseChildren(treeNode, true);
							treeNode.visible = false;
							if (animationEnabled)
								translationOffset += treeNode.getHeight();
							v.setVisibility(View.GONE);
						}
					}
					return true;
				}
				return false;
			}


	/**
	 * Rows after the expanded block start at the negative offset, shifted up by the newly shown
	 * height, and slide down into place: showing two 40px children gives -80. Without a following
	 * sibling no row below has to move, so only the offset is reset.
	 */
	@SuppressLint("NewApi")
	private void animateExpand(TreeNode toExpand) {
		TreeNode nextSibling = findNextSibling(toExpand);
		insertIndex = nextSibling == null ? -1 : indexOfChild(nextSibling.getView());
		if(nextSibling == null || insertIndex < 0) {
			translationOffset = 0;
			return;
		}
		View nextView = nextSibling.getView();
		nextView.setTranslationY(translationOffset);
		ObjectAnimator anim = ObjectAnimator.ofFloat(nextView,"translationY", 0);
		anim.setDuration(animDuration);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(anim);

		for(int i=insertIndex+1;i<getChildCount();i++) {
			View view = getChildAt(i);
			view.setTranslationY(translationOffset);
			ObjectAnimator oa = ObjectAnimator.ofFloat(view,"translationY",0);
			oa.setDuration(animDuration);
			animatorSet.play(anim).with(oa);
		}
		animatorSet.start();
		translationOffset = 0;
	}

	/**
	 * Mirror of animateExpand: with a positive offset, rows from the next sibling's index onward
	 * start lower by the removed height and slide up to 0. Views from index 1 up to that index
	 * also get a zero-distance TranslateAnimation of the same duration.
	 */
	@SuppressLint("NewApi")
	private void animateCollapse(TreeNode toCollapse) {
		TreeNode nextSibling = findNextSibling(toCollapse);
		insertIndex = nextSibling == null ? -1 : indexOfChild(nextSibling.getView());
		if(insertIndex < 0 || nextSibling == null) {
			translationOffset = 0;
			return;
		}

		if(insertIndex<getChildCount()) {
			View view = getChildAt(insertIndex);
			view.setTranslationY(translationOffset);
			ObjectAnimator anim = ObjectAnimator.ofFloat(view,"translationY", 0);
			anim.setDuration(animDuration);

			AnimatorSet animatorSet = new AnimatorSet();
			for(int j=insertIndex;j<getChildCount();j++) {
				View a = getChildAt(j);
				a.setTranslationY(translationOffset);
				ObjectAnimator oa = ObjectAnimator.ofFloat(a,"translationY", 0);
				oa.setDuration(animDuration);
				animatorSet.play(anim).with(oa);
			}
			animatorSet.start();

			TranslateAnimation anima = new TranslateAnimation(Animation.ABSOLUTE,0,
					Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,0);
			anima.setFillAfter(false);
			anima.setFillBefore(true);
			anima.setDuration(animDuration);
			for(int l = 1;l<insertIndex;l++) {
				View children = getChildAt(l);
				children.startAnimation(anima);
			}

		}
		translationOffset = 0;

	}

	/**
	 * Returns the sibling after node, looking in its parent's children or in rootNodes; for a last
	 * child it climbs to the parent and repeats. For roots A and B, where A has children a1 and
	 * a2, a2 yields B, and B's last descendant yields null.
	 */
	private TreeNode findNextSibling(TreeNode node) {
		TreeNode parent = node.getParent();
		List<TreeNode> siblings;
		if (node.getParent() == null) {
			siblings = rootNodes;
		} else {
			siblings = node.getParent().getChildren();
		}
		int len = siblings.size();
		for (int i = 0; i < len-0; i++) {
			if (siblings.get(i) == node) {
				if (i < siblings.size()-1)
					return siblings.get(i + 1);
				else
					break;
			}
		}


		if (parent != null) {
			return findNextSibling(parent);
		}

		return null;
	}
		/**
		 * removeView before addView moves an existing view to the end, so the views end up in
		 * pre-order: each node followed by its subtree.
		 */
		private void initNodeView(TreeNode node) {
			View nodeView= node.getView();
			LayoutParams layoutParams = new LayoutParams(node.getWidth(), node.getHeight());
			nodeView.setLayoutParams(layoutParams);
			removeView(nodeView);
			addView(nodeView);

			// Only roots start visible; descendants start GONE with visible false, which is what
			// expandChildren checks to decide what to show.
			if(node.getParent()!=null) {
				nodeView.setVisibility(View.GONE);
				node.visible =false;
			}
			else {
				nodeView.setVisibility(View.VISIBLE);
				node.visible = true;
			}

			List<TreeNode> children = node.getChildren();
			if (children.size() > 0) {
				for (TreeNode child : children) {
					initNodeView(child);
				}
			}
		}
		
	    /**
	     * A non-positive duration, or a platform older than Honeycomb where these property
	     * animators are unavailable, turns animation off and keeps the previous duration unused.
	     */
	    public void setAnimationDuration(int duration) {
			    if (duration <= 0) animationEnabled = false;
			    else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) animationEnabled = false;
			    else {
				    animDuration = duration;
				    animationEnabled = true;
			    }
	    }

		
		public void setNodes(List<TreeNode> nodes) {
			if(nodes == null || nodes.size() == 0) return;
			organizeNodes(nodes);
			int count = rootNodes.size();
			for(int i=0; i < count; i++)
				initNodeView(rootNodes.get(i));

		}


		/**
		 * An expanded flag of true makes this toggle expand via selectNode, and false makes it
		 * collapse via onNodeClicked. The flag then flips for nodes with children, while leaves
		 * keep it true so every tap selects them.
		 */
		public void toggleNode(TreeNode treeNode) {
			if (treeNode.expanded) {
				selectNode(treeNode);
			} else {
				onNodeClicked(treeNode);
			}
			if (treeNode.getChildren().size() == 0) {
				treeNode.expanded = true;
				return;
			}
			treeNode.expanded = !treeNode.expanded;
		}
	    /**
	     * Moves the marker to this row and collapses every descendant, animating only when the
	     * node has children.
	     */
	    public void onNodeClicked(TreeNode node) {
	    	if(selectedIcon!=null) {
	    		selectedIcon.setVisibility(View.GONE);
	    		selectedIcon=null;
	    	}
			ImageView clicked = (ImageView) node.itemView.findViewById(R.id.clicked);
			clicked.setVisibility(View.VISIBLE);
			selectedIcon=clicked;
			insertIndex = indexOfChild(node.getView()) + 1;
	    	boolean anyVisibleChildren=collapseChildren(node,true);

			if(animationEnabled&&anyVisibleChildren)
				animateCollapse(node);
    	}

		/**
		 * Collapses the whole subtree without animation; clearing translationOffset stops the
		 * height gathered here from carrying into the next animation.
		 */
		public void collapseNode(TreeNode node){
			node.expanded = true;
			insertIndex = indexOfChild(node.getView()) + 1;
			boolean anyVisibleChildren = collapseChildren(node, true);
			if(animationEnabled && anyVisibleChildren)
				translationOffset = 0;
		}

	    /**
	     * Keeps one branch open. Selecting another root collapses the previous selection's top
	     * ancestor first. Selecting a level-1 node first collapses the previous level-1 node, or
	     * the parent of a previous level-2 node, before one level of the new node is shown.
	     */
	    public void selectNode(TreeNode node) {
			boolean anyVisibleChildren=false;
			int level = node.getLevel();
			if(selectedIcon==null) {
				ImageView clicked = (ImageView) rootNodes.get(0).itemView.findViewById(R.id.clicked);
				clicked.setVisibility(GONE)  ;
			}
			else {
				selectedIcon.setVisibility(View.GONE);
				selectedIcon=null;
			}

			ImageView clicked = (ImageView) node.itemView.findViewById(R.id.clicked);
			clicked.setVisibility(View.VISIBLE);
			selectedIcon=clicked;

			if(level == 0){
				if(selectedNode==null)
				{
					insertIndex = indexOfChild(node.getView());
					anyVisibleChildren = expandChildren(node, false);
					if(animationEnabled&&anyVisibleChildren)
						animateExpand(node);
				}
				else
				{
					if(selectedNode==node)
					{
						insertIndex = indexOfChild(node.getView());
						anyVisibleChildren = expandChildren(node, false);
						if(animationEnabled&&anyVisibleChildren)
							animateExpand(node);
						return;

					}
					else
					{
						collapseNode(getTopAncestor(selectedNode));
						selectedNode=null;
						insertIndex = indexOfChild(node.getView());
						anyVisibleChildren = expandChildren(node, false);
						if(animationEnabled&&anyVisibleChildren)
							animateExpand(node);
					}
				}
			}
			else{
				// A non-root node chosen before any selection only gets the marker; nothing
				// expands and selectedNode stays null.
				if(selectedNode==null)
					return;
				if(selectedNode==node)
				{
					insertIndex = indexOfChild(node.getView());
					anyVisibleChildren = expandChildren(node, false);
					if(animationEnabled&&anyVisibleChildren)
						animateExpand(node);
					return;
				}
				else if(selectedNode.getLevel()==1&&level==1)
				{
					collapseNode(selectedNode);
					selectedNode=null;
					insertIndex = indexOfChild(node.getView());
					anyVisibleChildren = expandChildren(node, false);
					if(animationEnabled&&anyVisibleChildren)
						animateExpand(node);
				}
				else if(selectedNode.getLevel()==2&&level==1)
				{
					collapseNode(selectedNode.getParent());
					selectedNode=null;
					insertIndex = indexOfChild(node.getView());
					anyVisibleChildren = expandChildren(node, false);
					if(animationEnabled&&anyVisibleChildren)
						animateExpand(node);
				}
				else
				{
					insertIndex = indexOfChild(node.getView());
					anyVisibleChildren = expandChildren(node, false);
					if(animationEnabled&&anyVisibleChildren)
						animateExpand(node);
				}
			}
			selectedNode=node;
	    	
	    }

	    public TreeNode getTopAncestor(TreeNode node){
	    	while (node.getParent() != null) {
	    		node = node.getParent();
			}
	    	return node;
	    }



		@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	
	
}
