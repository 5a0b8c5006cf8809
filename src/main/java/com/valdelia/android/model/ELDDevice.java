/*
 * Describes an ELD hardware unit for JSON exchange: its identity, model, Bluetooth and Wi-Fi
 * connection data, software package version, a server-requested action and a public key.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ELDDevice extends BaseModel implements Serializable {
	public String identifier;
	public String number;
	public String model;
	public String bt_mac;
	public String bt_uuid;
	public ELDVersion eld_version;
	public int current_sw_pkg_version;
	public ServerRequestedAction server_requested_action;
	public String public_key;
	public String wifi_ssid;
	public String wifi_password;
	public String wifi_direct_pin;
	public String delete_events_before;
	
	public static String MODEL_LBB1 = "lbb-1";
	public static String MODEL_LBB2 = "lbb-2";
	
	/**
	 * Prints identity, model, Bluetooth MAC and versions, and leaves out the Wi-Fi credentials and
	 * the public key.
	 */
	public String toString() {
		String str = "eld_device";
		str += " "+identifier;
		str += "  " + number;
		str += "  " + model;
		str += "  bt: " + bt_mac;
		str += "  current_sw_pkg_version: " + current_sw_pkg_version;
		// eld_version may be absent from the server data; it then prints as null.
		str += "  " + eld_version;
		return str;
	}
}
