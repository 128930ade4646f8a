/*
 * Requests one runtime permission from a headless fragment and reports the answer as
 * "[OnRequestPermissionResult]true" or "false". newInstance stores the permission in the fragment
 * arguments and the extension context in a static field. onStart sends the request. The result
 * callback and a failed request both remove the fragment through that context before reporting.
 */
package net.gardetor.igniteaneandroid;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;

import com.adobe.fre.FREContext;

public class PermissionRequestFragment extends Fragment implements FragmentCompat.OnRequestPermissionsResultCallback {

	/**
	 * Android recreates fragments through this no-argument constructor, which is why the
	 * permission travels in the arguments bundle and not in a field.
	 */
	public PermissionRequestFragment() {
		
	}

	final int PERMISSIONS_REQUEST_CODE = 100;

	/**
	 * Static, so each newInstance call replaces it, and every live fragment removes itself through
	 * the newest context.
	 */
	private static FREContext s_context = null;

	public static PermissionRequestFragment newInstance(FREContext context, String permissionToRequest) {
		s_context = context;
		PermissionRequestFragment frag = new PermissionRequestFragment();
		Bundle args = new Bundle();
		args.putStringArray("permissions", new String[]{permissionToRequest});
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onStart() {
		super.onStart();

		try {

			String [] permissionsToRequest = getArguments().getStringArray("permissions");
			// Fragment.requestPermissions exists from API 23. Older versions go through
			// FragmentCompat, which answers only a fragment that implements its callback.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				requestPermissions(permissionsToRequest, PERMISSIONS_REQUEST_CODE);
			}else{
				FragmentCompat.requestPermissions(this, permissionsToRequest,PERMISSIONS_REQUEST_CODE);
			}
		} catch (Exception ex) {

			CleanUp();
			IgniteANEAndroidExt.asyncEvent("[OnRequestPermissionResult]false", "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for any other request code are ignored and leave the fragment attached.
		if (requestCode != PERMISSIONS_REQUEST_CODE) {
			return;
		}

		// An empty result, as when the request is interrupted, counts as denied.
		boolean isGranted = grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED;
		CleanUp();
		IgniteANEAndroidExt.asyncEvent("[OnRequestPermissionResult]"+isGranted, "IgniteEvent" ,IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);

	}

	private void CleanUp() {
		FragmentManager fragmentManager 	= s_context.getActivity().getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(this);
		fragmentTransaction.commit();
	}
}
