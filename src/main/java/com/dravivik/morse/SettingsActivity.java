/*
 * Edits the app-wide settings held in static fields of M: Morse timing, speed, tone, output
 * method, waveform, languages, digit variant and theme. renderValues copies M into the widgets.
 * Seekbar and some spinner listeners write changes straight back to M, while the text fields and
 * the remaining spinners and switches are read in onPause, which then calls M.saveSettings.
 * Changing the interface language, character set or theme, or resetting to defaults, restarts the
 * activity in a fresh task through recreateInNewTask. The three *_spinner_initialized flags let
 * those spinners ignore the first selection event after renderValues, so setting the stored value
 * does not count as a user change.
 */
package com.dravivik.morse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

public class SettingsActivity extends AppCompatActivity
{
    EditText et_pause_in_char, et_pause_between_chars, et_pause_between_words, et_dots_in_dash;
    TextView f_tv, wpm_tv, dotduration_tv;
    SeekBar f_sb,  wpm_sb;
    Spinner user_lang, charset_lang, waveform, output_method, digits_variant, ui_theme;
    SwitchCompat allow_background_play, learn_tx;

    /**
     * Loads M's values into every widget. Setting a selection or progress can fire the listeners
     * below, so the spinner flags are cleared first; the language and theme listeners then swallow
     * that event instead of restarting the activity.
     */
    void renderValues()
    {
        user_lang_spinner_initialized = false;
        charset_lang_spinner_initialized = false;
        ui_theme_spinner_initialized = false;
        digits_variant.setSelection(M.short_digits);
        ui_theme.setSelection(M.ui_theme);

        // Maps the interface language "ru" to position 0, "uk" to 2, and anything else, including
        // null, to 1. The user_lang listener uses the reverse mapping.
        if (Objects.equals(M.userInterfaceLang, "ru")) user_lang.setSelection(0);
        else if (Objects.equals(M.userInterfaceLang, "uk")) user_lang.setSelection(2);
        else user_lang.setSelection(1);


        if (Objects.equals(M.characterSetLang, "ru")) charset_lang.setSelection(0);
        else if (Objects.equals(M.characterSetLang, "en")) charset_lang.setSelection(1);
        else charset_lang.setSelection(1);

        et_pause_in_char.setText(Float.toString(M.pause_in_char));
        et_pause_between_chars.setText(Float.toString(M.pause_between_chars));
        et_pause_between_words.setText(Float.toString(M.pause_between_words));
        et_dots_in_dash.setText(Float.toString(M.dots_in_dah));

        output_method.setSelection(M.tx_output_method);

        waveform.setSelection(M.sine ? 0 : 1);

        // Progress stores the tone minus 400, clamped to at least 1. For example, a tone of 700
        // gives progress 300, and any tone of 401 or lower is shown as 1.
        f_sb.setProgress(Math.max(1, M.freqOfTone - 400));

        sb_front.setProgress(Math.max(1, M.front));

        allow_background_play.setChecked(M.allow_background_play);
        learn_tx.setChecked(M.learn_tx);

        // SeekBar only notifies its listener when progress changes. So a speed equal to wpm_offset
        // is first set to 1 and then to 0, which makes the listener refresh the speed and
        // dot-duration labels. Progress counts tenths above wpm_offset, so 12.5 above it gives
        // 125.
        if ((int)Math.round((M.WPM - M.wpm_offset) * 10.0) == 0) wpm_sb.setProgress(1);
        wpm_sb.setProgress((int)Math.round((M.WPM - M.wpm_offset) * 10.0));

    }

    /**
     * Restarts this activity's own intent as the root of a new task, clearing the old task, then
     * finishes this instance. M.isLoaded is cleared before the restart.
     */
    void recreateInNewTask()
    {
        M.isLoaded = false;
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        M.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops any test tone before the screen is left.
        StreamPlayer.stop();

        // Commits the text fields to M only if they pass parse_et's checks. The spinners and
        // switches below are read here rather than in listeners.
        parse_et();

        M.tx_output_method = output_method.getSelectedItemPosition();

        // The digit variant is staged in new_short_digits only when it differs from the current
        // value, so it is still pending when saveSettings runs.
        int new_short_digits_tmp = digits_variant.getSelectedItemPosition();
        if (new_short_digits_tmp != M.short_digits)
            M.new_short_digits = new_short_digits_tmp;

        M.allow_background_play = allow_background_play.isChecked();
        M.learn_tx = learn_tx.isChecked();
        M.ui_theme = ui_theme.getSelectedItemPosition();

        M.saveSettings();


        // After saving, a pending digit variant is cleared and the dictionary JSON for the current
        // character set is rewritten, for example en_dictionary.json. JSON and I/O exceptions are
        // caught with no further action.
        if (M.new_short_digits != null) {
            M.new_short_digits = null;
            try {
                M.writeDictJson(this, M.characterSetLang + "_dictionary.json");
            } catch (JSONException | IOException e) {
            }
        }
    }

    /**
     * Parses the four timing fields and commits them together or not at all. Any parse failure,
     * such as an empty field, leaves all four M values unchanged.
     */
    void parse_et() {

        try {
            float pause_in_char_n = Float.parseFloat(et_pause_in_char.getText().toString());
            float pause_between_chars_n = Float.parseFloat(et_pause_between_chars.getText().toString());
            float pause_between_words_n = Float.parseFloat(et_pause_between_words.getText().toString());
            float dots_in_dah_n = Float.parseFloat(et_dots_in_dash.getText().toString());

            // The checks reduce to pause_in_char < pause_between_chars < pause_between_words, with
            // dots_in_dah above 1. For example, 1, 3, 7 and 3 are accepted; 1, 7, 3 fails and
            // keeps the old M values, though the fields still show the typed text.
            if ( (pause_in_char_n < pause_between_chars_n) && (pause_in_char_n < pause_between_words_n)
                    &&
                    ( (pause_between_chars_n > pause_in_char_n) && (pause_between_chars_n < pause_between_words_n) )
                    &&
                    ( (pause_between_words_n > pause_in_char_n) && (pause_between_words_n > pause_between_chars_n) )
                    &&
                    (dots_in_dah_n > 1)
            ) {
                M.pause_in_char = pause_in_char_n;
                M.pause_between_chars = pause_between_chars_n;
                M.pause_between_words = pause_between_words_n;
                M.dots_in_dah = dots_in_dah_n;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each flag starts false, so the first onItemSelected call is ignored. renderValues sets them
     * false again before changing selections.
     */
    boolean user_lang_spinner_initialized = false;
    boolean charset_lang_spinner_initialized = false;
    boolean ui_theme_spinner_initialized = false;

    SeekBar sb_front;
    TextView tv_front;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        M.init(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Back opens MainActivity as the root of a new task and finishes this screen, rather than
        // returning to the previous activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        findViewById(R.id.btn_test_snd).setOnClickListener(v -> {
            // Applies the typed timings first, so the test sound uses them if they pass
            // validation.
            parse_et();
            StreamPlayer.play(M.checkSoundText, false, null, null, null);
        });

        findViewById(R.id.reset_lvl).setOnClickListener(v -> {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(getText(R.string.question))
                    .setMessage(getText(R.string.reset_lvl_q))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Only changes M.lvl; it is saved when onPause calls saveSettings.
                        M.lvl = 0;
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        });

        et_pause_in_char = findViewById(R.id.pause_in_char);
        et_pause_between_chars = findViewById(R.id.pause_between_chars);
        et_pause_between_words = findViewById(R.id.pause_between_words);
        et_dots_in_dash = findViewById(R.id.dots_in_dash);
        f_tv = findViewById(R.id.textView4);
        f_sb = findViewById(R.id.seekBar2);
        waveform = findViewById(R.id.waveform);
        output_method = findViewById(R.id.spinner_output_method);
        user_lang = findViewById(R.id.s_user_lang);
        charset_lang = findViewById(R.id.s_charset_lang);
        allow_background_play = findViewById(R.id.allow_foreground);
        digits_variant = findViewById(R.id.digits_variant_s);
        learn_tx = findViewById(R.id.sw_tx_learn);
        ui_theme = findViewById(R.id.dark_theme_sp);
        tv_front = findViewById(R.id.tv_front);
        sb_front = findViewById(R.id.sb_front);
        wpm_sb = findViewById(R.id.sb_wpm);
        wpm_tv = findViewById(R.id.tv_wpm);
        dotduration_tv = findViewById(R.id.tv_dotduration);

        user_lang.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Item ids 0, 1 and 2 map to "ru", "en" and "uk". Only a real change made after
                // the first ignored event stages the language, saves, reloads settings and
                // restarts.
                String str = null;
                if (id == 0) str = "ru";
                if (id == 1) str = "en";
                if (id == 2) str = "uk";

                if (!user_lang_spinner_initialized) {
                    user_lang_spinner_initialized = true;
                    return;
                }

                if ((str != null) && !str.equals(M.userInterfaceLang)) {
                    M.new_userInterfaceLang = str;
                    M.saveSettings();
                    M.loadSettings(SettingsActivity.this);
                    recreateInNewTask();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        charset_lang.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Follows the same pattern for the character set, with ids 0 and 1 only. Any other
                // id leaves str null and changes nothing.
                String str = null;
                if (id == 0) str = "ru";
                if (id == 1) str = "en";

                if (!charset_lang_spinner_initialized) {
                    charset_lang_spinner_initialized = true;
                    return;
                }

                if ((str != null) && !str.equals(M.characterSetLang)) {
                    M.new_characterSetLang = str;
                    M.saveSettings();
                    M.loadSettings(SettingsActivity.this);
                    recreateInNewTask();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        ui_theme.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                if (!ui_theme_spinner_initialized) {
                    ui_theme_spinner_initialized = true;
                    return;
                }

                // Only updates M.ui_theme and restarts. Finishing this activity runs onPause,
                // which saves the theme along with the other settings.
                M.ui_theme = ui_theme.getSelectedItemPosition();
                recreateInNewTask();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        waveform.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Id 0 selects the sine waveform and any other id selects non-sine, matching the
                // 0/1 mapping in renderValues.
                M.sine = id == 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        wpm_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts tenths above wpm_offset, so progress 125 gives 12.5 plus
                // wpm_offset. The dot-duration label is computed from the new speed by
                // M.wpm2dotduration.
                M.WPM = (float) (wpm_sb.getProgress() / 10.0 + M.wpm_offset);
                wpm_tv.setText(String.format(Locale.US, getText(R.string.wpm).toString(), M.WPM));
                dotduration_tv.setText(String.format(getText(R.string.dot_duration).toString(), M.wpm2dotduration(M.WPM)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.reset_settings).setOnClickListener(v -> {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(getText(R.string.question))
                    .setMessage(getText(R.string.reset_to_defaults))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Restores M's defaults except the level, shows them in the widgets, then
                        // restarts the activity in a fresh task.
                        M.restore_defaults_except_lvl(SettingsActivity.this);
                        renderValues();
                        recreateInNewTask();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        });

        f_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The tone is 400 plus progress, so progress 300 gives 700.
                M.freqOfTone = 400 + progress;
                f_tv.setText(String.format(Locale.US, getText(R.string.tone).toString(), M.freqOfTone));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_front.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // front stores the raw progress value, with no offset, unlike tone and speed.
                M.front = progress;
                tv_front.setText(String.format(Locale.US, getText(R.string.front).toString(), M.front));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after every listener is attached, so each progress change it makes also refreshes
        // the tone, speed and front labels through those listeners.
        renderValues();
    }
}
