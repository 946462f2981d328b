/*
 * Sends the phone's location, with the app and recorder names, to a fixed location endpoint as a
 * GET request with query parameters. The call is queued on OkHttp's own threads, so getAddress
 * returns at once. The callbacks only log the outcome, and nothing is handed back to the caller.
 */
package com.caltadex.jwdsvr268.tool;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述：     上报手机定位和录音笔信息
 */
public class HttpUtile {
    private static final String TAG = "HttpUtile";
    private static final String LOCATION_URL = "http://YOUR_LOCATION_SERVER/location";
    /**
     * One shared client, so every call uses the same connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * 异步上报定位信息
     *
     * @param appName    应用名称
     * @param deviceName 录音笔名称
     * @param platform   平台，如"android"
     * @param lon        经度
     * @param lat        纬度
     */
    public static void getAddress(String appName, String deviceName, String platform, double lon, double lat) {
        // addQueryParameter URL-encodes each value; lon and lat are written in Double.toString
        // form.
        HttpUrl url = HttpUrl.parse(LOCATION_URL).newBuilder()
                .addQueryParameter("appName", appName)
                .addQueryParameter("deviceName", deviceName)
                .addQueryParameter("platform", platform)
                .addQueryParameter("lon", String.valueOf(lon))
                .addQueryParameter("lat", String.valueOf(lat))
                .build();
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getAddress onFailure: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    Log.e(TAG, "getAddress onResponse: " + response.code() + "==" + response.body().string());
                } finally {
                    // Closing the response frees its connection even if reading the body throws.
                    response.close();
                }
            }
        });
    }
}
