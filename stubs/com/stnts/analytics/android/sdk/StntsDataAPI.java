// Plain stand-in for the Stnts analytics SDK because it is not served; it keeps the OAID and the
// tracked events for callers to read and sends nothing anywhere.
package com.stnts.analytics.android.sdk;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StntsDataAPI {
    private static StntsDataAPI sInstance;

    private final List<Pair<String, JSONObject>> mEvents = new ArrayList<>();
    private volatile String mOAID;

    private StntsDataAPI() {
    }

    public static synchronized StntsDataAPI sharedInstance() {
        if (sInstance == null) {
            sInstance = new StntsDataAPI();
        }
        return sInstance;
    }

    public void setOAID(String oaid) {
        mOAID = oaid;
    }

    public String getOAID() {
        return mOAID;
    }

    public void track(String event, JSONObject properties) {
        synchronized (mEvents) {
            mEvents.add(new Pair<>(event, properties));
        }
    }

    /** A snapshot of the tracked events, oldest first. */
    public List<Pair<String, JSONObject>> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }
}
