/*
 * Collects performance metrics from a Resin application server over JMX and writes them into an
 * XML document as rootNode attributes and TABULAR tables, using the document and connection fields
 * inherited from GFDataCollector. startDatacollection creates the document, connects, runs each
 * section collector in a fixed order, turns connection failures into error attributes, closes the
 * connection and returns the response map. Each section reads MBean attributes through
 * getAttributeValuesInHashMap and renders them through appendDataToOutput, which writes either
 * rootNode attributes or the cells of a table row, using "-" for missing or unreadable values. CPU
 * usage comes from the change in process CPU time since the previous collection for the same
 * resourceid, kept in a static map shared by all instances.
 */
package com.calvodex.eum.resin.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

public class ResinASDataCollector extends GFDataCollector implements DataCollectorInterface{

	public HashMap<String, String> gfMap = new HashMap<String, String>();

	//Data collected at the previous Data collection interval
	public static HashMap<String, HashMap> oldData = new HashMap<String,HashMap>();
	/**
	 * Key under which the static oldData map keeps the previous CPU sample. It is reset from the
	 * "resourceid" property on each run, falling back to "-1", and instances using the same key
	 * share one entry.
	 */
	public String resourceid="-1";

	/**
	 * Free physical memory captured by getOSInfo. It stays -1 until a collection returns
	 * FreePhysicalMemorySize, and it is not reset between runs.
	 */
	public long freeMemory = -1;

	public ResinASDataCollector(){

	}

	/**
	 * The document must exist before getConnection and getPerformanceData write into rootNode. The
	 * response from getReponseInMap is returned whether collection succeeded or an error was
	 * recorded.
	 */
	public HashMap startDatacollection(Properties properties) {

		HashMap connValues = new HashMap();

		// Read before collection starts because getOSInfo uses it to find and replace the previous
		// CPU sample.
		resourceid = properties.containsKey("resourceid") ? properties.getProperty("resourceid") : "-1"; 

		try {
			createDocument();				
			getConnection(properties);
			getPerformanceData(properties);
		} catch (ConnectException cex) {			
			// A ConnectException records script_availability "1", a response time of -1 and an RMI
			// server error message.
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", cex.getMessage()); 
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
		} catch (Exception ex) {		
			// Other failures are classified by their message text. A JNDI name-lookup failure or a
			// login/authentication failure sets availability "0", and anything else sets "1". A
			// null message always falls to the last branch.
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", ex.getMessage());
			if( (ex.getMessage() != null) && (ex.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) ) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.jndierror.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
			} else if ( (ex.getMessage() != null) &&  (ex.getMessage().indexOf("LoginException") != -1 || ex.getMessage().indexOf("Authentication failed") != -1 ) ) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");				
			} else {		
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
			}
		} finally { 			
			// Closed on every outcome. A close failure is only logged, so it cannot replace the
			// response already built.
			if (jmxcon!= null) {
				try {
					jmxcon.close();		
				} catch (Exception ex){
					EUMLog.log("DEBUG", "Resin Application Server : Error. " + ex.getMessage());
				}
			}
		}

		return getReponseInMap();
	}

	/**
	 * The order of these calls is also the order in which their attributes and TABULAR elements
	 * appear in the document. Most failures are caught inside each section, so one unreadable
	 * MBean normally leaves the later sections running.
	 */
	public void getPerformanceData(Properties properties){		

		getOSInfo();
		
		getJVMInfo();
		
		getJVMThreadInfo();
		
		getResinThreadInfo();
		
		getResinWebAppsInfo();
		
		getResinMemoryInfo();
		
		getTransactionManagerInfo();
		
		getConnectionPoolInfo();
		
		getResinServerDetails();
	}
	
	public void getResinServerDetails(){
		
		try{
			
			// ResinState falls back to "-" when the read fails or lacks State. The numeric
			// attributes go through appendDataToOutput as rootNode attributes.
			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_ONAME, ResinASConstants.RESIN_SERVER_ATTR);
			
			rootNode.setAttribute("ResinState", values!=null && values.containsKey("State") ? (String)values.get("State") : "-");
			
			appendDataToOutput(values,ResinASConstants.RESIN_SERVER_NUMERIC_ATTR,ResinASConstants.RESIN_SERVER_ATTRTYPES);
			
			//These values are not collected and are always reported as zero
			rootNode.setAttribute("RunTimeMemoryUsed", "0");
			rootNode.setAttribute("RequestCountTotalPerSec", "0");
			rootNode.setAttribute("RequestReadBytesPerSec", "0");
			rootNode.setAttribute("RequestWriteBytesPerSec", "0");

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void getConnectionPoolInfo(){

		try {

			// The first Row holds the column names. Each pool MBean then adds a data row in header
			// order: the pool name, one cell per CONNECTION_ATTRS entry, and a final "-" under
			// PoolUtilization.
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "ConnectionPool Details");
			rootNode.appendChild(tabularNode);			

			Element row = doc.createElement("Row");
			addRowElement(row, "ResourceName");
			addRowElement(row, "Name");
			addRowElement(row, "ConnectionActiveCount");
			addRowElement(row, "ConnectionIdleCount");
			addRowElement(row, "ConnectionCount");
			addRowElement(row, "ConnectionFailCountTotal");
			addRowElement(row, "MaxConnections");
			addRowElement(row, "PoolUtilization");
			tabularNode.appendChild(row);			

			// Appending ",*" turns the name into a pattern, so every MBean whose key properties
			// include those of the constant matches.
			for(Object obj: server.queryNames(new ObjectName(ResinASConstants.mbean_RESIN_CONNECTIONPOOL_ONAME+",*"), null)){

				// The per-pool try keeps one failing pool from stopping the others. A pool whose
				// read returns null or an empty map gets no row at all.
				try {
					
					ObjectName oname = (ObjectName)obj;
					String poolObject = oname.toString();
					// Drops the fixed-length text "resin:type=ConnectionPool," from the name
					// string, so the result is right only when the string starts with exactly that
					// text. For example, "resin:type=ConnectionPool,name=jdbc/db" yields
					// "name=jdbc/db".
					String primaryColumn = poolObject.substring("resin:type=ConnectionPool,".length(),poolObject.length());

					HashMap values = getAttributeValuesInHashMap(oname,ResinASConstants.CONNECTION_ATTRS);
					Element rowValue = doc.createElement("Row");

					if(values != null && !values.isEmpty()){

						addRowElement(rowValue,primaryColumn);
						appendDataToOutput(values,ResinASConstants.CONNECTION_ATTRS,ResinASConstants.CONNECTION_ATTRSTYPES,rowValue);
						
						addRowElement(rowValue, "-");										
						tabularNode.appendChild(rowValue);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void getResinMemoryInfo(){

		HashMap memvalues = getAttributeValuesInHashMap(ResinASConstants.mbean_JVM_MEMORY,ResinASConstants.MEMORY_ATTRS);
		
		// Heap and non-heap usage are read as CompositeData. A failed read or missing attribute
		// leaves them null, which suppresses the matching summary row, but the header rows are
		// still written.
		CompositeData heap = (memvalues!=null && memvalues.get("HeapMemoryUsage") != null) ? (CompositeData)memvalues.get("HeapMemoryUsage") : null;		
		CompositeData nonheap = (memvalues!=null && memvalues.get("NonHeapMemoryUsage") != null) ? (CompositeData)memvalues.get("NonHeapMemoryUsage") : null;	

		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "HeapMemory Details");
		rootNode.appendChild(tabularNode);			

		Element row = doc.createElement("Row");
		addRowElement(row, "Name");
		addRowElement(row, "CommitedMemory");
		addRowElement(row, "FreeMemory");
		addRowElement(row, "MaxAllocatedMemory");
		addRowElement(row, "UsedMemory");
		addRowElement(row, "UsedPercentage");
		addRowElement(row, "FreePercentage");
		tabularNode.appendChild(row);			
		if(heap != null){
			Element heaprow = doc.createElement("Row");
			addRowElement(heaprow, "Heap Memory");
			addRowElement(heaprow,((heap!=null) && (heap.get("committed") !=null)) ? String.valueOf((Long)heap.get("committed")) :"-");
			// FreeMemory is derived as max minus used. For example, max 536870912 and used
			// 209715200 give 327155712. The two percentage columns are written as "-".
			addRowElement(heaprow,(heap!=null && heap.get("max") != null && heap.get("used") != null) ? String.valueOf((((Long)heap.get("max")) - ((Long)heap.get("used")))) :"-");
			addRowElement(heaprow,(heap!=null && heap.get("max") != null) ?  String.valueOf((Long)heap.get("max")) :"-");
			addRowElement(heaprow,(heap!=null && heap.get("used") != null) ?String.valueOf((Long)heap.get("used")) :"-");
			addRowElement(heaprow,"-");
			addRowElement(heaprow,"-");
			tabularNode.appendChild(heaprow);
		}

		try{

			// Each memory-pool read below has its own try, so a failure skips only that pool's
			// row. Every pool row shares the HEAPNONHEAP type list and ends with two "-" cells for
			// the percentage columns.
			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_MEMORY_ONAME,ResinASConstants.EDEN_MEMORY_ATTR);
			Element rowValue = doc.createElement("Row");

			if(values != null && !values.isEmpty()){

				addRowElement(rowValue,"Eden");
				appendDataToOutput(values,ResinASConstants.EDEN_MEMORY_ATTR,ResinASConstants.HEAPNONHEAP_MEMORY_ATTRSTYPES,rowValue);
				addRowElement(rowValue, "-");
				addRowElement(rowValue, "-");
				tabularNode.appendChild(rowValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{

			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_MEMORY_ONAME,ResinASConstants.SURVIVOR_MEMORY_ATTR);
			Element rowValue = doc.createElement("Row");

			if(values != null && !values.isEmpty()){

				addRowElement(rowValue,"Survivor");
				appendDataToOutput(values,ResinASConstants.SURVIVOR_MEMORY_ATTR,ResinASConstants.HEAPNONHEAP_MEMORY_ATTRSTYPES,rowValue);
				addRowElement(rowValue, "-");
				addRowElement(rowValue, "-");
				tabularNode.appendChild(rowValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{

			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_MEMORY_ONAME,ResinASConstants.TENURED_MEMORY_ATTR);
			Element rowValue = doc.createElement("Row");

			if(values != null && !values.isEmpty()){

				addRowElement(rowValue,"Tenured");
				appendDataToOutput(values,ResinASConstants.TENURED_MEMORY_ATTR,ResinASConstants.HEAPNONHEAP_MEMORY_ATTRSTYPES,rowValue);
				addRowElement(rowValue, "-");
				addRowElement(rowValue, "-");
				tabularNode.appendChild(rowValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This second table has the same columns. The non-heap summary and the CodeCache and
		// PermGen rows go here, while Eden, Survivor and Tenured went into the heap table.
		Element tabularNodeForNonHeap = doc.createElement("TABULAR");
		tabularNodeForNonHeap.setAttribute("tableName", "NonHeapMemory Details");
		rootNode.appendChild(tabularNodeForNonHeap);

		Element rowForNonHeap = doc.createElement("Row");
		addRowElement(rowForNonHeap, "Name");
		addRowElement(rowForNonHeap, "CommitedMemory");
		addRowElement(rowForNonHeap, "FreeMemory");
		addRowElement(rowForNonHeap, "MaxAllocatedMemory");
		addRowElement(rowForNonHeap, "UsedMemory");
		addRowElement(rowForNonHeap, "UsedPercentage");
		addRowElement(rowForNonHeap, "FreePercentage");
		tabularNodeForNonHeap.appendChild(rowForNonHeap);			

		if(nonheap != null){
			Element nonheaprow = doc.createElement("Row");
			addRowElement(nonheaprow, "Non-Heap Memory");
			addRowElement(nonheaprow,((nonheap!=null) && (nonheap.get("committed") !=null)) ? String.valueOf((Long)nonheap.get("committed")) :"-");
			addRowElement(nonheaprow,(nonheap!=null && nonheap.get("max") != null && nonheap.get("used") != null) ? String.valueOf((((Long)nonheap.get("max")) - ((Long)nonheap.get("used")))) :"-");
			addRowElement(nonheaprow,(nonheap!=null && nonheap.get("max") != null) ?  String.valueOf((Long)nonheap.get("max")) :"-");
			addRowElement(nonheaprow,(nonheap!=null && nonheap.get("used") != null) ?String.valueOf((Long)nonheap.get("used")) :"-");
			addRowElement(nonheaprow,"-");
			addRowElement(nonheaprow,"-");
			tabularNodeForNonHeap.appendChild(nonheaprow);
		}

		try{

			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_MEMORY_ONAME,ResinASConstants.CODECACHE_MEMORY_ATTR);

			Element rowValue = doc.createElement("Row");

			if(values != null && !values.isEmpty()){

				addRowElement(rowValue,"CodeCache");
				appendDataToOutput(values,ResinASConstants.CODECACHE_MEMORY_ATTR,ResinASConstants.HEAPNONHEAP_MEMORY_ATTRSTYPES,rowValue);
				addRowElement(rowValue, "-");
				addRowElement(rowValue, "-");
				tabularNodeForNonHeap.appendChild(rowValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try{

			HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_MEMORY_ONAME,ResinASConstants.PERMGEN_MEMORY_ATTR);
			Element rowValue = doc.createElement("Row");

			if(values != null && !values.isEmpty()){

				addRowElement(rowValue,"PermGen");
				appendDataToOutput(values,ResinASConstants.PERMGEN_MEMORY_ATTR,ResinASConstants.HEAPNONHEAP_MEMORY_ATTRSTYPES,rowValue);
				addRowElement(rowValue, "-");
				addRowElement(rowValue, "-");
				tabularNodeForNonHeap.appendChild(rowValue);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getTransactionManagerInfo(){

		// A failed read yields null, and appendDataToOutput then writes "-" for every transaction
		// attribute.
		HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_TRANSACTION_ONAME,ResinASConstants.TRANSACTIONMANAGER_ATTR);
		appendDataToOutput(values,ResinASConstants.TRANSACTIONMANAGER_ATTR,ResinASConstants.TRANSACTIONMANAGER_ATTRTYPES);
		
		//Rates are not collected and are always reported as zero
		rootNode.setAttribute("CommitsPerSec", "0");
		rootNode.setAttribute("CommitsFailedPerSec", "0");
		rootNode.setAttribute("RollbackPerSec", "0");
	}
	
	public void getResinWebAppsInfo(){
		
		try{

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "WebApps");
			rootNode.appendChild(tabularNode);

			HashMap webappsData = new HashMap();
			
			Element row = doc.createElement("Row");
			addRowElement(row, "Name");
			addRowElement(row, "SessionActiveCount");
			addRowElement(row, "SessionMax");
			addRowElement(row, "SessionInvalidateCountTotal");
			addRowElement(row, "RequestCount");
			addRowElement(row, "RequestReadBytesTotal");
			addRowElement(row, "RequestWriteBytesTotal");
			addRowElement(row, "State");
			addRowElement(row, "Status500CountTotal");
			addRowElement(row, "RequestCountPerSec");
			addRowElement(row, "RequestReadBytesPerSec");
			addRowElement(row, "RequestWriteBytesPerSec");
			addRowElement(row, "Current500Errors");
			addRowElement(row, "SessionUtilization");
			tabularNode.appendChild(row);
			
			try{
				// The first pass collects session-manager attributes per web app, keyed by the
				// text after the last "=" in the MBean name. For example,
				// "resin:type=SessionManager,name=/shop" gives "/shop".
				for(Object obj: server.queryNames(new ObjectName("resin:type=SessionManager,*"), null)){

					try{
						ObjectName oname = (ObjectName)obj;
						String webAppName = oname.toString();
						webAppName = webAppName.substring(webAppName.lastIndexOf("=")+1,webAppName.length());
						
						Element rowValue = doc.createElement("Row");
						HashMap values = getAttributeValuesInHashMap(oname,ResinASConstants.SESSION_ATTR);

						if(values != null && !values.isEmpty()){

							webappsData.put(webAppName, values);

						}

					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			} catch(MalformedObjectNameException e){
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try{
				for(Object obj: server.queryNames(new ObjectName("resin:type=WebApp,*"), null)){

					try{
						ObjectName oname = (ObjectName)obj;
						String webAppName = oname.toString();
						webAppName = webAppName.substring(webAppName.lastIndexOf("=")+1,webAppName.length());
						Element rowValue = doc.createElement("Row");

						HashMap values = getAttributeValuesInHashMap(oname,ResinASConstants.WEBAPPS_ATTR);

						if(values != null && !values.isEmpty()){

							// The second pass merges web-app attributes into the session map with
							// the same key, and on a shared attribute name the web-app value wins.
							// A web app without a session entry gets its own map.
							HashMap sessionValues = (HashMap)webappsData.get(webAppName);

							if(sessionValues != null){
								sessionValues.putAll(values);
								webappsData.put(webAppName, sessionValues);
							}
							else{
								webappsData.put(webAppName, values);
							}
						}
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			} catch(MalformedObjectNameException e){
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// One row is written per merged entry, in HashMap iteration order rather than
			// discovery order. Each row holds the name, the WEBAPPS_SESSION_ATTR cells, then five
			// "-" cells.
			if(webappsData!=null && !webappsData.isEmpty()){				

				try{					
					Iterator it=webappsData.keySet().iterator();
					while(it.hasNext()){

						String webAppName = (String)it.next();
						HashMap values = (HashMap)webappsData.get(webAppName);
						Element rowValue = doc.createElement("Row");
						if(values != null && !values.isEmpty()){

							addRowElement(rowValue,webAppName);
							appendDataToOutput(values,ResinASConstants.WEBAPPS_SESSION_ATTR,ResinASConstants.WEBAPPS_ATTRTYPES,rowValue);
							addRowElement(rowValue, "-");
							addRowElement(rowValue, "-");
							addRowElement(rowValue, "-");
							addRowElement(rowValue, "-");
							addRowElement(rowValue, "-");				
						}										
						// Appended even when values is empty. However, the map only ever receives
						// non-empty entries, so in practice each row is filled.
						tabularNode.appendChild(rowValue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	
	public void getResinThreadInfo(){

		// ThreadCount is cast to Integer. A value of another type throws, is caught, and
		// ResinThreadCount becomes "-". ThreadUtilization is "0" on the success path.
		HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RESIN_THREAD_ONAME,ResinASConstants.THREAD_ATTR);
		try{
			
			int threadCount = (values!=null && values.get("ThreadCount")!=null) ? (Integer)values.get("ThreadCount") :0;
			
			rootNode.setAttribute("ResinThreadCount", String.valueOf(threadCount));
			rootNode.setAttribute("ThreadUtilization", "0");
		} catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("ResinThreadCount", "-");
		}

		appendDataToOutput(values,ResinASConstants.THREADSUMMARY_ATTR,ResinASConstants.THREADSUMMARY_ATTRTYPES);
		
	}

	public void getJVMThreadInfo(){

		// JVM thread attributes are written as rootNode attributes, with "-" wherever the read
		// failed.
		HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_THREAD_ONAME,ResinASConstants.JVMTHREAD_ATTR);
		appendDataToOutput(values,ResinASConstants.JVMTHREAD_ATTR,ResinASConstants.JVMTHREAD_ATTRTYPES);
	}
	
	public void getJVMInfo() {		
		
		// Class-loader attributes go onto rootNode, and values is then reused for each garbage
		// collector below.
		HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_CL_ONAME,ResinASConstants.CLASSLOADER_ATTR);
		appendDataToOutput(values,ResinASConstants.CLASSLOADER_ATTR,ResinASConstants.CLASSLOADER_ATTRTYPES);
		
		try { 
			
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "GarbageCollector Details");
			rootNode.appendChild(tabularNode);			

			Element row = doc.createElement("Row");
			addRowElement(row, "Name");
			addRowElement(row, "GarbageCollectionTime");
			addRowElement(row, "CollectionCount");
			addRowElement(row, "Valid");
			tabularNode.appendChild(row);			
			
			// The domain pattern "java*" matches any domain beginning with java, such as
			// java.lang. There is no per-collector try, so an exception ends the table at that
			// point. A collector with no readable values still gets an empty row.
			for(Object obj: server.queryNames(new ObjectName("java*:type=GarbageCollector,*"), null)){

				ObjectName oname = (ObjectName)obj;

				values = getAttributeValuesInHashMap(oname,ResinASConstants.GARBAGECOLLECTOR_ATTR);

				Element rowValue = doc.createElement("Row");

				if(values != null && !values.isEmpty()){

					appendDataToOutput(values,ResinASConstants.GARBAGECOLLECTOR_ATTR,ResinASConstants.GARBAGECOLLECTOR_ATTRTYPES,rowValue);										
				}

				tabularNode.appendChild(rowValue);
			}
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}


	public void getOSInfo(){

		// values is null when the read fails. The unboxing below then throws and is caught, so
		// Uptime and StartTime fall back to "-".
		HashMap values = getAttributeValuesInHashMap(ResinASConstants.mbean_RT_ONAME,ResinASConstants.RUNTIME_ATTR);
		try{

		    long uptime =  (Long) values.get("Uptime");
		    // Uptime is in milliseconds. For example, 3725000 is rendered as "1 Hr(s) 2 Min(s) 5
		    // Sec(s)".
		    String  readableUpTime=formatTimeToString(uptime);
		    rootNode.setAttribute("Uptime", String.valueOf(readableUpTime));
		} catch (Exception ex){
			ex.printStackTrace();
			rootNode.setAttribute("Uptime", "-");
		}

		try{
		    // StartTime is treated as epoch milliseconds and rendered with Date.toString in the
		    // JVM's default time zone.
		    String readableStartTime=String.valueOf(new Date((Long) values.get("StartTime")));
		    rootNode.setAttribute("StartTime", String.valueOf(readableStartTime));
		} catch (Exception ex){
			ex.printStackTrace();
			rootNode.setAttribute("StartTime", "-");
		}
		
		appendDataToOutput(values,ResinASConstants.RUNTIMESUMMARY_ATTR,ResinASConstants.RUNTIMESUMMARY_ATTRTYPES);
		
		values = getAttributeValuesInHashMap(ResinASConstants.mbean_OS_ONAME,ResinASConstants.OS_ATTR);
		
		rootNode.setAttribute("OSName", values!=null && values.get("Name")!=null ? (String)values.get("Name") : "-");
		
		appendDataToOutput(values,ResinASConstants.OSSUMMARY_ATTR,ResinASConstants.OSSUMMARY_ATTRTYPES);
		
		// CPU usage stays 0 in three cases: on the first collection for a resourceid, when CPU
		// time did not increase, or when a value is missing or of an unexpected type.
		float cpuPercentage = 0; 
		if(oldData!=null && oldData.containsKey(resourceid)){
			try{
				HashMap prevData = oldData.get(resourceid);

				if( (Long)prevData.get("ProcessCpuTime") < (Long)values.get("ProcessCpuTime")){
					// The CPU-time delta is divided by 1000*1000 to put it on the millisecond
					// scale of the wall-clock interval, and all steps use long integer division.
					// For example, a previous time of 2000000000 and a current time of 5000000000
					// give 3000. Times 100 gives 300000, over 10000 elapsed ms gives 30, and over
					// 4 processors gives 7.
					cpuPercentage = (((((Long)values.get("ProcessCpuTime")-(Long)prevData.get("ProcessCpuTime"))/(1000*1000)) * 100)/(System.currentTimeMillis()-(Long)prevData.get("CollectionTime")))/(Integer)values.get("AvailableProcessors");
				}

				// Logged whenever a previous sample exists, even when the percentage was not
				// recomputed.
				EUMLog.log("DEBUG","JMX Application Server : CPU Usage(((((" + (Long)values.get("ProcessCpuTime") + ")-("+ (Long)prevData.get("ProcessCpuTime") + "))/(1000*1000))*100)/((" + System.currentTimeMillis() + ")-(" + (Long)prevData.get("CollectionTime") + ")))/(" + (Integer)values.get("AvailableProcessors") + ")=" + cpuPercentage);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		if(values != null && values.get("FreePhysicalMemorySize") != null){
			this.freeMemory = (Long)values.get("FreePhysicalMemorySize");
		}
		rootNode.setAttribute("CPUUsage", String.valueOf(cpuPercentage));
		// The current sample replaces the previous one after use, so the next run measures from
		// this moment. If the OS read failed, a null ProcessCpuTime is stored; the next comparison
		// then throws, is caught, and reports 0.
		HashMap currData = new HashMap();
		currData.put("ProcessCpuTime", values != null ? (Long)values.get("ProcessCpuTime") : null);
		currData.put("CollectionTime", System.currentTimeMillis());
		oldData.put(resourceid, currData);
	}
	/**
	 * Truncates milliseconds to whole seconds, then splits them into hours, minutes and seconds,
	 * dropping leading zero units. For example, 65000 gives "1 Min(s) 5 Sec(s)" and 5000 gives "5
	 * Sec(s)". Hours never roll into days, and a zero minute count is still shown once hours are
	 * non-zero.
	 */
	private static String formatTimeToString(long time) {
		String format="";
		try{
		    time=time/1000;
		    long totalMins=time/60;
		    long avaSecs=time%60;
		    long totalHours=totalMins/60;
		    long avaMins=totalMins%60;
		     format=totalHours+" Hr(s) "+avaMins+" Min(s) "+avaSecs+" Sec(s)";
		     if(totalHours==0){
		  	  if(avaMins==0){
		  	      format=avaSecs+" Sec(s)";
		  	  }
		  	  else{
		  	      format=avaMins+" Min(s) "+avaSecs+" Sec(s)";
		  	  }
		     }
		}
		 catch(Exception e){
			 e.printStackTrace();
		    }
		return format;
	}

	
	/**
	 * The shorter overloads write to rootNode. With no type list, every attribute is read as a
	 * String.
	 */
	public void appendDataToOutput(HashMap values, String[] attrs){
		appendDataToOutput(values,attrs,null,null);
	}
	
	public void appendDataToOutput(HashMap values, String[] attrs, String[] attrsType){
		appendDataToOutput(values,attrs,attrsType,null);
	}

	/**
	 * Writes one value per entry of attrs, in order: a row cell when row is given, otherwise a
	 * rootNode attribute named after the attribute. A null map, missing key or failed cast gives
	 * "-", so each attribute normally yields exactly one cell. attrsType is indexed in step with
	 * attrs.
	 */
	public void appendDataToOutput(HashMap values, String[] attrs, String[] attrsType, Element row){

		try{					
			for (int i = 0; i < attrs.length; i++) {

				String attName = attrs[i];
				try {
					if(values != null && values.containsKey(attName))
					{
						// Any type name other than STRING, INT and BOOLEAN is read as a Long.
						if((attrsType != null) && (!attrsType[i].equals("STRING")))
						{
							if(attrsType[i].equals("INT"))	{
								if( row != null ) {
									addRowElement(row,(Integer)values.get(attName) != null ? String.valueOf((Integer)values.get(attName)) :"-");
								}
								else{
									rootNode.setAttribute(attName, (Integer)values.get(attName) != null ? String.valueOf((Integer)values.get(attName)) :"-");
								}
							}
							else if("BOOLEAN".equals(attrsType[i])) {
								if( row != null ) {
									addRowElement(row,(Boolean)values.get(attName) != null ? String.valueOf((Boolean)values.get(attName)) :"-");
								}
								else{
									rootNode.setAttribute(attName, (Boolean)values.get(attName) != null ? String.valueOf((Boolean)values.get(attName)) :"-");
								}
							}
							else{
								// Long values pass through a float, so the output carries a
								// decimal point, and values of 10^7 or more print in exponent
								// form. For example, 1024 becomes "1024.0" and 10000000 becomes
								// "1.0E7". Because -1 doubles as the missing marker, a real value
								// of -1 is also shown as "-".
								float longValue = (Long)values.get(attName) != null ? (Long)values.get(attName) :-1;

								if( row != null ) {
									addRowElement(row,longValue != -1 ? String.valueOf(longValue) :"-");
								}
								else{
									rootNode.setAttribute(attName, longValue != -1 ? String.valueOf(longValue) :"-");
								}
							}
						}
						else{
							if(row != null) {
								addRowElement(row,(String)values.get(attName) != null ? (String)values.get(attName) :"-");
							}
							else{
								rootNode.setAttribute(attName, (String)values.get(attName) != null ? (String)values.get(attName) :"-");
							}
						}
					}
					else{
						if( row != null ) {
							addRowElement(row,"-");
						}
						else{
							rootNode.setAttribute(attName, "-");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if( row != null ) {
						addRowElement(row,"-");
					}
					else{
						rootNode.setAttribute(attName, "-");
					}
				}
			}
		}catch ( Exception i){
			i.printStackTrace();
		}
	}

	/**
	 * All names are read in one getAttributes call. Attributes the MBean does not return are
	 * simply absent from the map, so callers see a missing key. Any exception gives null, which
	 * callers check for or catch.
	 */
	public HashMap getAttributeValuesInHashMap(ObjectName objectName, String[] attrs){
		try {
			AttributeList list = server.getAttributes(objectName, attrs);
			HashMap values = new HashMap();
			int size = list.size();
			for(int i = 0; i < size; i++) {
				Attribute attribute = (Attribute)list.get(i);
				values.put(attribute.getName(), attribute.getValue());
			}
			return values;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
