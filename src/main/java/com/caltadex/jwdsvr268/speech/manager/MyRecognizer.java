/*
 * Runs recognition through the SDK's event manager. The constructor registers the listener, start
 * sends the params map as JSON with ASR_START, and stop sends ASR_STOP. release cancels,
 * unregisters and drops the manager, after which start only logs and stop and release do nothing.
 */
package com.caltadex.jwdsvr268.speech.manager;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONObject;

import java.util.Map;

/**
 * 百度语音识别封装。start 的参数即 SDK 的参数：带 infile 时识别该文件，否则识别麦克风。
 * 每个实例有自己的 EventManager，可同时存在多个实例。
 */
public class MyRecognizer {
    private static final String TAG = "MyRecognizer";
    private EventManager asr;
    private EventListener eventListener;

    public MyRecognizer(Context context, EventListener listener) {
        eventListener = listener;
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(eventListener);
    }

    /**
     * 开始识别，params 如 pid、accept-audio-data、infile
     */
    public void start(Map<String, Object> params) {
        if (asr == null) {
            Log.e(TAG, "start: 已释放");
            return;
        }
        // JSONObject keeps numbers and booleans from the map as JSON numbers and booleans, not
        // strings.
        String json = new JSONObject(params).toString();
        Log.i(TAG, "识别参数：" + json);
        asr.send(SpeechConstant.ASR_START, json, null, 0, 0);
    }

    /**
     * 停止输入，已说的话仍会返回结果
     */
    public void stop() {
        if (asr != null) {
            asr.send(SpeechConstant.ASR_STOP, null, null, 0, 0);
        }
    }

    /**
     * 取消识别并释放，之后不再回调
     */
    public void release() {
        if (asr == null) {
            return;
        }
        // Cancel comes before unregistering, and asr is nulled last, so a second release returns
        // early.
        asr.send(SpeechConstant.ASR_CANCEL, null, null, 0, 0);
        asr.unregisterListener(eventListener);
        asr = null;
    }
}
