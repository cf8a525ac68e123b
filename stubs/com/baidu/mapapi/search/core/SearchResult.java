// Stand-in for the Baidu map search SDK (not served by any registry): only the members the app calls. Searches need Baidu's servers, so they answer RESULT_NOT_FOUND; a reverse geocode answers with the point itself and no address.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_KEYWORD, NETWORK_ERROR, PERMISSION_UNFINISHED }

    public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}
