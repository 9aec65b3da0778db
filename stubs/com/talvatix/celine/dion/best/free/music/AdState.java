/*
 * Only constants; nothing here holds or changes a current state.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * Stand-in for the ad network's interstitial states, which InterstitialHelperBase compares with.
 */
public class AdState
{
	static final int NOT_INITIALIZED = 0;
	static final int DEFERRED = 1;
	static final int SHOWING = 2;
	static final int ERROR = 3;
}
