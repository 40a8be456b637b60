// Plain stand-in for the QQ SDK com.tencent.tauth (not served by any registry): login and share
// start QQ's screen for a result when an app answers the intent (else report an error), and
// onActivityResultData turns that result into onComplete / onCancel / onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_SHARE = 10103;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    /** Result extra: the JSON response as a string. */
    public static final String KEY_RESPONSE = "key_response";

    public static final int ERROR_NOT_INSTALLED = -1;
    public static final int ERROR_NO_RESPONSE = -2;
    public static final int ERROR_BAD_RESPONSE = -3;
    public static final int ERROR_RESULT_CODE = -4;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /**
     * context is unused and every call builds a new instance, whereas the QQ SDK keeps the context
     * and reuses one instance for the same app id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_APP_ID, mAppId);
        intent.putExtra(EXTRA_SCOPE, scope);
        start(activity, intent, REQUEST_LOGIN, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE);
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra(EXTRA_APP_ID, mAppId);
        start(activity, intent, REQUEST_SHARE, listener);
    }

    private static void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
        }
    }

    /** Returns false when requestCode is not one of this SDK's requests (the listener is not called). */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onError(new UiError(ERROR_RESULT_CODE, "unexpected result code " + resultCode, null));
        } else {
            String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
            if (response == null) {
                listener.onError(new UiError(ERROR_NO_RESPONSE, "no response", null));
                return true;
            }
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                listener.onError(new UiError(ERROR_BAD_RESPONSE, "bad response", e.getMessage()));
                return true;
            }
            listener.onComplete(json);
        }
        return true;
    }
}
