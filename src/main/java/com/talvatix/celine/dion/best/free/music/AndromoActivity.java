/*
 * Gives every screen the same setup order: onCreate calls the subclass's setContentView() hook
 * first, then sets up the toolbar, and onPostCreate later reads the toolbar's colours and passes
 * them to onToolbarSwatchReady. The toolbar is wired in only when isToolbarEnabled() returns true,
 * and it is wired to the layout view with id R.id.toolbar; the up arrow depends on
 * isParentReachable(). The remaining protected methods are hooks whose defaults switch features
 * off. Menu handling adds an About entry and treats the up arrow as a plain finish().
 */
package com.talvatix.celine.dion.best.free.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass puts its layout in place through the setContentView()
 * hook, and the base then sets up the toolbar and the common options menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Stays null when the toolbar is disabled or missing from the layout, and onPostCreate checks
	 * it before use.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			// The lookup must run after setContentView(), or the view is not there yet and the
			// toolbar stays null.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The toolbar's colours are handed on once the subclass has finished its onCreate, so the
	 * views it inflates there can take them.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			// The colour is -1 when the background is not a ColorDrawable, for example a gradient
			// or no background at all (instanceof is false for null).
			int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
			onToolbarSwatchReady(color, ThemeUtils.getPrimaryTextColor(toolbar.getContext()));
		}
	}

	/**
	 * Does nothing when no support action bar was set, for example when isToolbarEnabled() is
	 * false.
	 */
	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	/**
	 * Adds the items every screen shares: the About item that opens AndromoAboutActivity.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
	{
		menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY,
				getString(R.string.about_dialog_title, getString(R.string.app_name)));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home)
		{
			// Up closes this screen instead of starting a parent activity, so the user returns to
			// whatever lies below it in the task.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * These hooks return null or false by default; a subclass overrides the ones it needs, and
	 * onCreate reads isToolbarEnabled() and isParentReachable().
	 */
	protected String getActivityTypeForAnalytics()
	{
		return null;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return null;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	/**
	 * Puts the screen's layout in place; called first in onCreate.
	 */
	protected abstract void setContentView();

	public static class ParentChecker
	{
		/**
		 * True when the activity has an app screen below it to go up to.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			// isTaskRoot() is false when other activities sit below this one in its task; the
			// style argument plays no part in the result.
			return !activity.isTaskRoot();
		}
	}
}
