// Plain stand-in for the Ximalaya player SDK (not served by any registry): a bare data holder; duration is in ms, 0 when unknown.
package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

public class Track extends PlayableModel {
    private String trackTitle;
    private int duration;

    public String getTrackTitle() { return trackTitle; }
    public void setTrackTitle(String trackTitle) { this.trackTitle = trackTitle; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
