package app.model2;

/**
 * A saved printer (a row of the device table). All fields are set once in the constructor and
 * are only read through getters afterwards.
 */
public class OptionEntry {
	private boolean isDefault;
	private String username;
	private String deviceName, address;
	private int id;

	public OptionEntry(int id, String username, String deviceName, String address, boolean isDefault) {
		this.id = id;
		this.username = username;
		this.deviceName = deviceName;
		this.address = address;
		this.isDefault = isDefault;
	}

	public String getAddress() {
		return address;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
