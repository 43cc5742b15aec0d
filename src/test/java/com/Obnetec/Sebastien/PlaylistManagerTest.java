/*
 * Tests the PlaylistManager service through ServiceHost. Each request is an intent named from the
 * action prefix, and run() waits for the first broadcast after it, shortening that to the
 * broadcast name plus any STATUS extra. The last playlist is static and shared, set with
 * setLastPlaylist before a test. status() reads the manager's stored status from the app's
 * preferences.
 */
package com.Obnetec.Sebastien;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action, broadcast and extra names are all built by appending to this prefix.
	 */
	private static final String PREFIX = PlaylistManager.actionPrefix();
	private static final String EXTRA = "com.Obnetec.Sebastien.PlaylistManager.extra.";
	private final ServiceHost host = new ServiceHost();
	/**
	 * Only the broadcasts that end a request are recorded, so run() can take the first new one as
	 * its request's answer.
	 */
	private final List<Intent> heard = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	@After
	public void stop()
	{
		host.close();
	}

	private Intent manager(String action)
	{
		// Explicit component with no data URI, so the intent always reaches PlaylistManager.
		return new Intent(PREFIX + "action." + action, null, host.app, PlaylistManager.class);
	}

	// Starts the intent and waits for the broadcast that ends it: gives its name and the status it carries.
	private String run(Intent intent) throws InterruptedException
	{
		int before = heard.size();
		host.start(intent);
		assertTrue(host.runUntil(() -> heard.size() > before));
		// Removing " null" drops the status when the broadcast carries none, so a plain load gives
		// "PLAYLIST_LOADED".
		return (heard.get(before).getAction().replace(PREFIX + "broadcast.", "") + " "
				+ heard.get(before).getStringExtra(EXTRA + "STATUS")).replace(" null", "");
	}

	private PlaylistStatus status()
	{
		return PlaylistManager.readStatus(host.app);
	}

	private static Playlist expanded(String id, int tracks)
	{
		// Sets every header field to a distinct value (mode 1, options 2, flags 4, extras "loop")
		// so a round trip can be checked in one string.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sounds");
		expander.mode = 1;
		expander.options = 2;
		expander.flags = 4;
		expander.extras = "loop";
		String[] entries = {"a.mp3", "b.mp3", "c.mp3"};
		// Only the files array is cut; with tracks 2 the playlist has a.mp3 and b.mp3, and the
		// full titles array still gives b.mp3 to track 1.
		return expander.expand(java.util.Arrays.copyOf(entries, tracks), entries, entries, entries).build();
	}

	@Test
	public void loadsAFreshPlaylistAndRefusesStaleOrMissingOnes() throws InterruptedException
	{
		PlaylistManager.setLastPlaylist(expanded("fresh", 1));
		assertEquals("PLAYLIST_SAVED", run(manager("SAVE").putExtra(EXTRA + "FILENAME", "list")));
		assertEquals("PLAYLIST_LOADED", run(manager("LOAD").putExtra(EXTRA + "FILENAME", "list")));
		// A playlist saved just now loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		// The loaded broadcast carries the playlist id.
		assertEquals("fresh", heard.get(heard.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Sleeping 5 ms makes the saved file older than the 2 ms maximum age, so the next load
		// ends STALE.
		Thread.sleep(5);
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(manager("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L)));
		// A file name with no saved file ends NOT_FOUND, not as an error broadcast.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(manager("LOAD").putExtra(EXTRA + "FILENAME", "none")));
	}

	@Test
	public void expandsTheLastPlaylistFromTheResourceArraysAndSavesIt() throws Exception
	{
		PlaylistManager.setLastPlaylist(expanded("sounds", 0));
		// The tracks come from the resource arrays, while the id and extras stay those of the last
		// playlist set above.
		Intent expand = manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILENAME", "expanded");
		assertEquals("PLAYLIST_EXPANDED", run(expand));
		// SAVE_AFTER_EXPANDING makes a second broadcast follow the expanded one.
		assertTrue(host.runUntil(() -> heard.size() == 2));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist playlist = PlaylistManager.getLastPlaylist();
		assertEquals(3, playlist.tracks.size());
		Playlist.Track drum = playlist.tracks.get(1);
		assertEquals("sounds/drum.mp3 Drum A short drum roll sound", drum.file + " " + drum.title + " " + drum.description + " " + drum.trackType);
		assertEquals("sounds", playlist.id);
		assertEquals("loop", playlist.extras);
		// The player steps through the expanded playlist.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(drum.file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The player reads the static last playlist, so track 1 is the drum from the resources.
		SoundboardService player = host.start(new Intent("com.Obnetec.Sebastien.soundboard.action.PLAY", null, host.app, SoundboardService.class)
				.putExtra("com.Obnetec.Sebastien.extra.TRACK", 1));
		assertEquals("Drum", player.getTitle());

		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(host.app, "expanded");
		// The saved file also builds a playlist directly from storage, without the manager.
		assertEquals(3, new Playlist(storage, host.app).tracks.size());
	}

	@Test
	public void savedPlaylistLoadsBackWhole() throws InterruptedException
	{
		PlaylistManager.setLastPlaylist(expanded("whole", 2));
		run(manager("SAVE").putExtra(EXTRA + "FILENAME", "whole"));
		// Clearing the last playlist makes sure the loaded values come from the file.
		PlaylistManager.setLastPlaylist(null);
		assertEquals("PLAYLIST_LOADED", run(PlaylistManager.createLoadIntent(host.app, "whole")));
		Playlist loaded = PlaylistManager.getLastPlaylist();
		assertEquals("whole Sounds 1 2 4 loop 2", loaded.id + " " + loaded.name + " " + loaded.mode + " " + loaded.options + " "
				+ loaded.flags + " " + loaded.extras + " " + loaded.tracks.size());
		assertEquals("b.mp3", loaded.tracks.get(1).title);
	}

	@Test
	public void cancelBeforeExpandEndsItCancelled() throws InterruptedException
	{
		PlaylistManager.setLastPlaylist(expanded("cancelled", 0));
		// CANCEL is sent before EXPAND starts; the expand then ends with an ERROR broadcast
		// carrying CANCELLED_EXPANDING.
		host.start(manager("CANCEL"));
		assertEquals("ERROR CANCELLED_EXPANDING", run(manager("EXPAND")));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// The next broadcast is that of the next request: the cancelled expand sent nothing more.
		assertEquals("ERROR ERROR_LOADING", run(manager("LOAD")));
		// After both requests have ended, neither counts as loading or expanding.
		assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void requestsWithoutTheirInputEndInErrors() throws InterruptedException
	{
		// With nothing stored in the preferences the status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		assertEquals("ERROR ERROR_LOADING", run(manager("LOAD")));
		PlaylistManager.setLastPlaylist(null);
		// With no last playlist and no resource ids the expand fails, and a save with nothing to
		// write ends in ERROR_SAVING.
		assertEquals("ERROR ERROR_EXPANDING", run(manager("EXPAND")));
		assertEquals("ERROR ERROR_SAVING", run(manager("SAVE").putExtra(EXTRA + "FILENAME", "nothing")));
	}

	@Test
	public void storageTellsMissingFromUnreadableFilesAndExpanderStopsWhenCancelled() throws IOException
	{
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		try
		{
			// A missing file throws FileNotFoundException and leaves the storage in the FAILED
			// state.
			storage.load(host.app, "missing");
			fail();
		}
		catch (FileNotFoundException expected)
		{
			assertEquals(Playlist.PlaylistStorage.LoadState.FAILED, storage.state);
		}
		try (FileOutputStream out = host.app.openFileOutput("garbage", 0))
		{
			out.write("not a playlist".getBytes());
		}
		try
		{
			// A file that exists but is not a playlist must throw an IOException other than
			// FileNotFoundException, which is why that case fails the test.
			storage.load(host.app, "garbage");
			fail();
		}
		catch (FileNotFoundException unexpected)
		{
			fail();
		}
		catch (IOException expected)
		{
		}

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// Cancelling before expand makes build return null, and the expander stays marked as
		// cancelled.
		expander.cancel();
		assertNull(expander.expand(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"a"}).build());
		assertTrue(expander.isCancelled());
	}
}
