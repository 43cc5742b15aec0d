/*
 * Handles one download at a time on the IntentService worker thread. It skips the download when
 * the target exists and OVERWRITE is unset; otherwise it broadcasts DOWNLOADING, streams the body
 * into TO_PATH + ".part" with a PROGRESS broadcast per chunk, and renames the part file onto the
 * target. Being destroyed cancels the download. Any IOException, including HTTP errors, rejected
 * types and a failed rename, deletes the part file and broadcasts ERROR with its message.
 */
package com.Obnetec.Sebastien;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into a temporary file beside TO_PATH and moves it there when
 * complete. Each broadcast carries the extras it was started with (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService
{
	/**
	 * AudioCacheMap.getTempPath uses the same suffix, so the cache and the downloader agree on the
	 * part file's name.
	 */
	static final String TEMP_SUFFIX = ".part";
	private static final String BROADCAST_PREFIX = "com.example.player.FileDownloader.broadcast.";

	// Set when the service is destroyed, which cancels the download in progress.
	private volatile boolean destroyed;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so the copy loop stops at its next check even while this
		// thread is still handling the request.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String toPath = intent.getStringExtra(AudioCacheService.INT_EXTRA_TO_PATH);
		File target = new File(toPath);
		// A file already in place is kept unless OVERWRITE is set.
		if (target.exists() && !intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false))
		{
			broadcast("DOWNLOADED", intent);
			return;
		}

		broadcast("DOWNLOADING", intent);
		File temp = new File(toPath + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.INT_EXTRA_FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER"));
			// getResponseCode sends the request; any status of 400 or above is turned into an
			// IOException and ends in ERROR.
			if (connection.getResponseCode() >= 400)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());

			// The type without parameters, such as "text/html" of "text/html; charset=utf-8".
			String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
			// For example, "text/html; charset=utf-8" is matched as "text/html"; a response with
			// no content type is matched as an empty type.
			if (unacceptable != null && unacceptable.contains(type))
				throw new IOException("Unacceptable type " + type);

			// HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES carries that
			// -1 as it is.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[8192];
				int count;
				// destroyed is checked before each read, so a cancel stops after the current chunk
				// of at most 8192 bytes; PROGRESS_BYTES is the running total so far.
				while (!destroyed && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					broadcast(new Intent(BROADCAST_PREFIX + "PROGRESS")
							.putExtra("com.example.player.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.example.player.extra.TOTAL_BYTES", totalBytes), intent);
				}
			}
			if (destroyed)
			{
				// A cancelled download leaves no part file and never touches the target.
				temp.delete();
				broadcast("CANCELLED", intent);
			}
			else if (temp.renameTo(target))
				broadcast("DOWNLOADED", intent);
			else
				throw new IOException("Unable to move " + temp + " to " + target);
		}
		catch (IOException e)
		{
			temp.delete();
			broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
					.putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage()), intent);
		}
		finally
		{
			// The connection is closed on every path, including the early throws for HTTP status
			// and content type.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(String event, Intent request)
	{
		broadcast(new Intent(BROADCAST_PREFIX + event), request);
	}

	private void broadcast(Intent event, Intent request)
	{
		// The request's extras are added after the event's own, so every broadcast echoes the
		// request's FROM_URI, TO_PATH and other extras.
		event.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(event);
	}
}
