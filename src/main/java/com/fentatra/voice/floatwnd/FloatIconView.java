/*
 * Shows a draggable icon in its own overlay window and turns taps on it into directory-data
 * requests. show() builds layout parameters at the saved position and hands the inflated view to
 * FloatWndMgr. The touch listener then moves the window with the finger and saves each new
 * position, so a later show() reopens the window where it was left. show() must run before any
 * touch, because the listener reads params. A tap asks DataMgr for directory data, guarded by a
 * static lock that instances of this class share.
 */
package com.fentatra.voice.floatwnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.fentatra.voice.R;

public class FloatIconView extends FrameLayout {
    private Context context = null;
    private View wndView = null;
    private ImageView imageView = null;
    /**
     * Last window position; starts at (100, 100) and is changed by each drag step and by
     * updatePos.
     */
    private int savePosX = 100;
    private int savePosY = 100;
    /**
     * Raw screen point of the last ACTION_DOWN, used to measure how far a gesture travelled.
     */
    private int downPosX = 0;
    private int downPosY = 0;
    private int touchX = 0;
    private int touchY = 0;
    private int x = 0;
    private int y = 0;
    private volatile boolean moved = false;
    /**
     * Time in ms of the last click, or of construction; it gates the rule that lets a small drag
     * count as a tap.
     */
    private long clickTickCount = 0;
    private WindowManager.LayoutParams params = null;
    private Handler floatServiceHandler = null;
    public static volatile int reqestData = 0;
    public static volatile int reqestDataCount = 0;

    @SuppressLint("InflateParams")
    public FloatIconView(@NonNull Context context, Handler floatServiceHandler) {
        super(context);
        this.floatServiceHandler = floatServiceHandler;
        this.context = context.getApplicationContext();
        // Inflated without a parent because it goes into its own overlay window, not into this
        // FrameLayout.
        wndView = LayoutInflater.from(context).inflate(R.layout.float_entry, null);
        imageView = wndView.findViewById(R.id.float_entry_icon);
        imageView.setOnTouchListener(touchListener);
        clickTickCount = System.currentTimeMillis();
    }

    public void show() {
        if (null == wndView)
            return;
        params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = getSavePosX();
        params.y = getSavePosY();
        // From Android 8.0, windows over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // The window never takes focus and lets touches outside it reach whatever lies below.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        FloatWndMgr.getInstance().addView(wndView, params);
    }

    public void hide() {
        if (null != wndView)
            FloatWndMgr.getInstance().removeView(wndView);
    }

    public int getSavePosX() {
        return savePosX;
    }

    public int getSavePosY() {
        return savePosY;
    }

    /**
     * Only stores the position; a window already shown does not move until the next show().
     */
    public void updatePos(int x, int y) {
        setSavePosX(x);
        setSavePosY(y);
    }

    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    downPosX = x;
                    downPosY = y;
                    // Offset from the finger to the window origin. For example, a window at x=100
                    // touched at raw x=130 gives touchX=-30, so moving the finger to 200 places
                    // the window at 170.
                    touchX = params.x - x;
                    touchY = params.y - y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    updatePosition(event);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        // 点击事件
                        onClick(view);
                    } else {
                        // 移动事件
                        int scrolledX = (int) event.getRawX() - downPosX;
                        int scrolledY = (int) event.getRawY() - downPosY;
                        long tickCountDiff = System.currentTimeMillis() - clickTickCount;
                        // An UP after movement still counts as a tap when the finger ends under 5
                        // pixels from its down point on both axes and at least 800 ms have passed
                        // since the last click. A 3-pixel jitter 1 s after a click fires onClick,
                        // while the same jitter 0.5 s after only repositions the window.
                        if ((5 > Math.abs(scrolledX)) && (5 > Math.abs(scrolledY)) && (800 <= (tickCountDiff))) {
                            onClick(view);
                        } else {
                            updatePosition(event);
                        }
                    }
                    break;
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    };

    private void updatePosition(MotionEvent event) {
        x = (int) event.getRawX();
        y = (int) event.getRawY();
        params.x = x + touchX;
        params.y = y + touchY;
        FloatWndMgr.getInstance().updateView(wndView, params);
        setSavePosX(params.x);
        setSavePosY(params.y);
    }

    private void onClick(View view) {
        // Stamped on every click, including ignored ones, which restarts the 800 ms wait used by
        // the drag-as-tap rule.
        clickTickCount = System.currentTimeMillis();
        // Only one request at a time; the lock is released after a few ignored clicks.
        if(0 == reqestData) {
            reqestData = 1;
            reqestDataCount = 1;
            // A negative result from requestDirData frees the lock at once so the next tap can
            // retry.
            if(0 > DataMgr.getInstance().requestDirData())
                reqestData = 0;
        } else {
            // Same count as the directory rows: the fourth click after taking the lock frees it
            // without a request, and the fifth requests again.
            reqestDataCount++;
            if(4 == reqestDataCount) {
                reqestData = 0;
                reqestDataCount = 0;
            }
        }
    }

    private void setSavePosX(int posX) {
        this.savePosX = posX;
    }

    private void setSavePosY(int posY) {
        this.savePosY = posY;
    }

    private void sendFloatServiceMessage(int what, int arg1) {
        Message message;
        if (null != floatServiceHandler) {
            message = new Message();
            message.what = what;
            message.arg1 = arg1;
            floatServiceHandler.sendMessage(message);
        }
    }
}
