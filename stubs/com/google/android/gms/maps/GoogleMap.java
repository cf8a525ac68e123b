// Stand-in for Google Maps (play-services-maps, not served here): only the members the app calls. The map keeps its camera; no tiles are drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class GoogleMap {
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private OnMarkerClickListener markerClickListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public LatLng getCameraTarget() { return target; }
    public float getCameraZoom() { return zoom; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { this.markerClickListener = l; }
}
