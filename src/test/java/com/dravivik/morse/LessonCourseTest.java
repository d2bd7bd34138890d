/*
 * Walks the lesson course through Robolectric as a learner does: a reminder lesson, then its
 * receive and transmit lessons, then the unlock rules and the end of the course. learn sets and
 * saves M.lvl before tapping Learn, so the main screen opens the lesson screen for that level.
 * Level 0 opens ReminderActivity, 4 opens ReceiverActivity, and 5 and the last lesson open
 * TransmitterActivity. M.lvl counts finished lessons. M.lesson_completed raises it when the given
 * lesson is the current one and not the last.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LessonCourseTest extends AppTestBase {

    /** Opens the lesson at lvl, as the main menu's Learn button does. */
    <T extends android.app.Activity> T learn(int lvl) {
        M.lvl = lvl;
        M.saveSettings();
        return this.<T>tapMain(R.id.main_learn).get();
    }

    @Test
    public void reminderThenReceiveThenTransmitLesson() throws Exception {
        ReminderActivity reminder = learn(0);
        assertEquals("Lesson 1: E T", text(reminder.title));
        assertEquals(View.INVISIBLE, reminder.btn_next.getVisibility());
        TableLayout rows = reminder.findViewById(R.id.les_tl);
        // Lesson 1 teaches E and T, so the reminder lists two rows.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            // The level stays at 0 until every row has been played, and each played row takes the
            // reminder colour.
            assertEquals(0, M.lvl);
            rows.getChildAt(i).performClick();
            awaitPlayback();
            assertEquals(reminder.getColor(R.color.colorReminder), ((ColorDrawable) rows.getChildAt(i).getBackground()).getColor());
        }
        // Once both rows have played, the lesson counts as done and Next appears.
        assertEquals(1, M.lvl);
        assertEquals(View.VISIBLE, reminder.btn_next.getVisibility());

        reminder.btn_next.performClick();
        // Next closes the reminder and starts the receive lesson, which runs in lesson mode rather
        // than training mode.
        assertTrue(reminder.isFinishing());
        ReceiverActivity rx = this.<ReceiverActivity>next(reminder).get();
        assertFalse(rx.isTrainingMode);
        assertEquals("Lesson 1: E T (receive)", text(rx.findViewById(R.id.rx_title)));
        rx.btn_start.performClick();
        // The lesson's answer uses only the lesson's characters: three groups of four, each e or
        // t.
        assertTrue(rx.answer, rx.answer.matches("[et]{4} [et]{4} [et]{4}"));
        awaitPlayback();
        rx.et.setText(rx.answer);
        rx.btn_check.performClick();
        assertEquals("Correct!", ShadowToast.getTextOfLatestToast());
        // Passing the receive lesson moves the level from 1 to 2.
        assertEquals(2, M.lvl);

        rx.findViewById(R.id.rx_next).performClick();
        TransmitterActivity tx = this.<TransmitterActivity>next(rx).get();
        // The transmit lesson gives two groups of three to send, and its settings stay locked
        // while in a lesson.
        assertTrue(text(tx.tv_src).matches("[et]{3} [et]{3}"));
        assertEquals("Lesson 1: E T (transmit)", text(tx.findViewById(R.id.tx_title)));
        menu(tx, R.id.menu_settings);
        assertEquals("Not available in a lesson", ShadowToast.getTextOfLatestToast());

        tx.findViewById(R.id.tx_prev).performClick();
        // Going back from transmit starts the receive lesson at index 1, the level at which it was
        // taught.
        assertEquals(1, this.<ReceiverActivity>next(tx).get().getIntent().getIntExtra("idx", -1));
    }

    @Test
    public void lessonsUnlockInOrderAndTheLastCongratulates() {
        ReceiverActivity rx = learn(4);
        ImageButton next = rx.findViewById(R.id.rx_next);
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, rx.findViewById(R.id.rx_prev).getVisibility());
        // Completing an earlier lesson leaves the level at 4. Completing lesson 4 raises it to 5,
        // saves it to the en preferences and shows Next.
        M.lesson_completed(1, next);
        assertEquals(4, M.lvl);
        M.lesson_completed(4, next);
        assertEquals(5, M.lvl);
        assertEquals(5, rx.getSharedPreferences("en", 0).getInt("lvl", 0));
        assertEquals(View.VISIBLE, next.getVisibility());

        // With transmit lessons off, Next skips a transmit lesson that isn't done.
        M.learn_tx = false;
        M.saveSettings();
        TransmitterActivity tx = learn(5);
        // Lesson 5 is a transmit lesson that isn't done, yet its Next shows; learn_tx is turned
        // back on for the rest of the test.
        assertEquals(View.VISIBLE, tx.findViewById(R.id.tx_next).getVisibility());
        M.learn_tx = true;
        M.saveSettings();

        int last = M.lessons.size() - 1;
        // No dialog exists before the last lesson opens, so the dialog checked after it comes from
        // opening that lesson.
        assertNull(ShadowDialog.getLatestDialog());
        TransmitterActivity end = learn(last);
        assertEquals(View.INVISIBLE, end.findViewById(R.id.tx_next).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Completing the last lesson keeps the level at the last index and shows a dialog titled
        // Congratulations!
        M.lesson_completed(last, end.btn_next);
        assertEquals(last, M.lvl);
        assertEquals("Congratulations!", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
