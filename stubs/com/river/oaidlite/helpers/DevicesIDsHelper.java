// Plain stand-in for the oaidlite OAID helper because it is not served; the id it reports is
// derived from this device's ANDROID_ID.
package com.river.oaidlite.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

public class DevicesIDsHelper {
    public interface AppIdsUpdater {
        void OnIdsAvalid(String ids);
    }

    private final AppIdsUpdater mCallback;

    public DevicesIDsHelper(AppIdsUpdater callback) {
        mCallback = callback;
    }

    public void getOAID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = UUID.nameUUIDFromBytes(
                (androidId == null ? "" : androidId).getBytes(Charset.forName("UTF-8"))).toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.OnIdsAvalid(oaid);
                }
            }
        });
    }
}
