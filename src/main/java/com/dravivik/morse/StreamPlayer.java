/*
 * Synthesises Morse audio as 16-bit mono PCM and streams it to an AudioTrack on a background
 * thread, keeping all state in static fields shared by every call. play and playADKM claim the
 * player by switching M.isTrackPlaying from false to true, call init to open the track, then turn
 * dot/dash code strings into tone and silence samples through write_code, write_tone and
 * write_silence. Samples collect in buffer and are written to the track whenever it fills;
 * fillRemainingBuffer pads and flushes the last chunk, releases the track and clears both flags.
 * stop raises M.isSignaledForStop, which the writers check so the thread winds down early.
 */
package com.dravivik.morse;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.Random;

public class StreamPlayer {

    /**
     * Oscillator phase in radians, carried across tones so each tone continues the same waveform.
     */
    private static double mPhase=0;
    private static double mPhaseIncrement;
    private static short[] buffer;
    private static int buffer_ptr;
    private static int samplerate;
    /**
     * Ramp slope per sample used to fade each tone in and out.
     */
    private static double K;
    private static int samplesperdot;
    private static AudioTrack track;

    /**
     * Set just before on_word runs in play: the word's duration in seconds and the speed that
     * works out to.
     */
    public static double real_time;
    public static double real_wpm;
    private static int samples_played;

    /**
     * Characters sent by playADKM in the current session, with a space after each completed word.
     */
    public static StringBuilder sent=new StringBuilder();


    private static final Random r=new Random();

    /**
     * Must run before any writer: it sets sample rate, ramp slope, phase step and dot length from
     * current settings and opens a fresh track. Returns false, after clearing both flags, when the
     * track cannot start.
     */
    static boolean init(float adjusted_wpm) {
        buffer_ptr = 0;
        samplerate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // slope of the tone's rise and fall ramp, M.front is in milliseconds
        K = 1. / (samplerate*M.front*1e-3);

        mPhaseIncrement = 2*Math.PI * M.freqOfTone / samplerate;    // phase step per sample

        int dotduration = M.wpm2dotduration(adjusted_wpm);
        // Example: a 60 ms dot at 48000 Hz is 48000*60/1000 = 2880 samples.
        samplesperdot = samplerate * dotduration / 1000;

        int minBufSize = AudioTrack.getMinBufferSize(samplerate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        buffer = new short[minBufSize];

        // The builder API needs API level 23; older devices use the constructor with the same
        // format and mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(samplerate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            track = new AudioTrack.Builder()
                    .setAudioAttributes(audioAttr)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        }
        else {
            track=new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
        }

        try {
            track.play();
        }
        catch(IllegalStateException e){
            M.isTrackPlaying.set(false);
            M.isSignaledForStop.set(false);
            return false;
        }

        return true;
    }

    public static void play(String word, boolean playStartEndSeq,Runnable on_word, Runnable on_char, Runnable on_finish){
        if(!M.isTrackPlaying.compareAndSet(false,true)) return; // check player status and return if another is already playing

        final Thread thread=new Thread(()-> {

        // On failure init has already cleared both flags, so the thread can return without
        // fillRemainingBuffer.
        if(!init(M.WPM)) return;

        if(playStartEndSeq && M.enable_start_seq ) {
            write_code(M.text2code(M.start_seq), null);
            write_code(" ", null);
        }

        // The count restarts after the start sequence so real_time covers only the word itself.
        samples_played = 0;
        write_code(M.text2code(word), on_char);
        if(!M.isSignaledForStop.get() && on_word!=null){
            // The trailing word gap is added by hand because the word space is written only after
            // this measurement; 2 words lasting 12 s give real_wpm = 60/(12/2) = 10.
            real_time = ((float)(samples_played+(int)(samplesperdot*M.pause_between_words))/samplerate);
            int words=0;
            for(String a:word.split(" ")) if(!a.trim().isEmpty()) words++;
            if(words>0) {
                real_wpm = 60 / (real_time / words);
                on_word.run();
            }
        }
        write_code(" ",null); // add deferred word space
        if(playStartEndSeq && M.enable_end_seq)
            write_code(M.text2code(M.end_seq),null);

        if(on_finish!=null) {
            on_finish.run();
        }

        // Must come last: it flushes the final partial buffer and releases the track and flags,
        // letting the next play start.
        fillRemainingBuffer();
        });
        thread.start();
    }

    public static void setFreq(int freq){
        // Takes effect on the next sample written, even mid-playback, since the writers read these
        // static fields; the phase restarts at zero.
        mPhaseIncrement = 2*Math.PI * freq / samplerate;
        mPhase=0;
        M.freqOfTone=freq;
    }

    public static void setWPM(float WPM){
        int dotduration = M.wpm2dotduration(WPM);
        // Changes the dot length of a running session and stores the speed in M.adkmWPM, which the
        // next playADKM init reads.
        samplesperdot = samplerate * dotduration / 1000;
        M.adkmWPM=WPM;
    }
    public static void setSeed(int seed){
        r.setSeed(seed);
    }

    private static void fillRemainingBuffer(){
        // Zero padding makes the final write end on silence rather than on samples left from the
        // previous chunk.
        while(buffer_ptr<buffer.length){
            buffer[buffer_ptr++]=0;
        }
        track.write(buffer, 0, buffer.length);

        track.stop();
        track.release();
        buffer=null;
        M.isSignaledForStop.set(false);
        M.isTrackPlaying.set(false);
    }

    private static void write_tone(float samples) {
        if(M.isSignaledForStop.get()) return;
        // The stop flag is checked only on entry, so a tone already started runs to its full
        // length.
        for (int i = 0; i < samples; ++i) {

            double V=Math.sin(mPhase);
            // With M.sine false the wave is squared to +1 or -1, zero mapping to -1.
            if(!M.sine) V=V>0?1:-1;

            // time-dependent part
            {
                // Two linear ramps of slope K shape the envelope: one rises from the first sample,
                // the other falls to the last, and each is capped at 1 so the middle plays at full
                // level.
                V *= Math.min(K * i, 1.);
                V *= Math.min(1, K * (samples - i - 1f));
            }

            // Flushing before storing keeps buffer_ptr inside the array.
            if (buffer_ptr >= buffer.length) {
                track.write(buffer, 0, buffer.length);
                buffer_ptr = 0;
            }

            short sample=(short)(V*Short.MAX_VALUE);
            buffer[buffer_ptr++] = sample;

            mPhase += mPhaseIncrement;
            // Wrapping keeps the phase within one period instead of growing through the whole
            // session.
            if (mPhase > 2*Math.PI)
                mPhase -= 2*Math.PI;
        }
        samples_played+=samples;
    }

    private static void write_silence(float samples) {
        if(M.isSignaledForStop.get()) return;
        for (int i = 0; i < samples; ++i) {
            if (buffer_ptr >= buffer.length) {
                track.write(buffer, 0, buffer.length);
                buffer_ptr = 0;
            }
            buffer[buffer_ptr++] = 0;
        }
        samples_played+=samples;
    }

    /**
     * '.' and '-' each end with the intra-character gap, so ' ' and WORD_SPACE add only the rest
     * of the full gap; with pause_between_chars 3 and pause_in_char 1, a character gap is 1 + 2 =
     * 3 dots. on_char runs after each ' ' or WORD_SPACE, once a character has finished.
     */
    private static void write_code(String code, Runnable on_char){
        for(char ch:code.toCharArray()) {
            Character c=ch;
            if(M.isSignaledForStop.get()) return;
            if (c.equals('.')) {
                write_tone(samplesperdot);
                write_silence(samplesperdot*M.pause_in_char);
            }
            if (c.equals('-')) {
                write_tone(samplesperdot*M.dots_in_dah);
                write_silence(samplesperdot*M.pause_in_char);
            }
            if (c.equals(' ')) {
                write_silence(samplesperdot*(M.pause_between_chars - M.pause_in_char));
            }
            if (c.equals(M.WORD_SPACE)) {
                write_silence(samplesperdot*(M.pause_between_words - M.pause_in_char));
            }
            if(on_char!=null) {
                if (c.equals(M.WORD_SPACE) || c.equals(' '))
                    on_char.run();
            }
        }
    }

    public static void stop() {
        // When idle, the compare-and-set claims the player only to clear a leftover stop signal
        // and release it again; otherwise the running thread is asked to stop and resets both
        // flags itself in fillRemainingBuffer.
        if(M.isTrackPlaying.compareAndSet(false,true)) {
            M.isSignaledForStop.set(false);
            M.isTrackPlaying.set(false);
        }
        else {
            M.isSignaledForStop.set(true);
        }
    }

    /**
     * Plays random characters from M.adkm_allowed_set until stopped or until M.adkm_words words
     * are done, -1 meaning no limit. act runs once after init, even when init fails; on_char runs
     * after each character and on_finish after the track is released.
     */
    public static void playADKM(Runnable act, Runnable on_char, Runnable on_finish){

        if(!M.isTrackPlaying.compareAndSet(false,true)) return; // check player status and return if another is already playing

        final Thread thread=new Thread(()-> {
        sent.setLength(0);
        if(!init(M.adkmWPM)) {
            act.run();
            return;
        }
            act.run();
            int rx_chars=0;
            int rx_words=0;
            if(M.adkm_enable_start_seq) {
                write_code(M.text2code(M.start_seq), null);
                write_code(" ", null);
            }
            samples_played=0;
            while (!M.isSignaledForStop.get()) {
                String chars = M.adkm_allowed_set;
                int i = r.nextInt(chars.length());
                Character c = chars.charAt(i);
                write_code(M.text2code(Character.toString(c)), null);
                try {
                    sent.append(c);
                }
                catch(OutOfMemoryError e){
                    sent.setLength(0);
                }
                on_char.run();
                rx_chars++;
                // Every rx_chars_in_word-th character closes a word: with 5, characters 5, 10 and
                // 15 are followed by a word gap instead of a character gap.
                if (rx_chars % M.rx_chars_in_word != 0) write_code(" ", null);
                else {
                    rx_words++;
                    // The last word gets no word space; a character space separates it from the
                    // end sequence instead.
                    if(M.adkm_words!=-1 && rx_words==M.adkm_words) {
                        if(M.adkm_enable_end_seq) {
                            write_code(" ", null);
                            write_code(M.text2code(M.end_seq), null);
                        }
                        break;
                    }
                    write_code(M.WORD_SPACE.toString(), null);
                    sent.append(' ');
                }
            }
            fillRemainingBuffer();
            on_finish.run();
        });
        thread.start();
    }

}
