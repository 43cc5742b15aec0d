/*
 * Runs a soundboard variant of the audio service: intents arriving through onStartCommand (from
 * callers or from the headphone-unplug receiver) are matched against soundboard action strings and
 * forwarded to the inherited playback methods. Audio focus is requested as transient and duckable,
 * and the same cached AudioFocusRequest is reused so that releasing focus matches the request that
 * gained it. The noisy receiver is registered in onCreate and unregistered in onDestroy on the
 * application context.
 */
package com.Obnetec.Sebastien;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest audioFocusRequest = null;
	
	/**
	 * When audio output is about to become noisy, such as headphones being unplugged, the
	 * broadcast is turned into this service's own pause intent and dispatched synchronously
	 * through onStartCommand, which ends in pause(true).
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent noise = new Intent(getPauseAction(), null, context, AudioService.class);
				noise.putExtra("com.Obnetec.Sebastien.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(noise, 0, 0);
			}
		}
	};
	
	@Override
	final void play(Intent intent)
	{
		// Replaying while a sound is already playing rewinds the current player to the start
		// before the base class handles the request, so a repeated tap restarts the clip. The seek
		// is skipped when the player's state does not allow seeking.
		if (playbackState == PlaybackState.Playing && player != null && player.canPerform(MediaPlayerStateWrapper.Operation.SEEK_TO))
		{
			player.seekTo(0);
		}
		
		super.play(intent);
	}
	
	@Override
	final int getServiceType()
	{
		return 1;
	}
	
	@Override
	final int getResumeType()
	{
		return 2;
	}
	
	@Override
	protected final void onMetadataUpdate(String metadata, long duration)
	{
	}
	
	@Override
	protected final void onPlayStarted()
	{
	}
	
	@Override
	protected final void onPlayStopped()
	{
	}
	
	@Override
	protected final void onPlayPaused()
	{
	}
	
	@Override
	protected final void onPlayCompleted()
	{
	}
	
	@Override
	protected final void onStatusMessage(String message)
	{
	}
	
	@Override
	public final String getPlayAction()
	{
		return "com.Obnetec.Sebastien.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.Obnetec.Sebastien.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.Obnetec.Sebastien.soundboard.action.STOP";
	}
	
	@Override
	public final String getSkipAction()
	{
		return "com.Obnetec.Sebastien.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction()
	{
		return "com.Obnetec.Sebastien.soundboard.action.REWIND";
	}
	
	@Override
	final void requestAudioFocus()
	{
		// On API 26 and above focus is requested with an AudioFocusRequest; older versions use the
		// stream-based call. In both branches the request is skipped while already focused, and
		// focusState changes only when the listener reports success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(this.getAudioFocusRequest()))
			{
				this.focusState = FocusState.FOCUSED;
			}
		}
		else if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocusForStream(AudioManager.STREAM_MUSIC))
		{
			this.focusState = FocusState.FOCUSED;
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// Built once and cached, so the request object passed when abandoning focus is the one
		// used to request it. The listener and attributes are captured at first build.
		if (this.audioFocusRequest == null)
		{
			this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
				.setAudioAttributes(this.getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(this.focusListener)
				.build();
		}
		
		return this.audioFocusRequest;
	}
	
	@Override
	final void abandonAudioFocus()
	{
		// Mirrors requestAudioFocus: focusState returns to NO_FOCUS only if focus was held and the
		// listener reports the release as successful.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocusRequest(this.getAudioFocusRequest()))
			{
				this.focusState = FocusState.NO_FOCUS;
			}
		}
		else if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus())
		{
			this.focusState = FocusState.NO_FOCUS;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			// Registration failures are swallowed, so the service still starts without unplug
			// handling.
			this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
			// Ignore
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Unregistering a receiver that was never registered throws; that case is ignored
			// here.
			this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
		}
		catch (Exception e)
		{
			// Ignore
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Once the player is prepared, the state is marked Playing and the notification shows the
		// title followed by the localized playing label in parentheses, before the base class is
		// told playback is ready.
		this.setState(PlaybackState.Playing);
		this.setNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
		this.onPlaybackReady();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unrecognised action does nothing. START_NOT_STICKY keeps the system
		// from recreating the service after it is killed.
		if (intent != null)
		{
			final String intentAction = intent.getAction();
			
			if (getPlayAction().equals(intentAction))
			{
				this.play(intent);
			}
			else if (getPauseAction().equals(intentAction))
			{
				this.pause(true);
			}
			else if (getSkipAction().equals(intentAction))
			{
				this.skip();
			}
			else if (getStopAction().equals(intentAction))
			{
				this.stop();
			}
			else if (getRewindAction().equals(intentAction))
			{
				this.rewind();
			}
			else if ("com.Obnetec.Sebastien.soundboard.action.URL".equals(intentAction))
			{
				this.playUrl(intent);
			}
			else if ("com.Obnetec.Sebastien.soundboard.action.PAUSE_IF_PLAYING".equals(intentAction))
			{
				this.pauseIfPlaying();
			}
			else if ("com.Obnetec.Sebastien.soundboard.action.PLAY_IF_PAUSED".equals(intentAction))
			{
				this.playIfPaused(intent);
			}
		}
		
		return START_NOT_STICKY;
	}
}
