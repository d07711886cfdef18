package com.belmeno.mgpa.toolkit.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * 判断字符串是否为空
     *
     * @param str 字符串
     * @return null or "" gives true; whitespace counts as content
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
