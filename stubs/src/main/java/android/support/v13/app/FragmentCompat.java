// Stand-in for com.android.support:support-v13, which no registry serves: the one call that
// PermissionRequestFragment makes below Android 6, where permissions are granted at install, so the
// answer is the permissions that the app holds, given at once to a fragment that takes it.
package android.support.v13.app;

import android.app.Fragment;
import android.os.Process;

public class FragmentCompat {
	/** What a fragment implements to be given the answer. */
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
		int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = fragment.getActivity().checkPermission(permissions[i],
					Process.myPid(), Process.myUid());
		}
		if (fragment instanceof OnRequestPermissionsResultCallback) {
			((OnRequestPermissionsResultCallback) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
