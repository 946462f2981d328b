/*
 * Writes error-level log lines whose tag is the given tag prefixed with Speech_.
 */
package com.caltadex.jwdsvr268.speech;

import android.util.Log;

/**
 * 描述：     日志
 */
public class Logger {
    private static final String TAG = "Speech_";

    public static void error(String tag, String msg) {
        Log.e(TAG + tag, msg);
    }
}
