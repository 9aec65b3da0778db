/*
 * Launches the app the way its launcher would, after registering real AudioService and
 * AudioCacheService instances so the activity's bindService calls connect. Other tests reuse
 * launch and collectTexts. The start test prints every visible text and renders the decor view to
 * a PNG.
 */
package com.talvatix.celine.dion.best.free.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would (mvn -B test -Dtest=AppStart): the host's part only, then
 * prints the screen's texts and saves it as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/** Keeps the bound services alive: their binders hold them weakly. */
	static final List<Service> services = new ArrayList<>();

	/** The host's part: the services the activity binds answer its bindService calls. */
	static void hostServices(Application app)
	{
		// Clearing first stops instances from an earlier launch from piling up in the static list.
		services.clear();
		// create runs onCreate before the binder is handed out.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(audio);
		services.add(cache);
		// The same binder answers both the start action and the play action, so either bind intent
		// reaches the one audio instance. The shadow only answers intents whose action and
		// component match.
		for (String action : List.of("com.talvatix.celine.dion.best.free.music.audio.action.START", audio.getPlayAction()))
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	static Activity launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		hostServices(app);
		// setPackage limits resolution to this app's launcher entry.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity returns null when there is no launcher, which makes this line throw.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// setup runs create, start, resume and makes the window visible.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		// Runs pending main-looper work, such as service connections and posted UI updates, so
		// callers get a settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Walks the tree depth first, parent before children, and drops hidden subtrees and empty
	 * texts.
	 */
	static void collectTexts(View view, List<String> texts)
	{
		// isShown is false when the view or any ancestor isn't visible.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void start() throws Exception
	{
		View root = launch().getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		texts.forEach(System.out::println);
		// A zero width or height from layout would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream("target/app-start.png"))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
