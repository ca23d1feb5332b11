/*
 * Runs one check of a WebSocket endpoint and reports the outcome as a map of string values that
 * includes an XML summary. startDatacollection loads the Hashtable config into fields, runs
 * doDataCollection and then builds the result in getResponseProps. doDataCollection opens a plain
 * or TLS socket, either directly or through an HTTP proxy, and times the TLS handshake. It then
 * hands the socket to the base client and times the upgrade, an optional ping/pong and an optional
 * payload exchange, and matches keywords or regexes against the received text. Callback methods
 * write the same timing, availability and error fields, and the collecting method waits for them
 * on CountDownLatch fields.
 */
package com.calvodex.eum.websocket.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import org.java_websocket.extensions.ExtensionRequestData;
import com.calvodex.eum.websocket.datacollection.utils.WebSocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebSocketEUMDataCollector extends WebSocketClient implements DiscoveryInterface {
	
	/**
	 * Result map returned to the caller; getResponseProps fills it after collection ends.
	 */
	private HashMap<String, Object> responsemap = new HashMap<String, Object>();
	/**
	 * 1 means the endpoint is up and 0 means it is down; any failing step sets 0, and onClose with
	 * a normal code can set 1 again.
	 */
	private int availability = 1;
	/**
	 * 0 means no error so far; each failure stores one of the Constants codes, and a later failure
	 * overwrites an earlier one.
	 */
	private int errorCode = 0;
	private String exceptionErrorMsg ="";
	private String xmlresponse = "";
	private boolean isDiscovery = false;
	
	/**
	 * Timing stamps in this class come from System.nanoTime and keep -1 until the event happens;
	 * getResponseProps computes a duration only when the end stamp is set.
	 */
	private long connection_start_time = -1;
	private long connection_end_time = -1;	
	private long connectionTime = -1;

	/**
	 * The ping/pong step runs only when this is false; onMessage sets it to true once a size or
	 * count limit closes the connection.
	 */
	private  Boolean ignorePingPong = true;
	private long responseTime = 0;
	
	private long ping_start = -1;
	private long ping_end = -1;
	private long pingTime = -1;
	
	/**
	 * Taken from the "resourceid" config key and used only in logs and output.
	 */
	private String monitorid = "-1";
	private int closeCode=-1;
	private HashMap<String, Object> config = new HashMap<String, Object>();
	/**
	 * Seconds by default; setProperties multiplies the configured value by 1000 before it is used
	 * as a socket read timeout.
	 */
	private int socketTimeout = 60;
	/**
	 * Connect and handshake timeout in milliseconds; setProperties reads it in seconds and
	 * converts it, so "30" becomes 30000.
	 */
	private int timeout = 15000;
	/**
	 * Seconds to wait for a pong after sendPing.
	 */
	private int pingPongTimeout = 10;	
	private long collectionTime = -1;	
	private String hostName;
	private String proxyHost = "";
	private int proxyPort = 80;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private SSLContext sslContext;
	private SSLSocketFactory secureSocketFactory;
	/**
	 * Counted down by onWebsocketPong; doDataCollection waits on it after sending a ping.
	 */
	private CountDownLatch latch;
	
	private long sslhandshake_start = -1;
	private long sslhandshake_end = -1;
	private long sslhandshakeTime = -1;
	
	private long wshandshake_start = -1;
	private long wshandshake_end = -1;
	private long wshandshakeTime = -1;
	/**
	 * Counted down by the TLS handshake listener once hostname verification has finished.
	 */
	private CountDownLatch ssllatch;
	private int port = 0;
	
	private boolean ignoreTrust = false;
	private HostnameVerifier hostnameVerifier;
	private boolean ignoreHostNameErrors = false;
	private SSLSession session;
	private SSLSocket sslsocket = null;
	private Socket socket = null;
	private Socket proxy= null;
	private boolean isProxyRequired = false;
	private int responsecode = -1;
	private String webSocketURL = "";
	private String protocol = null;
	private String sslProtocol = null;
	private String responseHeaders = "";
	private String requestHeaders = "";
	private SSLParameters sslparams = null;
	private Boolean useSNI = true;
	/**
	 * Becomes true before the single retry of a TLS handshake that failed with an
	 * unrecognized_name alert, so no further retry happens.
	 */
	private Boolean sniRetry = false;
	private Map<String,String> headersMap = new HashMap<String,String>();
	/**
	 * Separates a header name from its value inside each '#'-separated entry of the customHeaders
	 * config value.
	 */
	private String headersDelimitter = "_sep_";
	private Draft protocolDraft = new Draft_6455();
	private ArrayList<IProtocol> wsProtocols = new ArrayList<IProtocol>();
	private ArrayList<IExtension> extensionsList = new ArrayList<IExtension>();
 	private CountDownLatch payloadLatch;
 	/**
 	 * Seconds to wait for the first message after a payload is sent.
 	 */
 	private int payloadTimeout = 10;
	private String payload = "";
	private Boolean sendPayload = false;
	private String response="";
	private String availableMatchString="";
	private String unAvailableMatchString="";
	private String availableRegexMatching = "";
	private String unAvailableRegExMatching = "";
	private ArrayList<String> availableMatchStrings = new ArrayList<String>();
	private ArrayList<String> unAvailableMatchStrings =  new ArrayList<String>();
	/**
	 * Points to whichever list, available or unavailable, the current string check is using.
	 */
	private ArrayList<String> matchStrings = new ArrayList<String>();
	
	private boolean isCaseSensitive = false;
	/**
	 * Each alert type is copied into keyword_status when its check fails.
	 */
	private int availabilityContentStatusAlertType = 2;
	private int unAvailabilityContentStatusAlertType = 2;
	private int availabilityRegexAlertType = 2;
	private int unAvailabilityRegexAlertType = 2;
	private boolean isRegExConfigured = false;
	private boolean isRegExUnavailableConfigured = false;
	private boolean isAvailabilityStringConfigured = false;
	private boolean isUnAvailabilityStringConfigured = false;
	private String availableFailedString ="";
	private String unAvailableFailedString ="";
	/**
	 * 1 means every content check passed; a failing check replaces it with its alert type, and a
	 * later failing check overwrites an earlier one because only a status of 0 is protected.
	 */
	private int keyword_status = 1;
	private boolean regExStatus = false;
	/**
	 * onMessage closes the connection once this many messages have arrived.
	 */
	private int max_message_count=100;
	private int messageCount =0;
	/**
	 * Limit on the length, in characters, of all received text joined together; the default 524288
	 * equals 512 × 1024.
	 */
	public long max_message_size=524288;
	
	private long dataCollectionStartTime = -1;
	private String failedString;
	
	/**
	 * Runs the three phases in order: load config, collect, build the result. An exception in any
	 * of them, for example a NumberFormatException from a numeric config value, is only logged. If
	 * setProperties throws, the later phases never run and the returned map is still empty.
	 */
	public HashMap startDatacollection(Hashtable config) {
		try {
			setProperties(config);

			doDataCollection();

			getResponseProps();
		} catch (Exception ex) {
			EUMLog.log("[WebSocketEUMDataCollector][startDatacollection] Exception in startDatacollection for the monitor "+monitorid
							+" : Msg(" + errorCode + ")=" + exceptionErrorMsg);
		}
		return responsemap;
	}
	
	/**
	 * Same as a normal collection except that isDiscovery is set, which adds an "isDiscovery"
	 * value of true and a discovery attribute to the XML.
	 */
	public HashMap discover(Hashtable props) {
		this.isDiscovery = true;
		return startDatacollection(props);
   }
	
	/**
	 * Runs the connection steps in sequence and records failures in availability, errorCode and
	 * exceptionErrorMsg instead of throwing. Any step that fails and returns early still passes
	 * through the finally block, which closes the sockets.
	 */
	public void doDataCollection() throws JSONException  {
		dataCollectionStartTime = System.currentTimeMillis();
		EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Data collection stared for the WebSocket monitor with the monitor ID "+monitorid+" at "+new Date(dataCollectionStartTime));
		try {
			// A malformed URL throws here and ends in the outer catch as DC_CONNECT_ERR.
			uri = new URI(webSocketURL);
			hostName = uri.getHost();
			// The draft has to be built before initializeWebSocketClient, which passes
			// protocolDraft to the base client.
			initProtocolDraft(extensionsList.size() > 0 ? Boolean.TRUE : Boolean.FALSE);
			initializeWebSocketClient();
			port = WebSocketUtil.getPort(uri);			
			// A fresh latch for each run, so a pong from an earlier run cannot release the wait.
			latch = new CountDownLatch(1);
			protocol = uri.getScheme();
					
			if(WebSocketUtil.isSecuredProtocol(protocol)) { 
				try {
					// The context is built only for secure schemes; plain sockets never need it.
					sslContext = getSSLContext();
				}catch(Exception e) {
					availability=0;
					errorCode = Constants.SSL_CONNECT_ERR;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocletEUMDataCollector][doDataCollection] Exception in getting SSLContenxt for the monitor ID "+monitorid+": Msg(" + errorCode + ")="+ exceptionErrorMsg);
					return;
				}

				secureSocketFactory = sslContext.getSocketFactory();
			}

			// The socket is opened here only on the first pass; sniRetry is already true when the
			// retry calls this method again.
			if(!sniRetry) {				
				connectToHost(hostName);
			} 
			
			if(WebSocketUtil.isSecuredProtocol(protocol)) {				
				// An empty value means automatic negotiation, because setProperties turns "Auto"
				// into "".
				if(!sslProtocol.isEmpty()) {
					try{
						sslsocket.setEnabledProtocols(new String[] { sslProtocol });
					}catch(Exception e) {
						errorCode = Constants.SSL_PROTOCOL_NOT_SUPPORTED;
						availability =0;
						exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
						EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] : Exception in specifying protocol for the SSLSocket : Msg ("+ errorCode+") = "+ exceptionErrorMsg);
						return;
					}
				}
				
				// The listener records when the handshake ends, checks that the certificate
				// matches the host unless hostname errors are ignored, and releases ssllatch. A
				// mismatch sets availability to 0, and the check after the handshake then stops
				// the run.
				sslsocket.addHandshakeCompletedListener(event -> {
						sslhandshake_end = System.nanoTime();
						EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] SSLHandshake completed for the monitor ID "+monitorid+" at "+new Date(WebSocketUtil.getMilliseconds(sslhandshake_end)));
						try{
							if (!ignoreHostNameErrors) {
								EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Hostname verification started for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
								hostnameVerifier = new DefaultHostnameVerifier();
								boolean isHostNameMatched = hostnameVerifier.verify(hostName, event.getSession());
								
								if (isHostNameMatched == false) {
									errorCode = Constants.SSL_HOST_NAME_VERIFY_FAILED;										
									availability=0;
									exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
								}
								
								EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Hostname verification completed for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
								JSONObject fields = new JSONObject();
								fields.put("hostname", hostName);
							}
						}catch(Exception e) {
							EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in Hostname verification for the monitor ID "+monitorid+" : Msg(" + errorCode + ")="+ exceptionErrorMsg);
							e.printStackTrace();
						}				
						ssllatch.countDown();					
				});
				
				setSocket(sslsocket);
				// The latch is created after the listener is added but before startHandshake, so
				// it exists when the listener counts it down.
				ssllatch = new CountDownLatch(1);
				sslhandshake_start = System.nanoTime();
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] SSLHandshake started for the monitor ID "+monitorid+" at "+new Date(WebSocketUtil.getMilliseconds(sslhandshake_start)));	
				
				String handshakeErrorMsg = "";
				try {
					// startHandshake blocks until the handshake is done, but the listener can
					// still be running, so the wait of up to timeout milliseconds lets hostname
					// verification finish before availability is read.
					sslsocket.startHandshake();
					session = sslsocket.getSession();				
					ssllatch.await(timeout, TimeUnit.MILLISECONDS);
				} catch (Exception ex) {
					String errorMessage = Util.trim(ex.getMessage());				
					handshakeErrorMsg = errorMessage;
					// The failure is classified by text in the exception message; a message
					// matching neither phrase becomes the generic SSL_HANDSHAKE_FAILED.
					if (errorMessage.contains("validity check failed")) {
						errorCode = Constants.SSL_CERT_EXPIRED;
					} else if (errorMessage.contains("unable to find valid certification path to requested target")) {
						errorCode = Constants.SSL_CERT_UNTRUSTED;
					} else {
						errorCode = Constants.SSL_HANDSHAKE_FAILED;
					}
					availability = 0;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in SSLHandshake for the monitor ID "+monitorid+" : Msg(" + errorCode + ")="+ exceptionErrorMsg);
					ex.printStackTrace();
				}
				
				// Reached after a handshake exception or a hostname mismatch; in both cases the
				// WebSocket connection is never attempted.
				if (availability == 0) {
					
					// Retries only once, only for the generic handshake failure, and only when the
					// message ends with "unrecognized_name". The SNI setting is flipped, the
					// sockets are closed, per-attempt state is reset and the whole collection runs
					// again. The first attempt's return then follows.
					if(!sniRetry && errorCode == Constants.SSL_HANDSHAKE_FAILED && handshakeErrorMsg.endsWith("unrecognized_name")) {
						useSNI = !useSNI;
						sniRetry = true;					
						EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Retrying the SSL Handshake with SNI for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
						closeSocket();
						clearSocket();						
						resetValues();
						doDataCollection();						
					}	
			
					return;
				}
								
				String[] enabledProtocolsList = sslsocket.getEnabledProtocols();
				StringBuilder enabledProtocols = new StringBuilder();
				for (String protocolType : enabledProtocolsList) {
					if(enabledProtocols.length() > 0){
						enabledProtocols.append(" | ");
					}
					enabledProtocols.append(protocolType);
				}
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] SSLProtocols enabled for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis())+" : "+enabledProtocols);
				// Replaces the configured protocol with the one actually negotiated, which onOpen
				// reports.
				sslProtocol = session.getProtocol();
			} else {
				
				setSocket(socket);
			}
			
			EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Socket created for the monitor ID "+monitorid+". Connection initiated to WebSocket endpoint");		
			// The start stamp is taken after TCP connect and TLS, so connectionTime covers only
			// the WebSocket opening step.
			connection_start_time = System.nanoTime();
			
			try {				
				connectBlocking(timeout,TimeUnit.MILLISECONDS);
				// onOpen sets connection_end_time. If it is still -1 and no callback has recorded
				// an error, the connection is treated as timed out. Any exception in this block
				// overwrites errorCode with DC_CONNECT_ERR.
				if(connection_end_time < 0 && errorCode == 0) 
					throw new Exception("Connection timed out");
				
			}catch(Exception e) {
				availability = 0;
				errorCode = Constants.DC_CONNECT_ERR;
				exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in connectBlocking for the monitor ID "+monitorid+" : Msg("+errorCode+")="+exceptionErrorMsg);
				e.printStackTrace();
			}
			
			if(!this.ignorePingPong) {
				try {
					ping_start = System.nanoTime();
					// The pong callback sets ping_end and releases latch; if no pong arrives
					// within pingPongTimeout seconds, ping_end stays -1 and the run reports a pong
					// timeout.
					sendPing();
					latch.await(pingPongTimeout, TimeUnit.SECONDS);			
				}catch(WebsocketNotConnectedException e) {
					availability=0;
					errorCode = Constants.DC_WS_PING_NOT_REACHED;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in sendPing for the monitor ID "+monitorid+" : Msg("+this.errorCode+")="+exceptionErrorMsg);
					return;
				}catch(Exception e) {
					availability=0;
					errorCode = Constants.DC_WS_PING_FAILURE;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in sendPing for the monitor ID "+monitorid+" : Msg("+this.errorCode+")="+exceptionErrorMsg);
					return;
				}
				
				if(ping_end<0) {
					availability=0;
					errorCode = Constants.DC_WS_PONG_TIMEOUT;				  
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Reached ping timeout for the monitor "+monitorid);
				}
			}
			// sendPayload catches its own exceptions, so the failures are usually recorded there.
			if(sendPayload) {
				try {					
					sendPayload(payload);
				}catch(WebsocketNotConnectedException e) {
					availability=0;
					errorCode = Constants.DC_WS_PAYLOAD_NOT_REACHED;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Connection closed while sending payload for the monitor ID "+monitorid+" : Msg("+errorCode+")="+exceptionErrorMsg);				
				}catch(Exception e) {
					availability=0;
					errorCode = Constants.DC_WS_PAYLOAD_FAILURE;
					exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
					EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in sendPayload for the monitor ID "+monitorid+" : Msg("+errorCode+")="+exceptionErrorMsg);					
				}
			}
			
			// Content checks run only on a connection that is still up; a failing check changes
			// keyword_status and failedString, not availability.
			if(availability == 1){
				doAvailabilityCheck();
				doUnAvailabilityCheck();
				doRegExCheck();
			}			
			// Closes the WebSocket first and then the underlying socket; the socket state is
			// logged and closed again if it is still open.
			closeBlocking();
			closeSocket();
			if(getSocket().isClosed()) {
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] WebSocket Connection closed for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
			} else {
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] WebSocket Connection not closed for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
				closeSocket();
			}
		} catch (Exception e) {
			EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in doDataCollection "+Util.getStackTrace(e));
			availability =0;
			// An unresolvable host reaches this catch from connectToHost and gets its own error
			// code; every other exception is reported as a connect error.
			if(e instanceof UnknownHostException) {
				errorCode = Constants.DC_UNKOWNHOST_ERR;				
			} else {
				errorCode = Constants.DC_CONNECT_ERR;
			}
			exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
		}
		finally {			 
			try {
				// Closes every socket this run may have opened, whichever path ended it, and
				// invalidates the TLS session so it is not reused.
				if(socket != null && !socket.isClosed()) {
					socket.close();
				}
				if(proxy != null && !proxy.isClosed()) {
					proxy.close();
				}
				if(sslsocket != null && !sslsocket.isClosed()) {
					sslsocket.close();
				}
				if(session != null && session.isValid()) {
					session.invalidate();
				}
				// Logs if either half of the base client's socket is still open before that socket
				// is closed.
				if (getSocket() != null && !getSocket().isClosed()) {
				    if (!getSocket().isInputShutdown()) {
						EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Read half of the connection is not shutdown for the monitor ID " + monitorid);
				    }
				    if (!getSocket().isOutputShutdown()) {
						EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Write half of the connection is not shutdown for the monitor ID " + monitorid);
				    }
				    closeSocket();
				}
				
			}catch(IOException e) {
				EUMLog.log("[WebSocketEUMDataCollector][doDataCollection] Exception in closing the socket for the monitor ID "+monitorid);
			}
		}
	}
	
	/**
	 * Copies config values into fields; a key that is missing keeps the field's current value as
	 * its default. Numeric values are parsed without a guard, so a non-numeric value throws out to
	 * startDatacollection.
	 */
	private void setProperties(Hashtable config) {
		this.monitorid = Util.getProperty(config, "resourceid", this.monitorid+"");
		this.collectionTime = Long.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis()+""));
		isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(isProxyRequired)));
		if(isProxyRequired) {
			// Proxy settings come from a nested Properties object under "proxyprop"; if it is
			// absent, the proxy defaults stay in place.
			Properties proxyProps = config.get("proxyprop") != null ? (Properties)config.get("proxyprop") : new Properties();
			this.proxyHost = Util.getProperty(proxyProps, "host", this.proxyHost);
			this.proxyPort = Integer.parseInt(Util.getProperty(proxyProps, "port", this.proxyPort+""));
			this.proxyUsername = Util.getProperty(proxyProps, "username", this.proxyUsername);
			this.proxyPassword = Util.getProperty(proxyProps, "password", this.proxyPassword);
		}
	
		this.timeout = (Integer.parseInt(Util.getProperty(config, "timeout", this.timeout+""))*1000);		
		this.pingPongTimeout = Integer.parseInt(Util.getProperty(config, "ppt", this.pingPongTimeout+""));
		this.socketTimeout = (Integer.parseInt(Util.getProperty(config, "sotimeout", this.socketTimeout+""))*1000);
		// When "trustCheck" is true, getSSLContext installs WebSocketUtil.DEFAULT_TRUST_MANAGER
		// instead of the platform's default trust managers.
		this.ignoreTrust = Boolean.valueOf(Util.getProperty(config, "trustCheck", String.valueOf(ignoreTrust)));
		this.ignoreHostNameErrors = Boolean.valueOf(Util.getProperty(config, "ignoreHostNameError", String.valueOf(ignoreHostNameErrors)));
		this.webSocketURL = Util.getProperty(config, "WebSocketURL", "");
		this.sslProtocol = Util.getProperty(config, "protocol", "");		
		if(this.sslProtocol.equals("Auto")) {
			this.sslProtocol = "";
		}
		this.useSNI = Boolean.valueOf(Util.getProperty(config, "use_sni", String.valueOf(useSNI)));
		
		// Entries are separated by '#', and each name and value by "_sep_". For example,
		// "X-Id_sep_42#Sec-WebSocket-Protocol_sep_chat,v2" adds header X-Id: 42 and the
		// subprotocols chat and v2. An entry that does not split into exactly two parts, or that
		// has a blank name or value, is dropped.
		if(StringUtils.isNotBlank((String) config.get("customHeaders"))) {
		String customHeaders = (String) config.get("customHeaders");
		String headers[] = customHeaders.split("#");
		
		for(String header: headers) {
			String headerKeyValue[] = header.split(headersDelimitter);			
			if(headerKeyValue.length == 2) {
				String headerName = headerKeyValue[0];
				String headerValue = headerKeyValue[1];
				if(headerName != null && headerValue != null && headerName.trim().length() > 0 && headerValue.trim().length() > 0) {
					// matches() with a literal pattern needs the whole name to match exactly,
					// including case, so a name that differs only in case becomes an ordinary
					// header.
					if(headerName.matches("Sec-WebSocket-Protocol")) {
						String protocols[] = headerValue.split(",");
						addToWsProtocolsList(protocols);
					}else if(headerName.matches("Sec-WebSocket-Extension")) {
							String extensions[] = headerValue.split(",");
						addToWsExtensionsList(extensions);
					}
					else {
						headersMap.put(headerName,headerValue);
						}
				}
			}
		}
    	}
		// A payload made only of whitespace passes the check, trims to empty and leaves
		// sendPayload unchanged.
		if(config.get("payLoad") != null && !"".equals(config.get("payLoad"))) {
		this.payload = ((String)config.get("payLoad")).trim();
		this.sendPayload =  !payload.isEmpty() ? true : sendPayload;
		this.payloadTimeout = Integer.parseInt(Util.getProperty(config, "pt", this.payloadTimeout+""));
		}
		this.max_message_size=config.get("max_msg_size") != null ? Long.parseLong(Util.getProperty(config, "max_msg_size", this.max_message_size+"")) : this.max_message_size;
        this.max_message_count=Integer.parseInt(Util.getProperty(config, "max_msg_count", this.max_message_count+""));
        this.isCaseSensitive = Boolean.parseBoolean(Util.getProperty(config, "isCaseSensitive", String.valueOf(isCaseSensitive)));
        // When "isRegEx" is "true" in any case, "contains" and "notContain" are treated as regular
        // expressions; otherwise they are split by Util.getStrings into lists of plain keywords.
        if((String) config.get("isRegEx") != null && "True".equalsIgnoreCase((String) config.get("isRegEx"))) {
        	this.availableRegexMatching = Util.getProperty(config, "contains", availableRegexMatching);
        	isRegExConfigured = this.availableRegexMatching.length() > 0;        
        	this.unAvailableRegExMatching = Util.getProperty(config, "notContain", unAvailableRegExMatching);
        	isRegExUnavailableConfigured = this.unAvailableRegExMatching.length() > 0;
            }
            else {        
            this.availableMatchString = Util.getProperty(config, "contains", availableMatchString);
            isAvailabilityStringConfigured = this.availableMatchString.length() > 0;
		    if(isAvailabilityStringConfigured) {
				availableMatchStrings = Util.getStrings(this.availableMatchString);
			}				
            this.unAvailableMatchString = Util.getProperty(config, "notContain", unAvailableMatchString);
            isUnAvailabilityStringConfigured = this.unAvailableMatchString.length() > 0;
            if(isUnAvailabilityStringConfigured) {
				unAvailableMatchStrings = Util.getStrings(this.unAvailableMatchString);
		    }			
	    }
		
		String credentialType = (String)config.get("CredentialDetails");
		String basicUserName = (String)config.get("UserName");
		String basicPassword= (String)config.get("Password");
		// WEBTOKEN reads a JSON AuthRequestParam with a header "name" and an optional "value"
		// template. For example, a value of "Token ${WebToken}" becomes "Token <token>", and with
		// no value the header is "Bearer <token>". The header name is also written back into the
		// caller's config as a sensitive parameter.
		if("WEBTOKEN".equalsIgnoreCase(credentialType)) {
			String AuthRequestParam = (String)config.get("AuthRequestParam");

			if(StringUtils.isNotEmpty(AuthRequestParam)) {
				JSONObject authReqParams = new JSONObject(AuthRequestParam);			
				String webToken = (String) config.get("WEBTOKEN");
				String headerName = authReqParams.getString("name");
				String webTokenVal = authReqParams.optString("value", null) != null ? authReqParams.optString("value", null).replace("${WebToken}", webToken) : "Bearer "+webToken;
				headersMap.put(headerName,webTokenVal);
				config.put("sensitiveParamNames",new String[] {headerName});
				config.put("sensitiveHeaderNames",new String[] {"Referer"});
			}
			else {
				EUMLog.log("[WebSocketEUMDataCollector][setProperties] WEBTOKEN configuration is missing required parameter: AuthRequestParam for the monitor - "+monitorid);
			}

		}
		else if("OAUTH".equalsIgnoreCase(credentialType)) {
			String oauthHeaderRequestParam = (String) config.get("RequestParams");

			String accessToken = (String) config.get("AccessToken");

			if(StringUtils.isNotEmpty(oauthHeaderRequestParam) && StringUtils.isNotEmpty(accessToken)) {
				// For "Authorization: Bearer ${access.token}", the first word without its colon
				// gives the header name "Authorization", and the value becomes "Bearer <token>".
				// Only the literal prefix "Authorization: " is removed from the value, and a blank
				// result falls back to "Bearer <token>".
				String[] parts = oauthHeaderRequestParam.split(" ");

				String headerName = parts.length > 0 ? StringUtils.removeEnd(parts[0], ":") : "Authorization";

				String tokenPart = oauthHeaderRequestParam.replaceFirst("Authorization: ", "");
				String headerValue = tokenPart.replace("${access.token}", accessToken);

				if (StringUtils.isBlank(headerValue)) {
					headerValue = "Bearer " + accessToken;
				}

				headersMap.put(headerName, headerValue);
			}
			else {
				EUMLog.log("[WebSocketEUMDataCollector][setProperties] OAuth configuration is missing required parameters: RequestParams or AccessToken for the monitor - "+monitorid);
			}
		}
		else {
			// Basic authentication is added only when neither the user name nor the password is
			// empty; the bytes use the platform default charset.
			if(basicUserName != null && basicPassword != null && !basicUserName.isEmpty() && !basicPassword.isEmpty()) {
				String basicAuth = Base64.getEncoder().encodeToString((basicUserName + ":" + basicPassword).getBytes());
				headersMap.put("Authorization", "Basic " + basicAuth);
			}
		}
	}
	
	/**
	 * A non-empty result from Util.doStringAvailabilityCheck is treated as the keywords that are
	 * missing from the joined response text.
	 */
	private void doAvailabilityCheck(){
		if(isAvailabilityStringConfigured && response != null && this.availability == 1) {
			try{
				matchStrings= availableMatchStrings;
				availableFailedString=Util.doStringAvailabilityCheck(response,matchStrings,this.isCaseSensitive,true);
				if(!availableFailedString.isEmpty()) {
					EUMLog.log("[WebSocketEUMDataCollector][doAvailabilityCheck] Available Failed String : \""+availableFailedString);
					if(keyword_status != 0) {
					   this.keyword_status = availabilityContentStatusAlertType;
					   failedString = availableFailedString+" is not present in the response";
					}
				}
			}catch(Exception e) {
				EUMLog.log("[WebSocketEUMDataCollector][doAvailabilityCheck] Exception in doAvailabilityCheck for the monitor ID "+monitorid+" : Msg(" + errorCode + ")="+ exceptionErrorMsg);
				this.regExStatus = false;
			}
		}
	}
	
	/**
	 * Same flow as doAvailabilityCheck, with the last argument false, so a non-empty result names
	 * keywords that were found but should be absent.
	 */
	private void doUnAvailabilityCheck(){
		if(isUnAvailabilityStringConfigured && response != null && this.availability == 1) {
			try{
				matchStrings= unAvailableMatchStrings;
				unAvailableFailedString=Util.doStringAvailabilityCheck(response,matchStrings,this.isCaseSensitive,false);
				if(!unAvailableFailedString.isEmpty()) {
					EUMLog.log("[WebSocketEUMDataCollector][doUnAvailabilityCheck] Un Available Failed String : \""+unAvailableFailedString);
					if(keyword_status != 0) {
						this.keyword_status = unAvailabilityContentStatusAlertType;
						failedString = unAvailableFailedString+" is present in the response";
					}
				}
			}catch(Exception e) {
				EUMLog.log("[WebSocketEUMDataCollector][doUnAvailabilityCheck] Exception in doUnAvailabilityCheck for the monitor ID "+monitorid+" : Msg(" + errorCode + ")="+ exceptionErrorMsg);
				this.regExStatus = false ;
			}
		}
	}

	/**
	 * Runs the "contains" regex and then the "notContain" regex. Each writes regExStatus, so after
	 * both run it holds only the second result. An exception in either one sets it to false.
	 */
	private void doRegExCheck(){
		try{
			if(isRegExConfigured && response != null && this.availability == 1) {
				regExStatus = Util.doRegExCheck(availableRegexMatching, response);
				if(!regExStatus){
					EUMLog.log("[WebSocketEUMDataCollector][doRegExCheck] The given regular Expression - "+"\""+availableRegexMatching+"\""+" doesn't matches");
					if(keyword_status != 0) {
						this.keyword_status = availabilityRegexAlertType;
						failedString = availableRegexMatching+" is not present in the response";
					}
				}
			}
			if(isRegExUnavailableConfigured && response != null && this.availability == 1) {
				regExStatus = Util.doRegExCheck(unAvailableRegExMatching, response);
				if(regExStatus){
					EUMLog.log("[WebSocketEUMDataCollector][doRegExCheck] The given regular Expression - "+"\""+unAvailableRegExMatching+"\""+" Matches in the response");
					if(keyword_status != 0) {
						this.keyword_status = unAvailabilityRegexAlertType;
						failedString = unAvailableRegExMatching+" is present in the response";
					}
				}
			}
		}catch(Exception e) {
			EUMLog.log("[WebSocketEUMDataCollector][doRegExCheck] Exception in doRegExCheck for the monitor ID "+monitorid+" : Msg(" + errorCode + ")="+ exceptionErrorMsg);
			this.regExStatus = false;
		}
	}
	
	/**
	 * Each comma-separated name becomes a subprotocol offered in the draft; names are not trimmed.
	 */
	private void addToWsProtocolsList(String[] protocols) {
		for(String protocol: protocols) {
			wsProtocols.add(new Protocol(protocol));
		}
	}
	
	/**
	 * Each comma-separated value is parsed as an extension request and wrapped in a
	 * WebSocketCustomExtensions object for the draft.
	 */
	private void addToWsExtensionsList(String[] extensions) {
		for(String extension: extensions) {
			ExtensionRequestData extReqData = ExtensionRequestData.parseExtensionRequest(extension);
			WebSocketCustomExtensions wsExtension = new WebSocketCustomExtensions();
			wsExtension.setExtensionRequestData(extReqData);
			this.extensionsList.add(wsExtension);
		}
	} 
	
	/**
	 * Picks the Draft_6455 constructor by what is configured: an empty extension list when only
	 * subprotocols are set, the extensions alone when there are no subprotocols, or both.
	 */
	private void initProtocolDraft(Boolean isExtensionsConfigured) { 
		if(!isExtensionsConfigured) {
			this.protocolDraft = wsProtocols.size() > 0 ? new Draft_6455(Collections.emptyList(),wsProtocols) : new Draft_6455(); 
		} else {
			this.protocolDraft = wsProtocols.size() > 0 ? new Draft_6455(extensionsList,wsProtocols) : new Draft_6455(extensionsList) ;
		}
	}		
	/**
	 * Passes the custom headers only when at least one was configured.
	 */
	private void initializeWebSocketClient() {		
		if(headersMap.size() > 0) {
			initWebSocketClient(this.uri,protocolDraft,headersMap,this.timeout,65536);
		} else {
			initWebSocketClient(this.uri,protocolDraft,this.timeout,65536);
		}
	}	
	
	/**
	 * Builds a TLS context with default key managers and, when SNI is on, prepares SSL parameters
	 * that name the host. connectToHost applies these parameters to the socket only when useSNI is
	 * true, so sslparams stays null when SNI is off. An empty host name gives an empty list of
	 * server names.
	 */
	private SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sc = SSLContext.getInstance("TLS");
		if(ignoreTrust) {
			sc.init(null, new TrustManager[]{WebSocketUtil.DEFAULT_TRUST_MANAGER}, null);
		}else {
			sc.init(null, null, null);
		}
		
		if(useSNI) {
			List<SNIServerName> sniHostNames = new ArrayList<SNIServerName>();
			if(!hostName.isEmpty()) {
				sniHostNames.add(new SNIHostName(hostName));
			}
			this.sslparams = sc.getSupportedSSLParameters();
			sslparams.setServerNames(sniHostNames);
		}
		return sc;
	}
	
	/**
	 * Clears per-attempt results, timings and sockets before the SNI retry. Config fields,
	 * received text, the message count, content-check results, useSNI and sniRetry are kept.
	 * hostName is cleared here, and doDataCollection takes it from the URI again.
	 */
	private void resetValues() {
		this.responsemap = new HashMap<String, Object>();
		this.availability = 1;
		this.errorCode = 0;
		this.exceptionErrorMsg = "";
		this.xmlresponse = "";
		this.connection_start_time = -1;
		this.connection_end_time = -1;	
		this.connectionTime = -1;
		this.responseTime = 0;
		this.hostName = "";
		
		this.sslhandshake_start = -1;
		this.sslhandshake_end = -1;
		this.sslhandshakeTime = -1;
		
		this.wshandshake_start = -1;
		this.wshandshake_end = -1;
		this.wshandshakeTime = -1;
		
		this.ping_start = -1;
		this.ping_end = -1;
		this.pingTime = -1;
		
		this.sslsocket = null;
		this.socket = null;
		this.proxy= null;
		this.responsecode = -1;
		this.dataCollectionStartTime = -1;
		this.protocol = null;
		this.responseHeaders = "";
		this.requestHeaders = "";
		this.sslparams = null;
	}
		
	/**
	 * A new latch is created before sending so that onMessage can release it. The call waits up to
	 * payloadTimeout seconds for the first message and then returns whether or not one arrived.
	 * Nothing is sent if the socket is already closed.
	 */
	public void sendPayload(String payload) {
	    payloadLatch = new  CountDownLatch(1) ;
		try {
			if(!getSocket().isClosed()) {
				EUMLog.log("[WebSocketEUMDataCollector][sendPayload] Sending payload for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
				send(payload);
				payloadLatch.await(payloadTimeout, TimeUnit.SECONDS);	
			}
		} catch(WebsocketNotConnectedException e) {
			availability=0;
			errorCode = Constants.DC_WS_PAYLOAD_NOT_REACHED;
			exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
			EUMLog.log("[WebSocketEUMDataCollector][sendPayload] Exception in sendPayload for the monitor ID "+monitorid+" : Msg("+errorCode+")="+exceptionErrorMsg);				
		} catch(Exception e) {
			availability=0;
			errorCode = Constants.DC_WS_PAYLOAD_FAILURE;
			exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
			EUMLog.log("[WebSocketEUMDataCollector][sendPayload] Exception in sendPayload for the monitor ID "+monitorid+" : Msg("+errorCode+")="+exceptionErrorMsg);	
		}
	}
	
    @Override
    public void onOpen(ServerHandshake handshakeData) {
        // This stamp marks the end of connectionTime; doDataCollection also uses it to tell an
        // open connection from a timeout.
        connection_end_time = System.nanoTime();
        EUMLog.log("[WebSocketEUMDataCollector][onOpen] Connection established to the host "+hostName+" at "+new Date(WebSocketUtil.getMilliseconds(connection_end_time)));
        // Plain ws:// connections have no SSL session to report
        if (session != null) {
        try {
			JSONObject fields = new JSONObject();
			fields.put("sslprotocol", sslProtocol);
			fields.put("ciphersuite", session.getCipherSuite());
			EUMLog.log("[WebSocketEUMDataCollector][onOpen] SSL Protocol and Cipher suite for the monitor ID "+monitorid+" : " + fields );
		} catch (JSONException e) {
			EUMLog.log("[WebSocketEUMDataCollector][onOpen] Exception in getting SSL Protocol and Cipher suite for the monitor ID "+monitorid+" : "+Util.getStackTrace(e));
		}
        }
        responsecode = handshakeData.getHttpStatus();
    }

    /**
     * Every text message is appended to the response that the content checks read. Either limit
     * closes the socket: for example, with the default count of 100, the 100th message triggers
     * the close. It also sets ignorePingPong so that a later ping step is skipped.
     */
    @Override
    public void onMessage(String message) {
		response= response + message;
		messageCount++;
		// The latch is null until sendPayload first runs; counting down on later messages has no
		// further effect.
		if (payloadLatch != null) {
			payloadLatch.countDown();
		}
		EUMLog.log("[WebSocketEUMDataCollector][onMessage] Message received for the monitor ID "+monitorid+" Message count: "+messageCount);	
		Boolean closeConnection = false;
		if(response.length() > max_message_size) {
		EUMLog.log("[WebSocketEUMDataCollector][onMessage] Message size limit("+max_message_size+") is exceeded("+response.length()+").");	
		closeConnection = true;	
		}
		if(messageCount >= max_message_count) {
		EUMLog.log("[WebSocketEUMDataCollector][onMessage] Message count limit("+max_message_count+") is reached("+messageCount+").");	
		closeConnection = true;
		}
		if(closeConnection){
		this.ignorePingPong = true;
		try{
			closeSocket();		
		}catch(Exception e) {
			EUMLog.log("[WebSocketEUMDataCollector][onMessage] Exception in closing socket "+Util.getStackTrace(e));
		}
		}
    }
    
    
    /**
     * Sets the end of pingTime and releases the wait in doDataCollection.
     */
    @Override
    public void onWebsocketPong(WebSocket conn, Framedata framedata) {
    	ping_end = System.nanoTime();
    	EUMLog.log("[WebSocketEUMDataCollector][onWebsocketPong] Pong received for the monitor ID "+monitorid+" at "+new Date(WebSocketUtil.getMilliseconds(ping_end)));
    	latch.countDown();    	
    }
    
    
    /**
     * A normal close (1000) sets availability to 1 only if no error was recorded earlier. Any
     * other code sets availability to 0 and maps known close codes to Constants error codes. A
     * code outside the switch leaves errorCode as it was.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
    	this.closeCode = code;
    	if (code==CloseFrame.NORMAL) {
    	  if (errorCode == 0) this.availability = 1 ;
    	  EUMLog.log("[WebSocketEUMDataCollector][onClose] Connection closed for the monitor ID "+monitorid+" at "+new Date(System.currentTimeMillis()));
    	}else {
    	this.availability = 0;
    	switch (code) {
    		case CloseFrame.GOING_AWAY:
			errorCode = Constants.WS_CONNECTION_GOING_AWAY;
			break;
    		case CloseFrame.PROTOCOL_ERROR:
			errorCode = Constants.WS_CONNECTION_PROTOCOL_ERROR;
			break;
    		case CloseFrame.REFUSE:
			errorCode = Constants.WS_CONNECTION_UNSUPPORTED_DATA;
			break;
    		case CloseFrame.NOCODE:
			errorCode = Constants.WS_CONNECTION_NO_STATUS_RECEIVED;
			break;
    		case CloseFrame.ABNORMAL_CLOSE:
			errorCode = Constants.WS_CONNECTION_ABNORMAL_CLOSURE;
			break;
    		case CloseFrame.NO_UTF8:
			errorCode = Constants.WS_CONNECTION_INVALID_PAYLOAD_DATA;
			break;
    		case CloseFrame.POLICY_VALIDATION:
			errorCode = Constants.WS_CONNECTION_POLICY_VIOLATION;
			break;
    		case CloseFrame.TOOBIG:
			errorCode = Constants.WS_CONNECTION_MESSAGE_TOO_BIG;
			break;
    		case CloseFrame.EXTENSION:
			errorCode = Constants.WS_CONNECTION_MISSING_EXTENSION;
			break;
    		case CloseFrame.UNEXPECTED_CONDITION:
			errorCode = Constants.WS_CONNECTION_INTERNAL_ERROR;
			break;
    		case CloseFrame.SERVICE_RESTART:
			errorCode = Constants.WS_CONNECTION_SERVICE_RESTART;
			break;
			case CloseFrame.TRY_AGAIN_LATER:
			errorCode = Constants.WS_CONNECTION_TRY_AGAIN_LATER;
			break;
			case CloseFrame.TLS_ERROR:
			errorCode = Constants.WS_CONNECTION_TLS_HANDSHAKE_FAILURE;
    		}
			exceptionErrorMsg = "eum.dc.errorcode." + errorCode;
			EUMLog.log("[WebSocketEUMDataCollector][onClose] onClose event triggered for monitor ID " + monitorid + ". Error Code: " + errorCode + ", Message: " + exceptionErrorMsg + ", Reason: " + reason + ", Server returned code: " + code);
    	}     
	}
	    
    /**
     * Records the end of the upgrade and the HTTP status, and joins the response headers as lines
     * of the form "name : value".
     */
    @Override
    public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
		wshandshake_end = System.nanoTime();
		responsecode = response.getHttpStatus();
		super.onWebsocketHandshakeReceivedAsClient(conn, request, response);
		Iterator<String> iterate = response.iterateHttpFields();
		while (iterate.hasNext())
		{
		  String key = iterate.next();
		  if (!responseHeaders.isEmpty()) {
			     responseHeaders += "\n";
			   }
		  responseHeaders += key +" : "+response.getFieldValue(key);
		}	
    }
	
    /**
     * Stamps the start of the upgrade and joins the request headers the same way for the result.
     */
    public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException  {
    	wshandshake_start = System.nanoTime();
    	EUMLog.log("[WebSocketEUMDataCollector][onWebsocketHandshakeSentAsClient] WebSocket Handshake started for the monitor ID "+monitorid+" at "+new Date(WebSocketUtil.getMilliseconds(wshandshake_start)));
    	Iterator<String> iterate = request.iterateHttpFields();
		while (iterate.hasNext())
		{
		  String key = iterate.next();
		  if (!requestHeaders.isEmpty()) {
		     requestHeaders += "\n";
		   }
		  requestHeaders += key +" : "+request.getFieldValue(key);
		}
		EUMLog.log("[WebSocketEUMDataCollector][onWebsocketHandshakeSentAsClient] Sent WebSocket handshake request headers for monitor ID " + monitorid + ": " + requestHeaders);
    }
    
    /**
     * Opens the transport for the scheme and proxy settings. For TLS through a proxy, a CONNECT
     * tunnel is made on a plain socket and TLS is layered over it with autoClose set. Plain
     * WebSocket through a proxy uses a java.net.Proxy of HTTP type. Without a proxy, TLS and plain
     * sockets connect straight to the host, each limited by timeout.
     */
    private void connectToHost(String hostName) throws IOException, JSONException, UnknownHostException {
    	if(isProxyRequired) {
    		 if(WebSocketUtil.isSecuredProtocol(protocol)) { 
                 proxy = new Socket();
                 proxy.setSoTimeout(socketTimeout);
                 proxy.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                 doTunnelHandshake(proxy, hostName, port);

                 sslsocket = (SSLSocket) secureSocketFactory.createSocket(proxy, hostName, port, true);
                 sslsocket.setSoTimeout(socketTimeout);

                 if (useSNI) {
                     sslsocket.setSSLParameters(sslparams);
                 }
             } else {
            	 SocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
                 Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
                 socket = new Socket(proxy);
                 socket.setSoTimeout(socketTimeout);
                 try {
                	 socket.connect(new InetSocketAddress(hostName, port), timeout);
                 }catch(InternalError error) {
                	 Throwable rootCause = error;
                	 while(rootCause.getCause() != null) {
                		 rootCause = rootCause.getCause();
                	 }
                	 if(rootCause instanceof SocketTimeoutException) {
                		throw (SocketTimeoutException) rootCause;
                	 }else {
                		throw error;
       			 }
      		 }
			}
    		 
    	}else{
    		EUMLog.log("[WebSocketEUMDataCollector][connectToIp] Establishing connection to the host " + hostName + " at " + new Date(System.currentTimeMillis()));
    		if(WebSocketUtil.isSecuredProtocol(protocol)) { 
	            sslsocket = (SSLSocket) secureSocketFactory.createSocket();
	            sslsocket.setSoTimeout(socketTimeout);
	            sslsocket.connect(new InetSocketAddress(hostName, port), timeout);
	            if(useSNI) {
	            	sslsocket.setSSLParameters(sslparams);
	            }
	        }else{ 
	        	socket = new Socket();
	        	socket.setSoTimeout(socketTimeout);
	        	socket.connect(new InetSocketAddress(hostName, port), timeout);
	        	
       		}
    	}
    }
      
    /**
     * Sends an HTTP CONNECT with Basic proxy credentials and accepts the tunnel only when the
     * proxy's status line starts with "HTTP/1.0 200" or "HTTP/1.1 200"; any other reply or an
     * early end of stream throws IOException.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
         OutputStream out = tunnel.getOutputStream();
         String encodedPassword = Base64.getEncoder().encodeToString((proxyUsername + ":" + proxyPassword).getBytes());
         String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
          + "User-Agent: Java/"+System.getProperty("java.version")
          + "\r\nHost: " + host;
         msg += "\r\nProxy-Authorization: Basic " + encodedPassword;
         msg +="\r\n";
         msg += "\r\n";
         byte b[];
         try {
             b = msg.getBytes("ASCII7");
         } catch (UnsupportedEncodingException ignored) {
             b = msg.getBytes();
         }
         out.write(b);
         out.flush();
         byte[] reply = new byte[200];
         int replyLen = 0;
         int newlinesSeen = 0;
         boolean headerDone = false;      /* Done on first newline */

         // Read the proxy reply up to the blank line; only the status line is kept
         InputStream in = tunnel.getInputStream();
         // Reads one byte at a time until two '\n' bytes arrive with only '\r' between them, which
         // marks the blank line after the headers. Only the first line is kept, up to 200 bytes,
         // because headerDone becomes true at the first newline.
         while (newlinesSeen < 2) {
         	int i = in.read();
         	if (i < 0) {
         		EUMLog.log("[WebSocketEUMDataCollector][doTunnelHandshake] Unexpected EOF from proxy");
         	    throw new IOException(monitorid+":"+"Unexpected EOF from proxy");
         	}	
	         if (i == '\n') {
		         headerDone = true;
	             ++newlinesSeen;
	         } else if (i != '\r') {
	             newlinesSeen = 0;
	             if (!headerDone && replyLen < reply.length) {
	                 reply[replyLen++] = (byte) i;
	             }
	         }
         }

         String replyStr;
         try {
             replyStr = new String(reply, 0, replyLen, "ASCII7");
         } catch (UnsupportedEncodingException ignored) {
             replyStr = new String(reply, 0, replyLen);
         }

         if (!replyStr.startsWith("HTTP/1.0 200")&&!replyStr.startsWith("HTTP/1.1 200")) {
        	EUMLog.log("[WebSocketEUMDataCollector][doTunnelHandshake] Unable to tunnel through Proxy " + proxyHost+":"+proxyPort +".  Proxy returns \"" +replyStr + "\"");
            throw new IOException(monitorid+":"+"Unable to tunnel through "+proxyHost+":"+proxyPort+".  Proxy returns \"" + replyStr + "\"");
         }
         
    }
    	
	/**
	 * Turns nanosecond stamps into millisecond durations and adds them into responseTime. For
	 * example, connection 120, TLS 40, upgrade 30 and ping 10 give 170. The upgrade time is added
	 * only when connectionTime is missing, because the connection time already covers the upgrade.
	 * A total of 0 is reported as -1.
	 */
	private HashMap<String, Object> getResponseProps(){	
		if(connection_end_time >= 0) {
			connectionTime = WebSocketUtil.getMilliseconds(connection_end_time-connection_start_time);
		}
		if(sslhandshake_end >= 0) {
			sslhandshakeTime= WebSocketUtil.getMilliseconds(sslhandshake_end-sslhandshake_start);
		}
		if(wshandshake_end >= 0) {
			wshandshakeTime= WebSocketUtil.getMilliseconds(wshandshake_end-wshandshake_start);
		}
		if(ping_end >= 0) {
			pingTime= WebSocketUtil.getMilliseconds(ping_end-ping_start);
		}
   		if(connectionTime >= 0 ) {
			responseTime= responseTime + connectionTime;
		}
		if(sslhandshakeTime >= 0) {
			responseTime= responseTime + sslhandshakeTime;
		}
		if(wshandshakeTime >= 0 && connectionTime < 0) {
			responseTime= responseTime + wshandshakeTime;
		}
		if(pingTime >= 0 ) {
			responseTime= responseTime + pingTime;
		}
		if(responseTime == 0) {
			responseTime = -1;
		}

		responsemap.put("monitorid", String.valueOf(this.monitorid));
		responsemap.put("collectionTime", String.valueOf(this.collectionTime));
		responsemap.put("isDiscovery", String.valueOf(this.isDiscovery));
		responsemap.put("responseHeaders", String.valueOf(this.responseHeaders));
		responsemap.put("requestHeaders", String.valueOf(this.requestHeaders));
		responsemap.put("availability", String.valueOf(this.availability));
		responsemap.put("responseCode", String.valueOf(this.responsecode));	
		responsemap.put("closeCode", String.valueOf(this.closeCode));
		responsemap.put("keyword_status", String.valueOf(this.keyword_status));
		responsemap.put("failedString", String.valueOf(this.failedString));
		responsemap.put("responseTime", String.valueOf(this.responseTime));
		responsemap.put("connectionTime", String.valueOf(this.connectionTime));
		responsemap.put("sslhandshakeTime", String.valueOf(this.sslhandshakeTime));
		responsemap.put("wshandshakeTime", String.valueOf(this.wshandshakeTime));
		responsemap.put("pingTime", String.valueOf(this.pingTime));
		responsemap.put("errorCode", String.valueOf(this.errorCode));	
		// The inverse of availability: 0 when the endpoint is up and 1 when it is down.
		responsemap.put("script_availability", String.valueOf(this.availability==1?0:1));
		if(errorCode!=0) {
			responsemap.put("script_health",String.valueOf(1));
			responsemap.put("script_message", String.valueOf(exceptionErrorMsg));
			// Only these network-level errors also carry the URL as a message argument.
			if(errorCode == Constants.DC_CONNECT_ERR || errorCode == Constants.DC_DOMAIN_UNREACHABLE || errorCode == Constants.DC_NETWORK_ERROR ) {
				responsemap.put("script_message_args",webSocketURL);
			}
		}
		this.getResponseInXml();	
		responsemap.put("xmlResponse",this.xmlresponse);
		return responsemap;
	}
/**
 * Builds a single DC element whose attributes hold the same results. responseCode and closeCode
 * appear only when greater than 0, and SSLHandShakeTime shows "-" for a plain connection. If
 * building the XML fails, the error is only logged and xmlresponse keeps its earlier value.
 */
private void getResponseInXml()
{
try{
		DocumentBuilder builder=SecurityUtil.getDocumentBuilder();
		Document doc=builder.newDocument();
		Element root=doc.createElement("DC");
		root.setAttribute("mid", String.valueOf(this.monitorid));
		root.setAttribute("collectionTime", String.valueOf(this.collectionTime));
		if(isDiscovery) {
		root.setAttribute("discovery", "true");
		}
		root.setAttribute("availability", String.valueOf(this.availability));
		if((responsecode) > 0) {
		root.setAttribute("responseCode", String.valueOf(this.responsecode));
		}
		if(closeCode>0) {
		root.setAttribute("closeCode", String.valueOf(this.closeCode));
		}
		root.setAttribute("script_responsetime", String.valueOf(this.responseTime));
		root.setAttribute("ConnectionTime", String.valueOf(this.connectionTime));
		if(sslhandshakeTime >= 0){
		 root.setAttribute("SSLHandShakeTime", String.valueOf(this.sslhandshakeTime));
		}
		else {
		 root.setAttribute("SSLHandShakeTime","-");
		}
		root.setAttribute("WSHandShakeTime", String.valueOf(this.wshandshakeTime));
		root.setAttribute("pingT", String.valueOf(this.pingTime));
		root.setAttribute("error_code", String.valueOf(this.errorCode));
		root.setAttribute("script_availability", String.valueOf(this.availability==1?0:1));
		if(errorCode!=0) {
			root.setAttribute("script_health",String.valueOf(1));
			root.setAttribute("script_message", String.valueOf(exceptionErrorMsg));
			if(errorCode == Constants.DC_CONNECT_ERR || errorCode == Constants.DC_DOMAIN_UNREACHABLE || errorCode == Constants.DC_NETWORK_ERROR ) {
			root.setAttribute("script_message_args",String.valueOf(webSocketURL));
			}
		} else if(keyword_status !=1 && failedString!= null && !failedString.isEmpty()) {
			root.setAttribute("keyword_status", String.valueOf(this.keyword_status));
			root.setAttribute("failedString", String.valueOf(this.failedString));
			root.setAttribute("custom_dc_error_message",Util.escapeXML(this.failedString));
			root.setAttribute("script_availability","1");
			root.setAttribute("script_message", Util.escapeXML(failedString));
		}	
		doc.appendChild(root);
		TransformerFactory transformerFactory = SecurityUtil.createTransformerFactory(false);
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		this.xmlresponse = writer.toString();
	}catch(Exception e){
	  EUMLog.log("[WebSocketEUMDataCollector][getResponseInXml] Exception in constructing XML: "+Util.getStackTrace(e));
	}
	}
		
	/**
	 * Only logs the error; availability and error codes come from onClose, timeouts and the checks
	 * in doDataCollection.
	 */
	@Override	
	public void onError(Exception ex) {        
		EUMLog.log("[WebSocketEUMDataCollector][onError] ) On error method in the websocket Client is called . Message : "+ ex.getMessage());
        ex.printStackTrace();
    }
    
    /**
     * These three methods return fixed values; the TLS session actually used by a run is kept in
     * the session field.
     */
    public boolean hasSSLSupport() {
        return false;
    }

    public SSLSession getSSLSession() throws IllegalArgumentException {
       return null;
    }
    
    public IProtocol getProtocol() {
		return null;
	}  
}
