// Stand-in for the USB MIDI driver library, which no registry serves: reads USB-MIDI event packets
// from a MIDI streaming interface's IN endpoint on its own thread and hands each one to the driver's
// callback for its code index number, joining a SysEx's packets into one message.
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

public final class MidiInputDevice {
	private final UsbMidiDriver listener;
	private final UsbRequest request = new UsbRequest();
	private final ByteArrayOutputStream systemExclusive = new ByteArrayOutputStream();
	private volatile boolean running = true;

	public MidiInputDevice(UsbDevice device, final UsbDeviceConnection connection, UsbInterface usbInterface,
			UsbEndpoint endpoint, UsbMidiDriver listener) {
		this.listener = listener;
		connection.claimInterface(usbInterface, true);
		request.initialize(connection, endpoint);
		new Thread("MidiInputDevice " + device.getDeviceName()) {
			@Override
			public void run() {
				// Each request in this stub reads a single 4-byte packet, unlike the library,
				// which reads a transfer of up to the endpoint's maximum packet size and splits it
				// into 4-byte packets.
				ByteBuffer packet = ByteBuffer.allocate(4);
				while (running) {
					packet.clear();
					if (!request.queue(packet) || connection.requestWait() != request) {
						break;
					}
					if (running) {
						onPacket(packet.array());
					}
				}
			}
		}.start();
	}

	public void stop() {
		running = false;
		request.close();
	}

	private void onPacket(byte[] packet) {
		int cable = (packet[0] >> 4) & 0xf;
		int codeIndexNumber = packet[0] & 0xf;
		int byte1 = packet[1] & 0xff;
		int byte2 = packet[2] & 0xff;
		int byte3 = packet[3] & 0xff;
		int channel = byte1 & 0xf;
		listener.onRawBytes(this, cable, packet.clone());
		switch (codeIndexNumber) {
			case 0x0:
				listener.onMidiMiscellaneousFunctionCodes(this, cable, byte1, byte2, byte3);
				break;
			case 0x1:
				listener.onMidiCableEvents(this, cable, byte1, byte2, byte3);
				break;
			case 0x2:
				listener.onMidiSystemCommonMessage(this, cable, new byte[] {packet[1], packet[2]});
				break;
			case 0x3:
				listener.onMidiSystemCommonMessage(this, cable, new byte[] {packet[1], packet[2], packet[3]});
				break;
			case 0x4:
				systemExclusive.write(packet, 1, 3);
				break;
			case 0x5:
				// One byte: the end of a SysEx when one is open, else a one-byte system common message.
				if (systemExclusive.size() > 0) {
					endSystemExclusive(cable, packet, 1);
				} else {
					listener.onMidiSystemCommonMessage(this, cable, new byte[] {packet[1]});
				}
				break;
			case 0x6:
				endSystemExclusive(cable, packet, 2);
				break;
			case 0x7:
				endSystemExclusive(cable, packet, 3);
				break;
			case 0x8:
				listener.onMidiNoteOff(this, cable, channel, byte2, byte3);
				break;
			case 0x9:
				listener.onMidiNoteOn(this, cable, channel, byte2, byte3);
				break;
			case 0xa:
				listener.onMidiPolyphonicAftertouch(this, cable, channel, byte2, byte3);
				break;
			case 0xb:
				listener.onMidiControlChange(this, cable, channel, byte2, byte3);
				break;
			case 0xc:
				listener.onMidiProgramChange(this, cable, channel, byte2);
				break;
			case 0xd:
				listener.onMidiChannelAftertouch(this, cable, channel, byte2);
				break;
			case 0xe:
				listener.onMidiPitchWheel(this, cable, channel, byte2 | (byte3 << 7));
				break;
			default:
				listener.onMidiSingleByte(this, cable, byte1);
				break;
		}
	}

	private void endSystemExclusive(int cable, byte[] packet, int count) {
		systemExclusive.write(packet, 1, count);
		byte[] message = systemExclusive.toByteArray();
		systemExclusive.reset();
		listener.onMidiSystemExclusive(this, cable, message);
	}
}
