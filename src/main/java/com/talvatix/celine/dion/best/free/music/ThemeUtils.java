/*
 * Reads one attribute at a time from a context's theme and returns a colour or a resource id,
 * falling back to black, to a colour the caller supplies, or to 0 when the theme doesn't set the
 * attribute. It also wraps a context in a theme of the caller's choice.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public class ThemeUtils
{
	static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, Color.BLACK);
		// After recycle the TypedArray goes back to a shared pool, so the value is read into a
		// local first and the array is never touched again.
		a.recycle();
		return color;
	}

	/**
	 * The resource the theme attribute points at, or 0 when the theme has none.
	 */
	static int getAttrResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	static int getSecondaryTextColor(Context context, int fallbackColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, fallbackColor);
		a.recycle();
		return color;
	}
}
