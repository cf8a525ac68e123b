/*
 * Represents a named node in a tree whose child list is created on first access. getChild returns
 * a new empty node for an out-of-range position instead of throwing, so callers never receive
 * null.
 */
package com.obnovia.stocktake.model;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String name;
    public String unitName;
    public String quantityText;
    public String supplierName;
    public String totalPrice;
    public String orderTimeText;
    public String orderSn;
    public String goodsPrice;
    public String costPrice;
    public float unitRate;
    public int level = 0;

    public String tag = "";
    public int supplierType;
    public String supplierSn = "";
    private List<TreeNode> children;

    public TreeNode(String name) {
        this.name = name;
    }

    public TreeNode(String id, String name) {
        this.name = name;
        this.id = id;
    }

    /**
     * A negative or too-large position, or no children yet, yields a detached node with empty id
     * and name.
     */
    public TreeNode getChild(int position) {
        if ((children != null) && (children.size() > position) && (position >= 0)) {
            return children.get(position);
        } else {
            return new TreeNode("", "");
        }
    }

    /**
     * Returns the live list, so adding to it changes this node's children.
     */
    public List<TreeNode> getChildren() {
        if(children == null){
            children = new ArrayList();
        }
        return children;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
