/*
 * Stand-in for the Baidu speech SDK's EventManagerFactory: "asr" gives the recognizer stand-in.
 */
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("no event manager " + name);
        }
        return new AsrEventManager(context);
    }
}
