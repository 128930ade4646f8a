/*
 * An activity that scans USB when created: it logs every accessory and device through
 * IgniteANEAndroidExt.asyncEvent and collects the names of devices whose vendor and product IDs
 * match IgniteANEAndroidExt.CodeUsbVendorId and CodeUsbProductId. Its finally block then stores a
 * non-empty list in IgniteANEAndroidExt.mUsbDevices, returns the list as the "USB_Devices" extra
 * with RESULT_OK and finishes, so a caller gets a result even when the scan throws.
 * getUsbDeviceInfo is the only place that registers mUsbReceiver. It requests permission for the
 * device, then reads the manufacturer and product strings straight from the device with control
 * transfers.
 */
package net.gardetor.igniteaneandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class ScanUSB extends Activity {

	/**
	 * Built in getUsbDeviceInfo as a broadcast with ACTION_USB_PERMISSION, which is the action
	 * mUsbReceiver filters on.
	 */
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	/**
	 * Acts only on ACTION_USB_PERMISSION and logs only denials; a granted permission produces no
	 * event.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A missing EXTRA_PERMISSION_GRANTED reads as false, so it is reported as a
					// denial too.
					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						IgniteANEAndroidExt.asyncEvent("permission denied for device " + device, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Declared outside the try so the finally block can still read it after an exception; if
		// nothing matches it stays empty and the result extra is "".
		StringBuilder ampDeviceList = new StringBuilder();
		
		try {
			super.onCreate(savedInstanceState);
			IgniteANEAndroidExt.asyncEvent("ScanUSB.onCreate()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			if (usbManager != null) {
				UsbAccessory[] accessoryList = usbManager.getAccessoryList();
				if (accessoryList != null) {
					if (accessoryList.length > 0) {
						IgniteANEAndroidExt.asyncEvent("accessoryList = " + accessoryList.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						// Only the first accessory gets a permission request, and no PendingIntent
						// is passed here, unlike in getUsbDeviceInfo.
						UsbAccessory accessory = accessoryList[0];
						usbManager.requestPermission(accessory, null);
					}
					else {
						IgniteANEAndroidExt.asyncEvent("No USB accessories found (accessoryList.length == 0)", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					}
				}
				else {
					IgniteANEAndroidExt.asyncEvent("No USB accessories found (accessoryList == null)", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}

				HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
				if (deviceMap != null) {
					if (deviceMap.size() > 0) {
						IgniteANEAndroidExt.asyncEvent("deviceMap = " + deviceMap.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					    Iterator<UsbDevice> deviter = deviceMap.values().iterator();
					    while(deviter.hasNext()){
					        UsbDevice d = deviter.next();
					        // Each ID is printed as uppercase hex padded to four digits, e.g.
					        // vendor 4660 gives "1234"; a larger ID simply widens its field.
					        IgniteANEAndroidExt.asyncEvent("Found USB device: " + d.getDeviceName() + "  " + String.format("%04X:%04X:%04X", d.getVendorId(), d.getProductId(), d.getDeviceId()), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			        			  
		        			// Both IDs must match; a device that matches only one of them falls to
		        			// the ignore branch.
		        			if(d.getVendorId() == IgniteANEAndroidExt.CodeUsbVendorId && d.getProductId() == IgniteANEAndroidExt.CodeUsbProductId){
		        				IgniteANEAndroidExt.asyncEvent("Found CODE device: " + d.getDeviceName() + " (" + d.getVendorId() + "." + d.getProductId() + "." + d.getDeviceId() + ")", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		        				// A '~' goes between matching devices only, e.g. two give "name1~name2".
		        				if (ampDeviceList.length() > 0) ampDeviceList.append('~');
		        			    ampDeviceList.append(d.getDeviceName());
		        			}
		        			else {
		        				IgniteANEAndroidExt.asyncEvent("Ignoring non-CODE device: " + d.getDeviceName() + " (" + d.getVendorId() + "." + d.getProductId() + "." + d.getDeviceId() + ")", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		        			}
						}
					}
			        else {
						IgniteANEAndroidExt.asyncEvent("No USB devices found (deviceMap.size() == 0)", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					}
				}
				else {
					IgniteANEAndroidExt.asyncEvent("No USB devices found (deviceMap == null)", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}
			}
			else {
				IgniteANEAndroidExt.asyncEvent("Failed to instantiate USBManager", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			}
		}
		catch (Exception ex){
			IgniteANEAndroidExt.asyncEvent("Error: " + ex.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		finally {
			
			// Only a non-empty list overwrites mUsbDevices, so a scan that finds nothing keeps
			// whatever value was stored before.
			if (ampDeviceList.length() > 0) IgniteANEAndroidExt.mUsbDevices = ampDeviceList.toString();
		
			Intent i = new Intent();	
			i.putExtra("USB_Devices", ampDeviceList.toString());
			
			// RESULT_OK is sent on every path, including errors and empty scans, so the caller
			// must tell these cases apart by an empty "USB_Devices" string.
			setResult(Activity.RESULT_OK, i);
			IgniteANEAndroidExt.asyncEvent("setResult to " + ampDeviceList.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

			IgniteANEAndroidExt.asyncEvent("About to finish() in ScanUSB.onCreate()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			// Called from onCreate itself, so the activity closes as soon as the scan ends.
			finish();
	
		}
		
	}
	
	/**
	 * These values follow the USB standard: descriptor type 3 is a string and request 6 is
	 * GET_DESCRIPTOR. They combine into wValue as (3 << 8) | index, e.g. index 1 gives 0x0301.
	 */
	protected static final int LIBUSB_DT_STRING = 0x03;
	protected static final int STD_USB_REQUEST_GET_DESCRIPTOR = 0x06;

	
	/**
	 * Builds a multi-line text report on one device. The permission request is asynchronous and
	 * the method goes on at once, so the "Permission:" line and openDevice reflect the state at
	 * the time of the call.
	 */
	private String getUsbDeviceInfo(UsbManager prmUsbManager, UsbDevice prmUsbDevice){

		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
	    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(mUsbReceiver, filter);

		StringBuilder txtINFO = new StringBuilder();
	
		String manufacturer = "";
		String product = "";
		String serial = "";
	
		prmUsbManager.requestPermission(prmUsbDevice, mPermissionIntent);
	
		txtINFO.append("Model:" + prmUsbDevice.getDeviceName() + "\n");
		txtINFO.append("DeviceId:" + prmUsbDevice.getDeviceId() + "\n");
		txtINFO.append("VendorId:" + prmUsbDevice.getVendorId() + "\n");
		txtINFO.append("ProductId:" + prmUsbDevice.getProductId() + "\n");
		txtINFO.append("Class:" + prmUsbDevice.getDeviceClass() + "\n");
		txtINFO.append("Subclass:" + prmUsbDevice.getDeviceSubclass() + "\n");
		txtINFO.append("Protocol:" + prmUsbDevice.getDeviceProtocol() + "\n");
		// Only interface 0 is queried and later claimed.
		UsbInterface intf = prmUsbDevice.getInterface(0);
		int endpoints = intf.getEndpointCount();
		txtINFO.append("Endpoints:" + endpoints + "\n");
		txtINFO.append("Permission:" + Boolean.toString(prmUsbManager.hasPermission(prmUsbDevice)) + "\n");


		// A null connection skips the descriptor reads, so manufacturer, product and serial are
		// logged as "".
		UsbDeviceConnection connection = prmUsbManager.openDevice(prmUsbDevice);
		if (connection == null){
		    txtINFO.append("(unable to establish connection)" + "\n");
		}
		else {
	        // With force set to true, a kernel driver bound to the interface is detached so this
	        // connection can claim it.
	        connection.claimInterface(intf, true);
            byte[] rawDescs = connection.getRawDescriptors();
		
	          try {
		            byte[] buffer = new byte[255];
		            // iManufacturer and iProduct string indexes in the device descriptor
		            int idxMan = rawDescs[14]; 
		            int idxPrd = rawDescs[15];
		            // Returns the number of bytes read into the 255-byte buffer; a timeout of 0
		            // waits with no limit.
		            int rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, STD_USB_REQUEST_GET_DESCRIPTOR, (LIBUSB_DT_STRING << 8) | idxMan, 0, buffer, 0xFF, 0);
		            // A string descriptor starts with a length byte and a type byte, so the text
		            // begins at offset 2. For example, rdo = 10 leaves 8 bytes, which decode to 4
		            // UTF-16LE characters.
		            manufacturer = new String(buffer, 2, rdo-2, "UTF-16LE");
		            rdo = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD, STD_USB_REQUEST_GET_DESCRIPTOR,(LIBUSB_DT_STRING << 8) | idxPrd, 0, buffer, 0xFF, 0);
		            product = new String(buffer, 2, rdo-2, "UTF-16LE");
	          } 
	          catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
	          }
            	   
	          serial = connection.getSerial();
	          
	          txtINFO.append("Manufacturer:" + manufacturer + "\n");
	          txtINFO.append("Product:" + product +"\n");
	          txtINFO.append("Serial#:" + serial + "\n");
	          txtINFO.append("------------------------------------" + "\n");
		}
	
		IgniteANEAndroidExt.asyncEvent("getUsbDeviceInfo() " +txtINFO.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		IgniteANEAndroidExt.asyncEvent("getUsbDeviceInfo() manufacturer = " + manufacturer, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		IgniteANEAndroidExt.asyncEvent("getUsbDeviceInfo() product = " + product, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		IgniteANEAndroidExt.asyncEvent("getUsbDeviceInfo() serial = " + serial, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

		return txtINFO.toString();
	}
}
