/*
 * Looks up the user-visible label of one of the app's activities, chosen by its position in a
 * string-array resource, and falls back to the application's own label.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityLabels
{
	/**
	 * The label of the activity at index in activity_000_classes; the app's label when the index
	 * names none.
	 */
	static String getLabel(Context context, int index)
	{
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length)
		{
			try
			{
				// Each array entry is joined to the package name with a dot, so entries are class
				// names relative to the app package rather than full names.
				return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
						.loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A class missing from the manifest is only logged, and control falls through to
				// the application label.
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
