/*
 * Wraps one GATT connection to a Bluetooth LE device for components that bind through LocalBinder.
 * initialize must succeed before connect, because connect needs the adapter that initialize
 * stores. Once connect opens GATT, every result comes back later through mGattCallback. The
 * callback turns connection changes, service discovery, notified values and write outcomes into
 * broadcasts limited to this app's package. discoverServices, setCharacteristicNotification and
 * writeCharacteristic act only while a GATT handle is held; close drops the handle, while
 * disconnect keeps it.
 */
package net.gardetor.igniteaneandroid;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Manages the GATT connection to a Bluetooth LE amp. Its callback broadcasts, to this app only, the
 * actions that ConnectToAmp's GATT receiver listens for.
 */
public class BluetoothLeService extends Service {
	public static final String TAG = "BluetoothLeService";

	/**
	 * Receivers filter on these action strings, so renaming one means changing every filter that
	 * listens for it.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "android.bluetooth.device.action.ACTION_DATA_AVAILABLE";
	public static final String ACTION_DATA_WRITE_SUCCESS = "android.bluetooth.device.action.ACTION_DATA_WRITE_SUCCESS";
	public static final String ACTION_DATA_WRITE_FAIL = "android.bluetooth.device.action.ACTION_DATA_WRITE_FAIL";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * A component that binds gets this binder and calls getService to reach the service object and
	 * call its methods directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Created once per service instance, so every bind returns the same binder.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void broadcastUpdate(Intent intent) {
		// setPackage limits delivery to receivers in this app's own package.
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the new state picks the action and status is not checked; states between
			// connected and disconnected send nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA,
					new String(characteristic.getValue(), StandardCharsets.ISO_8859_1)));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only the outcome is broadcast; the characteristic and its value are not put in the
			// intent.
			broadcastUpdate(new Intent(status == BluetoothGatt.GATT_SUCCESS ? ACTION_DATA_WRITE_SUCCESS : ACTION_DATA_WRITE_FAIL));
		}
	};

	/**
	 * Takes the BluetoothManager and its adapter; false when there is none.
	 */
	public boolean initialize() {
		// Returns false when either the manager or its adapter is missing.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Opens GATT to the device at address. The result arrives through the callback.
	 */
	public boolean connect(String address) {
		// Fails when initialize has not stored an adapter.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// autoConnect false asks for a direct connection now; a true return only means the attempt
		// started, and the outcome arrives in onConnectionStateChange.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the handle, so the disconnected callback can still arrive; close frees the
			// handle afterwards.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the handle makes discoverServices and writeCharacteristic return false, and
			// getSupportedGattServices return null, until connect runs again.
			mBluetoothGatt = null;
		}
	}

	public boolean discoverServices() {
		// The result arrives in onServicesDiscovered, which broadcasts only on success and
		// otherwise logs the status.
		return mBluetoothGatt != null && mBluetoothGatt.discoverServices();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null when no handle is held; the list stays empty until discovery has finished.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	/**
	 * Turns notification on or off, and writes the client configuration descriptor (0x2902) to match.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// This only sets local delivery to onCharacteristicChanged; the device starts sending once
		// the descriptor below is written.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		// When the characteristic lacks this descriptor, no write is made and only the local
		// setting changes.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(IgniteANEAndroidExt.mAmpNotifyConfigCharacteristicUUID);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * True when the write started; its outcome arrives through the callback.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
