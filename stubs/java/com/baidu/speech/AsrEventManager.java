/*
 * Stand-in for the Baidu speech SDK's recognizer (what EventManagerFactory.create(ctx, "asr")
 * gives): reads the microphone (AudioRecord, 16 kHz mono 16-bit) or the "infile" (WAV or raw
 * 16 kHz mono 16-bit PCM), both at real-time pace as the SDK reads them, cuts the audio into
 * sentences, sends each to the recognition service (standin.AsrCloud) and reports partial and
 * final text, the audio read (with accept-audio-data) and errors. It is long speech: it goes on
 * until asr.stop or the end of the file. With punctuation on (disable-punctuation false) a final
 * sentence ends in "。", or ". " for pid 17372 (English). vad, decoder, vad.endpoint-timeout and
 * accept-audio-volume change nothing here.
 * sub_error codes: 2100 no local network, 2000 network failure, 3001 microphone not available,
 * 3006 microphone read failure, 3008 infile unreadable or not 16 kHz mono 16-bit, 4001 the
 * service answered with an error.
 */
package com.baidu.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AsrCloud;
import standin.Segmenter;
import standin.Wav;

class AsrEventManager implements EventManager {
    private static final String TAG = "AsrEventManager";
    private static final int RATE = AsrCloud.RATE;
    /** 100 ms of audio. */
    private static final int CHUNK = RATE * 2 / 10;
    private static final int END_SILENCE_MS = 800;
    private static final int MAX_SENTENCE_MS = 60000;

    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    /** Recognition requests of every session, answered in order. */
    private final ExecutorService queue = AsrCloud.newQueue("asr-cloud");
    private Session session;

    AsrEventManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @Override
    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void send(String name, String params, byte[] data, int offset, int length) {
        if (SpeechConstant.ASR_START.equals(name)) {
            if (session != null) {
                session.stop(false);
            }
            try {
                session = new Session(new JSONObject(params == null ? "{}" : params), session);
            } catch (JSONException e) {
                throw new IllegalArgumentException("asr.start params: " + params);
            }
            session.start();
        } else if (SpeechConstant.ASR_STOP.equals(name) || SpeechConstant.ASR_CANCEL.equals(name)) {
            if (session != null) {
                session.stop(SpeechConstant.ASR_CANCEL.equals(name));
            }
        }
    }

    private void fire(String name, String params, byte[] data, int length) {
        for (EventListener l : listeners) {
            l.onEvent(name, params, data, 0, length);
        }
    }

    private boolean networkUp() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    private static String json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }

    private class Session extends Thread {
        private final String infile;
        private final boolean acceptData;
        private final String endMark;
        private Session previous;
        private volatile boolean stopped, cancelled;
        private final AtomicBoolean failed = new AtomicBoolean();
        private final AtomicInteger pending = new AtomicInteger();

        Session(JSONObject params, Session previous) {
            super("asr-session");
            setDaemon(true);
            infile = params.has(SpeechConstant.IN_FILE) ? params.optString(SpeechConstant.IN_FILE) : null;
            acceptData = params.optBoolean(SpeechConstant.ACCEPT_AUDIO_DATA, false);
            endMark = params.optBoolean(SpeechConstant.DISABLE_PUNCTUATION, false) ? ""
                    : params.optInt(SpeechConstant.PID) == 17372 ? ". " : "。";
            this.previous = previous;
        }

        /** Ends the input; a stop still reports the sentences already heard, a cancel reports nothing more. */
        void stop(boolean cancel) {
            if (cancel) {
                cancelled = true;
            }
            stopped = true;
        }

        @Override
        public void run() {
            if (previous != null) {
                // The last session must have let go of the microphone.
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    return;
                }
                previous = null;
            }
            InputStream in = null;
            AudioRecord rec = null;
            try {
                if (infile != null) {
                    try {
                        in = new BufferedInputStream(new FileInputStream(infile));
                        Wav wav = Wav.readHeader(in);
                        if (wav != null && (wav.rate != RATE || wav.channels != 1 || wav.bits != 16)) {
                            throw new IOException("not 16 kHz mono 16-bit: " + infile);
                        }
                    } catch (IOException e) {
                        fail(3008, e.toString());
                        return;
                    }
                } else {
                    int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 4));
                    if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                        fail(3001, "microphone not available");
                        return;
                    }
                    rec.startRecording();
                }
                if (stopped) {
                    return;
                }
                fire(SpeechConstant.CALLBACK_EVENT_ASR_READY, null, null, 0);
                read(in, rec);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (rec != null) {
                    if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
                        rec.stop();
                    }
                    rec.release();
                }
            }
        }

        private void read(InputStream in, AudioRecord rec) {
            Segmenter segmenter = new Segmenter(RATE, END_SILENCE_MS, MAX_SENTENCE_MS);
            byte[] buf = new byte[CHUNK];
            long begin = System.currentTimeMillis();
            long total = 0;
            try {
                while (!stopped) {
                    int n;
                    if (in != null) {
                        n = 0;
                        int r;
                        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                            n += r;
                        }
                        if (n == 0) {
                            break;
                        }
                    } else {
                        n = rec.read(buf, 0, buf.length);
                        if (n < 0) {
                            fail(3006, "microphone read " + n);
                            return;
                        }
                    }
                    // Audio goes on at real-time pace, whatever the input gives at once.
                    total += n;
                    long wait = begin + total * 1000 / (RATE * 2) - System.currentTimeMillis();
                    Thread.sleep(Math.max(wait, n == 0 ? 10 : 0));
                    if (n == 0) {
                        continue;
                    }
                    synchronized (failed) {
                        // No audio is reported after the error that ended the session.
                        if (acceptData && !failed.get()) {
                            fire(SpeechConstant.CALLBACK_EVENT_ASR_AUDIO, null, buf, n);
                        }
                    }
                    int flags = segmenter.feed(buf, n);
                    if ((flags & Segmenter.START) != 0) {
                        fire(SpeechConstant.CALLBACK_EVENT_ASR_BEGIN, null, null, 0);
                    }
                    if ((flags & Segmenter.PARTIAL) != 0 && pending.get() == 0) {
                        recognize(segmenter.sentence(), false);
                    }
                    // A sentence's end fires no event in this stub, whereas the Baidu SDK reports
                    // asr.end when speech stops; here only the final_result text follows it.
                    if ((flags & Segmenter.END) != 0) {
                        recognize(segmenter.take(), true);
                    }
                }
            } catch (IOException e) {
                fail(3008, e.toString());
                return;
            } catch (InterruptedException e) {
                return;
            }
            recognize(segmenter.take(), true);
            // The session ends with asr.finish alone here; the Baidu SDK also reports asr.exit
            // when the recognizer stops, which this stub never sends.
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && !failed.get()) {
                        fire(SpeechConstant.CALLBACK_EVENT_ASR_FINISH,
                                json("error", 0, "sub_error", 0, "desc", "Speech Recognize success."), null, 0);
                    }
                }
            });
        }

        private void recognize(final byte[] pcm, final boolean last) {
            if (pcm == null) {
                return;
            }
            pending.incrementAndGet();
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cancelled || failed.get()) {
                            return;
                        }
                        String text = AsrCloud.recognize(pcm, pcm.length);
                        if (cancelled || failed.get() || text.isEmpty()) {
                            return;
                        }
                        if (last) {
                            text += endMark;
                        }
                        fire(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL,
                                json("result_type", last ? "final_result" : "partial_result",
                                        "best_result", text, "results_recognition", new JSONArray().put(text)), null, 0);
                    } catch (AsrCloud.ServiceException e) {
                        fail(4001, e.getMessage());
                    } catch (IOException e) {
                        fail(networkUp() ? 2000 : 2100, e.toString());
                    } finally {
                        pending.decrementAndGet();
                    }
                }
            });
        }

        private void fail(int subError, String desc) {
            synchronized (failed) {
                if (!failed.compareAndSet(false, true) || cancelled) {
                    return;
                }
                stopped = true;
                Log.e(TAG, "asr error " + subError + ": " + desc);
                fire(SpeechConstant.CALLBACK_EVENT_ASR_FINISH,
                        json("error", subError / 1000, "sub_error", subError, "desc", desc), null, 0);
            }
        }
    }
}
