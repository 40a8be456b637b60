/*
 * Wraps a CountDownTimer that posts the remaining whole seconds to a Handler on each tick and
 * posts PLAY_TICK_OVER when the timer finishes. The active flag gates both callbacks. start sets
 * it before starting the timer, while close only clears it, so a closed counter's timer keeps
 * running but sends nothing.
 */
package com.fentatra.voice.floatwnd;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

public class TimeCounter {
    private CountDownTimer countDownTimer = null;
    private int tickCount = 0;
    private int unitCount = 0;
    private volatile int active = 0;
    private volatile int done = 0;
    private VoiceModelAdapter.ViewHolder viewHolder = null;
    private Handler handler = null;

    public TimeCounter(int tickCount, int unitCount, Handler handler) {
        this.tickCount = tickCount;
        this.unitCount = unitCount;
        this.handler = handler;
        // tickCount is the total length and unitCount is the interval, both in milliseconds, in
        // the order CountDownTimer takes them.
        this.countDownTimer = new CountDownTimer(tickCount, unitCount) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (1 == active) {
                    // Integer division truncates, so 4999 ms remaining is shown as 4.
                    int tick = (int) (millisUntilFinished / 1000);
                    sendMessage(VoiceModelAdapter.PLAY_TICK_COUNT, tick);
                }
            }

            @Override
            public void onFinish() {
                // Clearing active first makes PLAY_TICK_OVER fire at most once per start.
                if (1 == active) {
                    active = 0;
                    sendMessage(VoiceModelAdapter.PLAY_TICK_OVER, 0);
                }
            }
        };
    }

    private void sendMessage(int what, int arg1) {
        if (null != handler) {
            Message message = new Message();
            message.what = what;
            message.arg1 = arg1;
            handler.sendMessage(message);
        }
    }


    public void start() {
        active = 1;
        countDownTimer.start();
    }

    public void close() {
        active = 0;
    }
}
