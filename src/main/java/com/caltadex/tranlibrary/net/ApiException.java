/*
 * Exception that carries a numeric error code next to its message; getCode reads the code back.
 */
package com.caltadex.tranlibrary.net;

/**
 * 请求错误：1001 没有要翻译的内容，1002 请求失败，100 服务器返回错误，101 超时
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
