/*
 * Builds a signed GET request for the Baidu translation endpoint and runs it on the shared OkHttp
 * client with execute, which blocks the calling thread until the reply arrives. The result is the
 * raw response body, or null when the body is missing or the request throws IOException.
 */
package com.caltadex.jwdsvr268.baidu;

import android.util.Log;

import com.caltadex.jwdsvr268.manager.OkHttpManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 百度翻译同步请求（在后台线程调用），请求与签名同BaiduTranUtil，返回原始JSON，失败返回null
 */
public class TransApi {
    private static final String TRANS_API_HOST = "https://fanyi-api.baidu.com/api/trans/vip/translate";

    private String appid;
    private String securityKey;

    public TransApi(String appid, String securityKey) {
        this.appid = appid;
        this.securityKey = securityKey;
    }

    public String getTransResult(String query, String from, String to) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        params.put("appid", appid);
        // The millisecond timestamp is the salt. The sign is the MD5 of appid, query, salt and key
        // joined in exactly that order, so changing the order changes the signature.
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);
        params.put("sign", MD5.md5(appid + query + salt + securityKey));
        String url = BaiduTranUtil.getUrlWithQueryString(TRANS_API_HOST, params);
        try {
            Response response = OkHttpManager.getInstance().execute(new Request.Builder().url(url).get().build());
            try {
                // The finally block closes the response even if reading the body throws, which
                // releases the connection.
                return response.body() == null ? null : response.body().string();
            } finally {
                response.close();
            }
        } catch (IOException e) {
            Log.e("TransApi", "翻译请求异常: " + e.getLocalizedMessage());
            return null;
        }
    }
}
