package net.gardetor.igniteaneandroid;

import static com.adobe.fre.AirRuntime.bytes;
import static com.adobe.fre.AirRuntime.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbAmpTest {
	private final AirRuntime air = new AirRuntime();

	@Test
	public void aUsbAmpIsFoundConnectedAndTalkedToBothWays() throws Exception {
		UsbDevice amp = air.addUsbDevice(0x2A08, 0x3010);
		air.addUsbDevice(0x1234, 0x5678);
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("initNative", FREObject.newObject("args~Amp"));
		air.call("scanForAmps");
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
		assertEquals("F000202B010203F7", hex(AirRuntime.read((FREByteArray) air.call("getSysExPayload"))));

		air.call("disconnectFromAmp");
		assertTrue(air.saw("[AmpDisconnected]"));
		assertFalse(IgniteANEAndroidExt.mIsConnected);
		air.call("sendMsg", bytes("B01F11"), FREObject.newObject(false));
		assertEquals(20, air.received(name).length);
	}

	@Test
	public void aNameThatMatchesNoDeviceIsAnError() throws Exception {
		air.addUsbDevice(0x2A08, 0x3010);
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("initNative", FREObject.newObject("args~Amp"));
		air.call("scanForAmps");
		IgniteANEAndroidExt.mUsbDevices += "~/dev/bus/usb/009/009";
		air.call("connectToAmp", FREObject.newObject("/dev/bus/usb/009/009"));
		assertTrue(air.saw("No USB device named /dev/bus/usb/009/009"));
		assertFalse(air.saw("[AmpConnected]"));
	}
}
