/*
 * Builds the entry list for one folder of the recording browser on a background thread and posts
 * it to the handler on the main thread. For the two storage roots it lists one folder entry per
 * volume that holds a VOICE folder, found by FileUtils.findVoiceDirs. For any other path it lists
 * subfolders and .wav/.mp3 files, and LocalAudioListTask.fillAudioBean fills each audio entry.
 */
package com.caltadex.jwdsvr268.tool;

import android.os.AsyncTask;
import android.os.Handler;

import com.caltadex.jwdsvr268.bean.DirRecordFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 描述：     浏览录音笔目录。在"/storage"和"/data/system/scsi"下列出各录音笔存储的VOICE文件夹，
 * 其它目录列出子文件夹和音频文件，结果以Message(what, List&lt;DirRecordFileBean&gt;)发给handler
 */
public class AudioDirListTask extends AsyncTask<Void, Void, List<DirRecordFileBean>> {
    private Handler mHandler;
    private String dirPath;
    private int what;

    public AudioDirListTask(Handler handler, String dirPath, int what) {
        this.mHandler = handler;
        this.dirPath = dirPath;
        this.what = what;
    }

    @Override
    protected List<DirRecordFileBean> doInBackground(Void... voids) {
        List<DirRecordFileBean> list = new ArrayList<>();
        // The match is exact, so a trailing slash or any other path takes the plain listing branch
        // below.
        if (dirPath.equals("/storage") || dirPath.equals("/data/system/scsi")) {
            for (String[] voice : FileUtils.findVoiceDirs(dirPath)) {
                DirRecordFileBean bean = new DirRecordFileBean(true);
                bean.setDir(true);
                bean.set_title(voice[0]);
                bean.set_path(voice[1]);
                list.add(bean);
            }
            return list;
        }
        // listFiles returns null when the path is missing, is not a folder or cannot be read; the
        // empty list is still posted.
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return list;
        }
        //文件夹在前，再按名称排序
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    // Folders sort before files, and within each group names compare
                    // case-insensitively, so "b" follows "A".
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        // Files that are neither folders nor .wav/.mp3 are left out of the list.
        for (File file : files) {
            if (file.isDirectory()) {
                DirRecordFileBean bean = new DirRecordFileBean(false);
                bean.setDir(true);
                bean.set_title(file.getName());
                bean.set_path(file.getPath());
                list.add(bean);
            } else if (LocalAudioListTask.isAudio(file.getName())) {
                DirRecordFileBean bean = new DirRecordFileBean(false);
                LocalAudioListTask.fillAudioBean(bean, file);
                list.add(bean);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<DirRecordFileBean> list) {
        // Runs on the main thread; the list becomes Message.obj under the code given to the
        // constructor.
        mHandler.sendMessage(mHandler.obtainMessage(what, list));
    }
}
