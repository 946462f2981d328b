/*
 * Exercises the two Bluetooth scan screens, ScanBtActivity2 and ScanBtActivity, against PenStandIn
 * on Robolectric's shadow adapter. It covers turning Bluetooth on, filtering discovered devices,
 * linking over classic SPP or over BLE GATT with a hand-over frame, reconnecting to saved
 * addresses, and timing out. Results are read from the Constant flags and from the addresses kept
 * in Constant and SharedPreferencesUtils. The last test drives BtSppConnect directly and collects
 * the frames posted on EventBus into frames through onFrame.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.caltadex.jwdsvr268.AppStart;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.DeviceListAdapter;
import com.caltadex.jwdsvr268.bean.DeviceEntry;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.pen.PenStandIn;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanBtTest extends PenLink {
    /**
     * Messages of posted Event.EventSendMsg events, in arrival order. It is filled only between
     * register and unregister in sppLinkSendsCommandsAndSplitsReceivedFrames.
     */
    private final List<String> frames = new ArrayList<>();

    @Subscribe
    public void onFrame(Event.EventSendMsg ev) {
        frames.add(ev.msg);
    }

    private void noHeadsetLink() {
        // Removing the pen from the headset profile's devices keeps the main screen from taking
        // over a headset link, so the scan screen has to search.
        shadowOf(pen.headset()).removeDevice(pen.device());
    }

    private static ListView list(android.app.Activity a) {
        return a.findViewById(R.id.bt_list_view);
    }

    @Test
    public void bluetoothOffDialogTurnsItOnThenHeadsetIsTakenOverWithoutScan() throws Exception {
        // With Bluetooth off at start, the scan screen shows a dialog whose sure button enables
        // the adapter.
        shadowOf(adapter).setEnabled(false);
        startMain();
        ScanBtActivity2 scan = openedScan();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.view_msg_sure).performClick();
        assertTrue(adapter.isEnabled());
        // The test sends the STATE_ON broadcast itself. After it, the screen must finish with
        // discovery not running.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        until(scan::isFinishing);
        assertFalse(adapter.isDiscovering());
        assertTrue(Constant.isConnected);
        assertEquals(PenStandIn.ADDRESS, Constant.BT_DEVICE_MAC);
        // Taking over the headset link stores both the classic address and the pen's BLE address.
        assertEquals(PenStandIn.BLE_ADDRESS, SharedPreferencesUtils.getBleMac());
    }

    @Test
    public void discoveryListsOnlySvr268AndClassicRowConnectsOverSpp() throws Exception {
        noHeadsetLink();
        startMain();
        ScanBtActivity2 scan = openedScan();
        assertTrue(adapter.isDiscovering());
        // Decoys: the speaker carries another name, and elsewhere sits at an address other than
        // the pen's.
        BluetoothDevice speaker = adapter.getRemoteDevice("F4:00:00:00:00:07");
        BluetoothDevice elsewhere = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(speaker)).setName("Speaker");
        ((ShadowBluetoothDevice) Shadow.extract(elsewhere)).setName("SVR268");
        // Five reports give one row. The pen's classic device, reported twice, is listed once,
        // while the speaker, elsewhere and the pen's BLE device are all left out.
        found(pen.device(), speaker, elsewhere, pen.bleDevice(), pen.device());
        assertEquals(1, list(scan).getAdapter().getCount());
        // Tapping the classic row links over SPP and closes the scan screen.
        list(scan).performItemClick(null, 0, 0);
        until(scan::isFinishing);
        assertTrue(Constant.isConnected);
        assertEquals(PenStandIn.ADDRESS, Constant.BT_DEVICE_MAC);
    }

    @Test
    public void savedSppAddressReconnectsWhenFound() throws Exception {
        noHeadsetLink();
        // With a saved SPP address, discovery stops as soon as that device is found, and the link
        // follows with no tap.
        SharedPreferencesUtils.setSppMac(PenStandIn.ADDRESS);
        startMain();
        ScanBtActivity2 scan = openedScan();
        found(pen.device());
        assertFalse(adapter.isDiscovering());
        until(scan::isFinishing);
        assertTrue(Constant.isConnected);
    }

    @Test
    public void bleRowConnectsOverGattSendsHandOverThenSpp() throws Exception {
        noHeadsetLink();
        startMain();
        ScanBtActivity2 scan = openedScan();
        // A BLE device at an address of its own. Tapping its row must leave its first GATT with
        // the hand-over frame as the last write, disconnected and closed, and that address stored
        // as the device address.
        BluetoothDevice ble = pen.bleDeviceAt("F4:4E:FD:26:80:02");
        found(ble);
        list(scan).performItemClick(null, 0, 0);
        until(scan::isFinishing);
        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        // getLatestWrittenBytes holds only the newest write, so this checks the last frame written
        // over GATT.
        assertEquals("AE 08 10 00 00 18 00 BF", Tool.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes()));
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(ble.getAddress(), Constant.BT_DEVICE_MAC);
    }

    @Test
    public void emptyScansThenSilentDeviceShowTheErrorText() throws Exception {
        noHeadsetLink();
        // Both addresses are saved but nothing is found. After four finished scans with no result,
        // the status text must read no_device.
        SharedPreferencesUtils.setSppMac(PenStandIn.ADDRESS);
        SharedPreferencesUtils.setBleMac("CB:00:00:00:00:09");
        startMain();
        ScanBtActivity2 scan = openedScan();
        TextView status = scan.findViewById(R.id.device_status);
        for (int i = 0; i < 4; i++) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            AppStart.run(50);
        }
        assertEquals(scan.getString(R.string.no_device), status.getText().toString());
        // A retry with the connect button, followed by 8.5 s with no answering device, must show
        // device_conn_error in the status and as a toast while the screen stays open.
        scan.findViewById(R.id.btn_conn).performClick();
        AppStart.run(8500);
        assertEquals(scan.getString(R.string.device_conn_error), status.getText().toString());
        assertEquals(scan.getString(R.string.device_conn_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void scanBtActivityConnectsBleThenHandsOverToSpp() throws Exception {
        startMain();
        ScanBtActivity scan = start(ScanBtActivity.class, new Intent(app, ScanBtActivity.class));
        assertTrue(adapter.isDiscovering());
        // Of the pen's classic and BLE devices one row is listed, and tapping it writes the
        // hand-over frame over the BLE device's GATT.
        found(pen.device(), pen.bleDevice());
        assertEquals(1, list(scan).getAdapter().getCount());
        list(scan).performItemClick(null, 0, 0);
        until(scan::isFinishing);
        BluetoothGatt gatt = shadowOf(pen.bleDevice()).getBluetoothGatts().get(0);
        assertEquals("AE 08 10 00 00 18 00 BF", Tool.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals(PenStandIn.ADDRESS, Constant.BT_DEVICE_MAC);
        assertEquals(PenStandIn.BLE_ADDRESS, SharedPreferencesUtils.getBleMac());
    }

    /** A tapped BLE row whose link never comes up (no GATT served at this address) ends in the error screen. */
    private void silentBleRowTimesOut(android.app.Activity scan, String address) throws Exception {
        // The name is set to the pen's BLE name so the list shows this device, although nothing
        // answers at the address.
        BluetoothDevice ble = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(ble)).setName(PenStandIn.BLE_NAME);
        found(ble);
        list(scan).performItemClick(null, 0, 0);
        // After 8.5 s of the app's time, the status must read device_conn_error and the button row
        // must be on screen.
        AppStart.run(8500);
        assertEquals(scan.getString(R.string.device_conn_error), ((TextView) scan.findViewById(R.id.device_status)).getText().toString());
        assertTrue(scan.findViewById(R.id.btn_layout).isShown());
    }

    @Test
    public void scanBtActivitySilentBleRowTimesOut() throws Exception {
        startMain();
        silentBleRowTimesOut(start(ScanBtActivity.class, new Intent(app, ScanBtActivity.class)), "CB:00:00:00:00:0A");
    }

    @Test
    public void silentBleRowTimesOut() throws Exception {
        noHeadsetLink();
        startMain();
        // The same check on ScanBtActivity2, with the headset link removed so that the screen
        // searches.
        silentBleRowTimesOut(openedScan(), "F4:00:00:00:00:0A");
    }

    @Test
    public void recycledRowOfAListedDeviceShowsNoState() {
        // A connected row followed by a plain row; the plain row reuses the connected row's view.
        DeviceListAdapter rows = new DeviceListAdapter(app,
                Arrays.asList(new DeviceEntry(pen.device(), BluzDeviceFactory.ConnectionState.SPP_CONNECTED), new DeviceEntry(pen.bleDevice(), 0)));
        View connected = rows.getView(0, null, null);
        // Rebinding a reused view must hide the state that the connected row had shown.
        assertEquals(View.GONE, rows.getView(1, connected, null).findViewById(R.id.deviceState).getVisibility());
    }

    @Test
    public void sppLinkSendsCommandsAndSplitsReceivedFrames() throws Exception {
        byte[] query = Tool.HexCommandtoByte("AE 10 03 00 00 13 00 BF");
        // the socket that the app's connect will take (Robolectric shares one)
        BluetoothSocket socket = pen.device().createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        startMain();
        // Before any link, sendBtMsg returns false.
        assertFalse(BtSppConnect.getInstance().sendBtMsg(query));
        until(openedScan()::isFinishing);
        EventBus.getDefault().register(this);
        // The clock-sync command goes out over SPP, and the pen's single reply must arrive as
        // exactly one frame.
        assertTrue(BtSppConnect.getInstance().sendBtMsg(Tool.HexCommandtoByte(Tool.syncRecordTime())));
        until(() -> frames.size() == 1);
        assertEquals("AE 20 07 31 00 16 00 BF", frames.get(0));
        // Only the first three bytes of the pen's first received frame are checked here.
        assertTrue(pen.received().get(0).startsWith("AE 08 07 "));

        // Bytes written to the feeder reach the app as though the pen had sent them over the
        // socket.
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
        // One frame is split across two writes; the second write also carries a stray 00 and a
        // whole second frame. The app must join the pieces and cut them into exactly the two
        // frames asserted below, without the 00.
        toPhone.write(Tool.HexCommandtoByte("AE 21 03"));
        toPhone.flush();
        AppStart.run(100);
        toPhone.write(Tool.HexCommandtoByte("14 00 36 00 BF 00 AE 21 01 00 00 20 00 BF"));
        toPhone.flush();
        until(() -> frames.size() == 3);
        assertEquals(Arrays.asList("AE 21 03 14 00 36 00 BF", "AE 21 01 00 00 20 00 BF"), frames.subList(1, 3));
        EventBus.getDefault().unregister(this);

        // After the disconnect, sends fail again.
        BtSppConnect.getInstance().disConnectBt();
        assertFalse(BtSppConnect.getInstance().sendBtMsg(query));
    }
}
