/*
 * Bridges floating-window control from JavaScript to native singletons through React Native. Each
 * bridged method forwards straight to one of three singletons: FloatWndPermissionMgr for the
 * overlay permission, FloatWndMgr to open, close or query the window, and DataMgr for JSON
 * payloads and logout. None of them keeps state here. Yes/no answers go back through a Callback as
 * the strings "1" or "0", not booleans, and the host lifecycle hooks only log.
 */
package com.fentatra.voice.invokenative;

import android.util.Log;

import com.fentatra.voice.floatwnd.DataMgr;
import com.fentatra.voice.floatwnd.FloatWndMgr;
import com.fentatra.voice.floatwnd.FloatWndPermissionMgr;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class FloatWndNativeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = FloatWndNativeModule.class.getSimpleName();


    public FloatWndNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @ReactMethod
    public void enableFloatWndPrivilege(){
        FloatWndPermissionMgr.getInstance().enableFloatWndPrivilege();
    }

    @ReactMethod
    public void checkFloatWndPrivilege(Callback callback){
        // The callback gets a string, so JS must compare against "1" rather than test truthiness;
        // "0" is a non-empty string and is truthy in JS.
        if(true == FloatWndPermissionMgr.getInstance().checkFloatWndPrivilege()){
            callback.invoke("1");
        }else{
            callback.invoke("0");
        }
    }

    @ReactMethod
    public void checkFloatWndOpend(Callback callback){
        // Only an exact return of 1 counts as open; any other int, such as 0 or 2, is reported as
        // "0".
        if (1 == FloatWndMgr.getInstance().checkFloatWndOpend()) {
            callback.invoke("1");
        } else {
            callback.invoke("0");
        }
    }

    @ReactMethod
    public void openFloatWnd(){
        FloatWndMgr.getInstance().openFloatWnd();
    }

    @ReactMethod
    public void closeFloatWnd(){
        FloatWndMgr.getInstance().closeFloatWnd();
    }

    /**
     * The JSON text is passed on unparsed; DataMgr receives the same string JS sent.
     */
    @ReactMethod
    public void onRequestDirData(String jsonData){
        DataMgr.getInstance().onRequestDirData(jsonData);
    }


    @ReactMethod
    public void onRequestVoiceData(String jsonData){
        DataMgr.getInstance().onRequestVoiceData(jsonData);
    }

    @ReactMethod
    public  void onNotifyUserLoginOut(){
        DataMgr.getInstance().onNotifyLoginOut();
    }


    @Override
    public Map<String, Object> getConstants() {
        // Each request key maps to a string equal to its own name, so JS can use these names
        // without repeating literals.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("FloatWndNativeModuleName", "FloatWndNativeModule");
        constants.put("REQ_VOICE_DIR", "REQ_VOICE_DIR");
        constants.put("REQ_VOICE_WORD",  "REQ_VOICE_WORD");
        constants.put("FLOAT_WND_EXIT",  "FLOAT_WND_EXIT");
        return constants;
    }

    @Override
    public String getName(){
        // The JS module name is the class's simple name, so renaming this class changes the name
        // JS must use to look it up.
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
