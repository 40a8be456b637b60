/*
 * Wraps one private SharedPreferences file with static helpers that store, read, remove and list
 * values, choosing the typed setter or getter from the runtime type of the value or default passed
 * in. Every write goes through SharedPreferencesCompat, which applies the edit asynchronously when
 * Editor.apply is found by reflection and falls back to a synchronous commit otherwise.
 */
package com.fentatra.voice.floatwnd;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SharedDataMgr {

    public static final String fileName = "voice_float_wnd_shared_data";

    /**
     * 存储
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Any other type, such as a Double, is stored as its toString() text, and a null object
        // reaches that toString() and throws NullPointerException.
        if (object instanceof String) {
            editor.putString(key, (String)object);
        }
        else if (object instanceof Integer) {
            editor.putInt(key, (Integer)object);
        }
        else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean)object);
        }
        else if (object instanceof Float) {
            editor.putFloat(key, (Float)object);
        }
        else if (object instanceof Long) {
            editor.putLong(key, (Long)object);
        }
        else {
            editor.putString(key, object.toString());
        }

        SharedPreferencesCompat.apply(editor);
    }

    /**
     *  获取保存的数据
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
            Context.MODE_PRIVATE);

        // The default's type picks the getter, so a default of a different type than the stored
        // value throws ClassCastException; FloatWndMgr stores is_open as a String and needs a
        // String default. A null default, or any other type, returns null without reading.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String)defaultObject);
        }
        else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer)defaultObject);
        }
        else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean)defaultObject);
        }
        else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float)defaultObject);
        }
        else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long)defaultObject);
        }

        return null;
    }

    /**
     *  移除指定key
     */
    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     *  移除全部数据
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     *  查询含有指定key的数据
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        return sp.contains(key);
    }

    /**
     *  返回全部数据
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        return sp.getAll();
    }

    private static class SharedPreferencesCompat {

        /**
         * Looked up once, when the nested class is first used; null means apply could not be
         * found.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            }
            catch (NoSuchMethodException e) {
            }

            return null;
        }

        //优先异步 apply，不可用或失败时退回 commit
        public static void apply(SharedPreferences.Editor editor) {
            // Reflection failures are swallowed and end in commit(), so the write is still
            // attempted.
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            }
            catch (IllegalArgumentException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
            // commit() writes to disk on the calling thread, and its boolean result is ignored
            // here.
            editor.commit();
        }
    }
}
