/*
 * Checks how MainActivity and the link code react to the pen: the voice channel opening and
 * closing, the headset proxy being released, a dropped or restarted link, Bluetooth being switched
 * on, phone calls during recording or speech, and closing with the back key. app, pen, main,
 * adapter and helpers such as connect, until, start and destroy come from PenLink.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainLinkTest extends PenLink {
    /**
     * A fixed command whose only use here is the true or false result of sendBtMsg.
     */
    private static final byte[] QUERY = Tool.HexCommandtoByte("AE 10 03 00 00 13 00 BF");

    private boolean sent(String action) {
        // Robolectric keeps every broadcast sent so far, so once an action has been sent this
        // stays true for the rest of the test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private boolean scanOpened() {
        boolean opened = false;
        // getNextStartedActivity removes each intent it returns, so this drains the queue and a
        // later call sees only newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened |= i.getComponent() != null && ScanBtActivity2.class.getName().equals(i.getComponent().getClassName());
        }
        return opened;
    }

    @Test
    public void connectedPenOpensTheVoiceChannel() throws Exception {
        connect();
        AppStart.run(3500);
        app.sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));
        // Constant.isHfp turns true while the pen's headset reports audio connected, and false
        // again after STOP_VOICE.
        until(() -> Constant.isHfp);
        assertTrue(pen.headset().isAudioConnected(pen.device()));
        app.sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_VOICE"));
        until(() -> !Constant.isHfp);
        assertFalse(pen.headset().isAudioConnected(pen.device()));
    }

    @Test
    public void voiceChannelOpensOnceTheScanScreenIsDestroyed() throws Exception {
        connect();
        // The same as the test above, with the scan screen destroyed first.
        destroy(ScanBtActivity2.class);
        AppStart.run(3500);
        app.sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));
        until(() -> Constant.isHfp);
        assertTrue(pen.headset().isAudioConnected(pen.device()));
    }

    @Test
    public void leavingTheAppReleasesTheHeadsetProxy() throws Exception {
        connect();
        AppStart.run(3500);
        // The audio side is linked, so there is a headset proxy to release.
        assertTrue(Constant.isConnected && !Constant.noAudio);
        destroy(Activity.class);
        // After destroy runs for the activities matched by Activity.class, nothing may still hold
        // the headset proxy.
        assertEquals(0, pen.headsetHolders());
    }

    @Test
    public void penDisconnectReleasesTheLinkAndTellsTheScreens() throws Exception {
        connect();
        assertTrue(BtSppConnect.getInstance().sendBtMsg(QUERY));
        pen.dropLink();
        // The connector becomes null once the app has seen the drop. After that, sending fails,
        // isConnected is cleared and the status line shows the disconnected text.
        until(() -> BtSppConnect.getInstance().getmBluzConnector() == null);
        assertFalse(BtSppConnect.getInstance().sendBtMsg(QUERY));
        assertFalse(Constant.isConnected);
        TextView status = main.findViewById(R.id.device_status);
        assertEquals(main.getString(R.string.device_dis_conn), status.getText().toString());
    }

    @Test
    public void initSppDevicesRestartsTheLink() throws Exception {
        connect();
        IBluzDevice before = BtSppConnect.getInstance().getmBluzConnector();
        // The broadcast swaps in a new connector that cannot send yet.
        app.sendBroadcast(new Intent("init_spp_devices"));
        AppStart.run(100);
        assertNotNull(BtSppConnect.getInstance().getmBluzConnector());
        assertNotSame(before, BtSppConnect.getInstance().getmBluzConnector());
        assertFalse(BtSppConnect.getInstance().sendBtMsg(QUERY));
        // the sender then opens the scan screen, which links up on the new connector
        until(start(ScanBtActivity2.class, new Intent(app, ScanBtActivity2.class))::isFinishing);
        assertTrue(BtSppConnect.getInstance().sendBtMsg(QUERY));
    }

    @Test
    public void bluetoothOnWithBondedPenReopensTheScanScreen() throws Exception {
        startMain();
        // Drains the scan screen opened at start, so the checks below see only new starts.
        assertTrue(scanOpened());
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_ON);
        // With no bonded device, Bluetooth coming on opens nothing; with the pen bonded it opens
        // the scan screen.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        app.sendBroadcast(on);
        AppStart.run(100);
        assertFalse(scanOpened());
        shadowOf(adapter).setBondedDevices(Collections.singleton(pen.device()));
        app.sendBroadcast(on);
        AppStart.run(100);
        assertTrue(scanOpened());
    }

    @Test
    public void bluetoothOnPassesOverABondedDeviceWithoutName() throws Exception {
        startMain();
        assertTrue(scanOpened());
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        // LinkedHashSet keeps the nameless device first, so the app meets it before the pen and
        // has to pass over it.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(nameless, pen.device())));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_ON));
        AppStart.run(100);
        assertTrue(scanOpened());
    }

    @Test
    public void phoneCallPausesAndResumesRecordingAndSpeech() throws Exception {
        connect();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        Constant.isRecord = true;
        // With isRecord set, a call moves the recording from status 1 to 2, and the end of the
        // call brings it back to 1.
        AudioRecordFunc.getInstance().initFile();
        AudioRecordFunc.getInstance().startRecord();
        assertEquals(1, AudioFileFunc.recordStatus);
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppStart.run(100);
        assertEquals(2, AudioFileFunc.recordStatus);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppStart.run(1200);
        assertEquals(1, AudioFileFunc.recordStatus);
        AudioRecordFunc.getInstance().stopRecord();
        Constant.isRecord = false;

        // With isSpeech set, a call broadcasts STOP_REC. Because sent sees every broadcast so far,
        // START_REC must not appear until the call ends.
        Constant.isSpeech = true;
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppStart.run(100);
        assertTrue(sent("com.caltadex.jwdsvr268.STOP_REC"));
        assertFalse(sent("com.caltadex.jwdsvr268.START_REC"));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppStart.run(1200);
        assertTrue(sent("com.caltadex.jwdsvr268.START_REC"));
    }

    @Test
    public void secondBackAsksBeforeClosing() throws Exception {
        startMain();
        // After two full back presses, down then up, the latest toast is the exit hint and a
        // dialog is showing. Only its confirm button finishes the activity.
        AppStart.run(2500);
        for (int i = 0; i < 2; i++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AppStart.run(100);
            assertFalse(main.isFinishing());
        }
        assertEquals(main.getString(R.string.tv_exit_app), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.view_msg_sure).performClick();
        assertTrue(main.isFinishing());
    }
}
