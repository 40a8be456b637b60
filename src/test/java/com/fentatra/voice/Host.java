/*
 * Helpers that launch MainActivity under Robolectric and act as the JavaScript caller. Every
 * lookup goes through the static MainActivity.sReactContext, so start has to run before module,
 * events or lastEvent. events and lastEvent read the JS events the context has recorded, and
 * Result keeps whatever a native method settled its promise with.
 */
package com.fentatra.voice;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Starts the app as Robolectric hosts it and plays the JavaScript side. */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> start() {
        // setup drives the activity to resumed; the idle that follows runs tasks posted to the
        // main looper in the meantime, such as building the React context.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static <T extends NativeModule> T module(Class<T> cls) {
        return MainActivity.sReactContext.getNativeModule(cls);
    }

    /** Names of the events emitted to JavaScript so far, in order. */
    public static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ReactContext.JSEvent e : MainActivity.sReactContext.getJSEvents())
            names.add(e.name);
        return names;
    }

    public static ReactContext.JSEvent lastEvent(String name) {
        ReactContext.JSEvent last = null;
        // The whole list is walked and the last match is kept, so the newest event of that name
        // wins; the result is null when no such event was emitted.
        for (ReactContext.JSEvent e : MainActivity.sReactContext.getJSEvents())
            if (e.name.equals(name))
                last = e;
        return last;
    }

    /** A promise that keeps what it was settled with. */
    public static class Result implements Promise {
        public Object value;
        /**
         * Only the rejection message is kept, and a later settle overwrites an earlier one.
         */
        public String error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String message) {
            error = message;
        }
    }
}
