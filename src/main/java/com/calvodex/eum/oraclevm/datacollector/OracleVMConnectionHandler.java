/*
 * Wraps HTTPS access to an Oracle VM Manager REST API. connectToOVMManager stores the caller's
 * properties and probes /Manager to test the credentials. Each later request goes through
 * getResponse, which reads host, port, credentials, timeout and proxy settings from those stored
 * properties. The getResponseFor helpers expand a query template with OVMUtil.getQueryString, fill
 * in ids and parse the reply body into a DOM root element. setProps or connectToOVMManager must
 * run before any request.
 */
package com.calvodex.eum.oraclevm.datacollector;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

public class OracleVMConnectionHandler {
	OVMUtil ovmUtil = new OVMUtil();
	/**
	 * Read by getServerID and getResponse; getResponse throws a NullPointerException if this was
	 * never set.
	 */
	private Hashtable managerProps = null;
	
	public void setProps(Hashtable args) {
		this.managerProps = args;
	}

	/**
	 * Returns the resourcename property, which the templates use as the VM or server id, or null
	 * if no properties are set.
	 */
	public String getServerID() {
		String serverID = null;
		if (managerProps != null) {
			serverID = (String) managerProps.get("resourcename");
		}
		return serverID;
	}

	public Hashtable connectToOVMManager(Hashtable props) {
		Hashtable toRet = new Hashtable();
		boolean isAuthPassed = false;
		setProps(props);
		try {
			// To check whether the ovm credentials are correct or not, we query Manager info
			String queryString = OVMUtil.getQueryString("/Manager");
			HashMap<String, Object> resultMap = getResponse(queryString);
			// If responsecode is missing, parseInt throws and the catch returns a map without
			// AUTHPASSED.
			int responseCode = Integer.parseInt((String) resultMap.get("responsecode"));
			if (responseCode==200) {
				isAuthPassed = true;
				toRet.put("script_availability", "0");
				toRet.put("script_message", "DataCollection Successfull");
			} else {
				toRet.put("script_availability", "1");
				String wsErrorCode = "";
				String xmlResponse = (String)resultMap.get("htmlresponse");
				Element wsErrorDetailsEle = ovmUtil.getRootElementFromXMLResponse(xmlResponse);
				// An error from the HTTP utility takes precedence. Otherwise script_message is the
				// wsErrorCode, which is empty when only a message element exists; the message text
				// itself is only logged.
				if(resultMap.get("error") != null){
					toRet.put("script_message", resultMap.get("error"));
				} else if (wsErrorDetailsEle != null && wsErrorDetailsEle.getElementsByTagName("message").item(0) != null) {
					String errMsg = wsErrorDetailsEle.getElementsByTagName("message").item(0).getTextContent();
					EUMLog.log("DEBUG", "Exception occurred while authentication of OracleVM Manager:" + props.get("HostName")+". Error is:" + errMsg);
					if (wsErrorDetailsEle.getElementsByTagName("wsErrorCode").item(0) != null) {
						wsErrorCode = wsErrorDetailsEle.getElementsByTagName("wsErrorCode").item(0).getTextContent();
					}
					toRet.put("script_message", wsErrorCode);
				}
			}
			toRet.put("AUTHPASSED", isAuthPassed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	public HashMap<String, Object> getResponse(String queryType){
		HashMap<String, Object> queryRes = null;
		// Logging is on only when the log property is the string 1.
		URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(managerProps.containsKey("log")?"1".equals(managerProps.get("log").toString()):false);
		String hostName = (String)managerProps.get("HostName");
		int port = Integer.parseInt((String)managerProps.get("Port"));
		String userName = (String)managerProps.get("UserName");
		String password = (String)managerProps.get("Password");
		// timeout defaults to 60, and Port and timeout must parse as integers.
		int timeout = Integer.parseInt(String.valueOf(managerProps.getOrDefault("timeout", "60")));
		String authKey = "Authorization";
		String credentials = userName + ":" + password;
		byte[] encodedBytes = Base64.encodeBase64(credentials.getBytes());
		// Basic credentials are encoded in the platform default charset; for example, user a with
		// password b gives BASIC YTpi.
		String authValue = "BASIC " + new String(encodedBytes);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(authKey, authValue);
		urlUtil.setHeaders(headers);
		urlUtil.setConnectionTimeout(timeout);
		// These are substring matches anywhere in the query, so any path containing start or stop
		// gets form data U, and a logout path gets P.
		if (queryType.indexOf("start") != -1
				|| queryType.indexOf("stop") != -1
				|| queryType.indexOf("restart") != -1) {
			urlUtil.setFormSubmissionData("U");
		}
		boolean isHttpsMode = true;
		if (queryType.indexOf("logout") != -1) {
			urlUtil.setFormSubmissionData("P");
		}
		if (queryType.indexOf("/ovm/core/wsapi/rest") != -1) {
			if (!queryType.startsWith("/ovm/core/wsapi/rest")) {
				queryType = queryType.substring(
						queryType.indexOf("/ovm/core/wsapi/rest"),
						queryType.length());
			}
		}
		
		// A missing flag becomes the string null and parses as false. When the flag is true, all
		// four proxy properties must be present or toString throws.
		boolean isProxyRequired = Boolean.parseBoolean(String.valueOf(managerProps.get("isProxyRequired")));
		if(isProxyRequired) {
			Properties proxyProps = new Properties();
			proxyProps.setProperty("host", managerProps.get("proxyHost").toString());
			proxyProps.setProperty("port", managerProps.get("proxyPort").toString());
			proxyProps.setProperty("username", managerProps.get("proxyUsername").toString());
			proxyProps.setProperty("password", managerProps.get("proxyPassword").toString());
			queryRes = urlUtil.getData(hostName, port, isHttpsMode, userName,
					password, queryType, isProxyRequired, proxyProps);
		} else {
			queryRes = urlUtil.getData(hostName, port, isHttpsMode, userName,
					password, queryType);
		}
		
		return queryRes;
	}
	
	/**
	 * This helper and the other template helpers below, except getResponseForType, catch every
	 * exception and return null.
	 */
	public Element getResponseForFileSystemMetric(String metricType, String fsId) {
		Element rootElement = null;
		try {
			String queryString = OVMUtil.getQueryString("/Statistic/FileSystem/<FileSystemID>/<StatisticType>");
		 	queryString = queryString.replaceAll("<FileSystemID>", fsId);
			queryString = queryString.replaceAll("<StatisticType>", metricType);
			rootElement = getResponseForURI(queryString);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rootElement;
	}
	
	public Element getResponseForServerPerfMetric(String metricType) {
		Element rootElement = null;
		try {
			String queryString = OVMUtil.getQueryString("/Statistic/Server/<ServerID>/<StatisticType>");
			queryString = queryString.replaceAll("<ServerID>", getServerID());
		 	queryString = queryString.replaceAll("<StatisticType>", metricType);
			rootElement = getResponseForURI(queryString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootElement;
	}
	
	public Element getResponseForVMPerfMetric(String metricType) {
		Element rootElement = null;
		try {
			String queryString = OVMUtil.getQueryString("/Vm/<VmID>/Statistic/<StatisticType>");
			queryString = queryString.replaceAll("<VmID>",getServerID());
		 	queryString = queryString.replaceAll("<StatisticType>", metricType);
			rootElement = getResponseForURI(queryString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootElement;
	}
	
	/**
	 * action is a template key containing <VmID>, which is replaced with vmId.
	 */
	public Element getResponseForVMAction(String action,String vmId) {
		Element respEle = null;
		try {
			String queryString = OVMUtil.getQueryString(action);
			queryString = queryString.replaceAll("<VmID>",vmId);
			respEle = getResponseForURI(queryString);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return respEle;
	}
	
	/**
	 * The reply is discarded, and exceptions from getResponse are not caught here.
	 */
	public void logOut() {
		String queryString = OVMUtil.getQueryString("/logout");
		getResponse(queryString);
	}
	
	public Element getResponseForType(String type) {
		String queryString = OVMUtil.getQueryString(type);
		return getResponseForURI(queryString);
	}
	
	
	/**
	 * This has no catch, so request failures reach the caller; the body comes from the
	 * htmlresponse entry.
	 */
	public Element getResponseForURI(String queryString){
		HashMap<String, Object>  resultMap = getResponse(queryString);
		String xmlResponse = (String)resultMap.get("htmlresponse");
		return ovmUtil.getRootElementFromXMLResponse(xmlResponse);
	}


}
