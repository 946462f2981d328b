/*
 * Lists the .txt files of one directory on a background thread, newest first. Each file becomes a
 * TxtFileBean holding its path, name, formatted date, size and a short text preview. The list is
 * handed to the caller's Handler as a Message carrying the given what, and it is delivered even
 * when empty.
 */
package com.caltadex.jwdsvr268.tool;

import android.os.AsyncTask;
import android.os.Handler;

import com.caltadex.jwdsvr268.bean.TxtFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 描述：     读取目录中的txt文件，按时间倒序，结果以Message(what, List&lt;TxtFileBean&gt;)发给handler
 */
public class TxtListTask extends AsyncTask<Void, Void, List<TxtFileBean>> {
    private Handler mHandler;
    private String dirPath;
    private int what;

    public TxtListTask(Handler handler, String dirPath, int what) {
        this.mHandler = handler;
        this.dirPath = dirPath;
        this.what = what;
    }

    @Override
    protected List<TxtFileBean> doInBackground(Void... voids) {
        List<TxtFileBean> list = new ArrayList<>();
        // listFiles returns null when the path is missing or is not a directory; the empty list is
        // still posted.
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return list;
        }
        // Sorting every entry before filtering keeps the result ordered by last-modified time,
        // newest first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".txt")) {
                // The preview is trimmed, has its newlines turned into spaces, and is then cut to
                // the first 60 characters.
                String content = FileUtils.readTxtContent(file.getPath()).trim().replace("\n", " ");
                if (content.length() > 60) {
                    content = content.substring(0, 60);
                }
                list.add(new TxtFileBean(file.getPath(), file.getName(),
                        LocalAudioListTask.formatDate(file.lastModified()), formatSize(file.length()), content));
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<TxtFileBean> list) {
        // onPostExecute runs on the main thread; what lets the handler tell this result apart from
        // its other messages.
        mHandler.sendMessage(mHandler.obtainMessage(what, list));
    }

    /**
     * Examples: 1023 gives "1023B", 1536 gives "1.5KB" and 3 145 728 gives "3.0MB".
     */
    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", size / 1024f / 1024f);
    }
}
