/*
 * Parses a cipher suite name into its parts so it can be rated. The constructor splits the name at
 * "_WITH_", passes the left half to processKeyExchangeAndAuthentication and the right half to
 * processEncryptionAlgorithm, then gets the key size from the static table, takes the mode from
 * the second-to-last underscore token and flags export suites. getStrength reads those fields back
 * through the getters and returns "1" for weak or "0" otherwise. Each parsing step catches and
 * logs its own exceptions, so a malformed name yields an object with some fields left unset.
 */
package com.calvodex.eum.sslceritificate.datacollection.model;

import com.calvodex.eum.util.EUMLog;

import java.util.HashMap;
import java.util.Map;

import static com.calvodex.eum.sslceritificate.datacollection.utils.SSLConstants.LOGGER_MODULE;

public class Ciphers {

    private String cipherName;
    private String certProtocol;
    private String keyExchangeAlgorithm;
    private String authenticationAlgorithm;
    private String encryptionAlgorithm;
    private int encryptionAlgorithmBit;
    private String encryptionMode;
    /**
     * Boxed, so it stays null if the constructor fails before it reaches the export check.
     */
    private Boolean isExport;

    /**
     * Shared and only read after the static block. Keys must match the form
     * processEncryptionAlgorithm produces: a bare name, or a name plus a numeric size such as
     * AES_128.
     */
    private static Map<String, Integer> encryptKeySizeMap = new HashMap<String, Integer>(10);

    static {
        encryptKeySizeMap.put("AES_128",128);
        encryptKeySizeMap.put("AES_192",192);
        encryptKeySizeMap.put("AES_256",256);
        encryptKeySizeMap.put("3DES",168);
        encryptKeySizeMap.put("SEED",128);
        encryptKeySizeMap.put("CAMELLIA_128",128);
        encryptKeySizeMap.put("CAMELLIA_192",192);
        encryptKeySizeMap.put("CAMELLIA_256",256);
        encryptKeySizeMap.put("BLOWFISH",128);
        encryptKeySizeMap.put("IDEA",128);
        encryptKeySizeMap.put("RC4",256);
        encryptKeySizeMap.put("CHACHA20",256);
        encryptKeySizeMap.put("SM4",128);
        encryptKeySizeMap.put("ARIA_128",128);
        encryptKeySizeMap.put("ARIA_256",256);
    }

    /**
     * Example "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives key exchange ECDHE, authentication
     * RSA, encryption AES_128 (128 bits) and mode GCM. Fields are set in order. A TLS 1.3 name
     * such as "TLS_AES_128_GCM_SHA256" has no "_WITH_" and names no key exchange or
     * authentication, so those two stay null.
     */
    public Ciphers(String cipher,String protocol){
        // A null cipher throws at the first contains call and is caught below. An exception at any
        // step skips every step after it, so a failed bit lookup also leaves encryptionMode and
        // isExport unset.
        try {
            /*The first part of cipher suite before _WITH_ will be having key exchange and authentication algorithm,
              second part will be having encryption algorithm and mode.*/
            cipherName = cipher;
            certProtocol = protocol;
            if(cipher.contains("_WITH_")){
                processKeyExchangeAndAuthentication(cipher.split("_WITH_")[0]);
                processEncryptionAlgorithm(cipher.split("_WITH_")[1]);
            } else {
                // Without "_WITH_" only the leading token is dropped: "TLS_AES_256_GCM_SHA384"
                // passes "AES_256_GCM_SHA384", which gives AES_256 and 256 bits.
                processEncryptionAlgorithm(cipher.substring(cipher.indexOf('_') + 1));
            }
            // Algorithms absent from the map take the size in their name, e.g. RC4_128 gives 128, or get 0 bits.
            encryptionAlgorithmBit = encryptKeySizeMap.containsKey(encryptionAlgorithm) ? encryptKeySizeMap.get(encryptionAlgorithm)
                    : encryptionAlgorithm.contains("_") ? Integer.parseInt(encryptionAlgorithm.split("_")[1]) : 0;
            // The mode is the token before the trailing hash name: a name ending CBC_SHA gives
            // CBC, "_WITH_NULL_SHA" gives NULL and "_CHACHA20_POLY1305_SHA256" gives POLY1305.
            encryptionMode = cipher.split("_")[cipher.split("_").length - 2];
            isExport = cipherName.contains("EXPORT");
        } catch (Exception e){
            EUMLog.log(LOGGER_MODULE,"[Ciphers] Exception in constructor while initializing"+
                    " data for the cipher Object :" + e);
        }
    }

    /**
     * Keeps the first token and adds the second only when at least three tokens exist and the
     * second is all digits: "AES_128_GCM_SHA256" gives AES_128, "3DES_EDE_CBC_SHA" gives 3DES and
     * "NULL_SHA" gives NULL.
     */
    private void processEncryptionAlgorithm(String parsedCipher){
        String[] encryptionAlgorithmArray = parsedCipher.split("_");
        int encryptionArrayLength = encryptionAlgorithmArray.length;
        StringBuilder encryption = new StringBuilder();
        try {
            encryption.append(encryptionAlgorithmArray[0]);
            if(( encryptionArrayLength ) >= 3 && encryptionAlgorithmArray[1].matches("\\d+")){
                encryption.append("_");
                encryption.append(encryptionAlgorithmArray[1]);
            }
            encryptionAlgorithm = encryption.toString();
        } catch (Exception e){
            EUMLog.log(LOGGER_MODULE,"[Ciphers][processEncryptionAlgorithm]"+
                    " Exception in processing encryption algorithm for the cipher :" + e);
        }
    }

    /**
     * Token 0 is the protocol prefix and is skipped. "TLS_ECDHE_RSA" gives ECDHE and RSA, and
     * "TLS_RSA" uses RSA for both. A one-token half throws on index 1, which is logged, and both
     * fields stay null.
     */
    private void processKeyExchangeAndAuthentication(String parsedCipher){
        String[] keyExchangeAndAuthentication = parsedCipher.split("_");
        try {
            keyExchangeAlgorithm = keyExchangeAndAuthentication[1];
            if(keyExchangeAndAuthentication.length >= 3){
                authenticationAlgorithm = keyExchangeAndAuthentication[2];
            } else{
                authenticationAlgorithm = keyExchangeAlgorithm;
            }
        } catch (Exception e){
            EUMLog.log(LOGGER_MODULE,"[Ciphers][processKeyExchangeAndAuthentication]"+
                    "Exception in processing key exchange algorithm :" + e);
        }
    }

    public String getCertProtocol() {
        return certProtocol;
    }

    public String getKeyExchangeAlgorithm() {
        return keyExchangeAlgorithm;
    }

    public String getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public int getEncryptionAlgorithmBit() {
        return encryptionAlgorithmBit;
    }

    public Boolean getExport() {
        return isExport;
    }

    public String getEncryptionMode() {
        return encryptionMode;
    }

    public String getCipherName() {
        return cipherName;
    }

    /**
     * RSA authentication counts as weak unless the mode is GCM. Anonymous suites are caught by
     * "ADH" or "_anon_" in the full name.
     */
    public String getStrength(){
        String retVal ="";
        // The contains checks also match variants: "DES" matches 3DES, and "RC4" matches RC4 with
        // a size. TLS_RSA_WITH_AES_128_CBC_SHA rates "1" through the RSA rule, while
        // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 rates "0".
        if(getEncryptionAlgorithm().contains("DES") || getEncryptionAlgorithm().equals("RC2") || getEncryptionAlgorithm()
                .equals("IDEA") || ("RSA".equals(getAuthenticationAlgorithm()) && !getEncryptionMode().contains("GCM"))
                || getExport() || getEncryptionAlgorithm().contains("RC4") || getEncryptionAlgorithm().equals("None")
                || getEncryptionAlgorithm().equals("NULL")
                || getCipherName().contains("ADH") || getCipherName().contains("_anon_")){
            retVal = "1";
        } else {
            retVal = "0";
        }
        return retVal;
    }


}
