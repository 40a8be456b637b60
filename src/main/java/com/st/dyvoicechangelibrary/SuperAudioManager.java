/*
 * Records microphone audio to a file on a background thread and plays files back with a single
 * MediaPlayer. startRecord opens an AudioRecord at 44.1 kHz mono 16-bit, and a worker thread
 * copies each chunk it reads into the file until the volatile mRecording flag is cleared.
 * stopRecord clears that flag, joins the worker and only then releases the recorder, so the file
 * is complete once stopRecord returns. The file holds raw PCM bytes with no header. The public
 * methods lock the instance, and the completion listener takes the same lock before it releases
 * its player.
 */
package com.st.dyvoicechangelibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class SuperAudioManager {
    private static final String TAG = SuperAudioManager.class.getSimpleName();
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    /**
     * The worker reads this flag on every loop pass without the lock, which is why it is volatile;
     * clearing it lets the worker finish its current read and leave the loop.
     */
    private volatile boolean mRecording;
    private MediaPlayer mPlayer;

    public synchronized void startRecord(final String path) {
        if (mRecording) {
            Log.w(TAG, "already recording");
            return;
        }
        // A non-positive result is a platform error code, so the method returns without building a
        // recorder or changing any state.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0) {
            Log.e(TAG, "AudioRecord.getMinBufferSize failed: " + bufferSize);
            return;
        }
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        // The worker holds its own reference, so stopRecord nulling mAudioRecord does not touch
        // the loop that is running.
        final AudioRecord record = mAudioRecord;
        mRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read is at least 1024 bytes, e.g. a reported minimum of 512 is raised to
                // 1024 while a larger minimum is used as it is.
                byte[] buffer = new byte[Math.max(bufferSize, 1024)];
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    record.startRecording();
                    while (mRecording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // Only a positive count is written; zero or a negative error code from
                        // read is skipped and the loop checks the flag again.
                        if (read > 0)
                            fos.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "record failed: " + e);
                } finally {
                    try {
                        // This runs on every exit path, including when the file could not be
                        // opened; an IllegalStateException is only logged so the stream below
                        // still gets closed.
                        record.stop();
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "stop: " + e);
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, "close: " + e);
                        }
                    }
                }
            }
        }, "SuperAudioRecord");
        mRecordThread.start();
    }

    public synchronized void stopRecord() {
        // The flag is cleared before the join so the worker can see it and end; joining first
        // would wait forever.
        mRecording = false;
        if (mRecordThread != null) {
            try {
                // Waits until the worker has stopped the recorder and closed the file, so the
                // release below does not overlap the worker's reads.
                mRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    public synchronized void play(String path) {
        // Only one player exists at a time: a new play releases the current one, even if it is
        // still playing.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The lock keeps this check from interleaving with play replacing mPlayer; a
                // player that has already been replaced is released without touching the field.
                synchronized (SuperAudioManager.this) {
                    mp.release();
                    if (mPlayer == mp)
                        mPlayer = null;
                }
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "play failed: " + e);
            player.release();
            mPlayer = null;
        }
    }
}
