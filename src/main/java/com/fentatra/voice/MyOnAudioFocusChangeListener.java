package com.fentatra.voice;

import android.media.AudioManager;
import android.util.Log;

public class MyOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
  private static final String TAG = "MyOnAudioFocus";

  @Override
  public void onAudioFocusChange(int focusChange) {
    Log.d(TAG, "focusChange=" + focusChange);
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        Log.d(TAG, "AUDIOFOCUS_GAIN=" + focusChange);
        break;
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT=" + focusChange);
        break;
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        Log.d(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK=" + focusChange);
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        Log.d(TAG, "AUDIOFOCUS_LOSS=" + focusChange);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT=" + focusChange);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK=" + focusChange);
        break;
      default:
        Log.d(TAG, "unknown focus change=" + focusChange);
    }
  }
}
