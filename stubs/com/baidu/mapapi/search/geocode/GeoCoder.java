// Stand-in for the Baidu map search SDK (not served by any registry): only the members the app calls. Searches need Baidu's servers, so they answer RESULT_NOT_FOUND; a reverse geocode answers with the point itself and no address.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GeoCoder() {}

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

    /** Address to point needs the SDK servers: answers RESULT_NOT_FOUND on the main thread. */
    public boolean geocode(GeoCodeOption option) {
        final OnGetGeoCoderResultListener l = listener;
        if (l == null) return false;
        final GeoCodeResult result = new GeoCodeResult();
        result.address = option.address;
        handler.post(new Runnable() {
            @Override
            public void run() { l.onGetGeoCodeResult(result); }
        });
        return true;
    }

    /** Point to address: answers NO_ERROR with the point, an empty address and no nearby POIs. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final OnGetGeoCoderResultListener l = listener;
        if (l == null) return false;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        result.error = option.location != null ? SearchResult.ERRORNO.NO_ERROR : SearchResult.ERRORNO.RESULT_NOT_FOUND;
        handler.post(new Runnable() {
            @Override
            public void run() { l.onGetReverseGeoCodeResult(result); }
        });
        return true;
    }

    public void destroy() { listener = null; }
}
