package com.caltadex.jwdsvr268.impl;

/**
 * 描述：     更新录音笔文件列表的顶部栏
 */
public interface UpdateTopListener {
    /**
     * @param flag false为OTG录音笔目录（隐藏返回上级），true为其它
     */
    void updateTop(boolean flag);
}
