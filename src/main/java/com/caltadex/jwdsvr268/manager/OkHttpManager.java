/*
 * Wraps one lazily created OkHttpClient behind a synchronized singleton. Asynchronous calls report
 * through the HttpCallBack pair, and the manager closes each Response as soon as onSuccess
 * returns, so a callback must read the body before it returns.
 */
package com.caltadex.jwdsvr268.manager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One shared OkHttpClient. getUrl/get run the request on OkHttp's own threads and hand the open
 * Response to the callback, which reads the body itself; execute runs a request on the caller's
 * thread.
 */
public class OkHttpManager {
    private static OkHttpManager instance;
    private final OkHttpClient client;

    private OkHttpManager() {
        // 识别长音频时服务器回复较慢
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    /**
     * ResultCallback adds nothing to HttpCallBack, so this is only a static shortcut for getUrl.
     */
    public static void get(String url, ResultCallback callback) {
        getInstance().getUrl(url, callback);
    }

    public void getUrl(String url, final HttpCallBack callBack) {
        Request request;
        try {
            // A malformed URL makes the builder throw IllegalArgumentException. That error reaches
            // onFailure on the caller's thread, while network failures arrive on OkHttp's thread.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            callBack.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The finally block frees the connection even if onSuccess throws. The body can't
                // be read after onSuccess returns.
                try {
                    callBack.onSuccess(response);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Blocks the caller and returns an open Response, which the caller must close.
     */
    public Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    public interface HttpCallBack {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }

    public interface ResultCallback extends HttpCallBack {
    }
}
