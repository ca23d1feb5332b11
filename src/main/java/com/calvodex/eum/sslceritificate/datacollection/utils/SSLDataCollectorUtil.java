/*
 * Static helpers for SSL certificate data collection. They load blacklist IDs from a JSON file,
 * list DNS alternative names, render protocol and cipher data as an XML table, check chain order,
 * keys and signatures, and compute a SHA-256 thumbprint. The helpers hold no state.
 * getCipherDetails serializes through getXMLAsString, and getKeyVerificationErrorCodes combines
 * isKeySecure and isSecureSignature. Most of them catch and log exceptions and return a fallback,
 * such as a partial list, 0, true or an empty string, instead of throwing.
 */
package com.calvodex.eum.sslceritificate.datacollection.utils;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.calvodex.eum.sslceritificate.datacollection.utils.SSLConstants.LOGGER_MODULE;

public class SSLDataCollectorUtil {

    /**
     * Description: This method reads the certificate blacklist file and collects the "ID" of each entry
     * Parameters:
     * Returns: list of blacklisted certificate IDs
     */
    public static  ArrayList<String> initializeBlackListData() {
        ArrayList<String> blacklistFingerprint = new ArrayList<String>();
        try{
            String filePath = System.getProperty("webnms.rootdir") + File.separator + "conf" + File.separator
                    + "sslcertificateblacklist.json";
            FileEntity fileEntity = new FileEntity(new File(filePath), ContentType.APPLICATION_JSON);
            JSONArray jsonBlacklist = new JSONArray(EntityUtils.toString(fileEntity));
            // The root directory comes from the webnms.rootdir property. Each element must be an
            // object with a string "ID"; the first element without one throws and ends the loop,
            // but the IDs read before it are still returned.
            for (int i = 0; i < jsonBlacklist.length(); i++) {
                JSONObject certObj = jsonBlacklist.getJSONObject(i);
                blacklistFingerprint.add(certObj.getString("ID"));
            }
        }catch (Exception e)
        {
            EUMLog.log("[SSLDataCollectorUtil][initializeBlackListData] Parsing blacklist file failed.\n" + e);
        }
        return blacklistFingerprint;
    }

    public static String getCertAlternateNames( Collection<List<?>> subjectAlternativeNames) {

        List<String> certAltName = new ArrayList<String>();
        if (subjectAlternativeNames != null && subjectAlternativeNames.size() > 0) {
            for (List<?> altName : subjectAlternativeNames) {
                // Each entry is a two-item list of an Integer type and a value. Type 2 is a DNS
                // name, so the boxed 2 compares equal, and other types such as IP addresses are
                // skipped.
                if (altName.get(0).equals(2)) {
                    String domain = (String) altName.get(1);
                    certAltName.add(domain);
                }
            }
        }
        // Returns the list's toString form: names a and b give "[a, b]", and null or empty input
        // gives "[]".
        return certAltName.toString();
    }
    /**
     * Description: This method is responsible for the construction of Node for ciphers and will return the String format(XML) of the information
     * Parameters: JSONArray of protocols with their cipher suites
     * Returns XML string
     */
    public static String getCipherDetails(JSONArray protocolsAndCipherDetails) {
        DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
        Document document = documentBuilder.newDocument();
        try {
            Element TabularNode = document.createElement("TABULAR");
            TabularNode.setAttribute("tableName", "ProtocolsAndCiphers");
            document.appendChild(TabularNode);

            // The header row fixes the column order, and each cipher row below adds its five
            // values in that same order.
            Element row = document.createElement("Row");
            String[] column = {"keySize", "protocolVersion", "ciphers", "status", "cipherKey"};
            for (String columnName : column) {
                Util.addRowElement(document, row, columnName);
            }
            TabularNode.appendChild(row);
            for (int i = 0; i < protocolsAndCipherDetails.length(); i++) {
                JSONObject protocolsCiphers = protocolsAndCipherDetails.optJSONObject(i);
                // Entries that lack name, version or suites are skipped. Name "TLS" with version
                // "1.2" gives "TLSv1.2", and the last column joins that with the suite name.
                if (protocolsCiphers != null && protocolsCiphers.has("name") && protocolsCiphers.has("version") && protocolsCiphers.has("suites")) {
                    String protocol = protocolsCiphers.optString("name", "Unknown") + "v" + protocolsCiphers.optString("version", "Unknown");
                    JSONArray cipherSuites = protocolsCiphers.optJSONArray("suites", new JSONArray());
                    for (int j = 0; j < cipherSuites.length(); j++) {
                        // A suite that is not a JSON object throws here. The catch then ends the
                        // loops, and the rows built so far are still serialized.
                        JSONObject cipherObject = cipherSuites.getJSONObject(j);
                        Element cipherRow = document.createElement("Row");
                        String cipherStrength = cipherObject.optString("cipherStrength", "Unknown");
                        // This value fills the first column, and a strength of "0" or a missing
                        // value shows as "-".
                        if (cipherStrength.equals("0") || cipherStrength.equals("Unknown")) {
                            cipherStrength = "-";
                        }
                        Util.addRowElement(document, cipherRow, cipherStrength);
                        Util.addRowElement(document, cipherRow, protocol);
                        Util.addRowElement(document, cipherRow, cipherObject.optString("name", "Unknown"));
                        // A status of "1", or no status, shows as Weak, in line with the "1" that
                        // Ciphers.getStrength gives for weak suites. Any other value shows as
                        // Secure.
                        Util.addRowElement(document, cipherRow, cipherObject.optString("status", "1").equals("1") ? "Weak" : "Secure");
                        Util.addRowElement(document, cipherRow, protocol + "_" + cipherObject.optString("name", "Unknown"));
                        TabularNode.appendChild(cipherRow);
                    }
                }
            }
        } catch (Exception e) {
            EUMLog.log(LOGGER_MODULE,"SSLDataCollectorUtil :: getCipherDetails : Exception in getting ciphers as Xml data : " + protocolsAndCipherDetails);
        }
        return getXMLAsString(document);
    }

    /**
     * Return the Error Code of the First Untrusted Event
     *
     * @param certChain
     * @return error code
     */
    public static int getUntrustedErrorCode(X509Certificate[] certChain, boolean ignoreSelfSignedCheck) {
        int returnCode = 0;
        try {
            X509Certificate previousCert = null;
            // A lone certificate whose subject and issuer names are equal is self-signed unless
            // the caller skips that check. Any other lone certificate gives 0.
            if(!ignoreSelfSignedCheck && certChain.length == 1 &&
                    certChain[0].getSubjectX500Principal().getName().equals(certChain[0].getIssuerX500Principal().getName())) {
                returnCode = Constants.SSL_SELF_SIGNED_CERTIFICATE;
            } else {
                if (certChain.length > 1) {
                    for (X509Certificate currentCert : certChain) {
                        // Each certificate's issuer must name the next certificate's subject. For
                        // [leaf, root, intermediate] the leaf's issuer is the intermediate but the
                        // next subject is the root, so the code becomes incorrect order, and later
                        // pairs cannot clear it. A null entry also resets previousCert, so the
                        // pair after it is not compared.
                        if (previousCert != null && currentCert != null &&
                                (!previousCert.getIssuerX500Principal().getName().
                                        equals(currentCert.getSubjectX500Principal().getName()))) {
                            returnCode = Constants.SSL_CERT_INCORRECT_CHAIN_ORDER;
                        }
                        previousCert = currentCert;
                    }
                }
            }
            EUMLog.log("[SSLDataCollectorUtil][getUntrustedErrorCode]SSL Certificate Chain Advanced Analysis::getUntrustedErrorCode::" +returnCode);
        } catch (Exception e) {
            EUMLog.log("[SSLDataCollectorUtil][getUntrustedErrorCode]SSL Certificate Chain Exception Analysis::getUntrustedErrorCode::FAILED");
        }
        return returnCode;
    }

    /**
     * Convert XML Dom Object to String
     *
     * @param document
     * @return String
     */
    public static String getXMLAsString(Document document) {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory transformerFactory = SecurityUtil.createTransformerFactory(false);
            Transformer transformer = transformerFactory.newTransformer();
            // Output has no XML declaration. On failure, whatever was written so far, possibly
            // nothing, is returned.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
        } catch (Exception e) {
            EUMLog.log("[SSLDataCollectorUtil][getXMLAsString] Exception in Converting XML Dom Object to String : " + e);
        }
        return writer.toString();
    }

    /**
     * Return Key Verification Error Codes.
     * Returns 6013 for Key is not Secure
     * Returns 6014 for Incorrect Signature
     *
     * @param getterCertificate
     * @param issuerCertificate
     * @return array list of error codes
     */
    public static ArrayList<Integer> getKeyVerificationErrorCodes(X509Certificate getterCertificate, X509Certificate issuerCertificate) {
        // The two checks are independent, so the list holds zero, one or both codes, with the key
        // code first.
        ArrayList<Integer> errorCodes = new ArrayList<>();
        if(!isKeySecure(getterCertificate)) {
            errorCodes.add(Constants.SSL_INSECURE_PUBLIC_KEY);
        }
        if(!isSecureSignature(getterCertificate, issuerCertificate)) {
            errorCodes.add(Constants.SSL_INSECURE_SIGNATURE);
        }
        return errorCodes;
    }

    public static Boolean isKeySecure(X509Certificate cert){
        try{
            // Only sets up a verifier for the certificate's own signature algorithm with its own
            // public key, which tests whether the key suits that algorithm. No data is verified.
            Signature verifier = Signature.getInstance(cert.getSigAlgName());
            verifier.initVerify(cert.getPublicKey());
        }  catch(Exception e) {
            // Only a message containing "invalid key", in any case, marks the key insecure. Other
            // failures, such as an unknown algorithm, count as secure.
            if(e.getMessage().toLowerCase().contains("invalid key")) {
                return false;
            }
        }
        return true;
    }

    public static Boolean isSecureSignature(X509Certificate certificate, X509Certificate issuingCertificate) {
        try{
            PublicKey publicKeyForSignature = issuingCertificate.getPublicKey();
            // A SignatureException means the issuer's key does not match the signature. Other
            // errors return false only when their message mentions "invalid key", so an unknown
            // algorithm still gives true.
            certificate.verify(publicKeyForSignature);
        }  catch(SignatureException e) {
            return false;
        }  catch(Exception e) {
            if(e.getMessage().toLowerCase().contains("invalid key")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Description: This method will convert encoded certificate to its SHA-256 thumbprint as uppercase hex.
     * @param encodedCertificate
     * @return Uppercase hex thumbprint of certificate
     */

    public static String processThumbPrint(byte[] encodedCertificate){
        StringBuilder sb = new StringBuilder("");
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(encodedCertificate);
            // A SHA-256 digest is 32 bytes, so the result is 64 uppercase hex characters. On
            // failure the initial empty builder gives "".
            sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // For a byte, %02X formats negative values as unsigned, so -1 becomes FF and 10
                // becomes 0A.
                sb.append(String.format("%02X", b));
            }
            EUMLog.log("[SSLDataCollectorUtil][processThumbPrint] Thumbprint in lowercase : " +sb.toString());
        } catch (Exception e){
            EUMLog.log("[SSLDataCollectorUtil][processThumbPrint] Exception in getting fingerprint from encoded certificate :" + e);
        }
        return sb.toString();
    }
}
