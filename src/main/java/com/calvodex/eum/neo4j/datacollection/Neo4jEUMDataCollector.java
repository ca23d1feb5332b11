/*
 * Collects monitoring data from a Neo4j server over Bolt and writes it as attributes and TABULAR
 * row elements into the inherited XML document (doc and rootNode). startDatacollection opens the
 * driver and the shared session field, which every query helper uses. It then reads the server
 * version, lets getPerformanceData pick the 3.x, 4.4.x or 5.x path, gathers JVM MBean data, and
 * finally closes the session and driver. Metrics come from Cypher calls to dbms.queryJmx and admin
 * commands, parsed from each Record's text form with fixed offsets, quote-aware comma splits and
 * colon splits. createDocument and getConnectionforNeo4j must run before any helper, because
 * helpers write to rootNode and call session.run.
 */
package com.calvodex.eum.neo4j.datacollection;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Value;
import org.neo4j.driver.Values;
import org.neo4j.driver.exceptions.AuthenticationException;
import org.neo4j.driver.exceptions.ClientException;
import org.neo4j.driver.exceptions.DatabaseException;
import org.neo4j.driver.exceptions.Neo4jException;
import org.neo4j.driver.exceptions.NoSuchRecordException;
import org.neo4j.driver.exceptions.UntrustedServerException;
import org.w3c.dom.Element;

public class Neo4jEUMDataCollector extends GFDataCollector {

	/**
	 * Assigned in getConnectionforNeo4j before connectivity is verified, so the finally block in
	 * startDatacollection can close it even when verification throws.
	 */
	public Driver driver;
	public Long resourceid = -1L;
	/**
	 * Set by getPerformanceData to the version text with brackets and quotes removed; while it
	 * stays empty, the version branch falls through to the unsupported-version log.
	 */
	public String version = "";
	/**
	 * Used by every query helper through session.run; it stays null until getConnectionforNeo4j
	 * completes.
	 */
	public Session session;
	/**
	 * Holds at most the key name, set by getServerHostname; its value is spliced into the address
	 * regex of the per-database SHOW DATABASES queries, where a missing entry is concatenated as
	 * the text null.
	 */
	public Map<String, String> boltAddress = new HashMap<String, String>();
	/**
	 * Replaced by getAttributesforDatabase in the 4.4 and 5 paths, and becomes null when that
	 * query returns no record.
	 */
	public  Map<String, String> serverMode = new HashMap<String, String>();
	private static final String MODULE = "NEO4J";

	/**
	 * Returns the response map without connecting when resourceid is absent. Otherwise the order
	 * is fixed: the document must exist before anything writes to rootNode, and the connection
	 * must exist before the version and metric queries. Most helpers catch and log their own
	 * failures, so the clauses below mainly see errors from driver creation, connectivity
	 * verification and opening the session. Java picks the first matching clause, so the specific
	 * driver exceptions must stay ahead of Neo4jException and Exception.
	 */
	public HashMap startDatacollection(Properties props) {
		if (props.get("resourceid") == null) {
			return getReponseInMap();
		}
		try {
			createDocument();
			String key = "Availability";
			getConnectionforNeo4j(props, key);
			getPerformanceData();
			getJVMdata();
		} catch (AuthenticationException exc) {
			// The specific driver failures set script_availability to 0, the same value a
			// successful connection writes, while the Neo4jException and Exception branches set it
			// to 1; each branch also sets a localized message and the error code.
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message1"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : Failed to authenticate the driver to the server due to bad credentials provided. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
		} catch (ClientException exc) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message2"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : The client has carried out an operation incorrectly. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));
		} catch (DatabaseException exc) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message3"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : There is a problem within the underlying database. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));	
		} catch (UntrustedServerException exc) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message6"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : The remote server cannot be verified as Neo4j. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));	
		} catch (Neo4jException exc) {
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message4"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : Unable to connect to remote Neo4j server. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));		
		} catch (NoSuchRecordException exc) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message5"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : Record not available. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));	
		} catch (Exception exc) {
			// Also reached by a NullPointerException when UserName or Password is missing, since
			// getConnectionforNeo4j calls toString on both.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Neo4j Datacollector : Unable to Connect Exception. Message =" + exc.getMessage()+", Host Name ="+props.get("HostName")+", Port ="+props.get("Port")+", Resource ID ="+props.get("resourceid"));	
		}
		finally {
			// Runs after success and failure alike; the session is closed before the driver that
			// created it, and any error is logged rather than thrown, so the response map is still
			// returned.
			try {
				closeSession(session);
				if (driver != null) {
					driver.close();
				}
			} catch (Exception e) {
				EUMLog.log(MODULE, Util.getStackTrace(e));
			}
		}
		return getReponseInMap();

	}

	/**
	 * Writes OperatingSystem, Threading and Runtime MBean values to rootNode, then heap and
	 * non-heap usage through collectCompositedata. The ObjectName sits inside a try because its
	 * constructor declares a checked exception.
	 */
	private void getJVMdata() {

			getAttributes("java.lang:type=OperatingSystem", Neo4jConstants.operatingSystem);
			getAttributes("java.lang:type=Threading", Neo4jConstants.threading);
			getAttributes("java.lang:type=Runtime", Neo4jConstants.runTime);

			try {
				ObjectName name = new ObjectName("java.lang:type=Memory");
				collectCompositedata(Neo4jConstants.data, Neo4jConstants.memories, name);
			} catch (Exception e) {
				EUMLog.log(MODULE, Util.getStackTrace(e));
			}

	}


	/*
	*Method to collect the attributes from the neo4j server
	*Agent doesn't know which version is running one the server
	* Agent will collect version details and check which version is running on the server
	*/
	private void getPerformanceData() {

		//Get the version details of the running server
		try {
			// The versions column comes back as the text form of a list, for example ["4.4.26"];
			// the regex drops the brackets and quotes, leaving 4.4.26.
			String serverVersion = findVersion("call dbms.components() yield versions return versions");
			version = serverVersion.replaceAll("[\\[\\]\"]", "");
			// version is assigned before this comparison, so if Integer.parseInt rejects a part,
			// the catch leaves the version and latestVersion attributes unwritten while the branch
			// below still uses version.
			boolean isLaterThanVersion4 = compareVersions(version, "4.0.0");
			//Using the custom attributes to display raw version and to check whether it is later version 4
			rootNode.setAttribute("version", version);
			rootNode.setAttribute("latestVersion", "" + isLaterThanVersion4);
		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getVersion():: Error while processing version details");
		}

		// Only the 5., 20, 4.4. and 3. prefixes have a collection path; any other 4.x such as
		// 4.3.5, and an empty version after a failed lookup, are only logged.
		if (version.startsWith("5.") || version.startsWith("20")) {
			getPerformanceDataForVersion5();
		} 
		else if (version.startsWith("4.4.")) {

			//If the version is 4.4.X, then getPerformanceDataForVersion4 method will be called.
			getPerformanceDataForVersion4();
		} 
		else if (version.startsWith("3.")) {

			//	If the version is 3.X, then getPerformanceDataForVersion3 method will be called.
			getPerformanceDataForVersion3();
		} 
		else {
			EUMLog.log("Neo4jEUMDataCollector :: Unsupported version : " + version);
		}

	}
	private boolean compareVersions(String version1, String version2) {
		String[] v1Components = version1.split("\\.");
		String[] v2Components = version2.split("\\.");

		//get the smallest length of version components
		int minLength = Math.min(v1Components.length, v2Components.length);

		// compare each component and if version2 is having any component lesser than v1, then it is later version.
		for (int i = 0; i < minLength; i++) {
			int v1Part = Integer.parseInt(v1Components[i]);
			int v2Part = Integer.parseInt(v2Components[i]);

			if (v1Part < v2Part) {
				return false;
			} else if (v1Part > v2Part) {
				return true;
			}
		}

		// if the compared components are equal, true only when version1 has more components
		return Integer.compare(v1Components.length, v2Components.length) > 0;
	}

	/**
	 * The 4.4 path lists the databases, finds this server's Bolt address, writes server-wide raft,
	 * page cache, Bolt and GC metrics straight to rootNode, renames the page cache keys and sets
	 * the mode. It then builds a Databases table with one row per database and a
	 * DiscoveryDatabases table. The server-wide block, each database row and the discovery block
	 * have separate catches, so one failure still lets the later tables be built.
	 */
	private void getPerformanceDataForVersion4() {
		List<Map<String,String>> databaseInfo=new ArrayList<>();
		Map<String,String> discovery=new HashMap<>();
		// Shared by all rows; getValues overwrites every slot for each database, so no value from
		// the previous database carries into the next row.
		String[] valuesArray=new String[Neo4jConstants.DATABASE_DETAILS.length];
		try {

			//Retrieve the list of databases from the server
			databaseInfo =getAttributesforCommand(Neo4jConstants.databaseNames);

			//Neo4jConstants.boltQueryforVersion4 will be used to fetch the bolt address
			boltAddress=getServerHostname(Neo4jConstants.boltQueryforVersion4);

			//Store the returned values to the corresponding attributes
			getAttributes("neo4j.metrics:name=neo4j.casual_clustering.core.", Neo4jConstants.raft,true);

			getAttributes("neo4j.metrics:name=neo4j.page_cache.", Neo4jConstants.pageCache,true);

			getAttributes("neo4j.metrics:name=neo4j.bolt.", Neo4jConstants.bolt,true);
			
			getAttributes("neo4j.metrics:name=neo4j.vm.gc.time.", Neo4jConstants.garbageCollection,true);

			// Must follow the page cache call above, since it renames the keys that call just
			// wrote to rootNode.
			replacePageCacheMetricsNames();

			serverMode=getAttributesforDatabase(Neo4jConstants.modeforVersion4);

			// If the mode query returns no record, serverMode is null and this line throws into
			// the catch, leaving mode unset; otherwise the value's surrounding quotes are
			// stripped.
			rootNode.setAttribute("mode", serverMode.get("name").replaceAll("\"", ""));	

		} 
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getPerformanceDataForVersion4() :: Error while checking whether the server is standalone or core");
		}

			// The table and its header row are built outside the try, so they appear even when the
			// server-wide block failed.
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Databases");
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,Neo4jConstants.DATABASE_DETAILS);
			
			for (Map<String,String> row : databaseInfo) {
				Map<String,String> map=new HashMap<>();
				Map<String,String> attributes = new HashMap<>();
				try {
				// The MBean prefix is neo4j.metrics:name=neo4j.<database>.ids_in_use., and
				// getAttributes appends each metric key to it. A group whose query yields no
				// record returns null, hence the checks; all groups merge into one map keyed by
				// metric name.
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".ids_in_use.", Neo4jConstants.primitives);
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".store.size.", Neo4jConstants.storeSize);
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".log.", Neo4jConstants.transactionLog);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".transaction.", Neo4jConstants.transaction);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".check_point.", Neo4jConstants.checkpoint);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j."+row.get("name")+".db.query.execution.latency.", Neo4jConstants.queryExecution);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				// The database name and the Bolt address are spliced into the Cypher text, and the
				// address pattern keeps only this server's entry. Values come back still quoted,
				// so the quotes are stripped before merging.
				attributes=getAttributesforDatabase("SHOW DATABASES YIELD * WHERE name = '"+row.get("name")+"' AND address =~ '.*"+boltAddress.get("name")+".*' RETURN name,role,access,currentStatus");
				if(attributes!=null) {
					 Map<String, String> updatedMap = attributes.entrySet().stream()
			                    .collect(Collectors.toMap(
			                        entry -> entry.getKey(),
			                        entry -> entry.getValue().replaceAll("\"", "")
			                    ));
					 map.putAll(updatedMap);
				}
				
				// Puts the merged values into DATABASE_DETAILS column order; a metric absent from
				// the map becomes null and then an empty cell.
				valuesArray=getValues(map,valuesArray,Neo4jConstants.DATABASE_DETAILS.length,Neo4jConstants.DATABASE_DETAILS);

				addRowToTabularElement(tabularNode,valuesArray,Neo4jConstants.DATABASE_DETAILS.length);
				}
				catch (Exception e) {
					EUMLog.log(MODULE, Util.getStackTrace(e));
				}
			}
			// Discovery metrics are server-wide, so this table gets at most one data row after its
			// header.
			String[] discoveryArray=new String[Neo4jConstants.DISCOVERY_DATABASES.length];
			Element tabularNode1 = doc.createElement("TABULAR");
			tabularNode1.setAttribute("tableName", "DiscoveryDatabases");
			rootNode.appendChild(tabularNode1);
			try {

			addRowToTabularElement(tabularNode1,Neo4jConstants.DISCOVERY_DATABASES);
			
			//Retrieve the discovery details of database from the server
			discovery=getAttributes("neo4j.metrics:name=neo4j.casual_clustering.core.discovery.", Neo4jConstants.discovery);
			
			if(discovery!=null) {
				
					discoveryArray=getValues(discovery,discoveryArray,Neo4jConstants.DISCOVERY_DATABASES.length,Neo4jConstants.DISCOVERY_DATABASES);
					
					addRowToTabularElement(tabularNode1,discoveryArray,Neo4jConstants.DISCOVERY_DATABASES.length);
				}
			
			// Stores the cluster overview records as one comma-separated string, keeping the value
			// of each record chosen by getAttributes(String).
			rootNode.setAttribute("cluster", getAttributes("CALL dbms.cluster.overview()"));
			
		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
		}
		
	
				
	}
	
	/**
	 * Runs the query and keeps its name column under the key name; with several records the last
	 * one wins. A failure is logged and whatever was read, possibly nothing, is returned; callers
	 * assign the result to the field.
	 */
	private Map<String, String> getServerHostname(String query) {
		Map<String,String> boltAddress=new HashMap<>();
		try {
			// Every session.run in this class passes the same parameter map, with x bound to A.
			Result result = session.run(query, Values.parameters("x", "A"));
			Record record=null;
			while (result.hasNext()) {
				record = result.next();
				boltAddress.put("name",record.get("name").asString());
			}
		}
		catch (Exception exe) {
			EUMLog.log("neo4j Datacollector : Error while retreiving the hostname. Message =" + exe.getMessage());
			EUMLog.log(MODULE, Util.getStackTrace(exe));
		}
		return boltAddress;
	}

	/**
	 * Mirrors the 4.4 path with these differences: metric names use the neo4j.dbms. and
	 * neo4j.database.<database>. prefixes, raft metrics are read per database rather than
	 * server-wide, and the mode comes from a numeric value rather than a role name.
	 */
	private void getPerformanceDataForVersion5() {

		Map<String,String> discovery=new HashMap<>();
		String[] valuesArray=new String[Neo4jConstants.DATABASE_DETAILS.length];
		List<Map<String,String>> databaseInfo =getAttributesforCommand(Neo4jConstants.databaseNames);
		try{

			//Neo4jConstants.boltQueryforVersion5 will be used to fetch the bolt address
			boltAddress=getServerHostname(Neo4jConstants.boltQueryforVersion5);

			//Store the returned values to the corresponding attributes
			getAttributes("neo4j.metrics:name=neo4j.dbms.page_cache.", Neo4jConstants.pageCache,true);

			getAttributes("neo4j.metrics:name=neo4j.dbms.bolt.", Neo4jConstants.bolt,true);
			
			getAttributes("neo4j.metrics:name=neo4j.dbms.vm.gc.time.", Neo4jConstants.garbageCollection,true);

			replacePageCacheMetricsNames();

			serverMode=getAttributesforDatabase(Neo4jConstants.modeforVersion5);
			String modeValue = (serverMode != null) ? serverMode.get("name") : null;
			// Only a value of exactly 1, a null map or a missing name give SINGLE; any other value
			// gives CORE, so name:1 gives SINGLE and name:3 gives CORE.
			rootNode.setAttribute("mode", (modeValue != null && !modeValue.equals("1")) ? "CORE" : "SINGLE");
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getPerformanceDataForVersion5() :: Error while checking whether the server is standalone or core");
		}
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Databases");
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,Neo4jConstants.DATABASE_DETAILS);
			
			for (Map<String,String> row : databaseInfo) {
				Map<String,String> map=new HashMap<>();
				Map<String,String> attributes = new HashMap<>();
				try {
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".ids_in_use.", Neo4jConstants.primitives);
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".store.size.", Neo4jConstants.storeSize);
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".log.", Neo4jConstants.transactionLog);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".transaction.", Neo4jConstants.transaction);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".check_point.", Neo4jConstants.checkpoint);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".db.query.execution.latency.", Neo4jConstants.queryExecution);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				// Unlike the 4.4 path, raft metrics are read here for each database and become
				// part of its row.
				attributes=getAttributes("neo4j.metrics:name=neo4j.database."+row.get("name")+".cluster.raft.", Neo4jConstants.raft);	
				if(attributes!=null) {
					map.putAll(attributes);
				}
				attributes=getAttributesforDatabase("SHOW DATABASES YIELD * WHERE name = '"+row.get("name")+"' AND address =~ '.*"+boltAddress.get("name")+".*' RETURN name,role,access,currentStatus");
				if(attributes!=null) {
					 Map<String, String> updatedMap = attributes.entrySet().stream()
				                    .collect(Collectors.toMap(
				                        entry -> entry.getKey(),
				                        entry -> entry.getValue().replaceAll("\"", "")
				                    ));
					 map.putAll(updatedMap);
				}
				
				valuesArray=getValues(map,valuesArray,Neo4jConstants.DATABASE_DETAILS.length,Neo4jConstants.DATABASE_DETAILS);

				addRowToTabularElement(tabularNode,valuesArray,Neo4jConstants.DATABASE_DETAILS.length);
				}
				catch (Exception e) {
					EUMLog.log(MODULE, Util.getStackTrace(e));
				}
			}
			String[] discoveryArray=new String[Neo4jConstants.DISCOVERY_DATABASES.length];
			Element tabularNode1 = doc.createElement("TABULAR");
			tabularNode1.setAttribute("tableName", "DiscoveryDatabases");
			rootNode.appendChild(tabularNode1);
			// Added outside the try, so the discovery table keeps its header even when the
			// discovery query fails.
			addRowToTabularElement(tabularNode1,Neo4jConstants.DISCOVERY_DATABASES);
			
			try{
			
			//Retrieve the discovery details of database from the server
			discovery=getAttributes("neo4j.metrics:name=neo4j.dbms.cluster.discovery.cluster.", Neo4jConstants.discovery);
			if(discovery!=null) {
				
				discoveryArray=getValues(discovery,discoveryArray,Neo4jConstants.DISCOVERY_DATABASES.length,Neo4jConstants.DISCOVERY_DATABASES);
				
				addRowToTabularElement(tabularNode1,discoveryArray,Neo4jConstants.DISCOVERY_DATABASES.length);
			}
			// Each SHOW SERVERS record prints serverId and then address, so the second quoted
			// string that getAttributes(String) keeps is the address.
			rootNode.setAttribute("cluster", getAttributes("SHOW SERVERS YIELD * RETURN serverId,address"));
			
		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
		}	
	}

	/**
	 * Renames the snake_case page cache keys written by the 4.4 and 5 paths to the CamelCase names
	 * the 3.x path writes, so page cache attributes have the same names on each supported version.
	 * The arrays pair up by index, for example hit_ratio becomes HitRatio and page_faults becomes
	 * Faults; keys absent from rootNode are skipped.
	 */
	private void replacePageCacheMetricsNames() {

		String oldKeys[]= {"BytesRead","BytesWritten","EvictionExceptions","Evictions","Faults","Flushes","HitRatio","Hits","Pins","Unpins","UsageRatio"};
		String newKeys[]= {"bytes_read","bytes_written","eviction_exceptions","evictions","page_faults","flushes","hit_ratio","hits","pins","unpins","usage_ratio"};
		try {
			for (int i=0;i<oldKeys.length;i++) {
				String oldKey=oldKeys[i];
				String newKey=newKeys[i];
				if (rootNode.hasAttribute(newKey)) {
					String value=rootNode.getAttribute(newKey);
					rootNode.removeAttribute(newKey);
					rootNode.setAttribute(oldKey,value);
				}
			}
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: replacePageCacheMetricsNames() :: Error occured while replacing page cache metrics names");
		}
	}

	/**
	 * Copies values into valuesArray in the order of the key names in databaseDetails, writing
	 * null for a missing key. The array is changed in place and also returned; if arrayLength
	 * exceeds either array, the copy stops at that index and the remaining slots keep their
	 * earlier content.
	 */
	private String[] getValues(Map<String, String> map, String[] valuesArray, int arrayLength,String[] databaseDetails) {
		try {
			for (int i=0;i<arrayLength;i++) {
				String key=databaseDetails[i];
				String value=map.get(key);
				valuesArray[i]=value;
			}
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getValues() :: Error occured while inserting metric values into an array");
		}
		return valuesArray;
	}

	/**
	 * Reads only the first record of the query. Returns null when there is no record and an empty
	 * map when the query or parsing throws, so callers must check for null.
	 */
	private Map<String, String> getAttributesforDatabase(String query) {
		Map<String,String> m=new HashMap<>();
		try {
			String jsonOutput=getJsonOutput(query);
			m=processJSONOutput(jsonOutput);
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getAttributesforDatabase() :: Error occured while processing json output");
		}
			return m;
	}
	
	/**
	 * Adds the row only when its length equals columnCount; otherwise it logs a DEBUG message
	 * naming the table and drops the row.
	 */
	private void addRowToTabularElement(Element tabularNode, String[] rowValues,int columnCount) {
		if (columnCount == rowValues.length) {
			addRowToTabularElement(tabularNode, rowValues);
		}
		else {
			EUMLog.log("DEBUG", MODULE + ": Column Size Error " + tabularNode.getAttribute("tableName"));
		}

	}

	/**
	 * Turns null cells into empty strings in the caller's own array before Util.addRowElement
	 * builds the cells, then appends the Row. Header rows also pass through here.
	 */
	private void addRowToTabularElement(Element tabularNode, String[] rowValues) {
		Element row = doc.createElement("Row");
		for (int i = 0; i < rowValues.length; i++) {
			if (rowValues[i] == null) {
				rowValues[i] = "";
			}
		}
		Util.addRowElement(doc, row, rowValues);
		tabularNode.appendChild(row);
	}


	/**
	 * Returns one map per record holding just the name column. If the query or a conversion fails,
	 * the failure is logged and the rows read so far are returned, so the list may be empty but is
	 * not null.
	 */
	public List<Map<String,String>> getAttributesforCommand(String query) {
		List<Map<String,String>> resultList=new ArrayList<>();
		try {
			Result result = session.run(query, Values.parameters("x", "A"));
			Record record=null;
			while (result.hasNext()) {
				record = result.next(); 
				Map<String,String> row=new HashMap<>();
				row.put("name", record.get("name").asString());
				resultList.add(row);	
			}
		}
		catch (Exception exe) {
			EUMLog.log("neo4j Datacollector : Error while retreiving the databases" + " Message =" + exe.getMessage());
			EUMLog.log(MODULE, Util.getStackTrace(exe));
		}
		return resultList;
	}

	/**
	 * Returns the text form of the first record's versions column, or an empty string when there
	 * is no record or the query throws.
	 */
	public String findVersion(String query) {
		Value versions=null;
		try {
			Result result = session.run(query, Values.parameters("x", "A"));
			if (result.hasNext()) {
				Record record = result.next();
				versions = record.get("versions");
			}
		}
		catch (Exception exe) {
			EUMLog.log("neo4j Datacollector : Error while retreiving the attributes" + " Message =" + exe.getMessage());
			EUMLog.log(MODULE, Util.getStackTrace(exe));
		}
		return versions != null ? versions.toString() : "";
	}

	/*
	*The method initializes an attributes map and builds a query to fetch specified attributes. The query is executed against the database, and the attributes' values are retrieved. 
	*The method returns a map containing the attribute names and their corresponding values. 
	*The values are not written to the root node.
	*/

	public Map<String,String> getAttributes(String objectName,Map<String,String> map) {
		return getAttributes(objectName,map,false);
	}
	
	/*
	*The method initializes an attributes map and builds a query to fetch specified attributes. The query is executed against the database, and the attributes' values are retrieved. 
	*The method returns a map containing the attribute names and their corresponding values. 
	*When isScalarMetric is true, the values are also written to the root node.
	*/
	public Map<String, String> getAttributes(String objectName, Map<String,String> map,boolean isScalarMetric) {
		Set<String> keys=map.keySet();
		StringBuilder attributestoFetch=new StringBuilder();
		Map<String, String> m = new HashMap<>();
		try {
			ArrayList array=new ArrayList();
			// Keys follow the map's iteration order and become Cypher aliases. If any single
			// queryJmx call yields no row, the whole statement returns no record, so one missing
			// MBean empties the entire group.
			for (String key:keys) {
				attributestoFetch.append("CALL dbms.queryJmx(\"");
				attributestoFetch.append(objectName);
				attributestoFetch.append(key);
				attributestoFetch.append("\") YIELD attributes WITH ");
				attributestoFetch.append(constructAttributeNames(map,key,array));
				attributestoFetch.append("\n");
				// Added only after constructAttributeNames has run, so the current key is not
				// listed twice in its own WITH.
				array.add(key);
			}
	
			attributestoFetch.append(" RETURN ");
			for (int i=0;i<array.size();i++) {
				if (i>0) {
					attributestoFetch.append(",");
				}
				attributestoFetch.append(array.get(i));
			}
			String jsonOutput=getJsonOutput(attributestoFetch.toString());
			m=processJSONOutput(jsonOutput);
			if (m==null) {
				return m;
			}
			/*
			*To display specific metric in agent, no modification is needed in metric so setting directly to rootnode
			*/
			if(isScalarMetric) {
			// Only scalar calls write to rootNode; per-database and discovery calls keep their
			// values for table rows.
			setOutput(m);
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getAttributes :: Error occured while construction of the cypher query");
		}
		
		return m;

	}

	/*Method is used to process JSON data obtained from a specific format using 
	*regular expressions and save it into an attributes map, which can then be appended to root node.
	*/
	private Map<String, String> processJSONOutput(String jsonOutput) {
		jsonOutput=jsonOutput.replace(" ", "");
		Map<String,String> map=new HashMap<>();
		try {
			// The lookahead accepts a comma only when an even number of quotes follows it, that
			// is, when the comma lies outside any quoted string.
			List<String> output=Arrays.asList(jsonOutput.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
			// An empty input splits into one empty string whose list prints as [], so an empty
			// result returns null rather than an empty map.
			if("[]".equals(output.toString())) {
				return null;
			}
			for (String item:output) {
				String[] parts=item.split(":");
				if (parts.length==2) {
					String key = parts[0].trim();
					String value = parts[1].trim();
					map.put(key, value);
				}

			}
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: processJSONOutput() :: Error occured while processing the Json Output which splits every Attribute Values and Store it to a HashMap");
		}
		return (HashMap) map;

	}


	/**
	 * Produces attributes.<attribute>.value as <key>, followed by ", <alias>" for each alias
	 * already in array; for the first key array is empty, so no earlier aliases follow.
	 */
	public StringBuilder constructAttributeNames(Map map,String key,ArrayList array) {
		StringBuilder s=new StringBuilder();
		try {
			s.append("attributes.");
			s.append(map.get(key));
			s.append(".value ");
			s.append("as "+key);
			if(!array.isEmpty()){
				for (int i=0;i<array.size();i++) {
					s.append(",");
					s.append(" "+array.get(i));
				}
			}
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: constructAttributeNames() :: Error occured while constructing cypher query for version 4&5");
		}
		return s;
	}

	/*
	*If the Agent finds that version running on the server is 3.X, then this method will be called and 
	*the metric values for attributes will be fetched from Neo4j Server. 
	*Each query is a list of attributes retrieved from the server using the objectName. 
	*The resulting values are then processed using the getAttributes method, which returns nothing but appends the data to the root node.
	*
	*/

	private void getPerformanceDataForVersion3() {
		String[] clustering ={"RaftLogSize","ReplicatedStateSize","Role"};

		String[] lock={"NumberOfAvertedDeadlocks"};

		String[] pageCache={"BytesRead","BytesWritten","EvictionExceptions","Evictions","Faults",
				"FileMappings","FileUnmappings","Flushes","HitRatio","Hits","Pins","Unpins","UsageRatio"};

		String[] primitives={"NumberOfNodeIdsInUse","NumberOfPropertyIdsInUse","NumberOfRelationshipIdsInUse","NumberOfRelationshipTypeIdsInUse"};

		String store[]= {"ArrayStoreSize","IndexStoreSize","CountStoreSize","LabelStoreSize","NodeStoreSize","PropertyStoreSize","RelationshipStoreSize","SchemaStoreSize","TotalStoreSize","TransactionLogsSize"};

		String kernel[]= {"ReadOnly", "DatabaseName", "KernelStartTime", "KernelVersion", "StoreCreationDate","StoreId", "StoreLogVersion", "StringStoreSize"};

		String transaction[] = {"LastCommittedTxId", "NumberOfCommittedTransactions","NumberOfOpenedTransactions", "NumberOfOpenTransactions", "NumberOfRolledBackTransactions","PeakNumberOfConcurrentTransactions"};

	
			getAttributes("org.neo4j:instance=kernel#0,name=Causal Clustering", clustering);
			getAttributes("org.neo4j:instance=kernel#0,name=Locking", lock);
			getAttributes("org.neo4j:instance=kernel#0,name=Page cache", pageCache);
			getAttributes("org.neo4j:instance=kernel#0,name=Primitive count",primitives);
			getAttributes("org.neo4j:instance=kernel#0,name=Store sizes", store);
			getAttributes("org.neo4j:instance=kernel#0,name=Kernel", kernel);
			getAttributes("org.neo4j:instance=kernel#0,name=Transactions", transaction);
			rootNode.setAttribute("cluster", getAttributes("CALL dbms.cluster.overview()"));

	}

	/*
	*The method takes a command query as input and returns the output from Neo4j. 
	*If any exception occurs during processing, the output collected so far is returned.
	*/
	public String getAttributes(String query) {
		String output="";
		try {
			Result result = session.run(query, Values.parameters("x", "A"));
			Record record=null;
			StringBuilder sb=new StringBuilder();
			while (result.hasNext()) {
				record = result.next(); 
				sb.append(StringUtils.substringsBetween(record.toString(),"\"","\"")[1]);
				sb.append(",");
				output=sb.substring(0, sb.length()-1);
			}
		}
		catch (Exception exe) {
			EUMLog.log("neo4j Datacollector : Error while retreiving the attributes" + " Message =" + exe.getMessage());
			EUMLog.log(MODULE, Util.getStackTrace(exe));
		}
		return output;
	}


	/**
	 * Reads all listed attributes of one MBean in a single call, with columns named
	 * attributes.<name>.value. The result is parsed by processJSON and written to rootNode; a
	 * query with no record writes nothing.
	 */
	public void getAttributes(String objectName,String[] attrs) {
			StringBuilder attributestoFetch=new StringBuilder();
			try {
				attributestoFetch.append("CALL dbms.queryJmx(\"");
				attributestoFetch.append(objectName);
				attributestoFetch.append("\") YIELD attributes RETURN ");
				attributestoFetch.append(constructAttributeNames(attrs));
				String jsonOutput=getJsonOutput(attributestoFetch.toString());
				Map<String,String> m=processJSON(jsonOutput,attrs,null);
				if (m==null) {
					return;
				}
				setOutput(m);
			} catch (Exception e) {
				EUMLog.log(MODULE, Util.getStackTrace(e));
				EUMLog.log("Neo4jEUMDataCollector :: getAttributes :: Error occured while collecting the data from the Neo4j Database for given command");
			}
	}

	/*Method is used to process JSON data obtained from a specific format using 
	*regular expressions and save it into an attributes map, which can then be appended to root node.
	*/
	private HashMap<String,String> processJSON(String jsonOutput,String attrs[],String memory) {
			jsonOutput=jsonOutput.replace(" ", "");
			String value="0";
			Map<String,String> map=new HashMap<>();
			try {
				List<String> output=Arrays.asList(jsonOutput.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
				// As in processJSONOutput, an empty input returns null here.
				if("[]".equals(output.toString())) {
					return null;
				}
				if (memory==null) {
					for (int i=0;i<output.size();i++) {
					value=output.get(i).substring(output.get(i).indexOf(":")+1);
					if ("null".equalsIgnoreCase(value)||"-1".equalsIgnoreCase(value)) {
						value="0";
					}
					if (!value.startsWith("\"")) {
					map.put(output.get(i).substring(11,output.get(i).indexOf(":")-6),value);
					}
					else {
						map.put(output.get(i).substring(11,output.get(i).indexOf(":")-6),value.substring(1, value.length()-1));						
					}
				}
			}
				else {
					for (int i=0;i<output.size();i++) {
						map.put(memory+"_"+output.get(i).substring(0,output.get(i).indexOf(":")),output.get(i).substring(output.get(i).indexOf(":")+1));
					}
				}
			}
			catch (Exception e) {
				EUMLog.log(MODULE, Util.getStackTrace(e));
				EUMLog.log("Neo4jEUMDataCollector :: processJSON() :: Error occured when processing the Json Output which splits every Attribute Values and Store it to a HashMap");
			}
			return (HashMap) map;
		}

	/*
	* Method append the Key and value inside the Map to rootNode of the Agent Document.
	* Format for KernelStartTime and StoreCreationDate are changed
	*/
	private void setOutput(Map<String, String> m) {

		try{
			Map.Entry<String, String> entry;
			Iterator<Map.Entry<String, String>> itr=m.entrySet().iterator();
			for (int i=0;i<m.size();i++) {
				entry =itr.next();
				if ("KernelStartTime".equals(entry.getKey())||"StoreCreationDate".equals(entry.getKey())) {
					DateFormat simple = new SimpleDateFormat("dd MMM yyyy HH:mm");
					Date d=new Date(Long.parseLong(entry.getValue()));
					rootNode.setAttribute(entry.getKey(),simple.format(d));
				}
				else {
					rootNode.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		}catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: setOutput() :: Error occured while setting the output is rootnode");
		}
	}

	/*
	* The method constructAttributeNames takes an array of strings as input and builds a comma-separated
	* list of attribute references. Each input attribute gets the prefix "attributes." and the suffix ".value",
	* in the order of the input array.
	* For example, "Hits" shall be converted to "attributes.Hits.value".
	*/

	private StringBuilder constructAttributeNames(String[] attrs) {
		StringBuilder s=new StringBuilder();
		try {
			for (int i=0;i<attrs.length;i++) {
				s.append("attributes.");
				s.append(attrs[i]);
				s.append(".value");
				if (i<attrs.length-1) {
					s.append(",");
				}
			}
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: constructAttributeNames() :: Error occured while constructing cypher query for version 3.5");
		}
		return s;

	}

	/*
	* The method takes in a query as a parameter, executes that query on the connected session, and returns the resulting value as a string. 
	* It processes the first result in the resulting set returned by executing that query. 
	* The returned string is formatted and cleaned before returning it.
	*/

	private String getJsonOutput(String query) {
		Result result = session.run(query, Values.parameters("x", "A"));
		if (result.hasNext()) {
			Record record = result.next();
			return record.toString().substring(8,record.toString().length()-2);
		}
		return "";

	}

	/*
	* The method is used to collect composite data related to Heap & Non-Heap Memory.
	* It takes in three arguments - a string array 'data', another string array 'memories' and an ObjectName object, and is a void method.
	* The callStatement query is used to retrieve the value of two specific attributes from the java.lang:type=Memory ObjectName using the cypher query language. 
	* Finally, it sets the output to 'rootNode' variable.
	*/
	public void collectCompositedata(String data[], String memories[], ObjectName obj) {
		/* This Method is for getting Composite Datas */
		
		try {
			String callStatement="CALL dbms.queryJmx('java.lang:type=Memory') yield attributes RETURN attributes.HeapMemoryUsage.value";
			Map m =(HashMap) getCompositeOutput(105,callStatement,"HeapMemoryUsage");
			setOutput(m);
			m.clear();
			callStatement="CALL dbms.queryJmx('java.lang:type=Memory') yield attributes RETURN attributes.NonHeapMemoryUsage.value";
			m = getCompositeOutput(108,callStatement,"NonHeapMemoryUsage");
			setOutput(m);

		} catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: collectCompositedata() :: Error occured while collecting and inserting the Heap and Non Heap Memories Composite Datas");
		}
		

	}

	/**
	 * Cuts the first record's text from the caller's start offset up to four characters before its
	 * end and passes it to processJSON's memory branch. Returns null when there is no record; when
	 * the query throws, values stays empty and processJSON also returns null.
	 */
	private Map getCompositeOutput(int index, String callStatement,String memory) {
		String values="";
		String arg[] = {"init", "committed", "used","max"};
		try {
			Result result = session.run(callStatement, Values.parameters("x", "A"));
			if (!result.hasNext()) {
				return null;
			}
			Record record = result.next();
			 values=record.toString().substring(index,record.toString().length()-4);
		}
		catch (Exception e) {
			EUMLog.log(MODULE, Util.getStackTrace(e));
			EUMLog.log("Neo4jEUMDataCollector :: getCompositeOutput() :: Error occured while executing queries related to heap and non heap memory usage");
		}
		return processJSON(values,arg,memory);

	}

	// FUNCTION TO CONNECT TO NEO4J
	public void getConnectionforNeo4j(Properties props, String key) {
		long currTime=System.currentTimeMillis();
		driver = GraphDatabase.driver("bolt://"+props.get("HostName")+":"+props.get("Port"), AuthTokens.basic(props.get("UserName").toString(), props.get("Password").toString()));
		driver.verifyConnectivity();
		long respTime = System.currentTimeMillis() - currTime;

		if ("Availability".equals(key)) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", "" + respTime);
		}
		session = driver.session();
	}

	//Function to close the current session
	private void closeSession(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception exec) {
				EUMLog.log("neo4j Datacollector : Error while closing the session" + " Message =" + exec.getMessage());
				EUMLog.log(MODULE, Util.getStackTrace(exec));
			}
		}

	}
}
