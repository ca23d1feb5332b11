/*
 * Carries the outcome of one request behind plain getters and setters: status and body, two sets
 * of error details, headers, timing values, cookies, raw bytes and fields for several collectors.
 * Gson @SerializedName annotations bind some fields to other JSON keys, so JSON keyed
 * "responsecode" or "htmlresponse" fills responseCode or response. The limitedresponse flag, set
 * through setFullResponse, decides which stored error code and message the getters return.
 * toString lists the scalar fields but masks bodies, headers and cookies.
 */
package com.calvodex.eum.url.httpclient;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HTTPResponse {

	// Connection and Header details
	@SerializedName("responsecode")
	private int      responseCode = 0;
	/**
	 * Starts empty rather than null, like most String fields here; error is the one left null.
	 */
	@SerializedName("htmlresponse")
	private String   response = "";
	private int      errorCode = 0;
	@SerializedName("error_code")
	private int      errCode = 0;
	/**
	 * errorMsg and exErrorMessage pair up the same way as the two codes, and getErrorMsg picks
	 * between them by limitedresponse.
	 */
	@SerializedName("errMsg")
	private String 	 errorMsg  = "";
	@SerializedName("exErrMsg")
	private String   exErrorMessage= "";
	private String   responseHeaders  = "";
	/**
	 * Starts as an empty Properties, so getHeaderList returns non-null unless setHeaderList is
	 * given null.
	 */
	private Properties   headerList       = new Properties();
	/**
	 * Defaults to true, which selects errorCode and errorMsg in the error getters.
	 */
	private boolean limitedresponse = true;

	//Latency Information
	private int availability = 1;
	private boolean isTraceRouteRequired = false;
	/**
	 * The timing fields start at -1 rather than 0, so a reader can tell a value never set from one
	 * set to 0. availability, just above, starts at 1.
	 */
	private long   responsetime = -1;
	private long   dnstime = -1;
	private long   connectiontime = -1;
	private long   firstbytetime = -1;
	private long   lastbytetime = -1;
	private long   redirectiontime = -1;
	private long   downloadtime = -1;

	private String refererUrl = "";
	private String resolvedip = "";

	private String dfsfp  = "";
	private String dfsbid = "";
	/**
	 * Starts as the string "-1"; toString prints it under the label monitorid.
	 */
	private String mid = "-1";

	private String requestHeaders = "";
	private boolean stackOverFlowError = false;

	private long   headcontentlength = 0;
	private boolean   regExStatus = false;
	private boolean   regExUnavailStatus = false;

	private String availableFailedString = "";
	private String unAvailableFailedString = "";

	/**
	 * Bound to JSON key "rt", the same key HTTPRequest.setResponseType writes into its config.
	 */
	@SerializedName("rt")
	private String responseType = "";

	// Custom Property
	private String propName = "";
	private String propValue = "";
	private String locationId = "";

	//web service
	private String xmlResponse = "";

	// Url Data collector
	@SerializedName("UrlXmlresponse")
	private String urlXmlResponse = "";

	// Transaction Data Collector
	private String   httpMessage = "";
	/**
	 * Starts as an empty list; setCookies may replace it with any list, including null.
	 */
	private List<Cookie>     cookies     = new ArrayList<Cookie>();
	/**
	 * authStatus is read from JSON key "authentication", the same label toString prints for it.
	 */
	@SerializedName("authentication")
	private String   authStatus  = "";
	
	//Dependent Resource measurement
	private String error = null;
    /**
     * Has no default bytes; getInputStream treats null as empty.
     */
    private byte[] data = null;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public int getErrorCode() {
		if(limitedresponse){
			return errorCode;
		}
		return errCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	/**
	 * Fills the code that getErrorCode returns once limitedresponse is false.
	 */
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrorMsg() {
		if(limitedresponse){
			return errorMsg;
		}
		return exErrorMessage;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	/**
	 * Fills the message that getErrorMsg returns once limitedresponse is false.
	 */
	public void setExErrorMessage(String exErrorMessage) {
		this.exErrorMessage = exErrorMessage;
	}

	public String getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(String responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public Properties getHeaderList() {
		return headerList;
	}

	public void setHeaderList(Properties headerList) {
		this.headerList = headerList;
	}
	/**
	 * Stores its argument directly. true keeps the error getters on errorCode and errorMsg; false
	 * switches them to errCode and exErrorMessage.
	 */
	public void setFullResponse(boolean limitedresponse) {
		this.limitedresponse = limitedresponse;
	}

	public int getAvailability() {
		return availability;
	}

	public void setAvailability(int availability) {
		this.availability = availability;
	}

	public boolean isTraceRouteRequired() {
		return isTraceRouteRequired;
	}

	public void setTraceRouteRequired(boolean isTraceRouteRequired) {
		this.isTraceRouteRequired = isTraceRouteRequired;
	}

	public long getResponsetime() {
		return responsetime;
	}

	public void setResponsetime(long responsetime) {
		this.responsetime = responsetime;
	}

	public long getDnstime() {
		return dnstime;
	}

	public void setDnstime(long dnstime) {
		this.dnstime = dnstime;
	}

	public long getConnectiontime() {
		return connectiontime;
	}

	public void setConnectiontime(long connectiontime) {
		this.connectiontime = connectiontime;
	}

	public long getFirstbytetime() {
		return firstbytetime;
	}

	public void setFirstbytetime(long firstbytetime) {
		this.firstbytetime = firstbytetime;
	}

	public long getLastbytetime() {
		return lastbytetime;
	}

	public void setLastbytetime(long lastbytetime) {
		this.lastbytetime = lastbytetime;
	}

	public long getRedirectiontime() {
		return redirectiontime;
	}

	public void setRedirectiontime(long redirectiontime) {
		this.redirectiontime = redirectiontime;
	}

	public long getDownloadtime() {
		return downloadtime;
	}

	public void setDownloadtime(long downloadtime) {
		this.downloadtime = downloadtime;
	}

	public String getRefererUrl() {
		return refererUrl;
	}

	public void setRefererUrl(String refererUrl) {
		this.refererUrl = refererUrl;
	}

	public String getResolvedip() {
		return resolvedip;
	}

	public void setResolvedip(String resolvedip) {
		this.resolvedip = resolvedip;
	}

	public String getDfsfp() {
		return dfsfp;
	}

	public void setDfsfp(String dfsfp) {
		this.dfsfp = dfsfp;
	}

	public String getDfsbid() {
		return dfsbid;
	}

	public void setDfsbid(String dfsbid) {
		this.dfsbid = dfsbid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(String requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public boolean isStackOverFlowError() {
		return stackOverFlowError;
	}

	public void setStackOverFlowError(boolean stackOverFlowError) {
		this.stackOverFlowError = stackOverFlowError;
	}

	public long getHeadcontentlength() {
		return headcontentlength;
	}

	public void setHeadcontentlength(long headcontentlength) {
		this.headcontentlength = headcontentlength;
	}

	public boolean isRegExStatus() {
		return regExStatus;
	}

	public void setRegExStatus(boolean regExStatus) {
		this.regExStatus = regExStatus;
	}

	public boolean isRegExUnavailStatus() {
		return regExUnavailStatus;
	}

	public void setRegExUnavailStatus(boolean regExUnavailStatus) {
		this.regExUnavailStatus = regExUnavailStatus;
	}

	public String getAvailableFailedString() {
		return availableFailedString;
	}

	public void setAvailableFailedString(String availableFailedString) {
		this.availableFailedString = availableFailedString;
	}

	public String getUnAvailableFailedString() {
		return unAvailableFailedString;
	}

	public void setUnAvailableFailedString(String unAvailableFailedString) {
		this.unAvailableFailedString = unAvailableFailedString;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropValue() {
		return propValue;
	}

	public void setPropValue(String propValue) {
		this.propValue = propValue;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public void setXmlResponse(String xmlResponse) {
		this.xmlResponse = xmlResponse;
	}

	public String getUrlXmlResponse() {
		return urlXmlResponse;
	}

	public void setUrlXmlResponse(String urlXmlResponse) {
		this.urlXmlResponse = urlXmlResponse;
	}

	public String getHttpMessage() {
		return httpMessage;
	}

	public void setHttpMessage(String httpMessage) {
		this.httpMessage = httpMessage;
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	public void setCookies(List<Cookie> cookies) {
		this.cookies = cookies;
	}

	public String getAuthStatus() {
		return authStatus;
	}

	public void setAuthStatus(String authStatus) {
		this.authStatus = authStatus;
	}
	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Each call returns a new stream at position 0, so readers do not share a position. Null data
	 * gives an empty stream. Otherwise ByteArrayInputStream reads the data array itself, so
	 * changes to that array before reading show up in what is read.
	 */
	public synchronized InputStream getInputStream() {
        byte[] toStream;
        
        if (data == null) {
            toStream = new byte[0];
        } else {
            toStream = data;
        }

        return new ByteArrayInputStream(toStream);
    }

	/**
	 * Builds one brace-wrapped text of "name: value," pairs in fixed order. Error code and message
	 * come through the getters, so they follow limitedresponse. Body, XML, cookie and header
	 * fields always print as ******, and error and data are not listed.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		sb
		.append("availability: " + getAvailability() + ",")
		.append("responseCode: " + getResponseCode() + ",")
		.append("responsetime: " + getResponsetime() + ",")
		.append("dnstime: " + getDnstime() + ",")
		.append("connectiontime: " + getConnectiontime() + ",")
		.append("firstbytetime: " + getFirstbytetime() + ",")
		.append("lastbytetime: " + getLastbytetime() + ",")
		.append("downloadtime: " + getDownloadtime() + ",")
		.append("errorCode: " + getErrorCode() + ",")
		.append("errorMsg: " + getErrorMsg() + ",")
		.append("responseType: " + getResponseType() + ",")
		.append("refererUrl: " + getRefererUrl() + ",")
		.append("resolvedip: " + getResolvedip() + ",")
		.append("headcontentlength: " + getHeadcontentlength() + ",")
		.append("isTraceRouteRequired: " + isTraceRouteRequired() + ",")
		.append("monitorid: " + getMid() + ",")
		.append("dfsfp: " + getDfsfp() + ",")
		.append("dfsbid: " + getDfsbid() + ",")
		.append("stackOverFlowError: " + isStackOverFlowError() + ",")
		.append("regExStatus: " + isRegExStatus() + ",")
		.append("regExUnavailStatus: " + isRegExUnavailStatus() + ",")
		.append("availableFailedString: " + getAvailableFailedString() + ",")
		.append("unAvailableFailedString: " + getUnAvailableFailedString() + ",")
		.append("propName: " + getPropName() + ",")
		.append("propValue: " + getPropValue() + ",")
		.append("locationId: " + getLocationId() + ",")
		.append("httpMessage: " + getHttpMessage() + ",")
		.append("authentication: " + getAuthStatus() + ",")
		.append("urlXmlResponse: ******,")
		.append("xmlResponse: ******,")
		.append("cookies: ******,")
		.append("requestHeaders: ******,")
		.append("responseHeaders: ******,")
		.append("headerList: ******,")
		.append("htmlresponse: ******")
		.append("}");					
		return sb.toString();
	}
}
