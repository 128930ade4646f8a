// Stand-in for the USB MIDI driver library, which no registry serves: finds the MIDI streaming
// interfaces (audio class 1, subclass 3) of a USB device and their bulk endpoints.
package jp.kshoji.driver.midi.util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.usb.util.DeviceFilter;

public final class UsbMidiDeviceUtils {
	private static final int MIDI_STREAMING_SUBCLASS = 3;

	static boolean isMidiStreaming(UsbInterface usbInterface) {
		return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
				&& usbInterface.getInterfaceSubclass() == MIDI_STREAMING_SUBCLASS;
	}

	static boolean hasMidiInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (isMidiStreaming(device.getInterface(i))) {
				return true;
			}
		}
		return false;
	}

	public static Set<MidiInputDevice> findMidiInputDevices(UsbDevice device, UsbDeviceConnection connection,
			List<DeviceFilter> deviceFilters, UsbMidiDriver listener) {
		Set<MidiInputDevice> found = new HashSet<MidiInputDevice>();
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			UsbEndpoint endpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN);
			if (endpoint != null) {
				found.add(new MidiInputDevice(device, connection, usbInterface, endpoint, listener));
			}
		}
		return found;
	}

	public static Set<MidiOutputDevice> findMidiOutputDevices(UsbDevice device, UsbDeviceConnection connection,
			List<DeviceFilter> deviceFilters) {
		Set<MidiOutputDevice> found = new HashSet<MidiOutputDevice>();
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			UsbEndpoint endpoint = findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT);
			if (endpoint != null) {
				found.add(new MidiOutputDevice(device, connection, usbInterface, endpoint));
			}
		}
		return found;
	}

	/**
	 * The deviceFilters passed to both find methods are ignored in this stub, so only audio-class
	 * interfaces of the MIDI streaming subclass give endpoints; the library also takes the bulk
	 * endpoints of a device that a filter matches.
	 */
	private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
		if (!isMidiStreaming(usbInterface)) {
			return null;
		}
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
				return endpoint;
			}
		}
		return null;
	}
}
