// Stand-in for the Baidu LBS SDK (not served by any registry): only the members the app calls.
package com.baidu.location;

/** A located point (bd09ll in the app), with its accuracy radius in metres. */
public class BDLocation {
    private double latitude;
    private double longitude;
    private float radius;
    private String addrStr = "";
    private String city = "";

    public BDLocation() {
    }

    public BDLocation(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public String getAddrStr() { return addrStr; }
    public String getCity() { return city; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setAddrStr(String addrStr) { this.addrStr = addrStr; }
}
