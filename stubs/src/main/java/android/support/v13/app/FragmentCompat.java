// Stand-in for com.android.support:support-v13, which no registry serves: the one call that
// PermissionRequestFragment makes below Android 6, where permissions are granted at install, so the
// answer is the permissions that the app holds, given at once.
package android.support.v13.app;

import android.app.Fragment;
import android.os.Process;

public class FragmentCompat {
	public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
		int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = fragment.getActivity().checkPermission(permissions[i],
					Process.myPid(), Process.myUid());
		}
		fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
