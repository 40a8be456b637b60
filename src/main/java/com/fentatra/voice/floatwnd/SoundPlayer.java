/*
 * Plays one audio file at a time through the shared AudioPlayer and tells a caller's Handler when
 * playback ends by posting PLAY_OVER. Each play call loads the file, starts it from position 0
 * when its length is positive, and spawns a thread that polls the playback position every 500 ms.
 * The playCount field, which those threads share, lets only the latest play report its end.
 */
package com.fentatra.voice.floatwnd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundPlayer {
    private static String TAG = "SoundPlayer";
    public final static int PLAYER_IDLE = 1;
    public final static int PLAYER_BUSY = 2;

    private volatile int status = PLAYER_IDLE;
    private long totalLength = 0;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SoundPlayer instance = new SoundPlayer();

    protected SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    private Handler handler = null;
    /**
     * Counts the plays, so a polling thread of an earlier play stops once a newer one started.
     */
    private volatile int playCount = 0;


    public void play(String archiveFile, boolean isEncrypt, Handler h) {
        // Replaces the previous handler; the polling thread of an earlier play sends nothing more.
        this.handler = h;
        // Captures this call's number before the thread starts, so the thread can compare it with
        // playCount to see whether a newer play has begun.
        final int play = ++playCount;
        try {
            status = PLAYER_BUSY;
            Log.d(TAG, "==== encrypty: " + isEncrypt + " filePath: " + archiveFile + " ====");
            AudioPlayer.getInstance().SetAudioFilePath(archiveFile, isEncrypt);
            totalLength = AudioPlayer.getInstance().GetLength();
            // A length of zero or less starts no playback and no polling thread, so no PLAY_OVER
            // is sent for it.
            if (totalLength > 0) {
                AudioPlayer.getInstance().Play(0);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls at most 60 times at 500 ms apart, which is about 30 seconds, so a
                        // longer clip still gets PLAY_OVER when the loop ends.
                        for (int k = 0; k < 60; k++) {
                            if (play != playCount) {
                                return;
                            }
                            Log.d(TAG, "===== play tick ====");
                            // A negative position is taken as the end of playback.
                            if (AudioPlayer.getInstance().GetCurrentPos() < 0 ) {
                                Log.d(TAG, "===== play over ====");
                                sendMessage(VoiceModelAdapter.PLAY_OVER);
                                return;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                sendMessage(VoiceModelAdapter.PLAY_OVER);
                            }
                        }
                        // Reports the end only when no newer play replaced this one during the
                        // last sleep.
                        if (play == playCount) {
                            sendMessage(VoiceModelAdapter.PLAY_OVER);
                        }
                    }
                });
                thread.start();
            }
        } catch (IOException e) {
            status = PLAYER_IDLE;
            e.printStackTrace();
        }
    }

    private boolean checkFileExists(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    private void sendMessage(int what) {
        if (null != handler) {
            Message message = new Message();
            message.what = what;
            handler.sendMessage(message);
        }
    }
}
