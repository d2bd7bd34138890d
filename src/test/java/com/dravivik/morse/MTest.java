/*
 * Checks M's text helpers: text2code, character-set classification, and the Russian set's shared
 * codes, sung forms and lesson titles.
 */
package com.dravivik.morse;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MTest extends AppTestBase {

    @Test
    public void textToCode() {
        // Each character's code is preceded by a space, and a word gap becomes ⇹. Upper case gives
        // the same result, and § is dropped.
        assertEquals(" .- -...⇹-.-.", M.text2code("ab c"));
        assertEquals(M.text2code("ab c"), M.text2code("AB C"));
        assertEquals(" .- -...", M.text2code("a§b"));
    }

    @Test
    public void characterSetClasses() {
        String letters = M.get_letters(), digits = M.get_digits();
        // The classes are 0 for exactly the letters, 1 for the digits, 2 for digits with letters,
        // and 3 for anything else, such as a set with a letter missing or punctuation added.
        assertEquals(0, M.classifyCharacterSet(letters));
        assertEquals(1, M.classifyCharacterSet(digits));
        assertEquals(2, M.classifyCharacterSet(digits + letters));
        assertEquals(3, M.classifyCharacterSet(letters.substring(1)));
        assertEquals(3, M.classifyCharacterSet(letters + "."));
    }

    @Test
    public void russianSetSharesCodesAndSingsInRussian() {
        M.new_characterSetLang = "ru";
        M.saveSettings();
        // A newly built main screen applies the saved character set.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("жжж=", M.start_seq);
        assertEquals(0, M.classifyCharacterSet(M.rx_allowed_set));
        // Characters that share a code compare equal. A character outside the dictionary, such as
        // §, matches nothing, not even itself.
        assertTrue(M.cmp_by_code('ё', 'е'));
        assertTrue(M.cmp_by_code('ъ', 'ь'));
        assertFalse(M.cmp_by_code('а', 'б'));
        assertFalse(M.cmp_by_code('§', '§'));
        assertEquals("ти-ти-ти-та", M.ta_ti(M.DICT.get('ж')));
        assertEquals("Урок 1: Е Т", M.lessons.get(0).title);
    }
}
