/*
 * Runs on the IntentService worker thread. A cache read from a file replaces nothing directly; it
 * is handed to AudioCacheService.registerCache, and listeners learn the result from the local
 * broadcast.
 */
package com.Obnetec.Sebastien;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't be read. Each
 * broadcast carries FILENAME, and MERGE_AND_DELETE when it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService
{
	/**
	 * Passed through untouched; this service only copies it from the request to its broadcast.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.player.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.INT_EXTRA_FILENAME);
		String result = "LOADED";
		// FileNotFoundException is caught before the general IOException, so a missing file is
		// told apart from one that cannot be read.
		try (FileInputStream in = openFileInput(fileName))
		{
			// AudioCacheMap.read turns malformed content into an IOException, so a corrupt file
			// also ends in ERROR and nothing is registered.
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent localIntent = new Intent("com.example.player.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.INT_EXTRA_FILENAME, fileName);
		// The extra is copied only when the request has it, so a listener can tell an absent flag
		// from a false one.
		if (intent.hasExtra(EXTRA_MERGE_AND_DELETE))
			localIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
