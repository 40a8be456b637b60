package com.fentatra.voice.floatwnd;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Overlay ("draw over other apps") permission: check, and open the system screen to grant it.
 */
public class FloatWndPermissionMgr {
    private static final String TAG = "FloatWndPermissionMgr";
    /**
     * Created eagerly. Until init() supplies a context, checkFloatWndPrivilege returns false from
     * API 23 on and enableFloatWndPrivilege does nothing.
     */
    private static FloatWndPermissionMgr instance = new FloatWndPermissionMgr();
    private Context context = null;

    public static FloatWndPermissionMgr getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    // Below API 23 the permission is granted at install.
    public boolean checkFloatWndPrivilege() {
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT)
            return true;
        return null != context && Settings.canDrawOverlays(context);
    }

    /**
     * Only opens the settings screen; the user's choice is not reported back. Call
     * checkFloatWndPrivilege again afterwards to learn the result.
     */
    public void enableFloatWndPrivilege() {
        if (null == context || checkFloatWndPrivilege())
            return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI makes the settings screen open directly on this app's entry.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // The context is the application context, so the screen needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no overlay permission screen: " + e.getMessage());
        }
    }
}
