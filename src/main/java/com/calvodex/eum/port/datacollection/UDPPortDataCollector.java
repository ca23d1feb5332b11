/*
 * Checks a UDP port by sending a command datagram to the resolved host and waiting for a reply,
 * then reports the result both as a DC XML document and as a result map. startDatacollection
 * builds the document, runs doDataCollection, and copies the response time and any error onto the
 * root element. discover runs the same path with isDiscovery set, which skips the content check,
 * and adds a passed/failed flag. doDataCollection leaves its outcome in the shared fields
 * availability, errorMessage, responseTime and udpMap, which the callers read afterwards, and it
 * sets rootNode attributes directly, so createDocument must run first.
 */
package com.calvodex.eum.port.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * UDPPortDataCollector is a Service Monitor (custom) which performs discovery
 * and data collection for UDP Port service monitor.
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class UDPPortDataCollector implements DiscoveryInterface {

    private Element rootNode;
    private DocumentBuilder docBuilder;
    private Document doc;
    // Set to 1 only when a reply arrived and every search value was found; it stays 0 on any
    // failure.
    private int availability = 0;
    private long resourceId = -1;
    private boolean isDiscovery = false;
    private String errorMessage = "";

    // Stays "-1" unless a reply is received; otherwise it holds elapsed milliseconds as text.
    private String responseTime = "-1";
    // Returned by both public methods and filled across the run: failedString, xmlResponse, and,
    // for discovery, authentication and script_message.
    private HashMap<String, String> udpMap = new HashMap<String, String>();
    
    public HashMap discover(Hashtable props) {
        isDiscovery = true;
        startDatacollection(props);
        // Read after the full collection run, so it reflects the same availability that shaped the
        // XML.
        String authentication = availability == 1 ? "passed":"failed";
        udpMap.put("authentication", authentication);
        udpMap.put("script_message", errorMessage);
        return udpMap;
    }
    
	/**
	 * startDatacollection is used to perform the data collection for the
	 * specified element
	 * 
	 * @param props contains data input to the monitor.
	 * 
	 */
    @Override
    public HashMap startDatacollection(Hashtable props) {
    	// Used only as a log prefix; the value is parsed from its string form, so a non-numeric id
    	// throws here.
    	resourceId = props.get("resourceid") != null ? Long.parseLong(props.get("resourceid") + "") : -1;
    	EUMLog.log(resourceId + " :: UDPPortDataCollector :: startDatacollection() :: For UDP Host="+props.get("host") + " :: UDP Port =" + props.get("port") + " :: Command=" + props.get("command") + " :: Search Value :: " + props.get("search"));
        createDocument();
        doDataCollection(props);
        rootNode.setAttribute("script_responsetime", responseTime);
        // The success path already wrote script_availability "0" inside doDataCollection; this
        // branch writes "1" and copies errorMessage into both the message and error attributes.
        if (availability == 0) {
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_message", errorMessage);
            rootNode.setAttribute("custom_dc_error_message", errorMessage);
	        rootNode.setAttribute("custom_dc_error_code", "error");
        }
        udpMap.put("xmlResponse", Util.getReponseInXml(doc));
        return udpMap;
    }

	/**
	 * doDataCollection is used to perform actual data collection with the
	 * specified element
	 * 
	 * @param props contains data input to data collector.
	 * 
	 */
    private void doDataCollection(Hashtable props) {
    	Selector selector = null;
		try {
			String host = Util.getProperty(props, "host", "");
			// A missing port yields an empty string, whose parse throws NumberFormatException,
			// which the general catch turns into DC_EXCEPTION_ERR.
			int port = Integer.parseInt(Util.getProperty(props, "port", ""));
			// The timeout property is in seconds and becomes milliseconds, e.g. "5" gives 5000.
			int timeout = Util.parseInt(Util.getProperty(props, "timeout", "10"), 10) * 1000;
			String command = Util.getProperty(props, "command","");
			// Taken before host resolution, so the reported response time includes the lookup as
			// well as the round trip.
			long dcStartTime = System.currentTimeMillis();
			InetAddress[] resolvedIps = GenericUtils.resolveHost(host);
			selector = Selector.open();
			
			InetSocketAddress targetSocketAddress = null;
			boolean isLastIp = Boolean.FALSE;
			byte[] receivedBytes = null;
			String resolvedIp = "";
			// If building the socket address fails, the next resolved address is tried, and only a
			// failure on the last one is rethrown. Once an address is built, the exchange is
			// attempted exactly once and the loop ends by break or rethrow, so later addresses are
			// not contacted.
			for(int index = 0; index < resolvedIps.length; index++) {
				UDPClient udpClient = null;
				
				try {
					isLastIp = (index == (resolvedIps.length - 1 ));
					targetSocketAddress = new InetSocketAddress(resolvedIps[index], port);
					resolvedIp = resolvedIps[index].getHostAddress();
					
				} catch (Exception ex) {
					EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Failed to create socket :: " + resolvedIp);
					if(isLastIp) {
						EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Failed to create socket for all IP Address");
						throw ex;
					} else {
						continue;
					}
				}

				try {
					// The channel's protocol family follows the address form, INET for IPv4 text
					// and INET6 otherwise.
					udpClient = new UDPClient(selector, DatagramChannel.open( (Util.isIPV4Address(resolvedIp)? StandardProtocolFamily.INET : StandardProtocolFamily.INET6)));	
					udpClient.bind(null);
					udpClient.connect(targetSocketAddress);
					udpClient.send(command.getBytes());
					receivedBytes = udpClient.receive(timeout);
				} catch (Exception ex) {
					EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Error occured during DC for port :: " + ex.getMessage());
					// Rethrown so the outer catches can map SocketTimeoutException, IOException
					// and others to specific error messages.
					throw ex;
				} finally {
					// Each client is shut down here, while the shared selector is closed once in
					// the outer finally.
					if (udpClient != null) {
						try {
							udpClient.shutDown();
						} catch (Exception e) {
							EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Error on closing the channel and selector :: " + e.getMessage());
						}
					}
				}
				
				break;
			}

			// With no reply, availability and errorMessage keep their prior values and
			// responseTime stays "-1".
			if (receivedBytes != null) {
				responseTime = ""
						+ (System.currentTimeMillis() - dcStartTime);
				String output = new String(receivedBytes);
				EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Response from the server :: " + output);
				String failedString = "";
				
				if(!isDiscovery) {
					try {
						// If the search property is not a valid JSON array, the exception leaves
						// failedString empty, so the reply counts as available.
						JSONArray valuesToSearch = new JSONArray(Util.getProperty(props, "search", ""));
						failedString = doContentCheck(output, valuesToSearch);
					} catch (Exception ex) {
						EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Content check Failed");
					} 
				}

				if ("".equals(failedString)) {
					rootNode.setAttribute("script_availability", "0");
					availability = 1;
				} else {
					EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Value not found in the response :: " + failedString);
					// Stored as a message key rather than text; the missing value itself goes into
					// udpMap under failedString.
					errorMessage = "am.webclient.urlmonitor.proxymessage";
					udpMap.put("failedString", failedString);
				}
			}
		} catch (UnknownHostException e) {
			EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Failed to resolve host :: " + e.getMessage());
			errorMessage = Util.getApmErrKey(Constants.DC_UNKOWNHOST_ERR);
		} catch (SocketTimeoutException e) {
			EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: Socket Timeout Exception while receiving response from Port :: " + e.getMessage());
			errorMessage = FormatUtil.getString("am.webclient.udp.read.timeout.error");
		} catch (IOException e) {
			EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: I/O Exception occured :: " + e.getMessage());
			int errorCode = Constants.DC_EXCEPTION_ERR;
			
			// The messages are compared whole, ignoring case, so any other wording falls back to
			// DC_EXCEPTION_ERR.
			if("No route to host".equalsIgnoreCase(e.getMessage())) {
				errorCode = Constants.DC_NOROUTE_TO_HOST;
			} else if("Network is unreachable".equalsIgnoreCase(e.getMessage())){
				errorCode = Constants.DC_NETWORK_UNREACHABLE;
			}
			
			errorMessage = Util.getApmErrKey(errorCode);
		} catch (Exception e) {
			EUMLog.log(resourceId + " :: UDPPortDataCollector :: doDataCollection() :: General Exception :: Message :: " + e.getMessage());
			errorMessage = Util.getApmErrKey(Constants.DC_EXCEPTION_ERR);
		} finally {
			// Runs on every path, including early failures, because the selector was opened before
			// the address loop.
			UDPClient.closeSelector(selector);
		}
    }
        
	/**
	 * createDocument is used to create DC document
	 * 
	 */
    private void createDocument() {
    	try {
 	       docBuilder = SecurityUtil.getDocumentBuilder();
 	       doc = docBuilder.newDocument();
 	       rootNode = doc.createElement("DC");
 	       doc.appendChild(rootNode);
		} catch (Exception e) {
			EUMLog.log(resourceId + ":: UDPPortDataCollector :: Error occured while creating DC document :: Message :: " + e.getMessage());
			e.printStackTrace();
		}
	}
    
    /**
	 * doContentCheck is used to search for string in response output
	 * 
	 * @param output response received from the server
	 * @param valuesToSearch values expected in the response
	 * @return the first value not found, or an empty string if all are found
	 * 
	 */
    private String doContentCheck(String output, JSONArray valuesToSearch) {
    	// Returns the first value the output lacks, e.g. output "OK READY" with ["OK","DONE"]
    	// gives "DONE"; an empty array or all matches gives "".
    	String failedString = "";
    	
    	for (int i = 0; i < valuesToSearch.length(); i++) {
			String value = valuesToSearch.getString(i);
			if(!output.contains(value)) {
				return value;
			}
		}
		
		return failedString;
	}
}
