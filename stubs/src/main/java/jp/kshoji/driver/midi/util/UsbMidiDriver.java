// Stand-in for the USB MIDI driver library, which no registry serves, written from its callers in
// this project: opens the attached USB MIDI devices that the app may use and hands each event that
// they send to the callbacks below.
package jp.kshoji.driver.midi.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.usb.util.DeviceFilter;

public abstract class UsbMidiDriver {
	protected final Context context;
	protected final Map<UsbDevice, Set<MidiInputDevice>> midiInputDevices = new HashMap<UsbDevice, Set<MidiInputDevice>>();
	protected final Map<UsbDevice, Set<MidiOutputDevice>> midiOutputDevices = new HashMap<UsbDevice, Set<MidiOutputDevice>>();
	protected final Map<UsbDevice, UsbDeviceConnection> deviceConnections = new HashMap<UsbDevice, UsbDeviceConnection>();

	public UsbMidiDriver(Context context) {
		this.context = context;
	}

	/**
	 * This stub opens only devices that are already attached and already permitted when open()
	 * runs. The library's driver also asks for permission and watches for devices attached or
	 * detached later, calling onDeviceAttached and onDeviceDetached as they come and go. Nothing
	 * in this stub calls onDeviceDetached, not even close().
	 */
	public void open() {
		UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
		List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(context);
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (!manager.hasPermission(device) || !UsbMidiDeviceUtils.hasMidiInterface(device)) {
				continue;
			}
			UsbDeviceConnection connection = manager.openDevice(device);
			if (connection == null) {
				continue;
			}
			deviceConnections.put(device, connection);
			midiInputDevices.put(device, UsbMidiDeviceUtils.findMidiInputDevices(device, connection, filters, this));
			midiOutputDevices.put(device, UsbMidiDeviceUtils.findMidiOutputDevices(device, connection, filters));
			onDeviceAttached(device);
		}
	}

	public Set<MidiOutputDevice> getMidiOutputDevices(UsbDevice device) {
		Set<MidiOutputDevice> devices = midiOutputDevices.get(device);
		return devices != null ? devices : Collections.<MidiOutputDevice>emptySet();
	}

	public void close() {
		for (Set<MidiInputDevice> inputs : midiInputDevices.values()) {
			for (MidiInputDevice input : inputs) {
				input.stop();
			}
		}
		for (UsbDeviceConnection connection : deviceConnections.values()) {
			connection.close();
		}
		midiInputDevices.clear();
		midiOutputDevices.clear();
		deviceConnections.clear();
	}

	public abstract void onDeviceAttached(UsbDevice usbDevice);

	public abstract void onDeviceDetached(UsbDevice usbDevice);

	public abstract void onRawBytes(MidiInputDevice sender, int cable, byte[] rawBytes);

	public abstract void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int value0, int value1, int value2);

	public abstract void onMidiCableEvents(MidiInputDevice sender, int cable, int command, int value1, int value2);

	public abstract void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);

	public abstract void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);

	public abstract void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);

	public abstract void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);

	public abstract void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);

	public abstract void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);

	public abstract void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);

	public abstract void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);

	public abstract void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);

	public abstract void onMidiSingleByte(MidiInputDevice sender, int cable, int value);
}
