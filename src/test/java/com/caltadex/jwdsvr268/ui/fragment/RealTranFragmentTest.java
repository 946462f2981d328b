/*
 * Robolectric test of live recognition and translation driven by the pen, plus package-private
 * static helpers that RealTranFragmentStopTest imports. The microphone is fed synthesized English
 * speech through ShadowAudioRecord, with the static mic switch selecting normal reads, silence or
 * a failure code. connect() starts the server, grants permissions, installs the speech, launches
 * MainActivity and links the pen through the scan screen. After that, click, tap and languages
 * drive the UI, and await polls until the asynchronous results show. The test walks through
 * starting, a call pause, stopping and saving, changing the translation target, then editing,
 * saving and sharing.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.pen.PenStandIn;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.ui.MainActivity;
import com.caltadex.jwdsvr268.ui.ScanBtActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealTranFragmentTest {
    /**
     * Command strings compared against what the pen reports it received.
     */
    static final String PEN_START = "AE 08 01 00 00 09 00 BF", PEN_STOP = "AE 08 02 00 00 0A 00 BF";

    /**
     * The condition is checked before any time passes, so a condition already true returns at
     * once. Each failed check advances the app 100 ms and fails with "timed out: what" once the
     * elapsed total reaches millis. For example, 30000 allows up to 300 advances.
     */
    static void await(String what, long millis, Callable<Boolean> cond) throws Exception {
        for (long t = 0; !cond.call(); t += 100) {
            assertTrue("timed out: " + what, t < millis);
            AppStart.run(100);
        }
    }

    /** 1: the microphone works, 0: it gives nothing, below 0: reads fail with that code. */
    static volatile int mic = 1;

    /** English speech (espeak-ng, then sox to 16 kHz mono 16-bit) that each new AudioRecord hears once, then no more. */
    static void microphoneHears(String ssml) throws Exception {
        // Both temporary files are removed when the JVM exits; only the PCM bytes read below are
        // kept.
        File wav = File.createTempFile("speech", ".wav"), raw = File.createTempFile("speech", ".raw");
        wav.deleteOnExit();
        raw.deleteOnExit();
        // -m makes espeak-ng read the SSML markup, such as the 1500 ms break. A non-zero exit
        // code, including a missing tool, fails the test here.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-m", "-v", "en-us", "-w", wav.getPath(), ssml)
                .inheritIO().start().waitFor());
        // sox pads the speech with 0.3 s of silence before and 4 s after, which gives the
        // recognizer a pause at the end of each pass.
        assertEquals(0, new ProcessBuilder("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16",
                "-e", "signed-integer", "-t", "raw", raw.getPath(), "pad", "0.3", "4").inheritIO().start().waitFor());
        final byte[] pcm = Files.readAllBytes(raw.toPath());
        // The position is kept per AudioRecord, so each new recorder starts the speech from byte
        // 0. Weak keys let discarded recorders drop out, and the synchronized map allows reads
        // from several threads.
        final Map<AudioRecord, Integer> heard = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Integer>());
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // With mic at 0 a read returns 0 bytes; a negative mic is returned as the read's
                // error code.
                if (mic <= 0) {
                    return mic;
                }
                // For example, with pcm.length 100000, pos 98000 and size 4096, n is 2000; the
                // next read gets 0, and Math.max keeps n from going negative.
                int pos = heard.getOrDefault(record, 0), n = Math.max(0, Math.min(size, pcm.length - pos));
                System.arraycopy(pcm, pos, b, off, n);
                heard.put(record, pos + n);
                return n;
            }
        });
    }

    /** MainActivity with the pen linked through the scan screen. */
    static MainActivity connect() throws Exception {
        // The server and the permissions are set up before the activity is built, since its setup
        // starts the scan screen at once.
        AppStart.startServer();
        AppStart.grantPermissions();
        microphoneHears("<speak>good morning my friend<break time='1500ms'/>thank you very much</speak>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's launch starts the scan screen; building it from that intent is what links
        // the pen.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(ScanBtActivity2.class, scan).setup();
        await("pen linked", 60000, () -> Constant.isConnected);
        // After the link, a further 4 s lets the connection settle before any test drives the UI.
        AppStart.run(4000);
        return main;
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Every click is followed by 300 ms of app time so its effects can run.
        AppStart.run(300);
    }

    /** Taps the start/stop image until recognition runs, or stops; taps closer than 2 s apart are refused. */
    static void tap(Activity a, boolean running) throws Exception {
        // The click happens inside the condition, so each poll taps once and then checks
        // Constant.isSpeech; taps that are refused are repeated on later polls.
        await("running " + running, 100000, () -> {
            click(a, R.id.tran_img);
            return Constant.isSpeech == running;
        });
    }

    /** Picks the languages in TranDialog's sheets (items counted from 0) and confirms. */
    static void languages(Activity a, int rec, int tran) throws Exception {
        click(a, R.id.tran_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Row 0 opens the recognition language sheet and row 1 the translation sheet.
        for (int row = 0; row < 2; row++) {
            dialog.findViewById(row == 0 ? R.id.view_tran_rec_row : R.id.view_tran_tran_row).performClick();
            // The sheet is the newest dialog, while dialog still refers to TranDialog so its
            // confirm button can be clicked afterwards.
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.view_sheet_list);
            int pos = row == 0 ? rec : tran;
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        }
        // Uses the View overload of click, because the confirm button lives in the dialog's
        // window.
        click(dialog.getWindow().getDecorView(), R.id.view_tran_sure);
    }

    static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        AppStart.run(300);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the saved text for an audio name from Constant.mLocalPath as UTF-8.
     */
    static String txtFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Constant.mLocalPath + name + ".txt").toPath()),
                StandardCharsets.UTF_8);
    }

    static int count(String s, String of) {
        // of is a regex, which is why callers pass "\\. ". A limit of −1 keeps trailing empty
        // parts, so count("a。b。", "。") gives ["a", "b", ""] and returns 2.
        return s.split(of, -1).length - 1;
    }

    @Test
    public void liveTranslationWithCallPauseSaveAndNewTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PenStandIn pen = PenStandIn.start(app);
        MainActivity main = connect();
        click(main, R.id.main_tranFile);
        // Items 1 and 5 show as 英语 and 西班牙语 and are saved as the from and to languages.
        languages(main, 1, 5);
        assertEquals("英语", text(main, R.id.tv_from));
        assertEquals("西班牙语", text(main, R.id.tv_to));
        assertEquals(1, SharedPreferencesUtils.getFromLan());
        assertEquals(5, SharedPreferencesUtils.getToLan());

        // the pen is idle: the app starts its recording, and recognition once the pen has answered
        tap(main, true);
        assertTrue(pen.received().contains(PEN_START));
        assertEquals(PenStandIn.RECORDING, pen.recordState());
        assertEquals(main.getString(R.string.recognition), text(main, R.id.tv_log));
        // each final sentence is shown and translated on its own
        await("two sentences", 300000, () -> count(text(main, R.id.ed_result), "\\. ") >= 2
                && count(text(main, R.id.tran_result), "\\.") >= 2);
        String heard = text(main, R.id.ed_result);
        assertFalse(text(main, R.id.tran_result).contains(". "));
        // More than 32000 bytes means more than one second of 16 kHz mono 16-bit audio reached the
        // raw file.
        assertTrue(new File(AudioFileFunc.getRawFilePath()).length() > 32000);

        // a call pauses it, hanging up resumes it (the microphone hears the speech again)
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppStart.run(300);
        assertEquals(main.getString(R.string.phone_pause), text(main, R.id.tv_log));
        // During the call, recognition is paused but Constant.isSpeech stays true.
        assertTrue(Constant.isSpeech);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // After hanging up, a new AudioRecord hears the speech again from the start, so both
        // counts reach 4.
        await("resumed", 300000, () -> count(text(main, R.id.ed_result), "\\. ") >= 4
                && count(text(main, R.id.tran_result), "\\.") >= 4);
        assertTrue(text(main, R.id.ed_result).startsWith(heard));
        assertEquals(main.getString(R.string.recognition), text(main, R.id.tv_log));

        // stop: the pen stops too, text and translation go to the txt file, the audio to a wav
        tap(main, false);
        await("pen stopped", 30000, () -> pen.recordState() == PenStandIn.IDLE);
        assertTrue(pen.received().contains(PEN_STOP));
        String rec = text(main, R.id.ed_result).trim(), tran = text(main, R.id.tran_result);
        // The saved file is the recognized text, the separator holding both language items, and
        // then the translation.
        assertEquals(rec + "\n\n1=====译文=====5\n\n" + tran, txtFile(AudioFileFunc.AUIO_NAME));
        // A length above 44 bytes means the wav holds more than a standard PCM header.
        await("wav", 30000, () -> new File(Constant.LOCAL_OTG_PATH + "/" + AudioFileFunc.AUIO_NAME + ".wav").length() > 44);

        // a new target translates the whole text again: Chinese is a pair the service lacks, Spanish in one piece
        languages(main, 1, 1);
        await("no zh", 100000, () -> main.getString(R.string.tran_error).equals(ShadowToast.getTextOfLatestToast()));
        // Even when the service lacks the pair, the chosen target is still saved.
        assertEquals(1, SharedPreferencesUtils.getToLan());
        languages(main, 1, 5);
        await("again", 100000, () -> text(main, R.id.tran_result).contains(". "));

        // edit, save and share
        click(main, R.id.tv_edit);
        assertTrue(main.findViewById(R.id.ed_result).isFocusableInTouchMode());
        ((TextView) main.findViewById(R.id.ed_result)).setText("hello");
        click(main, R.id.tv_save);
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Saving after the edit keeps the separator and languages after the new text.
        assertTrue(txtFile(AudioFileFunc.AUIO_NAME).startsWith("hello\n\n1=====译文=====5\n\n"));
        click(main, R.id.tv_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // Stops the pen started at the top of the test.
        pen.stop();
    }
}
