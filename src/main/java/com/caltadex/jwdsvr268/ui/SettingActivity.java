/*
 * Shows and changes the settings of a device reached through BtSppConnect: recording language
 * (stored locally only), recording quality, backlight time, and the auto-shutdown switch and time,
 * plus about, update check and disconnect actions. Labels start from SharedPreferences, and when
 * Constant.isConnected is set, queries go out through sendBtMsg. For the queries that mHandler
 * repeats (messages 0 and 1), it resends them every second until a reply arrives. Replies come
 * back as EventBus events in updateBtStatus, which cancels the repeats, closes loadingDialog,
 * updates the labels and saves the values. A choice in a sheet dialog sends a command and shows a
 * loading dialog that times out after one second, while the device's reply confirms the change.
 * Click handlers and the reply handler share the fields rType, pendingRType, lType, dType,
 * isSwitch and isTurningOff, and both run on the main thread.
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

import com.actions.ibluz.factory.IBluzDevice;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.view.ActionSheetDialog;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.SheetDialog;
import com.tencent.bugly.beta.Beta;

import me.leefeng.promptlibrary.PromptDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends Activity {

    /**
     * ButterKnife fills these views in onCreate through ButterKnife.bind, so they are null before
     * that call.
     */
    @BindView(R.id.tv1)
    TextView tv;
    @BindView(R.id.version_name)
    TextView versionName;
    @BindView(R.id.rec_lang)
    TextView recLang;
    @BindView(R.id.record_type)
    TextView recordType;
    @BindView(R.id.light_time)
    TextView lightTime;
    @BindView(R.id.shutdown_time)
    TextView shutdownTime;
    @BindView(R.id.img_off)
    ImageView imgOff;
    @BindView(R.id.img_on)
    ImageView imgOn;
    @BindView(R.id.dis_devices)
    Button disDevices;
    /**
     * Shared by every request: showLoading and the handler timeouts open and close it, and most
     * reply branches in updateBtStatus dismiss it.
     */
    private LoadingDialog loadingDialog;

    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.layout_about)
    RelativeLayout layoutAbout;
    @BindView(R.id.layout_rec_lang)
    RelativeLayout layoutRecLang;
    @BindView(R.id.layout_record_type)
    RelativeLayout layoutRecordType;
    @BindView(R.id.layout_back_light)
    RelativeLayout layoutBackLight;
    @BindView(R.id.layout_shutdown)
    RelativeLayout layoutShutdown;
    @BindView(R.id.layout_switch)
    LinearLayout layoutSwitch;
    @BindView(R.id.layout_app_update)
    RelativeLayout layoutAppUpdate;

    private SheetDialog mSheetDialog;
    final String TAG = "SettingActivity";

    private IBluzDevice mBluzConnector;


    /**
     * Filled from resources in initDate. The sheet dialogs read fixed indexes, so rTypeArray and
     * dTypeArray need at least four entries and lTypeArray at least three.
     */
    private String[] recArray;
    private String[] rTypeArray;
    private String[] lTypeArray;
    private String[] dTypeArray;

    /**
     * These are 1-based choice numbers, and the matching label is array[value - 1]. For example,
     * rType 3 shows rTypeArray[2] and is saved as index 2.
     */
    int rType = 1;
    int pendingRType = 1;
    int lType = 1;
    int dType = 1;
    /**
     * Mirrors the auto-shutdown switch and changes only in switchTurnOn and switchTurnOff. It
     * gates the shutdown-time row and picks the direction of a layout_switch click.
     */
    private boolean isSwitch = false;

    private boolean isTurningOff;
    private PromptDialog promptDialog;

    /**
     * Messages 0, 1 and 2 each send a query and schedule themselves again one second later, so a
     * query repeats until updateBtStatus, dis_devices or onDestroy removes it. Calling
     * removeMessages before the reschedule keeps at most one copy pending. Messages 3 and 4 are
     * one-shot timeouts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Repeats the recording-quality query. The "21 05" reply removes it.
                case 0:
                    sendBtMsg("AE 08 05 04 00 09 00 BF");
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);//初始化拿录音音质
                    break;
                // Repeats the auto-shutdown query. The "21 01" reply removes it and sets the
                // switch from the reported value.
                case 1:
                    sendBtMsg("AE 10 01 00 00 11 00 BF");
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 1000);//打开和关闭自动关机
                    break;

                case 2:
                    sendBtMsg("AE 10 03 00 00 13 00 BF");
                    mHandler.removeMessages(2);
                    mHandler.sendEmptyMessageDelayed(2, 1000);//初始化拿背光时间
                    break;
                // Timeout for an off request. It closes the dialog and drops the pending off
                // state, so a late "21 02 31" reply is treated as an on or time reply.
                case 3:
                    loadingDialog.dismiss();
                    isTurningOff = false;
                    break;
                // Timeout that only closes the dialog. It does not stop any repeating query.
                case 4:
                    loadingDialog.dismiss();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The layout must be set before ButterKnife.bind, because binding looks up the views in
        // it.
        ButterKnife.bind(this);
        // Registration comes before initDate, so the reply to the first query, which initDate
        // sends, can reach updateBtStatus.
        EventBus.getDefault().register(this);

        mSheetDialog = new SheetDialog(this);
        loadingDialog = new LoadingDialog(this);
        promptDialog = new PromptDialog(this);
        initDate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Restores the labels from preferences and, when connected, asks the device for fresh values.
     */
    private void initDate() {
        versionName.setText(getVersionName(this));//版本号
        if (Constant.isConnected) {
            // Message 0 sends the quality query at once and keeps repeating it. Message 4 closes
            // the dialog after four seconds even if no reply has come, but the query keeps
            // repeating until a "21 05" reply removes it.
            loadingDialog.showLoading(getString(R.string.loading_init));
            mHandler.sendEmptyMessage(0);//初始化拿录音音质
            mHandler.sendEmptyMessageDelayed(4, 4000);
        }
        // The stored language index is used directly as an index into recArray.
        int langIndex = SharedPreferencesUtils.getFromLan();
        recArray = getResources().getStringArray(R.array.rec_language);
        recLang.setText(recArray[langIndex]);

        rTypeArray = getResources().getStringArray(R.array.record_type);
        int recordTypeIndex = SharedPreferencesUtils.getRecordType();
        // Preferences hold a 0-based index and the field is 1-based. A stored value of 2 gives
        // rType 3 and the label rTypeArray[2].
        rType = recordTypeIndex + 1;
        recordType.setText(rTypeArray[recordTypeIndex]);

        lTypeArray = getResources().getStringArray(R.array.light_type);
        int minuteItem = SharedPreferencesUtils.getMinuteItem();
        lType = minuteItem + 1;
        lightTime.setText(lTypeArray[minuteItem]);
        dTypeArray = getResources().getStringArray(R.array.shutdown_type);
        // The shutdown label starts at the first entry until a "21 01" reply sets the real value.
        shutdownTime.setText(dTypeArray[0]);


        mBluzConnector = BtSppConnect.getInstance().getmBluzConnector();
        // switchTurnOn and switchTurnOff also write the preference, so restoring it here writes
        // the same value back.
        boolean shutdown = SharedPreferencesUtils.getShutdown();
        if (shutdown){
            switchTurnOn();
        }else {
            switchTurnOff();
        }
    }

    /**
     * A single ButterKnife click handler for every row and button, dispatched by view id.
     */
    @OnClick({R.id.img_back, R.id.layout_about, R.id.layout_rec_lang, R.id.layout_record_type, R.id.layout_back_light, R.id.layout_shutdown, R.id.dis_devices, R.id.layout_switch, R.id.layout_app_update})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;

            case R.id.layout_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.layout_app_update:
                // Asks the Beta update library to check for a new app version.
                Beta.checkUpgrade();
                break;
            case R.id.layout_rec_lang: {//录音语言
                // The row does nothing while Constant.isSpeech is true. Otherwise only the local
                // preference changes, and nothing is sent to the device.
                if (!Constant.isSpeech) {
                    mSheetDialog.show(getString(R.string.dialog_set_rec_lang),recArray, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int pos) {
                            // The sheet reports 1-based positions, as the other handlers' cases 1
                            // to 4 show, so position 1 stores index 0 and shows recArray[0].
                            int num = pos - 1;
                            SharedPreferencesUtils.fromLan(num);
                            recLang.setText(recArray[num]);
                        }
                    });
                }
                break;
            }
            case R.id.layout_record_type:
                if (Constant.isConnected) {
                    // Each position from 1 to 4 sends its own quality command and opens the
                    // one-second loading dialog. The label changes only once the device replies.
                    mSheetDialog.show(getString(R.string.dialog_set_record_quality), new String[]{rTypeArray[0], rTypeArray[1], rTypeArray[2], rTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int pos) {
                            switch (pos) {
                                case 1:
                                    // pendingRType holds the requested quality until a "20 05 31" reply.
                                    // Only then is it copied to rType and saved.
                                    pendingRType = 1;
                                    sendBtMsg("AE 08 05 03 00 0E 00 BF");
                                    showLoading();
                                    break;
                                case 2:
                                    pendingRType = 2;
                                    sendBtMsg("AE 08 05 02 00 0F 00 BF");
                                    showLoading();
                                    break;
                                case 3:
                                    pendingRType = 3;
                                    sendBtMsg("AE 08 05 01 00 0C 00 BF");
                                    showLoading();
                                    break;
                                case 4:
                                    pendingRType = 4;
                                    sendBtMsg("AE 08 05 00 00 0D 00 BF");
                                    showLoading();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.layout_back_light:
                if (Constant.isConnected) {
                    // Unlike quality, lType is set before the reply. A "21 04 31" reply then shows
                    // and saves it, while "32" only closes the dialog.
                    mSheetDialog.show(getString(R.string.dialog_set_backlight), new String[]{lTypeArray[0], lTypeArray[1], lTypeArray[2]}, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onSheetItemClick(int pos) {
                            switch (pos) {
                                case 1:
                                    lType = 1;
                                    sendBtMsg("AE 10 04 08 00 1C 00 BF");
                                    showLoading();
                                    break;
                                case 2:
                                    lType = 2;
                                    sendBtMsg("AE 10 04 14 00 00 00 BF");
                                    showLoading();
                                    break;
                                case 3:
                                    lType = 3;
                                    sendBtMsg("AE 10 04 00 00 14 00 BF");
                                    showLoading();
                                    break;
                            }
                        }
                    });
                }
                break;
            case R.id.layout_shutdown://自动关机
                // Shutdown times can be chosen only while the switch is on and the device is
                // connected.
                if (isSwitch) {
                    if (Constant.isConnected) {
                        mSheetDialog.show(getString(R.string.dialog_set_shutdown), new String[]{dTypeArray[0], dTypeArray[1], dTypeArray[2], dTypeArray[3]}, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onSheetItemClick(int pos) {
                                switch (pos) {
                                    case 1:
                                        // dType is shown only after a "21 02 31" reply that
                                        // arrives while isTurningOff is false.
                                        dType = 1;
                                        sendBtMsg("AE 10 02 05 00 17 00 BF");
                                        showLoading();
                                        break;
                                    case 2:
                                        dType = 2;
                                        sendBtMsg("AE 10 02 0F 00 1D 00 BF");
                                        showLoading();
                                        break;
                                    case 3:
                                        dType = 3;
                                        sendBtMsg("AE 10 02 1E 00 0C 00 BF");
                                        showLoading();
                                        break;
                                    case 4:
                                        dType = 4;
                                        sendBtMsg("AE 10 02 3C 00 2E 00 BF");
                                        showLoading();
                                        break;
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.layout_switch:
                if (Constant.isConnected) {
                    // isTurningOff marks a pending off request, so the "21 02 31" reply turns the switch
                    // off. Message 3 clears it after one second if no reply comes. The preference
                    // is saved before the device answers.
                    if (isSwitch) {//true->false
                        SharedPreferencesUtils.saveShutdown(false);
                        isTurningOff = true;
                        sendBtMsg("AE 10 02 00 00 12 00 BF");
                        loadingDialog.showLoading(getString(R.string.loading_send));
                        mHandler.sendEmptyMessageDelayed(3, 1000);
                    } else {//false->true
                        // The preference is saved first. Message 1 then repeats the query each
                        // second, and the "21 01" reply turns the switch on or off to match the
                        // device.
                        SharedPreferencesUtils.saveShutdown(true);
                        loadingDialog.showLoading(getString(R.string.loading_send));
                        mHandler.sendEmptyMessage(1);//打开关闭自动关机
                    }
                }
                break;
            // Stops every repeating query and every pending timeout except message 3, then sends
            // the disconnect command. sendBtMsg drops it when not connected.
            case R.id.dis_devices:
                mHandler.removeMessages(0);
                mHandler.removeMessages(1);
                mHandler.removeMessages(2);
                mHandler.removeMessages(4);
                sendBtMsg("AE 10 05 00 00 15 00 BF");//断开之前的连接
                if (Constant.isConnected) {
                    // On a background thread, the code waits 200 ms before disConnectBt, which
                    // gives the command just sent time to go out without blocking the UI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BtSppConnect.getInstance().disConnectBt();
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Message 4 closes the dialog after one second whether or not a reply arrives. A reply that
     * arrives earlier dismisses it sooner.
     */
    private void showLoading() {
        loadingDialog.showLoading(getString(R.string.loading_send));
        mHandler.sendEmptyMessageDelayed(4, 1000);
    }


    /**
     * Converts the space-separated hex text with Tool.HexCommandtoByte and hands the bytes to
     * BtSppConnect, but only while Constant.isConnected is true. Otherwise the command is logged
     * and dropped.
     */
    public void sendBtMsg(String msg) {
        Log.e(TAG, "sendBtMsg: " + msg);
        byte[] bytemsg = Tool.HexCommandtoByte(msg);
        if (Constant.isConnected)
            BtSppConnect.getInstance().sendBtMsg(bytemsg);
    }

    /**
     * Turns the switch on: sets the flag, saves it, shows the on icon and the time label, and
     * gives the shutdown row its list background.
     */
    private void switchTurnOn() {
        isSwitch = true;
        SharedPreferencesUtils.saveShutdown(true);
        imgOn.setVisibility(View.VISIBLE);
        imgOff.setVisibility(View.GONE);
        shutdownTime.setVisibility(View.VISIBLE);
        layoutShutdown.setFocusable(true);
        layoutShutdown.setBackground(getResources().getDrawable(R.drawable.files_list_bg));
    }

    /**
     * Turns the switch off. The time label becomes INVISIBLE rather than GONE, so the row keeps
     * its layout.
     */
    private void switchTurnOff() {
        isSwitch = false;
        SharedPreferencesUtils.saveShutdown(false);
        imgOn.setVisibility(View.GONE);
        imgOff.setVisibility(View.VISIBLE);
        shutdownTime.setVisibility(View.INVISIBLE);
        layoutShutdown.setBackground(getResources().getDrawable(R.color.white));
    }


    //界面刷新
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventSendMsg event) {
        // Only type 1 events are handled. msg holds hex bytes separated by spaces, and indexes 1,
        // 2 and 3 pick the reply group, the setting and its value.
        if (event.type == 1) {
            String[] hexmsg = event.msg.split(" ");//接收回复的硬件指令 0---n
            // Group "21" carries setting values, and at least six tokens are needed before index 3
            // is read.
            if (hexmsg[1].equals("21") && hexmsg.length > 5) {
                switch (hexmsg[2]) {
                    case "01":
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1);
                        mHandler.removeMessages(2);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();
                        // The value is parsed as base 16. For example, "0F" gives 15, which
                        // becomes dType 2 and the label dTypeArray[1]. Any value other than 5, 15,
                        // 30 or 60, including 0, turns the switch off.
                        int shutdownMinutes = Integer.valueOf(hexmsg[3], 16);
                        if (shutdownMinutes == 5) {
                            dType = 1;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 15) {
                            dType = 2;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 30) {
                            dType = 3;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else if (shutdownMinutes == 60) {
                            dType = 4;
                            shutdownTime.setText(dTypeArray[dType - 1]);
                            switchTurnOn();
                        } else {
                            switchTurnOff();

                        }
                        break;
                    case "02":
                        // "31" is read as success and "32" as refusal, the same pairing used by
                        // the "04" and "20 05" replies.
                        if (hexmsg[3].equals("31")) {
                            loadingDialog.dismiss();
                            // isTurningOff separates the answer to an off request from the answer to an
                            // on request or a time change.
                            if (isTurningOff) {//关闭
                                isTurningOff = false;
                                mHandler.removeMessages(3);
                                switchTurnOff();
                            } else {//打开
                                shutdownTime.setText(dTypeArray[dType - 1]);
                                switchTurnOn();
                            }
                        } else if (hexmsg[3].equals("32")) {
                            // On a refused off request, the pending state and its timeout are
                            // cleared, and the switch keeps its current look.
                            if (isTurningOff) {
                                isTurningOff = false;
                                mHandler.removeMessages(3);
                            }
                        }
                        break;
                    case "03":
                        mHandler.removeMessages(2);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();

                        // Parsed as base 16: "08" gives lType 1 and "14" gives 20, which is lType
                        // 2. Any other value falls back to lType 3.
                        int lightSeconds = Integer.valueOf(hexmsg[3], 16);
                        if (lightSeconds == 0x08) {
                            lType = 1;
                        } else if (lightSeconds == 0x14) {
                            lType = 2;
                        } else {
                            lType = 3;
                        }
                        SharedPreferencesUtils.saveMinuteItem(lType - 1);
                        lightTime.setText(lTypeArray[lType - 1]);
                        break;
                    case "04":
                        if (hexmsg[3].equals("31")) {
                            loadingDialog.dismiss();
                            lightTime.setText(lTypeArray[lType - 1]);
                            SharedPreferencesUtils.saveMinuteItem(lType - 1);
                        } else if (hexmsg[3].equals("32")) {
                            loadingDialog.dismiss();
                        }
                        break;
                    // Answers the quality query from message 0. "03", "02" and "01" map to 1, 2
                    // and 3, and anything else maps to 4. This sets pendingRType and the saved
                    // index, but not rType.
                    case "05":
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(4);
                        loadingDialog.dismiss();

                        if (hexmsg[3].equals("03")) {
                            pendingRType = 1;
                        } else if (hexmsg[3].equals("02")) {
                            pendingRType = 2;
                        } else if (hexmsg[3].equals("01")) {
                            pendingRType = 3;
                        } else {
                            pendingRType = 4;
                        }

                        SharedPreferencesUtils.saveRecordType(pendingRType - 1);
                        recordType.setText(rTypeArray[pendingRType - 1]);
                        break;
                }
            } else if (hexmsg[1].equals("20") && hexmsg.length > 3 && hexmsg[2].equals("05")) {//参数成功失败的回复
                if (hexmsg[3].equals("31")) {
                    loadingDialog.dismiss();
                    // Only a success reply commits pendingRType, so a refused change leaves rType
                    // and the label as they were.
                    rType = pendingRType;
                    SharedPreferencesUtils.saveRecordType(rType - 1);
                    recordType.setText(rTypeArray[rType - 1]);
                } else if (hexmsg[3].equals("32")) {
                    loadingDialog.dismiss();
                }
            }
        }
    }


    /**
     * 获取版本号
     */
    public String getVersionName(Context context) {
        // Returns the versionName from the package info of the given context's own package.
        return getPackageInfo(context).versionName;
    }

    /**
     * Looks up the context's own package. On any exception, it prints the stack trace and returns
     * null.
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    public void onBackPressed() {
        // promptDialog decides first, and the activity handles back only when it returns true.
        if (promptDialog.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes all five message kinds, so no delayed message resends a query or touches a
        // dialog after the activity is gone. Unregistering ends the EventBus registration made in
        // onCreate.
        super.onDestroy();
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);
        EventBus.getDefault().unregister(this);
    }
}
