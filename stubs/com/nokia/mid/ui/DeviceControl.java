// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what CGame calls.
package com.nokia.mid.ui;

/**
 * The backlight is a device, so setting it does nothing here.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
