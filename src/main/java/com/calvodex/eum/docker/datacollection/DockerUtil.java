/*
 * Turns Docker Engine REST API JSON into flat attribute tables, and lists, starts, stops or
 * restarts containers. A static block fills two lookup tables: a module name plus "_QUERY" gives
 * an API path, and a module name plus "_ATTLIST" gives the JSON keys to read. appendValues walks a
 * module's key list over one response and writes values into the caller's Hashtable. For nested
 * objects it calls appendNextLevelData, which calls appendValues again with module "CONTAINER_"
 * plus the upper-cased key, so values from every level land in the same flat table.
 * getContainersList and doAction copy connection settings, get a connection object from
 * DockerConnectionHandler, and send a request only when the copy then holds "noerror" under
 * "error".
 */
package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.URLDatacollectorUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DockerUtil {

	/**
	 * SimpleDateFormat keeps mutable state, so getContainersList formats with it only inside a
	 * block synchronized on this shared instance.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa");

	/**
	 * Keys are a module name plus "_ATTLIST"; values are the JSON key names appendValues reads for
	 * that module, in that order.
	 */
	protected static Map<String, String[]> attDetailsMap					= null;

	/**
	 * Keys are a module name plus "_QUERY"; values are request paths, and doAction replaces the
	 * "<ContainerId>" placeholder in them.
	 */
	protected static Map<String, String>   queryDetailsMap				= null;

	protected static ArrayList 		 	   secondLevelAttributes 	    = null;

	public static ArrayList<String>        discoveryAttributes			= null;

	public static final String 			   CONTAINER_NAME 				= "CONTAINER_NAME";

	public static final String 			   CONTAINER_IMAGE 				= "CONTAINER_IMAGE";

	public static final String 			   CONTAINER_STATE 				= "CONTAINER_STATE";

	/**
	 * Built once when the class loads from the "webnms.rootdir" system property; if that property
	 * is unset, string concatenation makes the path begin with the text "null".
	 */
	public static final String 			   CLIENT_CERTIFICATE_DIRECTORY = System.getProperty("webnms.rootdir") + File.separator  + "Cert" + File.separator + "Docker";

	/**
	 * Fills the Docker REST API query and attribute list tables.
	 */
	static {

		queryDetailsMap = new HashMap<String, String>();

		queryDetailsMap.put("PING_QUERY", "/_ping");
		queryDetailsMap.put("INFO_QUERY", "/info");
		queryDetailsMap.put("VERSION_QUERY", "/version");
		queryDetailsMap.put("CONTAINERS_ALL_QUERY", "/containers/json?all=1");
		queryDetailsMap.put("CONTAINERS_RUNNING_QUERY", "/containers/json");
		queryDetailsMap.put("CONTAINER_INSPECT_QUERY", "/containers/<ContainerId>/json");
		queryDetailsMap.put("CONTAINER_STATISTICS_QUERY", "/containers/<ContainerId>/stats?stream=false");
		// doAction finds these three by upper-casing its action name, so "stop" selects
		// "STOP_QUERY".
		queryDetailsMap.put("START_QUERY", "/containers/<ContainerId>/start");
		queryDetailsMap.put("STOP_QUERY", "/containers/<ContainerId>/stop");
		queryDetailsMap.put("RESTART_QUERY", "/containers/<ContainerId>/restart");
		
		attDetailsMap = new HashMap<String, String[]>();

		attDetailsMap.put("INFO_ATTLIST", new String[] { "ID", "Containers", "Images", "MemoryLimit",
				"KernelVersion", "OperatingSystem", "InitPath", "MemTotal", "DockerRootDir", "Name"});

		attDetailsMap.put("VERSION_ATTLIST", new String[] {
				"Version", "ApiVersion", "BuildTime"
		});

		// appendValues treats State, NetworkSettings, HostConfig and Config as nested objects; the
		// other keys are stored as plain strings.
		attDetailsMap.put("CONTAINER_CONF_ATTLIST", new String[] { "Id", "Created", "Path", "Name", "RestartCount", "State", "NetworkSettings", "HostConfig", "Config" });

		attDetailsMap.put("CONTAINER_STATE_ATTLIST", new String[] { "Pid", "ExitCode", "Error", "StartedAt", "FinishedAt" });

		attDetailsMap.put("CONTAINER_NETWORKSETTINGS_ATTLIST", new String[] { "IPAddress", "MacAddress" });

		attDetailsMap.put("CONTAINER_CONFIG_ATTLIST", new String[] { "Hostname", "User", "Image", "Cmd" });

		// network, networks, cpu_stats and memory_stats are read one level deeper, while
		// blkio_stats is handed to getBlockIOStats.
		attDetailsMap.put("CONTAINER_STATISTICS_ATTLIST", new String[] { "network", "networks", "cpu_stats", "blkio_stats", "memory_stats" });

		attDetailsMap.put("CONTAINER_NETWORK_ATTLIST", new String[] { "rx_bytes", "rx_dropped", "tx_bytes", "tx_dropped" });

		// Same keys as the network list, because appendNextLevelData reaches this list from either
		// the "network" or the "networks" key.
		attDetailsMap.put("CONTAINER_NETWORKS_ATTLIST", new String[] { "rx_bytes", "rx_dropped", "tx_bytes", "tx_dropped" });

		attDetailsMap.put("CONTAINER_CPU_STATS_ATTLIST", new String[] { "cpu_usage", "system_cpu_usage" });

		attDetailsMap.put("CONTAINER_CPU_USAGE_ATTLIST", new String[] { "total_usage", "percpu_usage" });

		// The nested "stats" key leads, through appendNextLevelData, to the CONTAINER_STATS list
		// below.
		attDetailsMap.put("CONTAINER_MEMORY_STATS_ATTLIST", new String[] { "usage", "limit", "stats" });

		attDetailsMap.put("CONTAINER_STATS_ATTLIST", new String[] { "active_anon", "inactive_anon", "active_file", "inactive_file", "cache", "pgfault", "pgmajfault", "pgpgin", "pgpgout", "unevictable" });

		discoveryAttributes = new ArrayList<String>();
		discoveryAttributes.add(CONTAINER_NAME);
		discoveryAttributes.add(CONTAINER_IMAGE);
		discoveryAttributes.add(CONTAINER_STATE);
	}

	/**
	 * This method is used to append all the response values of Docker in the Hash table .
	 * @param module
	 * @param response
	 * @param dcAttributeMap 
	 */
	protected static void appendValues(String module, String response, Hashtable dcAttributeMap) {

		// A null or blank response is only logged; the map is left untouched.
		if(response != null && !response.trim().equalsIgnoreCase("")) {

			try {
				JSONObject jsonStr = new JSONObject(response);

				// A module with no "_ATTLIST" entry gives null, so nothing is added.
				String[] attributes = getAttributeList(module);

				if(attributes != null){

					for(int i = 0; i < attributes.length; i++) {
						// Each key has its own try, so a bad value for one key does not stop the
						// keys after it.
						try {
							String attName = attributes[i];

							// The State subkeys such as Pid and ExitCode are flattened first; then
							// "State" itself is set to the name of the first flag that is true.
							// Those subkeys never include "State", so the overwrite is final.
							if(attName.equals("State") && module.equals("CONTAINER_CONF") && jsonStr.has(attName)) {

								appendNextLevelData(response, dcAttributeMap, attName);

								dcAttributeMap.put(attName, getStateOfTheContainer(response));

							} else if(attName.equals("NetworkSettings") && module.equals("CONTAINER_CONF") && jsonStr.has(attName)) {

								appendNextLevelData(response, dcAttributeMap, attName);

								// Port key names are joined with commas, so {"80/tcp":…,
								// "443/tcp":…} gives "80/tcp,443/tcp", in the order the JSONObject
								// iterates its keys.
								JSONObject jsonNetwork = new JSONObject(jsonStr.optString(attName));

								dcAttributeMap.put("Ports", iterateAndAppend(jsonNetwork, "Ports", "keys"));

							}  else if(attName.equals("HostConfig") && module.equals("CONTAINER_CONF") && jsonStr.has(attName)) {

								JSONObject jsonHostConfig = new JSONObject(jsonStr.optString(attName));

								dcAttributeMap.put("PortBindings", iterateAndAppend(jsonHostConfig, "PortBindings", "keys"));

							}  else if((jsonStr.has(attName)) && (module.equals("CONTAINER_CONF") || module.equals("CONTAINER_STATISTICS")||module.equals("CONTAINER_MEMORY_STATS")|| module.equals("CONTAINER_CPU_STATS")) && (attName.equals("Config") || attName.equals("cpu_usage") || attName.equals("memory_stats") || attName.equals("cpu_stats") || attName.equals("stats") || attName.equals("networks") || attName.equals("network"))) {
								appendNextLevelData(response, dcAttributeMap, attName);

							} else if((jsonStr.has(attName)) && attName.equals("percpu_usage")) {

								// Only the length of the per-CPU array is kept, so an array of 4
								// usage numbers stores ProcessorCount "4".
								int noOfProcessors = getCountOfChilds(new JSONArray(jsonStr.optString("percpu_usage")));

								dcAttributeMap.put("ProcessorCount", String.valueOf(noOfProcessors));

							} else if((jsonStr.has(attName)) && attName.equals("blkio_stats")) {

								getBlockIOStats(jsonStr.optString(attName), dcAttributeMap);

							} else if(jsonStr.has(attName)) {

								String value = jsonStr.optString(attName);

								// Timestamps are cut at the first dot, so "12:30:45.678Z" becomes
								// "12:30:45".
								if(("StartedAt".equals(attName)) || ("FinishedAt".equals(attName)) || ("Created".equals(attName)) ) {

									value = value.split("\\.")[0];
								}
								// The table is flat, so a key name reached again later, such as
								// Name or rx_bytes, overwrites the value stored earlier.
								dcAttributeMap.put(attName, value);
							}
						}   catch(JSONException ex) {
							String jsonError = ex.getMessage();
							// A nested value for a container config that is not JSON object text
							// makes the container's State "Exited".
							if(jsonError.startsWith("A JSONObject text must begin with") && module.equals("CONTAINER_CONF")) {
								dcAttributeMap.put("State", "Exited");
							}
						}  catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				EUMLog.log("DEBUG", "Docker REST API response parsing throw JSONException for module" +module);
			}

		} else {

			EUMLog.log("DEBUG", "Docker REST API response null for module " +module);
		}
	}

	/**
	 * This method is used to put the Read, Write and Total block IO bytes of the response in the Hash table.
	 * @param response
	 * @param dcAttributeMap
	 */
	protected static void getBlockIOStats(String response, Hashtable dcAttributeMap) {

		if(response != null && !response.trim().equalsIgnoreCase("")) {

			try {

				JSONObject json = new JSONObject(response);

				// Only entries whose op is Read, Write or Total are kept, as Block_Read,
				// Block_Write and Block_Total. When several devices report the same op, the last
				// entry in the array wins.
				if(json.has("io_service_bytes_recursive")) {

					JSONArray jarray = new JSONArray(json.optString("io_service_bytes_recursive"));

					for(int i=0; i< jarray.length(); i++) {

						JSONObject ioJson = jarray.getJSONObject(i);

						if(ioJson.has("op") && (ioJson.optString("op").equals("Read") || ioJson.optString("op").equals("Total") || ioJson.optString("op").equals("Write"))) {

							dcAttributeMap.put("Block_"+ioJson.optString("op"),ioJson.optString("value"));

						}
					}
				}

			} catch(Exception e) {

				// Any parse failure is printed, and the entries already stored remain in the map.
				e.printStackTrace();

			}

		} 
	}

	/**
	 * This method is used to get the count of the child elements available in the JSONArray object.
	 * 
	 * @param jarray
	 * @return int count
	 */
	protected static int getCountOfChilds(JSONArray jarray) {

		int count = 0;

		try {
			// A null array or any other failure gives 0.
			count =  jarray.length();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * This method is used to append all the keys or values available in the particular attribute in Docker REST API response values of Docker in the Hash table .
	 * @param jsonObject
	 * @param attributeName
	 * @param appendString
	 * 
	 * @return String toReturn
	 * @throws Exception 
	 */
	protected static String iterateAndAppend(JSONObject jsonObject, String attributeName, String appendString) throws JSONException, Exception {

		// A missing attribute, or one that fails to parse, gives an empty string instead of an
		// exception.
		String toReturn = "";

		try {

			if(jsonObject.has(attributeName)) {

				JSONObject treeObj = new JSONObject(jsonObject.optString(attributeName));

				Iterator<String> keys = treeObj.keys(); 

				while(keys.hasNext()) {

					String key = keys.next();
					// With "keys" the key names are joined, otherwise the values are, so
					// {"a":1,"b":2} gives "a,b" or "1,2".
					if(appendString.equals("keys")) {
						toReturn = !toReturn.trim().equals("") ? toReturn + "," + key : key;
					} else {
						toReturn = !toReturn.trim().equals("") ? toReturn + "," +treeObj.optString(key) :treeObj.optString(key);	
					}
				}
			}
		} catch(JSONException e) {
			EUMLog.log("DEBUG", "Docker Could not get value for attribute "+attributeName+" from output "+"::" +jsonObject+" with error "+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toReturn;
	}


	/**
	 * This method is used to the append the next level values of JSON in Of the corresponding attribute in the Hash table.Eg: CONTAINER_CONF_ATTLIST .
	 * @param response
	 * @param dcAttributeMap 
	 */
	protected static void appendNextLevelData(String response, Hashtable dcAttributeMap, String attName) {

		if(response != null && !response.trim().equalsIgnoreCase("")) {

			try {

				JSONObject jsonStr = new JSONObject(response);

				if(jsonStr.has(attName)){

					String secondLevel = jsonStr.optString(attName);

					// network or networks holds an object of interfaces keyed by name. The loop
					// keeps the last object-valued entry it sees, so with two interfaces only one
					// interface's counters go on to the next level.
					if(attName.equals("networks") || attName.equals("network")) {
						JSONObject jsonObj = new JSONObject(secondLevel);
						Iterator keys = jsonObj.keys();

						while(keys.hasNext()) {
							String key = (String) keys.next();

							if(jsonObj.get(key) instanceof JSONObject) {
								secondLevel = jsonObj.get(key).toString();
							}

						}
					}
					// The module name comes from the key: "cpu_stats" gives "CONTAINER_CPU_STATS",
					// which must match a "_ATTLIST" entry or nothing is added.
					appendValues("CONTAINER_"+attName.toUpperCase(), secondLevel, dcAttributeMap);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to get the state of the container from the response.
	 * @param response
	 * @return String containerState
	 */
	protected static String getStateOfTheContainer(String response) {

		// Stays "Unknown" when the response is blank, has no State, or fails to parse.
		String containerState = "Unknown";

		if(response != null && !response.trim().equalsIgnoreCase("")) {

			try {

				JSONObject jsonStr = new JSONObject(response);

				if(jsonStr.has("State")){

					JSONObject jsonState = new JSONObject(jsonStr.optString("State"));

					Iterator keys = jsonState.keys();

					while(keys.hasNext()) {
						String state = (String) keys.next();

						// The first key whose value reads as "true", ignoring case, is taken;
						// {"Running":true,"Paused":false} gives "Running". If several are true,
						// the key iteration order decides.
						if(jsonState.has(state) && (jsonState.optString(state).equalsIgnoreCase("true"))) {
							containerState = state;
							break;
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return containerState;
	}

	/**
	 * This method is used to the get the total attributes available in the List specified.
	 * @param String module
	 * @return String[]
	 */
	protected static String[] getAttributeList(String module) {

		String[] attList = null;

		String key = module +"_ATTLIST";

		// Returns null for an unknown module; appendValues checks for this.
		if(attDetailsMap.containsKey(key)) {

			attList = attDetailsMap.get(key); 
		}

		return attList;
	}

	/**
	 * This method is used to the get the query string of the corresponding attribute.
	 * @param String module
	 * @return String
	 */
	protected static String getQueryString(String module) {

		String queryString = "";

		String key = module +"_QUERY";

		// An unknown module gives an empty path, not null.
		if(queryDetailsMap.containsKey(key)) {

			queryString = queryDetailsMap.get(key); 
		}

		return queryString;
	}

	/**
	 * Same as the three-argument form with no containers excluded.
	 */
	public static JSONArray getContainersList(Hashtable props, boolean allContainers) {

		return getContainersList(props, allContainers, null);
	}

	/**
	 * Each row is [id_name, name, id, image, created text, status]. On any failure the array is
	 * empty or partial, and connection problems are reported through an "Error" entry in props.
	 */
	public static JSONArray getContainersList(Hashtable props, boolean allContainers, ArrayList excludeContainersList) {

		JSONArray containersList  = new JSONArray();

		try {

			URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
			Properties proxyProps = new Properties();

			String userName = String.valueOf(props.get("username"));
			String password = String.valueOf(props.get("password"));
			String hostName = String.valueOf(props.get("HostName"));
			// A missing or non-numeric Port throws here; the outer catch then returns the empty
			// list.
			int port = Integer.valueOf(String.valueOf(props.get("Port")));
			boolean isSSLEnabled = Boolean.parseBoolean(String.valueOf(props.get("isSSLEnabled")));

			Boolean isProxyRequired = Boolean.parseBoolean(String.valueOf(props.get("isProxyEnabled")));
			
			Properties authProps = new Properties();
			
			// The handler's "error" result is read back from this copy, so the caller's table gets
			// no "error" entry.
			authProps.putAll(props);
			if (isProxyRequired) {
				// proxyProps stays empty unless a proxy is enabled.
				proxyProps = Util.setProxyProperties(authProps);
			}
			
			urlDC = DockerConnectionHandler.getConnectionObject(authProps);
			
			String errorMessage = String.valueOf(authProps.get("error"));
			
			if("noerror".equalsIgnoreCase(errorMessage)) {

				HashMap<String, Object> apiResponse = null;

				if(allContainers) {
					apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
							DockerUtil.getQueryString("CONTAINERS_ALL"), isProxyRequired, proxyProps, true);
				} else {
					apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
							DockerUtil.getQueryString("CONTAINERS_RUNNING"), isProxyRequired, proxyProps, true);
				}

				// A missing htmlresponse becomes null and goes to the daemon-unreachable branch
				// below.
				String response = apiResponse.get("htmlresponse") != null ? String.valueOf(apiResponse.get("htmlresponse")) : null;
				
				EUMLog.log("DEBUG", "Docker getContainersList  response for " + props.get("HostName")+":"+props.get("Port")+ " " +response);

				if(response != null && !response.trim().equals("")) {

					try {

						JSONArray array = new JSONArray(response);
						for(int i=0;i< array.length(); i++) {

							try {

								JSONObject objectInArray = array.getJSONObject(i);

								String containerId = objectInArray.optString("Id");

								// Exclusion compares the full container Id with the list's
								// elements.
								if(excludeContainersList == null || !excludeContainersList.contains(containerId)) {


									String name = objectInArray.has("Names") ? objectInArray.optString("Names") : objectInArray.optString("Id");
									// Names arrives as JSON array text such as ["/web"]; cutting
									// three leading and two trailing characters leaves web.
									name = name.startsWith("[") && name.endsWith("]") ? name.substring(3, name.length() - 2) : name;

									JSONArray containerArray = new JSONArray();
									containerArray.put(containerId+"_"+name );
									containerArray.put(name);
									containerArray.put(containerId);
									containerArray.put(objectInArray.optString("Image"));
									try {
										// Created is Unix seconds, so it is multiplied by 1000 to
										// get the milliseconds Date expects; a value that is not a
										// number gives "-1".
										Date dateObj = new Date(Long.valueOf(objectInArray.optString("Created")) * 1000);
										String formatted;
										synchronized (dateFormat) {
											formatted = dateFormat.format(dateObj);
										}
										containerArray.put(formatted);
									} catch(Exception ex) {
										containerArray.put("-1");
									}
									// Any status that starts with "Up " is reported as "Running",
									// and any other status is passed through unchanged.
									containerArray.put(objectInArray.has("Status") && objectInArray.optString("Status").startsWith("Up ")? "Running" : objectInArray.optString("Status"));
									containersList.put(containerArray);									
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					} catch(JSONException e1) {
						e1.printStackTrace();
						EUMLog.log("DEBUG", "Docker getContainersList caught in JSONException for " + props.get("HostName")+":"+props.get("Port")+ " with exception " + e1.getMessage());
					} catch(Exception e) {
						e.printStackTrace();
						EUMLog.log("DEBUG", "Docker getContainersList caught in Exception for " + props.get("HostName")+":"+props.get("Port")+ " with exception " + e.getMessage());

					}
				} else {
					// Callers can read this "Error" entry from props to tell a failed request
					// apart from a daemon that has no containers.
					props.put("Error", "Could not connect to the Docker Daemon, Please check, if Docker Deamon is Running");
					EUMLog.log("DEBUG", "Could not connect to the Docker Daemon, Please check, if Docker Deamon is Running for " +props.get("HostName")+":"+props.get("Port"));
				}

			} else {

				props.put("Error", "Could not connect to the Docker Daemon. Please check the certificate and ensure it is valid.");
				EUMLog.log("DEBUG", "Docker Certificate Validation Failed  for " +props.get("HostName")+":"+props.get("Port"));
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return containersList;
	}

	/**
	 * Returns "SUCESSS" for HTTP 204, "UNCHANGED" for 304, and "FAILED" for a code above 400, a
	 * missing code or a failed connection check. Any other code, or an exception, leaves null.
	 */
	public static String doAction(String containerId, Hashtable props, String actionName) {

		String result = null;

		URLDatacollectorUtil urlDC = new URLDatacollectorUtil();
		Properties proxyProps  = new Properties();
		
		try {

			String userName = String.valueOf(props.get("username"));
			String password = String.valueOf(props.get("password"));
			String hostName = String.valueOf(props.get("HostName"));
			int port = Integer.valueOf(String.valueOf(props.get("Port")));
			boolean isSSLEnabled = Boolean.parseBoolean(String.valueOf(props.get("isSSLEnabled")));

			Boolean isProxyRequired = Boolean.parseBoolean(String.valueOf(props.get("isProxyEnabled")));

			Properties authProps = new Properties();
			
			authProps.putAll(props);
			if (isProxyRequired) {
				proxyProps = Util.setProxyProperties(authProps);
			}
			
			urlDC = DockerConnectionHandler.getConnectionObject(authProps);
		
			String errorMessage = String.valueOf(authProps.get("error"));

			if("noerror".equalsIgnoreCase(errorMessage)) {

				urlDC.setFormSubmissionData("P");

				String actionURL = DockerUtil.getQueryString(actionName.toUpperCase());

				// The placeholder is replaced with the Id, so action "restart" with Id abc
				// requests "/containers/abc/restart".
				actionURL = actionURL.replaceAll("<ContainerId>", containerId);

				HashMap<String, Object> apiResponse = urlDC.getData(hostName, port, isSSLEnabled, userName, password,
						actionURL, isProxyRequired, proxyProps, true);


				String response = String.valueOf(apiResponse.get("htmlresponse"));
				
				EUMLog.log("DEBUG", "Docker "+ actionName+" Action URL " + actionURL + " for " + props.get("HostName")+":"+props.get("Port"));

				if(apiResponse.get("responsecode") != null) {
					// The response code must be stored as a String; a non-numeric value throws
					// NumberFormatException, which is caught below, so null is returned.
					int responseCode = Integer.parseInt((String) apiResponse.get("responsecode"));

					EUMLog.log("DEBUG", "Docker " + actionName+" Action response for " + props.get("HostName")+":"+props.get("Port") + " "+apiResponse + " with code::"+responseCode);

					if(responseCode == 204) {
						result = "SUCESSS";
					} else if(responseCode == 304) {
						result = "UNCHANGED";
					} else if(responseCode > 400) {
						result = "FAILED";
					}

				} else {

					EUMLog.log("DEBUG", "Docker " + actionName+" Action response for " + props.get("HostName")+":"+props.get("Port") + " null");

					result = "FAILED";
				}
			} else {

				EUMLog.log("DEBUG", "Docker Certificate Validation Failed  for " +props.get("HostName")+":"+props.get("Port"));
				result = "FAILED";
			}

		} catch(Exception exp) {

			exp.printStackTrace();
		}

		return result;
	}
}
