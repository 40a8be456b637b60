/*
 * Keeps one shared instance holding an Activity given through init, plus the app key, redirect
 * address and permission scope used with Weibo sign-in. The private helper fetches an image with
 * an HTTP GET and decodes the body into a Bitmap.
 */
package com.fentatra.voice.wbapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class wbapi {
    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    private static wbapi instance = new wbapi();
    private Activity activity = null;

    private wbapi(){}
    public static wbapi getInstance(){
        return instance;
    }
    /**
     * Replaces any earlier Activity; until this runs the field stays null.
     */
    public void init(Activity _activity){
        activity = _activity;
    }


    private static final String TAG = "wbapi";
    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * The pieces are joined at compile time into one comma-separated list with no spaces.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    /**
     * Returns null when the status is not 200, when decoding fails, or when any exception is
     * caught.
     */
    private Bitmap getImageFromNet(String u) {
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(u);
            // 联网
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Reads wait at most 5000 ms (5 seconds); a timeout throws, and the catch turns it
            // into a null result.
            conn.setReadTimeout(5000);
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                Log.d("voice", "请求图片资源失败:" + code);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the connection is released before returning.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    public void shareToWeibo(final String title,final String content,final String url,final String imageUrl)
    {
    }



}
