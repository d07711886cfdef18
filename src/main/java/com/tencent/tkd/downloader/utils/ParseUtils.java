package com.tencent.tkd.downloader.utils;

public final class ParseUtils {

    private ParseUtils() {
    }

    /** @return the number, or -1 when the value is missing or no number. */
    public static long parseLong(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
