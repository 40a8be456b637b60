package com.fentatra.voice.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fentatra.voice.MainActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.st.dyvoicechangelibrary.WxHelperNativeModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信通信入口，其中实现IWXAPIEventHandler获取通信操作的状态，包含登录、微信授权状态
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();
    private Bundle bundle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            WxHelperNativeModule.api.handleIntent(getIntent(), this);
        }catch (Exception e){
            // No response will arrive, so this entry screen closes at once.
            Log.d(TAG,String.valueOf(e.getMessage()));
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WxHelperNativeModule.api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // The response is read from the resp argument, which holds the answer being handled.
        bundle = new Bundle();
        resp.toBundle(bundle);
        SendAuth.Resp authResp = new SendAuth.Resp(bundle);
        // Every answer is emitted, so JS hears of a cancel or denial by its ErrCode.
        String code = authResp.code;
        WritableMap params = Arguments.createMap();
        params.putInt("ErrCode", authResp.errCode);
        params.putString("code", code);

        // Requires MainActivity.sReactContext to be set; the emitted map carries ErrCode and
        // code under the WX_CODE event.
        MainActivity.sReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("WX_CODE", params);
        // Finishes on every response so this entry screen never stays visible.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }
}
