package com.belmeno.mgpa.toolkit.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption under an X.509 public key.
 */
public class RSAUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * RSA 公钥加密
     *
     * @param data            明文，按 UTF-8 编码
     * @param base64PublicKey Base64 of the X.509 (SubjectPublicKeyInfo) key
     * @return Base64 of the cipher text, without line breaks
     * @throws GeneralSecurityException when the key is not an RSA public key
     */
    public static String encrypt(String data, String base64PublicKey) throws GeneralSecurityException {
        byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
