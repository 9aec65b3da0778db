/*
 * Counting is the only effect; nothing in this class resets finishedCount.
 */
package com.talvatix.celine.dion.best.free.music;

/**
 * Stand-in for the ad network's interstitial tracker: it only records that an interstitial
 * finished.
 */
public class InterstitialTracker
{
	static int finishedCount;

	static void onInterstitialFinished()
	{
		finishedCount++;
	}
}
