/*
 * Keeps one vendor IBluzDevice connector as a singleton for the classic Bluetooth data channel.
 * initSppConnect creates the connector once and stores the UI handler. connectBt and openIO both
 * connect; they differ only in whether the caller's DeviceEntry is echoed back on success. The
 * state callback resets mFrame and onReceive fills it, both under its lock.
 */
package com.caltadex.jwdsvr268.service.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.bean.DeviceEntry;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.tool.Tool;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;

/**
 * 描述：     经典蓝牙SPP数据通道（单例），和录音笔收发指令帧
 * 连接状态发给MainActivity的handler：what=103，obj=DeviceEntry（12正在连接，11已连接）；
 * 连接后手机音频(HFP)没连上时，6秒后发what=2提示打开音频。
 * 收到的每一帧（AE开头BF结尾）以 EventSendMsg(1, "AE ...") 在主线程发出。
 */
public class BtSppConnect {
    private static final String TAG = "BtSppConnect";
    private static BtSppConnect instance;

    /**
     * volatile so that a handler set by initSppConnect is visible to listener callbacks on other
     * threads.
     */
    private volatile Handler mHandler;
    private IBluzDevice mBluzConnector;
    /** openIO传入的设备，连接成功后原样回报 */
    private volatile DeviceEntry mEntry;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the bytes of the frame being assembled. An empty buffer means the parser is waiting
     * for a 0xAE start byte.
     */
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();

    public static synchronized BtSppConnect getInstance() {
        if (instance == null) {
            instance = new BtSppConnect();
        }
        return instance;
    }

    /**
     * The handler is replaced on every call, but the connector and listener are created only once.
     * Later calls don't rebind them to a new context.
     */
    public void initSppConnect(Context context, Handler handler) {
        mHandler = handler;
        if (mBluzConnector == null) {
            mBluzConnector = BluzDeviceFactory.getDevice(context.getApplicationContext());
            mBluzConnector.setOnConnectionListener(mConnectionListener);
        }
    }

    public IBluzDevice getmBluzConnector() {
        return mBluzConnector;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 连接设备的SPP通道
     */
    public void connectBt(BluetoothDevice device) {
        Log.e(TAG, "connectBt: 连接SPP" + device.getAddress());
        // With mEntry cleared, the connecting state is reported and a fresh DeviceEntry is built
        // when the connection succeeds.
        mEntry = null;
        connect(device);
    }

    /**
     * 设备已连着（耳机），打开它的数据通道
     */
    public void openIO(DeviceEntry entry) {
        Log.e(TAG, "openIO: 打开SPP数据通道" + entry.device.getAddress());
        // Set before connecting so the SPP_CONNECTED branch can hand back this same object. In
        // this path the connecting state is not reported.
        mEntry = entry;
        connect(entry.device);
    }

    private void connect(BluetoothDevice device) {
        if (mBluzConnector == null) {
            // Lazy setup reuses whatever handler was stored. If none was stored, sendState drops
            // the state messages.
            initSppConnect(MyApplication.getAppContext(), mHandler);
        }
        mBluzConnector.connect(device);
    }

    public boolean sendBtMsg(byte[] data) {
        if (mBluzConnector == null) {
            Log.e(TAG, "sendBtMsg: SPP未初始化");
            return false;
        }
        // Returns the connector's own write result and logs each frame sent as hex.
        boolean ok = mBluzConnector.write(data);
        Log.e(TAG, "sendBtMsg: " + Tool.bytesToHexString(data) + "==" + ok);
        return ok;
    }

    public void disConnectBt() {
        if (mBluzConnector != null) {
            // Disconnects whichever device the connector reports as connected. The connector
            // itself is kept until release.
            mBluzConnector.disconnect(mBluzConnector.getConnectedDevice());
        }
    }

    public void release() {
        if (mBluzConnector != null) {
            // After release, a later connect or initSppConnect builds a new connector.
            mBluzConnector.release();
            mBluzConnector = null;
        }
    }

    private final IBluzDevice.OnConnectionListener mConnectionListener = new IBluzDevice.OnConnectionListener() {
        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int state) {
            Log.e(TAG, "onConnectionStateChanged: " + device.getAddress() + "==" + state);
            switch (state) {
                case BluzDeviceFactory.ConnectionState.SPP_CONNECTING:
                    // A new connection starts with an empty frame buffer, which discards any
                    // partial frame from the previous link.
                    synchronized (mFrame) {
                        mFrame.reset();
                    }
                    if (mEntry == null) {
                        sendState(new DeviceEntry(device, state));
                    }
                    break;
                case BluzDeviceFactory.ConnectionState.SPP_CONNECTED:
                    // mEntry is echoed only if it is for this device; otherwise a new entry
                    // carries the state constant. It is cleared either way, so it can't match a
                    // later connection.
                    DeviceEntry entry = mEntry != null && mEntry.device.equals(device) ? mEntry : new DeviceEntry(device, state);
                    mEntry = null;
                    sendState(entry);
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // The headset profile is checked once, at connect time. If it isn't connected
                    // then, message 2 is queued to fire 6000 ms later.
                    if (mHandler != null && adapter != null
                            && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
                        mHandler.sendEmptyMessageDelayed(2, 6000);
                    }
                    break;
                default:
                    // 失败或断开：由界面的超时和系统的ACL断开广播处理
                    break;
            }
        }

        @Override
        public void onReceive(byte[] data) {
            synchronized (mFrame) {
                for (byte b : data) {
                    // Bytes before a 0xAE start byte are skipped, which regains sync after noise
                    // or a broken frame.
                    if (mFrame.size() == 0 && b != (byte) 0xAE) {
                        continue;
                    }
                    mFrame.write(b);
                    // A 0xBF ends a frame only once at least 8 bytes are buffered, so a 0xBF
                    // earlier in the payload is kept as data. For example, AE 20 01 31 00 11 00 BF
                    // is 8 bytes and is posted, while a 0xBF as the 5th byte is stored and parsing
                    // continues.
                    if (b == (byte) 0xBF && mFrame.size() >= 8) {
                        final String msg = Tool.bytesToHexString(mFrame.toByteArray());
                        // The buffer is reset inside the loop, so one chunk can yield several
                        // frames, and a partial frame at the end carries over to the next
                        // onReceive.
                        mFrame.reset();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "收到蓝牙信息" + msg);
                                EventBus.getDefault().post(new Event.EventSendMsg(1, msg));
                            }
                        });
                    }
                }
            }
        }
    };

    private void sendState(DeviceEntry entry) {
        // Without a handler, state updates are dropped.
        if (mHandler != null) {
            mHandler.obtainMessage(103, entry).sendToTarget();
        }
    }
}
