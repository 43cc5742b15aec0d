/*
 * Writes a registered cache to disk on the IntentService worker thread while the service runs in
 * the foreground. AudioCacheUpdater shares its notification.
 */
package com.Obnetec.Sebastien;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the registered cache named FILENAME to the app's private file of that name, then
 * broadcasts SAVED, CANCELLED (no such cache is registered) or ERROR with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService
{
	/**
	 * Kept apart from AudioCacheUpdater's id 3, so each service owns its own foreground
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a service that AudioCacheService starts in the foreground, on the channel
	 * that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.INT_EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "SAVED";
		// With no registered cache, no file is opened, so an existing file of that name is left as
		// it was.
		if (cache == null)
			result = "CANCELLED";
		else
		{
			// MODE_PRIVATE replaces the file's contents. write is synchronized on the cache, so
			// the saved items come from a single consistent state.
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE))
			{
				cache.write(out);
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.player.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.INT_EXTRA_FILENAME, fileName));
	}
}
