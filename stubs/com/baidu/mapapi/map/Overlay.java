// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    private Bundle extraInfo;

    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }
    public Bundle getExtraInfo() { return extraInfo; }

    public void remove() {
        if (map != null) map.removeOverlay(this);
    }
}
