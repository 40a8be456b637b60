/*
 * Shows the main floating panel: a draggable overlay window that lists directories from DataMgr
 * through a DirModelAdapter and has exit, hide and delay buttons. Button actions and directory
 * taps go as messages to the float service handler passed in. The directory list is filled once at
 * construction and refilled in place by refresh(), so the adapter always reads the same list
 * object. The delay value is static, so it survives recreating the panel and is shared by all
 * instances.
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
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.fentatra.voice.R;

import java.util.ArrayList;

public class FloatMainView extends FrameLayout {
    private Context context = null;
    private View wndView = null;
    private Button exit = null;
    private Button hide = null;
    private Button time = null;
    private int savePosX = 100;
    private int savePosY = 100;
    private int touchX = 0;
    private int touchY = 0;
    private int x = 0;
    private int y = 0;
    private boolean first = true;
    private WindowManager.LayoutParams params = null;
    private LoadMoreRecyclerView recyclerView = null;
    private DirModelAdapter dirModelAdapter = null;
    private ArrayList<DirModel> dirList = null;
    private Handler floatServiceHandler = null;
    /**
     * Delay in seconds shown on the time button; starts at 3, and the button handler only produces
     * values from 1 to 10.
     */
    public static int tickCount = 3;

    private final OnClickListener btnOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_exit:
                    // Exit closes the float window and reports the close; hide only shows the icon.
                    // Both pass 2, which this view uses as its own identifier.
                    sendFloatServiceMessage(FloatService.NOTIFY_MSG_CLOSE_FLOAT_WINDOW, 2);
                    // The close message is only queued, so this report runs before the handler
                    // processes it.
                    FloatWndMgr.getInstance().reportCloseData();
                    break;
                case R.id.btn_hide:
                    sendFloatServiceMessage(FloatService.NOTIFY_MSG_SHOW_ICON_VIEW, 2);
                    break;
                case R.id.btn_time:
                    // Cycles the delay through 1..10 seconds.
                    tickCount = (tickCount + 1) % 11;
                    if (0 == tickCount)
                        tickCount++;
                    time.setText(tickCount + "s\n延时");
                    break;
            }
        }
    };

    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // No tap detection here: each MOVE and UP moves the panel by the offset taken at DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    touchX = params.x - x;
                    touchY = params.y - y;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    updatePosition(event);
                    break;
            }
            return true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public FloatMainView(@NonNull Context context, Handler floatServiceHandler) {
        super(context);
        this.floatServiceHandler = floatServiceHandler;
        this.context = context.getApplicationContext();
        wndView = LayoutInflater.from(context).inflate(R.layout.float_main_view, null);
        // The drag listener sits on the root view of the panel.
        wndView.setOnTouchListener(touchListener);
        exit = wndView.findViewById(R.id.btn_exit);
        exit.setOnClickListener(btnOnClickListener);
        recyclerView = wndView.findViewById(R.id.recycler_view_dir);
        // A span count of 1 lays the directories out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        dirList = new ArrayList<DirModel>();
        // getDirData fills the list passed to it, which the adapter then shares.
        DataMgr.getInstance().getDirData(dirList);
        dirModelAdapter = new DirModelAdapter(dirList, floatServiceHandler);
        recyclerView.setAdapter(dirModelAdapter);
        time = wndView.findViewById(R.id.btn_time);
        time.setText(tickCount + "s\n延时");
        time.setOnClickListener(btnOnClickListener);
        hide = wndView.findViewById(R.id.btn_hide);
        hide.setOnClickListener(btnOnClickListener);

    }

    public void show() {
        if (null == wndView)
            return;
        params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP;
        params.x = getSavePosX();
        params.y = getSavePosY();
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // Same flags as the icon window: never focused, and outside touches pass through.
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
     * Only stores the position; a shown panel moves at the next show().
     */
    public void updatePos(int x, int y) {
        setSavePosX(x);
        setSavePosY(y);
    }

    /**
     * Clears and refills the same list object the adapter holds, ends the list view's loading
     * state, then redraws every row. Handing the adapter a new list instead would leave it showing
     * the old one.
     */
    public void refresh() {
        dirList.clear();
        DataMgr.getInstance().getDirData(dirList);
        recyclerView.setLoadingFinish();
        dirModelAdapter.notifyDataSetChanged();
    }

    private void updatePosition(MotionEvent event) {
        x = (int) event.getRawX();
        y = (int) event.getRawY();
        params.x = x + touchX;
        params.y = y + touchY;
        FloatWndMgr.getInstance().updateView(wndView, params);
        setSavePosX(params.x);
        setSavePosY(params.y);
    }

    private void setSavePosX(int posX) {
        this.savePosX = posX;
    }

    private void setSavePosY(int posY) {
        this.savePosY = posY;
    }

    /**
     * The message carries only what and arg1; without a handler nothing is sent.
     */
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
