/*
 * Builds a checkbox grid of the dictionary's characters for choosing which ones are allowed in one
 * mode, given by the "mode" extra as "tx", "rx" or "adkm". The current choice is loaded from the
 * matching M string through string2set and edited in the characters set by checkbox clicks. onStop
 * writes it back with set2string and M.saveSettings. The grid is built in code inside a
 * ScrollView, under a toolbar whose menu checks or clears every box. If there is no mode extra,
 * onCreate returns before building any views.
 */
package com.dravivik.morse;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectLettersActivity extends AppCompatActivity
{
    /**
     * Characters currently selected for the mode. onCreate replaces it with the set decoded from
     * M, and the checkbox listeners then add and remove entries.
     */
    Set<Character> characters = new HashSet<>();
    String mode = null;

    @Override
    protected void onStop() {
        super.onStop();

        // store the selection for the current mode
        if (mode.equals("tx")) M.tx_allowed_set = M.set2string(characters);
        if (mode.equals("rx")) M.rx_allowed_set = M.set2string(characters);
        if (mode.equals("adkm")) M.adkm_allowed_set = M.set2string(characters);

        // Runs on every stop, so the choice is stored even when the activity is only sent to the
        // background.
        M.saveSettings();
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

        Typeface mainfont = ResourcesCompat.getFont(this, R.font.jet_brains_mono_semi_bold);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        if (mode == null) return;


        ScrollView scrollView = new ScrollView(this);
        scrollView.setFitsSystemWindows(true);
        setContentView(scrollView);


        TableRow.LayoutParams row_params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);

        TableLayout tblayout = new TableLayout(this);
        tblayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));

        AppBarLayout appBarLayout = new AppBarLayout(this);
        appBarLayout.setFitsSystemWindows(true);
        appBarLayout.setLayoutParams(new FrameLayout.LayoutParams (  LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
        MaterialToolbar toolbar = new MaterialToolbar(this, null, R.attr.toolbarStyle);
        toolbar.setId(ViewCompat.generateViewId());
        toolbar.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT));
        toolbar.setTitle(R.string.char_select_title);
        toolbar.setBackgroundColor(MaterialColors.getColor(this, R.attr.customHeaderBackground, 0));
        toolbar.inflateMenu(R.menu.menu5);
        appBarLayout.addView(toolbar);
        tblayout.addView(appBarLayout);

        scrollView.addView(tblayout);

        // Setup characters
        List<Character> character_list = new ArrayList<>(M.DICT.keySet());
        // Removes the space and M.ERROR_CHAR so neither gets a checkbox. indexOf returns -1 when a
        // character is absent, and the checks skip that case.
        int index = character_list.indexOf(' ');
        if (index != -1) character_list.remove(index);
        index = character_list.indexOf(M.ERROR_CHAR);
        if (index != -1) character_list.remove(index);

        // Loads from the M field that matches the mode. Any other mode keeps the empty set the
        // field was created with.
        if (mode.equals("tx")) characters = M.string2set(M.tx_allowed_set);
        if (mode.equals("rx")) characters = M.string2set(M.rx_allowed_set);
        if (mode.equals("adkm")) characters = M.string2set(M.adkm_allowed_set);

        Collections.sort(character_list, M.comp);
        // Pads the list with '■' markers up to a multiple of four so every row is full. For
        // example, 37 characters give padding_sz 1, the loop adds three markers and stops at 4,
        // and the list holds 40 entries. A size already divisible by four gets no markers.
        int padding_sz = character_list.size() % 4;
        while(padding_sz % 4 != 0) {
            character_list.add('■');
            padding_sz++;
        }
        int rows;
        int chars_per_row = 4;
        // After padding, the size is always a multiple of four, so the first branch applies: 40
        // entries give 10 rows.
        if (character_list.size() % chars_per_row == 0) rows = character_list.size() / chars_per_row;
        else rows = (character_list.size()/chars_per_row) + 1;


        List<CheckBox> cboxes = new ArrayList<>();
        int counter = 0;
        for (int i = 0; i < rows; i++)
        {
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(row_params);
            tblayout.addView(tableRow);
            for (int j = 0; j < chars_per_row; j++)
            {
                Character character;
                // A read past the end of the list falls back to a '■' marker instead of failing.
                try {
                    character = character_list.get(counter);
                } catch (Exception e) {
                    character = '■';
                }
                CheckBox cbox = new CheckBox(this);
                cbox.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT,
                        1));
                tableRow.addView(cbox);
                // '■' marks a filler cell. Its checkbox keeps its place in the row but is
                // invisible and is not added to cboxes, so the menu actions skip it.
                if (!character.equals('■')) {
                    // The label is uppercased for display. The click listener lowercases the
                    // label's first character to get back the key it toggles in characters.
                    cbox.setText(Character.toString(character).toUpperCase());
                    cbox.setTypeface(mainfont);
                    cbox.setChecked(characters.contains(character));
                    cbox.setOnClickListener(v -> {
                        char c = ((Button)v).getText().toString().toLowerCase().charAt(0);
                        if (characters.contains(c)) characters.remove(c);
                        else characters.add(c);
                    });
                    cboxes.add(cbox);
                }
                else {
                    cbox.setVisibility(View.INVISIBLE);
                }
                if (character == ' ') j--;
                counter++;
                if (counter > character_list.size()) break;
            }
        }

        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.select_all_check_box).setOnMenuItemClickListener(item -> {
            // performClick flips each box and runs its listener, which keeps characters in step
            // with the checked state. Returning false leaves the menu click unconsumed.
            for(CheckBox cb: cboxes) if (!cb.isChecked()) cb.performClick();
            return false;
        });
        menu.findItem(R.id.deselect_all_check_box).setOnMenuItemClickListener(item -> {
            for(CheckBox cb: cboxes) if(cb.isChecked()) cb.performClick();
            return false;
        });

    }
}
