/*
 * Lists the phone's recording folder on a background thread, newest file first. It keeps only
 * regular files ending in .wav or .mp3 in any letter case and posts the beans to the handler on
 * the main thread. fillAudioBean fills path, name, date, duration and transcript state for one
 * file, and AudioDirListTask also uses it and isAudio. Durations come from the WAV header, or from
 * MediaMetadataRetriever for other files.
 */
package com.caltadex.jwdsvr268.tool;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.caltadex.jwdsvr268.bean.RecordingFileBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 描述：     读取手机录音目录（Constant.LOCAL_OTG_PATH）中的wav、mp3文件，按时间倒序，
 * 结果以Message(what, List&lt;RecordingFileBean&gt;)发给handler
 */
public class LocalAudioListTask extends AsyncTask<Void, Void, List<RecordingFileBean>> {
    private static final String TAG = "LocalAudioListTask";
    private Handler mHandler;
    private int what;

    public LocalAudioListTask(Handler handler, int what) {
        this.mHandler = handler;
        this.what = what;
    }

    @Override
    protected List<RecordingFileBean> doInBackground(Void... voids) {
        List<RecordingFileBean> list = new ArrayList<>();
        File[] files = new File(Constant.LOCAL_OTG_PATH).listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // The arguments are swapped so the newer file, with the larger lastModified, sorts
                // first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile() && isAudio(file.getName())) {
                RecordingFileBean bean = new RecordingFileBean();
                fillAudioBean(bean, file);
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<RecordingFileBean> list) {
        // Runs on the main thread; the list travels as Message.obj.
        mHandler.sendMessage(mHandler.obtainMessage(what, list));
    }

    static boolean isAudio(String name) {
        // Locale.US keeps upper-casing free of locale rules such as the Turkish dotless i.
        String upper = name.toUpperCase(Locale.US);
        return upper.endsWith(".WAV") || upper.endsWith(".MP3");
    }

    /**
     * 填写音频文件的信息；转写文本为Constant.mLocalPath + 文件名 + ".txt"
     */
    static void fillAudioBean(RecordingFileBean bean, File file) {
        bean.set_path(file.getPath());
        bean.set_title(file.getName());
        bean.set_desTime(formatDate(file.lastModified()));
        bean.set_longTime(FileUtils.toTime(getDuration(file)));
        // The transcript path is the name without its extension plus .txt under mLocalPath, so
        // "a.wav" and "a.mp3" share "a.txt".
        String resultPath = Constant.mLocalPath + FileUtils.ReplaceFileName(file.getName()) + ".txt";
        bean.set_resultPath(resultPath);
        bean.setTransfer(new File(resultPath).isFile());
        if (bean.isTransfer()) {
            List<String> texts = FileUtils.readTxtFile(resultPath);
            // The preview is the first entry from readTxtFile, with line breaks turned into spaces
            // and cut to 60 characters.
            String content = texts.isEmpty() ? "" : texts.get(0).replace("\n", " ");
            bean.set_content(content.length() > 60 ? content.substring(0, 60) : content);
        }
    }

    static String formatDate(long time) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state; it uses
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * 音频时长（毫秒）：WAV按文件头计算，其它用MediaMetadataRetriever读取
     */
    private static long getDuration(File file) {
        long[] wav = FileUtils.readWavInfo(file);
        if (wav != null) {
            // Divides data bytes by bytes per second: 320000 bytes at 32000 bytes/s gives 10000
            // ms. readWavInfo returns null when byteRate is 0.
            return wav[1] * 1000 / wav[2];
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(duration)) {
                return Long.parseLong(duration);
            }
        } catch (Exception e) {
            Log.e(TAG, "getDuration: " + e.getLocalizedMessage());
        } finally {
            try {
                // Released in finally so the retriever is freed on every path; errors from release
                // are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Returns 0 when no duration can be read, which shows as 00:00:00.
        return 0;
    }
}
