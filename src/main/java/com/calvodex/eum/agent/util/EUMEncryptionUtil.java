package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.Encrypter;

/**
 * Encrypts the secrets the agent keeps in its files (API key, proxy password, file keys) with
 * the agent's AES Encrypter. Encrypter shares one cipher, so calls are serialized.
 */
public class EUMEncryptionUtil {

    private static Encrypter encrypter = null;

    private static synchronized Encrypter getEncrypter() {
        if (encrypter == null) {
            encrypter = new Encrypter(Encrypter.AES_ENCRYPTION_SCHEME, Encrypter.DEFAULT_ENCRYPTION_KEY);
        }
        return encrypter;
    }

    /** Base64 cipher text; null when the text is null or empty or encryption failed. */
    public static synchronized String encrypt(String plainText) {
        if (plainText == null || plainText.trim().length() == 0) {
            return null;
        }
        return getEncrypter().encrypt(plainText);
    }

    /** The plain text; null when the input is null or empty or cannot be decrypted. */
    public static synchronized String decrypt(String cipherText) {
        if (cipherText == null || cipherText.trim().length() == 0) {
            return null;
        }
        return getEncrypter().decrypt(cipherText);
    }
}
