/*
 * desEncrypt Base64-decodes its input, decrypts it with AES in CBC mode under the fixed key and
 * IV, removes PKCS5 padding and returns the UTF-8 text. Malformed input, a wrong key or bad
 * padding throws to the caller.
 */
package com.pridaria.scumv.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the play URLs the backend sends: Base64 of AES/CBC/PKCS5Padding with the key and IV
 * shared with the backend.
 */
public class Encryption {
    /**
     * Both strings are 16 ASCII characters, giving a 128-bit AES key and the 16-byte IV that CBC
     * requires.
     */
    private static final String KEY = "ScumvPlayUrlKey1";
    private static final String IV = "ScumvPlayUrlIv01";

    public static String desEncrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
