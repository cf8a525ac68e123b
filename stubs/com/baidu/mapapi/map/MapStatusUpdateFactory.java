// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {}

    public static MapStatusUpdate newLatLng(LatLng latLng) { return new MapStatusUpdate(latLng, null, 0f); }
    public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) { return new MapStatusUpdate(latLng, zoom, 0f); }
    public static MapStatusUpdate zoomTo(float zoom) { return new MapStatusUpdate(null, zoom, 0f); }
    public static MapStatusUpdate zoomIn() { return new MapStatusUpdate(null, null, 1f); }
    public static MapStatusUpdate zoomOut() { return new MapStatusUpdate(null, null, -1f); }
}
