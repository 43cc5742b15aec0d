/*
 * Runs File.delete on each given path in the background and hands the combined result to the
 * callback on the main thread.
 */
package com.Obnetec.Sebastien;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them went.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
