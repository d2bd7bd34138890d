package com.dravivik.morse.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host stand-in for the phone's audio output device. Robolectric leaves the native output sample
 * rate unimplemented (0), which StreamPlayer cannot play at; this gives a phone's 48000 Hz.
 * Registered with shadows= in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return 48000;
    }
}
