/*
 * Plain holder for one lesson's settings, set once by the constructor and read through public
 * fields. The boxed Integer and Float fields may hold null, unlike type.
 */
package com.dravivik.morse;

class Lesson {
    public String title;
    public int type;
    public String new_chars;
    public Integer words;
    public Integer letters_in_word;
    public Float new_old_ratio;
    public String old_chars;

    Lesson(String title, int type, String new_chars, Integer words, Integer letters_in_word, Float new_old_ratio, String old_chars) {
        this.title = title;
        this.type = type;
        this.new_chars = new_chars;
        this.words = words;
        this.letters_in_word = letters_in_word;
        this.new_old_ratio = new_old_ratio;
        this.old_chars = old_chars;
    }
}
