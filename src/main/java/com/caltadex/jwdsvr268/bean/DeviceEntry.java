/*
 * Pairs a Bluetooth device with an integer connection state. Both fields are public and mutable.
 */
package com.caltadex.jwdsvr268.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 描述：     蓝牙设备和它的连接状态（0为搜索到，11为SPP已连接）
 */
public class DeviceEntry {
    public BluetoothDevice device;
    public int state;

    public DeviceEntry(BluetoothDevice device, int state) {
        this.device = device;
        this.state = state;
    }
}
