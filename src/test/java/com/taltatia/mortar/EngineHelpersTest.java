/*
 * Checks two engine helpers under Robolectric: the audio mixer reports the platform's native
 * output rate, returns the rate given to Init and accepts byte and short buffers, and IDSLog
 * writes under its tag only once opened.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest {
    @Test
    public void audioMixerStreamsBytesAndShorts() {
        assertEquals(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC), MortarAudioMixerOut.GetNativeSampleRate());
        MortarAudioMixerOut mixer = MortarAudioMixerOut.Create();
        // Init is expected to return the rate it was given.
        assertEquals(22050, mixer.Init(22050));
        mixer.WriteData(new byte[512]);
        mixer.WriteData(new short[256]);
    }

    @Test
    public void logWritesOnlyOnceOpened() {
        IDSLog.writeLog("before");
        assertTrue(ShadowLog.getLogsForTag("IDSLog").isEmpty());
        IDSLog.setIsOpened(true);
        IDSLog.writeLog("after");
        assertEquals("after", ShadowLog.getLogsForTag("IDSLog").get(0).msg);
        // Closed again so the static flag does not carry into other tests.
        IDSLog.setIsOpened(false);
    }
}
