/*
 * Translates a message on a background thread and posts the joined result to a Handler. Text
 * longer than 200 characters is first split into pieces at punctuation. Each piece goes through
 * TransApi.getTransResult and then JsonParse.parseTransResult, and the parsed pieces are appended
 * in order. isLater picks the message code: 0 sends 12, 1 sends 10 and 2 sends 11. Any other
 * value, or an empty result, posts nothing.
 */
package com.caltadex.jwdsvr268.baidu;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltadex.jwdsvr268.tool.JsonParse;

public class TransAsyncTask extends AsyncTask<Void, Void, String> {

    /**
     * This field is consumed as pieces are sent, so after doInBackground it no longer holds the
     * full text.
     */
    private String message;
    private String toLan;
    private String fromLan;
    private Handler mHandler;
    int isLater;

    public TransAsyncTask(Handler mHandler, String message, String fromLan, String toLan, int isLater) {
        this.mHandler = mHandler;
        this.message = message;
        this.toLan = toLan;
        this.fromLan = fromLan;
        this.isLater = isLater;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.i("alen", "开始翻译....");
        //TODO: 申请百度翻译帐号，APPID和密钥
        String APPID = "YOUR_BAIDU_APP_ID";
        String SECRET = "YOUR_BAIDU_SECURITY_KEY";
        TransApi api = new TransApi(APPID, SECRET);
        StringBuilder sb = new StringBuilder();

        // 超过200个字符时，按标点符号分段翻译
        if (message.length() > 200) {
            // Long text is cut into pieces of at most 200 chars. Each piece ends with the last
            // ',', '，', '.' or '。' found in the first 200 chars.
            while (message.length() > 200) {
                String center = message.substring(0, 200);
                int index1 = center.lastIndexOf("，");
                int index2 = center.lastIndexOf("。");
                int index3 = center.lastIndexOf(",");
                int index4 = center.lastIndexOf(".");

                // index1 ends as the largest of the four positions, or 0 if none is found. For
                // example, '，' at 80 and '.' at 150 give 150. A mark at position 0 counts as no
                // mark.
                if (index1 == -1) {
                    index1 = 0;
                }

                if (index1 < index2) {
                    index1 = index2;
                }

                if (index1 < index3) {
                    index1 = index3;
                }

                if (index1 < index4) {
                    index1 = index4;
                }

                // Example: with the last mark at 150, chars 0..150 are sent, the mark with them,
                // and the remainder starts at 151.
                if (index1 > 0) {
                    String center_1 = center.substring(0, index1 + 1);
                    String resp = api.getTransResult(center_1, fromLan, toLan);
                    String dst = JsonParse.parseTransResult(resp);
                    Log.e("alen", "翻译结果111：" + dst);
                    sb.append(dst);
                    // If the remainder is still over 200 characters, the loop cuts again.
                    // Otherwise the tail is sent in one last request. For example, 450 characters
                    // with marks at 150 and then 180 make three requests of 151, 181 and 118
                    // characters.
                    message = message.substring(index1 + 1);
                    //余下的是否不超过200
                    if (message.length() <= 200) {
                        String dst1 = JsonParse.parseTransResult(api.getTransResult(message, fromLan, toLan));
                        Log.e("alen", "翻译结果222：" + dst1);
                        sb.append(dst1);
                        break;
                    }

                } else {
                    // With no usable mark, the first 200 characters are sent as they are, so the
                    // cut can fall mid-word.
                    String dst = JsonParse.parseTransResult(api.getTransResult(center, fromLan, toLan));
                    Log.e("alen", "翻译结果333：" + dst);
                    sb.append(dst);
                    message = message.substring(200);
                    //余下的是否不超过200
                    if (message.length() <= 200) {
                        String dst1 = JsonParse.parseTransResult(api.getTransResult(message, fromLan, toLan));
                        Log.e("alen", "翻译结果444：" + dst1);
                        sb.append(dst1);
                        break;
                    }
                }

            }
        } else {
            Log.i("alen", "翻译内容：" + message);
            String resp = api.getTransResult(message, fromLan, toLan);
            String dst = JsonParse.parseTransResult(resp);
            Log.e("alen", "翻译结果：" + dst);
            sb.append(dst);
        }

        // Nothing is posted when every piece parsed to empty text, so the Handler sees no message
        // in that case.
        if (!sb.toString().equals("")) {
            if (isLater == 0) {
                // what carries the code chosen by isLater, and obj carries the full joined
                // translation.
                Message msg = new Message();
                msg.what = 12;
                msg.obj = sb.toString();
                mHandler.sendMessage(msg);
            } else if (isLater == 1) {
                Message msg = new Message();
                msg.what = 10;
                msg.obj = sb.toString();
                mHandler.sendMessage(msg);
            } else if (isLater == 2) {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = sb.toString();
                mHandler.sendMessage(msg);
            }
        }
        // The return value is unused. Results leave only through the Handler, and onPostExecute
        // does nothing beyond the base call.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }


}
