/*
 * Plays one recording, turns its speech into editable text, translates that text, and can read the
 * translation aloud. onCreate binds the views and then runs initViews, initPlayer and initTranFile
 * in that order. initViews reads the RecordingFileBean and derives the text file paths. initPlayer
 * prepares the MediaPlayer, which starts playing once prepared. initTranFile either loads saved
 * text or posts message 0 to updateProHandler, which makes an MP3 into a WAV on TransThread,
 * splits long audio on cutFile and then calls startTranFile. When recItem is 0, files go to
 * YzsAsrThread and results come back through yzsHandler into recMap; otherwise MyRecognizer
 * reports through mHandler. Shared flags such as isConvert, isConvertFinish and mConversion decide
 * which edit, save, language and exit actions are allowed at each moment.
 */
package com.caltadex.jwdsvr268.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.google.GoogleVoiceControl;
import com.caltadex.jwdsvr268.manager.OkHttpManager;
import com.caltadex.jwdsvr268.manager.YzsAsrThread;
import com.caltadex.jwdsvr268.speech.Logger;
import com.caltadex.jwdsvr268.speech.manager.MessageStatusRecogListener;
import com.caltadex.jwdsvr268.speech.manager.MyRecognizer;
import com.caltadex.jwdsvr268.tool.Base64;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.SharedPreferencesUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.view.ActionSheetDialog;
import com.caltadex.jwdsvr268.view.HornView;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageDialog;
import com.caltadex.jwdsvr268.view.MyDialog;
import com.caltadex.jwdsvr268.view.ProLoadingDialog;
import com.caltadex.jwdsvr268.view.SetTranDialog;
import com.caltadex.jwdsvr268.view.SheetDialog;
import com.caltadex.tranlibrary.base.TBaseActivity;
import com.caltadex.tranlibrary.net.ApiException;
import com.caltadex.tranlibrary.presenter.TranPresenter;
import com.max.demo.MixManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaPlayer callbacks implemented here serve only the recording player; the speech players
 * attach their own anonymous listeners.
 */
public class PlayRecordActivity extends TBaseActivity<TranPresenter> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    final String TAG = "PlayRecordActivity";
    @BindView(R.id.record_name)
    TextView recordName;
    @BindView(R.id.tv_timePlay)
    TextView tvTimePlay;
    @BindView(R.id.tv_timeTotal)
    TextView tvTimeTotal;
    @BindView(R.id.tv_original)
    TextView tvOriginal;
    @BindView(R.id.record_play)
    ImageView recordPlay;
    @BindView(R.id.record_pause)
    ImageView recordPause;
    @BindView(R.id.sbProgramPlay)
    SeekBar sbProgramPlay;
    @BindView(R.id.rec_text)
    EditText recText;
    @BindView(R.id.trans_layout)
    LinearLayout tranLayout;
    @BindView(R.id.trans_text)
    EditText tranText;
    @BindView(R.id.img_edit)
    ImageView imgEdit;
    @BindView(R.id.img_save)
    ImageView imgSave;
    @BindView(R.id.img_share)
    ImageView imgShare;
    @BindView(R.id.img_again)
    ImageView imgAgain;
    @BindView(R.id.tv_translation)
    TextView tvTranslation;
    @BindView(R.id.result_log)
    TextView resultLog;
    @BindView(R.id.play_des_layout)
    LinearLayout playDesLayout;
    @BindView(R.id.pro_layout)
    LinearLayout proLayout;
    @BindView(R.id.img_back)
    ImageView imgBack;
    @BindView(R.id.pro_Gress)
    ProgressBar proGress;
    @BindView(R.id.pro_point)
    TextView proPoint;
    @BindView(R.id.img_setting)
    ImageView imgSetting;
    @BindView(R.id.img_tts)
    ImageView imgTts;
    @BindView(R.id.horn_tts)
    HornView hornTts;
    private MediaPlayer mediaPlayer;
    /**
     * filepath is the audio source and textFilepath is the combined save file; recFilePath and
     * tranFilePath sit next to textFilepath with fixed prefixes, as built by createFilePath.
     */
    private String filepath, textFilepath, recFilePath, tranFilePath;
    private LoadingDialog loadingDialog;
    private ProLoadingDialog proLoadingDialog;
    private MessageDialog messageDialog;
    private SheetDialog sheetDialog;
    private SetTranDialog tranDialog;
    private MyDialog myDialog;
    /**
     * resultStr collects the final sentences from the recognizer (mHandler case 1002), and
     * tran_resultStr collects the translation text shown in tranText; startTranFile replaces both
     * with empty builders.
     */
    private StringBuilder resultStr = new StringBuilder();
    private StringBuilder tran_resultStr = new StringBuilder();
    /**
     * isConvert is true when the bean says the file was already transcribed, and the text then
     * comes from disk; it is cleared when a fresh run starts or when the saved text file is
     * missing.
     */
    private boolean isConvert;
    /**
     * isSave tells showMsgDialog that it was opened from finishActivity, so its buttons must save
     * and finish, or just finish.
     */
    boolean isSave = false;
    private String[] recLangs, tranLangs, tranLangValue;
    /**
     * recItem indexes recLangs, and tranItem indexes both tranLangs and tranLangValue, so every
     * stored index must be inside those arrays.
     */
    private int recItem, tranItem;
    /**
     * isTran shows or hides the translation pane; start_tran marks a pending restart confirmation
     * in showMsgDialog.
     */
    boolean isTran;
    boolean start_tran = false;
    private MixManager manager;
    private long fileLength;
    private MyRecognizer myRecognizer;
    private Context mContext = PlayRecordActivity.this;
    /**
     * Holds segment WAV paths in time order. updateProHandler swaps in a synchronized list before
     * cutFile fills it from its own thread, and the list size is then read as the number of
     * finished segments.
     */
    private List<String> cutAudioArray = new ArrayList<>();
    /**
     * duration is the recording length in milliseconds from onPrepared; stime is the start of a
     * recognition run and is used only for timing in the log.
     */
    long duration, stime;
    /**
     * currSize and totalSize are the MP3 conversion progress and the source length, both in bytes;
     * the progress dialog is updated only while currSize is below totalSize.
     */
    private int currSize = 0;
    private int totalSize = 0;
    private int sample_rate = -1;
    /**
     * Index into cutAudioArray of the segment MyRecognizer is working on; mHandler case 1 advances
     * it.
     */
    private int cutPostion = 0;
    /**
     * Toggles between 0 and 1 so that mHandler case 3 can blink the status text.
     */
    private int converting = 0;
    /**
     * Set when the text was loaded from disk; it hides the recognition-language sheet and stops a
     * language change from cutting the file again.
     */
    private boolean saveConvert = false;
    private String tmpPath;
    private String newPath;
    /**
     * isConvertFinish is false while recognition runs. inFile and startYzsTran clear it, and
     * completion, errors, timeouts and stopTranFile set it.
     */
    private boolean isConvertFinish = false;
    /**
     * Becomes true once a WAV input is ready (updateProHandler message 0 past the MP3 step);
     * exiting and re-transcribing check it.
     */
    private  boolean mConversion = false;
    private AudioManager mAudioManager;
    private MediaPlayer ttsPlayer;
    private boolean stopTts;
    private Timer updateTimer;
    /**
     * Records whether the current text has been written by saveAllTxt; editing or a new run clears
     * it, and finishActivity skips the save prompt when it is set.
     */
    boolean saveSuccess = false;
    /**
     * Counts recognition retries, shared by the mHandler error case and the yzsHandler watchdog;
     * each fresh start resets it to 0.
     */
    int error_count = 0;
    /**
     * Bytes of audio the recognizer has reported so far, measured against fileLength for the
     * percentage display.
     */
    private long recDataLen = 0;
    boolean isDestroy = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setFitsSystemWindows(true);
        // Lets the page appear over the lock screen, wake the display and keep it on during long
        // playback and transcription.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Relaxes the main-thread policy, because this activity reads files, cuts audio and
        // prepares players synchronously from handlers and click paths.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_play_record);
        // ButterKnife must fill the @BindView fields before initViews touches any view.
        ButterKnife.bind(this);
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Order matters: initViews sets filepath and isConvert, which initPlayer and initTranFile
        // read, and initPlayer's onPrepared supplies the duration that updateProHandler waits for.
        initViews();
        initPlayer();
        initTranFile();

    }

    private void initViews() {
        mPresenter = new TranPresenter(this);
        messageDialog = new MessageDialog(this);
        proLoadingDialog = new ProLoadingDialog(this);
        loadingDialog = new LoadingDialog(this);
        tranDialog = new SetTranDialog(this);
        sheetDialog = new SheetDialog(this);
        myDialog = new MyDialog(this);

        // The launching Intent must carry a RecordingFileBean under this key; its path, result
        // path, title and transfer flag seed the page.
        RecordingFileBean bean = (RecordingFileBean) getIntent().getSerializableExtra("recordingFile_bean");
        filepath = bean.get_path();
        textFilepath = bean.get_resultPath();
        recordName.setText(bean.get_title());
        isConvert = bean.isTransfer();

        // A file that has not been transcribed gets its text file under Constant.mLocalPath, named
        // after the audio file; for example "talk.mp3" gives mLocalPath + "talk.txt". The audio
        // name is expected to have an extension.
        if (isConvert) {
            createFilePath();
        } else {
            File file = new File(filepath);
            String title = file.getName().substring(0, file.getName().lastIndexOf("."));
            textFilepath = new File(Constant.mLocalPath + title + ".txt").getPath();
            createFilePath();
        }
        // The recognizer's listener is given mHandler, so recognition events arrive as mHandler
        // messages.
        MessageStatusRecogListener recogListener = new MessageStatusRecogListener(mHandler, false);
        myRecognizer = new MyRecognizer(PlayRecordActivity.this, recogListener);
        recLangs = mContext.getResources().getStringArray(R.array.rec_language);
        tranLangs = mContext.getResources().getStringArray(R.array.gen_language);
        tranLangValue = mContext.getResources().getStringArray(R.array.tran_lang_value);
        // Stored language choices are used directly as array indexes below.
        recItem = SharedPreferencesUtils.getFromLan();
        tranItem = SharedPreferencesUtils.getRecToLan();
        isTran = SharedPreferencesUtils.getRecTran();

        if (isTran) {
            tranLayout.setVisibility(View.VISIBLE);
        } else {
            tranLayout.setVisibility(View.GONE);
        }

        tranDialog.setRecText(recLangs[recItem]);
        tranDialog.setTranText(tranLangs[tranItem]);
        tranDialog.setTranCheck(isTran);
        tvOriginal.setText(recLangs[recItem]);
        tvTranslation.setText(tranLangs[tranItem]);
    }

    private void createFilePath() {
        File file = new File(textFilepath);
        // Builds both sibling paths from the base name of textFilepath. For "/d/talk.txt" each
        // result is "/d/" + a fixed prefix + "talk.txt", with a different prefix for recognition
        // and translation.
        recFilePath = file.getParent() + "/识别_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";
        tranFilePath = file.getParent() + "/翻译_" + textFilepath.substring(textFilepath.lastIndexOf("/") + 1, textFilepath.lastIndexOf(".")) + ".txt";
        Log.e(TAG, "creatFilePath: " + textFilepath + "\n" + recFilePath + "\n" + tranFilePath);
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        // When Constant.isConnected is set, playback goes to the voice-call stream through the
        // speakerphone in communication mode. The stream type is set before prepareAsync, because
        // MediaPlayer only accepts it before preparing.
        if (Constant.isConnected) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setSpeakerphoneOn(true);

            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            int maxV = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.e(TAG, "initPlayer: 当前通话音量" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "最大音量" + maxV);
            // Raises a low call volume: with a maximum of 7 and a current level of 2, the volume
            // becomes 4. Levels of 5 or more, or a maximum of 3 or less, are left alone.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < 5 && maxV > 3) {
                Log.e(TAG, "initPlayer: 重新设置通话音量");
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxV - 3, AudioManager.FLAG_PLAY_SOUND);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        }
        // A missing audio file finishes the activity at once, although the rest of onCreate still
        // runs.
        if (new File(filepath).exists()) {
            try {
                mediaPlayer.setDataSource(filepath);
                mediaPlayer.setOnPreparedListener(this);
                // Preparation is asynchronous; onPrepared later records the duration and starts
                // playback.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, "initPlayer: 播放异常" + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // A player error resets the buttons and goes through finishActivity, which may show a
            // save prompt instead of leaving at once.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Tool.showToast(PlayRecordActivity.this, getString(R.string.no_play));
                    recordPause.setVisibility(View.GONE);
                    recordPlay.setVisibility(View.VISIBLE);
                    finishActivity();
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(this);
        } else {
            PlayRecordActivity.this.finish();
        }

        // The seek bar works in milliseconds, because onPrepared sets its maximum to duration.
        sbProgramPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvTimePlay.setText(Tool.toTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress loop while the user drags, so the loop does not move the
                // thumb under their finger.
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks and restarts the progress loop; the loop keeps running only if the player
                // is actually playing.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    tvTimePlay.setText(FileUtils.toTime(seekBar.getProgress()));
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                }
            }
        });
    }

    //初始化播放文件和翻译文件的内容==========================================================================
    private void initTranFile() {
        // Only names ending in .mp3 or .wav, in any case, are set up for transcription; any other
        // file gets no manager and no run.
        FileUtils.CreateFile();
        if (filepath.toUpperCase().endsWith(".MP3") | filepath.toUpperCase().endsWith(".WAV")) {
            manager = new MixManager();
            // An MP3 is first made into a WAV by message 0, and the WAV is then segmented.
            if (!isConvert) {
                // The source file itself becomes the input (tmpPath). Message 0 makes an MP3 a
                // WAV first, then segments it.
                tmpPath = filepath;
                updateProHandler.sendEmptyMessage(0);
                loadingDialog.showLoading(getString(R.string.loading_init));
            } else {
                // Marked as transcribed but with no text file: the file is treated as new.
                // isConvert is cleared right after posting, so it is already false when the
                // handler runs.
                if (!new File(textFilepath).exists()) {
                    tmpPath = filepath;
                    updateProHandler.sendEmptyMessage(0);
                    isConvert = false;
                } else {
                    // Loads saved text instead of transcribing. The list is read as recognized
                    // text, a language line and translation, mirroring saveAllTxt. The language
                    // line "2=====label=====5" restores recItem 2 and tranItem 5, and those
                    // indexes are written back to preferences.
                    saveConvert = true;
                    proLayout.setVisibility(View.GONE);
                    resultLog.setVisibility(View.VISIBLE);
                    List<String> list = FileUtils.readTxtFile(textFilepath);
                    Log.e(TAG, "initTranFile: " + list.size());
                    if (list.size() > 0) {
                        if (list.size() == 3) {
                            recText.setText(list.get(0).trim());
                            tranText.setText(list.get(2).trim());
                            String lang = list.get(1);
                            if (lang.contains("=====")) {
                                String[] splits = lang.split("=====");
                                // The language line must split into exactly three parts with both
                                // ends non-empty; otherwise the saved indexes are ignored and the
                                // current ones stay.
                                if (splits.length != 3 || TextUtils.isEmpty(splits[0]) || TextUtils.isEmpty(splits[2])) {
                                    Log.e(TAG, "initTranFile: 不符合条件");
                                } else {
                                    Log.e(TAG, "initTranFile: 识别" + splits[0] + "==翻译" + splits[2]);
                                    recItem = Integer.parseInt(splits[0]);
                                    tranItem = Integer.parseInt(splits[2]);
                                    SharedPreferencesUtils.fromLan(recItem);
                                    SharedPreferencesUtils.recToLan(tranItem);
                                    tranDialog.setRecText(recLangs[recItem]);
                                    tranDialog.setTranText(tranLangs[tranItem]);
                                    tvOriginal.setText(recLangs[recItem]);
                                    tvTranslation.setText(tranLangs[tranItem]);
                                    // Recognized text without a translation is translated again
                                    // with the restored languages.
                                    if (!TextUtils.isEmpty(recText.getText().toString()) && TextUtils.isEmpty(tranText.getText().toString())) {
                                        loadingDialog.showLoading(getString(R.string.loading));
                                        Log.e(TAG, "initTranFile: 没有翻译内容，重新翻译");
                                        mPresenter.tranText(Tool.getTranValue(recItem),
                                                tranLangValue[tranItem], recText.getText().toString());
                                    }
                                }
                            }
                        } else {
                            // A list of any other non-zero size is treated as recognized text
                            // only, and that first entry is translated.
                            recText.setText(list.get(0).trim());
                            loadingDialog.showLoading(getString(R.string.loading));
                            Log.e(TAG, "initTranFile: 未翻译内容，开始翻译");
                            mPresenter.tranText(Tool.getTranValue(recItem),
                                    tranLangValue[tranItem], recText.getText().toString());
                        }
                    }
                    // Loaded text is editable right away; tranText asks for focus last, so it ends
                    // up focused.
                    recText.setFocusable(true);
                    recText.setFocusableInTouchMode(true);
                    recText.requestFocus();
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();
                }
            }

        }

    }

    @OnClick({R.id.record_play, R.id.record_pause, R.id.img_edit,
            R.id.img_save, R.id.img_share, R.id.img_again,
            R.id.img_back, R.id.img_setting, R.id.img_tts, R.id.horn_tts})
    public void onClick(View view) {
        switch (view.getId()) {
            //播放录音
            case R.id.record_play:
                stopTts();
                playRecord();
                break;
            //暂停
            case R.id.record_pause:
                pauseRecord();
                break;
            //编辑
            case R.id.img_edit:
                // Editing is allowed only after a run has finished or when the text was loaded
                // from disk.
                if (!isConvertFinish && !isConvert) {
                    Tool.showToast(mContext, getString(R.string.transferring));
                    return;
                }
                // Text edited after a save is unsaved again.
                saveSuccess = false;
                recText.setFocusable(true);
                recText.setFocusableInTouchMode(true);
                recText.requestFocus();

                tranText.setFocusable(true);
                tranText.setFocusableInTouchMode(true);
                tranText.requestFocus();
                //停止语音
                stopTts();
                break;
            //保存
            case R.id.img_save:
                // Save and share are ignored while the recognized text is blank.
                if (TextUtils.isEmpty(recText.getText().toString().trim())) {
                    return;
                }
                if (saveAllTxt()) {
                    Tool.showToast(mContext, getString(R.string.save_success));
                } else {
                    Tool.showToast(mContext, getString(R.string.save_error));
                }
                break;
            //分享文档
            case R.id.img_share:
                if (TextUtils.isEmpty(recText.getText().toString().trim())) {
                    return;
                }
                // Saves first so that the shared file holds the current text; the shared file is
                // the combined textFilepath.
                saveAllTxt();
                shareFile(textFilepath);
                break;
            case R.id.img_again:
                // For loaded text, startTranFile clears isConvert and calls initTranFile, which
                // then converts and transcribes the audio again.
                if (isConvert) {
                    startTranFile();
                    return;
                }
                // mConversion is false until the WAV input is ready, so a restart is refused
                // during conversion.
                if (!mConversion) {
                    Tool.showToast(PlayRecordActivity.this, getResources().getString(R.string.converting_file));
                } else if (!TextUtils.isEmpty(recText.getText())) {
                    start_tran = true;
                    showMsgDialog(getResources().getString(R.string.is_retranslate_file));
                } else {
                    error_count = 0;
                    stopTranFile();
                    startTranFile();
                }
                break;
            //返回
            case R.id.img_back:
                finishActivity();
                break;
            //设置选择语言
            case R.id.img_setting:
                // The second argument and the callback drive the language settings dialog; choices
                // take effect only in onSureClick.
                tranDialog.showDialog(getString(R.string.transfer_setting), false, new SetTranDialog.LangCallBack() {
                    @Override
                    public void onLangClick(int item) {
                        // Item 0 opens the recognition-language sheet, which is blocked during a
                        // run and hidden for text loaded from disk; any other item opens the
                        // translation-language sheet.
                        if (item == 0) {
                            if (!isConvertFinish && !isConvert) {
                                Tool.showToast(mContext, getString(R.string.transferring));
                            } else if (!saveConvert) {
                                sheetDialog.show(getString(R.string.rec_lang), recLangs, recListener);
                            }

                        } else {
                            sheetDialog.show(getString(R.string.translation_lang), tranLangs, tranListener);
                        }
                    }

                    @Override
                    public void onSureClick(String recLang, String tranLang, boolean isRecord, boolean isTran) {
                        // The chosen names are mapped back to array indexes.
                        int fromLan = Tool.getLangValue(recLangs, recLang);
                        int toLan = Tool.getLangValue(tranLangs, tranLang);
                        Log.e(TAG, "onSureClick: " + fromLan + "===" + toLan);
                        // After a run or for loaded text, a switch to language 0 from another
                        // language re-converts and re-cuts the audio, unless Constant.isBdRec is
                        // set or the text came from disk, because updateProHandler picks 60 s
                        // segments for that path and 300 s otherwise. Any existing text is then
                        // translated again.
                        if (isConvert || isConvertFinish) {
                            Log.e(TAG, "onSureClick: 已转写或者转写结束");
                            stopTts();
                            if (!saveConvert && (recItem != fromLan) && fromLan == 0 && !Constant.isBdRec) {
                                Log.e(TAG, "onSureClick: 重新切割文件");
                                loadingDialog.showLoading(getString(R.string.loading_init));
                                tmpPath = filepath;
                                updateProHandler.sendEmptyMessage(0);
                            }
                            recItem = fromLan;
                            tranItem = toLan;
                            if (!TextUtils.isEmpty(recText.getText().toString())) {
                                // onSuccess appends, so the old translation is discarded before a
                                // full re-translation.
                                tran_resultStr = new StringBuilder();
                                loadingDialog.showLoading(getString(R.string.loading));
                                mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], recText.getText().toString());
                            }
                        } else {
                            // During a run the translation language simply applies to later
                            // requests, while a new recognition language stops the run and starts
                            // it again.
                            tranItem = toLan;
                            if (fromLan != recItem) {
                                recItem = fromLan;
                                Log.e(TAG, "onSureClick: 正在转写，切换语种" + recLang);
                                error_count = 0;
                                stopTranFile();
                                startTranFile();
                            }

                        }
                        // The translation pane visibility and both language indexes are stored, so
                        // the next page opens with them.
                        PlayRecordActivity.this.isTran = isTran;
                        if (PlayRecordActivity.this.isTran) {
                            tranLayout.setVisibility(View.VISIBLE);
                        } else {
                            tranLayout.setVisibility(View.GONE);
                        }
                        tvOriginal.setText(recLang);
                        tvTranslation.setText(tranLang);
                        Log.e(TAG, "onSureClick: ==============" + tranItem);
                        SharedPreferencesUtils.fromLan(recItem);
                        SharedPreferencesUtils.recToLan(tranItem);
                        SharedPreferencesUtils.saveRecTran(PlayRecordActivity.this.isTran);
                    }
                });
                break;
            case R.id.img_tts:
                String tranContent = tranText.getText().toString().trim();
                // Reads as (no finished run and no loaded text) or translation off; either case
                // refuses speech.
                if (!isConvertFinish && !isConvert || !isTran) {
                    Tool.showToast(mContext, getString(R.string.transferring));
                    return;
                }
                if (TextUtils.isEmpty(tranContent)) {
                    Tool.showToast(mContext, getString(R.string.no_tran_content));
                    return;
                }
                // A tap while speech is playing only stops it, so the same button toggles speech.
                if (stopTts()) {
                    return;
                }
                pauseRecord();
                // The translation stays read-only while it is spoken, so the highlight offsets in
                // playFile stay valid.
                tranText.setFocusable(false);
                tranText.setFocusableInTouchMode(false);
                tranText.requestFocus();
                stopTts = false;
                isError = false;
                loadingDialog.showLoading(getString(R.string.loading));
                // Message 0 dismisses the loading dialog after 10 s if no audio arrives; onTts
                // cancels it.
                playHandler.sendEmptyMessageDelayed(0, 10000);
                // The synthesized file path comes back through onTts.
                mPresenter.ttsTextStr(tranLangValue[tranItem], tranContent);
                break;
            case R.id.horn_tts:
                String tran = tranText.getText().toString().trim();
                // The horn view speaks only when Constant.isConnected is false and there is
                // translated text from a finished or loaded run.
                if (!Constant.isConnected && (isConvertFinish || isConvert) && !TextUtils.isEmpty(tran) && isTran) {
                    pauseRecord();
                    hornTts.setLang(tranItem);
                    hornTts.setTxt(tran);
                    hornTts.setHornClick();
                }
                break;
        }
    }

    /**
     * Returns true when it stopped something, either the line-by-line player (isSpeak) or
     * ttsPlayer; callers treat true as "this tap was a stop". The line player path also posts 4 to
     * restore the text colour and editing.
     */
    private boolean stopTts() {
        if (isSpeak) {
            Logger.error(TAG, "stopTts: 停止TTS");
            stop();
            playHandler.sendEmptyMessage(4);
            return true;
        }
        if (ttsPlayer != null) {
            if (ttsPlayer.isPlaying()) {
                ttsPlayer.pause();
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the single-file speech player before a new one is created or the page is destroyed.
     */
    private void releaseTts() {
        if (ttsPlayer != null) {
            if (ttsPlayer.isPlaying()) {
                ttsPlayer.pause();
            }
            ttsPlayer.release();
        }
    }
    //语音文字播放开始=====================================================================================

    private String[] lines;
    /**
     * lines holds the translation split into lines, with the audio for line i stored as play/i.mp3
     * under Constant.mTmpPath. count is the line being spoken, isSpeak is true while its player
     * runs, and isError stops further requests after a synthesis failure.
     */
    private boolean isSpeak = false;
    MediaPlayer player;
    private int count = 0;
    private boolean isError;

    /**
     * Runs the line-by-line speech. GetTTSVoiceThread posts 1 when a line's audio is written and 2
     * or 3 on failure; 4 ends playback and restores the text.
     */
    Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The timeout posted by the speech button: it only hides the loading dialog.
                case 0:
                    loadingDialog.dismiss();
                    break;
                case 1:
                    if (isSpeak || stopTts) {
                        return;
                    }
                    Log.e(TAG, "handleMessage: 开启TTS");
                    // Drops any pending mHandler message 0, its error toast.
                    mHandler.removeMessages(0);
                    File file = new File(Constant.mTmpPath + "play/0.mp3");
                    if (file.exists()) {
                        loadingDialog.dismiss();
                        count = 0;
                        imgTts.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_horn_select));
                        playFile();
                    }
                    break;
                // isError stops a burst of failing threads from showing the same toast more than
                // once.
                case 2:
                    Log.e(TAG, "handleMessage: 合成异常");
                    if (!isError) {
                        loadingDialog.dismiss();
                        Tool.showToast(mContext, getString(R.string.tran_error));
                    }
                    isError = true;
                    break;
                case 3:
                    loadingDialog.dismiss();
                    Tool.showToast(mContext, getString(R.string.tran_error_2));
                    isError = true;
                    break;
                // Resets the counters, removes the blue highlight by recolouring all text black,
                // restores the button icon and unlocks editing.
                case 4:
                    count = 0;
                    isSpeak = false;
                    stopTts = true;
                    SpannableString ss = new SpannableString(tranText.getText().toString());
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.black)), 0, tranText.getText().toString().length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
                    tranText.setText(ss);
                    imgTts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.select_horn));
                    tranText.setFocusable(true);
                    tranText.setFocusableInTouchMode(true);
                    tranText.requestFocus();
                    Log.e(TAG, "handleMessage: 播放结束");
                    break;
            }
        }
    };


    /**
     * Speaks line count and highlights it. The start offset is the sum of each earlier line's
     * length plus one separator. For lines "ab" and "cde" with count 1, star is 3 and the span is
     * 3 to 7, clipped to the text length of 6.
     */
    private void playFile() {
        String content = tranText.getText().toString();
        if (content.length() == 0) {
            return;
        }
        SpannableString ss = new SpannableString(content);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
        // Running past the last line ends playback through message 4.
        if (count >= lines.length) {
            Log.e(TAG, "onClick: 结束");
            playHandler.sendEmptyMessage(4);
            return;
        }
        int star = 0;

        for (int i = 0; i < lines.length; i++) {

            if (stopTts) {
                return;
            }
            Log.e(TAG, "playFile：播放第 " + count);

            if (count == i) {
                Log.e(TAG, "onClick: " + lines[count] + "\n");

                if ((star + lines[count].length() + 1) <= content.length()) {
                    ss.setSpan(span, star, star + lines[count].length() + 1, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
                } else {
                    ss.setSpan(span, star, content.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                break;
            }
            star += lines[i].length() + 1;
        }
        tranText.setText(ss);
        // Moves the cursor to the end of the highlighted line, clipped to the text length.
        if (content.length() >= (star + lines[count].length() + 1)) {
            tranText.setSelection(star + lines[count].length() + 1);
        } else {
            tranText.setSelection(content.length());
        }
        //播放内容
        String filePath = Constant.mTmpPath + "play";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Audio for this line is not there yet: unless a failure has already happened, a thread is
        // started for each remaining line, and the first arrival restarts playback through message
        // 1.
        File lineFile = new File(filePath + "/" + count + ".mp3");
        if (!lineFile.exists()) {
            isSpeak = false;
            if (isError) {
                playHandler.sendEmptyMessage(4);
                return;
            }
            if (count < lines.length) {
                for (int i = count; i < lines.length; i++) {
                    GetTTSVoiceThread thread = new GetTTSVoiceThread(playHandler, lines[i], tranLangValue[tranItem], i);
                    thread.start();
                }
            } else {
                playHandler.sendEmptyMessage(4);
                count = 0;
            }
        } else {
            // Prepares synchronously and uses the call stream when the speakerphone is on, as the
            // recording player does.
            player = new MediaPlayer();
            try {
                if (mAudioManager.isSpeakerphoneOn()) {
                    player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                player.setDataSource(lineFile.getPath());
                player.prepare();
                isSpeak = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each finished line releases its player and starts the next, chaining through every
            // line until message 4.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.e(TAG, "onCompletion: TTS播放完成");
                    release();
                    count++;
                    if (count < lines.length) {
                        playFile();
                    } else {
                        playHandler.sendEmptyMessage(4);
                    }
                }
            });
            // A line that cannot play is skipped the same way, so one bad file does not stop the
            // rest.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "onError: TTS无法播放");
                    release();
                    count++;
                    if (count < lines.length) {
                        playFile();
                    } else {
                        playHandler.sendEmptyMessage(4);
                    }
                    return false;
                }
            });
            player.start();
        }
    }


    /**
     * Stops the line player but keeps the object; isSpeak drops only if it was playing.
     */
    private void stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                isSpeak = false;
            }
        }
    }

    /**
     * Frees the line player fully and nulls it; onDestroy calls this.
     */
    private void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
    /**
     * 点击分享，保存文件至本地后执行就好
     */
    private void shareFile(String filePath) {
        // Sharing does nothing when the file has not been written.
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        Tool.shareTxtFile(mContext, file);
    }

    /**
     * Writes trimmed recognized text to recFilePath; blank text is not written and returns false.
     */
    private boolean saveRecTxt() {
        String text = recText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return FileUtils.writeText(recFilePath, text);
        }
        return false;
    }

    /**
     * Same as saveRecTxt for the translation and tranFilePath.
     */
    private boolean saveTranTxt() {
        String text = tranText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return FileUtils.writeText(tranFilePath, text);
        }
        return false;
    }

    /**
     * Writes the combined file that initTranFile reads back: recognized text, a blank line,
     * "<recItem>=====label=====<tranItem>", a blank line, then the translation. When only the
     * translation has text, just the empty recognized part is written. Returns false only when
     * both are blank.
     */
    private boolean saveAllTxt() {
        String recContent = recText.getText().toString().trim();
        String tranContent = tranText.getText().toString().trim();
        if (TextUtils.isEmpty(recContent) && TextUtils.isEmpty(tranContent)) {
            return false;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(recContent);
            if (!TextUtils.isEmpty(recContent)) {
                builder.append("\n\n" + recItem + "=====译文=====" + tranItem + "\n\n");
                builder.append(tranContent);
            }
            // saveSuccess follows the write result, so finishActivity prompts again if the write
            // failed.
            saveSuccess = FileUtils.writeText(textFilepath, builder.toString());
            return saveSuccess;
        }
    }

    /**
     * Sheet items are numbered from 1, so which 1 maps to recLangs[0]; the choice only updates the
     * settings dialog until onSureClick.
     */
    ActionSheetDialog.OnSheetItemClickListener recListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setRecText(recLangs[which - 1]);
            }
        }
    };
    ActionSheetDialog.OnSheetItemClickListener tranListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onSheetItemClick(int which) {
            if (tranDialog != null) {
                tranDialog.setTranText(tranLangs[which - 1]);
            }
        }
    };

    //语音文字播放结束===================================================================

    //识别进行回调====================================================================================
    TreeMap<Integer, String> recMap = new TreeMap<>();//识别结果集合
    /**
     * Both maps are keyed by segment index, so iterating them yields segments in time order
     * whatever order the replies arrive in; a repeated index replaces its entry.
     */
    TreeMap<Integer, String> tranMap = new TreeMap<>();//翻译结果集合
    /**
     * Receives YzsAsrThread results. 1001 is a result, 1003 the 60 s watchdog, 1004 a retry
     * request and 1005 a final network failure.
     */
    private Handler yzsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // Results that arrive after the recognition language moved off 0 are dropped.
                    if (recItem != 0) {
                        Log.e(TAG, "handleMessage: 切换到百度识别");
                        return;
                    }
                    Bundle bundle = msg.getData();
                    int item = bundle.getInt("item");
                    String result = bundle.getString("msg");
                    // An item of -1 means the whole file was sent as one request; other values are
                    // segment indexes.
                    if (item != -1) {
                        Log.e(TAG, "item = " + item + "; result =" + result);
                        // The text is rebuilt from the whole map on each reply. With segments 0
                        // and 2 in, it shows seg0 + seg2 until segment 1 arrives and fills the
                        // gap.
                        recMap.put(item, result);
                        StringBuilder builder = new StringBuilder();
                        Log.e(TAG, "===============开始排序================");
                        for (Integer key : recMap.keySet()) {
                            String value = recMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + value);
                            builder.append(value);
                        }
                        Log.e(TAG, "===============结束排序================");
                        recText.setText(builder.toString());
                        recText.setSelection(recText.getText().length(), recText.getText().length());
                        //判断全部分段识别完成
                        if (recMap.size() == cutAudioArray.size() && !isConvertFinish) {
                            Log.e("duanll", "==================转写结束=================");
                            // The run is complete when the map holds as many entries as
                            // cutAudioArray; the blink and watchdog stop, the full text is
                            // translated once and a save prompt is offered.
                            mHandler.removeMessages(3);
                            yzsHandler.removeMessages(1003);
                            resultLog.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.GONE);
                            isConvertFinish = true;
                            mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], builder.toString());
                            if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                                if (isFinishing()) {
                                    return;
                                }
                                resultLog.setText(getString(R.string.transfer_finished));
                                // The prompt is skipped while finishing; the empty second listener
                                // leaves the text unsaved.
                                messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //保存到文件
                                        //保存至本地文档
                                        if (saveAllTxt()) {
                                            Tool.showToast(mContext, getString(R.string.save_success));
                                        } else {
                                            Tool.showToast(mContext, getString(R.string.save_error));
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                            } else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        }
                    } else {
                        // Single-request path: the full result is shown and translated, and the
                        // run is finished at once.
                        mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], result);
                        recText.setText(result);
                        recText.setSelection(recText.getText().length(), recText.getText().length());
                        mHandler.removeMessages(3);
                        yzsHandler.removeMessages(1003);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        isConvertFinish = true;
                        if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                            if (isFinishing()) {
                                return;
                            }
                            resultLog.setText(getString(R.string.transfer_finished));
                            messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //保存到文件
                                    //保存至本地文档
                                    if (saveAllTxt()) {
                                        Tool.showToast(mContext, getString(R.string.save_success));
                                    } else {
                                        Tool.showToast(mContext, getString(R.string.save_error));
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                case 1003:
                    // The watchdog gives up after three retries: error_count reaches 3, and the
                    // next firing posts 1005.
                    if (error_count > 2) {
                        error_count = 0;
                        Log.e(TAG, "handleMessage:超时处理" );
                        yzsHandler.sendEmptyMessage(1005);
                    } else {
                        error_count++;
                        Log.e(TAG, "handleMessage: 重新转写音频" + Constant.isLongAudio);
                        if (Constant.isLongAudio) {
                            // Finds the first missing segment. With keys 0, 1 and 3, retry_count
                            // walks to 2, key 3 stops the loop, and only segment 2 is sent again.
                            // If nothing is missing up to the segment count, it returns without
                            // arming another watchdog.
                            int retry_count = 0;
                            for (Integer key : recMap.keySet()) {
                                if (key == retry_count) {
                                    Log.e(TAG, "handleMessage: 不需要重新请求");
                                    retry_count++;
                                    continue;
                                } else if (key > retry_count) {
                                    Log.e(TAG, "handleMessage: 重新转写" + key + "===" + retry_count);
                                    break;
                                }
                            }
                            if (retry_count >= cutAudioArray.size()) {
                                return;
                            } else {
                                Log.e(TAG, "handleMessage: ");
                                postTranFile(new File(cutAudioArray.get(retry_count)), retry_count);
                            }
                        } else {
                            // For a whole-file run, the whole WAV is sent again.
                            postTranFile(new File(newPath), -1);
                        }
                        // Re-arms the watchdog 60 s out, so one missing piece is retried per
                        // minute.
                        yzsHandler.removeMessages(1003);
                        yzsHandler.sendEmptyMessageDelayed(1003, 60000);
                    }

                    break;
                case 1004:
                    // The worker asked for a retry of one file; item and path are passed back
                    // unchanged.
                    Bundle retryData = msg.getData();
                    int retryItem = retryData.getInt("item");
                    String path = retryData.getString("path");
                    postTranFile(new File(path), retryItem);
                    Log.e("duanll", "出现异常，重新请求" + retryItem);
                    break;
                // Ends the run with the network message and marks it finished, so the edit and
                // save actions unlock.
                case 1005:
                    mHandler.removeMessages(3);
                    yzsHandler.removeMessages(1003);
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getString(R.string.network_instability));
                    proLayout.setVisibility(View.GONE);
                    isConvertFinish = true;
                    break;
            }
        }
    };

    //语音文件开始转写
    private void postTranFile(File file, int pos) {
        // Each upload runs on the shared pool and reports to yzsHandler; pos -1 marks the
        // whole-file request.
        Log.e(TAG, "postFile: " + Constant.url + "\n" + file.getPath());
        Tool.fixedThreadPool.execute(new YzsAsrThread(Constant.url, file, pos, yzsHandler));
    }

    /**
     * Starts the recognition path for recItem 0. Long audio sends every segment at once and arms
     * the watchdog. Short audio sends the single WAV with no watchdog. Without segments the audio
     * is converted again. Loaded text is redirected to initTranFile.
     */
    private void startYzsTran() {
        // This path shows no byte progress; only the blinking status from message 3 marks the run.
        proLayout.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(3);
        // A fresh tranMap keeps segment translations from an earlier run out of the new text.
        tranMap = new TreeMap<>();
        if (!isConvert) {
            // A new run is in progress until its last segment arrives (inFile does the same).
            isConvertFinish = false;
            if (Constant.isLongAudio) {
                cutPostion = 0;
                if (cutAudioArray != null && cutAudioArray.size() > 0) {
                    recMap.clear();
                    yzsHandler.removeMessages(1003);
                    yzsHandler.sendEmptyMessageDelayed(1003, 60000);
                    for (int i = 0; i < cutAudioArray.size(); i++) {
                        postTranFile(new File(cutAudioArray.get(i)), i);
                    }
                } else {
                    startMp3ToWav();
                }
            } else {
                recMap.clear();
                postTranFile(new File(newPath), -1);
            }
        } else {
            isConvert = false;
            initTranFile();
        }
    }
    //识别开始，发送转写数据===========


    private void startTranFile() {
        // Stops speech, clears both texts and locks editing until the run ends.
        stopTts();
        recText.setText("");
        tranText.setText("");
        closeSoftInput();
        recText.requestFocus();
        recText.setFocusable(false);
        recText.setFocusableInTouchMode(false);
        tranText.requestFocus();
        tranText.setFocusable(false);
        tranText.setFocusableInTouchMode(false);
        // Empty accumulators are needed because mHandler 1002 and onSuccess append to them.
        resultStr = new StringBuilder();
        tran_resultStr = new StringBuilder();
        saveSuccess = false;
        // Language index 0 takes the upload path; every other index uses MyRecognizer.
        if (recItem == 0) {
            startYzsTran();
        } else {
            // The progress bar counts bytes of the WAV, matching mHandler case 1004.
            proGress.setProgress(0);
            proGress.setMax((int) fileLength);
            recDataLen = 0;
            proPoint.setText("0%");
            if (!isConvert) {
                // Long audio feeds segments one at a time from cutPostion 0; mHandler case 1
                // starts each next one.
                if (Constant.isLongAudio) {
                    cutPostion = 0;
                    if (cutAudioArray != null && cutAudioArray.size() > 0) {
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                    } else {
                        startMp3ToWav();
                    }
                } else {
                    myRecognizer.start(inFile(newPath));
                }
            } else {
                // Loaded text is transcribed again from the audio, through initTranFile with
                // isConvert cleared.
                isConvert = false;
                initTranFile();
            }
        }
    }

    /**
     * Stops MyRecognizer, cancels the watchdog, the blink and the pending recognizer messages, and
     * marks the run finished so editing resumes.
     */
    private void stopTranFile() {
        if (myRecognizer != null) {
            myRecognizer.stop();
        }
        proLayout.setVisibility(View.GONE);
        yzsHandler.removeMessages(1003);
        yzsHandler.removeMessages(1005);
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(5);
        mHandler.removeMessages(3);
        mHandler.removeMessages(1);
        isConvertFinish = true;
        recText.setFocusable(true);
        recText.requestFocus();
    }

    /**
     * 强制隐藏输入法
     */
    public void closeSoftInput() {
        // Hides the keyboard for whatever view holds the window token.
        InputMethodManager inputManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Converts the source MP3 to a 16000 Hz WAV. The dialog maximum is the MP3 size in bytes, a
     * timer refreshes it every second, and TransThread does the work.
     */
    private void startMp3ToWav() {
        proLoadingDialog.showDialog(getString(R.string.converting_file));
        resultLog.setVisibility(View.GONE);
        Log.d(TAG, "开始转换mp3文件");
        sample_rate = 16000;
        getFileSize(filepath);
        updateTimer = new Timer();
        updateTimer.scheduleAtFixedRate(new MyTimer(), 0, 1000);
        new TransThread(filepath, sample_rate + "").start();
    }

    /**
     * Message code for the seek-bar refresh loop in mHandler.
     */
    private static final int MSG_UPDATE_PROGRESS = 0x0002;

    /**
     * At the end of playback the bar is moved to the final position and the play button returns.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            long position = mediaPlayer.getCurrentPosition();
            sbProgramPlay.setProgress((int) position);
            tvTimePlay.setText(FileUtils.toTime(position));
        }
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        recordPause.setVisibility(View.GONE);
        recordPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Starts or resumes the recording when it is not already playing and starts the progress loop.
     */
    private void playRecord() {
        //播放录音
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            Log.e(TAG, "playRecord: 开始播放");
            recordPause.setVisibility(View.VISIBLE);
            recordPlay.setVisibility(View.GONE);
            mediaPlayer.start();
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * Pauses the recording only if it is playing, and stops the progress loop.
     */
    private void pauseRecord() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            recordPause.setVisibility(View.GONE);
            recordPlay.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * Fully stops and frees the recording player, nulling the field so later calls skip it.
     */
    private void releaseRecord() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * Set by onPrepared; updateProHandler waits in 200 ms steps until it is true before deciding
     * how to cut.
     */
    boolean isPrepared = false;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        duration = mediaPlayer.getDuration();
        isPrepared = true;
        Log.e(TAG, "onPrepared: 准备播放" + duration);
        // A zero duration skips the seek bar setup and the auto-play, and later makes
        // updateProHandler report that the file cannot be transcribed.
        if (0 != duration) {
            sbProgramPlay.setMax((int) duration);
            tvTimeTotal.setText(FileUtils.toTime(duration));
            try {
                // Waits half a second on the main thread before starting playback.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playRecord();
        }
    }

    /**
     * Central UI handler for recognizer events (1, 1001, 1002, 1004, 4, 5), the blink (3), the
     * seek bar (MSG_UPDATE_PROGRESS), play (10) and translation replies (11 to 14).
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The error toast; playHandler case 1 removes it when speech starts.
                case 0:
                    loadingDialog.dismiss();
                    Tool.showToast(mContext, getString(R.string.msg_error));
                    break;
                case 1://识别结束
                    // End of one recognizer input. The upload path for index 0 has its own
                    // completion, so this is ignored there.
                    if (recItem == 0) {
                        Log.e(TAG, "handleMessage: 云知声识别");
                        return;
                    }
                    if (Constant.isLongAudio) {
                        // Moves to the next segment. When no segments remain, the accumulated
                        // resultStr becomes the final text.
                        cutPostion++;
                        if (cutPostion < cutAudioArray.size()) {
                            // Stops the recognizer before restarting it with the next file.
                            myRecognizer.stop();
                            Log.e("SpeechManager", "postion " + cutPostion);
                            if (cutAudioArray != null && cutAudioArray.size() > 0) {
                                myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                            } else {
                                startMp3ToWav();
                            }
                        } else {
                            // Last segment done: the run ends and the save prompt is offered, as
                            // on the upload path.
                            isConvertFinish = true;
                            mHandler.removeMessages(3);
                            resultLog.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.GONE);
                            recText.setText(resultStr.toString());
                            recText.setSelection(recText.getText().length());
                            if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                                if (isFinishing()) {
                                    return;
                                }
                                resultLog.setText(getString(R.string.transfer_finished));
                                messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //保存到文件
                                        //保存至本地文档
                                        if (saveAllTxt()) {
                                            Tool.showToast(mContext, getString(R.string.save_success));
                                        } else {
                                            Tool.showToast(mContext, getString(R.string.save_error));
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                            } else {
                                resultLog.setText(getString(R.string.no_rec_result));
                            }
                        }

                    } else {
                        // Whole-file input finished: stime gives the elapsed time in the log.
                        Log.e("SpeechManager", "识别用时" + (System.currentTimeMillis() - stime));
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        recText.setText(resultStr.toString());
                        recText.setSelection(recText.getText().length());
                        if (!TextUtils.isEmpty(recText.getEditableText().toString())) {
                            if (isFinishing()) {
                                return;
                            }
                            resultLog.setText(getString(R.string.transfer_finished));
                            messageDialog.show("", getString(R.string.to_save_txt), true, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //保存到文件
                                    //保存至本地文档
                                    if (saveAllTxt()) {
                                        Tool.showToast(mContext, getString(R.string.save_success));
                                    } else {
                                        Tool.showToast(mContext, getString(R.string.save_error));
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        } else {
                            resultLog.setText(getString(R.string.no_rec_result));
                        }
                    }
                    break;
                case 5://延迟2分钟默认识别完成，结束转写
                    Log.e(TAG, "延迟2分钟没有收到转换结果，默认结束");
                    // With no text at all the run ends with the no-result message; otherwise
                    // message 1 finishes it normally after 1 s.
                    if (TextUtils.isEmpty(recText.getText())) {
                        mHandler.removeMessages(3);
                        resultLog.setVisibility(View.VISIBLE);
                        proLayout.setVisibility(View.GONE);
                        resultLog.setText(R.string.no_rec_result);
                        isConvertFinish = true;
                    } else {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                case 1002://识别一句完成
                    String complete = (String) msg.obj;
                    // A final result that is only a comma or full stop is dropped, so no stray
                    // punctuation is appended.
                    if (complete.equals("，") || complete.equals(".") || complete.equals(",") || complete.equals("。")) {
                        return;
                    }
                    resultStr.append(complete);
                    recText.setText(resultStr.toString());
                    recText.setSelection(recText.getText().length());
                    // Each final sentence is translated on its own, and the replies append to
                    // tran_resultStr in onSuccess.
                    mPresenter.tranText(Tool.getTranValue(recItem), tranLangValue[tranItem], complete);
                    break;
                case 1001://识别中间结果
                    String partial = (String) msg.obj;
                    // Partial text is shown after the confirmed text but not stored, so the next
                    // partial or final result replaces it.
                    String result = resultStr.toString() + partial;
                    if (result != null && !result.equals("")) {
                        recText.setText(result);
                        recText.setSelection(recText.getText().length(), recText.getText().length());
                    }
                    break;
                case 1004://识别数据进度
                    // Counts audio bytes fed so far. With fileLength 320000 and recDataLen 80000
                    // the display shows 25%.
                    recDataLen = recDataLen + msg.getData().getByteArray("data").length;
                    Log.i(TAG, "handleMessage: " + fileLength + "===" + recDataLen);
                    int percent = (int) ((float) recDataLen / fileLength * 100.0F);
                    proGress.setProgress((int) recDataLen);
                    proPoint.setText(percent + "%");
                    // Re-arms message 1 three seconds after each chunk, so silence from the
                    // recognizer for 3 s ends the input.
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 3000);
                    break;
                case 4://识别错误
                    Log.e(TAG, "错误码" + msg.obj + "失败次数" + error_count);
                    resultLog.setVisibility(View.VISIBLE);
                    proLayout.setVisibility(View.GONE);
                    // The failed input's end signal must not finish the run or start the next segment.
                    mHandler.removeMessages(1);
                    // 2100 stops with the no-network message. Codes whose decimal form contains
                    // "20" are retried on the current input up to three times and end on the
                    // fourth failure. Any other code ends the run with a recognition error.
                    int code = (int) msg.obj;
                    if (code == 2100) {
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.no_network));
                    } else if (String.valueOf(code).contains("20")) {
                        error_count++;
                        mHandler.removeMessages(3);
                        if (error_count > 3) {
                            isConvertFinish = true;
                            error_count = 0;
                            resultLog.setText(getResources().getString(R.string.network_instability));
                        } else if (!isConvertFinish) {
                            Tool.showToast(PlayRecordActivity.this, getString(R.string.msg_error));
                            if (Constant.isLongAudio) {
                                if (cutPostion < cutAudioArray.size()) {
                                    myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                                }
                            } else {
                                myRecognizer.start(inFile(newPath));
                            }
                        } else {
                            resultLog.setText(getResources().getString(R.string.network_instability));
                        }
                    } else {
                        isConvertFinish = true;
                        mHandler.removeMessages(3);
                        resultLog.setText(getResources().getString(R.string.identify_error));
                        recText.setFocusable(true);
                        recText.requestFocus();
                    }
                    break;
                case 3://转写中状态闪烁
                    resultLog.setText(getResources().getString(R.string.transferring));
                    // Alternates visible and invisible each second and re-posts itself until
                    // stopTranFile, completion or an error removes it.
                    if (converting == 0) {
                        resultLog.setVisibility(View.VISIBLE);
                        converting = 1;
                    } else {
                        resultLog.setVisibility(View.INVISIBLE);
                        converting = 0;
                    }
                    mHandler.removeMessages(3);
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Re-posts itself every 100 ms while playing, so the seek bar follows
                    // playback until a pause or completion removes the message.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        long position = mediaPlayer.getCurrentPosition();
                        sbProgramPlay.setProgress((int) position);
                        tvTimePlay.setText(FileUtils.toTime(position));
                        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 100);
                    }
                    break;
                // Starts playback by message.
                case 10:
                    playRecord();
                    break;
                case 12:
                    // While a new run is in progress on audio, translation replies are dropped, so
                    // an old translation does not mix into the new text.
                    if (!isConvertFinish && !isConvert) {
                        Log.e(TAG, "handleMessage: 重新转写，不显示翻译结果");
                        return;
                    }
                    mHandler.removeMessages(13);
                    loadingDialog.dismiss();
                    // Appends the reply and cancels the translation timeout in message 13.
                    tran_resultStr.append(msg.getData().getString("result"));
                    tranText.setText(tran_resultStr.toString());
                    tranText.setSelection(tranText.length());
                    break;
                // Translation timeout: only hides the loading dialog.
                case 13:
                    Log.e(TAG, "handleMessage: 翻译超时");
                    loadingDialog.dismiss();
                    break;
                case 14:
                    loadingDialog.dismiss();
                    mHandler.removeMessages(13);
                    Tool.showToast(mContext, getString(R.string.tran_error));
                    break;
                // Segment translations are put into tranMap by index and the text is rebuilt in
                // order; item -1 appends to the running text.
                case 11://分段翻译结果
                    Bundle data = msg.getData();
                    String trans = data.getString("result");
                    int item = data.getInt("item");
                    if (item != -1) {
                        tran_resultStr = new StringBuilder();
                        tranMap.put(item, trans);
                        Log.e(TAG, "===============翻译开始排序================");
                        for (Integer key : tranMap.keySet()) {
                            String value = tranMap.get(key);
                            Log.e(TAG, "key = " + key + "; value =" + value);
                            tran_resultStr.append(value);
                        }
                        Log.e(TAG, "===============翻译结束排序================");
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.getText().length(), tranText.getText().length());
                    } else {
                        tran_resultStr.append(trans);
                        tranText.setText(tran_resultStr.toString());
                        tranText.setSelection(tranText.length());
                    }
                    break;
            }
        }
    };


    /**
     * Forces the speakerphone on, with communication mode when Constant.isConnected is set and
     * normal mode otherwise; the state before and after goes to the log.
     */
    public void changeToReceiver() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        Log.e(TAG, "changeToReceiver: 手机放音" + audioManager.isMicrophoneMute() + "==" + audioManager.isSpeakerphoneOn() + "==" + audioManager.getMode());
        Log.e(TAG, "changeToReceiver:是否有音乐在播放 " + audioManager.isMusicActive());
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }
        if (Constant.isConnected) {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        Log.e(TAG, "changeToReceiver: 手机放音" + audioManager.isMicrophoneMute() + "==" + audioManager.isSpeakerphoneOn() + "==" + audioManager.getMode() + "==" + audioManager.getRingerMode());
    }

    //切换到听筒放音
    public void changeToHeadset() {
        // Returns audio to normal mode with the speakerphone off, while the volume keys keep
        // controlling the call stream.
        Log.e(TAG, "切换到内放");
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

    }

    /**
     * Pauses the recording; mediaPlayer must not be null here.
     */
    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }


    /**
     * Runs on the Timer thread and hands progress to updateProHandler, because the dialog may only
     * be touched on the main thread.
     */
    class MyTimer extends TimerTask {
        @Override
        public void run() {
            // manager is set in initTranFile, so this timer only runs after that.
            currSize = manager.getCurrSizeMp3();
            updateProHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Converts the MP3 at path into a fresh WAV chosen by checkFile, off the main thread.
     */
    class TransThread extends Thread {
        private String path;
        private String sampleRate;

        TransThread(String path, String sampleRate) {
            this.path = path;
            this.sampleRate = sampleRate;
        }

        @Override
        public void run() {
            // checkFile also points tmpPath at the new WAV, so message 0 then sees a .wav and
            // continues to segmentation.
            String out_path = checkFile(path, sampleRate);
            int bitRate = 1;
            int mTmpChunkSize = 255;
            // Only a return of 0 posts message 0 and moves on to segmentation. Any other result
            // stops the timer and shows that the file cannot be transcribed.
            if (manager.TransMp3ToWav(path, out_path, sample_rate, bitRate, mTmpChunkSize) == 0) {
                updateProHandler.sendEmptyMessage(0);
            } else {
                updateTimer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proLoadingDialog.dismiss();
                        resultLog.setVisibility(View.VISIBLE);
                        resultLog.setText("无法转写");
                    }
                });
            }
        }
    }

    /**
     * Makes an empty recorder.wav in Constant.mTmpPath, deleting any earlier one, and creates the
     * folder first if needed; failures are swallowed and the path is still returned.
     */
    private String checkFile(String path, String sampleRate) {
        // Setting tmpPath here is what moves the pipeline from MP3 to WAV.
        tmpPath = Constant.mTmpPath + "recorder.wav";
        //赋值文件
        File file = new File(tmpPath);
        try {
            //创建文件夹
            if (!new File(Constant.mTmpPath).exists()) {
                new File(Constant.mTmpPath).mkdirs();
            }
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }

        } catch (Exception e) {
            e.fillInStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Drives conversion and cutting on the main thread: 100 updates conversion progress, 0 means
     * the input is ready, and 1 polls for the cut to finish.
     */
    Handler updateProHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (currSize < totalSize) {
                    proLoadingDialog.setProgress(currSize);
                }
            } else if (msg.what == 0) {
                // An MP3 is first made a WAV (TransThread posts 0 again with tmpPath on it).
                if (tmpPath.toUpperCase().endsWith(".MP3")) {
                    startMp3ToWav();
                    return;
                }
                // The conversion timer is no longer needed once a WAV input exists.
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                proLoadingDialog.dismiss();
                // From here the WAV is ready; finishActivity and img_again rely on mConversion.
                mConversion = true;
                Log.d(TAG, "转格式成功");
                newPath = tmpPath;
                // fileLength is the WAV size in bytes and scales the recognition progress bar.
                fileLength = new File(newPath).length();
                proGress.setProgress(0);
                proGress.setMax((int) fileLength);
                // Segmenting needs the length from the prepared player, so this branch waits for
                // onPrepared.
                if (mediaPlayer != null && duration != 0) {
                    // duration in milliseconds becomes whole seconds; for example 185000 ms gives
                    // 185.
                    long time = duration / 1000;
                    // Segment length depends on the recognition path: 60 s when recItem is 0 and
                    // Constant.isBdRec is false, 300 s otherwise. Recordings no longer than
                    // Constant.MAX_TIME are sent whole.
                    if (!Constant.isBdRec && recItem == 0) {
                        Constant.MAX_TIME = 60;
                        Constant.CUT_TIME = 60;//云知声切割参数
                    } else {
                        Constant.MAX_TIME = 300;
                        Constant.CUT_TIME = 300;//百度切割参数
                    }
                    if (time > Constant.MAX_TIME) {//超过单段时长，切割文件
                        Constant.isLongAudio = true;
                        // A new synchronized list replaces the old segments, because cutFile
                        // appends from another thread while this handler reads the size.
                        cutAudioArray = Collections.synchronizedList(new ArrayList<String>());
                        // Worked example with CUT_TIME 60 and a 185 000 ms recording: time is 185,
                        // count is 3 full segments and remainder is 5 seconds, so four segment
                        // files are expected.
                        long remainder = time % Constant.CUT_TIME;
                        int count = (int) (time / Constant.CUT_TIME);
                        if (!new File(Constant.mTmpPath).exists()) {
                            new File(Constant.mTmpPath).mkdirs();
                        }
                        // Cutting runs on its own thread, and the handler then polls every 200 ms
                        // with the expected file count.
                        cutFile cutFile = new cutFile(count, (int) time, remainder);
                        cutFile.start();
                        if (remainder != 0) {
                            count = count + 1;
                        }
                        Log.e(TAG, "handleMessage:切割完成 " + cutAudioArray.size() + "=====" + count);
                        Message message = new Message();
                        message.what = 1;
                        message.obj = count;
                        updateProHandler.sendMessageDelayed(message, 200);
                    } else {
                        // Short recordings go to recognition whole, as newPath.
                        Constant.isLongAudio = false;
                        proLayout.setVisibility(View.GONE);
                        loadingDialog.dismiss();
                        startTranFile();
                        stime = System.currentTimeMillis();
                    }
                } else {
                    // The player is not prepared yet, so message 0 is posted again in 200 ms until
                    // it is.
                    if (!isPrepared) {
                        Log.e(TAG, "handleMessage: 还未准备播放");
                        updateProHandler.sendEmptyMessageDelayed(0, 200);
                    } else {
                        // Prepared with a zero duration: the file cannot be cut or transcribed.
                        resultLog.setText("无法转写");
                        Tool.showToast(mContext, "无法转写");
                    }
                }

            } else if (msg.what == 1) {
                int count = (int) msg.obj;
                Log.e(TAG, "handleMessage: 判断切割文件" + cutAudioArray.size() + "===" + count);
                // Starts recognition only once every expected segment path has been added; for 185
                // s at 60 s this waits for four.
                if (cutAudioArray.size() == count) {
                    proLayout.setVisibility(View.GONE);
                    loadingDialog.dismiss();
                    startTranFile();
                    stime = System.currentTimeMillis();
                } else {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = count;
                    updateProHandler.sendMessageDelayed(message, 200);
                }
            }
        }
    };

    /**
     * Cuts newPath into CUT_TIME-second WAV files named by index in Constant.mTmpPath.
     */
    class cutFile extends Thread {
        private int count = 0;
        private int totalSeconds = 0;
        private long remainderSeconds = 0;
        private String segmentPath;

        public cutFile(int count, int totalSeconds, long remainderSeconds) {
            this.count = count;
            this.totalSeconds = totalSeconds;
            this.remainderSeconds = remainderSeconds;
        }

        @Override
        public void run() {
            super.run();
            // Segment i covers seconds CUT_TIME*i to CUT_TIME*(i+1); with CUT_TIME 60, segment 2
            // is 120 to 180 s. Each path is added to cutAudioArray once its cut call has written
            // it, so the list size counts finished segments.
            for (int i = 0; i < count; i++) {
                segmentPath = Constant.mTmpPath + "_" + i + ".wav";
                Log.d(TAG, "切割文件==" + FileUtils.cutAudioFile(newPath, segmentPath, Constant.CUT_TIME * i, Constant.CUT_TIME * (i + 1), duration));
                cutAudioArray.add(segmentPath);
            }
            // The last short segment runs from CUT_TIME*count to the total; for 185 s at 60 s that
            // is 180 to 185 and is stored as index 3.
            if (remainderSeconds != 0) {
                segmentPath = Constant.mTmpPath + "_" + count + ".wav";
                FileUtils.cutAudioFile(newPath, segmentPath, Constant.CUT_TIME * count, totalSeconds, duration);
                cutAudioArray.add(segmentPath);
                Log.e(TAG, "run: 添加文件");
            }
        }
    }

    /**
     * Stores the source size for the conversion dialog; the maximum is set only for a non-empty
     * file.
     */
    private void getFileSize(String filePath) {
        File file = new File(filePath);
        totalSize = (int) file.length();
        proLoadingDialog.setProgress(0L);
        if (totalSize > 0) {
            proLoadingDialog.setProMax(totalSize);
        }
    }

    /**
     * Builds the MyRecognizer settings for one input file. A LinkedHashMap keeps insertion order,
     * the pid is picked by recItem with one shared value for indexes above 2, and "infile" names
     * the audio.
     */
    private Map<String, Object> inFile(String path) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", true);
        params.put("vad", "dnn");
        params.put("decoder", 0);
        if (recItem == 0) {
            params.put("pid", 15372);
        } else if (recItem == 1) {
            params.put("pid", 17372);
        } else if (recItem == 2) {
            params.put("pid", 18372);
        } else {
            params.put("pid", 16372);
        }
        params.put("vad.endpoint-timeout", 0);
        params.put("disable-punctuation", false);

        params.put("infile", path);
        // Every start of recognition also starts the blinking status and marks the run unfinished,
        // so callers need not do it.
        mHandler.sendEmptyMessage(3);
        isConvertFinish = false;
        return params;
    }

    /**
     * Offers a retry of the current input, either the segment at cutPostion or the whole WAV; both
     * buttons remove the pending error toast.
     */
    private void showErrorDialog(String msg) {
        messageDialog.show("", msg, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(0);
                if (Constant.isLongAudio) {
                    if (cutPostion < cutAudioArray.size()) {
                        myRecognizer.start(inFile(cutAudioArray.get(cutPostion)));
                    }
                } else {
                    myRecognizer.start(inFile(newPath));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(0);
            }
        });
    }

    /**
     * One dialog serves three requests, chosen by the flags isSave, start_tran and stop_tran;
     * confirm acts on each flag that is set, and cancel clears them.
     */
    private void showMsgDialog(String msg) {
        messageDialog.show("", msg, false, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save and exit; a failed save keeps the page open.
                if (isSave) {
                    isSave = false;
                    //保存到文件
                    //保存至本地文档
                    if (saveAllTxt()) {
                        Tool.showToast(PlayRecordActivity.this, getString(R.string.save_success));
                        finish();
                    }
                }
                // Confirmed restart: the current run is stopped and a new one begins with the
                // retry count reset.
                if (start_tran) {
                    error_count = 0;
                    start_tran = false;
                    stopTranFile();
                    startTranFile();
                }
                // Confirmed stop: the run ends and the stopped message is shown.
                if (stop_tran) {
                    stop_tran = false;
                    stopTranFile();
                    resultLog.setVisibility(View.VISIBLE);
                    resultLog.setText(getResources().getString(R.string.stop_writing));
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel keeps the text; when it came from the exit path, the page closes without
                // saving.
                start_tran = false;
                stop_tran = false;
                if (isSave) {
                    isSave = false;
                    PlayRecordActivity.this.finish();
                }
            }
        });
    }

    /**
     * Flag for showMsgDialog that a stop-transcription confirmation is pending.
     */
    boolean stop_tran = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes through the same exit rules as the back image.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Exit rules. Without text, leave once the WAV is ready (stopping any run) or the text was
     * loaded; refuse during conversion. With text, a finished run leaves if it is saved and asks
     * otherwise, loaded text leaves, and a run in progress stops and leaves.
     */
    private void finishActivity() {
        if (TextUtils.isEmpty(recText.getEditableText().toString())) {
            if (mConversion) {
                stopTranFile();
                finish();
            } else if (isConvert) {
                finish();
            } else {
                Tool.showToast(PlayRecordActivity.this, getString(R.string.converting_file));
            }
        } else {
            if (isConvertFinish) {
                isSave = true;
                // After a successful save the page closes without a prompt.
                if(saveSuccess || TextUtils.isEmpty(recText.getEditableText().toString())){
                    finish();
                }else {
                    showMsgDialog(getResources().getString(R.string.is_save_tranfile));
                }

            } else if (isConvert) {
                // Loaded text that is still unfinished closes without a prompt.
                finish();
            } else if (mConversion) {
                // A run still in progress is stopped first so that no recognizer keeps working
                // after finish.
                stopTranFile();
                finish();
            } else {
                Tool.showToast(PlayRecordActivity.this, getString(R.string.converting_file));
            }
        }
    }

    @Override
    public void onSuccess(boolean isZh, String result) {
        // Translation replies are appended, so per-sentence translations build up and full
        // re-translations must clear tran_resultStr first.
        tran_resultStr.append(result);
        tranText.setText(tran_resultStr.toString());
        tranText.setSelection(tranText.getText().toString().length());
    }

    @Override
    public void onTts(String path) {
        // Synthesized speech for the whole translation arrived: the loading dialog and its 10 s
        // timeout are cleared.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        playHandler.removeMessages(0);
        // The previous speech player is released before a new one is made, so only one speaks.
        releaseTts();
        Log.e(TAG, "onTts: =====" + path);
        ttsPlayer = new MediaPlayer();
        try {
            // Follows the recording's routing: the call stream is used when the speakerphone is
            // on.
            if (mAudioManager.isSpeakerphoneOn()) {
                ttsPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            ttsPlayer.setDataSource(path);
            // Prepares synchronously on the main thread, then plays at once.
            ttsPlayer.prepare();
            ttsPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "onTts: 异常 " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(String value) {

    }

    @Override
    public void onError(ApiException ae) {
        // Each of the three known codes dismisses loading and shows its own message; any other
        // code changes nothing here, leaving the dialog to onComplete.
        if (ae.getCode() == 1002) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_error));
        } else if (ae.getCode() == 100) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_error_2));
        } else if (ae.getCode() == 101){
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Tool.showToast(mContext, getString(R.string.tran_timeout));
        }
    }

    /**
     * Request finished: the loading dialog is always hidden.
     */
    @Override
    public void onComplete() {
        loadingDialog.dismiss();
    }

    @Override
    protected void onPause() {
        // Leaving the screen hides the keyboard and halts playback, both speech players and the
        // horn view.
        super.onPause();
        closeSoftInput();
        pauseRecord();
        stopTts();
        hornTts.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pauseRecord();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: timer and conversion messages first so nothing restarts, then the upload
        // workers, speech, recognizer and player, then audio routing, and finally the temp files.
        super.onDestroy();
        isDestroy = true;
        Log.e(TAG, "onDestroy: 页面销毁了");
        // Drops the pending error toast.
        mHandler.removeMessages(0);
        // Ends the conversion progress timer and the wait for the player and the cut.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        // Clears pending conversion and cut polling so no recognition starts after destroy.
        updateProHandler.removeCallbacksAndMessages(null);
        // A static call on YzsAsrThread, made so that pending uploads stop.
        YzsAsrThread.setStop();
        releaseTts();
        if (myRecognizer != null) {
            myRecognizer.stop();
            myRecognizer.release();
            myRecognizer = null;
        }

        // The recording player and its progress loop end here.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Under Constant.isConnected the audio routing set in initPlayer is undone and an action
        // broadcast is sent.
        if (Constant.isConnected) {
            changeToHeadset();
            sendBroadcast(new Intent("com.caltadex.jwdsvr268.STOP_VOICE"));
        }
        release();
        // Removes every pending upload, recognizer, blink and timeout message so no handler
        // touches the destroyed views.
        yzsHandler.removeMessages(1001);
        yzsHandler.removeMessages(1003);
        yzsHandler.removeMessages(1004);
        yzsHandler.removeMessages(1005);//处理转写出错，显示提示内容
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);//转写中状态变化
        mHandler.removeMessages(4);
        mHandler.removeMessages(5);//延迟2分钟，识别结束
        mHandler.removeMessages(1001);
        mHandler.removeMessages(1002);
        mHandler.removeMessages(1004);

        // Deletes the whole temp folder, including the converted WAV, the segments and the
        // spoken-line files.
        FileUtils.deleteFile(Constant.mTmpPath);
    }

    //google api 语音合成

    private class GetTTSVoiceThread extends Thread {
        /**
         * One thread per translated line: it carries the handler to notify, the line text, the
         * language value and the line index used in the file name.
         */
        private Handler handler;
        private String lang;
        private String text;
        private int index;

        public GetTTSVoiceThread(Handler handler, String text, String lang, int index) {
            this.handler = handler;
            this.text = text;
            this.lang = lang;
            this.index = index;
        }

        @Override
        public void run() {

            // Requests speech for one line. A JSON reply with Code 0 carries base64 audio in Msg,
            // which is written to play/<index>.mp3 over any earlier file before message 1. Any other
            // Code posts 3, and parse, write or network errors post 2.
            GoogleVoiceControl.googleTtsControl(lang, text, new OkHttpManager.HttpCallBack() {
                @Override
                public void onSuccess(Response response) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        // The reply body is read and parsed once; a parse failure lands in the
                        // catch and posts 2.
                        JSONObject object = new JSONObject(response.body().string());
                        int code = object.optInt("Code");
                        if (code == 0) {

                            String base64 = object.optString("Msg");
                            byte[] bytes = Base64.decode(base64);
                            String filePath = Constant.mTmpPath + "play";
                            File file = new File(filePath);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            // Opening with append false replaces any earlier audio for this index,
                            // so a retried line does not keep stale data.
                            fileOutputStream = new FileOutputStream(file.getPath() + "/" + index + ".mp3", false);
                            fileOutputStream.write(bytes);
                            handler.sendEmptyMessage(1);
                        } else {
                            Log.e(TAG, "onSuccess: 合成出错" + code);
                            handler.sendEmptyMessage(3);
                        }
                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "onSuccess: 合成异常" + e.getLocalizedMessage());
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    } finally {
                        // The stream is closed whichever branch ran.
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "onFailure: 合成异常" + e.getLocalizedMessage());
                    handler.sendEmptyMessage(2);
                }
            });

        }
    }


    /**
     * Callback from the base contract with no action needed here.
     */
    @Override
    public void onGoogleError() {

    }

    /**
     * Callback from the base contract with no action needed here.
     */
    @Override
    public void onSubscribe() {

    }
}
