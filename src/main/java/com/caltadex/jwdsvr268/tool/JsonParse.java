/*
 * Pulls the translated text out of a translation response by joining every dst in trans_result
 * with newlines. Empty input, bad JSON or a response without trans_result all give an empty
 * string.
 */
package com.caltadex.jwdsvr268.tool;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：     解析百度翻译的返回结果
 */
public class JsonParse {

    /**
     * 拼接trans_result中的dst，出错时返回""
     */
    public static String parseTransResult(String json) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.optJSONArray("trans_result");
            // A missing trans_result means an error response; its error_code is logged.
            if (array == null) {
                Log.e("JsonParse", "parseTransResult: 翻译出错" + obj.optString("error_code"));
                return "";
            }
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    sb.append("\n");
                }
                // An item without dst adds an empty line; [{"dst":"Hi"},{"dst":"Yo"}] gives
                // "Hi\nYo".
                sb.append(array.getJSONObject(i).optString("dst"));
            }
        } catch (JSONException e) {
            Log.e("JsonParse", "parseTransResult: " + e.getLocalizedMessage());
            return "";
        }
        return sb.toString();
    }
}
