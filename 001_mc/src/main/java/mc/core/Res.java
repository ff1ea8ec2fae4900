/*
 * Resolves resource ids from name strings at run time, searching only the app's own package.
 */
package mc.core;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class Res {
	public static String getString(Context context, String name) {
		return context.getString(getId(context, name, "string"));
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	private static int getId(Context context, String name, String type) {
		// getIdentifier yields 0 when no resource of that name and type exists, and getString(0)
		// then throws Resources.NotFoundException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
