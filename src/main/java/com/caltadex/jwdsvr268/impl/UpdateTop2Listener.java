package com.caltadex.jwdsvr268.impl;

/**
 * 描述：     更新本地录音列表的顶部栏
 */
public interface UpdateTop2Listener {
    /**
     * @param isEdit 是否为编辑状态
     */
    void updateTop(boolean isEdit);

    /**
     * @param isAll 是否已全选
     */
    void selectAll(boolean isAll);
}
