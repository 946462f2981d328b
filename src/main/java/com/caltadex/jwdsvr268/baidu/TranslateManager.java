/*
 * Single entry point that forwards a translation request unchanged to BaiduTranUtil, whose
 * callback receives the outcome.
 */
package com.caltadex.jwdsvr268.baidu;

public class TranslateManager {

    public static void tran(String query, String from, String to, BaiduTranUtil.BaiduTranCallBack baiduTranCallBack) {
        BaiduTranUtil.getTransResult(query, from, to, baiduTranCallBack);
    }
}
