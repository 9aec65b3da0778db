package com.talvatix.celine.dion.best.free.music;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences with an empty final body, so subclasses cannot change it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat{

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

}
