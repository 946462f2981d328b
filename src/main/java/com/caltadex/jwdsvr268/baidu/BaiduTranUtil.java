/*
 * Sends text to the Baidu translation HTTP API and reports the outcome through a callback.
 * getTransResult builds the query parameters, including a timestamp salt and an MD5 signature. get
 * then encodes them into a GET URL and hands it to OkHttpManager. The response handler turns the
 * body into either one joined translated string or a Chinese error message for onError.
 */
package com.caltadex.jwdsvr268.baidu;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.caltadex.jwdsvr268.manager.OkHttpManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaiduTranUtil {
    private static final String TAG = "BaiduTranUtil";

    private static final String TRANS_API_HOST = "https://fanyi-api.baidu.com/api/trans/vip/translate";

    /**
     * Both values are used in the appid parameter or the signed string, so they must belong to the
     * same account and change together.
     */
    private static String appid = "YOUR_BAIDU_APP_ID";
    private static String securityKey = "YOUR_BAIDU_SECURITY_KEY";


    /**
     * Builds the signed parameter set and sends it. The outcome arrives only through the callback,
     * never as a return value.
     */
    public static void getTransResult(String query, String from, String to, BaiduTranCallBack baiduTranCallBack) {
        get(buildParams(query, from, to), baiduTranCallBack);
    }

    private static Map<String, String> buildParams(String query, String from, String to) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);

        params.put("appid", appid);

        // 以当前时间戳作为salt
        String salt = String.valueOf(System.currentTimeMillis());
        // One salt value is reused both as a parameter and inside the signature, and the two must
        // match for the request to verify.
        params.put("salt", salt);

        // 签名
        String src = appid + query + salt + securityKey; // 签名前的原文
        // The signature is taken over the raw, unencoded query, concatenated in this exact order.
        // For example, appid A, query hi, salt 1700 and key K hash the string Ahi1700K.
        params.put("sign", MD5.md5(src));

        return params;
    }

    /**
     * get Request
     *
     * @param map
     */
    public static void get(Map<String, String> map, final BaiduTranCallBack baiduTranCallBack) {
        // Every parameter, including the query text and the sign, ends up percent-encoded in the
        // URL query string.
        final String url = getUrlWithQueryString(TRANS_API_HOST, map);
        Log.e(TAG, "开始翻译请求===:" + url);
        OkHttpManager.getInstance().getUrl(url, new OkHttpManager.HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                ResponseBody body = response.body();
                Log.e(TAG, "===请求成功:" + (body == null) );
                try {
                    // string() reads the whole body. An IOException here falls to the outer catch
                    // and is reported as a network error.
                    String content = body.string();
                    Log.e(TAG, "===:" + content);
                    if (TextUtils.isEmpty(content)) {
                        baiduTranCallBack.onError("未找到结果");
                        return;
                    }
                    Gson gson = new Gson();
                    try {
                        // Any body with an "error_code" key is parsed as BaiduError and never as a
                        // result (in translated text the quotes would be escaped).
                        if (content.contains("\"error_code\"")) {
                            Log.e(TAG, "====开始错误信息序列化" );
                            BaiduError error = gson.fromJson(content, BaiduError.class);
                            // Only the code is used. The API's own error_msg is replaced by the
                            // local mapping in getErrorMsg.
                            String errorMsg = getErrorMsg(error.error_code);
                            baiduTranCallBack.onError(errorMsg);
                            return;
                        }
                        Log.e(TAG, "====开始结果序列化" );
                        // The dst of every segment is joined with no separator; for example,
                        // segments Hello and world yield Helloworld. The segment list is also
                        // passed on unchanged.
                        BaiduTranInfo baiduTranInfo = gson.fromJson(content, BaiduTranInfo.class);
                        StringBuffer stringBuffer = new StringBuffer();
                        for (BaiduTranInfo.TransResultBean transResultBean : baiduTranInfo.trans_result) {
                            Log.e(TAG, "onSuccess: 翻译=====" + transResultBean.dst);
                            stringBuffer.append(transResultBean.dst);
                        }
                        baiduTranCallBack.onSuccess(stringBuffer.toString(), baiduTranInfo.trans_result);
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON is reported with the same message as an empty body.
                        baiduTranCallBack.onError("未找到结果");
                        e.printStackTrace();
                        return;
                    }
                } catch (IOException e) {
                    baiduTranCallBack.onError("请求异常，请检查网络");
                    e.printStackTrace();
                    return;
                }

            }

            @Override
            public void onFailure(Exception e) {
                baiduTranCallBack.onError("请求异常，请检查网络");
                Log.e(TAG, "请求错误" );
            }
        });

    }


    /**
     * 错误码：
     * 52001 请求超时
     * 52002 系统错误
     * 54003 访问频率受限
     * 58001 译文语言方向不支持
     */
    public static String getErrorMsg(String error_code) {

        // Any code, including null, produces a non-empty message, because unlisted codes fall
        // through to the generic retry text.
        String errorMsg = "";

        if ("52001".equals(error_code)) {
            errorMsg =
                    "请求超时，请重试";
        } else if ("52002".equals(error_code)) {
            errorMsg = "系统错误，请重试";
        } else if ("54003".equals(error_code)) {
            errorMsg = "频率太高了，请慢一点";

        } else if ("58001".equals(error_code)) {
            errorMsg = "译文语言不支持";

        } else {
            errorMsg = "翻译异常，请重试";
        }

        return errorMsg;
    }


    //拼接url后缀
    public static String getUrlWithQueryString(String url, Map<String, String> params) {
        // With null params, the base URL comes back unchanged with no '?' appended.
        if (params == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // A URL that already has a query gets '&', so the new pairs extend the existing query.
        if (url.contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }

        // i counts pairs written, not keys seen, so a skipped null value never leaves a stray '&'.
        // For example, {a=null, b=1, c=2} gives b=1 and c=2 joined by a single '&'. Keys are
        // appended as they are; only values are encoded.
        int i = 0;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value == null) { // 过滤空的value
                continue;
            }
            if (i != 0) {
                builder.append('&');
            }
            builder.append(key);
            builder.append('=');
            builder.append(encode(value));

            i++;
        }
        return builder.toString();
    }


    //关闭流
    protected static void close(Closeable closeable) {
        // Null is ignored, and a failing close is printed rather than rethrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    //链接转码
    public static String encode(String input) {
        // Null becomes the empty string. URLEncoder turns spaces into '+' and other reserved
        // characters into %XX UTF-8 escapes. If the charset is rejected, the raw input is
        // returned.
        if (input == null) {
            return "";
        }

        try {
            return URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return input;
    }

    /**
     * onSuccess receives the joined translation and the per-segment list; onError receives a
     * message ready for display.
     */
    public interface BaiduTranCallBack {
        void onSuccess(String content, List<BaiduTranInfo.TransResultBean> trans_result);

        void onError(String content);
    }
}
