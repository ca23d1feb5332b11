/*
 * Extends the HTTP client context with per-request measurements: connection, SSL, first-byte,
 * last-byte, preface and redirection timestamps, accumulated wait time, byte counters with a
 * download cap, tried and failed IPs, server details and a string event timeline. Timestamps start
 * at -1, and each derived duration returns 0 unless both ends exceed 1000 and the end is later.
 * setHttpRequestSent clears the download counters, resetTimeMetricsForRequestRetry folds connect
 * and handshake time into the wait time before a retry, and reset clears the per-attempt state
 * plus four TLS and ALPN attributes.
 */
package com.calvodex.eum.url.httpclient5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.hc.client5.http.protocol.HttpClientContext;

public class HttpClientContextH5 extends HttpClientContext {
	
	/**
	 * Each timestamp is -1 until a caller sets it, and the duration getters treat any value of
	 * 1000 or less as unset.
	 */
	private long conStartTime,conEndTime,sslStartTime,sslEndTime,fbTime,lbTime;
	private long conPerfaceStartTime,conPerfaceEndTime,timeStampOfRequestSent,redirectionStartTime,redirectionEndTime;
	private long waitTime;
	/**
	 * triedIps and failedIpWithReason stay null until their first add and return to null on reset,
	 * so their getters can return null, while serverDetailsList is created once and never cleared.
	 */
	private ArrayList<String> triedIps;
	private LinkedList<String> serverDetailsList;
	private HashMap<String,String> failedIpWithReason;
	private boolean httpRequestSent;
	private long downloadLimit;
	/**
	 * The first counter grows only while consumption has started and the second only after a
	 * request was marked sent.
	 */
	private long bytesReadFromChannel,bytesReadForCurrentHttpReq;
	private boolean readContent;
	private boolean isDownloadNeedToRestrict;
	private boolean isConsumeProcessStarted;
	private ArrayList<String> timeline;
	private Logger logger;
	private boolean printLogs;
	private boolean printBasicLogs;
	
	/**
	 * Constructor
	 */
	public HttpClientContextH5() {
		conStartTime=-1;
		conEndTime=-1;
		sslStartTime=-1;
		sslEndTime=-1;
		fbTime=-1;
		lbTime=-1;
		conPerfaceStartTime=-1;
		conPerfaceEndTime=-1;
		timeStampOfRequestSent=-1;
		redirectionStartTime=-1;
		redirectionEndTime=-1;
		waitTime=0;
		triedIps=null;
		serverDetailsList=new LinkedList<>();
		failedIpWithReason=null;
		httpRequestSent=Boolean.FALSE;
			bytesReadFromChannel=0;
		bytesReadForCurrentHttpReq=0;
		// 52428800 bytes is 50 × 1024 × 1024, the default cap tested in
		// checkDownloadRestrictionNeeded.
		downloadLimit=52428800L;
		readContent=Boolean.TRUE;
		isDownloadNeedToRestrict=Boolean.FALSE;
		isConsumeProcessStarted=Boolean.FALSE;
		timeline=new ArrayList<>();
		logger=Logger.getLogger("URL");
		printLogs=Boolean.FALSE;
		printBasicLogs=true;
	}
	
	public long getConStartTime() {
		return conStartTime;
	}
	public void setConStartTime(long conStartTime) {
		this.conStartTime = conStartTime;
	}
	public long getConEndTime() {
		return conEndTime;
	}
	public void setConEndTime(long conEndTime) {
		this.conEndTime = conEndTime;
	}
	public long getSslStartTime() {
		return sslStartTime;
	}
	public void setSslStartTime(long sslStartTime) {
		this.sslStartTime = sslStartTime;
	}
	public long getSslEndTime() {
		return sslEndTime;
	}
	public void setSslEndTime(long sslEndTime) {
		this.sslEndTime = sslEndTime;
	}

	
	public long getFbTime() {
		return fbTime;
	}

	public void setFbTime(long fbTime) {
		this.fbTime = fbTime;
	}

	public long getLbTime() {
		return lbTime;
	}

	public void setLbTime(long lbTime) {
		this.lbTime = lbTime;
	}

	public long getConPerfaceStartTime() {
		return conPerfaceStartTime;
	}

	public void setConPerfaceStartTime(long conPerfaceStartTime) {
		this.conPerfaceStartTime = conPerfaceStartTime;
	}

	public long getConPerfaceEndTime() {
		return conPerfaceEndTime;
	}

	public void setConPerfaceEndTime(long conPerfaceEndTime) {
		this.conPerfaceEndTime = conPerfaceEndTime;
	}
	
	public long getRedirectionStartTime() {
		return redirectionStartTime;
	}

	public void setRedirectionStartTime(long redirectStartTime) {
		this.redirectionStartTime = redirectStartTime;
	}

	public long getRedirectionEndTime() {
		return redirectionEndTime;
	}

	public void setRedirectionEndTime(long redirectEndTime) {
		this.redirectionEndTime = redirectEndTime;
	}


	public long getConnectionTime() {
		// For example, start 2000 and end 2350 give 350, while end 1500, or a start still at -1,
		// gives 0.
		return (conStartTime>1000 && conEndTime>1000 && ((conEndTime-conStartTime)>0))?conEndTime-conStartTime:0;
	}

	public long getSSLHandShakeTime() {
		return (sslStartTime>1000 && sslEndTime>1000 && ((sslEndTime-sslStartTime)>0))?sslEndTime-sslStartTime:0;
	}
	
	public long getWaitTime() {
		return waitTime;
	}

	public void addWaitTime(long waitTime) {
		// Zero or negative amounts are ignored, so the total never decreases except through
		// resetWaitTime.
		if(waitTime>0){
			this.waitTime += waitTime;
		}
	}

	public void resetWaitTime(){
		this.waitTime = 0;
	}
	
	public long getRequestSentTimeStamp() {
		return timeStampOfRequestSent;
	}
	

	/**
	 * Time from the end of the SSL handshake (or of the connection, without SSL) to the first byte
	 */
	public long getTimeTookToReceiveFirstByte() {
		// Measured from the SSL end when a handshake was timed, else from the connection end, e.g.
		// SSL end 5000 and first byte 5200 give 200, with no check that either value was set.
		long time;
		if(getSSLHandShakeTime()>0) {
			time = fbTime - sslEndTime;
		}else {
			time = fbTime - conEndTime;
		}
		return time;
	}

	public long getDownloadTime() {
		return (fbTime>1000 && lbTime>1000 && ((lbTime-fbTime)>0) )?lbTime-fbTime:0;
	}
	

	public long getConnectionPerfaceTime() {
		return (conPerfaceStartTime>1000 && conPerfaceEndTime>1000 && ((conPerfaceEndTime-conPerfaceStartTime)>0))?conPerfaceEndTime-conPerfaceStartTime:0;
	}
	
	public void resetDownloadMetrics() {
		// fbTime is not cleared here, only the last-byte time and the counters.
		lbTime=-1;
		bytesReadFromChannel=0;
		bytesReadForCurrentHttpReq=0;
		isDownloadNeedToRestrict=Boolean.FALSE;
	}
	
	public boolean isHttpRequestSent() {
		return httpRequestSent;
	}

	public void setHttpRequestSent(boolean httpRequestSent) {
		this.httpRequestSent = httpRequestSent;
		// Every call, even with false, clears the download metrics and stamps the request time
		// with the current clock.
		resetDownloadMetrics();
		timeStampOfRequestSent=System.currentTimeMillis();
	}
	
	/**
	 * To know that, content is need to download from the server or not
	 */
	public boolean canReadContent() {
		return readContent;
	}

	public void setReadContent(boolean readContent) {
		this.readContent = readContent;
	}
	
	/**
	 * Configure downLoad limit
	 * @param downloadLimit
	 */
	public void setDownloadLimit(long downloadLimit) {
		this.downloadLimit = downloadLimit;
	}
	/**
	 * Read download limit value
	 */
	public long getDownloadLimit() {
		return downloadLimit;
	}
	
	
	/**
	 * Check whether download restriction needed or not
	 */
	private void checkDownloadRestrictionNeeded(){
		if(isConsumeProcessStarted){
			// With reading disabled, any counted read after consumption starts sets the flag;
			// otherwise it turns on once the total exceeds the limit, e.g. limit 100 and reads of
			// 60 then 50 give 110, so true.
			isDownloadNeedToRestrict=readContent?(bytesReadFromChannel>downloadLimit):Boolean.TRUE;
		}
	}
	
	/**
	 * Increase the number of bytes read
	 * @param read
	 */
	public void countToReadBytes(long read){
		// A read of -1 is not counted, and the restriction check runs between the two counters on
		// every call.
		if(isConsumeProcessStarted && read>-1){
			bytesReadFromChannel+=read;
		}
		checkDownloadRestrictionNeeded();
		if(httpRequestSent && read>-1){
			bytesReadForCurrentHttpReq+=read;
		}
		
	}
	/**
	 * Get bytes read from channel
	 */
	public long getBytesReadFromChannel(){
		return bytesReadFromChannel;
	}
	
	/**
	 * Get bytes read from for recent http request
	 */
	public long getBytesReadForCurrentHttpReq(){
		return bytesReadForCurrentHttpReq;
	}
	
	/**
	 * Check if download limit crossed,content consume should be stopped
	 */
	public boolean isDownloadNeedToRestrict(){
		return isDownloadNeedToRestrict;
	}
	
	public void setConsumeProcessStarted(boolean status){
		isConsumeProcessStarted=status;
	}
	
	public boolean isConsumeProcessStarted(){
		return isConsumeProcessStarted;
	}
	
	public void enableDebugLogs(Logger logger){
		// A null logger keeps the current one, which defaults to the "URL" logger.
		if(logger!=null){
			this.logger=logger;
		}
		printLogs=true;
		printBasicLogs=true;
	}
	
	/**
	 * To know if debugging is enabled
	 */
	public boolean isDebugEnabled(){
		return printLogs;
	}
	
	
	public Logger getDebugLogger(){
		return logger;
	}
	
	/**
	 * Disable basic logs
	 */
	public void disableBasicLogs(){
		printBasicLogs=false;
	}
	
	/**
	 * Check if basic logs are enabled
	 */
	public boolean isBasicLogsEnabled(){
		return printBasicLogs;
	}
	
	/**
	 * To store the Ip address been tried
	 * @param ip
	 */
	public void addTriedIp(String ip){
		// Null or empty addresses are ignored, while repeats are kept in order.
		if(ip==null||ip.isEmpty()){
			return;
		}else{
			if(triedIps==null){
				triedIps=new ArrayList<>();
			}
			triedIps.add(ip);
		}
	}
	
	/**
	 * Get IP address which are been tried
	 */
	public ArrayList<String> getTriedIps(){
		return triedIps;
	}
	
	/**
	 * To store server details
	 * @param serverDetails
	 */
	public void addServerDetails(String serverDetails){
		if(serverDetails==null||serverDetails.isEmpty()){
			return;
		}else{
			serverDetailsList.add(serverDetails);
		}
	}
	
	
	/**
	 * @param ip
	 * @param reason
	 * Add the Ip address which are been failed for address connection
	 */
	public void addFailedIp(String ip,String reason){
		if(ip==null||ip.isEmpty()||reason==null||reason.isEmpty()){
			return;
		}else{
			if(failedIpWithReason==null){
				failedIpWithReason=new HashMap<>();
			}
			// A repeated IP keeps only its latest reason.
			failedIpWithReason.put(ip,reason);
		}
	}
	
	/**
	 * return Ip's which are been failed
	 */
	public HashMap<String, String> getFailedIpsMap() {
		return failedIpWithReason;
	}
	
	
	/**
	 * Contains events and it time stamp
	 * @param timeStamp
	 * @param msgKey
	 * @param args
	 */
	public void addToEventTimeLine(long timeStamp,String msgKey,String...args) {
		// For example, timestamp 1000, key "k" and args "a","b" give "1000_sep_k_sep_a_asep_b";
		// with no args the record ends in "_sep_".
		timeline.add(timeStamp + "_sep_"+msgKey+"_sep_" + String.join("_asep_", args));
	}
	
	/**
	 * To add a set of events
	 * @param events
	 */
	public void addToEventTimeLine(List<String> events) {
		// Entries are added as given, without the timestamp and separator format.
		timeline.addAll(events);
	}
	
	/**
	 * Contains events and it time stamp, using the current time
	 * @param msgKey
	 * @param args
	 */
	public void addToEventTimeLine(String msgKey,String...args) {
		timeline.add(System.currentTimeMillis() + "_sep_"+msgKey+"_sep_" + String.join("_asep_", args));
	}
	
	public ArrayList<String> getEventTimeLine(){
		// The live list is returned, so callers' changes affect this context.
		return timeline;
	}
	
	/**
	 * Server details stored so far
	 */
	public List<String> getServerDetails(){
		return serverDetailsList;
	}
	
	/**
	 * Adds the connection and SSL handshake time to the wait time
	 * and resets those values for a request retry
	 */
	public void resetTimeMetricsForRequestRetry() {
		// Both durations are summed before their fields go back to -1; the first-byte and
		// last-byte times are left as they are.
		addWaitTime(getConnectionTime()+getSSLHandShakeTime());
		conStartTime=-1;
		conEndTime=-1;
		sslStartTime=-1;
		sslEndTime=-1;
	}
	
	public void reset() {
		// reset leaves the wait time, redirection times, request timestamp, download limit,
		// readContent, timeline, server details and log settings untouched.
		conStartTime=-1;
		conEndTime=-1;
		sslStartTime=-1;
		sslEndTime=-1;
		fbTime=-1;
		lbTime=-1;
		conPerfaceStartTime=-1;
		conPerfaceEndTime=-1;
		triedIps=null;
		failedIpWithReason=null;
		httpRequestSent=Boolean.FALSE;
		bytesReadFromChannel=0;
		bytesReadForCurrentHttpReq=0;
		isDownloadNeedToRestrict=Boolean.FALSE;
		isConsumeProcessStarted=Boolean.FALSE;
		// These four attributes are removed, but the "ALPN" list read by the request interceptor
		// stays.
		super.removeAttribute("cipherSuiteUsed");
		super.removeAttribute("protocolUsed");
		super.removeAttribute("ALPN_Requested");
		super.removeAttribute("ALPN_Negotiated");
	}
	
	@Override
	public String toString() {
		return "HttpClientContextH5 [conStartTime=" + conStartTime + ", conEndTime=" + conEndTime + ", sslStartTime="
				+ sslStartTime + ", sslEndTime=" + sslEndTime + ", fbTime=" + fbTime + ", lbTime=" + lbTime
				+ ", conPerfaceStartTime=" + conPerfaceStartTime + ", conPerfaceEndTime=" + conPerfaceEndTime
				+ ", timeStampOfRequestSent=" + timeStampOfRequestSent + ", redirectionStartTime="
				+ redirectionStartTime + ", redirectionEndTime=" + redirectionEndTime + ", waitTime=" + waitTime
				+ ", triedIps=" + triedIps + ", failedIpWithReason=" + failedIpWithReason + ", httpRequestSent="
				+ httpRequestSent + ", downloadLimit=" + downloadLimit + ", bytesReadFromChannel="
				+ bytesReadFromChannel + ", bytesReadForCurrentHttpReq=" + bytesReadForCurrentHttpReq + ", readContent="
				+ readContent + ", isDownloadNeedToRestrict=" + isDownloadNeedToRestrict + ", isConsumeProcessStarted="
				+ isConsumeProcessStarted + ", timeline=" + timeline + ", printLogs=" + printLogs + "]";
	}
	

}
