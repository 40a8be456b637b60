/*
 * Singleton that owns the WindowManager used to add, move and remove overlay views, and tracks
 * whether the user has switched the floating window on. openFloatWnd and closeFloatWnd persist
 * that choice through SharedDataMgr, post OPEN or CLOSE messages to the handler given to init, and
 * send usage reports; hideFloatWnd and showFloatWnd post the same messages without changing the
 * choice. init must run before any other call, since the view methods and persistence need its
 * context and WindowManager.
 */
package com.fentatra.voice.floatwnd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWndMgr {
    private static String TAG = "FloatWndMgr";
    private static FloatWndMgr instance = new FloatWndMgr();
    //悬浮窗口开关
    public static final int OPEN_FLOAT_WINDOW = 1;
    public static final int CLOSE_FLOAT_WINDOW = 2;
    public static final int ENABLE_FLOAT_WINDOW_PRIVILEGE = 3;
    private WindowManager windowManager = null;
    private Context context = null;
    private Handler handler = null;
    private long open_tick_count = 0;
    private int log_switch = 1; //日志开关，1表示打开日志，0表示关闭日志
    /**
     * 1 after openFloatWnd and 0 after closeFloatWnd; held in memory, while the same choice is
     * also written as the string "true" or "false" under key is_open.
     */
    private volatile int is_open = 0;

    public static FloatWndMgr getInstance(){
        return  instance;
    }

    public void init(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    //返回0表示未打开，1表示已经打开
    public int checkFloatWndOpend() {
        // Reflects the service's status, not is_open.
        return FloatService.status;
    }

    public void openFloatWnd() {
        is_open = 1;
        SharedDataMgr.put(context, "is_open", "true");
        sendMessage(OPEN_FLOAT_WINDOW);
        open_tick_count = System.currentTimeMillis();
        reportOpenData();
    }

    public void hideFloatWnd() {
        // Only sends a close while the service reports the overlay as shown; is_open stays 1, so
        // showFloatWnd can bring it back.
        if (1 == FloatService.status) {
            sendMessage(CLOSE_FLOAT_WINDOW);
        }
    }

    public void showFloatWnd() {
        // Only reopens if the user had opened it, so a hide followed by a show restores the
        // overlay, while a show after closeFloatWnd sends nothing.
        if (1 == is_open) {
            sendMessage(OPEN_FLOAT_WINDOW);
        }
    }

    public void closeFloatWnd() {
        is_open = 0;
        SharedDataMgr.put(context, "is_open", "false");
        sendMessage(CLOSE_FLOAT_WINDOW);
        reportCloseData();
    }

    /**
     * Returns 0 on success, -1 if init has not run and -2 if WindowManager threw; the exception
     * never reaches the caller.
     */
    public int addView(View view, WindowManager.LayoutParams params) {
        if (null == windowManager) {
            return -1;
        }

        try {
            windowManager.addView(view, params);
        }
        catch(Exception e) {
            if (1 == log_switch) {
                e.printStackTrace();
            }

            return -2;
        }

        return 0;
    }

    /**
     * Same return codes as addView; removing a view that is not attached gives -2.
     */
    public int removeView(View view) {
        if (null == windowManager) {
            return -1;
        }

        try {
            windowManager.removeView(view);
        }
        catch(Exception e) {
            if (1 == log_switch) {
                e.printStackTrace();
            }

            return -2;
        }

        return 0;
    }

    /**
     * Same return codes as addView.
     */
    public int updateView(View view, WindowManager.LayoutParams params) {
        if (null == windowManager) {
            return -1;
        }

        try {
            windowManager.updateViewLayout(view, params);
        }
        catch(Exception e) {
            if (1 == log_switch) {
                e.printStackTrace();
            }

            return -2;
        }

        return 0;
    }

    /**
     * Does nothing until init supplies a handler.
     */
    private void sendMessage(int what){
        if( null != handler ){
            Message msg = new Message();
            msg.what = what;

            handler.sendMessage(msg);
        }
    }


    private void reportOpenData() {
        String jsonString = "{'category':'悬浮窗','label':'开启','action':'open','value':''}";
        DataReport.getInstance().customizeReport("appclick", jsonString);

        DataReport.getInstance().onEvent("open");

        Map<String, String> map = new HashMap<String, String>();
        map.put("value", "0");

        DataReport.getInstance().onEventWithMap("open", map);
    }

    public void reportCloseData() {
        String jsonString = "{'category':'悬浮窗','label':'退出','action':'exit','value':''}";
        DataReport.getInstance().customizeReport("appclick", jsonString);
        //打开时长，单位秒；从未打开过则为0
        float openTime = (0 == open_tick_count) ? 0 : (float)(System.currentTimeMillis() - open_tick_count) / 1000;
        jsonString = "{'category':'悬浮窗','label':'时长','action':'open_time','value':" + openTime + "}";
        DataReport.getInstance().customizeReport("appclick", jsonString);
        Map<String, String> map = new HashMap<String, String>();
        // %f writes six decimals, so an open time of 12.5 seconds becomes "12.500000" in this map.
        map.put("value", String.format("%f", openTime));
        DataReport.getInstance().onEvent("exit");
        DataReport.getInstance().onEventWithMap("exit", map);
    }
}
