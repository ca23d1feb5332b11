/*
 * Collects data for one Docker container. It reuses the host collector's CheckAuthentication,
 * which fills the inherited connection fields and urlDC, then inspects the container named by the
 * "resourcename" property. A stopped, dead or non-zero-exit container replaces the shared
 * dcAttributeMap with a down result that keeps a few identity fields. A running one gets
 * statistics appended, and a missing State gives a generic not-running result. Whatever the map
 * holds at the end is serialized under "xmlResponse".
 */
package com.calvodex.eum.docker.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Implementation of the data collection interface for Docker container metrics.
 *
 * 
 */
public class DockerContainerEUMDataCollector extends DockerEUMDataCollector implements DataCollectorInterface {

    /**
     * Separate from the parent's private field of the same name; used only in log lines.
     */
    private Long resourceId;
    /**
     * Substituted for <ContainerId> in the inspect and statistics query templates, so it must be
     * set before either request runs.
     */
    private String containerId = "";

    /**
     * Handles data collection for Docker container metrics.
     *
     * @param props monitor configuration properties
     * @return HashMap which contains the DC response xml.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        Instant startTime = Instant.now();
        // Outside the try block: a missing or non-numeric resourceid throws out of the method
        // instead of producing an XML response.
        resourceId = Long.parseLong((String) props.get("resourceid"));
        DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
        HashMap<String, String> toReturn = new HashMap<String, String>();
       
        try {
        	// Must run first: it sets hostName, port, credentials, proxy settings and urlDC, which
        	// the inspect and statistics requests use.
        	Properties authProps = this.CheckAuthentication((Properties) props);
        	// Only an explicit "failed" result takes the error path; any other value is treated as
        	// connected.
        	if (SecurityUtil.isValid(authProps.getProperty("authentication")) && "failed".equalsIgnoreCase(authProps.getProperty("authentication"))) {
                String availMessage = authProps.getProperty("error");
                dcAttributeMap.put("script_availability", authProps.getProperty("availability"));
                dcAttributeMap.put("script_message", availMessage);
                dcAttributeMap.put("script_code", "error");

                // This is for Custom DC messages that is to be collected for DC failure
                dcAttributeMap.put("custom_dc_error_message", availMessage);
                dcAttributeMap.put("custom_dc_error_code", "error");
                
            } else {
            	dcAttributeMap.put("script_message", new String("am.fault.rca.resourceisup.text"));
                dcAttributeMap.put("script_availability", String.valueOf(authProps.getProperty("availability")));
                dcAttributeMap.put("script_responsetime", String.valueOf(authProps.getProperty("script_responsetime")));
            	containerId = (String)props.get("resourcename");

                inspectContainer();
                // No State entry after the inspect step, for example when the request threw and
                // was logged, means the container is reported not running.
                if(dcAttributeMap.containsKey("State")) {
                	String state = dcAttributeMap.get("State");
                	String errorCode = dcAttributeMap.get("ExitCode");
                	String errorMsg = dcAttributeMap.get("Error");
                	// Down when the state is Unknown, Exited, Dead or OOMKilled, or when an
                	// ExitCode other than "0" is present. For example, State "Running" with
                	// ExitCode "137" is reported down, and "Exited" with ExitCode "0" is down
                	// because of the state alone.
                	if(state.equals("Unknown") || state.equals("Exited") || state.equals("Dead") || state.equals("OOMKilled") || (dcAttributeMap.containsKey("ExitCode") && !errorCode.equals("0"))) {
                		String downMessage = "Container Down as the state is "+state+" with ExitCode "+errorCode;
                		String hostName = dcAttributeMap.get("Hostname"), image = dcAttributeMap.get("Image");
                		if(state.equals("Unknown")) {
                			state = "Exited";
                		}
                		
                		// A fresh map drops everything gathered so far, such as
                		// script_responsetime, so only the values saved above are carried into the
                		// down result.
                		dcAttributeMap = new Hashtable<String, String> ();
                		dcAttributeMap.put("script_availability", "1");
                		dcAttributeMap.put("script_message", downMessage);
    	                dcAttributeMap.put("script_code", "error");
    	                
    	                // This is for Custom DC messages that is to be collected for DC failure
    	                dcAttributeMap.put("custom_dc_error_message", downMessage);
    	                dcAttributeMap.put("custom_dc_error_code", "error");
    	                 
                		// Hashtable rejects null values with a NullPointerException, so each
                		// carried-over field is added only when inspect supplied it.
                		if(image != null) dcAttributeMap.put("Image", image);
                		if(hostName != null) dcAttributeMap.put("Hostname", hostName);
                		dcAttributeMap.put("State", state);
                		if(errorCode != null) dcAttributeMap.put("ExitCode", errorCode);
                		if(errorMsg != null) dcAttributeMap.put("Error", errorMsg);

                	} else {
                		dcAttributeMap.put("ProcessorCount", "1");
                		// Runs only for a container judged up, appending statistics next to the
                		// attributes inspect already added.
                		getContainerStats();
                	}
                } else {
                	dcAttributeMap = getMonitorDownStatus();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DockerContainerEUMDataCollector :: startDatacollection() :: Exception Occurred whuile performing Data Collection. ResourceID:" + resourceId + " :: Container Id: " + containerId + " :: HostName:" + hostName + ". Error Message: " + ex.getMessage());
        }

        Instant endTime = Instant.now();
        
        Duration timeElapsed = Duration.between(startTime, endTime);
        EUMLog.log("DockerEUMDataCollector :: startDatacollection() :: ResourceID:" + resourceId + " :: HostName:" + hostName + " :: containerId: " + containerId + " :: DataCollection Completed :: " + timeElapsed.toMillis() + "ms");
        
        // Reached on every path, including after a caught exception, so a response is always built
        // from whatever was set.
        xmlCreator.setDCAttributes(dcAttributeMap);
        toReturn.put("xmlResponse", xmlCreator.getXMLResponseString());
        return toReturn;
    }
    
    
    /**
     * Fixed down result used when inspect produced no State; availability "1" and the error code
     * match the down branch in startDatacollection.
     */
    private Hashtable<String, String> getMonitorDownStatus() {
    	Hashtable<String, String> toReturn = new Hashtable<String, String>();
    	toReturn.put("script_availability", "1");
    	toReturn.put("script_message", new String("am.docker.container.notRunning.msg"));
    	toReturn.put("script_code", "error");
    	// This is for Custom DC messages that is to be collected for DC failure
    	toReturn.put("custom_dc_error_message", new String("am.docker.container.notRunning.msg"));
    	toReturn.put("custom_dc_error_code", "error");
    	
    	return toReturn;
    }
    
    
	/**
	 * Fetches the CONTAINER_STATISTICS query for containerId and appends the parsed values to
	 * dcAttributeMap. Failures are logged and swallowed, so startDatacollection still serializes
	 * what it has.
	 */
	protected void getContainerStats() {
        try {
        	
        		String url = DockerUtil.getQueryString("CONTAINER_STATISTICS").replaceAll("<ContainerId>", containerId);
                HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url , isProxyRequired, proxyProps, true);
                String response = String.valueOf(apiResponse.get("htmlresponse"));
                DockerUtil.appendValues("CONTAINER_STATISTICS", response, dcAttributeMap);
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DockerEUMDataCollector :: startDatacollection() :: Exception Occured while collecting Docker Container Details. ResourceID:" +resourceId + " :: HostName:" + hostName + " :: containerId: "+ containerId +" :: Error Message: " + e.getMessage());
        }
	}


	/**
	 * Fetches the CONTAINER_INSPECT query but parses the response under the CONTAINER_CONF key.
	 * Failures are logged and swallowed, so a failed request adds no State and leads to the
	 * not-running result.
	 */
	protected void inspectContainer() {
	        try {
	        		String url = DockerUtil.getQueryString("CONTAINER_INSPECT").replaceAll("<ContainerId>", containerId);
	                HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, url , isProxyRequired, proxyProps, true);
	                String response = String.valueOf(apiResponse.get("htmlresponse"));
	                DockerUtil.appendValues("CONTAINER_CONF", response, dcAttributeMap);
	        } catch (Exception e) {
	            e.printStackTrace();
	            EUMLog.log("DockerEUMDataCollector :: inspectContainer() :: Exception Occured while inspecting Docker Container Details. ResourceID:" +resourceId + " :: HostName:" + hostName + " :: containerId: "+ containerId +" :: Error Message: " + e.getMessage());
	        }
	}

}
