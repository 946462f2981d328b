/*
 * Exercises PlayRecordActivity end to end under Robolectric, with test audio made by espeak-ng,
 * sox and lame processes. The flows cover opening from the files tab, playback and seeking, and
 * transcription of 60 s segments through the server. They also cover translation, saving,
 * reloading and sharing transcripts, speech output, mp3 conversion, audio cutting and recognizer
 * failures. setUp tells ShadowMediaPlayer a duration for each data source computed from the file's
 * size, and points Constant's storage folders into this test's external storage. Helpers find
 * views on the activity or the top dialog, answer the app's message dialogs by their text, and
 * await conditions while running the app slower than real time. A saved transcript holds the
 * recognized text, a marker line carrying the source and target language indices, then the
 * translation.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.view.ProLoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordTest {
    /**
     * Durations in ms per data source, filled by playable and by the mp3 test. Any source not in
     * the map is reported as 2000 ms.
     */
    private final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * Every MediaPlayer the app creates, in order of creation, so a test can inspect the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.startServer();
        AppStart.grantPermissions();
        // Playback learns a recording's length from its WAV header; other audio (speech) lasts 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                durations.containsKey(ds) ? durations.get(ds) : 2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Constant took the first test's storage folder; each test has its own.
        String root = Environment.getExternalStorageDirectory().getPath() + "/SVR268";
        // The folders must be set before CreateFile, which makes them.
        Constant.LOCAL_OTG_PATH = root + "/Record";
        Constant.mLocalPath = root + "/Text/";
        Constant.mTmpPath = root + "/Temp/";
        FileUtils.CreateFile();
    }

    private static void sh(String... cmd) throws Exception {
        // The joined command line becomes the failure message when the tool exits with a nonzero
        // code.
        assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** English speech as 16 kHz mono 16-bit WAV with 0.5 s of silence around it, then the given sox effects. */
    private static File speech(File out, String text, String... fx) throws Exception {
        File raw = File.createTempFile("espeak", ".wav");
        sh("espeak-ng", "-v", "en-us", "-s", "160", "-w", raw.getPath(), text);
        // sox writes into out's folder, which may not exist yet.
        out.getParentFile().mkdirs();
        // The effects in fx come after the padding, so they act on the padded audio. For example,
        // the first test's "pad 0 60 trim 0 60" cuts its clip to exactly 60 s.
        List<String> cmd = new ArrayList<>(Arrays.asList("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16",
                out.getPath(), "pad", "0.5", "0.5"));
        cmd.addAll(Arrays.asList(fx));
        sh(cmd.toArray(new String[0]));
        return out;
    }

    /** A recording of the phone, spoken; its playback length comes from its size. */
    private File recording(String name, String text) throws Exception {
        return playable(speech(new File(Constant.LOCAL_OTG_PATH, name), text));
    }

    private File playable(File wav) {
        // 16 kHz mono 16-bit audio is 32000 bytes per second, or 32 bytes per ms after the 44-byte
        // header. For example, 61.9 s is 1980800 data bytes, giving 1980800 / 32 = 61900 ms.
        durations.put(DataSource.toDataSource(wav.getPath()), (int) ((wav.length() - 44) / 32));
        return wav;
    }

    /** Opens the player as the files tab does, with the recording's bean. */
    private static PlayRecordActivity open(File rec) {
        return player(rec).setup().get();
    }

    private static ActivityController<PlayRecordActivity> player(File rec) {
        // The bean's result path is the text folder plus ReplaceFileName of the recording's name
        // plus ".txt". transfer is true only when that file already exists.
        RecordingFileBean bean = new RecordingFileBean();
        bean.set_path(rec.getPath());
        bean.set_title(rec.getName());
        bean.set_resultPath(Constant.mLocalPath + FileUtils.ReplaceFileName(rec.getName()) + ".txt");
        bean.setTransfer(new File(bean.get_resultPath()).isFile());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayRecordActivity.class);
        // Returned unbuilt so a test can drive the lifecycle itself, as the missing-file test
        // does.
        return Robolectric.buildActivity(PlayRecordActivity.class, intent.putExtra("recordingFile_bean", bean));
    }

    /** Runs the app at a third of real time or slower (the recognizer reads at real-time pace) until cond holds. */
    private static void await(String what, long millis, Callable<Boolean> cond) throws Exception {
        // t counts app time in 50 ms steps. Each step also sleeps 95 ms, so app time runs at about
        // 50/145 of wall time. The wait fails once t reaches millis.
        for (long t = 0; !cond.call(); t += 50) {
            assertTrue("timed out: " + what, t < millis);
            AppStart.run(50);
            Thread.sleep(95);
        }
    }

    private static View view(Object screen, int id) {
        return screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    private static String text(Object screen, int id) {
        View v = view(screen, id);
        // A missing view reads as "", so a wait can poll before the view exists.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static void click(Object screen, int id) throws Exception {
        view(screen, id).performClick();
        // Gives the click's effects 300 ms of app time to settle before the caller checks them.
        AppStart.run(300);
    }

    private static Dialog top() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is still showing.
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for the app to ask the question, then answers it. */
    private static void answer(String question, boolean sure) throws Exception {
        // Waits up to 30 s of app time for the showing dialog's message to match exactly, then
        // presses sure or cancel.
        await(question, 30000, () -> top() != null && question.equals(text(top(), R.id.view_msg_text)));
        click(top(), sure ? R.id.view_msg_sure : R.id.view_msg_cancel);
    }

    private static String saved(String name) {
        return FileUtils.readTxtContent(Constant.mLocalPath + name + ".txt").trim();
    }

    @Test
    public void filesTabOpensPlayerThatPlaysSeeksAndTranscribesSegmentsInOrder() throws Exception {
        // 61.9 s: "hello world" in the first minute, "the people" after it: two uploads of the 60 s cut.
        File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "parts");
        // first is "hello world" padded and trimmed to exactly 60 s. second is "the people" with
        // 0.5 s of silence on each side. Joined, they run about 61.9 s.
        File first = speech(new File(tmp, "a.wav"), "hello world", "pad", "0", "60", "trim", "0", "60");
        File second = speech(new File(tmp, "b.wav"), "the people");
        File rec = new File(Constant.LOCAL_OTG_PATH, "meeting.wav");
        // Given several inputs, sox concatenates them into the last file named.
        sh("sox", first.getPath(), second.getPath(), rec.getPath());
        playable(rec);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.main_recordFile);
        ListView list = main.findViewById(R.id.file_list);
        // The list fills asynchronously, so the wait holds until the adapter shows the one
        // recording.
        await("file list", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next;
        // Skips other started activities. If none is the player, next becomes null and the test
        // fails there.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!PlayRecordActivity.class.getName().equals(next.getComponent().getClassName()));
        PlayRecordActivity play = Robolectric.buildActivity(PlayRecordActivity.class, next).setup().get();
        assertEquals("meeting.wav", text(play, R.id.record_name));

        // It plays at once; pause, seek to 0:30, play on.
        await("playing", 3000, () -> play.findViewById(R.id.record_pause).getVisibility() == View.VISIBLE);
        // 61900 ms is shown as whole seconds: one minute and one second.
        assertEquals("00:01:01", text(play, R.id.tv_timeTotal));
        click(play, R.id.record_pause);
        assertEquals(View.VISIBLE, play.findViewById(R.id.record_play).getVisibility());
        SeekBar bar = play.findViewById(R.id.sbProgramPlay);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Start-touch, progress, stop-touch is the sequence a drag produces. The activity seeks on
        // the stop callback.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(30000);
        seek.onStopTrackingTouch(bar);
        click(play, R.id.record_play);
        AppStart.run(1000);
        // One second of play after a seek to 30000 must put the clock in the thirties.
        assertTrue(text(play, R.id.tv_timePlay), text(play, R.id.tv_timePlay).startsWith("00:00:3"));

        // Both segments come back and are joined in audio order; then it offers to save.
        answer(play.getString(R.string.to_save_txt), false);
        String heard = text(play, R.id.rec_text);
        // "world" must occur before "people". If "people" is missing, its index is -1 and the
        // check fails.
        assertTrue(heard, heard.indexOf("world") >= 0 && heard.indexOf("world") < heard.indexOf("people"));
        assertEquals(play.getString(R.string.transfer_finished), text(play, R.id.result_log));

        // Transcribed again, it finishes again.
        click(play, R.id.img_again);
        // Transcribing again is confirmed first, and the same audio must yield the same text.
        answer(play.getString(R.string.is_retranslate_file), true);
        answer(play.getString(R.string.to_save_txt), false);
        assertEquals(heard, text(play, R.id.rec_text));

        // Back asks to save the unsaved text: yes saves it and closes.
        click(play, R.id.img_back);
        answer(play.getString(R.string.is_save_tranfile), true);
        assertTrue(play.isFinishing());
        // The marker carries 0 and 0 here because this test sets no language preferences.
        assertEquals((heard + "\n\n0=====译文=====0\n\n" + text(play, R.id.trans_text)).trim(), saved("meeting"));
    }

    @Test
    public void englishGoesSentenceBySentenceThroughRecognizerWithTranslationAndAgain() throws Exception {
        SharedPreferencesUtils.fromLan(1); // 英语
        SharedPreferencesUtils.recToLan(5); // 西班牙语
        SharedPreferencesUtils.saveRecTran(true);
        PlayRecordActivity play = open(recording("hello.wav", "hello world"));
        assertEquals("英语", text(play, R.id.tv_original));
        assertEquals("西班牙语", text(play, R.id.tv_translation));
        // The first run is saved and then transcribed again. The second run must produce text and
        // a translation once more.
        for (int run = 0; run < 2; run++) {
            answer(play.getString(R.string.to_save_txt), false);
            assertTrue(text(play, R.id.rec_text), text(play, R.id.rec_text).contains("world"));
            await("translation", 5000, () -> text(play, R.id.trans_text).toLowerCase().contains("mundo"));
            if (run == 0) {
                // Saved, then transcribe again: it asks first, then clears both texts and runs anew.
                click(play, R.id.img_save);
                click(play, R.id.img_again);
                answer(play.getString(R.string.is_retranslate_file), true);
                // Confirming the retranscription clears both fields before the new run fills them.
                assertEquals("", text(play, R.id.rec_text));
                assertEquals("", text(play, R.id.trans_text));
            }
        }
        // The new text is not saved: back asks. Saved, then edited: back asks again.
        String ask = play.getString(R.string.is_save_tranfile);
        click(play, R.id.img_back);
        await("asked", 3000, () -> top() != null && ask.equals(text(top(), R.id.view_msg_text)));
        // Dismissed unanswered, so the activity stays open for the next steps.
        top().dismiss();
        click(play, R.id.img_save);
        click(play, R.id.img_edit);
        ((TextView) play.findViewById(R.id.rec_text)).setText("hello");
        click(play, R.id.img_back);
        answer(ask, false);
        assertTrue(play.isFinishing());
    }

    @Test
    public void missingRecordingClosesThePlayerAndItsWaitForThePlayerEnds() throws Exception {
        // The file does not exist, so setup already makes the activity finish.
        ActivityController<PlayRecordActivity> c = player(new File(Constant.LOCAL_OTG_PATH, "gone.wav")).setup();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // After destroy, message 0 must no longer be pending on the progress handler, so no update
        // outlives the screen.
        assertFalse(c.get().updateProHandler.hasMessages(0));
    }

    @Test
    public void savedTranscriptIsReadBackEditedSavedAndShared() throws Exception {
        File rec = recording("notes.wav", "hello world");
        // Written in the saved layout, so opening splits it at the marker and takes languages 1
        // and 5 from it.
        FileUtils.writeText(Constant.mLocalPath + "notes.txt", "hello world\n\n1=====译文=====5\n\nhola Mundo");
        PlayRecordActivity play = open(rec);
        assertEquals("hello world", text(play, R.id.rec_text));
        assertEquals("hola Mundo", text(play, R.id.trans_text));
        assertEquals("英语", text(play, R.id.tv_original));
        assertEquals("西班牙语", text(play, R.id.tv_translation));
        assertEquals(1, SharedPreferencesUtils.getFromLan());
        assertEquals(5, SharedPreferencesUtils.getRecToLan());

        click(play, R.id.img_edit);
        assertTrue(play.findViewById(R.id.rec_text).isFocusableInTouchMode());
        ((TextView) play.findViewById(R.id.rec_text)).setText("hello world\n\nthe people");
        ((TextView) play.findViewById(R.id.trans_text)).setText("hola Mundo\n\nla gente");
        click(play, R.id.img_save);
        assertEquals(play.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Saving writes the edited text, the marker with the current indices, and the edited
        // translation.
        assertEquals("hello world\n\nthe people\n\n1=====译文=====5\n\nhola Mundo\n\nla gente", saved("notes"));

        click(play, R.id.img_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND carrying the text file as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/notes.txt"));

        // Saved, back closes at once; opened again it shows what was saved, blank lines and all.
        click(play, R.id.img_back);
        assertTrue(play.isFinishing());
        PlayRecordActivity again = open(rec);
        // The blank lines inside each part survive the save-and-load round trip.
        assertEquals("hello world\n\nthe people", text(again, R.id.rec_text));
        assertEquals("hola Mundo\n\nla gente", text(again, R.id.trans_text));
    }

    @Test
    public void settingsTurnTranslationOnToSpanishThenSpeechAndHornSpeakIt() throws Exception {
        File rec = recording("talk.wav", "hello world");
        // Marker indices 1 and 0. The translation pane starts hidden.
        FileUtils.writeText(Constant.mLocalPath + "talk.txt", "hello world\n\n1=====译文=====0\n\nhello world");
        PlayRecordActivity play = open(rec);
        assertEquals(View.GONE, play.findViewById(R.id.trans_layout).getVisibility());

        click(play, R.id.img_setting);
        Dialog settings = top();
        click(settings, R.id.view_tran_rec_row); // a loaded transcript keeps its recognition language
        // No new dialog appears, since a loaded transcript keeps its recognition language.
        assertEquals(settings, top());
        click(settings, R.id.view_tran_tran_row);
        ListView langs = top().findViewById(R.id.view_sheet_list);
        // Row 5 is the language the field then shows as 西班牙语, the same index saved by recToLan(5)
        // in other tests.
        langs.performItemClick(langs.getAdapter().getView(5, null, langs), 5, 5);
        AppStart.run(300);
        assertEquals("西班牙语", text(settings, R.id.view_tran_tran));
        ((CheckBox) settings.findViewById(R.id.view_tran_check)).setChecked(true);
        click(settings, R.id.view_tran_sure);
        assertEquals(View.VISIBLE, play.findViewById(R.id.trans_layout).getVisibility());
        assertEquals("西班牙语", text(play, R.id.tv_translation));
        assertTrue(SharedPreferencesUtils.getRecTran());
        assertEquals(5, SharedPreferencesUtils.getRecToLan());
        await("Spanish", 5000, () -> text(play, R.id.trans_text).toLowerCase().contains("mundo"));
        String spanish = text(play, R.id.trans_text);

        // The speaker button plays the server's speech of it; a second tap stops it.
        click(play, R.id.img_tts);
        // The recording's own player is made first, so more than one player means the newest plays
        // the speech.
        await("speech", 10000, () -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
        click(play, R.id.img_tts);
        assertFalse(players.get(players.size() - 1).isPlaying());

        // No pen: the horn reads it with the phone's own engine.
        assertFalse(Constant.isConnected);
        // The shadow engine must report Spanish as available. onInit is called by hand, since the
        // shadow does not call it itself.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        click(play, R.id.horn_tts);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppStart.run(300);
        assertEquals(spanish.trim(), shadowOf(tts).getLastSpokenText());
        assertEquals("es", shadowOf(tts).getCurrentLanguage().getLanguage());
    }

    @Test
    public void mp3IsMadeWavThenTranscribed() throws Exception {
        // The WAV is made in the cache folder, so only the mp3 is in the recordings folder.
        File wav = speech(new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav"), "hello world");
        File mp3 = new File(Constant.LOCAL_OTG_PATH, "song.mp3");
        sh("lame", "--quiet", "-b", "128", wav.getPath(), mp3.getPath());
        // The duration comes from the WAV's size because the mp3 size does not follow the
        // 32-bytes-per-ms rule.
        durations.put(DataSource.toDataSource(mp3.getPath()), (int) ((wav.length() - 44) / 32));
        PlayRecordActivity play = open(mp3);
        answer(play.getString(R.string.to_save_txt), false);
        assertTrue(text(play, R.id.rec_text), text(play, R.id.rec_text).contains("world"));
        // After recognition, no conversion progress dialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("converting dialog left open", d instanceof ProLoadingDialog && d.isShowing());
        }
    }

    @Test
    public void cutKeepsEverySecondOfTheRecording() throws Exception {
        // 125.5 s at 100 Hz, each sample holding its second: cut as the player cuts for 60 s uploads.
        File src = new File(RuntimeEnvironment.getApplication().getCacheDir(), "count.wav");
        try (RandomAccessFile f = new RandomAccessFile(src, "rw")) {
            f.write(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                    1, 0, 1, 0, 100, 0, 0, 0, (byte) 200, 0, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a',
                    (byte) 0x0c, (byte) 0x62, 0, 0});
            // 12550 little-endian 16-bit samples at 100 per second. Sample i holds i / 100 in its
            // low byte, so each sample names its own second from 0 to 125.
            for (int i = 0; i < 12550; i++) {
                f.write(i / 100);
                f.write(0);
            }
        }
        // {from, to, first second in it, last second in it, samples}: the last cut runs to the very end.
        int[][] cuts = {{0, 60, 0, 59, 6000}, {60, 120, 60, 119, 6000}, {120, 125, 120, 125, 550}};
        for (int[] c : cuts) {
            File part = new File(src.getParent(), "_" + c[0] + ".wav");
            // The last argument is the source's length in ms.
            assertTrue(FileUtils.cutAudioFile(src.getPath(), part.getPath(), c[0], c[1], 125500));
            byte[] b = Files.readAllBytes(part.toPath());
            // 44 header bytes plus 2 per sample. For example, 6000 samples give 12044 bytes.
            assertEquals(44 + 2 * c[4], b.length);
            // The first sample's low byte sits right after the header, and the last sample's low
            // byte sits two bytes before the end.
            assertEquals(c[2], b[44]);
            assertEquals(c[3], b[b.length - 2]);
        }
    }

    @Test
    public void transcriptSavedWithoutTranslationIsTranslatedWhenOpened() throws Exception {
        File rec = recording("memo.wav", "the people");
        // Nothing follows the marker, so the transcript loads with an empty translation.
        FileUtils.writeText(Constant.mLocalPath + "memo.txt", "the people\n\n1=====译文=====5\n\n");
        SharedPreferencesUtils.fromLan(1);
        SharedPreferencesUtils.recToLan(5);
        PlayRecordActivity play = open(rec);
        assertEquals("the people", text(play, R.id.rec_text));
        await("translation", 5000, () -> !text(play, R.id.trans_text).isEmpty());
        // The translation must differ from the English text it came from.
        assertFalse(text(play, R.id.trans_text).contains("people"));
    }

    @Test
    public void recognizerRetriesNetworkFailureThreeTimesAndStopsWithoutNetwork() throws Exception {
        SharedPreferencesUtils.fromLan(1);
        File rec = recording("lost.wav", "hello world");
        // The old value is kept to be restored in finally.
        String proxy = System.getProperty("http.proxyPort");
        // The port is bound and then released at once, so nothing listens on it while the test
        // runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // Server unreachable (2000): a toast and a retry each time; the fourth failure ends the run.
            PlayRecordActivity play = open(rec);
            String unstable = play.getString(R.string.network_instability);
            await("given up", 60000, () -> unstable.equals(text(play, R.id.result_log)));
            // Three toasts mean three retries. The fourth failure ends the run with the
            // unstable-network log.
            assertEquals(3, ShadowToast.shownToastCount());
            assertEquals(play.getString(R.string.msg_error), ShadowToast.getTextOfLatestToast());
            // Four more seconds show that no further retry or toast follows.
            AppStart.run(4000);
            assertEquals(unstable, text(play, R.id.result_log));
            assertEquals(3, ShadowToast.shownToastCount());

            // No network (2100): the run ends at once, no retry.
            ConnectivityManager cm = (ConnectivityManager) play.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the run must end on the no-network log and show no new
            // toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            click(play, R.id.img_again);
            String none = play.getString(R.string.no_network);
            await("no network", 20000, () -> none.equals(text(play, R.id.result_log)));
            AppStart.run(4000);
            assertEquals(none, text(play, R.id.result_log));
            assertEquals(3, ShadowToast.shownToastCount());
        } finally {
            // Puts back the earlier proxy port so later tests are unaffected.
            System.setProperty("http.proxyPort", proxy);
        }
    }
}
