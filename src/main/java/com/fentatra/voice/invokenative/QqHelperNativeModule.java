/*
 * Exposes QQ login and sharing to JavaScript by forwarding to the QQApi singleton. Login gives no
 * direct return: the outcome arrives later as a device event whose name JS reads from the QQ_CODE
 * constant, and that name must equal the literal event name QQApi emits. The share methods resolve
 * their promise with true as soon as QQApi returns, which also happens when QQApi has not been
 * initialised, so a resolved promise does not report the share outcome.
 */
package com.fentatra.voice.invokenative;

import android.content.Context;
import android.util.Log;

import com.fentatra.voice.qqapi.QQApi;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class QqHelperNativeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = QqHelperNativeModule.class.getSimpleName();
    /**
     * Value used as the event name; it has to stay equal to the "QQ_CODE" string passed to emit in
     * QQApi.
     */
    private static final String QQ_HELPER_RESP_CODE = "QQ_CODE";
    private Context mContext;

    public QqHelperNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }


    /**
     * qq 登录返回部分数据 (包含openId， token)给JS
     */
    @ReactMethod
    public void getQQLoginCode() {
        // Returns immediately; JS must already listen for the QQ_CODE event to receive ErrCode,
        // openid and token.
        QQApi.getInstance().login();
    }


    /**
     *分享至QQ好友(原生分享界面）
     * @param title
     * @param summary
     * @param targetUrl
     * @param imageUrl
     * @param promise
     */
    @ReactMethod
    public void shareToQQ(String title, String summary, String targetUrl, String imageUrl, Promise promise) {
        QQApi.getInstance().shareToQQ(title, summary, targetUrl, imageUrl);
        promise.resolve(true);
    }


    /**
     * 分享到QQ空间(原生分享界面）
     * @param title
     * @param summary
     * @param targetUrl
     * @param imageUrl
     * @param promise
     */
    @ReactMethod
    public void shareToQZone(String title, String summary, String targetUrl, String imageUrl, Promise promise) {
        QQApi.getInstance().shareToQZone(title, summary, targetUrl, imageUrl);
        promise.resolve(true);
    }


    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("QqHelperNativeModuleName", "QqHelperNativeModule");
        constants.put("QQ_CODE", QQ_HELPER_RESP_CODE);
        return constants;
    }

    @Override
    public String getName(){
        return TAG;
    }

    @Override
    public void onHostResume() {
        Log.i(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.i(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.i(TAG, "onHostDestroy");
    }
}
