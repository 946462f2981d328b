/*
 * Adds three flags to the recording-file bean. rootDir is fixed by the constructor, while dir and
 * usbDir default to false until their setters are called.
 */
package com.caltadex.jwdsvr268.bean;

/**
 * 描述：     录音笔目录中的文件或文件夹
 */
public class DirRecordFileBean extends RecordingFileBean {
    //是否为根目录下的录音笔存储
    private boolean rootDir;
    //是否为文件夹
    private boolean dir;
    //是否为OTG录音笔目录
    private boolean usbDir;

    public DirRecordFileBean(boolean rootDir) {
        this.rootDir = rootDir;
    }

    public boolean isRootDir() {
        return rootDir;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public boolean isUsbDir() {
        return usbDir;
    }

    public void setUsbDir(boolean usbDir) {
        this.usbDir = usbDir;
    }
}
