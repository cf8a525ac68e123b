/*
 * Carries four broadcast properties (role type, broadcast type, external data and store id) as
 * XmppExtension attributes and also as private string fields. It converts them to and from JSON
 * and Parcel. Setters write the field and the attribute together. The JSON and Parcel constructors
 * fill the fields through fromJSON and readFromParcel, while the four-argument constructor only
 * adds attributes. Each getter uses its field when it is non-empty and otherwise falls back to
 * getValueByKey, so toString and writeToParcel emit whichever source holds a value.
 */
package com.obnovia.srv.messaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;
import com.obnovia.srv.im.extension.XmppExtension;

/**
 * 广播消息扩展结构，用于定义广播类型
 */
public class BroadcastBean extends XmppExtension implements Parcelable {
	public enum RoleType {
		all,
		admins,
		users;
		
		/**
		 * Matches the exact, case-sensitive constant name. "admins" gives admins, while "Admins",
		 * an unknown word or null (valueOf throws) all give all.
		 */
		public static RoleType parse(String roleTypeString) {
			try {
				return RoleType.valueOf(roleTypeString);
			}
			catch(Exception e) {
				return RoleType.all;
			}
		}
	}
	
	public static final String ELEMENT = "bcext";
	public static final String NAMESPACE = "urn:xmpp:message:3";
	
	// 属性KEY
	public static final String ROLETYPE = "role_type";
	public static final String BROADCASTTYPE = "broadcast_type";
	public static final String EXTERNALDATA = "external_data";
	public static final String STORE_ID = "store_id";
	
	/**
	 * An empty string means not set, which sends the getters to the attribute fallback.
	 */
	private String role_type = "";
	private String broadcast_type = "";
	private String external_data = "";
	private String store_id = "";
	
	public BroadcastBean() {
		super(ELEMENT, NAMESPACE);
	}
	
	public BroadcastBean(RoleType roleType, int type, String storeId, String data) {
		super(ELEMENT, NAMESPACE);
		addAttribute(ROLETYPE, roleType.toString());
		addAttribute(BROADCASTTYPE, String.valueOf(type));
		addAttribute(EXTERNALDATA, data);
		addAttribute(STORE_ID, storeId);
	}
	
	public BroadcastBean(String json) {
		super(ELEMENT, NAMESPACE);
		fromJSON(json);
	}
	
	public BroadcastBean(Parcel in) {
		super(ELEMENT, NAMESPACE);
		readFromParcel(in);
	}
	
	/**
	 * Keys that are missing or JSON null leave their field at "". Malformed JSON is printed and
	 * leaves all four fields as they were.
	 */
	private void fromJSON(String json) {
		try {
			JSONObject root = new JSONObject(json);
			if (!root.isNull(ROLETYPE))
				role_type = root.getString(ROLETYPE);
			if	(!root.isNull(BROADCASTTYPE))
				broadcast_type = root.getString(BROADCASTTYPE);
			if	(!root.isNull(EXTERNALDATA))
				external_data = root.getString(EXTERNALDATA);
			if (!root.isNull(STORE_ID))
				store_id = root.getString(STORE_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only checks for non-empty text that contains both braces; it does not check their order or
	 * whether the text is valid JSON.
	 */
	public static boolean isValid(String extensions) {
		return (!TextUtils.isEmpty(extensions) &&
				extensions.contains("{") &&
				extensions.contains("}"));
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getBroadcastType() {
		// Example: a field of "7" returns 7. A field of "x" logs the parse error and then tries
		// the attribute. If neither parses, the result is -1.
		if (!TextUtils.isEmpty(broadcast_type)) {
			try {
				return Integer.parseInt(broadcast_type);
			}
			catch (Exception e) {
				LogUtil.printError(e);
			}
		}
		
		String value = getValueByKey(BROADCASTTYPE);
		if (!TextUtils.isEmpty(value)) {
			try {
				return Integer.parseInt(value);
			}
			catch (Exception e) {
				LogUtil.printError(e);
			}
		}
		
		return -1;
	}
	
	public String getExternalData() {
		if (!TextUtils.isEmpty(external_data))
			return external_data;
		
		return getValueByKey(EXTERNALDATA);
	}
	
	public RoleType getRoleType() {
		String value = "";
		if (!TextUtils.isEmpty(role_type))
			value = role_type;
		else
			value = getValueByKey(ROLETYPE);
		return RoleType.parse(value);
	}
	
	public String getStoreId() {
		if (!TextUtils.isEmpty(store_id))
			return store_id;
		
		return getValueByKey(STORE_ID);
	}

	/**
	 * Reads in the order writeToParcel writes: role name, int type, data, store id. Both methods
	 * must change together.
	 */
	public void readFromParcel(Parcel in) {
		setRoleType(RoleType.valueOf(in.readString()));
		setBroadcastType(in.readInt());
		setExternalData(in.readString());
		setStoreId(in.readString());
	}
	
	public void setBroadcastType(int type) {
		this.broadcast_type = String.valueOf(type);
		addAttribute(BroadcastBean.BROADCASTTYPE, String.valueOf(type));
	}
	
	public void setExternalData(String data) {
		this.external_data = data;
		addAttribute(BroadcastBean.EXTERNALDATA, data);
	}

	public void setRoleType(RoleType roleType) {
		this.role_type = roleType.toString();
		addAttribute(BroadcastBean.ROLETYPE, roleType.toString());
	}
	
	public void setStoreId(String storeId) {
		this.store_id = storeId;
		addAttribute(BroadcastBean.STORE_ID, storeId);
	}
	
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(ROLETYPE, getRoleType().toString());
			// The type is written as a string, matching what fromJSON reads back with getString.
			json.put(BROADCASTTYPE, String.valueOf(getBroadcastType()));
			json.put(EXTERNALDATA, getExternalData());
			json.put(STORE_ID, getStoreId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getRoleType().toString());
		dest.writeInt(getBroadcastType());
		dest.writeString(getExternalData());
		dest.writeString(getStoreId());
	}
	
	public static final Parcelable.Creator<BroadcastBean> CREATOR = new Creator<BroadcastBean>() {

		@Override
		public BroadcastBean createFromParcel(Parcel in) {
			return new BroadcastBean(in);
		}

		@Override
		public BroadcastBean[] newArray(int size) {
			return new BroadcastBean[size];
		}
	};
}
