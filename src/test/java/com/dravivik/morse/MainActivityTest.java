/*
 * Checks that each of the main menu's buttons starts its screen, and that every screen opens under
 * each character set and theme. BUTTONS and SCREENS are parallel arrays: the button at an index
 * must start the screen class at the same index.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {
    static final int[] BUTTONS = {R.id.main_learn, R.id.main_rx, R.id.main_tx, R.id.main_settings,
            R.id.main_dict, R.id.main_stat, R.id.main_adkm};
    static final Class<?>[] SCREENS = {ReminderActivity.class, ReceiverActivity.class, TransmitterActivity.class,
            SettingsActivity.class, DictionaryActivity.class, StatisticsActivity.class, adkmActivity.class};

    @Test
    public void eachButtonOpensItsScreenOnceAndIsEnabledOnReturn() {
        ActivityController<MainActivity> c = mainController;
        // Each tap disables its button and queues a start of the matching screen. Pausing and
        // resuming the main screen enables every button again.
        for (int i = 0; i < BUTTONS.length; i++) {
            c.get().findViewById(BUTTONS[i]).performClick();
            assertFalse(c.get().findViewById(BUTTONS[i]).isEnabled());
            Intent started = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
        }
        c.pause().resume();
        for (int id : BUTTONS) assertTrue(c.get().findViewById(id).isEnabled());
    }

    @Test
    public void everyScreenOpensInEachThemeAndCharacterSet() {
        // Covers every entry of M.all_charsets with each of three themes. The main screen is
        // rebuilt each time so the saved set and theme take effect, and each screen is then opened
        // from it.
        for (String charset : M.all_charsets) {
            for (int theme = 0; theme < 3; theme++) {
                M.new_characterSetLang = charset;
                M.saveSettings();
                M.ui_theme = theme;
                M.saveSettings();
                main = Robolectric.buildActivity(MainActivity.class).setup().get();
                assertEquals(charset, M.characterSetLang);
                for (int id : BUTTONS) {
                    Activity screen = tapMain(id).get();
                    // A screen counts as opened when its window has a content view.
                    assertTrue(screen.getWindow().getDecorView().findViewById(android.R.id.content) != null);
                }
            }
        }
    }
}
