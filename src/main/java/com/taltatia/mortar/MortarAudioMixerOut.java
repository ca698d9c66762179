/*
 * Streams stereo 16-bit PCM to the music stream. Create makes an instance, Init builds and starts
 * an AudioTrack in streaming mode, and WriteData then queues samples, so it must not run before
 * Init.
 */
package com.taltatia.mortar;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class MortarAudioMixerOut 
{

	static int GetNativeSampleRate()
	{
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
	}
	
	int Init( int sampleRate )
	{
		int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		// An unsupported rate makes this return a negative error code, and the AudioTrack
		// constructor then throws.
		m_bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		
		Log.e("taltatia.mortar", "m_bufferSizeInBytes: " + m_bufferSizeInBytes);
		
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC, 
				// Sample rate
				sampleRate, 
				// Stereo or mono
				channelConfig,
				// Audio encoding
				AudioFormat.ENCODING_PCM_16BIT, 
				// buffer size
				m_bufferSizeInBytes, 
				// Mode
				AudioTrack.MODE_STREAM);
		
		m_track.play();
		
		// Returns the requested rate unchanged.
		return sampleRate;
	}
	
	public void WriteData( byte[] data )
	{
		// In streaming mode write blocks until the data is queued. This overload counts bytes; the
		// short[] overload counts interleaved left and right samples.
		m_track.write(data, 0, data.length);
	}
	
	public void WriteData( short[] data )
	{
		m_track.write(data, 0, data.length);
	}
	
	private AudioTrack m_track;
	private int m_bufferSizeInBytes;
	
	public static MortarAudioMixerOut Create()
	{
		return new MortarAudioMixerOut();
	}
	
}
