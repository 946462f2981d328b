/*
 * Tests the recordings list on the main screen's file tab against real files in a fresh storage
 * folder. It covers listing with date, length and transcript preview, opening the player, and
 * renaming and deleting with the transcript and info.txt kept in step. It also covers sharing,
 * multi-select edit mode and search. Before each test, files() rebuilds the folder with two WAV
 * files, one transcript and one info.txt line per recording. open() then starts MainActivity and
 * switches to the list. row, titles, click and tap run the app's time before reading, so
 * assertions see the list after its refresh.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.ui.MainActivity;
import com.caltadex.jwdsvr268.ui.PlayRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class File2FragmentTest {
    /**
     * Each info.txt line holds three tab-separated fields ending in a newline. Tests build the
     * expected file contents by joining and editing these lines.
     */
    static final String INFO_MEETING = "会议记录.wav\t2024-05-10 10:00:00\t深圳市\n";
    static final String INFO_TEST = "test.wav\t2024-05-09 09:00:00\t北京市\n";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * rec is the recordings folder with a trailing slash, and info is info.txt inside it.
     */
    String rec, info;
    MainActivity main;
    ListView list;

    /** A silent 16 kHz mono 16-bit WAV of the given length. */
    static void wav(String path, int seconds, long modified) throws IOException {
        // 16000 samples × 1 channel × 2 bytes make 32000 bytes per second. seconds × 32000 is
        // therefore both the size given to the header and the count of zeros written; 2 s gives
        // 64000 bytes.
        try (OutputStream out = new FileOutputStream(path)) {
            FileUtils.writeWavHeader(out, seconds * 32000L, 16000, 1, 16);
            out.write(new byte[seconds * 32000]);
        }
        // The modified time is set after the stream has closed, since writing changes it. The row
        // date and the list order, newest first, follow this time.
        new File(path).setLastModified(modified);
    }

    static long time(String when) throws Exception {
        // Parses to minute precision in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(when).getTime();
    }

    @Before
    public void files() throws Exception {
        // a new test, a new storage folder: as at the app's start
        String root = Environment.getExternalStorageDirectory() + "/SVR268";
        // The greedy .* replaces everything up to the last occurrence of the folder name with the
        // new root, keeping any subpath after it.
        Constant.LOCAL_OTG_PATH = Constant.LOCAL_OTG_PATH.replaceFirst(".*/SVR268", root);
        Constant.mLocalPath = Constant.mLocalPath.replaceFirst(".*/SVR268", root);
        rec = Constant.LOCAL_OTG_PATH + "/";
        info = rec + "info.txt";
        // Both folders are emptied first, so no file survives from an earlier test or from the
        // earlier call in listsRecordingsAndOpensPlayer.
        FileUtils.deleteFile(Constant.LOCAL_OTG_PATH);
        FileUtils.deleteFile(Constant.mLocalPath);
        // These flags are static and outlive a test, so each test resets them here.
        Constant.isRecord = Constant.isSpeech = false;
        FileUtils.CreateFile();
        wav(rec + "会议记录.wav", 2, time("2024-05-10 10:00"));
        wav(rec + "test.wav", 1, time("2024-05-09 09:00"));
        // Only the first recording gets a transcript; test.wav has none, and its row shows ...
        // instead.
        FileUtils.writeText(Constant.mLocalPath + "会议记录.txt", "今天讨论预算\n\n");
        FileUtils.writeText(info, INFO_MEETING + INFO_TEST);
    }

    void open() throws Exception {
        AppStart.grantPermissions();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the scan screen, the permission request
        // The loop above discards every start queued by launch, so later getNextStartedActivity
        // calls see only what the test triggers.
        main.findViewById(R.id.main_recordFile).performClick();
        AppStart.run(500);
        list = main.findViewById(R.id.file_list);
    }

    View row(int i) throws Exception {
        // Runs 200 ms first so the row read is the one after the latest refresh. getChildAt counts
        // only laid-out rows, so i must be on screen.
        AppStart.run(200);
        return list.getChildAt(i);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    List<String> titles() throws Exception {
        AppStart.run(300);
        List<String> t = new ArrayList<>();
        // A hidden list yields no titles rather than stale rows.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) t.add(text(list.getChildAt(i), R.id.file_name));
        }
        return t;
    }

    void click(View v) throws Exception {
        v.performClick();
        AppStart.run(300);
    }

    void tap(int i) throws Exception {
        list.performItemClick(row(i), i, i);
        AppStart.run(300);
    }

    /** Presses "sure" on the dialog on screen and returns its message. */
    String sure() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = text(d.getWindow().getDecorView(), R.id.view_msg_text);
        click(d.findViewById(R.id.view_msg_sure));
        return msg;
    }

    @Test
    public void listsRecordingsAndOpensPlayer() throws Exception {
        // The folder is removed before opening, so the empty state shows. files() then recreates
        // it, and switching tabs away and back reloads the list.
        FileUtils.deleteFile(Constant.LOCAL_OTG_PATH);
        open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noFile).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        files();
        String mp3 = rec + "访谈.mp3";
        // An empty mp3 whose length comes only from the shadow retriever: 65000 ms = 65 s, which
        // shows as 00:01:05.
        new FileOutputStream(mp3).close();
        new File(mp3).setLastModified(time("2024-05-08 08:00"));
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        main.findViewById(R.id.main_recording).performClick();
        click(main.findViewById(R.id.main_recordFile));
        assertEquals(View.GONE, main.findViewById(R.id.noFile).getVisibility());
        View r = row(0);
        assertEquals("会议记录.wav", text(r, R.id.file_name));
        assertEquals("2024-05-10 10:00", text(r, R.id.file_date));
        // Two seconds of data read as 00:00:02, and the preview is the transcript text without its
        // trailing newlines.
        assertEquals("00:00:02", text(r, R.id.file_time));
        assertEquals("今天讨论预算", text(r, R.id.file_content));
        r = row(1);
        assertEquals("test.wav", text(r, R.id.file_name));
        assertEquals("00:00:01", text(r, R.id.file_time));
        assertEquals("...", text(r, R.id.file_content));
        assertEquals("访谈.mp3", text(row(2), R.id.file_name));
        assertEquals("00:01:05", text(row(2), R.id.file_time));
        assertEquals(3, list.getChildCount());

        tap(0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayRecordActivity.class.getName(), play.getComponent().getClassName());
        RecordingFileBean bean = (RecordingFileBean) play.getSerializableExtra("recordingFile_bean");
        assertEquals(rec + "会议记录.wav", bean.get_path());
        assertEquals(Constant.mLocalPath + "会议记录.txt", bean.get_resultPath());
        // isTransfer is true for the file with a transcript and false for test.wav below.
        assertTrue(bean.isTransfer());

        // while the pen records: asked to stop first; the player opens once the recording has stopped, not before
        Constant.isRecord = true;
        tap(1);
        assertEquals(main.getString(R.string.record_to_stop), sure());
        // Confirming sends the STOP broadcast, yet the player must not open within 3.2 s while
        // isRecord stays true.
        Intent stop = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.caltadex.jwdsvr268.STOP", stop.getAction());
        AppStart.run(3200);
        assertNull(shadowOf(app).getNextStartedActivity());
        // On the second attempt, the player opens within 400 ms after the test clears isRecord.
        tap(1);
        sure();
        AppStart.run(500);
        Constant.isRecord = false;
        AppStart.run(400);
        play = shadowOf(app).getNextStartedActivity();
        bean = (RecordingFileBean) play.getSerializableExtra("recordingFile_bean");
        assertEquals(rec + "test.wav", bean.get_path());
        assertFalse(bean.isTransfer());
    }

    @Test
    public void renameAndDeleteKeepTranscriptAndInfoInStep() throws Exception {
        open();
        // A long press opens the rename dialog, prefilled with the current name.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText input = d.findViewById(R.id.view_msg_input);
        assertEquals("会议记录.wav", input.getText().toString());
        input.setText("周会.wav");
        click(d.findViewById(R.id.view_msg_sure));
        assertFalse(new File(rec + "会议记录.wav").exists());
        assertTrue(new File(rec + "周会.wav").exists());
        // The transcript moves to the new name, and the info.txt line is rewritten in place with
        // the order of lines kept.
        assertEquals("今天讨论预算\n\n", FileUtils.readTxtContent(Constant.mLocalPath + "周会.txt"));
        assertEquals(INFO_MEETING.replace("会议记录", "周会") + INFO_TEST, FileUtils.readTxtContent(info));
        View r = row(0);
        assertEquals("周会.wav", text(r, R.id.file_name));
        assertEquals("今天讨论预算", text(r, R.id.file_content));

        // Deleting test.wav removes only its info.txt line and toasts delete_success.
        click(row(1).findViewById(R.id.file_delete));
        assertEquals(main.getString(R.string.dialog_delete_info, "test.wav"), sure());
        assertFalse(new File(rec + "test.wav").exists());
        assertEquals(INFO_MEETING.replace("会议记录", "周会"), FileUtils.readTxtContent(info));
        assertEquals(main.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        click(row(0).findViewById(R.id.file_delete));
        sure();
        assertFalse(new File(rec + "周会.wav").exists());
        assertFalse(new File(Constant.mLocalPath + "周会.txt").exists());
        // With both recordings deleted, info.txt is left empty and the list shows the empty state.
        assertEquals("", FileUtils.readTxtContent(info));
        AppStart.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noFile).getVisibility());
    }

    void rename(int i, String name) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, i);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.view_msg_input)).setText(name);
        click(d.findViewById(R.id.view_msg_sure));
    }

    @Test
    public void renameToATakenNameAndTitlesInsideOtherInfoLines() throws Exception {
        // each later title is contained in an earlier line of info.txt: test.wav, est.wav, st.wav, t.wav
        String est = "est.wav\t2024-05-08 08:00:00\t广州市\n", st = "st.wav\t2024-05-07 07:00:00\t上海市\n";
        String t = "t.wav\t2024-05-06 06:00:00\t杭州市\n", all = INFO_MEETING + INFO_TEST + est + st + t;
        wav(rec + "est.wav", 1, time("2024-05-10 12:00"));
        wav(rec + "st.wav", 1, time("2024-05-11 11:00"));
        wav(rec + "t.wav", 1, time("2024-05-12 12:00"));
        FileUtils.writeText(info, all);
        open();
        // With newest first, the rows are t, st, est, 会议记录 and test. Renaming row 3 to the taken
        // name test.wav must change nothing: both files, the transcript and info.txt stay as they
        // were.
        long size = new File(rec + "test.wav").length();
        rename(3, "test.wav");
        assertTrue(new File(rec + "会议记录.wav").exists());
        assertEquals(size, new File(rec + "test.wav").length());
        assertTrue(new File(Constant.mLocalPath + "会议记录.txt").exists());
        assertEquals(all, FileUtils.readTxtContent(info));

        // Row 1 is st.wav. Only its own line is renamed, although st.wav also occurs inside the
        // test.wav and est.wav lines.
        rename(1, "x.wav");
        assertTrue(new File(rec + "x.wav").exists());
        assertEquals(INFO_MEETING + INFO_TEST + est + st.replace("st.wav", "x.wav") + t, FileUtils.readTxtContent(info));
        // Row 0 is t.wav, whose name also occurs in three other lines; only its own line is
        // removed.
        click(row(0).findViewById(R.id.file_delete));
        sure();
        assertEquals(INFO_MEETING + INFO_TEST + est + st.replace("st.wav", "x.wav"), FileUtils.readTxtContent(info));
        click(main.findViewById(R.id.edit_file));
        // After that delete, row 1 is est.wav. Deleting it from edit mode's bottom bar also
        // removes only its own line.
        tap(1);
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.view_bottom_delete));
        sure();
        assertFalse(new File(rec + "est.wav").exists());
        assertEquals(INFO_MEETING + INFO_TEST + st.replace("st.wav", "x.wav"), FileUtils.readTxtContent(info));
    }

    @Test
    public void shareOneAndEditModeSharesAndDeletesSeveral() throws Exception {
        open();
        // Sharing one row starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying that
        // file's Uri.
        click(row(1).findViewById(R.id.file_share));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/test.wav"));

        TextView all = main.findViewById(R.id.tv_all);
        click(main.findViewById(R.id.edit_file));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.selected).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.file_delete).getVisibility());
        // The edit bar is the latest popup window, and the same view is used for the later clicks.
        View bar = shadowOf(app).getLatestPopupWindow().getContentView();
        click(bar.findViewById(R.id.view_bottom_share));
        assertEquals(main.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast());
        // The label reads tv_none only while every row is selected. Tapping rows 0 and 1 one by
        // one switches it only after the second tap.
        click(all);
        assertEquals(main.getString(R.string.tv_none), all.getText().toString());
        assertTrue(((CheckBox) row(1).findViewById(R.id.selected)).isChecked());
        click(all);
        assertEquals(main.getString(R.string.tv_all), all.getText().toString());
        tap(0);
        assertEquals(main.getString(R.string.tv_all), all.getText().toString());
        tap(1);
        assertEquals(main.getString(R.string.tv_none), all.getText().toString());
        click(bar.findViewById(R.id.view_bottom_share));
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // After sharing several files, the check boxes are hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.selected).getVisibility());

        click(main.findViewById(R.id.edit_file));
        tap(0);
        click(bar.findViewById(R.id.view_bottom_delete));
        assertEquals(main.getString(R.string.delete_select_file), sure());
        assertFalse(new File(rec + "会议记录.wav").exists());
        assertFalse(new File(Constant.mLocalPath + "会议记录.txt").exists());
        // Deleting the selected first recording also removes its transcript and leaves only
        // test.wav's info line.
        assertEquals(INFO_TEST, FileUtils.readTxtContent(info));
        List<String> left = titles();
        assertEquals(1, left.size());
        assertEquals("test.wav", left.get(0));
    }

    @Test
    public void searchByTitleOrPinyin() throws Exception {
        open();
        click(main.findViewById(R.id.searchFile));
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchLayout).getVisibility());
        EditText edit = main.findViewById(R.id.searchEdit);
        // Each case gives a query and the expected titles joined by |. Matches come from the title
        // text, from initials in either case, and from a leading part of the full spelling.
        String[][] cases = {{"test", "test.wav"}, {"会议", "会议记录.wav"}, {"hyjl", "会议记录.wav"},
                {"HYJL", "会议记录.wav"}, {"huiyiji", "会议记录.wav"}, {".wav", "会议记录.wav|test.wav"}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            assertEquals(c[0], c[1], String.join("|", titles()));
        }
        // With no match the list is hidden and noFile shows. Cancelling the search restores both
        // rows and hides the search bar.
        edit.setText("xyz");
        assertTrue(titles().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noFile).getVisibility());
        click(main.findViewById(R.id.cancelSearch));
        assertEquals(2, titles().size());
        assertEquals(View.GONE, main.findViewById(R.id.searchLayout).getVisibility());
    }
}
