// Stand-in for the Baidu map search SDK (not served by any registry): only the members the app calls. Searches need Baidu's servers, so they answer RESULT_NOT_FOUND; a reverse geocode answers with the point itself and no address.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
