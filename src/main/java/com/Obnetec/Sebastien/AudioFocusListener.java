/*
 * Turns focus requests and abandonments into booleans that are true only when the AudioManager
 * grants them. On any loss it marks the service unfocused and pauses it without abandoning focus.
 * It is built in AudioService.onCreate, where the service can already hand out the AudioManager.
 */
package com.Obnetec.Sebastien;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService and, as the listener named in
 * its requests, pauses that service when focus is lost.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;
	
	AudioFocusListener(AudioService service)
	{
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}
	
	boolean requestFocus(AudioFocusRequest request)
	{
		return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	@SuppressWarnings("deprecation")
	boolean requestFocusForStream(int streamType)
	{
		// The stream form registers this object as the listener and asks for transient focus that
		// lets others duck.
		return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	boolean abandonFocusRequest(AudioFocusRequest request)
	{
		return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	@SuppressWarnings("deprecation")
	boolean abandonFocus()
	{
		// Abandons by listener, so it pairs only with requestFocusForStream, not with a request
		// object.
		return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Every loss (transient, can-duck or permanent) is negative. The focus is gone, so the
		// pause does not abandon it again.
		if (focusChange < 0)
		{
			this.service.focusState = AudioService.FocusState.NO_FOCUS;
			this.service.pause(false);
		}
	}
}
