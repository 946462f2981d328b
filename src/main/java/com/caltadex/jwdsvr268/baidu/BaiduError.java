/*
 * Gson fills these two string fields from the keys of the same name in an error reply.
 */
package com.caltadex.jwdsvr268.baidu;

/**
 * 描述: 百度翻译接口返回的错误信息
 */

public class BaiduError {
    public String error_code;
    public String error_msg;
}
