/*
 * Holds everything needed to send one HTTP request. Host, port, SSL, path, credentials and proxy
 * live in fields. Every other option is a string-keyed entry in the config Hashtable, which
 * getConfig hands out. Each public constructor first calls initializeDefaultParams to seed two
 * defaults, then sets the target fields. The setFormSubmissionData overloads and setTextPayload
 * all write "m" and most write "PD", so the last such call wins. Maps and multimaps are flattened
 * into delimited strings before they are stored. shutdown passes a context other than "default" on
 * to URLDataCollector.
 */
package com.calvodex.eum.url.httpclient;

import com.google.common.collect.Multimap;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class HTTPRequest {
	
	private String hostname         = "localhost";
	private int    port             = -1;
	private boolean isSsl          = false;
	private String username         = null;
	private String password         = null;
	private String urlpath          = null;
	private boolean webContentRequired = false;
	private boolean isProxyRequired        = false;
	private Properties proxyProps;
	/**
	 * Values stored here are Strings, Booleans, Integers, arrays, lists or sets. getConfig returns
	 * this same table, so later setter calls still show through it. Hashtable rejects null keys
	 * and values.
	 */
	private Hashtable<String, Object> config = new Hashtable<String, Object>();

	/**
	 * Being private, it keeps callers from creating an instance that skips the config defaults.
	 */
	@SuppressWarnings("unused")
	private HTTPRequest(){}

	public HTTPRequest(URL url) throws URISyntaxException {
		initializeDefaultParams();
		StringBuilder path = new StringBuilder();

		URI uri= url.toURI();
		if (uri.getRawPath() != null) {
			path.append(uri.getRawPath());
		}
		if (uri.getRawQuery() != null) {
			path.append("?").append(uri.getRawQuery());
		}
		if (uri.getRawFragment() != null) {
			path.append("#").append(uri.getRawFragment());
		}
		
		this.hostname = uri.getHost();
		this.port     = uri.getPort();
		this.isSsl    = "https".equalsIgnoreCase(uri.getScheme());
		this.urlpath  = path.toString();
	}
	
	public HTTPRequest(String hostname){

		initializeDefaultParams();
		this.hostname = hostname;
	}

	public HTTPRequest(String hostname, int port){

		initializeDefaultParams();
		this.hostname = hostname;
		this.port     = port;
	}

	public HTTPRequest(String hostname, int port, boolean isSsl){

		initializeDefaultParams();
		this.hostname = hostname;
		this.port     = port;
		this.isSsl  = isSsl;
	}

	public void setAuthCredentials(String username, String password){
		this.username = username;
		this.password = password;
	}

	/**
	 * Also turns isProxyRequired on, and no method turns it back off.
	 */
	public void setProxyProps(Properties proxyProps) {
		this.isProxyRequired = true;
		this.proxyProps = proxyProps;
	}

	public void setUrlpath(String urlpath) {
		this.urlpath = urlpath;
	}

	public void isWebContentRequired(boolean isWebContentRequired) {
		this.webContentRequired = isWebContentRequired;
	}
	
	public String getHostname(){
		return hostname;
	}
	
	public int getPort(){
		return port;
	}
	
	public boolean isSsl(){
		return isSsl;
	}
	
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
	
	public String getUrlpath() {
		return urlpath;
	}
	
	public boolean isWebContentRequired() {
		return webContentRequired;
	}

	public boolean isProxyRequired() {
		return isProxyRequired;
	}

	public Properties getProxyProps() {
		return proxyProps;
	}
	
	/**
	 * Seeds both defaults as the String "true". setURLResponseLevel and enableQueryParamsEncode
	 * later store a Boolean under the same keys, so readers of config can meet either type.
	 */
	public void initializeDefaultParams() {
		config.put("returnRespStr", "true");
		config.put("encodeQueryParams", "true");
	}
	
	/**
	 * Joins names and values in the map's iteration order with "_sep_", then cuts off the last
	 * marker. So {A=1, B=2} gives hn "A_sep_B" and hv "1_sep_2". An empty map stores nothing. A
	 * null map fails inside the try, is logged, and also stores nothing.
	 */
	public void setHeaders(Map<String, String> headers) {
		
		StringBuilder headerNames = new StringBuilder("");
		StringBuilder headerValues = new StringBuilder("");
		String headersDelimitter = "_sep_";
		
		try {
			Iterator<Entry<String, String>> it = headers.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, String> pair = it.next();
				
				headerNames.append(pair.getKey() + headersDelimitter);
				headerValues.append(pair.getValue() + headersDelimitter);
			}
		} catch(Exception e) {
			EUMLog.logURLdebug("URLDatacollectorUtil.setHeaders(Map) | Exception while building Headers map. Exception="+e.getMessage());
			e.printStackTrace();
		}
		
		if(headerNames.length() > 0) {
			config.put("hn", headerNames.substring(0, headerNames.lastIndexOf(headersDelimitter)));
			config.put("hv", headerValues.substring(0, headerValues.lastIndexOf(headersDelimitter)));
			config.put("sendHeaders", String.valueOf(Boolean.TRUE));
		}
	}
	
	public void setFormSubmissionData(String formSubmissionMethod) {
		config.put("m", formSubmissionMethod);
	}
	
	/**
	 * Builds PD as key=value pairs, each followed by "&". The trailing "&" is kept and nothing is
	 * encoded, so {a=1, b=2} gives "a=1&b=2&". A null or empty map sets only "m" and leaves any
	 * earlier PD in place.
	 */
	public void setFormSubmissionData(String formSubmissionMethod, Map<String, String> queryParams) {
		config.put("m", formSubmissionMethod);
		
		if(queryParams != null && !queryParams.isEmpty()) {
			try {
				StringBuilder postData = new StringBuilder("");
				Iterator<Entry<String, String>> it = queryParams.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> pair = it.next();
					postData.append(pair.getKey() + "=").append(pair.getValue() + "&");
				}
				
				config.put("PD", postData.toString());
			} catch (Exception e) {
				EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Map) | Exception while building query string. Exception="+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works like the Map form, but each value of a key gets its own pair: {a=[1,2]} gives
	 * "a=1&a=2&".
	 */
	public void setFormSubmissionData(String formSubmissionMethod, Multimap<String, String> queryParams) {
		config.put("m", formSubmissionMethod);
		
		if(queryParams != null && !queryParams.isEmpty()) {
			try {
				StringBuilder postData = new StringBuilder();
				queryParams.asMap().forEach((key, collection) -> {
					Iterator<String> valuesIterator = collection.iterator();
					while(valuesIterator.hasNext()) {
						postData.append(key+"=");
						postData.append(valuesIterator.next()+"&");
					}
				});
				
				config.put("PD", postData.toString());
			} catch (Exception e) {
				EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Map) | Exception while building query string. Exception="+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the JSON text as PD, and a method of "P" (any case) is replaced in "m" by "J". With a
	 * null object only "m" is written.
	 */
	public void setFormSubmissionData(String formSubmissionMethod, JSONObject jsonObj) {
		config.put("m", formSubmissionMethod);
		
		if(jsonObj != null && !"".equals(jsonObj)) {
			config.put("PD", jsonObj.toString());
			
			if("P".equalsIgnoreCase(formSubmissionMethod)) {
				config.put("m", "J");
			}
		}
	}
	
	/**
	 * Jsoup.parse serves only as a check. If it throws, the exception is logged and PD is left as
	 * it was, though "m" is already set. A method of "P" (any case) becomes "X".
	 */
	public void setFormSubmissionData(String formSubmissionMethod, String xmlDoc) {
		config.put("m", formSubmissionMethod);
		
		try {
			Jsoup.parse(xmlDoc, "", Parser.xmlParser());
			config.put("PD", xmlDoc);
			
			if("P".equalsIgnoreCase(formSubmissionMethod)) {
				config.put("m", "X");
			}
		} catch (Exception e) {
			EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(XML) | Exception while parsing the given query string as XML Document. So not "
					+ "adding it into config. Exception="+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * "m", "rbc" and the MIME type are written first, so they stay set even when the rest fails.
	 * Each form value becomes key_sep_value_sep_sep_. Each file is added the same way using its
	 * canonical path, so {f=[a.txt]} could give "f_sep_/work/a.txt_sep_sep_".
	 */
	public void setFormSubmissionData(String formSubmissionMethod, String fileUploadMimeType, Multimap<String, String> formData,
											Multimap<String, File> fileData) {
		config.put("m", formSubmissionMethod);
		config.put("rbc", "M");
		config.put("file_upload_mime_type", fileUploadMimeType);
		
		String keyValueSeparator = "_sep_";
		String objectSeparator = "_sep_sep_";
		
		try {
			// size() counts every key-value pair, so six files under one key also exceed the
			// limit. The throw is caught below, so neither multipart entry is stored.
			if(fileData !=null && fileData.size()>5){
				throw new IllegalArgumentException("Maximum of 5 files allowed for upload");
			}
			if(formData != null && !formData.isEmpty()) {
				StringBuilder data = new StringBuilder();
				formData.asMap().forEach((key, collection) -> {
					Iterator<String> valuesIterator = collection.iterator();
					while(valuesIterator.hasNext()) {
						data.append(key).append(keyValueSeparator);
						data.append(valuesIterator.next()).append(objectSeparator);
					}
				});
				config.put("multipart_formdata", data.toString());
			}
			
			if(fileData !=null && !fileData.isEmpty()) {
				StringBuilder data = new StringBuilder();
				
				fileData.asMap().forEach((key, collection) -> {
					Iterator<File> valuesIterator = collection.iterator();
					while(valuesIterator.hasNext()) {
						// A file whose canonical path cannot be read is logged and left out, and
						// the remaining files are still added.
						try {
							String filePath = valuesIterator.next().getCanonicalPath();
							data.append(key).append(keyValueSeparator);
							data.append(filePath).append(objectSeparator);
						} catch (IOException e1) {
							EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Multipart) | Exception while getting canonical path of file. Exception="+e1.getMessage());
							e1.printStackTrace();
						}
					}
				});
				config.put("multipart_filedata", data.toString());
			}
		} catch (Exception e) {
			EUMLog.logURLdebug("URLDatacollectorUtil.setFormSubmissionData(Multipart) | Exception while parsing the multipart data. Exception="+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The text is stored as PD unchanged. "rbc" becomes "T" only for methods other than "G" (any
	 * case); a "G" call leaves any earlier rbc.
	 */
	public void setTextPayload(String formSubmissionMethod,String text){
		config.put("m", formSubmissionMethod);
		config.put("PD",text);
		if(!"G".equalsIgnoreCase(formSubmissionMethod)){
			config.put("rbc","T");
		}
	}
	
	public void setResponseType(String responseType) {
		config.put("rt",responseType);
	}
	
	public void setRetryDelay(String retryDelay) {
		config.put("retry", String.valueOf(Boolean.TRUE));
		config.put("retryDelay", retryDelay);
	}
	
	public void setSslProtocols(String sslProtocol) {
		config.put("ssl_protocol", sslProtocol);
	}
	
	/**
	 * Uses URLDataCollector.clientCertificateDirectory as the certificate path.
	 */
	public void setClientCertDetails(String clientCertName, String clientCertPassword) {
		setClientCertDetails(clientCertName, clientCertPassword, URLDataCollector.clientCertificateDirectory);
	}
	
	public void setClientCertDetails(String clientCertName, String clientCertPassword, String certPath) {
		config.put("client_cert", String.valueOf(Boolean.TRUE));
		config.put("client_cert_name", clientCertName);
		config.put("client_cert_pass", clientCertPassword);
		config.put("client_cert_path", certPath);
	}
	
	//if the client certificate is of .pfx type or .p12 type, it is used
	public void setClientCertDetails(String clientCertName, String clientCertPassword, String certPath,String fileExtension) {
		this.setClientCertDetails(clientCertName, clientCertPassword, certPath);
		if(".p12".equalsIgnoreCase(fileExtension) || ".pfx".equalsIgnoreCase(fileExtension)) {
			// The extension is matched with its leading dot, in any case. Other extensions leave any
			// earlier client_cert_extn unchanged.
			config.put("client_cert_extn", fileExtension);
		}
	}
	
	public void setConnectionTimeout(int timeout) {
		config.put("t", timeout);
	}
	
	public void enablePayloadPrint(boolean printPayload) {
		config.put("printPayload",printPayload);
	}
	
	public void setURLResponseLevel(boolean getFullResponse) {
		config.put("returnRespStr",getFullResponse);
	}
	
	public void enableResponseHeader(boolean getResponseHeader) {
		config.put("isresponseHeadersEnabled",getResponseHeader);
	}
	
	public void enableQueryParamsEncode(boolean encodeQueryParams) {
		config.put("encodeQueryParams",encodeQueryParams);
	}
	
	/**
	 * A null or empty list is ignored, leaving any list set earlier.
	 */
	public void setCookies(List<Cookie> cookies) {
		if(cookies!=null && !cookies.isEmpty()) {
			config.put("cookie", cookies);
		}
	}
	
	/**
	 * Keeps values in 1..1800 and maps anything else to 1800. For example, 30 stays 30, while 0,
	 * -5 and 2000 all become 1800.
	 */
	public void setReadSocketTimeout(int timeout) {
		if(timeout > 0 && timeout <= 1800) {
			config.put("sotimeout", timeout);
		}
		else {
			config.put("sotimeout", 1800);
		}
	}
	
	/**
	 * A null key or value is ignored instead of reaching Hashtable.put, which would throw
	 * NullPointerException.
	 */
	public void setConfigParam(String key,Object value) {
		if(key!=null && value !=null) {
			config.put(key, value);
		}
	}
	
	public void encodedPostPayload(boolean isEncoded) {
		config.put("encodedPostPayload", isEncoded);
	}
	
	public void setSensitiveHeaderNames(String[] headerList) {
		config.put("sensitiveHeaderNames", headerList);
	}
	
	public void setSensitiveParamNames(String[] paramList) {
		config.put("sensitiveParamNames", paramList);
	}
	
	public void printHeaderAndParams(Boolean toPrint) {
		config.put("printHeaderAndParams", toPrint);
	}
	
	public void setRetryErrorCodes(Set<Integer> errorCodes) {
		config.put("retryErrorCodes", errorCodes);
	}
	
	public void setUserAgent(String userAgent) {
		config.put("ua", userAgent);
	}
	
	public void setResourceId(String resourceId) {
		config.put("mid", resourceId);
	}
	
	public Hashtable<String, Object> getConfig() {
		return config;
	}
	
	public void setWebpageResponseLogging(boolean isEnabled) {
		config.put("logURLResponse", isEnabled);
	}
	
	public void setContext(String context) {
		config.put("context", context);
	}
	
	/**
	 * Calls URLDataCollector.shutdown only when a context was set and it is not "default".
	 */
	public void shutdown() {
		if(config.get("context") != null && !"default".equals(config.get("context"))) {
			URLDataCollector.shutdown(String.valueOf(config.get("context")));
		}
	}
	
	public void useHTTPClient5(){
		config.put("clientversion", 5);
	}
	
	/**
	 * Takes effect only after useHTTPClient5, which stores the Integer 5 this check compares with.
	 * If it is called earlier, the protocol is dropped.
	 */
	public void setHTTPProtocolVersion(String protocol){
		if(config.containsKey("clientversion") && Integer.valueOf(5).equals(config.get("clientversion"))){
			config.put("httpversion", protocol);
		}
	}
}
