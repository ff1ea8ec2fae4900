/*
 * Reports whether the device looks rooted, using two checks in order: first whether a fixed
 * package is installed, and only if it is not, whether an `su` process can be started.
 */
package mc.root;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import mc.core.MCLog;

public class Root {

	// rootかどうかを判定する
	public static boolean root(Context context) {
		if (root2(context)) {
			MCLog.d("root2 true");
		} else if (root3()) {
			MCLog.d("root3 true");
		} else {
			MCLog.d("not root");
			return false;
		}
		return true;
	}

	// SuperUserのアプリ名でrootを判定する
	public static boolean root2(Context context) {
		boolean ret;
		try {
			// `NameNotFoundException` means the package is absent; any other outcome counts as
			// rooted.
			context.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			MCLog.d("(RT) pkg root 2 true");
			ret = true;
		} catch (PackageManager.NameNotFoundException ex) {
			ret = false;
		}
		return ret;
	}

	// 実際にsuコマンドが使えるかどうかでrootを判定する
	// exec("su")がエラーをはけばrootではない
	public static boolean root3() {
		Process process = null;
		try {
			// `exec` throws IOException when no `su` binary can be started. If it succeeds, the
			// process is destroyed at once without reading any output, and the device counts as
			// rooted.
			process = Runtime.getRuntime().exec("su");
		} catch (IOException ex) {
			return false;
		}
		process.destroy();
		return true;
	}
}
