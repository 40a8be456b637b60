/*
 * Exercises XmlyPlayerModule, the JS bridge to the player singleton. It covers loading lists of
 * ids, playback commands, the state JS reads back through promises, player callbacks forwarded as
 * JS events, and the device id getters. Because the player is static, each test first releases it
 * and clears MainActivity.sReactContext. start then clears the event list after launch so that
 * only the test's own calls are counted. Promise results are read through Host.Result, and any
 * rejection fails the test.
 */
package com.fentatra.voice;

import android.app.Application;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.fentatra.voice.invokenative.XmlyPlayerModule;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import static com.ximalaya.ting.android.opensdk.player.constants.PlayerConstants.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class XmlyPlayerTest {
    /**
     * Lets a method reference to a promise-taking module method be passed to get.
     */
    interface Call {
        void run(Promise p);
    }

    private XmlyPlayerModule m;

    @Before
    public void fresh() {
        // the player is a static singleton: drop listeners of activities from earlier tests
        XmPlayerManager.release();
        MainActivity.sReactContext = null;
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Host.start();
        m = Host.module(XmlyPlayerModule.class);
        // Drops the events emitted during start-up.
        MainActivity.sReactContext.getJSEvents().clear();
        return c;
    }

    private static ReadableNativeMap ids(String... kv) {
        WritableMap w = Arguments.createMap();
        // Arguments are read in key-value pairs, so ids("9", "a") yields the map {9: "a"}.
        for (int i = 0; i < kv.length; i += 2)
            w.putString(kv[i], kv[i + 1]);
        return (ReadableNativeMap) w;
    }

    private static Object get(Call c) {
        Host.Result r = new Host.Result();
        c.run(r);
        assertNull(r.error);
        return r.value;
    }

    /** index, position, status as JS reads them */
    private String state() {
        // Joined with spaces, e.g. index 1, position 1500 and the started status.
        return get(m::getCurrentIndex) + " " + get(m::getPlayCurrPositon) + " " + get(m::getPlayerStatus);
    }

    private static Map<String, Object> params(String event) {
        return ((ReadableNativeMap) Host.lastEvent(event).params).toHashMap();
    }

    /** id of the track the player is on */
    private long current() throws Exception {
        // Reads the player's private mCurrent field by reflection to get the id of the current
        // track.
        Field f = XmPlayerManager.class.getDeclaredField("mCurrent");
        f.setAccessible(true);
        return ((Track) f.get(XmPlayerManager.getInstance(null))).getDataId();
    }

    @Test
    public void playsTheListInIdOrder() throws Exception {
        start();
        // The keys arrive unordered, and the module must sort them as numbers, so 9 plays first at
        // index 0 and 10 comes next, not 100.
        m.playVoiceList(ids("100", "c", "9", "a", "10", "b")); // JS lists the ids as 9, 10, 100
        assertEquals("0 0 " + STATE_STARTED, state());
        assertEquals(9, current());
        m.playNext();
        // After playNext, the seek must report 1500 as the position at index 1.
        m.seekTo(1500);
        assertEquals("1 1500 " + STATE_STARTED, state());
        assertEquals(10, current());
        m.pause();
        assertEquals("1 1500 " + STATE_PAUSED, state());
    }

    @Test
    public void forwardsPlayerEvents() {
        start();
        m.playVoiceList(ids("101", "a", "102", "b", "103", "c"));
        m.seekTo(1500);
        m.pause();
        m.stop();
        // This is the exact order of forwarded callbacks when one list is started, seeked, paused
        // and stopped.
        assertEquals(Arrays.asList("onSoundSwitch", "onBufferingStart", "onBufferProgress", "onBufferingStop",
                "onSoundPrepared", "onPlayStart", "onPlayProgress", "onPlayPause", "onPlayStop"), Host.events());
        assertEquals(100, params("onBufferProgress").get("position"));
        assertEquals(1500, params("onPlayProgress").get("currPos"));
        assertEquals(XmPlayerManager.DEFAULT_DURATION, params("onPlayProgress").get("duration"));
        // Index 3 is past the end of the three-item list, so the player reports an error whose
        // message mentions 3; it is the tenth event.
        m.play(3);
        assertEquals("onError", Host.events().get(9));
        assertTrue(params("onError").get("msg").toString().contains("3"));
    }

    @Test
    public void listsLoadAndReplace() {
        start();
        m.setPlayList(ids("101", "a", "102", "b", "103", "c"));
        // setPlayList loads without starting: the status is prepared and no onPlayStart is
        // emitted.
        assertEquals("0 0 " + STATE_PREPARED, state());
        assertFalse(Host.events().contains("onPlayStart"));
        m.play(2);
        m.playPre();
        m.seekToByPercent(0.25f);
        // play(2) followed by playPre lands on index 1, and a quarter seek gives 15000, i.e. a
        // 60000 ms track.
        assertEquals("1 15000 " + STATE_STARTED, state());

        m.clearPlayList();
        m.addPlayItem("201", "x");
        m.addPlayItem("202", "y");
        assertEquals("1 15000 " + STATE_STARTED, state()); // the player keeps its list until setPlayItems
        m.setPlayItems();
        // setPlayItems hands over the two added items and resets to index 0, prepared.
        assertEquals("0 0 " + STATE_PREPARED, state());
        m.play2();
        m.playNext();
        // play2 starts playback, and playNext moves to index 1 at position 0.
        assertEquals("1 0 " + STATE_STARTED, state());
        m.stop();
        assertEquals(STATE_STOPPED, get(m::getPlayerStatus));
    }

    @Test
    public void noEventBeforeTheReactContextIsReady() {
        // The activity is only created here, so the React context does not exist yet.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        assertNull(MainActivity.sReactContext);
        XmPlayerManager player = XmPlayerManager.getInstance(c.get());
        player.playList(Arrays.asList(new Track()), 0);
        // Playback starts before the context exists, and no event is recorded for it, even after
        // the context is built.
        assertEquals(STATE_STARTED, player.getPlayerStatus());
        Host.idle();
        assertNotNull(MainActivity.sReactContext);
        assertEquals(Arrays.asList(), Host.events());
        player.pause();
        // Once the context exists, the next callback is forwarded.
        assertEquals(Arrays.asList("onPlayPause"), Host.events());
    }

    @Test
    public void idsAndDestroy() {
        ActivityController<MainActivity> c = start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getAndroidId reads the setting each time it is called.
        assertEquals("a1b2c3", get(m::getAndroidId));
        app.onCreate(); // the app's start again, now that the device has an ANDROID_ID
        // getDeviceId only reflects the new value after the application's onCreate runs again.
        assertEquals("a1b2c3", get(m::getDeviceId));

        XmPlayerManager player = XmPlayerManager.getInstance(c.get());
        // After destroy, playback emits nothing, and getInstance returns a different player, so
        // the singleton was released.
        c.pause().stop().destroy();
        player.playList(Arrays.asList(new Track()), 0);
        assertEquals(STATE_STARTED, player.getPlayerStatus());
        assertEquals(Arrays.asList(), Host.events());
        assertNotSame(player, XmPlayerManager.getInstance(c.get()));
    }
}
