/*
 * Stand-in for the Actions ibluz SDK: the connector of one Bluetooth device, here only its SPP data link
 * (classic RFCOMM). Only what BtSppConnect and the scan/settings screens call.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    /** 连接设备的SPP通道；结果通过 OnConnectionListener 回调（BluzDeviceFactory.ConnectionState） */
    void connect(BluetoothDevice device);

    /** 断开SPP通道，device 为 null 时断开当前设备 */
    void disconnect(BluetoothDevice device);

    /** 当前已连接的设备，没有时为 null */
    BluetoothDevice getConnectedDevice();

    /** 发送数据，未连接或发送失败返回 false */
    boolean write(byte[] data);

    void setOnConnectionListener(OnConnectionListener listener);

    /** 断开并释放，之后不再回调 */
    void release();

    interface OnConnectionListener {
        /** 在连接线程上回调 */
        void onConnectionStateChanged(BluetoothDevice device, int state);

        /** 读线程收到的数据，按收到的块回调 */
        void onReceive(byte[] data);
    }
}
