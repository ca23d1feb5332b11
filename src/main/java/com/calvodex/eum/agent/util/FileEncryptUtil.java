package com.calvodex.eum.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.XMLParser;

/**
 * Stores real-browser scripts encrypted on disk. The key and IV are the ones the server sends
 * (KEY / IV), which the agent keeps encrypted in conf/AppServer.xml as fileEEKey / fileIVKey.
 * The file holds Base64 of AES/CBC/PKCS5 cipher text; the AES key is SHA-256 of the key text and
 * the IV the first 16 bytes of SHA-256 of the IV text. Until the server has sent a key, files are
 * written and read as plain text.
 */
public class FileEncryptUtil {

    private static String[] readKeys() {
        try {
            HashMap details = XMLParser.parseAPPServer(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "AppServer.xml");
            if (details == null) {
                return null;
            }
            Iterator it = details.values().iterator();
            while (it.hasNext()) {
                Hashtable props = (Hashtable) it.next();
                String key = (String) props.get("fileEEKey");
                String iv = (String) props.get("fileIVKey");
                if (key != null && key.trim().length() > 0 && iv != null && iv.trim().length() > 0) {
                    return new String[] { EUMEncryptionUtil.decrypt(key), EUMEncryptionUtil.decrypt(iv) };
                }
            }
        } catch (Exception e) {
            EUMLog.log("FileEncryptUtil.readKeys() : " + e.getMessage());
        }
        return null;
    }

    private static Cipher getCipher(int mode, String[] keys) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] key = sha.digest(keys[0].getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOf(sha.digest(keys[1].getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Writes content, encrypted, to the file (full path). */
    public static void encryptFile(String content, String fileName) throws IOException {
        String[] keys = readKeys();
        byte[] out;
        if (keys == null || keys[0] == null || keys[1] == null) {
            out = content.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                byte[] enc = getCipher(Cipher.ENCRYPT_MODE, keys).doFinal(content.getBytes(StandardCharsets.UTF_8));
                out = Base64.getEncoder().encode(enc);
            } catch (Exception e) {
                throw new IOException("FileEncryptUtil.encryptFile : " + fileName + " : " + e.getMessage(), e);
            }
        }
        File f = new File(fileName);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.write(f.toPath(), out);
    }

    /**
     * The decrypted content of the file, which must lie in the folder (fileName is a full path
     * when fullPath, else relative to the folder). Null when it cannot be read or decrypted.
     */
    public static String decryptFile(String fileName, EUMSecurityUtil.EUMFolders folder, boolean fullPath) {
        try {
            File f = EUMSecurityUtil.getSecureFile(folder, fileName, fullPath);
            byte[] data = Files.readAllBytes(f.toPath());
            String[] keys = readKeys();
            if (keys == null || keys[0] == null || keys[1] == null) {
                return new String(data, StandardCharsets.UTF_8);
            }
            byte[] plain = getCipher(Cipher.DECRYPT_MODE, keys).doFinal(Base64.getMimeDecoder().decode(data));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            EUMLog.log("FileEncryptUtil.decryptFile() : " + fileName + " : " + e.getMessage());
            return null;
        }
    }
}
