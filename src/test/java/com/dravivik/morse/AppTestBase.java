package com.dravivik.morse;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test as a user starts the app: from MainActivity. M keeps its state in statics,
 * which outlive a test under Robolectric, so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> mainController;
    MainActivity main;
    /** Bytes of sound that reached the audio output, as Robolectric's listener receives them. */
    static final java.util.concurrent.atomic.AtomicInteger soundBytes = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void startApp() throws Exception {
        java.lang.reflect.Field langSettings = M.class.getDeclaredField("lang_settings");
        langSettings.setAccessible(true);
        langSettings.set(null, null);
        M.isTrackPlaying.set(false);
        M.isSignaledForStop.set(false);
        soundBytes.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> soundBytes.addAndGet(data.length));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    /** Taps a main-menu button and opens the screen that it starts. */
    <T extends Activity> ActivityController<T> tapMain(int buttonId) {
        main.findViewById(buttonId).performClick();
        return next(main);
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an item of the screen's toolbar menu and returns the dialog it shows, if any. */
    static android.app.Dialog menu(Activity a, int itemId) {
        views(a.getWindow().getDecorView(), MaterialToolbar.class, new ArrayList<>()).get(0).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The views of a type in a view tree, in tree order. */
    static <V extends View> List<V> views(View v, Class<V> type, List<V> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** Taps the positive button of the alert dialog shown last. */
    static void answerYes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Enters a custom text through the screen's menu and taps OK; returns the dialog. */
    static android.app.Dialog customText(Activity a, String text) {
        android.app.Dialog d = menu(a, R.id.menu_custom_text);
        ((android.widget.EditText) d.findViewById(R.id.custom_text_et)).setText(text);
        click(d, R.id.custom_text_ok);
        return d;
    }

    static void click(android.app.Dialog d, int viewId) {
        d.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    /** Runs the main looper until the player thread has finished; returns the bytes it played. */
    static int awaitPlayback() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (M.isTrackPlaying.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // The drill posts its last update just after the flag falls.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertFalse("playback did not finish", M.isTrackPlaying.get());
        return soundBytes.getAndSet(0);
    }
}
