/*
 * Wraps the Ximalaya XmPlayerManager so JavaScript can build playlists from track ids and titles,
 * drive playback and read player state. mTracks is one list shared by every playlist method:
 * playVoiceList and setPlayList rebuild it from a map, while clearPlayList, addPlayItem and
 * setPlayItems let JS build it step by step, in that order, before handing it over. Each player
 * call looks up the manager again with getInstance(mContext), and queries answer through a
 * Promise. getAndroidId and getDeviceId return device identifiers unrelated to playback.
 */
package com.fentatra.voice.invokenative;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.fentatra.voice.MainApplication;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XmlyPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = XmlyPlayerModule.class.getSimpleName();
    private Context mContext;
    /**
     * Playlist buffer handed to the player; it is reused across calls, so it holds whatever the
     * last rebuild or the adds since the last clear left in it.
     */
    private List<Track> mTracks;
    /**
     * JS lists an object's integer keys in ascending order, so the tracks keep the ids' numeric
     * order.
     */
    private static final Comparator<String> BY_ID = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
    };


    public XmlyPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        if(mTracks == null) {
            mTracks = new ArrayList<Track>();
        }
    }

    @ReactMethod
    public void playVoice(String voiceId, long startTime){

    }

    @ReactMethod
    public void playVoiceList(ReadableMap voiceIds){

        // The cast only succeeds when the bridge passes its native map implementation; any other
        // ReadableMap throws ClassCastException.
        ReadableNativeMap  map =  (ReadableNativeMap)voiceIds;
        // Sorting numerically matters: for keys "100" and "9", string order would put 100 first,
        // while BY_ID gives 9 then 100.
        TreeMap<String, Object> ordered = new TreeMap<>(BY_ID);
        ordered.putAll(map.toHashMap());
        Iterator<Map.Entry<String, Object>> iterator = ordered.entrySet().iterator();
        // Clearing the list replaces the playlist on each call; the tracks follow the ids' order.
        mTracks.clear();

        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            // Values must be strings and keys must be decimal track ids; for example {"12345":
            // "Intro"} becomes track 12345 titled "Intro". A non-numeric key throws
            // NumberFormatException while the ids are ordered, before mTracks is touched.
            String title = (String)entry.getValue();

            Track item = new Track();
            item.setKind("track");
            item.setTrackTitle(title);
            item.setDataId(Long.parseLong(key));
            Log.d(TAG, "add item: {id: +" + key+ "title:"+title+"}");

            mTracks.add(item);
        }

        // Starts playback at index 0, the track with the smallest id.
        XmPlayerManager.getInstance(mContext).playList(mTracks, 0);
    }

    /**
     * Builds mTracks exactly as playVoiceList does, but passes it to the player's setPlayList
     * instead of playList.
     */
    @ReactMethod
    public void setPlayList(ReadableMap voiceIds){
        ReadableNativeMap  map =  (ReadableNativeMap)voiceIds;
        TreeMap<String, Object> ordered = new TreeMap<>(BY_ID);
        ordered.putAll(map.toHashMap());
        Iterator<Map.Entry<String, Object>> iterator = ordered.entrySet().iterator();
        mTracks.clear();

        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            String title = (String)entry.getValue();

            Track item = new Track();
            item.setKind("track");
            item.setTrackTitle(title);
            item.setDataId(Long.parseLong(key));
            Log.d(TAG, "add item: {id: +" + key+ "title:"+title+"}");

            mTracks.add(item);
        }
        XmPlayerManager.getInstance(mContext).setPlayList(mTracks, 0);
    }

    @ReactMethod
    public void clearPlayList(){
        // Only the local buffer changes; nothing is sent to the player here.
        if(mTracks != null){
            mTracks.clear();
        }
    }


    /**
     * Appends without de-duplicating, so the same id added twice appears twice. The id must be
     * decimal; "abc" throws NumberFormatException before the add, leaving mTracks unchanged.
     */
    @ReactMethod
    public void addPlayItem(String id, String title){
        Track track = new Track();
        track.setKind("track");
        track.setTrackTitle(title);
        track.setDataId(Long.parseLong(id));

        Log.d(TAG, "add item: {id: +" + id+ "title:"+title+"}");

        mTracks.add(track);
    }

    @ReactMethod
    public void setPlayItems(){
        // Sends the current mTracks with start index 0; call it after the addPlayItem calls so
        // they take effect.
        XmPlayerManager.getInstance(mContext).setPlayList(mTracks, 0);
    }

    @ReactMethod
    public void play(int index){
        // index is a position in the list last given to the player, e.g. 0 for the first track of
        // the last rebuild.
        XmPlayerManager.getInstance(mContext).play(index);
    }

    @ReactMethod
    public void play2(){
        XmPlayerManager.getInstance(mContext).play();
    }

    @ReactMethod
    public void seekToByPercent(float percent){
        XmPlayerManager.getInstance(mContext).seekToByPercent(percent);
    }

    @ReactMethod
    public void pause(){
        XmPlayerManager.getInstance(mContext).pause();
    }

    @ReactMethod
    public void stop(){
        XmPlayerManager.getInstance(mContext).stop();
    }

    @ReactMethod
    public void playPre(){
        XmPlayerManager.getInstance(mContext).playPre();
    }

    @ReactMethod
    public void playNext(){
        XmPlayerManager.getInstance(mContext).playNext();
    }

    @ReactMethod
    public void getPlayCurrPositon(Promise promise){
       int progress =  XmPlayerManager.getInstance(mContext).getPlayCurrPositon();
       promise.resolve(progress);
    }

    @ReactMethod
    public void getCurrentIndex(Promise promise){
        int current = XmPlayerManager.getInstance(mContext).getCurrentIndex();
        promise.resolve(current);

    }


    @ReactMethod
    public void seekTo(int position){
        XmPlayerManager.getInstance(mContext).seekTo(position);
    }

    @ReactMethod
    public void getPlayerStatus(Promise promise){
        // The raw int status code is passed to JS unchanged; JS must interpret it.
        int status = XmPlayerManager.getInstance(mContext).getPlayerStatus();
        promise.resolve(status);
    }

    @ReactMethod
    public void getAndroidId(Promise promise){
        // Unlike getDeviceId, this reads the system setting on every call.
        String androidId =  Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        promise.resolve(androidId);
    }

    @ReactMethod
    public void getDeviceId(Promise promise){
        // Resolves with whatever MainApplication.sDeviceId holds at call time; nothing here sets
        // it.
        promise.resolve(MainApplication.sDeviceId);
    }



    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("XmlyPlayerModuleName", "XmlyPlayerModule");

        return constants;
    }

    @Override
    public String getName(){
        // The JS module name is this class's simple name.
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
