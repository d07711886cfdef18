/*
 * Converts between byte arrays and lowercase hex strings, and gives the MD5 of a UTF-8 string or
 * of a file's bytes as 32 lowercase hex characters. String digests go through BigInteger and are
 * left-padded by fillMD5, while file digests are formatted byte by byte by md5ToString; either
 * path prints the error and returns null on failure.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

    /**
     * Used building output as Hex
     */
    private static final char[] HEXES = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * 对byte[]做16进制编码
     *
     * @param data byte[]
     * @return 编码后的字符串
     */
    public static String bytes2Hex(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // The & 0x0f drops the sign-extended bits of the shift: for (byte) 0xAB, which is -85,
            // b >> 4 is -6 and masks to 10, giving "a", then b & 0x0f gives "b".
            hex.append(HEXES[(b >> 4) & 0x0f]);
            hex.append(HEXES[b & 0x0f]);
        }
        return hex.toString();
    }

    /**
     * 在左侧补 0，直到长度为 32 位
     * @param md5Str 16进制的 MD5 字符串
     * @return 32 位的 MD5 字符串
     */
    private static String fillMD5(String md5Str) {
        // BigInteger.toString(16) omits leading zeros, so a digest starting with byte 0x0f yields
        // 31 characters and one "0" is prepended; input must be at most 32 characters for the
        // recursion to stop.
        return md5Str.length() == 32 ? md5Str : fillMD5("0" + md5Str);
    }

    /**
     * 获取字符MD5
     * @param str 字符串
     * @return 32 位的 MD5 字符串，失败时为 null
     */
    public static String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes("utf-8"));
            // Signum 1 reads the digest as a non-negative number, so a first byte of 0x80 or
            // higher adds no minus sign.
            return fillMD5(new BigInteger(1, md.digest()).toString(16));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 计算文件的 MD5
     * @param file 文件
     * @return MD5 字符串，失败时为 null
     */
    public static String getMd5ByFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] tmpArray = new byte[2048];
            int length = -1;

            // read returns -1 at end of stream, which ends the loop, and only the bytes actually
            // read are fed to the digest.
            while ((length = fis.read(tmpArray)) > 0) {
                md.update(tmpArray, 0, length);
            }
            return md5ToString(md.digest());

        }  catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException ne) {
            ne.printStackTrace();
        } finally {
            // Runs on success and on failure, closing the stream whenever it was opened; an error
            // on close is ignored.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                //ignore.
            }
        }
        return null;
    }

    /**
     * md5 to string
     *
     */
    private static String md5ToString(byte[] md5Array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < md5Array.length; i++) {
            // The mask turns the signed byte into 0..255, and values below 16 get a "0" because
            // toHexString gives one digit, so 10 becomes "0a".
            int code = md5Array[i] & 0XFF;
            if (code < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(code));
        }
        return sb.toString();
    }

    /**
     * 对16进制编码后的数据做解码
     *
     * @param data 编码后的16进制字符串
     * @return 解码后的byte[]
     */
    public static byte[] hex2Bytes(String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        char[] str = data.toCharArray();
        // An odd-length string loses its last character; each pair such as "ab" parses to 171 and
        // casts to byte -85, while a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt("" + str[i * 2] + str[i * 2 + 1], 16);
        }
        return bytes;
    }
}
