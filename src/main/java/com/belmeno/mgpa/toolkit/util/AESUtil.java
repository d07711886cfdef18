package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a text key; the IV is the key's first 16 bytes.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final char[] KEY_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成随机密钥
     *
     * @param length 字符数：16、24 或 32 分别对应 AES-128/192/256
     * @return random letters and digits
     */
    public static String getRandom(int length) {
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(KEY_CHARS[RANDOM.nextInt(KEY_CHARS.length)]);
        }
        return key.toString();
    }

    /**
     * AES 加密后做 Base64 编码
     *
     * @param data 明文，按 UTF-8 编码
     * @param key  密钥，其 UTF-8 字节须为 16、24 或 32 个
     * @return Base64 of the cipher text, without line breaks
     * @throws InvalidParameterException when the key or the IV made from it is refused
     */
    public static String encryptToBase64(String data, String key) throws GeneralSecurityException {
        byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length < IV_LENGTH) {
            throw new InvalidParameterException("AES key must hold at least " + IV_LENGTH + " bytes");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(Arrays.copyOf(keyBytes, IV_LENGTH)));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new InvalidParameterException("bad AES key or iv: " + e.getMessage());
        }
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
