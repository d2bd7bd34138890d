/*
 * Tests the statistics screen by recording answers through M.add_to_stat, opening the screen from
 * the main screen and reading its table rows. The first test checks the row order and text, that
 * the row count is unchanged after a pause and resume, that tapping a row starts playback, and
 * that the reset menu empties M.statistics and the stored values. The second test checks how much
 * history is kept per character.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StatisticsActivityTest extends AppTestBase {

    /**
     * Joins the character, percent and ratio texts of row i, so "T" + "100%" + " " + "1/1" gives
     * "T 100% 1/1"; the extra spaces in the expected strings come from the percent texts
     * themselves.
     */
    static String row(TableLayout table, int i) {
        View r = table.getChildAt(i);
        return text(r.findViewById(R.id._char)) + text(r.findViewById(R.id._percent)) + " " + text(r.findViewById(R.id._ratio));
    }

    @Test
    public void sharesOfRightAnswersAreSortedPlayedAndReset() throws Exception {
        // Two of three answers expected as 'e' are right, so E shows 2/3 and the share 66%,
        // truncated.
        for (char typed : "eex".toCharArray()) M.add_to_stat(typed, 'e');
        M.add_to_stat('t', 't');
        // The answer counts under the expected 'k' as 0/1, while 'a' gets no record and is shown
        // with dashes.
        M.add_to_stat('a', 'k');
        ActivityController<StatisticsActivity> c = tapMain(R.id.main_stat);
        TableLayout table = c.get().findViewById(R.id.test_tl);
        assertEquals("T 100% 1/1", row(table, 0));
        assertEquals("E 66% 2/3", row(table, 1));
        assertEquals("K  0% 0/1", row(table, 2));
        assertEquals("A   - -/-", row(table, 3));
        assertEquals(M.DICT.size() - 2, table.getChildCount());
        c.pause().resume();
        assertEquals(M.DICT.size() - 2, table.getChildCount());

        table.getChildAt(0).performClick();
        assertTrue(awaitPlayback() > 0);

        menu(c.get(), R.id.menu_reset_stat);
        answerYes();
        assertTrue(M.statistics.isEmpty());
        // The default "?" tells an empty stored value apart from a key that is missing.
        assertEquals("", c.get().getSharedPreferences("statistics", 0).getString("e", "?"));
    }

    @Test
    public void historyKeepsTheNewestTwentyAnswers() {
        // The five 'x' answers are the oldest of 25, so keeping only the newest 20 drops every one
        // of them.
        for (int i = 0; i < 25; i++) M.add_to_stat(i < 5 ? 'x' : 'e', 'e');
        // An answer whose expected character is a space leaves no history.
        M.add_to_stat('e', ' ');
        assertEquals(20, M.statistics.get('e').size());
        assertFalse(M.statistics.get('e').contains('x'));
        assertNull(M.statistics.get(' '));
    }
}
