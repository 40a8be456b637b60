/*
 * React Native module for recording, playing, converting and pitch-shifting voice audio. Recording
 * and playback calls are passed to a SuperAudioManager made in the constructor. doPcmToWav wraps
 * raw PCM in a WAV file with fixed 44100 Hz mono 16-bit parameters, and doVoiceChange runs
 * SoundTouch from one file to another. playAudio2 saves a path in mPath and requests audio focus,
 * and onAudioFocusChange plays that path on a transient focus loss. The remaining methods are test
 * helpers and lifecycle logging.
 */
package com.st.dyvoicechangelibrary;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DyVoiceChangeNative extends ReactContextBaseJavaModule implements
        LifecycleEventListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = DyVoiceChangeNative.class.getSimpleName();

    private Context mContext;
    private SuperAudioManager mSuperAudioManager;

    public DyVoiceChangeNative(ReactApplicationContext context) {
        super(context);

        mContext  = context;

        mSuperAudioManager = new SuperAudioManager();


        ReactApplicationContext reactContext = getReactApplicationContext();

        // mAudioManager is declared further down with a null initializer. Field initializers run
        // before this constructor body, so the value set here is kept.
        mAudioManager = (AudioManager)reactContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
            Log.d(TAG, "get audio service object successfully!");
        else
            Log.d(TAG, "get audio service object successfully!");
    }

    // export module to react native
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("ByModuleName", "DyVoiceChangeNative");

        return constants;
    }

    @ReactMethod
    public void TestPromises(Boolean flag, Promise promise) {
        // A true flag resolves with "true"; a false flag rejects with the message "false".
        if (flag) {
            promise.resolve(flag.toString());
        }
        else
        {
            promise.reject(flag.toString());
        }
    }

    @ReactMethod
    public void GetNativeClass(Callback callback) {
        // Sends the module's name, "DyVoiceChangeNative".
        callback.invoke(TAG);
    }

    @ReactMethod
    public void TestToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @ReactMethod
    public void startRecordAudio(String filePath) {
        Log.v(TAG, "startRecordAudio...");

        if (mSuperAudioManager != null) {
            // An empty path is logged and ignored.
            if (filePath.isEmpty()) {
                Log.e(TAG, "file path is empty!");
                return;
            }

            mSuperAudioManager.startRecord(filePath);
        }
    }

    @ReactMethod
    public void stopRecordAudio() {
        Log.v(TAG, "stopRecordAudio...");

        if (mSuperAudioManager != null) {
            mSuperAudioManager.stopRecord();
        }
    }

    @ReactMethod
    public void playAudio(String filePath) {
        Log.v(TAG, "playAudio...");

        if (mSuperAudioManager != null) {
            if (filePath.isEmpty()) {
                Log.e(TAG, "file path is empty!");
                return;
            }

            mSuperAudioManager.play(filePath);
        }
    }

    // file played once audio focus is lost transiently
    private String mPath;

    private AudioManager mAudioManager = null;
    private TimerTask mTimerTask = new TimerTask(DyVoiceChangeNative.this);

    private class TimerTask implements Runnable {
        private DyVoiceChangeNative mOwner;

        public TimerTask(DyVoiceChangeNative owner) {
            mOwner = owner;
        }

        public void run() {
            Log.d(TAG, "Wait AudioFocus Timeout");
            if (mAudioManager != null && mOwner != null)
                mAudioManager.abandonAudioFocus(mOwner);
        }
    }

    @ReactMethod
    public void playAudio2(String filePath) {
        Log.d(TAG, "playAudio2...");

        // Saved before focus is requested so onAudioFocusChange can play it later.
        mPath = filePath;

        // A grant is only logged; playback waits for a transient loss.
        int requestResult = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d(TAG, "requestAudioFocus successfully!");
        else
            Log.d(TAG, "requestAudioFocus failed!");
    }


    @ReactMethod
    public void doPcmToWav(String pcmPath, String wavPath) {
        // Conversion runs only when mSuperAudioManager exists, although the converter does not use
        // it.
        if (mSuperAudioManager != null) {
            if (pcmPath.isEmpty() || wavPath.isEmpty()) {
                Log.e(TAG, "file path is empty!");
                return;
            }

            // The header parameters are fixed, so the PCM must be 44100 Hz mono 16-bit for the WAV
            // header to match its data.
            PcmToWavUtil pcmToWavUtil = new PcmToWavUtil(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            File pcmFile = new File(pcmPath);
            File wavFile = new File(wavPath);

            // Any existing WAV is deleted first, so the output is written to a fresh file.
            if (wavFile.exists()) {
                wavFile.delete();
            }

            pcmToWavUtil.pcmToWav(pcmFile.getAbsolutePath(), wavFile.getAbsolutePath());
        }
    }

    @ReactMethod
    public void doVoiceChange(String inputFile, String outputFile, float change, float pitch, float rate) {
        Log.v(TAG, "doVoiceChange...");

        // A new SoundTouch is made per call, so settings do not carry over between calls.
        SoundTouch mSoundTouch = new SoundTouch();

        // sets tempo, pitch and rate values

        mSoundTouch.setTempoChange(change);
        // pitch is in semitones; 12 raises the voice one octave.
        mSoundTouch.setPitchSemiTones(pitch);
        mSoundTouch.setRateChange(rate);

        // 处理文件
        Log.v(TAG, "process file " + inputFile);
        long start = System.currentTimeMillis();
        // Runs on the calling thread. The elapsed time is logged in seconds, so 1500 ms is logged
        // as 1.5.
        mSoundTouch.processFile(inputFile, outputFile);
        float duration = (System.currentTimeMillis() - start) * 0.001f;
        Log.i(TAG, "process file done, duration = " + duration);
    }


    @Override
    public String getName() {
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
    }

    // AudioManager.OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "focusChange=" + focusChange);

        // On a transient loss, focus is given back and the path saved by the last playAudio2 call
        // is played. All other focus changes are only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT=" + focusChange);

            if (mAudioManager != null)
                mAudioManager.abandonAudioFocus(this);

            if (mSuperAudioManager != null) {
                if (mPath.isEmpty()) {
                    Log.e(TAG, "file path is empty!");
                    return;
                }

                mSuperAudioManager.play(mPath);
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
