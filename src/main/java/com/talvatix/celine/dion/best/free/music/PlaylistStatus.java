/*
 * Fourteen states naming the stages of loading, expanding and saving, and how each stage ended.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * The playlist manager's last step, written to its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	NOT_FOUND,
	STALE,
	FRESH,
	EXPANDING,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	EXPANDED,
	SAVING,
	ERROR_SAVING,
	SAVED
}
