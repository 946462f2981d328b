/*
 * Manages one BLE GATT link. connectBt opens it, and a successful connection starts service
 * discovery 500 ms later. Discovery finds a notify characteristic and a write characteristic and
 * turns on notifications by writing the descriptor, and the write completing ends the handshake.
 * mBluetoothGatt is the current link: the connection, discovery and descriptor callbacks ignore
 * any other gatt, so disConnect clears the field first. Events reach EventBus on the main thread
 * through mHandler.
 */
package com.caltadex.jwdsvr268.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.tool.Tool;

import org.greenrobot.eventbus.EventBus;

import java.util.UUID;

/**
 * 描述：     BLE(GATT)连接（单例）：服务发现后开启通知，描述符写完后发 EventConnectBt(4)，失败发 EventConnectBt(3)，
 * 通知和读到的数据以 EventSendMsg(1, "AE ...") 发出
 */
public class BtService {
    private static final String TAG = "BtService";
    private static BtService instance;

    /**
     * The notify and write characteristics live in separate services. NOTIFY_CONFIG is the
     * standard Client Characteristic Configuration descriptor, 0x2902.
     */
    private static final UUID SERVICE_NOTIFY = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_WRITE = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00008877-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Posting through the main looper puts every EventBus post on the main thread, whatever thread
     * the GATT callback ran on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mCharaWrite;

    public static synchronized BtService getInstance() {
        if (instance == null) {
            instance = new BtService();
        }
        return instance;
    }

    public void connectBt(BluetoothDevice dev) {
        Log.e(TAG, "connectBt: 正在连接" + dev.getAddress());
        // Any earlier link is torn down first, so only one GATT client is open. autoConnect false
        // asks for a direct connection attempt.
        disConnect();
        mBluetoothGatt = dev.connectGatt(MyApplication.getAppContext(), false, mGattCallback);
    }

    /**
     * 断开BLE，主动断开不再回报
     */
    public void disConnect() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before disconnect and close, so callbacks from the closed link fail
        // the identity check and no event 3 is posted for a deliberate disconnect.
        mBluetoothGatt = null;
        mCharaWrite = null;
        if (gatt != null) {
            Log.e(TAG, "disConnect: 断开ble");
            gatt.disconnect();
            gatt.close();
        }
    }

    public boolean sendBtMsg(byte[] value) {
        // Both fields are copied to locals, so a concurrent disConnect can't null them between the
        // check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic chara = mCharaWrite;
        // Returns false until discovery has cached the write characteristic, and again after
        // disConnect.
        if (gatt == null || chara == null) {
            return false;
        }
        // Uses write-without-response when the characteristic supports it, and otherwise a default
        // acknowledged write.
        if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        chara.setValue(value);
        // The boolean says whether the stack accepted the write, not whether the device received
        // it.
        return gatt.writeCharacteristic(chara);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a gatt that is no longer current, such as one replaced by a newer
            // connectBt, are dropped.
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "蓝牙连接成功,开始搜索服务");
                // Discovery runs 500 ms later on the main thread, and is skipped if the link was
                // replaced in the meantime.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gatt == mBluetoothGatt) {
                            gatt.discoverServices();
                        }
                    }
                }, 500);
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any non-success status, or a disconnect, reports event 3. A success status with
                // another state, such as connecting, matches neither branch and posts nothing.
                Log.e(TAG, "BLE连接失败或断开" + status);
                sendEventMsg(3);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            BluetoothGattService notifyService = gatt.getService(SERVICE_NOTIFY);
            BluetoothGattService writeService = gatt.getService(SERVICE_WRITE);
            BluetoothGattCharacteristic notify = notifyService == null ? null : notifyService.getCharacteristic(NOTIFY);
            BluetoothGattCharacteristic write = writeService == null ? null : writeService.getCharacteristic(WRITE);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(NOTIFY_CONFIG);
            // Event 3 is sent if the status fails or if the write characteristic, the notify
            // characteristic or its descriptor is missing. mCharaWrite then stays null, so
            // sendBtMsg keeps returning false.
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || config == null) {
                Log.e(TAG, "设备连接服务失败，不能通讯，请重新连接" + status);
                sendEventMsg(3);
                return;
            }
            // The write characteristic is cached before the descriptor write, so sendBtMsg works
            // once discovery succeeds, even before event 4 arrives.
            mCharaWrite = write;
            //开启notification，否则收不到硬件发来的信息
            gatt.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
            Log.e(TAG, "serviceDiscover: 已连接蓝牙" + gatt.getDevice().getAddress());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mBluetoothGatt) {
                // Reports success, event 4, once a descriptor write completes on the current link.
                sendEventMsg(4);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read values are forwarded only on success. Notifications below are forwarded
            // whenever they arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dealReceOrder(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dealReceOrder(characteristic.getValue());
        }
    };

    private void dealReceOrder(byte[] value) {
        // The hex string is built on the callback thread before posting, so later changes to the
        // characteristic's value can't alter it.
        final String msg = Tool.bytesToHexString(value);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "dealReceOrder: 收到蓝牙信息" + msg);
                EventBus.getDefault().post(new Event.EventSendMsg(1, msg));
            }
        });
    }

    /**
     * Only the status is sent. The event's deviceEntry stays null for BLE.
     */
    private void sendEventMsg(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new Event.EventConnectBt(state));
            }
        });
    }
}
