/*
 * Collects SAP HANA monitoring readings over one shared JDBC Statement and writes them into a DOM
 * tree: single values become attributes on rootNode, and listings become TABULAR child elements
 * whose first Row holds the column headers and whose later Rows hold one record each. Each
 * collector runs its query, reads every row inside its own try so that one bad row is logged and
 * skipped, and closes the ResultSet in finally. Per-host and per-service listings are first
 * gathered into maps keyed by host or host_service, merged across several queries, and only then
 * turned into rows. getBasicServiceDetails fills hostPortServiceMap and primaryDB, which the
 * volume, cache, workload, replication, IO and disk collectors read, so it needs to run before
 * them; otherwise they fall back to the raw port or an empty string.
 */
package com.calvodex.eum.hana.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SapHanaEUMUtil {
    /**
     * Factory for every Element built here; it must be the document that owns rootNode, because
     * DOM appendChild refuses nodes created by another document.
     */
    Document doc;
    DocumentBuilderFactory docFactory;
    DocumentBuilder docBuilder;
    Element rootNode;
    /**
     * Single Statement reused by every query. Under JDBC, executing a new query on it closes the
     * ResultSet it returned before, so each collector reads its rows fully before any other query
     * runs.
     */
    Statement stmt;
    /**
     * Prefix placed in every log message; it starts empty and nothing in this class assigns it.
     */
    String nameToPrint="";
    /**
     * Maps "host_port" to the SERVICE_NAME reported by getBasicServiceDetails. The readers use it
     * to show a service name in place of a port, and they fall back to the port when a key is
     * absent.
     */
    Map<String, String> hostPortServiceMap = new HashMap<String, String>();
	/**
	 * Switches for optional tables, looked up by table name. A missing key, or a null map, means
	 * the table is collected; only a Boolean false skips it.
	 */
	Properties dcComponents = new Properties();
	/**
	 * Set to true by analyseErrorTrace when a failed query's message holds the 414 marker; no
	 * method here sets it back to false.
	 */
	boolean isPasswordChangeRequired = false;
	/**
	 * Gets the SECONDARY_HOST of each replication row, appended on every call of
	 * getSRMemoryOfHost, so repeated calls add duplicates.
	 */
	ArrayList<String> srHosts = new ArrayList<>();
    /**
     * HOST of the last row read by getBasicServiceDetails; it stays "" until that method has read
     * a row.
     */
    String primaryDB = "";


    /**
     * Takes the document, the element that receives all output, the table switches (which may be
     * null) and the open Statement used for every query.
     */
    public SapHanaEUMUtil(Document doc, Element rootNode, Properties dcComponents, Statement stmt){
        this.doc = doc;
        this.rootNode = rootNode;
		this.dcComponents = dcComponents;
        this.stmt = stmt;

    }
    /**
     * Reads the overview rows, picking values by SECTION and NAME, and sets system, memory, CPU
     * and service-state attributes on rootNode. A row that fails to parse is logged and skipped,
     * and the loop goes on. If the query itself fails, the message is passed to analyseErrorTrace.
     */
    public void getOverviewdetails() {
		ResultSet rs = null;
        try {
            rs = stmt.executeQuery(SapHanaConstants.overviewquery);
            while (rs.next()) {
            	try{
	                // Calling trim on a null column throws, so a row with any null among these
	                // four columns is skipped as a whole.
	                String section = rs.getString("SECTION").trim();
	                String name = rs.getString("NAME").trim();
	                String status = rs.getString("STATUS").trim();
	                String value = rs.getString("VALUE").trim();
					if("System".equalsIgnoreCase(section)){
						
						if("Distributed".equalsIgnoreCase(name)){
							// Only the value "No" gives "Single Host"; any other value, including
							// an empty one, gives "Distributed".
							String systemType ="No".equalsIgnoreCase(value)?"Single Host" : "Distributed";
							rootNode.setAttribute("SystemType", systemType);
						} else if("Version".equalsIgnoreCase(name)){
							rootNode.setAttribute("version", value);
						} else if("Platform".equalsIgnoreCase(name)){
							rootNode.setAttribute("platform", value);
						} else if("Instance ID".equalsIgnoreCase(name)){
							rootNode.setAttribute("instanceID", value);
						}
					}else if("Memory".equalsIgnoreCase(section)){
						if("Memory".equalsIgnoreCase(name)){
							Map<String, String> attrName = new HashMap<String, String>();
							attrName.put("Physical", "totalMemory");
							attrName.put("Swap", "swapMemory");
							attrName.put("Used", "usedMemory");
							// splitAndGetValues sets usedMemory and totalMemory on rootNode, and
							// the next line reads them back. For example, "Physical 64, Used 16"
							// gives 16 / 64 * 100 = 25.0. If either attribute is missing,
							// getAttribute returns "", Double.valueOf throws, and the row's catch
							// drops memoryUsedPercent.
							splitAndGetValues(value, attrName);
							double memoryUsedPercent = (Double.valueOf(rootNode.getAttribute("usedMemory").trim()))/(Double.valueOf(rootNode.getAttribute("totalMemory").trim()))*100;
							rootNode.setAttribute("memoryUsedPercent", String.valueOf(memoryUsedPercent));
						}
					}else if("CPU".equalsIgnoreCase(section)){
						if("CPU".equalsIgnoreCase(name)){
							Map<String, String> attrName = new HashMap<String, String>();
							attrName.put("Available", "cpuAvailable");
							attrName.put("Used", "cpuUsed");
							splitAndGetValues(value, attrName);
							// Same pattern as memory: "Available 8, Used 2" sets cpuAvailable=8
							// and cpuUsed=2, which gives cpuPercent 25.0.
							double cpuPercent = (Double.valueOf(rootNode.getAttribute("cpuUsed").trim()))/(Double.valueOf(rootNode.getAttribute("cpuAvailable").trim()))*100;
							rootNode.setAttribute("cpuPercent", String.valueOf(cpuPercent));
						}
					}else if("Services".equalsIgnoreCase(section)){
						// The attribute is written only when STATUS is OK. Then any value other
						// than YES, in any case, gives "NO".
						if("All Started".equalsIgnoreCase(name)&&"OK".equalsIgnoreCase(status)){
							rootNode.setAttribute("allServicesStarted", ("YES".equalsIgnoreCase(value))?"YES":"NO" );
						}
					}
            	}catch (Exception ex){
            		EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Exception While parsing overview details "+SapHanaConstants.overviewquery);
            		ex.printStackTrace();
            	}
            }
        }catch (Exception ex) {
        	ex.printStackTrace();
			// Reached only when executing the query or stepping through rows fails; errors within
			// a single row are handled by the inner catch.
			analyseErrorTrace(ex);
        } finally{
        	closeResultset(rs);
        }
    }
    
    /**
     * Splits str on commas, then splits each part on runs of whitespace. The first token is looked
     * up in attrName to get the attribute name, and the second token becomes the value. For
     * example, "Physical 64, Swap 8" with the memory map sets totalMemory=64 and swapMemory=8. A
     * part with only one token throws on keyValue[1], which ends the whole loop and passes the
     * exception to the caller's row catch.
     */
    public void splitAndGetValues(String str, Map<String, String>attrName){
    	String[] valueArr = str.split(",");
    	for(String v : valueArr){
    		String[] keyValue = v.trim().split("\\s+");
    		String key = keyValue[0];
    		if(key!=null){
    			rootNode.setAttribute(attrName.get(key), keyValue[1]);
    		}
    	}
    	
    }
    
	/**
	 * Adds the row only when its length equals columnCount. Otherwise the row is dropped and a log
	 * line names the table, so the column order in every collector has to match its header array.
	 */
	public void addRowToTabularElement(Element tabularNode, String[] rowValues,
			int columnCount) {
		if (columnCount == rowValues.length) {
			addRowToTabularElement(tabularNode, rowValues);
		} else {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint
					+ " Column Size Error "
					+ tabularNode.getAttribute("tableName"));
		}
	}

    /**
     * Replaces null entries with "" inside the array it is given, so the caller's array is changed
     * in place. It then builds a Row element through Util.addRowElement and appends it after the
     * rows already present, so the first call on a table puts the header row first.
     */
    private void addRowToTabularElement(Element tabularNode, String[] rowValues){
    	Element row = doc.createElement("Row");
		for (int i = 0; i < rowValues.length; i++) { // No I18N
			if (rowValues[i] == null) {
				rowValues[i] = ""; // No I18N
			}
		}
		Util.addRowElement(doc, row, rowValues);
		tabularNode.appendChild(row);
    }
    
	/**
	 * Builds one row per map entry, taking the columns in columnKeys order. Absent keys become ""
	 * and values longer than 250 characters are cut to 250. HashMap order is not defined, so row
	 * order can change between runs. A key mapped to null becomes "". The single catch around the
	 * loop means that one exception stops every row still to come.
	 */
	public void addDataToTableFromMap(Element tabularNode, String[] columnKeys,
			HashMap<String, HashMap<String, String>> tableDetailsMap) {
		try {
			for (Map.Entry<String, HashMap<String, String>> entry : tableDetailsMap
					.entrySet()) {
				HashMap<String, String> rowValueMap = entry.getValue();
				String[] rowValues = new String[columnKeys.length];
				int i = 0;
				for (String col : columnKeys) {
					if (rowValueMap.containsKey(col)) {
						String value = rowValueMap.get(col);
						if (value != null && value.length() > 250) {
							value = value.substring(0, 250);
						}
						rowValues[i] = value;
					} else {
						rowValues[i] = ""; // No I18N
					}
					i++;
				}
				addRowToTabularElement(tabularNode, rowValues);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Sets activeConnections from the RUNNING row and idleConnections from every other row. With
     * several rows that are not RUNNING, each overwrites the last, so the final one read is kept.
     */
    public void getConnectionDetails(){
    	ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.connectionQuery);
			while (rs.next()) {
                try{
                    String status = rs.getString("CONNECTION_STATUS").trim(); // No I18N
	                String count = rs.getString("TOTAL_COUNT"); // No I18N
	                if("RUNNING".equalsIgnoreCase(status)){ // No I18N
	                	rootNode.setAttribute("activeConnections", count);
	                }else{
	                	// Any status other than RUNNING, whatever its text, lands here.
	                	rootNode.setAttribute("idleConnections", count);
	                }
                }catch (Exception e){
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Connections details"); // No I18N
					e.printStackTrace();
                }
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing connection count query:"+ SapHanaConstants.connectionQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }

	/**
	 * Accepts null, and logs without throwing any error from close, so it can be called from every
	 * finally block.
	 */
	public void closeResultset(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Turns each TRANSACTION_STATUS in the set into an attribute holding that status's
     * TOTAL_COUNT. Statuses not in the set are ignored, and a null status throws inside the row
     * try and skips that row.
     */
    public void getTransactionDetails(){
    	ResultSet rs = null;
		try {
			HashSet<String> transSet = new HashSet<String>();
			transSet.add("active");
			transSet.add("inactive");
			transSet.add("precommitted");
			transSet.add("aborting");
			transSet.add("partial_aborting");
			transSet.add("active_prepare_commit");
			
			rs = stmt.executeQuery(SapHanaConstants.transQuery);
			while (rs.next()) {
				try {
					String status = rs.getString("TRANSACTION_STATUS"); // No I18N
					String count = rs.getString("TOTAL_COUNT"); // No I18N
					if (transSet.contains(status.toLowerCase())) {
						// The status is lowercased before "Transactions" is added, so "ACTIVE"
						// becomes the attribute activeTransactions and "PARTIAL_ABORTING" becomes
						// partial_abortingTransactions.
						status = status.toLowerCase().concat("Transactions"); // No I18N
						rootNode.setAttribute(status, count);
					} 
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Transaction details"); // No I18N
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing transaction count query:" + SapHanaConstants.transQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
    
    /**
     * Adds the blockedTransaction table: it appends the TABULAR node and its header row first,
     * then one row per blocked transaction. If the query fails, the table stays in the output with
     * only its header.
     */
    public void getBlockedTransactions(){
    	ResultSet rs = null;
		try {
			String tableName = "blockedTransaction";
			// A Boolean false stops the method before any node is added. A value that is not a
			// Boolean throws ClassCastException, which the outer catch logs, so the table is
			// skipped in that case as well.
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);

			// The header array is added without the length check, since it defines columnCount.
			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_BLOCKEDTRANS);
			rs = stmt.executeQuery(SapHanaConstants.blockedTrans);
			int columnCount = SapHanaConstants.COLUMNS_BLOCKEDTRANS.length;
			
			while (rs.next()) {
				try {
					// Column order must match COLUMNS_BLOCKEDTRANS, both in order and in count.
					// STATEMENT_STRING is cut to 250 characters.
					String[] rowValues = {
							rs.getString("BLOCKED_TRANSACTION_ID"), // No I18N
							rs.getString("LOCK_OWNER_TRANSACTION_ID"), // No I18N
							rs.getString("BLOCKED_TIME"), // No I18N
							rs.getString("WAITING_SCHEMA_NAME"), // No I18N
							rs.getString("WAITING_OBJECT_NAME"), // No I18N
							rs.getString("LOCK_TYPE"), // No I18N
							rs.getString("LOCK_MODE"), // No I18N
							truncateString(rs
									.getString("STATEMENT_STRING")) }; // No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
					
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing blocked trans details"); // No I18N
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing blocked transaction query:" + SapHanaConstants.blockedTrans);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
    }
    /**
     * Returns the first 250 characters when str is longer than that, and str unchanged otherwise.
     * A null input throws inside, the error is logged, and null is returned; the row helper then
     * turns that null into "".
     */
    private String truncateString(String str) {
		String toReturn = str;
		try {
			int length = 250;
			if (str.length() > length) {
				toReturn = str.substring(0, length);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toReturn;
	}
    /**
     * Adds the backupCatalog table. Each row shows the start time and a duration computed from
     * SYS_START_TIME and SYS_END_TIME by getDurationbetweenTimeStamps.
     */
    public void getBackupCatalog(){
    	ResultSet rs = null;
		try {

			String tableName = "backupCatalog";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);

			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_BACKUPCATALOG);
			rs = stmt.executeQuery(SapHanaConstants.backupCatalog);
			int columnCount = SapHanaConstants.COLUMNS_BACKUPCATALOG.length;
			while (rs.next()) {
				try {
					
					Timestamp startTime = rs.getTimestamp("SYS_START_TIME");
					Timestamp endTime = rs.getTimestamp("SYS_END_TIME");
					// Arguments go end first. A null timestamp gives "-1" rather than dropping the
					// row.
					String timeTaken = getDurationbetweenTimeStamps(endTime, startTime);
					
					String[] rowValues = {rs.getString("ENTRY_ID"),
							rs.getString("BACKUP_SIZE"),
							rs.getString("SOURCE_TYPE_NAME"),
							rs.getString("SERVICE_TYPE_NAME"),
							rs.getString("ENTRY_TYPE_NAME"),
							rs.getString("STATE_NAME"),
							rs.getString("SYS_START_TIME"),
							timeTaken};
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing backup catalog details"); // No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing backupCatalog query:"+ SapHanaConstants.backupCatalog);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    /**
     * Returns (end - start) in milliseconds divided by 10 with integer division, as text. For
     * example, 5005 ms gives "500". A null argument makes the subtraction throw, and the error is
     * swallowed silently, leaving "-1".
     */
    private String getDurationbetweenTimeStamps(Timestamp endTime, Timestamp startTime){
		String timeTaken = "-1";
		try{
			long time = (endTime.getTime() - startTime.getTime()) / 10;
			timeTaken = String.valueOf(time);
		}catch (Exception e){
		}		
    	return timeTaken;
    }
    
    
	
    /**
     * Adds diskTable in two passes on the same table node. The first pass holds the primary
     * system's disks. The second adds disks for each replication site returned by
     * getFailoverDetails, with one query per distinct site name. Each pass has its own catch, so a
     * failure in one still leaves the other's rows.
     */
    public void getDiskDetails(){
    	ResultSet rs = null;
		try {
			String tableName = "diskTable";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);

			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_DISK);
			int columnCount = SapHanaConstants.COLUMNS_DISK.length;

			try {
				rs = stmt.executeQuery(SapHanaConstants.diskQuery);

				while (rs.next()) {
					try {
						// Row key built from host, usage type and path, for example
						// "h1_DATA_/hana/data".
						String primaryColumn = rs.getString("HOST") + "_" + rs.getString("USAGE_TYPE") + "_" + rs.getString("PATH");
						// Math.round gives a whole number, which is shown as a double. For
						// example, total 200 and used 150 gives (50 / 200) * 100 = 25, written as
						// "25.0". getDouble reads SQL NULL as 0, so a total of 0 with used 0 gives
						// NaN, which Math.round turns into 0.
						double freePercentage = Math.round(((rs.getDouble("TOTAL DISK SIZE") - rs.getDouble("USED DISK SIZE")) / rs.getDouble("TOTAL DISK SIZE")) * 100);

						String[] rowValues = {
								rs.getString("HOST"),// No I18N
								primaryColumn,
								rs.getString("USAGE_TYPE"), // No I18N
								rs.getString("DATA VOLUME SIZE"), // No I18N
								rs.getString("TOTAL DISK SIZE"), // No I18N
								rs.getString("USED DISK SIZE"), // No I18N
								String.valueOf(freePercentage),// No I18N
								rs.getString("PATH")}; // No I18N
						addRowToTabularElement(tabularNode, rowValues,
								columnCount);
					} catch (Exception e) {
						EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Disk details"); // No I18N
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing disk query:"+ SapHanaConstants.diskQuery);
				e.printStackTrace();
			} finally {
				closeResultset(rs);
				// Setting rs to null after closing keeps the site loop and the outer finally from
				// closing it a second time.
				rs = null;
			}

			try {
				// getFailoverDetails runs its own query on stmt. This is safe only because the
				// primary disk ResultSet has already been closed above.
				ArrayList<HashMap> hosts = getFailoverDetails();
				java.util.HashSet<String> collectedSites = new java.util.HashSet<String>();
				for (HashMap<String, String> host : hosts) {
					String siteName = host.get("SITENAME");
					String srHost = host.get("SECONDARY_HOST");
					// A site is queried only when its name is not blank, its secondary host
					// differs from primaryDB, and the name is new. HashSet.add returns false for a
					// site already seen, so two rows for one site run one query.
					if (siteName != null && !siteName.trim().isEmpty() && !primaryDB.equals(srHost) && collectedSites.add(siteName.trim())) {
						try {
							// Every occurrence of the token SiteName in the template query is
							// replaced by the trimmed site name.
							String srdiskQuery = SapHanaConstants.srdiskQuery.replace("SiteName", siteName.trim());
							// Closes the previous site's ResultSet before running the next site's
							// query.
							closeResultset(rs);
							rs = stmt.executeQuery(srdiskQuery);
							while (rs.next()) {
								try {
									String primaryColumn = rs.getString("HOST") + "_" + rs.getString("USAGE_TYPE") + "_" + rs.getString("PATH");
									double freePercentage = Math.round(((rs.getDouble("TOTAL DISK SIZE") - rs.getDouble("USED DISK SIZE")) / rs.getDouble("TOTAL DISK SIZE")) * 100);
									String[] rowValues = {
											rs.getString("HOST"),// No I18N
											primaryColumn,
											rs.getString("USAGE_TYPE"), // No I18N
											rs.getString("DATA VOLUME SIZE"), // No I18N
											rs.getString("TOTAL DISK SIZE"), // No I18N
											rs.getString("USED DISK SIZE"), // No I18N
											String.valueOf(freePercentage),// No I18N
											rs.getString("PATH")}; // No I18N
									addRowToTabularElement(tabularNode, rowValues, columnCount);
								} catch (Exception e) {
									EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Secondary Disk details for site " + siteName);
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing secondary disk query for site " + siteName + " : " + SapHanaConstants.srdiskQuery);
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While collecting secondary disk details:" + SapHanaConstants.srdiskQuery);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception in getDiskDetails");
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Adds diskVolume with one row per data or log file. The service column comes from
     * hostPortServiceMap, so it shows the port unless getBasicServiceDetails ran first.
     */
    public void getDiskVolumeDetails(){
    	ResultSet rs = null;
		try {
			String tableName = "diskVolume";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);

			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_DISK_VOLUME);
			rs = stmt.executeQuery(SapHanaConstants.diskVolumeQuery);
			int columnCount = SapHanaConstants.COLUMNS_DISK_VOLUME.length;
			while (rs.next()) {
				try {
					
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host+"_"+port;
                    String primaryColumn = host+"_"+rs.getString("FILE_NAME"); // No I18N
					
					// A missing host_port key falls back to the port number itself.
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?
							hostPortServiceMap.get(hostPortKey) : port;      
							
					// Same rounding as the disk table: total 100 and used 40 gives "60.0".
					double freePercentage = Math.round(((rs.getDouble("TOTAL_SIZE") - rs.getDouble("USED_SIZE")) / rs.getDouble("TOTAL_SIZE")) * 100);

					String[] rowValues = {
							 primaryColumn,
							rs.getString("HOST"),// No I18N
							serviceName, // No I18N
							rs.getString("VOLUME_ID"), // No I18N
							rs.getString("FILE_TYPE"), // No I18N
							rs.getString("FILE_NAME"), // No I18N
							rs.getString("TOTAL_SIZE"), // No I18N
							rs.getString("USED_SIZE"), // No I18N
							""+freePercentage, // No I18N
							rs.getString("STATE") != null ? rs.getString("STATE") : ""}; // No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing diskVolume details"); // No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing diskVolume query:"+ SapHanaConstants.diskVolumeQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Adds the job table with one row per row of the job query. Column order must match
     * COLUMNS_JOBS, or the row is dropped by the length check.
     */
    public void getLongRunningJobs(){
    	ResultSet rs = null;
		try {
			String tableName = "job";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_JOBS);
			rs = stmt.executeQuery(SapHanaConstants.jobQuery);
			int columnCount = SapHanaConstants.COLUMNS_JOBS.length;
			while (rs.next()) {
				try {

					String[] rowValues = { 
							rs.getString("HOST"), // No I18N
							rs.getString("PORT"),// No I18N
							rs.getString("CONNECTION_ID"), 
							rs.getString("SCHEMA_NAME"), // No I18N
							rs.getString("OBJECT_NAME"), // No I18N
							rs.getString("JOB_NAME"), // No I18N
							rs.getString("START_TIME"), // No I18N
							rs.getString("CURRENT_PROGRESS") };// No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Long Running jobs details"); // No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing job query:"+ SapHanaConstants.jobQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Adds cacheTable. Each row's key joins the host, the resolved service name and CACHE_ID.
     */
    public void getCacheDetails(){

    	ResultSet rs = null;
		try {
			String tableName = "cacheTable";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,
					SapHanaConstants.COLUMNS_CACHES);
			rs = stmt.executeQuery(SapHanaConstants.cacheQuery);
			int columnCount = SapHanaConstants.COLUMNS_CACHES.length;
			while (rs.next()) {
				try {
					String hostPortKey = rs.getString("HOST")+"_"+rs.getString("PORT");
					
					String serviceName=hostPortServiceMap.containsKey(hostPortKey)? 
							hostPortServiceMap.get(hostPortKey) : rs.getString("PORT");
							
					// For example, host h1, service indexserver and cache 7 give
					// "h1_indexserver_7". The key falls back to the port when hostPortServiceMap
					// has no entry.
					String primaryKey = rs.getString("HOST")+"_"+serviceName+"_"+rs.getString("CACHE_ID"); // No I18N// No I18N
					String[] rowValues = { 
							rs.getString("HOST"),// No I18N
							rs.getString("TOTAL_SIZE_GB"), // No I18N
							rs.getString("USED_SIZE_GB"), // No I18N
							rs.getString("HIT_COUNT"), // No I18N
							rs.getString("MISS_COUNT"), // No I18N
							serviceName, // No I18N
							rs.getString("CACHE_ID"), // No I18N
							primaryKey };// No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While parsing Cache details"); // No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing cache query: "+ SapHanaConstants.cacheQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
	/**
	 * Builds memoryTable from one map keyed by host, which several queries fill in turn. The
	 * result is written with the MDC column set when skipHostDetails is true and with the regular
	 * set otherwise. Any exception escaping the steps ends the method, leaving the table node
	 * without rows.
	 */
	public void getMemoryDetails(boolean skipHostDetails) {
		try {
			HashMap<String, HashMap<String, String>> allhostDetails = new HashMap<String, HashMap<String, String>>();
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", "memoryTable"); // No I18N
			rootNode.appendChild(tabularNode);

			// getMemoryOfHost has to come first, because it replaces host entries, while the later
			// steps merge into them. getSRMemoryOfHost adds only hosts that are still missing.
			getMemoryOfHost(allhostDetails);
			getMemoryFromServices(allhostDetails);
			getSRMemoryOfHost(allhostDetails);
			// Column- and row-table sizes are fetched whenever skipHostDetails is true; otherwise
			// only when TableMemoryDetails is present and Boolean true.
			if (skipHostDetails
					|| (dcComponents != null
							&& dcComponents.containsKey("TableMemoryDetails") && ((Boolean) dcComponents
								.get("TableMemoryDetails")))) {
				getColumnTablesMemory(allhostDetails);
				getRowTablesMemory(allhostDetails);
			}
			getPeakMemory(allhostDetails);
			// The header row is added before the data rows, so it stays first in the table.
			if (skipHostDetails) {
				addRowToTabularElement(tabularNode,
						SapHanaConstants.COLUMNS_MEMORY_MDC);
				addDataToTableFromMap(tabularNode,
						SapHanaConstants.COLUMNS_MEMORY_MDC, allhostDetails);
			} else {
				addRowToTabularElement(tabularNode,
						SapHanaConstants.COLUMNS_MEMORY);
				addDataToTableFromMap(tabularNode,
						SapHanaConstants.COLUMNS_MEMORY, allhostDetails);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
    
	/**
	 * Creates a fresh entry for each HOST row with the physical, resident, free, limit, swap and
	 * HANA-used figures, all in GB as the query returns them.
	 */
	public void getMemoryOfHost(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		try {
			ResultSet rs = null;
			try {
				rs = stmt.executeQuery(SapHanaConstants.hanaHostMemoryQuery);
				while (rs.next()) {
					try {
						String host = rs.getString("HOST"); // No I18N
						HashMap<String, String> eachHostDetails = new HashMap<String, String>();
						// put replaces any entry already held for this host, dropping fields
						// merged into it before this call.
						allhostDetails.put(host, eachHostDetails);
						eachHostDetails.put("host", host); // No I18N
						eachHostDetails.put("physicalMemory",
								rs.getString("PHYSICAL MEMORY GB"));
						eachHostDetails.put("hostUsedMemory",
								rs.getString("RESIDENT GB"));
						eachHostDetails.put("freeMemory",
								rs.getString("FREE PHYSICAL GB"));
						eachHostDetails.put("allocationLimit",
								rs.getString("ALLOCATION LIMIT GB"));
						eachHostDetails.put("swapSpace",
								rs.getString("SWAP SPACE GB"));
						eachHostDetails.put("usedSwapSpace",
								rs.getString("USED SWAP SPACE GB"));
						eachHostDetails.put("hanaUsedMemory",
								rs.getString("HANA USED GB"));
					} catch (Exception ex) {
						EUMLog.log("DEBUG",
								"SAPHANA: Exception While parsing Memory details");
						ex.printStackTrace();
					}
				}

			} catch (Exception ex) {
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint
						+ " ExecuteQueryError: MemoryQuery "
						+ SapHanaConstants.hanaHostMemoryQuery);
				ex.printStackTrace();
			} finally {
				closeResultset(rs);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each replication site from getFailoverDetails whose secondary host is not already in the
	 * map, runs the site-specific host memory query and stores its values under that secondary
	 * host. A failure in the query or the loop ends the remaining sites, since they share one
	 * catch.
	 */
	public void getSRMemoryOfHost(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		try {
			ResultSet rs = null;
			try {
				ArrayList<HashMap> hosts = getFailoverDetails();

				for (HashMap<String, String> host : hosts) {
					String siteName = host.get("SITENAME");
					String srHost = host.get("SECONDARY_HOST");
					// Recorded for every site, including sites skipped below because the host
					// already has an entry.
					srHosts.add(srHost);
					if (!allhostDetails.containsKey(srHost)) {
						String srHostmemoryQuery = SapHanaConstants.hanaSRHostMemoryQuery;
						// A null site name makes replace throw, which the outer catch handles, so
						// no later site is processed.
						srHostmemoryQuery = srHostmemoryQuery.replace(
								"SiteName", siteName);

						rs = stmt.executeQuery(srHostmemoryQuery);
						while (rs.next()) {
							try {

								HashMap<String, String> eachHostDetails = new HashMap<String, String>();
								eachHostDetails.put("host", srHost); // No I18N
								eachHostDetails.put("physicalMemory",
										rs.getString("PHYSICAL MEMORY GB"));
								eachHostDetails.put("hostUsedMemory",
										rs.getString("RESIDENT GB"));
								eachHostDetails.put("freeMemory",
										rs.getString("FREE PHYSICAL GB"));
								eachHostDetails.put("allocationLimit",
										rs.getString("ALLOCATION LIMIT GB"));
								eachHostDetails.put("swapSpace",
										rs.getString("SWAP SPACE GB"));
								eachHostDetails.put("usedSwapSpace",
										rs.getString("USED SWAP SPACE GB"));
								eachHostDetails.put("hanaUsedMemory",
										rs.getString("HANA USED GB"));
								// Every row is stored under the same srHost, so when the query
								// returns several rows, the last one is kept.
								allhostDetails.put(srHost, eachHostDetails);
							} catch (Exception ex) {
								EUMLog.log(
										"DEBUG",
										"SAPHANA: getSRMemoryOfHost : Exception While parsing Memory details : "
												+ ex.getMessage());
								ex.printStackTrace();
							}
						}

					}
				}

			} catch (Exception ex) {
				EUMLog.log("DEBUG", "SAPHANA: getSRMemoryOfHost : "
						+ nameToPrint
						+ " ExecuteQueryError: MemoryQuery "
						+ SapHanaConstants.hanaSRHostMemoryQuery);
				ex.printStackTrace();
			} finally {
				closeResultset(rs);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Adds expensiveStatements for statements since the same clock time one day earlier. The
     * window start is filled into the query as #1 and the matching SQL format pattern as #2.
     */
    public void getExpensiveStatements(){
    	ResultSet rs = null;
		try {
			String tableName = "expensiveStatements";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode, SapHanaConstants.COLUMNS_EXPENSIVE_ST);

			// Uses local time: a run at 14:30 asks for statements from 14:30 on the previous day.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -1);
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
					Locale.ENGLISH);
			String formattedDate = sdf.format(calendar.getTime());
			String queryToExecute = SapHanaConstants.expensiveQuery;

			// The literal is wrapped in single quotes here because the template holds only the
			// bare #1 and #2 markers.
			queryToExecute = queryToExecute
					.replace("#1", "'" + formattedDate + "'");
			queryToExecute = queryToExecute.replace("#2",
					"'YYYY-MM-DD HH:MI:SS'");

			EUMLog.log("DEBUG",
					"SAPHANA:" + nameToPrint + " executing expensiveQuery: " + SapHanaConstants.expensiveQuery+" Time :: "+queryToExecute);
			rs = stmt.executeQuery(queryToExecute);

			int columnCount = SapHanaConstants.COLUMNS_EXPENSIVE_ST.length;
			while (rs.next()) {
				try {
					// STATEMENT_STRING appears twice: first in full and then cut to 250
					// characters. Both count toward the column total that COLUMNS_EXPENSIVE_ST
					// must match.
					String[] rowValues = { // No I18N
							rs.getString("STATEMENT_STRING"), // No I18N
							rs.getString("STATEMENT_ID"), // No I18N
							rs.getString("START_TIME"), // No I18N
							rs.getString("DURATION_MICROSEC"), // No I18N
							rs.getString("RECORDS"), // No I18N
							rs.getString("MEMORY_SIZE"), // No I18N
							rs.getString("CPU_TIME"), // No I18N
							rs.getString("DB_USER"), // No I18N
							rs.getString("OPERATION"), // No I18N
							truncateString(rs.getString("STATEMENT_STRING")), // No I18N
							rs.getString("ERROR_CODE"), // No I18N
							truncateString(rs.getString("ERROR_TEXT")) // No I18N
					};
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA: Exception While parsing ExpensiveStatements details");
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Exception While executing expensiveQuery: "+ SapHanaConstants.expensiveQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }

	/**
	 * Builds the Services table from servicesMap keyed by host_service. Basic details come first,
	 * because they fill hostPortServiceMap, which the workload step uses to resolve keys.
	 * Replication fields are added only when this is not the system database.
	 */
	public void getServiceDetails(boolean isSystemDB) {
		try {
			HashMap<String, HashMap<String, String>> servicesMap = new HashMap<String, HashMap<String, String>>();
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", "Services"); // No I18N
			rootNode.appendChild(tabularNode);
			// The header Row is appended now and filled later through Util.addRowElement, so it
			// stays the first child even though the columns are chosen after the maps are built.
			Element row = doc.createElement("Row"); // No I18N
			tabularNode.appendChild(row);
			getBasicServiceDetails(servicesMap);
			getWorkLoadDetails(servicesMap);
			// The two branches use different header arrays, and each data row is built from the
			// same array as its header.
			if (isSystemDB) {
				Util.addRowElement(doc, row, SapHanaConstants.COLUMNS_SERVICES_MDC);
				addDataToTableFromMap(tabularNode,
						SapHanaConstants.COLUMNS_SERVICES_MDC, servicesMap);
			} else {
				getReplicationDetails(servicesMap);
				Util.addRowElement(doc, row, SapHanaConstants.COLUMNS_SERVICES);
				addDataToTableFromMap(tabularNode,
						SapHanaConstants.COLUMNS_SERVICES, servicesMap);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds systemReplication with the MDC column set, using the rows gathered by
	 * getSystemReplicationDetails, which also sets the HA attributes on rootNode.
	 */
	public void getReplications() {
		try {
			HashMap<String, HashMap<String, String>> replicationMap = new HashMap<String, HashMap<String, String>>();
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", "systemReplication"); // No I18N
			rootNode.appendChild(tabularNode);
			Element row = doc.createElement("Row"); // No I18N
			tabularNode.appendChild(row);
			Util.addRowElement(doc, row,
					SapHanaConstants.COLUMNS_SYSTEMREPLICATION_MDC);
			getSystemReplicationDetails(replicationMap);
			addDataToTableFromMap(tabularNode,
					SapHanaConstants.COLUMNS_SYSTEMREPLICATION_MDC,
					replicationMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Reads replication rows keyed by SITE_ID and counts each parsed row. It then sets
     * PrimaryDatabase from primaryDB, together with SecondarySystems and HighAvailability. These
     * three attributes are written only when the query succeeds.
     */
    public void getSystemReplicationDetails(HashMap<String, HashMap<String, String>> replicationMap){
    	ResultSet rs = null;
    	int secondaryCount = 0;
		try {
			
			rs = stmt.executeQuery(SapHanaConstants.systemReplicationQuery);

			while (rs.next()) {
				try {
					HashMap<String, String> detailsMap = new HashMap<String, String>();
					String primaryColumn = rs.getString("SITE_ID");
					detailsMap.put("site_id",
							rs.getString("SITE_ID"));
					detailsMap.put("site_name",
							rs.getString("SITE_NAME"));
					detailsMap.put("secondary_host", rs.getString("SECONDARY_HOST"));
					detailsMap.put("secondary_site_name",
							rs.getString("SECONDARY_SITE_NAME"));
					detailsMap.put("replicationStatus",
							rs.getString("REPLICATION_STATUS"));
					detailsMap.put("replicationMode",
							rs.getString("REPLICATION_MODE"));
					detailsMap.put("operationMode",
							rs.getString("OPERATION_MODE"));
					// Rows sharing a SITE_ID overwrite one another in the map but are still
					// counted. For example, two rows for one site give one table row and
					// SecondarySystems=2.
					replicationMap.put(primaryColumn, detailsMap);
                    secondaryCount++;
				} catch (Exception ex) {
					EUMLog.log("DEBUG", "SAPHANA: getSystemReplicationDetails : " +nameToPrint
							+ " Exception While parsing replication details");
					ex.printStackTrace();
				}
			}
		    // primaryDB is "" unless getBasicServiceDetails has run earlier on this object.
		    rootNode.setAttribute("PrimaryDatabase", primaryDB);
		    rootNode.setAttribute("SecondarySystems", String.valueOf(secondaryCount));
		    rootNode.setAttribute("HighAvailability", (secondaryCount > 0) ? "Enabled" : "Disabled");

		} catch (Exception ex) {
			// Query execution error
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Exception While executing System replicationQuery."+ SapHanaConstants.systemReplicationQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		}finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Merges site name, secondary host and status into existing host_service entries of
     * servicesMap. A key with no entry gets a new map that holds only these fields. isReplicated
     * is true if any row parsed.
     */
    public void getReplicationDetails(HashMap<String, HashMap<String, String>> servicesMap){
    	ResultSet rs = null;
		try {
			boolean isReplicated = false;
			rs = stmt.executeQuery(SapHanaConstants.replicationQuery);

			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host+"_"+port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)? 
							 hostPortServiceMap.get(hostPortKey) : port;
					String primaryColumn = host+"_"+serviceName;
					HashMap<String, String> detailsMap = new HashMap<String, String>();
					// Reusing the existing map keeps the basic and workload fields already stored
					// for that service.
					if(servicesMap.containsKey(primaryColumn)){
						detailsMap = servicesMap.get(primaryColumn);
					}
					detailsMap.put("site_name",
							rs.getString("SITE_NAME"));
					detailsMap.put("secondary_host", rs.getString("SECONDARY_HOST"));
					detailsMap.put("secondary_site_name",
							rs.getString("SECONDARY_SITE_NAME"));
					detailsMap.put("replicationStatus",
							rs.getString("REPLICATION_STATUS"));
					servicesMap.put(primaryColumn, detailsMap);
					isReplicated = true;
				} catch (Exception ex) {
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint
							+ " Exception While parsing replication details");
					ex.printStackTrace();
				}
			}
			// Written only when the query runs; if the query fails, the attribute is left unset
			// rather than set to false.
			rootNode.setAttribute("isReplicated",
					String.valueOf(isReplicated));

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Exception While executing replicationQuery."+ SapHanaConstants.replicationQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		}finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Adds the current execution, compilation, transaction, commit, rollback and memory rates to
     * each service's entry. It resolves the port to a service name so the key matches the
     * host_service keys made by getBasicServiceDetails.
     */
    public void getWorkLoadDetails(HashMap<String, HashMap<String, String>> servicesMap){
    	ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.workloadQuery);

			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host+"_"+port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)? 
							 hostPortServiceMap.get(hostPortKey) : port;
					String primaryColumn = host+"_"+serviceName; // No I18N
					HashMap<String, String> detailsMap = new HashMap<String, String>();
					if(servicesMap.containsKey(primaryColumn)){
						detailsMap = servicesMap.get(primaryColumn);
					}
					detailsMap.put("current_execution_rate",
							rs.getString("CURRENT_EXECUTION_RATE"));
					detailsMap.put("current_compilation_rate",
							rs.getString("CURRENT_COMPILATION_RATE"));
					detailsMap.put("current_transaction_rate",
							rs.getString("CURRENT_TRANSACTION_RATE"));
					detailsMap.put("current_commit_rate",
							rs.getString("CURRENT_COMMIT_RATE"));
					detailsMap.put("current_rollback_rate",
							rs.getString("CURRENT_ROLLBACK_RATE"));
					detailsMap.put("current_memory_usage_rate",
							rs.getString("CURRENT_MEMORY_USAGE_RATE"));
					servicesMap.put(primaryColumn, detailsMap);

				} catch (Exception ex) {
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While parsing Workload details");
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing Workload query:"+ SapHanaConstants.workloadQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Creates one entry per service keyed by host_serviceName, records host_port in
     * hostPortServiceMap, and leaves primaryDB holding the host of the last row read. Two services
     * with the same name on one host share a key, so the later one replaces the earlier.
     */
    public void getBasicServiceDetails(HashMap<String, HashMap<String, String>> servicesMap){
    	ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.servicesQuery);
			while (rs.next()) {
				try {
                    String host = rs.getString("HOST");
                    primaryDB = host;// last one iterated and stored.
                    String port = rs.getString("PORT");
					String serviceName = rs.getString("SERVICE_NAME");
					// The table key uses the service name, while the lookup key uses the port. The
					// other collectors turn host_port into host_service through
					// hostPortServiceMap.
					String primaryColumn = host+"_"+serviceName; 
					String key = host + "_" + port;
					hostPortServiceMap.put(key, serviceName);
					HashMap<String, String> detailsMap = new HashMap<String, String>();
					detailsMap.put("PrimaryColumn", primaryColumn);
					detailsMap.put("host", host);
					detailsMap.put("port",port);
					detailsMap.put("serviceName",
							serviceName);
					detailsMap.put("cpuUsage", rs.getString("PROCESS_CPU"));
					detailsMap.put("physicalMemory", rs.getString("PHYSICAL_MEMORY"));
					detailsMap.put("requestsPerSec", rs.getString("REQUESTS_PER_SEC"));
					detailsMap.put("responseTime", rs.getString("RESPONSE_TIME")); // No I18N
					detailsMap.put("activeRequestCount", rs.getString("ACTIVE_REQUEST_COUNT")); // No I18N
					detailsMap.put("pendingRequestCount", rs.getString("PENDING_REQUEST_COUNT")); // No I18N
					detailsMap.put("activethreadCount", rs.getString("ACTIVE_THREAD_COUNT")); // No I18N
					detailsMap.put("openFileCount",rs.getString("OPEN_FILE_COUNT")); // No I18N
					detailsMap.put("coordinatorType", rs.getString("COORDINATOR_TYPE"));
					detailsMap.put("ActiveStatus", rs.getString("ACTIVE_STATUS")); // No I18N
					servicesMap.put(primaryColumn, detailsMap);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA: Exception While parsing basic servvices details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Exception While servicesQuery: " + SapHanaConstants.servicesQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Adds hanaAlerts for alerts after lastPolledTime. The bound is filled into #1 and the
     * matching SQL format pattern into #2. The same formatter then renders each alert's timestamp.
     */
    public void getAlerts(long lastPolledTime){
    	ResultSet rs = null;
		String queryToExecute = "";
		try {
			String tableName = "hanaAlerts";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode, SapHanaConstants.COLUMNS_ALERTS);

			queryToExecute = SapHanaConstants.alertQuery;

			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			// lastPolledTime is epoch milliseconds and is formatted in the JVM's default time
			// zone.
			Date lastPollDate = new Date(lastPolledTime);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
					Locale.ENGLISH);
			String lastPollDateStr = sdf.format(lastPollDate);

			queryToExecute = queryToExecute.replace("#1", "'" + lastPollDateStr
					+ "'");
			queryToExecute = queryToExecute.replace("#2",
					"'YYYY-MM-DD HH:MI:SS'");
			rs = stmt.executeQuery(queryToExecute);

			int columnCount = SapHanaConstants.COLUMNS_ALERTS.length;
			while (rs.next()) {
				try {
					int alertId = rs.getInt("ALERT_RATING");
					// A rating with no entry in alertRatingMap gives null, which is written as "".
					String alertRating = SapHanaConstants.alertRatingMap
							.get(alertId);
					Timestamp alertTime = rs.getTimestamp("ALERT_TIMESTAMP");
					// A null ALERT_TIMESTAMP makes format throw, so that alert row is skipped.
					String alertTimeString = sdf.format(alertTime);
					String[] rowValues = { 
							rs.getString("ALERT_ID")+"_"+rs.getString("ALERT_TIMESTAMP"),// No I18N
							rs.getString("ALERT_ID"),
							alertRating != null ? alertRating : "",// No I18N
							alertTimeString, 
							truncateString(rs.getString("ALERT_DETAILS")) };// No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Exception While parsing Alerts details");// No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing Alert Query: " + queryToExecute);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
    }
    
    /**
     * Merges database-resident and code-and-stack memory into each host's entry. If the host has
     * no entry yet, it creates one that lacks the host column.
     */
    public void getMemoryFromServices(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.hanaMemoryQuery);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					HashMap<String, String> hostDetails = new HashMap<String, String>();
					if (allhostDetails.containsKey(host)) {
						hostDetails = allhostDetails.get(host);
					}
					hostDetails.put("databaseResident",
							rs.getString("DATABASE RESIDENT GB"));
					hostDetails.put("codeStackMemory",
							rs.getString("CODE AND STACK GB"));
					allhostDetails.put(host, hostDetails);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint
					+ " ExecuteQueryError: Hana Used MemoryQuery "
					+ SapHanaConstants.hanaMemoryQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}
    /**
     * Sets isPasswordChangeRequired when the message contains the 414 JDBC marker. A null message
     * throws inside and is only logged.
     */
    private void analyseErrorTrace(Exception ex){
		try{
			if (ex != null && ex.getMessage().indexOf("SAP DBTech JDBC: [414]:") != -1) { // No I18N
				isPasswordChangeRequired = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
    /**
     * Merges COLUMN TABLES GB into each host's entry, creating a new entry when the host is
     * missing.
     */
    private void getColumnTablesMemory(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.columntableSizeQuery);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					HashMap<String, String> hostDetails = new HashMap<String, String>();
					if (allhostDetails.containsKey(host)) {
						hostDetails = allhostDetails.get(host);
					}
					hostDetails.put("columnTablesMemory",
							rs.getString("COLUMN TABLES GB"));
					allhostDetails.put(host, hostDetails);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint+ " Error While executing: Hana Used columntableSizeQuery "+ SapHanaConstants.columntableSizeQuery);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
    /**
     * Merges ROW TABLES GB into each host's entry, in the same way as the column-table figures.
     */
    private void getRowTablesMemory(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.rowtablesizequery);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					HashMap<String, String> hostDetails = new HashMap<String, String>();
					if (allhostDetails.containsKey(host)) {
						hostDetails = allhostDetails.get(host);
					}
					hostDetails.put("rowTablesMemory",
							rs.getString("ROW TABLES GB"));
					allhostDetails.put(host, hostDetails);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error while executing: Hana Used rowtableSizeQuery "+ SapHanaConstants.rowtablesizequery);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
	/**
	 * Merges PEAK MEMORY USED GB into each host's entry. It runs whether or not table sizes were
	 * fetched.
	 */
	private void getPeakMemory(
			HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.peakMemory);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					HashMap<String, String> hostDetails = new HashMap<String, String>();
					if (allhostDetails.containsKey(host)) {
						hostDetails = allhostDetails.get(host);
					}
					hostDetails.put("peakMemory",
							rs.getString("PEAK MEMORY USED GB"));
					allhostDetails.put(host, hostDetails);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error while executing: Hana Used peakMemory "+ SapHanaConstants.peakMemory);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
	
	/**
	 * Adds volumeIOStatistics with one row per volume path, giving read, write, append, failure
	 * and timing totals plus MB_PER_SECOND. The service column is resolved through
	 * hostPortServiceMap.
	 */
	public void getVolumeIOStatistics(){
		ResultSet rs = null;
		try {
			String tableName = "volumeIOStatistics";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode, 
					SapHanaConstants.COLUMNS_VOLUME_IOSTATISTICS);
			rs = stmt.executeQuery(SapHanaConstants.volumneIOstatistics);
			int columnCount = SapHanaConstants.COLUMNS_VOLUME_IOSTATISTICS.length;
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String type = rs.getString("TYPE");
					// The key uses host, TYPE and PATH but not the port, so two services on one
					// host writing the same type and path share a key.
					String primaryColumn = host+"_"+type+"_"+rs.getString("PATH"); // No I18N

					String hostPortKey = host+"_"+port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?
							hostPortServiceMap.get(hostPortKey) : port;
					String[] rowValues = { 
							primaryColumn,// No I18N
							rs.getString("HOST"), //No I18N
							serviceName, //No I18N
							rs.getString("VOLUME_ID"),// No I18N
							rs.getString("PATH"),// No I18N
							rs.getString("TYPE"),// No I18N
							rs.getString("BLOCKED_WRITE_REQUESTS"),// No I18N
							rs.getString("TOTAL_READS"), // No I18N
							rs.getString("TOTAL_FAILED_READS"), // No I18N
							rs.getString("TOTAL_READ_SIZE"), // No I18N
							rs.getString("TOTAL_READ_TIME"), // No I18N
							rs.getString("TOTAL_APPENDS"), // No I18N
							rs.getString("TOTAL_WRITES"), // No I18N
							rs.getString("TOTAL_FAILED_WRITES"), // No I18N
							rs.getString("TOTAL_WRITE_SIZE"), // No I18N
							rs.getString("TOTAL_WRITE_TIME"), // No I18N
							rs.getString("TOTAL_IO_TIME"), // No I18N
							rs.getString("MB_PER_SECOND")}; // No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
				}catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While parsing Volume IO Statistics details"); // No I18N
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing volumneIOstatistics query:"+ SapHanaConstants.volumneIOstatistics);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
	
	/**
	 * Copies id, start, end, entry type, destination type and size of the latest successful backup
	 * onto rootNode.
	 */
	public void getLastSuccessfulBackup(){
		ResultSet rs= null;
		try{
			rs = stmt.executeQuery(SapHanaConstants.lastSucessfulBackup);
			// Only the first row is read, so which backup counts as latest depends on the query's
			// ordering.
			if(rs.next()){
				try{
				rootNode.setAttribute("latestBackupID", rs.getString("BACKUP_ID")); // No I18N
				rootNode.setAttribute("latestBackupStartTime", rs.getString("SYS_START_TIME")); // No I18N
				rootNode.setAttribute("latestBackupEndTime", rs.getString("SYS_END_TIME")); // No I18N
				rootNode.setAttribute("latestBackupEntryType", rs.getString("ENTRY_TYPE_NAME")); // No I18N
				rootNode.setAttribute("latestBackupDestiType", rs.getString("DESTINATION_TYPE_NAME")); // No I18N
				rootNode.setAttribute("latestBackupSize", rs.getString("BACKUP_SIZE")); // No I18N
				}catch(Exception e){
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While parsing LatestSuccessful details"); //No I18N
					e.printStackTrace();
				}
			}
		
		}catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing lastSucessfulBackup query:"+ SapHanaConstants.lastSucessfulBackup);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
	
	/**
	 * Copies recovery, log-replay and backint settings and the file backup paths from the first
	 * row of the backup config query onto rootNode.
	 */
	public void getBackupConfigDetails(){
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.backupConfig);
			if(rs.next()){
				try {
					rootNode.setAttribute("maxrecoveryfileage", rs.getString("MAX_RECOVERY_FILE_AGE")); // No I18N
					rootNode.setAttribute("logreplaystepsize",rs.getString("LOG_REPLAY_STEP_SIZE MB")); // No I18N
					rootNode.setAttribute("maxrecoverybackintchannels",rs.getString("MAX_RECOVERY_BACKINT_CHANNELS")); // No I18N
					rootNode.setAttribute("backintexecutablelink",rs.getString("BACKINT_EXECUTABLE_LINK")); // No I18N
					rootNode.setAttribute("backintexecutable",rs.getString("BACKINT_EXECUTABLE")); // No I18N
					rootNode.setAttribute("backintdatabackuppath",rs.getString("BACKINT_DATA_BACKUP_PATH")); // No I18N
					rootNode.setAttribute("filedatabackuppath",rs.getString("FILE_DATA_BACKUP_PATH")); // No I18N
					rootNode.setAttribute("filelogbackuppath",rs.getString("FILE_LOG_BACKUP_PATH")); // No I18N
				}catch(Exception ex){
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While parsing backup Config details"); // No I18N
					ex.printStackTrace();
				}
			}
			
		}catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing backupConfig query:"+ SapHanaConstants.backupConfig);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}
	
	/**
	 * Adds schemaDetails. Rows are grouped by SCHEMA_NAME, so row-store and column-store counts
	 * and sizes of one schema end up in a single output row.
	 */
	public void getSchemaDetails(){
		ResultSet rs = null;
		try {
			String tableName = "schemaDetails";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName); // No I18N
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode, SapHanaConstants.COLUMNS_SCHEMA);
			
			HashMap<String,HashMap<String,String>> schema = new HashMap<String,HashMap<String,String>>();
			rs = stmt.executeQuery(SapHanaConstants.schemaQuery);
			while(rs.next()){
				try{
					String schemaName = rs.getString("SCHEMA_NAME"); // No I18N
					String size = rs.getString("SIZE IN MB");// No I18N
					String tablesCount = rs.getString("TABLES COUNT");// No I18N
					HashMap<String,String> detailsMap = new HashMap<String,String>();
					// For example, (S1, ROW, 3, 10) and (S1, COLUMN, 5, 40) fill one S1 entry with
					// rowTablecount 3, rowTableSize 10, columnTablecount 5 and columnTableSize 40.
					if(schema.containsKey(schemaName)){
						detailsMap = schema.get(schemaName);
					}else{
						schema.put(schemaName, detailsMap);
						detailsMap.put("schemaname", schemaName); // No I18N
					}
					// Any TABLE_TYPE containing "ROW" counts as a row store, and every other type
					// counts as a column store. A null type throws after the schema entry was
					// created, leaving it with only its name.
					if(rs.getString("TABLE_TYPE").indexOf("ROW")!=-1){
						detailsMap.put("rowTablecount", tablesCount);// No I18N 
						detailsMap.put("rowTableSize", size);// No I18N
					}else{
						detailsMap.put("columnTablecount", tablesCount);// No I18N
						detailsMap.put("columnTableSize", size);// No I18N
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// Rows are emitted only after every result row is grouped, so if the query fails, only
			// the header remains.
			addDataToTableFromMap(tabularNode, SapHanaConstants.COLUMNS_SCHEMA, schema);
		}catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing schema query:"+ SapHanaConstants.schemaQuery);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds sltReplicationStatus when it is enabled and the status table exists. Every row read
	 * counts as a failed replication, and afterwards the method sets a summary text and the count
	 * on rootNode.
	 */
	public void getSltReplicationStatus(){
    	ResultSet rs = null;
    	int failedReplicatedCount = 0;
		try {
		    
			String tableName = "sltReplicationStatus";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!((Boolean) dcComponents.get(tableName))) {
					return;
				}
			}
			// When the probe finds no table, the method returns before any node is added, so the
			// table and both attributes are absent.
			if (!isSltStatusTableAvailable()) {
			    return;
			}
			Element tabularNode = doc.createElement("TABULAR"); // No I18N
			tabularNode.setAttribute("tableName", tableName); // No I18N
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode, SapHanaConstants.COLUMNS_SLT);
			rs = stmt.executeQuery(SapHanaConstants.sltReplicationStatus);
			int columnCount = SapHanaConstants.COLUMNS_SLT.length;
			while (rs.next()) {
				try {
					String[] rowValues = { 
							rs.getString("CI_HOST"),// No I18N
							rs.getString("TABLENAME"),// No I18N
							rs.getString("ACTION"),// No I18N
							rs.getString("STARTTIME"),// No I18N
							rs.getString("ENDTIME"),// No I18N
							rs.getString("ORDERID")};// No I18N
					addRowToTabularElement(tabularNode, rowValues, columnCount);
					// The count also includes a row dropped by the column-count check, since that
					// check logs instead of throwing.
					failedReplicatedCount++;
				} catch (Exception e) {
					EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While parsing SLT Replication details"); // No I18N
					e.printStackTrace();
				}
			}
			// Zero rows give "No replication failures"; one or more give "Replication failed".
			rootNode.setAttribute("sltReplicationStatus", failedReplicatedCount==0?"No replication failures":"Replication failed");
			rootNode.setAttribute("sltFailedCount", String.valueOf(failedReplicatedCount));
			
		}catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" +nameToPrint+ " Exception While executing SLT Replication query:"+ SapHanaConstants.sltReplicationStatus);
			ex.printStackTrace();
		}finally {
			closeResultset(rs);
		}
	}

	/**
	 * Returns the same SLT rows as a list of maps keyed by column name, without writing to the
	 * document. The list is empty when the table is missing or the query fails.
	 */
	public ArrayList getSLTTableStatus(){
		ResultSet rs = null;
		ArrayList sltTables = new ArrayList();

		try {
			if (!isSltStatusTableAvailable()) {
				return sltTables;
			}
			rs = stmt.executeQuery(SapHanaConstants.sltReplicationStatus);
			while (rs.next()) {
				try {
					HashMap sltTableList = new HashMap();
					sltTableList.put("CI_HOST", rs.getString("CI_HOST"));// No I18N
					sltTableList.put("TABLENAME", rs.getString("TABLENAME"));// No I18N
					sltTableList.put("ACTION", rs.getString("ACTION"));// No I18N
					sltTableList.put("STARTTIME", rs.getString("STARTTIME"));// No I18N
					sltTableList.put("ENDTIME", rs.getString("ENDTIME"));// No I18N
					sltTableList.put("ORDERID", rs.getString("ORDERID"));// No I18N
					sltTables.add(sltTableList);
				} catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG", "SAPHANA : getSLTTableStatus : " +nameToPrint+ " Exception While parsing SLT Table details"); // No I18N
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "SAPHANA : getSLTTableStatus : " +nameToPrint+ " Exception While executing SLT Table database query:"+ SapHanaConstants.sltReplicationStatus);
		}finally {
			closeResultset(rs);
		}
		return sltTables;
	}
	/**
	 * Runs the system replication query and returns one map per row with keys SECONDARY_HOST and
	 * SITENAME. The list is empty if the query fails. getDiskDetails and getSRMemoryOfHost both
	 * call this.
	 */
	public ArrayList getFailoverDetails(){
		ResultSet rs = null;
		ArrayList<HashMap<String,String>> failoverDetails = new ArrayList<HashMap<String,String>>();

		try {
			rs = stmt.executeQuery(SapHanaConstants.systemReplicationQuery);
			while (rs.next()) {
				try {
					HashMap sltTableList = new HashMap();
					sltTableList.put("SECONDARY_HOST", rs.getString("SECONDARY_HOST"));// No I18N
					// The SITE_NAME column is stored under the key SITENAME, the key both callers
					// read.
					sltTableList.put("SITENAME", rs.getString("SITE_NAME"));// No I18N
					failoverDetails.add(sltTableList);
				} catch (Exception e) {
					e.printStackTrace();
					EUMLog.log("DEBUG", "SAPHANA : getFailoverHostsAndPorts : " +nameToPrint+ " Exception While parsing Secondary Database details"); // No I18N
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "SAPHANA : getFailoverHostsAndPorts : " +nameToPrint+ " Exception While executing  secondary database query:"+ SapHanaConstants.systemReplicationQuery);
		}finally {
			closeResultset(rs);
		}
		return failoverDetails;
	}

    /**
     * Returns true only when the probe's first row has CNT above zero. No row, or any exception,
     * gives false, with a log line but no stack trace.
     */
    private boolean isSltStatusTableAvailable() {
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery(SapHanaConstants.sltStatusTableCheck);
            if (rs.next()) {
                return rs.getInt("CNT") > 0; // No I18N
            }
            return false;
        } catch (Exception e) {
            EUMLog.log("DEBUG", "SAPHANA : isSltStatusTableAvailable : " + nameToPrint
                    + " Exception while probing for RS_STATUS : " + e.getMessage()); // No I18N
            return false;
        } finally {
            closeResultset(rs);
        }
    }

	/**
	 * Returns SECONDARY_HOST from the first row only, "" when there is no row or the query fails,
	 * and null when that column is null.
	 */
	public String getSecondaryHosts(){
		ResultSet rs = null;
		String secDatabases = "";

		try {
			rs = stmt.executeQuery(SapHanaConstants.secondaryHostsQuery);
			if(rs.next()){
				secDatabases = rs.getString("SECONDARY_HOST");// No I18N
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			EUMLog.log("DEBUG", "SAPHANA : getSecondaryHosts : " +nameToPrint+ " Exception While executing  secondary database query:"+ SapHanaConstants.secondaryHostsQuery);
		}finally {
			closeResultset(rs);
		}
		return secDatabases;
	}
}
