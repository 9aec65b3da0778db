/*
 * The loop goes on only while running is true: set it before posting, or the task runs once.
 * Clearing it stops the loop after the current run, and interval is read again at each repost.
 */
package com.talvatix.celine.dion.best.free.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread. The owner posts runnable to start and removes it
 * to stop; runnable posts itself again after each run while running is true.
 */
public class BlinkTask
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public boolean running;
	public long interval = 500L;

	public BlinkTask(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
