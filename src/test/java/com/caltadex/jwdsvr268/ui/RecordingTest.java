/*
 * Drives the recording screen and the pen's file-sync screen against PenStandIn. It checks the
 * pen's record state, the frames the pen received, the on-screen text and the number of .wav files
 * in the phone's folder. Each test first links the pen, either through startMain and the scan
 * screen or through connect. It then clicks views or posts frames on EventBus as
 * Event.EventSendMsg, and runs the app's time with AppStart.run between steps. SettingsTest
 * imports the static helpers next, wavCount, text, click and toast, so changing their waits or
 * lookups changes both classes.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.pen.PenStandIn;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pen's recording from RecordingFragment and its files from SyncFileActivity; the helpers serve SettingsTest too. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends PenLink {

    /** The intent of the screen that the app asked to open last. */
    static Intent next(Class<?> cls) {
        // getNextStartedActivity consumes the queued start, so a second call moves on to the next
        // screen. When nothing was started it returns null, which throws at getComponent instead
        // of failing the assertion.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    static int wavCount() {
        // Only .wav names are counted, so one new recording shows as the earlier count plus 1
        // whatever other files exist. list returns null when the folder is absent, which counts as
        // 0.
        String[] wavs = new File(Constant.LOCAL_OTG_PATH).list((d, n) -> n.endsWith(".wav"));
        return wavs == null ? 0 : wavs.length;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Every click is followed by 300 ms of the app's time, so callers can read text or toasts
     * straight away. Longer waits, such as timers or link set-up, still need their own
     * AppStart.run.
     */
    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppStart.run(300);
    }

    /**
     * showedToast matches any toast shown so far, not only the latest one, so tests reset
     * ShadowToast before checking that a message newly appears.
     */
    static boolean toast(Activity a, int id) {
        return ShadowToast.showedToast(a.getString(id));
    }

    @Test
    public void recordOnPenWithPhoneCopy() throws Exception {
        ShadowChoreographer.setPaused(true); // the record ring's animation runs with the looper, not at once to its end
        startMain();
        // Before any link, the start button only toasts not-connected and sends the pen nothing.
        // The scan screen then links the pen and finishes.
        click(main, R.id.img_record_start);
        assertTrue(toast(main, R.string.tv_not_connected));
        assertTrue(pen.received().isEmpty());
        until(openedScan()::isFinishing);
        AppStart.run(4000); // MainActivity opens the pen's headset 3 s after the link

        click(main, R.id.img_record_start);
        until(() -> Constant.isRecord); // the pen's answer starts the timer 2 s later
        assertEquals(PenStandIn.RECORDING, pen.recordState());
        assertEquals(main.getString(R.string.tv_pause_record), text(main, R.id.tv_record_top));
        // recordStatus is 1 while recording and 2 while paused, as asserted at each step below.
        assertEquals(1, AudioFileFunc.recordStatus);
        AppStart.run(2000);
        // Two seconds of the app's time after the timer starts read as 00:00:02 in hh:mm:ss.
        assertEquals("00:00:02", text(main, R.id.tv_time));

        click(main, R.id.img_record_pause);
        until(() -> Constant.isPause);
        assertEquals(PenStandIn.PAUSED, pen.recordState());
        assertEquals(main.getString(R.string.tv_continue_record), text(main, R.id.tv_record_top));
        assertEquals(2, AudioFileFunc.recordStatus);

        click(main, R.id.img_record_start);
        until(() -> Constant.isRecord);
        assertEquals(PenStandIn.RECORDING, pen.recordState());
        assertEquals(1, AudioFileFunc.recordStatus);

        // The count is taken before stop so that the phone's copy is recognised as wavs + 1.
        int wavs = wavCount();
        click(main, R.id.img_record_stop);
        until(() -> wavCount() == wavs + 1); // the phone's copy
        assertEquals(PenStandIn.IDLE, pen.recordState());
        assertFalse(Constant.isRecord || Constant.isPause);
        // Stopping clears both flags, resets the clock text to zero and returns the top label to
        // start.
        assertEquals("00:00:00", text(main, R.id.tv_time));
        assertEquals(main.getString(R.string.tv_start_record), text(main, R.id.tv_record_top));
    }

    /**
     * Set by onSubscriberException when an app subscriber throws while handling a posted frame. It
     * is filled only while this test object is registered on EventBus.
     */
    private Throwable thrown;

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent e) {
        thrown = e.throwable;
    }

    /**
     * Posts a frame as though it came from the pen, then runs 300 ms so the screen reflects it
     * before the caller asserts.
     */
    private void frame(String frame) throws Exception {
        EventBus.getDefault().post(new Event.EventSendMsg(1, frame));
        AppStart.run(300);
    }

    @Test
    public void penRepliesStatusFramesAndTimeout() throws Exception {
        ShadowChoreographer.setPaused(true);
        connect();
        AppStart.run(4000);
        // Registering here lets onSubscriberException record failures inside the app's frame
        // handling for the rest of this test.
        EventBus.getDefault().register(this);

        // no answer within 3 s ends the wait with send_error; the late answer still starts the recording
        synchronized (pen) { // the pen's thread answers only while it holds its own lock
            // While the lock is held, 3 s pass without an answer, so send_error is shown and
            // recording has not begun.
            click(main, R.id.img_record_start);
            AppStart.run(3000);
            assertTrue(toast(main, R.string.send_error));
            assertFalse(Constant.isRecord);
        }
        // Leaving the block lets the pen's thread answer. The late answer starts recording and
        // toasts send_success.
        until(() -> Constant.isRecord);
        assertTrue(toast(main, R.string.send_success));

        // Reset so that the toast checks below see only messages caused by the frames that follow.
        ShadowToast.reset();
        frame("AE 20 02 32 00 10 00 BF"); // 32: the pen failed, nothing changes
        assertTrue(toast(main, R.string.send_error));
        assertTrue(Constant.isRecord);
        frame("AE 20 11 35 00 04 00 BF"); // 35: the pen's disk is full, any other: its folder is
        assertTrue(toast(main, R.string.voicePen_disk_full));
        assertFalse(toast(main, R.string.voicePen_dir_full));
        frame("AE 20 11 36 00 07 00 BF");
        assertTrue(toast(main, R.string.voicePen_dir_full));

        // status reports: paused at 1:02:03, recording at 0:10:00, a short frame is ignored, idle stops
        frame("AE 20 04 02 01 02 03 26 00 BF");
        // The status frame alone switches the flags, the clock text and the top label to the
        // paused state.
        assertTrue(Constant.isPause);
        assertEquals("01:02:03", text(main, R.id.tv_time));
        assertEquals(main.getString(R.string.tv_continue_record), text(main, R.id.tv_record_top));
        frame("AE 20 04 01 00 0A 00 2F 00 BF");
        assertTrue(Constant.isRecord);
        assertEquals("00:10:01", text(main, R.id.tv_time));
        // thrown stays null only if the app handles this cut-off frame without an exception, and
        // the state must stay recording.
        frame("AE 20 04 02 00 00 05");
        assertNull(thrown);
        assertTrue(Constant.isRecord);
        frame("AE 20 04 03 00 17 00 BF");
        assertFalse(Constant.isRecord || Constant.isPause);
        assertEquals("00:00:00", text(main, R.id.tv_time));
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the adapter's view for position i afresh (null convertView), so it reads the bound
     * name even for rows not laid out on screen.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name)).getText().toString();
    }

    @Test
    public void listSyncAllAndSyncOneFile() throws Exception {
        // Two files one hour apart are added to the pen before the link, so the listing gives two
        // rows whose names differ only in the hour.
        Calendar t = Calendar.getInstance();
        t.set(2024, Calendar.MAY, 10, 14, 30, 45);
        pen.addFile(t.getTimeInMillis(), 2);
        t.add(Calendar.HOUR_OF_DAY, 1);
        pen.addFile(t.getTimeInMillis(), 3);
        connect();
        AppStart.run(4000);
        // R.id.test opens SyncFileActivity. next checks that this screen was asked for and
        // supplies the intent to start it with.
        click(main, R.id.test);
        SyncFileActivity s = start(SyncFileActivity.class, next(SyncFileActivity.class));
        ListView list = s.findViewById(R.id.sync_list);

        click(s, R.id.sync_file);
        until(() -> list.getAdapter().getCount() == 2);
        // The first frame the pen gets from this screen is the list request.
        assertEquals("AE 11 01 00 00 10 00 BF", pen.received().get(0));
        assertEquals("24-5-10_14-30-45", row(list, 0));
        assertEquals("24-5-10_15-30-45", row(list, 1));

        // all files: the pen plays them (5 s), the phone records what it hears until the pen's end
        int wavs = wavCount();
        // recordStatus 1 marks the phone recording what the pen plays. After the 5 s of playback,
        // the pen's end must close exactly one new file.
        click(s, R.id.start_file);
        until(() -> AudioFileFunc.recordStatus == 1);
        AppStart.run(5000);
        until(() -> wavCount() == wavs + 1);
        AppStart.run(3000);

        // one file: the phone opens the headset's voice link, then sends the pen that file's own frame
        String second = ((SyncFileActivity.SyncBean) list.getAdapter().getItem(1)).getMsgInfo();
        // getMsgInfo of the second row must equal the last frame the pen received, which shows the
        // tap sent that file's own frame after isHfp was set.
        list.performItemClick(null, 1, 1);
        until(() -> AudioFileFunc.recordStatus == 1);
        assertTrue(Constant.isHfp);
        assertEquals(second, pen.received().get(pen.received().size() - 1));
        AppStart.run(3000);
        until(() -> wavCount() == wavs + 2);
        // No toast with this text may have appeared during the single-file sync.
        assertFalse(ShadowToast.showedToast("超时"));
    }

    @Test
    public void fileTimeBeforeTheListIsAskedForIsListed() throws Exception {
        // Started directly, without a link or a list request, so the only row can come from the
        // frame posted next.
        SyncFileActivity s = start(SyncFileActivity.class, new Intent(app, SyncFileActivity.class));
        frame("AE 12 18 05 0A 0E 1E 2D 3A 00 BF"); // e.g. the rest of a list asked for on the screen's last visit
        // The row's name matches the one that listSyncAllAndSyncOneFile gets for its first file
        // from the pen's own listing.
        assertEquals("24-5-10_14-30-45", row(s.findViewById(R.id.sync_list), 0));
    }

    @Test
    public void fileThePenNoLongerHasEndsTheWait() throws Exception {
        connect();
        AppStart.run(4000);
        click(main, R.id.test);
        SyncFileActivity s = start(SyncFileActivity.class, next(SyncFileActivity.class));
        click(s, R.id.sync_file); // the pen has no files
        // A file frame the pen has no file for. Posting it adds a row, and tapping that row makes
        // the app send this same frame back to the pen.
        String gone = "AE 12 18 05 0A 0E 1E 2D 3A 00 BF";
        frame(gone);
        // Dialogs shown so far are counted, so the wait dialog opened by the tap is found at that
        // index.
        int shown = ShadowDialog.getShownDialogs().size();
        ((ListView) s.findViewById(R.id.sync_list)).performItemClick(null, 0, 0);
        Dialog wait = ShadowDialog.getShownDialogs().get(shown);
        assertTrue(wait.isShowing());
        until(() -> pen.received().contains(gone));
        // Once the pen has the request and 300 ms more have run, the wait dialog must be closed
        // even though no file arrives.
        AppStart.run(300);
        assertFalse(wait.isShowing());
    }
}
