/*
 * Encrypts and decrypts strings with AES/CBC under a 256-bit key derived from a passphrase by
 * PBKDF2, and loads a DSA public key from conf/certs under eum.home. The constructor derives the
 * key and creates one Cipher, which encrypt and decrypt each re-initialise in their own mode, so
 * one instance must not be shared across threads. encrypt, decrypt and readS247PublicKey log
 * crypto errors through logErrorTrace and return null, while argument checks throw
 * IllegalArgumentException.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.exception.DecodingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

    public static final String DEFAULT_ENCRYPTION_KEY="<ENCRYPTION_KEY_PLACEHOLDER>";
    public static final String AES_ENCRYPTION_SCHEME = "AES";
    public static final String AES_SALT = "<SALT_PLACEHOLDER>";

    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    private SecretKeySpec secretKey;
    byte[] iv={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private IvParameterSpec ivspec=new IvParameterSpec(iv);


    private String selectedEncryptionScheme = null;

    private static final String UNICODE_FORMAT = "UTF8";

    public Encrypter(String encryptionScheme, String encryptionKey) {

        this.selectedEncryptionScheme = encryptionScheme;

        if ( encryptionKey == null ){
            throw new IllegalArgumentException("encryption key was null");
        }

        // Runs after the null check so trim cannot fail; keys whose trimmed length is under 15
        // characters are refused before any derivation.
        if ( encryptionKey.trim().length() < 15 ){
            throw new IllegalArgumentException("encryption key was less than 24 characters");
        }

        try {

            // This throw sits inside the try, so an unsupported scheme is only logged by the catch
            // below; the cipher stays unset and later encrypt or decrypt calls return null.
            if ( !AES_ENCRYPTION_SCHEME.equals(selectedEncryptionScheme) ) {
                throw new IllegalArgumentException("Encryption scheme not supported: " + encryptionScheme);
            }

            // PBKDF2 with 65536 HMAC-SHA256 iterations stretches the passphrase into 256 bits, a
            // 32-byte AES key; the salt bytes come from the platform default charset.
            keySpec = new PBEKeySpec(encryptionKey.toCharArray(), AES_SALT.getBytes(), 65536, 256); // AES-256
            keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            SecretKey temp = keyFactory.generateSecret(keySpec);
            secretKey = new SecretKeySpec(temp.getEncoded(), AES_ENCRYPTION_SCHEME);


            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        } catch (Exception e) {
            logErrorTrace(e);
        }
    }

    public static void main(String[] args) {
    }


    /**
     * Only null or whitespace-only input is rejected; the UTF-8 bytes are encrypted with PKCS5
     * padding to whole 16-byte blocks and Base64-encoded, e.g. "hello" gives 16 cipher bytes and
     * 24 characters.
     */
    public String encrypt(String unencryptedString) {
        if (unencryptedString == null || unencryptedString.trim().length() == 0){
            throw new IllegalArgumentException("unencrypted string was null or empty");
        }

        try {

            if (AES_ENCRYPTION_SCHEME.equals(selectedEncryptionScheme)) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivspec);
            }
            byte[] cleartext = unencryptedString.getBytes(UNICODE_FORMAT);
            byte[] ciphertext = cipher.doFinal(cleartext);
            return Base64.getEncoder().encodeToString(ciphertext);
        } catch (Exception e) {
            logErrorTrace(e);
        }
        return null;
    }

    /**
     * Reverses encrypt by Base64-decoding and then decrypting; text that is not valid Base64 or
     * was made under another key makes decode or doFinal throw, which is logged and yields null.
     */
    public String decrypt(String encryptedString) {
        if (encryptedString == null || encryptedString.trim().length() <= 0) {
            throw new IllegalArgumentException("encrypted string was null or empty");
        }

        try {
            if (AES_ENCRYPTION_SCHEME.equals(selectedEncryptionScheme)) {
                cipher.init(Cipher.DECRYPT_MODE, secretKey,ivspec);
            } else {
                return null;
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedString)));

        } catch (Exception e) {
            logErrorTrace(e);
        }
        return null;
    }


    /**
     * Resolved once at class load from eum.home; if that property is unset the path starts with
     * the text null.
     */
    private static final String PUBLICKEYFILENAME = System.getProperty("eum.home") + File.separator
            + "conf" + File.separator + "certs" + File.separator + "site24x7-agent-public.key";


    /**
     * Reads the whole key file and parses it as X.509-encoded DSA key material through the SUN
     * provider; a missing or unparsable file is logged and gives null, and an opened stream is
     * closed in finally.
     */
    public static PublicKey readS247PublicKey() {

        PublicKey pubKey = null;
        FileInputStream fin = null;

        try {

            /*
             * Read the public key file
             */
            fin = new FileInputStream(new File(PUBLICKEYFILENAME));
            byte[] rawBytes = new byte[fin.available()];
            fin.read(rawBytes);


            /*
             * Wrap the raw bytes of the public key in an X.509 key spec
             */
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(rawBytes);


            /*
             * Generate PublicKey object from the contents of public key file
             */
            KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
            pubKey = keyFactory.generatePublic(pubKeySpec);


        } catch (Exception e) {
            logErrorTrace(e);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ioe) {
                logErrorTrace(ioe);
            }

        }
        return pubKey;

    }


    /**
     * Turns decoder failures, such as illegal Base64 characters, into a checked DecodingException
     * carrying the original message and stack trace.
     */
    public static byte[] Base64decode(String cipherText) throws DecodingException {

        byte[] decodedData = null;

        try {
            decodedData = Base64.getDecoder().decode(cipherText);
        } catch (Exception e) {
            DecodingException de = new DecodingException(e.getMessage());
            de.setStackTrace(e.getStackTrace());
            throw de;
        }

        return decodedData;

    }


    /**
     * Sends the stack trace to RBMLog when running as the RBM process, otherwise to the console
     * channel of EUMLog.
     */
    private static void logErrorTrace(Exception e) {

        if (Constants.isRBMProcess()) {
            RBMLog.logError("Exception in Encrypter : " + Util.getStackTrace(e));
        } else {
            EUMLog.log("console", "Exception in Encrypter : " + Util.getStackTrace(e));
        }
    }


}
