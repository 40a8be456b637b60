// Plain stand-in for the BASS audio library com.un4seen.bass (native, not served by any registry).
// It opens no audio device: streams are made from memory (a RIFF/WAVE header gives the byte rate
// and the data chunk, other bytes count as raw audio at 176400 bytes/s) and their position advances
// with wall-clock time while playing; a recording feeds its RECORDPROC with 16-bit PCM from a
// thread: the samples given to BASS_RecordSetInput first, then silence. Error codes are per thread.
package com.un4seen.bass;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    static final int RAW_BYTE_RATE = 176400; // 44100 Hz, 16-bit stereo

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    private static final Object LOCK = new Object();
    private static final ThreadLocal<Integer> sError = new ThreadLocal<>();
    private static final Map<Integer, Object> sChans = new HashMap<>();
    private static int sNextHandle = 1;
    private static boolean sInit, sRecInit;
    private static byte[] sInput;
    private static int sInputPos;

    private static final class Stream {
        final long len;
        final int rate, block;
        int state = BASS_ACTIVE_STOPPED;
        long base, startNanos;

        Stream(long len, int rate, int block) {
            this.len = len;
            this.rate = rate;
            this.block = block;
        }

        long pos() {
            if (state != BASS_ACTIVE_PLAYING) {
                return base;
            }
            long p = base + (System.nanoTime() - startNanos) * rate / 1000000000L;
            p -= p % block;
            if (p >= len) {
                p = len;
                base = len;
                state = BASS_ACTIVE_STOPPED;
            }
            return p;
        }
    }

    private static final class Rec implements Runnable {
        final int handle, rate, block;
        final RECORDPROC proc;
        final Object user;
        Thread thread;
        boolean paused, stopped;
        long activeNanos, lastNanos, fed;

        Rec(int handle, int rate, int block, RECORDPROC proc, Object user) {
            this.handle = handle;
            this.rate = rate;
            this.block = block;
            this.proc = proc;
            this.user = user;
        }

        @Override
        public void run() {
            while (true) {
                byte[] data = null;
                synchronized (LOCK) {
                    if (stopped) {
                        return;
                    }
                    long now = System.nanoTime();
                    if (!paused) {
                        activeNanos += now - lastNanos;
                        long due = activeNanos * rate / 1000000000L;
                        due -= due % block;
                        if (due > fed) {
                            data = new byte[(int) (due - fed)];
                            fed = due;
                            // samples given by the caller first, silence after them
                            if (sInput != null) {
                                int n = Math.min(data.length, sInput.length - sInputPos);
                                System.arraycopy(sInput, sInputPos, data, 0, n);
                                sInputPos += n;
                                if (sInputPos >= sInput.length) {
                                    sInput = null;
                                }
                            }
                        }
                    }
                    lastNanos = now;
                }
                if (data != null) {
                    ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    if (!proc.RECORDPROC(handle, buf, data.length, user)) {
                        synchronized (LOCK) {
                            stopped = true;
                            sChans.remove(handle);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static boolean ok() {
        sError.set(BASS_OK);
        return true;
    }

    private static boolean fail(int code) {
        sError.set(code);
        return false;
    }

    public static int BASS_ErrorGetCode() {
        Integer e = sError.get();
        return e == null ? BASS_OK : e;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        // No device is opened and device, freq and flags are ignored, so a device number BASS
        // would refuse with BASS_ERROR_DEVICE still succeeds here.
        synchronized (LOCK) {
            if (sInit) {
                return fail(BASS_ERROR_ALREADY);
            }
            sInit = true;
            return ok();
        }
    }

    /** Frees the output device and every stream. */
    public static boolean BASS_Free() {
        synchronized (LOCK) {
            if (!sInit) {
                return fail(BASS_ERROR_INIT);
            }
            sInit = false;
            List<Integer> streams = new ArrayList<>();
            for (Map.Entry<Integer, Object> e : sChans.entrySet()) {
                if (e.getValue() instanceof Stream) {
                    streams.add(e.getKey());
                }
            }
            for (Integer h : streams) {
                sChans.remove(h);
            }
            return ok();
        }
    }

    /**
     * Copies length bytes from absolute index offset of mem (its position and limit are ignored);
     * like the library, which reads the buffer's address, it takes direct buffers only.
     */
    public static int BASS_StreamCreateFile(ByteBuffer mem, long offset, long length, int flags) {
        // Unlike BASS, which reads this memory in place so it must stay valid until the stream is
        // freed, this stub copies the bytes, so later writes to mem are not heard. Flags are
        // ignored, and data BASS would refuse as an unknown format (BASS_ERROR_FILEFORM) still
        // makes a raw stream.
        synchronized (LOCK) {
            if (!sInit) {
                fail(BASS_ERROR_INIT);
                return 0;
            }
            if (mem == null || !mem.isDirect() || offset < 0 || length <= 0 || offset + length > mem.capacity()) {
                fail(BASS_ERROR_ILLPARAM);
                return 0;
            }
            byte[] b = new byte[(int) length];
            ByteBuffer d = mem.duplicate();
            ((Buffer) d).clear();
            ((Buffer) d).position((int) offset);
            d.get(b);
            Stream s = parseWave(b);
            if (s == null) {
                s = new Stream(b.length, RAW_BYTE_RATE, 4);
            }
            int h = sNextHandle++;
            sChans.put(h, s);
            ok();
            return h;
        }
    }

    // A stream for the data chunk of a RIFF/WAVE image, or null when it is not one.
    private static Stream parseWave(byte[] b) {
        if (b.length < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, block = 1;
        int p = 12;
        while (p + 8 <= b.length) {
            long size = bb.getInt(p + 4) & 0xffffffffL;
            int body = p + 8;
            if (tag(b, p, "fmt ") && body + 14 <= b.length) {
                rate = bb.getInt(body + 8);
                block = Math.max(1, bb.getShort(body + 12) & 0xffff);
            } else if (tag(b, p, "data")) {
                long avail = b.length - body;
                long len = size == 0 || size > avail ? avail : size;
                return rate > 0 ? new Stream(len, rate, block) : null;
            }
            p = (int) Math.min(b.length, body + size + (size & 1));
        }
        return null;
    }

    private static boolean tag(byte[] b, int at, String t) {
        for (int i = 0; i < 4; i++) {
            if (b[at + i] != t.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (LOCK) {
            if (!(sChans.get(handle) instanceof Stream)) {
                return fail(BASS_ERROR_HANDLE);
            }
            sChans.remove(handle);
            return ok();
        }
    }

    /** A stream at its end starts again from the beginning even without restart. */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c instanceof Stream) {
                Stream s = (Stream) c;
                long pos = s.pos();
                if (restart || pos >= s.len) {
                    pos = 0;
                }
                s.base = pos;
                s.startNanos = System.nanoTime();
                s.state = BASS_ACTIVE_PLAYING;
                return ok();
            }
            if (c instanceof Rec) {
                Rec r = (Rec) c;
                if (r.paused) {
                    r.paused = false;
                    r.lastNanos = System.nanoTime();
                }
                return ok();
            }
            return fail(BASS_ERROR_HANDLE);
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c instanceof Stream) {
                Stream s = (Stream) c;
                long pos = s.pos();
                if (s.state == BASS_ACTIVE_PAUSED) {
                    return fail(BASS_ERROR_ALREADY);
                }
                if (s.state != BASS_ACTIVE_PLAYING) {
                    return fail(BASS_ERROR_NOPLAY);
                }
                s.base = pos;
                s.state = BASS_ACTIVE_PAUSED;
                return ok();
            }
            if (c instanceof Rec) {
                Rec r = (Rec) c;
                if (r.paused) {
                    return fail(BASS_ERROR_ALREADY);
                }
                r.paused = true;
                return ok();
            }
            return fail(BASS_ERROR_HANDLE);
        }
    }

    /**
     * Stops a stream (its position goes back to 0). Stops and frees a recording: its thread is
     * joined first, so no RECORDPROC call runs after this returns.
     */
    public static boolean BASS_ChannelStop(int handle) {
        Rec r;
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c instanceof Stream) {
                Stream s = (Stream) c;
                s.state = BASS_ACTIVE_STOPPED;
                s.base = 0;
                return ok();
            }
            if (!(c instanceof Rec)) {
                return fail(BASS_ERROR_HANDLE);
            }
            r = (Rec) c;
            r.stopped = true;
            sChans.remove(handle);
        }
        join(r);
        return ok();
    }

    private static void join(Rec r) {
        if (r.thread == Thread.currentThread()) {
            return; // called from inside its own RECORDPROC: it ends when the callback returns
        }
        boolean interrupted = false;
        while (r.thread.isAlive()) {
            try {
                r.thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c instanceof Stream) {
                Stream s = (Stream) c;
                s.pos();
                ok();
                return s.state;
            }
            if (c instanceof Rec) {
                ok();
                return ((Rec) c).paused ? BASS_ACTIVE_PAUSED : BASS_ACTIVE_PLAYING;
            }
            fail(BASS_ERROR_HANDLE);
            return BASS_ACTIVE_STOPPED;
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c == null) {
                fail(BASS_ERROR_HANDLE);
                return -1;
            }
            if (mode != BASS_POS_BYTE || !(c instanceof Stream)) {
                fail(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ok();
            return ((Stream) c).len;
        }
    }

    /** Bytes played for a stream, bytes delivered so far for a recording. */
    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (LOCK) {
            Object c = sChans.get(handle);
            if (c == null) {
                fail(BASS_ERROR_HANDLE);
                return -1;
            }
            if (mode != BASS_POS_BYTE) {
                fail(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ok();
            return c instanceof Stream ? ((Stream) c).pos() : ((Rec) c).fed;
        }
    }

    public static boolean BASS_RecordInit(int device) {
        // device is ignored here; the library fails with BASS_ERROR_DEVICE for one that does not
        // exist.
        synchronized (LOCK) {
            if (sRecInit) {
                return fail(BASS_ERROR_ALREADY);
            }
            sRecInit = true;
            return ok();
        }
    }

    /** Frees the recording device, stopping (and joining) every recording. */
    public static boolean BASS_RecordFree() {
        List<Rec> recs = new ArrayList<>();
        synchronized (LOCK) {
            if (!sRecInit) {
                return fail(BASS_ERROR_INIT);
            }
            sRecInit = false;
            for (Object c : new ArrayList<>(sChans.values())) {
                if (c instanceof Rec) {
                    Rec r = (Rec) c;
                    r.stopped = true;
                    sChans.remove(r.handle);
                    recs.add(r);
                }
            }
        }
        for (Rec r : recs) {
            join(r);
        }
        return ok();
    }

    /** Samples (16-bit PCM) to feed the recordings before the silence; replaces any not yet fed. */
    public static void BASS_RecordSetInput(byte[] pcm) {
        // Not the library's BASS_RecordSetInput(input, flags, volume), which selects an input
        // source and its level; this one takes a copy of the samples themselves.
        synchronized (LOCK) {
            sInput = pcm == null || pcm.length == 0 ? null : pcm.clone();
            sInputPos = 0;
        }
    }

    /** Starts a 16-bit recording that calls proc about every 20 ms with the elapsed time's bytes. */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        // flags are ignored, while the library takes the sample format and the callback period
        // (100 ms by default) from them; a null proc fails here with BASS_ERROR_ILLPARAM, whereas
        // the library accepts it and leaves the data to be read with BASS_ChannelGetData.
        synchronized (LOCK) {
            if (!sRecInit) {
                fail(BASS_ERROR_INIT);
                return 0;
            }
            if (freq <= 0 || chans <= 0 || proc == null) {
                fail(BASS_ERROR_ILLPARAM);
                return 0;
            }
            int h = sNextHandle++;
            Rec r = new Rec(h, freq * chans * 2, chans * 2, proc, user);
            r.lastNanos = System.nanoTime();
            r.thread = new Thread(r, "BASS record " + h);
            r.thread.setDaemon(true);
            sChans.put(h, r);
            r.thread.start();
            ok();
            return h;
        }
    }
}
