// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map model behind a MapView: its status (centre and zoom), the my-location dot and the
 * overlays. Status changes and overlays are kept and the view is asked to redraw; no tiles are drawn.
 */
public class BaiduMap {
    private final MapView view;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(MapView view) { this.view = view; }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    public void setMyLocationEnabled(boolean enabled) { this.myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationData(MyLocationData data) { this.myLocationData = data; view.invalidate(); }
    public MyLocationData getLocationData() { return myLocationData; }

    public MapStatus getMapStatus() { return status; }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus old = status;
        status = update.applyTo(status);
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(old);
            statusChangeListener.onMapStatusChange(status);
            statusChangeListener.onMapStatusChangeFinish(status);
        }
        view.invalidate();
    }

    /**
     * Applies the update at once with no animation, unlike the SDK, which moves the map over time;
     * the duration in the overload below is ignored.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) { setMapStatus(update); }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        view.invalidate();
        return o;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.invalidate();
    }

    public List<Overlay> getOverlays() { return new ArrayList<Overlay>(overlays); }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener l) { this.mapClickListener = l; }
    public void setOnMapTouchListener(OnMapTouchListener l) { this.mapTouchListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { this.markerClickListener = l; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { this.statusChangeListener = l; }

    /**
     * Reports the map centre as the clicked point on every ACTION_UP, unlike the SDK, which gives
     * the point under the finger; marker clicks are never dispatched here.
     */
    void dispatchTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_UP && mapClickListener != null) {
            mapClickListener.onMapClick(status.target);
        }
    }
}
