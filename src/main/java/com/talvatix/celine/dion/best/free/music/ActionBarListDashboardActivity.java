/*
 * Abstract dashboard activity that also handles AdapterView item clicks; its constructor only
 * calls the superclass constructor.
 */
package com.talvatix.celine.dion.best.free.music;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{

	public ActionBarListDashboardActivity()
	{
		super();
	}
	
}
