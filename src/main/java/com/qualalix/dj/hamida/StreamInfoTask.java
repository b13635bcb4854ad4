package com.qualalix.dj.hamida;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a live stream's server and hands the parsed {@link ShoutcastInfo} to
 * its listener on the main thread.
 * <p>
 * The page is the SHOUTcast status page "/7.html" at the root of the server that serves the stream
 * (the scheme, host and port of the stream URL). Its body is one line of seven comma-separated
 * fields:
 * <pre>
 * &lt;html&gt;&lt;body&gt;currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * The parser takes the text between the body tags (the whole page if it has none), drops tags and
 * decodes entities, and splits it at the first six commas, so the song title may hold commas. The
 * first six fields are whole numbers.
 * <p>
 * A failure calls onError(url, code) and then onResult(ShoutcastInfo.empty()), so the caller still
 * closes its progress dialog. Codes: -1 the server answers without a status page (an HTTP status
 * other than 200, or no text), -2 the page could not be fetched (no connection, a broken read),
 * -3 the page is not the seven fields. -1 and -3 come again on a retry, -2 may not.
 */
final class StreamInfoTask extends MetadataLoadTask<String>
{
	private static final int ERROR_NO_PAGE = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_PARSE = -3;

	/** The text between the body tags, up to the end of the page if the closing tag is missing. */
	private static final Pattern BODY =
			Pattern.compile("<body[^>]*>(.*?)(?:</body|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Receives the result of one lookup on the main thread.
	 */
	interface ResultListener
	{
		/**
		 * @param info the server's status, or {@link ShoutcastInfo#empty()} after a failure
		 */
		void onResult(ShoutcastInfo info);

		/**
		 * Called before onResult when the lookup failed.
		 *
		 * @param url the stream URL that was looked up
		 * @param code -1, -2 or -3 (see the class comment)
		 */
		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;

	StreamInfoTask(ResultListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @return the ShoutcastInfo, or the error code as an Integer
	 */
	@Override
	protected Object doInBackground(String... urls)
	{
		// The URL is kept for onPostExecute, which passes it to onError.
		url = urls[0];
		String page;
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			// A SHOUTcast server sends the audio stream instead of the page unless a browser asks
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Bounded, so that a silent server does not hold up the other tasks of the app
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A missing Content-Type is accepted. Any type other than text/ means the server sent
			// something other than the page.
			String type = connection.getContentType();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
					(type != null && !type.startsWith("text/")))
				return ERROR_NO_PAGE;
			page = read(connection.getInputStream());
		}
		catch (MalformedURLException e)
		{
			// A malformed URL fails the same way on every retry, so it counts as no page.
			return ERROR_NO_PAGE;
		}
		catch (IOException e)
		{
			// Connection and read failures, timeouts included, may pass on a retry.
			return ERROR_IO;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		ShoutcastInfo info = parse(page);
		// onPostExecute tells the outcomes apart by type: a ShoutcastInfo or an Integer code.
		return info != null ? info : (Object) ERROR_PARSE;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result instanceof ShoutcastInfo)
		{
			listener.onResult((ShoutcastInfo) result);
		}
		else
		{
			// onError comes first, then the empty result, so the caller's progress dialog still
			// closes.
			listener.onError(url, (Integer) result);
			listener.onResult(ShoutcastInfo.empty());
		}
	}

	private static String read(InputStream in) throws IOException
	{
		// The page is decoded as UTF-8 whatever charset the server names.
		Reader reader = new InputStreamReader(in, "UTF-8");
		try
		{
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1)
				text.append(buffer, 0, count);
			return text.toString();
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Parses a 7.html page (see the class comment).
	 *
	 * @return the status, or null if the page is not the seven fields
	 */
	private static ShoutcastInfo parse(String page)
	{
		Matcher body = BODY.matcher(page);
		String text = body.find() ? body.group(1) : page;
		// The limit of 7 splits only at the first six commas: "12,1,30,100,9,128,Night, Song"
		// gives the title "Night, Song".
		String[] fields = Html.fromHtml(text).toString().trim().split(",", 7);
		// Fewer than six commas, as in "not a status page", means the page is not the seven
		// fields.
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6].trim());
	}
}
