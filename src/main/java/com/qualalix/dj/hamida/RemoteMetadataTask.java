package com.qualalix.dj.hamida;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither bundled nor live, from its URL, and hands them to its
 * callback on the main thread.
 */
final class RemoteMetadataTask extends MetadataLoadTask<String>
{
	private final TrackInfoCallback callback;

	RemoteMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The form with headers is the one that also takes http URLs
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			// The tags are read here, before release() in finally frees the retriever.
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Unreachable or not an audio file: no tags
			return null;
		}
		finally
		{
			try
			{
				// This runs on success and on failure alike.
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// The result is null after a failure, and the callback is passed that null.
		callback.onTrackInfo((TrackInfo) result);
	}
}
