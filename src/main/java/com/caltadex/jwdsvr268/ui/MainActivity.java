/*
 * Serves as the app's main screen and as the hub that keeps a Bluetooth recorder connected while
 * the user switches between recording, real-time translation and file-list tabs. Broadcasts, a
 * phone-state listener, the SPP connector and the headset profile proxy all feed one Handler,
 * whose numbered messages run the delayed steps such as initialising headset audio, polling for it
 * and ending loading timeouts. Flags in Constant, together with isSuccess, init and state, are
 * shared by all of these paths and decide whether recording starts, pauses or resumes. A one-shot
 * location fix and a downloaded recognition config run beside this when the network comes up.
 * onDestroy undoes what onCreate registered.
 */
package com.caltadex.jwdsvr268.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.DeviceEntry;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.impl.Config;
import com.caltadex.jwdsvr268.manager.OkHttpManager;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.speech.Logger;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.HttpUtile;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.caltadex.jwdsvr268.ui.fragment.File2Fragment;
import com.caltadex.jwdsvr268.ui.fragment.RealTranFragment;
import com.caltadex.jwdsvr268.ui.fragment.RecordingFragment;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts three tab fragments in main_content and owns every Bluetooth, phone-call, location and
 * broadcast callback that drives recording; most decisions read or write static flags in Constant,
 * so other screens see the same state.
 */
public class MainActivity extends FragmentActivity {
    final String TAG = "MainActivity";
    /**
     * Views injected by ButterKnife.bind in onCreate; each tab has a text label, an icon and a
     * clickable container whose colours mark the selected tab.
     */
    @BindView(R.id.main_content)
    FrameLayout mainContent;
    @BindView(R.id.recording)
    TextView recording;
    @BindView(R.id.img_recording)
    ImageView imgRecording;
    @BindView(R.id.main_recording)
    LinearLayout mainRecording;
    @BindView(R.id.tranFile)
    TextView tranFile;
    @BindView(R.id.img_tranFile)
    ImageView imgTranFile;
    @BindView(R.id.main_tranFile)
    LinearLayout mainTranFile;
    @BindView(R.id.recordFile)
    TextView recordFile;
    @BindView(R.id.img_recordFile)
    ImageView imgRecordFile;
    @BindView(R.id.main_recordFile)
    LinearLayout mainRecordFile;
    @BindView(R.id.recordMy)
    TextView recordMy;
    @BindView(R.id.img_recordMy)
    ImageView imgRecordMy;
    @BindView(R.id.main_recordMy)
    LinearLayout mainRecordMy;
    /**
     * Created once in initView and reused; the add*Fragment methods only attach a fragment the
     * first time it is shown.
     */
    private RecordingFragment recordingFragment;
    private RealTranFragment realTranFragment;
    private File2Fragment fileFragment;

    /**
     * Registered in initReceiver and unregistered at the end of onDestroy.
     */
    private MainReceiver mMainReceiver;
    /**
     * Both dialogs are created in initView, so any callback that uses them assumes onCreate has
     * already run.
     */
    private LoadingDialog loadingDialog;
    private MessageDialog messageDialog;
    //蓝牙
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Resolved from Constant.BT_DEVICE_MAC inside onServiceConnected; startBtVoice and stopBtVoice
     * act only when its name contains Constant.DEVICE_NAME.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Headset profile proxy obtained through getProfileProxy; kept so initBt can replay
     * onServiceConnected without asking again, and cleared in onServiceDisconnected.
     */
    private BluetoothHeadset mBluetoothHeadset;
    //定位
    public AMapLocationClient mLocationClient = null;
    /**
     * Built in initLocation as a single, high-accuracy request that waits for the latest fix.
     */
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Receives each fix requested through mLocationClient.startLocation, from initLocation, the
     * network broadcast, the location-settings result or a granted location permission.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // On success it stores a short address in Constant.city and reports coordinates; for
            // example city "A", district "B", street "C" and number "7" give Constant.city "ABC7".
            // Other parts of the class retry location only while Constant.city is empty, so a
            // success stops those retries.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    String province = amapLocation.getProvince();
                    String city = amapLocation.getCity();
                    String district = amapLocation.getDistrict();
                    String street = amapLocation.getStreet();
                    String streetNum = amapLocation.getStreetNum();
                    Log.e(TAG, "onLocationChanged: 定位成功" + province + city + district + street + streetNum);
                    Constant.city = city + district + street + streetNum;
                    double lon = amapLocation.getLongitude();
                    double lat = amapLocation.getLatitude();
                    String deviceName = SharedPreferencesUtils.getDeviceName();
                    // Coordinates are uploaded with the saved device name only once a device name
                    // has been stored; otherwise the fix is only kept locally.
                    if (!TextUtils.isEmpty(deviceName)) {
                        HttpUtile.getAddress(getString(R.string.app_name), deviceName, "android", lon, lat);
                    }
                } else {
                    // A failed fix asks again for any permissions still missing before checking
                    // whether the failure was a permission error.
                    initPermission();
                    Log.e(TAG, "location Error, ErrCode:" + "定位错误" + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    // For a permission failure the user is also offered the system location
                    // settings, but only when the GPS provider is off (see openLocation).
                    if (amapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION) {
                        openLocation();
                    }
                }
            }
        }
    };
    /**
     * Single queue for the delayed Bluetooth steps; every path that arms a message first removes
     * the pending copy of the same what, so repeated triggers restart its delay instead of
     * stacking.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message numbers: 0 resumes work after a call, 1 initialises headset audio, 2 asks
            // the user to open phone audio, 3 ends a loading dialog after a timeout, 5 and 103
            // forward connector state as events, 100 polls until headset audio is ready, 101
            // starts the voice channel if it is not open.
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://挂断电话后恢复蓝牙录音
                    // Work resumes only while the device is still connected; the voice channel is
                    // reopened first so speech or recording has Bluetooth audio to use.
                    if (Constant.isConnected) {
                        Log.e(TAG, "handleMessage: 挂断电话正在录音");
                        startBtVoice();
                        if (Constant.isSpeech) {//正在语音识别
                            sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_REC"));
                        } else if (Constant.isRecord && AudioFileFunc.recordStatus == 2) {//录音已暂停
                            Log.e(TAG, "handleMessage: 挂掉电话继续录音");
                            AudioRecordFunc.getInstance().startRecord();
                        }
                    }
                    break;
                case 1://打开初始化蓝牙录音
                    // Clearing init lets a later SPP_CONNECTED report from message 103 schedule
                    // initialisation again.
                    init = false;
                    Log.e(TAG, "handleMessage: 连接成功去初始化蓝牙录音");
                    initBt();
                    break;
                case 2://判断hfp是否打开
                    loadingDialog.dismiss();
                    sendBroadcast(new Intent("com.caltadex.jwdsvr268.TO_OPEN_AUDIO"));
                    break;
                case 3://超时
                    Log.e(TAG, "handleMessage: 超时");
                    loadingDialog.dismiss();
                    break;
                case 5:
                    if (msg.obj != null) {
                        EventBus.getDefault().post(new Event.EventConnectBt(5, (DeviceEntry) msg.obj));
                    }
                    break;
                case 100://判断bt的音频是否连接成功
                    // Polls every 200 ms: each tick re-runs initBt until onServiceConnected sets
                    // isSuccess or finds phone audio missing and sets Constant.noAudio. For
                    // example, START_VOICE before audio is ready posts 100 after 200 ms, and ticks
                    // repeat until one of the two flags turns true.
                    if (isSuccess || Constant.noAudio) {
                        loadingDialog.dismiss();
                    } else {
                        handler.sendEmptyMessageDelayed(100, 200);
                        initBt();
                    }
                    break;
                case 101:
                    if (!Constant.isHfp) {
                        Log.e(TAG, "handleMessage: 101");
                        startBtVoice();
                    }
                    break;
                case 103:
                    if (msg.obj != null) {
                        EventBus.getDefault().post(new Event.EventConnectBt(4, (DeviceEntry) msg.obj));
                        // The first SPP_CONNECTED report shows a loading dialog, cancels a pending
                        // post-call resume, initialises headset audio after 3 s and ends the
                        // loading dialog after 5 s if nothing else dismisses it; init blocks a
                        // second report from doing this again.
                        if (((DeviceEntry)msg.obj).state == BluzDeviceFactory.ConnectionState.SPP_CONNECTED && !init){
                            init = true;
                            loadingDialog.showLoading(getString(R.string.app_init));
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(1, 3000);
                            handler.sendEmptyMessageDelayed(3, 5000);
                        }
                    }else {
                        Log.e(TAG, "handleMessage: BLE连接成功");
                        sendEventMsg(4);
                    }

                    break;
            }
        }
    };
    /**
     * Registered in initReceiver for call-state changes and unregistered in onDestroy.
     */
    private TelephonyManager mTelephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Last headset connection state seen, written by onServiceConnected and by the headset
     * connection broadcast; TO_OPEN_AUDIO compares it with STATE_CONNECTED before prompting.
     */
    int state;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before initView styles them, and initView creates
        // the dialogs before the receivers and listeners that may show them are registered. The
        // handler is handed to the SPP connector before any broadcast can reinitialise it.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setFitsSystemWindows(true);
        // Lets the screen appear over the lock screen and wake the display, which the Bluetooth
        // callbacks rely on when they bring the app to the front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initPermission();
        FileUtils.CreateFile();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BtSppConnect.getInstance().initSppConnect(this, handler);
        initView();
        initReceiver();

        //定位
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        initLocation();

        // With no device connected yet, the scan screen opens on top so the user can pick one.
        if (!Constant.isConnected) {
            startActivity(new Intent(this, ScanBtActivity2.class));
        }
    }

    @Override
    protected void onResume() {
        // isResume is static, so the REFRESH_FILE_LIST broadcast can tell whether this screen is
        // in the foreground.
        super.onResume();
        isResume = true;
        Log.e(TAG, "onResume: ");
    }

    /**
     * Configures a one-shot, high-accuracy fix that waits for the latest result, then starts it
     * only when coarse location is granted; without that permission it returns, and the permission
     * result handler starts the fix later.
     */
    private void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(this);
        //设置定位监听
        mLocationClient.setLocationListener(mLocationListener);
        //设置定位参数
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setOnceLocation(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocationLatest(true);
        mLocationClient.setLocationOption(mLocationOption);

        // Runtime permission checks exist only from API 23; earlier versions start the fix
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "startRecord: 没定位权限");
                return;
            }
        }
        mLocationClient.startLocation();
    }

    private void openLocation() {
        // Only a disabled GPS provider triggers the dialog; its button opens location settings
        // with request code 0, which onActivityResult handles by retrying the fix.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            messageDialog.show(getString(R.string.open_location_info), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }
            });
        }
    }

    /**
     * Reuses the cached proxy by calling the listener directly, so the connection check runs at
     * once; without a proxy, getProfileProxy answers later through mProfileListener.
     */
    private void initBt() {
        Log.e(TAG, "initBt: 初始化蓝牙录音" );
        if (mBluetoothHeadset != null) {
            mProfileListener.onServiceConnected(BluetoothProfile.HEADSET, mBluetoothHeadset);
            return;
        }
        mBluetoothAdapter.getProfileProxy(MyApplication.getAppContext(),
                mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * Collects app-internal actions, Bluetooth ACL, adapter, headset and SCO changes, and
     * connectivity changes into one receiver, then starts listening for call-state changes.
     */
    private void initReceiver() {
        mMainReceiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.jwdsvr268.REFRESH_FILE_LIST");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction("com.caltadex.jwdsvr268.START_VOICE");
        filter.addAction("com.caltadex.jwdsvr268.START_VOICE_ERROR");
        filter.addAction("com.caltadex.jwdsvr268.STOP_VOICE");
        filter.addAction("com.caltadex.jwdsvr268.TO_OPEN_AUDIO");
        filter.addAction("com.caltadex.jwdsvr268.WRITE_FILE_START");
        filter.addAction("com.caltadex.jwdsvr268.WRITE_FILE_END");
        filter.addAction("init_spp_devices");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mMainReceiver, filter);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Checks whether the saved device is connected on the headset profile and sets the audio flags
     * from that result.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.e(TAG, "onServiceConnected: ==========" + profile);
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // Without a saved device address nothing is checked, and message 100 keeps
                // polling.
                if (!TextUtils.isEmpty(Constant.BT_DEVICE_MAC)) {
                    mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Constant.BT_DEVICE_MAC);
                    state = mBluetoothHeadset.getConnectionState(mBluetoothDevice);
                    Log.e(TAG, "onServiceConnected: " + state);
                    // A connected headset clears the no-audio flag, cancels the message-3 timeout
                    // and closes both dialogs before any voice channel is opened.
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        Log.e(TAG, "bluetooth headset connected");
                        Log.e(TAG, "onServiceConnected: 蓝牙录音是否打开" + mBluetoothHeadset.isAudioConnected(mBluetoothDevice) + "===" + MyApplication.getInstance().getSco());
                        Constant.noAudio = false;
                        handler.removeMessages(3);
                        messageDialog.dismiss();
                        loadingDialog.dismiss();
                        // Only the first success runs this block: it waits 500 ms on the callback
                        // thread, stops voice recognition, and reopens the channel after another
                        // 200 ms when speech or recording is in progress. Later calls only refresh
                        // the flags.
                        if (!isSuccess) {
                            isSuccess = true;
                            Log.e(TAG, "onServiceConnected: ========第一次关闭蓝牙录音");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                            if (Constant.isSpeech || Constant.isRecord) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                startBtVoice();
                            }
                        }
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
                        if (Constant.isConnected) {//手机音频未打开
                            Constant.noAudio = true;
                            toBtSetting();
                        }
                    } else {//手机音频未打开
                        Log.e(TAG, "onServiceConnected: 未打开蓝牙手机音频");
                        Constant.noAudio = true;
                    }
                } else {
                    Log.e(TAG, "onServiceConnected: 设备未连接");
                }
            }
        }

        // Dropping the proxy makes startBtVoice and stopBtVoice return early, and makes the next
        // initBt request a new proxy.
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.e(TAG, "onServiceDisconnected: 蓝牙耳机断开");
                mBluetoothHeadset = null;
            }
        }
    };
    //上次按返回键的时间
    long exitTime;
    //录音
    private AudioManager mAudioManager = null;
    //蓝牙录音是否初始化成功
    boolean isSuccess = false;
    /**
     * isSuccess turns true the first time onServiceConnected finds the headset connected and false
     * again on disconnect or adapter off; init stays true from the first SPP_CONNECTED report
     * until message 1 runs, and while it is true headset connection broadcasts are ignored.
     */
    boolean init = false;//防止二次初始化音频

    /**
     * Only the recording fragment is attached at start; the other two are created here but
     * attached on first selection by their add methods.
     */
    private void initView() {

        recordingFragment = new RecordingFragment();
        realTranFragment = new RealTranFragment();
        fileFragment = new File2Fragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_content, recordingFragment);
        ft.show(recordingFragment);
        ft.hide(realTranFragment);
        ft.hide(fileFragment);
        ft.commit();
        // The selected tab gets white text and main_bg_color3, the others no_selected_textColor
        // and main_bg_color1; each add method below repeats this pattern for its own tab.
        recording.setTextColor(ContextCompat.getColor(this, R.color.white));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));

        messageDialog = new MessageDialog(this);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * Posts a connect event that carries only a flag: 2 follows a disconnect or adapter off, 4
     * follows a connect report without device data.
     */
    private void sendEventMsg(int flag){
        EventBus.getDefault().post(new Event.EventConnectBt(flag));
    }

    /**
     * Click handler for the three tab containers; main_recordMy has no case, so clicks on it do
     * nothing here.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.main_tranFile:
                addTranFragment();
                break;
            case R.id.main_recording:
                addRecordFragment();
                break;
            case R.id.main_recordFile:
                addFileFragment();
                break;
        }
    }

    //开启蓝牙录音
    public void startBtVoice() {
        // Opens the headset voice-recognition channel only when SCO off call is supported, a proxy
        // exists and the saved device's name contains Constant.DEVICE_NAME. Constant.isHfp stores
        // the call's result, so a failed start can be retried later; a successful start shows
        // loading and arms a 3 s message-100 check.
        if (mAudioManager != null && !mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "系统不支持蓝牙录音");
            return;
        }
        if (mBluetoothHeadset == null) {
            Log.e(TAG, "startBtVoice: 蓝牙耳机对象null");
            return;
        }
        if (mBluetoothDevice != null && !TextUtils.isEmpty(mBluetoothDevice.getName()) && mBluetoothDevice.getName().contains(Constant.DEVICE_NAME)) {
            if (!Constant.isHfp) {
                Constant.isHfp = mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
                Log.e(TAG, "startBtVoice: 开启蓝牙通道" + Constant.isHfp);
                if (Constant.isHfp) {
                    loadingDialog.showLoading(getString(R.string.loading_init));
                    handler.removeMessages(100);
                    handler.sendEmptyMessageDelayed(100, 3000);
                }
            }
        }
    }

    //关闭蓝牙录音通道
    public void stopBtVoice() {
        // Mirror of startBtVoice with the same three guards; it closes the channel and clears
        // Constant.isHfp only when the flag says the channel is open.
        if (mAudioManager != null && !mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "系统不支持蓝牙录音");
            return;
        }
        if (mBluetoothHeadset == null) {
            Log.e(TAG, "蓝牙耳机对象null");
            return;
        }
        if (mBluetoothDevice != null && !TextUtils.isEmpty(mBluetoothDevice.getName()) && mBluetoothDevice.getName().contains(Constant.DEVICE_NAME)) {
            if (Constant.isHfp) {
                mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                Constant.isHfp = false;
                Log.e(TAG, "startBtVoice: 关闭蓝牙通道" );
            }
        }
    }

    /**
     * 录音视图
     */
    private void addRecordFragment() {
        // Attaches the fragment on first use, shows it and hides the other two in one transaction,
        // then applies the selected-tab colours.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!recordingFragment.isAdded()) {
            ft.add(R.id.main_content, recordingFragment);
        }
        ft.show(recordingFragment);
        ft.hide(realTranFragment);
        ft.hide(fileFragment);
        ft.commit();
        recording.setTextColor(ContextCompat.getColor(this, R.color.white));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
    }

    /**
     * Public so other code can switch to the translation tab; it uses the same show/hide pattern
     * as the other tabs.
     */
    public void addTranFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!realTranFragment.isAdded()) {
            ft.add(R.id.main_content, realTranFragment);
        }
        ft.hide(recordingFragment);
        ft.show(realTranFragment);
        ft.hide(fileFragment);
        ft.commit();
        recording.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.white));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
    }

    /**
     * 录音列表视图
     */
    private void addFileFragment() {
        // Also called from the REFRESH_FILE_LIST broadcast while the activity is resumed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!fileFragment.isAdded()) {
            ft.add(R.id.main_content, fileFragment);
        }
        ft.hide(recordingFragment);
        ft.hide(realTranFragment);
        ft.show(fileFragment);
        ft.commit();
        recording.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        tranFile.setTextColor(ContextCompat.getColor(this, R.color.no_selected_textColor));
        recordFile.setTextColor(ContextCompat.getColor(this, R.color.white));
        mainRecording.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainTranFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color1));
        mainRecordFile.setBackground(ContextCompat.getDrawable(this, R.color.main_bg_color3));
    }

    /**
     * Replaces the content area and puts the fragment on the back stack under its tag; when a
     * fragment with that tag already exists, the call does nothing.
     */
    public void showFragment(Fragment targetFragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            fm.beginTransaction().replace(R.id.main_content, targetFragment, tag).addToBackStack(tag).commit();
        }

    }

    /**
     * Dismisses any open message dialog first so only this prompt is visible; its positive button
     * opens Bluetooth settings with request code 1.
     */
    private void toBtSetting() {
        messageDialog.dismiss();
        messageDialog.show("", getString(R.string.to_open_a2dp), false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                messageDialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 returns from Bluetooth settings and retries headset setup only while audio is
        // still marked missing; code 0 returns from location settings and retries the fix only
        // when GPS is now on, no address is stored yet and the network is up.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Log.e(TAG, "onActivityResult: 返回app==" + requestCode + "===" + Constant.noAudio);
            if (Constant.noAudio) {
                initBt();
            }
        } else if (requestCode == 0) {
            Log.e(TAG, "onActivityResult: 定位==" + resultCode);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.e(TAG, "onActivityResult: 打开了定位");
                if (TextUtils.isEmpty(Constant.city) && Tool.isNetworkConnected(this)) {
                    Log.e(TAG, "onReceive: 重新定位");
                    // Uses the existing client when there is one; otherwise initLocation builds it
                    // and checks the permission.
                    if (mLocationClient != null) {
                        mLocationClient.startLocation();
                    } else {
                        initLocation();
                    }
                }
            }
        }
    }

    public class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles every action registered in initReceiver by comparing it with each case in
            // turn; each branch changes shared flags, dialogs or handler messages.
            String action = intent.getAction();
            Log.e(TAG, "onReceive: 广播" + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // When a usable network appears, the location fix is retried if no address is
                // stored, and the recognition config is fetched on a new thread.
                if (netInfo != null && netInfo.isAvailable()) {
                    if (TextUtils.isEmpty(Constant.city)) {
                        Log.e(TAG, "onReceive: 网络打开重新定位");
                        if (mLocationClient != null) {
                            mLocationClient.startLocation();
                        } else {
                            initLocation();
                        }
                    }
                    new Thread(new GetRecConfig()).start();
                }
            } else if ("com.caltadex.jwdsvr268.START_VOICE".equals(action)) {
                Log.e(TAG, "onReceive: 打开蓝牙录音"+isSuccess);
                //启动蓝牙录音
                if (isSuccess) {
                    if (!Constant.isHfp) {
                        loadingDialog.showLoading(getString(R.string.loading_init));
                        handler.removeMessages(100);
                        handler.sendEmptyMessageDelayed(100, 2000);
                    }
                    startBtVoice();
                } else {
                    Log.e(TAG, "onReceive: " + Constant.noAudio);
                    if (Constant.isConnected && !Constant.noAudio) {
                        loadingDialog.showLoading(getString(R.string.loading_init));
                        handler.removeMessages(100);
                        handler.sendEmptyMessageDelayed(100, 200);
                        Log.e(TAG, "onReceive: 正在初始化audio");
                    }
                }
            } else if ("com.caltadex.jwdsvr268.START_VOICE_ERROR".equals(action)) {
                Tool.showToast(MainActivity.this, getString(R.string.sd_card_full));
            } else if ("com.caltadex.jwdsvr268.STOP_VOICE".equals(action)) {
                Log.e(TAG, "onReceive: 关闭蓝牙录音");
                stopBtVoice();
            } else if ("com.caltadex.jwdsvr268.TO_OPEN_AUDIO".equals(action)) {
                Log.e(TAG, "onReceive: 手机音频没打开");
                // Prompts only while connected and the last known headset state is not connected;
                // message 2 sends this action after dismissing the loading dialog.
                if (Constant.isConnected && state != BluetoothHeadset.STATE_CONNECTED) {
                    toBtSetting();
                }
            } else if ("init_spp_devices".equals(action)) {
                Log.e(TAG, "onReceive: =====蓝牙初始化====");
                // An existing connector is released before initSppConnect so the same connection
                // is not set up twice.
                if (BtSppConnect.getInstance().getmBluzConnector() != null) {
                    Log.e(TAG, "onReceive: 销毁 spp数据");
                    BtSppConnect.getInstance().release();
                }
                BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
            } else if ("com.caltadex.jwdsvr268.REFRESH_FILE_LIST".equals(action)) {
                // Switching tabs is skipped while paused, so a background refresh does not change
                // the visible tab.
                if (isResume) {
                    addFileFragment();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                //对广播进行解析
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = remoteDevice.getAddress();
                Log.e(TAG, "收到蓝牙断开广播:" + address + "==" + Constant.BT_DEVICE_MAC);

                // Only the saved device counts: its disconnect clears the success, SPP and
                // voice-channel flags, releases the connector, posts event 2 and, from the
                // background, brings the app forward and wakes the screen.
                if (!TextUtils.isEmpty(Constant.BT_DEVICE_MAC) && address.equals(Constant.BT_DEVICE_MAC)) {
                    Log.e(TAG, "蓝牙断开");
                    messageDialog.dismiss();
                    loadingDialog.dismiss();
                    isSuccess = false;
                    Constant.sppConn = false;
                    Constant.isHfp = false;
                    BtSppConnect.getInstance().release();
                    sendEventMsg(2);
                    if (!Constant.isForeground) {
                        Log.e(TAG, "onReceive: 锁屏");
                        Tool.setTopApp(MainActivity.this);
                        Tool.wakeUpAndUnlock();
                    }
                } else {
                    Log.e(TAG, "断开其他蓝牙，不处理...");
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                //对广播进行解析
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = remoteDevice.getAddress();
                String name = remoteDevice.getName();
                String mac = SharedPreferencesUtils.getSppMac();
                Log.e(TAG, "onReceive: 蓝牙连接成功" + name + "===" + address + "==" + mac);
                // Acts only when an SPP address is saved, the event has an address and no device
                // is connected yet; a matching address marks SPP as connected.
                if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(address) && !Constant.isConnected) {
                    if (mac.equals(address)) {
                        Constant.sppConn = true;
                        if (!Constant.isForeground) {
                            Log.e(TAG, "onReceive: 锁屏");
                            Tool.setTopApp(MainActivity.this);
                            Tool.wakeUpAndUnlock();
                        }
                        // Unless a scan is already running, the connector is reset and the scan
                        // screen is opened to finish reconnecting.
                        if (!Constant.isScan) {
                            Log.e(TAG, "onReceive: 断开回连");
                            BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
                            startActivity(new Intent(MainActivity.this, ScanBtActivity2.class));
                        }
                    }
                }
            } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                // SCO state changes are only logged; nothing in this class changes state because
                // of them.
                int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

                switch (audioState) {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Log.e(TAG, "sco打开成功" + MyApplication.getInstance().getSco());
                        break;

                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Log.e(TAG, "sco state:SCO_AUDIO_STATE_CONNECTING");
                        break;

                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Log.e(TAG, "关闭SCO" + MyApplication.getInstance().getSco());

                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "STATE_ON 手机蓝牙开启");
                        boolean hasPair = false;
                        // Reconnection starts only if a bonded device's upper-cased name contains
                        // Constant.DEVICE_NAME; otherwise the receiver returns without touching
                        // the connector.
                        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                            if (!TextUtils.isEmpty(device.getName()) && device.getName().toUpperCase().contains(Constant.DEVICE_NAME)) {
                                hasPair = true;
                                break;
                            }
                        }
                        if (!hasPair) {
                            Log.e(TAG, "onReceive: 没有SVR268配对");
                            return;
                        }
                        BtSppConnect.getInstance().initSppConnect(MainActivity.this, handler);
                        if (!Constant.isForeground) {
                            Log.e(TAG, "onReceive: APP在后台回连 置位前台");
                            Tool.setTopApp(MainActivity.this);
                            Tool.wakeUpAndUnlock();
                        }
                        if (!Constant.isScan) {
                            Log.e(TAG, "onReceive: 重新初始化");
                            startActivity(new Intent(MainActivity.this, ScanBtActivity2.class));
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "STATE_OFF 手机蓝牙关闭");
                        // Adapter off resets every audio and SPP flag and isSuccess, so the next
                        // connection repeats the full headset setup; the connector is released
                        // only if a device was connected.
                        Constant.isHfp = false;
                        Constant.noAudio = true;
                        Constant.sppConn = false;
                        isSuccess = false;
                        loadingDialog.dismiss();
                        if (Constant.isConnected) {
                            BtSppConnect.getInstance().release();
                            sendEventMsg(2);
                        }
                        break;
                    default:
                        break;
                }

            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                //得到连接状态的方式，当连上设备或者失去连接时会触发这个回调
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = remoteDevice.getName();
                // The state is read from the adapter's headset profile rather than from the
                // broadcast, and is acted on only for a device whose name matches, while connected
                // and while init is false.
                int connectionState = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                Log.e(TAG, "onReceive: ==================" + connectionState + "==" + name);
                if (!TextUtils.isEmpty(name) && name.toUpperCase().contains(Constant.DEVICE_NAME)
                        && Constant.isConnected && !init) {
                    Log.e(TAG, "onReceive: ==" + connectionState + "==" + name);
                    state = connectionState;
                    handler.removeMessages(2);
                    // Connected: dialogs close and message 1 runs after 1.5 s; removing the
                    // pending copy first means bursts of broadcasts cause one initialisation.
                    if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
                        Log.e(TAG, "onReceive: hfp========");
                        messageDialog.dismiss();
                        loadingDialog.dismiss();
                        Constant.noAudio = false;
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 1500);
                    } else if (connectionState == BluetoothHeadset.STATE_DISCONNECTING) {
                        Log.e(TAG, "onReceive: hfp没打开");
                        if (Constant.isConnected) {
                            if (Constant.isSpeech) {//正在语音识别
                                sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_REC2"));
                            }
                            if (Constant.isRecord) {
                                BtSppConnect.getInstance().sendBtMsg(Tool.HexCommandtoByte("AE 08 02 00 00 0A 00 BF"));
                            }
                            Constant.noAudio = true;
                            toBtSetting();
                            initBt();
                        }
                    } else if (connectionState == BluetoothHeadset.STATE_CONNECTING) {
                        if (Constant.isConnected) {
                            Constant.noAudio = true;
                            loadingDialog.showLoading(getString(R.string.loading_init));
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 1500);
                        }
                    }
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                //得到Audio连接状态的方式，当连上设备或者失去连接时会触发这个回调
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                // Constant.isHfp follows the headset audio state: connecting audio ends loading
                // and cancels pending checks 100 and 101, and any other state marks the channel
                // closed so startBtVoice may open it again.
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.e("==============", "开始蓝牙语音识别");
                    loadingDialog.dismiss();
                    handler.removeMessages(100);
                    handler.removeMessages(101);
                    Constant.isHfp = true;
                } else {
                    Constant.isHfp = false;
                    Log.e("==============", "未打开蓝牙语音识别");
                }
            } else if (action.equals("com.caltadex.jwdsvr268.WRITE_FILE_START")) {
                // Saving a file shows loading with an 8 s safety timeout through message 3;
                // WRITE_FILE_END cancels the timeout and closes the dialog.
                loadingDialog.showLoading(getString(R.string.save_audio_file));
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 8000);
            } else if (action.equals("com.caltadex.jwdsvr268.WRITE_FILE_END")) {
                handler.removeMessages(3);
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Pauses recognition or recording while a call is off-hook and resumes them through handler
     * message 0 after hang-up.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The state parameter here is the call state and hides the activity's headset state
            // field within this method.
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(TAG, "未打电话或挂断电话");
                    // IDLE also arrives with no call, so Constant.isPhone makes resume happen only
                    // after a call set it; the 1 s delay runs before message 0 reopens the
                    // channel.
                    if (Constant.isPhone) {
                        Constant.isPhone = false;
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: // 响铃状态
                    Log.e(TAG, "响铃:" + incomingNumber);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(TAG, "接听");
                    // Speech is stopped by broadcast, while a plain recording is paused so message
                    // 0 can resume it from the paused state.
                    Constant.isPhone = true;
                    if (Constant.isSpeech) {//正在语音识别
                        sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_REC"));
                    } else if (Constant.isRecord) {//正在录音
                        AudioRecordFunc.getInstance().pauseRecord();
                    }
                    break;
            }
        }
    }

    /**
     * Downloads the recognition settings from Constant.recurl; it runs on its own thread, started
     * from the network broadcast.
     */
    class GetRecConfig implements Runnable {
        @Override
        public void run() {
            OkHttpManager.get(Constant.recurl, new OkHttpManager.ResultCallback() {
                @Override
                public void onSuccess(Response response) {
                    // Acts only when Code is "0": Constant.isBdRec becomes true for any Msg other
                    // than "1", and appKey and secret replace the values in Config only when both
                    // keys are present. Parse or read errors are logged and leave earlier values
                    // unchanged.
                    try {
                        String result = response.body().string();
                        Logger.error(TAG, "onSuccess");
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("Code");
                        Log.e("======Code=======", "onSuccess: " + code);
                        if (code.equals("0")) {
                            String msg = json.getString("Msg");
                            Log.e("======选择识别引擎=======", "onSuccess: " + msg);
                            Constant.isBdRec = !msg.equals("1");
                            if (json.has("appKey") && json.has("secret")) {
                                Config.appKey = json.getString("appKey");
                                Config.secret = json.getString("secret");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: 异常JSONException" + e.getLocalizedMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: 异常IOException" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed request only logs, so the settings from any earlier fetch stay in
                    // effect.
                    Log.e(TAG, "onFailure: " + e.getLocalizedMessage());
                }
            });
        }
    }

    //判断设备是否是OTG设备
    private boolean isOTGConnect() {
        //检测OTG设备
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Scans attached USB devices; the first per-interface device whose first interface is mass
        // storage sets Constant.isOTGConnected and returns whether a VOICE folder can be found.
        // Other per-interface devices clear the flag, and with no match the result is false.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
                if (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    //OTG设备已连接
                    Constant.isOTGConnected = true;
                    return hasVoiceFolder();
                } else {
                    Constant.isOTGConnected = false;
                }
            }
        }
        return false;
    }


    /**
     * Searches two roots for a VOICE folder: each directory under /storage other than self,
     * emulated and names containing sdcard, checked directly and one level deeper, then each
     * directory under /data/system/scsi checked directly. It returns true at the first folder
     * found.
     */
    private boolean hasVoiceFolder() {
        File[] folder = null; 
        File file = new File("/storage"); 
        if (file.exists() && file.isDirectory()) {
            folder = file.listFiles();
            if (folder != null) {
                for (int i = 0; i < folder.length; i++) {
                    File dir = folder[i];
                    if (dir.isDirectory() && !dir.getName().equals("self") && !dir.getName().equals("emulated") && !dir.getName().contains("sdcard")) {
                        File voiceDir = new File("/storage/" + dir.getName() + "/VOICE");
                        if (voiceDir.exists()){
                            return true;
                        }
                        File[] children = dir.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                File childVoiceDir = new File(child.getPath() + "/VOICE");
                                if (childVoiceDir.exists()){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        file = new File("/data/system/scsi"); 
        if (file.exists() && file.isDirectory()) {
            folder = file.listFiles();
            if (folder != null) {
                for (int i = 0; i < folder.length; i++) {
                    File dir = folder[i];
                    if (dir.isDirectory()) {
                        File voiceDir = new File(dir.getPath() + "/VOICE");
                        if (voiceDir.exists()){
                            return true;
                        }
                    }
                }
            }
        }
        return  false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2 s: the first shows a toast and records the time, the
        // second opens an exit dialog. For example, presses at 10000 ms and 11500 ms differ by
        // 1500, so the dialog opens; a third press at 13000 ms differs from the stored 10000 by
        // 3000, so it shows the toast again.
        Log.e("物理按键", "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.tv_exit_app, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                messageDialog.show(getString(R.string.dialog_exit_info), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return true;
            }
        } 
        return super.onKeyDown(keyCode, event);
    }

    //动态获取权限
    private void initPermission() {
        // Builds the list of permissions not yet granted and requests them with code 1; with
        // everything granted, no request is made.
        String permissions[] = {Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
            }
        }

        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 1);
            // From API 23 coarse location is requested again on its own, also with code 1, when it
            // is still missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    /**
     * Shared by the storage and audio branches below; each denial counts, so re-requests stop
     * after the count reaches 4, and two denials in one result count twice.
     */
    int permissionCount = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles code 1 one permission at a time: a denied storage or audio permission asks again
        // until the shared count reaches 4, granted storage creates the app folders, granted audio
        // starts a recording still waiting at recordStatus 0, and granted location starts the fix.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                //读写权限拒绝
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount++;
                        if (permissionCount < 4) {
                            initPermission();
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    } else {//读写权限打开,创建文件
                        Log.e(TAG, "读写权限打开");
                        FileUtils.CreateFile();
                    }
                } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "读写权限未打开");
                        permissionCount++;
                        if (permissionCount < 4) {
                            initPermission();
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 读写权限被拒绝");
                        }
                    } else {//录音权限打开,恢复录音
                        Log.e(TAG, "录音权限打开");
                        if (Constant.isRecord && !Constant.isSpeech &&
                                AudioFileFunc.recordStatus == 0) {
                            Log.e(TAG, "onRequestPermissionsResult: 权限打开开始录音");
                            AudioRecordFunc.getInstance().startRecord();
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "onRequestPermissionsResult: 定位权限");
                        messageDialog.dismiss();
                        mLocationClient.startLocation();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState: ");
    }

    /**
     * Static, so the broadcast receiver and other code can check it without a reference to this
     * activity.
     */
    public static boolean isResume = false;

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the flags are reset and handler messages cancelled, recognition is
        // stopped and the voice channel closed while the headset proxy still exists, then the
        // proxy, recorder, call listener, location client and SPP connector are released, and the
        // receiver is unregistered last.
        super.onDestroy();

        Log.e(TAG, "onDestroy: 销毁");
        Constant.isRecord = false;
        Constant.isPause = false;
        handler.removeMessages(0);
        handler.removeMessages(1);
        loadingDialog.dismiss();
        handler.removeMessages(100);
        sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_REC2"));
        stopBtVoice();
        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        AudioRecordFunc.getInstance().close();

        if (mTelephonyManager != null && myPhoneStateListener != null) {
            mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mLocationClient.onDestroy();
        BtSppConnect.getInstance().release();
        unregisterReceiver(mMainReceiver);
    }
}
