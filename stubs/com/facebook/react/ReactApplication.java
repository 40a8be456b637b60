// Plain stand-in for React Native because its bridge and JS engine are native code that cannot run on this JVM host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
