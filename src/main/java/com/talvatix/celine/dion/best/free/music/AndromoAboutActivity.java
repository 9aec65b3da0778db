/*
 * Shows an about screen: onCreate inflates the about layout, makes the toolbar the action bar when
 * one is present, and then fills in or hides individual views. Every view is looked up by id and
 * changed only if found, so a layout may leave out any of them. The Up button closes the screen by
 * finishing the activity.
 */
package com.talvatix.celine.dion.best.free.music;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	// Views
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout); // App has to supply this layout

		// Set up toolbar if it exists
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Without a toolbar in the layout, the action bar comes from the theme, if the theme
		// provides one.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		// Null when neither the theme nor a toolbar supplies an action bar, and then all bar setup
		// is skipped.
		if (actionBar != null) {
			// Configure the action bar
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The title resource is a format string that takes the app name as its argument.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Set app version dynamically
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null) {
			// The version resource is formatted with the version name from AppInfo and then parsed
			// as HTML, so any markup in the resource is rendered.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
		}

		// Set developer
		TextView developedBy = (TextView) findViewById(R.id.app_developer);
		if (developedBy != null) {
			// The name argument carries bold tags, which Html.fromHtml turns into styled text, and
			// the view is then made visible.
			developedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			developedBy.setVisibility(View.VISIBLE);
		}

		// Set build version
		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
		}

		// Set copyright year
		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// Hide analytics notice
		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		// Make separator between items visible
		View didYouKnow = findViewById(R.id.about_separator);
		if (didYouKnow != null) {
			didYouKnow.setVisibility(View.VISIBLE);
		}

		// Do not show the Andromo item
		View didYouKnowItem = findViewById(R.id.about_andromo);
		if (didYouKnowItem != null) {
			didYouKnowItem.setVisibility(View.GONE);
		}

		// Do not show Andromo logo
		View logo = findViewById(R.id.andromo_logo);
		if (logo != null) {
			logo.setVisibility(View.GONE);
		}

		// Do not show Andromo banner
		View banner = findViewById(R.id.andromo_banner);
		if (banner != null) {
			banner.setVisibility(View.GONE);
		}

		// Do not show custom TextView
		View customText = findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button finishes the activity instead of navigating to a parent, and the call
		// still falls through to super, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * onStart and onStop only delegate to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
