/*
 * Holds one shared Tencent SDK client for QQ login and sharing and reports login outcomes to
 * JavaScript. init(activity) has to run first; until then login and both share methods just log
 * and return. SDK results reach the shared BaseUIListener only when the host activity forwards
 * onActivityResult through handleResultData. The listener posts to handler, which emits a QQ_CODE
 * device event with ErrCode 0 for success, -1 for failure and 1 for cancel. Shares use the same
 * listener, so their completion also arrives in JS as a QQ_CODE event.
 */
package com.fentatra.voice.qqapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fentatra.voice.MainActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class QQApi {
    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String SCOPE = "get_simple_userinfo";
    private static final String TAG = "QQApi";
    private static final String APP_NAME = "\u5624\u97f3\u53d8\u58f0\u5668";
    /**
     * QQ 登录成功
     */
    public static final int QQ_LOGIN_SUCCESSFUL = 1;
    /**
     * QQ 登录失败
     */
    public static final int QQ_LOGIN_FAILED = 2;
    /**
     * QQ 登录取消
     */
    public static final int QQ_LOGIN_CANCEL = 3;
    /**
     * Created eagerly when the class loads, which also runs the handler field's initializer; the
     * no-argument Handler binds to that thread's Looper, so QQApi has to be first touched on a
     * thread that has one, such as the main thread.
     */
    private static QQApi instance = new QQApi();
    /**
     * 我们的主体Activity
     */
    private Activity activity = null;
    /**
     * QQ对象
     */
    private Tencent tencent = null;

    //=====================log================================
    private int log_switch = 1;//1：显示log，否则不显示

    /**
     * log输出
     *
     * @param log
     */
    private void printLog(String log) {
        // Any value of log_switch other than 1 silences printLog.
        if (1 == log_switch) {
            Log.d(TAG, log);
        }
    }

    /**
     * 唯一构函数
     */
    private QQApi() {
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static QQApi getInstance() {
        return instance;
    }

    /**
     * 转发onActivityResultData
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleResultData(int requestCode, int resultCode, Intent data) {
        // Before init there is no listener to receive the result, so the call is skipped.
        if (tencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, baseUIListener);
        }
    }

    /**
     * QQ基础响应监听设置
     */
    private BaseUIListener baseUIListener = null;

    /**
     * 消息句柄
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QQ_LOGIN_SUCCESSFUL: {
                    try {
                        // A ClassCastException or JSON error here is caught below, and then no
                        // event reaches JS for this login.
                        JSONObject obj = (JSONObject) msg.obj;
                        // the response carries the access token, so it is not logged in full
                        printLog("qq login response received");
                        // Missing keys leave empty strings, so JS can get ErrCode 0 with an empty
                        // openid or token.
                        String openID = "";
                        if (obj.has("openid")) {
                            openID = obj.getString("openid");
                        }

                        String access_token = "";
                        if (obj.has("access_token")) {
                            access_token =  obj.getString("access_token");
                        }
                        sendJsQQLoginResulst(0, openID, access_token);
                    } catch (Exception e)

                    {
                        e.printStackTrace();
                    }
                    break;
                }

                // Failure and cancel both send an empty openid and token; only ErrCode tells them
                // apart (-1 and 1).
                case QQ_LOGIN_FAILED:
                    sendJsQQLoginResulst(-1, "", "");
                    break;
                case QQ_LOGIN_CANCEL:
                    sendJsQQLoginResulst(1, "", "");
                    break;
            }
        }
    };

    /**
     * 初始化
     *
     * @param activity 主体Activity
     */
    public void init(Activity activity) {
        // The listener must exist before any SDK call, because login and both share methods pass
        // it in.
        this.activity = activity;
        this.baseUIListener = new BaseUIListener(this.activity, handler);
        tencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
    }

    /**
     * QQ登录
     */
    public void login() {
        if (null == tencent) {
            printLog("login():tencent is null");
            return;
        }
        // Runs against the activity stored by init; the outcome comes back through baseUIListener.
        tencent.login(activity, SCOPE, baseUIListener);
    }

    /**
     * 分享到QQ好友
     *
     * @param title
     * @param summary
     * @param targetUrl
     * @param imageUrl
     */
    public void shareToQQ(final String title, String summary, String targetUrl, String imageUrl) {
        if (null == tencent) {
            printLog("login():tencent is null");
            return;
        }

        Bundle params = new Bundle();
        // QQ friends and QZone shares build the same Bundle and both call tencent.shareToQQ; only
        // cflag differs, 2 here and 1 in shareToQZone.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary",  summary);
        params.putString("targetUrl",  targetUrl);
        params.putString("imageUrl",  imageUrl);
        params.putString("appName",  APP_NAME);
        params.putInt("cflag",  2);
        tencent.shareToQQ(activity, params, baseUIListener);
    }

    /**
     * 分享到QQ空间
     *
     * @param title
     * @param summary
     * @param targetUrl
     * @param imageUrl
     */
    public void shareToQZone(final String title, String summary, String targetUrl, String imageUrl) {
        if (null == tencent) {
            printLog("login():tencent is null");
            return;
        }

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary",  summary);
        params.putString("targetUrl",  targetUrl);
        params.putString("imageUrl",  imageUrl);
        params.putString("appName", APP_NAME);
        params.putInt("cflag",  1);
        tencent.shareToQQ(activity, params, baseUIListener);
    }

    private void sendJsQQLoginResulst(int errCode, String openId, String token) {
        // The keys ErrCode, openid, token and appid are the contract JS reads from the event.
        WritableMap wmap = Arguments.createMap();
        wmap.putInt("ErrCode", errCode);
        wmap.putString("openid", openId);
        wmap.putString("token", token);
        wmap.putString("appid", APP_ID);

        printLog("==== qqLoginResult: ErrCode=" + errCode);
        // MainActivity.sReactContext must be set before a result arrives; the event name has to
        // match the QQ_CODE constant QqHelperNativeModule exports.
        MainActivity.sReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("QQ_CODE", wmap);
    }



}
