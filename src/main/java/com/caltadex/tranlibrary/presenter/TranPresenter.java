/*
 * Each request calls onSubscribe at once on the caller's thread. It then ends in exactly one
 * outcome, onSuccess, onTts or onError, posted to the main looper and followed by onComplete.
 * Every failure path goes through error, which does that posting. The tts flag marks speech
 * requests, which also get onGoogleError before onError.
 */
package com.caltadex.tranlibrary.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.caltadex.jwdsvr268.baidu.BaiduTranInfo;
import com.caltadex.jwdsvr268.baidu.BaiduTranUtil;
import com.caltadex.jwdsvr268.baidu.TranslateManager;
import com.caltadex.jwdsvr268.google.GoogleVoiceControl;
import com.caltadex.jwdsvr268.manager.OkHttpManager;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.view.TranView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.Response;

/**
 * 翻译走百度翻译（TranslateManager），语音合成走GoogleVoiceControl；结果都在主线程回调，
 * 每个请求以onComplete结束
 */
public class TranPresenter {
    private final TranView mView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TranPresenter(TranView view) {
        mView = view;
    }

    public void tranText(String from, final String to, String text) {
        mView.onSubscribe();
        // Null, empty or whitespace-only text fails with 1001 without a network call. onSubscribe
        // has already run, so the view still gets onError and onComplete.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            error(1001, "没有要翻译的内容", false);
            return;
        }
        TranslateManager.tran(text, from, to, new BaiduTranUtil.BaiduTranCallBack() {
            @Override
            public void onSuccess(final String content, List<BaiduTranInfo.TransResultBean> trans_result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is true only when the target code is exactly "zh". The
                        // per-segment trans_result list is not used.
                        mView.onSuccess("zh".equals(to), content);
                        mView.onComplete();
                    }
                });
            }

            @Override
            public void onError(String content) {
                // Only an error text equal to BaiduTranUtil's message for "52001" becomes 101; any
                // other text becomes 1002.
                error(BaiduTranUtil.getErrorMsg("52001").equals(content) ? 101 : 1002, content, false);
            }
        });
    }

    public void ttsTextStr(String lang, String text) {
        mView.onSubscribe();
        GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONObject reply = new JSONObject(response.body().string());
                    // A reply without "Code" reads as -1 and is treated like any non-zero code:
                    // error 100, with "Msg" as the message.
                    if (reply.optInt("Code", -1) != 0) {
                        error(100, reply.optString("Msg"), true);
                        return;
                    }
                    // On success, "Msg" holds the audio as Base64. Malformed Base64 throws
                    // IllegalArgumentException, which the catch below turns into 1002.
                    byte[] audio = Base64.decode(reply.optString("Msg"), Base64.DEFAULT);
                    File dir = new File(Constant.mTmpPath, "tts");
                    // The result of mkdirs is ignored. If the folder cannot be made,
                    // createTempFile throws IOException and the request ends with 1002.
                    dir.mkdirs();
                    // createTempFile picks a new name each time, so two TTS replies never write
                    // the same file.
                    final File file = File.createTempFile("tts", ".wav", dir);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(audio);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.onTts(file.getPath());
                            mView.onComplete();
                        }
                    });
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    error(1002, e.getLocalizedMessage(), true);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Only SocketTimeoutException maps to 101; every other failure, including a null
                // message, maps to 1002.
                error(e instanceof SocketTimeoutException ? 101 : 1002, e.getLocalizedMessage(), true);
            }
        });
    }

    /**
     * Posted to the main looper even when called from the main thread, so onError always follows
     * onSubscribe asynchronously.
     */
    private void error(final int code, final String msg, final boolean tts) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tts) {
                    mView.onGoogleError();
                }
                mView.onError(new ApiException(code, msg));
                mView.onComplete();
            }
        });
    }
}
