// Plain stand-in for React Native because its bridge and JS engine are native code that cannot run on this JVM host.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private volatile ReactContext mCurrentContext;
    private volatile boolean mCreating;
    // The resumed activity, replayed to a context built after onHostResume.
    private Activity mResumedActivity;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages == null ? new ArrayList<ReactPackage>() : new ArrayList<>(packages);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public synchronized void createReactContextInBackground() {
        if (mCurrentContext != null || mCreating) {
            return;
        }
        mCreating = true;
        // This stub builds the context in a task posted to the main looper and only creates each
        // package's native modules, loading no JavaScript. React Native instead creates the
        // context on a background thread and runs its JS bundle.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setupReactContext();
            }
        });
    }

    private void setupReactContext() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        for (ReactPackage pkg : mPackages) {
            List<NativeModule> modules = pkg.createNativeModules(context);
            if (modules != null) {
                for (NativeModule module : modules) {
                    context.registerNativeModule(module);
                }
            }
        }
        mCurrentContext = context;
        mCreating = false;
        if (mResumedActivity != null) {
            context.onHostResume(mResumedActivity);
        }
        List<ReactInstanceEventListener> copy;
        synchronized (mListeners) {
            copy = new ArrayList<>(mListeners);
        }
        for (ReactInstanceEventListener listener : copy) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostResume(Activity activity) {
        mResumedActivity = activity;
        ReactContext context = mCurrentContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onHostPause() {
        mResumedActivity = null;
        ReactContext context = mCurrentContext;
        if (context != null) {
            context.onHostPause();
        }
    }

    public void onHostDestroy() {
        mResumedActivity = null;
        ReactContext context = mCurrentContext;
        if (context != null) {
            context.onHostDestroy();
        }
    }
}
