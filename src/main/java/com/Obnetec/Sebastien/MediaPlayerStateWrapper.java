/*
 * Forwards calls to one MediaPlayer and records the state that each call or callback leaves it in,
 * so that canPerform can check an Operation against that state before the call is made. The
 * wrapper registers itself as the player's prepared, completion and error listener. For each event
 * it updates the state first and then passes the event on to the listener given to the
 * constructor. The state follows the player only while every call goes through this wrapper.
 */
package com.Obnetec.Sebastien;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps one MediaPlayer and tracks its state as Android's MediaPlayer state diagram has it, so that
 * callers can check with canPerform before a call that would be invalid in the current state.
 */
public class MediaPlayerStateWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	enum State
	{
		/**
		 * The states of the MediaPlayer lifecycle. END is final: release is the only way into it,
		 * and no operation lists it as valid.
		 */
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END
	}
	
	// Each operation lists the states it is valid in (the "Valid States" column of the MediaPlayer
	// documentation).
	enum Operation
	{
		START(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
		PAUSE(EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
		STOP(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETED)),
		SEEK_TO(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED)),
		/**
		 * Valid in every state except END, so a player in ERROR can still be reset to IDLE.
		 */
		RESET(EnumSet.complementOf(EnumSet.of(State.END))),
		GET_DURATION(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.STOPPED, State.PLAYBACK_COMPLETED));
		
		private final EnumSet<State> validStates;
		
		Operation(EnumSet<State> validStates)
		{
			this.validStates = validStates;
		}
	}
	
	// Package-private so that tests can look at the wrapped player.
	final MediaPlayer mediaPlayer;
	private final MediaPlayer.OnPreparedListener preparedListener;
	private final MediaPlayer.OnCompletionListener completionListener;
	private final MediaPlayer.OnErrorListener errorListener;
	/**
	 * Tracking starts at IDLE, so the player passed in must be a fresh one.
	 */
	private State state = State.IDLE;
	
	MediaPlayerStateWrapper(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
	{
		this.mediaPlayer = mediaPlayer;
		this.preparedListener = preparedListener;
		this.completionListener = completionListener;
		this.errorListener = errorListener;
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
	}
	
	boolean canPerform(Operation operation)
	{
		return operation.validStates.contains(this.state);
	}
	
	void setDataSource(String path) throws IOException
	{
		this.mediaPlayer.setDataSource(path);
		// Set only after the call returns, so an IOException leaves the state as it was.
		this.state = State.INITIALIZED;
	}
	
	void prepareAsync()
	{
		this.mediaPlayer.prepareAsync();
		// Stays PREPARING until onPrepared reports PREPARED, and START is not allowed until then.
		this.state = State.PREPARING;
	}
	
	void start()
	{
		this.mediaPlayer.start();
		this.state = State.STARTED;
	}
	
	void pause()
	{
		this.mediaPlayer.pause();
		
		// Pausing a paused or completed player leaves its state as it is.
		if (this.state == State.STARTED)
		{
			this.state = State.PAUSED;
		}
	}
	
	void stop()
	{
		this.mediaPlayer.stop();
		// Example: after stop, canPerform(START) is false because STOPPED is not in START's set,
		// so prepareAsync has to run again first.
		this.state = State.STOPPED;
	}
	
	void seekTo(int msec)
	{
		// Seeking does not change the tracked state.
		this.mediaPlayer.seekTo(msec);
	}
	
	void reset()
	{
		this.mediaPlayer.reset();
		this.state = State.IDLE;
	}
	
	void release()
	{
		this.mediaPlayer.release();
		this.state = State.END;
	}
	
	int getDuration()
	{
		return this.mediaPlayer.getDuration();
	}
	
	void setAudioAttributes(AudioAttributes attributes)
	{
		this.mediaPlayer.setAudioAttributes(attributes);
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		this.state = State.PREPARED;
		this.preparedListener.onPrepared(mediaPlayer);
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		this.state = State.PLAYBACK_COMPLETED;
		this.completionListener.onCompletion(mediaPlayer);
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		this.state = State.ERROR;
		// The delegate's return value goes back to MediaPlayer. If it is false, the player then
		// calls onCompletion, which replaces ERROR with PLAYBACK_COMPLETED.
		return this.errorListener.onError(mediaPlayer, what, extra);
	}
}
