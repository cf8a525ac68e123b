// Stand-in for Google Maps (play-services-maps, not served here): only the members the app calls. The map keeps its camera; no tiles are drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
