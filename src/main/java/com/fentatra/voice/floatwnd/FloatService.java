/*
 * Runs the overlay for the voice lists: a Handler owned by the service switches between three
 * overlay windows (an icon, a folder list and a voice list) in response to messages from those
 * windows, and the same handler is passed to DataMgr. Each switch reads the saved position of the
 * window being hidden and hands it to the one being shown, so the overlay seems to stay in place.
 * The static status flag records whether the overlay is up, is set by start intents carrying SHOW
 * or HIDE in the action extra, and is read by FloatWndMgr. onCreate must run before any message
 * arrives, since it sets the static context the handler uses to build windows.
 */
package com.fentatra.voice.floatwnd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class FloatService extends Service {
	//下面是处理消息相关的
	public static final int NOTIFY_MSG_SHOW_MAIN_VIEW        = 1;    //显示文件夹列表
	public static final int NOTIFY_MSG_ADD_DATA_MAIN_VIEW    = 2;    //添加文件夹列表数据
	public static final int NOTIFY_MSG_SHOW_ICON_VIEW        = 3;    //隐藏声音列表和文件夹列表，显示图标
	public static final int NOTIFY_MSG_CREATE_VOICE_VIEW     = 4;    //创建针对选定文件夹的声音列表
	public static final int NOTIFY_MSG_ADD_DATA_VOICE_VIEW   = 5;    //添加声音列表数据
	public static final int NOTIFY_MSG_SHOW_VOICE_VIEW       = 6;    //显示声音列表
	public static final int NOTIFY_MSG_CLOSE_FLOAT_WINDOW    = 7;    //隐藏全部，关闭所有数据请求

	//下面是启动参数相关的
	public static final String ACTION   = "action";
	public static final String SHOW     = "show";
	public static final String HIDE     = "hide";

	//悬浮窗是否打开的标志
	public static volatile int status = 0;
	/**
	 * Holds the arg1 of the last message other than a data refresh; SHOW_MAIN_VIEW checks it for 3
	 * to learn that the icon window was opened from the voice list.
	 */
	private static volatile int preExtraData = 0;
	FloatIconView floatIconView = null; //最大、最小图标对应View
	FloatMainView floatMainView = null; //文件夹列表对应View
	FloatVoiceView floatVoiceView = null; //声音列表对应View
	private static Context context = null;
	/**
	 * Created on the service's main thread, so every window add and remove done here runs on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		int extraData = 0;
		public void handleMessage(Message msg) {
			//extraData 为 3 表示消息来自声音列表
			extraData = msg.arg1;
			switch (msg.what)
			{
			case NOTIFY_MSG_SHOW_ICON_VIEW: //从其他悬浮窗切换到图标悬浮窗
				// -1 means no position was taken; if the source window is null both stay -1, the
				// update below is skipped and the icon keeps its own saved position.
				int iconWndPosX = -1;
				int iconWndPosY = -1;
				Log.d("=== test ===", "============== NOTIFY_MSG_SHOW_ICON_VIEW =============");

				//找到当前显示的悬浮窗，并取出再显示时要用的位置参数，然后隐藏
				if (3 == extraData) {
					if (null != floatVoiceView) {
						iconWndPosX = floatVoiceView.getSavePosX();
						iconWndPosY = floatVoiceView.getSavePosY();
						floatVoiceView.hide();
					}
				}
				else {
					if (null != floatMainView) {
						iconWndPosX = floatMainView.getSavePosX();
						iconWndPosY = floatMainView.getSavePosY();
						floatMainView.hide();
					}
				}

				//设置要显示的图标悬浮窗位置初始显示参数
				if (null != floatIconView) {
					if ((-1 != iconWndPosX) || (-1 != iconWndPosY)) {
						floatIconView.updatePos(iconWndPosX, iconWndPosY);
					}
					floatIconView.show();
				}
				break;
			case NOTIFY_MSG_SHOW_MAIN_VIEW: //显示文件夹列表
				//从声音列表切换过来
				if (3 == extraData) {
					int savePosX = -1;
					int savePosY = -1;
					if (null != floatVoiceView) {
						savePosX = floatVoiceView.getSavePosX();
						savePosY = floatVoiceView.getSavePosY();
						floatVoiceView.hide();
					}
					if (null != floatMainView) {
						if ((-1 != savePosX) || (-1 != savePosY)) {
							floatMainView.updatePos(savePosX, savePosY);
						}
						floatMainView.show();
					}
				}
				else { //从图标悬浮窗切换过来
					// Brings back the voice list rather than the folder list, at the icon's
					// position, because the icon window was opened from the voice list.
					if (3 == preExtraData) {//图标悬浮窗之前是声音列表
						int savePosX = -1;
						int savePosY = -1;
						if (null != floatIconView) {
							savePosX = floatIconView.getSavePosX();
							savePosY = floatIconView.getSavePosY();
							floatIconView.hide();
						}
						if (null != floatVoiceView) {
							if ((-1 != savePosX) || (-1 != savePosY)) {
								floatVoiceView.updatePos(savePosX, savePosY);
							}
							floatVoiceView.show();
						}

					}
					else { //从图标悬浮窗切换过来
						int savePosX = -1;
						int savePosY = -1;
						if (null != floatIconView) {
							savePosX = floatIconView.getSavePosX();
							savePosY = floatIconView.getSavePosY();
							floatIconView.hide();
						}
						// A new folder list replaces any earlier one on this path, built with the
						// static context set in onCreate.
						floatMainView = new FloatMainView(context, handler);
						if (null != floatMainView) {
							if ((-1 != savePosX) || (-1 != savePosY)) {
								floatMainView.updatePos(savePosX, savePosY);
							}
							floatMainView.show();
						}
					}
				}
				break;
			case NOTIFY_MSG_ADD_DATA_MAIN_VIEW: //存在文件夹列表悬浮窗时，更新数据
				if (null != floatMainView) {
					floatMainView.refresh();
				}
				break;
			case NOTIFY_MSG_CREATE_VOICE_VIEW:  //点击文件夹列表悬浮窗的文件夹时，创建声音列表悬浮窗
				// For this message arg1 is the id handed to the new voice list, not a source
				// marker, and it is still stored into preExtraData below; a new view replaces the
				// previous one each time.
				floatVoiceView = new FloatVoiceView(context, extraData, handler);
				int savePosX = -1;
				int savePosY = -1;
				if (null != floatMainView) {
					savePosX = floatMainView.getSavePosX();
					savePosY = floatMainView.getSavePosY();
					floatMainView.hide();
				}
				if (null != floatVoiceView) {
					if ((-1 != savePosX) || (-1 != savePosY)) {
						floatVoiceView.updatePos(savePosX, savePosY);
					}
					floatVoiceView.show();
				}
				break;
			case NOTIFY_MSG_ADD_DATA_VOICE_VIEW: //存在声音列表悬浮窗时，更新数据
				if (null != floatVoiceView) {
					floatVoiceView.refresh();
				}
				break;
			case NOTIFY_MSG_SHOW_VOICE_VIEW: //显示声音列表悬浮窗
				if (null != floatMainView) {
					floatMainView.hide();
				}
				if (null != floatVoiceView) {
					floatVoiceView.show();
				}
				break;
			case NOTIFY_MSG_CLOSE_FLOAT_WINDOW: //隐藏全部
				// The views are hidden but kept, so a later SHOW start command or switch can add
				// them again.
				DataMgr.getInstance().notifyFloatWndExit(); //停止数据拉取
				status = 0;
				if (null != floatIconView) {
					floatIconView.hide();
				}
				if (null != floatMainView) {
					floatMainView.hide();
				}
				if (null != floatVoiceView) {
					floatVoiceView.hide();
				}
				break;

			default:
				break;
			}
			// Recorded after every message but the data refreshes, so SHOW_MAIN_VIEW reads the source
			// of the message that opened the icon window.
			if ((NOTIFY_MSG_ADD_DATA_MAIN_VIEW != msg.what) && (NOTIFY_MSG_ADD_DATA_VOICE_VIEW != msg.what)) {
				preExtraData = extraData;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the handler builds a folder or voice list, since both use this static
		// context.
		context = this;
		DataMgr.getInstance().init(handler);
		// The icon view is the only window built up front; onStartCommand and onDestroy call it
		// without a null check.
		floatIconView = new FloatIconView(this,handler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getStringExtra(ACTION);

			// SHOW leaves only the icon window up; hiding a window that was never added only makes
			// FloatWndMgr.removeView catch the error and return -2.
			if (SHOW.equals(action)) {
				status = 1;
				floatIconView.show();
				if( null != floatMainView ){
					floatMainView.hide();
				}
				if( null != floatVoiceView ){
					floatVoiceView.hide();
				}
			} else if (HIDE.equals(action)) {
				status = 0;
				floatIconView.hide();
				if( null != floatMainView ){
					floatMainView.hide();
				}
				if( null != floatVoiceView ){
					floatVoiceView.hide();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The overlay windows go with the service.
		status = 0;
		floatIconView.hide();
		if( null != floatMainView ){
			floatMainView.hide();
		}
		if( null != floatVoiceView ){
			floatVoiceView.hide();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
