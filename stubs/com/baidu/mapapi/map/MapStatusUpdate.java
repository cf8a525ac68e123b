// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A change of the map status; null parts keep the current value, zoomBy is added to the zoom. */
public final class MapStatusUpdate {
    final LatLng target;
    final Float zoom;
    final float zoomBy;

    MapStatusUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    MapStatus applyTo(MapStatus status) {
        LatLng t = target != null ? target : status.target;
        float z = zoom != null ? zoom : status.zoom;
        z = Math.max(3f, Math.min(21f, z + zoomBy));
        return new MapStatus(t, z);
    }
}
