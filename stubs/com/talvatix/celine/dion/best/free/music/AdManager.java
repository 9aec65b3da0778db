/*
 * Both methods return at once and use none of their arguments.
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is shown.
 */
public class AdManager
{
	/**
	 * Leaves the layout empty.
	 */
	static void showContentAd(Activity activity, LinearLayout layout)
	{
	}

	static void onActivityRestart()
	{
	}
}
