/*
 * Checks that the character-selection screen, opened from the receive screen, shows a check box
 * for each selectable character and saves the choice when it stops. Boxes are found by walking the
 * view tree with views and keeping the visible ones. On stop the choice is written to
 * M.rx_allowed_set and to the en preferences, so the controller is paused and stopped before the
 * choice is read.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class SelectLettersActivityTest extends AppTestBase {

    @Test
    public void aGridOfCharactersIsSavedForItsModeWhenTheScreenStops() {
        ReceiverActivity rx = this.<ReceiverActivity>tapMain(R.id.main_rx).get();
        menu(rx, R.id.menu_select_chars);
        ActivityController<SelectLettersActivity> c = next(rx);
        View screen = c.get().getWindow().getDecorView();
        List<CheckBox> all = views(screen, CheckBox.class, new ArrayList<>());
        all.removeIf(b -> b.getVisibility() != View.VISIBLE);
        // Two dictionary entries get no visible box, one of them M.ERROR_CHAR. The default receive
        // set, the letters, starts checked.
        assertEquals(M.DICT.size() - 2, all.size());
        assertEquals(M.get_letters().length(), all.stream().filter(CheckBox::isChecked).count());

        menu(c.get(), R.id.deselect_all_check_box);
        assertTrue(all.stream().noneMatch(CheckBox::isChecked));
        all.stream().filter(b -> b.getText().equals("E")).findFirst().get().performClick();
        all.stream().filter(b -> b.getText().equals("5")).findFirst().get().performClick();
        c.pause().stop();
        // Compared as sets, so the stored order doesn't matter; E is stored in lower case.
        assertEquals(M.string2set("e5"), M.string2set(M.rx_allowed_set));
        assertEquals(M.rx_allowed_set, c.get().getSharedPreferences("en", 0).getString("rx_allowed_set", ""));

        menu(rx, R.id.menu_select_chars);
        c = next(rx);
        menu(c.get(), R.id.select_all_check_box);
        c.pause().stop();
        // Select all picks every character that has a box, which leaves out the error sign.
        assertEquals(M.DICT.size() - 2, M.rx_allowed_set.length());
        assertFalse(M.rx_allowed_set.contains(M.ERROR_CHAR.toString()));
    }
}
