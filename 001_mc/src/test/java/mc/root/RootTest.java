/*
 * Checks the three root probes. root and root3 must pass on the host. root2 stays false until a
 * package with the name below is installed in Robolectric's package manager.
 */
package mc.root;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void rootedWhenSuCanStartOrSuperuserIsInstalled() {
		// these machines have su
		assertTrue(Root.root(app));
		assertTrue(Root.root3());

		assertFalse(Root.root2(app));
		PackageInfo su = new PackageInfo();
		su.packageName = "com.noshufou.android.su";
		su.applicationInfo = new ApplicationInfo();
		su.applicationInfo.packageName = su.packageName;
		// Registers the package with Robolectric's package manager, so lookups by that name now
		// succeed.
		shadowOf(app.getPackageManager()).installPackage(su);
		assertTrue(Root.root2(app));
	}
}
