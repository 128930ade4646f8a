package net.gardetor.igniteaneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IgniteFunctionsTest {
	private static final String LE_AMP = "00:11:22:33:44:0A";
	private final AirRuntime air = new AirRuntime();

	@Before
	public void loadAndInit() throws Exception {
		air.addBluetoothDevice(LE_AMP, "Amp LE", "le", true, 0);
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("initNative", FREObject.newObject("args~Amp"));
	}

	@Test
	public void answersWhatThePhoneSupports() {
		assertTrue(air.call("isSupported").getAsBool());
		assertEquals("Hello from Ignite ANE in Android!", air.call("test").getAsString());
		assertTrue(air.call("isBluetoothSupported").getAsBool());
		assertTrue(air.call("canRequestPermission").getAsBool());
		assertEquals(Build.MODEL, air.call("getConnectionState").getAsString());
		assertEquals(Build.MANUFACTURER + "~" + Build.MODEL + "~" + Build.VERSION.RELEASE + "~" + Build.VERSION.SDK_INT,
				air.call("getDeviceInfo").getAsString());
	}

	@Test
	public void aPermissionIsGrantedOnlyOnceRequested() throws Exception {
		FREObject location = FREObject.newObject("android.permission.ACCESS_FINE_LOCATION");
		assertFalse(air.call("isPermissionGranted", location).getAsBool());
		air.call("requestPermission", location);
		assertTrue(air.saw("[OnRequestPermissionResult]true"));
		assertTrue(air.call("isPermissionGranted", location).getAsBool());
		assertNull(air.call("isPermissionGranted"));
	}

	@Test
	public void belowAndroid6ARequestIsAnsweredWithWhatTheAppHolds() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			air.call("requestPermission", FREObject.newObject("android.permission.ACCESS_FINE_LOCATION"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(air.saw("[OnRequestPermissionResult]false"));
	}

	@Test
	public void anLeOnlyAmpIsConnectedOverGatt() throws Exception {
		air.call("scanForAmps");
		air.call("connectToAmp", FREObject.newObject(LE_AMP));
		BluetoothDevice amp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LE_AMP);
		shadowOf(amp).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		air.settle();
		assertTrue(air.saw("[AmpConnected]"));
		assertEquals(IgniteANEAndroidExt.ConnectionType.BLUETOOTH, IgniteANEAndroidExt.mConnectionType);
	}

	@Test
	public void bluetoothLeServiceOpensGattAndBroadcastsToThisAppOnly() {
		assertNotNull(IgniteANEAndroidExt.mBluetoothLeService);
		IgniteANEAndroidExt.mDeviceAddress = LE_AMP;
		IgniteANEAndroidExt.reconnectGatt();
		BluetoothDevice amp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LE_AMP);
		BluetoothGatt gatt = shadowOf(amp).getBluetoothGatts().get(0);
		shadowOf(amp).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
				IgniteANEAndroidExt.mAmpNotifyCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.setValue(new byte[] {(byte) 0xB0, 0x07, 0x40});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		air.settle();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent connected = sent.get(sent.size() - 2);
		assertEquals("com.example.bluetooth.le.ACTION_GATT_CONNECTED", connected.getAction());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), connected.getPackage());
		Intent data = sent.get(sent.size() - 1);
		assertEquals("android.bluetooth.device.action.ACTION_DATA_AVAILABLE", data.getAction());
		assertEquals("\u00B0\u0007@", data.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));

		air.call("disposeNative");
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(IgniteANEAndroidExt.mBluetoothLeService);
		assertNull(IgniteANEAndroidExt.btleAmps);

		air.extension.dispose();
		assertNull(IgniteANEAndroidExt.appContext);
	}
}
