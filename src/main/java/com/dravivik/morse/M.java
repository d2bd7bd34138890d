/*
 * Holds the app's shared Morse state in static fields: the character dictionary with its tunes and
 * PA strings, the lesson list, per-character statistics and all user settings. init must run
 * first, and the Context it gets must be an Activity. On the first call it opens the "morse" and
 * "statistics" preferences, and loadSettings reads the dictionary and lessons JSON from assets,
 * replaces the dictionary with a saved user file when one exists, and fills every field. postInit
 * then drops characters missing from DICT out of the allowed sets and applies locale and theme.
 * saveSettings writes the fields back to global, per-charset and statistics preferences and
 * commits pending language or short-digit changes. The other helpers turn text into dot-dash code,
 * generate random practice words, build dictionary rows and move between lesson activities by
 * lesson type.
 */
package com.dravivik.morse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M {
    /**
     * Set by the first init call; later init calls skip opening and reading preferences and only
     * rerun postInit.
     */
    static boolean isLoaded = false;
    public final static Character ERROR_CHAR = '←';
    public final static Character UNKNOWN_CHAR = '∎';
    /**
     * text2code emits this for each space in the input, so word gaps stay distinct from the plain
     * ' ' it puts between characters.
     */
    public final static Character WORD_SPACE = '⇹';
    public static final int CHAR_COLOR_PLAYING = 0xff2233f8;
    public static final int CHAR_COLOR_NOT_PLAYING = Color.GRAY;
    public static final int CHAR_COLOR_GOOD = 0xFF00af00;
    public static final int CHAR_COLOR_WRONG = Color.RED;
    /**
     * Global preferences file "morse"; assigned only in init, so loadSettings and saveSettings
     * must not run before it.
     */
    private static SharedPreferences settings;
    /**
     * Preferences file "statistics", keyed by the character as a one-letter string, with the
     * statistics list for that character stored as a string.
     */
    private static SharedPreferences statistics_prefs;
    /**
     * add_to_stat keeps at most this many of the newest entries per character and drops the oldest
     * first.
     */
    final static int stat_size = 20;

    final static float wpm_offset = 2f;

    volatile static String userInterfaceLang;
    /**
     * Pending value: a non-null entry is committed by saveSettings, which then clears it and
     * returns before saving anything else.
     */
    volatile static String new_userInterfaceLang;
    volatile static String characterSetLang;
    /**
     * Pending charset: committed by saveSettings like new_userInterfaceLang, with the same early
     * return.
     */
    volatile static String new_characterSetLang;
    /**
     * Each entry is both a charset code and the name of that charset's own SharedPreferences file,
     * which holds lvl, the start and end sequences, the allowed sets and short_digits.
     */
    static String[] all_charsets={"ru", "en"};
    static int  freqOfTone;
    static boolean sine;

    /**
     * Keyed by the second argument of add_to_stat, each list holds the first arguments in arrival
     * order, oldest first; only characters present in DICT are loaded and saved.
     */
    final static Map<Character, List<Character>> statistics = new HashMap<>();
    /**
     * PA and TUNES may map a character to null when its JSON entry has no value or an empty one;
     * makeDictRow then falls back to ta_ti for the tune.
     */
    static Map<Character, String> PA = new HashMap<>();
    /**
     * Character to code made of '.' and '-', filled by parseDictJson; the digit codes may be
     * shortened in memory by saveSettings.
     */
    static Map<Character, String> DICT = new HashMap<>();
    /**
     * Copy of the asset dictionary taken before any user file replaces DICT; saveSettings restores
     * digit codes from it.
     */
    static Map<Character, String> DICT_DEFAULT = new HashMap<>();
    static Map<Character, String> TUNES = new HashMap<>();
    static boolean correct_spaces_on_transmit;
    static volatile String start_seq;
    static volatile String end_seq;
    static volatile boolean allow_background_play;
    static volatile boolean enable_start_seq;
    static volatile boolean enable_end_seq;
    static volatile boolean learn_tx;
    static volatile boolean use_digit_kb;
    static volatile boolean show_hide_kb;
    static volatile int short_digits;
    static float WPM;
    static volatile float adkmWPM;
    static long lastCorrectDotDuration;
    static volatile int front;
    static volatile int adkm_words;
    static volatile boolean adkm_enable_start_seq;
    static volatile boolean adkm_enable_end_seq;
    static volatile int tx_output_method;
    static volatile boolean keyboard_input;
    static String rx_allowed_set;
    static String tx_allowed_set;
    static String adkm_allowed_set;
    static float dots_in_dah;
    static int rx_total_words;
    static int rx_chars_in_word;
    static int tx_total_words;
    static int tx_chars_in_word;
    /**
     * Index of the furthest unlocked lesson, stored per charset and clamped to at least 0 on load.
     */
    static int lvl;
    static float pause_in_char;
    static float pause_between_chars;
    static float pause_between_words;
    static volatile boolean highlight_play_progress;

    static volatile int ui_theme;
    /**
     * Built once in loadSettings with one SharedPreferences per charset; saveSettings and
     * loadSettings index it by characterSetLang, so that value must be one of all_charsets.
     */
    private static Map<String, SharedPreferences> lang_settings = null;

    public final static Random r = new Random();
    static List<Lesson> lessons = new ArrayList<>();
    static AtomicBooleanWithWait isTrackPlaying = new AtomicBooleanWithWait(false);
    static AtomicBoolean isSignaledForStop = new AtomicBoolean(false);
    static volatile String defaultStartSeq = "", defaultEndSeq = "", checkSoundText = "", tiSyllable = "", taSyllable = "";
    /**
     * Null means no pending change; while non-null, every saveSettings call rebuilds the digit
     * codes in DICT from this value.
     */
    static volatile Integer new_short_digits = null;


    /**
     * Orders letters first, then digits, then every other character, and sorts by char value
     * inside each group; for example 'b', '5', '?', 'a' sort as a, b, 5, ?.
     */
    static Comparator<Character> comp = (o1, o2) -> {
        if (o1 == o2) return 0;
        if (Character.isDigit(o1) && Character.isLetter(o2)) return 1;
        if (Character.isDigit(o2) && Character.isLetter(o1)) return -1;
        if (Character.isDigit(o1) && Character.isDigit(o2)) {
            return o1-o2;
        }
        if (Character.isLetter(o1) && Character.isLetter(o2)) {
            return o1-o2;
        }
        if ((Character.isDigit(o1) || Character.isLetter(o1)) && (!Character.isDigit(o2) && !Character.isLetter(o2)))
            return -1;

        if ((!Character.isDigit(o1) && !Character.isLetter(o1)) && (Character.isDigit(o2) || Character.isLetter(o2)))
            return 1;

        return o1-o2;
    };

    /**
     * Captured once in init, before setLocale changes the JVM default locale; reading
     * Locale.getDefault later would return the app's own language instead of the system one.
     */
    static private String systemDefaultLang = null;

    /**
     * Sets both the JVM default locale and the resources configuration, so later resource lookups
     * use langCode; API 17 and up use setLocale, older versions assign the locale field.
     */
    private static void setLocale (Activity act, String langCode) {
        Locale new_locale = new Locale(langCode);
        Locale.setDefault(new_locale);
        Resources res = act.getResources();
        Configuration conf = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new_locale);
        }
        else {
            conf.locale = new Locale(langCode);
        }
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * c must have a code in DICT. Letters are shown in upper case, and the code's '.' and '-' are
     * swapped for a middle dot and an en dash for display. A missing or empty tune is replaced by
     * the syllables from ta_ti, and each text view autosizes between 6 sp and its own maximum.
     */
    static View makeDictRow(Character c, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.row_dict, null, true);
        TextView _char = rowView.findViewById(R.id._char);
        TextView _code = rowView.findViewById(R.id._code);
        TextView _tune = rowView.findViewById(R.id._tune);
        TextView _PA = rowView.findViewById(R.id._PA);
        String code = M.DICT.get(c);
        String tune = M.TUNES.get(c);
        if (tune == null || tune.equals("")) tune = M.ta_ti(code);
        String pa = M.PA.get(c);
        if (Character.isLetter(c)) {
            _char.setText(c.toString().toUpperCase());
        } else {
            _char.setText(c.toString());
        }
        _code.setText(code.replace('.', '·').replace('-', '–'));

        _tune.setText(tune);
        _PA.setText(pa);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                _char, 6, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                _code, 6, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                _tune, 6, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                _PA, 6, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        return rowView;
    }

    /**
     * True only when both characters have codes and the codes are equal, so two different
     * characters sharing a code compare as equal.
     */
    static boolean cmp_by_code(Character c1, Character c2) {
        String s1 = DICT.get(c1), s2 = DICT.get(c2);
        if (s1 != null && s2 != null) return s1.equals(s2);
        return false;
    }

    /**
     * Writes {"DICT":[{char, code, tune, PA}, ...]} in comp order into the app's internal files
     * directory, the format parseDictJson reads back. org.json drops a key whose value is null, so
     * characters without a tune or PA get no such field, which the parser reads back as null.
     */
    static void writeDictJson(Context ctx, String fname) throws JSONException, IOException {
        List<Character> chars = new ArrayList<>(DICT.keySet());
        Collections.sort(chars, comp);

        JSONObject json = new JSONObject();

        JSONArray json_array = new JSONArray();
        for (Character c:chars) {
            JSONObject json_object = new JSONObject();
            json_object.put("char", c);
            json_object.put("code", DICT.get(c));
            json_object.put("tune", TUNES.get(c));
            json_object.put("PA", PA.get(c));
            json_array.put(json_object);
        }
        json.put("DICT", json_array);
        File file = new File(ctx.getFilesDir(), fname);
        BufferedWriter wr = new BufferedWriter(new FileWriter(file));
        wr.write(json.toString());
        wr.close();
    }

    /**
     * Clears lessons, then adds one Lesson per entry in "LESSONS". title and type are required,
     * and a missing one throws, leaving the lessons added before it in place. Each other field
     * that is absent becomes null. proportion is an integer percentage turned into a fraction, so
     * 30 becomes 0.3.
     */
    static void parseLessonsJson(String lesson_json) throws JSONException {
        lessons.clear();
        JSONObject json = new JSONObject(lesson_json);
        JSONArray lessons_json = json.getJSONArray("LESSONS");
        for (int i = 0; i < lessons_json.length(); i++) {
            JSONObject json_object = lessons_json.getJSONObject(i);
            String title = json_object.getString("title");
            int type = json_object.getInt("type");

            String new_chars = null;
            try {
                new_chars = json_object.getString("new_chars");
            } catch (JSONException ex) {

            }

            String old_chars = null;
            try {
                old_chars = json_object.getString("old_chars");
            } catch (JSONException ex) {

            }

            Float old_chars_proportion = null;
            try {
                old_chars_proportion = json_object.getInt("proportion") * 0.01f;
            } catch (JSONException ex) {

            }

            Integer words = null;
            try {
                words = json_object.getInt("words");

            } catch (JSONException ex) {

            }

            Integer chars_in_word = null;
            try {
                chars_in_word = json_object.getInt("chars_in_word");
            } catch (JSONException ex) {

            }

            lessons.add(new Lesson(title, type, new_chars, words, chars_in_word, old_chars_proportion, old_chars));
        }
    }

    /**
     * Clears DICT, TUNES and PA before filling them, so a JSONException part way leaves only the
     * entries read so far; loadSettings relies on this when it recovers. The key is the first char
     * of "char", and an empty tune or PA is stored as null.
     */
    static void parseDictJson(String dict_json) throws JSONException {
        DICT.clear(); TUNES.clear(); PA.clear();
        JSONObject json = new JSONObject(dict_json);
        JSONArray dict = json.getJSONArray("DICT");
        for (int i = 0; i < dict.length(); i++) {
            JSONObject json_object = dict.getJSONObject(i);
            Character ch = json_object.getString("char").charAt(0);
            String code = json_object.getString("code");
            String tune = null, pa = null;
            try {
                tune = json_object.getString("tune");
                if (tune.equals("")) tune = null;
            } catch (JSONException ex) {
            }
            try {
                pa = json_object.getString("PA");
                if (pa.equals("")) pa = null;
            } catch (JSONException ex) {
            }
            DICT.put(ch, code);
            TUNES.put(ch, tune);
            PA.put(ch, pa);
        }
    }

    /**
     * A ' ' in ca is ignored. The first value for a character creates its list through the
     * NullPointerException branch. The trim loop then keeps only the newest stat_size entries: the
     * 21st value for a character pushes out its oldest one.
     */
    static void add_to_stat(Character qc, Character ca) {
        if (!ca.equals(' ')) {
            try {
                M.statistics.get(ca).add(qc);
            } catch (NullPointerException npe) {
                M.statistics.put(ca, new ArrayList<>(Arrays.asList(qc)));
            }
            while (M.statistics.get(ca).size() > M.stat_size) {
                M.statistics.get(ca).remove(0);
            }
        }
    }

    /**
     * Returns every letter key of DICT in HashMap iteration order; loadSettings uses it as the
     * default allowed sets.
     */
    static String get_letters() {
        StringBuilder sb = new StringBuilder();
        Set<Character> chars = DICT.keySet();
        for (Character c:chars) {
            if (Character.isLetter(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Same as get_letters for digit keys; saveSettings walks these to reset digit codes.
     */
    static String get_digits() {
        StringBuilder sb = new StringBuilder();
        Set<Character> chars = DICT.keySet();
        for (Character c:chars) {
            if (Character.isDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * s must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
     */
    private static Character getRandomCharFromString(String s) {
        int len = s.length();
        int index = r.nextInt(len);
        return s.charAt(index);
    }

    /**
     * Maps '.' to tiSyllable and '-' to taSyllable, joined by '-'; with the English syllables ".-"
     * gives "di-dah". When tiSyllable is "di" and the result ends in "di", a "t" is added, so
     * "..." gives "di-di-dit" while "-.." gives "dah-di-dit".
     */
    static String ta_ti(String code) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<code.length(); i++) {
            if (code.charAt(i) == '.') sb.append(tiSyllable);
            if (code.charAt(i) == '-') sb.append(taSyllable);
            if (i != code.length()-1) sb.append('-');
        }
        String res = sb.toString();
        if (tiSyllable.equals("di") && res.length() >= 2 && res.charAt(res.length()-1)==tiSyllable.charAt(tiSyllable.length()-1) && res.charAt(res.length()-2)==tiSyllable.charAt(tiSyllable.length()-2)) {
            res = res + "t";
        }
        return res;
    }

    /**
     * Builds total_words words of exactly chars_in_word characters, separated by single spaces
     * with no trailing space. A vowel is picked when a uniform float in [0,1) is at most
     * prob_vowel, so prob_vowel 1 never draws from cons; whichever string is drawn from must be
     * non-empty.
     */
    static String textGenerator(String vowels, String cons, double prob_vowel, int chars_in_word, int total_words) {
        StringBuilder all_words = new StringBuilder();

        for (int i=0; i<total_words; i++) {
            StringBuilder one_word = new StringBuilder();
            while (one_word.length() != chars_in_word) {
                if (r.nextFloat() <= prob_vowel) one_word.append(getRandomCharFromString(vowels));
                else one_word.append(getRandomCharFromString(cons));
            }
            if (i+1<total_words) one_word.append(' ');
            all_words.append(one_word);
        }
        return all_words.toString();
    }

    private static String list2string(List<Character> chars) {
        StringBuilder sb = new StringBuilder();
        for (char ch:chars) {
            sb.append(ch);
        }
        return sb.toString();
    }

    static String set2string(Set<Character> chars) {
        StringBuilder sb = new StringBuilder();
        for (char ch:chars) {
            sb.append(ch);
        }
        return sb.toString();
    }

    public static List<Character> string2list(String s) {
        List<Character> res = new ArrayList<>();
        for (char c:s.toCharArray()) {
            res.add(c);
        }
        return res;
    }

    /**
     * Drops duplicate characters and order; "abca" gives a set of three.
     */
    public static Set<Character> string2set(String s) {
        Set<Character> res = new HashSet<>();
        for (char c:s.toCharArray()) {
            res.add(c);
        }
        return res;
    }

    /**
     * Keeps only characters that have a code in DICT, without duplicates, in HashSet order; the
     * order of the stored set is therefore not preserved.
     */
    private static String validate_allowed_set(String allowed_set) {
        Set<Character> res = new HashSet<>();
        Set<Character> chars = string2set(allowed_set);
        for (Character ch:chars) {
            if (DICT.containsKey(ch)) {
                res.add(ch);
            }
        }
        return set2string(res);
    }

    /**
     * Treats a word as 50 dot units, so the dot length in ms is 1200 / wpm; 10 wpm gives 120 ms,
     * matching the default of lastCorrectDotDuration. The result is truncated toward zero.
     */
    static int wpm2dotduration(float wpm) {
        return (int) (60000d / (wpm * 50d));
    }

    /**
     * With idx null it opens lesson lvl, capped to the last index; otherwise it opens idx + 1. The
     * lesson type must be 1, 2 or 3 to pick an activity. Only when idx is given is ctx, which must
     * then be an Activity, finished with no transition animation, so the new lesson replaces it.
     */
    static void openNextLesson(Context ctx, Integer idx) {
        int _idx = idx == null ? Math.min(lvl, lessons.size() - 1) : idx+1;
        int type = lessons.get(_idx).type;
        Intent intent = null;
        if (type == 1) intent = new Intent(ctx, ReminderActivity.class); // <=мнемо, где какая буква
        if (type == 2) intent = new Intent(ctx, ReceiverActivity.class); // <=на прием
        if (type == 3) intent = new Intent(ctx, TransmitterActivity.class); //<-на передачу
        intent.putExtra("idx", _idx).putExtra("isTrainingMode", false);
        ctx.startActivity(intent);
        if (idx != null) {
            Activity activity = (Activity) ctx;
            activity.overridePendingTransition(0, 0);
            activity.finish();
        }
    }

    /**
     * idx must be at least 1; ctx must be an Activity, and it is always finished with no
     * transition so the earlier lesson replaces it.
     */
    static void openPrevLesson(Context ctx, int idx) {
        int _idx = idx - 1;
        int type = lessons.get(_idx).type;
        Intent intent = null;
        if (type == 1) intent = new Intent(ctx, ReminderActivity.class);
        if (type == 2) intent = new Intent(ctx, ReceiverActivity.class);
        if (type == 3) intent = new Intent(ctx, TransmitterActivity.class);
        intent.putExtra("idx", _idx).putExtra("isTrainingMode", false);
        ctx.startActivity(intent);
        Activity activity = (Activity) ctx;
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    /**
     * is_next_tx tests the type of current_lesson, not of the next one. The congratulations dialog
     * shows on the last lesson once it is the one at lvl, or when that lesson is type 3 and
     * learn_tx is off. Next shows only when a later lesson exists and either idx is below lvl or
     * the current lesson is type 3 with learn_tx off. For example, idx 2, lvl 2, type 2 keeps Next
     * hidden until lesson_completed unlocks it.
     */
    static void set_up_title_and_btns(TextView current_title, ImageButton next_lesson, ImageButton prev_lesson, Lesson current_lesson, int idx, Context ctx) {
        boolean has_next = idx + 1 < M.lessons.size();
        boolean has_prev = idx > 0;
        boolean is_prev_less_than_current = idx < M.lvl;
        boolean is_next_tx = current_lesson.type == 3;
        if (!has_next && (M.lvl == idx || (is_next_tx && !learn_tx))) { //все уроки пройдены
            AlertDialog all_done_dialog = new AlertDialog.Builder(ctx).create();
            all_done_dialog.setTitle(ctx.getText(R.string.congrats_title));
            all_done_dialog.setMessage(ctx.getText(R.string.congrats_text));
            all_done_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getText(android.R.string.ok),
                    (dialog, which) -> dialog.dismiss());
            all_done_dialog.show();
        }
        current_title.setText(current_lesson.title);

        //кнопка назад
        if (has_prev) {
            prev_lesson.setEnabled(true);
            prev_lesson.setVisibility(View.VISIBLE);
        } else {
            prev_lesson.setEnabled(false);
            prev_lesson.setVisibility(View.INVISIBLE);
        }

        //кнопка вперед
        if (!has_next) {
            next_lesson.setEnabled(false);
            next_lesson.setVisibility(View.INVISIBLE);
        } else if (!is_prev_less_than_current && !(is_next_tx && !learn_tx)) {
            next_lesson.setEnabled(false);
            next_lesson.setVisibility(View.INVISIBLE);

        } else {
            next_lesson.setEnabled(true);
            next_lesson.setVisibility(View.VISIBLE);
        }

        // Both listeners capture idx, so they always move relative to the lesson these buttons
        // were set up for.
        next_lesson.setOnClickListener(v -> {
            M.openNextLesson(ctx, idx);
        });

        prev_lesson.setOnClickListener(v -> {
            M.openPrevLesson(ctx, idx);
        });
    }

    /**
     * Unlocks the following lesson only when one exists, and never lowers lvl: finishing lesson 2
     * with lvl 5 leaves lvl 5. It saves settings at once so the unlock persists.
     */
    static void lesson_completed(int idx, ImageButton next_lesson) {
        boolean has_next = idx + 1 < M.lessons.size();
        if (has_next) {
            M.lvl = Math.max(M.lvl, idx + 1);
            M.saveSettings();
            next_lesson.setEnabled(true);
            next_lesson.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the whole asset text with '\n' after every line, including the last, or null when
     * the asset cannot be opened or read.
     */
    static String read_file_from_assets(String filename, Context ctx) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open(filename)))) {
            String line = "", fin = "";
            while ((line = in.readLine()) != null) fin += line + "\n";
            return fin;
        } catch( IOException ioe ) {
        }
        return null;
    }

    /**
     * Reads from the app's internal files directory; null means the file is missing or unreadable,
     * which loadSettings takes as no user dictionary.
     */
    static String read_file(String filename, Context ctx) {
        File file = new File(ctx.getFilesDir(), filename);
        StringBuilder res = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = in.readLine()) != null) {
                res.append(line).append('\n');
            }
            in.close();

        } catch( IOException ioe ) {
            return null;
        }
        return res.toString();

    }

    /**
     * ctx must be an Activity, because postInit and loadSettings cast it to one to set the locale.
     */
    static void init(Context ctx) {
        if (systemDefaultLang==null) systemDefaultLang = java.util.Locale.getDefault().getLanguage();
        if (M.isLoaded) {
            M.postInit(ctx);
        } else {
            M.settings = ctx.getSharedPreferences("morse", Context.MODE_PRIVATE);
            M.statistics_prefs = ctx.getSharedPreferences("statistics", Context.MODE_PRIVATE);
            M.loadSettings(ctx);
            M.postInit(ctx);
            M.isLoaded = true;
        }
    }

    /**
     * Runs on every init call, because locale and theme belong to each Activity. setTheme only
     * affects views inflated after it, and a ui_theme other than 0, 1 or 2 leaves the current
     * theme unchanged.
     */
    static void postInit(Context ctx) {
        rx_allowed_set = M.validate_allowed_set(rx_allowed_set);
        tx_allowed_set = M.validate_allowed_set(tx_allowed_set);
        adkm_allowed_set = M.validate_allowed_set(adkm_allowed_set);
        M.setLocale((Activity) ctx, M.userInterfaceLang);
        if (M.ui_theme == 0) ctx.setTheme(R.style.Theme_Material3_Dark_actionBar); //тёмная тема
        else if (M.ui_theme == 1) ctx.setTheme(R.style.Theme_Material3_Light_actionBar); //светлая тема
        else if (M.ui_theme == 2) ctx.setTheme(R.style.Theme_AppCompat_Light_actionBar); //классическая тема
    }

    /**
     * Resets all settings to defaults while keeping each charset's lvl. The first loop switches to
     * each charset in turn, loads it, and saves with new_short_digits 0 so its digits return to
     * full codes from DICT_DEFAULT; that dictionary is then written to the user file.
     */
    static void restore_defaults_except_lvl(Context ctx) {
        SharedPreferences.Editor editor = settings.edit();

        //возвращаем полные цифры в словарях всех наборов
        for (String charset : all_charsets) {
            M.characterSetLang = charset;
            editor.putString("character_set_lang", M.characterSetLang);
            editor.apply();
            M.loadSettings(ctx);
            M.new_short_digits = 0;
            M.saveSettings();
            try {
                M.writeDictJson(ctx, M.characterSetLang + "_dictionary.json");
            } catch (JSONException | IOException ex) {
            }
        }

        // Clears every key in the global preferences, including the charset choice written in the
        // loop.
        editor.apply(); editor.clear(); editor.apply();//стираем собственные настройки

        //устанавливаем язык системы
        M.loadSettings(ctx);
        M.new_userInterfaceLang = null;
        M.new_characterSetLang = null;
        M.new_short_digits = null;
        M.saveSettings();


        //стираем языковые настройки, но сохраняем lvl
        for (String charset : all_charsets) {
            SharedPreferences lang_settings = ctx.getSharedPreferences(charset, Context.MODE_PRIVATE);
            // Read before clear so the unlocked level survives; 0 when the charset never stored
            // one.
            int lvl = lang_settings.getInt("lvl", 0);
            SharedPreferences.Editor editor1 = lang_settings.edit();
            editor1.clear();
            editor1.putInt("lvl", lvl);
            editor1.apply();
        }
    }

    /**
     * Language rule: an empty stored value with a system language of ru, en or uk uses the system
     * language; a stored ru, en or uk is kept; otherwise system uk gives uk, ru, kk or be give ru,
     * and anything else gives en. For example, nothing stored and system "kk" gives "ru".
     */
    static void loadSettings(Context ctx) {
        String lang_from_settings = M.settings.getString("user_interface_lang", "");
        if (lang_from_settings.equals("") && (systemDefaultLang.equals("ru") || systemDefaultLang.equals("en") || systemDefaultLang.equals("uk"))) M.userInterfaceLang = systemDefaultLang;
        else {
            if (lang_from_settings.equals("ru") || lang_from_settings.equals("en") || lang_from_settings.equals("uk")) M.userInterfaceLang = lang_from_settings;
            else {
                if (systemDefaultLang.equals("uk")) M.userInterfaceLang = "uk";
                else if (systemDefaultLang.equals("ru") || systemDefaultLang.equals("kk") || systemDefaultLang.equals("be")) M.userInterfaceLang = "ru";
                else  M.userInterfaceLang = "en";
            }
        }


        M.characterSetLang = M.settings.getString("character_set_lang", M.userInterfaceLang);

        // The UI may be "uk", but all_charsets has no "uk" entry, so that charset maps to "ru" for
        // its dictionary and per-charset preferences.
        if (M.characterSetLang.equals("uk")) M.characterSetLang = "ru";

        // Per-charset defaults for the start and end sequences, the sound-check text and the
        // syllables ta_ti uses.
        if (M.characterSetLang.equals("ru")) {  defaultStartSeq = "жжж=";    defaultEndSeq = " к";    checkSoundText = "жжж";    tiSyllable = "ти"; taSyllable="та";}
        else if (M.characterSetLang.equals("en")) { defaultStartSeq = "vvv="; defaultEndSeq = " k"; checkSoundText = "vvv"; tiSyllable = "di"; taSyllable="dah";}

        M.setLocale((Activity) ctx, M.userInterfaceLang);

        // The asset dictionary is parsed and copied into DICT_DEFAULT first, so the copy always
        // holds asset codes; a user file, when present, then replaces DICT entirely.
        String s = read_file_from_assets(M.characterSetLang + "/dictionary.json", ctx);
        String s2 = read_file(M.characterSetLang + "_dictionary.json", ctx);
        try {
            M.parseDictJson(s);
            DICT_DEFAULT = new HashMap<>(DICT);
            if (s2!=null) M.parseDictJson(s2);
        } catch (JSONException ex) {
            // A corrupt user file leaves the maps cleared, so the asset dictionary is read again.
            try { M.parseDictJson(s); } catch (JSONException ignored) { }
        }

        // A JSONException here leaves lessons holding the entries parsed before the error.
        try {
            M.parseLessonsJson(read_file_from_assets(M.characterSetLang + "/lessons.json", ctx));
        } catch (JSONException ex) {
        }

        M.freqOfTone = M.settings.getInt("Freq", 1000);
        M.sine = M.settings.getBoolean("sine", true);
        // Rebuilt only for characters in the current DICT, so stored statistics for other
        // characters are not loaded.
        M.statistics.clear();

        for (Character c: DICT.keySet()) {
            String char_stat_str = M.statistics_prefs.getString(c.toString(), "");
            if (!char_stat_str.equals("")) M.statistics.put(c, string2list(char_stat_str));
        }

        M.correct_spaces_on_transmit = M.settings.getBoolean("correct_spaces_on_transmit", true);
        M.WPM = M.settings.getFloat("WPM", 10f);
        M.lastCorrectDotDuration = M.settings.getLong("lastCorrectDotDuration", 120L);
        M.adkmWPM = M.settings.getFloat("adkmWPM", 20f);
        M.rx_total_words = M.settings.getInt("rx_total_words", 3);
        M.rx_chars_in_word = M.settings.getInt("rx_chars_in_word", 5);
        M.tx_total_words = M.settings.getInt("tx_total_words", 3);
        M.tx_chars_in_word = M.settings.getInt("tx_chars_in_word", 5);
        M.pause_in_char = M.settings.getFloat("pause_in_char", 1f);
        M.pause_between_chars = M.settings.getFloat("pause_between_chars", 3f);
        M.dots_in_dah = M.settings.getFloat("dots_in_dash", 3f);
        M.pause_between_words = M.settings.getFloat("pause_between_words", 7f);
        M.front = M.settings.getInt("front", 5);
        M.adkm_words = M.settings.getInt("adkm_words", -1);
        M.keyboard_input = M.settings.getBoolean("keyboard_input", false);
        M.tx_output_method = M.settings.getInt("tx_output_method", 0);
        M.use_digit_kb = M.settings.getBoolean("use_digit_kb", false);
        M.show_hide_kb = M.settings.getBoolean("show_hide_kb", true);

        // Charset-specific values below come from the preferences file of characterSetLang; the
        // allowed sets default to every letter in the dictionary.
        if (lang_settings==null) {
            lang_settings = new HashMap<>();
            for (String lang:M.all_charsets) {
                lang_settings.put(lang, ctx.getSharedPreferences(lang, Context.MODE_PRIVATE));
            }
        }
        M.enable_start_seq = M.lang_settings.get(M.characterSetLang).getBoolean("enable_start_seq", false);
        M.enable_end_seq = M.lang_settings.get(M.characterSetLang).getBoolean("enable_end_seq", false);
        M.start_seq = M.lang_settings.get(M.characterSetLang).getString("start_seq", defaultStartSeq);
        M.end_seq = M.lang_settings.get(M.characterSetLang).getString("end_seq", defaultEndSeq);
        M.adkm_enable_start_seq = M.lang_settings.get(M.characterSetLang).getBoolean("adkm_enable_start_seq", true);
        M.adkm_enable_end_seq = M.lang_settings.get(M.characterSetLang).getBoolean("adkm_enable_end_seq", true);
        M.rx_allowed_set = M.lang_settings.get(M.characterSetLang).getString("rx_allowed_set", get_letters());
        M.tx_allowed_set = M.lang_settings.get(M.characterSetLang).getString("tx_allowed_set", get_letters());
        M.adkm_allowed_set = M.lang_settings.get(M.characterSetLang).getString("adkm_allowed_set", get_letters());

        M.allow_background_play = M.settings.getBoolean("allow_background_play", false);
        M.learn_tx = M.settings.getBoolean("learn_tx", true);
        M.ui_theme = M.settings.getInt("ui_theme", 1);
        M.short_digits = M.lang_settings.get(M.characterSetLang).getInt("short_digits", 0);
        M.lvl = M.lang_settings.get(M.characterSetLang).getInt("lvl", -2);

        // -2 marks that this charset never stored lvl; a level kept in the global preferences is
        // then carried over. Example: global lvl 4 gives 4, and no value anywhere ends as 0 after
        // the clamp.
        if (M.lvl==-2) {
            int old_lvl = M.settings.getInt("lvl", -1);
            if (old_lvl != -1) M.lvl = old_lvl; //конвертируем lvl из основных настроек в языковые настройки
        }
        M.lvl = Math.max(0, M.lvl);
        M.highlight_play_progress = M.settings.getBoolean("highlight_play_progress", true);



    }


    /**
     * Compares counts only: 0 when new_chars has as many letters as DICT and nothing else, 1 for
     * the same with digits, 2 for both together, 3 otherwise. Repeats count again, so with 26
     * letters and 10 digits in DICT, "0123456789" gives 1 and "00123456789" gives 3.
     */
    static int classifyCharacterSet(String new_chars) {
        int total_digits = 0, total_letters = 0;
        for (Character c:DICT.keySet()) { //всего во всех наборах
            if (Character.isDigit(c)) total_digits++;
            if (Character.isLetter(c)) total_letters++;
        }

        int taken_digits = 0, taken_letters = 0, taken_other = 0;

        for (Character c:new_chars.toCharArray()) {
            if (Character.isDigit(c)) taken_digits++;
            if (Character.isLetter(c)) taken_letters++;
            if (!Character.isLetterOrDigit(c)) taken_other++;
        }

        if (taken_digits==0 && taken_letters == total_letters && taken_other == 0) //все буквы
            return 0;
        if (taken_digits==total_digits && taken_letters == 0 && taken_other == 0) //все цифры
            return 1;
        if (taken_digits==total_digits && taken_letters == total_letters && taken_other == 0) //все цифры и буквы
            return 2;
        return 3;
    }

    /**
     * A pending UI language or charset is saved alone, and the method returns before anything else
     * is written. The other values are saved only when neither is pending. Global keys go to
     * "morse", charset keys to the preferences of characterSetLang, and statistics to
     * "statistics".
     */
    static void saveSettings() {
        SharedPreferences.Editor editor = M.settings.edit();
        SharedPreferences.Editor editor_statistics = M.statistics_prefs.edit();

        if (M.new_userInterfaceLang != null) {
            editor.putString("user_interface_lang", M.new_userInterfaceLang);
            M.userInterfaceLang = M.new_userInterfaceLang;
            M.new_userInterfaceLang = null;
            editor.apply();
            return;
        }
        editor.putString("user_interface_lang", M.userInterfaceLang);

        if (M.new_characterSetLang != null) {
            editor.putString("character_set_lang", M.new_characterSetLang);
            M.characterSetLang = M.new_characterSetLang;
            M.new_characterSetLang = null;
            editor.apply();
            return;
        }
        editor.putString("character_set_lang", M.characterSetLang);

        SharedPreferences.Editor lang_editor = M.lang_settings.get(M.characterSetLang).edit();

        editor.putInt("Freq", M.freqOfTone);
        editor.putBoolean("sine", M.sine);
        lang_editor.putInt("lvl", M.lvl);

        // Every DICT character gets a key; characters without statistics store "", which
        // loadSettings skips.
        for (Character c: DICT.keySet()) {
            List<Character> stats = M.statistics.get(c);
            if (stats!=null)
                editor_statistics.putString(c.toString(), list2string(stats));
            else
                editor_statistics.putString(c.toString(), "");
        }

        editor.putBoolean("correct_spaces_on_transmit", M.correct_spaces_on_transmit);
        editor.putFloat("WPM", M.WPM);
        editor.putLong("lastCorrectDotDuration", M.lastCorrectDotDuration);
        editor.putFloat("adkmWPM", M.adkmWPM);
        editor.putInt("rx_chars_in_word", M.rx_chars_in_word);
        editor.putInt("rx_total_words", M.rx_total_words);


        editor.putInt("tx_chars_in_word", M.tx_chars_in_word);
        editor.putInt("tx_total_words", M.tx_total_words);

        editor.putFloat("pause_in_char", M.pause_in_char);
        editor.putFloat("pause_between_chars", M.pause_between_chars);
        editor.putFloat("dots_in_dash", M.dots_in_dah);
        editor.putFloat("pause_between_words", M.pause_between_words);
        editor.putInt("front", M.front);
        editor.putInt("adkm_words", M.adkm_words);
        editor.putBoolean("keyboard_input", M.keyboard_input);
        editor.putInt("tx_output_method", M.tx_output_method);
        editor.putBoolean("use_digit_kb", M.use_digit_kb);
        editor.putBoolean("show_hide_kb", M.show_hide_kb);

        lang_editor.putBoolean("enable_start_seq", M.enable_start_seq);
        lang_editor.putBoolean("enable_end_seq", M.enable_end_seq);
        lang_editor.putString("start_seq", M.start_seq);
        lang_editor.putString("end_seq", M.end_seq);

        lang_editor.putString("adkm_allowed_set", M.adkm_allowed_set);
        lang_editor.putString("tx_allowed_set", M.tx_allowed_set);
        lang_editor.putString("rx_allowed_set", M.rx_allowed_set);

        lang_editor.putBoolean("adkm_enable_start_seq", M.adkm_enable_start_seq);
        lang_editor.putBoolean("adkm_enable_end_seq", M.adkm_enable_end_seq);

        editor.putBoolean("allow_background_play", M.allow_background_play);
        editor.putBoolean("learn_tx", M.learn_tx);
        editor.putInt("ui_theme", M.ui_theme);
        editor.putBoolean("highlight_play_progress", M.highlight_play_progress);

        // Changing short_digits rewrites the digit codes in DICT in memory only. Every value first
        // restores the digits from DICT_DEFAULT; then 1 shortens only '0', and 2 all ten digits.
        if (M.new_short_digits!=null) {
            M.short_digits = M.new_short_digits;
            //если сокращать цифры - не учитываем останемся ли мы при этом в наборе, более узком
            for (Character d:M.get_digits().toCharArray()) {
                DICT.put(d, M.DICT_DEFAULT.get(d));
            }
            if (M.short_digits == 1) //0 -
                M.DICT.put('0', "-");
            if (M.short_digits == 2) {
                M.DICT.put('1', ".-");
                M.DICT.put('2', "..-");
                M.DICT.put('3', "...-");
                M.DICT.put('4', "....-");
                M.DICT.put('5', ".");
                M.DICT.put('6', "-....");
                M.DICT.put('7', "-...");
                M.DICT.put('8', "-..");
                M.DICT.put('9', "-.");
                M.DICT.put('0', "-"); //0 -
            }
        }
        // short_digits is written on every full save, whether or not a change was pending.
        lang_editor.putInt("short_digits", M.short_digits);

        // apply stores the values in memory at once and writes them to disk in the background.
        lang_editor.apply();
        editor.apply();
        editor_statistics.apply();
    }

    /**
     * The result starts with a space. Each character is lowercased and looked up in DICT, and
     * characters without a code are dropped. Each space becomes WORD_SPACE, and a ' ' separates
     * codes when the next input character is not a space. For example "ab c" gives " .-
     * -...⇹-.-.".
     */
    public static String text2code(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append(" "); //example: FE FE => E seq E
        for (int i=0; i<text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            if (c==' ') {
                sb.append(WORD_SPACE); //space between words
                continue;
            }
            String dah_dit = M.DICT.get(c);
            if (dah_dit != null) {
                sb.append(dah_dit);
                if (i+1<text.length()) {
                    if (text.charAt(i+1) != ' ' && sb.charAt(sb.length()-1) != M.WORD_SPACE) {
                        sb.append(' '); //space between characters
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Spaces are skipped, so an empty or all-space string returns true.
     */
    static boolean isOnlyDigits(String s) {
        for (char c:s.toCharArray()) {
            if (c==' ') continue;
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

}
