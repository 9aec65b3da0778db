/*
 * Runs as an AsyncTask: doInBackground fetches and parses the page and records url and code, then
 * onPostExecute on the main thread reports any failure code before delivering the info. code stays
 * 0 on success, so onContent is called only for a failure.
 */
package com.talvatix.celine.dion.best.free.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's info from its server's one-line status page, /7.html on the stream's
 * host, whose body reads "currentListeners,streamStatus,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle". A page that cannot be read (code -1) or is not of that form
 * (code -3) is reported through onContent, and then StreamInfo.empty() is delivered.
 */
public class StreamInfoTask extends MetadataLoader<String, StreamInfo>
{
	static final int CODE_NOT_READ = -1;
	static final int CODE_BAD_FORM = -3;

	/** Servers of this kind send the stream itself instead of the page to non-browser agents. */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";
	/**
	 * Used for both the connect and each read, so a server that stops answering fails after 15 s
	 * without data.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;
	/**
	 * DOTALL lets the body span lines, and the greedy group runs from the first <body> to the last
	 * </body>, in any letter case.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface OnStreamInfoListener
	{
		void onStreamInfo(StreamInfo info);

		/**
		 * The status page of the stream at url could not be used: code -1 when it could not be
		 * read, -3 when it is not of the expected form.
		 */
		void onContent(String url, int code);
	}

	private final OnStreamInfoListener listener;
	private String url;
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
	 * writes visible there.
	 */
	private int code;

	public StreamInfoTask(OnStreamInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params)
	{
		url = params[0];
		String page;
		try
		{
			// Resolving "/7.html" against the stream URL keeps its scheme, host and port and
			// replaces the path. A malformed URL throws MalformedURLException, which is an
			// IOException, so it too ends as CODE_NOT_READ.
			page = fetch(new URL(new URL(url), "/7.html"));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			code = CODE_NOT_READ;
			return StreamInfo.empty();
		}
		StreamInfo info = parse(page);
		if (info == null)
		{
			code = CODE_BAD_FORM;
			return StreamInfo.empty();
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if (code != 0)
			listener.onContent(url, code);
		listener.onStreamInfo(info);
	}

	private static String fetch(URL page) throws IOException
	{
		// openConnection throws for statuses of 400 and above, so those pages count as not read.
		HttpURLConnection connection = HttpFetcher.openConnection(page.toString(), null,
				Collections.singletonMap("User-Agent", USER_AGENT), TIMEOUT_MILLISECS, TIMEOUT_MILLISECS);
		try
		{
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				// Decoded as UTF-8, whatever charset the server names.
				return out.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The stream info in a status page, or null when the page is not of the expected form. The
	 * last field, the stream's title, may itself hold commas.
	 */
	static StreamInfo parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
			return null;
		// Limit 7 keeps commas in the title: the body "5,1,10,100,42,128,Song, Part 2" gives
		// online 1, current 5, total 42, peak 10, max 100, bitrate 128 and name "Song, Part 2".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric field among the first six makes the whole page count as malformed.
			return null;
		}
	}
}
