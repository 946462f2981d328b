/*
 * Runs TranPresenter and TransAsyncTask against the local server that AppStart.startServer
 * launches. For the presenter, the view records each callback into events in order, and await runs
 * the looper until complete arrives so the whole sequence can be compared as one string.
 * TransAsyncTask reports by message to a main-looper Handler instead of through TranView.
 */
package com.caltadex.jwdsvr268.baidu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.caltadex.tranlibrary.view.TranView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Translation and speech through the app's own baidu package, TranPresenter and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    /**
     * Filled by the view and emptied by await after each request, so one test can make several
     * requests in a row.
     */
    private final List<String> events = new ArrayList<>();

    /** Records each callback; all must come on the main thread. */
    private final TranView view = new TranView() {
        private void add(String e) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            events.add(e);
        }

        @Override public void onSubscribe() { add("subscribe"); }
        @Override public void onSuccess(boolean isZh, String text) { add("success " + isZh + " " + text); }
        @Override public void onResponse(String text) { add("response " + text); }
        @Override public void onError(ApiException e) { add("error " + e.getCode() + " " + e.getMessage()); }
        @Override public void onComplete() { add("complete"); }
        @Override public void onTts(String path) { add("tts " + path); }
        @Override public void onGoogleError() { add("googleError"); }
    };

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
    }

    private List<String> await() throws Exception {
        // At most 600 rounds of 50 ms, which gives a request up to 30 s of looper time. On timeout
        // the events so far are returned, and the caller's assertion shows them.
        for (int i = 0; i < 600 && !events.contains("complete"); i++) {
            AppStart.run(50);
        }
        List<String> got = new ArrayList<>(events);
        events.clear();
        return got;
    }

    @Test
    public void tranTextTranslatesOnMainThread() throws Exception {
        new TranPresenter(view).tranText("en", "spa", "Good morning, my friend.");
        List<String> got = await();
        // The whole sequence is compared, so an extra or reordered callback fails as surely as a
        // wrong translation.
        assertEquals("[subscribe, success false Buenos días, mi amigo., complete]", got.toString());
    }

    @Test
    public void translateErrors() throws Exception {
        TranPresenter presenter = new TranPresenter(view);
        presenter.tranText("en", "zh", "Good morning");
        // An error is still followed by complete.
        assertEquals("[subscribe, error 1002 译文语言不支持, complete]", await().toString());
        // Whitespace-only text counts as empty and gets code 1001.
        presenter.tranText("en", "spa", "  ");
        assertEquals("[subscribe, error 1001 没有要翻译的内容, complete]", await().toString());

        // securityKey is static, so it is read and written with a null target. With the wrong
        // value the request ends in code 1002, with a message different from the
        // unsupported-language case.
        Field key = BaiduTranUtil.class.getDeclaredField("securityKey");
        key.setAccessible(true);
        Object right = key.get(null);
        key.set(null, "WRONG_KEY");
        try {
            presenter.tranText("en", "spa", "Good morning");
            assertEquals("[subscribe, error 1002 翻译异常，请重试, complete]", await().toString());
        } finally {
            key.set(null, right);
        }
    }

    @Test
    public void ttsSavesAudio() throws Exception {
        TranPresenter presenter = new TranPresenter(view);
        presenter.ttsTextStr("en", "hello world");
        List<String> got = await();
        // Exactly three events: subscribe, then tts with the saved file's path, then complete.
        assertTrue(got.toString(), got.size() == 3 && got.get(1).startsWith("tts ") && got.get(2).equals("complete"));
        File wav = new File(got.get(1).substring(4));
        byte[] audio = Files.readAllBytes(wav.toPath());
        // More than 8000 bytes and a RIFF header show that audio was written, not an empty file.
        assertTrue(audio.length > 8000);
        assertEquals("RIFF", new String(audio, 0, 4, "US-ASCII"));

        presenter.ttsTextStr("en", "");
        // Empty text reports googleError before the error with code 100, and still ends with
        // complete.
        assertEquals("[subscribe, googleError, error 100 text is empty, complete]", await().toString());
    }

    @Test
    public void transAsyncTaskTranslatesLongTextInPieces() throws Exception {
        // Eight 33-character clauses plus a 17-character ending give a 281-character text.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            text.append("The dog eats bread in the house, ");
        }
        text.append("the cat is black.");
        final List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        new TransAsyncTask(handler, text.toString(), "en", "spa", 1).execute();
        // Stops at the first message or after 600 rounds of 50 ms; if none came, get(0) below
        // throws.
        for (int i = 0; i < 600 && got.isEmpty(); i++) {
            AppStart.run(50);
        }
        assertEquals(10, got.get(0).what);
        String out = (String) got.get(0).obj;
        assertTrue(out, out.contains("perro") && out.endsWith("gato es negro."));
    }
}
