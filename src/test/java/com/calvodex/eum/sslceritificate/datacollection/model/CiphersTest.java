package com.calvodex.eum.sslceritificate.datacollection.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CiphersTest {

    /** A TLS 1.3 name carries no _WITH_ part; its cipher, size and mode are still read and rated. */
    @Test
    void tls13AndTls12SuitesAreSplitAndRated() {
        Ciphers tls13 = new Ciphers("TLS_AES_256_GCM_SHA384", "TLSv1.3");
        assertEquals("AES_256 256 GCM 0", tls13.getEncryptionAlgorithm() + " " + tls13.getEncryptionAlgorithmBit() + " " + tls13.getEncryptionMode() + " " + tls13.getStrength());
        Ciphers tls12 = new Ciphers("TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2");
        assertEquals("RSA AES_128 128 CBC 1", tls12.getAuthenticationAlgorithm() + " " + tls12.getEncryptionAlgorithm() + " " + tls12.getEncryptionAlgorithmBit() + " " + tls12.getEncryptionMode() + " " + tls12.getStrength());
    }
}
