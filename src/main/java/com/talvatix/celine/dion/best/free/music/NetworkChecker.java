/*
 * Both checks read the active network from the application context's ConnectivityManager; a
 * missing manager or no active network makes either answer false.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network, from the application's ConnectivityManager.
 */
public class NetworkChecker
{
	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null, which is treated like having no active network.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/** True when the active network is connected and can pass data now. */
	public static boolean isConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** True when the active network is connected or about to be. */
	public static boolean isNetworkAvailable()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnectedOrConnecting();
	}
}
