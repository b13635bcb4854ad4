package com.qualalix.dj.hamida;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that downloads a URL into a file over HTTP, one download at a time, and reports
 * through local broadcasts. The CANCEL action cancels a queued or running download of a URL.
 */
public class FileDownloader extends Service {

	private static final String ACTION_CANCEL = "com.qualalix.dj.hamida.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.qualalix.dj.hamida.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.qualalix.dj.hamida.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.qualalix.dj.hamida.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.qualalix.dj.hamida.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.qualalix.dj.hamida.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.qualalix.dj.hamida.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.qualalix.dj.hamida.extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = "com.qualalix.dj.hamida.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.qualalix.dj.hamida.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.qualalix.dj.hamida.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.qualalix.dj.hamida.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.qualalix.dj.hamida.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.qualalix.dj.hamida.extra.ERROR_MESSAGE";

	/**
	 * Least time between two progress broadcasts of a download.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Runs the downloads one after another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Downloads queued or running; also the lock for their started and cancelled marks.
	 */
	private final List<Download> downloads = new ArrayList<>();

	/**
	 * Id of the last start, so the service stops only when no later start came in.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any action other than CANCEL is taken as a new download request.
		Download download = ACTION_CANCEL.equals(intent.getAction()) ? null : new Download(intent);
		// The start id and the new download are recorded together, so a download finishing
		// meanwhile cannot stop the service under the new one.
		synchronized (downloads) {
			lastStartId = startId;
			if (download != null)
				downloads.add(download);
		}
		if (download == null)
			cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
		else
			executor.execute(download);
		// Also runs after a cancel, so a service started only to cancel, or left empty by it,
		// stops.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		synchronized (downloads) {
			for (Download download : downloads) {
				// The flag ends the read loop of a running download. shutdownNow drops queued ones
				// without running them, so those send no broadcast.
				download.cancelled = true;
			}
		}
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Cancels the downloads of the URI requested before the cancel; a queued one is dropped and
	 * reported at once, a running one stops and reports itself.
	 */
	private void cancel(String fromUri, long timestamp) {
		List<Download> dropped = new ArrayList<>();
		synchronized (downloads) {
			for (Download download : downloads) {
				// A download requested after the cancel has a later timestamp and is kept. One
				// sent without a timestamp has 0 and always matches.
				if (download.fromUri != null && download.fromUri.equals(fromUri) && download.timestamp <= timestamp) {
					download.cancelled = true;
					// A started download is only flagged; it leaves the list and sends CANCELLED
					// itself.
					if (!download.started) {
						dropped.add(download);
					}
				}
			}
			downloads.removeAll(dropped);
		}
		for (Download download : dropped) {
			send(download.broadcast(BROADCAST_CANCELLED));
		}
	}

	/**
	 * Stops the service when no download is left.
	 */
	private void stopIfIdle() {
		synchronized (downloads) {
			if (downloads.isEmpty()) {
				// stopSelf(id) does nothing when a later start has come in, so a request arriving
				// meanwhile keeps the service alive.
				stopSelf(lastStartId);
			}
		}
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * One download request.
	 */
	private class Download implements Runnable {
		final Intent request;
		final String fromUri;
		final long timestamp;
		boolean started;
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
			this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		}

		/**
		 * Returns a broadcast that echoes the request's extras.
		 */
		Intent broadcast(String action) {
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Every request extra is echoed, so a receiver can match the reply by URI and target
			// path.
			intent.putExtras(request);
			return intent;
		}

		@Override
		public void run() {
			synchronized (downloads) {
				// Checked and set under the lock, so cancel() either drops this download before it
				// starts or sees it started and only flags it.
				if (cancelled) {
					return;
				}
				started = true;
			}
			try {
				download();
			} finally {
				synchronized (downloads) {
					downloads.remove(this);
				}
				stopIfIdle();
			}
		}

		private void download() {
			File file = new File(request.getStringExtra(EXTRA_TO_PATH));
			// Without the overwrite extra, an existing file counts as downloaded and no request is
			// made.
			if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
				//the file is there already; keep it
				send(broadcast(BROADCAST_DOWNLOADED));
				return;
			}
			send(broadcast(BROADCAST_DOWNLOADING));
			boolean done = false;
			boolean written = false;
			String errorMessage = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
				connection.setReadTimeout(READ_TIMEOUT_MS);
				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int responseCode = connection.getResponseCode();
				String contentType = connection.getContentType();
				// Only 200 counts as success; any other code, 206 included, is reported as an
				// error.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					errorMessage = "HTTP " + responseCode + " for " + fromUri;
				} else if (isUnacceptable(contentType)) {
					errorMessage = "Unacceptable content type " + contentType + " for " + fromUri;
				} else {
					// This is -1 when the server sends no length, and is passed on as the total
					// unchanged.
					long total = connection.getContentLength();
					long count = 0;
					long lastProgress = 0;
					InputStream in = connection.getInputStream();
					try {
						OutputStream out = new FileOutputStream(file);
						// Set once the file is opened, so a failure or cancel after this point
						// deletes the partial file.
						written = true;
						try {
							byte[] buffer = new byte[8192];
							int n;
							// Cancel is seen only between reads; a blocked read waits for data or
							// the 30 s read timeout.
							while (!cancelled && (n = in.read(buffer)) != -1) {
								out.write(buffer, 0, n);
								count += n;
								long now = System.currentTimeMillis();
								// lastProgress starts at 0, so the first chunk always reports;
								// after that, at most one broadcast per 500 ms.
								if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
									lastProgress = now;
									Intent progress = broadcast(BROADCAST_PROGRESS);
									progress.putExtra(EXTRA_PROGRESS_BYTES, count);
									progress.putExtra(EXTRA_TOTAL_BYTES, total);
									send(progress);
								}
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					// A cancel that lands after the last read still counts, and the whole file is
					// deleted.
					done = !cancelled;
				}
			} catch (IOException e) {
				errorMessage = e.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			if (done) {
				send(broadcast(BROADCAST_DOWNLOADED));
			} else {
				if (written) {
					//drop the partial file
					file.delete();
				}
				// A cancel takes priority, so an IOException after a cancel is reported as
				// CANCELLED, not ERROR.
				if (cancelled) {
					send(broadcast(BROADCAST_CANCELLED));
				} else {
					Intent error = broadcast(BROADCAST_ERROR);
					error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
					send(error);
				}
			}
		}

		/**
		 * Returns true if the content type (without its parameters) is one the request refuses.
		 */
		private boolean isUnacceptable(String contentType) {
			List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// With no content type or no refused list, any content is accepted.
			if (contentType == null || refused == null) {
				return false;
			}
			// Parameters and case are dropped: "Audio/MPEG; charset=x" is compared as
			// "audio/mpeg".
			String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			for (String type : refused) {
				if (mimeType.equals(type.toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
			return false;
		}
	}
}
