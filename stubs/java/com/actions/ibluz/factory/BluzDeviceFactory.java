/*
 * Stand-in for the Actions ibluz SDK: makes the device connector. The connector is a working SPP link over
 * Android's classic Bluetooth RFCOMM (UUID 00001101-0000-1000-8000-00805F9B34FB): connect, the socket's
 * streams, and a reader thread that hands every received block to the listener.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluzDeviceFactory {

    public static class ConnectionState {
        public static final int SPP_CONNECTED = 11;
        public static final int SPP_CONNECTING = 12;
        public static final int SPP_DISCONNECTED = 13;
        public static final int SPP_FAILURE = 14;
    }

    public static IBluzDevice getDevice(Context context) {
        return new SppDevice();
    }

    private static class SppDevice implements IBluzDevice {
        private static final String TAG = "BluzSpp";
        private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        private volatile OnConnectionListener listener;
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private OutputStream out;
        private Thread thread;
        private boolean connected;

        @Override
        public void connect(final BluetoothDevice dev) {
            synchronized (this) {
                if (!(connected && dev.equals(device))) {
                    close();
                    device = dev;
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runLink(dev);
                        }
                    }, "ibluz-spp");
                    thread.start();
                    return;
                }
            }
            notifyState(dev, ConnectionState.SPP_CONNECTED);
        }

        private void runLink(BluetoothDevice dev) {
            notifyState(dev, ConnectionState.SPP_CONNECTING);
            InputStream in;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
                BluetoothSocket s = dev.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                in = s.getInputStream();
                synchronized (this) {
                    if (thread != Thread.currentThread()) {
                        s.close();
                        return;
                    }
                    socket = s;
                    out = s.getOutputStream();
                    connected = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "SPP连接失败: " + e.getMessage());
                synchronized (this) {
                    if (thread == Thread.currentThread()) {
                        thread = null;
                        device = null;
                    }
                }
                notifyState(dev, ConnectionState.SPP_FAILURE);
                return;
            }
            notifyState(dev, ConnectionState.SPP_CONNECTED);
            byte[] buf = new byte[1024];
            try {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    OnConnectionListener l = listener;
                    if (n > 0 && l != null) {
                        l.onReceive(Arrays.copyOf(buf, n));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "SPP读取结束: " + e.getMessage());
            }
            boolean lost;
            synchronized (this) {
                lost = thread == Thread.currentThread();
                if (lost) {
                    close();
                }
            }
            if (lost) {
                notifyState(dev, ConnectionState.SPP_DISCONNECTED);
            }
        }

        @Override
        public void disconnect(BluetoothDevice dev) {
            synchronized (this) {
                if (dev == null || dev.equals(device)) {
                    close();
                }
            }
        }

        @Override
        public synchronized BluetoothDevice getConnectedDevice() {
            return connected ? device : null;
        }

        @Override
        public boolean write(byte[] data) {
            OutputStream o;
            synchronized (this) {
                o = connected ? out : null;
            }
            if (o == null) {
                return false;
            }
            try {
                synchronized (o) {
                    o.write(data);
                    o.flush();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "SPP发送失败: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void release() {
            listener = null;
            disconnect(null);
        }

        /** 关闭当前连接；读线程被中断后退出，不再回调断开 */
        private synchronized void close() {
            Thread t = thread;
            thread = null;
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
            }
            if (socket != null) {
                try {
                    closeQuietly(socket.getInputStream());
                } catch (IOException ignored) {
                }
                closeQuietly(out);
                closeQuietly(socket);
            }
            connected = false;
            socket = null;
            out = null;
            device = null;
        }

        private static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void notifyState(BluetoothDevice dev, int state) {
            OnConnectionListener l = listener;
            if (l != null) {
                l.onConnectionStateChanged(dev, state);
            }
        }
    }
}
