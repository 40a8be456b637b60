/*
 * Application entry point that React Native uses to build its bridge. The host's package list
 * decides which native modules JS can call. onCreate records a device identifier in the static
 * sDeviceId and then starts the UMConfigure analytics SDK. sDeviceId holds null until onCreate has
 * run.
 */
package com.fentatra.voice;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.fentatra.voice.invokenative.FloatWndPackage;
import com.fentatra.voice.invokenative.QqHelperPackage;
import com.fentatra.voice.invokenative.XmlyPlayerPackage;
import com.st.dyvoicechangelibrary.AudioUtilPackage;
import com.st.dyvoicechangelibrary.CheckPermissonPackage;
import com.st.dyvoicechangelibrary.DyVoiceChangePackage;
import com.st.dyvoicechangelibrary.RecordUtilPackage;
import com.st.dyvoicechangelibrary.WxHelperPackage;
import com.umeng.commonsdk.UMConfigure;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  private static final String TAG = "MainApplication";
  private static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
  // IMEI where READ_PHONE_STATE allows it, else ANDROID_ID; set in onCreate
  public static String sDeviceId;

  /**
   * getPackages is read by this host. Every module of these packages is registered with the
   * bridge, so a package dropped from the list is no longer reachable from JS.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new SplashScreenReactPackage(),
          new AudioUtilPackage(),
          new RecordUtilPackage(),
          new CheckPermissonPackage(),
          new DyVoiceChangePackage(),
          new WxHelperPackage(),
          new FloatWndPackage(),
          new QqHelperPackage(),
          new XmlyPlayerPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Read again at every process start. Once READ_PHONE_STATE is granted, a later launch can
    // switch from ANDROID_ID to the IMEI.
    sDeviceId = readDeviceId();
    UMConfigure.init(this, UMENG_APP_KEY, "default", UMConfigure.DEVICE_TYPE_PHONE, "");
  }

  private String readDeviceId() {
    // Without READ_PHONE_STATE the telephony call is skipped entirely and ANDROID_ID is used.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      // getDeviceId can throw, for instance a SecurityException. Any exception falls back to
      // ANDROID_ID instead of failing onCreate.
      try {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm != null ? tm.getDeviceId() : null;
        // A null or empty IMEI, as on a device without telephony, also falls through to
        // ANDROID_ID.
        if (!TextUtils.isEmpty(imei)) {
          return imei;
        }
      } catch (Exception e) {
        Log.w(TAG, "IMEI unavailable: " + e);
      }
    }
    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
