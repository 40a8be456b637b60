/*
 * Drives the floating voice window end to end: overlay permission, opening FloatService, tapping
 * the icon, folder and voice lists, paging, download, decryption and playback, the delay and hide
 * buttons, exit, close and logout. JS is simulated by calling onRequestDirData and
 * onRequestVoiceData after the REQ_VOICE_DIR and REQ_VOICE_WORD events. Views are looked up across
 * every window the window manager holds. A local HTTP server on a free port serves the voice
 * files, and setUp resets the float classes' static state so each test begins with no held data.
 */
package com.fentatra.voice.floatwnd;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.fentatra.voice.Host;
import com.fentatra.voice.MainActivity;
import com.fentatra.voice.R;
import com.fentatra.voice.invokenative.FloatWndNativeModule;
import com.stnts.analytics.android.sdk.StntsDataAPI;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatWndTest {
    Application app = RuntimeEnvironment.getApplication();
    FloatWndNativeModule module;
    HttpServer server;
    String base;
    /**
     * The controller is kept so later opens and closes can send further start commands to the same
     * service.
     */
    ServiceController<FloatService> service;

    @Before
    public void setUp() throws Exception {
        // Resets the shared data manager the way a logout does, so no folders or voices from an
        // earlier test are held.
        DataMgr.getInstance().onNotifyLoginOut();
        // These static counters outlive a single test and are reset here; tickCount 3 matches the
        // "3 s" that rows show before a countdown.
        FloatIconView.reqestData = DirModelAdapter.reqestData = 0;
        FloatMainView.tickCount = 3;
        // The private static preExtraData is zeroed through reflection for the same reason.
        Field f = FloatService.class.getDeclaredField("preExtraData");
        f.setAccessible(true);
        f.setInt(null, 0);
        Host.start();
        module = Host.module(FloatWndNativeModule.class);
        // Builds a 44-byte WAV header for mono 16-bit PCM at 8000 Hz (16000 bytes per second,
        // block align 2), followed by 4800 zero bytes, for 4844 bytes in all; the RIFF size 4836
        // is that total minus 8.
        byte[] wav = ByteBuffer.allocate(4844).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(4836)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                .putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(4800).array();
        // The encrypted copy XORs each byte with the key, which repeats every key.length bytes;
        // decrypting must restore the 4800 data bytes.
        byte[] enc = wav.clone(), key = "(*()_)+_SF_TMC@#$&%^".getBytes();
        for (int i = 0; i < enc.length; i++)
            enc[i] ^= key[i % key.length];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Routes: paths starting with /x throw so the connection drops, /e.wav serves the
        // encrypted file, /p.wav the plain one, and anything else an empty body, with paths
        // starting with /n answered as 404.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/x"))
                throw new IOException("connection dropped");
            byte[] body = p.equals("/e.wav") ? enc : p.equals("/p.wav") ? wav : new byte[0];
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked encoding.
            ex.sendResponseHeaders(p.startsWith("/n") ? 404 : 200, body.length > 0 ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        // Port 0 lets the system choose a free port, and the actual port is read back to build the
        // URLs.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    <T extends View> T find(int id) {
        // Searches every view the shadow window manager has added, so the service's overlay
        // windows are found; returns null when no view has the id.
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View v = w.findViewById(id);
            if (v != null)
                return (T) v;
        }
        return null;
    }

    void tapIcon() {
        View v = find(R.id.float_entry_icon);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same instant and spot, with no move between them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
    }

    static void click(View v) {
        v.performClick();
        Host.idle();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Polls for up to 10 seconds, draining the main looper between tries so that work posted
        // from other threads can run.
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            Host.idle();
        }
    }

    static String cb(Consumer<Callback> call) {
        String[] r = new String[1];
        // Keeps the first argument the callback received; the result stays null if the module did
        // not call it before returning.
        call.accept(a -> r[0] = (String) a[0]);
        return r[0];
    }

    static int count(String event) {
        return Collections.frequency(Host.events(), event);
    }

    static JSONObject lastReport() {
        // The analytics SDK records events as pairs, and second holds the JSON properties of the
        // newest one.
        return StntsDataAPI.sharedInstance().getEvents().get(StntsDataAPI.sharedInstance().getEvents().size() - 1).second;
    }

    static Map<String, Object> wordParams() {
        return ((ReadableNativeMap) Host.lastEvent("REQ_VOICE_WORD").params).toHashMap();
    }

    static Map<String, Object> word(int id, int page) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("pageIndex", page);
        return m;
    }

    static View row(RecyclerView rv, int i, int id) {
        // Child index i is the i-th row on screen, not the adapter position, so it only matches
        // while the list is unscrolled.
        return rv.getChildAt(i).findViewById(id);
    }

    static String text(RecyclerView rv, int i, int id) {
        return ((TextView) row(rv, i, id)).getText().toString();
    }

    void open() {
        ShadowSettings.setCanDrawOverlays(true);
        module.openFloatWnd();
        Host.idle();
        // the host starts the service with the intent MainActivity's handler sent
        service = Robolectric.buildService(FloatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    // voices from..to-1 of a folder: 0 encrypted, 1 plain, 3 dropped by the server, others missing on it
    String voices(int dir, int from, int to) {
        // Builds the JSON that JS would send, swapping single quotes for double at the end; e.g.
        // voices(1, 0, 3) gives id 0 at e.wav with encrypt 1, id 1 at p.wav and id 2 at n2.wav.
        StringBuilder b = new StringBuilder();
        for (int k = from; k < to; k++)
            b.append(k > from ? "," : "").append(String.format("{'id':%d,'pid':%d,'text':'v%d.x.mp3','url':'%s%s.wav','size':9,'encrypt':%d}",
                    k, dir, k, base, k == 0 ? "e" : k == 1 ? "p" : (k == 3 ? "x" : "n") + k, k == 0 ? 1 : 0));
        return ("{'id':" + dir + ",'voiceList':[" + b + "]}").replace('\'', '"');
    }

    RecyclerView toFolders() {
        tapIcon();
        return folders();
    }

    RecyclerView folders() {
        // After two folders arrive, the icon must give way to the folder list.
        module.onRequestDirData("[{\"id\":1,\"text\":\"Funny\",\"count\":12},{\"id\":2,\"text\":\"Animals\",\"count\":3}]");
        Host.idle();
        assertNull(find(R.id.float_entry_icon));
        return find(R.id.recycler_view_dir);
    }

    RecyclerView toVoices(RecyclerView dirs) {
        click(row(dirs, 0, R.id.tv_name));
        // Tapping the first folder asks JS for page 0 of folder id 1.
        assertEquals(word(1, 0), wordParams());
        // Answers with twelve voices, ids 0 to 11, for folder 1.
        module.onRequestVoiceData(voices(1, 0, 12));
        Host.idle();
        assertNull(find(R.id.recycler_view_dir));
        return find(R.id.recycler_view_voice);
    }

    @Test
    public void openToPlayback() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission the check reports "0", and enabling opens the system overlay
        // settings for this package.
        assertEquals("0", cb(module::checkFloatWndPrivilege));
        module.enableFloatWndPrivilege();
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, perm.getAction());
        assertEquals("package:" + app.getPackageName(), perm.getDataString());
        open();
        assertEquals("1", cb(module::checkFloatWndPrivilege));
        assertEquals("1", cb(module::checkFloatWndOpend));
        // Opening stores is_open as true and reports an open action.
        assertEquals("true", SharedDataMgr.get(app, "is_open", ""));
        assertEquals("open", lastReport().optString("action"));
        RecyclerView dirs = toFolders();
        // The first tap asks JS for folders exactly once.
        assertEquals(1, count("REQ_VOICE_DIR"));
        assertEquals("Funny(12)Animals(3)", text(dirs, 0, R.id.tv_name) + text(dirs, 0, R.id.tv_count)
                + text(dirs, 1, R.id.tv_name) + text(dirs, 1, R.id.tv_count));
        RecyclerView list = toVoices(dirs);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("v0.x", text(list, 0, R.id.tv_text));

        click(row(list, 0, R.id.tv_text));
        // Tapping voice 0 downloads and decrypts it, and the row then counts down 3, 2 and 1
        // second before playing.
        await(() -> row(list, 0, R.id.tv_time).isShown());
        for (String s : new String[]{"3 s", "2 s", "1 s"}) {
            assertEquals(s, text(list, 0, R.id.tv_time));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(row(list, 0, R.id.play_img).isShown());
        assertEquals(4800, AudioPlayer.getInstance().GetLength()); // the decrypted WAV's data
        // After playback, the row returns to 3 s and the play image is hidden.
        await(() -> row(list, 0, R.id.tv_time).isShown());
        assertEquals("3 s", text(list, 0, R.id.tv_time));
        assertFalse(row(list, 0, R.id.play_img).isShown());
    }

    @Test
    public void requestLocks() throws Exception {
        open();
        ReactApplicationContext ctx = MainActivity.sReactContext;
        MainActivity.sReactContext = null;
        tapIcon(); // no React context: nothing asked, lock released
        MainActivity.sReactContext = ctx;
        for (int i = 0; i < 5; i++)
            tapIcon(); // taps 2-4 wait for JS, the 4th frees the lock
        // Two requests: one from the first tap in the loop and one from the fifth.
        assertEquals(2, count("REQ_VOICE_DIR"));
        RecyclerView dirs = folders();
        MainActivity.sReactContext = null;
        click(row(dirs, 1, R.id.tv_name)); // no context: lock released
        MainActivity.sReactContext = ctx;
        click(row(dirs, 1, R.id.tv_name));
        click(row(dirs, 1, R.id.tv_name)); // waiting for JS
        // Only one word request was sent, for page 0 of folder 2.
        assertEquals(1, count("REQ_VOICE_WORD"));
        assertEquals(word(2, 0), wordParams());
    }

    @Test
    public void laterPagesAddVoicesSkippingDuplicates() throws Exception {
        open();
        RecyclerView list = toVoices(toFolders());
        // Scrolling to the end, back a little and to the end again yields only one more request,
        // for page 1.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -50);
        list.scrollBy(0, 10000);
        Host.idle();
        assertEquals(2, count("REQ_VOICE_WORD"));
        assertEquals(word(1, 1), wordParams());
        module.onRequestVoiceData(voices(1, 10, 14)); // 10 and 11 are held already
        Host.idle();
        // The same list view is kept and grows to 14 rows: the 12 held voices plus the new ids 12
        // and 13.
        assertSame(list, find(R.id.recycler_view_voice));
        assertEquals(14, list.getAdapter().getItemCount());
        click(find(R.id.btn_back));
        click(row(find(R.id.recycler_view_dir), 0, R.id.tv_name)); // held: opens at once
        // Held voices need no new request.
        assertEquals(2, count("REQ_VOICE_WORD"));
        assertEquals(14, ((RecyclerView) find(R.id.recycler_view_voice)).getAdapter().getItemCount());
    }

    // one scroll that ends on the last row and settles
    static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, -50);
        list.smoothScrollBy(0, 10000);
        // Two seconds of looper time lets the smooth scroll finish before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loadMoreAsksAgainOnLaterScrolls() throws Exception {
        open();
        RecyclerView list = toVoices(toFolders());
        ReactApplicationContext ctx = MainActivity.sReactContext;
        MainActivity.sReactContext = null;
        scrollToEnd(list); // could not start
        MainActivity.sReactContext = ctx;
        scrollToEnd(list);
        // Only the scroll made with the context restored sent a request, for page 1.
        assertEquals(2, count("REQ_VOICE_WORD"));
        // An unparsable answer must not leave the request pending.
        module.onRequestVoiceData("{");
        Host.idle();
        scrollToEnd(list); // bad JSON answered
        assertEquals(3, count("REQ_VOICE_WORD"));
        for (int i = 0; i < 3; i++)
            scrollToEnd(list); // JS never answers: the third frees the lock
        assertEquals(3, count("REQ_VOICE_WORD"));
        scrollToEnd(list);
        // The fourth request is again for page 1, since no page ever arrived.
        assertEquals(4, count("REQ_VOICE_WORD"));
        assertEquals(word(1, 1), wordParams());
    }

    @Test
    public void plainVoicePlaysAndFailedDownloadResetsRow() throws Exception {
        open();
        RecyclerView list = toVoices(toFolders());
        click(row(list, 1, R.id.tv_text));
        await(() -> row(list, 1, R.id.tv_time).isShown()); // counting down
        click(row(list, 2, R.id.tv_text)); // HTTP 404: the earlier countdown goes no further
        await(() -> row(list, 2, R.id.tv_time).isShown());
        // Five seconds is longer than any countdown, and row 2 ends up neither playing nor
        // downloading, back at 3 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(row(list, 2, R.id.play_img).isShown() || row(list, 2, R.id.downloading).isShown());
        assertEquals("3 s", text(list, 2, R.id.tv_time));
        click(row(list, 3, R.id.tv_text)); // connection dropped
        await(() -> row(list, 3, R.id.tv_time).isShown());
        // After the failures, the plain voice 1 still downloads and plays its 4800 data bytes.
        click(row(list, 1, R.id.tv_text));
        await(() -> row(list, 1, R.id.tv_time).isShown());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(row(list, 1, R.id.play_img).isShown());
        assertEquals(4800, AudioPlayer.getInstance().GetLength());
    }

    @Test
    public void selectedRowKeepsItsStateWhenScrolledAway() throws Exception {
        open();
        RecyclerView list = toVoices(toFolders());
        click(row(list, 1, R.id.tv_text));
        await(() -> row(list, 1, R.id.tv_time).isShown());
        // Scrolling away and back rebinds the rows; only adapter position 1 may keep the selected
        // color, and after one second its countdown shows 2 s while the other rows show 3 s.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            boolean selected = list.getChildAdapterPosition(r) == 1;
            assertEquals(selected, ((TextView) r.findViewById(R.id.tv_text)).getCurrentTextColor() == Constants.TEXT_SELECTED_COLOR);
            assertEquals(selected ? "2 s" : "3 s", ((TextView) r.findViewById(R.id.tv_time)).getText().toString());
        }
    }

    @Test
    public void delayHideAndBack() throws Exception {
        open();
        toFolders();
        TextView time = find(R.id.btn_time);
        // Seven taps step the delay button to 10 s; the eighth tap moves on from there, and the
        // voice rows then start their countdown at 1 s.
        for (int i = 0; i < 7; i++)
            click(time);
        assertEquals("10s\n延时", time.getText().toString());
        click(time);
        click(find(R.id.btn_hide));
        assertNull(find(R.id.recycler_view_dir));
        tapIcon(); // folders held: shown at once
        assertEquals(1, count("REQ_VOICE_DIR"));
        RecyclerView list = toVoices(find(R.id.recycler_view_dir));
        assertEquals("1 s", text(list, 0, R.id.tv_time));
        // The second hide button hides the voice list, and tapping the icon brings back the same
        // list view.
        click(find(R.id.btn_hide_1));
        assertNull(find(R.id.recycler_view_voice));
        tapIcon();
        assertSame(list, find(R.id.recycler_view_voice));
        // Back leaves the voice list for the folder list.
        click(find(R.id.btn_back));
        assertNull(find(R.id.recycler_view_voice));
        assertNotNull(find(R.id.recycler_view_dir));
    }

    String closeReported() {
        int n = StntsDataAPI.sharedInstance().getEvents().size();
        // Concatenates the actions of the two newest analytics events.
        return StntsDataAPI.sharedInstance().getEvents().get(n - 2).second.optString("action") + lastReport().optString("action");
    }

    @Test
    public void exitCloseAndLogout() throws Exception {
        open();
        toFolders();
        click(find(R.id.btn_exit));
        assertNull(find(R.id.recycler_view_dir));
        assertNull(find(R.id.float_entry_icon));
        // Exit removes both the list and the icon, reports exit and then open_time, marks the
        // window closed and tells JS through FLOAT_WND_EXIT.
        assertEquals("exitopen_time", closeReported());
        assertEquals("0", cb(module::checkFloatWndOpend));
        assertEquals(1, count("FLOAT_WND_EXIT"));
        module.openFloatWnd();
        Host.idle();
        // Each later open or close reaches the service as a new start command with the next start
        // id.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("1", cb(module::checkFloatWndOpend));
        module.closeFloatWnd();
        Host.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertNull(find(R.id.float_entry_icon));
        assertEquals("0", cb(module::checkFloatWndOpend));
        // Closing also stores is_open as false and reports exit and open_time.
        assertEquals("false", SharedDataMgr.get(app, "is_open", ""));
        assertEquals("exitopen_time", closeReported());
        // After logout the folders are no longer held, so the icon tap asks JS for them again.
        module.onNotifyUserLoginOut();
        module.openFloatWnd();
        Host.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        tapIcon();
        assertEquals(2, count("REQ_VOICE_DIR"));
        module.closeFloatWnd();
        Host.idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        module.onRequestDirData("[{\"id\":1,\"text\":\"Funny\",\"count\":12}]"); // late answer
        Host.idle();
        // An answer that arrives after close does not bring the folder list back.
        assertNull(find(R.id.recycler_view_dir));
    }
}
