/*
 * Null-safe equality: the same reference, including two nulls, matches; otherwise a.equals(b)
 * decides.
 */
package com.talvatix.celine.dion.best.free.music;

public class EqualsUtils
{
	static boolean equal(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
