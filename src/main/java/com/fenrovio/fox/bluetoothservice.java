/*
 * Keeps the state in a static field and in one instance created when the class loads, so
 * getInstance never returns null and every caller shares the same list.
 */
package com.fenrovio.fox;

import java.util.ArrayList;

/**
 * Bluetooth state shared with the device picker and the connection question: the listed devices
 * as "name\naddress", in list order, and the name of the device asking to connect.
 */
public class bluetoothservice {
	public static String REMOTE_DEVICENAME = "";

	private static bluetoothservice m_inst = new bluetoothservice();
	public ArrayList<String> mDevicesArray = new ArrayList<String>();

	public static bluetoothservice getInstance() {
		return m_inst;
	}
}
