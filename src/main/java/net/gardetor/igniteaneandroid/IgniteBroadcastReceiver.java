/*
 * Handles USB broadcasts for the amp connection. Attach and detach intents only read the device. A
 * granted permission result for a non-null device is stored in IgniteANEAndroidExt.mUsbAmp, and
 * its interfaces and endpoints are logged. Input is then connected before output, because the
 * output step reads the input driver the first step creates. Success of both steps marks the amp
 * connected over USB and sends "[AmpConnected]"; otherwise "[AmpConnectionFailed]" goes to
 * ActionScript.
 */
package net.gardetor.igniteaneandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Set;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class IgniteBroadcastReceiver extends BroadcastReceiver {

  private static Context ctx ;

	  /**
	   * Permission results are recognized by this action string, so it has to equal the action of
	   * the intent the permission request was made with.
	   */
	  private static final String ACTION_USB_PERMISSION = "net.gardetor.igniteaneandroid.ConnectUsbMidi";

	@Override
	public void onReceive(Context context, Intent intent) {

	    ctx = context;

	    IgniteANEAndroidExt.asyncEvent("IgniteBroadcastReceiver mUsbReceiver.onReceive()", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
        String action = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        } else if (ACTION_USB_PERMISSION.equals(action)) {
			// Serializes permission handling on this receiver instance, so two permission results
			// handled by it cannot interleave.
			synchronized (this) {
				IgniteANEAndroidExt.mUsbAmp = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				// A missing EXTRA_PERMISSION_GRANTED defaults to false and is treated as denied.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true) {
					if (IgniteANEAndroidExt.mUsbAmp != null) {
						//call method to set up device communication
						IgniteANEAndroidExt.asyncEvent("[Debug]Permission allowed for device "+ IgniteANEAndroidExt.mUsbAmp.toString(), IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						enumerateInterfacesAndEndpoints(IgniteANEAndroidExt.mUsbAmp);
						// Both flags are cleared first so a success left from an earlier
						// connection cannot count toward this one.
						IgniteANEAndroidExt.mUsbInConnected = IgniteANEAndroidExt.mUsbOutConnected = false;
						// connectUsbIn does not use the device or index arguments; connectUsbOut
						// uses its interface 5 and endpoint 1 only when the driver does not report
						// exactly one output device.
						connectUsbIn(IgniteANEAndroidExt.mUsbAmp, 3, 0, context);
						connectUsbOut(IgniteANEAndroidExt.mUsbAmp,5, 1, context);
						// Both connect methods catch their own exceptions and set their flag only on
						// success, so the amp counts as connected only when both steps worked.
						if (IgniteANEAndroidExt.mUsbInConnected && IgniteANEAndroidExt.mUsbOutConnected) {
							IgniteANEAndroidExt.mIsConnected = true;
							IgniteANEAndroidExt.mConnectionType = IgniteANEAndroidExt.ConnectionType.USB;
							IgniteANEAndroidExt.asyncEvent("[AmpConnected]", IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
						} else {
							IgniteANEAndroidExt.asyncEvent("[AmpConnectionFailed]", IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
						}
					}
				} else {
					IgniteANEAndroidExt.asyncEvent("[Debug]permission denied for device " + IgniteANEAndroidExt.mUsbAmp.toString(), IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}
			}
		}
	}

    /**
     * Only reports the device's interfaces and endpoints as status events; it changes no state.
     */
    public void enumerateInterfacesAndEndpoints(UsbDevice device) {
        int mIfCount = device.getInterfaceCount();
        IgniteANEAndroidExt.asyncEvent("USB Interface Count: "+ mIfCount, IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
        for (int i=0; i < mIfCount; i++) {
            UsbInterface mintf = device.getInterface(i);
            IgniteANEAndroidExt.asyncEvent("Got USB Interface: "+ mintf.toString(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
            int mEpCount = mintf.getEndpointCount();
            IgniteANEAndroidExt.asyncEvent("USB EndPoint Count: "+ mEpCount, IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
            for (int k=0; k < mEpCount; k++) {
				UsbEndpoint mEndp = mintf.getEndpoint(k);
				IgniteANEAndroidExt.asyncEvent("Got USB EndPoint: "+ mEndp.toString(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
            }
        }
    }

	/**
	 * Opens an IgniteUsbMidiDriver for the context and stores it as mUsbAmpMidiIn; mUsbInConnected
	 * becomes true only if open returns without throwing.
	 */
	public void connectUsbIn(UsbDevice device, int interfaceIndex, int endpointIndex, Context context) {
		try {
			IgniteANEAndroidExt.asyncEvent("About to instantiate mUsbAmpMidiIn", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				IgniteANEAndroidExt.asyncEvent("Still about to instantiate mUsbAmpMidiIn", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				IgniteANEAndroidExt.mUsbAmpMidiIn = new IgniteUsbMidiDriver(context);
				IgniteANEAndroidExt.mUsbAmpMidiIn.open();
				IgniteANEAndroidExt.mUsbInConnected = true;
				IgniteANEAndroidExt.asyncEvent("Instantiated mUsbAmpMidiIn", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		} catch (Exception e) {
			IgniteANEAndroidExt.asyncEvent("Error: "+e.toString(), IgniteStatus.ERROR, IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}

	}

    public void connectUsbOut(UsbDevice device, int interfaceIndex, int endpointIndex, Context context) {
		try {
			// Depends on mUsbAmpMidiIn from connectUsbIn; if that is null the call throws, the
			// catch reports it, and mUsbOutConnected stays false.
			Set<MidiOutputDevice> midiOutputDevices = IgniteANEAndroidExt.mUsbAmpMidiIn.getMidiOutputDevices(device);
			IgniteANEAndroidExt.asyncEvent("midiOutputDevices found via IgniteUsbMidiDriver: "+midiOutputDevices.size(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

			// Exactly one output device is used as is; zero or several fall back to building one
			// from the given interface and endpoint indexes.
			if (midiOutputDevices.size() == 1) {
				// the driver already found the output device
				IgniteANEAndroidExt.mUsbAmpMidiOut = midiOutputDevices.iterator().next();
			} else {
				// openDevice returns null when the device cannot be opened; the following toString
				// then throws and the connection fails through the catch.
				IgniteANEAndroidExt.mUsbConnection = IgniteANEAndroidExt.mUsbManager.openDevice(device);
				IgniteANEAndroidExt.asyncEvent("Got USB Connection: " + IgniteANEAndroidExt.mUsbConnection.toString(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

				IgniteANEAndroidExt.asyncEvent("About to instantiate USB interface", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				// An interface or endpoint index out of range throws here and is handled by the
				// catch, leaving the output flag false.
				IgniteANEAndroidExt.mUsbInterface = device.getInterface(interfaceIndex);
				IgniteANEAndroidExt.asyncEvent("USB interface endpoint count: " + IgniteANEAndroidExt.mUsbInterface.getEndpointCount(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

				IgniteANEAndroidExt.asyncEvent("About to instantiate USB endpoint", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				UsbEndpoint usbEnd = IgniteANEAndroidExt.mUsbInterface.getEndpoint(endpointIndex);
				IgniteANEAndroidExt.asyncEvent("USB endpoint created: " + usbEnd.toString(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

				IgniteANEAndroidExt.asyncEvent("About to instantiate mUsbAmpMidiOut", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				IgniteANEAndroidExt.mUsbAmpMidiOut = new MidiOutputDevice(device, IgniteANEAndroidExt.mUsbConnection, IgniteANEAndroidExt.mUsbInterface, usbEnd);
			}

			// Reached only when no step threw, on either path.
			IgniteANEAndroidExt.mUsbOutConnected = true;
			IgniteANEAndroidExt.asyncEvent("Instantiated mUsbAmpMidiOut", IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		} catch (Exception e){
			IgniteANEAndroidExt.asyncEvent("Error in connectUsbOut: " + e.toString(), IgniteStatus.ERROR, IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
	}

}
