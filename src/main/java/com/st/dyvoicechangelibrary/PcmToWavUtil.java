/*
 * Wraps a raw PCM file in a WAV container. The constructor turns Android AudioFormat constants
 * into channel and bit counts. pcmToWav writes a 44-byte header sized from the input file, then
 * copies the samples unchanged in 8 KB blocks. SoundTouch reuses header for its own output.
 */
package com.st.dyvoicechangelibrary;

import android.media.AudioFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmToWavUtil {
    private static final String TAG = PcmToWavUtil.class.getSimpleName();
    private final int mSampleRate;
    private final int mChannels;
    private final int mBits;

    public PcmToWavUtil(int sampleRate, int channelConfig, int encoding) {
        mSampleRate = sampleRate;
        // Any channel config other than CHANNEL_IN_MONO counts as two channels, and any encoding
        // other than 8-bit is taken as 16-bit.
        mChannels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        mBits = encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    public void pcmToWav(String inFilename, String outFilename) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            // The header needs the data length before any sample is written, so the length comes
            // from the file size rather than from counting while copying.
            long dataLen = in.getChannel().size();
            out.write(header(dataLen, mSampleRate, mChannels, mBits));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } catch (IOException e) {
            Log.e(TAG, "pcmToWav failed: " + e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
        }
    }

    // 44-byte RIFF/WAVE header for PCM data of dataLen bytes
    static byte[] header(long dataLen, int sampleRate, int channels, int bits) {
        // Example: 44100 Hz mono 16-bit gives blockAlign 2 and byteRate 88200.
        int blockAlign = channels * bits / 8;
        long byteRate = (long) sampleRate * blockAlign;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        putInt(h, 4, 36 + dataLen, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        // An fmt chunk size of 16 and format tag 1 mark plain PCM.
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);
        putInt(h, 22, channels, 2);
        putInt(h, 24, sampleRate, 4);
        putInt(h, 28, byteRate, 4);
        putInt(h, 32, blockAlign, 2);
        putInt(h, 34, bits, 2);
        put(h, 36, "data");
        putInt(h, 40, dataLen, 4);
        return h;
    }

    private static void put(byte[] h, int off, String s) {
        for (int i = 0; i < 4; i++)
            h[off + i] = (byte) s.charAt(i);
    }

    /**
     * Writes low byte first, as WAV is little-endian. Bits above len bytes are dropped, so a
     * length over 4 GiB wraps.
     */
    private static void putInt(byte[] h, int off, long v, int len) {
        for (int i = 0; i < len; i++)
            h[off + i] = (byte) (v >> (8 * i));
    }
}
