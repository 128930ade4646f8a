/*
 * Starts a search for amplifiers when the AIR extension invokes call. It clears the shared amp
 * lists held as statics in IgniteANEAndroidExt, launches ScanUSBWrapper for a result, then runs
 * either a Bluetooth Classic path or a Bluetooth LE path, chosen by useBTClassicSpp. Each path
 * posts a timer on the shared mHandler that ends the search and sends an "[AmpsFound]<count>"
 * event. On the Classic path, the shared mScanning flag tells that timer whether its report is
 * still due. The LE path feeds each advertisement to mLeScanCallback, which parses it with
 * AdPacket and AdRecord and adds devices whose advertised local name starts with
 * BtleAmpLocalNamePrefix.
 */
package net.gardetor.igniteaneandroid;

import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.BtleAmpLocalNamePrefix;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.asyncEvent;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.btleAmps;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.mBluetoothAdapter;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.mBtClassicFoundReceiver;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.mBtClassicFoundFilter;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.mHandler;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.mScanning;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.usbAmps;
import static net.gardetor.igniteaneandroid.IgniteANEAndroidExt.useBTClassicSpp;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.noisepages.nettoyeur.midi.MidiReceiver;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * call uses the FREContext's activity for everything it starts, while the ListActivity overrides
 * here run only when Android itself creates this class as an activity.
 */
public class ScanForAmps extends ListActivity implements FREFunction {
	
	// USB
	private UsbMidiDriver usbMidiDriver;
		
	// Midi
	ArrayAdapter<String> midiInputEventAdapter;
	/**
	 * The Handler is bound to the Looper of the thread that builds this object. Each message's obj
	 * is cast to String, so any other payload throws ClassCastException. Messages that arrive
	 * before midiInputEventAdapter is set are dropped, yet still reported as handled.
	 */
	final Handler midiInputEventHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			if (midiInputEventAdapter != null) {
				midiInputEventAdapter.add((String) msg.obj);
			}
			return true;
		}
	});
	
	public static final String TAG = "ScanForAmps";
	/**
	 * Delay in milliseconds before the LE timer stops the scan and reports.
	 */
	private static final long SCAN_PERIOD = 3000;
	/**
	 * Delay in milliseconds before the Classic timer may end discovery and report.
	 */
	private static final long DISCOVER_PERIOD = 5000;
	private UsbMidiDevice midiDevice = null;
	private MidiReceiver midiOut = null;
	private MidiReceiver receiver = null;
	
	// other context stuff
	private static Context appContext;
	
	/**
	 * keyDown, keyUp and toast only forward text to asyncEvent as normal-level "IgniteInfo"
	 * events.
	 */
	private void keyDown(int keyCode) {
		asyncEvent("keyDown " + keyCode, "IgniteInfo", DEBUG_LEVEL_NORMAL);
	}
	
	private void keyUp(int keyCode) {
		asyncEvent("keyUp " + keyCode, "IgniteInfo", DEBUG_LEVEL_NORMAL);
	}

	private void toast(String msg) {
		asyncEvent(msg, "IgniteInfo", DEBUG_LEVEL_NORMAL);
	}
	/**
	 * appContext is set at the start of call, so using this method before call passes a null
	 * context to the checker.
	 */
	private boolean hasUSBPermission(){
		return AndroidPermissionChecker.HasPermission(appContext, "android.permission.USB_PERMISSION");		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asyncEvent("ScanForAmps.onCreate()","IgniteInfo",DEBUG_LEVEL_NORMAL);
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessoryList = usbManager.getAccessoryList();
		// getAccessoryList() returns null when no accessory is attached
		asyncEvent("accessoryList = " + accessoryList,"IgniteInfo",DEBUG_LEVEL_NORMAL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		asyncEvent("onActivityResult", "IgniteInfo", DEBUG_LEVEL_NORMAL);
		super.onActivityResult(requestCode, resultCode, data);
		// Only SCAN_USB_REQUEST is handled; any other request code is ignored after the super
		// call.
		switch(requestCode) {
		case IgniteANEAndroidExt.SCAN_USB_REQUEST:
			if(resultCode == Activity.RESULT_OK) {
				data.getStringExtra("USB_Devices");
			}
			break;
		}
	}
	
	
	/**
	 * Adds every bonded device whose name starts with BtleAmpLocalNamePrefix to btleAmps. Only a
	 * count of exactly one sends [AmpsFound] early, and returns true. Zero or several matches leave
	 * the report to the timer.
	 */
	private Boolean getPairedDevices() {
		asyncEvent("getPairedDevices()", "IgniteInfo", DEBUG_LEVEL_NORMAL);
		// getBondedDevices returns a Set, so a bonded device can be added at most once per call.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		asyncEvent("pairedDevices.size() = " + pairedDevices.size(), "IgniteInfo", DEBUG_LEVEL_NORMAL);
		Boolean foundOne = false;
		if(pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices) {
				final String deviceName = device.getName();
				asyncEvent("Paired device: " + deviceName, "IgniteInfo", DEBUG_LEVEL_NORMAL);
				if(deviceName != null && deviceName.length() >= BtleAmpLocalNamePrefix.length()) {
					asyncEvent(deviceName.substring(0,BtleAmpLocalNamePrefix.length()) + " = " + BtleAmpLocalNamePrefix + "?","IgniteInfo",DEBUG_LEVEL_NORMAL);
				}
				
				// The length test comes first so that substring cannot throw. The match amounts to
				// a startsWith test: with a two-character prefix "AB", the name "AB-1" matches,
				// while "A" fails the length test.
				if(deviceName != null && deviceName.length() >= BtleAmpLocalNamePrefix.length() && deviceName.substring(0,BtleAmpLocalNamePrefix.length()).equals(BtleAmpLocalNamePrefix)) {
					asyncEvent("Paired CODE: " + deviceName, "IgniteInfo", DEBUG_LEVEL_NORMAL);
					btleAmps.add(device);
				}
			}
		}
		asyncEvent(btleAmps.size() + " paired CODE amps.","IgniteInfo",DEBUG_LEVEL_NORMAL);
		// btleAmps is cleared just before this method runs in call, so this size equals the number
		// of matching bonded devices.
		if (btleAmps.size() == 1) {
			foundOne = true;
			asyncEvent("One paired amp found, shortcut scanning and try to connect.","IgniteInfo",DEBUG_LEVEL_NORMAL);
			asyncEvent("[AmpsFound]" + btleAmps.size(), "IgniteEvent", DEBUG_LEVEL_REQUIRED);
		}
		return foundOne;
	}
	
	 private void registerBtClassicFoundReceiver() {
		 try {
			 	asyncEvent("About to register mBtClassicFoundReceiver.","IgniteInfo",DEBUG_LEVEL_NORMAL);
	            // The shared receiver and filter are registered on the extension's application
	            // context. An IllegalArgumentException from registerReceiver is caught and
	            // ignored.
	            IgniteANEAndroidExt.appContext.registerReceiver(mBtClassicFoundReceiver, mBtClassicFoundFilter);
	        } catch (IllegalArgumentException e) {
	        }
	    }
	 
	 /**
	  * With true, this method registers the receiver, sets mScanning and starts discovery. With
	  * false, it clears mScanning, cancels discovery and reports the final count; for example, two
	  * stored amps send "[AmpsFound]2".
	  */
	 private void discoverBtDevices(final boolean enable) {
		 if(enable) {
	            registerBtClassicFoundReceiver();
	            mScanning = true;
	            mBluetoothAdapter.startDiscovery();
	        } else {
	        	mScanning = false;
	            mBluetoothAdapter.cancelDiscovery();
	            asyncEvent("[AmpsFound]" + btleAmps.size(), "IgniteEvent", DEBUG_LEVEL_REQUIRED);
	        }
	    }
		
	/**
	 * Only a successful LE path returns the "ScanForAmps initiated." object. The Classic path and
	 * every caught exception fall through to return null.
	 */
	public FREObject call(FREContext ctx, FREObject[] args) {
		// Stored in a static field because hasUSBPermission reads it.
		appContext = ctx.getActivity().getApplicationContext();
		asyncEvent("ScanForAmps.call()","IgniteInfo",DEBUG_LEVEL_NORMAL);
		try {
			asyncEvent("hasUSBPermission() = " + hasUSBPermission(), "IgniteInfo", DEBUG_LEVEL_NORMAL);
			asyncEvent("hasPermission BLUETOOTH = " + AndroidPermissionChecker.HasPermission(appContext, "android.permission.BLUETOOTH"),"IgniteInfo",DEBUG_LEVEL_NORMAL);
			asyncEvent("hasPermission BLUETOOTH_ADMIN = " + AndroidPermissionChecker.HasPermission(appContext, "android.permission.BLUETOOTH_ADMIN"),"IgniteInfo",DEBUG_LEVEL_NORMAL);
			asyncEvent("hasPermission BLUETOOTH_PRIVILEGED = " + AndroidPermissionChecker.HasPermission(appContext, "android.permission.BLUETOOTH_PRIVILEGED"),"IgniteInfo",DEBUG_LEVEL_NORMAL);
			// Indicates if scanning (callbacks from scanning will report if any amps found so we can adjust UI)
			final boolean enableScan = true;
			// The null checks guard the clears of these shared lists; nothing here creates the
			// lists.
			if (btleAmps != null) {
				btleAmps.clear();
			}
			if (usbAmps != null) {
				usbAmps.clear();
			}

			asyncEvent("[Debug]Scanning USB","IgniteEvent",DEBUG_LEVEL_NORMAL);
			asyncEvent("Setting up intent for ScanUSBWrapper","IgniteInfo",DEBUG_LEVEL_NORMAL);
			Activity currentActivity = ctx.getActivity();
			asyncEvent ("currentActivity = " + currentActivity.toString(), "IgniteInfo", DEBUG_LEVEL_NORMAL);
			Intent i = new Intent(currentActivity, ScanUSBWrapper.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code must match the case handled in onActivityResult.
			ctx.getActivity().startActivityForResult(i, IgniteANEAndroidExt.SCAN_USB_REQUEST);
			asyncEvent("Started activity for ScanUSBWrapper","IgniteInfo",DEBUG_LEVEL_NORMAL);
			
			if (useBTClassicSpp) { 
				try {
					if (mBluetoothAdapter != null) {
						if (enableScan) {
							// Stops scanning after a pre-defined scan period, unless it was cut short.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// When getPairedDevices has already reported, mScanning is
									// false and this runnable does nothing.
									if (mScanning) discoverBtDevices(false);
								}
							}, DISCOVER_PERIOD);
							// The list is cleared again because the timer and the bonded-device
							// check both count from it.
							btleAmps.clear();
							mScanning = true;
							
							asyncEvent("Get paired BT Classic devices.", "IgniteInfo", DEBUG_LEVEL_NORMAL);
							// One paired amp is reported at once, so the timer reports no more.
							if (getPairedDevices()) mScanning = false;
						} else {
							mScanning = false;
						}
					}
				}
				catch (Exception e) {
					// The report includes the full stack trace as text, so the error is visible
					// without logcat.
					asyncEvent("ScanForAmps with BT Classic - Exception:\n" + e.toString() + "\n" + Log.getStackTraceString(e), "IgniteError", DEBUG_LEVEL_ERRORS);
				}
			} else {
			try {
				asyncEvent("[Debug]Scanning BTLE","IgniteEvent",DEBUG_LEVEL_NORMAL);
				if (mBluetoothAdapter != null) {
					if (enableScan) {
						// Stops scanning after a pre-defined scan period.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Unlike the Classic timer, this one does not check mScanning. It
								// always stops the LE scan and reports after SCAN_PERIOD.
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								asyncEvent("[AmpsFound]" + btleAmps.size(), "IgniteEvent", DEBUG_LEVEL_REQUIRED);
							}
						}, SCAN_PERIOD);
	
						// The list is cleared and the flag set before startLeScan, so the first
						// callback adds to an empty list.
						btleAmps.clear();
						mScanning = true;
						mBluetoothAdapter.startLeScan(mLeScanCallback);
					} else {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
				return FREObject.newObject("ScanForAmps initiated.");
			} catch (FREWrongThreadException e) {
				asyncEvent("FREWrongThreadException:\n" + e.toString(),"IgniteError",DEBUG_LEVEL_ERRORS);
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				asyncEvent("ActivityNotFoundException:\n" + e.toString(),"IgniteError",DEBUG_LEVEL_ERRORS);
				e.printStackTrace();
			} catch(Exception e) {
				asyncEvent("Other Exception:\n" + e.toString(),"IgniteError",DEBUG_LEVEL_ERRORS);
				e.printStackTrace();
			}
			}
		} catch (ActivityNotFoundException e) {
			asyncEvent("ActivityNotFoundException:\n" + e.toString(),"IgniteError",DEBUG_LEVEL_ERRORS);
			e.printStackTrace();
		}
		catch(Exception e) {
			asyncEvent("Other Exception:\n" + e.toString(),"IgniteError",DEBUG_LEVEL_ERRORS);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Android calls this once for each advertisement received. The work moves to the UI thread
	 * through runOnUiThread, and scanRecord is final so the Runnable can capture it.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						asyncEvent("Scan Record: " + AdRecord.ByteArrayToHexString(scanRecord), "IgniteDebug", DEBUG_LEVEL_NORMAL);
					} catch (Exception e) {
						asyncEvent("Exception: " + e.toString(), "IgniteDebug", DEBUG_LEVEL_NORMAL);
					}
					AdPacket adPacket = AdPacket.parseScanRecord(scanRecord);
					
					asyncEvent("LocalName = " + adPacket.LocalName(), "IgniteDebug", DEBUG_LEVEL_NORMAL);
					asyncEvent("UUIDs = " + adPacket.UUIDs(), "IgniteDebug", DEBUG_LEVEL_NORMAL);
					asyncEvent("Flags = " + adPacket.Flags(), "IgniteDebug", DEBUG_LEVEL_NORMAL);
					String LocalName = adPacket.LocalName();
					
					// LocalName() returns an empty string, not null, when the packet has no
					// type-0x09 record. For any non-empty prefix, such packets take the too-short
					// branch.
					if(LocalName != null && LocalName.length() >= BtleAmpLocalNamePrefix.length()) {
						if (!LocalName.substring(0,BtleAmpLocalNamePrefix.length()).equals(BtleAmpLocalNamePrefix))
						{
							asyncEvent("LocalName '" + LocalName + "' does not match Marshall Prefix.", "IgniteDebug", DEBUG_LEVEL_NORMAL);
						}
						else {
							// The stored device comes from the callback argument. The logged
							// getName() may differ from the advertised LocalName that matched.
							btleAmps.add(device);
							asyncEvent("Added " + device.getName() + " to btleAmps.","IgniteInfo",DEBUG_LEVEL_NORMAL);
						}
						
					}
					else {
						asyncEvent("LocalName '" + LocalName + "' is too short.", "IgniteDebug", DEBUG_LEVEL_NORMAL);
					}
				}
				
			});
		}
	};		
	
	 /**
	  * Holds one length-type-data record of an advertising payload. index is its position in the
	  * packet, and length counts the type byte plus the data bytes. For the bytes 02 01 06, length
	  * is 2, type is 1 and data is [06].
	  */
	 public static class AdRecord
	 {
	  int index = 0;
	  int length = 0;
	  int type = 0;
	  byte[] data;
	  public AdRecord(int newIndex, int newLength, int newType, byte[] newData){
	   index = newIndex;
	   length = newLength;
	   type = newType;
	   data = newData;
	   Log.d("DEBUG", "Length: " + length + " Type : " + type + " Data : " + ByteArrayToSignedBytesString(data));
	  }
	  
	  /**
	   * Type 1 becomes spaced hex and type 3 becomes reversed hex. Type 9 and every other type are
	   * decoded as UTF-8. If the encoding exception occurs, the result stays an empty string.
	   */
	  public String dataString() {
		  String dataString = "";
		   try {
			    switch(type) {
			    case 1: // Flags
			    	 dataString = ByteArrayToHexString(data);
				   break;
			    case 3: // Service UUID, little endian
			    	 dataString = ByteArrayToHexStringLittleEndian(data);
			    	break;
			    case 9:
				     dataString = new String(data, "UTF-8");
			      break;
			    default:
			    	dataString = new String(data, "UTF-8");
			      break;
			    }
		   } catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		   }
		   return dataString;
	  }
	  
	  /**
	   * Named ToString, so it does not override Object.toString, and string concatenation of an
	   * AdRecord does not use it.
	   */
	  public String ToString() {
		 return "Idx:"+ index + " Len:" + length + " Type:" + type + " Data:" + this.dataString();  
	  }
	  
	  /**
	   * The length byte is masked to 0..255, but the type byte is not, so types from 0x80 upward
	   * are negative. Trace for 02 01 06 03 03 0d 18 00: the first record has type 1 with data
	   * [06] and index moves to 3. The second has type 3 with data [0d 18] and index moves to 7.
	   * The 00 then ends parsing, and an empty array gives an empty list. AdPacket.parseScanRecord
	   * runs the same loop, so a parsing change affects both only if made in both.
	   */
	  public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
		   List<AdRecord> records = new ArrayList<AdRecord>();
		   int index = 0;
		   int recordIndex = 0;
		   while (index < scanRecord.length) {
		    int length = scanRecord[index++] & 0xFF;
		    //Done once we run out of records
		    if (length == 0) break; 
		    //Done if the record runs past the end of the scan record
		    if (index + length > scanRecord.length) break;
		  
		    int type = scanRecord[index];
		    //Done if our record isn't a valid type
		    if (type == 0) break;
		  
		    // The data excludes the type byte, so it holds length-1 bytes.
		    byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);
		  
		    records.add(new AdRecord(recordIndex++, length, type, data));
		    //Advance
		    index += length;
		   }      
		   return records;
		  }
	  
	  /**
	   * The shift is masked with 0xF to drop the sign extension of negative bytes. Digits come out
	   * lower case and space-separated, so [0x02, 0xAF] gives "02 af", and an empty array gives
	   * "".
	   */
	  public static String ByteArrayToHexString(byte [] data) { //bytes to hex
		  StringBuilder hexString = new StringBuilder();
		  for(int i=0; i < data.length; i++) {
			  if(hexString.length() > 0) hexString.append(" ");
			  hexString.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
			  hexString.append(Character.forDigit((data[i] & 0xF), 16));
		  }
		  return hexString.toString();
	  }
	
	  /**
	   * Bytes are written from last to first, with a comma before each odd index except the first
	   * one written. For [0d 18 0f 18] this gives "180f,180d", so each two-byte UUID is shown in
	   * reversed order, last UUID first.
	   */
	  public static String ByteArrayToHexStringLittleEndian(byte [] data) { //bytes to hex
		  StringBuilder hexString = new StringBuilder();
		  for(int i=data.length-1; i >= 0; i--) {
			  if(hexString.length() > 0 & i%2==1) hexString.append(",");
			  hexString.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
			  hexString.append(Character.forDigit((data[i] & 0xF), 16));
		  }
		  return hexString.toString();
	  }
	  
	  /**
	   * Gives two lower-case hex digits, so (byte)0xF0 becomes "f0".
	   */
	  public static String ByteToHexString(byte oneData) { //byte to hex
		  String retString = "" + Character.forDigit((oneData >> 4) & 0xF, 16);
		  retString += "" + Character.forDigit((oneData & 0xF), 16);
		  return retString;
	  }
	 
	 }
	  /**
	   * Each value is written as signed decimal followed by a space, so [(byte)0xFF, 5] gives "-1
	   * 5 ". The capacity is only an initial size hint.
	   */
	  public static String ByteArrayToSignedBytesString(byte [] data) { //with spaces inserted between values
		 StringBuilder signedBytesString = new StringBuilder(data.length * 2);
		 for(byte oneByte : data){
			 signedBytesString.append(oneByte + " ");
		 }
		 return signedBytesString.toString();
	  }
	  
	  public static String ByteArrayToUnsignedBytesString(byte [] data) { //with spaces inserted between values
		  StringBuilder unsignedBytesString = new StringBuilder(data.length * 2);
		  for(byte oneByte : data){
			  int small = 0;
			  if(oneByte < 0) {
				  // Adding 256 maps negative bytes into 128..255, so -1 becomes 255 and
				  // [(byte)0xFF, 5] gives "255 5 ".
				  small = 256 + oneByte;
			  }
			  else {
				  small = oneByte;
			  }
			  unsignedBytesString.append(small + " ");
		 }
		 return unsignedBytesString.toString();
	  }

	  /**
	   * Wraps the records parsed from one advertisement and looks up values by record type.
	   */
	  public static class AdPacket {
	    
	    List<AdRecord> adRecords;
	    public AdPacket(List<AdRecord> adRecordsSet){
	     adRecords = adRecordsSet;
	    }
	    
	    public String ToString() {
	        StringBuilder sb = new StringBuilder();
	        sb.append("Bluetooth Advertising Packet Records:\n");
	        for(AdRecord ad : adRecords){
	         sb.append("\n");
	         sb.append(ad.ToString());
	        }
	        return sb.toString();
	        
	       }
	    
	    public String LocalName() {
	     return AdValueWorker(0x09);
	    }
	    
	    public String UUIDs() {
	     return AdValueWorker(0x03);
	    }
	    
	    public String Flags() {
		     return AdValueWorker(0x01);
		    }
	    
	    /**
	     * The first record of the required type wins and later duplicates are ignored. With no
	     * such record, the result is an empty string.
	     */
	    private String AdValueWorker(int requiredType) {
	     String adValueString = "";
	        for(AdRecord ad : adRecords){
		         if(ad.type == requiredType) {
		          adValueString = ad.dataString();
		          break;
		         }
		    }
	     return adValueString;
	    }
	    
	    /**
	     * This loop is the same as AdRecord.parseScanRecord; only the result is wrapped in an
	     * AdPacket.
	     */
	    public static AdPacket parseScanRecord(byte[] scanRecord) {
	     List<AdRecord> records = new ArrayList<AdRecord>();
	     int index = 0;
	     int recordIndex = 0;
	     while (index < scanRecord.length) {
	      
	      int length = scanRecord[index++] & 0xFF;
	      //Done once we run out of records
	      if (length == 0) break; 
	      //Done if the record runs past the end of the scan record
	      if (index + length > scanRecord.length) break;
	     
	      int type = scanRecord[index];
	      //Done if our record isn't a valid type
	      if (type == 0) break;
	     
	      byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);
	     
	      records.add(new AdRecord(recordIndex++, length, type, data));
	      //Advance
	      index += length;
	     }      
	     return new AdPacket(records);
	    }
	   }
}
