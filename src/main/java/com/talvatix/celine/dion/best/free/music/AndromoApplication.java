/*
 * Application subclass that sets up state for the whole process. It enables MultiDex before
 * anything else. In onCreate it then creates an Otto Bus, caches the resources and the application
 * context in static fields, and touches singletons, with AppSetup.init running between them.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;

	private Bus bus;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex here, before onCreate, lets classes from secondary dex files be
		// loaded later.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Base initializations
		bus = new Bus();
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		CoreManager core1 = CoreManager.Holder.INSTANCE;
		CoreManager core2 = CoreManager.Holder.INSTANCE;
		CoreManager core3 = CoreManager.Holder.INSTANCE;
		CoreManager core4 = CoreManager.Holder.INSTANCE;
		AppSetup.init();
		ServiceManager services1 = ServiceManager.Holder.INSTANCE;
		ServiceManager services2 = ServiceManager.Holder.INSTANCE;

	}

	/**
	 * Returns null until onCreate has run.
	 */
	static Context getAppContext() {
		return appContext;
	}

}
