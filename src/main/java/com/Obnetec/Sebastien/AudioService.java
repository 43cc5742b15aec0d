/*
 * Keeps the state of one player service: a playback state that moves Stopped → Preparing →
 * Playing/Paused, and a playlist with a track index shared by every instance. play, skip and
 * rewind pick a source; startSource requests focus, resets the wrapper, sets the data source and
 * prepares asynchronously. The subclass's onPrepared calls onPlaybackReady, which starts playback.
 * Completion, errors and stop return the state to Stopped and give up focus, and the focus
 * listener pauses on any loss.
 */
package com.Obnetec.Sebastien;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Base of the player services: plays a file, a URL or a track of the current playlist through a
 * MediaPlayerStateWrapper, and shows a foreground notification while it plays. Subclasses give the
 * action strings, the audio focus handling and the event hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}
	
	enum FocusState
	{
		FOCUSED, NO_FOCUS
	}
	
	private static final String EXTRA_FILE = "com.Obnetec.Sebastien.extra.FILE";
	private static final String EXTRA_TITLE = "com.Obnetec.Sebastien.extra.TITLE";
	private static final String EXTRA_TRACK = "com.Obnetec.Sebastien.extra.TRACK";
	private static final String EXTRA_URL = "com.Obnetec.Sebastien.extra.URL";
	private static final String CHANNEL_ID = "audio_player";
	
	// Set by the PlaylistManager on its worker thread, read on the main thread.
	private static volatile Playlist playlist;
	private static volatile int trackIndex;
	
	/**
	 * Package-private so that the focus listener and other code in the package can read it; only
	 * setState and the listener code here change it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	MediaPlayerStateWrapper player;
	/**
	 * AudioFocusListener sets this to NO_FOCUS on a loss; the subclass's focus methods handle the
	 * rest.
	 */
	FocusState focusState = FocusState.NO_FOCUS;
	AudioFocusListener focusListener;
	
	/**
	 * The last source that was set successfully; play compares it with the new file to decide
	 * between resuming and preparing again.
	 */
	private String source;
	private String title;
	
	abstract int getServiceType();
	
	abstract int getResumeType();
	
	protected abstract void onMetadataUpdate(String metadata, long duration);
	
	protected abstract void onPlayStarted();
	
	protected abstract void onPlayStopped();
	
	protected abstract void onPlayPaused();
	
	protected abstract void onPlayCompleted();
	
	protected abstract void onStatusMessage(String message);
	
	public abstract String getPlayAction();
	
	public abstract String getPauseAction();
	
	public abstract String getStopAction();
	
	public abstract String getSkipAction();
	
	public abstract String getRewindAction();
	
	abstract void requestAudioFocus();
	
	abstract AudioFocusRequest getAudioFocusRequest();
	
	abstract void abandonAudioFocus();
	
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
		// A new playlist always starts at its first track.
		trackIndex = 0;
	}
	
	static void onPlaylistExpanded(Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Completion and error callbacks are routed to the private handlers below, so each ends in
		// Stopped with focus abandoned.
		this.player = new MediaPlayerStateWrapper(new MediaPlayer(), this, mediaPlayer -> this.onCompleted(), (mediaPlayer, what, extra) -> this.onError(what, extra));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			this.player.setAudioAttributes(this.getAudioAttributes());
		}
		
		this.focusListener = new AudioFocusListener(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The player is released before focus is given up, so nothing plays once focus is gone.
		this.player.release();
		this.abandonAudioFocus();
		
		super.onDestroy();
	}
	
	void play(Intent intent)
	{
		// The source is a file given in the intent, else a track of the playlist.
		String file = intent.getStringExtra(EXTRA_FILE);
		String name;
		
		if (file != null)
		{
			name = intent.getStringExtra(EXTRA_TITLE);
			
			if (name == null)
			{
				name = new File(file).getName();
			}
		}
		else
		{
			final Playlist current = playlist;
			// Without a TRACK extra, play uses the current track. An index outside the list, such
			// as 3 in a three-track list, returns without changing anything.
			final int index = intent.getIntExtra(EXTRA_TRACK, trackIndex);
			
			if (current == null || index < 0 || index >= current.tracks.size())
			{
				return;
			}
			
			trackIndex = index;
			file = current.tracks.get(index).file;
			name = current.tracks.get(index).title;
		}
		
		// Only a Playing or Paused player keeps its prepared source. From Stopped or Preparing,
		// even the same file is reset and prepared again.
		if (file.equals(this.source) && (this.playbackState == PlaybackState.Playing || this.playbackState == PlaybackState.Paused))
		{
			// Same source: resume it instead of preparing it again. Focus may have been
			// abandoned by the pause.
			this.requestAudioFocus();
			
			if (this.player.canPerform(MediaPlayerStateWrapper.Operation.START))
			{
				this.player.start();
			}
			
			this.setState(PlaybackState.Playing);
			this.onPlayStarted();
		}
		else
		{
			this.startSource(file, name);
		}
	}
	
	void playUrl(Intent intent)
	{
		final String url = intent.getStringExtra(EXTRA_URL);
		
		if (url != null)
		{
			final String name = intent.getStringExtra(EXTRA_TITLE);
			this.startSource(url, name != null ? name : url);
		}
	}
	
	void pause(boolean abandonFocus)
	{
		// Pausing does nothing unless the state is Playing and the wrapper allows PAUSE; focus is
		// still abandoned when asked.
		if (this.playbackState == PlaybackState.Playing && this.player.canPerform(MediaPlayerStateWrapper.Operation.PAUSE))
		{
			this.player.pause();
			this.setState(PlaybackState.Paused);
			this.onPlayPaused();
		}
		
		if (abandonFocus)
		{
			this.abandonAudioFocus();
		}
	}
	
	void pauseIfPlaying()
	{
		if (this.playbackState == PlaybackState.Playing)
		{
			this.pause(true);
		}
	}
	
	void playIfPaused(Intent intent)
	{
		// Resumes only from Paused. play then sees the same source and starts the player without
		// preparing it again.
		if (this.playbackState == PlaybackState.Paused)
		{
			this.play(intent);
		}
	}
	
	void stop()
	{
		if (this.player.canPerform(MediaPlayerStateWrapper.Operation.STOP))
		{
			this.player.stop();
		}
		else if (this.player.canPerform(MediaPlayerStateWrapper.Operation.RESET))
		{
			// A player that is still preparing cannot be stopped; reset it so that it does not
			// start once prepared.
			this.player.reset();
		}
		
		// These steps run whether or not the player could be stopped or reset, so the service
		// always ends up Stopped, without focus and out of the foreground.
		this.setState(PlaybackState.Stopped);
		this.abandonAudioFocus();
		this.stopForeground(true);
		this.onPlayStopped();
	}
	
	void skip()
	{
		final Playlist current = playlist;
		
		// There is no wrap-around: at the last track, such as index 2 of 3, skip does nothing.
		if (current != null && trackIndex + 1 < current.tracks.size())
		{
			trackIndex = trackIndex + 1;
			this.startTrack(current);
		}
	}
	
	void rewind()
	{
		final Playlist current = playlist;
		
		if (current != null && !current.tracks.isEmpty())
		{
			// At the first track, rewind restarts it; an empty playlist is ignored.
			trackIndex = Math.max(trackIndex - 1, 0);
			this.startTrack(current);
		}
	}
	
	// Called by the subclass's onPrepared once the player is ready.
	void onPlaybackReady()
	{
		if (this.player.canPerform(MediaPlayerStateWrapper.Operation.START))
		{
			this.player.start();
		}
		
		// The duration is reported as 0 when the wrapper cannot give it in its current state.
		this.onMetadataUpdate(this.title, this.player.canPerform(MediaPlayerStateWrapper.Operation.GET_DURATION) ? this.player.getDuration() : 0);
		this.onPlayStarted();
	}
	
	void setState(PlaybackState state)
	{
		this.playbackState = state;
	}
	
	String getTitle()
	{
		return this.title;
	}
	
	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build();
	}
	
	void setNotificationText(String text)
	{
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentText(text)
			.build();
		
		// The subclass's service type doubles as the foreground notification id, so each service
		// keeps and replaces a notification of its own.
		this.startForeground(this.getServiceType(), notification);
	}
	
	private void startTrack(Playlist current)
	{
		final Playlist.Track track = current.tracks.get(trackIndex);
		this.startSource(track.file, track.title);
	}
	
	// Loads a new source; the subclass's onPrepared takes over once it is prepared.
	private void startSource(String path, String name)
	{
		// Focus is requested before anything is loaded, and it is abandoned again below if the
		// source cannot be set.
		this.requestAudioFocus();
		
		if (this.player.canPerform(MediaPlayerStateWrapper.Operation.RESET))
		{
			this.player.reset();
		}
		
		try
		{
			this.player.setDataSource(path);
		}
		catch (IOException e)
		{
			this.onStatusMessage(e.getMessage());
			this.setState(PlaybackState.Stopped);
			this.abandonAudioFocus();
			return;
		}
		
		// Source and title change only after setDataSource succeeds, so a failure leaves the
		// previous ones in place.
		this.source = path;
		this.title = name;
		this.player.prepareAsync();
		// The state is set after prepareAsync, and the subclass's onPrepared later moves it on.
		this.setState(PlaybackState.Preparing);
	}
	
	private void onCompleted()
	{
		// Nothing plays any more, so the (transient) focus goes back to the others.
		this.setState(PlaybackState.Stopped);
		this.abandonAudioFocus();
		this.onPlayCompleted();
	}
	
	private boolean onError(int what, int extra)
	{
		this.onStatusMessage("MediaPlayer error " + what + " (" + extra + ")");
		this.setState(PlaybackState.Stopped);
		this.abandonAudioFocus();
		
		// Handled: no completion event follows.
		return true;
	}
}
