/*
 * Forwards decoded USB MIDI input to the AIR side as "IgniteEvent" strings through
 * IgniteANEAndroidExt.asyncEvent. Most message kinds go out only as "[Debug]" text. Control and
 * program changes are rebuilt as raw MIDI bytes after "[MidiMsg]". A SysEx payload is queued in
 * IgniteANEAndroidExt.mSysExQueueIn before "[SysEx]" announces it. repopulateMidiDevices opens a
 * given UsbDevice and fills the inherited connection, input and output maps, registering this
 * driver as the input listener, and the six query methods report on those maps.
 */
package net.gardetor.igniteaneandroid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDeviceUtils;
import jp.kshoji.driver.midi.util.UsbMidiDriver;
import jp.kshoji.driver.usb.util.DeviceFilter;

public class IgniteUsbMidiDriver extends UsbMidiDriver {

	protected IgniteUsbMidiDriver(Context context) {
		super(context);
	}

	@Override
	public void onDeviceDetached(UsbDevice usbDevice) {
		// Only reports the detach; this override changes none of the inherited maps.
		IgniteANEAndroidExt.asyncEvent( "[Debug]IgniteUsbMidiDriver.onDeviceDetached: "+usbDevice.getDeviceName(), "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}

	@Override
	public void onDeviceAttached(UsbDevice usbDevice) {
		// Only reports the attach; devices reach the maps through repopulateMidiDevices, which is
		// called separately.
		IgniteANEAndroidExt.asyncEvent( "[Debug]IgniteUsbMidiDriver.onDeviceAttached: "+usbDevice.getDeviceName(), "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onRawBytes(MidiInputDevice sender, int cable, byte[] rawBytes) {
	}
	@Override
	public void onMidiCableEvents(MidiInputDevice sender, int cable, int command, int value1, int value2) {
		// Debug text joins the fields with "-", so cable 0, command 9 and values 60 and 100 give
		// "[Debug]CblEvt 0-9-60-100".
		IgniteANEAndroidExt.asyncEvent("[Debug]CblEvt "+cable+"-"+command+"-"+value1+"-"+value2, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure) {
		IgniteANEAndroidExt.asyncEvent("[Debug]ChnAft "+cable+"-"+channel+"-"+pressure, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value) {
		// Rebuilt as three chars: the control change status 0xB0, which is MIDI channel 1 whatever
		// channel arrived, then the controller number and the value, each cast to one char. For
		// example, function 7 and value 100 give "[MidiMsg]" followed by U+00B0, U+0007, U+0064.
		IgniteANEAndroidExt.asyncEvent("[MidiMsg]"+Character.toString('\u00B0')+Character.toString((char)function)+Character.toString((char)value), "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int value0, int value1, int value2) {
		IgniteANEAndroidExt.asyncEvent("[Debug]MiscFunc "+cable+"-"+value0+"-"+value1+"-"+value2, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}

	@Override
	public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
		IgniteANEAndroidExt.asyncEvent("[Debug]NoteOff "+cable+"-"+channel+"-"+note+"-"+velocity, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {
		IgniteANEAndroidExt.asyncEvent("[Debug]NoteOn "+cable+"-"+channel+"-"+note+"-"+velocity, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount) {
		IgniteANEAndroidExt.asyncEvent("[Debug]PitchWheel "+cable+"-"+channel+"-"+amount, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure) {
		IgniteANEAndroidExt.asyncEvent("[Debug]PolyAft "+cable+"-"+channel+"-"+note+"-"+pressure, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program) {
		// Same scheme with the program change status 0xC0 and one data char, dropping cable and
		// channel, so program 5 becomes "[MidiMsg]" plus U+00C0, U+0005.
		IgniteANEAndroidExt.asyncEvent("[MidiMsg]"+Character.toString('\u00C0')+Character.toString((char)program), "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiSingleByte(MidiInputDevice sender, int cable, int value) {
		IgniteANEAndroidExt.asyncEvent("[Debug]MidiSngByte "+cable+"-"+value, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes) {
		// System common bytes are sent as hex text from Util.bytesToHex, after the cable number.
		IgniteANEAndroidExt.asyncEvent("[Debug]SysCommon "+cable+"-"+Util.bytesToHex(bytes, true), "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}
	@Override
	public void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive) {
		// This hex copy is only for debugging; the listener takes the bytes themselves from the
		// queue.
		IgniteANEAndroidExt.asyncEvent("[Debug]SysEx " +Util.bytesToHex(systemExclusive, true), "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		
		// the payload is handed over separately; the event only signals its arrival
		IgniteANEAndroidExt.mSysExQueueIn.add(systemExclusive);
		// The payload is queued before this event is dispatched, so a listener reading it on
		// "[SysEx]" sees this message. A later SysEx waits behind it.
		IgniteANEAndroidExt.asyncEvent("[SysEx]", "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);

	}
	
	
	/**
	 * The IsPopulated checks only test that the inherited map exists; the Exist variants below
	 * also need at least one entry, so an empty map gives true here and false there.
	 */
	public Boolean midiInputDevicesIsPopulated(){
		return midiInputDevices!=null;
	}
	public Boolean midiOutputDevicesIsPopulated(){
		return midiOutputDevices!=null;
	}
	public Boolean deviceConnectionsIsPopulated(){
		return deviceConnections!=null;
	}

	public Boolean midiInputDevicesExist(){
		return midiInputDevices!=null && midiInputDevices.size()>0;
	}
	public Boolean midiOutputDevicesExist(){
		return midiOutputDevices!=null && midiOutputDevices.size()>0;
	}
	public Boolean deviceConnectionsExist(){
		return deviceConnections!=null && deviceConnections.size()>0;
	}

	/**
	 * Opens usbDevice directly and records what it finds in the inherited maps, keyed by that
	 * device; if openDevice returns null, nothing is recorded.
	 */
	public void repopulateMidiDevices(UsbDevice usbDevice){
		
		
		UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
	    UsbDeviceConnection deviceConnection = manager.openDevice(usbDevice);
		
	    if (deviceConnection != null) {
	              // A repeated call for the same device adds newly found device objects to the
	              // existing sets below rather than replacing them.
	              deviceConnections.put(usbDevice, deviceConnection);
	              
	              // The same filter list serves both the input and the output search.
	              List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(context.getApplicationContext());
	          
	              // find input devices

	              IgniteANEAndroidExt.asyncEvent("About to populate midiInputDevices yy", "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);	//DEBUG
	              // Passing this as the listener ties these input devices to the on... callbacks
	              // above.
	              Set<MidiInputDevice> foundInputDevices = UsbMidiDeviceUtils.findMidiInputDevices(usbDevice, deviceConnection, deviceFilters, this);
	              for (MidiInputDevice inputDevice : foundInputDevices) {
	                        try {
	                                  Set<MidiInputDevice> inputDevices = midiInputDevices.get(usbDevice);
	                                  // The set is created on a device's first found input and
	                                  // reused afterwards, so several inputs on one device share
	                                  // one set, and HashSet ignores an input added twice.
	                                  if (inputDevices == null) {
	                                            inputDevices = new HashSet<MidiInputDevice>();
	                                  }
	                                  inputDevices.add(inputDevice);
	                                  // Putting the set back matters only when it was just
	                                  // created; later puts store the same object again.
	                                  midiInputDevices.put(usbDevice, inputDevices);
	                        } catch (IllegalArgumentException iae) {
	                                  // This device didn't have any input endpoints.
	                        	Log.d("MIDIDriver", "This device didn't have any input endpoints.", iae);
	                        }
	              }

	              // find output devices
	              Set<MidiOutputDevice> foundOutputDevices = UsbMidiDeviceUtils.findMidiOutputDevices(usbDevice, deviceConnection, deviceFilters);
	              // Output devices get no listener and are grouped per device the same way as
	              // inputs.
	              for (MidiOutputDevice outputDevice : foundOutputDevices) {
	                        try {
	                                  Set<MidiOutputDevice> outputDevices = midiOutputDevices.get(usbDevice);
	                                  if (outputDevices == null) {
	                                            outputDevices = new HashSet<MidiOutputDevice>();
	                                  }
	                                  outputDevices.add(outputDevice);
	                                  midiOutputDevices.put(usbDevice, outputDevices);
	                        } catch (IllegalArgumentException iae) {
	                                  // This device didn't have any output endpoints.
	                        	Log.d("MIDIDriver", "This device didn't have any output endpoints.", iae);
	                        }
	              }
	              
	         }		
	}
}
