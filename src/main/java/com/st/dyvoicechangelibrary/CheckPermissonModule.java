/*
 * React Native module with three promise-based queries. It checks one runtime permission for this
 * app, tells whether a package has a launcher activity, and launches that activity. Both package
 * methods list launcher activities through PackageManager, sort them by display name, and match on
 * package name. They resolve the strings "true" or "false" and never reject.
 */
package com.st.dyvoicechangelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckPermissonModule extends ReactContextBaseJavaModule implements
        LifecycleEventListener {
    private static final String TAG = CheckPermissonModule.class.getSimpleName();

    private Context mContext;

    public CheckPermissonModule(ReactApplicationContext context) {
        super(context);

        mContext  = context;
    }

    // export module to react native
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("CheckPermissonMoudleName", "CheckPermissonModule");

        return constants;
    }

    // resolves "0" when granted, "-1" otherwise
    @ReactMethod
    public void CheckPermissonStatus(String key, Promise promise) {
       // key is a permission name, checked against this app's own grants.
       int permissonStatus  = ContextCompat.checkSelfPermission(mContext, key);
        if (permissonStatus == PackageManager.PERMISSION_GRANTED)
        {
            promise.resolve("0");
        } else {
            promise.resolve("-1");
        }
    }

    @ReactMethod
    private void openApp(String toPkgName, Promise promise) {
        // MAIN plus LAUNCHER selects activities shown in the launcher, so a package installed
        // without one is reported as not found.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager manager = mContext.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        // When a package has several launcher entries, sorting by label decides which one is
        // started: the first by display name.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
        for (ResolveInfo info:apps) {
            String pkgName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            // The first match is started and resolves "true", and the loop returns there.
            if (pkgName.equals(toPkgName)) {
                final ComponentName componentName = new ComponentName(pkgName, className);
                Intent i = new Intent();
                i.setComponent(componentName);
                // needed to start an activity from outside of an Activity context
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                promise.resolve("true");
                return;
            }
        }

        // Resolved when no launcher activity belongs to toPkgName.
        promise.resolve("false");
    }


    @ReactMethod
    private void IsAppInstalled(String toPkgName, Promise promise) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager manager = mContext.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
        for (ResolveInfo info : apps) {
            String pkgName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            // Logs each launcher activity checked, up to and including the match.
            Log.d("AppList", String.format("%s - %s", pkgName, className));
            // Only the package name is compared; the activity class is ignored.
            if (pkgName.equals(toPkgName)) {
                promise.resolve("true");
                return;
            }
        }

        promise.resolve("false");
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module.
        return TAG;
    }

    // LifecycleEventListener
    @Override
    public void onHostResume() {
        Log.i(TAG, "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.i(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.i(TAG, "onHostDestroy");
    }
}
