// Stand-in for the Baidu LBS SDK (not served by any registry): only the members the app calls.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
