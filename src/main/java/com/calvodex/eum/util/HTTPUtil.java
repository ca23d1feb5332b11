/*
 * Holds shared request header pairs and URL scheme prefixes that HTTP callers reuse instead of
 * building their own.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.url.httpclient.NVPair;

/**
 * This <code>HTTPUtil</code> class is an Utility class for HTTP, it
 * contains common header name value pairs and URL scheme prefixes
 * 
 */
public class HTTPUtil {

	public static final NVPair NOCCACHENVPAIR = new NVPair("Pragma", "no-cache");
	public static final NVPair ACCEPTNVPAIR = new NVPair("Accept", "*/*");

	public static final NVPair KEEPALIVENVPAIR = new NVPair("Connection", "Keep-Alive");

	public static final NVPair CONNECTIONCLOSENVPAIR = new NVPair("Connection", "Close");

	/**
	 * Default header set: no caching, any content type, and a kept-alive connection.
	 */
	public static final NVPair[] HEADERS = new NVPair[] { NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR };

	public static final String HTTP = "http://";

	public static final String HTTPS = "https://";
	
	public static final NVPair ACCEPTNVPAIR_GZIP = new NVPair("Accept-Encoding", "gzip");
	
	public static final NVPair[] HEADERS_WITH_GZIP = new NVPair[] { NOCCACHENVPAIR, ACCEPTNVPAIR, KEEPALIVENVPAIR, ACCEPTNVPAIR_GZIP };
	
	/**
	 * Like HEADERS_WITH_GZIP but asks the server to close the connection after the response.
	 */
	public static final NVPair[] HEADERS_WITH_GZIP_CONNECTIONCLOSE = new NVPair[] { NOCCACHENVPAIR, ACCEPTNVPAIR, CONNECTIONCLOSENVPAIR, ACCEPTNVPAIR_GZIP };

}
