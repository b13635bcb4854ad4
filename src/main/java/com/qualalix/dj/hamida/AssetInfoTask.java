package com.qualalix.dj.hamida;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) track and hands them to its callback on the main thread.
 * The screen opens the asset (under the playlist folder) and passes its descriptor, which this
 * task closes.
 */
final class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor>
{
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read; any further arguments are ignored.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length limit the read to this asset's slice of the packed file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Not a readable audio file: no tags
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released before the descriptor is closed. If close throws, the
				// trace is printed and the result stands.
				retriever.release();
				file.close();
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
		// A null result, for unreadable tags, is passed on as is.
		callback.onTrackInfo((TrackInfo) result);
	}
}
