/*
 * An audio focus listener that only writes to logcat. Every change is logged with its raw code,
 * and each of the four known focus kinds gets a second line naming its constant. Other codes
 * produce just the first line, and nothing pauses or ducks playback.
 */
package com.fentatra.voice;

import android.media.AudioManager;
import android.util.Log;

// Logs the app's audio focus changes, like the modules' listeners.
public class MyOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
  private static final String TAG = "MyOnAudioFocus";

  @Override
  public void onAudioFocusChange(int focusChange) {
    Log.d(TAG, "focusChange=" + focusChange);
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT=" + focusChange);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK=" + focusChange);
    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      Log.d(TAG, "AUDIOFOCUS_GAIN=" + focusChange);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      Log.d(TAG, "AUDIOFOCUS_LOSS=" + focusChange);
    }
  }
}
