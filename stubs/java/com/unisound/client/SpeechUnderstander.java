/*
 * Stand-in for the Unisound SDK's SpeechUnderstander (dictation only): each start() records one
 * utterance from the IAudioSource (16 kHz mono 16-bit), ends it by its voice detector (option 0
 * VAD_FRONT_TIMEOUT: no speech at all, option 1 VAD_BACK_TIMEOUT: silence after speech, in ms)
 * or by stop(), sends it to the recognition service (standin.AsrCloud) and reports the text as
 * ASR_RESULT_NET "full", with "change" results while speaking when option 1076 is true.
 * Events and results come on the main thread in the SDK's order: 1101, 1104, 1122..., [1103],
 * 1102, result, 1119. Error codes: -91008 network or service failure, -91009 no reply in time,
 * -61001 audio source not opened, -61002 start before init. appKey/secret are not needed by the
 * stand-in service; the other options (1003, 1004, 1008, 1044) change nothing here.
 */
package com.unisound.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AsrCloud;
import standin.Segmenter;

/**
 * Runs each recording on its own daemon Session thread. start() marks any running session stopped,
 * and the new thread joins the old one before it opens the audio source, so two sessions never
 * read the source at once. A session paces its reads to real time by sleeping and feeds each chunk
 * to a Segmenter. It publishes the level through the volatile field that getOption returns, and it
 * sends a partial result only while no request is pending. It ends on the detector's end flag, on
 * the front timeout, on stop() or when the source fails. Recognition requests run in order on the
 * single-worker queue that init() creates. Every event, result and error reaches the listener
 * through a Handler on the main looper, so listener calls happen on the main thread while the
 * audio is read and sent elsewhere.
 */
public class SpeechUnderstander {
    private static final String TAG = "SpeechUnderstander";
    private static final int VAD_FRONT_TIMEOUT = 0, VAD_BACK_TIMEOUT = 1;
    private static final int ASR_OPT_TEMP_RESULT_ENABLE = 1076, GENERAL_UPDATE_VOLUME = 1045;
    private static final int ASR_RESULT_NET = 1201;
    private static final int RECORDING_START = 1101, RECORDING_STOP = 1102, VAD_TIMEOUT = 1103,
            SPEECH_DETECTED = 1104, NET_END = 1119, VOLUMECHANGE = 1122;
    private static final int RATE = AsrCloud.RATE;
    private static final int CHUNK = RATE * 2 / 10;
    private static final int MAX_MS = 60000;

    private final Map<Integer, Object> options = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService queue;
    private SpeechUnderstanderListener listener;
    private IAudioSource source;
    private Session session;
    private volatile int volume;

    public SpeechUnderstander(Context context, String appKey, String secret) {
        // The stand-in recognition service asks for no appKey/secret.
    }

    public void setOption(int key, Object value) {
        options.put(key, value);
    }

    public Object getOption(int key) {
        return key == GENERAL_UPDATE_VOLUME ? Integer.valueOf(volume) : options.get(key);
    }

    public void setListener(SpeechUnderstanderListener listener) {
        this.listener = listener;
    }

    /** Gets the engine ready; 0 on success. start() needs it. */
    public int init(String json) {
        if (queue == null) {
            queue = AsrCloud.newQueue("unisound-cloud");
        }
        return 0;
    }

    public int setAudioSource(IAudioSource source) {
        this.source = source;
        return 0;
    }

    public void start() {
        if (queue == null) {
            error(RECORDING_START, -61002, "not initialised");
            return;
        }
        if (session != null) {
            session.stopped = true;
        }
        session = new Session(source, session);
        session.start();
    }

    /** Ends the recording; what was said so far is still recognized. */
    public void stop() {
        if (session != null) {
            session.stopped = true;
        }
    }

    private int msOption(int key, int def) {
        Object v = options.get(key);
        try {
            return v == null ? def : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void event(final int type, final int timeMs) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(type, timeMs);
                }
            }
        });
    }

    private void error(final int type, int code, String msg) {
        Log.e(TAG, "error " + code + ": " + msg);
        final String json = "{\"errorCode\":" + code + ",\"errorMsg\":" + JSONObject.quote(msg) + "}";
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(type, json);
                }
            }
        });
    }

    private class Session extends Thread {
        private final IAudioSource source;
        private Session previous;
        volatile boolean stopped;
        private final AtomicInteger pending = new AtomicInteger();
        private int elapsedMs;

        Session(IAudioSource source, Session previous) {
            super("unisound-session");
            setDaemon(true);
            this.source = source;
            this.previous = previous;
        }

        @Override
        public void run() {
            if (previous != null) {
                // The last utterance must have closed the audio source.
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    return;
                }
                previous = null;
            }
            event(RECORDING_START, 0);
            if (source == null || source.openAudioIn() != 0) {
                error(RECORDING_START, -61001, "audio source not opened");
                return;
            }
            boolean partials = Boolean.TRUE.equals(options.get(ASR_OPT_TEMP_RESULT_ENABLE));
            int frontMs = msOption(VAD_FRONT_TIMEOUT, 3000);
            Segmenter segmenter = new Segmenter(RATE, msOption(VAD_BACK_TIMEOUT, 1000), MAX_MS);
            boolean heard = false;
            boolean byVad = false;
            byte[] buf = new byte[CHUNK];
            long begin = System.currentTimeMillis();
            try {
                while (!stopped) {
                    int n = source.readData(buf, buf.length);
                    if (n < 0) {
                        break;
                    }
                    // Audio goes on at real-time pace, whatever the source gives at once.
                    elapsedMs += n * 1000 / (RATE * 2);
                    Thread.sleep(Math.max(begin + elapsedMs - System.currentTimeMillis(), n == 0 ? 10 : 0));
                    if (n == 0) {
                        continue;
                    }
                    int flags = segmenter.feed(buf, n);
                    volume = segmenter.volume();
                    event(VOLUMECHANGE, elapsedMs);
                    if ((flags & Segmenter.START) != 0 && !heard) {
                        heard = true;
                        event(SPEECH_DETECTED, elapsedMs);
                    }
                    if ((flags & Segmenter.PARTIAL) != 0 && partials && pending.get() == 0) {
                        recognize(segmenter.sentence(), false);
                    }
                    if ((flags & Segmenter.END) != 0 || (!heard && elapsedMs >= frontMs)) {
                        byVad = true;
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted");
            } finally {
                source.closeAudioIn();
            }
            if (byVad) {
                event(VAD_TIMEOUT, elapsedMs);
            }
            event(RECORDING_STOP, elapsedMs);
            recognize(segmenter.take(), true);
        }

        /** Sends the audio (null: nothing heard); the last request of the utterance ends with 1119. */
        private void recognize(final byte[] pcm, final boolean last) {
            pending.incrementAndGet();
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pcm != null) {
                            String text = AsrCloud.recognize(pcm, pcm.length);
                            if (last || !text.isEmpty()) {
                                result(last ? "full" : "change", text);
                            }
                        }
                        if (last) {
                            event(NET_END, elapsedMs);
                        }
                    } catch (IOException e) {
                        if (last) {
                            error(ASR_RESULT_NET, e instanceof SocketTimeoutException ? -91009 : -91008, e.toString());
                        } else {
                            Log.e(TAG, "change result failed: " + e);
                        }
                    } finally {
                        pending.decrementAndGet();
                    }
                }
            });
        }

        private void result(String type, String text) {
            final String json;
            try {
                json = new JSONObject().put("net_asr", new JSONArray().put(new JSONObject()
                        .put("result_type", type).put("recognition_result", text))).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResult(ASR_RESULT_NET, json);
                    }
                }
            });
        }
    }
}
