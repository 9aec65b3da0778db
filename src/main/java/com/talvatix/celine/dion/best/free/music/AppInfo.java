/*
 * Reads the installed package's version name from the package manager.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo
{
	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
