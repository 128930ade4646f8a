/*
 * Holds the shared static state of a native extension (FREExtension) that sends bytes to an
 * amplifier and receives them back over Bluetooth Classic SPP, Bluetooth LE or USB. Outgoing
 * values enter through writeSettingValue or writeDelayValue, which collapse or pair messages. They
 * then go either to the SPP ConnectedThread or to writeCharacteristic on the LE service, chosen by
 * useBTClassicSpp. For SPP, ConnectThread opens an RFCOMM socket and hands it to ConnectedThread,
 * whose read loop posts chunks to mBTHandler; the handler rebuilds SysEx payloads ending in 0xF7
 * into mSysExQueueIn and reports other bytes as events. Reports to the host go through asyncEvent,
 * filtered by mDebugLevel, and initialize must run before the queues and caches are used.
 */
package net.gardetor.igniteaneandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class IgniteANEAndroidExt implements FREExtension {
	public static final String TAG = "IgniteANEAndroidExt";

	/**
	 * Target of every asyncEvent dispatch; while it is null the dispatch throws and is caught
	 * there, so events are dropped instead of propagating.
	 */
	public static FREContext extensionContext;
	public static Context appContext;

	/**
	 * Cleared by SysExCompleteCheck each time an incoming SysEx payload is completed.
	 */
	public static Boolean mSysExResponsePending = false;

	public static final String LIST_NAME = "NAME";
	public static final String LIST_UUID = "UUID";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * asyncEvent sends only events whose level is at most this value, so with the NORMAL default,
	 * VERBOSE events are dropped.
	 */
	public static int mDebugLevel = IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL;
	/**
	 * Lower numbers are more important; REQUIRED (0) passes at any non-negative mDebugLevel.
	 */
	public static final int DEBUG_LEVEL_REQUIRED = 0;
	public static final int DEBUG_LEVEL_ERRORS = 1;
	public static final int DEBUG_LEVEL_TERSE = 2;
	public static final int DEBUG_LEVEL_NORMAL = 3;
	public static final int DEBUG_LEVEL_VERBOSE = 4;
	public static BluetoothLeService mBluetoothLeService;
	public static UsbManager mUsbManager;
	public static IgniteUsbMidiDriver mUsbAmpMidiIn;
	public static MidiOutputDevice mUsbAmpMidiOut;
	public static UsbEndpoint mUsbEndpoint;
	public static UsbInterface mUsbInterface;
	public static UsbDeviceConnection mUsbConnection;
	public static boolean mUsbInConnected = false;
	public static boolean mUsbOutConnected = false;
	public static boolean mIsConnected = false;

	public static ConnectionType mConnectionType = ConnectionType.NONE;

	public static Boolean mScanning;
	public static Handler mHandler;
	public static String mDeviceName;
	public static String mDeviceAddress;
	public static String mDataField;
	public static ArrayList mGattServicesList;
	public static BroadcastReceiver mGattUpdateReceiver;
	public static BroadcastReceiver mUsbReceiver;
	public static IntentFilter mIntentFilter;

	public static ServiceConnection mServiceConnection;
	public static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothManager mBluetoothManager;
	public static BluetoothDevice mBluetoothDevice;

	public static UsbDevice mUsbAmp;

	public static ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	public static ArrayList<UsbDevice> usbAmps;
	public static String mUsbDevices;
	public static ArrayList<BluetoothDevice> btleAmps;
	public static BluetoothGattCharacteristic mNotifyCharacteristic;
	public static BluetoothGattCharacteristic mAmpNotifyCharacteristic;
	public static BluetoothGattCharacteristic mAmpWriteWithResponseCharacteristic;
	public static BluetoothGattCharacteristic mAmpWriteWithoutResponseCharacteristic;
	public static String mBluetoothDeviceAddress;

	public static int mConnectionState;

	public static ConnectThread mConnect;
	public static ConnectedThread mConnected;
	private static final int MESSAGE_READ = 0;
	/**
	 * The what code ConnectedThread posts with each chunk it reads; mBTHandler treats any other
	 * code as unknown.
	 */
	public static final int BT_MESSAGE_READ = 1;
	static final int CONNECT_USB_REQUEST = 101; // The request code
	static final int SCAN_USB_REQUEST = 100; // The request code
	static final int MY_MIDI_USB_DRIVER_REQUEST = 102; // The request code

	/**
	 * Counts consecutive resetBluetooth attempts, from 0 up to 5.
	 */
	static int reconnectGattRetries = 0;

	public static int CodeUsbVendorId = 0x2A08;
	public static int CodeUsbProductId = 0x3010;
	public static int CodeUsbBootloaderProductId = 0x3090;

	public static String BtleAmpLocalNamePrefix = "CODE";
	/**
	 * These strings are parsed once at class load into the UUID fields below, so a malformed one
	 * would fail class initialization.
	 */
	public static String BTLE_AMP_UUID = "6592F0D2-3727-1988-C99A-FC013B932DFF";
	public static String BTLE_AMP_SERVICE_UUID = "14839ac4-7d7e-415c-9a42-167340cf2339";
	public static String BTLE_AMP_NOTIFY_CHARACTERISTIC_UUID = "0734594A-A8E7-4B1A-A6B1-CD5243059A57";
	public static String BTLE_AMP_NOTIFY_CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
	public static String BTLE_AMP_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC_UUID = "8B00ACE7-EB0B-49B0-BBE9-9AEE0A26E1A3";
	public static String BTLE_AMP_WRITE_WITH_RESPONSE_CHARACTERISTIC_UUID = "BA04C4B2-892B-43BE-B69C-5D13F2195392";
	public static UUID ampUUID = UUID.fromString(BTLE_AMP_UUID);
	public static UUID mAmpServiceUUID = UUID.fromString(BTLE_AMP_SERVICE_UUID);
	public static UUID mAmpNotifyCharacteristicUUID = UUID.fromString(BTLE_AMP_NOTIFY_CHARACTERISTIC_UUID);
	public static UUID mAmpNotifyConfigCharacteristicUUID = UUID.fromString(BTLE_AMP_NOTIFY_CHARACTERISTIC_CONFIG_UUID);
	public static UUID mAmpWriteWithoutResponseCharacteristicUUID = UUID.fromString(BTLE_AMP_WRITE_WITHOUT_RESPONSE_CHARACTERISTIC_UUID);
	public static UUID mAmpWriteWithResponseCharacteristicUUID = UUID.fromString(BTLE_AMP_WRITE_WITH_RESPONSE_CHARACTERISTIC_UUID);

	/**
	 * Keyed by a one-char string of the message's second byte (m1f or m3f), holding the latest
	 * delay message of each kind until both are present.
	 */
	public static volatile HashMap<String, byte[]> mDelayCache;

	/**
	 * Keyed by the first two bytes of a setting value, holding the newest value that arrived while
	 * a write was in flight.
	 */
	public static volatile Hashtable<String, byte[]> mMsgQueue;
	/**
	 * Set from the LE service's result for a write with response; while true, writeSettingValue
	 * queues values instead of sending them.
	 */
	public static volatile boolean mWritingCharacteristic;
	/**
	 * Set once both delay halves are cached; while true, further delay messages are dropped on
	 * arrival.
	 */
	public static volatile boolean mIgnoringDelayValues;

	/**
	 * Completed SysEx payloads in arrival order; the [SysExPatches] event reports its size.
	 */
	public static ArrayList<byte[]> mSysExQueueIn;
	/**
	 * The SysEx payload being assembled from chunks; null between payloads.
	 */
	public static byte[] mSysExPayload;

	/**
	 * The standard Serial Port Profile service UUID, used by ConnectThread to create the RFCOMM
	 * socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID DUFF_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B1234");

	@Override
	public void initialize() {
		Log.d(TAG, "Extension initialized.");
		mMsgQueue = new Hashtable<String, byte[]>();
		mDelayCache = new HashMap<String, byte[]>(2);
		mWritingCharacteristic = false;
		mIgnoringDelayValues = false;
		mSysExQueueIn = new ArrayList<byte[]>();
	}

	@Override
	public FREContext createContext(String arg0) {
		return new IgniteANEAndroidContext();
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Extension disposed.");
		disposeBluetooth();
		appContext = null;
		extensionContext = null;
	}

	/**
	 * Releases only LE-related state: the SPP threads, the ACL receivers and the USB fields are
	 * left as they are.
	 */
	public static void disposeBluetooth() {
		asyncEvent("*** disposeBluetooth ***", "IgniteInfo", DEBUG_LEVEL_TERSE);
		// Close the existing connection if present.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
		mGattUpdateReceiver = null;
		mBluetoothDevice = null;
		mBluetoothAdapter = null;
		mBluetoothManager = null;

		if (btleAmps != null) {
			btleAmps.clear();
			btleAmps = null;
		}

		mAmpNotifyCharacteristic = null;
		mAmpWriteWithResponseCharacteristic = null;
		mAmpWriteWithoutResponseCharacteristic = null;
	}

	/**
	 * Reconnects to the last mDeviceAddress through the existing LE service, and only reports when
	 * either one is missing.
	 */
	public static void reconnectGatt() {
		if (mBluetoothLeService != null && mDeviceAddress != null) {
			asyncEvent("Trying to reconnectGatt()", "IgniteInfo",
					IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
			mBluetoothLeService.connect(mDeviceAddress);
		} else {
			asyncEvent("Cannot reconnectGatt(). mBluetoothLeService = "
					+ mBluetoothLeService + ", mDeviceAddress = " + mDeviceAddress,
					"IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
		}
	}

	/**
	 * Allows five reconnect attempts in a row: calls 1 to 5 increment the counter and reconnect,
	 * the sixth only resets it to 0 without reconnecting, and the seventh starts a new round.
	 */
	public static void resetBluetooth() {
		if (reconnectGattRetries < 5) {
			reconnectGattRetries++;
			asyncEvent("resetBluetooth() " + reconnectGattRetries, "IgniteInfo",
					IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
			reconnectGatt();
		} else {
			reconnectGattRetries = 0;
		}
	}

	public static void doStackTrace() {
		// The Throwable is created only to capture the current call stack for a TERSE event;
		// nothing is thrown.
		asyncEvent("Non-error Stack Trace: " + Log.getStackTraceString(new Throwable()),
				"IgniteInfo", DEBUG_LEVEL_TERSE);
	}

	/**
	 * Pairs the two delay messages before sending: each is cached by its second byte, replacing
	 * any earlier one of the same kind, and nothing goes out until both are present.
	 */
	public static void writeDelayValue(byte[] value, boolean withResponse) {
		// This log reads value[0] and value[1] before the try, so callers must pass at least two
		// bytes.
		asyncEvent("writeDelayValue: " + new String(value) + "  value[0]=" + value[0]
				+ "  0xb0=" + 0xb0 + "  value[1]=" + value[1] + "  0x1f=" + 0x1f,
				"IgniteInfo", DEBUG_LEVEL_NORMAL);
		try {
			// Only status 0xb0 with data byte 0x1f or 0x3f takes part; any other value is ignored
			// without a report.
			if ((value[0] & 0xff) == 0xb0
					&& ((value[1] & 0xff) == 0x1f || (value[1] & 0xff) == 0x3f)) {
				asyncEvent("writeDelayValue 2", "IgniteInfo", DEBUG_LEVEL_NORMAL);
				// Ignore duplicate messages
				if (mIgnoringDelayValues) {
					asyncEvent("writeDelayValue mIgnoringDelayValues", "IgniteInfo",
							DEBUG_LEVEL_NORMAL);
					return;
				}

				asyncEvent("writeDelayValue 3", "IgniteInfo", DEBUG_LEVEL_NORMAL);

				// Cache unique messages (only several possible) and then write to
				// characteristic
				mDelayCache.put(new String(value, 1, 1), value);

				// The cache key is built with the platform charset, the same way m1f and m3f are,
				// so lookups match; for example, after 0xb0 0x1f arrives alone only the m1f slot
				// is set and this test fails, and when 0xb0 0x3f follows both are set.
				if (mDelayCache.get(m1f) != null
						&& mDelayCache.get(m3f) != null) {
					asyncEvent("writeDelayValue 4 cache: "
							+ mDelayCache.get(m1f)[1] + " " + mDelayCache.get(m3f)[1],
							"IgniteInfo", DEBUG_LEVEL_NORMAL);

					// Blocks further delay messages while the pair is being written; the SPP
					// branch clears it again, but this method leaves it set on the LE path.
					mIgnoringDelayValues = true;
					if (useBTClassicSpp) {
						// Write both cached values
						DebugByteArray(mDelayCache.get(m1f),
								mDelayCache.get(m1f).length, "Write m1f: ");
						DebugByteArray(mDelayCache.get(m3f),
								mDelayCache.get(m3f).length, "Write m3f: ");
						// On SPP both halves go straight to the socket stream in 0x1f-then-0x3f
						// order, and both slots are then cleared so the next pair starts empty.
						mConnected.write(mDelayCache.get(m1f));
						mConnected.write(mDelayCache.get(m3f));
						mDelayCache.put(m1f, null);
						mDelayCache.put(m3f, null);
						mIgnoringDelayValues = false;
						return;
					}

					asyncEvent("Write first delay value from cache "
							+ mDelayCache.get(m1f)[1] + " "
							+ mDelayCache.get(m1f)[2], "IgniteInfo",
							DEBUG_LEVEL_NORMAL);
					// On the LE path only the 0x1f half is written here and its slot cleared; the
					// 0x3f half stays cached.
					writeCharacteristic(mDelayCache.get(m1f), withResponse);

					mDelayCache.put(m1f, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same filtering and pairing as writeDelayValue but never writes: once both halves
	 * are cached it only sets mIgnoringDelayValues, leaving the pair in mDelayCache.
	 */
	public static void writeDelayValueForUsb(byte[] value, boolean withResponse) {
		asyncEvent("writeDelayValueForUsb: " + new String(value) + "  value[0]=" + value[0]
				+ "  0xb0=" + 0xb0 + "  value[1]=" + value[1] + "  0x1f=" + 0x1f,
				"IgniteInfo", DEBUG_LEVEL_NORMAL);
		try {
			if ((value[0] & 0xff) == 0xb0
					&& ((value[1] & 0xff) == 0x1f || (value[1] & 0xff) == 0x3f)) {
				asyncEvent("writeDelayValueForUsb 2", "IgniteInfo", DEBUG_LEVEL_NORMAL);
				// Ignore duplicate messages
				if (mIgnoringDelayValues) {
					return;
				}

				asyncEvent("writeDelayValueForUsb 3", "IgniteInfo", DEBUG_LEVEL_NORMAL);

				// Cache unique messages (only several possible)
				mDelayCache.put(new String(value, 1, 1), value);

				if (mDelayCache.get(m1f) != null
						&& mDelayCache.get(m3f) != null) {
					asyncEvent("writeDelayValueForUsb 4 cache: "
							+ mDelayCache.get(m1f)[1] + " " + mDelayCache.get(m3f)[1],
							"IgniteInfo", DEBUG_LEVEL_NORMAL);
					mIgnoringDelayValues = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeSettingValue(byte[] value, boolean withResponse) {
		try {
			// The first two bytes (status and first data byte) form the key, so only the newest
			// value per key is kept while queued. For example, two values starting 0xb0 0x07 leave
			// one queue entry holding the later one. ISO-8859-1 keeps each byte a char of its own.
			// Values shorter than two bytes throw here and are caught below.
			String key = new String(value, 0, 2, StandardCharsets.ISO_8859_1);
			// While a write is in flight the value is parked in mMsgQueue instead of sent; put
			// returns any value it replaced, which separates a re-queue from a first queue in the
			// report.
			if (mWritingCharacteristic) {
				if (mMsgQueue.put(key, value) != null) {
					asyncEvent("ReQueued: " + key + "  (" + mMsgQueue.size()
							+ " items in queue)", "IgniteInfo", DEBUG_LEVEL_NORMAL);
				} else {
					asyncEvent("Queued: " + key + "  (" + mMsgQueue.size()
							+ " items in queue)", "IgniteInfo", DEBUG_LEVEL_NORMAL);
				}

			} else {
				// Remove some duplicate messages
				if (mMsgQueue.remove(key) != null) {
					asyncEvent("Unqueued: " + key + "  (" + mMsgQueue.size()
							+ " items in queue)", "IgniteInfo", DEBUG_LEVEL_NORMAL);
				}

				// A direct send supersedes any queued value with the same key, hence the removal
				// above; SPP is used when selected and a ConnectedThread exists, otherwise the
				// value goes to the LE characteristic.
				if (useBTClassicSpp && mConnected != null) {
					mConnected.write(value);
				} else {
					writeCharacteristic(value, withResponse);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without an LE service; it falls back to the without-response characteristic
	 * when withResponse is false or the with-response one is not set.
	 */
	public static void writeCharacteristic(byte[] value, boolean withResponse) {
		try {
			asyncEvent("IgniteANEAndroidExt.writeCharacteristic()", "IgniteInfo",
					DEBUG_LEVEL_NORMAL);
			if (mBluetoothLeService != null) {
				asyncEvent("IgniteANEAndroidExt.writeCharacteristic() mBluetoothLeService != null",
						"IgniteInfo", DEBUG_LEVEL_NORMAL);
				if (withResponse && mAmpWriteWithResponseCharacteristic != null) {
					mAmpWriteWithResponseCharacteristic.setValue(value);
					asyncEvent("IgniteANEAndroidExt.writeCharacteristic() WithResponse SetValue:"
							+ new String(value, "iso-8859-1") + " => "
							+ new String(mAmpWriteWithResponseCharacteristic.getValue(),
							"iso-8859-1"), "IgniteInfo", DEBUG_LEVEL_NORMAL);
					// The service's result becomes the in-flight flag, so later writeSettingValue
					// calls queue until something clears it.
					mWritingCharacteristic = mBluetoothLeService
							.writeCharacteristic(mAmpWriteWithResponseCharacteristic);
					asyncEvent("IgniteANEAndroidExt.mWritingCharacteristic = "
							+ mWritingCharacteristic, "IgniteInfo", DEBUG_LEVEL_NORMAL);
				} else {
					if (mAmpWriteWithoutResponseCharacteristic != null) {
						mAmpWriteWithoutResponseCharacteristic.setValue(value);
						asyncEvent(
								"IgniteANEAndroidExt.writeCharacteristic() WithoutResponse SetValue:"
										+ new String(value, "iso-8859-1")
										+ " => "
										+ new String(
										mAmpWriteWithoutResponseCharacteristic
												.getValue(), "iso-8859-1"),
								"IgniteInfo", DEBUG_LEVEL_NORMAL);

						mWritingCharacteristic = mBluetoothLeService
								.writeCharacteristic(mAmpWriteWithoutResponseCharacteristic);

						// A write without response waits for no acknowledgement, so the flag is
						// cleared at once whatever the service returned.
						mWritingCharacteristic = false;
						asyncEvent("IgniteANEAndroidExt.mWritingCharacteristic = "
								+ mWritingCharacteristic, "IgniteInfo", DEBUG_LEVEL_NORMAL);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches a timestamped status event to the extension context when the
	 * given debug level does not exceed mDebugLevel.
	 * 
	 * @param code Message to be dispatched
	 * @param level Event name
	 * @param dbgLvl Message debug level
	 */
	public static void asyncEvent(String code, String level, int dbgLvl) {
		// For example, with mDebugLevel 3 a level-4 event is dropped and a level-2 event is
		// dispatched with the current time prefixed.
		if (dbgLvl <= mDebugLevel) {
			try {
				extensionContext.dispatchStatusEventAsync(
						Util.getCurrentTime() + " " + code, level);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Called on ConnectThread's thread after connect succeeds; replaces mConnected with a reader
	 * thread whose chunks go to mBTHandler.
	 */
	private static void manageConnectedSocket(BluetoothSocket mmSocket) {
		mConnected = new ConnectedThread(mmSocket, mBTHandler);
		asyncEvent("About to call mConnected.start()", "IgniteInfo", DEBUG_LEVEL_NORMAL);
		mConnected.start();
	}

	/**
	 * Opens an RFCOMM (SPP) connection to the given device
	 * 
	 */
	public static class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		private final Handler mmHandler;

		/**
		 * If socket creation fails, the error is logged and mmSocket stays null, which run reports
		 * as a failed connection.
		 */
		public ConnectThread(BluetoothDevice device, Handler handler) {
			BluetoothSocket tmp = null;
			mmDevice = device;
			mmHandler = handler;
			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (Exception e) {
				Log.e("ConnectThread", e.toString());
			}
			mmSocket = tmp;
		}

		public void run() {
			// Discovery is cancelled before connecting because an active scan interferes with the
			// connection; mBluetoothAdapter must be set by then.
			mBluetoothAdapter.cancelDiscovery();
			try {
				asyncEvent("About to call mmSocket.connect()", "IgniteInfo",
						DEBUG_LEVEL_NORMAL);
				// connect() blocks this thread until the link is up or it throws.
				mmSocket.connect();
			} catch (IOException connectException) {
				Log.e("Error", connectException.toString());
				asyncEvent(connectException.toString(), "IgniteError", DEBUG_LEVEL_ERRORS);
				try {
					// The failure is reported to the host before the socket is closed, so the
					// event goes out even if close throws.
					asyncEvent("[AmpConnectionFailed]", "IgniteEvent",
							DEBUG_LEVEL_REQUIRED);
					mmSocket.close();
				} catch (IOException closeException) {
					Log.e("Error", closeException.toString());
					asyncEvent(closeException.toString(), "IgniteError", DEBUG_LEVEL_ERRORS);
				}
				return;
			} catch(NullPointerException npe) {
				// No socket could be made: the connect fails as above, with nothing to close.
				Log.e("Error", npe.toString());
				asyncEvent(npe.toString(), "IgniteError", DEBUG_LEVEL_ERRORS);
				asyncEvent("[AmpConnectionFailed]", "IgniteEvent", DEBUG_LEVEL_REQUIRED);
				return;
			}
			// Reached only when connect() returned normally.
			manageConnectedSocket(mmSocket);
		}

		/**
		 * Closing the socket from another thread makes a blocked connect() throw, which run
		 * reports as [AmpConnectionFailed].
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Owns the connected RFCOMM socket: run reads on its own thread and posts each chunk to the
	 * handler, while write is called from other threads on the output stream.
	 */
	public static class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final Handler mmHandler;

		public ConnectedThread(BluetoothSocket socket, Handler handler) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			mmHandler = handler;

			// If fetching either stream fails, both fields stay as they were when the exception
			// hit, possibly null.
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for the stream
			int bytes; // bytes returned from read()
			// The link is marked connected as soon as the reader starts, before any byte arrives.
			mIsConnected = true;
			mConnectionType = ConnectionType.BLUETOOTH_CLASSIC;
			asyncEvent("[AmpConnected]", "IgniteEvent", DEBUG_LEVEL_REQUIRED);
			// Keep listening to the InputStream until an exception
			// occurs
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					Log.d("ConnectedThread", new String(buffer, 0, bytes));
					// Send the obtained bytes to the handler
					if (bytes > 0) {
						// Each post carries a copy trimmed to the bytes read, because buffer is
						// reused by the next read; arg1 holds the count.
						mmHandler.obtainMessage(BT_MESSAGE_READ, bytes, -1,
								Arrays.copyOf(buffer, bytes)).sendToTarget();
					}
				} catch (IOException e) {
					asyncEvent("[Error]ConnectedThread errored: "+e.getMessage(),
							"IgniteEvent", DEBUG_LEVEL_REQUIRED);
					// An IOException, such as the one caused by cancel or disconnect closing the
					// socket, ends the loop and the thread; mIsConnected and mConnectionType are
					// not changed here.
					break;
				}
			}
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			// Errors are swallowed, so callers get no sign of a failed send.
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		public void disconnect() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}

		/* Shuts down the connection */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns a new array of arr1 followed by arr2, leaving both inputs unchanged; for example
	 * {F0,00} and {01,F7} give {F0,00,01,F7}.
	 */
	public static byte[] AppendToByteArray(byte[] arr1, byte[] arr2) {
		byte[] newArray = new byte[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, newArray, 0, arr1.length);
		System.arraycopy(arr2, 0, newArray, arr1.length, arr2.length);
		return newArray;
	}

	/**
	 * Requires a non-null, non-empty mSysExPayload; only its last byte is tested.
	 */
	public static void SysExCompleteCheck() {
		// A final 0xF7 (SysEx end) completes the payload: a copy is queued, the buffer is cleared
		// so the next chunk cannot be appended, and the host is told how many payloads are
		// waiting.
		if (mSysExPayload[mSysExPayload.length - 1] == (byte) 0xF7) {
			asyncEvent("[Debug]SysEx payload complete.", "IgniteEvent", DEBUG_LEVEL_TERSE);
			mSysExQueueIn.add(mSysExPayload.clone());
			mSysExPayload = null;
			mSysExResponsePending = false;
			asyncEvent("[SysExPatches]" + mSysExQueueIn.size(), "IgniteEvent",
					DEBUG_LEVEL_REQUIRED);
		}
	}

	/**
	 * Built with the platform default charset, matching how writeDelayValue builds its cache key;
	 * m1f and m3f are the mDelayCache keys.
	 */
	public static final String mb0 = new String(new byte[] { (byte) 0xb0 });
	public static final String mc0 = new String(new byte[] { (byte) 0xc0 });
	public static final String m1f = new String(new byte[] { (byte) 0x1f });
	public static final String m3f = new String(new byte[] { (byte) 0x3f });
	public static final String mb01f = new String(new byte[] {
			(byte) 0xb0, (byte) 0x1f });
	public static final String mb03f = new String(new byte[] {
			(byte) 0xb0, (byte) 0x3f });

	/**
	 * Records which transport is active; the SPP reader thread and the ACL receivers set it.
	 */
	public enum ConnectionType {
		NONE(0), BLUETOOTH(1), USB(2), BLUETOOTH_CLASSIC(3);

		private int value;

		private ConnectionType(int value) {
			this.value = value;
		}
	};

	// Set to true to use Bluetooth Classic SPP
	// Set to false to use Bluetooth Smart (BTLE)
	public static final Boolean useBTClassicSpp = true;

	/**
	 * Prints the first bytes entries as signed decimals, so 0xb0 appears as -80; bytes must not
	 * exceed buffer.length.
	 */
	public static void DebugByteArray(byte[] buffer, int bytes, String title) {
		StringBuilder sb = new StringBuilder(title);

		for (int i = 0; i < bytes; i++) {
			sb.append(buffer[i]+", ");
		}

		asyncEvent(sb.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	}

	/**
	 * Collects discovered devices into btleAmps, which must be non-null while this receiver is
	 * registered; nameless devices are skipped, and with SPP selected only classic or dual-mode
	 * devices are kept.
	 */
	public static final BroadcastReceiver mBtClassicFoundReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only add devices that report a name
				if (device.getName() != null) {
					if (useBTClassicSpp) {
						// Only possibilities - CLASSIC, DUAL
						if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
								|| device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
							// No duplicate check is made, so a device reported twice by discovery
							// is added twice.
							btleAmps.add(device);
						}
					} else {
						btleAmps.add(device);
					}
				}
			}
		}
	};

	public static IntentFilter mBtClassicFoundFilter = new IntentFilter(
			BluetoothDevice.ACTION_FOUND);

	/**
	 * Marks the classic transport connected on any ACL connection, without checking which device
	 * it came from.
	 */
	public static final BroadcastReceiver mBtClassicConnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.d("Bluetooth", "Connected!!");
				mIsConnected = true;
				IgniteANEAndroidExt.mConnectionType = ConnectionType.BLUETOOTH_CLASSIC;
			}
		}
	};

	public static IntentFilter mBtClassicConnectedFilter = new IntentFilter(
			BluetoothDevice.ACTION_ACL_CONNECTED);

	/**
	 * Reverses the connected flags on any ACL disconnection and tells the host the amplifier went
	 * away.
	 */
	public static final BroadcastReceiver mBtClassicDisconnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d("Bluetooth", "Disconnected!");
				mIsConnected = false;
				IgniteANEAndroidExt.mConnectionType = ConnectionType.NONE;
				IgniteANEAndroidExt.asyncEvent("[AmpDisconnected]", "IgniteEvent",
						IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
			}
		}
	};

	public static IntentFilter mBtClassicDisconnectedFilter = new IntentFilter(
			BluetoothDevice.ACTION_ACL_DISCONNECTED);

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * SPP chunks are processed there and not on the reader thread.
	 */
	public static final Handler mBTHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String readMessage;
			switch (msg.what) {
				case BT_MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					try {
						// Decoded as ISO-8859-1 so each byte becomes exactly one char of the
						// [MidiMsg] text.
						readMessage = new String(readBuf, 0, msg.arg1,
								StandardCharsets.ISO_8859_1);
						Log.d("DeviceScanActivity", readMessage);
						// Check for SysEx Start & End bytes
						if (readBuf.length > 1 && readBuf[0] == (byte) 0xF0
								&& readBuf[1] == 0) {
							// A chunk starting F0 00 opens a new payload and discards any
							// unfinished one; later chunks longer than one byte append while a
							// payload is open, and anything else is reported as a plain MIDI
							// message.
							asyncEvent("[Debug]Start of SysEx payload.", "IgniteEvent",
									DEBUG_LEVEL_TERSE);
							mSysExPayload = readBuf.clone();
							SysExCompleteCheck();
						} else if (readBuf.length > 1 && mSysExPayload != null
								&& mSysExPayload.length > 0) {
							asyncEvent("[Debug]Continue SysEx payload.", "IgniteEvent",
									DEBUG_LEVEL_TERSE);
							// For example, the chunks {F0,00,05} and {06,F7} yield one queued
							// payload of five bytes, completed at this append.
							mSysExPayload = AppendToByteArray(mSysExPayload, readBuf);
							SysExCompleteCheck();
						} else {
							asyncEvent("[MidiMsg]" + readMessage, "IgniteEvent",
									DEBUG_LEVEL_REQUIRED);
						}
					} catch (Exception e) {
						asyncEvent(
								"[Debug]Error handling BT Message:\n" + e.toString(),
								"IgniteEvent", DEBUG_LEVEL_REQUIRED);
					}

					break;
				default:
					// Any other what code is logged as unknown, decoded with the platform charset;
					// arg1 must not exceed the array length.
					byte[] writeBuf = (byte[]) msg.obj;
					readMessage = new String(writeBuf, 0, msg.arg1);
					Log.d("DeviceScanActivity", readMessage);
					asyncEvent("[Debug]Unknown Msg:" + readMessage, "IgniteEvent",
							DEBUG_LEVEL_TERSE);
					break;
			}
		}
	};

}
