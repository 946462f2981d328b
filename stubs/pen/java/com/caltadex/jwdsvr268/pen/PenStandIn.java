/*
 * A plain stand-in for the SVR268 pen, for the start and the tests, over Robolectric's Bluetooth shadows.
 * It is a bonded classic device "SVR268" (F4:…), linked as the phone's headset, plus its BLE side "SVR268_BLE"
 * (CB:…, same suffix) with the 0x6666/0x7777 GATT services. Over SPP it reads the phone's command frames
 * (AE g c p1 p2 X 00 BF) from the RFCOMM socket the app opens and answers in the reply format
 * (AE body.. X 00 BF, X = XOR of the body), keeping a small state: recording / paused / idle with the elapsed
 * time, quality, backlight, auto shutdown, clock and the list of its recordings.
 *
 * Robolectric hands every createRfcommSocketToServiceRecord call one shared socket; once the app has connected
 * it, the pen clears it (ShadowBluetoothDevice.reset) and waits on a fresh one, so a reconnect gets a new socket.
 * Its headset proxy is held per caller as on a phone, where closing one takes it from no other (ShadowPenBluetoothAdapter).
 */
package com.caltadex.jwdsvr268.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PenStandIn {
    private static final String TAG = "PenStandIn";
    public static final String NAME = "SVR268";
    public static final String ADDRESS = "F4:4E:FD:26:80:01";
    public static final String BLE_NAME = "SVR268_BLE";
    public static final String BLE_ADDRESS = "CB:4E:FD:26:80:01";
    public static final int RECORDING = 1, PAUSED = 2, IDLE = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothDevice bleDevice;
    private final BluetoothHeadset headset;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running = true;
    /** the pen's end of the connected socket: what it writes the phone reads */
    private volatile OutputStream link;

    private int recState = IDLE;
    private long recSince;       // uptime when recording last (re)started
    private long recElapsed;     // ms recorded before recSince
    private long recStartClock;  // pen clock when the recording began
    private long clockOffset;    // pen clock minus phone clock, set by the time command
    private int quality = 0x02;
    private int backlight = 0x14;
    private int shutdown = 0x00;
    private long syncEndAt;      // uptime when the file playback of a sync ends, 0 = none
    private final List<long[]> files = new ArrayList<>();  // {start clock ms, seconds}
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Makes the devices, links the headset and starts answering. Call before the app starts. */
    public static PenStandIn start(Context context) {
        return new PenStandIn(context.getApplicationContext());
    }

    private PenStandIn(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        bleDevice = adapter.getRemoteDevice(BLE_ADDRESS);
        ShadowBluetoothDevice shadowBle = Shadow.extract(bleDevice);
        shadowBle.setName(BLE_NAME);
        shadowBle.setGattConnectionInterceptor(this::serveGatt);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(device);
        shadowAdapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowAdapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        // the phone opens the headset's voice link (SCO) also when no call is on, as phones do
        ((ShadowAudioManager) Shadow.extract(context.getSystemService(Context.AUDIO_SERVICE)))
                .setIsBluetoothScoAvailableOffCall(true);
        prepareSocket();
    }

    public BluetoothDevice device() {
        return device;
    }

    public BluetoothDevice bleDevice() {
        return bleDevice;
    }

    /** The BLE side as a phone's discovery may also list it: "SVR268_BLE" at the given address, GATT served. */
    public BluetoothDevice bleDeviceAt(String address) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(d);
        shadow.setName(BLE_NAME);
        shadow.setGattConnectionInterceptor(this::serveGatt);
        return d;
    }

    public BluetoothHeadset headset() {
        return headset;
    }

    /** The callers still holding the headset proxy (see ShadowPenBluetoothAdapter). */
    public int headsetHolders() {
        return ((ShadowPenBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).headsetHolders();
    }

    /** Command frames received over SPP, as "AE 08 01 00 00 09 00 BF". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized int recordState() {
        return recState;
    }

    /** Adds a recording to the pen's file list. */
    public synchronized void addFile(long startMillis, int seconds) {
        files.add(new long[]{startMillis, seconds});
    }

    /** The pen drops the link (as on "AE 10 08" and "AE 10 05"): its end closes and the phone gets ACL_DISCONNECTED. */
    public void dropLink() {
        OutputStream out = link;
        link = null;
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
        final Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        main.post(() -> context.sendBroadcast(intent));
    }

    public void stop() {
        running = false;
        dropLink();
    }

    // ---- SPP ----

    private void prepareSocket() {
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread t = new Thread(() -> serve(socket), "SVR268-pen");
        t.setDaemon(true);
        t.start();
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        try {
            while (running && !socket.isConnected()) {
                Thread.sleep(20);
            }
            if (!running) {
                return;
            }
            ShadowBluetoothDevice.reset();
            prepareSocket();
            OutputStream toPhone = shadowSocket.getInputStreamFeeder();
            InputStream fromPhone = shadowSocket.getOutputStreamSink();
            link = toPhone;
            Log.e(TAG, "SPP已连接");
            synchronized (this) {
                if (recState != IDLE) {
                    sendStatus();
                }
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while (running && link == toPhone && socket.isConnected()) {
                int n = fromPhone.available();
                if (n == 0) {
                    tick();
                    Thread.sleep(10);
                    continue;
                }
                n = fromPhone.read(buf, 0, Math.min(n, buf.length));
                for (int i = 0; i < n; i++) {
                    if (frame.size() == 0 && buf[i] != (byte) 0xAE) {
                        continue;
                    }
                    frame.write(buf[i]);
                    if (buf[i] == (byte) 0xBF && frame.size() >= 8) {
                        handle(frame.toByteArray());
                        frame.reset();
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            Log.e(TAG, "SPP结束: " + e);
        }
        Log.e(TAG, "SPP断开");
    }

    private synchronized void tick() {
        if (syncEndAt != 0 && SystemClock.uptimeMillis() >= syncEndAt) {
            syncEndAt = 0;
            send(0x14, 0x31, 0x00, 0x00);
        }
    }

    private synchronized void handle(byte[] f) {
        received.add(hex(f));
        int g = f[1] & 0xFF, c = f[2] & 0xFF, p = f[3] & 0xFF;
        if (g == 0x08) {
            record(c, p, f);
        } else if (g == 0x10) {
            setting(c, p);
        } else if (g == 0x11 && c == 0x01) {
            for (long[] file : files) {
                Calendar t = Calendar.getInstance();
                t.setTimeInMillis(file[0]);
                send(0x12, t.get(Calendar.YEAR) - 2000, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
                        t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND));
            }
            send(0x11, 0x31, 0x00, 0x00);
        } else if (g == 0x11 && c == 0x02) {
            long total = 0;
            for (long[] file : files) {
                total += file[1];
            }
            play(total, !files.isEmpty());
        } else if (g == 0x12 && f.length >= 9) {
            long[] found = null;
            for (long[] file : files) {
                Calendar t = Calendar.getInstance();
                t.setTimeInMillis(file[0]);
                if (t.get(Calendar.YEAR) - 2000 == c && t.get(Calendar.MONTH) + 1 == p
                        && t.get(Calendar.DAY_OF_MONTH) == (f[4] & 0xFF) && t.get(Calendar.HOUR_OF_DAY) == (f[5] & 0xFF)
                        && t.get(Calendar.MINUTE) == (f[6] & 0xFF) && t.get(Calendar.SECOND) == (f[7] & 0xFF)) {
                    found = file;
                }
            }
            play(found == null ? 0 : found[1], found != null);
        } else {
            Log.e(TAG, "未知指令" + hex(f));
        }
    }

    /** group 08: recording, quality, clock */
    private void record(int c, int p, byte[] f) {
        long now = SystemClock.uptimeMillis();
        switch (c) {
            case 0x01:
                if (recState != IDLE) {
                    send(0x20, 0x09, 0x01, 0x00);
                    return;
                }
                recState = RECORDING;
                recElapsed = 0;
                recSince = now;
                recStartClock = System.currentTimeMillis() + clockOffset;
                send(0x20, 0x01, 0x31, 0x00);
                break;
            case 0x02:
                if (recState == IDLE) {
                    send(0x20, 0x02, 0x32, 0x00);
                    return;
                }
                files.add(new long[]{recStartClock, elapsed(now) / 1000});
                recState = IDLE;
                send(0x20, 0x02, 0x31, 0x00);
                break;
            case 0x03:
                if (recState == RECORDING) {
                    recElapsed += now - recSince;
                    recState = PAUSED;
                } else if (recState == PAUSED) {
                    recSince = now;
                    recState = RECORDING;
                } else {
                    send(0x20, 0x03, 0x32, 0x00);
                    return;
                }
                send(0x20, 0x03, 0x31, 0x00);
                break;
            case 0x05:
                if (p == 0x04) {
                    send(0x21, 0x05, quality, 0x00);
                } else {
                    quality = p;
                    send(0x20, 0x05, p <= 0x03 ? 0x31 : 0x32, 0x00);
                }
                break;
            case 0x07:
                int minute = f[4] & 0xFF;
                if (p < 24 && minute < 60) {
                    Calendar t = Calendar.getInstance();
                    t.set(Calendar.HOUR_OF_DAY, p);
                    t.set(Calendar.MINUTE, minute);
                    t.set(Calendar.SECOND, 0);
                    clockOffset = t.getTimeInMillis() - System.currentTimeMillis();
                    send(0x20, 0x07, 0x31, 0x00);
                } else {
                    send(0x20, 0x07, 0x32, 0x00);
                }
                break;
            default:
                // 0x10: the phone says over BLE that the classic link follows; nothing to answer
                break;
        }
    }

    /** group 10: device settings */
    private void setting(int c, int p) {
        switch (c) {
            case 0x01:
                // turns auto shutdown on (5 minutes when it was off) and reports its minutes
                if (shutdown == 0) {
                    shutdown = 0x05;
                }
                send(0x21, 0x01, shutdown, 0x00);
                break;
            case 0x02:
                shutdown = p;
                send(0x21, 0x02, 0x31, 0x00);
                break;
            case 0x03:
                send(0x21, 0x03, backlight, 0x00);
                break;
            case 0x04:
                backlight = p;
                send(0x21, 0x04, 0x31, 0x00);
                break;
            case 0x05:
            case 0x08:
                dropLink();
                break;
        }
    }

    /** file sync: the pen plays the file(s) to the phone; "AE 14 31" when done */
    private void play(long seconds, boolean ok) {
        if (!ok) {
            send(0x12, 0x32, 0x00, 0x00);
            return;
        }
        send(0x12, 0x31, 0x00, 0x00);
        syncEndAt = SystemClock.uptimeMillis() + seconds * 1000 + 1;
    }

    private long elapsed(long now) {
        return recElapsed + (recState == RECORDING ? now - recSince : 0);
    }

    /** the status report: AE 20 04 st hh mm ss X 00 BF */
    private void sendStatus() {
        long s = elapsed(SystemClock.uptimeMillis()) / 1000;
        send(0x20, 0x04, recState, (int) (s / 3600), (int) (s / 60 % 60), (int) (s % 60));
    }

    /** writes AE body.. X 00 BF, X = XOR of the body */
    private void send(int... body) {
        OutputStream out = link;
        if (out == null) {
            return;
        }
        byte[] f = new byte[body.length + 4];
        f[0] = (byte) 0xAE;
        int x = 0;
        for (int i = 0; i < body.length; i++) {
            f[i + 1] = (byte) body[i];
            x ^= body[i];
        }
        f[body.length + 1] = (byte) x;
        f[body.length + 2] = 0x00;
        f[body.length + 3] = (byte) 0xBF;
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "发送失败: " + e);
        }
    }

    private static String hex(byte[] f) {
        StringBuilder sb = new StringBuilder();
        for (byte b : f) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // ---- BLE ----

    private void serveGatt(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService notifyService = new BluetoothGattService(uuid("6666"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("8888"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notify);
        BluetoothGattService writeService = new BluetoothGattService(uuid("7777"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(uuid("8877"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(notifyService);
        shadowGatt.addDiscoverableService(writeService);
        shadowGatt.allowCharacteristicNotification(notify);
        // the link comes up after connectGatt has returned, as on a phone
        main.post(gatt::connect);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
