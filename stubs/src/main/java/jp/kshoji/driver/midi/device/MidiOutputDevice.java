// Stand-in for the USB MIDI driver library, which no registry serves: writes USB-MIDI event packets
// (cable and code index number, then three MIDI bytes) to a MIDI streaming interface's OUT endpoint.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class MidiOutputDevice {
	private static final int TIMEOUT_MS = 1000;
	private final UsbDeviceConnection connection;
	private final UsbEndpoint endpoint;

	public MidiOutputDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface usbInterface,
			UsbEndpoint endpoint) {
		this.connection = connection;
		this.endpoint = endpoint;
		connection.claimInterface(usbInterface, true);
	}

	private static void putPacket(byte[] packets, int offset, int codeIndexNumber, int cable, int byte1,
			int byte2, int byte3) {
		packets[offset] = (byte) (((cable & 0xf) << 4) | (codeIndexNumber & 0xf));
		packets[offset + 1] = (byte) byte1;
		packets[offset + 2] = (byte) byte2;
		packets[offset + 3] = (byte) byte3;
	}

	private boolean write(byte[] packets) {
		return connection.bulkTransfer(endpoint, packets, packets.length, TIMEOUT_MS) == packets.length;
	}

	public boolean sendMidiMessage(int codeIndexNumber, int cable, int byte1, int byte2, int byte3) {
		byte[] packet = new byte[4];
		putPacket(packet, 0, codeIndexNumber, cable, byte1, byte2, byte3);
		return write(packet);
	}

	/** Code index 0x4 carries three bytes of a SysEx; 0x5, 0x6 or 0x7 carries its last one, two or three. */
	public boolean sendMidiSystemExclusive(int cable, byte[] systemExclusive) {
		int packetCount = Math.max(1, (systemExclusive.length + 2) / 3);
		byte[] packets = new byte[packetCount * 4];
		for (int p = 0; p < packetCount; p++) {
			int start = p * 3;
			int count = Math.min(3, systemExclusive.length - start);
			int codeIndexNumber = p < packetCount - 1 ? 0x4 : 0x4 + count;
			int[] data = new int[3];
			for (int i = 0; i < count; i++) {
				data[i] = systemExclusive[start + i] & 0xff;
			}
			putPacket(packets, p * 4, codeIndexNumber, cable, data[0], data[1], data[2]);
		}
		return write(packets);
	}
}
