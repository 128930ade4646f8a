package net.gardetor.igniteaneandroid;

import static com.adobe.fre.AirRuntime.bytes;
import static com.adobe.fre.AirRuntime.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
	private static final String AMP = "00:11:22:33:44:01";
	private final AirRuntime air = new AirRuntime();

	private void connectToFirstOfTwoPairedAmps() throws Exception {
		air.addBluetoothDevice(AMP, "Amp One", "classic", true, 0x0414);
		air.addBluetoothDevice("00:11:22:33:44:02", "Amp Two", "dual", true, 0x0414);
		air.addBluetoothDevice("00:11:22:33:44:03", "Phone", "classic", true, 0x020C);
		air.load(IgniteANEAndroidExt.class.getName());
		assertTrue(air.call("initNative", FREObject.newObject("args~Amp")).getAsBool());
		air.call("scanForAmps");
		air.call("connectToAmp", FREObject.newObject(AMP));
	}

	@Test
	public void scanListsOnlyThePairedAmpsAfterTheScanTime() throws Exception {
		connectToFirstOfTwoPairedAmps();
		assertFalse(air.saw("[AmpsFound]"));
		air.waitMs(5000);
		assertEquals(1, air.count("[AmpsFound]2"));

		FREArray amps = (FREArray) air.call("getAmpList");
		assertEquals(2, amps.getLength());
		assertEquals("Amp One", amps.getObjectAt(0).getProperty("name").getAsString());
		assertEquals(AMP, amps.getObjectAt(0).getProperty("uid").getAsString());
		assertEquals("BTClassic", amps.getObjectAt(0).getProperty("connectionType").getAsString());
		assertEquals("BTDual", amps.getObjectAt(1).getProperty("connectionType").getAsString());
		assertEquals("Amp One~" + AMP + "~BTC~^Amp Two~00:11:22:33:44:02~BTD~",
				air.call("getAmpListString").getAsString());
	}

	private void scanForOnePairedAmp() throws Exception {
		air.addBluetoothDevice(AMP, "Amp One", "classic", true, 0x0414);
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("initNative", FREObject.newObject("args~Amp"));
		air.call("scanForAmps");
	}

	@Test
	public void aSinglePairedAmpIsReportedOnceAtOnce() throws Exception {
		scanForOnePairedAmp();
		assertEquals(1, air.count("[AmpsFound]1"));
		air.waitMs(5000);
		assertEquals(1, air.count("[AmpsFound]"));
	}

	@Test
	public void withBluetoothOffTheConnectionFails() throws Exception {
		scanForOnePairedAmp();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		air.call("connectToAmp", FREObject.newObject(AMP));
		assertTrue(air.saw("[AmpConnectionFailed]"));
		assertFalse(air.saw("[AmpConnected]"));
	}

	@Test
	public void settingsAndThePairedDelayValuesReachTheAmpInOrder() throws Exception {
		connectToFirstOfTwoPairedAmps();
		assertTrue(air.saw("[AmpConnected]"));
		assertTrue(IgniteANEAndroidExt.mIsConnected);

		air.call("sendMsg", bytes("B00740"), FREObject.newObject(false));
		air.call("sendMsg", bytes("B03F20"), FREObject.newObject(false));
		assertEquals("B00740", hex(air.received(AMP)));
		air.call("sendMsg", bytes("B01F10"), FREObject.newObject(false));
		assertEquals("B00740B01F10B03F20", hex(air.received(AMP)));
		// The amp sent each message back.
		assertTrue(air.saw("[MidiMsg]\u00B0\u0007@"));
		// A message too short to send leaves its ByteArray released all the same.
		FREByteArray tooShort = bytes("B0");
		air.call("sendMsg", tooShort, FREObject.newObject(false));
		try {
			tooShort.getLength();
			fail("the ByteArray is still acquired");
		} catch (IllegalStateException released) {
		}

		air.call("disconnectFromAmp");
		assertTrue(air.saw("[AmpDisconnected]"));
		assertFalse(IgniteANEAndroidExt.mIsConnected);
		air.call("sendMsg", bytes("B00741"), FREObject.newObject(false));
		assertEquals("B00740B01F10B03F20", hex(air.received(AMP)));
	}

	@Test
	public void aSysExInTwoChunksIsOnePayload() throws Exception {
		connectToFirstOfTwoPairedAmps();
		air.send(AMP, new byte[] {(byte) 0xF0, 0x00, 0x20, 0x2B, 0x01});
		assertFalse(air.saw("[SysExPatches]"));
		air.send(AMP, new byte[] {0x02, 0x03, (byte) 0xF7});
		assertEquals(1, air.count("[SysExPatches]1"));
		assertEquals("F000202B010203F7", hex(AirRuntime.read((FREByteArray) air.call("getSysExPayload"))));
		assertEquals(0, AirRuntime.read((FREByteArray) air.call("getSysExPayload")).length);

		// The next message from the amp is a message of its own.
		air.send(AMP, new byte[] {(byte) 0xB0, 0x07, 0x40});
		assertTrue(air.saw("[MidiMsg]\u00B0\u0007@"));
		assertEquals(0, AirRuntime.read((FREByteArray) air.call("getSysExPayload")).length);
	}

	@Test
	public void oneSecondTaskReportsEverySecond() throws Exception {
		air.load(IgniteANEAndroidExt.class.getName());
		air.call("oneSecondTask");
		air.waitMs(2500);
		assertEquals(2, air.count("oneSecondTask"));
	}
}
