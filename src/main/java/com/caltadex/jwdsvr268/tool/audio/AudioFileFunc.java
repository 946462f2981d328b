/*
 * Holds the fixed phone recording format, which is 16 kHz, mono, 16-bit PCM from the microphone.
 * It also holds the shared recording state that AudioRecordFunc reads and writes: the status flag
 * and the current file name, from which the raw and WAV paths are built.
 */
package com.caltadex.jwdsvr268.tool.audio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.caltadex.jwdsvr268.tool.Constant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述：     手机录音的参数、状态和文件路径
 */
public class AudioFileFunc {
    //音频输入-麦克风
    public final static int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
    //采样率16k，单声道，16位
    public final static int AUDIO_SAMPLE_RATE = 16000;
    public final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    public final static int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    //录音状态：0空闲，1录音中，2已暂停
    public static int recordStatus = 0;
    //当前录音的文件名（不含目录和后缀）
    public static String AUIO_NAME;

    /**
     * 新的录音文件名，如"20240510_143045"，同名文件已存在时加序号
     */
    static String newAudioName() {
        // If a WAV or raw file with the timestamp name exists, the suffixes _1, _2 and so on are
        // tried until neither file exists.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String result = name;
        int i = 1;
        while (new File(getWavFilePath(result)).exists() || new File(getRawFilePath(result)).exists()) {
            result = name + "_" + i++;
        }
        return result;
    }

    /**
     * 当前录音的PCM原始数据文件
     */
    public static String getRawFilePath() {
        // Creates a name lazily when none is set, so callers always get a path.
        if (AUIO_NAME == null) {
            AUIO_NAME = newAudioName();
        }
        return getRawFilePath(AUIO_NAME);
    }

    static String getRawFilePath(String name) {
        // No separator is inserted here, so Constant.mRawPath must end with one.
        return Constant.mRawPath + name + ".raw";
    }

    /**
     * 录音完成后的WAV文件，在录音目录LOCAL_OTG_PATH中
     */
    static String getWavFilePath(String name) {
        return Constant.LOCAL_OTG_PATH + "/" + name + ".wav";
    }
}
