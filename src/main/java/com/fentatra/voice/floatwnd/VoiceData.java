/*
 * Holds one voice clip's text, download url, ids, size and encryption flag in package-visible
 * fields that its constructor sets.
 */
package com.fentatra.voice.floatwnd;

public class VoiceData {
    int id;
    int pid;
    int encrypt;
    int size;
    String text;
    String url;

    VoiceData(String text, String url, int id, int pid, int size, int encrypt) {
        this.text = text;
        this.url = url;
        this.id = id;
        this.pid = pid;
        this.size = size;
        this.encrypt = encrypt;
    }
}
