package com.caltadex.jwdsvr268.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one WAV segment to the recognition server: POST url, body = the file (audio/wav),
 * reply {"code":0,"text":"..."}. Posts 1001 (Bundle "item", "msg") with the text, or, when the
 * upload fails, 1004 (Bundle "item", "path") a few seconds later so the page sends it again.
 * A reply with code != 0 means the server could not decode the audio: the segment ends with "".
 */
public class YzsAsrThread implements Runnable {
    private static final String TAG = "YzsAsrThread";
    private static final MediaType WAV = MediaType.parse("audio/wav");
    private static final long RETRY_DELAY = 5000;
    // setStop() 使之前创建的线程不再回调，新页面的线程照常工作
    private static volatile int generation = 0;

    private final String url;
    private final File file;
    private final int item;
    private final Handler handler;
    private final int myGeneration;

    public YzsAsrThread(String url, File file, int item, Handler handler) {
        this.url = url;
        this.file = file;
        this.item = item;
        this.handler = handler;
        this.myGeneration = generation;
    }

    public static void setStop() {
        generation++;
    }

    @Override
    public void run() {
        String text = null;
        try {
            Request request = new Request.Builder().url(url).post(RequestBody.create(WAV, file)).build();
            Response response = OkHttpManager.getInstance().execute(request);
            try {
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code", -1) == 0) {
                        text = json.optString("text");
                    } else {
                        Log.e(TAG, "识别失败: " + json.optString("msg"));
                        text = "";
                    }
                } else {
                    Log.e(TAG, "识别请求失败: " + response.code());
                }
            } finally {
                response.close();
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, "识别请求异常: " + e.getLocalizedMessage());
        }
        if (myGeneration != generation) {
            return;
        }
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putInt("item", item);
        if (text != null) {
            msg.what = 1001;
            bundle.putString("msg", text);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            msg.what = 1004;
            bundle.putString("path", file.getPath());
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, RETRY_DELAY);
        }
    }
}
