package com.belmeno.mgpa.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers; every path names a file on the local disk.
 */
public class FileUtil {

    /**
     * 创建目录（已存在则直接返回）
     *
     * @param file 目录
     * @return true when the folder exists afterwards; false when a plain file holds the name
     */
    public static boolean createOrExistsDir(File file) {
        if (file == null) {
            return false;
        }
        return file.exists() ? file.isDirectory() : file.mkdirs();
    }

    /**
     * 获取文件或目录大小
     *
     * @param file 文件或目录
     * @return bytes; a folder gives the sum of the files below it, a missing file gives 0
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 检查文件是否存在（且不是目录）
     *
     * @param path 文件路径
     * @return true for an existing plain file
     */
    public static boolean checkFileExsits(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * 判断路径是否存在
     *
     * @param path 文件路径
     * @return true when anything exists at the path
     */
    public static boolean isFileExsits(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     * @return true when the file was deleted
     */
    public static boolean deleteFile(String path) {
        return !StringUtil.isEmpty(path) && new File(path).delete();
    }

    /**
     * 计算文件的 MD5
     *
     * @param file 文件
     * @return 32 lowercase hex chars, or null when the file can't be read
     */
    public static String calcMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return EncryptUtil.getMd5ByFile(file);
    }

    /**
     * 读取文件内容
     *
     * @param path 文件路径
     * @return the file's text, read as UTF-8
     * @throws IOException when the file is missing or can't be read
     */
    public static String readFile(String path) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tmpArray = new byte[2048];
            int length;
            while ((length = fis.read(tmpArray)) != -1) {
                out.write(tmpArray, 0, length);
            }
            return out.toString("utf-8");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                //ignore.
            }
        }
    }
}
