/*
 * Turns Tencent SDK IUiListener callbacks into messages on a Handler, tagged with QQApi's login
 * codes, so the results are handled on that handler's thread. Success carries the response object,
 * failure the UiError, and cancel nothing. cancel() flips a one-way flag after which every
 * callback returns without posting.
 */
package com.fentatra.voice.qqapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class BaseUIListener implements IUiListener {
    private Context context = null;
    private Handler handler = null;
    private String scope = null;

    private boolean isCanceled = false;


    public BaseUIListener(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public BaseUIListener(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    /**
     * No method resets the flag, so a cancelled listener stays silent from then on.
     */
    public void cancel() {
        isCanceled = true;
    }

    @Override
    public void onComplete(Object response) {
        if (isCanceled)
            return;
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message msg = handler.obtainMessage();
        msg.what = QQApi.QQ_LOGIN_SUCCESSFUL;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(UiError e) {
        if (isCanceled) return;
        Message msg = handler.obtainMessage();
        msg.what = QQApi.QQ_LOGIN_FAILED;
        msg.obj = e;
        handler.sendMessage(msg);
    }

    @Override
    public void onCancel() {
        if (isCanceled)
            return;
        Message msg = handler.obtainMessage();
        msg.what = QQApi.QQ_LOGIN_CANCEL;
        handler.sendMessage(msg);
    }
}
