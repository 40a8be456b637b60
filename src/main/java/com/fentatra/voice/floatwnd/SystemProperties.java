/*
 * Reads Android system properties by calling the static get(String) method of
 * android.os.SystemProperties through reflection. The class is looked up once, first with
 * Class.forName and then with the system class loader, and its method is cached when this class
 * initialises. If the class or method cannot be found, or an invocation throws, the getters return
 * an empty string or the caller's default instead of failing.
 */
package com.fentatra.voice.floatwnd;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Null when the lookup fails, and both getters check it before each call.
     */
    private static final Method getStringProperty = getMethod(getClass("android.os.SystemProperties"));

    private static Class<?> getClass(String name) {
        try {
            Class<?> clazz = Class.forName(name);
            if (clazz == null) {
                throw new ClassNotFoundException();
            }else {
                return clazz;
            }
        } catch (ClassNotFoundException e) {
            try {
                return ClassLoader.getSystemClassLoader().loadClass(name);
            } catch (ClassNotFoundException e1) {
            }
        }
        return null;
    }

    private static Method getMethod(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod("get", String.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * get property, if not exist, return ""
     */
    public static String get(String property) {
        if (getStringProperty != null) {
            try {
                Object value = getStringProperty.invoke(null, property);
                // Trims the value, so a property of "  on " comes back as "on".
                return value == null ? "" : trimToEmpty(value.toString());
            } catch (Exception e) {
            }
        }

        return "";
    }

    /**
     * get property, if not exist, return default
     */
    public static String get(String property, String defaultValue) {
        if (getStringProperty != null) {
            try {
                String value = (String) getStringProperty.invoke(null, property);
                // A missing, empty or whitespace-only value yields defaultValue: for example, "
                // " trims to empty, becomes null and returns the default.
                return defaultString(trimToNull(value), defaultValue);
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    private static String trimToNull(String str) {
        String ts = trim(str);
        return TextUtils.isEmpty(ts) ? null : ts;
    }

    private static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    private static String trim(String str) {
        return str == null ? null : str.trim();
    }

    private static String defaultString(String str, String defaultValue) {
        return str == null ? defaultValue : str;
    }
}
