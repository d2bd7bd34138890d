/*
 * Home screen with one button per section. Each button disables itself and then starts its screen;
 * learn goes through M.openNextLesson instead of an explicit intent. onResume clears M.isLoaded,
 * calls M.init again and re-enables every button, so state is refreshed whenever the user returns
 * here.
 */
package com.dravivik.morse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is cleared before M.init, and before super.onCreate, on every creation.
        // onResume repeats the same step.
        M.isLoaded = false;
        M.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.main_learn).setOnClickListener(view -> {
            // Disabling the button at once stops repeated taps from starting the same screen
            // several times. onResume re-enables it.
            view.setEnabled(false);
            // The second argument is passed as null here.
            M.openNextLesson(this, null);
        });

        findViewById(R.id.main_rx).setOnClickListener(view -> {
            view.setEnabled(false);
            Intent intent = new Intent(this, ReceiverActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.main_tx).setOnClickListener(view -> {
            view.setEnabled(false);
            Intent intent = new Intent(this, TransmitterActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.main_settings).setOnClickListener(view -> {
            view.setEnabled(false);
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.main_dict).setOnClickListener(view -> {
            view.setEnabled(false);
            Intent intent = new Intent(this, DictionaryActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.main_stat).setOnClickListener(view -> {
            view.setEnabled(false);
            Intent intent = new Intent(this, StatisticsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.main_adkm).setOnClickListener(view -> {
           view.setEnabled(false);
           Intent intent = new Intent(this, adkmActivity.class);
           startActivity(intent);
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset again here because onResume also runs when returning from any other
        // screen, not only after onCreate.
        M.isLoaded = false;
        M.init(this);
        // All seven buttons are re-enabled, since whichever one was tapped was disabled by its own
        // handler.
        findViewById(R.id.main_learn).setEnabled(true);
        findViewById(R.id.main_rx).setEnabled(true);
        findViewById(R.id.main_tx).setEnabled(true);
        findViewById(R.id.main_settings).setEnabled(true);
        findViewById(R.id.main_dict).setEnabled(true);
        findViewById(R.id.main_stat).setEnabled(true);
        findViewById(R.id.main_adkm).setEnabled(true);
    }
}
