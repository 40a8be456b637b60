// Plain stand-in for the Ximalaya player SDK (not served by any registry): keeps the play list,
// the current index, the position and the status and calls the listeners as a player would, but
// plays no audio. The position moves only by seeking.
package com.ximalaya.ting.android.opensdk.player;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.constants.PlayerConstants;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.List;

public class XmPlayerManager {
    /** Used when a track has no duration: the stand-in cannot fetch the audio to learn it. */
    public static final int DEFAULT_DURATION = 60000;

    public interface IConnectListener {
        void onConnected();
    }

    private static XmPlayerManager sInstance;

    private final Context mContext;
    private final List<IConnectListener> mConnectListeners = new ArrayList<>();
    private final List<IXmPlayerStatusListener> mStatusListeners = new ArrayList<>();
    private List<Track> mTracks = new ArrayList<>();
    private Track mCurrent;
    private int mIndex = -1;
    private int mPosition;
    private int mStatus = PlayerConstants.STATE_IDLE;
    private XmPlayListControl.PlayMode mPlayMode;
    private int mNotificationId;
    private Notification mNotification;

    private XmPlayerManager(Context context) {
        mContext = context;
    }

    public static synchronized XmPlayerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new XmPlayerManager(context);
        }
        return sInstance;
    }

    public static void release() {
        XmPlayerManager old;
        synchronized (XmPlayerManager.class) {
            old = sInstance;
            sInstance = null;
        }
        // cleared outside the class lock: a listener running under the instance lock may call getInstance
        if (old != null) {
            synchronized (old) {
                old.mConnectListeners.clear();
                old.mStatusListeners.clear();
            }
        }
    }

    /** "Connects" on the main looper, then tells every connect listener. */
    public void init() {
        // Nothing is bound here, so every connect listener runs on the next main-looper turn,
        // unlike the real SDK, where onConnected follows the connection to its player service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<IConnectListener> copy;
                synchronized (XmPlayerManager.this) {
                    copy = new ArrayList<>(mConnectListeners);
                }
                for (IConnectListener l : copy) {
                    l.onConnected();
                }
            }
        });
    }

    public synchronized void addOnConnectedListerner(IConnectListener l) {
        if (l != null && !mConnectListeners.contains(l)) {
            mConnectListeners.add(l);
        }
    }

    public synchronized void removeOnConnectedListerner(IConnectListener l) {
        mConnectListeners.remove(l);
    }

    public synchronized void addPlayerStatusListener(IXmPlayerStatusListener l) {
        if (l != null && !mStatusListeners.contains(l)) {
            mStatusListeners.add(l);
        }
    }

    public synchronized void removePlayerStatusListener(IXmPlayerStatusListener l) {
        mStatusListeners.remove(l);
    }

    public synchronized void setNotificationForNoCrash(int id, Notification notification) {
        // The id and notification are only stored and never posted, unlike the real SDK, which
        // uses them as its player service's notification.
        mNotificationId = id;
        mNotification = notification;
    }

    public synchronized void setPlayMode(XmPlayListControl.PlayMode mode) {
        if (mode != null) {
            mPlayMode = mode;
        }
    }

    public synchronized XmPlayListControl.PlayMode getPlayMode() {
        return mPlayMode;
    }

    public synchronized boolean isPlaying() {
        return mStatus == PlayerConstants.STATE_STARTED;
    }

    public synchronized void playList(List<Track> list, int index) {
        mTracks = list == null ? new ArrayList<Track>() : new ArrayList<>(list);
        play(index);
    }

    /** Loads the list and prepares the track at index (switching to it) without starting it. */
    public synchronized void setPlayList(List<Track> list, int index) {
        mTracks = list == null ? new ArrayList<Track>() : new ArrayList<>(list);
        if (index < 0 || index >= mTracks.size()) {
            mIndex = -1;
            mCurrent = null;
            mPosition = 0;
            mStatus = PlayerConstants.STATE_IDLE;
            return;
        }
        select(index);
    }

    public synchronized void play(int index) {
        if (index < 0 || index >= mTracks.size()) {
            mStatus = PlayerConstants.STATE_ERROR;
            XmPlayerException e = new XmPlayerException("index " + index + " is outside the play list of "
                    + mTracks.size());
            for (IXmPlayerStatusListener l : listeners()) {
                l.onError(e);
            }
            return;
        }
        select(index);
        start();
    }

    /** Resumes or starts the current track; does nothing without one. */
    public synchronized void play() {
        if (mIndex >= 0) {
            play(mIndex);
        }
    }

    public synchronized void pause() {
        if (mStatus == PlayerConstants.STATE_STARTED) {
            mStatus = PlayerConstants.STATE_PAUSED;
            for (IXmPlayerStatusListener l : listeners()) {
                l.onPlayPause();
            }
        }
    }

    public synchronized void stop() {
        if (mStatus == PlayerConstants.STATE_STARTED || mStatus == PlayerConstants.STATE_PAUSED
                || mStatus == PlayerConstants.STATE_PREPARED) {
            mStatus = PlayerConstants.STATE_STOPPED;
            for (IXmPlayerStatusListener l : listeners()) {
                l.onPlayStop();
            }
        }
    }

    // List mode: no wrap at either end.
    public synchronized void playPre() {
        if (mIndex > 0) {
            play(mIndex - 1);
        }
    }

    public synchronized void playNext() {
        if (mIndex >= 0 && mIndex + 1 < mTracks.size()) {
            play(mIndex + 1);
        }
    }

    public synchronized void seekTo(int ms) {
        if (mCurrent == null) {
            return;
        }
        int duration = duration(mCurrent);
        mPosition = Math.max(0, Math.min(ms, duration));
        for (IXmPlayerStatusListener l : listeners()) {
            l.onPlayProgress(mPosition, duration);
        }
        if (mPosition >= duration) {
            mStatus = PlayerConstants.STATE_COMPLETED;
            for (IXmPlayerStatusListener l : listeners()) {
                l.onSoundPlayComplete();
            }
            playNext();
        }
    }

    public synchronized void seekToByPercent(float percent) {
        if (mCurrent != null) {
            float p = Math.max(0f, Math.min(percent, 1f));
            seekTo((int) (duration(mCurrent) * p));
        }
    }

    public synchronized int getPlayCurrPositon() {
        return mPosition;
    }

    public synchronized int getCurrentIndex() {
        return mIndex;
    }

    public synchronized int getPlayerStatus() {
        return mStatus;
    }

    private static int duration(Track t) {
        return t.getDuration() > 0 ? t.getDuration() : DEFAULT_DURATION;
    }

    private List<IXmPlayerStatusListener> listeners() {
        return new ArrayList<>(mStatusListeners);
    }

    // Makes the track at index current; a different track is switched to and prepared.
    private void select(int index) {
        mIndex = index;
        Track track = mTracks.get(index);
        if (track == mCurrent) {
            return;
        }
        PlayableModel last = mCurrent;
        mCurrent = track;
        mPosition = 0;
        mStatus = PlayerConstants.STATE_PREPARED;
        List<IXmPlayerStatusListener> ls = listeners();
        for (IXmPlayerStatusListener l : ls) {
            l.onSoundSwitch(last, track);
        }
        for (IXmPlayerStatusListener l : ls) {
            l.onBufferingStart();
        }
        for (IXmPlayerStatusListener l : ls) {
            l.onBufferProgress(100);
        }
        for (IXmPlayerStatusListener l : ls) {
            l.onBufferingStop();
        }
        for (IXmPlayerStatusListener l : ls) {
            l.onSoundPrepared();
        }
    }

    private void start() {
        if (mStatus == PlayerConstants.STATE_STARTED) {
            return;
        }
        if (mStatus == PlayerConstants.STATE_STOPPED || mStatus == PlayerConstants.STATE_COMPLETED
                || mStatus == PlayerConstants.STATE_ERROR) {
            mPosition = 0;
        }
        mStatus = PlayerConstants.STATE_STARTED;
        for (IXmPlayerStatusListener l : listeners()) {
            l.onPlayStart();
        }
    }
}
