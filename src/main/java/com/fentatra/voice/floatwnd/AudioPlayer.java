package com.fentatra.voice.floatwnd;

import android.util.Log;

import com.st.dyvoicechangelibrary.AudioUtilModule;
import com.un4seen.bass.BASS;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * One BASS stream for the float window's voices; like AudioUtilModule but returning values.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    /**
     * Created eagerly. All callers share this one stream handle.
     */
    private static AudioPlayer instance = new AudioPlayer();
    private static final byte[] ENCRYPT_KEY = "(*()_)+_SF_TMC@#$&%^".getBytes();
    // Polled by SoundPlayer's thread.
    private volatile int chan = 0;

    public static AudioPlayer getInstance() {
        return instance;
    }

    /**
     * -1 selects the default output device, at 44100 Hz.
     */
    public void init() {
        // An already initialised device is not an error.
        if (!BASS.BASS_Init(-1, 44100, 0) && BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ALREADY)
            Log.w(TAG, "Can't initialize output device (error code: " + BASS.BASS_ErrorGetCode() + ")");
    }

    /**
     * Synchronized, so two loads cannot interleave. The old stream is freed first, so a failed
     * load leaves chan 0 and Play, GetLength and GetCurrentPos act as if nothing is loaded. A null
     * path keeps the current stream.
     */
    public synchronized void SetAudioFilePath(String path, boolean isEncrypt) throws IOException {
        if (null == path)
            return;
        if (0 != chan) {
            BASS.BASS_StreamFree(chan);
            chan = 0;
        }
        FileInputStream fis = new FileInputStream(path);
        FileChannel fc = fis.getChannel();
        try {
            int length = (int) fc.size();
            ByteBuffer buff = ByteBuffer.allocateDirect(length);
            fc.read(buff);
            if (isEncrypt) {
                // XOR with the repeating key, as AudioUtilModule does.
                byte[] ba = AudioUtilModule.bytebuffer2ByteArray(buff);
                for (int i = 0; i < ba.length; i++) {
                    // Byte i uses key byte i % key length. XOR is its own inverse, so the same
                    // loop both encodes and decodes.
                    ba[i] ^= ENCRYPT_KEY[i % ENCRYPT_KEY.length];
                }
                ByteBuffer buff2 = AudioUtilModule.byte2Byffer(ba);
                chan = BASS.BASS_StreamCreateFile(buff2, 0, buff2.limit(), 0);
            } else {
                // Same limit as AudioUtilModule passes; flipped so the data starts at position 0.
                buff.flip();
                chan = BASS.BASS_StreamCreateFile(buff, 0, buff.limit(), 0);
            }
            if (0 == chan)
                Log.w(TAG, "Can't create stream (error code: " + BASS.BASS_ErrorGetCode() + ")");
        } finally {
            fc.close();
            fis.close();
        }
    }

    /**
     * Length in bytes, or 0 with no stream. chan is copied once so a concurrent load cannot change
     * it between the check and the call.
     */
    public long GetLength() {
        int c = chan;
        return (0 != c) ? BASS.BASS_ChannelGetLength(c, 0) : 0;
    }

    /**
     * Blocks the calling thread for the delay. An interrupt cuts the wait short, and playback
     * still starts from the beginning.
     */
    public void Play(int seconds) {
        if (0 != seconds) {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int c = chan;
        if (0 != c)
            BASS.BASS_ChannelPlay(c, true);
    }

    // -1 with no stream or once playback is over, else the position in bytes.
    public long GetCurrentPos() {
        int c = chan;
        if (0 == c || 0 == BASS.BASS_ChannelIsActive(c))
            return -1;
        return BASS.BASS_ChannelGetPosition(c, 0);
    }
}
