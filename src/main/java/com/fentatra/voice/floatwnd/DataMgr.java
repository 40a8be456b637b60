/*
 * Requests go out to JS as device events through MainActivity.sReactContext. JS answers by calling
 * onRequestDirData or onRequestVoiceData with JSON, which is merged into dirList. A message is
 * then posted to FloatService's handler so its thread rebuilds the views. The static reqestData
 * counters on FloatIconView and DirModelAdapter guard the two request kinds, and they are reset
 * here whenever an answer, a parse failure or an exit ends a request. init must run before any
 * message can reach FloatService.
 */
package com.fentatra.voice.floatwnd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fentatra.voice.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the folders and voices JS sends, asks JS for more and tells FloatService what to show.
 * Synchronized: JS calls arrive on another thread than the handler's.
 */
public class DataMgr {
    private static final String TAG = "DataMgr";
    // Event names as in FloatWndNativeModule.getConstants().
    private static final String REQ_VOICE_DIR = "REQ_VOICE_DIR";
    private static final String REQ_VOICE_WORD = "REQ_VOICE_WORD";
    private static final String FLOAT_WND_EXIT = "FLOAT_WND_EXIT";
    private static DataMgr instance = new DataMgr();
    private Handler floatServiceHandler = null;
    // In the order JS sent them.
    private final ArrayList<DirData> dirList = new ArrayList<DirData>();

    public static DataMgr getInstance() {
        return instance;
    }

    public synchronized void init(Handler floatServiceHandler) {
        this.floatServiceHandler = floatServiceHandler;
    }

    // Returns -1 when no request could be started.
    public synchronized int requestDirData() {
        // Folders are fetched from JS only while the cache is empty. With a cached list the main
        // view is shown directly, and the guard is reset here because no answer will come to reset
        // it.
        if (!dirList.isEmpty()) {
            releaseDirLock();
            sendFloatServiceMessage(FloatService.NOTIFY_MSG_SHOW_MAIN_VIEW, 0);
            return 0;
        }
        // Returns -1 when no React context exists yet, else 0 once the event is posted. The answer
        // arrives later through onRequestDirData.
        return emit(REQ_VOICE_DIR, null);
    }

    public synchronized int requestVoiceData(int dirId) {
        if (null == MainActivity.sReactContext)
            return -1;
        DirData dir = findDir(dirId);
        WritableMap params = Arguments.createMap();
        params.putInt("id", dirId);
        // pageIndex tells JS which page to send next, and a folder not yet cached asks for page 0.
        params.putInt("pageIndex", null != dir ? dir.getPageIndex() : 0);
        return emit(REQ_VOICE_WORD, params);
    }

    // [{"id":1,"text":"...","count":12}, ...]
    public synchronized void onRequestDirData(String json) {
        // Taken before merging, it chooses whether FloatService shows the main view for the first
        // time or adds rows to the one already open.
        boolean hadData = !dirList.isEmpty();
        try {
            JSONArray array = new JSONArray(json);
            // Entries are parsed into a separate list first, so malformed JSON, such as an entry
            // without id, leaves dirList untouched.
            ArrayList<DirData> parsed = new ArrayList<DirData>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                parsed.add(new DirData(o.optString("text", ""), o.optInt("count", 0), o.getInt("id")));
            }
            // Merges by id. A known folder keeps its object, and with it its cached voices and
            // page index, and only gets the new text and count. New ids are appended in arrival
            // order. Example: cache [1,2] plus answer [2,3] gives [1,2,3] with folder 2 updated.
            for (DirData d : parsed) {
                DirData dir = findDir(d.id);
                if (null == dir) {
                    dirList.add(d);
                } else {
                    dir.text = d.text;
                    dir.count = d.count;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad folder json: " + e.getMessage());
            // The guard is reset even on bad input so another request can be made, but no message
            // goes to FloatService.
            releaseDirLock();
            return;
        }
        releaseDirLock();
        sendFloatServiceMessage(hadData ? FloatService.NOTIFY_MSG_ADD_DATA_MAIN_VIEW
                : FloatService.NOTIFY_MSG_SHOW_MAIN_VIEW, 0);
    }

    // {"id":dirId,"voiceList":[{"id":..,"pid":..,"text":..,"url":..,"size":..,"encrypt":..}, ...]}
    public synchronized void onRequestVoiceData(String json) {
        int dirId;
        ArrayList<VoiceData> list = new ArrayList<VoiceData>();
        JSONObject o;
        try {
            o = new JSONObject(json);
            dirId = o.getInt("id");
            // A missing voiceList yields an empty page rather than an error, and an entry without
            // pid takes the folder id.
            JSONArray array = o.optJSONArray("voiceList");
            for (int i = 0; null != array && i < array.length(); i++) {
                JSONObject v = array.getJSONObject(i);
                list.add(new VoiceData(v.optString("text", ""), v.optString("url", ""), v.getInt("id"),
                        v.optInt("pid", dirId), v.optInt("size", 0), v.optInt("encrypt", 0)));
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad voice json: " + e.getMessage());
            releaseVoiceLock();
            return;
        }
        // A voice answer for a folder never listed is still cached, using the top-level text and
        // count if present.
        DirData dir = findDir(dirId);
        if (null == dir) {
            dir = new DirData(o.optString("text", ""), o.optInt("count", 0), dirId);
            dirList.add(dir);
        }
        // Checked before addData. A folder still at page index 0 gets its voice view created,
        // while a later page is appended to the open view.
        boolean firstPage = (0 == dir.getPageIndex());
        dir.addData(list);
        releaseVoiceLock();
        // arg1 3 marks the voice list as the source, as FloatVoiceView's messages do.
        if (firstPage)
            sendFloatServiceMessage(FloatService.NOTIFY_MSG_CREATE_VOICE_VIEW, dirId);
        else
            sendFloatServiceMessage(FloatService.NOTIFY_MSG_ADD_DATA_VOICE_VIEW, 3);
    }

    public synchronized void getDirData(List<DirModel> list) {
        for (DirData d : dirList) {
            list.add(new DirModel(d.text, d.id, d.count));
        }
    }

    public synchronized void getVoiceData(int dirId, String keyword, List<VoiceModel> list) {
        DirData dir = findDir(dirId);
        if (null == dir)
            return;
        // A null keyword matches every voice, since every string contains the empty string. Voices
        // with null text are never listed.
        String key = (null == keyword) ? "" : keyword;
        for (VoiceData v : dir.voiceList) {
            if (null != v.text && v.text.contains(key))
                list.add(new VoiceModel(v.text, v.url, v.id, v.encrypt));
        }
    }

    public synchronized int getVoiceDataSize(int dirId) {
        DirData dir = findDir(dirId);
        return (null != dir) ? dir.voiceList.size() : 0;
    }

    /**
     * Clears both guards so a reopened window can request again, then tells JS the float window is
     * gone.
     */
    public synchronized void notifyFloatWndExit() {
        releaseDirLock();
        releaseVoiceLock();
        emit(FLOAT_WND_EXIT, null);
    }

    /**
     * With the cache empty, the next requestDirData asks JS again instead of showing the previous
     * folders.
     */
    public synchronized void onNotifyLoginOut() {
        dirList.clear();
    }

    /**
     * Linear scan by id. Ids stay unique because both merge paths look a folder up before adding
     * it.
     */
    private DirData findDir(int dirId) {
        for (DirData d : dirList) {
            if (dirId == d.id)
                return d;
        }
        return null;
    }

    private static void releaseDirLock() {
        FloatIconView.reqestData = 0;
        FloatIconView.reqestDataCount = 0;
    }

    private static void releaseVoiceLock() {
        DirModelAdapter.reqestData = 0;
        DirModelAdapter.reqestDataCount = 0;
    }

    /**
     * Returns -1 when JS is not running, else 0 once the event is handed to the device event
     * emitter. params is null for events without payload.
     */
    private int emit(String event, Object params) {
        ReactApplicationContext reactContext = MainActivity.sReactContext;
        if (null == reactContext)
            return -1;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
        return 0;
    }

    private void sendFloatServiceMessage(int what, int arg1) {
        Message message;
        // Status 0: the floating windows were closed, so a late answer opens none.
        if (null != floatServiceHandler && 0 != FloatService.status) {
            message = new Message();
            message.what = what;
            message.arg1 = arg1;
            // Posted rather than run inline, so the views are touched only on the handler's
            // thread.
            floatServiceHandler.sendMessage(message);
        }
    }
}
