/*
 * Tests the settings screen: slider and field readings, saving to the morse preferences on pause,
 * pause checks, digit variants, language and theme restarts, the test sound and the two resets.
 * setPauses fills the four pause fields. parse_et then copies them into M only when the whole set
 * passes its checks. Many settings take effect through a newly built MainActivity, which rereads
 * what the settings screen saved.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import com.google.android.material.color.MaterialColors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class SettingsActivityTest extends AppTestBase {

    static void setPauses(SettingsActivity s, String inChar, String betweenChars, String betweenWords, String dash) {
        s.et_pause_in_char.setText(inChar);
        s.et_pause_between_chars.setText(betweenChars);
        s.et_pause_between_words.setText(betweenWords);
        s.et_dots_in_dash.setText(dash);
    }

    @Test
    public void changesAreShownAndSavedOnLeaving() {
        ActivityController<SettingsActivity> c = tapMain(R.id.main_settings);
        SettingsActivity s = c.get();
        // The dot reads 120 ms at first and 60 ms once the speed reaches 20 WPM.
        assertEquals("Dot: 120 ms", text(s.dotduration_tv));
        s.f_sb.setProgress(300);
        s.wpm_sb.setProgress(180);
        s.sb_front.setProgress(8);
        s.waveform.setSelection(1);
        s.output_method.setSelection(2);
        s.allow_background_play.setChecked(true);
        s.learn_tx.setChecked(false);
        setPauses(s, "1", "2", "5", "3");
        ShadowLooper.idleMainLooper();
        // The test expects tone progress 300 to give 700 Hz and speed progress 180 to give 20 WPM.
        assertEquals("Tone: 700 Hz", text(s.f_tv));
        assertEquals("Speed: 20.0 WPM", text(s.wpm_tv));
        assertEquals("Dot: 60 ms", text(s.dotduration_tv));
        // Pausing the screen saves the settings that are read below.
        c.pause();

        SharedPreferences p = s.getSharedPreferences("morse", Context.MODE_PRIVATE);
        assertEquals(700, p.getInt("Freq", 0));
        assertEquals(20f, p.getFloat("WPM", 0), 0.001);
        assertEquals(8, p.getInt("front", 0));
        // Waveform item 1 is stored as sine false.
        assertFalse(p.getBoolean("sine", true));
        assertEquals(2, p.getInt("tx_output_method", 0));
        assertTrue(p.getBoolean("allow_background_play", false));
        assertFalse(p.getBoolean("learn_tx", true));
        assertEquals(2f, p.getFloat("pause_between_chars", 0), 0.001);
        assertEquals(5f, p.getFloat("pause_between_words", 0), 0.001);
    }

    @Test
    public void pausesAreTakenOnlyInOrderAndWithADashLongerThanADot() {
        SettingsActivity s = this.<SettingsActivity>tapMain(R.id.main_settings).get();
        setPauses(s, "0.5", "2", "6", "2.5");
        // The valid set is taken, including a fractional in-character pause and a dash of 2.5
        // dots.
        s.parse_et();
        assertEquals(0.5f, M.pause_in_char, 0.001);
        assertEquals(2.5f, M.dots_in_dah, 0.001);
        // Each bad set breaks one rule: a character pause longer than the word pause, an
        // in-character pause longer than the character pause, a dash no longer than a dot, or a
        // field that is not a number. Each set is refused whole, so all four values stay as they
        // were.
        for (String[] bad : new String[][] {{"1", "7", "3", "3"}, {"3", "2", "7", "3"}, {"1", "3", "7", "1"}, {"1", "x", "7", "3"}}) {
            setPauses(s, bad[0], bad[1], bad[2], bad[3]);
            s.parse_et();
            assertEquals(0.5f, M.pause_in_char, 0.001);
            assertEquals(2f, M.pause_between_chars, 0.001);
            assertEquals(6f, M.pause_between_words, 0.001);
            assertEquals(2.5f, M.dots_in_dah, 0.001);
        }
    }

    @Test
    public void digitVariantsRewriteTheDigitCodesAndTheUserDictionary() {
        String[] codes = {"----- .---- .....", "- .---- .....", "- .- ."};
        // The variants run 2, 1, 0, and each is checked against codes[variant]: the codes of 0, 1
        // and 5 joined by spaces.
        for (int variant : new int[] {2, 1, 0}) {
            ActivityController<SettingsActivity> c = tapMain(R.id.main_settings);
            c.get().digits_variant.setSelection(variant);
            c.pause();
            // A new start reads the digits back from the user dictionary file.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(variant, M.short_digits);
            assertEquals(codes[variant], M.DICT.get('0') + " " + M.DICT.get('1') + " " + M.DICT.get('5'));
        }
    }

    @Test
    public void languageAndThemeChoicesRestartTheScreens() {
        ActivityController<SettingsActivity> c = tapMain(R.id.main_settings);
        SettingsActivity s = c.get();
        ShadowLooper.idleMainLooper();
        // User language item 0 sets ru, finishes the screen and starts it again; a new main screen
        // then shows Russian labels.
        s.user_lang.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("ru", M.userInterfaceLang);
        assertTrue(s.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Обучение", text(main.findViewById(R.id.main_learn)));

        c = tapMain(R.id.main_settings);
        ShadowLooper.idleMainLooper();
        // Theme item 0 also finishes the screen. After the pause, a new main screen resolves the
        // header colour attribute to the value checked.
        c.get().ui_theme.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertTrue(c.get().isFinishing());
        c.pause();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFF37474F, MaterialColors.getColor(main, R.attr.customHeaderBackground, 0));
    }

    @Test
    public void testSoundAndTheResets() throws Exception {
        M.lvl = 4;
        M.WPM = 30;
        // A level and a speed away from their defaults show which reset changes which value.
        M.saveSettings();
        SettingsActivity s = this.<SettingsActivity>tapMain(R.id.main_settings).get();
        s.findViewById(R.id.btn_test_snd).performClick();
        assertTrue(awaitPlayback() > 0);

        s.findViewById(R.id.reset_settings).performClick();
        answerYes();
        // Resetting the settings after confirming returns the speed to 10 WPM but keeps the level;
        // resetting the level sets it to 0.
        assertEquals(10f, M.WPM, 0.001);
        assertEquals(4, M.lvl);
        s.findViewById(R.id.reset_lvl).performClick();
        answerYes();
        assertEquals(0, M.lvl);
    }
}
