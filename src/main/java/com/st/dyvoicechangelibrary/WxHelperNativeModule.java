/*
 * Exposes WeChat login to React Native JavaScript. Building the module creates and registers the
 * shared IWXAPI, and getWXLoginCode sends a SendAuth request through it without returning anything
 * to JS.
 */
package com.st.dyvoicechangelibrary;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridges WeChat login to JS; WXEntryActivity receives the answer and emits the "WX_CODE" event.
 */
public class WxHelperNativeModule extends ReactContextBaseJavaModule {

    private static final String TAG = WxHelperNativeModule.class.getSimpleName();
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_HELPER_RESP_CODE = "WX_CODE";
    /**
     * This field is static so other classes can reach the API; each module construction replaces
     * it.
     */
    public static IWXAPI api;

    public WxHelperNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        api = WXAPIFactory.createWXAPI(reactContext, APP_ID, true);
        api.registerApp(APP_ID);
    }

    @ReactMethod
    public void getWXLoginCode() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state carries the current time in milliseconds, so it changes from one request to
        // the next.
        req.state = "wx_login_" + System.currentTimeMillis();
        // sendReq returns false when the request did not reach WeChat; that result is only logged.
        boolean sent = api.sendReq(req);
        Log.d(TAG, "getWXLoginCode sendReq=" + sent);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("WxHelperNativeModuleName", "WxHelperNativeModule");
        // JS reads this constant as the name of the event that carries the login answer.
        constants.put("WX_CODE", WX_HELPER_RESP_CODE);
        return constants;
    }

    @Override
    public String getName(){
        // The JS module name is the class's simple name.
        return TAG;
    }
}
