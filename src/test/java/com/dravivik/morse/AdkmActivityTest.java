/*
 * Drives the group-drill screen, opened from the main menu's adkm button, through Robolectric: its
 * settings dialog, seeded playback, the unlimited Start/Stop run, and the tone, speed and
 * character-set controls. Each test changes widgets directly, then reads back both the views and
 * the static fields in M that the screen writes. drill taps the start button, waits in
 * awaitPlayback until the player thread clears M.isTrackPlaying, and returns the text the drill
 * left in test_tv4.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class AdkmActivityTest extends AppTestBase {

    /**
     * Waits for playback to end, so the returned text is the whole drill and the next call starts
     * from a stopped player.
     */
    static String drill(adkmActivity a) throws InterruptedException {
        a.findViewById(R.id.adkm_btn).performClick();
        awaitPlayback();
        return text(a.findViewById(R.id.test_tv4));
    }

    @Test
    public void playsTheSetNumberOfGroupsFromTheSeed() throws Exception {
        adkmActivity a = this.<adkmActivity>tapMain(R.id.main_adkm).get();
        Dialog d = menu(a, R.id.menu_settings);
        // The group count starts unlimited; the sliders set below limit it.
        assertEquals("Groups: unlimited", text(d.findViewById(R.id.adkm_tv_words)));
        ((SeekBar) d.findViewById(R.id.adkm_chars)).setProgress(2);
        ((SeekBar) d.findViewById(R.id.adkm_words)).setProgress(1);
        click(d, R.id.adkm_save);
        // The test expects slider progress 2 to give three characters per group and progress 1 to
        // give two groups, which the pattern below checks as two three-letter words.
        assertEquals(2, M.adkm_words);
        assertEquals(3, M.rx_chars_in_word);

        ((TextView) a.findViewById(R.id.adkm_nr)).setText("0042");
        String sent = drill(a);
        assertTrue(sent, sent.matches("[a-z]{3} [a-z]{3}"));
        assertEquals("Start", text(a.findViewById(R.id.adkm_btn)));
        assertTrue(a.findViewById(R.id.adkm_btn).isEnabled());
        // The same seed gives the same groups on a second run, and the next seed gives different
        // ones.
        assertEquals(sent, drill(a));
        ((TextView) a.findViewById(R.id.adkm_nr)).setText("0043");
        assertNotEquals(sent, drill(a));
    }

    @Test
    public void unlimitedDrillRunsUntilStopped() throws Exception {
        adkmActivity a = this.<adkmActivity>tapMain(R.id.main_adkm).get();
        Button start = a.findViewById(R.id.adkm_btn);
        start.performClick();
        // Gives the player thread time to start before the flag is read; with no group limit, the
        // run keeps playing until the second tap.
        Thread.sleep(200);
        assertTrue(M.isTrackPlaying.get());
        assertEquals("Stop", text(start));
        start.performClick();
        awaitPlayback();
        assertTrue(text(a.findViewById(R.id.test_tv4)).length() > 6);
        assertEquals("Start", text(start));
    }

    @Test
    public void toneSpeedAndCharacterSetControls() {
        adkmActivity a = this.<adkmActivity>tapMain(R.id.main_adkm).get();
        assertEquals("Tone: 1000 Hz", text(a.findViewById(R.id.test_tv1)));
        ((SeekBar) a.findViewById(R.id.test_sb1)).setProgress(200);
        ((SeekBar) a.findViewById(R.id.test_sb2)).setProgress(38);
        // Starting from a shown 1000 Hz, the test expects tone progress 200 to give 600 Hz and
        // speed progress 38 to give 5.8 WPM.
        assertEquals(600, M.freqOfTone);
        assertEquals("Speed: 5.8 WPM", text(a.findViewById(R.id.test_tv2)));
        assertEquals(5.8f, M.adkmWPM, 0.001);

        Spinner set = a.findViewById(R.id.adkm_spinner);
        set.setSelection(1);
        // Lets the spinner's selection callback run before its effect on M is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(M.get_digits(), M.adkm_allowed_set);
        // Choosing item 3 starts the character-selection screen with the mode extra set to adkm.
        set.setSelection(3);
        set.setSelection(3);
        assertEquals("adkm", shadowOf(a).getNextStartedActivity().getStringExtra("mode"));
    }
}
