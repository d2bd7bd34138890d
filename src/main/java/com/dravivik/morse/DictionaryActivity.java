/*
 * Shows the character dictionary as a table and lets the user play, add, edit, delete or reset its
 * entries. onCreate fills one row per key of M.DICT, sorted with M.comp. A tap on a row plays the
 * symbol, and a long press opens openEditDialog. The dialog's handlers change the shared M maps
 * and allowed-character strings, write them to the per-language JSON file through M.writeDictJson,
 * and then recreate the activity so the table is rebuilt from the new data.
 */
package com.dravivik.morse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class DictionaryActivity extends AppCompatActivity {

    Context context = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // M.init runs both before and after super.onCreate, and again in onResume.
        M.init(this);
        super.onCreate(savedInstanceState);
        M.init(this);
        setContentView(R.layout.activity_dictionary);

        MaterialToolbar topAppBar = findViewById(R.id.topAppBar);

        topAppBar.inflateMenu(R.menu.menu1);
        Menu menu = topAppBar.getMenu();

        MenuItem reset_menu_item = menu.findItem(R.id.menu_reset);
        reset_menu_item.setOnMenuItemClickListener(item -> {
            // State is reset and the screen rebuilt only when delete returns true. If the file is
            // absent or cannot be removed, nothing changes.
            if( new File(getFilesDir(), M.characterSetLang + "_dictionary.json").delete()) {
                M.isLoaded = false;
                M.short_digits = 0;
                M.saveSettings();
                M.init(this);
                recreate();
            }
            // Returning false leaves the menu item unconsumed, so normal menu handling still runs.
            return false;
        });

        MenuItem add_letter_item = menu.findItem(R.id.menu_add_letter);
        add_letter_item.setOnMenuItemClickListener(item -> {
            openEditDialog(null);
            return false;
        });

        TextView t_tv = findViewById(R.id.t_char);
        // Each header shrinks uniformly between 6 and 20 sp (18 for the tune column), in 1 sp
        // steps, to fit its cell.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t_tv,  6, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        t_tv = findViewById(R.id.t_code);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t_tv,  6, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        t_tv = findViewById(R.id.t_tune);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t_tv,  6, 18, 1, TypedValue.COMPLEX_UNIT_SP);

        t_tv = findViewById(R.id.t_PA);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t_tv,  6, 20, 1, TypedValue.COMPLEX_UNIT_SP);

        // The keys are copied into a list so they can be sorted. The map itself is not reordered.
        List<Character> chars = new ArrayList<>(M.DICT.keySet());
        Collections.sort(chars, M.comp);

        TableLayout dictTl = findViewById(R.id.dict_tl);
        LayoutInflater inflater = getLayoutInflater();
        for (Character symbol : chars) {
            View row = M.makeDictRow(symbol, inflater);
            row.setOnClickListener(v -> StreamPlayer.play(symbol.toString(), false, null, null, null));
            row.setOnLongClickListener(v -> {
                // The error character gets no editor. Returning true still consumes the long
                // press, so no click follows it.
                if(symbol.equals(M.ERROR_CHAR)){
                    return true;
                }
                openEditDialog(symbol);
                return true;
            });
            dictTl.addView(row);
        }

        // context is assigned after the rows are built. It is only read later, from the dialog and
        // menu handlers.
        context = this;
    }

    /**
     * A null symbol opens the dialog in add mode. A non-null symbol must already be a key of
     * M.DICT and opens it in edit mode.
     */
    void openEditDialog(Character symbol){

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        EditText et_char = v.findViewById(R.id.edit_letter);
        EditText et_code = v.findViewById(R.id.edit_code);
        EditText et_tune = v.findViewById(R.id.edit_tune);
        EditText et_PA = v.findViewById(R.id.edit_PA);

        Button btn_save = v.findViewById(R.id.edit_save);
        Button btn_del = v.findViewById(R.id.edit_del);

        if(symbol != null){
            et_char.setText(Character.toString(symbol));
            // The key field is locked in edit mode. The save handler reads isFocusable to tell the
            // two modes apart.
            et_char.setFocusable(false);
            et_char.setFocusableInTouchMode(false);
            et_char.setClickable(false);

            et_code.setText(M.DICT.get(symbol));
            String tune_string = M.TUNES.get(symbol);
            if(tune_string != null) {
                et_tune.setText(tune_string);
            }

            String PA_string = M.PA.get(symbol);
            if(PA_string != null) {
                et_PA.setText(PA_string);
            }

            // Built-in entries found in M.DICT_DEFAULT cannot be deleted, so their delete button
            // is hidden. In add mode it is hidden too, which means this handler always has a
            // non-null symbol.
            if(M.DICT_DEFAULT.containsKey(symbol)){
                btn_del.setVisibility(View.GONE);
            }

        } else {
            btn_save.setText(this.getText(R.string.btn_add));
            btn_del.setVisibility(View.GONE);
        }

        btn_del.setOnClickListener(view -> {
            M.DICT.remove(symbol);
            M.TUNES.remove(symbol);
            M.PA.remove(symbol);

            StringBuilder sb_allow_tx = new StringBuilder();
            StringBuilder sb_allow_rx = new StringBuilder();

            // Each allowed-set string is rebuilt without the deleted symbol. For example, "abc"
            // minus 'b' becomes "ac".
            for (Character c: M.tx_allowed_set.toCharArray()) {
                if(!c.equals(symbol)){
                    sb_allow_tx.append(c);
                }
            }

            for (Character c: M.rx_allowed_set.toCharArray()) {
                if(!c.equals(symbol)){
                    sb_allow_rx.append(c);
                }
            }

            M.tx_allowed_set = sb_allow_tx.toString();
            M.rx_allowed_set = sb_allow_rx.toString();

            // A failed write is only printed. The activity is still recreated, so the table
            // reflects the in-memory maps even if the file is stale.
            try {
                M.writeDictJson(context, M.characterSetLang + "_dictionary.json");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
            ((Activity)context).recreate();
        });


        btn_save.setOnClickListener(view -> {
            Character new_char;
            String code;
            String tune;
            String pa;
            // Input is lowercased and only its first character is stored. For example, "Ab" is
            // saved under 'a'.
            String new_char_str = et_char.getText().toString().toLowerCase();

            // The duplicate check applies only in add mode. In edit mode, put overwrites the
            // existing entry. Both checks look at the first character, the one that is stored.
            if( et_char.isFocusable()
                    && new_char_str.length() >= 1
                    && (M.DICT.containsKey(new_char_str.charAt(0))) ){
                Toast.makeText(context, getText(R.string.exist_char), Toast.LENGTH_LONG).show();
                return;

            } else if(new_char_str.length() == 0
                    || new_char_str.startsWith(M.WORD_SPACE.toString())
                    || new_char_str.startsWith(M.ERROR_CHAR.toString())
                    || new_char_str.startsWith(M.UNKNOWN_CHAR.toString())){
                Toast.makeText(context, getText(R.string.no_char), Toast.LENGTH_LONG).show();
                return;
            }

            new_char = new_char_str.charAt(0);

            code = et_code.getText().toString();
            // Only the code is required. Tune and PA are stored even when empty, as empty strings.
            if(code.length() == 0){
                Toast.makeText(context, getText(R.string.no_char_code), Toast.LENGTH_LONG).show();
                return;
            }

            M.DICT.put(new_char, code);

            tune = et_tune.getText().toString();
            M.TUNES.put(new_char, tune);

            pa = et_PA.getText().toString();
            M.PA.put(new_char, pa);

            try {
                M.writeDictJson(context, M.characterSetLang + "_dictionary.json");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
            ((Activity)context).recreate();
        });

        // The view is attached after all listeners are wired and before show, so the dialog opens
        // fully working.
        dialog.setView(v);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        M.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback started from a row tap is stopped when the screen leaves the foreground.
        StreamPlayer.stop();
    }
}
