// Plain stand-in for the Ximalaya player SDK (not served by any registry): holds a singleton only; it makes no requests.
package com.ximalaya.ting.android.opensdk.datatrasfer;

public class CommonRequest {
    private static CommonRequest sInstance;

    public static synchronized CommonRequest getInstance() {
        if (sInstance == null) {
            sInstance = new CommonRequest();
        }
        return sInstance;
    }

    public static synchronized void release() {
        sInstance = null;
    }
}
