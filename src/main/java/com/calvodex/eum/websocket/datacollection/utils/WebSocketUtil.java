/*
 * Holds WebSocket URL helpers and a trust manager for TLS connections. The trust manager passes
 * every certificate check to the platform's default X509 trust manager, which is looked up once
 * when the class is initialised. The port helper fills in 443 or 80 for wss and ws URLs that name
 * no port, and the other helpers convert nanoseconds and test for the secure scheme.
 */
package com.calvodex.eum.websocket.datacollection.utils;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketUtil {

	public static final String SCHEME_WSS = "wss";
	public static final String SCHEME_WS = "ws";
	public static final int DEFAULT_WSS_PORT=443;
	public static final int DEFAULT_WS_PORT=80;
	public static final String EUM_ERROR_MESSAGE_PREFIX="eum.dc.errorcode.";
	/**
	 * This instance is built during class initialisation, so an IllegalStateException from
	 * defaultTrustManager surfaces as ExceptionInInitializerError on the first use of
	 * WebSocketUtil.
	 */
	public static final X509TrustManager DEFAULT_TRUST_MANAGER = new X509TrustManager(){
        private final X509TrustManager delegate = defaultTrustManager();
        @Override
        public void checkClientTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
            delegate.checkClientTrusted(xcs, authType);
        }
        @Override
        public void checkServerTrusted(X509Certificate[] xcs, String authType) throws CertificateException {
            delegate.checkServerTrusted(xcs, authType);
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    };
	
	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store; the first
			// X509TrustManager it offers is returned.
			tmf.init((KeyStore) null);
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to load default trust manager.", e);
		}
		throw new IllegalStateException("No default X509TrustManager available.");
	}
	
	public static int getPort(URI url) throws NullPointerException {		
		if(url == null)
			throw new NullPointerException("Url is empty.");
		
		if(url.getPort() == -1) {
			if(url.getScheme().equalsIgnoreCase(SCHEME_WSS)) {
				return DEFAULT_WSS_PORT;
			} else if(url.getScheme().equalsIgnoreCase(SCHEME_WS)) {
				return DEFAULT_WS_PORT;
			}
		}
		return url.getPort();
	}
	
	public static long getMilliseconds(long nanoTime) {
		// Integer division truncates, so 1,999,999 ns gives 1 ms.
		return (nanoTime)/1000000;
	}
	
	public static boolean isSecuredProtocol(String scheme) {
		// The comparison ignores case, and a null scheme gives false.
		return (SCHEME_WSS.equalsIgnoreCase(scheme))? true: false;
	}
	
}
