/*
 * Drives the app's services end to end under Robolectric and prints what each one reports. It
 * plays a sound through SoundboardService and stops it. It then loads a playlist through
 * PlaylistManager; when that load fails, it expands the app's arrays into the playlist file and
 * loads again. Last, it starts AudioCacheService, then selects and saves the cache that has the
 * playlist's name. Before each step it clears heard, starts the request through host and waits for
 * a recorded broadcast, so each printout holds only the broadcasts of that step.
 */
package com.Obnetec.Sebastien;

import static com.Obnetec.Sebastien.AudioCacheService.*;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Starts the program in its host: Robolectric stands in for Android, ServiceHost does Android's
 * part of starting the manifest's services, and ShadowMediaPlayer stands in for the device's media
 * player (it is told the sound's length instead of reading the file). Run as the README says:
 * mvn -B test -Dtest=Start -Dsound=(a sound file) -Dplaylist=(a playlist file name)
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Prefix of PlaylistManager's actions and broadcasts; the broadcast names below are appended
	 * to it.
	 */
	private static final String PLAYLISTS = PlaylistManager.actionPrefix();
	/**
	 * Prefix of the extra keys that the EXPAND request carries.
	 */
	private static final String EXTRA = "com.Obnetec.Sebastien.PlaylistManager.extra.";
	private final ServiceHost host = new ServiceHost();
	/**
	 * Collects every broadcast of the listed actions, in the order it arrives; the manager and
	 * print helpers read it and then clear it.
	 */
	private final List<Intent> heard = host.record(BROADCAST_CACHE_LOADED, BROADCAST_CACHE_SAVED, BROADCAST_OPERATION_ERROR,
			PLAYLISTS + "broadcast.PLAYLIST_LOADED", PLAYLISTS + "broadcast.PLAYLIST_NOT_LOADED",
			PLAYLISTS + "broadcast.PLAYLIST_EXPANDED", PLAYLISTS + "broadcast.PLAYLIST_SAVED", PLAYLISTS + "broadcast.ERROR");

	@Test
	public void start() throws InterruptedException
	{
		// Both properties fall back to a bundled sound and to the playlist name "sounds" when they
		// are not given on the command line.
		String sound = System.getProperty("sound", "sounds/bell.mp3");
		String playlist = System.getProperty("playlist", "sounds");

		// The shadow player has no real file to read, so it is given a 1000 ms duration and no
		// preparation delay for this data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundboardService board = host.start(new Intent("com.Obnetec.Sebastien.soundboard.action.PLAY", null, host.app, SoundboardService.class)
				.putExtra("com.Obnetec.Sebastien.extra.FILE", sound));
		// Waits until the service leaves Preparing. It does so once the player is prepared, or
		// when an error sets Stopped.
		host.runUntil(() -> board.playbackState != AudioService.PlaybackState.Preparing);
		Notification notification = org.robolectric.Shadows.shadowOf(board).getLastForegroundNotification();
		System.out.println("SoundboardService PLAY " + sound + ": " + board.playbackState + ", notification \""
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		// The STOP action drives AudioService.stop, which sets Stopped and removes the foreground
		// notification.
		host.start(new Intent("com.Obnetec.Sebastien.soundboard.action.STOP", null, host.app, SoundboardService.class));
		System.out.println("SoundboardService STOP: " + board.playbackState);

		// The playlist file is loaded; when there is none, the app's arrays are expanded into it.
		if (!manager(PlaylistManager.createLoadIntent(host.app, playlist), "LOAD " + playlist))
		{
			PlaylistManager.setLastPlaylist(new Playlist.PlaylistExpander(playlist, playlist).build());
			manager(new Intent(PLAYLISTS + "action.EXPAND", null, host.app, PlaylistManager.class)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
					.putExtra(EXTRA + "FILENAME", playlist), "EXPAND into " + playlist);
			// The second load reads the file that the EXPAND request just saved, so the tracks
			// printed below come from that file.
			manager(PlaylistManager.createLoadIntent(host.app, playlist), "LOAD " + playlist);
		}
		for (Playlist.Track track : PlaylistManager.getLastPlaylist().tracks)
			System.out.println("  track " + track.file + " \"" + track.title + "\"");

		// The audio cache of the same name: selected (loaded from its file, an error when there is none), then saved.
		Intent cacheStart = new Intent(ACTION_START, null, host.app, AudioCacheService.class);
		AudioCacheService cache = host.start(cacheStart);
		System.out.println("AudioCacheService START: cache directory " + cache.getCacheDirectory());
		// Clearing first makes the wait below end on the broadcast that selectCache causes, not on
		// one left over from the playlist steps.
		heard.clear();
		cache.selectCache(playlist, false);
		host.runUntil(() -> !heard.isEmpty());
		print("AudioCacheService selectCache " + playlist);
		host.start(new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class).putExtra(INT_EXTRA_FILENAME, playlist));
		host.runUntil(() -> !heard.isEmpty());
		print("AudioCacheService SAVE_CACHE " + playlist);
		host.close();
	}

	// Runs one request of the PlaylistManager; true when it was loaded.
	private boolean manager(Intent intent, String request) throws InterruptedException
	{
		heard.clear();
		host.start(intent);
		// An EXPAND request with SAVE_AFTER_EXPANDING broadcasts EXPANDED and then its save
		// result, so the wait goes on past a trailing EXPANDED.
		host.runUntil(() -> !heard.isEmpty() && !heard.get(heard.size() - 1).getAction().endsWith("EXPANDED"));
		// The first broadcast decides the result. PLAYLIST_NOT_LOADED does not end with
		// "PLAYLIST_LOADED", so a failed load gives false.
		boolean loaded = heard.get(0).getAction().endsWith("PLAYLIST_LOADED");
		print("PlaylistManager " + request);
		System.out.println("  status " + PlaylistManager.readStatus(host.app));
		return loaded;
	}

	private void print(String request)
	{
		// Prints only the part of the action after the last dot; for example,
		// "...broadcast.PLAYLIST_SAVED" prints as PLAYLIST_SAVED.
		for (Intent intent : heard)
			System.out.println(request + ": " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getExtras());
		// Leaves heard empty, so the next request's wait for a non-empty list cannot end on these
		// broadcasts.
		heard.clear();
	}
}
