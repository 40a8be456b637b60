/*
 * Performs one HTTP GET and writes the response body to a file path, reporting the result through
 * an optional listener. A 200 response streams the body into the file and reports success with the
 * path. Any other status reports an error carrying the server's error body. Malformed URLs and I/O
 * failures report an error with status -1. As a Thread, it runs the work on a new thread when
 * start() is called, and the listener is invoked on that same thread.
 */
package com.fentatra.voice.floatwnd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader extends Thread {
    private static final String TAG = "Downloader";

    /**
     * status is the HTTP code, or -1 for exceptions. taskId echoes the constructor value, so one
     * listener can tell concurrent downloads apart.
     */
    public interface DownloadListener {
        void onSuccess(int status, int taskId, String message);
        void onError(int status, int taskId, String message);
    }

    private DownloadListener listener = null;
    private String url = null;
    private String path = null;
    private int taskId = -1;
    public Downloader(String url, String path, int taskId, DownloadListener listener) {
        setUrl(url);
        setPath(path);
        setTaskId(taskId);
        setListener(listener);
    }

    public String getPath() {
        return path;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream fileWriter = null;
        BufferedReader reader = null;
        byte[] buf = null;

        try {
            URL url = new URL(getUrl());
            connection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 3000 ms. A timeout is an IOException, so it
            // reaches onError with status -1.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            // getResponseCode sends the request and waits for the reply; unreachable hosts throw
            // here.
            int responseCode = connection.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                in = connection.getInputStream();
                // Bytes are copied straight from the raw stream so binary files stay intact.
                File file = new File(getPath());
                // Creates or truncates the file. A missing parent directory throws an IOException,
                // which is reported with status -1.
                fileWriter = new FileOutputStream(file);
                // 4096-byte buffer (1024 << 2). Each write copies exactly len bytes, so a short
                // final read adds no padding.
                buf = new byte[1024 << 2];
                int len = -1;
                while (-1 != (len = in.read(buf))) {
                    fileWriter.write(buf, 0, len);
                }
                fileWriter.flush();
                fileWriter.close();
                if (null != listener)
                    listener.onSuccess(responseCode, getTaskId(), "path: " + getPath());
            } else {
                // The error body, if the server sent one, is the message.
                in = connection.getErrorStream();
                StringBuilder body = new StringBuilder();
                if (null != in) {
                    reader = new BufferedReader(new InputStreamReader(in));
                    // Lines are joined with their line breaks dropped.
                    for (String line; null != (line = reader.readLine()); )
                        body.append(line);
                }
                if (null != listener)
                    listener.onError(responseCode, getTaskId(), "ImgDownloadErr: " + body);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (null != listener)
                listener.onError(-1, getTaskId(), "ImgDownloadErr: " + e);
        } catch (IOException e) {
            e.printStackTrace();
            if (null != listener)
                listener.onError(-1, getTaskId(), "ImgDownloadErr: " + e);
        } finally {
            // Closes whatever an exception left open; closing the file stream a second time has no
            // effect.
            try {
                if (null != in)
                    in.close();
                if (null != fileWriter)
                    fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (null != connection)
                connection.disconnect();
        }
    }

    private void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    private int getTaskId() {
        return taskId;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private String getUrl() {
        return url;
    }

    private void setPath(String path) {
        this.path = path;
    }

    private void setListener(DownloadListener listener) {
        this.listener =listener;
    }
}
