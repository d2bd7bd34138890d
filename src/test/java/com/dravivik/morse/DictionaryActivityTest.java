/*
 * Exercises the dictionary screen: its character table, playing a row, adding, editing and
 * deleting entries, the input checks, and resetting. addDialog opens the add dialog from the
 * toolbar menu, fills in the character and the code, and taps save. row finds a table row by the
 * character it shows. User changes go to M.DICT and to en_dictionary.json in the app's files
 * directory, which a screen built later reads back. The reset item deletes that file and returns
 * M.DICT to M.DICT_DEFAULT.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DictionaryActivityTest extends AppTestBase {

    static Dialog addDialog(DictionaryActivity d, String character, String code) {
        Dialog dialog = menu(d, R.id.menu_add_letter);
        ((EditText) dialog.findViewById(R.id.edit_letter)).setText(character);
        ((EditText) dialog.findViewById(R.id.edit_code)).setText(code);
        click(dialog, R.id.edit_save);
        return dialog;
    }

    static View row(DictionaryActivity d, String shownChar) {
        TableLayout table = d.findViewById(R.id.dict_tl);
        for (int i = 0; i < table.getChildCount(); i++)
            if (text(table.getChildAt(i).findViewById(R.id._char)).equals(shownChar)) return table.getChildAt(i);
        // Fails the test rather than returning null when no row shows that character.
        throw new AssertionError("no row " + shownChar);
    }

    @Test
    public void rowsPlayAndCharactersAreAddedDeletedAndReset() throws Exception {
        DictionaryActivity d = this.<DictionaryActivity>tapMain(R.id.main_dict).get();
        // There is one row per dictionary entry, and the A row shows both its code and its sung
        // form.
        assertEquals(M.DICT.size(), ((TableLayout) d.findViewById(R.id.dict_tl)).getChildCount());
        assertEquals("·–", text(row(d, "A").findViewById(R.id._code)));
        assertEquals("di-dah", text(row(d, "A").findViewById(R.id._tune)));
        row(d, "A").performClick();
        // Tapping a row plays its code, so some sound bytes must reach the audio output.
        assertTrue(awaitPlayback() > 0);

        // The upper-case Ä typed in is stored under the lower-case key, and a valid entry closes
        // the dialog.
        assertFalse(addDialog(d, "Ä", ".-.-").isShowing());
        assertEquals(".-.-", M.DICT.get('ä'));
        File user = new File(d.getFilesDir(), "en_dictionary.json");
        assertTrue(M.read_file(user.getName(), d).contains("\"ä\""));

        // A screen built directly, not from the main menu, still shows the added character,
        // because it reads the saved file.
        d = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        row(d, "Ä").performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Delete is offered for a user-added character; for the built-in A below, the delete
        // button is gone.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_del).getVisibility());
        click(edit, R.id.edit_del);
        assertNull(M.DICT.get('ä'));
        assertFalse(M.read_file(user.getName(), d).contains("\"ä\""));

        // Reset deletes the user dictionary file and brings M.DICT back to the defaults.
        menu(d, R.id.menu_reset);
        assertFalse(user.exists());
        assertEquals(M.DICT_DEFAULT, M.DICT);
    }

    @Test
    public void addAndEditChecks() {
        DictionaryActivity d = this.<DictionaryActivity>tapMain(R.id.main_dict).get();
        int size = M.DICT.size();
        // Only the first character is stored, so it is the one checked.
        for (String existing : new String[] {"A", "ab"}) {
            ShadowToast.reset();
            addDialog(d, existing, ".-.-");
            assertEquals("This character is already in the dictionary", ShadowToast.getTextOfLatestToast());
        }
        // The empty string, and any input that starts with ∎ or ⇹, is refused as a character.
        // MTest shows ⇹ marking a word gap in text2code output.
        for (String reserved : new String[] {"", "∎", "⇹", "⇹a"}) {
            ShadowToast.reset();
            addDialog(d, reserved, ".-.-");
            assertEquals("Enter a character", ShadowToast.getTextOfLatestToast());
        }
        addDialog(d, "ä", "");
        assertEquals("Enter the character's code", ShadowToast.getTextOfLatestToast());
        // None of the refused inputs changed the dictionary: the size is the same, and A keeps its
        // code.
        assertEquals(size, M.DICT.size());
        assertEquals(".-", M.DICT.get('a'));

        // A built-in character can be edited but not deleted; the error sign can't be edited.
        row(d, "A").performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, edit.findViewById(R.id.edit_del).getVisibility());
        ((EditText) edit.findViewById(R.id.edit_code)).setText(".-.");
        click(edit, R.id.edit_save);
        assertEquals(".-.", M.DICT.get('a'));
        row(d, "←").performLongClick();
        // The long click on the error sign opens no new dialog, so the latest dialog is still the
        // one that edited A.
        assertSame(edit, ShadowDialog.getLatestDialog());
    }
}
