// Stand-in for the nettoyeur MIDI library, which no registry serves: ScanForAmps only declares
// fields of this type.
package com.noisepages.nettoyeur.midi;

public interface MidiReceiver {
}
