/*
 * Draws a speaker glyph and drives the platform TextToSpeech engine. setHornClick starts the wave
 * animation at once and creates the engine lazily; if the engine is not ready yet, it marks the
 * request as pending. onInit moves to the UI thread, installs a progress listener and speaks if a
 * request is still pending. speak() splits the text into parts within the engine's length limit,
 * queues them and tags the last part so its completion ends the animation. Init failure, an
 * unsupported language and utterance errors all stop the animation and show a toast; detaching the
 * view shuts the engine down.
 */
package com.caltadex.jwdsvr268.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import com.caltadex.jwdsvr268.R;

/**
 * Loudspeaker icon that reads a text aloud with the phone's own speech engine (used when no pen
 * is connected). While it speaks, its sound waves come and go. setHornClick() starts the text
 * set with setTxt() in the language set with setLang() (an index into R.array.tran_lang_value),
 * or stops it when it is already speaking.
 */
public class HornView extends View implements TextToSpeech.OnInitListener {

    /**
     * Utterance id of the final part; only its completion ends speaking, while earlier parts use
     * "horn_" plus their start offset.
     */
    private static final String UTTERANCE_LAST = "horn_last";
    /**
     * Milliseconds between animation frames; the four frames (0 to 3 arcs) make one cycle last 1.2
     * seconds.
     */
    private static final long WAVE_STEP = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final RectF arc = new RectF();

    private TextToSpeech tts;
    /**
     * True only after a successful onInit; speak() is called directly only when this is set.
     */
    private boolean ttsReady;
    /**
     * A start request that is waiting for engine init; stop() clears it so a late init does not
     * speak.
     */
    private boolean pending;
    /**
     * Drives the toggle in setHornClick, the icon colour and whether errors show a toast.
     */
    private boolean speaking;
    /**
     * Number of wave arcs drawn; 3 when idle, so the resting icon shows all the waves.
     */
    private int waves = 3;
    private int langIndex;
    private String txt;

    /**
     * Cycles waves through 0, 1, 2, 3, 0 and so on, redrawing and reposting itself until
     * endSpeaking removes it.
     */
    private final Runnable waveTick = new Runnable() {
        @Override
        public void run() {
            waves = (waves + 1) % 4;
            invalidate();
            postDelayed(this, WAVE_STEP);
        }
    };

    public HornView(Context context) {
        super(context);
    }

    public HornView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HornView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An index outside R.array.tran_lang_value falls back to the device locale in speak().
     */
    public void setLang(int langIndex) {
        this.langIndex = langIndex;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    /**
     * Acts as a toggle: a tap while speaking stops, otherwise it starts.
     */
    public void setHornClick() {
        if (speaking) {
            stop();
            return;
        }
        // Null or empty text does nothing, not even the animation.
        if (TextUtils.isEmpty(txt)) {
            return;
        }
        speaking = true;
        waves = 0;
        // Removing before posting ensures that only one tick loop ever runs.
        removeCallbacks(waveTick);
        post(waveTick);
        // Three cases: no engine yet (create it and wait), engine ready (speak now), or engine
        // still initializing (wait for onInit).
        if (tts == null) {
            pending = true;
            // Built on the application context so the engine does not hold the activity; onInit
            // arrives later through this view.
            tts = new TextToSpeech(getContext().getApplicationContext(), this);
        } else if (ttsReady) {
            speak();
        } else {
            pending = true;
        }
    }

    /**
     * Clears any pending request, flushes the engine only once it is ready, then resets the
     * animation.
     */
    public void stop() {
        pending = false;
        if (tts != null && ttsReady) {
            tts.stop();
        }
        endSpeaking();
    }

    @Override
    public void onInit(int status) {
        // Posted so the state changes run on the UI thread along with the click handlers.
        post(new Runnable() {
            @Override
            public void run() {
                // A null engine means the view was detached before init finished, so this late
                // callback is ignored.
                if (tts == null) {
                    return;
                }
                ttsReady = status == TextToSpeech.SUCCESS;
                // On failure the engine is discarded, so the next tap creates a new one; a toast
                // is shown only if a request was waiting.
                if (!ttsReady) {
                    tts.shutdown();
                    tts = null;
                    if (pending) {
                        pending = false;
                        fail(R.string.view_tts_error);
                    }
                    return;
                }
                // Progress callbacks do not arrive on the UI thread, hence the posts inside them.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Earlier parts finishing keep the waves going; only the last part ends
                        // speaking.
                        if (UTTERANCE_LAST.equals(utteranceId)) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    endSpeaking();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // After a stop, a late error shows no toast.
                                if (speaking) {
                                    fail(R.string.view_tts_error);
                                }
                            }
                        });
                    }
                });
                if (pending) {
                    speak();
                }
            }
        });
    }

    /**
     * Clears pending first; if stop() ran while waiting for init, speaking is false and nothing is
     * queued.
     */
    private void speak() {
        pending = false;
        if (!speaking) {
            return;
        }
        String[] codes = getResources().getStringArray(R.array.tran_lang_value);
        // With N language codes, an index of -1 or N uses Locale.getDefault().
        Locale locale = langIndex >= 0 && langIndex < codes.length ? toLocale(codes[langIndex]) : Locale.getDefault();
        int result = tts.setLanguage(locale);
        // Only missing data and unsupported languages are rejected; every other result from
        // setLanguage goes ahead.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            fail(R.string.view_tts_unsupported);
            return;
        }
        // The engine takes a limited length per call, so a long text is queued in parts.
        int max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? TextToSpeech.getMaxSpeechInputLength() : 4000;
        // Flushes anything left in the queue before the parts are added with QUEUE_ADD. For
        // example, with a limit of 4000 and text of 9500 characters, the parts are [0,4000) as
        // "horn_0", [4000,8000) as "horn_4000" and [8000,9500) as "horn_last".
        tts.stop();
        for (int start = 0; start < txt.length(); start += max) {
            int end = Math.min(txt.length(), start + max);
            String id = end == txt.length() ? UTTERANCE_LAST : "horn_" + start;
            speakPart(txt.substring(start, end), id);
        }
    }

    @SuppressWarnings("deprecation")
    private void speakPart(String part, String id) {
        // Both branches pass the same utterance id, so onDone and onError see it on every API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(part, TextToSpeech.QUEUE_ADD, new Bundle(), id);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            tts.speak(part, TextToSpeech.QUEUE_ADD, params);
        }
    }

    /**
     * The translate API's language codes, as the phone's speech engine names the languages.
     */
    private static Locale toLocale(String code) {
        switch (code) {
            case "zh":
            // "wyw" shares the simplified Chinese locale with "zh".
            case "wyw":
                return Locale.SIMPLIFIED_CHINESE;
            case "cht":
                return Locale.TRADITIONAL_CHINESE;
            case "yue":
                return new Locale("zh", "HK");
            case "jp":
                return Locale.JAPANESE;
            case "kor":
                return Locale.KOREAN;
            case "fra":
                return Locale.FRENCH;
            case "spa":
                return new Locale("es");
            case "ara":
                return new Locale("ar");
            case "bul":
                return new Locale("bg");
            case "est":
                return new Locale("et");
            case "dan":
                return new Locale("da");
            case "fin":
                return new Locale("fi");
            case "rom":
                return new Locale("ro");
            case "slo":
                return new Locale("sl");
            case "swe":
                return new Locale("sv");
            case "vie":
                return new Locale("vi");
            default:
                // Codes not listed are used as a language code directly, for example "en" becomes
                // new Locale("en").
                return new Locale(code);
        }
    }

    private void fail(int msgRes) {
        // The animation is ended before the toast, so the icon is back at rest when the message
        // appears.
        endSpeaking();
        Toast.makeText(getContext(), msgRes, Toast.LENGTH_SHORT).show();
    }

    private void endSpeaking() {
        speaking = false;
        removeCallbacks(waveTick);
        // Resets to the full three-arc resting icon rather than leaving whatever frame was
        // showing.
        waves = 3;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops speech and releases the engine; with tts null, any later onInit callback does
        // nothing.
        stop();
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ttsReady = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything is scaled from size, the smaller of the content width and height, and
        // centred. For example, 120×80 content gives size 80 and moves left in by 20.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        // Zero or negative content space draws nothing.
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - size) / 2;
        float top = getPaddingTop() + (h - size) / 2;
        float cy = top + size / 2;
        paint.setColor(ContextCompat.getColor(getContext(),
                speaking ? R.color.view_horn_active : R.color.view_horn_idle));
        // The speaker: a small box and its cone.
        paint.setStyle(Paint.Style.FILL);
        body.reset();
        // Box from 0.10 to 0.25 of size across, 0.24 tall; the cone flares to ±0.30 of size at
        // 0.45 across.
        body.moveTo(left + size * 0.10f, cy - size * 0.12f);
        body.lineTo(left + size * 0.25f, cy - size * 0.12f);
        body.lineTo(left + size * 0.45f, cy - size * 0.30f);
        body.lineTo(left + size * 0.45f, cy + size * 0.30f);
        body.lineTo(left + size * 0.25f, cy + size * 0.12f);
        body.lineTo(left + size * 0.10f, cy + size * 0.12f);
        body.close();
        canvas.drawPath(body, paint);
        // The sound waves.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.05f);
        // Arc radii are 0.14, 0.28 and 0.42 of size around a point 0.42 across, each a 90-degree
        // arc from -45 degrees so it opens to the right; at size 80 the radii are 11.2, 22.4 and
        // 33.6.
        for (int i = 1; i <= waves; i++) {
            float r = size * 0.14f * i;
            float cx = left + size * 0.42f;
            arc.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(arc, -45, 90, false, paint);
        }
    }
}
