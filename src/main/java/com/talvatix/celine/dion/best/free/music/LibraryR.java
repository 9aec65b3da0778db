package com.talvatix.celine.dion.best.free.music;

/**
 * The library's resource ids, handed on from the app's R.
 */
public final class LibraryR
{
	public static final class styleable
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
