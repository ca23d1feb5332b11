/*
 * Holds everything one exchange produced for the caller to read back after the engine has filled
 * it in; it has no logic of its own beyond the overloaded header setters. Every field starts at a
 * neutral value, so a getter called on an unfilled response returns something non-null for most
 * fields: empty strings, an empty cookie list, an empty header array, -1 for lengths and times and
 * 0 for counts. Only the two byte arrays and the ALPN list start as null, so readers of those must
 * check for null.
 */
package com.calvodex.eum.url.httpclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The result of one HTTP exchange as the engine recorded it: status, body, headers, cookies and the
 * timings in milliseconds (-1 when not recorded).
 */
public class Response {

	/**
	 * Starts at 0, so a response whose status was never set reads as 0 rather than as any real
	 * HTTP status.
	 */
	private int statusCode;
	private String httpMessage = "";
	private String httpVersion = "";
	private String httpClientVersion = "";
	/**
	 * The decoded body; it stays null until set, and the getter hands out this same array, so
	 * writing into the returned array changes the response.
	 */
	private byte[] data;
	/**
	 * Kept apart from data so that a body received gzip-compressed can be reported in both forms;
	 * it is null unless set.
	 */
	private byte[] gzipCompressedData;
	private boolean gzipCompressed;
	/**
	 * getCookies returns this live list and not a copy, so a caller that adds to the returned list
	 * changes the response. setCookies replaces the reference and accepts null.
	 */
	private List<Cookie> cookies = new ArrayList<Cookie>();
	/**
	 * Starts as an empty array so that callers can loop over the final headers without a null
	 * check.
	 */
	private NVPair[] responseHeaderPairs = new NVPair[0];
	private String responseHeaders = "";
	private String requestHeaders = "";
	private String sessionHeaders = "";
	/**
	 * Stays -1 until set, which tells "length not known" apart from a body of zero bytes.
	 */
	private long contentLength = -1;
	/**
	 * These timings stay at -1 until set, so a measured duration of 0 ms can still be told apart
	 * from a step that was never recorded.
	 */
	private long responseTime = -1;
	private long dnsTime = -1;
	private long connectionTime = -1;
	private long sslHandshakeTime = -1;
	private long firstByteTime = -1;
	private long lastByteTime = -1;
	private long downloadTime = -1;
	private long redirectionTime = -1;
	/**
	 * Starts at 0, the value for a request that was not redirected.
	 */
	private int numberOfRedirects;
	private String ip = "";
	private String failedIP = "";
	private String originalURL = "";
	private String effectiveURL = "";
	private String protocolUsed = "";
	private String cipherSuiteUsed = "";
	/**
	 * Stays null until set; the type matches the list IOSessionImplH5 builds, one map per TLS
	 * handshake with the keys host, port, ALPN_Requested and ALPN_Negotiated.
	 */
	private ArrayList<HashMap<String, Object>> alpn;
	/**
	 * Defaults to TRUE; because the field is a Boolean, the setter can also store null, and
	 * isSNISupported then returns null.
	 */
	private Boolean sniSupported = Boolean.TRUE;

	public int getStatusCode() { return statusCode; }
	public void setStatusCode(int statusCode) { this.statusCode = statusCode; }
	public String getHttpMessage() { return httpMessage; }
	public void setHttpMessage(String httpMessage) { this.httpMessage = httpMessage; }
	public String getHttpVersion() { return httpVersion; }
	public void setHttpVersion(String httpVersion) { this.httpVersion = httpVersion; }
	public String getHttpClientVersion() { return httpClientVersion; }
	public void setHttpClientVersion(String httpClientVersion) { this.httpClientVersion = httpClientVersion; }
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
	public byte[] getGzipCompressedData() { return gzipCompressedData; }
	public void setGzipCompressedData(byte[] gzipCompressedData) { this.gzipCompressedData = gzipCompressedData; }
	public boolean isGzipCompressed() { return gzipCompressed; }
	public void setGzipCompressed(boolean gzipCompressed) { this.gzipCompressed = gzipCompressed; }
	public List<Cookie> getCookies() { return cookies; }
	public void setCookies(List<Cookie> cookies) { this.cookies = cookies; }

	/** The headers of the final response as name/value pairs. */
	public NVPair[] getResponseHeaderPairs() { return responseHeaderPairs; }
	/**
	 * This overload is chosen by its argument type: the NVPair[] form fills
	 * getResponseHeaderPairs, not getResponseHeaders.
	 */
	public void setResponseHeaders(NVPair[] responseHeaders) { this.responseHeaderPairs = responseHeaders; }

	/** The response header lines of every exchange, "name : value" joined by "<br/>". */
	public String getResponseHeaders() { return responseHeaders; }
	/**
	 * The String overload sets the joined text that getResponseHeaders returns and leaves the pair
	 * array as it was.
	 */
	public void setResponseHeaders(String responseHeaders) { this.responseHeaders = responseHeaders; }
	public String getRequestHeaders() { return requestHeaders; }
	public void setRequestHeaders(String requestHeaders) { this.requestHeaders = requestHeaders; }
	public String getSessionHeaders() { return sessionHeaders; }
	public void setSessionHeaders(String sessionHeaders) { this.sessionHeaders = sessionHeaders; }
	public long getContentLength() { return contentLength; }
	public void setContentLength(long contentLength) { this.contentLength = contentLength; }
	public long getResponseTime() { return responseTime; }
	public void setResponseTime(long responseTime) { this.responseTime = responseTime; }
	public long getDNSTime() { return dnsTime; }
	public void setDNSTime(long dnsTime) { this.dnsTime = dnsTime; }
	public long getConnectionTime() { return connectionTime; }
	public void setConnectionTime(long connectionTime) { this.connectionTime = connectionTime; }
	public long getSSLHandshakeTime() { return sslHandshakeTime; }
	public void setSSLHandshakeTime(long sslHandshakeTime) { this.sslHandshakeTime = sslHandshakeTime; }
	public long getFirstByteTime() { return firstByteTime; }
	public void setFirstByteTime(long firstByteTime) { this.firstByteTime = firstByteTime; }
	public long getLastByteTime() { return lastByteTime; }
	public void setLastByteTime(long lastByteTime) { this.lastByteTime = lastByteTime; }
	public long getDownloadTime() { return downloadTime; }
	public void setDownloadTime(long downloadTime) { this.downloadTime = downloadTime; }
	public long getRedirectionTime() { return redirectionTime; }
	public void setRedirectionTime(long redirectionTime) { this.redirectionTime = redirectionTime; }
	public int getNumberOfRedirects() { return numberOfRedirects; }
	public void setNumberOfRedirects(int numberOfRedirects) { this.numberOfRedirects = numberOfRedirects; }
	public String getIP() { return ip; }
	public void setIP(String ip) { this.ip = ip; }
	public String getFailedIP() { return failedIP; }
	public void setFailedIP(String failedIP) { this.failedIP = failedIP; }
	public String getOriginalURL() { return originalURL; }
	public void setOriginalURL(String originalURL) { this.originalURL = originalURL; }
	public String getEffectiveURL() { return effectiveURL; }
	public void setEffectiveURL(String effectiveURL) { this.effectiveURL = effectiveURL; }
	public String getProtocolUsed() { return protocolUsed; }
	public void setProtocolUsed(String protocolUsed) { this.protocolUsed = protocolUsed; }
	public String getCipherSuiteUsed() { return cipherSuiteUsed; }
	public void setCipherSuiteUsed(String cipherSuiteUsed) { this.cipherSuiteUsed = cipherSuiteUsed; }
	public ArrayList<HashMap<String, Object>> getAlpn() { return alpn; }
	public void setAlpn(ArrayList<HashMap<String, Object>> alpn) { this.alpn = alpn; }
	public Boolean isSNISupported() { return sniSupported; }
	public void setSNISupported(Boolean sniSupported) { this.sniSupported = sniSupported; }
}
