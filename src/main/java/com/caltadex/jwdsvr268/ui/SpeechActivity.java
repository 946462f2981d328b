/*
 * Captures speech into a streaming recognizer and shows its interim and final text in an edit
 * field, while replaying the raw capture file through an AudioTrack. The record-start button
 * resets the accumulated text, attaches a fresh AudioSourceImpl2 and starts recognition. One
 * second later a handler message launches PlayThread. The isSpeech flag is shared by the click
 * handler, the recognizer listener and PlayThread: while it is true the listener restarts
 * recognition after each 1119 event, and once it is false PlayThread stops streaming. Record-stop
 * clears the flag, closes the source and deletes the raw file.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.impl.AudioSourceImpl2;
import com.caltadex.jwdsvr268.impl.Config;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechActivity extends Activity {

    /**
     * Playback format is 16 kHz, mono, 16-bit PCM, so one second of audio is 16000 × 2 = 32000
     * bytes.
     */
    static final int frequency = 16000;
    static final int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
    static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set in initPlay to the minimum AudioTrack buffer size for that format; PlayThread reads the
     * file in chunks of exactly this many bytes.
     */
    int		playBufSize;

    Button recordStart;
    Button recordStop;

    EditText edResult;

    Button btRecord;

    private SpeechUnderstander mUnderstander;

    /**
     * Holds only committed final results; interim text is displayed after it but never stored
     * here.
     */
    private StringBuilder resultStr = new StringBuilder();

    /**
     * True from record-start until record-stop or onDestroy; read by the listener callbacks and by
     * PlayThread's loop.
     */
    private boolean isSpeech = false;
    /**
     * A new instance is made on every record-start; the 1119 restart reattaches whichever instance
     * is current, and stop closes it.
     */
    private AudioSourceImpl2 audioSource2;

    static final String TAG = "SpeechActivity";

    /**
     * 音量管理
     */
    private AudioManager mAudioManager;

    private AudioTrack mAudioTrack;

    /**
     * Created once in initPlay and reused by every PlayThread, which calls play() and stop() on it
     * each run.
     */
    AudioTrack audioTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech);
        // Fills recordStart, recordStop, edResult and btRecord and routes their clicks to OnClick;
        // it must follow setContentView so the views exist.
        ButterKnife.bind(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioSource2 = new AudioSourceImpl2();
        initRecognizer();
        initPlay();
    }

    private void initPlay() {
        // getMinBufferSize reports errors as negative values, which the AudioTrack constructor
        // rejects.
        playBufSize=AudioTrack.getMinBufferSize(frequency,channelConfiguration,audioEncoding);
        // MODE_STREAM means audio is pushed piece by piece with write() from PlayThread rather
        // than loaded up front.
        audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, playBufSize, AudioTrack.MODE_STREAM);
    }


    private void initRecognizer() {
        mUnderstander = new SpeechUnderstander(this, Config.appKey, Config.secret);
        mUnderstander.setOption(1076, true);
        mUnderstander.setOption(1044, 16000);                                                                   // 采样率
        mUnderstander.setOption(1008, "general");                                                               // 设置垂直领域主题
        mUnderstander.setOption(1004, "cn");                                                                    // 地域
        mUnderstander.setListener(new SpeechUnderstanderListener() {
            @Override
            public void onResult(int type, String json) {
                // Only result callbacks of type 1201 are handled; every other type is ignored.
                if (type == 1201) {
                    Log.i(TAG, "onResult: ==1==" + json);
                    // A result with both net_asr and net_nlu is only parsed and logged and never
                    // reaches edResult; any other result goes to asrResultOperate.
                    if (json.contains("net_asr") && json.contains("net_nlu")) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            JSONArray netAsr = jsonObject.getJSONArray("net_asr");

                            // Only the first net_asr entry is read; an empty array throws, and the
                            // broad catch below only prints it.
                            JSONObject asrEntry = netAsr.getJSONObject(0);

                            String resuliType = asrEntry.getString("result_type");

                            Log.i(TAG, "onResult: ==2==" + asrEntry.toString());

                            if (resuliType.equals("full")) {
                                String asrResult = (String) asrEntry.get("recognition_result");
                                Log.e(TAG, "onResult: ==full==" + asrResult);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        asrResultOperate(json);
                    }
                }
            }

            @Override
            public void onEvent(int type, int timeMs) {
                switch(type) {
                    case 1119:
                        Log.e(TAG, "onEvent: 检测到说话结束");
                        // While a session is active, each 1119 event reattaches the current source
                        // and starts again, so recognition continues across pauses until
                        // record-stop.
                        if (isSpeech) {
                            mUnderstander.setAudioSource(audioSource2);
                            mUnderstander.start();
                        } else {
                            Log.e(TAG, "onEvent: 停止识别");
                        }

                        break;
                    case 1122:
                        int volume = (int) mUnderstander.getOption(1045);
                        break;
                    case 1101:
                        Log.e(TAG, "onEvent: 开始识别");
                        mHandler.removeMessages(3);
                        break;
                    case 1102:
                        Log.e(TAG, "onEvent: 停止识别，请等待识别结果回调");
                        // Posts message 3 with a 3000 ms delay; events 1101 and 1104 remove it if
                        // it is still pending.
                        mHandler.sendEmptyMessageDelayed(3, 3000);
                        break;
                    case 1104:
                        Log.e(TAG, "onEvent: 检查到说话");
                        mHandler.removeMessages(3);
                        break;
                    case 1103:
                        Log.e(TAG, "onEvent: 说话结束，停止识别");
                        // Stopping here leaves isSpeech unchanged, so a later 1119 event can still
                        // restart recognition.
                        mUnderstander.stop();
                        break;

                }
            }

            @Override
            public void onError(int type, String json) {
                Log.e(TAG, "onError: 识别错误信息" + json);
                // A null json shows no toast; a json without an integer errorCode throws
                // JSONException, which is only printed, so no toast either.
                if (json != null) {
                    try {
                        int errorCode = new JSONObject(json).getInt("errorCode");
                        switch (errorCode) {
                            // Codes -91008 and -91009 share the msg_error text; any other code is
                            // shown after identify_error.
                            case -91008:
                            case -91009:
                                Toast.makeText(SpeechActivity.this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(SpeechActivity.this, getString(R.string.identify_error) + errorCode, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mUnderstander.init("");
    }

    /**
     * 处理识别结果
     *
     * @param jsonText 识别结果json
     */
    private void asrResultOperate(String jsonText) {

        // Reads the first net_asr entry and branches on result_type: "change" is displayed
        // temporarily, and any other type is committed to resultStr.
        try {
            JSONObject jsonObject = new JSONObject(jsonText);


            JSONArray netAsr = jsonObject.getJSONArray("net_asr");

            JSONObject asrEntry = netAsr.getJSONObject(0);

            String resuliType = asrEntry.getString("result_type");

            if (resuliType.equals("change")) {                                                      //change代表实时识别的中间结果
                String asrResult = asrEntry.getString("recognition_result");
                // Interim text is shown after the committed text but not stored, so the next
                // update replaces it; e.g. resultStr "你好，" plus interim "今天" shows "你好，今天".
                edResult.setText(resultStr.toString()+asrResult);
                // Moves the cursor to the end so the field shows the newest text.
                edResult.setSelection(edResult.getText().length());
            } else {
                String asrResult = asrEntry.getString("recognition_result");
                // A final result of "" or a single space commits nothing; redrawing resultStr only
                // clears leftover interim text.
                if (asrResult.equals(" ")||asrResult.equals("")) {
                    Log.e(TAG, "asrResultOperate: 无识别内容");
                    edResult.setText(resultStr.toString());
                    edResult.setSelection(edResult.getText().length());
                    return;
                }

                // When braces are present they are removed and the rest is appended with no
                // separator, even if it has no punctuation.
                if (asrResult.contains("{}")){                                  //去掉结果中的{}
                    asrResult= asrResult.replace("{}", "");
                    resultStr.append(asrResult);
                }else if (asrResult.contains("。")||asrResult.contains(".")||
                        asrResult.contains("？")||asrResult.contains("?")||
                        asrResult.contains("，")||asrResult.contains(",")||
                        asrResult.contains("！")||asrResult.contains("!")){
                    // Text that already contains any listed Chinese or ASCII punctuation mark is
                    // appended unchanged.
                    resultStr.append(asrResult);
                }else {
                    // Otherwise a Chinese comma is added as a separator, e.g. "今天天气好" is stored as
                    // "今天天气好，".
                    resultStr.append(asrResult+"，");
                }
                Log.e(TAG, "asrResultOperate: 识别结果" + asrResult);
                edResult.setText(resultStr.toString());
                edResult.setSelection(edResult.getText().length());
            }
        } catch (JSONException e) {
            // Malformed json or missing keys leave resultStr and edResult unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Receives clicks from all three bound buttons.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.bt_record:
                // Constant.isHfp gates both paths: bt_record broadcasts only while it is false,
                // and record_start refuses to run until it is true.
                if (!Constant.isHfp) {
                    sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));

                } else {
                    Tool.showToast(this, "已经切换成功");
                }
                break;
            case R.id.record_start:
                if (!Constant.isHfp) {
                    Tool.showToast(this, "请切换蓝牙mic");
                    return;
                }
                // The isSpeech guard makes repeated start taps do nothing while a session runs.
                if (!isSpeech) {
                    // initFile runs before recognition starts; one second later PlayThread opens
                    // the file at AudioFileFunc.getRawFilePath().
                    AudioRecordFunc.getInstance().initFile();
                    resultStr=new StringBuilder();
                    // A new source is needed per session because record-stop closes the previous
                    // one.
                    audioSource2 = new AudioSourceImpl2();
                    mUnderstander.setAudioSource(audioSource2);
                    mUnderstander.start();
                    isSpeech = true;
                    edResult.setText("");
                    edResult.setHint("开始说话");
                    // Message 1 is what starts PlayThread, 1000 ms from now.
                    mHandler.sendEmptyMessageDelayed(1, 1000);


                }
                break;
            case R.id.record_stop:
                // The order is stop the recognizer, clear isSpeech (ending PlayThread's loop and
                // blocking the 1119 restart), close the source, then delete the raw file.
                if (isSpeech) {
                    mUnderstander.stop();
                    isSpeech = false;
                    audioSource2.close();
                    FileUtils.deleteFile(AudioFileFunc.getRawFilePath());
                }
                break;
        }
    }

    /**
     * Built during construction on the main thread, so messages are handled there; only what == 1
     * is acted on, and each one starts a new PlayThread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                new PlayThread().start();
            }
        }
    };

    /**
     * Sends call audio to the loudspeaker in communication mode and raises a low call volume; e.g.
     * with maximum 7 and current 2, the condition holds and the volume becomes 7 − 3 = 4.
     */
    public void changeToReceiver() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);     // 设置通话音量
        mAudioManager.setSpeakerphoneOn(true);                      // true 扬声器外放 ,false 听筒
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);  // 设置模式为聊天模式

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        Log.e(TAG, "initPlayer: 当前通话音量" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "最大音量" + maxVolume);

        if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < 5 && maxVolume > 3) {

            Log.e(TAG, "initPlayer: 重新设置通话音量");

            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume - 3, AudioManager.FLAG_PLAY_SOUND);
        }

    }

    /**
     * Returns the audio mode to MODE_NORMAL only when it differs, then turns the speakerphone off.
     */
    public void changeToHeadset() {
        Log.e(TAG, "切换到内放");
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);                            // 设置通话音量
        if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);                                        // 一般模式
        }
        mAudioManager.setSpeakerphoneOn(false);                      // true 扬声器外放 ,false 听筒
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending message 1 keeps a PlayThread from starting after the activity is gone.
        mHandler.removeMessages(1);
        // An active session is torn down by stopping the recognizer, clearing isSpeech and closing
        // the source.
        if (isSpeech){
            mUnderstander.stop();
            isSpeech=false;
            audioSource2.close();
        }
    }
     /**
      * Streams the raw capture file to audioTrack in playBufSize chunks while isSpeech holds; it
      * runs off the main thread because write() blocks in stream mode.
      */
     class  PlayThread extends Thread{

        @Override
        public void run() {
            if(audioTrack==null)
                return;
            byte[] tempBuffer=new byte[playBufSize];
            int readCount=0;
            audioTrack.play();
            Log.e(TAG, "run: 开始播放" );
            FileInputStream fis = null;
            try {
                fis=new FileInputStream(new File(AudioFileFunc.getRawFilePath()));
                // The loop ends when isSpeech turns false or when read returns -1 at the file's
                // current end.
                while (isSpeech){
                    readCount=fis.read(tempBuffer, 0, playBufSize);
                    if(readCount==-1)
                        break;
                    audioTrack.write(tempBuffer, 0, readCount);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "run: 播放结束" );
            // Runs after play() on every exit path, including a missing file, because IOExceptions
            // are caught and fall through.
            audioTrack.stop();
        }
    }

}
