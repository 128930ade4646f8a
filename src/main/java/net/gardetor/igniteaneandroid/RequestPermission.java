/*
 * Starts a permission request by adding a PermissionRequestFragment for the permission named in
 * the first argument. It always returns null, and the answer arrives later as an event from that
 * fragment.
 */
package net.gardetor.igniteaneandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class RequestPermission implements FREFunction {
	
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

    	try {
	    	String permission = args[0].getAsString();
		
			FragmentManager fragmentManager = context.getActivity().getFragmentManager();
			
			Fragment fragment = PermissionRequestFragment.newInstance(context,permission);
	
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// Container id 0 adds the fragment without placing it in a view, and commit schedules
			// the change rather than applying it at once.
			fragmentTransaction.add(0, fragment);
			
			fragmentTransaction.commit();

			return null;

    	} catch(Exception ex) {
            ex.printStackTrace();
        	return null;
    	}
		
	}
}
