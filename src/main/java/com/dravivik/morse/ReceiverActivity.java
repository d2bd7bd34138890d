/*
 * Runs a Morse receiving exercise. It builds an answer string from random allowed characters, a
 * lesson, or user-typed custom text, and plays it through StreamPlayer while the screen shows only
 * masked characters. It then scores what the user typed against that answer. Start sets the answer
 * and triggers Repeat, which plays it; player callbacks redraw the mask through hidden_answer and
 * reset the Start label. Check stops playback, aligns the typed text with buildOptimizedString,
 * colours each answer char and records stats through M. The answer, the static counter
 * count_after_char_space_count and the uiCallbacksAllowed gate are shared between the UI thread
 * and player callbacks, and settings live in static fields of M.
 */
package com.dravivik.morse;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReceiverActivity extends AppCompatActivity {
	/**
	 * Handler on the main looper, created in onCreate; postToUiThreadAndWait needs it before any
	 * call from a background thread.
	 */
	private Handler mainHandler;

	/**
	 * Runs action on the UI thread and returns only once it has finished, so a caller on the
	 * player thread knows the view update is done before going on. On the main thread it runs
	 * inline, because posting and then blocking there would never let the posted task run.
	 */
	private void postToUiThreadAndWait(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		mainHandler.post(new Runnable() {
			@Override public void run() {
				try {
					action.run();
				} finally {
					latch.countDown();
				}
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			// If the wait is interrupted the method returns without waiting for the action, and
			// the interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Cleared before playback is stopped and set again before a new play; the view updates posted
	 * by hidden_answer and by the per-word replay check it, so callbacks that arrive after a stop
	 * leave the screen alone.
	 */
	AtomicBoolean uiCallbacksAllowed = new AtomicBoolean(true);

	Button btn_start = null;
	Button btn_repeat = null;
	Button btn_check = null;
	boolean isTrainingMode;

	/**
	 * Empty after a check, which makes Repeat and Check refuse to run until Start builds a new
	 * one.
	 */
	String answer = ""; // ответ
	TextView tv;
	TextView rx_tv_wpm;
	EditText et;
	/**
	 * Validated text from the custom-text dialog; the next Start uses it once and then resets it
	 * to null.
	 */
	String customText = null;

	// Выравнивает введённый текст по длине ответа, заполняя пропуски пробелами
	public static String buildOptimizedString(String s1, String s2) {
		// s1 is the answer and s2 the typed text. dp[i][j] is the least cost of matching the first
		// i answer chars with the first j typed chars, where each answer char is either left as a
		// gap (cost 1) or paired with the next typed char (cost 0 if equal, else 1). Typed chars
		// are never dropped, so the result keeps all of them in order and has the answer's length.
		int m = s1.length(), n = s2.length();

		// Typed text at least as long as the answer is returned unchanged; the check loop ignores
		// whatever goes past the answer's end.
		if (n >= m) return s2;

		int[][] dp = new int[m + 1][n + 1];
		int[][] parent = new int[m + 1][n + 1];

		// MAX_VALUE marks unreachable states; dp[0][j] for j > 0 keeps it, because typed chars
		// cannot be skipped.
		for (int[] row : dp) Arrays.fill(row, Integer.MAX_VALUE);
		dp[0][0] = 0;


		// In parent, 1 means the answer char became a gap and 2 means it was paired with a typed
		// char.
		for (int i = 1; i <= m; i++) {
			dp[i][0] = i;
			parent[i][0] = 1;
		}

		for (int i = 1; i <= m; i++) {
			for (int j = 1; j <= n; j++) {

				// A gap is tried first and a pairing replaces it only when strictly cheaper, so on
				// equal cost the gap wins.
				if (dp[i - 1][j] != Integer.MAX_VALUE && dp[i - 1][j] + 1 < dp[i][j]) {
					dp[i][j] = dp[i - 1][j] + 1;
					parent[i][j] = 1;
				}

				if (dp[i - 1][j - 1] != Integer.MAX_VALUE) {
					int c = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;

					if (dp[i - 1][j - 1] + c < dp[i][j]) {
						dp[i][j] = dp[i - 1][j - 1] + c;
						parent[i][j] = 2;
					}
				}
			}
		}

		if (dp[m][n] == Integer.MAX_VALUE)
			return s2;

		StringBuilder result = new StringBuilder();
		// Walks back from (m, n), writing the paired typed char or a space for each answer char,
		// then reverses. Example: answer "abc", typed "ac": dp[3][2] = 1 by pairing c with c,
		// dp[2][1] = 1 by a gap for b, dp[1][1] = 0 by pairing a, giving "a c".
		int i = m, j = n;

		while (i > 0) {
			if (j > 0 && parent[i][j] == 2) {
				result.append(s2.charAt(j - 1));
				i--;
				j--;
			} else {
				result.append(' ');
				i--;
			}
		}

		return result.reverse().toString();
	}

	/**
	 * Counts set_bg runs since the last play began and is passed on as the number of chars to
	 * highlight. It is static, so every instance shares it, and it is reset before each play.
	 */
	static int count_after_char_space_count = 0;

	/**
	 * Masks every non-space char of the answer with M.UNKNOWN_CHAR. With show set, each masked
	 * char becomes a link that replays its word. Highlighting starts at the first_idx-th non-space
	 * char (counted from 1) and covers current_idx chars.
	 */
	public void hidden_answer(boolean show, int first_idx, int current_idx) {
		// When showing, nothing is drawn unless a track is playing, so a callback arriving after
		// playback ends does not overwrite a checked result.
		if (show && !M.isTrackPlaying.get())
			return;

		StringBuilder sb_for_tv = new StringBuilder();

		// The player thread calls this, so answer is read once: check may clear it meanwhile.
		final String answer = this.answer;
		// split keeps the empty strings between consecutive spaces and before a leading one, so
		// the number of spaces before a char equals its word's index in words.
		final String[] words = answer.split(" ");

		// The mask has the answer's length with its spaces kept, so offsets in the mask equal
		// offsets in the answer.
		for (int i = 0; i < answer.length(); i++)
			sb_for_tv.append(answer.charAt(i) == ' ' ? ' ' : M.UNKNOWN_CHAR);

		if (!show) {
			postToUiThreadAndWait(() -> {
				if (uiCallbacksAllowed.get())
					tv.setText(sb_for_tv);
			});
			return;
		}

		Spannable spannable = new SpannableString(sb_for_tv);

		// groupN is the index of the current word, bumped at each space; charN counts non-space
		// chars from 1 for the first_idx test.
		int groupN = 0;

		int charN = 0;

		for (int i = 0; i < sb_for_tv.length(); i++) {

			if (sb_for_tv.charAt(i) == ' ') {
				groupN++;
				continue;
			}

			// Copied into a final local so each span's click handler replays its own word.
			final int groupNCopy = groupN;

			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void updateDrawState(@NonNull TextPaint textPaint) {
					super.updateDrawState(textPaint);
					// Links are drawn in the not-playing colour without underline, so they look
					// like plain mask chars.
					textPaint.setColor(M.CHAR_COLOR_NOT_PLAYING);
					textPaint.setUnderlineText(false);
				}

				@Override
				public void onClick(@NonNull View view) {
					// Clicks are ignored while anything is playing.
					if (M.isTrackPlaying.get()) return;

					// idx is the number of non-space chars before the clicked word, so idx + 1 is
					// the word's first char in charN numbering. Example: for answer "ab cd", a
					// click on c gives groupNCopy 1 and idx 2, so highlighting starts at charN 3.
					int idx = 0;
					for (int j = 0; j < groupNCopy; j++)
						idx += words[j].length();

					int initial_idx_final = idx;
					count_after_char_space_count = 0;

					// Each run grows the highlight by one char from the word's start; unlike
					// Repeat, this highlights whether or not M.highlight_play_progress is set.
					Runnable set_bg = new Runnable() {
						@Override
						public void run() {
							count_after_char_space_count++;
							hidden_answer(true, initial_idx_final + 1, count_after_char_space_count);
						}
					};

					// Re-enables UI callbacks, which a prior stop or check may have cleared,
					// before the Stop label is set.
					uiCallbacksAllowed.set(true);
					postToUiThreadAndWait(() -> {
						if (uiCallbacksAllowed.get()) btn_start.setText(R.string.btn_stop);
					});

					Runnable set_text = new Runnable() {
						@Override
						public void run() {
							postToUiThreadAndWait(() -> {
								if (uiCallbacksAllowed.get()) btn_start.setText(R.string.btn_start);
							});
						}

					};

					// No end callback is passed, so a word replay leaves the result line
					// untouched.
					StreamPlayer.play(words[groupNCopy], true, null, set_bg, set_text);
				}
			};
			spannable.setSpan(clickableSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			charN++;
			// Highlights current_idx chars starting at charN == first_idx; with first_idx 0, as
			// Repeat passes, it starts at the first char.
			if (charN >= first_idx)
				if (current_idx > 0) {
					spannable.setSpan(new ForegroundColorSpan(M.CHAR_COLOR_PLAYING), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					current_idx--;
				}
		}

		postToUiThreadAndWait(() -> {
			if (uiCallbacksAllowed.get()) tv.setText(spannable);
		});

	}

	/**
	 * Prepares et for a new answer. With M.show_hide_kb off it only clears the field and enables
	 * plain text input, leaving the soft keyboard alone; with it on it also picks the keyboard
	 * kind from rx_allowed_set and opens it.
	 */
	void show_kb(EditText et, String rx_allowed_set) {

		if (!M.show_hide_kb) {
			et.setText("");
			et.setFocusable(true);
			et.setFocusableInTouchMode(true);
			et.setClickable(true);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			return;
		}

		// setInputType can change the field's typeface, so the current one is saved here and
		// restored afterwards.
		Typeface typeface = et.getTypeface();
		// Autofill and IME personalised learning can only be turned off from API 26.
		if (Build.VERSION.SDK_INT >= 26) {
			et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
			et.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
		}
		// A digit keyboard is used only when the set holds just digits and the user chose it; the
		// key listener accepts digits plus the space that separates words.
		if (M.isOnlyDigits(rx_allowed_set) && M.use_digit_kb) {
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			et.setKeyListener(DigitsKeyListener.getInstance("1234567890 "));
		} else
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et.setTypeface(typeface);
		et.setText("");
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.setClickable(true);
		// Focus is taken before showSoftInput, which acts on the focused view.
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Does nothing when show_hide_kb is off; otherwise makes et unfocusable so a tap cannot reopen
	 * the keyboard, then hides it.
	 */
	void hide_kb(EditText et) {
		if (!M.show_hide_kb) return;
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		et.setClickable(false);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		M.init(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unless background play is allowed, callbacks are gated off before stopping, so the
		// player's last callbacks don't touch views while paused; settings are saved in either
		// case.
		if (!M.allow_background_play) {
			uiCallbacksAllowed.set(false);
			StreamPlayer.stop();
		}
		M.saveSettings();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback is stopped here even when background play is allowed.
		uiCallbacksAllowed.set(false);
		StreamPlayer.stop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// M.init runs before super.onCreate and setContentView.
		M.init(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mainHandler = new Handler(Looper.getMainLooper());

		btn_start = findViewById(R.id.RCVstart);
		btn_repeat = findViewById(R.id.RCVrepeat);
		btn_check = findViewById(R.id.RCVcheck);
		tv = findViewById(R.id.RCVtv);
		// LinkMovementMethod is needed for the ClickableSpans built in hidden_answer to receive
		// taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		rx_tv_wpm = findViewById(R.id.rx_tv_wpm);
		et = findViewById(R.id.RCVeditText);

		MaterialToolbar topAppBar = findViewById(R.id.topAppBar);
		topAppBar.inflateMenu(R.menu.menu2);
		Menu menu = topAppBar.getMenu();

		menu.findItem(R.id.menu_settings).setOnMenuItemClickListener(menuItem -> {

			View settingsView = LayoutInflater.from(this).inflate(R.layout.dialog_rx, null);
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(settingsView);

			final SeekBar wpm_sb = settingsView.findViewById(R.id.rx_wpm);
			final TextView wpm_tv = settingsView.findViewById(R.id.rx_tv_wpm);

			final SeekBar rx_seekBar = settingsView.findViewById(R.id.rx_words);
			final TextView tv_rx_words = settingsView.findViewById(R.id.rx_tv_words);

			final TextView tv_rx_chars = settingsView.findViewById(R.id.rx_tv_chars);
			final SeekBar rx_chars_seekBar = settingsView.findViewById(R.id.rx_chars);

			final Spinner rx_spinner = settingsView.findViewById(R.id.rx_spinner);

			CheckBox cb_start_seq = settingsView.findViewById(R.id.rx_cb_start_seq);
			CheckBox cb_end_seq = settingsView.findViewById(R.id.rx_cb_end_seq);

			EditText et_start_seq = settingsView.findViewById(R.id.rx_et_start_seq);
			EditText et_end_seq = settingsView.findViewById(R.id.rx_et_end_seq);

			CheckBox cb_use_digit_kb = settingsView.findViewById(R.id.cb_use_digit_kb);
			CheckBox cb_show_hide_kb = settingsView.findViewById(R.id.cb_show_hide_kb);

			CheckBox cb_play_progress = settingsView.findViewById(R.id.cb_play_progress);

			et_start_seq.setText(M.start_seq);
			et_end_seq.setText(M.end_seq);
			cb_start_seq.setChecked(M.enable_start_seq);
			cb_end_seq.setChecked(M.enable_end_seq);
			cb_use_digit_kb.setChecked(M.use_digit_kb);
			cb_show_hide_kb.setChecked(M.show_hide_kb);
			cb_play_progress.setChecked(M.highlight_play_progress);

			// Настройка SeekBar для WPM
			if ((int) Math.round((double) (M.WPM - M.wpm_offset) * 10) == 0) wpm_sb.setProgress(1);
			// SeekBar calls its listener only when progress changes. When the target progress is
			// 0, the bar was first set to 1 above, before any listener existed, so the setProgress
			// call below still fires the listener and fills the label; the two bars further down
			// do the same.
			wpm_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					float wpmValue = (float) (wpm_sb.getProgress() / 10.0 + M.wpm_offset); // Преобразуем обратно в реальное значение
					wpm_tv.setText(String.format(Locale.US, getText(R.string.wpm).toString(), wpmValue));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Progress holds WPM in tenths above M.wpm_offset: with WPM 12.5 and wpm_offset 5,
			// progress is 75, and on save 75 / 10.0 + 5 gives 12.5 back.
			wpm_sb.setProgress((int) Math.round((double) (M.WPM - M.wpm_offset) * 10));

			// classifyCharacterSet maps the current set to a spinner position; false sets it
			// without animation.
			rx_spinner.setSelection(M.classifyCharacterSet(M.rx_allowed_set), false);
			rx_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 3 closes the dialog and opens the character picker through its menu
					// item.
					if (position == 3) {
						dialog.dismiss();
						menu.performIdentifierAction(R.id.menu_select_chars, 0);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Настройка SeekBar для слов (rx_total_words)
			if (M.rx_total_words - 1 == 0) rx_seekBar.setProgress(1);
			rx_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0 means one word, so stored counts are one more than the bar's
					// progress.
					int wordsValue = rx_seekBar.getProgress() + 1;
					tv_rx_words.setText(String.format(ReceiverActivity.this.getText(R.string.words).toString(), wordsValue));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			rx_seekBar.setProgress(M.rx_total_words - 1);

			// Настройка SeekBar для символов в слове (rx_chars_in_word)
			if (M.rx_chars_in_word - 1 == 0) rx_chars_seekBar.setProgress(1);
			rx_chars_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int charsValue = rx_chars_seekBar.getProgress() + 1;
					tv_rx_chars.setText(String.format(ReceiverActivity.this.getText(R.string.chars_in_word).toString(), charsValue));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			rx_chars_seekBar.setProgress(M.rx_chars_in_word - 1);

			View settingsSave = settingsView.findViewById(R.id.rx_save);
			settingsSave.setOnClickListener(v -> {

				dialog.dismiss();

				// Positions 0 to 2 rebuild the allowed set from the keys of M.DICT: 0 for letters,
				// 1 for digits, 2 for both. Position 3 keeps the set chosen in the picker.
				int selectedPosition = (int) rx_spinner.getSelectedItemId();
				StringBuilder selectedChars = new StringBuilder();

				switch (selectedPosition) {
					case 0: // Буквы
						for (Character c : M.DICT.keySet())
							if (Character.isLetter(c)) selectedChars.append(c);
						break;
					case 2: // Буквы + Цифры
						for (Character c : M.DICT.keySet())
							if (Character.isLetterOrDigit(c)) selectedChars.append(c);
						break;
					case 1: // Цифры
						for (Character c : M.DICT.keySet())
							if (Character.isDigit(c)) selectedChars.append(c);
						break;
				}

				if (selectedPosition != 3) M.rx_allowed_set = selectedChars.toString();

				M.WPM = (float) (wpm_sb.getProgress() / 10.0 + M.wpm_offset);
				M.rx_total_words = rx_seekBar.getProgress() + 1;
				M.rx_chars_in_word = rx_chars_seekBar.getProgress() + 1;
				M.enable_start_seq = cb_start_seq.isChecked();
				M.enable_end_seq = cb_end_seq.isChecked();
				// Start and end sequences are stored lower-cased.
				M.start_seq = et_start_seq.getText().toString().toLowerCase();
				M.end_seq = et_end_seq.getText().toString().toLowerCase();
				M.use_digit_kb = cb_use_digit_kb.isChecked();
				M.show_hide_kb = cb_show_hide_kb.isChecked();
				M.highlight_play_progress = cb_play_progress.isChecked();

				M.saveSettings();

			});

			// In lesson mode the word count, chars per word and character set come from the
			// lesson, so their controls are hidden; WPM and the checkboxes stay.
			if (!isTrainingMode) {
				rx_seekBar.setVisibility(View.GONE);
				tv_rx_words.setVisibility(View.GONE);
				tv_rx_chars.setVisibility(View.GONE);
				rx_chars_seekBar.setVisibility(View.GONE);
				rx_spinner.setVisibility(View.GONE);
				settingsView.findViewById(R.id.rx_before_spinner).setVisibility(View.GONE);
			}

			dialog.show();

			return false;
		});

		menu.findItem(R.id.menu_select_chars).setOnMenuItemClickListener(menuItem -> {

			if (!isTrainingMode) {
				Toast.makeText(this, getText(R.string.disabled_in_learn_mode), Toast.LENGTH_SHORT).show();
				return false;
			}

			// Переход к SelectLettersActivity
			Intent intent = new Intent(this, SelectLettersActivity.class);
			intent.putExtra("mode", "rx");
			startActivity(intent);
			return true;
		});

		menu.findItem(R.id.menu_custom_text).setOnMenuItemClickListener(menuItem -> {

			if (!isTrainingMode) {
				Toast.makeText(this, getText(R.string.disabled_in_learn_mode), Toast.LENGTH_SHORT).show();
				return false;
			}

			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_customtext, null);
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setView(dialogView);

			// Opening the dialog drops any earlier unused custom text, so closing it without OK
			// leaves none.
			customText = null;
			dialogView.findViewById(R.id.custom_text_ok).setOnClickListener(v -> {

				String res = ((EditText) dialogView.findViewById(R.id.custom_text_et)).getText().toString().trim();

				// Every non-space char must be a key of M.DICT; the first one that isn't is named
				// in a toast, and the dialog stays open.
				for (int i = 0; i < res.length(); i++)
					if (res.charAt(i) != ' ' && M.DICT.get(res.charAt(i)) == null) {
						Toast.makeText(this, String.format(getText(R.string.incorrect_custom_text).toString(), res.charAt(i)), Toast.LENGTH_SHORT).show();
						return;
					}

				customText = res;
				tv.setText(res);

				dialog.dismiss();

			});
			dialog.show();
			return false;
		});

		TextView rx_header_tv = findViewById(R.id.rx_title);
		ImageButton rx_header_prev = findViewById(R.id.rx_prev);
		ImageButton rx_header_next = findViewById(R.id.rx_next);

		// idx defaults to 0, and a lesson is looked up even in training mode, though only lesson
		// mode uses it. The menu listeners above read isTrainingMode when clicked, so setting it
		// here, after they are attached, is enough.
		final int idx = getIntent().getIntExtra("idx", 0);
		Lesson lesson = M.lessons.get(idx);
		isTrainingMode = getIntent().getBooleanExtra("isTrainingMode", true);

		if (isTrainingMode) {
			View header = findViewById(R.id.rx_header);
			header.setVisibility(View.GONE);
		} else
			M.set_up_title_and_btns(rx_header_tv, rx_header_next, rx_header_prev, lesson, idx, this);

		btn_start.setOnClickListener(view -> {

			// A press while playing acts as Stop; callbacks are gated first so the player's last
			// ones don't redraw.
			if (M.isTrackPlaying.get()) {
				uiCallbacksAllowed.set(false);
				btn_start.setText(R.string.btn_start);
				StreamPlayer.stop();
				return;
			}

			// This check reads rx_allowed_set in lesson mode too.
			if (M.rx_allowed_set.length() == 0) {
				Toast.makeText(this, getText(R.string.no_chars_selected_rx), Toast.LENGTH_SHORT).show();
				return;
			}

			btn_start.setText(R.string.btn_stop);
			et.setText("");
			tv.setText("");

			// Training text treats every char as new (ratio 1.0) with the chosen chars per word
			// and word count; lesson text mixes new and old chars by the lesson's ratio.
			if (isTrainingMode) {
				if (customText == null) {
					show_kb(et, M.rx_allowed_set);

					answer = M.textGenerator(M.rx_allowed_set, "", 1.0, M.rx_chars_in_word, M.rx_total_words);
				} else {
					// Custom text is used once; clearing customText makes the next Start generate
					// text again.
					show_kb(et, customText);
					answer = customText;
					tv.setText(answer);
					customText = null;
				}
			} else {
				show_kb(et, lesson.new_chars + lesson.old_chars);
				answer = M.textGenerator(lesson.new_chars, lesson.old_chars, lesson.new_old_ratio.floatValue(), lesson.letters_in_word, lesson.words);
			}

			// The result line stays hidden until the play-end callback shows the new timing.
			rx_tv_wpm.setVisibility(View.INVISIBLE);

			// Masks the new answer, then starts playback through Repeat's handler, so both buttons
			// share one playing path.
			hidden_answer(false, 0, 0);
			btn_repeat.callOnClick();
		});

		btn_repeat.setOnClickListener(v -> {
			if (answer == null || answer.equals("")) {
				Toast.makeText(this, getText(R.string.no_repeat), Toast.LENGTH_SHORT).show();
				return;
			}

			// A press while playing stops playback but keeps the answer for another try.
			if (M.isTrackPlaying.get()) {
				uiCallbacksAllowed.set(false);
				StreamPlayer.stop();
				return;
			}

			Runnable playend = new Runnable() {
				@Override
				public void run() {

					// Posted through the view to reach the UI thread; shows StreamPlayer's
					// measured time and WPM for the whole answer.
					rx_tv_wpm.post(() -> {
						String wpmText = String.format(Locale.US, ReceiverActivity.this.getText(R.string.result).toString(), StreamPlayer.real_time, StreamPlayer.real_wpm);
						rx_tv_wpm.setText(wpmText);
						rx_tv_wpm.setVisibility(View.VISIBLE);
					});

				}
			};

			// Counter reset so highlighting starts from the first char.
			count_after_char_space_count = 0;

			// Создаем объект Runnable для вызова hidden_answer
			Runnable set_bg = new Runnable() {
				// With highlighting off this still redraws the mask as clickable links, none of
				// them coloured.
				@Override
				public void run() {
					// Увеличиваем счетчик после каждого вызова
					count_after_char_space_count++;

					// Вызываем hidden_answer с текущим значением счетчика
					if (M.highlight_play_progress) hidden_answer(true, 0, count_after_char_space_count);
					else hidden_answer(true, 0, 0);
				}
			};

			Runnable set_text = new Runnable() {
				@Override
				public void run() {
					// Not gated by uiCallbacksAllowed, so the Start label is reset even after a
					// stop.
					runOnUiThread(() -> {
						btn_start.setText(R.string.btn_start);
					});
				}
			};

			btn_start.setText(R.string.btn_stop);
			// Callbacks are enabled just before play so this run's redraws reach the screen.
			uiCallbacksAllowed.set(true);
			StreamPlayer.play(answer, true, playend, set_bg, set_text);

		});

		btn_check.setOnClickListener(v -> {

			// Typed text is trimmed and lower-cased before comparing.
			String user_text = et.getText().toString().trim().toLowerCase();

			if (answer == null || answer.equals("")) {
				Toast.makeText(this, getText(R.string.no_check), Toast.LENGTH_SHORT).show();
				return;
			}

			hide_kb(et);

			// Stops playback, then waits up to 200 ms for the player to report it has finished, so
			// a late hidden_answer cannot overwrite the coloured result; an interrupt ends the
			// wait early.
			uiCallbacksAllowed.set(false);
			StreamPlayer.stop();

			try {
				M.isTrackPlaying.waitForValue(false, 200, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignored) {
			}

			// With nothing typed, the answer is only revealed, not scored, and answer is kept so
			// Repeat and Check still work.
			if (user_text.equals("")) {
				tv.setText(answer);
				return;
			}

			// After alignment, a shorter input has the answer's length, with spaces where answer
			// chars were skipped. Example: answer "abc" with "ac" typed gives "a c", so b is
			// marked wrong against a space.
			user_text = ReceiverActivity.buildOptimizedString(answer, user_text);
			Spannable spannable = new SpannableString(answer);

			// The field shows the aligned input so the user sees which positions were compared.
			et.setText(user_text);

			boolean all_correct = true;

			int a = 0, b = 0;

			// a indexes the input and b the answer, and they move together; only the first
			// answer-length chars of the input are compared, so extra typed chars don't affect the
			// result.
			while (a < answer.length() && a < user_text.length()) {
				char c = user_text.charAt(a);
				char answer_char = answer.charAt(b);
				// Only chars in M.DICT, the space included, are scored; add_to_stat leaves the space
				// out of the stats. Other chars count as neither right nor wrong.
				if (M.DICT.containsKey(answer_char)) {
					M.add_to_stat(c, answer_char);
					if (M.cmp_by_code(c, answer_char)) spannable.setSpan(new ForegroundColorSpan(M.CHAR_COLOR_GOOD), b, b + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					else {
						spannable.setSpan(new ForegroundColorSpan(M.CHAR_COLOR_WRONG), b, b + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						all_correct = false;
					}
				}
				b++;
				a++;
			}

			tv.setText(spannable);

			// Clearing answer means the next Repeat or Check asks for a new Start.
			answer = "";

			if (all_correct) {
				Toast.makeText(this, getText(R.string.result_good), Toast.LENGTH_SHORT).show();
				// Lesson progress is recorded only when every scored char matched.
				if (!isTrainingMode) M.lesson_completed(idx, rx_header_next);
			} else Toast.makeText(this, getText(R.string.result_bad), Toast.LENGTH_SHORT).show();

		});

		et.setOnEditorActionListener((v, actionId, event) -> {
			// Search, Done, or an Enter key-down without Shift runs Check and consumes the event;
			// Shift+Enter and other actions fall through to default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || // Нажатие "Search"
					actionId == EditorInfo.IME_ACTION_DONE || // Нажатие "Done"
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // Нажатие Enter
				// Проверяем, что Shift не нажат
				if (event == null || !event.isShiftPressed()) {
					btn_check.callOnClick();
					return true; // Событие обработано
				}
			}
			return false;
		});

	}

}
