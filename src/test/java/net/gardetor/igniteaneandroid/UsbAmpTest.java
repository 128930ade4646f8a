package net.gardetor.igniteaneandroid;

import static com.adobe.fre.AirRuntime.bytes;
import static com.adobe.fre.AirRuntime.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbAmpTest {
	private final AirRuntime air = new AirRuntime();

	/** Loads the extension and scans for the stand-in devices added so far. */
	private void loadAndScan() throws Exception {
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("initNative", FREObject.newObject("args~Amp"));
		air.call("scanForAmps");
	}

	@Test
	public void aUsbAmpIsFoundConnectedAndTalkedToBothWays() throws Exception {
		UsbDevice amp = air.addUsbDevice(0x2A08, 0x3010);
		air.addUsbDevice(0x1234, 0x5678);
		loadAndScan();
		String name = amp.getDeviceName();
		assertEquals(name + "~~USB~", air.call("getAmpListString").getAsString());

		air.call("connectToAmp", FREObject.newObject(name));
		assertTrue(air.saw("[AmpConnected]"));
		assertEquals(IgniteANEAndroidExt.ConnectionType.USB, IgniteANEAndroidExt.mConnectionType);

		air.call("sendMsg", bytes("B01F10"), FREObject.newObject(false));
		assertEquals("0BB01F10", hex(air.received(name)));
		assertTrue(air.saw("[MidiMsg]\u00B0\u001F\u0010"));

		air.call("sendMsg", bytes("C005"), FREObject.newObject(false));
		assertEquals("0BB01F10" + "0CC00500", hex(air.received(name)));
		assertTrue(air.saw("[MidiMsg]\u00C0\u0005"));

		air.call("sendMsg", bytes("F000202B010203F7"), FREObject.newObject(false));
		assertEquals("0BB01F10" + "0CC00500" + "04F00020" + "042B0102" + "0603F700", hex(air.received(name)));
		assertTrue(air.saw("[SysEx]"));
		// A second SysEx before the first is fetched waits behind it.
		air.call("sendMsg", bytes("F0000104F7"), FREObject.newObject(false));
		assertEquals(2, air.count("[SysEx]"));
		assertEquals("F000202B010203F7", hex(AirRuntime.read((FREByteArray) air.call("getSysExPayload"))));
		assertEquals("F0000104F7", hex(AirRuntime.read((FREByteArray) air.call("getSysExPayload"))));

		air.call("disconnectFromAmp");
		assertTrue(air.saw("[AmpDisconnected]"));
		assertFalse(IgniteANEAndroidExt.mIsConnected);
		air.call("sendMsg", bytes("B01F11"), FREObject.newObject(false));
		assertEquals(28, air.received(name).length);
	}

	@Test
	public void theAmpListHoldsEachUsbAmpOnceWithoutABluetoothUuid() throws Exception {
		BluetoothDevice bluetoothAmp = air.addBluetoothDevice("00:11:22:33:44:01", "Amp One", "classic", true, 0x0414);
		shadowOf(bluetoothAmp).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
		// The device list comes in no set order: here the other device comes between the amps.
		air.addUsbDevice(0x2A08, 0x3010);
		air.addUsbDevice(0x2A08, 0x3010);
		air.addUsbDevice(0x1234, 0x5678);
		loadAndScan();
		FREArray amps = (FREArray) air.call("getAmpList");
		assertEquals(3, amps.getLength());
		assertEquals("USB", amps.getObjectAt(1).getProperty("connectionType").getAsString());
		assertNull(amps.getObjectAt(1).getProperty("uid"));
		assertNull(amps.getObjectAt(2).getProperty("uid"));
	}

	@Test
	public void anAmpWithoutAnOutputIsNotConnected() throws Exception {
		UsbDevice amp = air.addUsbDevice(0x2A08, 0x3010);
		UsbInterface midi = amp.getInterface(0);
		midi.setEndpoints(new Parcelable[] {midi.getEndpoint(0)});
		loadAndScan();
		air.call("connectToAmp", FREObject.newObject(amp.getDeviceName()));
		assertTrue(air.saw("[AmpConnectionFailed]"));
		assertFalse(air.saw("[AmpConnected]"));
		assertFalse(IgniteANEAndroidExt.mIsConnected);
	}

	@Test
	public void aNameThatMatchesNoDeviceIsAnError() throws Exception {
		air.addUsbDevice(0x2A08, 0x3010);
		loadAndScan();
		IgniteANEAndroidExt.mUsbDevices += "~/dev/bus/usb/009/009";
		air.call("connectToAmp", FREObject.newObject("/dev/bus/usb/009/009"));
		assertTrue(air.saw("No USB device named /dev/bus/usb/009/009"));
		assertFalse(air.saw("[AmpConnected]"));
	}
}
