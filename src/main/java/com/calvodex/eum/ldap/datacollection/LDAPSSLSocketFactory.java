/*
 * Builds one TLS socket factory for LDAPS connections when the class loads, and every socket call
 * goes to it. The static block chooses a truststore path, password and keystore type by whether
 * the javaagent system property is set. It loads the store through loadKeyStore's fallback chain
 * and turns it into trust managers. Outside agent mode it may also build key managers, then it
 * initialises a TLS context. Any failure leaves the JVM's default SSL socket factory in its place.
 */
package com.calvodex.eum.ldap.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class LDAPSSLSocketFactory extends SSLSocketFactory {

   /**
    * Shared by every wrapper instance; set once in the static block, either to the configured
    * factory or to the default one on failure.
    */
   private static SSLSocketFactory instance;
   private static final List<String> KEYSTORE_TYPES = Arrays.asList("JKS", "BCFKS");

   static {
       try {
           // Only the presence of the property matters. Any value selects the agent truststore,
           // the fixed password and the JKS type.
           boolean isJavaAgent = System.getProperty("javaagent") != null;
           String keyStoreFile = isJavaAgent ? Constants.EUM_TRUSTSTORE_PATH : Constants.APM_TRUSTSTORE_PATH;
           // Outside agent mode the password comes by reflection and may be null. A null password
           // loads the store without an integrity check and also turns off key managers below.
           String password = isJavaAgent ? "<TRUSTSTORE_PASSWORD>" : getKeyStorePassword();
           char[] passwordChars = password != null ? password.toCharArray() : null;

           // Try preferred type first (FIPS), then fallback to other types
           KeyStore keyStore = loadKeyStore(keyStoreFile, passwordChars, getKeyStoreType(isJavaAgent));

           TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
           // Trust anchors come only from the loaded store, so a server must present a chain that
           // ends in one of its certificates.
           tmf.init(keyStore);

           // Client keys are offered only outside agent mode, with a known password, and when the
           // store holds a key entry. With null, key selection is left to the SSLContext defaults.
           KeyManager[] keyManagers = (isJavaAgent || passwordChars == null) ? null : getKeyManagers(keyStore, passwordChars);

           SSLContext sslContext = SSLContext.getInstance("TLS");
           sslContext.init(keyManagers, tmf.getTrustManagers(), null);
           instance = sslContext.getSocketFactory();
       } catch (Exception e) {
           EUMLog.log("LDAPSSLSocketFactory :: static init :: Error: " + e.getMessage());
           // This fallback keeps LDAPS usable with the JVM's standard trust settings when the
           // configured store cannot be read.
           instance = (SSLSocketFactory) SSLSocketFactory.getDefault();
       }
   }

   /**
    * Returns JKS in agent mode. Otherwise it asks a class found by name for the store type, and
    * returns null when that class or method is absent, so loadKeyStore goes straight to probing.
    */
   private static String getKeyStoreType(boolean isJavaAgent) {
       if (isJavaAgent) {
           return "JKS";
       }
       // Try to get FIPS key store type via reflection for APM mode
       try {
           Class<?> fipsUtilClass = Class.forName("com.adventnet.appmanager.util.FIPSUtil");
           Method method = fipsUtilClass.getMethod("getKeyStoreType");
           return (String) method.invoke(null);
       } catch (Exception e) {
           EUMLog.log("LDAPSSLSocketFactory :: getKeyStoreType :: FIPSUtil not available, falling back to probing: " + e.getMessage());
           return null;
       }
   }

   /**
    * Returns null on any reflection failure, and the static block treats null as no password.
    */
   private static String getKeyStorePassword() {
       // Try to get password via reflection, null if unavailable
       try {
           Class<?> amSecurityUtil = Class.forName("com.adventnet.appmanager.util.AMSecurityUtil");
           Method method = amSecurityUtil.getMethod("getAPMTrustStorePassword");
           return (String) method.invoke(null);
       } catch (Exception e) {
           EUMLog.log("LDAPSSLSocketFactory :: getKeyStorePassword :: AMSecurityUtil not available, using default password: " + e.getMessage());
           return null;
       }
   }

   /**
    * Tries the preferred type, then JKS and BCFKS, then the platform default type. The file is
    * reopened for every attempt because load consumes the stream. Only the last attempt's
    * exception escapes to the static block.
    */
   private static KeyStore loadKeyStore(String keyStoreFile, char[] password, String keyStoreType) throws Exception {
       // Try preferred type first
       if (keyStoreType != null) {
           try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
               KeyStore keyStore = KeyStore.getInstance(keyStoreType);
               keyStore.load(fis, password);
               return keyStore;
           } catch (Exception e) {
               EUMLog.log("LDAPSSLSocketFactory :: loadKeyStore :: type '" + keyStoreType + "' failed, trying other types: " + e.getMessage());
           }
       }

       // Try other types
       for (String type : KEYSTORE_TYPES) {
           try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
               KeyStore keyStore = KeyStore.getInstance(type);
               keyStore.load(fis, password);
               return keyStore;
           } catch (Exception e) {
               // Silent fail, try next type
           }
       }

       // Finally, try default type
       try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
           KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
           keyStore.load(fis, password);
           return keyStore;
       }
   }

   /**
    * A store that holds only certificates yields no key managers. The store password must also
    * unlock any key entries.
    */
   private static KeyManager[] getKeyManagers(KeyStore keyStore, char[] password) throws Exception {
       if (!hasKeyEntry(keyStore)) {
           return null; // Skip KeyManager when the store holds no key entries
       }
       KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
       kmf.init(keyStore, password);
       return kmf.getKeyManagers();
   }

   /**
    * Returns true at the first alias that is a key entry; an empty store gives false.
    */
   private static boolean hasKeyEntry(KeyStore keyStore) throws Exception {
       Enumeration<String> aliases = keyStore.aliases();
       while (aliases.hasMoreElements()) {
           if (keyStore.isKeyEntry(aliases.nextElement())) {
               return true;
           }
       }
       return false;
   }

   /**
    * JNDI's LDAP provider calls this static method on the class named in the connection
    * properties. Each call returns a new wrapper over the same shared factory.
    */
   public static SocketFactory getDefault() {
       return new LDAPSSLSocketFactory();
   }

   /**
    * Each socket and cipher-suite method forwards its arguments unchanged to the shared factory.
    */
   public Socket createSocket() throws IOException {
      return instance.createSocket();
   }

   public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
      return instance.createSocket(socket, host, port, autoClose);
   }

   public Socket createSocket(final String host, final int port) throws IOException {
      return instance.createSocket(host, port);
   }

   public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
      return instance.createSocket(host, port, localHost, localPort);
   }

   public Socket createSocket(final InetAddress host, final int port) throws IOException {
      return instance.createSocket(host, port);
   }

   public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
      return instance.createSocket(address, port, localAddress, localPort);
   }

   public String[] getDefaultCipherSuites() {
      return instance.getDefaultCipherSuites();
   }

   public String[] getSupportedCipherSuites() {
      return instance.getSupportedCipherSuites();
   }

}
