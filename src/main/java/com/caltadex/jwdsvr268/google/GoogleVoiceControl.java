/*
 * Sends a language code and some text as query parameters to a speech-synthesis URL, using the
 * shared client's asynchronous GET. The reply is left to the callback.
 */
package com.caltadex.jwdsvr268.google;

import com.caltadex.jwdsvr268.manager.OkHttpManager;

import okhttp3.HttpUrl;

/**
 * 语音合成：GET TTS_URL?lang=&text=，服务器回复{"Code":0,"Msg":"base64音频"}，由回调读取并保存
 */
public class GoogleVoiceControl {
    public static final String TTS_URL = "http://YOUR_TTS_SERVER/tts";

    public static void googleTtsControl(String lang, String text, OkHttpManager.HttpCallBack callBack) {
        // The builder percent-encodes lang and text, so callers pass them unescaped.
        HttpUrl url = HttpUrl.parse(TTS_URL).newBuilder()
                .addQueryParameter("lang", lang)
                .addQueryParameter("text", text)
                .build();
        OkHttpManager.getInstance().getUrl(url.toString(), callBack);
    }
}
