// Stand-in for the Baidu map search SDK (not served by any registry): only the members the app calls. Searches need Baidu's servers, so they answer RESULT_NOT_FOUND; a reverse geocode answers with the point itself and no address.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PoiSearch() {}

    public static PoiSearch newInstance() { return new PoiSearch(); }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) { this.listener = listener; }

    /** Answers on the main thread, like the SDK, with RESULT_NOT_FOUND. */
    public boolean searchInCity(PoiCitySearchOption option) {
        final OnGetPoiSearchResultListener l = listener;
        if (l == null) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onGetPoiResult(new PoiResult());
            }
        });
        return true;
    }

    public void destroy() { listener = null; }
}
