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
	 * Last arg1 seen, static so it survives between messages; used to decide which list to reopen
	 * from the icon window.
	 */
	private static volatile int preExtraData = 0;
	Float1View float1View = null; //最大、最小图标对应View
	Float2View float2View = null; //文件夹列表对应View
	Float3View float3View = null; //声音列表对应View
	private static Context context = null;
	/**
	 * Runs all window switches on the main thread; every branch hides the current window and
	 * passes its saved position on to the next one.
	 */
	private Handler handler = new Handler() {
		int extraData = 0;
		public void handleMessage(Message msg) {
			//extraData 为 3 表示消息来自声音列表
			extraData = msg.arg1;
			switch (msg.what)
			{
			case NOTIFY_MSG_SHOW_ICON_VIEW: //从其他悬浮窗切换到图标悬浮窗
				int iconWndPosX = -1;
				int iconWndPosY = -1;
				Log.d("=== test ===", "============== NOTIFY_MSG_SHOW_ICON_VIEW =============");

				//找到当前显示的悬浮窗，并取出再显示时要用的位置参数，然后隐藏
				if (3 == extraData) {
					if (null != float3View) {
						iconWndPosX = float3View.getSavePosX();
						iconWndPosY = float3View.getSavePosY();
						float3View.hide();
					}
				}
				else {
					if (null != float2View) {
						iconWndPosX = float2View.getSavePosX();
						iconWndPosY = float2View.getSavePosY();
						float2View.hide();
					}
				}

				//设置要显示的图标悬浮窗位置初始显示参数
				if (null != float1View) {
					// -1 on both coordinates means no source window existed, so the target keeps
					// its own position.
					if ((-1 != iconWndPosX) || (-1 != iconWndPosY)) {
						float1View.updatePos(iconWndPosX, iconWndPosY);
					}
					float1View.show();
				}
				break;
			case NOTIFY_MSG_SHOW_MAIN_VIEW: //显示文件夹列表
				//从声音列表切换过来
				if (3 == extraData) {
					int savePosX = -1;
					int savePosY = -1;
					if (null != float3View) {
						savePosX = float3View.getSavePosX();
						savePosY = float3View.getSavePosY();
						float3View.hide();
					}
					if (null != float2View) {
						if ((-1 != savePosX) || (-1 != savePosY)) {
							float2View.updatePos(savePosX, savePosY);
						}
						float2View.show();
					}
				}
				else { //从图标悬浮窗切换过来
					// The icon was opened from the voice list, so the same voice list window is
					// shown again instead of rebuilding the folder list.
					if (3 == preExtraData) {//图标悬浮窗之前是声音列表
						int savePosX = -1;
						int savePosY = -1;
						if (null != float1View) {
							savePosX = float1View.getSavePosX();
							savePosY = float1View.getSavePosY();
							float1View.hide();
						}
						if (null != float3View) {
							if ((-1 != savePosX) || (-1 != savePosY)) {
								float3View.updatePos(savePosX, savePosY);
							}
							float3View.show();
						}

					}
					else { //从图标悬浮窗切换过来
						int savePosX = -1;
						int savePosY = -1;
						if (null != float1View) {
							savePosX = float1View.getSavePosX();
							savePosY = float1View.getSavePosY();
							float1View.hide();
						}
						// Rebuilt each time so the folder list is loaded afresh.
						float2View = new Float2View(context, handler);
						if (null != float2View) {
							if ((-1 != savePosX) || (-1 != savePosY)) {
								float2View.updatePos(savePosX, savePosY);
							}
							float2View.show();
						}
					}
				}
				break;
			case NOTIFY_MSG_ADD_DATA_MAIN_VIEW: //存在文件夹列表悬浮窗时，更新数据
				if (null != float2View) {
					float2View.refresh();
				}
				break;
			case NOTIFY_MSG_CREATE_VOICE_VIEW:  //点击文件夹列表悬浮窗的文件夹时，创建声音列表悬浮窗
				// A new voice list is created for every folder click; extraData here is the folder
				// id, not the source marker 3.
				float3View = new Float3View(context, extraData, handler);
				int savePosX = -1;
				int savePosY = -1;
				if (null != float2View) {
					savePosX = float2View.getSavePosX();
					savePosY = float2View.getSavePosY();
					float2View.hide();
				}
				if (null != float3View) {
					if ((-1 != savePosX) || (-1 != savePosY)) {
						float3View.updatePos(savePosX, savePosY);
					}
					float3View.show();
				}
				break;
			case NOTIFY_MSG_ADD_DATA_VOICE_VIEW: //存在声音列表悬浮窗时，更新数据
				if (null != float3View) {
					float3View.refresh();
				}
				break;
			case NOTIFY_MSG_SHOW_VOICE_VIEW: //显示声音列表悬浮窗
				if (null != float2View) {
					float2View.hide();
				}
				if (null != float3View) {
					float3View.show();
				}
				break;
			case NOTIFY_MSG_CLOSE_FLOAT_WINDOW: //隐藏全部
				// Stops data fetching before hiding, and status=0 marks the floating windows as
				// closed for checkFloatWndOpend.
				DataMgr.getInstance().notifyFloatWndExit(); //停止数据拉取
				status = 0;
				if (null != float1View) {
					float1View.hide();
				}
				if (null != float2View) {
					float2View.hide();
				}
				if (null != float3View) {
					float3View.hide();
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
		// Static so the handler can build new views with this service as context.
		context = this;
		DataMgr.getInstance().init(handler);
		float1View = new Float1View(this,handler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getStringExtra(ACTION);

			// SHOW always starts from the icon window and hides any list windows; the intent is
			// null when the system restarts the service.
			if (SHOW.equals(action)) {
				status = 1;
				float1View.show();
				if( null != float2View ){
					float2View.hide();
				}
				if( null != float3View ){
					float3View.hide();
				}
			} else if (HIDE.equals(action)) {
				status = 0;
				float1View.hide();
				if( null != float2View ){
					float2View.hide();
				}
				if( null != float3View ){
					float3View.hide();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The overlay windows go with the service.
		status = 0;
		float1View.hide();
		if( null != float2View ){
			float2View.hide();
		}
		if( null != float3View ){
			float3View.hide();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
