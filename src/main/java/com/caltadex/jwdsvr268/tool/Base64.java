/*
 * Decodes Base64 text with Android's default flags and returns an empty array for null input.
 */
package com.caltadex.jwdsvr268.tool;

/**
 * 描述：     Base64解码
 */
public class Base64 {

    public static byte[] decode(String str) {
        if (str == null) {
            return new byte[0];
        }
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
