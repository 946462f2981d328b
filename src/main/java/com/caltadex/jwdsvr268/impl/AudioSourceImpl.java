/*
 * Supplies 16 kHz mono 16-bit PCM from the microphone to the recognition SDK and appends every
 * chunk read to a raw file. openAudioIn starts an AudioRecord and opens the file, readData fills
 * the caller's buffer and the file, and closeAudioIn stops and releases both. All three are
 * synchronized on the instance, so a read can't overlap a close.
 */
package com.caltadex.jwdsvr268.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.unisound.client.IAudioSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 云知声自定义音频源：从麦克风（蓝牙 SCO 打开时即蓝牙话筒）读 16kHz 单声道 16 位 PCM，
 * 读到的数据同时追加到 AudioFileFunc.getRawFilePath()，停止后由 pcmToWav 转成 wav。
 * 每次识别 openAudioIn/closeAudioIn 一次，close() 在不再使用时调用。
 */
public class AudioSourceImpl implements IAudioSource {
    private static final String TAG = "AudioSourceImpl";
    private static final int SAMPLE_RATE = 16000;
    private AudioRecord audioRecord;
    private FileOutputStream fos;

    @Override
    public synchronized int openAudioIn() {
        // Opening again while already recording is a no-op that reports success and keeps the
        // existing recorder and file.
        if (audioRecord != null) {
            return 0;
        }
        // The buffer is at least 16000 bytes, half a second of 16-bit mono audio at 16 kHz, or the
        // platform minimum if that is larger.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // On a failed initialisation the recorder is released and -1 is returned. audioRecord
        // stays null, so readData also returns -1.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "openAudioIn: 录音机初始化失败");
            record.release();
            return -1;
        }
        record.startRecording();
        audioRecord = record;
        try {
            // Append mode adds to any data already in the raw file. If opening the file fails,
            // recording still goes on and the samples are simply not saved.
            fos = new FileOutputStream(AudioFileFunc.getRawFilePath(), true);
        } catch (IOException e) {
            Log.e(TAG, "openAudioIn: 无法写入录音文件 " + e);
        }
        return 0;
    }

    @Override
    public synchronized int readData(byte[] buffer, int size) {
        if (audioRecord == null) {
            return -1;
        }
        // The count read, or a negative AudioRecord error code, is passed back to the SDK
        // unchanged. Only positive counts are written to the file.
        int read = audioRecord.read(buffer, 0, size);
        if (read > 0 && fos != null) {
            try {
                fos.write(buffer, 0, read);
            } catch (IOException e) {
                Log.e(TAG, "readData: 写录音文件失败 " + e);
            }
        }
        return read;
    }

    @Override
    public synchronized void closeAudioIn() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "closeAudioIn: " + e);
            }
            fos = null;
        }
    }

    public void close() {
        closeAudioIn();
    }
}
