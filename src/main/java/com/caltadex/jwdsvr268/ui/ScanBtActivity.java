/*
 * Runs a Bluetooth scan-and-connect screen that finds devices whose name contains "SVR268_BLE",
 * lets the user pick one, and connects to it in two stages. A BLE link is opened first through
 * BtService. Once it is up, a fixed command is sent, and after 1.5 s the BLE link is dropped and a
 * classic SPP link is opened to the paired address through BtSppConnect. Connection progress
 * arrives as EventBus events and discovery progress as system broadcasts. Delayed Handler messages
 * drive the BLE-to-SPP hand-off and an 8-second connection timeout, and the activity closes once
 * an SPP connection succeeds.
 */
package com.caltadex.jwdsvr268.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.DeviceListAdapter;
import com.caltadex.jwdsvr268.bean.DeviceEntry;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.BtService;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBtActivity extends Activity implements AdapterView.OnItemClickListener {
    String TAG = "ScanBtActivity";
    /**
     * Request code for the enable-Bluetooth dialog; onActivityResult only reacts to this value.
     */
    final int REQUEST_ENABLE_BT = 0x01;
    @BindView(R.id.bt_list_view)
    ListView btListView;
    @BindView(R.id.btn_conn)
    Button btnConn;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_bottom)
    TextView tvBottom;
    private BluetoothAdapter mBluetoothAdapter;
    private IBluzDevice mBluzConnector;
    /**
     * True from the moment the BLE link reports connected until a timeout or failure clears it;
     * while set, refresh and the reconnect button do not start a new scan or connection.
     */
    private boolean isBleConn = false;
    @BindView(R.id.device_status)
    FadeInTextView deviceStatus;
    @BindView(R.id.status_Layout)
    LinearLayout statusLayout;
    @BindView(R.id.next)
    TextView next;
    /**
     * True while a discovery run started by this screen is in progress; refresh skips initEntry
     * while it is set, so a resume does not restart a running scan.
     */
    private boolean isSearch = false;
    /**
     * Replaced by a fresh list in initView, and that same list object is shared with
     * deviceListAdapter, so later clear/add calls change what the adapter holds.
     */
    private List<DeviceEntry> mDeviceEntries = new ArrayList<>();
    @BindView(R.id.btn_layout)
    LinearLayout btnLayout;
    /**
     * The SPP and BLE addresses of one device are kept as a pair: each is derived from the other
     * by swapping the first two characters, and both are persisted only after a successful SPP
     * connection.
     */
    private String sppMac = "";
    private String bleMac = "";

    /**
     * Order matters: views are bound before initView and before the status views are used, and
     * mBluzConnector and mBluetoothAdapter are set here because onResume, which runs next, calls
     * refresh and uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbt);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        initPermission();
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        bleMac = SharedPreferencesUtils.getBleMac();
        sppMac = SharedPreferencesUtils.getSppMac();
        mBluzConnector = BtSppConnect.getInstance().getmBluzConnector();
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            mBluetoothAdapter = btManager.getAdapter();
        }
    }

    /**
     * Number of discovery restarts after a scan ended with no matching device; reset on resume and
     * whenever a scan ends with results.
     */
    private int count;
    /**
     * Set when the user declines the enable-Bluetooth dialog, so the next onResume shows the
     * Bluetooth-off state instead of calling refresh, which would prompt again at once.
     */
    boolean isCancel;

    @Override
    protected void onResume() {
        super.onResume();
        count = 0;
        if (!isCancel) {
            refresh();
        } else {
            isCancel = false;
            deviceStatus.setText(getString(R.string.no_bluetooth));
            btListView.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            btnConn.setVisibility(View.GONE);
            btnSearch.setText(getString(R.string.open_bluetooth));
            if (deviceStatus.isLoading()) {
                deviceStatus.stopFadeInAnimation();
            }
        }
    }

    /**
     * 刷新蓝牙列表
     */
    public void refresh() {
        // With Bluetooth on, starts the connect-or-scan flow unless a scan or a BLE connection is
        // already in progress; with it off, asks the user to turn it on, and the STATE_ON
        // broadcast then calls refresh again.
        if (BtSppConnect.getInstance().isEnabled()) {
            if (!isSearch && !isBleConn) {
                initEntry();
            }
        } else {
            openBlueTeeth();
        }
    }

    private DeviceListAdapter deviceListAdapter;

    /**
     * 初始化连接列表
     */
    private void initEntry() {
        // If the connector already holds a device that is not in the list and whose name contains
        // Constant.DEVICE_NAME, it is treated as SPP-connected and its addresses are derived. For
        // example, SPP "F4:12:34:56:78:9A" gives BLE "CB:12:34:56:78:9A". Any other case falls
        // back to a scan.
        BluetoothDevice bluetoothDevice = mBluzConnector.getConnectedDevice();
        if (bluetoothDevice != null && findEntry(bluetoothDevice) == null) {
            Log.e(TAG, "initEntry:3 " + bluetoothDevice.getName());
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                DeviceEntry entry = new DeviceEntry(bluetoothDevice, BluzDeviceFactory.ConnectionState.SPP_CONNECTED);
                bleMac = "CB" + bluetoothDevice.getAddress().substring(2, bluetoothDevice.getAddress().length());
                sppMac = bluetoothDevice.getAddress();
                BtSppConnect.getInstance().openIO(entry);
            } else {
                startDiscovery();
            }
        } else {
            startDiscovery();
        }
    }

    /**
     * 开始扫描
     */
    private void startDiscovery() {
        // Needs deviceListAdapter, so initView must have run first. A running discovery is
        // cancelled before a new one starts.
        startAnimation(getString(R.string.search_device_info));
        mDeviceEntries.clear();
        deviceListAdapter.setDeviceList(mDeviceEntries);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        isSearch = true;
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Matches by address string, and returns null when no entry has the device's address;
     * ACTION_FOUND uses this to skip devices it has already listed.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice device) {
        DeviceEntry entry = null;
        for (DeviceEntry item : mDeviceEntries) {
            if (item.device.getAddress().equals(device.getAddress())) {
                entry = item;
                break;
            }
        }
        return entry;
    }

    /**
     * 获得设备列表状态
     */
    private int getEntryState(BluetoothDevice device, int state) {
        // Returns the state of the first entry whose device equals the given one, or the passed-in
        // state unchanged when none matches.
        for (DeviceEntry item : mDeviceEntries) {
            if (item.device.equals(device)) {
                state = item.state;
                break;
            }
        }
        return state;
    }

    /**
     * Creates the backing list and hands the same instance to the adapter, and also registers this
     * activity as the list's item-click handler.
     */
    private void initView() {
        mDeviceEntries = new ArrayList<>();
        deviceListAdapter = new DeviceListAdapter(this, mDeviceEntries);
        btListView.setAdapter(deviceListAdapter);
        btListView.setOnItemClickListener(this);
    }

    /**
     * The result arrives in onActivityResult under REQUEST_ENABLE_BT; a successful enable is also
     * reported by the STATE_ON broadcast.
     */
    public void openBlueTeeth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * The reconnect button is ignored during a BLE connection. Otherwise it reconnects to the
     * saved BLE address with the 8 s timeout, or scans or prompts for Bluetooth when no address is
     * saved.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:// 搜索
                if (BtSppConnect.getInstance().isEnabled()) {
                    startDiscovery();
                } else {
                    openBlueTeeth();
                }
                break;
            case R.id.btn_conn://重新连接
                if (!isBleConn) {
                    if (!TextUtils.isEmpty(bleMac)) {
                        Log.e(TAG, "initEntry: 进行重新连接");
                        BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac);
                        BtService.getInstance().connectBt(bleDevice);
                        startAnimation(getString(R.string.conn_device_info));
                        mHandler.removeMessages(2);
                        mHandler.sendEmptyMessageDelayed(2, 8 * 1000);
                    } else {
                        if (BtSppConnect.getInstance().isEnabled()) {
                            startDiscovery();
                        } else {
                            openBlueTeeth();
                        }
                    }
                }
                break;
            case R.id.next:
                finish();
                break;
        }
    }

    /**
     * A BLE entry is connected through BtService after deriving its SPP address. For example, BLE
     * "CB:12:34:56:78:9A" gives SPP "F4:12:34:56:78:9A". Any other entry is connected over SPP at
     * once. Discovery is cancelled first so it does not run alongside the connection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceEntry entry = (DeviceEntry) parent.getItemAtPosition(position);
        Log.e(TAG, "onItemClick: " + entry.device.getAddress() + "\n" + entry.device.getName());
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (entry.device.getName().toUpperCase().contains("SVR268_BLE")) {
            Constant.IS_SPP = false;
            sppMac = "F4" + entry.device.getAddress().substring(2, entry.device.getAddress().length());
            bleMac = entry.device.getAddress();
            Log.e(TAG, "onItemClick: ==========" + sppMac);
            BtService.getInstance().connectBt(entry.device);
            startAnimation(getString(R.string.conn_device_info));
            mHandler.removeMessages(2);
            // Arms the timeout; message 2 fires after 8000 ms unless a connect event removes it
            // first.
            mHandler.sendEmptyMessageDelayed(2, 8 * 1000);
        } else {
            Constant.IS_SPP = true;
            BtSppConnect.getInstance().connectBt(entry.device);
        }
    }

    /**
     * 开始动画
     */
    private void startAnimation(String info) {
        // Hides the list and buttons and shows the status line. A running fade-in is stopped
        // before a new one starts, so repeated calls restart the animation instead of stacking it.
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(info + ".", "...");
        btnLayout.setVisibility(View.GONE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }

    /**
     * 未搜索到设备
     */
    private void noDevice() {
        // Shows the status area with the no-device text; the reconnect button appears only when a
        // BLE address is saved.
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device));
        btnLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(bleMac)) {
            btnConn.setVisibility(View.GONE);
        } else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 停止动画
     */
    private void stopAnimation() {
        // Ends a failed connection attempt: shows the error text and the buttons, with reconnect
        // offered only when bleMac is non-empty. Connection-failure event status 3 clears bleMac
        // before calling this, which hides that button.
        deviceStatus.setText(getString(R.string.device_conn_error));
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(bleMac)) {
            btnConn.setVisibility(View.GONE);
        } else {
            btnConn.setVisibility(View.VISIBLE);
        }
    }

    int permissionCount = 0;

    /**
     * Only a cancelled enable request changes state, through isCancel; approval is handled by the
     * STATE_ON broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e(TAG, "onActivityResult: 同意打开蓝牙");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e(TAG, "onActivityResult: 取消打开蓝牙");
                        isCancel = true;
                        break;
                }
                break;
        }
    }

    /**
     * For the back key this returns false without calling the superclass, so the superclass back
     * handling is bypassed; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests every listed permission not yet granted, with request code 1. On API 23 and later,
     * coarse location is also requested on its own when it is still missing.
     */
    private void initPermission() {
        String permissions[] = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS
        };
        ArrayList<String> mPermissionList = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(p);
            }
        }
        String[] listPermissions = new String[mPermissionList.size()];
        if (!mPermissionList.isEmpty()) {
            //有未授予的权限时申请
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(listPermissions), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int check = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    /**
     * Only the storage permission is acted on. When granted, FileUtils.CreateFile runs. Each
     * denial increments permissionCount and calls initPermission again while the count is below 4,
     * so a user who keeps refusing is asked three more times, with counts 1, 2 and 3, and the
     * fourth denial only logs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    switch (permission) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            {
                                Log.e(TAG, "读写权限打开");
                                FileUtils.CreateFile();
                            }
                            else
                            {
                                Log.e(TAG, "读写权限未打开");
                                permissionCount++;
                                if (permissionCount < 4)
                                {
                                    initPermission();
                                }
                                else {
                                    Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Tears down everything onCreate set up: the receiver, pending Handler messages, any running
     * discovery and the EventBus registration. This stops late callbacks from reaching a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * 事件接受
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        // Handles connection events on the main thread. Status 2 marks the device as disconnected
        // and rescans. Status 3 is a connection failure: it disconnects BtService, clears the
        // saved BLE address and shows the error state.
        switch (event.status) {
            case 1:// 蓝牙连接中
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2:
                Constant.isConnected = false;
                startDiscovery();
                break;
            case 4:// 蓝牙已连接
                // A non-null entry reports the state of a named device. SPP_CONNECTED completes
                // the flow: the global flags and the address are set, the timeout is cancelled,
                // both addresses are persisted and the screen closes. State 3 is shown as a
                // failure only when no device is connected, and other states show the connecting
                // animation.
                if (event.deviceEntry != null) {
                    if (event.deviceEntry.device.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                        Log.e(TAG, "updateBtStatus: " + event.deviceEntry.state);
                        if (event.deviceEntry.state == BluzDeviceFactory.ConnectionState.SPP_CONNECTED) {
                            Constant.isConnected = true;//设置蓝牙连接成功
                            Constant.BT_DEVICE_MAC = event.deviceEntry.device.getAddress();
                            Constant.IS_SPP = true;
                            mHandler.removeMessages(2);
                            SharedPreferencesUtils.setBleMac(bleMac);
                            SharedPreferencesUtils.setSppMac(sppMac);
                            finish();
                        } else if (event.deviceEntry.state == 3) {
                            if(!Constant.isConnected){//没有连接设备
                                isBleConn = false;
                                Tool.showToast(this, getString(R.string.device_conn_error));
                                mHandler.removeMessages(2);
                                stopAnimation();
                            }
                        } else {
                            startAnimation(getString(R.string.conn_device_info));
                        }
                    }
                } else {
                    // A null entry marks the BLE link as up. The timeout is cancelled, a fixed
                    // command is sent over BLE, and message 1 is queued for 1.5 s later to switch
                    // to SPP.
                    mHandler.removeMessages(2);
                    isBleConn = true;
                    BtService.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"));
                    mHandler.sendEmptyMessageDelayed(1, 1500);
                }
                break;
            case 3:// 蓝牙连接失败
                BtService.getInstance().disConnect();
                mHandler.removeMessages(2);
                isBleConn = false;
                bleMac = "";
                stopAnimation();
                break;
        }
    }

    /**
     * 广播接受
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Bluetooth on triggers refresh, and Bluetooth off resets the screen to the Bluetooth-off
        // state. Found devices are filtered into the list. When a scan ends with an empty list, a
        // new one starts up to three times, so four scans in all before noDevice is shown.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "STATE_ON 手机蓝牙开启");
                        btnSearch.setText(getString(R.string.again_search_device));
                        refresh();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "STATE_OFF 手机蓝牙关闭");
                        isSearch = false;
                        deviceStatus.setText(getString(R.string.no_bluetooth));
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(getString(R.string.open_bluetooth));
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // When discovery finds a device
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped, and so is an address that is already listed,
                // since one scan can report the same device more than once.
                if(findEntry(device) == null && (!TextUtils.isEmpty(device.getName()))){
                    Log.e(TAG, "蓝牙" + device.getName() + ":" + device.getAddress() + "\n");
                    if (device.getName().toUpperCase().contains("SVR268_BLE")
                            && device.getAddress() != null) {
                        btListView.setVisibility(View.VISIBLE);
                        statusLayout.setVisibility(View.GONE);
                        DeviceEntry entry = new DeviceEntry(device, 0);
                        mDeviceEntries.add(entry);
                        deviceListAdapter.setDeviceList(mDeviceEntries);
                        // A found device matching the saved BLE address is connected
                        // automatically. Cancelling discovery then ends the scan, and because the
                        // list is non-empty the finished branch resets count and isSearch instead
                        // of retrying.
                        if (device.getAddress().equals(bleMac)) {
                            if(mBluetoothAdapter.isDiscovering()){
                                count = 0;
                                isSearch = false;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac);
                            BtService.getInstance().connectBt(bleDevice);
                            startAnimation(getString(R.string.conn_device_info));
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2, 8 * 1000);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.e(TAG, "onReceive: 开始搜索");
                // Also runs for each scan restarted after an empty result, so the searching
                // animation stays up across retries.
                isSearch = true;
                startAnimation(getString(R.string.search_device_info));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.e(TAG, "onReceive: 搜索结束");
                if (mDeviceEntries.size() == 0) {
                    if (count < 3) {
                        count++;
                        startDiscovery();
                    } else {
                        count = 0;
                        isSearch = false;
                        noDevice();
                        Log.e(TAG, "onReceive: 未搜索蓝牙");
                    }
                } else {
                    count = 0;
                    isSearch = false;
                    deviceListAdapter.setDeviceList(mDeviceEntries);
                }
            }
        }
    };
    /**
     * Runs on the main thread. Message 1 closes the BLE link, opens SPP to sppMac and re-arms the
     * 8 s timeout. Message 2 is that timeout: it drops the pending connection, clears isBleConn,
     * shows the error toast and shows the error state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://延迟连接经典蓝牙
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + isBleConn);
                    BtService.getInstance().disConnect();
                    BluetoothDevice sppDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sppMac);
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接" + sppDevice.getAddress());
                    BtSppConnect.getInstance().connectBt(sppDevice);
                    mHandler.removeMessages(1);
                    // Unless an SPP_CONNECTED event removes it first, this message ends the SPP
                    // attempt as a timeout.
                    mHandler.sendEmptyMessageDelayed(2, 8 * 1000);
                    break;
                case 2://蓝牙连接超时的处理
                    isBleConn = false;
                    Log.e(TAG, "handleMessage: 蓝牙连接超时");
                    BtService.getInstance().disConnect();
                    Tool.showToast(ScanBtActivity.this, getString(R.string.device_conn_error));
                    stopAnimation();
                    break;
            }
        }
    };

}
