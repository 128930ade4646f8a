/*
 * An FREFunction that sends a ByteArray from ActionScript (argument 0) to the connected amp, with
 * argument 1 as the withResponse flag. The bytes are copied out and routed by
 * IgniteANEAndroidExt.mConnectionType. Over either Bluetooth type they go to writeDelayValue or
 * writeSettingValue. Over USB they go to mUsbAmpMidiOut as SysEx or as a short MIDI message. The
 * result is the string "SendMsg" whether or not the send succeeds; failures are reported only
 * through asyncEvent.
 */
package net.gardetor.igniteaneandroid;

import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.nio.ByteBuffer;

public class SendMsg implements FREFunction {

	@Override
	public FREObject call(FREContext freCtx, FREObject[] args) {
		FREObject retVal = null;
		try {
			// The return value is created before anything else, and only a FREWrongThreadException
			// changes it back to null.
			retVal = FREObject.newObject("SendMsg");
		
			if ((!IgniteANEAndroidExt.mIsConnected)) {
				IgniteANEAndroidExt.asyncEvent("Can't send - not connected.", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			}
			else {									
				FREByteArray ba = null;
				try {	        		
					boolean withResponse = args[1].getAsBool();
					ba = (FREByteArray)args[0];
					// acquire must come before getBytes and getLength, and the finally block below
					// pairs it with release.
					ba.acquire();
					ByteBuffer bb = ba.getBytes();
					byte[] bytes = new byte[(int)ba.getLength()];
					bb.get(bytes);
					
					String key0 = new String(bytes,0,1);
					// The second byte is decoded as a one-character string in the platform charset
					// and compared with IgniteANEAndroidExt.m1f and m3f.
					String key1 = new String(bytes,1,1);
	
					if (IgniteANEAndroidExt.mConnectionType == IgniteANEAndroidExt.ConnectionType.BLUETOOTH || IgniteANEAndroidExt.mConnectionType == IgniteANEAndroidExt.ConnectionType.BLUETOOTH_CLASSIC){
						// The delay path needs both a first byte of 0xB0 and a second byte equal
						// to m1f or m3f; any other message goes to writeSettingValue.
						if ((bytes[0] & 0xFF) == 0xB0 && (key1.equals(IgniteANEAndroidExt.m1f) || key1.equals(IgniteANEAndroidExt.m3f))){
							IgniteANEAndroidExt.writeDelayValue(bytes, withResponse);
						}
						else {
							IgniteANEAndroidExt.writeSettingValue(bytes, withResponse);
						}
					}
					else if (IgniteANEAndroidExt.mConnectionType == IgniteANEAndroidExt.ConnectionType.USB){
						if (IgniteANEAndroidExt.mUsbAmpMidiOut != null){
				            // Messages of three or more bytes not starting with 0xF0 take the CC
				            // path, which sends only the first three bytes.
				            if (bytes.length >= 3){
				            	// A leading 0xF0 byte marks a SysEx message
				            	if ((bytes[0] & 0xFF) == 240){
									// The whole array, including the leading 0xF0, is passed as
									// the SysEx payload.
									IgniteANEAndroidExt.mUsbAmpMidiOut.sendMidiSystemExclusive(0, bytes);
					                IgniteANEAndroidExt.asyncEvent("[Debug]sendMidiSystemExclusive: 0x0, " + Util.bytesToHex(bytes, true), "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				            	}
				            	else {
					            	//Otherwise, it's presumed to be a CC (11 EG 0xB0 0x1f 0x01)
				            		Boolean msgSent = IgniteANEAndroidExt.mUsbAmpMidiOut.sendMidiMessage(11,0,Util.byteToUnsignedInt(bytes[0]),Util.byteToUnsignedInt(bytes[1]),Util.byteToUnsignedInt(bytes[2]));
					                IgniteANEAndroidExt.asyncEvent("[Debug]sendMidiMessage: 0xB, 0x0, " + Util.byteToUnsignedInt(bytes[0]) + ", " + Util.byteToUnsignedInt(bytes[1]) + ", " + Util.byteToUnsignedInt(bytes[2]) + " (successfully queued = " + msgSent + ")", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				            	}             
				            }
				            else {
				            	// Messages shorter than three bytes are logged here; only a 2-byte
				            	// message is sent, and 0- or 1-byte messages are dropped.
				            	IgniteANEAndroidExt.asyncEvent("[Debug]sendMidiMessage:2ByteMessage:" + bytes.length, "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				            	if (bytes.length == 2){
				            		// Two bytes are sent with code 12 and a third data value of 0,
				            		// e.g. {0xC0, 0x05} gives 192, 5, 0.
				            		Boolean msgSent = IgniteANEAndroidExt.mUsbAmpMidiOut.sendMidiMessage(12,0,Util.byteToUnsignedInt(bytes[0]),Util.byteToUnsignedInt(bytes[1]),0);
					                IgniteANEAndroidExt.asyncEvent("[Debug]sendMidiMessage: 0xC, 0x0, " + Util.byteToUnsignedInt(bytes[0]) + ", " + Util.byteToUnsignedInt(bytes[1]) + " (successfully queued = " + msgSent + ")", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				            	}
				            }
				            
						}
						else {
			                IgniteANEAndroidExt.asyncEvent("[Debug]mUsbAmpMidiOut is null", "IgniteEvent", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);				            
						}
					}
					else {
						IgniteANEAndroidExt.asyncEvent("Connected device type not recognised", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
					}
				}
				catch (Exception ex1){
					// Any failure while reading or sending, including a bad cast of args[0] or
					// missing arguments, is reported here and the call still returns "SendMsg".
					IgniteANEAndroidExt.asyncEvent(ex1.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
					Log.e("ANE", "An error occurred while reading the ByteArray", ex1);
				}
				finally {
					// Released on every path, so an error leaves the ByteArray usable to ActionScript.
					if (ba != null) ba.release();
				}
			} 
		}
		catch (FREWrongThreadException ex2){
			IgniteANEAndroidExt.asyncEvent(ex2.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
			ex2.printStackTrace();
			retVal = null;
		}
		
		return retVal;
	}	
}
