/*
 * Runs QQ login, QQ sharing and WeChat login end to end through MainActivity. QQ flows are checked
 * through the activity started for result and through the QQ_CODE event emitted once the result is
 * fed back. WeChat is checked through the intent handed to its package and through the WX_CODE
 * event that WXEntryActivity emits for a built response. QQ counts as installed when an activity
 * answers its intent action; WeChat counts as installed when a package with the signature the SDK
 * expects is present.
 */
package com.fentatra.voice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.fentatra.voice.invokenative.QqHelperNativeModule;
import com.fentatra.voice.wxapi.WXEntryActivity;
import com.st.dyvoicechangelibrary.WxHelperNativeModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QQ login and share, WeChat login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Registers an app whose activity answers the action. */
    static void answer(String pkg, String action) {
        // The activity class name only needs to be unique; what matters is the intent filter for
        // the action.
        ComponentName c = new ComponentName(pkg, pkg + ".A");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, new IntentFilter(action));
    }

    /** Starts the app and drops the activities it started itself (the permission request). */
    static Activity start() {
        Activity a = Host.start().get();
        while (shadowOf(a).getNextStartedActivityForResult() != null) ;
        return a;
    }

    static Map<String, Object> qqCode() {
        // The event params are a ReadableMap; toHashMap turns them into plain values for
        // comparison.
        return ((ReadableMap) Host.lastEvent("QQ_CODE").params).toHashMap();
    }

    /** Logs in: QQ's login screen is started for result and its result is handed back to MainActivity. */
    static void login(Activity a, int resultCode, String response) {
        Host.module(QqHelperNativeModule.class).getQQLoginCode();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_LOGIN, started.intent.getAction());
        // The request code is fixed here so that MainActivity can route the returned result to QQ
        // login.
        assertEquals(11101, started.requestCode);
        // The response JSON travels under Tencent.KEY_RESPONSE; the cancel and other-result cases
        // pass null.
        shadowOf(a).receiveResult(started.intent, resultCode, new Intent().putExtra(Tencent.KEY_RESPONSE, response));
        // Draining the looper lets the event emitted for the result be recorded.
        Host.idle();
    }

    @Test
    public void qqLoginEmitsOpenIdAndToken() {
        answer("com.tencent.mobileqq", Tencent.ACTION_LOGIN);
        // A successful answer must map openid and access_token into the event as openid and token,
        // with ErrCode 0.
        login(start(), Activity.RESULT_OK, "{\"openid\":\"OID\",\"access_token\":\"TOK\"}");
        Map<String, Object> m = qqCode();
        assertEquals(0, m.get("ErrCode"));
        assertEquals("OID", m.get("openid"));
        assertEquals("TOK", m.get("token"));
    }

    @Test
    public void qqLoginCancelErrorAndNoApp() {
        Activity a = start();
        // When no app answers the login action, nothing is started and the event reports ErrCode
        // -1.
        Host.module(QqHelperNativeModule.class).getQQLoginCode();
        Host.idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(-1, qqCode().get("ErrCode"));

        answer("com.tencent.mobileqq", Tencent.ACTION_LOGIN);
        // RESULT_CANCELED maps to ErrCode 1, and any other non-OK code, such as RESULT_FIRST_USER,
        // maps to -1.
        login(a, Activity.RESULT_CANCELED, null);
        assertEquals(1, qqCode().get("ErrCode"));
        login(a, Activity.RESULT_FIRST_USER, null);
        assertEquals(-1, qqCode().get("ErrCode"));
        // One event is emitted per attempt: the missing-app case plus the two answered logins.
        assertEquals(3, Collections.frequency(Host.events(), "QQ_CODE"));
    }

    @Test
    public void qqShareHandsQqTheContent() {
        answer("com.tencent.mobileqq", Tencent.ACTION_SHARE);
        Activity a = start();
        QqHelperNativeModule qq = Host.module(QqHelperNativeModule.class);
        // cflag 2 runs shareToQQ and cflag 1 runs shareToQZone; each must resolve its promise with
        // true and place the four strings and the flag in the started intent's extras.
        for (int cflag = 2; cflag > 0; cflag--) {
            Host.Result r = new Host.Result();
            if (cflag == 2)
                qq.shareToQQ("T", "S", "http://t/", "http://i/", r);
            else
                qq.shareToQZone("T", "S", "http://t/", "http://i/", r);
            assertEquals(true, r.value);
            Bundle b = shadowOf(a).getNextStartedActivityForResult().intent.getExtras();
            assertEquals("T|S|http://t/|http://i/|" + cflag, b.getString("title") + "|" + b.getString("summary")
                    + "|" + b.getString("targetUrl") + "|" + b.getString("imageUrl") + "|" + b.getInt("cflag"));
        }
    }

    /** WeChat's answer as WeChat delivers it. */
    static WXEntryActivity wxAnswer(int errCode) throws Exception {
        // Builds a SendAuth response with code WXC and the given error code, then serializes it
        // into a Bundle.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "WXC";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        // The extras follow the SDK's message-channel keys, and the checksum extra is computed
        // with the SDK's own routine over the content, version 1 and the package.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, pkg));
        // setup runs the entry activity to resumed, and it handles the response during that.
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    @Test
    public void wxLoginSendsRequestAndEmitsCode() throws Exception {
        // WeChat installed with its signature, so the SDK hands it the request
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // The expected signature is read by reflection from the SDK class so the fake package
        // matches whatever the SDK compares it with.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        wx.signatures = new Signature[]{new Signature((String) f.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        Host.start();
        Host.module(WxHelperNativeModule.class).getWXLoginCode();
        // The request leaves as an activity start aimed at the WeChat package, and its extras
        // rebuild into the SendAuth.Req.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        WXEntryActivity entry = wxAnswer(0);
        Map<String, Object> m = ((ReadableMap) Host.lastEvent("WX_CODE").params).toHashMap();
        assertEquals(0, m.get("ErrCode"));
        assertEquals("WXC", m.get("code"));
        // The entry activity finishes itself after emitting the event.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wxCancelEmitsItsErrCode() throws Exception {
        Host.start();
        // -2 is passed through unchanged as ErrCode, and the activity still finishes.
        assertTrue(wxAnswer(-2).isFinishing());
        assertEquals(-2, ((ReadableMap) Host.lastEvent("WX_CODE").params).toHashMap().get("ErrCode"));
    }
}
