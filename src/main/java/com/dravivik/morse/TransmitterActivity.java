/*
 * Turns a user's keying on an on-screen button or a hardware key into text and scores it against a
 * generated or custom target string. Each press and release appends a millisecond timestamp to the
 * shared touches list and switches a tone on or off, through a native Oboe stream or a looping
 * SoundPool sound. A background thread polls this list every SLEEP_TIME ms, turns it into
 * alternating press and gap durations, estimates the dot length, and builds dot/dash code, letters
 * and corrected spacing. It then colours each target position as right or wrong, and on a pass
 * with no errors shows elapsed time and words per minute. onResume starts the sound and the
 * thread, and onPause interrupts the thread and releases the sound, so a new decoder thread is
 * created on every resume.
 */
package com.dravivik.morse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

public class TransmitterActivity extends AppCompatActivity {
    /**
     * Polling interval of the decoder thread; a key release is seen at most about this long after
     * it happens.
     */
    final long SLEEP_TIME = 100;//ms
    /**
     * Target text the user must key. It is written on the UI thread and read by the decoder
     * thread; empty means no exercise is running, including after a completed one.
     */
    String answer = "";
    Button key, btn_start, btn_repeat;
    TextView tv_src, tv_dst, tv_code, tv_letter;
    ImageButton btn_next;
    String customText = null;
    /**
     * Millisecond timestamps of key-down and key-up events in arrival order, guarded by
     * synchronizing on the list itself. An odd size means the key is currently held.
     */
    final Vector<Long> touches = new Vector<>();
    Lesson lesson = null;
    /**
     * Output flags chosen by init_sound from M.tx_output_method and reset by destroy_sound; at
     * most one of them is true.
     */
    boolean oboe_on;
    boolean sp_on;
    SoundPool sp = null;
    /**
     * Stays -1 until the SoundPool sample has loaded and its looping playback has started, so key
     * events before that change no volume.
     */
    int sp_streamID = -1;

    /**
     * When keyboard input is on, every key except Back and Menu acts as the Morse key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!M.keyboard_input || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
            return super.onKeyUp(keyCode, event);
        morse_key_pressed(false);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!M.keyboard_input || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
            return super.onKeyDown(keyCode, event);
        // Auto-repeat events while a key is held are consumed without recording, so a held key
        // yields a single down timestamp.
        if (event.getRepeatCount() != 0)
            return true;
        morse_key_pressed(true);
        return true;
    }

    /**
     * b is true on press and false on release. The timestamp is appended whichever way b goes, so
     * the list relies on presses and releases strictly alternating.
     */
    public void morse_key_pressed(boolean b) {
        if (oboe_on && loadLibrary_error == null)
            playSound(b);
        // The SoundPool stream loops without pause at zero volume, so keying only switches its
        // volume between silent and full.
        if (sp_on && (sp_streamID != -1)) {
            if (b)
                sp.setVolume(sp_streamID, 1.0f, 1.0f);
            else
                sp.setVolume(sp_streamID, 0.0f, 0.0f);
        }
        synchronized (touches) {
            touches.add(System.currentTimeMillis());
        }
    }

    /**
     * Static, so after one failed load the native path stays disabled for the rest of the process,
     * both here and in morse_key_pressed and destroy_sound.
     */
    static String loadLibrary_error;

    public void init_sound() {
        // onCreate and onResume both call this: what an earlier call opened is released first.
        destroy_sound();
        // Mode 0 picks the native stream on API 22 or newer and SoundPool below that; 1 and 2
        // force one of them. Any other value leaves both flags false, as destroy_sound set them.
        if (M.tx_output_method == 0) {//auto
            oboe_on = Build.VERSION.SDK_INT >= 22;
            sp_on = !oboe_on;
        }
        if (M.tx_output_method == 1) {
            oboe_on = true;
            sp_on = false;
        }
        if (M.tx_output_method == 2) {
            oboe_on = false;
            sp_on = true;
        }
        if (oboe_on) {
            try {
                System.loadLibrary("native");//libnative.so
            } catch (UnsatisfiedLinkError | NullPointerException | SecurityException e) {
                // The message is kept so later calls can tell the library is unavailable.
                loadLibrary_error = e.toString();
                Toast.makeText(this, loadLibrary_error, Toast.LENGTH_LONG).show();
            }
            if (loadLibrary_error == null) {
                // A non-zero result from createStream is treated as failure; the flags stay set
                // and playSound is still called.
                if (createStream(M.freqOfTone, M.sine, M.front) != 0) {
                    Toast.makeText(this, "Error: unable to create Oboe stream", Toast.LENGTH_LONG).show();
                }
            }
        }
        if (sp_on) {
            // The tone file is cached per frequency and waveform, so it is only written the first
            // time a combination is used, at the device's native output rate.
            String filename = getCacheDir() + "/" + M.freqOfTone + "_" + M.sine + ".wav";
            if (!(new File(filename).exists())) {
                int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                WAV_writer.write(filename, M.freqOfTone, M.sine, sampleRate);
            }
            // One stream is enough, since only the one looping tone ever plays.
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            int soundID = sp.load(filename, 1);
            // Playback can only start once the sample is loaded, so it begins in this callback
            // with loop -1 (endless) and volume 0.
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    //start playback
                    sp_streamID = sp.play(soundID, 0, 0, 1, -1, 1f);
                }
            });
        }
    }

    /**
     * Clearing both flags at the end makes a second call do nothing, which matters because
     * init_sound calls this before every setup.
     */
    public void destroy_sound() {
        if (sp_on && (sp != null)) {
            sp.release();
            sp_streamID = -1;
        }
        if (oboe_on && loadLibrary_error == null) {
            destroyStream();
        }
        oboe_on = sp_on = false;
    }

    /**
     * Returns the trailing run of dots and dashes, i.e. the code of the letter being keyed; for
     * ".- -.." it gives "-..". It stops at the first other character and returns "" if the string
     * ends in one.
     */
    static String get_last_encoded_char(String s) {
        String result = "";
        int pos = s.length() - 1;
        while (pos >= 0 && (s.charAt(pos) == '-' || s.charAt(pos) == '.')) {
            result = s.charAt(pos) + result;
            pos--;
        }
        return result;
    }

    Thread decoder;

    void startThread() {
        // An interrupt from onPause ends the loop at the next sleep; if it arrives while a pass is
        // running, the flag stays set and the next sleep throws at once.
        decoder = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    break;
                }

                Vector<Long> touches_copy = new Vector<>();
                Vector<Long> res;

                synchronized (touches) {
                    int s = touches.size();
                    // After Start or Repeat clears the list, the views are reset; when answer is
                    // empty the result text from a finished exercise stays visible.
                    if (s == 0) {
                        if (!answer.equals(""))
                            runOnUiThread(() -> {
                                tv_dst.setText("");
                                tv_code.setText("");
                                tv_letter.setText("");
                            });
                        continue;
                    }
                    // An odd count means the key is still down, so decoding waits until the last
                    // press has a known length.
                    if (s % 2 == 1)
                        continue;

                    //s contains even number of elements
                    //fill an array with gaps between presses
                    res = new Vector<>();
                    long temp;
                    // Builds s-1 durations: press lengths at even indices and gaps at odd ones.
                    // Timestamps [0,100,200,500] give [100,100,300], a 100 ms press, a 100 ms gap
                    // and a 300 ms press.
                    for (int i = 0; i < s; ) {
                        if (i + 1 < s) {
                            //gap - between the key goes down and up
                            temp = touches.get(i + 1) - touches.get(i);
                            res.add(temp);
                        }
                        i += 2;
                        if (i < s) {
                            temp = touches.get(i) - touches.get(i - 1);
                            res.add(temp);
                        }
                    }

                    // The raw timestamps are copied so the finish time can be computed after the
                    // lock is released.
                    touches_copy.addAll(touches);
                }

                // One read of answer for the whole pass, as Start may replace it meanwhile.
                final String answer = this.answer;
                // first is the corrected text, second the raw dot/dash code.
                Pair<String, String> decode = touches2text(res);
                String code = decode.second;
                StringBuilder answer_masked = new StringBuilder(decode.first);

                // Padding to the target length keeps charAt valid below; decoded characters beyond
                // the target length are never compared.
                while (answer_masked.length() < answer.length())
                    answer_masked.append(' ');
                //replace wrong but similar chars with valid ones
                StringBuilder answer_without_big_errors = new StringBuilder();
                char src, dst;
                for (int i = 0; i < answer.length(); i++) {
                    dst = answer_masked.charAt(i);
                    src = answer.charAt(i);
                    // Where M.cmp_by_code accepts the decoded character against the target one,
                    // the target character is shown, so that position counts as correct.
                    if (M.cmp_by_code(dst, src)) {
                        answer_without_big_errors.append(src);
                    } else
                        answer_without_big_errors.append(dst);
                }
                Spannable spannable = new SpannableString(answer_without_big_errors.toString());
                int errors = 0;
                // Each target position counts once, so padding spaces under untyped letters add to
                // errors and the exercise cannot finish early.
                for (int i = 0; i < answer.length(); i++) {
                    if (answer_without_big_errors.charAt(i) == answer.charAt(i)) {
                        spannable.setSpan(new ForegroundColorSpan(M.CHAR_COLOR_GOOD), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spannable.setSpan(new ForegroundColorSpan(M.CHAR_COLOR_WRONG), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        errors++;
                    }

                }
                // The code of the letter in progress is shown spaced out, with the middle dot and
                // en dash used for display only.
                String code_last_char = get_last_encoded_char(code);
                StringBuilder code_last_char_spaced = new StringBuilder();
                for (char i : code_last_char.toCharArray()) {
                    code_last_char_spaced.append(i);
                    code_last_char_spaced.append(' ');
                }
                String code_last_char_spaced_final = code_last_char_spaced.toString();
                // With an empty answer nothing is shown, so stray keying after completion leaves
                // the result in place.
                if (!answer_without_big_errors.toString().equals("")) {
                    runOnUiThread(() -> {
                        tv_dst.setText(spannable);
                        tv_code.setText(code_last_char_spaced_final.replace('.', '·').replace('-', '–'));
                        tv_letter.setText(getLetterByCode(code_last_char).toString().toUpperCase());
                    });
                }
                // Reaching this with a non-empty answer means every position matched, which ends
                // the exercise.
                if (errors == 0) {
                    if (!answer.isEmpty()) {
                        runOnUiThread(() -> {
                            synchronized (touches) {
                                // Time from the first press to the last release of the exercise.
                                long t = touches_copy.lastElement() - touches_copy.firstElement();//ms
                                int total = isTrainingMode ? M.tx_total_words : M.lessons.get(lessonIdx).words;
                                // Words per minute from milliseconds: 5 words keyed in 30000 ms
                                // give 60000*5/30000 = 10.
                                float effective = 60000f * total / t;
                                float seconds = (float) t / 1000;
                                String result = String.format(Locale.US, getText(R.string.result).toString(), seconds, effective);
                                Toast.makeText(this, getText(R.string.result_good), Toast.LENGTH_LONG).show();
                                if (!isTrainingMode)
                                    M.lesson_completed(lessonIdx, btn_next);
                                tv_dst.setText(result);
                                // Clearing answer and touches stops later passes from scoring this
                                // exercise again.
                                TransmitterActivity.this.answer = "";
                                touches.clear();
                            }
                        });
                    }
                }
            }
        });
        decoder.start();
    }

    /**
     * Searches every whole dot length m from 1 to the longest press minus one and keeps the m that
     * minimizes the summed distance of each press to the nearer of m and m*dots_in_dah. With
     * dots_in_dah 3 and presses [100,300,100], m=100 gives distance 0. The cost grows with the
     * longest press times the number of presses.
     */
    long getDotDuration(Vector<Long> all) {
        long res = 0, t = 0, dot = 0;
        for (Long i : all)
            res = Math.max(res, i);
        long lowest_distance = Long.MAX_VALUE;
        for (int m = 1; m < res; m++) {
            int dash = (int) (M.dots_in_dah * m);
            long distance = 0;
            for (Long i : all) {
                t = i;
                distance += Math.min(Math.abs(m - t), Math.abs(dash - t));
            }
            if (distance < lowest_distance) {
                lowest_distance = distance;
                dot = m;
            }
        }

        //check if chosen dot has closer dash too :) - for 100% accuracy
        long m = dot;//m = final optimal dot
        float min = Integer.MAX_VALUE, max = 0f;
        long dot_total = 0, dash_total = 0;
        long dot_count = 0, dash_count = 0;
        int dash = (int) (m * M.dots_in_dah);
        for (Long i : all) {
            t = i;//loop variable
            if (Math.abs(m - t) < Math.abs(dash - t)) {
                dot_total += t;
                dot_count++;
            } else {
                dash_total += t;
                dash_count++;
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
        }
        // When all presses fall on one side, dots cannot be told from dashes, so the last accepted
        // value is reused; this includes empty input, where the search leaves dot at 0.
        if ((dash_count == 0) || (dot_count == 0)) {
            //lastCorrectDotDuration is static
            return M.lastCorrectDotDuration;
        }
        //unexpected error if smth still > 3 or min=0
        if ((dash_count < 3) && (dot_count < 3)) {
            float x = ((float) dash_total / dash_count) / ((float) dot_total / dot_count);
            if ((x < M.dots_in_dah) || (max / min > 2)) {
                return M.lastCorrectDotDuration;
            }
        }
        // Only accepted estimates update the static fallback.
        M.lastCorrectDotDuration = m;
        return m;
    }

    //input: alternating press and release durations
    //output: code with dots, dashes, letter spaces and word spaces
    String touches2code(Vector<Long> touches, long dot_duration) {
        // Gaps are classified against three thresholds: inside a letter, between letters and
        // between words.
        int longest = (int) (M.dots_in_dah * dot_duration);
        int wspace = (int) (M.pause_between_words * dot_duration);
        int space = (int) (M.pause_between_chars * dot_duration);
        int innerspace = (int) (dot_duration * M.pause_in_char);
        //prepare the result and store it in innerlines
        StringBuilder innerlines = new StringBuilder();
        int i = 0;
        long dot_max = 0, dot_min = Integer.MAX_VALUE, dash_max = 0, dash_min = Integer.MAX_VALUE;
        for (Long touch : touches) {
            long t = touch;
            if (i % 2 == 0) {//pressed
                // A press is a dot when it is closer to the dot length than to the dash length.
                // With dot 100 ms and dots_in_dah 3, a 180 ms press is 80 from a dot and 120 from
                // a dash, so it counts as a dot.
                if (Math.abs(t - dot_duration) < Math.abs(t - longest)) {//dot
                    innerlines.append('.');
                    dot_max = Math.max(dot_max, t);
                    dot_min = Math.min(dot_min, t);
                } else {//dash
                    innerlines.append('-');
                    dash_max = Math.max(dash_max, t);
                    dash_min = Math.min(dash_min, t);
                }
            } else {//released
                long v1 = t - space;
                long v2 = t - wspace;
                // A gap nearer the letter pause than the word pause adds a letter break only if it
                // is also nearer the letter pause than the in-letter pause; otherwise it adds
                // nothing.
                if (Math.abs(v1) < Math.abs(v2)) {//space remains "as is"
                    if (Math.abs(v1) < Math.abs(t - innerspace)) {
                        innerlines.append(" ");
                    }
                } else
                    innerlines.append(M.WORD_SPACE);
            }
            i++;
        }
        return innerlines.toString();
    }

    String correctSpaces(String s) {
        // The appended space makes the last word get flushed by the same branch as the others.
        s = s.trim() + " ";
        StringBuilder res = new StringBuilder();
        StringBuilder imm = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == ' ') {
                // A space followed by an error char drops the word built so far; the error char
                // then resets again, so "AB E X" style input keeps only what comes after it.
                if ((i + 1 < s.length()) && (s.charAt(i + 1) == M.ERROR_CHAR)) {
                    //space is Ok
                    //move cursor to +1 position
                    i = i + 1;
                    imm = new StringBuilder();
                    continue;
                }
                //space is bad
                if (imm.length() != 0) {
                    res.append(imm);
                    res.append(" ");
                }
                imm = new StringBuilder();
            } else {
                if (s.charAt(i) == M.ERROR_CHAR) {
                    imm = new StringBuilder();
                } else
                    imm.append(s.charAt(i));
            }
            i++;
        }
        return res.toString();
    }

    /**
     * Cuts the space-free text into a given number of fixed-length words, then passes the leftover
     * tail to the one-argument correctSpaces. "HE LLO" with 2 words of 3 letters gives "HEL LO ".
     */
    String correctSpaces(String s, int words, int length) {
        Vector<String> ans = new Vector<>();
        StringBuilder temp_ans = new StringBuilder();

        int i = 0;
        //remove source spaces
        StringBuilder t = new StringBuilder();
        for (int j = 0; j < s.length(); j++)
            if (s.charAt(j) != ' ')
                t.append(s.charAt(j));
        s = t.toString();
        for (int w = 0; w < words; w++) {
            temp_ans = new StringBuilder();
            // A word ends early when input runs out, and any further words come out empty, each
            // still followed by a space.
            while ((i != s.length()) && (temp_ans.length() != length)) {
                //letter is Ok
                if ((s.charAt(i) != M.ERROR_CHAR) && ((i + 1 >= s.length()) || (s.charAt(i + 1) != M.ERROR_CHAR))) {
                    temp_ans.append(s.charAt(i));
                    i++;
                } else {//error symbol
                    //start over...
                    i = i + 1;
                    temp_ans = new StringBuilder();
                }
            }
            ans.add(temp_ans.toString());
        }
        String rawResult = "";
        for (String j : ans) {
            rawResult += j + " ";
        }
        // i is where the fixed-length words stopped reading, so only the rest is reflowed.
        return rawResult + correctSpaces(s.substring(i));
    }

    /**
     * Empty code stands for a break and gives a space. A code matching several DICT entries yields
     * the last one found in key order.
     */
    Character getLetterByCode(String code) {
        if (code.equals(""))
            return ' ';
        Character c = M.UNKNOWN_CHAR;
        for (Character j : M.DICT.keySet()) {
            if (M.DICT.get(j).equals(code))
                c = j;
        }
        if (c.equals(M.UNKNOWN_CHAR)) {
            // An unknown code containing any dash gives UNKNOWN_CHAR; one made only of dots gives
            // ERROR_CHAR at eight or more dots and UNKNOWN_CHAR below that.
            for (char a : code.toCharArray()) {
                if (Character.valueOf(a).equals('.'))
                    continue;
                return c;
            }
            if (code.length() >= 8)
                return M.ERROR_CHAR;
            else
                return c;
        }
        return c;
    }

    /**
     * Refines the dot length from the dashes: presses at least as close to m*dots_in_dah as to m
     * count as dashes, and their mean divided by dots_in_dah is returned. With m=100 and
     * dots_in_dah 3, dashes of 360 and 360 give 120; with no dashes the result is about m.
     */
    long get_corrected_dot_depending_on_dash(Vector<Long> touches, long m) {
        int dash = (int) (m * M.dots_in_dah), dash_max = 0, dash_min = Integer.MAX_VALUE;
        long count = 0, total = 0;
        for (int i = 0; i < touches.size(); i++) {
            long touch = touches.get(i);
            if (i % 2 == 0) {
                if (Math.abs(touch - m) >= Math.abs(touch - dash)) {
                    count++;
                    dash_max = (int) Math.max(dash_max, touch);
                    dash_min = (int) Math.min(dash_min, touch);
                    total += touch;
                }
            }
        }
        int avg_dash = dash;
        if (count != 0)
            avg_dash = (int) (total / count);
        return (long) (avg_dash / M.dots_in_dah);
    }

    Pair<String, String> touches2text(Vector<Long> touches) {
        Vector<Long> dots = new Vector<>();
        // Only even indices are press lengths; gaps are left out of the dot estimate.
        for (int i = 0; i < touches.size(); i++) {
            long touch = touches.get(i);
            if (i % 2 == 0) {
                dots.add(touch);
            }
        }
        long dot = get_corrected_dot_depending_on_dash(touches, getDotDuration(dots));
        String code = touches2code(touches, dot);

        StringBuilder result = new StringBuilder();
        StringBuilder curr = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char a = code.charAt(i);
            // Each break ends the current letter; a word break also adds a space to the text.
            if (a == ' ' || (a == M.WORD_SPACE)) {
                result.append(getLetterByCode(curr.toString()));
                curr = new StringBuilder();
                if (a == M.WORD_SPACE)
                    result.append(' ');
            } else
                curr.append(a);
        }
        // The letter in progress is flushed; if the code ends in a break, this appends a space, as
        // getLetterByCode maps "" to ' '.
        result.append(getLetterByCode(curr.toString()));
        // Lessons reflow to the lesson's word count and length; training does so to the chosen
        // settings only when that option is on, and otherwise just cleans spaces.
        if (!isTrainingMode)
            return Pair.create(correctSpaces(result.toString(), lesson.words, lesson.letters_in_word), code);
        else {
            if (M.correct_spaces_on_transmit)
                return Pair.create(correctSpaces(result.toString(), M.tx_total_words, M.tx_chars_in_word), code);
            else
                return Pair.create(correctSpaces(result.toString()), code);
        }
    }

    /**
     * Read from the launching intent in onCreate; lessonIdx selects the lesson used whenever
     * training mode is off.
     */
    boolean isTrainingMode;
    int lessonIdx;

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are loaded again here as another screen may have changed them while this one
        // was paused.
        M.init(this);
        init_sound();
        startThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The thread stops at its next sleep, and the next onResume starts a new one.
        if (decoder != null)
            decoder.interrupt();
        destroy_sound();
        M.saveSettings();
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so settings are loaded before any view or menu reads them.
        M.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmitter);
        key = findViewById(R.id.TX_key);
        btn_start = findViewById(R.id.TX_start);
        btn_repeat = findViewById(R.id.TX_repeat);
        tv_src = findViewById(R.id.TX_src);
        tv_dst = findViewById(R.id.TX_dst);
        tv_code = findViewById(R.id.tx_tv_code);
        tv_letter = findViewById(R.id.tx_tv_letter);

        MaterialToolbar mt = findViewById(R.id.topAppBar);
        mt.inflateMenu(R.menu.menu2);
        Menu menu = mt.getMenu();
        // Settings apply only to training mode; in lessons the dialog is not opened.
        menu.findItem(R.id.menu_settings).setOnMenuItemClickListener(menuItem -> {
            if (!isTrainingMode) {
                Toast.makeText(TransmitterActivity.this, getText(R.string.disabled_in_learn_mode), Toast.LENGTH_SHORT).show();
                return false;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            View promptView = inflater.inflate(R.layout.dialog_tx, null);
            AlertDialog alertDialog = new AlertDialog.Builder(TransmitterActivity.this).create();
            alertDialog.setView(promptView);
            CheckBox pauses = promptView.findViewById(R.id.tx_pauses);

            final SeekBar words = promptView.findViewById(R.id.tx_words);
            final TextView tv_words = promptView.findViewById(R.id.tx_tv_words);

            final TextView tv_chars = promptView.findViewById(R.id.tx_tv_chars);
            SeekBar chars = promptView.findViewById(R.id.tx_chars);

            Spinner spinner = promptView.findViewById(R.id.tx_spinner);
            CheckBox keyb = promptView.findViewById(R.id.tx_keyb);

            pauses.setChecked(M.correct_spaces_on_transmit);
            keyb.setChecked(M.keyboard_input);
            spinner.setSelection(M.classifyCharacterSet(M.tx_allowed_set), false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 3 is the custom set, which is chosen on its own screen, so the
                    // dialog closes and that menu action runs instead.
                    if (i == 3) {//Custom
                        alertDialog.dismiss();
                        menu.performIdentifierAction(R.id.menu_select_chars, 0);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //words

            SeekBar.OnSeekBarChangeListener words_listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Seek bar progress is zero-based; the label and the saved value are progress
                    // + 1 words.
                    int v = words.getProgress() + 1;
                    tv_words.setText(String.format(getText(R.string.words).toString(), v));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            // When the stored value maps to progress 0, the bar is first moved to 1 so the later
            // setProgress(0) is a change and fires the listener, which fills the label.
            if (M.tx_total_words - 1 == 0)
                words.setProgress(1);
            words.setOnSeekBarChangeListener(words_listener);
            words.setProgress(M.tx_total_words - 1);

            //chars
            SeekBar.OnSeekBarChangeListener chars_listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    int v = chars.getProgress() + 1;
                    tv_chars.setText(String.format(getText(R.string.chars_in_word).toString(), v));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

            if (M.tx_chars_in_word - 1 == 0)
                chars.setProgress(1);
            chars.setOnSeekBarChangeListener(chars_listener);
            chars.setProgress(M.tx_chars_in_word - 1);

            //save button
            promptView.findViewById(R.id.tx_save).setOnClickListener(view -> {
                alertDialog.dismiss();
                //check spinner
                int idx = (int) spinner.getSelectedItemId();
                switch (idx) {
                    case 0:
                        M.tx_allowed_set = M.get_letters();
                        break;
                    case 1:
                        M.tx_allowed_set = M.get_digits();
                        break;
                    case 2:
                        M.tx_allowed_set = M.get_letters() + M.get_digits();
                        break;
                }
                M.correct_spaces_on_transmit = pauses.isChecked();
                M.keyboard_input = keyb.isChecked();
                M.tx_total_words = words.getProgress() + 1;
                M.tx_chars_in_word = chars.getProgress() + 1;
                M.saveSettings();
            });

            if (!isTrainingMode) {
                pauses.setVisibility(View.GONE);
                words.setVisibility(View.GONE);
                tv_words.setVisibility(View.GONE);
                tv_chars.setVisibility(View.GONE);
                chars.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                promptView.findViewById(R.id.tx_before_spinner).setVisibility(View.GONE);
            }
            alertDialog.show();
            return false;
        });
        menu.findItem(R.id.menu_select_chars).setOnMenuItemClickListener(menuItem -> {
            if (!isTrainingMode) {
                Toast.makeText(TransmitterActivity.this, getText(R.string.disabled_in_learn_mode), Toast.LENGTH_SHORT).show();
                return false;
            }
            Intent intent = new Intent(this, SelectLettersActivity.class);
            // The extra tells the selection screen which mode's character set to edit.
            intent.putExtra("mode", "tx");
            startActivity(intent);
            return true;
        });

        //custom text
        menu.findItem(R.id.menu_custom_text).setOnMenuItemClickListener(menuItem -> {
            if (!isTrainingMode) {
                Toast.makeText(TransmitterActivity.this, getText(R.string.disabled_in_learn_mode), Toast.LENGTH_SHORT).show();
                return false;
            }
            LayoutInflater inflater = LayoutInflater.from(this);
            View promptView = inflater.inflate(R.layout.dialog_customtext, null);
            AlertDialog alertDialog = new AlertDialog.Builder(TransmitterActivity.this).create();
            alertDialog.setView(promptView);
            // Cleared here so a cancelled dialog leaves no pending custom text.
            customText = null;
            promptView.findViewById(R.id.custom_text_ok).setOnClickListener(v -> {
                EditText et = promptView.findViewById(R.id.custom_text_et);
                String t = et.getText().toString().trim();
                //check allowed chars
                for (int i = 0; i < t.length(); i++) {
                    if (M.DICT.get(t.charAt(i)) == null) {
                        Toast.makeText(this, String.format(getText(R.string.incorrect_custom_text).toString(), t.charAt(i)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                customText = t;
                tv_src.setText(t);
                // Start uses customText as the answer once and then clears it.
                btn_start.callOnClick();
                alertDialog.dismiss();

            });
            alertDialog.show();
            return false;
        });

        TextView tv_title = findViewById(R.id.tx_title);
        ImageButton btn_prev = findViewById(R.id.tx_prev);
        btn_next = findViewById(R.id.tx_next);
        //load intent information
        Intent this_intent = getIntent();
        // Without extras this is training mode with lesson 0. The lesson is loaded either way but
        // only read outside training.
        isTrainingMode = this_intent.getBooleanExtra("isTrainingMode", true);
        lessonIdx = this_intent.getIntExtra("idx", 0);

        // The lesson is looked up even in training mode, so lessonIdx must be a valid index either
        // way.
        lesson = M.lessons.get(lessonIdx);
        if (isTrainingMode) {
            //de-activate
            findViewById(R.id.tx_header).setVisibility(View.GONE);
        } else
            M.set_up_title_and_btns(tv_title, btn_next, btn_prev, lesson, lessonIdx, this);

        init_sound();
        //set listeners
        key.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                morse_key_pressed(event.getAction() == MotionEvent.ACTION_DOWN);
            return true;
        });
        btn_start.setOnClickListener(view -> {
            // Blocked only in training mode when no characters are selected and no custom text is
            // waiting.
            if ((M.tx_allowed_set.length() == 0) && (customText == null && isTrainingMode)) {
                Toast.makeText(TransmitterActivity.this, getText(R.string.no_chars_selected_tx), Toast.LENGTH_SHORT).show();
                return;
            }
            // Old keying is dropped so it is not scored against the new answer.
            synchronized (touches) {
                touches.clear();
            }
            if (isTrainingMode)
                if (customText == null)
                    answer = M.textGenerator(M.tx_allowed_set, "", 1.0f, M.tx_chars_in_word, M.tx_total_words);
                else {
                    answer = customText;
                    customText = null;
                }
            else
                answer = M.textGenerator(lesson.new_chars, lesson.old_chars, lesson.new_old_ratio, lesson.letters_in_word, lesson.words);
            tv_src.setText(answer);
        });

        // With no exercise running, Repeat starts one; otherwise it only clears the keying so the
        // same answer can be keyed again.
        btn_repeat.setOnClickListener((view) -> {
            if (answer.equals(""))
                btn_start.callOnClick();
            else
                synchronized (touches) {
                    touches.clear();
                }
        });
        // An exercise is generated as soon as the screen opens.
        btn_start.callOnClick();
    }

    /**
     * Implemented in the native library loaded by init_sound; a return value of 0 is treated as
     * success.
     */
    public native int createStream(int frequency, boolean sine, int front);

    /**
     * Turns the native tone on for true and off for false.
     */
    public native int playSound(boolean key);

    /**
     * Releases the native stream; destroy_sound calls it only while the library is loaded and the
     * native path is active.
     */
    public native void destroyStream();
}
