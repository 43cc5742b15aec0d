/*
 * Marks one item downloaded and saves its cache, as one step on the IntentService worker thread in
 * the foreground. It prefers the cache registered under the file name. Otherwise it reads that
 * file into a cache that is not registered, so the change reaches other code only through the
 * saved file.
 */
package com.Obnetec.Sebastien;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file) and saves that cache. Broadcasts SAVED, CANCELLED (no
 * such cache) or ERROR, each with the extras it was started with (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "CANCELLED";
		try
		{
			// The file is read only when no cache is registered under that name and the file
			// exists; otherwise the result stays CANCELLED.
			if (cache == null && getFileStreamPath(fileName).exists())
			{
				try (FileInputStream in = openFileInput(fileName))
				{
					// A corrupt file throws an IOException here, which gives ERROR without saving.
					cache = AudioCacheMap.read(in);
				}
			}
			if (cache != null)
			{
				// setDownloaded pins the item and sets DOWNLOADED. On a registered cache this also
				// calls its statusListener and trims.
				cache.setDownloaded(intent.getStringExtra(AudioCacheService.INT_EXTRA_KEY),
						intent.getStringExtra("com.example.player.extra.PATH"));
				try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE))
				{
					cache.write(out);
				}
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.player.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
