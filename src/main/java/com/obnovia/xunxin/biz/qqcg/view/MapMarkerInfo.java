package com.obnovia.xunxin.biz.qqcg.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

/**
 * One marker of the member and store maps: who or what it is, where, and the marker view made
 * for it (the views are not passed on with the rest when the item is handed to another screen).
 */
public class MapMarkerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int memberId;
	private String name = "";
	private double latitude;
	private double longitude;
	private String address = "";
	private String tel = "";
	private String iconUrl = "";

	public transient View view;
	public transient TextView nameView;
	public transient ImageView iconView;

	public int getMemberId() { return memberId; }
	public void setMemberId(int memberId) { this.memberId = memberId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getTel() { return tel; }
	public void setTel(String tel) { this.tel = tel; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
}
