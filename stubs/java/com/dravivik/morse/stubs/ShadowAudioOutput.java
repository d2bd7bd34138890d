package com.dravivik.morse.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Host stand-in for the phone's audio output device. Robolectric leaves the native output sample
 * rate unimplemented (0), which StreamPlayer cannot play at; this gives a phone's 48000 Hz. The
 * 16-bit samples that StreamPlayer writes reach the device as PCM bytes, which Robolectric's audio
 * data listeners receive. Registered with shadows= in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return 48000;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer pcm = ByteBuffer.allocate(2 * sizeInShorts).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        return native_write_byte(pcm.array(), 0, pcm.capacity(), format, isBlocking) / 2;
    }
}
