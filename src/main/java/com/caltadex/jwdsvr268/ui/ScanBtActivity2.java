/*
 * Finds a Bluetooth device whose name contains Constant.DEVICE_NAME and whose address begins with
 * "F4", connects it, and finishes once a classic SPP link is reported connected. On resume it
 * first asks the headset profile whether such a device is already connected and opens its I/O.
 * Otherwise it runs discovery, retries while nothing matches, and auto-connects to the saved
 * sppMac when that device shows up. A device picked from the list connects over SPP directly, or
 * over BLE GATT first: notifications are enabled, one command is written, then the GATT link is
 * closed and a classic connect to the derived sppMac starts. Progress arrives as EventBus events
 * in updateBtStatus, and handler message 2 serves as the timeout re-armed at each step.
 */
package com.caltadex.jwdsvr268.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.DeviceListAdapter;
import com.caltadex.jwdsvr268.bean.DeviceEntry;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.view.MessageShowDialog;
import com.caltadex.jwdsvr268.view.loadText.FadeInTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBtActivity2 extends Activity implements AdapterView.OnItemClickListener{
    String TAG = "ScanBtActivity2" ;
    /**
     * These views are filled by ButterKnife.bind in onCreate, so they are null until
     * setContentView and bind have run; initView and everything after it depend on that order.
     */
    @BindView(R.id.btn_search)Button btnSearch ;
    @BindView(R.id.btn_conn)Button btnConn ;
    @BindView(R.id.btn_layout)LinearLayout btnLayout ;
    @BindView(R.id.next)TextView next ;
    @BindView(R.id.device_status)FadeInTextView deviceStatus ;
    @BindView(R.id.tv_bottom)TextView tvBottom ;
    @BindView(R.id.bt_list_view)ListView btListView ;
    @BindView(R.id.status_Layout)LinearLayout statusLayout ;
    private MessageShowDialog showDialog;
    /**
     * Request code that onActivityResult matches; a cancelled result there sets isCancel.
     */
    final int REQUEST_ENABLE_BT=1 ;
    /**
     * Number of discovery runs in a row that found nothing. It is reset in onResume and whenever a
     * match is acted on, and it caps the restarts in the DISCOVERY_FINISHED branch at three.
     */
    private int count;
    private DeviceListAdapter deviceListAdapter ;
    private BluetoothHeadset mBluetoothHeadset ;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * initView replaces this with a fresh list and hands that list to the adapter. startDiscovery
     * clears it in place and ACTION_FOUND appends to it, so the adapter and this field keep
     * pointing at the same list.
     */
    private List<DeviceEntry> mDeviceEntries = new ArrayList<>();
    /**
     * The notify and write service/characteristic pairs that serviceDiscover looks up on the GATT
     * connection. Notifications are enabled on the notify characteristic, and sendBtMsg writes to
     * the write characteristic.
     */
    private UUID mUUIDService_notify = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
    private UUID notify  = UUID.fromString("00008888-0000-1000-8000-00805f9b34fb");
    private UUID mUUIDService_write = UUID.fromString("00007777-0000-1000-8000-00805f9b34fb");
    private UUID write  = UUID.fromString("00008877-0000-1000-8000-00805f9b34fb");
    private IBluzDevice mBluzConnector;
    /**
     * Both are set by serviceDiscover. write_service also works as the "already looked up" marker,
     * which disConnect resets to null.
     */
    BluetoothGattService notify_service;
    BluetoothGattService write_service;
    /**
     * True from the GATT path's event 4 until a failure event, a timeout or Bluetooth turning off.
     * While it is set, refresh does nothing and btn_conn clicks are ignored.
     */
    private boolean isBleConn =false;
    /**
     * Set when discovery starts. It is cleared when discovery ends with results, gives up, is
     * cancelled for a connect, or Bluetooth turns off. refresh skips initEntry while it is set.
     */
    private boolean isSearch = false ;
    /**
     * When true, btn_search opens the system Bluetooth settings instead of searching. The profile
     * listener sets it when a connected headset does not pass the device checks.
     */
    private boolean toBtSetting = false ;
    /**
     * getProfileProxy calls this asynchronously. initEntry also calls it directly when a headset
     * proxy is already held.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            if(profile==BluetoothProfile.HEADSET){
                mBluetoothHeadset = (BluetoothHeadset)proxy ;
                List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                // Only the first connected device is examined, and the auto-open branch requires
                // it to be the only one. With two or more connected devices the else branch runs
                // even if the first one matches.
                if(devices.size()>0){
                    BluetoothDevice device = devices.get(0);
                    Log.e(TAG, "onServiceConnected: 已连接蓝牙"+device.getName());
                    // Conditions, in order: exactly one device, activity not yet destroyed (so a
                    // late proxy callback after onDestroy opens no I/O), non-empty name,
                    // upper-cased name containing DEVICE_NAME, and an address starting with "F4".
                    if(devices.size()==1&&!isDestroy&&!TextUtils.isEmpty(device.getName())&&device.getName().toUpperCase().contains(Constant.DEVICE_NAME)&&device.getAddress().substring(0,2).equals("F4")) {
                        toBtSetting = false ;
                        // SPP_CONNECTED is the state updateBtStatus checks in case 4 before it marks
                        // the device connected and finishes.
                        DeviceEntry entry = new DeviceEntry(device, BluzDeviceFactory.ConnectionState.SPP_CONNECTED);
                        // bleMac is derived from the classic address: the first two characters are
                        // swapped for "CB" and everything from index 2 on is kept. Both addresses
                        // go to preferences so that onCreate reloads them on the next launch.
                        bleMac = "CB"+device.getAddress().substring(2, device.getAddress().length());
                        sppMac = device.getAddress() ;
                        SharedPreferencesUtils.setBleMac(bleMac);
                        SharedPreferencesUtils.setSppMac(sppMac);
                        startAnimation(getString(R.string.conn_device_info));
                        // No message 2 is armed here, so this path ends only through the events
                        // BtSppConnect posts to updateBtStatus.
                        BtSppConnect.getInstance().openIO(entry);
                    }else {
                        Log.e(TAG, "onServiceConnected: 已连接其他设备");
                        // Shows the screen for a non-matching connected device. isCancel is
                        // cleared so the next onResume refreshes, toBtSetting sends btn_search to
                        // the system settings, and btnConn is hidden.
                        isCancel = false ;
                        toBtSetting = true ;
                        deviceStatus.setText(R.string.no_conn_to_dis_device);
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.VISIBLE);
                        btnConn.setVisibility(View.GONE);
                        btnSearch.setText(R.string.to_dis_devices);
                        if (deviceStatus.isLoading()) {
                            deviceStatus.stopFadeInAnimation();
                        }
                    }
                }else {
                    // With no connected headset, discovery starts unless a classic connect is
                    // under way (toConn); in that case nothing happens.
                    if(!toConn){
                        toBtSetting = false ;
                        Log.e(TAG, "onServiceConnected: 没有连接的设备开始搜索");
                        startDiscovery();
                    }
                }
            }
        }
        // Discovery restarts whenever any profile proxy disconnects, not only the headset one.
        public void onServiceDisconnected(int profile) {
            Log.e(TAG, "onServiceDisconnected: ");
            startDiscovery();
            if(profile==BluetoothProfile.HEADSET){
                Log.e(TAG, "onServiceDisconnected: 蓝牙耳机");
            }
        }
    };
    /**
     * Counts connect timeouts across attempts; see handler message 2.
     */
    private int timeoutCount = 0 ;
    /**
     * The classic (SPP) and BLE addresses. onCreate loads them from preferences, and the profile
     * listener and onItemClick update them. An empty sppMac hides btnConn in noDevice and
     * stopAnimation.
     */
    private String sppMac = "" ;
    private String bleMac = "";
    /**
     * True while a classic connect is in progress. It suppresses refresh, the auto-connect in
     * ACTION_FOUND, the DISCOVERY_FINISHED handling and the profile listener's discovery start.
     * Event 2 and message 2 clear it.
     */
    private boolean toConn = false ;

    /**
     * Created on the main thread as a field initializer, so its messages and posted runnables run
     * there. Message 0 shows the Bluetooth-off screen, 1 switches from BLE to a classic connect,
     * and 2 checks for a connect timeout.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // doCancel sends this when the user declines to turn Bluetooth on.
                case 0:
                    deviceStatus.setText(getString(R.string.no_bluetooth));
                    btListView.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.VISIBLE);
                    btnLayout.setVisibility(View.VISIBLE);
                    btnConn.setVisibility(View.GONE);
                    btnSearch.setText(getString(R.string.open_bluetooth));
                    if (deviceStatus.isLoading()) {
                        deviceStatus.stopFadeInAnimation();
                    }
                    break ;
                // Posted 1.5 s after the BLE link is ready. It closes GATT, sets toConn, blocks
                // the main thread for 200 ms, then starts a classic connect to sppMac with an
                // 8-second timeout. sppMac must hold an address by now; onItemClick's BLE branch
                // sets it before connecting.
                case 1:
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接"+isBleConn );
                    disConnect();
                    toConn = true ;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sppMac);
                    Log.e(TAG, "handleMessage: 进行经典蓝牙连接"+bluetoothDevice.getAddress());
                    BtSppConnect.getInstance().connectBt(bluetoothDevice);
                    // Drops any duplicate switch request that is still queued.
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(2,8000);
                    break ;
                // Fires after 4, 8 or 10 seconds, depending on which step armed it. Most callers
                // remove a pending one first, and startDiscovery removes it too. If
                // Constant.sppConn is false the attempt counts as failed and the error screen
                // shows; otherwise discovery restarts.
                case 2:
                    if(!Constant.sppConn){
                        isBleConn = false ;
                        toConn = false ;
                        Log.e(TAG, "handleMessage: 蓝牙连接超时");
                        Tool.showToast(ScanBtActivity2.this,getString(R.string.device_conn_error));
                        stopAnimation();
                        // timeoutCount only resets here and is never cleared when a connect succeeds. So
                        // every fourth timeout overall (timeoutCount goes 1, 2, 3, 4) adds the
                        // manual-connect hint and starts counting again.
                        timeoutCount++;
                        if(timeoutCount>3){
                            timeoutCount = 0 ;
                            Tool.showToast(ScanBtActivity2.this,getString(R.string.manual_conn_device));
                        }
                    }else {
                        Log.e(TAG, "handleMessage: 已经连接成功");
                        startDiscovery();
                    }
                    break ;
            }
        }
    };

    /**
     * Views are bound before initView uses them. The receiver covers adapter state and discovery,
     * and the saved addresses are restored before the first onResume reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbt);
        ButterKnife.bind(this);
        // Pairs with unregister in onDestroy; updateBtStatus receives events from here on.
        EventBus.getDefault().register(this);
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND) ;
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED) ;
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) ;
        registerReceiver(mReceiver,filter);

        bleMac =  SharedPreferencesUtils.getBleMac() ;
        sppMac = SharedPreferencesUtils.getSppMac() ;
        BluetoothManager btManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        if(btManager!=null){
            mBluetoothAdapter = btManager.getAdapter();
        }

    }

    /**
     * count is reset so each visit gets the full set of discovery retries. Constant.isScan is true
     * here and false in onPause. If the user declined enabling Bluetooth, the off-screen shows
     * once and the flag is consumed, so the next resume refreshes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: 是否在扫描"+isSearch );
        count = 0 ;
        Constant.isScan = true ;
        if(!isCancel){
            refresh();
        }else {
            isCancel = false ;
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
     * Called from onResume and on STATE_ON. With Bluetooth on, it starts the headset check only
     * when no search, BLE link or classic connect is running. With Bluetooth off, it asks the user
     * to enable it.
     */
    public void refresh() {
        if(mBluetoothAdapter.isEnabled()){
            if(!isSearch&&!isBleConn&&!toConn){
                initEntry();
            }
        } else{
            openBlueTeeth();
        }
    }

    /**
     * doSure enables the adapter directly and shows the turning-on animation; the STATE_ON
     * broadcast then calls refresh. doCancel sets isCancel and posts message 0 for the off-screen.
     */
    public void openBlueTeeth() {
        showDialog.showDialog(getString(R.string.app_open_bt), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if(mBluetoothAdapter !=null) {
                    mBluetoothAdapter.enable();
                }
                startAnimation(getString(R.string.open_bt));

            }

            @Override
            public void doCancel() {
                Log.e(TAG, "doCancel: 取消打开蓝牙");
                isCancel =true ;
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Set when the user declines enabling Bluetooth. The next onResume consumes it and shows the
     * off-screen instead of refreshing.
     */
    boolean isCancel ;

    /**
     * Empties the list and the adapter, restarts discovery if it is running, and marks isSearch.
     * It also drops any pending message 2, so calling it during a connect cancels that connect's
     * timeout. Results come back through ACTION_FOUND and DISCOVERY_FINISHED.
     */
    private void startDiscovery(){
        startAnimation(getString(R.string.search_device_info));
        mDeviceEntries.clear();
        deviceListAdapter.setDeviceList(mDeviceEntries);
        if(mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        isSearch = true ;
        mHandler.removeMessages(2);
        mBluetoothAdapter.startDiscovery() ;
    }


    /**
     * Resets mBluetoothAdapter to the default adapter. If a headset proxy is already held, it
     * re-runs the listener synchronously with that proxy, and the early return avoids requesting a
     * second one. Otherwise it requests a proxy and the listener runs once the system binds it.
     */
    private void initEntry() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothHeadset != null) {
            mProfileListener.onServiceConnected(BluetoothProfile.HEADSET, mBluetoothHeadset);
            return;
        }
        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(),mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * Returns the stored state of the entry whose device equals the given one, using
     * BluetoothDevice.equals rather than findEntry's address comparison. If no entry matches, it
     * returns the passed-in default; with an empty list the state comes back unchanged.
     */
    private int getEntryState(BluetoothDevice device, int state) {
        for(DeviceEntry entry:mDeviceEntries){
            if(entry.device.equals(device)){
                return entry.state ;
            }
        }
        return state;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and shares fields with
     * the handler and the EventBus callbacks without locking.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = 0;
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A missing extra yields ERROR, which falls to the default branch.
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG,"STATE_OFF 手机蓝牙关闭");
                        isSearch = false ;
                        isBleConn = false ;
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
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG,"STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    // Reached after doSure enables the adapter; refresh then starts the headset
                    // check.
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG,"STATE_ON 手机蓝牙开启");
                        btnSearch.setText(getString(R.string.again_search_device));
                        refresh();
                        break;
                    // The buttons stay hidden while the adapter turns on, so no search can be
                    // started before STATE_ON.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG,"STATE_TURNING_ON 手机蓝牙正在开启");
                        isSearch = false ;
                        isBleConn =false ;
                        deviceStatus.setText(R.string.open_bt);
                        btListView.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        btnLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            //获取到蓝牙设备
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Devices already listed (same address, via findEntry) and devices without a name
                // are skipped. Only names containing DEVICE_NAME with an "F4" address are listed,
                // each with state 0.
                BluetoothDevice dev= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(findEntry(dev)==null&&!TextUtils.isEmpty(dev.getName())){
                    Log.e(TAG,"蓝牙"+dev.getName()+":"+dev.getAddress()+"\n" +
                            "==mac"+dev.getAddress().substring(0,2));
                    if(dev.getName().toUpperCase().contains(Constant.DEVICE_NAME) &&
                            dev.getAddress()!=null&&dev.getAddress().substring(0,2).equals("F4")){
                        btListView.setVisibility(View.VISIBLE);
                        statusLayout.setVisibility(View.GONE);
                        DeviceEntry entry = new DeviceEntry(dev, 0);
                        mDeviceEntries.add(entry);
                        deviceListAdapter.setDeviceList(mDeviceEntries);
                        // Auto-connect: when no connect is running and this device is the saved
                        // sppMac, discovery is cancelled and a classic connect starts with a
                        // 10-second timeout. count and isSearch are reset only if discovery was
                        // still running.
                        if(!toConn){
                            if(dev.getAddress().equals(sppMac)){
                                if(mBluetoothAdapter.isDiscovering()) {
                                    count = 0 ;
                                    isSearch = false ;
                                    Log.e(TAG, "onReceive: 取消扫描");
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                                BtSppConnect.getInstance().connectBt(dev);
                                startAnimation(getString(R.string.conn_device_info));
                                mHandler.removeMessages(2);
                                mHandler.sendEmptyMessageDelayed(2,10000);
                            }
                            return;
                        }

                    }

                }

            }else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                Log.e(TAG, "onReceive: 开始搜索");
                isSearch = true ;
                startAnimation(getString(R.string.search_device_info));
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Log.e(TAG, "onReceive: 搜索结束");
                // Ignored while toConn is set. With no matches, discovery restarts while count is
                // below 3. count goes 0→1→2→3, so there are up to four runs in all, then noDevice
                // shows and count returns to 0. With matches the list is shown and count is reset.
                if(!toConn){
                    if(mDeviceEntries.size()==0){
                        if(count<3){
                            count++;
                            startDiscovery();
                        }else{
                            count = 0 ;
                            isSearch = false ;
                            noDevice();
                            Log.e(TAG, "onReceive: 未搜索到蓝牙");
                        }
                    }else{
                        count = 0 ;
                        isSearch = false ;
                        deviceListAdapter.setDeviceList(mDeviceEntries);
                    }

                }
            }
        }

    };

    /**
     * Matches by address string, so two BluetoothDevice objects with the same address count as
     * one. Returns null when absent; device must be non-null.
     */
    private synchronized DeviceEntry findEntry(BluetoothDevice device) {
        for (DeviceEntry entry : mDeviceEntries) {
            if (entry.device.getAddress().equals(device.getAddress())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Must run after ButterKnife.bind. The list created here is the one the adapter and every
     * later mDeviceEntries access share.
     */
    private void initView(){
        showDialog = new MessageShowDialog(this);
        mDeviceEntries = new ArrayList<DeviceEntry>();
        deviceListAdapter = new DeviceListAdapter(this,mDeviceEntries);
        btListView.setAdapter(deviceListAdapter);
        btListView.setOnItemClickListener(this);

    }

    /**
     * btn_conn ignores clicks while the BLE link is up. With a saved bleMac it reconnects GATT to
     * it with an 8-second timeout. Without one it searches, or prompts to enable Bluetooth when
     * BtSppConnect.isEnabled() is false. btn_search goes to settings when toBtSetting is set. next
     * finishes.
     */
    public void OnClick(View view){
        switch (view.getId()){
            case R.id.btn_conn:
                if(isBleConn) return;
                if(!TextUtils.isEmpty(bleMac)){
                    Log.e(TAG, "initEntry: 进行重新连接");
                    connectBt(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleMac));
                    startAnimation(getString(R.string.conn_device_info));
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2,8000);
                    return ;
                }
                if(BtSppConnect.getInstance().isEnabled()){
                    startDiscovery();
                }else{
                    openBlueTeeth();
                }
                break ;
            case R.id.btn_search:
                if(BtSppConnect.getInstance().isEnabled()){
                    if(toBtSetting){
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }else {
                        startDiscovery();
                    }
                }else{
                    openBlueTeeth();
                }
                break ;
            case R.id.next:
                finish();
                break ;
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Entries only hold devices with non-empty names (see ACTION_FOUND), so getName is
        // non-null below. Cancelling discovery here leaves isSearch as it was.
        DeviceEntry entry = (DeviceEntry) parent.getItemAtPosition(position);
        Log.e(TAG, "onItemClick: "+entry.device.getAddress()+"\n"+entry.device.getName() );
        if(mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // BLE entry: sppMac replaces the BLE address's first two characters with "F4", the inverse
        // of the "CB" mapping in the profile listener. GATT then connects with an 8-second
        // timeout. Neither address is written to preferences here.
        if(entry.device.getName().toUpperCase().contains("SVR268_BLE")){
            Constant.IS_SPP = false ;
            sppMac = "F4"+entry.device.getAddress().substring(2, entry.device.getAddress().length());
            bleMac = entry.device.getAddress();
            Log.e(TAG, "onItemClick: =========="+sppMac );
            connectBt(entry.device);
            startAnimation(getString(R.string.conn_device_info));
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2,8000);
        }else {
            // Classic entry: connects SPP directly and records its address as sppMac for the
            // button and auto-connect paths.
            Constant.IS_SPP = true ;
            BtSppConnect.getInstance().connectBt(entry.device) ;
            sppMac = entry.device.getAddress();
            startAnimation(getString(R.string.conn_device_info));
            // A timeout already pending is replaced by this connect's own.
            mHandler.removeMessages(1);
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2,10000);
        }
    }

    /**
     * Hides the list and the buttons and shows the status text with an animated ellipsis. Stopping
     * a running animation first lets it restart with the new text. The buttons stay hidden until
     * noDevice, stopAnimation or one of the other status screens shows them.
     */
    private void startAnimation(String text) {

        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        deviceStatus.setTextString(text+".","...");
        btnLayout.setVisibility(View.GONE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.startFadeInAnimation();
    }
    /**
     * btnConn appears only when an sppMac is known, even though btn_conn itself connects through
     * bleMac.
     */
    private void noDevice() {
        btListView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        deviceStatus.setText(getString(R.string.no_device));
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
        if(TextUtils.isEmpty(sppMac)){
            btnConn.setVisibility(View.GONE);
        }else{
            btnConn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same button rules as noDevice, with the connection-error text in place of the no-device one.
     */
    private void stopAnimation() {
        deviceStatus.setText(getString(R.string.device_conn_error));
        if (deviceStatus.isLoading()) {
            deviceStatus.stopFadeInAnimation();
        }
        btnLayout.setVisibility(View.VISIBLE);
        btnSearch.setText(getString(R.string.again_search_device));
        if(TextUtils.isEmpty(sppMac)){
            btnConn.setVisibility(View.GONE);
        }else{
            btnConn.setVisibility(View.VISIBLE);
        }

    }
    /**
     * ThreadMode.MAIN delivers events on the main thread, even those posted from GATT callback
     * threads. Status 1 only logs, 2 is a failure, 3 is a BLE failure or disconnect, and 4 is
     * connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt eventConnectBt){
        switch (eventConnectBt.status){
            case 1:
                //连接中
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break ;
            case 2:
                //连接失败
                Constant.isConnected = false ;
                isBleConn = false ;
                toConn = false ;
                disConnect();
                Tool.showToast(this,getString(R.string.device_conn_error));
                mHandler.removeMessages(2);
                stopAnimation();
                break ;
            case 3:
                // serviceDiscover posts this when discovery fails. bleMac is cleared only in
                // memory, so preferences keep the old value for the next onCreate. The error
                // screen is skipped while a classic connect runs.
                Log.e(TAG, "updateBtStatus: BLE连接失败或断开");
                disConnect();
                isBleConn = false ;
                mHandler.removeMessages(2);
                bleMac = "";
                if(!toConn){
                    stopAnimation();
                }
                break ;
            case 4:
                // sendEventMsg builds this event from the state alone. A 4 without a device entry
                // therefore comes from onDescriptorWrite, the GATT path.
                if(eventConnectBt.deviceEntry!=null){
                    if(eventConnectBt.deviceEntry.device.getName().contains(Constant.DEVICE_NAME)){
                        Log.e(TAG, "updateBtStatus: "+eventConnectBt.deviceEntry.state );
                        // The profile listener builds its entry with this state. It publishes the
                        // connection through Constant and closes the screen.
                        if(eventConnectBt.deviceEntry.state==BluzDeviceFactory.ConnectionState.SPP_CONNECTED){
                            Constant.isConnected = true ;
                            Constant.BT_DEVICE_MAC = eventConnectBt.deviceEntry.device.getAddress() ;
                            Constant.IS_SPP = true ;
                            mHandler.removeMessages(2);
                            finish();
                        }else if(eventConnectBt.deviceEntry.state==3){
                            isBleConn = false ;
                            Log.e(TAG, "updateBtStatus: A2DP断开连接" );
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2,4000);
                        }else if(eventConnectBt.deviceEntry.state==2){
                            Log.e(TAG, "updateBtStatus: A2DP正在连接" );
                            if(mBluetoothAdapter.isDiscovering()) {
                                count = 0 ;
                                isSearch = false ;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            toConn = true ;
                            startAnimation(getString(R.string.conn_device_info));
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2,8000);
                        }else if(eventConnectBt.deviceEntry.state==5){
                            isBleConn = false ;
                            toConn = true ;
                            if(mBluetoothAdapter.isDiscovering()) {
                                count = 0 ;
                                isSearch = false ;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            startAnimation(getString(R.string.pair_device_info));
                            mHandler.removeMessages(2);
                            mHandler.sendEmptyMessageDelayed(2,10000);
                        }else {
                            // Any other state marks toConn and shows the connecting animation
                            // without arming a timeout; a pending one is left in place.
                            toConn = true ;
                            if(mBluetoothAdapter.isDiscovering()) {
                                count = 0 ;
                                isSearch = false ;
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            startAnimation(getString(R.string.conn_device_info));
                        }
                    }
                }else {
                    // Marks the BLE link up and writes the fixed command through sendBtMsg, which
                    // writes nothing if no write characteristic was found. Message 1 follows 1.5 s
                    // later to switch to the classic connect.
                    Log.e(TAG, "updateBtStatus:ble连接成功");
                    mHandler.removeMessages(2);
                    isBleConn = true ;
                    sendBtMsg(Tool.HexCommandtoByte("AE 08 10 00 00 18 00 BF"));
                    mHandler.sendEmptyMessageDelayed(1,1500);
                }
                break ;
        }
    }

    /**
     * Set in onDestroy and checked by the profile listener.
     */
    boolean isDestroy = false ;
    /**
     * Only REQUEST_ENABLE_BT is handled. A cancelled result sets isCancel, so the next onResume
     * shows the off-screen; an OK result only logs, since the STATE_ON broadcast does the rest.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_ENABLE_BT){
            Log.e(TAG, "onActivityResult: ===="+resultCode);
            // 打开蓝牙成功
            if(resultCode==RESULT_OK)
            {
                Log.e(TAG, "onActivityResult: 同意打开蓝牙");

            }
            // 打开蓝牙失败
            else if(resultCode==RESULT_CANCELED)
            {
                Log.e(TAG, "onActivityResult: 取消打开蓝牙");
                isCancel = true ;
            }
        }
    }

    /**
     * Closes any previous GATT first so only one client is held, then connects with autoConnect
     * false. Callbacks run off the main thread. The chain is: connected → discoverServices →
     * serviceDiscover → descriptor write → event 4, and received data reaches dealReceOrder
     * through mHandler.post.
     */
    public void connectBt(BluetoothDevice dev) {


        final String address = dev.getAddress();
        Log.e(TAG, "connectBt: 正在连接"+address );
        disConnect();
        mBluetoothGatt = dev.connectGatt(MyApplication.getAppContext(), false,
                new BluetoothGattCallback() {

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                        int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // A non-success status is only logged and no event is sent. A failed
                        // attempt therefore ends through the message 2 timeout armed by the
                        // caller.
                        if (status == BluetoothGatt.GATT_SUCCESS){
                            if (newState == BluetoothGatt.STATE_CONNECTED){

                                Log.e(TAG,"蓝牙连接成功,开始搜索服务");
                                // Blocks the callback thread for 500 ms, then discovers services
                                // through mBluetoothGatt, the field connectBt assigned from
                                // connectGatt's return.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBluetoothGatt.discoverServices();
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.e(TAG,"BLE蓝牙连接断开STATE_DISCONNECTED");
                            }
                        }else{
                            Log.e(TAG,"onConnectionStateChange: ");
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        Log.e(TAG, "onServicesDiscovered: " );
                        serviceDiscover(gatt,status);
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicRead(gatt, characteristic, status);
                        // The hex string is taken on the callback thread, so the posted runnable
                        // does not read the characteristic later.
                        final String msg = Tool.bytesToHexString(characteristic.getValue());

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dealReceOrder(msg);
                            }
                        });

                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt,
                                                      BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        Log.e(TAG,"onCharacteristicWrite: "+characteristic.getUuid().toString());
                        // The write result is only logged; sendBtMsg does not wait for it.
                        if(status==BluetoothGatt.GATT_SUCCESS){
                            Log.e(TAG,"写入成功");
                        }else if(status==BluetoothGatt.GATT_FAILURE){
                            Log.e(TAG,"写入失败");
                        }else if(status==BluetoothGatt.GATT_WRITE_NOT_PERMITTED){
                            Log.e(TAG,"没权限");
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt,
                                                  BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);
                        Log.e(TAG,"onDescriptorWrite: ");
                        // Reaches updateBtStatus as a 4 with no device entry, which triggers the
                        // command write and the later switch to classic.
                        sendEventMsg(4);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt,
                                                        BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        //这里是读取从机主动上传的数据，在该回调函数哪里可以获取到
                        Log.e(TAG,"onCharacteristicChanged: "+"收到通知");
                        if(characteristic==null){
                            return ;
                        }
                        final String msg = Tool.bytesToHexString(characteristic.getValue());

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dealReceOrder(msg);
                            }
                        });

                    }

                });

    }

    /**
     * Runs on the main thread through mHandler.post and forwards the hex text as EventSendMsg type
     * 1 to other subscribers.
     */
    private void dealReceOrder(String message){
        Log.e(TAG, "dealReceOrder: 收到蓝牙信息"+message );
        EventBus.getDefault().post(new Event.EventSendMsg(1,message));
    }

    /**
     * disconnect followed by close releases the GATT client. Resetting write_service makes
     * serviceDiscover look the write characteristic up again on the next connection.
     * mBluetoothGatt keeps its reference until connectBt replaces it.
     */
    public  void disConnect() {

        if (mBluetoothGatt != null){
            Log.e(TAG,"disConnect: 断开ble");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            write_service = null;
        }
    }
    /**
     * mCharaNotification is set in serviceDiscover for notifications, and sendBtMsg writes through
     * mCharaWrite.
     */
    private BluetoothGattCharacteristic mCharaNotification;
    private BluetoothGattCharacteristic mCharaWrite;
    private BluetoothGattCharacteristic mCharaRead;
    /**
     * Runs on the GATT callback thread. On success it resolves both services, enables
     * notifications and writes the descriptor. On failure it posts event 3, which closes GATT.
     */
    private void serviceDiscover(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {//设备连接成功，搜索设备提供的服务
            notify_service = mBluetoothGatt.getService(mUUIDService_notify);

            // The write service and characteristic are looked up once for each connection
            // (disConnect clears write_service), while the notify characteristic is looked up again
            // every time.
            if (write_service == null) {
                write_service = mBluetoothGatt.getService(mUUIDService_write);

                mCharaWrite = write_service.getCharacteristic(write);
                Log.e(TAG,"serviceDiscover: 写特征");
            }
            mCharaNotification = notify_service.getCharacteristic(notify);
            Log.e(TAG, "serviceDiscover：通知UUID =="+mCharaNotification.getUuid().toString());

            //这里是作用是开启notification服务，否则app收不到硬件发来的信息
            boolean isEnableNotification =  mBluetoothGatt.setCharacteristicNotification(mCharaNotification , true);
            Log.e(TAG, "设备notification服务===" + isEnableNotification);

            // The notify characteristic's configuration descriptor is written with
            // ENABLE_NOTIFICATION_VALUE. The write completes asynchronously in onDescriptorWrite.
            UUID notifyconfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            final BluetoothGattDescriptor descriptor = mCharaNotification .getDescriptor(notifyconfig);
            boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean  descriptorWritten = mBluetoothGatt.writeDescriptor(descriptor);
            Log.e(TAG, "--valueSet---" + valueSet + "--descriptorWritten--" + descriptorWritten);

            //软件认为已经可以与硬件进行通信了
            Log.e(TAG, "serviceDiscover: 已连接蓝牙"+mBluetoothGatt.getDevice().getAddress());
            // Event 4 follows in onDescriptorWrite, once the descriptor write is done.

        }else{
            Log.e(TAG, "设备连接服务失败，不能通讯，请重新连接"+status);
            sendEventMsg(3);
        }

    }

    /**
     * Posted from GATT callback threads; EventBus hands it to updateBtStatus on the main thread.
     */
    private void sendEventMsg(int state) {
        EventBus.getDefault().post(new Event.EventConnectBt(state));
    }

    /**
     * Bytes are dropped before a connection has found its write characteristic. The write type
     * follows the characteristic's properties: NO_RESPONSE when it advertises that, otherwise the
     * default acknowledged write.
     */
    public void sendBtMsg(byte[] value){

        if (mCharaWrite == null ||mBluetoothGatt ==null ) {
            return;
        }

        int properties = mCharaWrite.getProperties();
        if((properties&BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)>0){
            Log.e(TAG, "sendBtMsg: ==1" );
            mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }else{
            Log.e(TAG, "sendBtMsg: ==2" );
            mCharaWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        Log.e(TAG, "sendBtMsg: 发送指令"  );
        mCharaWrite.setValue(value);
        mBluetoothGatt.writeCharacteristic(mCharaWrite);
    }

    /**
     * Back returns false without calling super, so the activity never starts tracking the key and
     * its default back action is not taken. The screen is left only through finish, from the next
     * button or an SPP-connected event; other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return false ;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Requests every listed permission not yet granted, with request code 1. On Android 6 and
     * later it then requests coarse location again on its own if that is still ungranted, also
     * with code 1. When everything is granted it does nothing.
     */
    private void initPermission() {
        String[] permissions = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_PHONE_STATE
        };

        List<String> mPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm))
                mPermissionList.add(perm);
        }
        String[] permissionList = new String[mPermissionList.size()];
        if (!mPermissionList.isEmpty()) {//存在未授予的权限时才申请
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(permissionList), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }
    /**
     * Counts denials of the storage permission. It is never reset, so re-requests stop for this
     * activity's lifetime.
     */
    int permissionCount = 0 ;
    /**
     * Only the storage-write result is acted on. A grant creates files through
     * FileUtils.CreateFile. A denial re-runs initPermission while permissionCount stays below 4:
     * after the first, second and third denial, but not after the fourth.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED ){
                        Log.e(TAG, "读写权限打开");
                        FileUtils.CreateFile();
                    }else {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount ++;
                        if(permissionCount<4){
                            initPermission();
                        }else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears isScan and stops discovery while the screen is not in front; the next onResume
     * restarts the flow.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Constant.isScan = false ;
        if(mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * isDestroy stops a late headset callback from opening I/O. All three handler messages are
     * removed so no delayed timeout or classic switch runs afterward. GATT is closed, the headset
     * proxy is released, and EventBus is unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroy = true ;
        unregisterReceiver(mReceiver);
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        disConnect();
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        EventBus.getDefault().unregister(this);
    }
}
