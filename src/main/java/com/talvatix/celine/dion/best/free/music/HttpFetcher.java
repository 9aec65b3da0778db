/*
 * Wraps HttpURLConnection for callers that fetch pages or download files. openConnection sets
 * timeouts, headers and redirects, connects, and turns an error status into an IOException, so
 * every connection it returns has a status below 400. hasContentType then checks the reply's media
 * type. downloadToFile copies the body and disconnects the connection on every path, so the caller
 * must not reuse it afterward.
 */
package com.talvatix.celine.dion.best.free.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies into files.
 */
public class HttpFetcher
{
	/**
	 * Told of a download's progress. addBytes receives the expected size once the server gives
	 * it; onProgress the bytes written so far, and it returns true to stop the download.
	 */
	public interface ProgressCallback
	{
		boolean onProgress(long downloadedBytes);

		void addBytes(long bytes);
	}

	/**
	 * Connects to url, following redirects. An error status (400 and above) is an IOException.
	 * acceptHeader and extraHeaders may be null.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
			int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (extraHeaders != null)
		{
			for (Map.Entry<String, String> header : extraHeaders.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.connect();
		int code = connection.getResponseCode();
		if (code >= 400)
		{
			// Disconnects before throwing so a failed request leaves no open connection; the
			// caller gets only the exception.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** True when the connection's media type (without parameters) is one of types, in any case. */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", which matches a
		// listed " audio/mpeg " after that entry is trimmed and lower-cased too.
		String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
		for (String type : types)
		{
			if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}

	/**
	 * Copies the connection's body into file through file + ".part", which becomes file only when
	 * the whole body arrived. Returns false, leaving no file, when the callback stops it.
	 */
	public static boolean downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback)
			throws IOException
	{
		File partial = new File(file.getPath() + ".part");
		boolean complete = false;
		try
		{
			// -1 when the server sends no length, and then addBytes is never called.
			long length = connection.getContentLengthLong();
			if (callback != null && length > 0)
				callback.addBytes(length);
			InputStream in = connection.getInputStream();
			try
			{
				OutputStream out = new FileOutputStream(partial);
				try
				{
					byte[] buffer = new byte[8192];
					long total = 0;
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						total += count;
						// Returning here still runs both inner finally blocks, which close the
						// streams, and the outer one deletes the partial file because complete is
						// still false.
						if (callback != null && callback.onProgress(total))
							return false;
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
			// The body goes to the .part file first, so an interrupted download never leaves a
			// truncated file under the final name; a failed rename counts as an error.
			if (!partial.renameTo(file))
				throw new IOException("Unable to rename " + partial + " to " + file);
			complete = true;
			return true;
		}
		finally
		{
			connection.disconnect();
			// Runs on every path that does not finish: an exception, a stop from the callback or a
			// failed rename.
			if (!complete)
				partial.delete();
		}
	}
}
