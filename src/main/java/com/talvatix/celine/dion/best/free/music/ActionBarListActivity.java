/*
 * Abstract activity base that also receives item clicks from an AdapterView.
 */
package com.talvatix.celine.dion.best.free.music;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
