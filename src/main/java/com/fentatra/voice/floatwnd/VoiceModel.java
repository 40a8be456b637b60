/*
 * Holds one clip entry whose text drops everything from the last dot, so "a.b.wav" becomes "a.b";
 * text must not be null.
 */
package com.fentatra.voice.floatwnd;

public class VoiceModel {
    public String text;
    public String url;
    int id;
    int encrypt;

    public VoiceModel(String text, String url, int id, int encrypt) {
        int textLength = text.length();
        int index = text.lastIndexOf('.');
        if (index >= 0 && index < textLength) {
            this.text = text.substring(0, index);
        } else {
            this.text = text;
        }
        this.url = url;
        this.id = id;
        this.encrypt = encrypt;
    }
}
