/*
 * Tests the receive screen. It plays random groups and shows them masked. After the user types
 * what was heard, check aligns the typing with the sent text, colours each character right or
 * wrong, and records statistics. Tests tap the real buttons, wait for the player thread with
 * awaitPlayback, and read the answer, the text views and M's statics. colourAt reads the colour
 * the screen gave one character of the shown text. ReceiverActivity.buildOptimizedString, the
 * alignment, is also tested directly, along with replaying, custom text and the settings dialog.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReceiverActivityTest extends AppTestBase {

    /**
     * Takes the last ForegroundColorSpan listed over position i, or 0 where that character has
     * none.
     */
    static int colourAt(CharSequence text, int i) {
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(i, i + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void startPlaysMaskedGroupsAndTheCheckColoursAndCounts() throws Exception {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        rx.btn_start.performClick();
        String answer = rx.answer;
        // Groups are joined by single spaces: 3 groups of 4 make 3 × (4 + 1) − 1 = 14 characters.
        assertEquals(M.rx_total_words * (M.rx_chars_in_word + 1) - 1, answer.length());
        assertTrue(answer.replace(" ", "").chars().allMatch(c -> M.rx_allowed_set.indexOf(c) >= 0));
        awaitPlayback();
        // Until the answer is checked, every character except the spaces shows as M.UNKNOWN_CHAR.
        assertEquals(answer.replaceAll("[^ ]", M.UNKNOWN_CHAR.toString()), text(rx.tv));
        assertEquals(View.VISIBLE, rx.rx_tv_wpm.getVisibility());
        assertTrue(text(rx.rx_tv_wpm).matches("Time: \\d+\\.\\d s, speed: \\d+\\.\\d WPM"));

        // A wrong first character, one left out and a digit for the first space: the alignment
        // keeps the rest under their own.
        rx.et.setText("7" + answer.substring(2, 5) + "7" + answer.substring(6));
        // With five-character groups, index 5 is the first space. The typed line is one character
        // shorter: the first '7' stands for indices 0 and 1, and the second '7' stands for the
        // space. So indices 0, 1 and 5 come out red, while index 11 (the second space) and the
        // last character stay good.
        rx.btn_check.performClick();

        CharSequence shown = rx.tv.getText();
        // After the check, the true answer replaces the mask.
        assertEquals(answer, shown.toString());
        int red = 0;
        for (int i = 0; i < answer.length(); i++) if (colourAt(shown, i) == M.CHAR_COLOR_WRONG) red++;
        assertEquals(3, red);
        assertEquals(M.CHAR_COLOR_WRONG, colourAt(shown, 0));
        assertEquals(M.CHAR_COLOR_GOOD, colourAt(shown, answer.length() - 1));
        assertEquals(M.CHAR_COLOR_WRONG, colourAt(shown, 5));
        assertEquals(M.CHAR_COLOR_GOOD, colourAt(shown, 11));
        // For each sent character, statistics keep the characters received for it. The first entry
        // for the first character is the wrong one typed, and there is one entry for each sent
        // character other than spaces.
        assertNotEquals(answer.charAt(0), (char) M.statistics.get(answer.charAt(0)).get(0));
        assertEquals(answer.replace(" ", "").length(), M.statistics.values().stream().mapToInt(java.util.List::size).sum());
        assertEquals("There are mistakes", ShadowToast.getTextOfLatestToast());
        // A check ends the round by clearing the answer.
        assertEquals("", rx.answer);
    }

    @Test
    public void emptyInputRevealsTheAnswerAndRecordsNothing() throws Exception {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        rx.btn_start.performClick();
        awaitPlayback();
        rx.btn_check.performClick();
        assertEquals(rx.answer, text(rx.tv));
        // With nothing typed, check reveals the answer but records no statistics.
        assertTrue(M.statistics.isEmpty());
    }

    @Test
    public void answerAlignment() {
        // Typed characters go under the sent ones they best match, with spaces filling the gaps. A
        // typed line longer than the sent one comes back unchanged.
        assertEquals("a  d", ReceiverActivity.buildOptimizedString("abcd", "ad"));
        // A tie places the typed character first.
        assertEquals("x ", ReceiverActivity.buildOptimizedString("ab", "x"));
        assertEquals("abcde", ReceiverActivity.buildOptimizedString("abc", "abcde"));
    }

    @Test
    public void repeatReplaysAndTappingAMaskedWordReplaysThatWord() throws Exception {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        rx.btn_start.performClick();
        awaitPlayback();
        // Hiding the speed line first shows that repeat makes it visible again.
        rx.rx_tv_wpm.setVisibility(View.INVISIBLE);
        rx.btn_repeat.performClick();
        assertTrue(awaitPlayback() > 0);
        assertEquals(View.VISIBLE, rx.rx_tv_wpm.getVisibility());

        int second = rx.answer.indexOf(' ') + 1;
        Spanned masked = (Spanned) rx.tv.getText();
        // Tapping the masked second word replays only that word, and the start button reads Stop
        // while it plays.
        masked.getSpans(second, second + 1, ClickableSpan.class)[0].onClick(rx.tv);
        assertEquals("Stop", text(rx.btn_start));
        awaitPlayback();
        CharSequence shown = rx.tv.getText();
        // The replayed word takes its own colour, which the first word lacks.
        assertEquals(0xFF2233F8, colourAt(shown, second));
        assertNotEquals(0xFF2233F8, colourAt(shown, 0));
        assertEquals("Start", text(rx.btn_start));
    }

    @Test
    public void customTextMustBeInTheDictionaryAndIsPlayedNext() throws Exception {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        Dialog d = customText(rx, "so#s");
        assertEquals("The character # is not in the dictionary", ShadowToast.getTextOfLatestToast());
        // Custom text with a character missing from the dictionary is refused, and the dialog
        // stays usable for a second try.
        assertNull(rx.customText);

        ((EditText) d.findViewById(R.id.custom_text_et)).setText(" sos ok ");
        click(d, R.id.custom_text_ok);
        rx.btn_start.performClick();
        // Accepted text is trimmed and becomes the answer of the next start.
        assertEquals("sos ok", rx.answer);
        awaitPlayback();
    }

    @Test
    public void settingsDialogSavesAndItsCustomChoiceOpensTheSelection() {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        Dialog d = menu(rx, R.id.menu_settings);
        assertEquals("Speed: 10.0 WPM", text(d.findViewById(R.id.rx_tv_wpm)));
        assertEquals("Groups: 3", text(d.findViewById(R.id.rx_tv_words)));
        ((SeekBar) d.findViewById(R.id.rx_wpm)).setProgress(130);
        ((SeekBar) d.findViewById(R.id.rx_words)).setProgress(0);
        ((Spinner) d.findViewById(R.id.rx_spinner)).setSelection(1);
        click(d, R.id.rx_save);
        // The test expects speed progress 130 to give 15 WPM and group progress 0 to give one
        // group.
        assertEquals(15f, M.WPM, 0.001);
        assertEquals(1, M.rx_total_words);
        assertEquals(M.get_digits(), M.rx_allowed_set);

        d = menu(rx, R.id.menu_settings);
        ((Spinner) d.findViewById(R.id.rx_spinner)).setSelection(3);
        ((Spinner) d.findViewById(R.id.rx_spinner)).setSelection(3);
        // Item 3 of the set spinner closes the dialog and opens the selection screen with mode rx.
        assertFalse(d.isShowing());
        assertEquals("rx", shadowOf(rx).getNextStartedActivity().getStringExtra("mode"));
    }
}
