/*
 * Holds an id and a display label for one choice, plus an optional tag that only setTag sets. The
 * popups hand back the chosen item through their listeners.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

public class OptionItem {
    private String label;
    private String id;
    private String tag;

    public OptionItem(String id, String label) {
        this.label = label;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public String getTag() {
        return tag;
    }
}
