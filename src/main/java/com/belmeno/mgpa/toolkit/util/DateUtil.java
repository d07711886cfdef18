package com.belmeno.mgpa.toolkit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current date and time as text.
 */
public class DateUtil {

    public enum DatePattern {
        /**
         * 紧凑格式，如 20240131235959
         */
        PATTERN1("yyyyMMddHHmmss"),
        /**
         * 可读格式，如 2024-01-31 23:59:59
         */
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private final String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    /**
     * 当前时间
     *
     * @param format {@link SimpleDateFormat} pattern
     * @return the current local time in that pattern
     */
    public static String getCurrentTime(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * @return current time in milliseconds since the epoch
     */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
}
