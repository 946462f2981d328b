/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as 32 lowercase hex characters.
 * It returns null for null input, or when the digest or the encoding is unavailable.
 */
package com.caltadex.jwdsvr268.baidu;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 百度翻译签名用的MD5：UTF-8字节的32位小写十六进制摘要
 */
public class MD5 {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String md5(String input) {
        if (input == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("utf-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The high nibble comes first, so a byte 0xAB gives 'a' then 'b'. The mask drops
                // the sign bits that shifting a negative byte carries in.
                out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
