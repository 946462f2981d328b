/*
 * Gson target for a successful reply: the language codes, plus a list of source and translated
 * text pairs, one per segment.
 */
package com.caltadex.jwdsvr268.baidu;

import java.util.List;

/**
 * 描述: 百度翻译接口返回的翻译结果
 */

public class BaiduTranInfo {

    public String from;
    public String to;
    public List<TransResultBean> trans_result;

    public static class TransResultBean {
        public String src;
        public String dst;
    }
}
