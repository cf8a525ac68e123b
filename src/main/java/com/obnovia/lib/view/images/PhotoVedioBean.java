package com.obnovia.lib.view.images;

import java.io.Serializable;

/**
 * A picture (or video) picked or shown in the photo screens: its local file, its uploaded address
 * and thumbnail, the text attached to it (kept in failReason, which also carries an upload error)
 * and the goods it links to.
 */
public class PhotoVedioBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String localPath = "";
    private String remoteUrl = "";
    private String thumbUrl = "";
    private String failReason = "";
    private String goodsId = "";

    public PhotoVedioBean() {
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }
}
