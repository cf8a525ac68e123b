// Stand-in for Google Maps (play-services-maps, not served here): only the members the app calls. The map keeps its camera; no tiles are drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private Object tag;

    public Marker(LatLng position, String title) { this.position = position; this.title = title; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }
    public void remove() {}
}
