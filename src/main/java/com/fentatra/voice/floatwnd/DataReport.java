/*
 * Forwards float window events to two analytics SDKs. customizeReport sends a named event with
 * JSON properties to StntsDataAPI, and onEvent and onEventWithMap go to MobclickAgent using the
 * context from init. Before init those two calls are dropped without notice.
 */
package com.fentatra.voice.floatwnd;

import android.content.Context;
import android.util.Log;

import com.stnts.analytics.android.sdk.StntsDataAPI;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Forwards float window events to the analytics SDKs.
 */
public class DataReport {
    private static final String TAG = "DataReport";
    private static DataReport instance = new DataReport();
    private Context context = null;

    public static DataReport getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void customizeReport(String event, String json) {
        // Malformed JSON is logged and the event is not tracked at all.
        try {
            StntsDataAPI.sharedInstance().track(event, new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "bad report json: " + json, e);
        }
    }

    public void onEvent(String id) {
        if (null != context)
            MobclickAgent.onEvent(context, id);
    }

    public void onEventWithMap(String id, Map<String, String> map) {
        if (null != context)
            MobclickAgent.onEvent(context, id, map);
    }
}
