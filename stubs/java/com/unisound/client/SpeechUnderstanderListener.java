/*
 * Stand-in for the Unisound SDK's SpeechUnderstanderListener (called on the main thread).
 * onResult(1201 ASR_RESULT_NET, {"net_asr":[{"result_type":"change"|"full","recognition_result":text}]});
 * onEvent 1101 recording start, 1102 recording stop, 1103 VAD timeout, 1104 speech detected,
 * 1119 net end, 1122 volume change; onError(type, {"errorCode":code,"errorMsg":text}).
 */
package com.unisound.client;

public interface SpeechUnderstanderListener {
    void onResult(int type, String jsonResult);

    void onEvent(int type, int timeMs);

    void onError(int type, String json);
}
