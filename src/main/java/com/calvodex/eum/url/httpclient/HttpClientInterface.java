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

   public void setSOTimeOut(int sotimeout);

   public void setURL(String url);

   public void setProxyDetails(String proxyHost, int proxyPort, String userName, String password);

   public void setTargetAuthDetails(String targetAuthHost, int port, String userName, String password);

   public void setConnectionProperties(Properties props);

   public void setTimeout(long timeout);

   public void setHandleRedirection(boolean handleRedirection);

   public void setRedirectionLimit(int redirectCount);

   public void setReadContent(boolean readContent);

   public void setDefaultHeaders(NVPair[] defaultHeaders);

   public void shutdown(String moduleName);

   public void setHttpRequestRetryCount(int retryCount);
   
   public String getNameServerUsed();
   
   public boolean isNameServerProvideCNAMEOnly();
   
   public Object getContextAttribute(String type);
   
   public InetAddress[] getDomainIps();

   public List<String> getServerDetails();

   public void setSSLProtocols(String protocol);

   public List<String> getEventTimeLine();
   
   public String getResolvedIp();
   
   public void setNameServer(String str);
   
   public void setNameServerEnabled(boolean nameServerEnabled);

   void setClientCertAuthentication(KeyManagerFactory kmf);

   void setHostHeader(String hostHeader);


   void enableKerberosAuthentication(String krbServer, String user, String password, String realm);

   public Response PostMultipart(String url, NVPair[] headers, MultipartNVPair[] multipartParams, NVPair[] param, String reqFormat);
   
	public Response Delete(String url, NVPair[] headers, NVPair[] parameters) throws ConnectException,
   	SocketTimeoutException, Exception;

	public Response DeleteBody(String url, String body, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

	public Response PostBytes(String url, byte[] bytes, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

	public Response customHTTPMethod(String url, String method, NVPair[] headers, String body,
   	NVPair[] parameters) throws ConnectException, SocketTimeoutException, Exception;

	public Response getResponse();
	
	public List<String> getTriedIPs();
	
	public Response PostMultipart(String url, NVPair[] headers, MultipartNVPair[] multipartParams,
   	NVPair[] formParams) throws Exception;
   
   public Response Post(String url, String body, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Post(String url, String parameters, NVPair[] headers, NVPair[] paramsList)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Post(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Post(String url, NVPair[] parameters, NVPair[] postParams, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response PostXml(String url, String parameters, NVPair[] headers, List<Cookie> cookiesList)
   	throws ConnectException, SocketTimeoutException, Exception;

   public Response Head(String url, String parameters, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Get(String url, String parameters, NVPair[] headers)  throws ConnectException,   		SocketTimeoutException, Exception;

   public Response Get(String url, String parameters, NVPair[] headers, boolean handleRedirection, List<Cookie> cookieList)
   	throws ConnectException, SocketTimeoutException, Exception;

   public Response PutXml(String url, String xmlAsStr, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response PatchXml(String url, String xmlAsStr, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Put(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Patch(String url, NVPair[] parameters, NVPair[] headers) throws ConnectException,
   	SocketTimeoutException, Exception;

   public Response Delete(String uri, String file, NVPair[] headers, Boolean doNotIgnoreExceptions) throws ConnectException,
   	SocketTimeoutException, Exception;
   
   public Response Delete(String url, String file, NVPair[] headers)throws ConnectException,
	   SocketTimeoutException, Exception;

   
}
