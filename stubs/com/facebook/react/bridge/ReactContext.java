// Plain stand-in for React Native because its bridge and JS engine are native code that cannot run on this JVM host.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** One call made to a JS module; for emit(name, params) the event name and its params. */
    public static final class JSEvent {
        public final String name;
        public final Object params;

        public JSEvent(String name, Object params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private final List<JSEvent> mJSEvents = Collections.synchronizedList(new ArrayList<JSEvent>());
    private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
    private final List<LifecycleEventListener> mLifecycleListeners = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public List<JSEvent> getJSEvents() {
        return mJSEvents;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> cls) {
        // React Native sends each call on this proxy to its JS runtime and reuses one proxy per
        // interface; this stub runs no JS, only records the call in mJSEvents, and builds a new
        // proxy each time.
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    return method.getName().equals("hashCode")
                            ? (Object) System.identityHashCode(proxy) : "JSModule " + cls.getName();
                }
                if (method.getName().equals("emit") && args != null && args.length == 2) {
                    mJSEvents.add(new JSEvent(String.valueOf(args[0]), args[1]));
                } else {
                    mJSEvents.add(new JSEvent(method.getName(), args));
                }
                return null;
            }
        });
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.add(module);
    }

    /**
     * Looks only among modules given to registerNativeModule, not in a React Native catalyst
     * instance.
     */
    public <T extends NativeModule> T getNativeModule(Class<T> cls) {
        for (NativeModule module : mNativeModules) {
            if (module.getClass() == cls) {
                return cls.cast(module);
            }
        }
        for (NativeModule module : mNativeModules) {
            if (cls.isInstance(module)) {
                return cls.cast(module);
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = mCurrentActivity;
        return ref == null ? null : ref.get();
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }
}
