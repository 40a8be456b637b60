/*
 * React Native module that plays one audio file at a time through the BASS library. The
 * constructor starts BASS output at FREQ Hz and gets the system AudioManager. SetAudioFilePath
 * reads a whole file into direct memory, optionally XORs it with a repeating key, and keeps the
 * resulting BASS stream handle in chan. Play, Pause, Resume, Stop, GetLength and GetCurrentPos all
 * act on that handle, and each does nothing or reports "0" while chan is 0. Play2 only requests
 * audio focus, and onAudioFocusChange restarts the stream when focus is lost transiently.
 * onHostDestroy frees BASS.
 */
package com.st.dyvoicechangelibrary;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.un4seen.bass.BASS;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class AudioUtilModule extends ReactContextBaseJavaModule implements

        LifecycleEventListener,
        AudioManager.OnAudioFocusChangeListener
{
    /**
     * Output sample rate in Hz, passed to BASS_Init.
     */
    static final int FREQ = 44100;
    private static final String TAG = AudioUtilModule.class.getSimpleName();
    private Context mContext;
    private AudioManager mAudioManager = null;
    /**
     * Runnable that gives up audio focus, using the owning module as the listener to abandon.
     */
    private TimerTask mTimerTask = new TimerTask(AudioUtilModule.this);
    /**
     * Handle of the current BASS stream. A value of 0 means nothing is loaded, and every playback
     * method checks for 0 before calling BASS.
     */
    int chan;

    private class TimerTask implements Runnable {
        private AudioUtilModule mOwner;

        public TimerTask(AudioUtilModule owner) {
            mOwner = owner;
        }

        public void run() {
            Log.d(TAG, "Wait AudioFocus Timeout");
            if (mAudioManager != null && mOwner != null)
                mAudioManager.abandonAudioFocus(mOwner);
        }
    }

    public AudioUtilModule(ReactApplicationContext context) {
        super(context);

        mContext =context;

        ReactApplicationContext reactContext = getReactApplicationContext();

        mAudioManager = (AudioManager)reactContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
            Log.d(TAG, "get audio service object successfully!");
        else
            Log.d(TAG, "get audio service object successfully!");

        // an already initialized device is not an error
        if (!BASS.BASS_Init (-1, FREQ, 0) && BASS.BASS_ErrorGetCode () != BASS.BASS_ERROR_ALREADY)
        {
            // A failed init is only logged with the BASS error code, so construction still
            // completes and the module is still registered.
            Error ("Can't initialize output device");
        }
    }

    // 延时函数
    private void delay(int mSec) {
        // Blocks the calling thread for mSec milliseconds. If the thread is interrupted, the stack
        // trace is printed and the method returns early.
        try {
            Thread.currentThread();
            Thread.sleep(mSec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the array into a new direct buffer and flips it, so position is 0 and limit is the
     * array length, ready to be read from the start.
     */
    public static ByteBuffer byte2Byffer(byte[] bytes) {
        ByteBuffer buff = ByteBuffer.allocateDirect(bytes.length); // BASS reads direct memory only
        buff.put(bytes);
        buff.flip();
        return buff;
    }

    /**
     * Expects a buffer that has just been written to. flip makes the written range readable, then
     * each byte is copied out. Example: after a 10-byte read, position is 10, flip gives position
     * 0 and limit 10, and the result is a 10-byte array. The buffer's position ends at its limit.
     */
    public static byte[] bytebuffer2ByteArray(ByteBuffer buffer) {
        buffer.flip();
        byte[] bs = new byte[buffer.limit() - buffer.position()];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = buffer.get();
        }
        return bs;
    }

    void showToast(String msg)
    {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    void Error(String es)
    {
        // Adds the last BASS error code to the message, e.g. "Can't initialize output device"
        // followed by "(error code: N)" on the next line.
        String s= String.format("%s\n(error code: %d)", es, BASS.BASS_ErrorGetCode());
        Log.w(TAG, s);
    }

    @ReactMethod
    public void SetAudioFilePath(String path, Boolean bEncryption) throws IOException {
        // Repeating XOR key, converted to bytes with the platform default charset.
        byte[] encryPass = "(*()_)+_SF_TMC@#$&%^".getBytes();

        if (path == null)
            return;

        // Frees the previous stream before loading the new one, so at most one stream is held.
        // chan stays 0 if opening or reading the new file then throws.
        if (chan != 0)
        {
            BASS.BASS_StreamFree (chan);
            chan = 0;
        }

        FileInputStream fis = new FileInputStream(path);
        FileChannel fc = fis.getChannel();
        // The file size is cast to int because the whole file goes into one buffer.
        int length = (int)fc.size();

        ByteBuffer buff = ByteBuffer.allocateDirect(length); //直接内存

        // One read fills the buffer and leaves its position at the number of bytes read, which
        // bytebuffer2ByteArray relies on.
        fc.read(buff);

        if (bEncryption) {
            // XOR the file contents with the repeating key
            byte[] ba = bytebuffer2ByteArray(buff);
            // Byte i is XORed with key byte i % key length. For a key of k bytes, file byte k + 2
            // uses key byte 2. Applying the same XOR twice restores the original bytes.
            for (int i = 0; i < length; i++) {
                ba[i] ^= encryPass[i % encryPass.length];
            }

            ByteBuffer buff2 = byte2Byffer(ba);

            // The stream is created over the decoded in-memory copy, from offset 0 for the
            // buffer's full limit.
            chan = BASS.BASS_StreamCreateFile(buff2, 0, buff2.limit(), 0);
            // clear only resets position and limit; the bytes stay in the buffer.
            buff2.clear();
        }
        else
        {
            chan = BASS.BASS_StreamCreateFile(buff, 0, buff.limit(), 0);
        }
        buff.clear();

        fc.close();
        fis.close();

    }

    @ReactMethod
    public void Play(int time) {
        // time is in seconds, so 3 blocks the calling thread for 3000 ms before playback starts.
        if (time != 0)
            delay( time * 1000);

        if(chan != 0)
        {
            // Passing true restarts the stream from the beginning.
            BASS.BASS_ChannelPlay(chan, true);
        }
    }

    @ReactMethod
    public void Play2() {
        // Only requests focus. Nothing plays on a grant; the stream is started in
        // onAudioFocusChange on a transient loss.
        int requestResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d(TAG, "requestAudioFocus successfully!");
        else
            Log.d(TAG, "requestAudioFocus failed!");
    }

    @ReactMethod
    public void Pause() {
        if (chan != 0)
            BASS.BASS_ChannelPause(chan);
    }

    @ReactMethod
    public void Resume() {
        // Passing false continues from the paused position.
        if (chan != 0)
            BASS.BASS_ChannelPlay(chan, false);
    }

    @ReactMethod
    public void Stop() {
        if (chan != 0)
            BASS.BASS_ChannelStop(chan);
    }

    @ReactMethod
    public void GetLength(Callback callback) {
        if (chan != 0) {
            // Mode 0 asks for the length in bytes. It is sent to JavaScript as a decimal string,
            // and "0" is sent when no stream is loaded.
            long len = BASS.BASS_ChannelGetLength(chan, 0);

            String number = Long.toString(len);
            callback.invoke(number);
        }
        else
        {
            callback.invoke("0");
        }
    }

    @ReactMethod
    public void GetCurrentPos(Callback callback) {
        if (chan != 0) {
            // A position is reported only while BASS reports the channel as active, so a stopped
            // stream reports "0".
            if (BASS.BASS_ChannelIsActive(chan) != 0) {
                long pos = BASS.BASS_ChannelGetPosition(chan, 0);
                String number = Long.toString(pos);
                callback.invoke(number);
            } else {
                callback.invoke("0");
            }
        }
        else
        {
            callback.invoke("0");
        }
    }

    // export module to react native
    @Override
    public Map<String, Object> getConstants() {
        // Constants that React Native exposes on the JavaScript module object.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("AudioUtilModuleName", "AudioUtilModule");

        return constants;
    }

    @Override
    public String getName() {
        // The module is registered in JavaScript under the simple class name, "AudioUtilModule".
        return TAG;
    }

    // LifecycleEventListener
    @Override
    public void onHostResume() {
        Log.i(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.i(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.i(TAG, "onHostDestroy");
        // Releases BASS when the host is destroyed. chan keeps its old handle value.
        BASS.BASS_Free();
    }

    // AudioManager.OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "focusChange=" + focusChange);

        // On a transient loss, focus is given back and the stream is restarted from the start. All
        // other focus changes are only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT=" + focusChange);

            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(this);

            if (chan != 0)
            {
                BASS.BASS_ChannelPlay(chan, true);
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK=" + focusChange);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.d(TAG, "AUDIOFOCUS_GAIN=" + focusChange);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d(TAG, "AUDIOFOCUS_LOSS=" + focusChange);
        }
    }
}
