/*
 * Tests the phone's own recording path. A fake microphone feeds a known 400 Hz tone and counts its
 * bytes in fed, so every byte of the finished WAV can be matched against what was heard; until
 * runs the main looper while it waits. The first test goes through start, pause, resume, stop, the
 * WAV, the info line, the files tab and saving on close. The second covers MainActivity's
 * permission requests and folder creation.
 */
package com.caltadex.jwdsvr268.tool.audio;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.ui.MainActivity;
import com.caltadex.jwdsvr268.ui.fragment.File2Fragment;
import com.caltadex.jwdsvr268.view.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordFuncTest {
    final Application app = RuntimeEnvironment.getApplication();
    /** bytes the microphone has handed to the app */
    volatile int fed;

    /** The microphone hears a 400 Hz sine: byte i of the 16 kHz 16-bit stream. */
    static byte tone(int i) {
        // Sample k fills bytes 2k and 2k+1: for i = 2 the sample is (short)(8000·sin(π/20)) =
        // 1251, which is 0x04E3.
        short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * (i / 2) / 16000.0));
        // Low byte at even i and high byte at odd i gives little-endian order, so 1251 becomes
        // 0xE3 then 0x04.
        return (byte) (i % 2 == 0 ? s : s >> 8);
    }

    static String[] wavs() {
        String[] names = new File(Constant.LOCAL_OTG_PATH).list((d, n) -> n.endsWith(".wav"));
        Arrays.sort(names);
        return names;
    }

    static void until(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        // Checks every 100 ms of looper time and fails once 8000 ms have passed, so each wait is
        // at most 80 rounds.
        for (int t = 0; !c.call(); t += 100) {
            assertTrue("timed out: " + what, t < 8000);
            AppStart.run(100);
        }
    }

    @Before
    public void newStorage() {
        String root = Environment.getExternalStorageDirectory() + "/SVR268"; // as at the app's start
        // Each path keeps its tail after /SVR268 while its prefix becomes the current external
        // storage root, so the files land where this test reads them.
        Constant.LOCAL_OTG_PATH = Constant.LOCAL_OTG_PATH.replaceFirst(".*/SVR268", root);
        Constant.mLocalPath = Constant.mLocalPath.replaceFirst(".*/SVR268", root);
        Constant.mRawPath = Constant.mRawPath.replaceFirst(".*/SVR268", root);
    }

    @Test
    public void recordingBecomesWavWithInfoLineAndShowsInFilesTab() throws Exception {
        AppStart.grantPermissions();
        // Each read fills the whole buffer with the tone, continuing from offset fed, and reports
        // the full length; the microphone never runs dry.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i++) b[off + i] = tone(fed + i);
                fed += len;
                return len;
            }
        });
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Constant.city = "深圳市南山区科技园";
        AudioRecordFunc rf = AudioRecordFunc.getInstance();
        rf.initFile();
        // Saved before starting, because a later start without initFile picks a new name.
        String name = AudioFileFunc.AUIO_NAME;
        rf.startRecord();
        assertEquals(1, AudioFileFunc.recordStatus);
        until("heard", () -> fed > 20000);
        rf.pauseRecord();
        assertEquals(2, AudioFileFunc.recordStatus);
        long paused = new File(AudioFileFunc.getRawFilePath()).length();
        assertTrue(paused > 0);
        // The raw file holds every byte read before the pause. The same check after 300 ms shows
        // nothing is read while paused.
        assertEquals(paused, fed);
        AppStart.run(300);
        assertEquals(paused, fed);
        rf.initFile(); // while paused: the same file goes on
        rf.startRecord();
        until("heard", () -> fed > paused + 20000);
        rf.stopRecord();
        assertEquals(0, AudioFileFunc.recordStatus);
        File wav = new File(Constant.LOCAL_OTG_PATH, name + ".wav");
        until("wav", wav::exists);
        // After stop the app switches to the files tab by itself.
        until("files tab", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof File2Fragment && f.isVisible()));

        // 44-byte header: RIFF, PCM 16 kHz mono 16-bit, then every byte the microphone gave, in order
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        // Byte rate 32000 = 16000 samples × 1 channel × 2 bytes; block align 2 = 1 channel × 2
        // bytes.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        // The data size equals fed, so the header covers every byte from both recording sessions.
        assertEquals(fed, h.getInt(40));
        assertEquals(fed + 44, bytes.length);
        byte[] heard = new byte[fed];
        for (int i = 0; i < fed; i++) heard[i] = tone(i);
        // Rebuilding the tone from index 0 shows that pause and resume lost, repeated or reordered
        // nothing.
        assertArrayEquals(heard, Arrays.copyOfRange(bytes, 44, bytes.length));
        assertFalse(new File(Constant.mRawPath, name + ".raw").exists());
        // listed with its length
        String info = FileUtils.readTxtContent(Constant.LOCAL_OTG_PATH + "/info.txt");
        assertTrue(info, info.startsWith(name + ".wav\t") && info.endsWith("\t深圳市南山区科技园\n"));
        AppStart.run(500);
        ListView list = main.findViewById(R.id.file_list);
        TextView time = list.getChildAt(0).findViewById(R.id.file_time);
        // Duration in ms is fed × 1000 / 32000, so 64000 bytes would become 2000 ms before
        // FileUtils.toTime formats it.
        assertEquals(FileUtils.toTime(fed * 1000L / 32000), time.getText().toString());
        // the save was shown while the file was written
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = d.findViewById(R.id.view_loading_msg);
            shown |= d instanceof LoadingDialog && msg.getText().toString().equals(main.getString(R.string.save_audio_file));
            assertFalse(d instanceof LoadingDialog && d.isShowing());
        }
        assertTrue(shown);

        // stop again: no second file; start without initFile (settings' button): a new file; closing the app saves it
        rf.stopRecord();
        rf.startRecord();
        // The new name shows the second recording does not reuse the first file.
        assertNotEquals(name, AudioFileFunc.AUIO_NAME);
        AppStart.run(300);
        // Closing the activity while recording must save that file, giving the second WAV and
        // status 0.
        c.pause().stop().destroy();
        until("second wav", () -> wavs().length == 2);
        assertEquals(0, AudioFileFunc.recordStatus);
    }

    @Test
    public void startAsksPermissionsAndMakesFolders() throws Exception {
        // Only location is granted, so the app has to ask for the rest itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Removes the folder tree above the recordings folder, so the start has to create it.
        FileUtils.deleteFile(new File(Constant.LOCAL_OTG_PATH).getParent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)));
        for (String dir : new String[]{Constant.LOCAL_OTG_PATH, Constant.mLocalPath, Constant.mResultPath, Constant.mTmpPath}) {
            assertTrue(dir, new File(dir).isDirectory());
        }

        // storage refused: asked again, three times at most; allowed: the folders are made
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (int i = 0; i < 4; i++) {
            main.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
            ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
            // Denials 1 to 3 each bring a new request object. The fourth does not, so the last
            // request stays the same.
            assertEquals(i < 3, again != asked);
            asked = again;
        }
        // Deleted again so the grant alone has to make the folders.
        FileUtils.deleteFile(new File(Constant.LOCAL_OTG_PATH).getParent());
        main.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Constant.LOCAL_OTG_PATH).isDirectory() && new File(Constant.mTmpPath).isDirectory());

        // the microphone allowed while the pen records: the phone's copy starts
        Constant.isRecord = true;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, AudioFileFunc.recordStatus);
        AudioRecordFunc.getInstance().stopRecord();
        Constant.isRecord = false;
        // Waits for the raw file to go, as it does after conversion, so nothing still runs when
        // the next test starts.
        until("saved", () -> !new File(AudioFileFunc.getRawFilePath()).exists());
    }
}
