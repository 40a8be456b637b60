// Plain stand-in for React Native because its bridge and JS engine are native code that cannot run on this JVM host.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {
    private UiThreadUtil() {
    }

    /**
     * Runs inline on the main thread here; React Native always posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
