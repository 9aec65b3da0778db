package com.talvatix.celine.dion.best.free.music;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty final body, so subclasses cannot change it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat{

	@Override
	public final void a() {

	}

}
