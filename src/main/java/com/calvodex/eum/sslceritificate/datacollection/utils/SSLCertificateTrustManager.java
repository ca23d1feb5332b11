/*
 * Checks a server certificate chain against the key store at jre/lib/security/cacerts under the
 * working directory and returns an integer error code, where 0 means nothing was found. One lazily
 * built instance loads the anchors once. From them it derives a set of trusted certificates and a
 * map from subject name to public keys, and checkServerTrusted only reads these three fields. That
 * method drops chain members that already match the store, runs PKIX validation with revocation
 * checking on what remains, and maps the failure reason to a code from Constants.
 */
package com.calvodex.eum.sslceritificate.datacollection.utils;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import static com.calvodex.eum.sslceritificate.datacollection.utils.SSLConstants.LOGGER_MODULE;

public class SSLCertificateTrustManager {

    /**
     * Null when the store could not be read. The two derived fields are then empty, not null.
     */
    private Set<TrustAnchor> trustAnchors;

    private Set<X509Certificate> trustedCerts;

    /**
     * Lets a chain certificate count as trusted when its subject and public key match a store
     * entry, even if the certificate is not equal to that entry. One subject can map to several
     * keys.
     */
    private Map<X500Principal, List<PublicKey>> trustedSubjectsAndKeys;

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile SSLCertificateTrustManager sslCertificateTrustManager = null;

    private SSLCertificateTrustManager() {
        try {
            // The order matters because each step reads the field set by the step before it.
            trustAnchors = initTrustAnchors();
            trustedCerts = processTrustedCerts();
            trustedSubjectsAndKeys = processTrustedSubjectsAndKeys();
        } catch (Exception e) {
            EUMLog.log(LOGGER_MODULE, "[SSLCertificateTrustManager] Exception in generating trust anchors :" + e);
        }
    }

    public static SSLCertificateTrustManager getInstance() {
        if (sslCertificateTrustManager == null) {
            synchronized (SSLCertificateTrustManager.class) {
                if (sslCertificateTrustManager == null) {
                    sslCertificateTrustManager = new SSLCertificateTrustManager();
                }
            }
        }
        return sslCertificateTrustManager;
    }

    public int checkServerTrusted(X509Certificate[] certChain) {
        int errorcode = 0;
        try {
            // A certificate is removed if it equals a store certificate or shares both subject and
            // public key with one. If nothing is left, for example when the chain holds only a
            // root that is in the store, validation is skipped and 0 is returned.
            X509Certificate[] modifiedChain = Arrays.asList(certChain).stream().filter(cert -> !trustedCerts.contains(cert) &&
                    (!trustedSubjectsAndKeys.containsKey(cert.getSubjectX500Principal()) || !trustedSubjectsAndKeys
                            .get(cert.getSubjectX500Principal()).contains(cert.getPublicKey()))).toArray(X509Certificate[]::new);
            if (modifiedChain.length > 0) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                // With null anchors an empty set is passed below, and the PKIXParameters
                // constructor throws InvalidAlgorithmParameterException for it. The last catch
                // logs that exception and the method still returns 0.
                CertPath path = certificateFactory.generateCertPath(Arrays.asList(modifiedChain));
                // now create parameter configurations
                PKIXParameters params = new PKIXParameters(trustAnchors != null ? trustAnchors : new HashSet<TrustAnchor>());
                // enable revocation checking
                params.setRevocationEnabled(true);
                // These settings apply to the whole process. They turn on OCSP checking and CRL
                // distribution point lookups in the JDK's PKIX revocation checker, so they also
                // affect other validations in the same JVM.
                Security.setProperty("ocsp.enable", "true");
                System.setProperty("com.sun.security.enableCRLDP", "true");
                if (Security.getProperty("ocsp.responderURL") != null) {
                    EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] The OCSP property is already defined . Need to be null");
                }
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                validator.validate(path, params);
            }
        } catch (CertificateException e) {
            // Raised when the chain cannot be turned into a CertPath, and reported as untrusted.
            errorcode = Constants.SSL_CERT_UNTRUSTED;
            EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Certificate chain is not trusted.\n" + e);
        } catch (CertPathValidatorException e) {
            // Revoked gets its own code. A revocation status that could not be determined, or an
            // unspecified reason, is only logged and leaves the code at 0.
            if (e.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
                errorcode = Constants.SSL_CERT_REVOKED;
                EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Certificate is revoked.\n" + e);
            } else if (e.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS ||
                    e.getReason() == CertPathValidatorException.BasicReason.UNSPECIFIED) {
                EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Undetermined revocation status.\n" + e);
                EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Certificate does not specify OCSP Responder\n" + e);
            } else {
                // This test uses the original chain. A lone certificate whose issuer name differs
                // from its subject name, such as a leaf sent without its intermediate, is reported
                // as an incomplete chain; anything else is reported as untrusted.
                if (certChain.length == 1 && !(certChain[0].getIssuerX500Principal().getName().equals(certChain[0].getSubjectX500Principal().getName()))) {
                    errorcode = Constants.SSL_CERT_INCOMPLETE_CERT_CHAIN;
                } else {
                    errorcode = Constants.SSL_CERT_UNTRUSTED;
                    EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Certificate chain is not trusted.\n" + e);
                }
            }
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            EUMLog.log("[SSLCertificateTrustManager][checkServerTrusted] Exception in validating Certificate path :" + e);
        }
        return errorcode;
    }

    /**
     * Gathers the certificate of each anchor, and returns an empty set when the anchors are null
     * or empty.
     */
    private Set<X509Certificate> processTrustedCerts() {
        Set<X509Certificate> trustStoreCertificates = new HashSet<>();
        if (trustAnchors != null && trustAnchors.size() > 0) {
            for (TrustAnchor trustAnchor : trustAnchors) {
                X509Certificate x509Certificate = trustAnchor.getTrustedCert();
                trustStoreCertificates.add(x509Certificate);
            }
        }
        return trustStoreCertificates;
    }

    /**
     * Groups trusted certificates by subject, appending each public key to that subject's list, so
     * two store entries with the same subject give one map entry with two keys.
     */
    private Map<X500Principal, List<PublicKey>> processTrustedSubjectsAndKeys() {
        Map<X500Principal, List<PublicKey>> trustCertificatePrincipalAndKey = new HashMap<>();
        if (trustedCerts != null && trustedCerts.size() > 0) {
            for (X509Certificate x509Certificate : trustedCerts) {
                X500Principal x500Principal = x509Certificate.getSubjectX500Principal();
                List<PublicKey> keys;
                if (trustCertificatePrincipalAndKey.containsKey(x500Principal)) {
                    keys = trustCertificatePrincipalAndKey.get(x500Principal);
                } else {
                    keys = new ArrayList<>();
                    trustCertificatePrincipalAndKey.put(x500Principal, keys);
                }
                keys.add(x509Certificate.getPublicKey());
            }
        }
        return trustCertificatePrincipalAndKey;
    }

    private Set<TrustAnchor> initTrustAnchors() {
        Set<TrustAnchor> trustAnchorSet = null;
        // Resolved from user.dir, which is the directory the JVM was started in.
        String fileName = System.getProperty("user.dir") + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
        try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = "changeit";
            keystore.load(fileInputStream, password.toCharArray());
            // Builds one anchor for each trusted certificate entry. Any failure, including a
            // missing file or a store with no such entries, is logged and gives null.
            PKIXParameters params = new PKIXParameters(keystore);
            trustAnchorSet = params.getTrustAnchors();
        } catch (Exception e) {
            EUMLog.log("[SSLCertificateTrustManager][iniTrustAnchors] Exception in reading trust anchor from certificate file :" + e);
        }
        return trustAnchorSet;
    }
}
