/*
 * Collects Docker host metrics over Docker's HTTP API. CheckAuthentication must run first: it
 * fills the connection fields and urlDC, checks an optional discovery filter and probes /info to
 * decide availability. startDatacollection then writes /info, /version and container status counts
 * into dcAttributeMap. When all-container discovery, a filter or advanced settings are on, it also
 * lists every container, building child rows in containerTableModel and an id list in
 * availableChildDetails. The map is finally serialized to XML under "xmlResponse".
 */
package com.calvodex.eum.docker.datacollection;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.eum.DiscoveryFilters.framework.DiscoveryFilters;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.httpclient.HTTPResponse;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the data collection interface for Docker host metrics.
 *
 * 
 */
public class DockerEUMDataCollector implements DataCollectorInterface
{

    /**
     * Connection details copied from the monitor properties by CheckAuthentication and passed to
     * every urlDC request.
     */
    String hostName, userName, password;
    Integer port = Integer.valueOf("0");
    Boolean isProxyRequired = false;
	Properties proxyProps = null;
	Boolean isSSLEnabled = false;
    private Long resourceId;
    /**
     * Shared result sink: every collection step writes attributes here, and startDatacollection
     * serializes it at the end.
     */
    protected Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
    DiscoveryFilters discoveryFilter = null;
	/**
	 * Columns and rows are added by getContainersList; the model is handed to the XML creator as
	 * child resource nodes.
	 */
	DefaultTableModel containerTableModel = new DefaultTableModel();
    private Boolean isAllContainerEnabled = false, isFilterEnabled = false;
    /**
     * Stays null until a non-empty container list response is parsed; holds quoted container ids,
     * each followed by a comma.
     */
    private StringBuffer availableChildDetails = null;
    protected URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
    /**
     * Here availability value of monitor & availability message is being determined
     * If authentication is passed, Authentication message is set and availability is set to 0
     * @param props monitor configuration properties
     * @return Properties which consists of the availability & availability message
     */
    public Properties CheckAuthentication(Properties props) {
        // These defaults are what an exception returns: authentication failed, availability 1 and
        // a generic error key.
        String authentication = "failed", availMessage = "eum.dc.errorcode.7006";
        Properties authresult = new Properties();
        proxyProps = new Properties();
        Integer availability = Integer.parseInt("1");
        
        try {
            hostName = props.getProperty("HostName");
            // Besides building urlDC, this writes "error" into props, which is read on the next
            // line; any value other than "noerror" becomes the returned message.
            urlDC = DockerConnectionHandler.getConnectionObject(props);
            String errorMessage = props.getProperty("error");
            Boolean isAuthPassed = true;
            if ("noerror".equalsIgnoreCase(errorMessage)) {
            	// The discovery filter is only considered when AddContainers is "3"; otherwise
            	// isFilterEnabled keeps its earlier value.
            	if(props.get("AddContainers")!=null && "3".equals(props.get("AddContainers"))) {
	                String discoveryFilterRegex = props.getProperty("DiscoveryFilterRegex");
	                // An absent property, an empty value or the literal text "null" disables
	                // filtering.
	                isFilterEnabled = (discoveryFilterRegex!=null && !"".equals(discoveryFilterRegex) && !"null".equals(discoveryFilterRegex));
	                if(isFilterEnabled) {
	                	discoveryFilter = new DiscoveryFilters(discoveryFilterRegex, DockerUtil.discoveryAttributes);
						Properties prop = discoveryFilter.isValidRegexPattern();
						String status = prop.getProperty("Status");
						if ("failed".equalsIgnoreCase(status)) {
						   availMessage = prop.getProperty("ErrorMessage");
						   // An invalid pattern returns availability 0 with the filter's error
						   // message while authentication stays failed, and the connection probe
						   // is skipped.
						   availability = Integer.parseInt("0");
						   isAuthPassed = false;
						}
	                }
            	}
            	if(isAuthPassed) {
	                userName = props.getProperty("username");
	                password = props.getProperty("password");
	                // A missing or non-numeric Port throws here, and the catch then returns the
	                // defaults.
	                port = Integer.parseInt(props.getProperty("Port"));
	                isSSLEnabled = Boolean.valueOf(props.getProperty("isSSLEnabled"));
	                
	                isProxyRequired = Boolean.parseBoolean(props.getProperty("isProxyEnabled"));
	        		if (isProxyRequired) {
	        			proxyProps = Util.setProxyProperties(props);
	            	}
	        		
	        		// Probes /info; its response time is recorded whatever the status code.
	        		HTTPResponse apiResponse = urlDC.getResponse(hostName, port, isSSLEnabled, userName, password, "/info" , isProxyRequired, proxyProps, true);
	        		authresult.setProperty("script_responsetime",String.valueOf(apiResponse.getResponsetime()));
	                int responseCode = apiResponse.getResponseCode();
					// Status 200 passes with availability 0, and 401 fails but also reports
					// availability 0. Any other code fails with the response's error text and
					// availability 1.
					if (responseCode == 200) {
						authentication = "passed";
						availMessage = "am.vm.discovery.errormsg.authpassed";

						availability = Integer.parseInt("0");
					} else if (responseCode == 401) {
						availMessage = "eum.dc.openstack.errorcode.401";
						availability = Integer.parseInt("0");
					} else {
						availMessage = apiResponse.getError();
					}
            	}
            } else {
            	availMessage = errorMessage;
            }
        } catch (Exception e) {
            e.printStackTrace();
            EUMLog.log("DEBUG", "DockerEUMDataCollector :: CheckAuthentication :: Exception occured while performing check Authentication for Hostname: " + props.get("HostName") + " :: Port: " + props.get("Port") + ". Error Message: " + e.getMessage());
        }
        authresult.put("authentication", authentication);
        authresult.put("availability", String.valueOf(availability));
        authresult.put("error", availMessage);
        return authresult;
    }

    /**
     * Handles data collection for Docker host metrics.
     *
     * @param props monitor configuration properties
     * @return HashMap which contains the DC response xml.
     */
    @Override
    public HashMap startDatacollection(Hashtable props) {
        Instant startTime = Instant.now();
        // Outside the try, so a missing or non-numeric resourceid throws from the method.
        resourceId = Long.parseLong((String) props.get("resourceid"));
        DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
        HashMap<String, String> toReturn = new HashMap<String, String>();
       
        try {
        	Properties authProps = this.CheckAuthentication((Properties) props);
        	// Any result other than an explicit "failed" is treated as connected.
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
            	
            	// AddContainers "2" adds every container as a child; "3" turned on the filter
            	// during authentication.
            	isAllContainerEnabled = props.get("AddContainers")!=null && "2".equals(props.get("AddContainers"));
                Boolean advancedSettings = Boolean.parseBoolean((String) props.get("AdvancedSettings"));
                // Both run whenever authentication passed, whatever the container options. An
                // exception thrown from either lands in the catch below and skips container
                // listing.
                getDockerInfo(authProps);
                getContainerCounts(authProps);

                    if(isAllContainerEnabled || isFilterEnabled || advancedSettings) {
                        // The same endpoint getContainerCounts already called is fetched again
                        // here for the list.
                        HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, "/containers/json?all=1" , isProxyRequired, proxyProps, true);
                        String response = String.valueOf(apiResponse.get("htmlresponse"));
                        getContainersList(response);

                        // strip the trailing comma; nothing to strip when no containers were listed
                        if(availableChildDetails!=null && availableChildDetails.length() > 0){
                            String availableChildResourceName = availableChildDetails.toString();
                            int length = availableChildResourceName.length();
                            // For example, "'a1','b2'," becomes "'a1','b2'" before being returned
                            // under availableChildResourceName.
                            availableChildResourceName = availableChildResourceName.substring(0, length-1);
                            toReturn.put("availableChildResourceName", availableChildResourceName);
                        }

                    // With only advanced settings on, the id list is returned but no child nodes
                    // are added.
                    if(isAllContainerEnabled || isFilterEnabled) {
                       xmlCreator.setChildResourceNodes("Docker Container", "|", containerTableModel);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EUMLog.log("DockerEUMDataCollector :: startDatacollection() :: Exception Occurred whuile performing Data Collection. ResourceID:" + resourceId + " :: HostName:" + hostName + ". Error Message: " + ex.getMessage());
        }

        Instant endTime = Instant.now();
        
        Duration timeElapsed = Duration.between(startTime, endTime);
        EUMLog.log("DockerEUMDataCollector :: startDatacollection() :: ResourceID:" + resourceId + " :: HostName:" + hostName + " :: DataCollection Completed :: " + timeElapsed.toMillis() + "ms");
        
        // Runs after the catch too, so the XML holds whatever attributes were set before a
        // failure.
        xmlCreator.setDCAttributes(dcAttributeMap);
        toReturn.put("xmlResponse", xmlCreator.getXMLResponseString());
        return toReturn;
    }



    /**
     * Parses the container list JSON array. Every container id goes into availableChildDetails,
     * even for containers the filter rejects. containerTableModel gets a header row followed only
     * by containers that pass discovery. With neither all-containers nor a filter on, the table is
     * left untouched.
     */
    private void getContainersList(String response) {
        if (response != null && !response.trim().equals("")) {
        	if(isAllContainerEnabled || isFilterEnabled) {
        		String [] tableColumnNames = new String[] {"Resource Name", "Display Name"};
	            for(String columnName : tableColumnNames) {
	            	containerTableModel.addColumn(columnName);
	            }
	            // The column names are also added as the first data row.
	            containerTableModel.addRow(tableColumnNames);
        	}
            availableChildDetails = new StringBuffer();
            JSONArray array;
            JSONObject objectInArray;
            String[] rows;
			try {
				array = new JSONArray(response);
				for (int i = 0; i < array.length(); i++) {
					try {
						objectInArray = array.getJSONObject(i);
						rows = new String[2];
						// Names arrives as JSON array text, for example ["/web"], and removing
						// three leading and two trailing characters gives "web". Without Names,
						// the Id is used and left as is.
						String name = objectInArray.has("Names")?objectInArray.optString("Names"):objectInArray.optString("Id");
						name = name.startsWith("[") && name.endsWith("]")?name.substring(3,name.length()-2):name;
						rows[0] = objectInArray.getString("Id");
						rows[1] = name;
						String image = objectInArray.has("Image")?objectInArray.getString("Image"):"";
						String state = objectInArray.has("State")?objectInArray.getString("State"):"";
						
						// All-containers mode adds every row; otherwise the name, image and state
						// are checked against the filter.
						if(isAllContainerEnabled || doesContainerDiscoveryPatternMatches(name, image, state)) {
							containerTableModel.addRow(rows);
						}
						availableChildDetails.append("'").append(rows[0]).append("',");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
    }
    
	/**
	 * Counts crashed and running containers from each container's Status text and stores the
	 * totals as Crashed and Running. "Exited (137) 5 minutes ago" counts as crashed and adds "name
	 * : status" to the comma-joined CrashedContainersErrorMessage. "Exited (0) ..." counts as
	 * neither, and anything starting with "Up " counts as running. Other statuses, such as
	 * Created, are not counted.
	 */
	private void getContainerCounts(Properties props) {
        HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, "/containers/json?all=1" , isProxyRequired, proxyProps, true);
        // A missing htmlresponse becomes the text "null", which fails JSON parsing, is caught
        // below, and leaves Crashed and Running unset.
        String response = String.valueOf(apiResponse.get("htmlresponse"));
		
		try {
		    if (response != null && !response.trim().equals("")) {
		    	JSONArray array;
				JSONObject objectInArray;
		    	array = new JSONArray(response);
		    	int crashed = 0, running = 0;
		    	for (int i = 0; i < array.length(); i++) {
					try {
					    objectInArray = array.getJSONObject(i);
						String status = objectInArray.has("Status")?objectInArray.optString("Status"):"";
						if(status.startsWith("Exited") && status.indexOf("Exited (0)")==-1) {
							crashed++;
							String name = objectInArray.has("Names")?objectInArray.optString("Names"):objectInArray.optString("Id");
							// Here only two leading characters are removed, so ["/web"] yields
							// "/web" with its slash.
							name = name.startsWith("[") && name.endsWith("]")?name.substring(2,name.length()-2):name;
							
							// Earlier entries stay in the map; each crashed container is appended
							// after a comma.
							String errorMessage = dcAttributeMap.containsKey("CrashedContainersErrorMessage")?dcAttributeMap.get("CrashedContainersErrorMessage")+",":"";
							errorMessage = errorMessage + name +" : "+ status;
							dcAttributeMap.put("CrashedContainersErrorMessage", errorMessage);
						} else if(status.startsWith("Up ")) {
							running++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		    	dcAttributeMap.put("Crashed", String.valueOf(crashed));
		    	dcAttributeMap.put("Running", String.valueOf(running));
		    }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
       

    /**
     * Fetches /info and /version and appends their parsed values to dcAttributeMap under the INFO
     * and VERSION keys.
     */
    private void getDockerInfo(Properties props) {
        HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, "/info" , isProxyRequired, proxyProps, true);
        String response = String.valueOf(apiResponse.get("htmlresponse"));
  
        DockerUtil.appendValues("INFO", response, dcAttributeMap);
        
        apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password, "/version" , isProxyRequired, proxyProps, true);
        response = String.valueOf(apiResponse.get("htmlresponse"));
        
        DockerUtil.appendValues("VERSION", response, dcAttributeMap);
    }
    
    
    
    /**
     * Always true when no filter is configured; otherwise the three values are matched by the
     * DiscoveryFilters built in CheckAuthentication, under the CONTAINER type.
     */
    private boolean doesContainerDiscoveryPatternMatches(String containerName, String containerImage, String containerState) {
    	boolean toReturn = false;
    	if (!isFilterEnabled) {
    		toReturn = true;
        } else {		
        	HashMap<String, String> attributeValues = new HashMap<String, String>();
    		attributeValues.put("CONTAINER_NAME", containerName);
    		attributeValues.put("CONTAINER_IMAGE", containerImage);
    		attributeValues.put("CONTAINER_STATE", containerState);
   		 	toReturn =  discoveryFilter.doesDiscoveryPatternMatches("CONTAINER", attributeValues);
       }
       return toReturn;
    }
}
