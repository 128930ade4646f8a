/*
 * Supplies the extension's function table: each key is the name ActionScript passes when calling
 * into native code, and each value is the FREFunction that handles it. A new map with new handler
 * instances is built each time getFunctions is called, and dispose releases nothing.
 */
package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class IgniteANEAndroidContext extends FREContext {
	public IgniteANEAndroidContext() {}

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("isSupported", new IsSupported());
		functionMap.put("test", new Test());
		functionMap.put("initNative", new InitNative());
		functionMap.put("getConnectionState", new GetConnectionState());
		// The ActionScript name "disposeNative" maps to the Dispose handler, so a rename on either
		// side must be matched here.
		functionMap.put("disposeNative", new Dispose());

		functionMap.put("isBluetoothSupported", new IsBluetoothSupported());
		functionMap.put("isPermissionGranted", new IsPermissionGranted());
		functionMap.put("canRequestPermission", new CanRequestPermission());
		functionMap.put("requestPermission", new RequestPermission());

		functionMap.put("scanForAmps", new ScanForAmps());
		functionMap.put("getAmpList", new GetAmpList());
		functionMap.put("getAmpListString", new GetAmpListString());

		functionMap.put("connectToAmp", new ConnectToAmp());
		functionMap.put("disconnectFromAmp", new DisconnectFromAmp());

		functionMap.put("sendMsg", new SendMsg());
		functionMap.put("getSysExPayload", new GetSysExPayload());

		functionMap.put("getDeviceInfo", new GetDeviceInfo());
		functionMap.put("oneSecondTask", new OneSecondTask());
		return functionMap;
	}

}
