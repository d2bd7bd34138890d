/*
 * Runs a Morse practice screen where the user sets tone, speed, a four-digit seed and a character
 * set, then starts and stops StreamPlayer.playADKM while the sent text appears below. Settings
 * live in static fields on M: the controls are filled from them, listeners and the settings dialog
 * write them back, and M.saveSettings runs on pause and on dialog save. M.init(this) runs before
 * super.onCreate and again on every resume, and StreamPlayer.setSeed is called before each
 * playADKM. The start button works as a start/stop toggle; it is disabled on each press and
 * re-enabled only from posted callbacks.
 */
package com.dravivik.morse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Locale;

public class adkmActivity extends AppCompatActivity {

    /**
     * Calls M.init(this) again each time the activity comes back to the foreground, for example
     * after SelectLettersActivity closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        M.init(this);
    }

    @Override
    protected void onPause() {
        // Playback is stopped on pause unless M.allow_background_play is set; M.saveSettings is
        // called either way.
        super.onPause();
        if (!M.allow_background_play)
            StreamPlayer.stop();
        M.saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // M.init runs before super.onCreate and before any code below reads fields of M.
        M.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adkm);
        // The screen stays on while this window is shown, and the soft keyboard starts hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Button btn_start = findViewById(R.id.adkm_btn);
        ImageButton btn_rand = findViewById(R.id.adkm_randbtn);
        final TextView tv_tone = findViewById(R.id.test_tv1);
        final TextView tv_wpm = findViewById(R.id.test_tv2);
        final TextView tv_seed = findViewById(R.id.adkm_nr);
        final TextView tv_sent = findViewById(R.id.test_tv4);
        final ScrollView adkm_scroll_view = findViewById(R.id.adkm_scroll_view);

        MaterialToolbar myToolbar = findViewById(R.id.topAppBar);
        myToolbar.inflateMenu(R.menu.menu2);
        Menu menu = myToolbar.getMenu();
        MenuItem settings = menu.findItem(R.id.menu_settings);
        // A new dialog is built on each click and filled from M. Values are written back only when
        // the save button is pressed, so any other dismissal discards the edits.
        settings.setOnMenuItemClickListener(item -> {
            View view = LayoutInflater.from(adkmActivity.this).inflate(R.layout.dialog_adkm, null);
            AlertDialog dialog = new AlertDialog.Builder(adkmActivity.this).create();
            dialog.setView(view);
            final SeekBar chars = view.findViewById(R.id.adkm_chars);
            final SeekBar words = view.findViewById(R.id.adkm_words);
            final TextView tv_w = view.findViewById(R.id.adkm_tv_words);
            final  TextView tv_c = view.findViewById(R.id.adkm_tv_chars);
            final CheckBox cb_start_seq = view.findViewById(R.id.adkm_cb_start_seq);
            final CheckBox cb_end_seq = view.findViewById(R.id.adkm_cb_end_seq);
            final EditText et_start_seq = view.findViewById(R.id.adkm_et_start_seq);
            final EditText et_end_seq = view.findViewById(R.id.adkm_et_end_seq);
            et_start_seq.setText(M.start_seq);
            et_end_seq.setText(M.end_seq);
            cb_start_seq.setChecked(M.adkm_enable_start_seq);
            cb_end_seq.setChecked(M.adkm_enable_end_seq);

            if (M.rx_chars_in_word - 1 == 0) {
                chars.setProgress(1);
                //в случае если новое значение равно старому, значит ничего не сработает и на экране не появится текущий уровень символов за слово
            }
            // Progress p stands for p + 1 characters per word, so progress 4 shows 5.
            chars.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int chars_val = chars.getProgress() + 1;
                    tv_c.setText(String.format(getText(R.string.chars_in_word).toString(), chars_val));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The listener is registered before this call, so the label is filled in when the
            // stored value is applied.
            chars.setProgress(M.rx_chars_in_word - 1);

            if (M.adkm_words - 1 == 0) {
                words.setProgress(1);
                //в случае если новое значение равно старому, значит ничего не сработает и на экране не появится текущий уровень слов за обучение
            }
            words.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int words_val = words.getProgress() + 1;
                    // The top position is shown as the unlimited label rather than as max + 1
                    // words.
                    if (words.getProgress() == seekBar.getMax())
                        tv_w.setText(getText(R.string.words_inf));
                    else
                        tv_w.setText(String.format(getText(R.string.words).toString(), words_val));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // A stored -1 means unlimited and maps back to the top position. Any other value n
            // maps to progress n - 1.
            if (M.adkm_words == -1)
                words.setProgress(words.getMax());
            else
                words.setProgress(M.adkm_words - 1);

            // The dialog is dismissed first, then the mapping above is reversed: the top position
            // is saved as -1 and any other progress p as p + 1.
            view.findViewById(R.id.adkm_save).setOnClickListener(v -> {
                dialog.dismiss();
                if (words.getProgress() == words.getMax())
                    M.adkm_words = -1;
                else
                    M.adkm_words = words.getProgress() + 1;
                M.rx_chars_in_word = chars.getProgress() + 1;
                M.adkm_enable_start_seq = cb_start_seq.isChecked();
                M.adkm_enable_end_seq = cb_end_seq.isChecked();
                // Both sequences are stored in lower case.
                M.start_seq = et_start_seq.getText().toString().toLowerCase();
                M.end_seq = et_end_seq.getText().toString().toLowerCase();
                M.saveSettings();
            });
            dialog.show();
            return true;
        });
        MenuItem select_chars = menu.findItem(R.id.menu_select_chars);
        // Opens the character picker with mode "adkm".
        select_chars.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(adkmActivity.this, SelectLettersActivity.class);
            intent.putExtra("mode", "adkm");
            startActivity(intent);
            return false;
        });

        btn_rand.setOnClickListener(v -> {
            // Takes the remainder by 10000 and pads it to four digits, so nextInt 123456789 gives
            // "6789" and 42 gives "0042".
            tv_seed.setText(String.format(Locale.US, "%04d", Math.abs(M.r.nextInt()) % 10000));
        });
        // Fills in an initial seed when the screen opens.
        btn_rand.callOnClick();

        btn_start.setOnClickListener(view -> {
            // Disabling the button at once blocks a second tap. If a track is already playing,
            // this press only stops it, and the button stays disabled here because only the
            // callbacks below re-enable it.
            btn_start.setEnabled(false);
            if (M.isTrackPlaying.get()) {
                StreamPlayer.stop();
                return;
            }
            // With an empty character set nothing is played, and the button is enabled again right
            // away.
            if (M.adkm_allowed_set.length() == 0) {
                Toast.makeText(this, getText(R.string.no_chars_selected_tx), Toast.LENGTH_SHORT).show();
                btn_start.setEnabled(true);
                return;
            }
            int seed;
            // Parses the shown seed, so "0042" gives 42. If parsing fails, a new seed is generated
            // and parsed instead.
            try {
                seed = Integer.parseInt(tv_seed.getText().toString());
            } catch (NumberFormatException e) {
                btn_rand.callOnClick();
                seed = Integer.parseInt(tv_seed.getText().toString());
            }
            // The callbacks post their work through views so the UI changes run on the UI thread,
            // whichever thread invokes them. This one clears the previous text and re-enables the
            // button so it can act as stop.
            Runnable preCallback = new Runnable() {
                public void run() {
                    btn_start.post(() -> {
                        tv_sent.setText("");
                        btn_start.setEnabled(true);
                    });
                }
            };
            // Puts back the start label and enables the button when playback ends.
            Runnable postCallback = new Runnable() {
                public void run() {
                    btn_start.post(() -> {
                        btn_start.setText(getText(R.string.btn_start));
                        btn_start.setEnabled(true);
                    });
                }
            };
            Runnable symbolCallback = new Runnable() {
                public void run() {
                    tv_sent.post(() -> {
                        String result = StreamPlayer.sent.toString();
                        StringBuilder toapp = new StringBuilder();
                        // Append only the part of StreamPlayer.sent past what tv_sent already
                        // shows. This relies on tv_sent holding a prefix of sent, and preCallback
                        // clears tv_sent at each start. For example, tv_sent "ab" and sent "abcd"
                        // appends "cd".
                        for (int i = tv_sent.getText().length(); i < result.length(); i++) {
                            toapp.append(result.charAt(i));
                        }
                        tv_sent.append(toapp.toString());
                        // Keeps the newest sent text in view.
                        adkm_scroll_view.fullScroll(View.FOCUS_DOWN);
                    });
                }
            };
            // The seed is set before playback, and the label switches to stop before playADKM is
            // called.
            StreamPlayer.setSeed(seed);
            btn_start.setText(getText(R.string.btn_stop));
            StreamPlayer.playADKM(preCallback, symbolCallback, postCallback);
        });

        final SeekBar sb_tone = findViewById(R.id.test_sb1);
        // Progress p means p + 400 Hz, so progress 300 is 700 Hz.
        if (M.freqOfTone - 400 == 0) {
            sb_tone.setProgress(1);
            //в случае если новое значение равно старому, значит ничего не сработает и на экране не появится текущий тон
        }
        sb_tone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                StreamPlayer.setFreq(sb_tone.getProgress() + 400);
                // The label shows M.freqOfTone as read right after setFreq, not the value computed
                // from the progress.
                tv_tone.setText(String.format(getText(R.string.tone).toString(), M.freqOfTone));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        sb_tone.setProgress(M.freqOfTone - 400);

        final SeekBar sb_wpm = findViewById(R.id.test_sb2);
        if (Math.round((M.adkmWPM - M.wpm_offset) * 10) == 0) {
            sb_wpm.setProgress(1);
            //в случае если новое значение равно старому, значит ничего не сработает и на экране не появится текущая скорость
        }
        sb_wpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The speed is wpm_offset plus progress in tenths. With an offset of 5, progress
                // 23 gives 7.3.
                float wpm = (float)(M.wpm_offset + sb_wpm.getProgress() / 10.);
                StreamPlayer.setWPM(wpm);
                // Locale.US keeps a decimal point in the label whatever the device locale is.
                tv_wpm.setText(String.format(Locale.US, getText(R.string.wpm).toString(), wpm));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Inverse of the mapping above, rounded: a stored 2.3 lies just below its tenth.
        sb_wpm.setProgress(Math.round((M.adkmWPM - M.wpm_offset) * 10));

        final Spinner spinner = findViewById(R.id.adkm_spinner);
        // The starting item comes from M.classifyCharacterSet of the current set and is applied
        // without animation.
        spinner.setSelection(M.classifyCharacterSet(M.adkm_allowed_set), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Items 0–2 replace the allowed set with letters, digits, or both. Item 3 leaves
                // the set unchanged and opens SelectLettersActivity to choose a custom set. Any
                // other id does nothing.
                switch ((int) spinner.getSelectedItemId()) {
                    case 0: M.adkm_allowed_set = M.get_letters(); break;
                    case 1: M.adkm_allowed_set = M.get_digits(); break;
                    case 2: M.adkm_allowed_set = M.get_letters() + M.get_digits(); break;
                    case 3: {
                        Intent intent = new Intent(getApplicationContext(), SelectLettersActivity.class);
                        intent.putExtra("mode", "adkm");
                        startActivity(intent);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }
}
