// Plain stand-in for React Native because its bridge and JS engine are native code that cannot run on this JVM host.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {
    protected final HashMap<String, Object> mMap = new HashMap<>();

    public ReadableNativeMap() {
    }

    public ReadableNativeMap(Map<String, ?> values) {
        mMap.putAll(values);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mMap);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
