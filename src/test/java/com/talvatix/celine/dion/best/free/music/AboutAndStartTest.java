/*
 * Robolectric tests of the launcher screen, the about screen, the application's Glide setup,
 * AspectRatioImageView measuring and the interstitial helper when ads aren't initialised. Screens
 * start through AppStart.launch, which first hosts the services the activity binds. The about
 * screen is built from the intent the launcher screen recorded, instead of being started for real.
 */
package com.talvatix.celine.dion.best.free.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAndStartTest
{
	private static String text(Activity activity, int id)
	{
		// Throws ClassCastException if the id isn't a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTitleControlsAndPlaylistRows() throws Exception
	{
		Activity activity = AppStart.launch();
		// launch resolves whichever activity the manifest marks as launcher, so this checks that
		// the launcher is Audio172409.
		assertTrue(activity instanceof Audio172409);
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertEquals("Music", toolbar.getTitle());
		// No screen below the launcher screen, so no Up.
		assertNull(toolbar.getNavigationIcon());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Nothing has played yet, so the total length formats from zero.
		assertEquals("0:00", text(activity, R.id.time_total));
		List<String> texts = new ArrayList<>();
		// collectTexts skips views that aren't shown, so all three titles must be visible rows.
		AppStart.collectTexts(activity.findViewById(R.id.recycler), texts);
		assertTrue(texts.toString(), texts.containsAll(List.of("Track One", "Track Two", "Track Three")));
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The toolbar's swatch colours the music controls and their texts.
		assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void aboutItemOpensAboutScreenWhoseUpClosesIt() throws Exception
	{
		Activity activity = AppStart.launch();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// Returns true only when the menu item was handled. The started intent is recorded by the
		// shadow rather than opening a screen.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());

		// Builds the about screen from the recorded intent, so it gets the same component and
		// extras.
		Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, next).setup().get();
		assertEquals("About Music Player", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());
		assertEquals("Version 5.0.8", text(about, R.id.app_version));
		assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
		assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
		assertEquals("Copyright © 2017", text(about, R.id.copyright));
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
		// These optional sections must all be hidden in this build.
		for (int id : new int[] { R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text })
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		// android.R.id.home is the Up button; the about screen must finish itself.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void applicationStartsAndGlideTakesTheModule() throws Exception
	{
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
		// Glide has no getter for this setting, so its private field is read by reflection. A
		// renamed field throws NoSuchFieldException.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// Glide.get initialises Glide with the app's module on first call, and that module must
		// choose ARGB_8888.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}

	private static AspectRatioImageView measure(String flags, int parentId, String ratio, int width, int height)
	{
		// The same ratio string is used for both width and height.
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio_flags, flags)
				.addAttribute(R.attr.ratio_width, ratio).addAttribute(R.attr.ratio_height, ratio);
		// The ratio_parent attribute always names music_controls, so only passing that id as
		// parentId links the view to its parent; -1 leaves the parent out.
		if (parentId != -1)
			builder.addAttribute(R.attr.ratio_parent, "@id/music_controls");
		AttributeSet attrs = builder.build();
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(parentId);
		// The 100x100 size is what the view reads as its ancestor's size when ratio_parent is set.
		parent.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		// The drawable's 200x100 intrinsic size gives the 2:1 shape the expected values rely on.
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		parent.addView(view);
		// The width is an exact size and the height only an upper limit.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void aspectRatioImageViewMeasuresByFlagsRatiosAndAncestor()
	{
		// Width flag: the height follows the drawable's 2:1 shape.
		AspectRatioImageView view = measure("width", -1, "1", 300, 1000);
		assertEquals(300, view.getMeasuredWidth());
		// 300 wide divided by 2 gives 150 high.
		assertEquals(150, view.getMeasuredHeight());
		// Height flag: the width follows the height limit.
		view = measure("height", -1, "1", 1000, 100);
		// The 100 height limit times 2 gives 200 wide.
		assertEquals(200, view.getMeasuredWidth());
		// Both flags: the smaller scale wins, 300x100 limits give 200x100.
		view = measure("width|height", -1, "1", 300, 100);
		// The width scale is 300/200 = 1.5 and the height scale is 100/100 = 1, so scale 1 applies
		// to the 200x100 drawable.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// The ancestor's 100x100 size times the ratio 0.5 caps both limits at 50.
		view = measure("width|height", R.id.music_controls, "0.5", 300, 1000);
		// Both limits become 50. The scales are 50/200 = 0.25 and 50/100 = 0.5, so 0.25 gives
		// 50x25.
		assertEquals(50, view.getMeasuredWidth());
		assertEquals(25, view.getMeasuredHeight());
	}

	@Test
	public void interstitialNotInitializedRunsTheActionOnceWithoutShowing()
	{
		// runs[0] counts runs of the action and runs[1] counts calls to tryShow.
		int[] runs = new int[2];
		InterstitialHelperBase helper = new InterstitialHelperBase()
		{
			protected boolean canShow(Activity activity) { return true; }
			// Any call to tryShow would show up as a non-zero runs[1].
			protected boolean tryShow(Activity activity) { return ++runs[1] > 0; }
			protected boolean isLoaded() { return false; }
			protected int getAdState() { return AdState.NOT_INITIALIZED; }
		};
		// finishedCount is static and other tests may already have raised it, so only the increase
		// is checked.
		int finished = InterstitialTracker.finishedCount;
		// The activity is null; with ads not initialised, show returns false, runs the action once
		// and never calls tryShow.
		assertFalse(helper.show(null, () -> runs[0]++));
		assertArrayEquals(new int[] { 1, 0 }, runs);
		assertEquals(finished + 1, InterstitialTracker.finishedCount);
	}
}
