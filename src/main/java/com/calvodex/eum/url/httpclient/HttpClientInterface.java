/*
 * Declares the contract for an HTTP client. It has setters for timeouts, proxy, target auth,
 * redirects, TLS protocols, name server and client certificates. Request methods for each HTTP
 * verb return a Response. Accessors report details such as the resolved IP, tried IPs, server
 * details and event timeline. The interface fixes no call order and leaves to implementations how
 * settings reach requests and what the accessors report.
 */
package com.calvodex.eum.url.httpclient;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;

public interface HttpClientInterface
{

   public void setContext(String context);

   /**
    * Takes an int, while setTimeout takes a long; they are two separate settings in this contract.
    */
   public void setSOTimeOut(int sotimeout);

   public void setURL(String url);

   /**
    * Unlike HttpClientConfiguration, which stores only a proxy host and port, this also carries a
    * user name and password.
    */
   public void setProxyDetails(String proxyHost, int proxyPort, String userName, String password);

   public void setTargetAuthDetails(String targetAuthHost, int port, String userName, String password);

   public void setConnectionProperties(Properties props);

   public void setTimeout(long timeout);

   public void setHandleRedirection(boolean handleRedirection);

   public void setRedirectionLimit(int redirectCount);

   public void setReadContent(boolean readContent);

   public void setDefaultHeaders(NVPair[] defaultHeaders);

   public void shutdown(String context);

   public void setHttpRequestRetryCount(int retryCount);
   
   public String getNameServerUsed();
   
   public boolean isNameServerProvideCNAMEOnly();
   
   public Object getContextAttribute(String key);
   
   public InetAddress[] getDomainIps();

   public List<String> getServerDetails();

   public void setSSLProtocols(String protocol);

   public List<String> getEventTimeLine();
   
   public String getResolvedIp();
   
   public void setNameServer(String nameServer);
   
   public void setNameServerEnabled(boolean nameServerEnabled);

   /**
    * Without a modifier this is still public, since interface methods are implicitly public.
    */
   void setClientCertAuthentication(KeyManagerFactory kmf);

   void setHostHeader(String hostHeader);


   void enableKerberosAuthentication(String domainOrUrl, String principalOrRealm, String kdc, String keyTabPath);

   /**
    * Declares no checked exceptions, unlike the four-argument overload further down, which throws
    * Exception; the two differ only by the trailing fileUploadMimeType argument.
    */
   public Response PostMultipart(String url, NVPair[] formData, MultipartNVPair[] fileData, NVPair[] headers, String fileUploadMimeType);
   
	/**
	 * ConnectException and SocketTimeoutException are subclasses of Exception, so callers must
	 * handle Exception anyway; the narrower types only name particular failures.
	 */
	public Response Delete(String url, NVPair[] formData, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

	public Response DeleteBody(String url, String body, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

	public Response PostBytes(String url, byte[] bytes, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

	/**
	 * Takes the verb as a string alongside both form data and a raw body, covering verbs without a
	 * dedicated method here.
	 */
	public Response customHTTPMethod(String method, String url, NVPair[] formData, String body,
   	NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	public Response getResponse();
	
	public List<String> getTriedIPs();
	
	public Response PostMultipart(String url, NVPair[] formData, MultipartNVPair[] fileData,
   	NVPair[] headers) throws Exception;
   
   /**
    * This overload and the next both start with two Strings; Java tells them apart by argument
    * count, so the second String is body here and parameters in the four-argument form.
    */
   public Response Post(String url, String body, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Post(String url, String parameters, NVPair[] fileData, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Post(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Post(String url, NVPair[] parameters, NVPair[] fileData, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response PostXml(String url, String xmlData, NVPair[] headers, List<Cookie> cookiesList)
   	throws ConnectException, SocketTimeoutException, Exception;

   public Response Head(String url, String parameters, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Get(String url, String parameters, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Get(String url, String parameters, NVPair[] headers, boolean encodeQueryParams, List<Cookie> cookieList)
   	throws ConnectException, SocketTimeoutException, Exception;

   public Response PutXml(String url, String xmlAsStr, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response PatchXml(String url, String xmlAsStr, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Put(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Patch(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   /**
    * encodeQueryParams is a boxed Boolean, so null can be passed, whereas the matching Get
    * overload takes a primitive boolean.
    */
   public Response Delete(String url, String parameters, NVPair[] headers, Boolean encodeQueryParams) throws ConnectException,
   	SocketTimeoutException, Exception;
   
   public Response Delete(String url, String parameters, NVPair[] headers)throws ConnectException,
	   SocketTimeoutException, Exception;

   
}
