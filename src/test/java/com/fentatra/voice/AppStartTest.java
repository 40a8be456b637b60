/*
 * Checks in one Robolectric run what launching MainActivity sets up: the splash dialog, the reset
 * of the stored float-window flag, the bundled mp3 files in internal storage, the runtime
 * permission request, audio focus, the React context with its native modules, the player's list
 * mode and the analytics OAID.
 */
package com.fentatra.voice;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import com.fentatra.voice.floatwnd.SharedDataMgr;
import com.fentatra.voice.invokenative.FloatWndNativeModule;
import com.fentatra.voice.invokenative.QqHelperNativeModule;
import com.fentatra.voice.invokenative.XmlyPlayerModule;
import com.st.dyvoicechangelibrary.AudioUtilModule;
import com.st.dyvoicechangelibrary.CheckPermissonModule;
import com.st.dyvoicechangelibrary.DyVoiceChangeNative;
import com.st.dyvoicechangelibrary.RecordUtilModule;
import com.st.dyvoicechangelibrary.WxHelperNativeModule;
import com.stnts.analytics.android.sdk.StntsDataAPI;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsEverythingGoing() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is seeded as "true" so the assertion below shows that start-up writes "false"
        // over it.
        SharedDataMgr.put(app, "is_open", "true");
        // Host.start also drains the main looper, so work posted during creation has already run
        // before the checks.
        MainActivity activity = Host.start().get();

        assertTrue(app instanceof MainApplication);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("false", SharedDataMgr.get(app, "is_open", "none"));
        // Exactly 28 files ending in .mp3 are expected in the files directory, and zhanshi.mp3
        // must not be empty.
        assertEquals(28, app.getFilesDir().list((d, n) -> n.endsWith(".mp3")).length);
        assertTrue(new File(app.getFilesDir(), "zhanshi.mp3").length() > 0);

        // Only the last permission request is examined; containsAll lets it ask for more than the
        // six permissions listed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)));

        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Start-up must have requested audio focus at least once.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        assertNotNull(MainActivity.sReactContext);
        // Each of these nine modules must be registered in the React context; the class name
        // serves as the failure message.
        for (Class<? extends com.facebook.react.bridge.NativeModule> cls : Arrays.asList(
                AudioUtilModule.class, RecordUtilModule.class, CheckPermissonModule.class,
                DyVoiceChangeNative.class, WxHelperNativeModule.class, FloatWndNativeModule.class,
                QqHelperNativeModule.class, XmlyPlayerModule.class, SplashScreenModule.class))
            assertNotNull(cls.getSimpleName(), Host.module(cls));

        // The player singleton must be left in list play mode.
        assertEquals(XmPlayListControl.PlayMode.PLAY_MODEL_LIST, XmPlayerManager.getInstance(app).getPlayMode());
        assertNotNull(StntsDataAPI.sharedInstance().getOAID());
    }
}
