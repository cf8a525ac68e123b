// Stand-in for the Baidu map search SDK (not served by any registry): only the members the app calls. Searches need Baidu's servers, so they answer RESULT_NOT_FOUND; a reverse geocode answers with the point itself and no address.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    String city = "";
    String keyword = "";
    int pageNum;

    public PoiCitySearchOption city(String city) { this.city = city; return this; }
    public PoiCitySearchOption keyword(String keyword) { this.keyword = keyword; return this; }
    public PoiCitySearchOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
}
