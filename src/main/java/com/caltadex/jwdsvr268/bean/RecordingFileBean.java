/*
 * Serializable holder for one recording, with a getter and setter pair for each field. The string
 * fields start null and transfer starts false until they are set.
 */
package com.caltadex.jwdsvr268.bean;

import java.io.Serializable;

/**
 * 描述：     录音文件
 */
public class RecordingFileBean implements Serializable {
    //音频文件路径
    private String _path;
    //文件名（含后缀）
    private String _title;
    //修改日期
    private String _desTime;
    //时长
    private String _longTime;
    //转写内容预览
    private String _content;
    //转写文本路径
    private String _resultPath;
    //是否已转写
    private boolean transfer;

    public String get_path() {
        return _path;
    }

    public void set_path(String _path) {
        this._path = _path;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_desTime() {
        return _desTime;
    }

    public void set_desTime(String _desTime) {
        this._desTime = _desTime;
    }

    public String get_longTime() {
        return _longTime;
    }

    public void set_longTime(String _longTime) {
        this._longTime = _longTime;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }

    public String get_resultPath() {
        return _resultPath;
    }

    public void set_resultPath(String _resultPath) {
        this._resultPath = _resultPath;
    }

    public boolean isTransfer() {
        return transfer;
    }

    /**
     * This flag is set independently of _resultPath. The bean does not check that a transcript
     * path exists when the flag is true.
     */
    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }
}
