package com.qualalix.dj.hamida;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Receives the result of the delete.
	 */
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file was missing or could not
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}
