/*
 * processFile reads the whole WAV into memory, walks its chunks to find the format and the
 * samples, and converts each channel to floats. It runs two stages in order. stretch scales the
 * length by p/t and keeps the pitch, then resample divides the length by p*r and multiplies the
 * pitch by p*r. The net result is length divided by t*r and pitch multiplied by p*r. The setters
 * only store values, which take effect on the next processFile call.
 */
package com.st.dyvoicechangelibrary;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Plain Java replacement of the SoundTouch library (whose DSP is native C++): a WSOLA time
 * stretch (pitch kept) followed by linear-interpolation resampling, on 16-bit PCM WAV files.
 */
public class SoundTouch {
    private static final String TAG = SoundTouch.class.getSimpleName();
    private float mTempo, mPitch, mRate;

    public void setTempoChange(float percent) {
        mTempo = percent;
    }

    public void setPitchSemiTones(float semitones) {
        mPitch = semitones;
    }

    public void setRateChange(float percent) {
        mRate = percent;
    }

    // 0 on success, -1 on failure
    public int processFile(String in, String out) {
        // Percent changes become factors. Tempo +50 gives t 1.5, rate -20 gives r 0.8, and pitch
        // +12 semitones gives p 2.0.
        double t = 1 + mTempo / 100.0, p = Math.pow(2, mPitch / 12.0), r = 1 + mRate / 100.0;
        // Written with negation so that NaN is rejected too. A change of -100 percent or less
        // would give a zero or negative factor.
        if (!(t > 0) || !(r > 0)) {
            Log.e(TAG, "invalid tempo/rate change: " + mTempo + "/" + mRate);
            return -1;
        }
        try {
            RandomAccessFile f = new RandomAccessFile(in, "r");
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            f.close();
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            if (b.length < 12 || !id(b, 0).equals("RIFF") || !id(b, 8).equals("WAVE"))
                throw new IOException("not a RIFF/WAVE file");
            int fmt = 0, ch = 0, rate = 0, bits = 0, dataOff = -1, dataLen = 0;
            // Chunks are walked from just after the 12-byte RIFF header, and unknown chunks are
            // skipped. The walk stops at the first data chunk, so a fmt chunk placed after it is
            // never read.
            for (int off = 12; off + 8 <= b.length; ) {
                long size = bb.getInt(off + 4) & 0xffffffffL;
                int body = off + 8;
                if (id(b, off).equals("fmt ") && body + 16 <= b.length) {
                    fmt = bb.getShort(body) & 0xffff;
                    ch = bb.getShort(body + 2);
                    rate = bb.getInt(body + 4);
                    bits = bb.getShort(body + 14);
                } else if (id(b, off).equals("data")) {
                    dataOff = body;
                    // Clamped to what the file holds, so a truncated file or an oversized length
                    // field still reads the bytes present.
                    dataLen = (int) Math.min(size, b.length - body);
                    break;
                }
                // Chunk bodies are padded to even length, hence size & 1. Clamping to the file
                // length ends the loop on an oversized size.
                off = (int) Math.min(b.length, body + size + (size & 1));
            }
            // Besides plain PCM, format 0xFFFE (extensible) is accepted when it carries 16-bit
            // samples.
            if ((fmt != 1 && fmt != 0xFFFE) || bits != 16 || ch < 1 || rate <= 0 || dataOff < 0)
                throw new IOException("not 16-bit PCM (format " + fmt + ", " + bits + " bits, " + ch + " channels)");
            // A trailing partial frame is dropped. Example: 10 bytes of stereo data give 2 frames.
            int n = dataLen / (2 * ch);
            float[][] x = new float[ch][n];
            for (int i = 0; i < n; i++)
                for (int c = 0; c < ch; c++)
                    x[c][i] = bb.getShort(dataOff + 2 * (i * ch + c));

            float[][] y = resample(stretch(x, rate, p / t), p * r);

            int m = y[0].length;
            ByteBuffer ob = ByteBuffer.allocate(44 + m * ch * 2).order(ByteOrder.LITTLE_ENDIAN);
            ob.put(PcmToWavUtil.header((long) m * ch * 2, rate, ch, 16));
            // Rounded and clamped so that out-of-range values saturate instead of wrapping when
            // cast to short.
            for (int i = 0; i < m; i++)
                for (int c = 0; c < ch; c++)
                    ob.putShort((short) Math.max(-32768, Math.min(32767, Math.round(y[c][i]))));
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(ob.array());
            fos.close();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "processFile failed: " + e);
            return -1;
        }
    }

    private static String id(byte[] b, int off) {
        return new String(b, off, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    // WSOLA: length x s, pitch unchanged. 40 ms Hann frames, 50% overlap, +/-10 ms search.
    private static float[][] stretch(float[][] x, int rate, double s) {
        int n = x[0].length;
        if (Math.abs(s - 1) < 1e-6 || n == 0)
            return x;
        // hs is a 20 ms hop, len a 40 ms frame and d the 10 ms search radius. At 44100 Hz these
        // are 882, 1764 and 441.
        int hs = Math.max(1, rate / 50), len = 2 * hs, d = Math.max(1, rate / 100);
        // The output advances hs per frame while the input advances hs/s. At s 2.0 and 44100 Hz,
        // 441 new input samples are read per 882 written.
        double ha = hs / s;
        int outLen = (int) Math.round(n * s), frames = outLen / hs + 2;
        // padLen covers the last frame's nominal start plus the search radius and one frame
        // length, with zeros past n.
        int padLen = (int) (frames * ha) + d + len + 2;
        float[] mono = new float[padLen];
        float[][] xp = new float[x.length][];
        // One extra hop of room lets the last frame's second half fit before the result is cut to
        // outLen.
        float[][] y = new float[x.length][frames * hs + hs];
        // mono sums the channels and drives the alignment search, so every channel uses the same
        // frame positions and the channels stay in sync.
        for (int c = 0; c < x.length; c++) {
            xp[c] = Arrays.copyOf(x[c], padLen);
            for (int i = 0; i < n; i++)
                mono[i] += x[c][i];
        }
        double[] w = new double[len];
        // A periodic Hann window. Two copies shifted by hs sum to 1, so the 50 percent overlap-add
        // keeps the level.
        for (int i = 0; i < len; i++)
            w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / len);
        int prev = 0;
        for (int k = 0; k < frames; k++) {
            int nom = (int) Math.round(k * ha);
            // Each later frame starts where it best continues the previous one. prev + hs is the
            // input that naturally follows the previous frame's overlapping half.
            int pos = k == 0 ? 0 : search(mono, prev + hs, nom, d, hs);
            // The first frame's leading half gets weight 1 because no earlier frame overlaps it.
            for (int c = 0; c < x.length; c++)
                for (int i = 0; i < len; i++)
                    y[c][k * hs + i] += (k == 0 && i < hs ? 1 : w[i]) * xp[c][pos + i];
            prev = pos;
        }
        // Trimmed to round(n * s) samples.
        for (int c = 0; c < y.length; c++)
            y[c] = Arrays.copyOf(y[c], outLen);
        return y;
    }

    // input start near nom whose first hs samples best match (normalized) those at target
    private static int search(float[] m, int target, int nom, int d, int hs) {
        // The lower bound is kept at or above 0. The upper end nom + d relies on the zero padding.
        int lo = Math.max(0, nom - d), best = nom;
        double e = 0, bestScore = -Double.MAX_VALUE;
        // e holds the energy of the candidate's first hs samples. It is slid one sample per step,
        // so each score costs only one dot product.
        for (int i = 0; i < hs; i++)
            e += m[lo + i] * m[lo + i];
        for (int pos = lo; pos <= nom + d; pos++) {
            double c = 0;
            for (int i = 0; i < hs; i++)
                c += m[target + i] * m[pos + i];
            // The correlation is divided by the candidate's root energy, and the target's energy
            // is left out because it is the same for every candidate. Math.max and the 1e-9 keep
            // the root real and nonzero on silence or after small rounding drift.
            double score = c / Math.sqrt(Math.max(e, 0) + 1e-9);
            if (score > bestScore) {
                bestScore = score;
                best = pos;
            }
            e += m[pos + hs] * m[pos + hs] - m[pos] * m[pos];
        }
        return best;
    }

    // length / f, pitch x f
    private static float[][] resample(float[][] x, double f) {
        int n = x[0].length;
        if (Math.abs(f - 1) < 1e-6 || n == 0)
            return x;
        // The output length is truncated: 1000 samples at f 1.5 give 666.
        int m = (int) (n / f);
        float[][] y = new float[x.length][m];
        for (int c = 0; c < x.length; c++)
            for (int j = 0; j < m; j++) {
                // Output sample j reads input position j * f, interpolating between its two
                // neighbours. The last input sample repeats when no neighbour follows it.
                double src = j * f;
                int i = (int) src;
                float a = x[c][i], b = i + 1 < n ? x[c][i + 1] : a;
                y[c][j] = (float) (a + (b - a) * (src - i));
            }
        return y;
    }
}
