/*
 * Settings screen that talks to the device connection returned by BtSppConnect.getInstance() by
 * sending hex command strings and updating its controls when replies arrive as EventBus events.
 * When the screen opens while connected, it polls two status queries through mHandler and arms a
 * timeout; user actions send a command and show a loading dialog with its own timeout.
 * updateBtStatus parses each reply, cancels the matching handler messages, dismisses the dialog
 * and updates the record-quality text and the on/off images, saving both through
 * SharedPreferencesUtils. Constant.isSetting is set true in onResume and false in onPause.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.caltadex.jwdsvr268.view.ActionSheetDialog;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.SheetDialog;
import com.tencent.bugly.beta.Beta;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Setting2Activity extends Activity {

    @BindView(R.id.tv)
    TextView tv;

    @BindView(R.id.light_time)
    TextView lightTime;
    @BindView(R.id.layout_light)
    RelativeLayout layoutLight;
    @BindView(R.id.record_type)
    TextView recordType;
    @BindView(R.id.layout_record_type)
    RelativeLayout layoutRecordType;

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.version_name)
    TextView versionName;
    @BindView(R.id.layout_app_update)
    RelativeLayout layoutAppUpdate;
    @BindView(R.id.layout_about)
    RelativeLayout layoutAbout;
    @BindView(R.id.layout_app_guide)
    RelativeLayout layoutAppGuide;
    @BindView(R.id.dis_devices)
    Button disDevices;

    @BindView(R.id.layout_switch)
    LinearLayout layoutSwitch;
    @BindView(R.id.img_on)
    ImageView imgOn;
    @BindView(R.id.img_off)
    ImageView imgOff;
    @BindView(R.id.shutdown_time)
    TextView shutdownTime;
    @BindView(R.id.layout_time)
    RelativeLayout layoutTime;

    @BindView(R.id.bt_start)
    Button btStart;
    @BindView(R.id.bt_stop)
    Button btStop;

    final String TAG = "Setting2Activity";
    private SheetDialog mSheetDialog;
    private LoadingDialog loadingDialog;
    private PromptDialog promptDialog;
    private String[] recArray;
    /**
     * Selects which of the two switch commands a tap sends and mirrors which of imgOn/imgOff is
     * visible; changed only through switchTurnOn and switchTurnOff.
     */
    private boolean isSwitch = false;
    /**
     * Created on the thread that builds the activity, so messages run on the main thread. Messages
     * 0 and 1 re-send a status query every second for as long as the send returns true, until
     * updateBtStatus removes them on the matching reply; 4 is a timeout that dismisses loading and
     * shows an error toast; 3 dismisses loading and clears isTurningOff.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    if(sendBtMsg("AE 08 05 04 00 09 00 BF")){
                        // Removing before re-posting keeps at most one pending message 0, even if
                        // another message 0 was queued meanwhile.
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0,1000);
                    }
                    break;
                case 1:
                    if(sendBtMsg("AE 10 03 00 00 13 00 BF")){
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1,1000);
                    }
                    break;
                case 3:
                    loadingDialog.dismiss();
                    isTurningOff = false;
                    break;
                case 4:
                    loadingDialog.dismiss();
                    Tool.showToast(Setting2Activity.this,getString(R.string.setting_error));
                    break;
            }
        }
    };
    private String[] rTypeArray;
    private String[] lTypeArray;
    private String[] dTypeArray;
    /**
     * rType is 1-based, so the label is rTypeArray[rType-1]; pendingRType holds the item the user
     * picked until the device confirms it.
     */
    int rType = 1;
    int pendingRType = 1;
    int lType = 1;
    int dType = 1;
    private boolean isTurningOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);
        // Views must be bound before initDate, which writes to them; EventBus registration here is
        // paired with unregister in onDestroy.
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        mSheetDialog = new SheetDialog(this);
        loadingDialog = new LoadingDialog(this);
        promptDialog = new PromptDialog(this);
        initDate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constant.isSetting = true;
    }

    private void initDate() {
        versionName.setText(getVersionName(Setting2Activity.this));
        // Query 0 goes out immediately, query 1 after 300 ms, and timeout 4 after 4000 ms; if no
        // reply removes message 4 by then, the loading dialog closes with an error toast.
        if (Constant.isConnected) {
            loadingDialog.showLoading(getString(R.string.loading_init));
            mHandler.sendEmptyMessage(0);
            mHandler.sendEmptyMessageDelayed(1,300);
            mHandler.sendEmptyMessageDelayed(4,4000);
        }
        rTypeArray = getResources().getStringArray(R.array.record_type);
        int recordTypeIndex = SharedPreferencesUtils.getRecordType();
        // Stored index to 1-based type, e.g. stored 0 gives rType 1 and the label rTypeArray[0];
        // the stored index must lie within the array.
        rType = recordTypeIndex+1;
        recordType.setText(rTypeArray[recordTypeIndex]);
        boolean shutdown = SharedPreferencesUtils.getShutdown();
        // Applies the saved switch state; the switch methods also write it back, which leaves the
        // stored value unchanged here.
        if (shutdown){
            switchTurnOn();
        }else{
            switchTurnOff();
        }
    }

    @OnClick({R.id.layout_switch,R.id.img_back, R.id.layout_light, R.id.layout_app_update,R.id.layout_about,R.id.layout_app_guide
            , R.id.layout_record_type,R.id.dis_devices,R.id.layout_time,R.id.bt_start,R.id.bt_stop})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.layout_switch:
                if (Constant.isConnected){
                    // Sends the command for the opposite of the current state; the images flip
                    // only when a "04" reply with "31" arrives in updateBtStatus.
                    if (isSwitch){
                        sendBtMsg("AE 10 04 08 00 1C 00 BF");
                        showLoading();
                    }else{
                        sendBtMsg("AE 10 04 00 00 14 00 BF");
                        showLoading();
                    }
                }
                break;
            case R.id.layout_time:
                if (Constant.isConnected){
                    // Tool.syncRecordTime builds the command; a "20 07" reply closes the loading
                    // dialog whether it reports success or failure.
                    sendBtMsg(Tool.syncRecordTime());
                    showLoading();
                }

                break;
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_record_type:
                if (Constant.isConnected){
                    // Only the first two record types are offered, whatever the array's length.
                    mSheetDialog.show(getString(R.string.dialog_set_record_quality), new String[]{rTypeArray[0],rTypeArray[1]},
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onSheetItemClick(int pos) {
                                    // pos is handled as 1-based: pos 1 sets pendingRType 1 and is shown
                                    // as rTypeArray[0]. pendingRType is only a pending choice until a
                                    // reply arrives.
                                    switch (pos){
                                        case 1:
                                            pendingRType = 1;
                                            sendBtMsg("AE 08 05 02 00 0F 00 BF");
                                            showLoading();
                                            break;
                                        case 2:
                                            pendingRType = 2;
                                            sendBtMsg("AE 08 05 00 00 0D 00 BF");
                                            showLoading();
                                            break;
                                    }
                                }
                            });
                }
                break;
            case R.id.dis_devices:
                // Polling and the timeout stop before the disconnect command, and even when not
                // connected, so no further queries go out from this screen.
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                mHandler.removeMessages(4);
                if (Constant.isConnected) {
                    sendBtMsg("AE 10 08 00 00 18 00 BF");
                    SharedPreferencesUtils.setBleMac("");
                }
                break;
            case R.id.layout_app_update:
                Beta.checkUpgrade();
                break;
            case R.id.layout_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.layout_app_guide:
                startActivity(new Intent(this, SettingGuideActivity.class));
                break;
            case R.id.bt_start:
                // Local recording is started or stopped only when no device is connected.
                if (!Constant.isConnected) {
                    AudioRecordFunc.getInstance().startRecord();
                }
                break;
            case R.id.bt_stop:
                if (!Constant.isConnected) {
                    AudioRecordFunc.getInstance().stopRecord();
                }
                break;
        }
    }

    private void showLoading() {
        loadingDialog.showLoading(getString(R.string.loading_send));
        // Every call posts another timeout; a reply that removes message 4 cancels all pending
        // ones at once, since removeMessages clears every message with that code.
        mHandler.sendEmptyMessageDelayed(4,1000);
    }

    public boolean sendBtMsg(String msg) {
        Log.e(TAG, "sendBtMsg: " + msg);
        // The hex string is converted before the connection check; a false return when
        // disconnected is what ends the polling loops in mHandler.
        byte[] bytes = Tool.HexCommandtoByte(msg);
        if (Constant.isConnected) {
            return BtSppConnect.getInstance().sendBtMsg(bytes);
        } else {
            return false;
        }
    }

    private void switchTurnOn(){
        isSwitch = true;
        SharedPreferencesUtils.saveShutdown(true);
        imgOn.setVisibility(View.VISIBLE);
        imgOff.setVisibility(View.GONE);
    }
    private void switchTurnOff(){
        isSwitch = false;
        SharedPreferencesUtils.saveShutdown(false);
        imgOn.setVisibility(View.GONE);
        imgOff.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventSendMsg event) {
        // Replies are space-separated hex tokens: split[1] selects the reply family, split[2] the
        // setting, and split[3] the result or value.
        if (event.type==1){
            String[] split = event.msg.split(" ");
            if (split.length>5 && split[1].equals("21")){//后台设置回复
                if (split[3].equals("31")) {
                    Tool.showToast(this, getString(R.string.setting_success));
                } else if (split[3].equals("32")) {
                    Tool.showToast(this, getString(R.string.setting_error));
                    return;
                }
                switch (split[2]){
                    case "03":
                        // Answers query 1: stops its polling and the timeout, then shows the off
                        // image for value "08" and the on image for any other value.
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        if (split[3].equals("08")){
                            switchTurnOff();
                        }else{
                            switchTurnOn();
                        }
                        break;
                    case "04":
                        if (split[3].equals("31")) {
                            mHandler.removeMessages(4);
                            loadingDialog.dismiss();
                            // A confirmed toggle flips isSwitch, which also flips the command the
                            // next tap on the switch row sends.
                            if (isSwitch) {
                                switchTurnOff();
                            } else {
                                switchTurnOn();
                            }
                        }
                        break;
                    case "05":
                        //录音品质回复
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // Answers query 0: value "02" gives pendingRType 1, saves index 0 and
                        // shows rTypeArray[0]; "00" gives index 1. Any other value leaves the
                        // label unchanged. These match the values in the commands sent for items 1
                        // and 2.
                        if (split[3].equals("02")){
                            pendingRType =1;
                            SharedPreferencesUtils.saveRecordType(pendingRType-1);
                            recordType.setText(rTypeArray[pendingRType-1]);
                        }else if (split[3].equals("00")){
                            pendingRType =2;
                            SharedPreferencesUtils.saveRecordType(pendingRType-1);
                            recordType.setText(rTypeArray[pendingRType-1]);
                        }
                        break;
                }
            }else if(split.length>3 && split[1].equals("20")){//手动设置回复
                if (split[3].equals("31")) {
                    Tool.showToast(this, getString(R.string.setting_success));
                } else if (split[3].equals("32")) {
                    Tool.showToast(this, getString(R.string.setting_error));
                }
                if (split[2].equals("07")) {
                    if (split[3].equals("31")) {
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                    } else if (split[3].equals("32")) {
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                    }
                }else if (split[2].equals("05")){
                    // 录音品质
                    if (split[3].equals("31")) {
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // Commits the pending choice: picking item 2 and then receiving "31" gives
                        // rType 2, saves index 1 and shows rTypeArray[1]. On "32" rType keeps its
                        // earlier value.
                        rType = pendingRType;
                        SharedPreferencesUtils.saveRecordType(rType-1);
                        recordType.setText(rTypeArray[rType-1]);
                    } else if (split[3].equals("32")) {
                        //录音品质失败
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    }

    public String getVersionName(Context ctx) {
        return getPackageInfo(ctx).versionName;
    }

    private PackageInfo getPackageInfo(Context ctx) {
        // Returns null if the lookup fails; getVersionName then throws.
        PackageInfo pi = null;

        try {
            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return pi;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when promptDialog.onBackPressed returns true.
        if (promptDialog.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constant.isSetting = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every message code this screen posts stops delayed sends and dialog dismissals
        // from running after the activity is destroyed.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        EventBus.getDefault().unregister(this);
    }
}
