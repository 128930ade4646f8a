// Stand-in for the USB MIDI driver library's device filter, which no registry serves. A filter names
// a USB device that the app declares as MIDI beside the class check; this app declares none.
package jp.kshoji.driver.usb.util;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class DeviceFilter {
	public static List<DeviceFilter> getDeviceFilters(Context context) {
		return Collections.emptyList();
	}
}
