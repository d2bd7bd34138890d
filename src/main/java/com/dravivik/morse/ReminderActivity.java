/*
 * Shows a lesson's new characters as dictionary rows, sorted by M.comp, and plays a character when
 * its row is tapped. The lesson comes from the "idx" extra, which defaults to 0, and M sets up the
 * title and the next and previous buttons. When a row's playback finishes, the row is tinted and
 * its character recorded. Once the number of distinct characters heard equals the length of the
 * lesson's new_chars string, M.lesson_completed marks the lesson done.
 */
package com.dravivik.morse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReminderActivity extends AppCompatActivity
{
    TextView title;
    ImageButton btn_next, btn_prev;
    /**
     * Distinct characters whose playback has finished; it is a set, so replaying a row does not
     * count twice.
     */
    Set<Character> clicked = new HashSet<>();

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any sound still playing when the screen leaves the foreground.
        StreamPlayer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        M.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        M.init(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder);
        btn_next = findViewById(R.id.btn_next1);
        btn_prev = findViewById(R.id.btn_prev1);
        title = findViewById(R.id.tv1);

        Intent intent = getIntent();
        int idx = intent.getIntExtra("idx", 0);
        Lesson lesson = M.lessons.get(idx);

        // Set title, next, prev
        M.set_up_title_and_btns(title, btn_next, btn_prev, lesson, idx, this);

        // Sort characters
        List<Character> chars = new ArrayList<>();
        for (char ch: lesson.new_chars.toCharArray()) {
            chars.add(ch);
        }
        Collections.sort(chars, M.comp);

        // Render characters
        TableLayout layout = findViewById(R.id.les_tl);
        LayoutInflater infl = getLayoutInflater();

        for (Character curr: chars ) {
            View rowView = M.makeDictRow(curr, infl);
            rowView.setOnClickListener(v -> {
                // The Runnable runs after playback ends, and post queues the tint and count update
                // on the row's UI thread. Once every character is recorded, each further finished
                // playback calls lesson_completed again.
                StreamPlayer.play(curr.toString(), false, new Runnable() {
                    @Override
                    public void run() {
                        rowView.post (() -> {
                            clicked.add(curr);
                            rowView.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.colorReminder));
                            if (clicked.size() == lesson.new_chars.length())
                                M.lesson_completed(idx, btn_next);
                        });
                    }
                }, null, null);
            });
            layout.addView(rowView);
        }
    }
}
