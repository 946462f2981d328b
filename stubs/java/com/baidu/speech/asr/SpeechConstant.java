/*
 * Stand-in for the Baidu speech SDK's SpeechConstant: the command, event and parameter names that
 * the recognizer stand-in and the app use.
 */
package com.baidu.speech.asr;

public class SpeechConstant {
    public static final String ASR_START = "asr.start";
    public static final String ASR_STOP = "asr.stop";
    public static final String ASR_CANCEL = "asr.cancel";

    /** Input is open. */
    public static final String CALLBACK_EVENT_ASR_READY = "asr.ready";
    /** Speech began (once per sentence). */
    public static final String CALLBACK_EVENT_ASR_BEGIN = "asr.begin";
    /** params {"result_type":"partial_result"|"final_result","best_result":text,"results_recognition":[text]}. */
    public static final String CALLBACK_EVENT_ASR_PARTIAL = "asr.partial";
    /** data: the PCM just read (with accept-audio-data). */
    public static final String CALLBACK_EVENT_ASR_AUDIO = "asr.audio";
    /** params {"error":e,"sub_error":code,"desc":text}; error 0 when the input ended normally. */
    public static final String CALLBACK_EVENT_ASR_FINISH = "asr.finish";

    public static final String IN_FILE = "infile";
    public static final String ACCEPT_AUDIO_DATA = "accept-audio-data";
    public static final String PID = "pid";
    public static final String DISABLE_PUNCTUATION = "disable-punctuation";
}
