/*
 * Opens and owns a XenAPI session to one XenServer host over HTTPS. The constructor builds the URL
 * from the host and port and creates the library Connection on a URL whose handler accepts any
 * server certificate and skips hostname checks. It then wraps that connection in a XenClient and
 * logs in at once. The pool constructor throws unless the host answers as pool master and belongs
 * to a pool with a non-empty name; the plain constructor also accepts a pool member by falling
 * back to a local login. close() picks the logout that matches the login, then clears the
 * connection field.
 */
package com.calvodex.eum.xen.xenserver.client;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.xen.xenserver.exception.HostNotInPoolException;
import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

public class XenConnection {

    private final String hostAddress;
    private final String userName;
    private final String password;
    private final int port;
    /**
     * Set only by the pool constructor, and only after the pool check has passed.
     */
    private boolean poolMode=false;
    private boolean isMaster = false;
    /**
     * Set when login fell back to slaveLocalLoginWithPassword; close() reads it to choose
     * localLogout.
     */
    private boolean isSlave = false;
    private XenClient client = null;
    private final String url;
    private Connection connection = null;
    private final static int REQUEST_TIMEOUT = 30;
    private final static int RESPONSE_TIMEOUT = 600;
    
    public XenConnection(final String host, final int port, final String userName, final String password) throws Exception{
	hostAddress = host;
	this.userName = userName;
	this.password = password;
	this.port = port;
	url = String.format("https://%s:%d", Util.getLiteralAddress(host), port);
	connection = new Connection(getCertificatesTrustedURL(url), RESPONSE_TIMEOUT, REQUEST_TIMEOUT);
	
	// XenClient only stores the connection, so it can be built before login, but its calls need
	// the session that connect() opens.
	client = new XenClient(connection);
	connect(false);
    }
    
    public XenConnection(final String host, final int port, final String userName, final String password, boolean isPool) throws Exception{
	hostAddress = host;
	this.userName = userName;
	this.password = password;
	this.port = port;
	url = String.format("https://%s:%d", Util.getLiteralAddress(host), port);
	connection = new Connection(getCertificatesTrustedURL(url), RESPONSE_TIMEOUT, REQUEST_TIMEOUT);
	client = new XenClient(connection);
	if(isPool) {
		connect(true);
		// Must run after connect(true), because the pool query needs a logged-in session. It
		// either returns true or throws, so poolMode is never set to false here.
		poolMode = checkXenServerIsUnderPool();
		isMaster =true;
	} else {
		connect(false);
	}
    }

     /**
      * Takes the first record from getAllPoolRecords and accepts it only when the pool has a
      * non-empty name label. It returns true or throws HostNotInPoolException and never returns
      * false.
      */
     private boolean checkXenServerIsUnderPool() throws HostNotInPoolException {
    	EUMLog.log("DEBUG","inside checkXenServerIsUnderPool ::::");
    	boolean toRet = false;
    	Map<String,Pool.Record> poolRecord = client.getAllPoolRecords();
	Pool.Record pool=poolRecord.values().iterator().next();
	EUMLog.log("DEBUG","pool :"+pool.nameLabel);
	// a standalone host reports a pool with an empty name
	if(pool.nameLabel.equals("") ) {
		throw new HostNotInPoolException();
	}
    	toRet=true;
    	EUMLog.log("DEBUG","toRet="+toRet);
	return toRet;
	
    }
 
    /**
     * Logs in with the latest API version the library knows. A HostIsSlave reply carries the
     * master's address: in pool mode it is rethrown so the caller learns this host is not the
     * master; otherwise a local login on this member is tried and isSlave is recorded for close().
     */
    private void connect(boolean isPool) throws Exception{
        EUMLog.log("inside connect method : Pool :"+isPool);
        try {
	        Session.loginWithPassword(getConnection(), userName, password, APIVersion.latest().toString());
        } catch (Types.HostIsSlave hostIsSlave) {
	        final String masterIpAddress = hostIsSlave.masterIPAddress;
        
	        EUMLog.log("DEBUG","masterIPAddress :::::: "+masterIpAddress);
	        if(isPool) {
		        throw hostIsSlave;
	        }
	        try {
	            //connected directly to slave- possible and so try local login
	            Session.slaveLocalLoginWithPassword(connection, userName, password);
	            isSlave = true;
	        } catch (Exception e) {
	        	throw e;
	        }
        } catch (Exception e) {
	        throw e;
        }
    }
    
    /**
     * Exceptions from logout are printed, not thrown. The finally block nulls the field, so
     * getConnection returns null afterwards even when logout failed.
     */
    public void close() {
	try{
	    if(connection != null){
	    	if(isSlave) {
	    		Session.localLogout(connection);
	    	} else {
	    		Session.logout(connection);
	    	}
	    }
	}
	catch(Exception e){
	    e.printStackTrace();
	}
	finally{
	    connection = null;
	}
    }
    
    public String getUserName() {
	return userName;
    }

    public String getPassword() {
	return password;
    }

    public Connection getConnection(){
        return connection;
    }

    public boolean isPoolMode() {
        return poolMode;
    }

    public XenClient getClient() {
        return client;
    }

    public String getHostAddress() {
        return hostAddress;
    }
    
    /**
     * The XML-RPC client opens the URL itself, so the trust-all context is set on each connection
     * opened through this URL.
     */
    private static URL getCertificatesTrustedURL(String url) throws Exception {
	// Built once per URL and shared by every connection the handler opens; TrustAllStrategy
	// accepts any certificate chain.
	final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustAllStrategy()).build();
	return new URL(null, url, new URLStreamHandler() {
	    @Override
	    protected URLConnection openConnection(URL u) throws IOException {
		// Re-parses the URL without this handler so the default https handler opens the socket;
		// calling openConnection on u would route back into this same method.
		URLConnection conn = new URL(u.toString()).openConnection();
		// Connections that are not HTTPS are returned unchanged.
		if (conn instanceof HttpsURLConnection) {
		    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
		    ((HttpsURLConnection) conn).setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
		return conn;
	    }
	});
    }

    /**
     * Builds an Apache HttpClient with the given millisecond timeouts, at most 5 redirects and a
     * cookie store. Its pooled connection manager uses the same any-certificate TLS context and no
     * hostname check.
     */
    private CloseableHttpClient getCertificatesTrustedClient(long connectionTimeout,
	      long responseTimeout)
	      throws NoSuchAlgorithmException,
	      KeyStoreException,
	      KeyManagementException
	   {
	      final boolean redirectsEnabled = true;
	      final int maxRedirects = 5;
	      
	      HttpClientBuilder builder = HttpClientBuilder.create();

	      RequestConfig config = RequestConfig.custom()
	         .setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
	         .setResponseTimeout(Timeout.ofMilliseconds(responseTimeout))
	         .setRedirectsEnabled(redirectsEnabled)
	         .setMaxRedirects(maxRedirects)
	         .build();
	      builder.setDefaultRequestConfig(config);

	      BasicCookieStore cookieStore = new BasicCookieStore();
	      builder.setDefaultCookieStore(cookieStore);

	      PoolingHttpClientConnectionManagerBuilder connectionManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create();

	      SSLContext sslContext = SSLContexts.custom()
	         .loadTrustMaterial(new TrustAllStrategy())
	         .build();
	      connectionManagerBuilder.setTlsSocketStrategy(new DefaultClientTlsStrategy(sslContext, NoopHostnameVerifier.INSTANCE));
	      // Pool limits come from the system properties http.maxConnections (default 3000) and
	      // http.maxConnectionsPerRoute (default 300); a non-numeric value makes parseInt throw
	      // NumberFormatException.
	      connectionManagerBuilder.setMaxConnTotal(Integer.parseInt(System.getProperty("http.maxConnections", "3000")));
	      connectionManagerBuilder.setMaxConnPerRoute(Integer.parseInt(System.getProperty("http.maxConnectionsPerRoute", "300")));

	      builder.setConnectionManager(connectionManagerBuilder.build());

	      return builder.build();
	   }
}
