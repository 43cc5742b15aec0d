/*
 * Tests SoundboardService by creating it with Robolectric and calling onStartCommand directly,
 * without ServiceHost. setUp registers media info for every path so ShadowMediaPlayer can prepare
 * them, and loads a two-track playlist, Alpha and Beta, before the service is created. Tests then
 * check the playback state, the focus state, the shadow player state and the foreground
 * notification text after each command, idling the main looper whenever a prepare must finish. The
 * last test steps MediaPlayerStateWrapper through the MediaPlayer states and checks which
 * operations it allows in each.
 */
package com.Obnetec.Sebastien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.Obnetec.Sebastien.AudioService.FocusState;
import com.Obnetec.Sebastien.AudioService.PlaybackState;
import com.Obnetec.Sebastien.MediaPlayerStateWrapper.Operation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	private static final String ACTION = "com.Obnetec.Sebastien.soundboard.action.";
	private static final String EXTRA = "com.Obnetec.Sebastien.extra.";
	/**
	 * A and B are the playlist tracks, while URL is played only through the URL action.
	 */
	private static final String A = "/sdcard/sounds/a.ogg";
	private static final String B = "/sdcard/sounds/b.ogg";
	private static final String URL = "http://example.com/c.ogg";
	
	private SoundboardService service;
	private ShadowAudioManager audio;
	
	@Before
	public void setUp()
	{
		for (String path : new String[] {A, B, URL})
		{
			// 5000 ms long with no prepare delay, so a single idle finishes preparing.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		// The playlist is static and set before create(), so the service finds these tracks when
		// it starts.
		AudioService.onPlaylistLoaded(new Playlist.PlaylistExpander("id", "Sounds")
			.expand(new String[] {A, B}, new String[] {"Alpha", "Beta"}, new String[] {"", ""}, new String[] {"sound", "sound"}).build());
		this.service = Robolectric.buildService(SoundboardService.class).create().get();
		this.audio = shadowOf((AudioManager) this.service.getSystemService(Context.AUDIO_SERVICE));
	}
	
	private void send(Intent intent)
	{
		// Every command uses start id 1.
		this.service.onStartCommand(intent, 0, 1);
	}
	
	private void send(String action)
	{
		this.send(new Intent(ACTION + action));
	}
	
	private static void idle()
	{
		// Runs posted callbacks, such as the prepared listener that starts playback.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private String notificationText()
	{
		Notification notification = shadowOf(this.service).getLastForegroundNotification();
		// String.valueOf turns a missing text into "null", so a wrong text fails the comparison
		// instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
	
	private void assertPlaying(String text)
	{
		assertEquals(PlaybackState.Playing, this.service.playbackState);
		assertEquals(FocusState.FOCUSED, this.service.focusState);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(this.service.player.mediaPlayer).getState());
		assertEquals(text, this.notificationText());
	}
	
	@Test
	public void soundBoardJob()
	{
		this.send(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK", 0));
		// Playback waits for the prepare callback, so the state stays Preparing until the looper
		// is idled.
		assertEquals(PlaybackState.Preparing, this.service.playbackState);
		idle();
		this.assertPlaying("Alpha (Playing)");
		// The very same focus request object is the one passed to the audio manager.
		assertSame(this.service.getAudioFocusRequest(), this.audio.getLastAudioFocusRequest().audioFocusRequest);
		
		this.send("PAUSE");
		assertEquals(PlaybackState.Paused, this.service.playbackState);
		// Pausing gives up focus as well.
		assertEquals(FocusState.NO_FOCUS, this.service.focusState);
		
		// Resuming needs no idle because the player is already prepared.
		this.send("PLAY_IF_PAUSED");
		this.assertPlaying("Alpha (Playing)");
		
		this.send("SKIP");
		idle();
		this.assertPlaying("Beta (Playing)");
		
		// Here REWIND moves from Beta back to Alpha and prepares it again, so an idle is needed.
		this.send("REWIND");
		idle();
		this.assertPlaying("Alpha (Playing)");
		
		this.send("STOP");
		assertEquals(PlaybackState.Stopped, this.service.playbackState);
		assertEquals(FocusState.NO_FOCUS, this.service.focusState);
		// Stop abandons the same focus request it asked with and leaves the foreground.
		assertSame(this.service.getAudioFocusRequest(), this.audio.getLastAbandonedAudioFocusRequest());
		assertTrue(shadowOf(this.service).isForegroundStopped());
		
		// The TITLE extra supplies the notification text in place of a playlist title.
		this.send(new Intent(ACTION + "URL").putExtra(EXTRA + "URL", URL).putExtra(EXTRA + "TITLE", "Gamma"));
		idle();
		this.assertPlaying("Gamma (Playing)");
		
		// A noisy broadcast pauses both the service state and the media player.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertEquals(PlaybackState.Paused, this.service.playbackState);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(this.service.player.mediaPlayer).getState());
	}
	
	@Test
	public void focusLossPausesWithoutFocusAndPlayAsksForItAgain()
	{
		this.send("PLAY");
		idle();
		// A transient loss is treated like a pause and drops the focus state, so resuming must ask
		// for focus again.
		this.service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlaybackState.Paused, this.service.playbackState);
		assertEquals(FocusState.NO_FOCUS, this.service.focusState);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(this.service.player.mediaPlayer).getState());
		
		this.send("PLAY_IF_PAUSED");
		this.assertPlaying("Alpha (Playing)");
	}
	
	@Test
	public void playAgainRewindsCompletionStopsAndStopWhilePreparingStaysStopped()
	{
		// With no title given, the notification shows the file name, "a.ogg".
		Intent playA = new Intent(ACTION + "PLAY").putExtra(EXTRA + "FILE", A);
		this.send(playA);
		idle();
		this.assertPlaying("a.ogg (Playing)");
		// Advancing the clock 2 s moves the shadow player's position forward with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MediaPlayer mediaPlayer = this.service.player.mediaPlayer;
		assertTrue(mediaPlayer.getCurrentPosition() >= 2000);
		
		// Same sound again while it plays: back to the start, still playing, not prepared again.
		this.send(playA);
		assertEquals(PlaybackState.Playing, this.service.playbackState);
		idle();
		assertEquals(0, mediaPlayer.getCurrentPosition());
		this.assertPlaying("a.ogg (Playing)");
		
		// Played to its end: stopped, focus given back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(PlaybackState.Stopped, this.service.playbackState);
		assertEquals(FocusState.NO_FOCUS, this.service.focusState);
		
		// Stopped before the player is prepared: it must not start afterwards.
		this.send(new Intent(ACTION + "PLAY").putExtra(EXTRA + "FILE", B));
		assertEquals(PlaybackState.Preparing, this.service.playbackState);
		this.send("STOP");
		idle();
		assertEquals(PlaybackState.Stopped, this.service.playbackState);
		// The same MediaPlayer object is reused; IDLE shows it was reset and never started.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer).getState());
	}
	
	@Test
	public void wrapperFollowsTheStateDiagramAndPassesEventsOn() throws Exception
	{
		List<String> events = new ArrayList<>();
		MediaPlayer mediaPlayer = new MediaPlayer();
		MediaPlayerStateWrapper wrapper = new MediaPlayerStateWrapper(mediaPlayer, p -> events.add("prepared"), p -> events.add("completed"), (p, what, extra) -> events.add("error " + what));
		// Operations allowed once playback has started.
		EnumSet<Operation> playable = EnumSet.of(Operation.START, Operation.PAUSE, Operation.STOP, Operation.SEEK_TO, Operation.RESET, Operation.GET_DURATION);
		
		// A fresh wrapper, or one with only a data source set, allows nothing but RESET.
		assertOperations(wrapper, EnumSet.of(Operation.RESET));
		wrapper.setDataSource(A);
		assertOperations(wrapper, EnumSet.of(Operation.RESET));
		wrapper.prepareAsync();
		assertOperations(wrapper, EnumSet.of(Operation.RESET));
		idle();
		// Prepared but not yet started, so PAUSE is the one playback operation not allowed.
		assertOperations(wrapper, EnumSet.of(Operation.START, Operation.STOP, Operation.SEEK_TO, Operation.RESET, Operation.GET_DURATION));
		wrapper.start();
		assertOperations(wrapper, playable);
		wrapper.pause();
		assertOperations(wrapper, playable);
		wrapper.stop();
		// Stopped allows STOP, RESET and GET_DURATION only; playing again would need a new
		// prepare.
		assertOperations(wrapper, EnumSet.of(Operation.STOP, Operation.RESET, Operation.GET_DURATION));
		
		// After completion the full playable set is allowed again.
		shadowOf(mediaPlayer).invokeCompletionListener();
		assertOperations(wrapper, playable);
		shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// After an error only RESET is allowed, and after release nothing at all.
		assertOperations(wrapper, EnumSet.of(Operation.RESET));
		wrapper.release();
		assertOperations(wrapper, EnumSet.noneOf(Operation.class));
		// Each listener was passed its event once; "error 1" carries the value of
		// MEDIA_ERROR_UNKNOWN.
		assertEquals(List.of("prepared", "completed", "error 1"), events);
	}
	
	private static void assertOperations(MediaPlayerStateWrapper wrapper, EnumSet<Operation> valid)
	{
		// Checks both ways: every operation outside the set must be refused, and the failure
		// message names the operation.
		for (Operation operation : Operation.values())
		{
			assertEquals(operation.name(), valid.contains(operation), wrapper.canPerform(operation));
		}
	}
}
