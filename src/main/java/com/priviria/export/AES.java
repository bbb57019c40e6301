package com.priviria.export;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the export files (.jsn and .ase): AES with the 16 byte key given. No IV travels
 * with the files, so the cipher is built from the key alone.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static Cipher encFileByKey(String key) throws GeneralSecurityException {
        return getCipher(Cipher.ENCRYPT_MODE, key);
    }

    public static Cipher decFileByKey(String key) throws GeneralSecurityException {
        return getCipher(Cipher.DECRYPT_MODE, key);
    }

    private static Cipher getCipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
