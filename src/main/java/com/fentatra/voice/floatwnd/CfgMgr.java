package com.fentatra.voice.floatwnd;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Maps a voice url (as JS sent it) to the address to fetch and to the local file that holds it.
 */
public class CfgMgr {
    /**
     * init must run before getArchiveFilePath, which reads context.
     */
    private static CfgMgr instance = new CfgMgr();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private Context context = null;

    public static CfgMgr getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    // Spaces and non-ASCII characters are percent-encoded as UTF-8; the rest is kept as sent.
    public String getDownloadUrl(String url) {
        if (null == url)
            return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < url.length()) {
            // Code points rather than chars, so a surrogate pair becomes one four-byte UTF-8
            // sequence. For example, "a é" becomes "a%20%C3%A9".
            int cp = url.codePointAt(i);
            int n = Character.charCount(cp);
            if (' ' == cp || 0x7F < cp) {
                for (byte b : url.substring(i, i + n).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
            } else {
                // cp is at most 0x7F here, so the cast loses nothing.
                sb.append((char) cp);
            }
            i += n;
        }
        return sb.toString();
    }

    // files/voice/<md5 of url><extension of the url's last path segment>
    public String getArchiveFilePath(String url) {
        File dir = new File(context.getFilesDir(), "voice");
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, md5(url) + getExtension(url)).getPath();
    }

    private static String getExtension(String url) {
        String path = url.split("[?#]", 2)[0];
        int start = path.indexOf("://");
        if (0 <= start) {
            // Skip the host, which is no path segment.
            start = path.indexOf('/', start + 3);
            if (0 > start)
                return "";
            path = path.substring(start);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (0 <= dot && dot < name.length() - 1) ? name.substring(dot) : "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            // 32 lower-case hex digits, so equal urls always map to the same file name.
            return sb.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
