/*
 * Runs File.delete on the first path in the background and passes the result to the optional
 * callback on the main thread.
 */
package com.talvatix.celine.dion.best.free.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);
		// Success also when the file was already gone: delete() then returns false, but exists()
		// is false too.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
