/*
 * Records from the phone microphone through one app-wide instance. startRecord opens an
 * AudioRecord and starts a thread that appends PCM to the raw file named by
 * AudioFileFunc.AUIO_NAME. pauseRecord stops capture but keeps the file, so the next startRecord
 * appends to it. stopRecord or close ends capture, and pcmToWav converts the raw data to WAV on a
 * new thread. AudioFileFunc.recordStatus and fileDone together decide whether a start reuses the
 * current file or opens a new one.
 */
package com.caltadex.jwdsvr268.tool.audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述：     手机录音：16k单声道16位PCM写入raw文件，完成后转为WAV保存到录音目录，
 * 并在录音目录的info.txt中记录"文件名\t时间\t定位地址"
 */
public class AudioRecordFunc {
    private static final String TAG = "AudioRecordFunc";
    public static final String WRITE_FILE_START = "com.caltadex.jwdsvr268.WRITE_FILE_START";
    public static final String WRITE_FILE_END = "com.caltadex.jwdsvr268.WRITE_FILE_END";
    /**
     * These three actions are broadcast around each WAV conversion; REFRESH_FILE_LIST is sent only
     * when a WAV was saved.
     */
    public static final String REFRESH_FILE_LIST = "com.caltadex.jwdsvr268.REFRESH_FILE_LIST";
    //16k * 16位 * 单声道，每秒字节数
    private static final int BYTES_PER_SECOND = AudioFileFunc.AUDIO_SAMPLE_RATE * 2;
    /**
     * Serialises conversions, so overlapping stop calls convert one file at a time and their
     * broadcasts and info.txt lines do not interleave.
     */
    private static final Object WAV_LOCK = new Object();

    private static AudioRecordFunc mInstance;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile because the control methods set it while holding this object's lock, and the writer
     * thread reads it without any lock.
     */
    private volatile boolean isRecord = false;
    //当前文件已转为WAV，下次录音要用新文件
    private boolean fileDone = true;

    private AudioRecordFunc() {
    }

    public synchronized static AudioRecordFunc getInstance() {
        if (mInstance == null) {
            mInstance = new AudioRecordFunc();
        }
        return mInstance;
    }

    /**
     * 新建录音文件（设置AudioFileFunc.AUIO_NAME），正在录音或暂停时继续使用当前文件
     */
    public synchronized void initFile() {
        // Returns without changing anything while recording or paused, so a paused recording keeps
        // its name.
        if (AudioFileFunc.recordStatus != 0) {
            Log.e(TAG, "initFile: 正在录音，继续使用当前文件" + AudioFileFunc.AUIO_NAME);
            return;
        }
        FileUtils.CreateFile();
        AudioFileFunc.AUIO_NAME = AudioFileFunc.newAudioName();
        // Marks the new file as not yet converted, so stopRecord will turn it into a WAV.
        fileDone = false;
        Log.e(TAG, "initFile: " + AudioFileFunc.getRawFilePath());
    }

    /**
     * 开始或继续录音
     */
    public synchronized void startRecord() {
        // A second start while already recording is ignored.
        if (AudioFileFunc.recordStatus == 1) {
            return;
        }
        // After a conversion, the status is forced to 0 first so that initFile is not skipped and
        // a fresh name is chosen.
        if (fileDone) {
            AudioFileFunc.recordStatus = 0;
            initFile();
        }
        Context context = MyApplication.getAppContext();
        // Without the microphone permission nothing starts, and recordStatus keeps its previous
        // value.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "startRecord: 没有录音权限");
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(AudioFileFunc.AUDIO_SAMPLE_RATE,
                AudioFileFunc.AUDIO_CHANNEL, AudioFileFunc.AUDIO_ENCODING);
        // getMinBufferSize returns a negative error code for unsupported settings. The fallback is
        // 32000 / 10 = 3200 bytes, about 100 ms of audio.
        if (bufferSize <= 0) {
            bufferSize = BYTES_PER_SECOND / 10;
        }
        // The recorder's own buffer is twice the read size, which gives slack while the writer
        // thread is busy writing to disk.
        final AudioRecord record = new AudioRecord(AudioFileFunc.AUDIO_INPUT, AudioFileFunc.AUDIO_SAMPLE_RATE,
                AudioFileFunc.AUDIO_CHANNEL, AudioFileFunc.AUDIO_ENCODING, bufferSize * 2);
        // If initialisation fails, the recorder is released and the status is left unchanged.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "startRecord: AudioRecord初始化失败");
            record.release();
            return;
        }
        record.startRecording();
        audioRecord = record;
        isRecord = true;
        // The path and the local record are captured now, so the writer thread is unaffected when
        // stopCapture later clears the fields.
        final String rawPath = AudioFileFunc.getRawFilePath();
        final int size = bufferSize;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeDataToFile(record, rawPath, size);
            }
        });
        recordThread.start();
        // The status becomes 1 only after capture and the writer thread are both running.
        AudioFileFunc.recordStatus = 1;
        Log.e(TAG, "startRecord: 开始录音" + rawPath);
    }

    /**
     * 暂停录音，继续录音时接着写当前文件
     */
    public synchronized void pauseRecord() {
        if (AudioFileFunc.recordStatus == 1) {
            // Only a running recording can pause; the raw file stays and fileDone stays false.
            stopCapture();
            AudioFileFunc.recordStatus = 2;
            Log.e(TAG, "pauseRecord: 暂停录音");
        }
    }

    /**
     * 结束录音并生成WAV文件
     */
    public synchronized void stopRecord() {
        // Works from both the recording and paused states; when paused, capture has already
        // stopped.
        if (AudioFileFunc.recordStatus == 1) {
            stopCapture();
        }
        AudioFileFunc.recordStatus = 0;
        // fileDone prevents a second stopRecord from converting the same file again.
        if (!fileDone) {
            pcmToWav();
        }
    }

    /**
     * 把当前的raw文件转为录音目录中的"AUIO_NAME.wav"（在子线程中完成）
     */
    public synchronized void pcmToWav() {
        // Set first, so even an early return leaves the next startRecord choosing a new file.
        fileDone = true;
        // The name, raw path and city are read now, because a later initFile may replace AUIO_NAME
        // before the thread runs.
        final String name = AudioFileFunc.AUIO_NAME;
        if (name == null) {
            return;
        }
        final String rawPath = AudioFileFunc.getRawFilePath(name);
        final String city = Constant.city == null ? "" : Constant.city;
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeWav(name, rawPath, city);
            }
        }).start();
    }

    /**
     * 释放录音，正在录音时先保存文件
     */
    public synchronized void close() {
        // Does nothing when idle.
        if (AudioFileFunc.recordStatus != 0) {
            stopRecord();
        }
    }

    private void stopCapture() {
        // Cleared first, so the writer loop ends after its current read.
        isRecord = false;
        if (audioRecord != null) {
            try {
                // stop() also ends a read that is blocked in the writer thread. Stopping a
                // recorder that is not recording throws IllegalStateException, which is only
                // logged.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stopCapture: " + e.getLocalizedMessage());
            }
        }
        if (recordThread != null) {
            try {
                // Waits at most 2 s for the writer to finish before the recorder is released.
                recordThread.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "stopCapture: " + e.getLocalizedMessage());
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeDataToFile(AudioRecord record, String rawPath, int size) {
        byte[] buffer = new byte[size];
        OutputStream out = null;
        try {
            new File(rawPath).getParentFile().mkdirs();
            // Opened in append mode, so after a pause the new audio continues the same raw file.
            out = new FileOutputStream(rawPath, true);
            long start = SystemClock.elapsedRealtime();
            long written = 0;
            while (isRecord) {
                int read = record.read(buffer, 0, size);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    written += read;
                }
                //音源不阻塞时，按实际录音的速度写入
                long ahead = written * 1000 / BYTES_PER_SECOND - (SystemClock.elapsedRealtime() - start);
                // ahead is the milliseconds of audio written minus the real time elapsed. Example:
                // 32 000 bytes written after 500 ms is 1000 - 500 = 500 ms ahead, so the loop
                // sleeps 100 ms (the cap) and then checks again.
                if (ahead > 0) {
                    Thread.sleep(Math.min(ahead, 100));
                } else if (read <= 0) {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "writeDataToFile: " + e.getLocalizedMessage());
        } finally {
            // The stream is closed whether the loop ends normally or on an error.
            close(out);
        }
    }

    private void writeWav(String name, String rawPath, String city) {
        synchronized (WAV_LOCK) {
            File raw = new File(rawPath);
            // A missing or empty raw file is removed, and no broadcast is sent.
            if (!raw.isFile() || raw.length() == 0) {
                Log.e(TAG, "pcmToWav: 没有录音数据" + rawPath);
                raw.delete();
                return;
            }
            Context context = MyApplication.getAppContext();
            context.sendBroadcast(new Intent(WRITE_FILE_START));
            File wav = new File(AudioFileFunc.getWavFilePath(name));
            boolean success = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                wav.getParentFile().mkdirs();
                in = new FileInputStream(raw);
                out = new FileOutputStream(wav, false);
                // Rounded down to whole 16-bit samples, so 32 001 bytes become 32 000; this is the
                // length passed to the header.
                long length = raw.length() / 2 * 2;
                FileUtils.writeWavHeader(out, length, AudioFileFunc.AUDIO_SAMPLE_RATE, 1, 16);
                byte[] buffer = new byte[8192];
                long left = length;
                int n;
                // Each read is capped by what is left, so no more than length bytes are copied.
                while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
                success = true;
            } catch (IOException e) {
                Log.e(TAG, "pcmToWav: " + e.getLocalizedMessage());
            } finally {
                close(in);
                close(out);
            }
            // The raw file is deleted and the info line written only after a successful copy; on
            // failure the raw file is kept.
            if (success) {
                raw.delete();
                writeInfo(wav.getName(), city);
                Log.e(TAG, "pcmToWav: 保存录音" + wav.getPath());
            }
            // WRITE_FILE_END is sent on success and on failure alike, so every WRITE_FILE_START is
            // followed by an end.
            context.sendBroadcast(new Intent(WRITE_FILE_END));
            if (success) {
                context.sendBroadcast(new Intent(REFRESH_FILE_LIST));
            }
        }
    }

    /**
     * 在录音目录的info.txt中追加一行：文件名\t录音时间\t定位地址
     */
    private void writeInfo(String title, String city) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Each line holds the WAV file name, a tab, the time of this write, a tab, and the city
        // captured when the conversion began.
        String line = title + "\t" + time + "\t" + city + "\n";
        OutputStream out = null;
        try {
            // The line is appended to the file as UTF-8 bytes.
            out = new FileOutputStream(Constant.LOCAL_OTG_PATH + "/info.txt", true);
            out.write(line.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "writeInfo: " + e.getLocalizedMessage());
        } finally {
            close(out);
        }
    }

    /**
     * Errors on close are ignored, so one failing stream cannot block the next close.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
