/*
 * Drives a recording screen that controls a remote recorder over a Bluetooth SPP link and mirrors
 * its state on the phone. Button taps and the START/STOP broadcasts send hex command frames
 * through sendBtMsg. Replies arrive as EventBus events in recordStatus, which parses each frame
 * and posts numbered messages to mHandler. The handler then changes the shared Constant flags,
 * runs the one-second timer, swaps button images, spins the ring and starts or stops local
 * AudioRecordFunc recording. onCreateView binds views and registers EventBus and the receiver, and
 * onDestroyView undoes both registrations.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.caltadex.jwdsvr268.ui.ScanBtActivity2;
import com.caltadex.jwdsvr268.ui.Setting2Activity;
import com.caltadex.jwdsvr268.ui.SyncFileActivity;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageShowDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：     录音的fragment
 */
public class RecordingFragment extends Fragment {
    private final String TAG = "RecordingFragment";

    @BindView(R.id.img_recording_ring)
    ImageView recordingRing;

    @BindView(R.id.img_record_start)
    ImageView imgRecordStart;
    @BindView(R.id.setting_tv)
    TextView settingTv;
    @BindView(R.id.device_status)
    TextView deviceStatus;
    @BindView(R.id.device_tv)
    TextView deviceTv;
    @BindView(R.id.test)
    TextView syncFileTv;
    @BindView(R.id.img_record_stop)
    ImageView imgRecordStop;
    @BindView(R.id.img_record_pause)
    ImageView imgRecordPause;
    @BindView(R.id.layout_recording)
    LinearLayout layoutRecording;
    @BindView(R.id.tv_time)
    TextView timeTv;
    @BindView(R.id.tv_record_top)
    TextView recordLeft;
    @BindView(R.id.record_bottom)
    TextView recordRight;

    /**
     * Spins recordingRing while recording. It is built in initRing during onCreateView, so handler
     * messages that touch it must not run before the view exists.
     */
    private ObjectAnimator mCircleAnimator;
    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;

    private MyReceiver mReceiver;
    private Handler mHandler;
    /**
     * Elapsed recording time in seconds. Message 0 adds one to it, messages 1 and 3 reset it to 0,
     * and device status frames overwrite it. It is multiplied by 1000 before it goes to
     * FileUtils.toTime.
     */
    private long time = 0;
    /**
     * True between onResume and onPause.
     */
    boolean isResume = false;

    public RecordingFragment() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // and every case below updates views on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Timer tick. Each run adds one second, redraws the clock and schedules itself
                    // again after 1000 ms. Removing pending 0 messages first keeps a single tick
                    // chain, so the clock cannot run at double speed. Removing 10 cancels the
                    // 3-second reply timeout.
                    case 0://开启计时
                        loadingDialog.dismiss();
                        time++;
                        timeTv.setText(FileUtils.toTime(time * 1000));
                        mHandler.removeMessages(10);
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        break;
                    // Runs 2000 ms after the device confirms a start. Local AudioRecordFunc
                    // recording starts only for a start from this screen (toStart false) and only
                    // when neither isSpeech nor isPhone is set. A start that came from the START
                    // broadcast instead clears toStart and broadcasts START_RECORD.
                    case 1:
                        //开启录音
                        Constant.isRecord = true;
                        Constant.isPause = false;
                        Constant.isContinue = false;
                        time = 0;

                        loadingDialog.dismiss();
                        mHandler.removeMessages(10);
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                        recordLeft.setText(R.string.tv_pause_record);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                        mCircleAnimator.start();
                        if (!toStart && !Constant.isSpeech && !Constant.isPhone) {
                            AudioRecordFunc.getInstance().initFile();
                            AudioRecordFunc.getInstance().startRecord();
                        }
                        if (toStart) {
                            toStart = false;
                            getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_RECORD"));
                        }
                        break;
                    // The device answers pause and continue with the same reply, so
                    // Constant.isRecord decides the direction. True means pause, and false runs
                    // the continue branch below.
                    case 2:
                        //暂停录音
                        if (Constant.isRecord) {
                            Constant.isPause = true;
                            Constant.isRecord = false;
                            Constant.isContinue = false;
                            mHandler.removeMessages(0);
                            recordLeft.setText(R.string.tv_continue_record);
                            imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_pause));
                            if (mCircleAnimator.isRunning()) {
                                mCircleAnimator.pause();
                            }
                            if (!Constant.isSpeech)
                                AudioRecordFunc.getInstance().pauseRecord();
                        } else {
                            //继续录音
                            Constant.isRecord = true;
                            Constant.isContinue = true;
                            Constant.isPause = false;
                            // Redraws the stored time at once, then restarts the tick chain after
                            // one second. The ring resumes if it was paused, and otherwise
                            // restarts from 0 degrees.
                            timeTv.setText(FileUtils.toTime(time * 1000));
                            mHandler.sendEmptyMessageDelayed(0, 1000);
                            recordLeft.setText(R.string.tv_pause_record);
                            //修改背景图
                            imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                            if (mCircleAnimator.isPaused()) {
                                mCircleAnimator.resume();
                            } else {
                                mCircleAnimator.start();
                            }
                            if (!Constant.isSpeech && !Constant.isPhone)
                                AudioRecordFunc.getInstance().startRecord();
                        }
                        break;
                    // Finish. This is also posted on disconnection and by several device replies,
                    // so it must reset every flag and the clock. end() jumps the ring to its final
                    // value, and STOP_RECORD tells other components that recording has ended.
                    case 3:
                        //完成录音
                        Constant.isRecord = false;
                        Constant.isPause = false;
                        Constant.isContinue = false;

                        loadingDialog.dismiss();
                        mHandler.removeMessages(10);
                        mHandler.removeMessages(0);

                        time = 0;
                        timeTv.setText("00:00:00");
                        recordLeft.setText(R.string.tv_start_record);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_start));
                        mCircleAnimator.end();
                        if (!Constant.isSpeech)
                            AudioRecordFunc.getInstance().stopRecord();
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_RECORD"));
                        break;
                    // Device reports a paused recording, and recordStatus has already set time
                    // from the frame. AudioRecordFunc is only prepared with initFile here, and a
                    // later continue in case 2 starts it.
                    case 4:
                        //暂停录音
                        Constant.isRecord = false;
                        Constant.isContinue = false;
                        Constant.isPause = true;
                        mHandler.removeMessages(0);
                        timeTv.setText(FileUtils.toTime(time * 1000));
                        recordLeft.setText(R.string.tv_continue_record);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record_pause));
                        if (mCircleAnimator.isRunning()) {
                            mCircleAnimator.pause();
                        }
                        AudioRecordFunc.getInstance().initFile();
                        break;
                    // Device reports a recording in progress. recordStatus posts 0 right after
                    // this, which starts the clock. Unlike case 1, this case does not check
                    // isSpeech.
                    case 5:
                        Constant.isRecord = true;
                        //界面修改
                        recordLeft.setText(R.string.tv_pause_record);
                        imgRecordStart.setBackground(getResources().getDrawable(R.drawable.select_record));
                        mCircleAnimator.start();
                        //录音
                        if (!Constant.isPhone) {
                            AudioRecordFunc.getInstance().initFile();
                            AudioRecordFunc.getInstance().startRecord();
                        }
                        break;
                    // Reply timeout, armed for 3000 ms by startRecordLoading and by resends. Cases
                    // 0, 1, 3 and 11 and every accepted reply frame cancel it before it fires.
                    case 10:
                        toStart = false;
                        Tool.showToast(getActivity(), getString(R.string.send_error));
                        loadingDialog.dismiss();
                        break;
                    // Ends a wait without the error toast, because the frame that posts this shows
                    // its own message.
                    case 11:
                        toStart = false;
                        mHandler.removeMessages(10);
                        loadingDialog.dismiss();
                        break;
                    // Resend with the command text taken from msg.obj. Because count is reset to 0
                    // before each new command, count goes to 1 and 2 and the command is resent
                    // twice. At 3 the resending stops. Each resend re-arms the 3-second timeout.
                    case 100://回调超时没收到
                        String cmd = (String) msg.obj;
                        count++;
                        if (count < 3) {
                            Log.e(TAG, "handleMessage: \u91cd\u65b0\u53d1\u9001\u6307\u4ee4" + cmd);
                            sendBtMsg(cmd);
                            mHandler.removeMessages(10);
                            mHandler.sendEmptyMessageDelayed(10, 3000);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_record_fragment, null);
        // Binding must happen first: initRing targets recordingRing. The dialogs are built before
        // the receiver is registered because its callbacks use loadingDialog.
        ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        initRing();
        initReceiver();
        return view;
    }

    /**
     * Lets other components start, continue or finish recording through the START and STOP
     * actions, the same way the buttons do. The receiver is unregistered in onDestroyView.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.jwdsvr268.START");
        filter.addAction("com.caltadex.jwdsvr268.STOP");
        Tool.registerAppReceiver(getActivity(), mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
    }

    private void initRing() {
        // One full turn every 5000 ms, linear, repeated forever from 0 degrees, so the ring spins
        // at constant speed.
        mCircleAnimator = ObjectAnimator.ofFloat(recordingRing, "rotation", 0f, 360f);
        mCircleAnimator.setDuration(5000L);
        mCircleAnimator.setInterpolator(new LinearInterpolator());
        mCircleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mCircleAnimator.setRepeatMode(ObjectAnimator.RESTART);
    }

    @OnClick({R.id.test, R.id.setting_tv, R.id.device_tv, R.id.img_record_start, R.id.img_record_stop, R.id.img_record_pause})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.setting_tv:
                //进入设置界面
                startActivity(new Intent(getActivity(), Setting2Activity.class));
                break;
            case R.id.device_tv:
                getActivity().sendBroadcast(new Intent("init_spp_devices"));
                //进入蓝牙扫描界面
                startActivity(new Intent(getActivity(), ScanBtActivity2.class));
                break;
            case R.id.test:
                //进入文件同步界面
               startActivity(new Intent(getActivity(), SyncFileActivity.class));
                break;
            // Needs a connection and no active phone call. When not recording and paused, it sends
            // the toggle command to continue. When not paused, it first checks the SD card, then
            // sends the start command with a waiting dialog. While recording, it sends the same
            // toggle command, which case 2 turns into a pause.
            case R.id.img_record_start:
                //录音开始
                if (!Constant.isConnected) {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                    return;
                }
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                if (!Constant.isRecord) {
                    if (Constant.isPause) {
                        //继续
                        count = 0;
                        sendBtMsg("AE 08 03 00 00 0B 00 BF");
                    } else {
                        //开始
                        if (Tool.isSDCardFull()) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE_ERROR"));
                            return;
                        }
                        count = 0;
                        sendBtMsg("AE 08 01 00 00 09 00 BF");
                        startRecordLoading(getString(R.string.wait_start_record));
                    }
                } else {
                    //暂停
                    count = 0;
                    sendBtMsg("AE 08 03 00 00 0B 00 BF");
                }
                break;
            // Sends the same toggle command as continue. It does not check isConnected, but
            // sendBtMsg sends nothing when disconnected.
            case R.id.img_record_pause:
                //录音暂停
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                count = 0;
                sendBtMsg("AE 08 03 00 00 0B 00 BF");
                break;
            case R.id.img_record_stop:
                //录音结束
                if (Constant.isPhone) {
                    Tool.showToast(getActivity(), getString(R.string.wait_phone));
                    return;
                }
                // Finishing is allowed only when some recording state flag is set. Otherwise the
                // tap only shows tv_no_record.
                if (Constant.isRecord || Constant.isContinue || Constant.isPause) {
                    count = 0;
                    sendBtMsg("AE 08 02 00 00 0A 00 BF");
                    startRecordLoading(getString(R.string.wait_stop_record));
                } else {
                    Tool.showToast(getActivity(), getString(R.string.tv_no_record));
                }
                break;
        }
    }

    /**
     * 发送SPP协议命令
     *
     * @param msg 十六进制字符串，每个字节以空格分开
     */
    public void sendBtMsg(String msg) {
        // The text is converted to bytes before the connection check. When Constant.isConnected is
        // false nothing is sent and nothing is shown. When noAudio is set, the command is replaced
        // by a TO_OPEN_AUDIO broadcast. When the SPP write returns false, the device list is reset
        // and the scan screen opens.
        byte[] data = Tool.HexCommandtoByte(msg);
        if (Constant.isConnected) {//蓝牙已连接
            Log.e(TAG, "sendBtMsg: " + msg);
            if (Constant.noAudio) {
                getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.TO_OPEN_AUDIO"));
            } else if (!BtSppConnect.getInstance().sendBtMsg(data)) {
                //发送SPP数据失败,提示手动进入蓝牙界面，不能发送数据
                getActivity().sendBroadcast(new Intent("init_spp_devices"));
                startActivity(new Intent(getActivity(), ScanBtActivity2.class));
            }
        }
    }

    /**
     * Resend counter read by message 100. Every new command resets it to 0.
     */
    private int count = 0;
    /**
     * True only for a start requested through the START broadcast. Case 1 reads it to choose
     * between broadcasting START_RECORD and local recording. Cases 1, 10 and 11 clear it.
     */
    boolean toStart = false;

    /**
     * 命令发送时弹出等待框，3s后弹退
     */
    private void startRecordLoading(String msg) {
        // With noAudio set, sendBtMsg sent no command, so no dialog or timeout is armed. Otherwise
        // message 10 fires after 3000 ms unless a reply cancels it.
        if (Constant.noAudio) return;
        mHandler.sendEmptyMessageDelayed(10, 3000);
        loadingDialog.showLoading(msg);
    }

    /**
     * 接收蓝牙连接状态的消息
     *
     * @param ev
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt ev) {
        // Only status 4 and status 2 change state. Status 1 and status 3 just log.
        switch (ev.status) {
            case 1://蓝牙连接中
                Log.e(TAG, "updateBtStatus: \u84dd\u7259\u8fde\u63a5\u4e2d");
                break;
            case 4://蓝牙连接成功
                // A connection counts only in the SPP_CONNECTED state. The address and name are
                // stored in SharedPreferences for later sessions, and the device button is hidden.
                if (ev.deviceEntry != null && ev.deviceEntry.state == BluzDeviceFactory.ConnectionState.SPP_CONNECTED) {
                    Constant.isConnected = true;
                    Constant.BT_DEVICE_MAC = ev.deviceEntry.device.getAddress();
                    SharedPreferencesUtils.setSppMac(Constant.BT_DEVICE_MAC);
                    SharedPreferencesUtils.setDeviceName(ev.deviceEntry.device.getName());
                    SharedPreferencesUtils.setFirst(false);
                    deviceStatus.setText(R.string.device_conn);
                    deviceTv.setVisibility(View.GONE);//不可见
                    messageShowDialog.dismiss();
                }
                break;
            case 3://蓝牙连接失败
                Log.e(TAG, "updateBtStatus: \u84dd\u7259\u8fde\u63a5\u5931\u8d25");
                break;
            case 2://蓝牙已断开
                Log.e(TAG, "updateBtStatus: \u84dd\u7259\u5df2\u65ad\u5f00");
                // Clearing isConnected makes sendBtMsg drop every later command. Posting 3 resets
                // the recording UI and stops local recording.
                Constant.isConnected = false;
                deviceStatus.setText(R.string.device_dis_conn);
                Tool.showToast(getActivity(), getString(R.string.device_dis_conn));
                mHandler.sendEmptyMessage(3);
                deviceTv.setVisibility(View.VISIBLE);
                Constant.BT_DEVICE_MAC = "";
                //蓝牙断开，弹框提示
                messageShowDialog.showDialog(getString(R.string.device_dis_conn), false, new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {

                    }

                    @Override
                    public void doCancel() {

                    }
                });
                break;
        }
    }

    /**
     * 控制录音显示的状态
     *
     * @param ev msg是SPP协议数据帧
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg ev) {
        // Only type 1 events are frames. The text is split on single spaces, so frame[1] is the
        // second hex byte.
        if (ev.type == 1) {
            String msg = ev.msg;
            String[] frame = msg.split(" ");
            //根据指令查看指令是否执行成功
            if (frame.length > 3) {
                // Skipped while Constant.isSetting is true. Otherwise "31" in the fourth position
                // shows success, and "32" shows an error and stops further handling.
                if (!Constant.isSetting) {
                    if (frame[3].equals("31")) {
                        Tool.showToast(getActivity(), getString(R.string.send_success));
                    } else if (frame[3].equals("32")) {
                        Tool.showToast(getActivity(), getString(R.string.send_error));
                        return;
                    }
                }

                // Frames with any other second byte end here, after the toast check above.
                if (!frame[1].equals("20")) {
                    return;
                }
                // Any accepted frame cancels the pending resend and the reply timeout.
                mHandler.removeMessages(100);
                mHandler.removeMessages(10);
                switch (frame[2]) {
                    // "08" and "01" are handled the same way. Removing a pending 1 first means
                    // repeated replies within 2 seconds still start recording once.
                    case "08":
                        mHandler.removeMessages(1);
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                    case "01":
                        mHandler.removeMessages(1);
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                    // Cancels the pending start and ends the wait. "35" in the fourth position
                    // shows the disk-full toast, and any other value shows the directory-full
                    // toast.
                    case "11":
                        //磁盘或目录已满
                        Log.e(TAG, "recordStatus: " + getString(R.string.voicePen_disk_full));
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessage(11);
                        if (frame[3].equals("35")) {
                            Tool.showToast(getActivity(), getString(R.string.voicePen_disk_full));
                        } else {
                            Tool.showToast(getActivity(), getString(R.string.voicePen_dir_full));
                        }

                        break;
                    // Unlike "01", this path shows the waiting dialog but sends no START_VOICE
                    // broadcast and arms no timeout.
                    case "13":
                        loadingDialog.showLoading(getString(R.string.wait_start_record));
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1, 2000);
                        break;
                    case "12":
                        mHandler.sendEmptyMessage(3);
                        break;
                    case "02":
                        //完成录音
                        mHandler.sendEmptyMessage(3);
                        break;
                    case "03":
                        //暂停或继续录音
                        mHandler.sendEmptyMessage(2);
                        break;
                    // "00" and "01" end the wait with different toasts, and "02" finishes. Any
                    // other value does nothing.
                    case "09":
                        if (frame[3].equals("00")) {
                            mHandler.sendEmptyMessage(11);
                            Tool.showToast(getActivity(), getString(R.string.voicePen_record_open));
                        } else if (frame[3].equals("01")) {
                            mHandler.sendEmptyMessage(11);
                            Tool.showToast(getActivity(), getString(R.string.voicePen_isRecord));
                        } else if (frame[3].equals("02")) {
                            mHandler.sendEmptyMessage(3);
                        }
                        break;
                    case "04":
                        //收到录音时间和状态的指令，更新界面
                        if (frame.length > 7) {
                            if (frame[3].equals("03")) {
                                Log.e(TAG, "recordStatus: \u672a\u5f55\u97f3");
                                //停止计时
                                mHandler.sendEmptyMessage(3);
                            } else if (frame[3].equals("01") && !frame[7].equals("BF")) {
                                //正在录音
                                Constant.isRecord = true;
                                // Tokens 4, 5 and 6 are read as hex hours, minutes and seconds.
                                // For example "01 1E 05" gives 1*3600 + 30*60 + 5 = 5405. A
                                // non-hex token throws NumberFormatException.
                                time = Integer.valueOf(frame[4], 16) * 60 * 60 + Integer.valueOf(frame[5], 16) * 60 + Integer.valueOf(frame[6], 16);
                                mHandler.removeMessages(0);
                                // Messages run in order, so case 5 switches the UI before message
                                // 0 ticks. That first tick adds one at once, so 5405 is shown as
                                // 5406.
                                mHandler.sendEmptyMessage(5);
                                mHandler.sendEmptyMessage(0);
                            } else if (frame[3].equals("02") && !frame[7].equals("BF")) {
                                //已暂停
                                time = Integer.valueOf(frame[4], 16) * 60 * 60 + Integer.valueOf(frame[5], 16) * 60 + Integer.valueOf(frame[6], 16);
                                mHandler.sendEmptyMessage(4);
                            } else {
                                Log.e(TAG, "updateBtStatus: \u6307\u4ee4\u8fd4\u56de\u6709\u8bef");
                            }
                        } else {
                            Log.e(TAG, "updateBtStatus: \u9519\u8bef\u6307\u4ee4");
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(10);
        if (messageShowDialog.isShow()) {
            messageShowDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * START continues when paused and otherwise starts with toStart set. STOP always sends the
     * finish command with a waiting dialog, without the flag check the stop button applies.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.caltadex.jwdsvr268.START")) {
                if (Constant.isPause) {
                    Log.e(TAG, "onReceive: \u7ee7\u7eed\u5f55\u97f3");
                    count = 0;
                    sendBtMsg("AE 08 03 00 00 0B 00 BF");
                } else {
                    Log.e(TAG, "onReceive: \u5f00\u542f\u5f55\u97f3");
                    count = 0;
                    toStart = true;
                    sendBtMsg("AE 08 01 00 00 09 00 BF");
                    startRecordLoading(getString(R.string.wait_start_record));
                }
            } else if (action.equals("com.caltadex.jwdsvr268.STOP")) {
                Log.e(TAG, "onReceive: \u5b8c\u6210\u5f55\u97f3");
                //完成录音
                count = 0;
                sendBtMsg("AE 08 02 00 00 0A 00 BF");
                startRecordLoading(getString(R.string.wait_stop_record));
            }
        }
    }
}
