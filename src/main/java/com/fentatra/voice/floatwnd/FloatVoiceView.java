/*
 * Builds and manages the overlay window that lists voice entries for one folder id. The
 * constructor fills a list from DataMgr, wraps it in an adapter and wires the hide and back
 * buttons to post messages to the service handler, which decides which window comes next. show()
 * and hide() add and remove the inflated view through FloatWndMgr with fresh WindowManager
 * parameters, and dragging the view moves the window and records its position. The service reads
 * those saved values when switching to another window and writes them back through updatePos
 * before calling show().
 */
package com.fentatra.voice.floatwnd;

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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fentatra.voice.R;

import java.util.ArrayList;

//显示语音列表
public class FloatVoiceView extends FrameLayout {
    private Context                  context                = null;
    private View                     wndView                = null;
    private Button                   hide                   = null;
    private Button                   back                   = null;
    private TextView                 titleView              = null;
    /**
     * Default position used by show() until a drag or updatePos changes it.
     */
    private int                      savePosX               = 100;
    private int                      savePosY               = 100;
    /**
     * Offset from the finger to the window origin, fixed at ACTION_DOWN and added to the raw touch
     * point while dragging.
     */
    private int                      touchX                 = 0;
    private int                      touchY                 = 0;
    private int                      x                      = 0;
    private int                      y                      = 0;
    private boolean                  first                  = true;
    private int                      id                     = 0;
    /**
     * Replaced on every show() and edited in place by the drag code.
     */
    private WindowManager.LayoutParams params               = null;
    private LoadMoreRecyclerView     loadMoreRecyclerView   = null;
    private VoiceModelAdapter        voiceModelAdapter      = null;
    /**
     * Shared with the adapter; refresh() clears and refills this same list instead of replacing
     * it, so the adapter keeps seeing it.
     */
    private ArrayList<VoiceModel>    voiceList              = null;
    private Handler                  floatServiceHandler    = null;

    private final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            //arg1 为 3 表示消息来自声音列表
            switch (id) {
                //隐藏声音列表
                case R.id.btn_hide_1:
                    sendFloatServiceMessage(FloatService.NOTIFY_MSG_SHOW_ICON_VIEW, 3);
                    break;

                //返回文件夹列表
                case R.id.btn_back:
                    sendFloatServiceMessage(FloatService.NOTIFY_MSG_SHOW_MAIN_VIEW, 3);
                    break;

                default:
                    break;
            }
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int)event.getRawX();
                    y = (int)event.getRawY();
                    // Example: window at params.x 100 and finger down at raw x 150 give touchX
                    // -50; moving the finger to 180 sets params.x to 130, so the window follows by
                    // the same 30 pixels.
                    touchX = params.x - x;
                    touchY = params.y - y;
                    break;

                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    updatePosition(event);
                    break;

                default:
                    break;
            }

            // Returning true consumes the gesture, so MOVE and UP events keep arriving here.
            return true;
        }
    };

    public FloatVoiceView(Context context, int id, Handler handler) {
        super(context);
        this.id = id;
        floatServiceHandler = handler;
        this.context = context.getApplicationContext();
        voiceList = new ArrayList<VoiceModel>();
        // Fills the list for this id from DataMgr before the adapter is built on it.
        DataMgr.getInstance().getVoiceData(this.id, "", voiceList);
        LayoutInflater layoutInflator = LayoutInflater.from(context);
        // Inflated without a parent, so the root's own layout params are dropped and the window
        // size comes from show().
        wndView = layoutInflator.inflate(R.layout.float_voice_view, null);

        wndView.setOnTouchListener(touchListener);
        loadMoreRecyclerView = wndView.findViewById(R.id.recycler_view_voice);
        titleView = wndView.findViewById(R.id.voice_view_title);
        titleView.setText("");
        hide = wndView.findViewById(R.id.btn_hide_1);
        hide.setOnClickListener(btnOnClickListener);
        back = wndView.findViewById(R.id.btn_back);
        back.setOnClickListener(btnOnClickListener);
        loadMoreRecyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        voiceModelAdapter = new VoiceModelAdapter(voiceList);
        loadMoreRecyclerView.setAdapter(voiceModelAdapter);

        loadMoreRecyclerView.setLoadMoreListener(new ILoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Throttles paging with two static counters on DirModelAdapter: a call with
                // nothing pending starts a request and sets the count to 1, and later calls only
                // count up until the fourth, which clears both. Traced: call 1 requests, calls 2
                // and 3 count, call 4 resets, call 5 requests again. A negative result from
                // requestVoiceData clears the pending flag at once so the next call retries.
                if (DirModelAdapter.reqestData == 0) {
                    DirModelAdapter.reqestData = 1;
                    DirModelAdapter.reqestDataCount = 1;
                    int result = DataMgr.getInstance().requestVoiceData(id);
                    if (result < 0) {
                        DirModelAdapter.reqestData = 0;
                    }
                }
                else {
                    DirModelAdapter.reqestDataCount++;
                    if (4 == DirModelAdapter.reqestDataCount) {
                        DirModelAdapter.reqestData = 0;
                        DirModelAdapter.reqestDataCount = 0;
                    }
                }
            }
        });
    }

    public void show() {
        if (null == wndView) {
            return;
        }

        // A new params object each time, starting from the saved position.
        params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP;
        params.x = getSavePosX();
        params.y = getSavePosY();

		// TYPE_APPLICATION_OVERLAY is the overlay type required from Android O on; older releases
		// use TYPE_SYSTEM_ALERT.
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		else {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}

        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so keys stay with the app underneath, and not touch-modal, so touches
        // outside the window reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // FloatWndMgr catches a failed add, such as the view already being attached, and returns
        // -2 instead of throwing.
        FloatWndMgr.getInstance().addView(wndView, params);
    }

    public void hide() {
        if (null != wndView) {
            FloatWndMgr.getInstance().removeView(wndView);
        }
    }

    public int getSavePosX() {
        return savePosX;
    }

    public int getSavePosY() {
        return savePosY;
    }

    public void updatePos(int x, int y) {
        setSavePosX(x);
        setSavePosY(y);
    }

    /**
     * Refills the shared list in place, tells the recycler view the pending load is finished, then
     * redraws.
     */
    public void refresh() {
        voiceList.clear();
        DataMgr.getInstance().getVoiceData(this.id, "", voiceList);
        loadMoreRecyclerView.setLoadingFinish();
        voiceModelAdapter.notifyDataSetChanged();
    }

    private void updatePosition(MotionEvent event) {
        x = (int)event.getRawX();
        y = (int)event.getRawY();
        params.x = x + touchX;
        params.y = y + touchY;
        FloatWndMgr.getInstance().updateView(wndView, params);
        // Saving on each move means the next show() or window switch starts where the drag ended.
        setSavePosX(params.x);
        setSavePosY(params.y);
    }

    private void setSavePosX(int x) {
        savePosX = x;
    }

    private void setSavePosY(int y) {
        savePosY = y;
    }

    private void sendFloatServiceMessage(int what, int arg1) {
        if (null != floatServiceHandler) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            floatServiceHandler.sendMessage(msg);
        }
    }
}
