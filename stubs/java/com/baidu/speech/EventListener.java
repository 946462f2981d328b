/*
 * Stand-in for the Baidu speech SDK's EventListener: receives the recognizer's events
 * (names in asr.SpeechConstant). Events come on the SDK's own threads.
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
