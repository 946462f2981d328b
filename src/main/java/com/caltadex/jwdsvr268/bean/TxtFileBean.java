/*
 * Serializable record of a text file. All five values arrive only through the constructor and are
 * read back through getters; there are no setters.
 */
package com.caltadex.jwdsvr268.bean;

import java.io.Serializable;

/**
 * 描述：     文本文件
 */
public class TxtFileBean implements Serializable {
    private String _path;
    private String _title;
    private String _date;
    private String _size;
    private String _content;

    /**
     * The arguments map in order to path, title, date, size and content. Date and size are kept as
     * the strings passed in.
     */
    public TxtFileBean(String path, String title, String date, String size, String content) {
        this._path = path;
        this._title = title;
        this._date = date;
        this._size = size;
        this._content = content;
    }

    public String get_path() {
        return _path;
    }

    public String get_title() {
        return _title;
    }

    public String get_date() {
        return _date;
    }

    public String get_size() {
        return _size;
    }

    public String get_content() {
        return _content;
    }
}
