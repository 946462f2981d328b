/*
 * Drives MainActivity and SpeechActivity under Robolectric against the server that
 * AppStart.startServer brings up, and checks three flows. The first fetches the key and secret
 * into Config at start and again on each connectivity broadcast. The second turns a location error
 * into the location settings screen and then posts a fix to the server's log. The third dictates
 * synthesized speech fed through the shadow AudioRecord. Each test seeds the statics it checks
 * before acting, and waitFor runs the app in 100 ms steps until the awaited result appears.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.impl.Config;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;

import org.junit.Before;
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
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's config fetch and location report, and SpeechActivity's dictation, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Robolectric's application for the running test, used to send broadcasts and to read the
     * activities the app asked to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one begins with the server up.
        AppStart.startServer();
    }

    /**
     * Checks the condition and runs the app 100 ms between checks, for at most 1500 rounds (about
     * 150 s of app time). It returns one last check so the caller asserts on it rather than
     * looping forever.
     */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            AppStart.run(100);
        }
        return done.call();
    }

    @Test
    public void configFetchedAtStartAndOnNetworkChange() throws Exception {
        // Seeds values the fetch must overwrite, so the wait below can only pass on a fresh reply.
        // isBdRec starts true so that its change to false proves the reply was applied.
        Config.appKey = "old";
        Config.secret = "old";
        Constant.isBdRec = true;
        // The system hands the last network state to each new CONNECTIVITY_ACTION receiver.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // setup runs create, start and resume, so the receiver the activity registers gets the
        // sticky intent and starts the first fetch.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> "YOUR_UNISOUND_APPKEY".equals(Config.appKey)));
        assertEquals("YOUR_UNISOUND_SECRET", Config.secret);
        assertFalse("Msg 1 picks the Unisound engine", Constant.isBdRec);

        // Only appKey is reset, so the wait passes only if a second, non-sticky broadcast to the
        // live activity fetches again.
        Config.appKey = "old";
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> "YOUR_UNISOUND_APPKEY".equals(Config.appKey)));
    }

    @Test
    public void locationError12OpensSettingsAndFixIsReported() throws Exception {
        // No location permission: AMap answers error 12 once a network change starts it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The activity is kept so its location listener can be fed directly below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // Confirming the dialog is what should start the location settings screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_msg_sure).performClick();
        Intent next;
        // Earlier starts are skipped until the settings intent turns up. A null here means the
        // queue ran out without it.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction()));
        assertTrue("location settings opened", next != null);

        // Must equal the deviceName expected in the log line below.
        SharedPreferencesUtils.setDeviceName("SVR268");
        // A hand-built fix with error code 0 goes straight to the activity's listener, bypassing
        // AMap itself.
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setCity("上海市");
        activity.mLocationListener.onLocationChanged(fix);
        // The path is resolved against the test's working directory. The server writes each
        // request it receives into this file.
        File log = new File("target/stand-in-server.log");
        assertTrue(waitFor(() -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("deviceName=SVR268, platform=android, lon=121.5, lat=31.25")));
    }

    @Test
    public void speechActivityDictatesFromBluetoothMic() throws Exception {
        AppStart.grantPermissions();
        // Synthesizes the phrase with espeak-ng, then sox converts it to 16 kHz mono 16-bit signed
        // little-endian raw PCM. Each tool must exit with 0.
        File wav = File.createTempFile("say", ".wav"), raw = File.createTempFile("say", ".raw");
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.getPath(),
                "hello world, the weather is good today").start().waitFor());
        assertEquals(0, new ProcessBuilder("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16",
                "-e", "signed-integer", "-L", "-t", "raw", raw.getPath()).start().waitFor());
        final byte[] speech = Files.readAllBytes(raw.toPath());
        // A one-element array lets the anonymous source advance its read position. It is also the
        // lock around each read.
        final int[] pos = {0};
        // The pen's microphone: the speech once, then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
                synchronized (pos) {
                    // Zeroing first makes every byte past the end of the speech silence.
                    Arrays.fill(data, off, off + size, (byte) 0);
                    // Clamps to what is left. With 32000 bytes of speech, pos 31000 and size 2048,
                    // it copies 1000 bytes, and every later read copies 0.
                    int n = Math.max(0, Math.min(size, speech.length - pos[0]));
                    System.arraycopy(speech, pos[0], data, off, n);
                    pos[0] += n;
                    // Always reports a full buffer, so the recorder sees endless silence rather
                    // than an end of stream.
                    return size;
                }
            }
        });
        // With isHfp false, starting must be refused with a toast and no recording.
        Constant.isHfp = false;
        SpeechActivity activity = Robolectric.buildActivity(SpeechActivity.class).setup().get();
        EditText result = activity.findViewById(R.id.result);
        activity.findViewById(R.id.record_start).performClick();
        assertEquals("请切换蓝牙mic", ShadowToast.getTextOfLatestToast());
        AppStart.run(100);
        activity.findViewById(R.id.bt_record).performClick();
        // The bt_record tap must have produced this test's first broadcast.
        assertEquals("com.caltadex.jwdsvr268.START_VOICE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        AppStart.run(100);

        Constant.isHfp = true; // MainActivity's state once the pen's SCO audio is up
        activity.findViewById(R.id.record_start).performClick();
        // The wait ends once the result text ends in a full-width comma. The length check then
        // rules out a lone comma.
        assertTrue(waitFor(() -> result.getText().toString().endsWith("，")));
        assertTrue(result.getText().length() > 3);
        File rawFile = new File(AudioFileFunc.getRawFilePath());
        // The raw file must hold at least every speech byte, since the source keeps supplying
        // silence after it.
        assertTrue(rawFile.length() >= speech.length);
        AppStart.run(100);
        activity.findViewById(R.id.record_stop).performClick();
        // Stopping deletes the raw capture file.
        assertFalse(rawFile.exists());
    }
}
