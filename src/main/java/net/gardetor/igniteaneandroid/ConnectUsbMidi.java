package net.gardetor.igniteaneandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

/**
 * Started by ConnectToAmp to pair with a MIDI-compliant USB device: asks for permission to the
 * attached device named IgniteANEAndroidExt.mDeviceName and finishes. The answer arrives as a
 * broadcast that IgniteBroadcastReceiver handles.
 */
public class ConnectUsbMidi extends Activity {

	private static final String ACTION_USB_PERMISSION = "net.gardetor.igniteaneandroid.ConnectUsbMidi";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			IgniteANEAndroidExt.mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			UsbDevice device = IgniteANEAndroidExt.mUsbManager.getDeviceList().get(IgniteANEAndroidExt.mDeviceName);
			if (device != null) {
				Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
				// Mutable, so that the answer can carry the device and the grant.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
				IgniteANEAndroidExt.asyncEvent("Requesting permission for USB device " + device.getDeviceName(), IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				IgniteANEAndroidExt.mUsbManager.requestPermission(device, pendingIntent);
			} else {
				IgniteANEAndroidExt.asyncEvent("No USB device named " + IgniteANEAndroidExt.mDeviceName, IgniteStatus.ERROR, IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
			}
		} catch (Exception e) {
			IgniteANEAndroidExt.asyncEvent("Error: " + e.toString(), IgniteStatus.ERROR, IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		finish();
	}
}
