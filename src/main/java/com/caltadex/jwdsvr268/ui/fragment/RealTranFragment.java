/*
 * Runs live speech recognition with translation. A tap on tran_img either asks the recorder to
 * start, through the START broadcast, or starts right away when the recorder is already recording
 * or paused. Recognized text arrives by two routes: MyRecognizer posts messages to mHandler, and
 * the SpeechUnderstander listener passes JSON to asrResultOperate, which puts back remembered
 * punctuation before sending each finished piece to TranPresenter. Translations come back through
 * onSuccess and message 11 and are appended to tranResultStr. State is shared through the global
 * Constant.isSpeech flag and the string buffers below. Each stop path clears the flag, closes the
 * raw-audio stream, saves the text and converts PCM to WAV, while MyReceiver and the EventBus
 * subscriber handle phone calls, recorder events, network loss and Bluetooth status.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.impl.AudioSourceImpl;
import com.caltadex.jwdsvr268.impl.Config;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.speech.manager.MessageStatusRecogListener;
import com.caltadex.jwdsvr268.speech.manager.MyRecognizer;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.caltadex.jwdsvr268.ui.ScanBtActivity2;
import com.caltadex.jwdsvr268.view.ActionSheetDialog;
import com.caltadex.jwdsvr268.view.LanguageDialog;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageShowDialog;
import com.caltadex.jwdsvr268.view.MyDialog;
import com.caltadex.jwdsvr268.view.SheetDialog;
import com.caltadex.jwdsvr268.view.TranDialog;
import com.caltadex.jwdsvr268.view.TranslationLanguageDialog;
import com.caltadex.tranlibrary.base.TBaseFragment;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TranPresenter is built in init with this fragment as its target, and the overridden onSuccess,
 * onError and onComplete methods near the end update the translation field and the loading dialog.
 */
public class RealTranFragment extends TBaseFragment<TranPresenter> {
    private final String TAG = "RealTranFragment";
    private MyReceiver mReceiver;
    private MyRecognizer myRecognizer;
    private SpeechUnderstander mUnderstander;
    private AudioSourceImpl audioSource;
    /**
     * Holds the finished sentences from MyRecognizer (message 1002) and serves as the prefix for
     * partial results (message 1001); startRec replaces it with an empty builder.
     */
    private StringBuilder resultStr = new StringBuilder();
    /**
     * Holds the translated text so far; onSuccess and message 11 append to it, and startRec and
     * refreshTran replace it so a new session or re-translation starts empty.
     */
    private StringBuilder tranResultStr = new StringBuilder();
    /**
     * recLangs is indexed by from, while tranLangs and tranLangValue are both indexed by to, so
     * the two translation arrays must have matching order and length.
     */
    private String[] recLangs;
    private String[] tranLangs;
    private String[] tranLangValue;
    /**
     * Index of the recognition language. It also selects the pid in inFile, and only the value 0
     * enables the SpeechUnderstander restart paths in onEvent, onError, message 1000 and
     * START_REC.
     */
    private int from = 0;
    private int to = 0;
    @BindView(R.id.tv_from)
    TextView tvFrom;
    @BindView(R.id.tv_to)
    TextView tvTo;
    @BindView(R.id.recLang)
    TextView recLang;
    @BindView(R.id.tranLang)
    TextView tranLang;
    @BindView(R.id.ed_result)
    EditText edResult;
    @BindView(R.id.tran_result)
    EditText tranResult;
    @BindView(R.id.tran_layout)
    LinearLayout tranLayout;
    @BindView(R.id.tv_share)
    TextView tvShare;
    @BindView(R.id.tv_save)
    TextView tvSave;
    @BindView(R.id.tv_edit)
    TextView tvEdit;
    @BindView(R.id.tran_img)
    ImageView tranImg;
    @BindView(R.id.tv_log)
    TextView tvLog;
    @BindView(R.id.tran_setting)
    TextView tranSetting;
    /**
     * Filled by createFilePath when a session starts; stays empty until then and is reset to empty
     * when a Bluetooth SPP connection is reported.
     */
    private String allFilePath = "";
    private String recFilePath = "";
    private String tranFilePath = "";
    /**
     * Counts MyRecognizer errors in message 4; the counter goes 1, 2, 3 with a restart each time,
     * and the fourth error (count 4 > 3) stops the session and resets it to 0.
     */
    private int error_count = 0;
    /**
     * Toggled by message 0 to make tvLog blink once per second.
     */
    private int isCount = 0;
    private MessageShowDialog messageShowDialog;
    private SheetDialog mSheetDialog;
    private LanguageDialog languageDialog;
    private LoadingDialog loadingDialog;
    private TranslationLanguageDialog translationLanguageDialog;
    private MyDialog myDialog;
    /**
     * Result of the last saveAllTxt write; start() resets it to false at the beginning of each
     * session.
     */
    boolean isSuccess = false;
    private TranDialog tranDialog;

    /**
     * Left empty. initPermission requests through the activity, so results go to the activity's
     * callback rather than to this override.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout's root layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.activity_real_tran_fragment, null);
        ButterKnife.bind(this, view);
        // Registration is paired with the unregister in onDestroy; without it updateBtStatus would
        // receive no Bluetooth events.
        EventBus.getDefault().register(this);
        initPermission();
        // init runs before initRecognizer because initRecognizer's restart paths use the
        // audioSource and the language indexes that init sets up.
        init();
        initReceiver();
        initRecognizer();
        return view;
    }
    /**
     * When the recognition field is emptied, the watcher restores a hint: speak_hint while
     * recognizing, open_tran_hint otherwise.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            Log.i("RealTranFragment", "beforeTextChanged: ");
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            Log.i("RealTranFragment", "onTextChanged: ");
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.i("RealTranFragment", "afterTextChanged: ");
            if (TextUtils.isEmpty(editable.toString())){
                if (Constant.isSpeech){
                    edResult.setHint(R.string.speak_hint);
                }else {
                    edResult.setHint(R.string.open_tran_hint);
                }
            }
        }
    };

    /**
     * When the fragment becomes visible again while idle with an empty field, the open_tran_hint
     * prompt is shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged: " + hidden);
        if (!hidden) {
            if (TextUtils.isEmpty(edResult.getText().toString())) {
                if (!Constant.isSpeech) {
                    edResult.setHint(getString(R.string.open_tran_hint));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
    }

    /**
     * Creates the dialogs, the recognizer and the audio source, then restores the saved language
     * indexes. These indexes go straight into the arrays, so a stored value outside the array
     * range would throw here.
     */
    private void init() {
        mPresenter = new TranPresenter(this);
        messageShowDialog = new MessageShowDialog(getActivity());
        mSheetDialog = new SheetDialog(getActivity());
        languageDialog = new LanguageDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        translationLanguageDialog = new TranslationLanguageDialog(getActivity());
        myDialog = new MyDialog(getActivity());
        tranDialog = new TranDialog(getActivity());
        // Status callbacks from MyRecognizer reach the mHandler switch through this listener,
        // which is how messages such as 1001, 1002, 1004 and 4 arrive.
        MessageStatusRecogListener listener = new MessageStatusRecogListener(mHandler, true);
        myRecognizer = new MyRecognizer(getActivity(), listener);
        audioSource = new AudioSourceImpl();
        tranLangValue = getActivity().getResources().getStringArray(R.array.tran_lang_value);
        recLangs = getActivity().getResources().getStringArray(R.array.rec_language);
        tranLangs = getActivity().getResources().getStringArray(R.array.gen_language);
        // from and to are read from SharedPreferences and shown in four places: the two labels,
        // the two title views and the settings dialog.
        from = SharedPreferencesUtils.getFromLan();
        to = SharedPreferencesUtils.getToLan();
        recLang.setText(recLangs[from]);
        tranLang.setText(tranLangs[to]);
        tvFrom.setText(recLangs[from]);
        tvTo.setText(tranLangs[to]);
        tranDialog.setRecText(recLangs[from]);
        tranDialog.setTranText(tranLangs[to]);
        edResult.addTextChangedListener(watcher);
    }

    /**
     * Each action added here is handled in MyReceiver.onReceive; CONNECTIVITY_ACTION lets a lost
     * network stop a running session.
     */
    private void initReceiver() {
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.jwdsvr268.START_RECORD");
        filter.addAction("com.caltadex.jwdsvr268.STOP_RECORD");
        filter.addAction("com.caltadex.jwdsvr268.START_REC");
        filter.addAction("com.caltadex.jwdsvr268.STOP_REC");
        filter.addAction("com.caltadex.jwdsvr268.STOP_REC2");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Tool.registerAppReceiver(getActivity(), mReceiver, filter);
    }

    /**
     * Builds the SpeechUnderstander with the app key and secret from Config, applies numeric
     * options as given, and attaches a listener whose restarts all feed from the shared
     * audioSource.
     */
    private void initRecognizer() {
        mUnderstander = new SpeechUnderstander(getActivity(), Config.appKey, Config.secret);
        // 云知声识别参数
        mUnderstander.setOption(1076, true);
        mUnderstander.setOption(1003, true);
        mUnderstander.setOption(1044, 16000);
        mUnderstander.setOption(1008, "general");
        mUnderstander.setOption(1004, "cn");
        mUnderstander.setOption(0, "5000");
        mUnderstander.setOption(1, "3000");
        mUnderstander.setListener(new SpeechUnderstanderListener() {

            // Only type 1201 results are processed. JSON carrying both net_asr and net_nlu is only
            // logged, and every other 1201 result goes to asrResultOperate for punctuation and
            // translation.
            @Override
            public void onResult(int type, String jsonResult) {
                if (type == 1201) {
                    Log.i(TAG, "onResult: ==1==" + jsonResult);
                    if (jsonResult.contains("net_asr") && jsonResult.contains("net_nlu")){
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResult);
                            JSONArray netAsr = jsonObject.getJSONArray("net_asr");
                            JSONObject asrEntry = netAsr.getJSONObject(0);
                            String result_type = asrEntry.getString("result_type");
                            Log.i(TAG, "onResult: ==2==" + asrEntry.toString());
                            if (result_type.equals("full")){
                                Log.e(TAG, "onResult: ==full==" + (String) asrEntry.get("recognition_result"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        asrResultOperate(jsonResult);
                    }
                }
            }

            // Event handling cooperates with mHandler: 1102 schedules timeout message 3 for 3000
            // ms later, while 1101, 1104 and 1119 cancel it, so the timeout toast appears only if
            // no start, speech or speech-end event follows.
            @Override
            public void onEvent(int type, int timeMs) {
                switch (type) {
                    case 1101:
                        Log.e(TAG, "onEvent: 开始识别");
                        mHandler.removeMessages(1000);
                        mHandler.removeMessages(3);
                        break;

                    case 1102:
                        Log.e(TAG, "onEvent: 停止识别，请等待识别结果回调");
                        mHandler.sendEmptyMessageDelayed(3, 3000);
                        break;

                    case 1103:
                        // Sets mStop before stopping, so the later 1119 event takes the
                        // immediate-restart branch instead of the delayed one.
                        Log.e(TAG, "onEvent: 说话结束，停止识别");
                        mStop = true;
                        mUnderstander.stop();
                        mHandler.removeMessages(1000);
                        break;

                    case 1104:
                        Log.e(TAG, "onEvent: 检查到说话");
                        mHandler.removeMessages(3);
                        break;
                    case 1122:
                        int volume = (int) mUnderstander.getOption(1045);
                        break;
                    case 1119:
                        Log.e(TAG, "onEvent: 检测到说话结束==" + (System.currentTimeMillis() - recTime));
                        mHandler.removeMessages(3);
                        // During a phone call the session is not restarted here; the START_REC
                        // broadcast resumes it after the call.
                        if (Constant.isPhone) {
                            return;
                        }
                        long time = System.currentTimeMillis();
                        // Example: speech end is detected 500 ms after recTime with mStop false,
                        // so message 1000 is posted 3000 - 500 = 2500 ms later, and the restart in
                        // message 1000 then happens 3 s after the session started.
                        if ((time - recTime) < 2000 && !mStop && Constant.isSpeech) {
                            // 距开始识别不足两秒，延时后重新识别
                            Log.e(TAG, "onEvent: 未检测到超时");
                            mHandler.sendEmptyMessageDelayed(1000, 3000 - (time - recTime));
                        } else if (Constant.isSpeech && from == 0 && mStop) {
                            mStop = false;
                            mUnderstander.setAudioSource(audioSource);
                            mUnderstander.start();
                            recTime = System.currentTimeMillis();
                        } else {
                            Log.e(TAG, "onEvent: 识别结束");
                        }
                        break;

                }
            }

            // The error text is parsed as JSON. Two specific errorCode values show the msg_error
            // toast, and while recognizing with from 0 and no phone call the understander is
            // restarted; a non-JSON error string lands in the catch, and no restart happens.
            @Override
            public void onError(int type, String error) {
                Log.e(TAG, "onError: 识别错误信息" + error);
                if (error != null) {
                    if (Constant.isSpeech) {
                        try {
                            JSONObject jsonResult = new JSONObject(error);
                            int errorCode = jsonResult.getInt("errorCode");
                            if (errorCode == -91008 || errorCode == -91009) {
                                Toast.makeText(getActivity(), getString(R.string.msg_error), Toast.LENGTH_LONG).show();
                            }
                            if (Constant.isSpeech && from == 0 && !Constant.isPhone) {
                                Log.e(TAG, "onError: 异常现象");
                                mUnderstander.setAudioSource(audioSource);
                                mUnderstander.start();
                            } else {
                                Log.e(TAG, "onEvent: 识别结束");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // init is called after the listener is attached, so events raised during initialization
        // reach the listener.
        mUnderstander.init("");

    }
    /**
     * recTime is when the current understander run started; mTime counts one-second ticks of
     * message 100; mStop records that the understander was stopped on purpose and should restart
     * immediately.
     */
    long recTime = 0;
    long mTime = 0;
    boolean mStop = false;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 处理MessageStatusRecogListener中的状态回调
                case 10:
                    // The text is shown after the translation so far; with a null payload only
                    // tranResultStr is shown.
                    String str = (String) msg.obj;
                    if (str != null) {
                        str = tranResultStr.toString() + str;
                        Log.e(TAG, "handleMessage: " + str);
                        if (!TextUtils.isEmpty(str)) {
                            edResult.setText(str);
                        }
                    } else {
                        edResult.setText(tranResultStr.toString());
                    }
                    break;
                // Runs once per second. After 3600 ticks (about one hour) the session is split:
                // recognition stops, the stream is closed, the text is saved and the PCM
                // converted, then new paths, a new stream and a new session start, unless storage
                // is full, in which case the session stops.
                case 100:
                    mTime++;
                    Log.i(TAG, "handleMessage: 实时翻译计时" + mTime);
                    if (mTime > 3600) {
                        Constant.isSpeech = false;
                        mHandler.removeMessages(1005);
                        myRecognizer.stop();
                        close();
                        saveAllTxt();
                        AudioRecordFunc.getInstance().pcmToWav();
                        Log.e(TAG, "handleMessage: 录音一小时，重新录音");
                        // Refreshing time here also restarts the 2-second tap debounce used in
                        // OnClick.
                        time = System.currentTimeMillis();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (Tool.isSDCardFull()) {
                            stopRec(getString(R.string.tv_stop_rec));
                            getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE_ERROR"));
                            return;
                        }
                        createFilePath();
                        initOutputSteam();
                        startRec();
                    } else {
                        mHandler.sendEmptyMessageDelayed(100, 1000);
                    }
                    break;

                case 3:
                    Log.e(TAG, "handleMessage: 云知声超时，停止识别");
                    Toast.makeText(getActivity(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                    break;

                // Handles MyRecognizer error codes. 2100 stops at once with a no-network message.
                // Other codes are counted in error_count and restart the recognizer with fresh
                // inFile parameters until the count passes 3.
                case 4:
                    Log.e(TAG, "错误码" + msg.obj);
                    int errorCode = (Integer) msg.obj;
                    if (errorCode == 2100) {
                        Tool.showToast(getActivity(), getString(R.string.no_network));
                        mHandler.removeMessages(0);
                        mHandler.removeMessages(1005);
                        stopRec(getString(R.string.no_network));
                    } else if (String.valueOf(errorCode).contains("20")) {
                        error_count++;
                        if (error_count > 3) {
                            error_count = 0;
                            Tool.showLengthToast(getActivity(), getString(R.string.network_translation));
                            stopRec(getString(R.string.network_translation));
                        } else {
                            Tool.showLengthToast(getActivity(), getString(R.string.msg_error) + errorCode);
                            mHandler.removeMessages(1005);
                            myRecognizer.stop();
                            // stop before start makes the restart begin a new recognition run with
                            // the current from value, since inFile reads from each time it is
                            // called.
                            myRecognizer.start(inFile());
                        }
                    } else {
                        error_count++;
                        if (error_count > 3) {
                            error_count = 0;
                            Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + errorCode);
                            mHandler.removeMessages(0);
                            Constant.isSpeech = false;
                            mHandler.removeMessages(1005);
                            stopRec(getString(R.string.identify_error));
                        } else {
                            mHandler.removeMessages(1005);
                            Tool.showLengthToast(getActivity(), getString(R.string.identify_error) + errorCode);
                            myRecognizer.stop();
                            myRecognizer.start(inFile());
                        }
                    }
                    break;

                // Reposts itself every 5000 ms, repeating the no_speak toast until stopRec,
                // message 4 or STOP_REC removes it.
                case 1005:
                    Tool.showToast(getActivity(), getString(R.string.no_speak));
                    mHandler.sendEmptyMessageDelayed(1005, 5000);
                    break;

                // Appends a translated piece and cancels the pending timeout message 15. When not
                // recognizing (the refreshTran case), it also dismisses the loading dialog and
                // rewrites the saved file with the new translation.
                case 11:
                    String result = msg.getData().getString("result");//翻译结果
                    tranResultStr.append(result);
                    tranResult.setText(tranResultStr.toString());
                    tranResult.setSelection(tranResult.getText().length());
                    mHandler.removeMessages(15);
                    if (!Constant.isSpeech) {
                        Log.e(TAG, "handleMessage: 实时翻译结束，重新保存文件");
                        loadingDialog.dismiss();
                        saveAllTxt();
                    }
                    break;
                case 14:
                    loadingDialog.dismiss();
                    Tool.showToast(getActivity(), getString(R.string.tran_error));
                    // 继续按翻译超时处理
                case 15:
                    Log.e(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismiss();
                    break;

                case 12:
                    // Replaces the whole recognition field with the payload text.
                    edResult.setText((String) msg.obj);
                    break;

                case 13:
                    // A null payload means no translation arrived, so the timeout toast is shown
                    // instead.
                    String tran_cn = (String) msg.obj;
                    if (tran_cn == null) {
                        Tool.showToast(getActivity(), getString(R.string.tran_timeout));
                    } else {
                        Tool.showToast(getActivity(), tran_cn);
                    }
                    break;

                case 1001:
                    // Example: resultStr "Hello. " and partial "wor" show "Hello. wor"; a null
                    // partial shows only the committed sentences.
                    String partial = (String) msg.obj;
                    if (partial != null) {
                        partial = resultStr.toString() + partial;
                        if (!TextUtils.isEmpty(partial)) {
                            edResult.setText(partial);
                            edResult.setSelection(edResult.getText().length());
                        }
                    } else {
                        edResult.setText(resultStr.toString());
                        edResult.setSelection(edResult.getText().length());
                    }
                    break;
                case 1000:
                    // Stops and restarts the understander on the same audioSource. mStop is set
                    // first, so a speech-end event 1119 from the new run restarts immediately
                    // instead of scheduling another delayed 1000.
                    if (Constant.isSpeech && from == 0) {
                        Log.e(TAG, "handleMessage:异常重新识别");
                        mUnderstander.stop();
                        mStop = true;
                        recTime = System.currentTimeMillis();
                        mUnderstander.setAudioSource(audioSource);
                        mUnderstander.start();
                    } else {
                        Log.e(TAG, "onEvent: ====识别结束");
                    }
                    break;
                case 1002:
                    // Empty sentences and a lone "，" or "." are dropped. Anything else is
                    // committed to resultStr, shown, and sent for translation on its own; the
                    // reply arrives in onSuccess.
                    String sentence = (String) msg.obj;
                    if (!TextUtils.isEmpty(sentence)) {
                        if (!sentence.equals("，") && !sentence.equals(".")) {
                            resultStr.append(sentence);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    edResult.setText(resultStr.toString());
                    edResult.setSelection(edResult.getText().length());
                    //开始翻译
                    mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to],
                            sentence);
                    break;
                case 0:
                    // Blinks tvLog: the first message after start() makes it visible (isCount 0),
                    // and each later one flips visibility and reposts itself one second later.
                    if (isCount == 0) {
                        isCount = 1;
                        tvLog.setVisibility(View.VISIBLE);
                    } else {
                        isCount = 0;
                        tvLog.setVisibility(View.INVISIBLE);
                    }
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                case 1004:
                    // Writes a raw audio chunk from the recognizer to the stream opened by
                    // initOutputSteam.
                    byte[] data = msg.getData().getByteArray("data");
                    writeData(data);
                    break;
                case 1006:
                    //200毫秒后内容仍未变化则记录标点位置
                    if (punctuationReturn.equals(lastContentReturn)) {
                        Log.e(TAG, "200毫秒后内容无变化，进行添加");
                        int index = msg.arg1;
                        String punctuationStr = msg.obj.toString();
                        Log.e(TAG, "添加标点：" + index + " > " + punctuationStr);
                        punctuationMap.put(index, punctuationStr);
                    } else {
                        Log.e(TAG, "800毫秒后内容变化，无需添加");
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Maps a character index in the current partial text to the punctuation mark seen there. Being
     * a TreeMap, its keys are visited in ascending order, which the offset counter i in
     * asrResultOperate depends on.
     */
    private TreeMap punctuationMap = new TreeMap();
    /**
     * mTmpResultBuffer is rebuilt on every call; mAsrResultBuffer holds the final
     * SpeechUnderstander text committed so far; changeStr is the latest intermediate text, used to
     * judge whether a final result covers only part of it.
     */
    private StringBuilder mTmpResultBuffer = new StringBuilder();
    private StringBuffer mAsrResultBuffer = new StringBuffer();
    private String lastContentReturn = "";
    private String punctuationReturn = "";
    private String changeStr = "";

    //asr识别结果处理
    private String resultArs = "";
    /**
     * Handles SpeechUnderstander JSON. "change" results are intermediate: they are punctuated and
     * displayed after the committed text. Other result types are final: they are punctuated,
     * committed to mAsrResultBuffer and sent for translation. punctuationMap carries marks seen in
     * intermediate results over to later results that arrive without them.
     */
    private void asrResultOperate(String jsonResult) {
        Log.e(TAG, "jsonResult>" + jsonResult);
        try {
            //内容未变化则跳过，仅记录本次内容，等待下一次回调
            if (jsonResult.equals(lastContentReturn)) {
                lastContentReturn = jsonResult;
                return;
            }
            lastContentReturn = jsonResult;
            JSONObject jsonObject = new JSONObject(jsonResult);
            JSONArray netAsr = jsonObject.getJSONArray("net_asr");
            JSONObject asrEntry = netAsr.getJSONObject(0);
            String result_type = asrEntry.getString("result_type");
            mTmpResultBuffer.delete(0, mTmpResultBuffer.length());
            if (result_type.equals("change")) {
                String recognition_result = asrEntry.getString("recognition_result");
                Log.d(TAG, "改变的结果: " + recognition_result);
                changeStr = recognition_result;
                // Example: the intermediate text "你好，" (length 3) schedules message 1006 with
                // index 2 and "，", to be checked 200 ms later.
                if (recognition_result.endsWith("，")) {
                    Log.d(TAG, "改变的结果: ===");
                    punctuationReturn = jsonResult;
                    Message msg = new Message();
                    msg.what = 1006;
                    msg.arg1 = recognition_result.length() - 1;
                    msg.obj = "，";
                    //延时200毫秒
                    mHandler.sendMessageDelayed(msg, 200);
                }
                if (recognition_result.endsWith("。")) {
                    Log.d(TAG, "改变的结果: ===");
                    punctuationReturn = jsonResult;
                    Message msg = new Message();
                    msg.what = 1006;
                    msg.arg1 = recognition_result.length() - 1;
                    msg.obj = "。";
                    //延时200毫秒
                    mHandler.sendMessageDelayed(msg, 200);
                }
                //没有加标点的结果
                Log.d(TAG, "没有加标点结果：" + recognition_result);
                StringBuffer stringBuffer = new StringBuffer(recognition_result);

                // 遍历标点符号，如果字符串在标点符号位置前后没有标点符号，则添加标点符号
                java.util.Iterator iter = punctuationMap.keySet().iterator();
                // i shifts each stored position by the number of earlier map entries, assuming one
                // character was inserted for each. Example: entries at 2 and 5 are tried at 2 and
                // 6. i counts visited entries, not actual inserts.
                int i = 0;
                while (iter.hasNext()) {
                    Integer position = (Integer) iter.next();
                    String punctuationStr = (String) punctuationMap.get(position);
                    Log.d(TAG, "标点位置" + position + "====" + punctuationStr);
                    //添加标点
                    int positionTmp = position + i;
                    // Position 0 is never used, and two characters must exist from the position
                    // on; if either of them is already "，" or "。", nothing is inserted, which
                    // avoids doubled marks.
                    if (positionTmp > 0 && stringBuffer.length() >= (positionTmp + 2)) {
                        String substring = stringBuffer.substring(positionTmp, positionTmp + 2);
                        if (substring.contains("，") || substring.contains("。")) {
                            Log.d(TAG, "过滤重复标点");
                        } else {
                            stringBuffer.insert(positionTmp, punctuationStr);
                        }
                    }
                    i++;
                }
                Log.d(TAG, "加标点结果：" + stringBuffer.toString());
                // Displayed text is the committed final text followed by the punctuated
                // intermediate text, with the cursor moved to the end.
                mTmpResultBuffer.append(mAsrResultBuffer.toString());
                mTmpResultBuffer.append(stringBuffer.toString());
                resultArs = mTmpResultBuffer.toString();
                edResult.setText(resultArs);
                edResult.setSelection(edResult.getText().length());
            } else {
                String recognition_result = asrEntry.getString("recognition_result");
                // An empty or single-space final result is ignored, leaving punctuationMap and the
                // committed text unchanged.
                if (recognition_result.equals(" ") || recognition_result.equals("")) {
                    Log.d(TAG, "asrResultOperate: 无识别内容");
                    return;
                }
                if (recognition_result.contains("{}")) {
                    recognition_result = recognition_result.replace("{}", "");
                }
                //没有加标点的结果
                Log.d(TAG, "没有加标点结果：" + recognition_result);
                StringBuffer stringBuffer = new StringBuffer(recognition_result);

                // 遍历标点符号，如果字符串在标点符号位置前后没有标点符号，则添加标点符号
                java.util.Iterator iter = punctuationMap.keySet().iterator();
                int i = 0;
                ArrayList<Integer> positionList = new ArrayList<>();
                while (iter.hasNext()) {
                    Integer position = (Integer) iter.next();
                    String punctuationStr = (String) punctuationMap.get(position);
                    Log.d(TAG, "标点位置" + position + "====" + punctuationStr);
                    //添加标点
                    int positionTmp = position + i;
                    // Same insertion rule as the intermediate branch. Each used position is
                    // collected in positionList, and the first position that fits neither case
                    // ends the loop, so the remaining entries are left for the shift logic below.
                    if (positionTmp > 0 && stringBuffer.length() >= (positionTmp + 2)) {
                        String substring = stringBuffer.substring(positionTmp, positionTmp + 2);
                        if (substring.contains("，") || substring.contains("。")) {
                            Log.d(TAG, "过滤重复标点");
                        } else {
                            stringBuffer.insert(positionTmp, punctuationStr);
                        }
                        positionList.add(position);

                    } else if (positionTmp > 0 && stringBuffer.length() == positionTmp) {

                        Log.d(TAG, "结尾加标点");
                        String lastStr = stringBuffer.substring(positionTmp - 1, positionTmp);
                        if (lastStr.contains("，") || lastStr.contains("。")) {
                            Log.d(TAG, "过滤重复标点");
                        } else {
                            stringBuffer.insert(positionTmp, punctuationStr);
                        }
                        positionList.add(position);
                    } else {
                        break;
                    }
                    i++;
                }
                Log.d(TAG, "加标点结果：" + stringBuffer.toString());
                // A final result more than 3 characters shorter than the last intermediate text
                // covers only the first part of the speech. Used marks are dropped, and the rest
                // are shifted left by the final length, plus 1 if it ends in punctuation. Example:
                // with a final length of 10, a mark at 14 moves to 4, or to 5 if the final ends
                // with "。".
                if (recognition_result.length() < changeStr.length() - 3) {
                    for (int j = 0; j < positionList.size(); j++) {
                        Integer position = positionList.get(j);
                        punctuationMap.remove(position);
                    }
                    Log.d(TAG, "===最终结果太少情况继续处理===");
                    List<Map> list = new ArrayList<>();
                    java.util.Iterator iter1 = punctuationMap.keySet().iterator();
                    while (iter1.hasNext()) {
                        Integer position = (Integer) iter1.next();
                        String punctuationStr = (String) punctuationMap.get(position);
                        Log.d(TAG, "标点位置" + position + "====" + punctuationStr);
                        Map map = new HashMap<>();
                        map.put("index", position);
                        map.put("value", punctuationStr);
                        list.add(map);
                    }
                    punctuationMap.clear();
                    for (int j = 0; j < list.size(); j++) {
                        Map map = list.get(j);
                        Integer position = (Integer) map.get("index");
                        String value = (String) map.get("value");
                        // Marks at or before the end of this final text are discarded, because
                        // only positions beyond it can fall in the continuation.
                        if (position - recognition_result.length() > 0) {
                            if (recognition_result.endsWith("，") || recognition_result.endsWith("。")) {
                                Log.d(TAG, "1重新添加标点位置" + (position - recognition_result.length() + 1) + "====" + value);
                                punctuationMap.put(position - recognition_result.length() + 1, value);
                            } else {
                                Log.d(TAG, "2重新添加标点位置" + (position - recognition_result.length()) + "====" + value);
                                punctuationMap.put(position - recognition_result.length(), value);
                            }
                        }
                    }
                }else {
                    // A full-length final result uses up all remembered marks, so the map starts
                    // empty for the next utterance.
                    punctuationMap.clear();
                }
                // The punctuated final text is committed before the early return, so later results
                // are displayed after it.
                mAsrResultBuffer.append(stringBuffer.toString());
                mTmpResultBuffer.append(mAsrResultBuffer.toString());
                if (recognition_result.length() < changeStr.length() - 3) {
                    // The rest of the sentence comes in a later result; this part is translated now.
                    mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], stringBuffer.toString());
                    // Returning here skips the edResult update below, so the field keeps the last
                    // combined intermediate text until the next result.
                    return;
                }
                resultArs = mTmpResultBuffer.toString();
                edResult.setText(resultArs);
                edResult.setSelection(edResult.getText().length());
                //开始翻译
                mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], stringBuffer.toString());
            }

        } catch (JSONException e) {
            Log.e(TAG, "no result");
            e.printStackTrace();
        }
    }

    //填充识别参数
    private Map<String, Object> inFile() {
        Map<String, Object> inFilePar = new LinkedHashMap<String, Object>();
        inFilePar.put("accept-audio-volume", false);
        inFilePar.put("accept-audio-data", true);
        inFilePar.put("vad", "dnn");
        inFilePar.put("decoder", 0);
        inFilePar.put("vad.endpoint-timeout", 0);
        inFilePar.put("disable-punctuation", false);
        if (from == 0) {
            inFilePar.put("pid", 15372);
        } else if (from == 1) {
            inFilePar.put("pid", 17372);
        } else if (from == 2) {
            inFilePar.put("pid", 18372);
        } else {
            inFilePar.put("pid", 16372);
        }
        return inFilePar;
    }

    /**
     * Click handler for the start/stop button, language settings, edit, save and share.
     */
    @OnClick({R.id.tran_img, R.id.tv_edit, R.id.tv_share, R.id.tv_save, R.id.tran_setting})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.tran_img:
                // Start/stop needs a connected Bluetooth device, no phone call in progress and the
                // device audio open; a missing network is handled separately below.
                if (Constant.isConnected) {
                    if (Constant.isPhone) {
                        Tool.showToast(getActivity(), getString(R.string.wait_phone));
                        return;
                    }
                    if (Constant.noAudio) {
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.TO_OPEN_AUDIO"));
                        return;
                    }
                    boolean connected = Tool.isNetworkConnected(getActivity());
                    if (connected) {
                        if (Constant.isSpeech) {
                            long t = System.currentTimeMillis();
                            // Taps less than 2000 ms after the last start, stop or hourly rollover
                            // only show click_wait, so a quick double tap cannot start and stop at
                            // once.
                            if (t - time > 2000) {
                                Log.e(TAG, "OnClick: ======停止识别");
                                time = System.currentTimeMillis();
                                // Stop order used in every stop path here: clear the flag, stop
                                // recognition and timers, close the raw-audio stream, save the
                                // text, convert PCM to WAV, and tell the recorder to stop if it
                                // was recording or paused.
                                Constant.isSpeech = false;
                                stopRec(getString(R.string.tv_stop_rec));
                                close();
                                saveAllTxt();
                                AudioRecordFunc.getInstance().pcmToWav();
                                if (Constant.isRecord || Constant.isPause) {
                                    getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP"));
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (Tool.isSDCardFull()) {
                                getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE_ERROR"));
                                return;
                            }
                            long t = System.currentTimeMillis();
                            if (t - time > 2000) {
                                Log.e(TAG, "OnClick: ======开始识别");
                                time = System.currentTimeMillis();
                                // A nonzero recordStatus means the phone-side recorder is still
                                // running; it is stopped and given 200 ms before a new session
                                // begins.
                                if (AudioFileFunc.recordStatus != 0) {
                                    Log.e(TAG, "OnClick: 正在录音，停止录音");
                                    AudioRecordFunc.getInstance().stopRecord();
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // When the recorder is idle, it is only asked to START; the
                                // session then begins when it answers with the START_RECORD
                                // broadcast, which runs the same three steps as the else branch.
                                if (!Constant.isRecord && !Constant.isPause) {
                                    Log.e(TAG, "OnClick: 开始录音笔录音");
                                    getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.START"));
                                } else {
                                    Log.e(TAG, "OnClick: 开启实时翻译，录音笔在录音或者暂停状态");
                                    createFilePath();
                                    initOutputSteam();
                                    startRec();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Losing the network during a session stops it but keeps the local audio
                        // and text; when idle it only shows the no-network toast.
                        if (Constant.isSpeech) {
                            Log.e(TAG, "OnClick: 无网络保存本地音频");
                            Constant.isSpeech = false;
                            stopRec(getString(R.string.tv_stop_rec));
                            close();
                            saveAllTxt();
                            AudioRecordFunc.getInstance().pcmToWav();
                        } else {
                            Tool.showToast(getActivity(), getString(R.string.no_network));
                        }
                    }
                } else {
                    Tool.showToast(getActivity(), getString(R.string.tv_not_connected));
                }
                break;

            case R.id.tran_setting:
                // Row 0 of the settings dialog changes the recognition language and is refused
                // during a session; other rows change the translation language. The sheet
                // listeners only update the dialog text until Sure is pressed.
                tranDialog.showDialog(getString(R.string.tran_setting), new TranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int position) {
                        if (position == 0) {
                            if (Constant.isSpeech) {
                                Tool.showToast(getActivity(), getString(R.string.translation_close_again));
                            } else {
                                mSheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                            }
                        } else {
                            mSheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                        }
                    }

                    @Override
                    public void onSureClick(String recLang, String tranLang) {
                        // Display names are mapped back to array indexes. During a session, a new
                        // recognition language resets error_count and restarts MyRecognizer with
                        // the new pid; when idle, a new translation language re-translates the
                        // current text through refreshTran.
                        int from_value = Tool.getLangValue(recLangs, recLang);
                        int to_value = Tool.getLangValue(tranLangs, tranLang);
                        Log.e(TAG, "onSureClick:识别" + from_value + "翻译" + to_value);
                        if (Constant.isSpeech) {
                            if (from_value != from) {
                                error_count = 0;
                                from = from_value;
                                Log.e(TAG, "onSureClick:识别过程中切换识别 ");
                                myRecognizer.stop();
                                myRecognizer.start(inFile());
                            }
                        }else {
                            if (to != to_value) {
                                to = to_value;
                                refreshTran();
                            }
                        }
                        // Both indexes are stored and persisted in every case, so a
                        // translation-language change made during a session applies to sentences
                        // translated afterwards.
                        from = from_value;
                        to = to_value;
                        tvFrom.setText(recLang);
                        tvTo.setText(tranLang);
                        SharedPreferencesUtils.fromLan(from);
                        SharedPreferencesUtils.toLan(to);
                    }
                });
                break;

            case R.id.tv_edit:
                if (Constant.isConnected) {
                    // Both fields become editable only when idle with non-empty recognition text;
                    // start() makes them read-only again.
                    if (!Constant.isSpeech) {
                        if (!TextUtils.isEmpty(edResult.getText().toString())){
                            edResult.setFocusable(true);
                            edResult.setFocusableInTouchMode(true);
                            edResult.requestFocus();
                            tranResult.setFocusable(true);
                            tranResult.setFocusableInTouchMode(true);
                            tranResult.requestFocus();
                        }
                    } else {
                        Tool.showToast(getActivity(), getString(R.string.recognition));
                    }
                }
                break;

            case R.id.tv_save:
                // Nothing is saved when the recognition text is blank; the success toast appears
                // only if the write reports success.
                String rec = edResult.getText().toString().trim();
                if (TextUtils.isEmpty(rec)) {
                    return;
                }
                if (saveAllTxt()) {
                    Tool.showToast(getActivity(), getString(R.string.save_success));
                }
                break;

            case R.id.tv_share:
                String fileContent = edResult.getText().toString().trim();
                if (TextUtils.isEmpty(fileContent)){
                    return;
                }
                // Saving first makes the shared file match the current text; shareFile does
                // nothing if the file does not exist.
                saveAllTxt();
                shareFile(allFilePath);
                break;
        }
    }
    /*
     * 创建识别，翻译和全部的文件路径
     * */
    private void createFilePath() {
        // initFile runs first, before AUIO_NAME is read. Example: with the name "a1", the paths
        // are mLocalPath+"a1.txt", mLocalPath+"识别_a1.txt" and mLocalPath+"翻译_a1.txt", the middle
        // name being taken between the last "/" and the last "." of allFilePath.
        AudioRecordFunc.getInstance().initFile();
        allFilePath = Constant.mLocalPath + AudioFileFunc.AUIO_NAME + ".txt";
        recFilePath = Constant.mLocalPath + "识别_" + allFilePath.substring(allFilePath.lastIndexOf("/") + 1, allFilePath.lastIndexOf(".")) + ".txt";
        tranFilePath = Constant.mLocalPath + "翻译_" + allFilePath.substring(allFilePath.lastIndexOf("/") + 1, allFilePath.lastIndexOf(".")) + ".txt";
        Log.e(TAG, "creatFilePath: " + allFilePath + "\n" + recFilePath + "\n" + tranFilePath);
    }

    /*
     * 分享文件
     * */
    private void shareFile(String path) {
        // A missing file returns silently with no message to the user.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        Tool.shareTxtFile(getActivity(), file);
    }

    /*
     * 写识别信息到文件
     * */
    private boolean saveRecTxt() {
        String rec = edResult.getText().toString().trim();
        if (!TextUtils.isEmpty(rec)) {
            return FileUtils.writeText(recFilePath, rec);
        }
        return false;
    }

    private boolean saveTranTxt() {
        String tran = tranResult.getText().toString().trim();
        if (!TextUtils.isEmpty(tran)) {
            return FileUtils.writeText(tranFilePath, tran);
        }
        return false;
    }
    /*
     * 写识别和翻译信息到同一个文件
     * */
    private boolean saveAllTxt() {
        // With recognition text present, the file holds the recognition text, a separator line
        // carrying the from and to indexes (for example "0=====译文=====2"), then the translation;
        // nothing is written when both fields are blank.
        String rec = edResult.getText().toString().trim();
        String tran = tranResult.getText().toString().trim();
        if (!TextUtils.isEmpty(rec) || !TextUtils.isEmpty(tran)) {
            Log.e(TAG, "saveAllTxt: 保存到" + allFilePath);
            StringBuilder sb = new StringBuilder();
            sb.append(rec);
            if (!TextUtils.isEmpty(rec)){
                sb.append("\n\n" + from + "=====译文=====" + to + "\n\n");
                sb.append(tran);
            }
            isSuccess = FileUtils.writeText(allFilePath, sb.toString());
            return isSuccess;
        }
        return false;
    }

    //修改翻译语言后重新翻译
    private void refreshTran() {
        if (!TextUtils.isEmpty(edResult.getText().toString())) {
            tranResultStr = new StringBuilder();
            loadingDialog.showLoading(getString(R.string.loading));
            mPresenter.tranText(Tool.getTranValue(from), tranLangValue[to], edResult.getText().toString());
        }
    }


    /**
     * Stops recognition, cancels the tick, blink, restart and no-speech messages, shows msg in
     * tvLog and broadcasts STOP_VOICE; closing the stream and saving are left to each caller.
     */
    private void stopRec(String msg) {
        mHandler.removeMessages(100);
        mHandler.removeMessages(0);
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off_2));
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(msg);
        Constant.isSpeech = false;
        myRecognizer.stop();
        mHandler.removeMessages(1000);
        mHandler.removeMessages(1005);
        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_VOICE"));
        if (TextUtils.isEmpty(edResult.getText().toString())){
            edResult.setHint(getString(R.string.open_tran_hint));
        }
    }

    /**
     * Starts a new session: resets the hour counter, the text buffers and error_count, schedules
     * the first tick for one second later, starts MyRecognizer with the current parameters, clears
     * both fields and then applies the running UI state.
     */
    private void startRec() {
        mTime = 0;
        mHandler.removeMessages(100);
        mHandler.removeMessages(1000);
        mHandler.sendEmptyMessageDelayed(100, 1000);
        resultStr = new StringBuilder();
        tranResultStr = new StringBuilder();
        mAsrResultBuffer = new StringBuffer();
        error_count = 0;
        myRecognizer.start(inFile());
        edResult.setText("");
        tranResult.setText("");
        start();
    }

    /**
     * Applies the running UI state and sets Constant.isSpeech last. START_REC also calls it to
     * resume after a call without clearing any buffers.
     */
    private void start() {
        tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_on_2));
        isSuccess = false;
        // Both fields are made non-focusable so typing cannot change the text while results are
        // being written into it.
        edResult.setFocusable(false);
        edResult.setFocusableInTouchMode(false);
        edResult.requestFocus();
        tranResult.setFocusable(false);
        tranResult.setFocusableInTouchMode(false);
        tranResult.requestFocus();
        tvLog.setVisibility(View.VISIBLE);
        tvLog.setText(R.string.recognition);
        isCount = 0;
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
        edResult.setHint(getString(R.string.speak_hint));
        Constant.isSpeech = true;
    }

    /**
     * Raw-audio output for the session; opened by initOutputSteam, fed by message 1004 and closed
     * by close().
     */
    FileOutputStream fos = null;

    /**
     * Opens in append mode, so reopening the same raw file adds to it instead of truncating; if
     * opening fails, the exception is only logged.
     */
    private void initOutputSteam() {
        File file = new File(AudioFileFunc.getRawFilePath());
        try {
            fos = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an open stream the chunk is dropped; write errors are logged and recording goes on.
     */
    private void writeData(byte[] buffer) {
        if (null != fos) {
            try {
                fos.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close() {
        if (null != fos) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Time of the last accepted start/stop tap or hourly rollover; OnClick compares against it for
     * the 2-second debounce.
     */
    long time = 0;


    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int pos) {
            // The sheet reports 1-based positions, so pos 1 selects recLangs[0]; only the dialog
            // text changes until onSureClick.
            if (tranDialog != null) {
                tranDialog.setRecText(recLangs[pos - 1]);
            }
        }
    };

    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int pos) {
            if (tranDialog != null) {
                tranDialog.setTranText(tranLangs[pos - 1]);
            }
        }
    };


    /**
     * Receives recorder, phone-call and connectivity broadcasts registered in initReceiver and
     * maps each one to a resume, pause or stop of the session.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取Action
            String action = intent.getAction();
            // Resume after a phone call, only if a session was running. The tick restarts at once
            // without resetting mTime, so the hour limit counts across the pause, and with from 0
            // the understander gets a fresh audio source and mAsrResultBuffer is seeded with the
            // text already shown, so new results append after it.
            if ("com.caltadex.jwdsvr268.START_REC".equals(action)) {
                if (Constant.isSpeech) {
                    Log.e(TAG, "onReceive: 挂断电话恢复，实时翻译");
                    mHandler.sendEmptyMessage(100);
                    error_count = 0;
                    if (from == 0) {
                        //云知声识别
                        audioSource = new AudioSourceImpl();
                        mAsrResultBuffer = new StringBuffer(edResult.getText());
                        mUnderstander.setAudioSource(audioSource);
                        mUnderstander.start();
                        recTime = System.currentTimeMillis();
                    } else {
                        //重启识别
                        myRecognizer.start(inFile());
                    }
                    start();
                }
            } else if ("com.caltadex.jwdsvr268.STOP_REC".equals(action)) {
                // Pause for a phone call: timers and recognition stop, but Constant.isSpeech stays
                // true and the stream stays open, which lets START_REC resume the same session and
                // file.
                if (Constant.isSpeech) {
                    Log.e(TAG, "onReceive: 打电话暂停翻译");
                    mHandler.removeMessages(100);
                    mHandler.removeMessages(1005);
                    mHandler.removeMessages(1000);
                    mHandler.removeMessages(0);
                    tranImg.setBackground(getResources().getDrawable(R.mipmap.ic_off_2));
                    tvLog.setVisibility(View.VISIBLE);
                    Tool.showToast(getActivity(), getString(R.string.phone_pause));
                    tvLog.setText(R.string.phone_pause);
                    myRecognizer.stop();
                }
            } else if ("com.caltadex.jwdsvr268.STOP_REC2".equals(action)) {
                // Phone audio was closed. A running session stops fully and is saved; when idle, a
                // running recorder is stopped and told to STOP.
                if (Constant.isSpeech) {
                    Log.e(TAG, "onReceive:手机音频关闭");
                    Constant.isSpeech = false;
                    stopRec(getString(R.string.tv_stop_rec));
                    Tool.showToast(getActivity(), getString(R.string.tv_stop_rec));
                    close();
                    saveAllTxt();
                    AudioRecordFunc.getInstance().pcmToWav();
                    if (Constant.isRecord || Constant.isPause) {
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP"));
                    }
                } else {
                    if (Constant.isRecord) {
                        AudioRecordFunc.getInstance().stopRecord();
                        getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP"));
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    Log.e(TAG, "检查到网络");
                } else {
                    Log.e(TAG, "无网络");
                    if (Constant.isSpeech) {
                        Constant.isSpeech = false;
                        stopRec(getString(R.string.no_network));
                        close();
                        saveAllTxt();
                        AudioRecordFunc.getInstance().pcmToWav();
                        if (Constant.isRecord || Constant.isPause) {
                            getActivity().sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP"));
                        }
                    }
                }
            } else if ("com.caltadex.jwdsvr268.START_RECORD".equals(action)) {
                // The recorder's reply to the START broadcast sent from OnClick; the session
                // begins only now.
                Log.e(TAG, "onReceive: 录音笔返回成功，开启实时翻译");
                createFilePath();
                initOutputSteam();
                startRec();
            } else if ("com.caltadex.jwdsvr268.STOP_RECORD".equals(action)) {
                // The recorder ended, so a running session stops and is saved; otherwise the event
                // is only logged.
                if (Constant.isSpeech) {
                    Log.e(TAG, "onReceive: 录音笔结束录音，停止翻译");
                    Constant.isSpeech = false;
                    stopRec(getString(R.string.tv_stop_rec));
                    Tool.showToast(getActivity(), getString(R.string.tv_stop_rec));
                    close();
                    saveAllTxt();
                    AudioRecordFunc.getInstance().pcmToWav();
                } else {
                    Log.e(TAG, "onReceive: 已经停止了实时翻译");
                }
            }
        }
    }

    @Override
    public void onGoogleError() {
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onSuccess(boolean isZh, String text) {
        // Each translated piece is appended and the cursor moved to the end; isZh is not used.
        tranResultStr.append(text);
        tranResult.setText(tranResultStr.toString());
        tranResult.setSelection(tranResult.getText().toString().length());
    }

    @Override
    public void onResponse(String text) {

    }

    @Override
    public void onError(ApiException e) {
        // Only code 1002 closes the loading dialog and shows tran_error; 1001 and every other code
        // are ignored.
        switch (e.getCode()) {
            case 1001:
                break;
            case 1002:
                loadingDialog.dismiss();
                Tool.showToast(getActivity(), getString(R.string.tran_error));
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete() {
        loadingDialog.dismiss();
    }

    @Override
    public void onTts(String path) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
     * 发送蓝牙消息
     * */
    public void sendBtMsg(String hex) {
        // The hex string is converted to bytes before sending. Nothing is sent while disconnected,
        // and a failed send broadcasts init_spp_devices and opens the Bluetooth scan screen.
        byte[] command = Tool.HexCommandtoByte(hex);
        if (Constant.isConnected) {
            boolean sent = BtSppConnect.getInstance().sendBtMsg(command);
            if (!sent) {
                Log.e(TAG, "sendBtMsg: 异常");
                getActivity().sendBroadcast(new Intent("init_spp_devices"));
                startActivity(new Intent(getActivity(), ScanBtActivity2.class));
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateBtStatus(Event.EventConnectBt event) {
        // Status 2 (disconnected) stops and saves a running session, or else shows the
        // disconnected message; status 4 with an SPP connection marks the device connected, clears
        // allFilePath and shows the start hint. Other statuses do nothing.
        switch (event.status) {
            case 1:
                Log.e(TAG, "updateBtStatus: 蓝牙连接中");
                break;
            case 2:
                Log.e(TAG, "updateBtStatus: 蓝牙已断开");
                Constant.isConnected = false;
                if (Constant.isSpeech) {
                    Constant.isSpeech = false;
                    close();
                    saveAllTxt();
                    stopRec(getString(R.string.device_disconn_2));
                    AudioRecordFunc.getInstance().pcmToWav();
                } else {
                    tvLog.setVisibility(View.VISIBLE);
                    tvLog.setText(getString(R.string.device_dis_conn));
                }
                break;
            case 3:
                break;
            case 4:
                if (event.deviceEntry != null) {
                    if (event.deviceEntry.state == BluzDeviceFactory.ConnectionState.SPP_CONNECTED) {
                        Constant.isConnected = true;
                        tvLog.setVisibility(View.GONE);
                        allFilePath = "";
                        edResult.setHint(getString(R.string.open_tran_hint));
                    }
                }
                break;
            default:
                break;
        }

    }

    private void initPermission() {
        // Only permissions not yet granted are requested, in a single request with code 123;
        // nothing is requested when all are granted.
        String permissions[] = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_PHONE_STATE
        };

        ArrayList<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getActivity(), perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), toApplyList.toArray(tmpList), 123);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the settings dialog so it does not stay open over a paused fragment.
        if (tranDialog != null) {
            tranDialog.dismissDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: unregister from EventBus, release MyRecognizer, stop the understander,
        // clear the flag, close the stream, drop pending handler messages, and unregister the
        // receiver.
        EventBus.getDefault().unregister(this);
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
            myRecognizer = null;
        }
        // The check reads Constant.isSpeech before it is cleared on the next line; the
        // understander and its audio source are shut only for from 0 while a session is running.
        if (from == 0 && Constant.isSpeech) {
            mUnderstander.stop();
            audioSource.close();
        }
        Constant.isSpeech = false;
        close();
        mHandler.removeMessages(1);
        mHandler.removeMessages(0);
        mHandler.removeMessages(3);
        mHandler.removeMessages(100);
        mHandler.removeMessages(1000);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1005);
        getActivity().unregisterReceiver(mReceiver);
    }
}
