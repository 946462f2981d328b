/*
 * Turns the recognizer's named callback events into messages for one handler, so that handler's
 * thread decides where results are processed. Message 1005 acts as a timer: READY arms it, BEGIN
 * and FINISH cancel it, and a repeated READY restarts it.
 */
package com.caltadex.jwdsvr268.speech.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把百度识别的回调转成 Handler 消息：
 * 1001 obj=识别中间结果(String)，1002 obj=一句的最终结果(String)，
 * 1004 getData().getByteArray("data")=读到的音频，4 obj=错误码(Integer)，
 * 1005 实时识别开始后一直没听到说话（只在 isLive 为 true 时发送，检测到说话即撤回）。
 */
public class MessageStatusRecogListener implements EventListener {
    private static final String TAG = "MessageStatusRecog";
    private static final int NO_SPEECH_DELAY = 5000;
    private Handler handler;
    private boolean isLive;

    /**
     * @param isLive true：麦克风实时识别，提醒没有说话；false：文件识别
     */
    public MessageStatusRecogListener(Handler handler, boolean isLive) {
        this.handler = handler;
        this.isLive = isLive;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (SpeechConstant.CALLBACK_EVENT_ASR_READY.equals(name)) {
            if (isLive) {
                // Removing first keeps only one 1005 pending, so a repeated READY restarts the
                // 5000 ms wait instead of stacking reminders.
                handler.removeMessages(1005);
                handler.sendEmptyMessageDelayed(1005, NO_SPEECH_DELAY);
            }
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_BEGIN.equals(name)) {
            // Cancels whatever isLive is; when nothing was scheduled this has no effect.
            handler.removeMessages(1005);
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_AUDIO.equals(name)) {
            byte[] audio = new byte[length];
            // The audio is copied so the message holds exactly length bytes starting at offset,
            // independent of the array the SDK passed in.
            System.arraycopy(data, offset, audio, 0, length);
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", audio);
            Message msg = handler.obtainMessage(1004);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL.equals(name)) {
            try {
                JSONObject json = new JSONObject(params);
                String text = json.optString("best_result");
                // result_type final_result marks the end of a sentence, and empty final texts are
                // dropped. Any other type is passed on as 1001 even when empty; for example
                // result_type partial_result with best_result hello gives 1001 with hello.
                if ("final_result".equals(json.optString("result_type"))) {
                    if (!TextUtils.isEmpty(text)) {
                        handler.obtainMessage(1002, text).sendToTarget();
                    }
                } else {
                    handler.obtainMessage(1001, text).sendToTarget();
                }
            } catch (JSONException e) {
                Log.e(TAG, "识别结果解析失败：" + params);
            }
        } else if (SpeechConstant.CALLBACK_EVENT_ASR_FINISH.equals(name)) {
            // FINISH clears any pending no-speech reminder, whether recognition succeeded or
            // failed.
            handler.removeMessages(1005);
            try {
                JSONObject json = new JSONObject(params);
                // A missing error key reads as 0, so only a non-zero error produces message 4.
                // That message carries sub_error, or 0 if it is absent.
                if (json.optInt("error") != 0) {
                    Log.e(TAG, "识别错误：" + params);
                    handler.obtainMessage(4, Integer.valueOf(json.optInt("sub_error"))).sendToTarget();
                }
            } catch (JSONException e) {
                Log.e(TAG, "识别结束解析失败：" + params);
            }
        }
    }
}
