/*
 * One long Robolectric scenario for live recognition while the pen is already recording. It reuses
 * RealTranFragmentTest's helpers and runs through, in order: text that stays untranslated, the
 * split into a new file after about an hour, network loss, a silent and then a failing microphone,
 * a phone call, and loss of the device link. Each stage starts from the state the previous one
 * left in Constant's flags, AudioFileFunc.AUIO_NAME, the pen's record state and
 * RealTranFragmentTest.mic, which the microphone source reads on every call. Stages cannot be
 * reordered or run alone.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.pen.PenStandIn;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.PEN_START;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.PEN_STOP;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.await;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.click;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.connect;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.count;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.languages;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.tap;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.text;
import static com.caltadex.jwdsvr268.ui.fragment.RealTranFragmentTest.txtFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealTranFragmentStopTest {

    /**
     * The pen is started before connect(), which builds the scan screen and waits for the link.
     */
    @Test
    public void untranslatedTextHourSplitNetworkCallAndDeviceLoss() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PenStandIn pen = PenStandIn.start(app);
        MainActivity main = connect();
        // the pen records already (with its phone copy): translation starts at once and takes the copy's place
        click(main, R.id.img_record_start);
        // Recording is started from the main screen first, so the pen is already recording when
        // recognition is tapped on.
        await("pen recording", 30000, () -> Constant.isRecord);
        click(main, R.id.main_tranFile);
        // Recognition item 0 and translation item 5 are picked; these indexes reappear in the
        // saved separator "0=====译文=====5".
        languages(main, 0, 5);
        tap(main, true);
        assertEquals(0, AudioFileFunc.recordStatus);
        // PEN_START was sent only once, so tapping recognition on did not start the pen again.
        assertEquals(1, Collections.frequency(pen.received(), PEN_START));
        // Mandarin has no Spanish translation here: the text stays untranslated
        await("sentences", 300000, () -> count(text(main, R.id.ed_result), "。") >= 2);
        await("no translation", 100000, () -> ShadowToast.showedToast(main.getString(R.string.tran_error)));
        assertEquals("", text(main, R.id.tran_result));

        // after an hour the file is split: saved, even untranslated, and recognition goes on in a new file
        String first = AudioFileFunc.AUIO_NAME, rec = text(main, R.id.ed_result).trim();
        // 3500 s is just short of an hour, so the file name must not change yet; the loop then
        // advances 1 s at a time for up to 200 s until it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3500));
        assertEquals(first, AudioFileFunc.AUIO_NAME);
        for (int s = 0; s < 200 && first.equals(AudioFileFunc.AUIO_NAME); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNotEquals(first, AudioFileFunc.AUIO_NAME);
        // The saved text holds the recognized text, then the separator with both language items,
        // and nothing after it, because there was no translation.
        assertEquals(rec + "\n\n0=====译文=====5\n\n", txtFile(first));
        assertTrue(Constant.isSpeech);
        await("new file", 300000, () -> count(text(main, R.id.ed_result), "。") >= 2);

        // network loss stops it and the pen
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("pen stopped", 30000, () -> pen.recordState() == PenStandIn.IDLE);
        assertTrue(pen.received().contains(PEN_STOP));
        assertFalse(Constant.isSpeech);
        assertEquals(main.getString(R.string.no_network), text(main, R.id.tv_log));
        // After the stop, the current file's saved text starts with what is on screen.
        assertTrue(txtFile(AudioFileFunc.AUIO_NAME).startsWith(text(main, R.id.ed_result).trim()));
        click(main, R.id.tv_save);
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        click(main, R.id.tran_img);
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The network is restored so that the next start is not refused for lack of it.
        shadowOf(cm).setActiveNetworkInfo(net);

        // start again (the pen starts first): a microphone that hears nothing gets the no-speech reminder,
        // one that fails is tried again three times, then recognition stops
        RealTranFragmentTest.mic = 0;
        tap(main, true);
        // Network loss stopped the pen, so this start sends PEN_START a second time.
        assertEquals(2, Collections.frequency(pen.received(), PEN_START));
        await("no speech", 30000, () -> main.getString(R.string.no_speak).equals(ShadowToast.getTextOfLatestToast()));
        // Negative values are returned from reads as error codes; this one makes every read fail.
        RealTranFragmentTest.mic = AudioRecord.ERROR_INVALID_OPERATION;
        await("microphone failed", 30000, () -> !Constant.isSpeech);
        assertEquals(main.getString(R.string.identify_error), text(main, R.id.tv_log));
        // The toast is the identify_error text with the code 3006 appended.
        assertEquals(main.getString(R.string.identify_error) + 3006, ShadowToast.getTextOfLatestToast());

        // the pen is still recording: it starts at once; after a call Mandarin goes on through Unisound,
        // reading the microphone into the same raw file
        RealTranFragmentTest.mic = 1;
        tap(main, true);
        // The count stays at 2: the pen is still recording, so no new start is sent.
        assertEquals(2, Collections.frequency(pen.received(), PEN_START));
        await("sentences", 300000, () -> count(text(main, R.id.ed_result), "。") >= 2);
        String before = text(main, R.id.ed_result);
        File raw = new File(AudioFileFunc.getRawFilePath());
        long size = raw.length();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppStart.run(300);
        assertEquals(main.getString(R.string.phone_pause), text(main, R.id.tv_log));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await("unisound", 300000, () -> text(main, R.id.ed_result).length() > before.length());
        assertTrue(text(main, R.id.ed_result).startsWith(before));
        // 32000 bytes is one second of 16 kHz mono 16-bit audio, so the raw file grew by more than
        // a second while recognition went on.
        assertTrue(raw.length() > size + 32000);

        // device loss stops it and saves
        pen.dropLink();
        await("device lost", 30000, () -> !Constant.isConnected);
        assertFalse(Constant.isSpeech);
        assertEquals(main.getString(R.string.device_disconn_2), text(main, R.id.tv_log));
        assertTrue(txtFile(AudioFileFunc.AUIO_NAME).startsWith(before));
        // Stops the pen started at the top of the test.
        pen.stop();
    }
}
