// Stand-in for the nettoyeur USB MIDI library, which no registry serves: ScanForAmps only declares a
// field of this type.
package com.noisepages.nettoyeur.usb.midi;

public class UsbMidiDevice {
}
