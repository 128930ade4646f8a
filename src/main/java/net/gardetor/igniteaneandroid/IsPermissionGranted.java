/*
 * Returns as a Boolean whether the permission named by the first argument is granted, checked
 * through AndroidPermissionChecker with the application context; a missing argument or any failure
 * returns null.
 */
package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsPermissionGranted implements FREFunction {

    @Override
	public FREObject call(FREContext context, FREObject[] args) {

		FREObject retVal = null;
		try {
			String permissionName = args[0].getAsString();
		
			boolean isPermissionGranted = AndroidPermissionChecker.HasPermission(context.getActivity().getApplicationContext(),  permissionName); 	
            retVal = FREObject.newObject(isPermissionGranted);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retVal;
	 }

}
