/*
 * Tests the keying screen through simulated touches on its key, with real sleeps between the
 * events, then polls the main looper until the decoded text appears. The tests cover decoding and
 * colouring against the expected text, the closing time and speed line, custom texts, an empty
 * character selection, the SoundPool wave file and the settings dialog. They also call the timing
 * and decoding helpers directly with fixed durations.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class TransmitterActivityTest extends AppTestBase {

    /** Holds the key down for press ms, then leaves it up for gap ms, as a user keys. */
    static void key(TransmitterActivity tx, long press, long gap) throws InterruptedException {
        // Both events carry time 0, so the sleeps alone set how long the press and the gap last.
        tx.key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(press);
        tx.key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Thread.sleep(gap);
    }

    static void awaitDecoder(TransmitterActivity tx, String shownPrefix) throws InterruptedException {
        // Polls for up to about two seconds (100 rounds of 20 ms), idling the main looper each
        // round so posted updates to the shown text can run.
        for (int i = 0; i < 100 && !text(tx.tv_dst).startsWith(shownPrefix); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The shown text is the failure message, so a timeout reports what was displayed instead.
        assertTrue(text(tx.tv_dst), text(tx.tv_dst).startsWith(shownPrefix));
    }

    static Vector<Long> ms(Long... durations) {
        return new Vector<>(Arrays.asList(durations));
    }

    @Test
    public void keyedTextIsDecodedColouredAndTimed() throws Exception {
        // The explicit type argument is needed because get() is called on the result straight
        // away, which leaves Java no target type to infer it from.
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        assertNull(TransmitterActivity.loadLibrary_error);
        assertNull(ShadowToast.getLatestToast());
        customText(tx, "te");
        assertEquals("te", tx.answer);

        // A 300 ms press is a dash and decodes as 't', the first expected character.
        key(tx, 300, 300);
        awaitDecoder(tx, "t");
        Spanned shown = (Spanned) tx.tv_dst.getText();
        assertEquals(M.CHAR_COLOR_GOOD, shown.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // The second character, not yet keyed, carries the wrong-answer colour.
        assertEquals(M.CHAR_COLOR_WRONG, shown.getSpans(1, 2, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("T", text(tx.tv_letter));

        // A 100 ms press is a dot, 'e', and finishes the text, so the time line replaces it and
        // the answer is cleared.
        key(tx, 100, 0);
        awaitDecoder(tx, "Time: ");
        assertTrue(text(tx.tv_dst).matches("Time: 0\\.\\d s, speed: \\d+\\.\\d WPM"));
        assertEquals("", tx.answer);
    }

    @Test
    public void aCustomTextOfTwoWordsIsKeyedWithoutSpaceCorrection() throws Exception {
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        Dialog settings = menu(tx, R.id.menu_settings);
        ((android.widget.CheckBox) settings.findViewById(R.id.tx_pauses)).setChecked(false);
        // Saving with pauses unchecked turns off the space correction that the test name refers
        // to.
        click(settings, R.id.tx_save);
        customText(tx, "cq de");
        assertEquals("cq de", tx.answer);

        // Dots of 100 ms; a space is a letter gap and a slash a word gap.
        String keyed = "-.-. --.-/-.. .";
        for (int i = 0; i < keyed.length(); i++) {
            char c = keyed.charAt(i), next = i + 1 < keyed.length() ? keyed.charAt(i + 1) : 0;
            // Each element's gap depends on what follows it: 300 ms before a space, 700 ms before
            // a slash, 100 ms inside a letter and none after the last one.
            if (c == '.' || c == '-') key(tx, c == '.' ? 100 : 300, next == ' ' ? 300 : next == '/' ? 700 : next == 0 ? 0 : 100);
        }
        awaitDecoder(tx, "Time: ");
        assertEquals("Correct!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoCharactersSelectedOnlyGeneratedTrainingTextIsRefused() {
        M.tx_allowed_set = "";
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        // Opening the screen with an empty selection shows this toast and sets no answer, yet a
        // custom text still becomes the answer.
        assertEquals("No characters are selected", ShadowToast.getTextOfLatestToast());
        assertEquals("", tx.answer);
        customText(tx, "te");
        assertEquals("te", tx.answer);

        M.lvl = 2;
        M.saveSettings();
        TransmitterActivity lesson = this.<TransmitterActivity>tapMain(R.id.main_learn).get();
        // At level 2 the lesson text is two groups of three characters, each of them 'e' or 't'.
        assertTrue(lesson.answer, lesson.answer.matches("[et]{3} [et]{3}"));
    }

    @Test
    public void soundPoolSidetoneUsesAWaveFileOfTheTone() throws Exception {
        M.tx_output_method = 2;
        M.saveSettings();
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        File wav = new File(tx.getCacheDir(), "1000_true.wav");
        // A 44-byte header followed by 96000 bytes of data.
        assertEquals(44 + 2 * 48000, wav.length());
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            byte[] head = new byte[28];
            f.readFully(head);
            assertEquals("RIFF", new String(head, 0, 4));
            // The WAV fields are little-endian and ByteBuffer reads big-endian, so reverseBytes
            // recovers the sample rate, the same 48000 Hz that the audio shadow reports.
            assertEquals(48000, Integer.reverseBytes(java.nio.ByteBuffer.wrap(head, 24, 4).getInt()));
        }
        assertTrue(tx.sp_on);
        assertFalse(tx.oboe_on);
    }

    @Test
    public void dotEstimate() {
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        // An estimate of 100 ms is also stored in M.lastCorrectDotDuration.
        assertEquals(100, tx.getDotDuration(ms(100L, 300L, 100L, 300L)));
        assertEquals(100, M.lastCorrectDotDuration);
        // Only dots, or a dash shorter than dots_in_dah dots, keep the last estimate.
        assertEquals(100, tx.getDotDuration(ms(80L, 80L, 80L)));
        assertEquals(100, tx.getDotDuration(ms(60L, 150L)));
        // With the last estimate at 100, this mix of short and long durations still yields 100.
        assertEquals(100, tx.get_corrected_dot_depending_on_dash(ms(90L, 50L, 270L, 50L, 330L), 100));
    }

    @Test
    public void pressesAndGapsBecomeCodeAndLetters() {
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        // Durations alternate press and gap at a 100 ms dot: press 100 gives '.', press 300 gives
        // '-', gap 300 gives a letter space, gap 700 gives the word sign ⇹.
        assertEquals(".- .⇹-", tx.touches2code(ms(100L, 100L, 300L, 300L, 100L, 700L, 300L), 100));
        assertEquals('a', (char) tx.getLetterByCode(".-"));
        // Empty code decodes as a space, nine dots as M.ERROR_CHAR, and unlisted codes as
        // M.UNKNOWN_CHAR.
        assertEquals(' ', (char) tx.getLetterByCode(""));
        assertEquals(M.ERROR_CHAR, tx.getLetterByCode("........."));
        assertEquals(M.UNKNOWN_CHAR, tx.getLetterByCode("......"));
        assertEquals(M.UNKNOWN_CHAR, tx.getLetterByCode("-.-.-.-.-"));
    }

    @Test
    public void spaceCorrectionAndTheErrorSign() {
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        // Text up to and including the ← sign is dropped, and the double space is reduced to one
        // with a space added at the end.
        assertEquals("c de ", tx.correctSpaces("ab ←c  de"));
        assertEquals("cd ", tx.correctSpaces("ab←cd", 1, 2));
        assertEquals("ab cd  ", tx.correctSpaces("a b c d", 3, 2));
        // With arguments 2 and 2, six letters typed without spaces come back in pairs: abcdef
        // becomes "ab cd ef ".
        assertEquals("ab cd ef ", tx.correctSpaces("abcdef", 2, 2));
    }

    @Test
    public void settingsDialogSavesTheGroupsAndCharacters() {
        TransmitterActivity tx = this.<TransmitterActivity>tapMain(R.id.main_tx).get();
        Dialog d = menu(tx, R.id.menu_settings);
        assertEquals("Groups: 3", text(d.findViewById(R.id.tx_tv_words)));
        ((Spinner) d.findViewById(R.id.tx_spinner)).setSelection(2);
        ((android.widget.SeekBar) d.findViewById(R.id.tx_chars)).setProgress(1);
        // Saving stores groups of two characters and a character set that classifies as 2, so the
        // next start gives three groups of two word characters.
        click(d, R.id.tx_save);
        assertEquals(2, M.tx_chars_in_word);
        assertEquals(2, M.classifyCharacterSet(M.tx_allowed_set));
        tx.btn_start.performClick();
        assertTrue(tx.answer.matches("\\w\\w \\w\\w \\w\\w"));
    }
}
