/*
 * Builds a table of per-character accuracy from M.statistics each time the screen resumes, with
 * one inflated row per dictionary key except the space and ERROR_CHAR. onResume works out a
 * percentage and a good/total pair for each key, sorts the rows and fills R.id.test_tl. Tapping a
 * row plays that character through StreamPlayer, and onPause stops any playback. The toolbar menu
 * set up in onCreate clears the statistics after a confirmation, saves the settings and recreates
 * the activity so the table is rebuilt empty.
 */
package com.dravivik.morse;

import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StatisticsActivity extends AppCompatActivity {

    protected void onPause(){
        super.onPause();
        StreamPlayer.stop();
    }

    protected void onResume(){
        super.onResume();

        M.init(this);

        Set<Character> keys = new HashSet<Character>(M.DICT.keySet());
        List<Pair<Character,Integer>> percentages = new ArrayList<Pair<Character, Integer>>();
        // Holds match count and total entries only for keys that have statistics; rows marked -1
        // never read it.
        Map<Character,Pair<Integer, Integer> > good_bad=new HashMap<Character, Pair<Integer, Integer>>();

        for(Character c:keys){
            // The space and ERROR_CHAR are dictionary keys but get no statistics row.
            if(c==' ') continue;
            if(c.equals(M.ERROR_CHAR)) continue;

            // Each key maps to a list of recorded characters, and an entry counts as good when it
            // equals the key itself. A missing or empty list gets -1 as its percentage, meaning no
            // data.
            List<Character> l = M.statistics.get(c);
            if(l==null) l=new ArrayList<Character>();
            if(l.size()==0) {
                percentages.add(Pair.create(c,-1));
                continue;
            }

            int good=0;
            for(Character c2:l) if(c2.equals(c)) good++;
            // Integer division truncates: 7 matches out of 9 entries give 700/9 = 77.
            int percentage = good*100/l.size();
            good_bad.put(c,Pair.create(good,l.size()));
            percentages.add(Pair.create(c,percentage));
        }

        // highest percentage first, then by character order
        Collections.sort(percentages, (a, b) -> {
            // Percentages lie in -1..100, so the subtraction cannot overflow, and rows with no
            // data (-1) sort after every row that has data.
            if(!b.second.equals(a.second)) return b.second-a.second;
            return M.comp.compare(a.first,b.first);
        });

        TableLayout tl=findViewById(R.id.test_tl);
        // onResume runs on every return to this screen: the rows are rebuilt, not added again.
        tl.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for(Pair<Character,Integer> pair:percentages) {
            final Character c = pair.first;
            final int percentage = pair.second;
            final View row = inflater.inflate(R.layout.row_stat, null, true);

            TextView _char=row.findViewById(R.id._char);
            TextView _ratio=row.findViewById(R.id._ratio);
            TextView _percent=row.findViewById(R.id._percent);
            ProgressBar _pb=row.findViewById(R.id._pb);

            _char.setText(c.toString().toUpperCase());
            if(percentage!=-1){
                // The space-padded width-3 format keeps the column aligned, e.g. 77 becomes "
                // 77%".
                _percent.setText(String.format(Locale.US,"% 3d%%", percentage));
                _pb.setProgress(percentage);
                _pb.setIndeterminate(false);
                _pb.setScaleY(2f);
                _ratio.setText(good_bad.get(c).first+"/"+good_bad.get(c).second);
            }
            else{
                // With no data the bar spins indeterminately at normal height instead of showing a
                // fill.
                _percent.setText("   -");
                _pb.setScaleY(1f);
                _pb.setIndeterminate(true);
                _ratio.setText("-/-");
            }

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(_char, 6, 20, 1, TypedValue.COMPLEX_UNIT_SP);

            // Tapping plays just this character, with no start or end sequence and no callbacks;
            // play returns at once if something is already playing.
            row.setOnClickListener(v -> StreamPlayer.play(c.toString(),false,null,null,null));
            tl.addView(row);
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        M.init(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        MaterialToolbar tb=findViewById(R.id.topAppBar);
        tb.inflateMenu(R.menu.menu4);

        tb.setTitle(getText(R.string.menu_stat));

        // The positive answer clears every recorded list and persists the empty state before
        // recreate() rebuilds the screen, whose onResume then shows each row as no data.
        tb.getMenu().findItem(R.id.menu_reset_stat).setOnMenuItemClickListener(item ->{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.question)
                    .setMessage(getText(R.string.reset_stat_q))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        M.statistics.clear();
                        M.saveSettings();
                        recreate();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return true;
        });
    }
}
