/*
 * Tests AudioCacheService against a local HTTP server that answers every path with the body "sound
 * of <path>". Paths ending in ".html" get a text/html type, and paths containing "missing" get a
 * 404. Each test starts the service through ServiceHost and binds to it to reach the service
 * object. It records the service's broadcasts in heard, then pumps the main looper with runUntil
 * until the expected broadcast or item status shows up. The last tests drive AudioCacheMap
 * directly, to check eviction order, pinning and reading back a written cache file.
 */
package com.Obnetec.Sebastien;

import static com.Obnetec.Sebastien.AudioCacheService.*;
import static com.Obnetec.Sebastien.ServiceHost.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * A new folder for each test, so cache files and downloads never carry over from one test to
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private ServiceHost host;
	/**
	 * Fills only while the main looper runs, so tests read it after runUntil. Helpers search it by
	 * action, and one test clears it between rounds.
	 */
	private List<Intent> heard;
	private AudioCacheService service;

	@Before
	public void startService() throws IOException
	{
		// The cache directory lies under java.io.tmpdir, as under Android's app cache.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		// Port 0 lets the system pick a free port; url() reads the real port back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body of "/a.mp3" is "sound of /a.mp3", 15 bytes, which is the progress count the
		// download test expects.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = ("sound of " + path).getBytes();
			// The type follows the suffix alone, so "page.html" is served as HTML with a 200
			// status, and the service must refuse it on the type.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A content length is sent even with the 404, so the error body still arrives; the
			// test checks only the status in the error message.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = new ServiceHost();
		// The progress action is given as a literal because it is not among the statically
		// imported constants.
		heard = host.record(BROADCAST_STATUS_CHANGE, BROADCAST_FILE_DOWNLOADING, BROADCAST_FILE_ALREADY_IN_CACHE,
				BROADCAST_FILE_DOWNLOADED, BROADCAST_FILE_DELETED, BROADCAST_CACHE_SAVED, BROADCAST_CACHE_LOADED,
				BROADCAST_OPERATION_ERROR, "com.example.player.FileDownloader.broadcast.PROGRESS");
		Intent start = command(ACTION_START);
		host.start(start);
		// binder() starts the same intent again, so the service receives ACTION_START twice on one
		// instance before onBind hands back the binder.
		service = this.<AudioCacheService>binder(start).getService();
	}

	@After
	public void stop()
	{
		// Services are destroyed while the server still runs, and the receivers are removed so the
		// next test's list starts empty.
		host.close();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private <T> LocalBinder<T> binder(Intent intent)
	{
		// onBind returns a plain IBinder, so the cast to LocalBinder is unchecked; a wrong T fails
		// only where getService is used.
		return (LocalBinder<T>) host.<AudioCacheService>start(intent).onBind(intent);
	}

	private Intent command(String action)
	{
		return new Intent(host.app, AudioCacheService.class).setAction(action);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private boolean heardOnce(String action) throws InterruptedException
	{
		// True as soon as at least one such broadcast is in heard, not exactly one; false once
		// runUntil's 10 s limit passes.
		return host.runUntil(() -> count(heard, action) > 0);
	}

	private Intent last(String action)
	{
		// Keeps overwriting, so the result is the latest matching intent, or null when none
		// arrived.
		Intent last = null;
		for (Intent intent : heard)
			if (action.equals(intent.getAction()))
				last = intent;
		return last;
	}

	private List<String> statusesOf(String key)
	{
		List<String> statuses = new ArrayList<>();
		// Only status changes carrying this key's FILE extra count, in the order they were heard.
		for (Intent intent : heard)
			if (BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && key.equals(intent.getStringExtra("com.example.player.extra.FILE")))
				statuses.add(intent.getStringExtra(INT_EXTRA_STATUS));
		return statuses;
	}

	private AudioCacheMap readCacheFile(String name) throws IOException
	{
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// service writes named caches.
		try (InputStream in = new FileInputStream(host.app.getFileStreamPath(name)))
		{
			return AudioCacheMap.read(in);
		}
	}

	private String downloaded(String name) throws InterruptedException
	{
		String key = url(name);
		// The return value of download is ignored; the wait on the DOWNLOADED status is what ends
		// the helper, failing after 10 s.
		service.download(key);
		assertTrue(host.runUntil(() -> service.getItem(key).status == CacheItem.CacheStatus.DOWNLOADED));
		return key;
	}

	@Test
	public void boundServiceAnswersTheCacheApi() throws InterruptedException
	{
		// Sets items through the binder API with no download, so only status broadcasts and
		// lookups are exercised.
		String key = url("a.mp3");
		service.setItemSizeAndStatus(key, 10, CacheItem.CacheStatus.DOWNLOADING);
		service.setItemPinned(key, true);
		CacheItem item = service.getItem(key);
		assertEquals(10, item.size);
		assertTrue(item.pinned);
		// An item that is tracked but still DOWNLOADING already counts for isDownloaded, yet not
		// for isCached until its status is DOWNLOADED.
		assertTrue(service.isDownloaded(key));
		assertFalse(service.isCached(key));
		service.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		service.setItemSize(key, 20);
		assertTrue(service.isCached(key));
		assertEquals(20, service.getItem(key).size);
		assertEquals(new File(service.getCacheDirectory(), service.getFileName(key)).getPath(), service.getFilePath(key));
		assertTrue(service.getFilePath(key).startsWith(tmp.getRoot().getPath()));
		// Only the two status changes are broadcast for this key; the size and pin changes add no
		// entries.
		assertTrue(host.runUntil(() -> statusesOf(key).equals(List.of("DOWNLOADING", "DOWNLOADED"))));
		assertFalse(service.isDownloaded(url("b.mp3")));
		// An untracked key still yields an item rather than null, and that item carries a
		// different key.
		assertEquals("", service.getItem(url("b.mp3")).key);
	}

	@Test
	public void downloadsIntoTheCacheOnceAndPlaysWhenAsked() throws Exception
	{
		String first = url("a.mp3");
		String path = service.getFilePath(first);
		// Without media info for this exact path, ShadowMediaPlayer could not prepare the file
		// that the autoplay intent passes to the player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent play = new Intent(host.app, SoundboardService.class).setAction("com.Obnetec.Sebastien.soundboard.action.PLAY")
				.putExtra("com.Obnetec.Sebastien.extra.FILE", path);
		// The first download comes by intent with autoplay, the second through the bound API, and
		// both are counted by the wait below.
		host.start(command(ACTION_DOWNLOAD).putExtra(INT_EXTRA_FROM_URI, first)
				.putExtra("com.example.player.extra.AUTOPLAY", true)
				.putExtra("com.example.player.extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		assertTrue(service.download(url("b.mp3")));
		assertTrue(host.runUntil(() -> count(heard, BROADCAST_FILE_DOWNLOADED) == 2));

		// Only the intent-started download goes through QUEUED first.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(first));
		assertEquals("sound of /a.mp3", new String(Files.readAllBytes(new File(path).toPath())));
		// The download is written under the temporary suffix; after it finishes only the final
		// path is left.
		assertFalse(new File(path + FileDownloader.TEMP_SUFFIX).exists());
		// An autoplay download ends up pinned.
		assertTrue(service.isCached(first) && service.getItem(first).pinned);
		assertEquals(15L, last("com.example.player.FileDownloader.broadcast.PROGRESS").getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0));
		// runUntil starts pending services, so the SoundboardService intent sent by the autoplay
		// PendingIntent shows up in host.started.
		assertTrue(host.started.stream().anyMatch(i -> SoundboardService.class.getName().equals(i.getComponent().getClassName())));

		// Asking again for a cached key gives ALREADY_IN_CACHE instead of a new download, so the
		// DOWNLOADED count stays at 2.
		service.download(first);
		assertTrue(heardOnce(BROADCAST_FILE_ALREADY_IN_CACHE));
		assertEquals(2, count(heard, BROADCAST_FILE_DOWNLOADED));
		// Neither a file already in the cache nor an empty URL keeps the service in the foreground.
		assertFalse(service.download(""));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusesHtmlAndHttpErrors() throws InterruptedException
	{
		for (String name : new String[]{"page.html", "missing.mp3"})
		{
			String key = url(name);
			// Cleared so that heardOnce and last see only this round's error, not the one from the
			// previous name.
			heard.clear();
			service.download(key);
			assertTrue(heardOnce(BROADCAST_OPERATION_ERROR));
			assertTrue(host.runUntil(() -> service.getItem(key).status == CacheItem.CacheStatus.ERROR));
			// The HTML case is reported by its content type, the 404 case by its status code.
			assertTrue(last(BROADCAST_OPERATION_ERROR).getStringExtra("com.example.player.extra.ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
			// In both cases no file is left at the cache path.
			assertFalse(new File(service.getFilePath(key)).exists());
		}
	}

	@Test
	public void deletesACachedFile() throws InterruptedException
	{
		String key = downloaded("a.mp3");
		String path = service.getFilePath(key);
		// The delete goes through a started intent, not the binder, and the test then waits for
		// its broadcast.
		host.start(command(ACTION_DELETE).putExtra(INT_EXTRA_FROM_URI, key));
		assertTrue(heardOnce(BROADCAST_FILE_DELETED));
		assertFalse(new File(path).exists());
		// Deleting leaves the item tracked, with its status back at READY and its pin removed.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).status);
		assertFalse(service.getItem(key).pinned);
	}

	@Test
	public void savesTheCacheWhenAskedAndWhenDirty() throws Exception
	{
		String key = downloaded("a.mp3");
		// The file name is resolved in the app's files directory, which readCacheFile reads back.
		host.start(command(ACTION_SAVE_CACHE).putExtra(INT_EXTRA_FILENAME, "saved"));
		assertTrue(heardOnce(BROADCAST_CACHE_SAVED));
		AudioCacheMap saved = readCacheFile("saved");
		// The saved copy keeps the pin and the file path, not just the key.
		assertTrue(saved.isCached(key) && saved.getItem(key).pinned);
		assertEquals(service.getFilePath(key), saved.getFilePath(key));

		// Saved and unchanged: ONLY_IF_CHANGED starts no save. Changed: saved under the current name on destroy.
		host.start(command(ACTION_SAVE_CACHE).putExtra(INT_EXTRA_FILENAME, "saved").putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
		// Nothing was queued to start, so no AudioCacheSaver was asked for.
		assertNull(shadowOf(host.app).getNextStartedService());
		// A change while a save runs is still to be saved after it.
		host.start(command(ACTION_SAVE_CACHE).putExtra(INT_EXTRA_FILENAME, "saved"));
		// The short sleep comes between starting a save and changing an item, so the change counts
		// as coming after that save.
		Thread.sleep(2);
		service.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(host.runUntil(() -> count(heard, BROADCAST_CACHE_SAVED) == 2));
		// This third save does happen, which shows the change made during the second save still
		// marked the cache as changed.
		host.start(command(ACTION_SAVE_CACHE).putExtra(INT_EXTRA_FILENAME, "saved").putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
		assertTrue(host.runUntil(() -> count(heard, BROADCAST_CACHE_SAVED) == 3));
		Thread.sleep(2);
		// Changes the current cache's content again just before close, so destroying the service
		// must save it.
		service.selectCache("saved", false);
		service.setItemStatus(key, CacheItem.CacheStatus.READY);
		host.close();
		// Destroying the service with unsaved changes starts AudioCacheSaver, which runUntil never
		// drained here.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void loadsACacheFileWhenSelectedAndReportsAMissingOne() throws Exception
	{
		// Builds a map with no eviction listener and writes it the way the service stores it, so
		// selectCache has a real file to load.
		AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		stored.setDownloaded("http://example.com/x.mp3", "/sounds/x.mp3");
		try (FileOutputStream out = host.app.openFileOutput("stored", 0))
		{
			stored.write(out);
		}
		service.selectCache("stored", false);
		assertTrue(heardOnce(BROADCAST_CACHE_LOADED));
		assertTrue(service.isCached("http://example.com/x.mp3"));
		// The loaded path is kept as stored, even though it lies outside the cache directory.
		assertEquals("/sounds/x.mp3", service.getFilePath("http://example.com/x.mp3"));

		// Selecting a name that was never written ends in OPERATION_ERROR rather than an empty
		// cache.
		service.selectCache("never-saved", false);
		assertTrue(heardOnce(BROADCAST_OPERATION_ERROR));
	}

	@Test
	public void aDownloadForACacheNoLongerCurrentLandsInThatCache() throws Exception
	{
		service.selectCache("first", false);
		String key = url("a.mp3");
		// The download starts while "first" is current; selecting "second" right after switches
		// caches while it runs.
		service.download(key);
		service.selectCache("second", false);
		assertTrue(heardOnce(BROADCAST_FILE_DOWNLOADED));
		// The finished download is not put in the now current "second" cache.
		assertFalse(service.isDownloaded(key));
		assertTrue(AudioCacheService.findCache("first").isCached(key));
		// The cache "first" is also written to its file after the download lands in it.
		assertTrue(readCacheFile("first").isCached(key));
		assertTrue(new File(AudioCacheService.findCache("first").getFilePath(key)).exists());
	}

	@Test
	public void evictsLeastRecentlyUsedUnpinnedItemsPastTheCacheSize() throws InterruptedException
	{
		String key = downloaded("a.mp3");
		String path = service.getFilePath(key);
		// downloaded() leaves the item pinned or not depending on the service, so it is unpinned
		// here to make it evictable.
		service.setItemPinned(key, false);
		service.setItemSize(key, 1000);
		service.setItemSize(url("b.mp3"), 100);
		// Tracking b with size 100 is what triggers eviction; a is older and unpinned, so a goes.
		assertTrue(heardOnce(BROADCAST_FILE_DELETED));
		Intent deleted = last(BROADCAST_FILE_DELETED);
		assertEquals(key, deleted.getStringExtra(INT_EXTRA_FROM_URI));
		// The deleted broadcast names both the key and the path of the removed file.
		assertEquals(path, deleted.getStringExtra(INT_EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(key));
		assertTrue(service.isDownloaded(url("b.mp3")));
	}

	@Test
	public void evictionSkipsPinnedAndRecentItemsAndReportsFilesThatStay() throws IOException
	{
		final List<String> evicted = new ArrayList<>();
		// The listener records each evicted key, marking it "kept" when the file could not be
		// deleted.
		AudioCacheMap cache = new AudioCacheMap(10, (key, path, deleted) -> evicted.add(key + (deleted ? "" : " kept")));
		// A directory with a file inside cannot be deleted with File.delete, so evicting "busy"
		// reports deleted as false.
		File undeletable = tmp.newFolder("busy");
		new File(undeletable, "inside").createNewFile();
		cache.setSize("pinned", 4);
		cache.setPinned("pinned", true);
		cache.setSize("old", 4);
		cache.setDownloaded("busy", undeletable.getPath());
		cache.setPinned("busy", false);
		cache.setSize("busy", 1);
		// Reading "old" makes it more recent than "busy". Sizes are now pinned 4, old 4, busy 1,
		// total 9 out of 10.
		cache.getItem("old");
		// The total becomes 11. "pinned" is skipped, and "busy" is now the least recent unpinned
		// item, so it is evicted, bringing the total to 10.
		cache.setSize("new", 2);
		assertEquals(List.of("busy kept"), evicted);
		// The total becomes 12. "old" is the least recent unpinned item left, so it is evicted,
		// bringing the total to 8.
		cache.setSize("newest", 2);
		assertEquals(List.of("busy kept", "old"), evicted);
		assertTrue(cache.isTracked("pinned") && cache.isTracked("new"));
	}

	@Test
	public void cacheFileKeepsItemsInOrderAndRefusesOtherFiles() throws IOException
	{
		// A limit of 3 with b and a at size 1 each, so a size 2 item added after reading forces an
		// eviction.
		AudioCacheMap cache = new AudioCacheMap(3, null);
		cache.setSizeAndStatus("b", 1, CacheItem.CacheStatus.DOWNLOADED);
		cache.setDownloaded("p", "/p.mp3");
		cache.setSizeAndStatus("a", 1, CacheItem.CacheStatus.ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing and reading back must keep the order of use, statuses, pins and paths.
		cache.write(out);
		AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));
		// "b" is the least recently used, so it goes first once the read cache overflows.
		read.setSize("c", 2);
		assertFalse(read.isTracked("b"));
		assertEquals(CacheItem.CacheStatus.ERROR, read.getItem("a").status);
		// setDownloaded left p pinned, and the pin survived the round trip.
		assertTrue(read.getItem("p").pinned);
		assertEquals("/p.mp3", read.getFilePath("p"));
		try
		{
			// Bytes that are not a written cache must be refused with an IOException, not read as
			// an empty map.
			AudioCacheMap.read(new ByteArrayInputStream("not a cache".getBytes()));
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}
