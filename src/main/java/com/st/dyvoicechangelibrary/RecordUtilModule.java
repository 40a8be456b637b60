/*
 * Records mono 16-bit PCM from the default input device through BASS and exposes recording,
 * playback and saving to React Native. Samples go into a direct little-endian byte buffer that
 * begins with a 44-byte WAVE header. Record switches between starting and stopping. Stopping fills
 * in the header sizes and opens that buffer as the playback stream chan, which Play, GetLength and
 * GetCurrentPos read. Save writes whatever the buffer holds so far to a .wav file, so it also
 * works during a recording. The recording callback can replace recbuf with a larger buffer, so
 * recbuf is shared between that callback and the bridge methods.
 */
package com.st.dyvoicechangelibrary;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class RecordUtilModule extends ReactContextBaseJavaModule implements LifecycleEventListener,AudioManager.OnAudioFocusChangeListener {
  private static final String TAG = RecordUtilModule.class.getSimpleName();
  static final int FREQ = 44100; // sample rate
  static final int CHANS = 1; // channels
  /**
   * Used as the size of the first buffer and as the extra room added each time the callback has to
   * grow the buffer.
   */
  static final int BUFSTEP = 200000; // memory allocation unit

  private String mNameExportVoice;
  private Context mContext;

  // display error messages
  void Error(String es) {
    String s = String.format("%s\n(error code: %d)", es, BASS.BASS_ErrorGetCode());
    Log.w(TAG, s);
  }

  // variables
  ByteBuffer recbuf; // recording buffer
  /**
   * A handle of 0 means no channel. A nonzero rchan means a recording is running, and a nonzero
   * chan means a finished recording can be played.
   */
  int rchan, chan; // recording channel, playback channel

  // start recording
  void StartRecording() {
    // The old playback stream reads from the old recbuf, so it is freed before that buffer is
    // replaced.
    if (chan != 0) {
      BASS.BASS_StreamFree(chan); // free old recording
      chan = 0;
    }

    // allocate initial buffer and make space for WAVE header
    recbuf = ByteBuffer.allocateDirect(BUFSTEP);
    recbuf.order(ByteOrder.LITTLE_ENDIAN);
    // These 20 bytes, the 16 format bytes and the 8 "data" bytes below add up to a 44-byte header.
    // The zero sizes at offsets 4 and 40 are filled in later by StopRecording or Save.
    recbuf.put(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0});
    recbuf.putShort((short) 1); // PCM format
    recbuf.putShort((CHANS == 2) ? (short)1 : (short)CHANS); // number of channels
    recbuf.putInt(FREQ); // sample rate
    // With FREQ 44100 and one channel this is 44100 * 2 * 1 = 88200 bytes per second.
    recbuf.putInt(FREQ * 2 * CHANS); // bytes per second
    recbuf.putShort((short) (2 * CHANS)); // block align
    recbuf.putShort((short) 16); // bits-per-sample
    recbuf.put(new byte[] {'d', 'a', 't', 'a', 0, 0, 0, 0}); // "data" chunk

    // From here on, recorded blocks arrive in RecordingCallback. If the start fails, rchan stays
    // 0, so the next Record call tries to start again.
    rchan = BASS.BASS_RecordStart(FREQ, CHANS, 0, RecordingCallback, 0);
    if (rchan == 0) {
      Error("Couldn't start recording");
    }
  }

  // stop recording
  void StopRecording() {
    BASS.BASS_ChannelStop(rchan); // stop recording
    rchan = 0;

    // complete the WAVE header
    ((Buffer) recbuf).limit(recbuf.position());
    // Offset 4 counts everything after the first 8 bytes, and offset 40 counts the samples. For
    // one second of audio the buffer holds 44 + 88200 = 88244 bytes, so 88236 goes to offset 4 and
    // 88200 goes to offset 40.
    recbuf.putInt(4, recbuf.position() - 8);
    recbuf.putInt(40, recbuf.position() - 44);

    // Create a stream from the recording
    chan = BASS.BASS_StreamCreateFile(recbuf, 0L, recbuf.limit(), 0);
  }

  // Recording callback
  BASS.RECORDPROC RecordingCallback = new BASS.RECORDPROC() {
    @Override
    public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
      try {
        // If the incoming block does not fit, put throws without writing any of it, so the whole
        // block can be written again after the buffer grows.
        recbuf.put(buffer);
      } catch (BufferOverflowException e) { // not enough space in buffer...
        ByteBuffer newbuf;
        try {
          // The new capacity holds the current data, this block and one more BUFSTEP. For example,
          // 199900 used plus 4000 incoming gives 403900.
          newbuf = ByteBuffer.allocateDirect(recbuf.position() + length + BUFSTEP); // extend it
        } catch (Error o) { // out of memory!
          // Stopping and logging are posted to the UI thread rather than done here. Returning
          // false tells BASS to end this recording.
          UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Error("Out of memory!");
              StopRecording();
            }
          });
          return false;
        }
        newbuf.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) recbuf).limit(recbuf.position());
        ((Buffer) recbuf).position(0);
        // The limit and position were set just above so that only the written bytes, header
        // included, are copied and the new buffer continues at the same offset.
        newbuf.put(recbuf); // copy the old recording into it
        recbuf = newbuf;
        recbuf.put(buffer); // copy the new data too
      }
      return true;
    }
  };

  @ReactMethod
  public void Record(){
    // The same call starts a recording when none is running and otherwise stops it.
    if (rchan == 0) {
      StartRecording();
    } else {
      StopRecording();
    }
  }

  @ReactMethod
  public void Pause(){
    // Pause and Resume only affect a running recording and do nothing when rchan is 0.
    if(rchan!=0) {
      BASS.BASS_ChannelPause(rchan);
    }
  }

  @ReactMethod
  public void Resume(){
    if(rchan!=0) {
      BASS.BASS_ChannelPlay(rchan, false);
    }
  }

  @ReactMethod
  public void Play(){
    if(chan!=0) {
      // Passing true restarts the stream from its beginning each time.
      BASS.BASS_ChannelPlay(chan, true);
    }
  }

  @ReactMethod
  public void Play2(){

    // Only requests audio focus and starts no playback itself. onAudioFocusChange replays chan on
    // a transient loss of focus.
    int result = mAudioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      Log.d(TAG,"requestAudioFocus successfully!");
    }else{
      Log.d(TAG,"requestAudioFocus failed!");
    }
  }

  @ReactMethod
  public void GetLength(Callback callback){
    if(chan!=0){
      // Byte counts go to JS as strings, and "0" is sent when there is no stream.
      callback.invoke(Long.toString(BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)));
    }else{
      callback.invoke("0");
    }
  }

  @ReactMethod
  public void GetCurrentPos(Callback callback){

    if(chan!=0) {
      // A stopped or finished stream reports "0" rather than its last position.
      if (BASS.BASS_ChannelIsActive(chan) != 0) {
        callback.invoke(Long.toString(BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)));
      } else {
        callback.invoke("0");
      }
    }else{
      callback.invoke("0");
    }
  }

  @ReactMethod
  public void Save(final Promise promise){
    if (recbuf == null) {
      promise.reject("没有录音");
      return;
    }
    // The name uses whole seconds since the epoch, so two saves within the same second write to
    // the same file.
    mNameExportVoice = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis()/1000));
    File file = new File(getDir(), mNameExportVoice);
    FileChannel out = null;
    try (FileOutputStream fos = new FileOutputStream(file)) {
      out = fos.getChannel();
      // a view of what is recorded so far, with its sizes: a running recording keeps its own position
      ByteBuffer data = recbuf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
      ((Buffer) data).flip();
      // After the flip, the limit equals the number of bytes recorded so far, so the sizes match
      // exactly what is written.
      data.putInt(4, data.limit() - 8);
      data.putInt(40, data.limit() - 44);
      out.write(data);
      out.close();
    } catch (IOException e) {
      Error("不能保存文件");
      promise.reject("不能保存文件");
      return;
    }
    if (file.exists() && file.isFile()) {
      promise.resolve(file.getAbsolutePath());
    }


  }

  /**
   * Returns the voice_effects folder under the app's internal files directory and creates it when
   * it is missing.
   */
  private File getDir() {
    String sdDir = getFilesDir();
    File files = new File(sdDir, "voice_effects");
    if (!files.exists()) {
      files.mkdirs();
    }
    return files;
  }

  public String getFilesDir(){
    return mContext.getFilesDir().getPath();
  }

  public RecordUtilModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContext = reactContext;
    // check the recording device
    if (!BASS.BASS_RecordInit(-1) && BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ALREADY) {
      Error("Can't initialize recording device");
    }
    // initialize default output device
    if (!BASS.BASS_Init(-1, FREQ, 0) && BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_ALREADY) {
      Error("Can't initialize output device");
    }

    mAudioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    if (mAudioManager != null) {
      Log.d(TAG, "get audio service object successfully!");
    } else {
      Log.d(TAG,"get audio service object successfully!");
    }

  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("RecordUtilModuleName", "RecordUtilModule");
    return constants;
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void onHostResume() {
    Log.i(TAG,"onHostResume");
  }

  @Override
  public void onHostPause() {
    Log.i(TAG,"onHostPause");
  }

  @Override
  public void onHostDestroy() {
    Log.i(TAG,"onHostDestroy");
    // Releases both the recording device and the output device, so BASS calls fail until a new
    // module initializes them again.
    BASS.BASS_RecordFree();
    BASS.BASS_Free();
  }

  void showToast(String msg){
    Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.BOTTOM, 0, 0);
    toast.show();
  }

  private AudioManager mAudioManager = null;

  /**
   * 处理音频焦点变化：短暂失去焦点时放弃焦点并重新播放录音，其他情况只记录日志
   * @param focusChange
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    Log.d(TAG, "focusChange=" + focusChange);
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT=" + focusChange);
      if (mAudioManager != null) {
        mAudioManager.abandonAudioFocus(this);
      }
      // 重新启动播放
      if(chan!=0) {
        BASS.BASS_ChannelPlay(chan, true);
      }
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK=" + focusChange);
    } else  if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      Log.d(TAG, "AUDIOFOCUS_GAIN=" + focusChange);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      Log.d(TAG, "AUDIOFOCUS_LOSS=" + focusChange);
    }
  }

  /**
   * When run, it gives up audio focus on behalf of the owning module, as it does when waiting for
   * focus has timed out.
   */
  private class TimerTask implements Runnable {
    private RecordUtilModule mOwner;

    public TimerTask(RecordUtilModule owner){
      mOwner = owner;
    }

    @Override
    public void run() {
      Log.d(TAG, "Wait AudioFocus Timeout");
      if ((mAudioManager != null) && (mOwner != null)){
        mAudioManager.abandonAudioFocus(mOwner);
      }

    }
  }

  private TimerTask mTimerTask = new TimerTask(this);


}
