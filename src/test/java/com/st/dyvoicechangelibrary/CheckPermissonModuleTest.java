/*
 * Robolectric tests of CheckPermissonModule's permission check, installed-app check and app
 * launch, with one launcher activity registered in the shadow package manager before Host.start.
 * Each call goes through reflection to a method taking a String and a Promise, and reads the value
 * the module resolved into a Host.Result.
 */
package com.st.dyvoicechangelibrary;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Promise;
import com.fentatra.voice.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CheckPermissonStatus, IsAppInstalled, openApp. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissonModuleTest {
    static final ComponentName GAME = new ComponentName("com.game.play", "com.game.play.Main");

    /** Calls a @ReactMethod by reflection, as the bridge does. */
    static Object call(String method, String arg) throws Exception {
        // getDeclaredMethod with setAccessible reaches the method whatever its visibility; the
        // result is null when the module rejects or does not resolve during the call.
        Method m = CheckPermissonModule.class.getDeclaredMethod(method, String.class, Promise.class);
        m.setAccessible(true);
        Host.Result r = new Host.Result();
        m.invoke(Host.module(CheckPermissonModule.class), arg, r);
        return r.value;
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers GAME under a MAIN/LAUNCHER filter so the package manager reports it as an
        // installed, launchable activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(GAME);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(GAME, launcher);
        Host.start();
        return app;
    }

    @Test
    public void checksPermissionAndOpensInstalledApp() throws Exception {
        Application app = start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        assertEquals("0", call("CheckPermissonStatus", Manifest.permission.RECORD_AUDIO));
        assertEquals("true", call("IsAppInstalled", "com.game.play"));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Earlier started activities are drained first, so the next one seen comes from openApp.
        assertEquals("true", call("openApp", "com.game.play"));
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void deniedPermissionAndOtherPackageNames() throws Exception {
        Application app = start();
        assertEquals("-1", call("CheckPermissonStatus", Manifest.permission.CAMERA));
        // A prefix, a longer name and an unrelated name all report false, so only the exact
        // package name matches.
        for (String name : new String[]{"com.game", "com.game.play.x", "com.other"})
            assertEquals(name, "false", call("IsAppInstalled", name));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        assertEquals("false", call("openApp", "com.other"));
        // For an unknown package, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
