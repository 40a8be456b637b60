/*
 * Hosts the React Native screen of the app and bridges a native audio player to it. onCreate sets
 * up the XmPlayerManager player, audio focus and several singleton managers, copies bundled mp3
 * resources into internal storage and asks for runtime permissions. Player status callbacks are
 * forwarded as named JS events through the static sReactContext, which is set either at once or
 * when the React context is first initialized; events are dropped while it is null. A Handler
 * given to FloatWndMgr turns its open and close messages into show or hide commands for
 * FloatService. onDestroy undoes the listener, player and audio focus registrations.
 */
package com.fentatra.voice;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentatra.voice.floatwnd.AudioPlayer;
import com.fentatra.voice.floatwnd.CfgMgr;
import com.fentatra.voice.floatwnd.DataReport;
import com.fentatra.voice.floatwnd.FloatService;
import com.fentatra.voice.floatwnd.FloatWndMgr;
import com.fentatra.voice.floatwnd.FloatWndPermissionMgr;
import com.fentatra.voice.floatwnd.SharedDataMgr;
import com.fentatra.voice.qqapi.QQApi;
import com.fentatra.voice.wbapi.wbapi;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.river.oaidlite.helpers.DevicesIDsHelper;
import com.stnts.analytics.android.sdk.StntsDataAPI;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.NotificationChannelUtils;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.devio.rn.splashscreen.SplashScreen;

/**
 * Implements DevicesIDsHelper.AppIdsUpdater so that the helper created in onCreate can report the
 * OAID back through OnIdsAvalid.
 */
public class MainActivity extends ReactActivity implements DevicesIDsHelper.AppIdsUpdater {
  /**
   * Passed with every runtime permission request made in onCreate.
   */
  public static final int MY_PERMISSIONS_REQUEST_CODE    = 10001;
  /**
   * Used when opening the overlay settings page, and matched again in onActivityResult to
   * recognise that screen's result.
   */
  public static final int MY_OVERLAY_PERMISSION_REQ_CODE = 10002;
  public         ReactInstanceManager               mReactInstanceManager;

  /**
   * Static so the player listener can reach the JS bridge; it stays null until a React context
   * exists, and every event sent before then is skipped.
   */
  public static       ReactApplicationContext sReactContext;
  public              ReactInstanceManager.ReactInstanceEventListener mListener;
  private XmPlayerManager           mPlayerManager;
  protected AudioManager            mAudioManager;
  protected MyOnAudioFocusChangeListener mAudioFocusChangeListener;
  /**
   * Notification id handed to the player together with the notification built in onCreate.
   */
  private static final int noCrashNotifation = 10000;
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
   * FloatWndMgr messages are handled on that thread; message codes other than the two below are
   * ignored.
   */
  private              Handler handler       = new Handler() {
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case FloatWndMgr.OPEN_FLOAT_WINDOW:
          openFloatWindow();
          break;
        case FloatWndMgr.CLOSE_FLOAT_WINDOW:
          closeFloatWindow();
          break;
      }
    }
  };
  @Override
  public void onResume() {
    super.onResume();
    // Pairs with the onPause call below so the analytics session covers the time this screen is in
    // the foreground.
    MobclickAgent.onResume(this);
  }
  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SplashScreen.show(this); //这段代码一定要写在前面
    super.onCreate(savedInstanceState);
    // The player must exist and be initialized before the listeners below are attached to it.
    mPlayerManager = XmPlayerManager.getInstance(getApplicationContext());
    // 初始化播放器
    mPlayerManager.init();
    String title = "防止崩溃notification";
    Notification notification = NotificationChannelUtils.newNotificationBuilder(
        getApplication()).setContentTitle(title).setSmallIcon(R.drawable.redbox_top_border_background).build();
//防止因为 crash 而导致通话中无法更新 UI 以至于通话无法挂断的问题。根据自己情况填写一个通知
    mPlayerManager.setNotificationForNoCrash(noCrashNotifation, notification);
    // 添加播放器状态监听
    mPlayerManager.addPlayerStatusListener(mPlayerStatusListener);
    // 添加连接状态监听
    mPlayerManager.addOnConnectedListerner(new XmPlayerManager.IConnectListener() {
      @Override
      public void onConnected() {
        // The listener removes itself on the first connection, so the play mode is set only once
        // per registration.
        mPlayerManager.removeOnConnectedListerner(this);
        mPlayerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST); //设置播放模式为列表播放
        Log.d("xmly", "播放器初始化成功");
      }
    });
    // The focus request result is only logged; onCreate goes on the same way whether focus is
    // granted or not.
    mAudioManager = (AudioManager) getApplication().getApplicationContext().getSystemService(AUDIO_SERVICE);
    mAudioFocusChangeListener = new MyOnAudioFocusChangeListener();
    int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
    if (result ==
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      Log.d("MyOnAudioFocus", "requestAudioFocus successfully!");
    } else {
      Log.d("MyOnAudioFocus", "requestAudioFocus failed!");
    }
    //重置session时间
    MobclickAgent.setSessionContinueMillis(40 * 1000);
    QQApi.getInstance().init(this);
    // FloatWndMgr gets the activity's handler here, which is how its OPEN_FLOAT_WINDOW and
    // CLOSE_FLOAT_WINDOW messages reach openFloatWindow and closeFloatWindow.
    FloatWndMgr.getInstance().init(getApplicationContext(), handler);
    CfgMgr.getInstance().init(getApplicationContext());
    DataReport.getInstance().init(getApplicationContext());
    AudioPlayer.getInstance().init();
    FloatWndPermissionMgr.getInstance().init(getApplicationContext());
    // "none" is the default returned when the key is absent, so a first launch counts the same as
    // a stored "true".
    String isOpen = SharedDataMgr.get(getApplicationContext(), "is_open", "none").toString();
    // Example: a stored "true" or a missing key becomes "false"; a stored "false" or any other
    // value is left as it is.
    if (isOpen.equals("none") || isOpen.equals("true")) {
      SharedDataMgr.put(getApplicationContext(), "is_open", "false");
    }
    DevicesIDsHelper idsHelper = new DevicesIDsHelper(this);
    // Asynchronous request; the result arrives later in OnIdsAvalid because this activity is
    // passed as the updater.
    idsHelper.getOAID(this);
    wbapi.getInstance().init(this);
    mReactInstanceManager = this.getReactNativeHost().getReactInstanceManager();
    mListener = new ReactInstanceManager.ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext reactContext) {
        sReactContext = (ReactApplicationContext) reactContext;
      }
    };
    // If the React context is already running, no initialization event will fire again, so it is
    // read directly; otherwise the listener fills sReactContext when the context comes up.
    if (
        mReactInstanceManager.getCurrentReactContext() == null
    ) {
      mReactInstanceManager.addReactInstanceEventListener(mListener);
    } else {
      sReactContext = (ReactApplicationContext) mReactInstanceManager.getCurrentReactContext();
    }
    /*复制音频文件*/
    try {
      // Catching Throwable keeps a failed copy from aborting the rest of onCreate, including the
      // permission request below.
      ReleaseAudioFiles();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // The checks run in order and stop at the first permission that is missing; whichever it is,
    // the same six permissions are requested together, so at most one request is made per
    // onCreate.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.READ_PHONE_STATE
      }, MY_PERMISSIONS_REQUEST_CODE);
    }
  }
  /**
   * Copies one raw resource into the app's internal files directory under the given name,
   * replacing any file already there since the stream opens without append.
   */
  private void ReleaseAudioRes(String filename,int resid) throws Throwable
  {
    //读取res/raw下的音频文件
    String path=getFilesDir().getPath();
    File bf = new File(path, filename);
    // Both streams are opened in try-with-resources so they are closed even when reading or
    // writing throws.
    try (InputStream open = this.getResources().openRawResource(resid);
         FileOutputStream fos = new FileOutputStream(bf)) {
    int size;
    // Reads 10 bytes at a time into memory; for example a 25-byte resource reads 10, 10 and 5
    // bytes, then read returns -1 and the loop ends.
    byte[] buffer = new byte[10];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    while ((size = open.read(buffer)) != -1) {
      baos.write(buffer, 0, size);
    }
    // The whole resource is held in memory before anything is written, so the file is written with
    // a single call.
    byte[] audio = baos.toByteArray();
    fos.write(audio);
    baos.close();
    open.close();
    fos.flush();
    fos.close();
  } catch (Exception e) {
    e.printStackTrace();
  }
  }
  /**
   * Runs on every onCreate and copies all 28 bundled sounds one after another on the calling
   * thread.
   */
  private void ReleaseAudioFiles() throws Throwable{
    ReleaseAudioRes("bianpaosheng.mp3",R.raw.bianpaosheng);
    ReleaseAudioRes("canting.mp3", R.raw.canting);
    ReleaseAudioRes("canxixi.mp3", R.raw.canxixi);
    ReleaseAudioRes("chiji.mp3", R.raw.chiji);
    ReleaseAudioRes("dingdingdang.mp3", R.raw.dingdingdang);
    ReleaseAudioRes("dishengsinian.mp3",R.raw.dishengsinian);
    ReleaseAudioRes("duwang.mp3", R.raw.duwang);
    ReleaseAudioRes("hailang.mp3", R.raw.hailang);
    ReleaseAudioRes("huiyi.mp3", R.raw.huiyi);
    ReleaseAudioRes("huoche.mp3", R.raw.huoche);
    ReleaseAudioRes("jiedao.mp3", R.raw.jiedao);
    ReleaseAudioRes("jingche.mp3", R.raw.jingche);
    ReleaseAudioRes("jingdai.mp3", R.raw.jingdai);
    ReleaseAudioRes("jiuba.mp3",R.raw.jiuba);
    ReleaseAudioRes("jiuhuche.mp3", R.raw.jiuhuche);
    ReleaseAudioRes("kongbu.mp3", R.raw.kongbu);
    ReleaseAudioRes("leiyutian.mp3",R.raw.leiyutian);
    ReleaseAudioRes("qiguai.mp3",R.raw.qiguai);
    ReleaseAudioRes("saichang.mp3",R.raw.saichang);
    ReleaseAudioRes("wechatlaidian.mp3", R.raw.wechatlaidian);
    ReleaseAudioRes("wennuanzhiyu.mp3",R.raw.wennuanzhiyu);
    ReleaseAudioRes("xinnianzhufu.mp3",R.raw.xinnianzhufu);
    ReleaseAudioRes("xuexiao.mp3", R.raw.xuexiao);
    ReleaseAudioRes("yewai.mp3", R.raw.yewai);
    ReleaseAudioRes("yinxiongchuchang.mp3",R.raw.yinxiongchuchang);
    ReleaseAudioRes("yiyuan.mp3",R.raw.yiyuan);
    ReleaseAudioRes("yushi.mp3", R.raw.yushi);
    ReleaseAudioRes("zhanshi.mp3", R.raw.zhanshi);
  }
  /**
   * Every callback logs and then, when a React context is available, emits a JS event named after
   * the callback, so JS code subscribes using exactly these names.
   */
  private IXmPlayerStatusListener mPlayerStatusListener = new IXmPlayerStatusListener() {
    @Override
    public void onPlayStart() {
      Log.i("XmPlayer","onPlayStart");
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onPlayStart", null);
      }
    }
    @Override
    public void onSoundPlayComplete() {
      Log.i("XmPlayer","onSoundPlayComplete");
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onSoundPlayComplete", null);
      }
    }
    @Override
    public void onSoundPrepared() {
      Log.i("XmPlayer","onSoundPrepared");
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onSoundPrepared", null);
      }
    }
    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
      Log.i("XmPlayer","onSoundSwitch index:" + curModel);
      updateButtonStatus();
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onSoundSwitch", null);
      }
    }
    @Override
    public void onBufferingStart() {
      // A new XmPlayerManager.getInstance call is made here only to log whether playback is
      // running.
      Log.i("XmPlayer","onBufferingStart   " + XmPlayerManager.getInstance(MainActivity.this).isPlaying());
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onBufferingStart", null);
      }
    }
    @Override
    public void onBufferingStop() {
      Log.i("XmPlayer","onBufferingStop");
      if(sReactContext!=null) {
        sendEvent(sReactContext, "onBufferingStop", null);
      }
    }
    @Override
    public void onBufferProgress(int position) {
      System.out.println("MainFragmentActivity.onBufferProgress   " + position);
      if(sReactContext!=null)
      {
        // JS receives the buffer progress in a map under the key "position".
        WritableMap params = Arguments.createMap();
        params.putInt("position", position);
        sendEvent(sReactContext, "onBufferProgress", params);
      }
    }
    @Override
    public void onPlayProgress(int currPos, int duration) {
      if(sReactContext!=null) {
        // JS receives the values under the keys "currPos" and "duration".
        WritableMap params = Arguments.createMap();
        params.putInt("currPos", currPos);
        params.putInt("duration", duration);
        sendEvent(sReactContext, "onPlayProgress", params);
      }
    }
    @Override
    public boolean onError(XmPlayerException exception) {
      Log.i("XmPlayer","XmPlayerException = onError " + exception.getMessage() + "   " + XmPlayerManager.getInstance(MainActivity.this).isPlaying());
      if(sReactContext!=null)
      {
        WritableMap params = Arguments.createMap();
        // Only the exception message reaches JS, under the key "msg".
        params.putString("msg", exception.getMessage());
        sendEvent(sReactContext, "onError", params);
      }
      // Returns false after reporting the error; nothing else happens here.
      return false;
    }
    @Override
    public void onPlayPause() {
      Log.i("XmPlayer","onPlayPause");
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onPlayPause", null);
      }
    }
    @Override
    public void onPlayStop() {
      Log.i("XmPlayer","onPlayStop");
      if(sReactContext!=null)
      {
        sendEvent(sReactContext, "onPlayStop", null);
      }
    }
    private void updateButtonStatus() {
    }
    // Emits through the device event emitter; a null params reaches JS as an event with no
    // payload.
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params){
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  };
  @Override
  protected String getMainComponentName() {
    // ReactActivity loads the JS component registered under this name.
    return "voice";
  }
  @Override
  protected void onDestroy() {
    // The null check guards the listener removal in case onCreate stopped before the player was
    // assigned.
    if (mPlayerManager != null) {
      mPlayerManager.removePlayerStatusListener(mPlayerStatusListener);
    }
    // Both release calls are static, so they run whether or not the instance field was set.
    XmPlayerManager.release();
    CommonRequest.release();
    super.onDestroy();
    // Removes the context listener added in onCreate; when the context already existed it was
    // never added, and the removal then has nothing to remove.
    mReactInstanceManager.removeReactInstanceEventListener(mListener);
    if (mAudioManager != null & mAudioFocusChangeListener != null)
      mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 11101: QQ SDK request code
    if (11101 == requestCode) {
      // Hands the result to the QQApi singleton that was initialized in onCreate.
      QQApi.getInstance().handleResultData(requestCode, resultCode, data);
    } else if (MY_OVERLAY_PERMISSION_REQ_CODE == requestCode) {
      // The overlay settings result is only logged; whether permission was granted has to be
      // checked again with Settings.canDrawOverlays.
      Log.d("==MainActivity==", "============= onActivityResult：" + resultCode + " =============");
    }
    // Called for every request code, so base-class result handling still runs.
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Overlay permission is granted at runtime only from API 23 on; below that, or when it is
   * already granted, the method does nothing.
   */
  private void enableFloatWndPrivilege() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(this)) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI opens the settings page for this app only, rather than the list of all
        // apps.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, MY_OVERLAY_PERMISSION_REQ_CODE);
      }
    }
  }
  private void openFloatWindow() {
    Log.d("==MainActivity==", "============= openFloatWindow =============");
    // Show and hide both go to the same FloatService; each startService delivers a new intent to
    // the running service, which tells the actions apart by the "action" extra.
    Intent intent = new Intent(this, FloatService.class);
    intent.putExtra("action", "show");
    startService(intent);
  }
  private void closeFloatWindow() {
    Log.d("==MainActivity==", "============= closeFloatWindow =============");
    Intent intent = new Intent(this, FloatService.class);
    intent.putExtra("action", "hide");
    startService(intent);
  }
  @Override
  public void OnIdsAvalid(String oaid) {
    // Forwards the identifier from DevicesIDsHelper to the StntsDataAPI analytics instance.
    StntsDataAPI.sharedInstance().setOAID(oaid);
    Log.d("MainActivity", "OAID=" + oaid);
  }
}
