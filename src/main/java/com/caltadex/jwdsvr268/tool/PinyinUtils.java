/*
 * Turns Chinese characters into pinyin with pinyin4j, one character at a time, as either full
 * lowercase syllables or their first letters. Characters outside the basic CJK range, and any the
 * library gives no reading for, are copied unchanged. Example: "录音A" gives "luyinA" in full and
 * "lyA" as initials.
 */
package com.caltadex.jwdsvr268.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 描述：     汉字转拼音
 */
public class PinyinUtils {

    /**
     * Lowercase output with no tone marks, and ü written as v.
     */
    private static HanyuPinyinOutputFormat format() {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        return format;
    }

    /**
     * 每个汉字拼音的首字母，其它字符保持不变
     */
    public static String getFirstSpell(String str) {
        return convert(str, true);
    }

    /**
     * 全拼（小写），其它字符保持不变
     */
    public static String getPingYin(String str) {
        return convert(str, false);
    }

    private static String convert(String str, boolean first) {
        if (str == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = format();
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            String[] pinyin = null;
            // Only U+4E00 to U+9FA5 are looked up, and the regex runs once per character.
            if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
                try {
                    // A format error is only printed, and the character is then copied as it is.
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
                // For a character with several readings, only the first one the library returns is
                // used.
                sb.append(first ? pinyin[0].substring(0, 1) : pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
