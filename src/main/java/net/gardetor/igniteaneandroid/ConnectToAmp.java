/*
 * Connects the app to an amp chosen from ActionScript, as a native-extension function. call()
 * stores the requested name or address and sets bit flags for how the amp can be reached:
 * Bluetooth classic, LE or dual from the scanned device list, and USB from a "~"-separated device
 * string. The flags select the path: a classic SPP connection (bond first, then a connect thread),
 * a USB MIDI activity, or Bluetooth LE. On the LE path a ServiceConnection and a broadcast
 * receiver are built once and kept in static fields of IgniteANEAndroidExt. The receiver then
 * tracks connection, service discovery, incoming data and write results. All shared state lives in
 * those static fields, and progress reaches ActionScript only through asyncEvent.
 */
package net.gardetor.igniteaneandroid;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class ConnectToAmp extends ListActivity implements FREFunction{
	public static final String TAG = "ConnectToAmp";				// for logging
	
	/**
	 * Overwritten on each call() with the application context of the FRE activity; connect() uses
	 * it to build the service intent. Receiver registration uses IgniteANEAndroidExt.appContext
	 * instead, which is a separate field.
	 */
	private static Context appContext;							// for the application context
	/**
	 * Set by call(); ConnectToAmpViaUSB reads its activity, so call() must run before any USB
	 * connect.
	 */
	private FREContext ctx = null;

	//********** Bluetooth settings **********
	private static int commsTypeNone = 0;
	/**
	 * Each type is its own power of two, so matches add into mMatchedCommsType and are tested with
	 * a bitwise and; a dual-mode amp that is also listed as USB gives 8 + 1 = 9.
	 */
	private static int commsTypeUsb = 1;
	private static int commsTypeBTClassic = 2;
	private static int commsTypeBtle = 4;
	private static int commsTypeBTDual = 8;
	/**
	 * Rebuilt from zero by GetAmpConnectionType on every call(), then read once by call() to
	 * choose the connection path.
	 */
	private int mMatchedCommsType = 0;
	/**
	 * Static so it outlives instances; compared by identity with the current application context
	 * to decide whether the classic receivers need registering.
	 */
	private static Context btClassicReceiversContext = null;		// where the classic receivers are registered

	/**
	 * The UUID of the standard Bluetooth Client Characteristic Configuration descriptor, the
	 * descriptor that turns a characteristic's notifications on or off.
	 */
	protected static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Builds the filter for the events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private static IntentFilter makeGattUpdateIntentFilter() {
		// The receiver built in setUpGattUpdateReceiver compares actions against these exact
		// strings, so a broadcast reaches its branch only if its action string appears both here
		// and there.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("android.bluetooth.device.action.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("android.bluetooth.device.action.ACTION_DATA_WRITE_SUCCESS");
		intentFilter.addAction("android.bluetooth.device.action.ACTION_DATA_WRITE_FAIL");
		intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");			// Data incoming!
		return intentFilter;
	}
	
	//**************************************************
	//*
	//*  		ConnectToAmp:call() method called from AS world
	//*
	//**************************************************
    @Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Both fields are refreshed on every call, so later helpers always work with the most
		// recent FRE context.
		ctx = context;
		appContext = ctx.getActivity().getApplicationContext();

		try {
			// args[0] holds the amp's name or address. If it is missing or not a string, the
			// exception is caught and mDeviceName keeps its previous value.
			IgniteANEAndroidExt.mDeviceName = args[0].getAsString();
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mDeviceName = " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		context.dispatchStatusEventAsync("ConnectToAmp", "IgniteInfo");
		IgniteANEAndroidExt.asyncEvent("ConnectToAmp.call", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

		//******* Make sure we don't try to use Bluetooth Classic SPP if the connection to the Amp is only BLE
		GetAmpConnectionType(IgniteANEAndroidExt.mDeviceName);
		// The matched flags decide below which of the three connection paths run.
		IgniteANEAndroidExt.asyncEvent("mMatchedCommsType = " + mMatchedCommsType, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		
		// Classic SPP is used only if the matched flags include classic or dual and
		// useBTClassicSpp is set. The USB check below is independent, so both can run. Bluetooth
		// LE is used where USB is not: without classic SPP, or for an amp that has only LE.
		if( ( (mMatchedCommsType & commsTypeBTClassic) > 0 || (mMatchedCommsType & commsTypeBTDual) > 0) && IgniteANEAndroidExt.useBTClassicSpp) {
			IgniteANEAndroidExt.asyncEvent("About to call DoConnectToAmpClassic()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			DoConnectToAmpClassic();
		}
		// Worked cases: 9 (dual plus USB) with useBTClassicSpp set runs the classic path and then
		// the USB branch. 4 (LE only) skips classic and takes the LE branch. 0 (not found) takes
		// the LE branch only when useBTClassicSpp is false; otherwise nothing is started.
		if( (mMatchedCommsType & commsTypeUsb) > 0) {
			DoConnectToAmp();
		}
		else if(!IgniteANEAndroidExt.useBTClassicSpp || (mMatchedCommsType & commsTypeBtle) > 0) {
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mServiceConnection = " + IgniteANEAndroidExt.mServiceConnection, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			// The service connection and the receiver are prepared before DoConnectToAmp, so the
			// connect and discovery broadcasts sent by the service already have a registered
			// receiver.
			setUpServiceConnection();
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mServiceConnection = " + IgniteANEAndroidExt.mServiceConnection, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mGattUpdateReceiver = " + IgniteANEAndroidExt.mGattUpdateReceiver, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			setUpGattUpdateReceiver();
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mGattUpdateReceiver = " + IgniteANEAndroidExt.mGattUpdateReceiver, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("About to call DoConnectToAmp()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			DoConnectToAmp();
		}
		// Always returns null to ActionScript; outcomes arrive later as asyncEvent events.
		return null;
	}
	
	//**************************************************
	//*
	//*  		Connects to the GATT server hosted on the
	//*  	Bluetooth LE device.
	//*
	//* @param address
	//*            The device address of the destination device.
	//* @return Always false; the connection result arrives asynchronously.
	//**************************************************
	public boolean connect(String address) {
		// Without an adapter or an address nothing is attempted and only a warning is logged.
		if ((IgniteANEAndroidExt.mBluetoothAdapter != null) && (address != null)) {
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			if (IgniteANEAndroidExt.mBluetoothLeService == null) {
				IgniteANEAndroidExt.asyncEvent("Recreating IgniteANEAndroidExt.mBluetoothLeService", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				try
				{
					Intent gattServiceIntent = new Intent(appContext, BluetoothLeService.class);
					// startService only asks for the service to start. The field is re-read
					// afterwards, and initialize() runs only if it has become non-null.
					startService(gattServiceIntent);	
				}
				catch(Exception e)
				{
					IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.ConnectToAmp.connect error:" + e.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
				}
				IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				if(IgniteANEAndroidExt.mBluetoothLeService != null)
				{
					IgniteANEAndroidExt.mBluetoothLeService.initialize();	
				}
			}

			IgniteANEAndroidExt.asyncEvent("Trying connect to address " + address, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			// If mBluetoothLeService is still null here, the call throws. The exception leaves
			// connect() and is reported as an IgniteError by ConnectToAmpViaBluetooth.
			IgniteANEAndroidExt.mBluetoothLeService.connect(address);
		} else {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
		}
		return false;
	}

	/**
	 * Bluetooth matching compares device addresses only, while the USB part compares
	 * IgniteANEAndroidExt.mDeviceName. call() passes that same value as ampName. Example:
	 * mUsbDevices "AmpA~AmpB" with name "AmpB" splits into two entries, matches the second and
	 * adds 1.
	 */
	private void GetAmpConnectionType(String ampName) {
		// Cleared first so flags from an earlier call never carry over.
		mMatchedCommsType = commsTypeNone;
		for (BluetoothDevice amp : IgniteANEAndroidExt.btleAmps) {
			if(amp.getAddress() != null) {
				if(amp.getAddress().equals(ampName)) {
					// getType() returns a single value, so each matching device adds at most one
					// of these flags; an unknown type adds nothing.
					if(amp.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
						mMatchedCommsType += commsTypeBTDual;
					}
					if(amp.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
						mMatchedCommsType += commsTypeBtle;
					}
					if(amp.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
						mMatchedCommsType += commsTypeBTClassic;
					}
				}
			}
		}
		// A null or empty string skips USB matching. split treats "~" as a literal separator and
		// drops trailing empty entries.
		if(IgniteANEAndroidExt.mUsbDevices != null && IgniteANEAndroidExt.mUsbDevices.length() > 0) {
			String[] usbAmps = IgniteANEAndroidExt.mUsbDevices.split("~");
			if(usbAmps.length > 0) {
				for(int i = 0; i < usbAmps.length; i++) {
					if (IgniteANEAndroidExt.mDeviceName.equals(usbAmps[i])) {
						mMatchedCommsType += commsTypeUsb;
					}
				}
			}
		}
		IgniteANEAndroidExt.asyncEvent("ConnectToAmp.AmpConnectionType = " + mMatchedCommsType, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}

	/**
	 * The Bluetooth list is searched first, by name or address. The first match connects and
	 * returns, so USB is then never tried. Otherwise every USB entry equal to the requested name
	 * launches the USB activity, once per duplicate entry.
	 */
	private void DoConnectToAmp()
	{
        try {
			// Cleared so that a device picked by an earlier call is not kept when this search
			// finds nothing.
			IgniteANEAndroidExt.mBluetoothDevice = null;
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mDeviceName = " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			for (BluetoothDevice amp : IgniteANEAndroidExt.btleAmps) {
				// A device whose name is null is logged and skipped, even if its address would
				// match.
				if(amp.getName() != null) {
					// if this is the name of the requested Amp, or its address, as for an LE-only amp
					if (amp.getName().equals(IgniteANEAndroidExt.mDeviceName) || amp.getAddress().equals(IgniteANEAndroidExt.mDeviceName)) {
						IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						IgniteANEAndroidExt.asyncEvent("About to call ConnectToAmpViaBluetooth()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						ConnectToAmpViaBluetooth(amp);
						return;
					}
				}
				else
				{
					IgniteANEAndroidExt.asyncEvent("ERROR amp.getName() = " + amp.getName(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}
			}
			if(IgniteANEAndroidExt.mBluetoothDevice == null)
			{
				IgniteANEAndroidExt.asyncEvent("Requested device not found as Bluetooth: " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			}
			if(IgniteANEAndroidExt.mUsbDevices != null && IgniteANEAndroidExt.mUsbDevices.length() > 0) {
				String[] usbAmps = IgniteANEAndroidExt.mUsbDevices.split("~");
				if(usbAmps.length > 0) {
					for(int i = 0; i < usbAmps.length; i++)
					{
						if (IgniteANEAndroidExt.mDeviceName.equals(usbAmps[i]))
						{
							IgniteANEAndroidExt.asyncEvent("Requested device found as USB: " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
							IgniteANEAndroidExt.asyncEvent("[Debug]Connect to: " + IgniteANEAndroidExt.mDeviceName, "IgniteEvent",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL );
							ConnectToAmpViaUSB(IgniteANEAndroidExt.mDeviceName);
						}
					}
				}
			}
		} catch (ActivityNotFoundException anfe) {
			// Any failure is only printed; no failure event is sent to ActionScript from this
			// method.
			anfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//**************************************************
	//*
	//*  		Connect to the amp with a USB MIDI cable
	//*
	//**************************************************
	public FREObject ConnectToAmpViaUSB(String usbAmpName) {
		// Needs ctx from call(). Returns null whether or not the activity started, and errors are
		// reported as IgniteError.
		try{
			IgniteANEAndroidExt.asyncEvent("Connect to USB Amp: " + usbAmpName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("Setting up intent for ConnectUsbMidi", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

			//invoke activity ConnectUsbMidi to pair with midi compliant devices
			Activity currentActivity = ctx.getActivity();
			// A null activity from ctx makes this line throw, and the outer catch reports it.
			IgniteANEAndroidExt.asyncEvent("currentActivity = " + currentActivity.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

			Intent connectIntent = new Intent(currentActivity, ConnectUsbMidi.class);
			// With FLAG_ACTIVITY_NEW_TASK, Android delivers a cancelled result for this request at
			// once rather than waiting for ConnectUsbMidi to finish.
			connectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code lets the receiving activity recognise this result among others.
			currentActivity.startActivityForResult(connectIntent, IgniteANEAndroidExt.CONNECT_USB_REQUEST);

			IgniteANEAndroidExt.asyncEvent("Started activity for ConnectUsbMidi", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		}catch(Exception e){
			IgniteANEAndroidExt.asyncEvent("Error: " + e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		return null;
	}
	
	//**************************************************
	//*
	//*  		Connect to the amp with bluetooth
	//*
	//**************************************************
	public FREObject ConnectToAmpViaBluetooth(BluetoothDevice amp) {
		FREObject result = null;
		try	{
			IgniteANEAndroidExt.asyncEvent("ConnectToAmpViaBluetooth", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			// The device and its address are stored before connecting, because onServiceConnected
			// later connects to whatever mDeviceAddress holds at that moment.
			IgniteANEAndroidExt.mBluetoothDevice = amp;
			IgniteANEAndroidExt.mDeviceAddress = amp.getAddress();
			IgniteANEAndroidExt.asyncEvent("mDeviceAddress = " + IgniteANEAndroidExt.mDeviceAddress, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("Try to connect to bluetooth device at " + IgniteANEAndroidExt.mDeviceAddress.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.asyncEvent("About to call connect()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			connect(IgniteANEAndroidExt.mDeviceAddress);
			// Reached only if connect() did not throw; on failure the method returns null instead.
			result = FREObject.newObject("ConnectToAmp initiated.");
		} catch (Exception e) {
			IgniteANEAndroidExt.asyncEvent("Error: " + e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		return result;
	}
	
	/**
	 * Returns true once the service's setCharacteristicNotification call returns without throwing.
	 * If several services share the UUID, the last one's characteristic is used, and a null
	 * service field also ends in false.
	 */
	public boolean setCharacteristicNotification(final BluetoothDevice mDevice, final UUID mService, final UUID UUID_NOTIFY, final boolean enable) {
    	// Always true, so the debug line is always logged.
    	Boolean IS_DEBUG = true;
    	boolean r = false;
    	try {
    	    if (IS_DEBUG) Log.d(TAG, "setCharacteristicNotification(device=" + mDevice.getName() + mDevice.getAddress() + ", UUID=" + UUID_NOTIFY + ", enable=" + enable + " )");
			// The characteristic is the one discovered in mService. Without it the call below
			// throws, and false is returned.
			BluetoothGattCharacteristic c = null;
			for (BluetoothGattService s : IgniteANEAndroidExt.mBluetoothLeService.getSupportedGattServices()) {
				if (s.getUuid().equals(mService)) c = s.getCharacteristic(UUID_NOTIFY);
			}
			IgniteANEAndroidExt.mBluetoothLeService.setCharacteristicNotification(c, enable);
			r = true;
	    } catch(Exception e){
	    	 e.printStackTrace();
	    	IgniteANEAndroidExt.asyncEvent("Error: " + e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
	    }
	    return r;
	}
	
	//**************************************************
	//*
	//* 	Code to manage Service lifecycle.
	//*  	Connects to bluetooth amp
	//*
	//**************************************************
	public Boolean setUpServiceConnection() {
		// Builds the ServiceConnection only once and keeps it in a static field; no binding
		// happens here, and the method always returns true.
		IgniteANEAndroidExt.asyncEvent("ConnectToAmp.setUpServiceConnection()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		Boolean result = true;
		if (IgniteANEAndroidExt.mServiceConnection == null) {
			IgniteANEAndroidExt.asyncEvent("About to create IgniteANEAndroidExt.mServiceConnection...", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			IgniteANEAndroidExt.mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder service) {
					IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mServiceConnection.onServiceConnected", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					// The cast requires the binder to be BluetoothLeService's LocalBinder; any
					// other binder throws here.
					IgniteANEAndroidExt.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
					IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService 333 = " + IgniteANEAndroidExt.mBluetoothLeService, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					
					// Without an initialized service there is nothing to connect with.
					if (!IgniteANEAndroidExt.mBluetoothLeService.initialize()) {
						Log.e(TAG, "Unable to initialize Bluetooth");
						// finish() acts on this ListActivity instance, and no connect is
						// attempted.
						finish();
						return;
					}
					IgniteANEAndroidExt.asyncEvent("About to call mBluetoothLeService.connect...", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					// Automatically connects to the device upon successful start-up initialization.
					IgniteANEAndroidExt.mBluetoothLeService.connect(IgniteANEAndroidExt.mDeviceAddress);
				}
	
				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					// Only logs; mBluetoothLeService keeps the old reference after the service
					// disconnects.
					IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mServiceConnection.onServiceDisconnected", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}
			};
		}
		return result;
	}

	/**
	 * Only the service whose UUID equals mAmpServiceUUID is searched, and compareTo == 0 means
	 * equal UUIDs. The else-if chain assigns each characteristic to at most one field. Nothing is
	 * cleared first, so an absent characteristic leaves the value from an earlier discovery.
	 */
	private void cacheGattServices(List<BluetoothGattService> supportedGattServices) {
		for (BluetoothGattService gattService : supportedGattServices) {
			IgniteANEAndroidExt.asyncEvent("Service: " + gattService.getUuid().toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			if(gattService.getUuid().compareTo(IgniteANEAndroidExt.mAmpServiceUUID) == 0) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for(BluetoothGattCharacteristic gattCharacteristic:  gattCharacteristics)
				{
					IgniteANEAndroidExt.asyncEvent("Characteristic: " + gattCharacteristic.getUuid().toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					if(gattCharacteristic.getUuid().compareTo(IgniteANEAndroidExt.mAmpNotifyCharacteristicUUID) == 0) {
						IgniteANEAndroidExt.asyncEvent("Caching mAmpNotifyCharacteristic", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						IgniteANEAndroidExt.mAmpNotifyCharacteristic = gattCharacteristic;
					}
					else if(gattCharacteristic.getUuid().compareTo(IgniteANEAndroidExt.mAmpWriteWithoutResponseCharacteristicUUID) == 0) {
						IgniteANEAndroidExt.asyncEvent("Caching mAmpWriteWithoutResponseCharacteristic", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						IgniteANEAndroidExt.mAmpWriteWithoutResponseCharacteristic = gattCharacteristic;
					}
					else if(gattCharacteristic.getUuid().compareTo(IgniteANEAndroidExt.mAmpWriteWithResponseCharacteristicUUID) == 0) {
						IgniteANEAndroidExt.asyncEvent("Caching mAmpWriteWithResponseCharacteristic", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						IgniteANEAndroidExt.mAmpWriteWithResponseCharacteristic = gattCharacteristic;
					}
				}
			}
		}
	}
	
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    // This can be a result of read or notification operations.
	public Boolean setUpGattUpdateReceiver() {
		// Creates and registers the receiver once. Later calls find the field set and return true
		// without registering again. A failed registration returns false but leaves the field set,
		// so no later call retries.
		Boolean result = true;
		if (IgniteANEAndroidExt.mGattUpdateReceiver == null) {
			IgniteANEAndroidExt.mGattUpdateReceiver = new BroadcastReceiver() {
				
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            // Every branch runs inside the try, so an exception is sent as an IgniteError
		            // instead of escaping onReceive.
		            final String action = intent.getAction();
					IgniteANEAndroidExt.asyncEvent("mGattUpdateReceiver.onReceive: action = " + action, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
					try{
			            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action) 
			            		|| "android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
			            	// Connection is marked, [AmpConnected] is sent, then service discovery
			            	// starts; its result comes back as the services-discovered action.
			            	IgniteANEAndroidExt.mIsConnected = true;
			            	IgniteANEAndroidExt.mConnectionType = IgniteANEAndroidExt.ConnectionType.BLUETOOTH;
			                IgniteANEAndroidExt.asyncEvent("[AmpConnected]", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
			            	Boolean discoverCallOK = IgniteANEAndroidExt.mBluetoothLeService.discoverServices();
			            	IgniteANEAndroidExt.asyncEvent("mBluetoothLeService.discoverServices() call made OK = " + discoverCallOK, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
			            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
			            		|| "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
			            	IgniteANEAndroidExt.mIsConnected = false;
			            	IgniteANEAndroidExt.mConnectionType = IgniteANEAndroidExt.ConnectionType.NONE;
				            IgniteANEAndroidExt.asyncEvent("[AmpDisconnected]", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
			            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)
			            		|| "android.bluetooth.device.action.ACL_SERVICES_DISCOVERED".equals(action)) {
			            	// Characteristics are cached first because enabling notify needs the
			            	// cached notify characteristic; if none was found, notify stays off.
			            	cacheGattServices(IgniteANEAndroidExt.mBluetoothLeService.getSupportedGattServices());
			            	if(IgniteANEAndroidExt.mAmpNotifyCharacteristic != null) {
			            		IgniteANEAndroidExt.asyncEvent("Turn on notify.", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
			            		IgniteANEAndroidExt.mBluetoothLeService.setCharacteristicNotification(IgniteANEAndroidExt.mAmpNotifyCharacteristic, true);
			            	}
			            	IgniteANEAndroidExt.mIsConnected = true;			                 
			            } else if ("android.bluetooth.device.action.ACTION_DATA_AVAILABLE".equals(action)) {						// Data incoming!!
			                // The payload is forwarded as a string extra behind the [MidiMsg] tag;
			                // a missing extra is sent as "[MidiMsg]null".
			                IgniteANEAndroidExt.asyncEvent("[MidiMsg]" + intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"), "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
			            } else if ("android.bluetooth.device.action.ACTION_DATA_WRITE_SUCCESS".equals(action)) {
			            	// The flag is cleared on success and on failure alike, so a failed
			            	// write does not leave it set.
			            	IgniteANEAndroidExt.mWritingCharacteristic = false;
			            	IgniteANEAndroidExt.asyncEvent("BluetoothLeService.BluetoothGattCallback.onCharacteristicWrite SUCCESS", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			            } else if ("android.bluetooth.device.action.ACTION_DATA_WRITE_FAIL".equals(action)) {
			            	IgniteANEAndroidExt.mWritingCharacteristic = false;
			            	IgniteANEAndroidExt.asyncEvent("BluetoothLeService.BluetoothGattCallback.onCharacteristicWrite FAIL", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			            }	else {
			            	IgniteANEAndroidExt.asyncEvent("UNKNOWN ACTION: " + action, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);			            	
			            }
					}catch(Exception e){
						IgniteANEAndroidExt.asyncEvent(e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
					}

		        }
		    };

			if (IgniteANEAndroidExt.mGattUpdateReceiver != null) {
				IgniteANEAndroidExt.asyncEvent("Try to registerReceiver", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

				IgniteANEAndroidExt.mIntentFilter = makeGattUpdateIntentFilter();
				IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mGattUpdateReceiver = " + IgniteANEAndroidExt.mGattUpdateReceiver.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mIntentFilter = " + IgniteANEAndroidExt.mIntentFilter.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				try {
					// The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33;
					// it stops other apps from sending broadcasts to this receiver. Older versions
					// use the two-argument form.
					if (Build.VERSION.SDK_INT >= 33) {
						IgniteANEAndroidExt.appContext.registerReceiver(IgniteANEAndroidExt.mGattUpdateReceiver, IgniteANEAndroidExt.mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
					} else {
						IgniteANEAndroidExt.appContext.registerReceiver(IgniteANEAndroidExt.mGattUpdateReceiver, IgniteANEAndroidExt.mIntentFilter);
					}
				}
				catch(Exception e)
				{
					IgniteANEAndroidExt.asyncEvent("Error registering receiver!" + e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
					result = false;
				}
			}else
			{
				result = false;
				IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mGattUpdateReceiver is null!", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			}
		}
		return result;
	}
	
	/**
	 * Matches by address only; the first match connects and returns. Any exception is reported and
	 * followed by an [AmpConnectionFailed] event.
	 */
	private void DoConnectToAmpClassic()
	{
        try {
    		// The receivers are registered on the first call only.
    		registerBtClassicConnectionReceivers();
        	
			// connectToAmpViaBluetoothClassic never sets this field, so it stays null on this
			// path.
			IgniteANEAndroidExt.mBluetoothDevice = null;
			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mDeviceName = " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			for (BluetoothDevice amp : IgniteANEAndroidExt.btleAmps) {
				if(amp.getAddress() != null) {
					if (amp.getAddress().equals(IgniteANEAndroidExt.mDeviceName)) {
						IgniteANEAndroidExt.asyncEvent("About to call connectToAmpViaBluetoothClassic()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
						connectToAmpViaBluetoothClassic(amp);
						return;
					}
				}
				else
				{
					// Entries with a null address are logged by name and skipped.
					IgniteANEAndroidExt.asyncEvent("ERROR amp.getName() = " + amp.getName(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}
			}
			if(IgniteANEAndroidExt.mBluetoothDevice == null)
			{
				IgniteANEAndroidExt.asyncEvent("Requested device not found as Bluetooth: " + IgniteANEAndroidExt.mDeviceName, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			}
		} catch (Exception e) {
			IgniteANEAndroidExt.asyncEvent(e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
			IgniteANEAndroidExt.asyncEvent("[AmpConnectionFailed]", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
		}
	}
	    
	/**
	 * Unbonded classic or dual devices are paired, and bonded ones start the connect thread. For
	 * example, a device in BOND_BONDING, or an unbonded LE-only device, gets neither.
	 */
	private void connectToAmpViaBluetoothClassic(BluetoothDevice ampDevice) {	
		//Check if the device is bonded
		if(ampDevice.getBondState() == BluetoothDevice.BOND_NONE && (ampDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC 
				|| ampDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
			//If not bonded, bond with the device
			pairDevice(ampDevice);
		}
		else if(ampDevice.getBondState() == BluetoothDevice.BOND_BONDED){
			//If bonded, start the connection thread
			IgniteANEAndroidExt.mConnect = new IgniteANEAndroidExt.ConnectThread(ampDevice, IgniteANEAndroidExt.mBTHandler);
			// The thread is kept in a static field, so the rest of the extension can reach the
			// active classic connection.
			IgniteANEAndroidExt.mConnect.start();
		}
	}
	
	private void pairDevice(BluetoothDevice ampDevice) {
		Log.i("Log", "The device : "+ ampDevice.toString());
		Boolean isBonded=false;
		try {
			// createBond returns true when bonding has begun, not necessarily when it has
			// finished.
			isBonded = createBond(ampDevice);

			if(isBonded) {
				// Re-checks the bond state, so the connect thread starts here only if the bond is
				// already BOND_BONDED.
				connectToAmpViaBluetoothClassic(ampDevice);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logs false when createBond threw or reported an immediate failure.
		Log.i("Log", "The bond is created: "+isBonded);
	}

	public boolean createBond(BluetoothDevice btDevice) throws Exception {
		// Calls BluetoothDevice.createBond() through reflection
		Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
		// Looks up the public no-argument createBond() and calls it on btDevice. Lookup and
		// invocation errors go to the caller, which is pairDevice.
		Method createBondMethod = class1.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	private void registerBtClassicConnectionReceivers() {
		// A receiver registered twice on one context would get each broadcast twice.
		if (btClassicReceiversContext == IgniteANEAndroidExt.appContext) return;
    	// Register for broadcasts when a classic device connects
		try {
			// Neither receiver is marked registered until both calls succeed. If the second
			// throws, the next call registers the first again on the same context.
			IgniteANEAndroidExt.appContext.registerReceiver(IgniteANEAndroidExt.mBtClassicConnectedReceiver, IgniteANEAndroidExt.mBtClassicConnectedFilter);
			// Register for broadcasts when a classic device disconnects
			IgniteANEAndroidExt.appContext.registerReceiver(IgniteANEAndroidExt.mBtClassicDisconnectedReceiver, IgniteANEAndroidExt.mBtClassicDisconnectedFilter);	
			btClassicReceiversContext = IgniteANEAndroidExt.appContext;
		}catch (IllegalArgumentException e) {
			IgniteANEAndroidExt.asyncEvent("Error registering receiver!" + e.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
	}
}
