/*
 * Collects a JVM's runtime, operating-system, memory and thread figures over a remote JMX
 * connection and writes them as attributes and a memory table onto the inherited XML document.
 * startDatacollection drives each run: it builds the document, copies the connection settings into
 * jmxprops, connects, gathers the data and returns the inherited response map, turning failures
 * into error attributes on the root node. CPU usage is a delta between runs: getOSInfo reads the
 * previous ProcessCpuTime and its collection time from the static oldData map under the resource
 * id, and startDatacollection files the new sample there afterwards. MBean reads go through
 * getAttributeValuesInHashMap, which turns an attribute list into a name-to-value map.
 */
package com.calvodex.eum.ADMPMonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.rmi.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

public class ADMPEUMDataCollector extends GFDataCollector implements DataCollectorInterface {

	/**
	 * Shared by every instance and keyed by resource id, so the CPU delta survives across
	 * collector objects; runs with no resourceid all share the "-1" entry.
	 */
	public static HashMap<String, HashMap> oldData = new HashMap<String, HashMap>();
	/**
	 * Holds this run's ProcessCpuTime and CollectionTime, filled by getOSInfo and filed into
	 * oldData by startDatacollection.
	 */
	public HashMap currData = new HashMap();
	public String resourceid = "-1";
	/**
	 * Raw free physical memory in bytes from the last getOSInfo call, unlike the GB attribute;
	 * stays -1 if that read never gets this far.
	 */
	public long freeMemory = -1;

	/**
	 * Connection settings under the keys HostName, Port, UserName, Password and JNDIPath, filled
	 * by setProperties and passed to getConnection.
	 */
	public Properties jmxprops = new Properties();

	/**
	 * Names of the platform MXBeans read here; built once in the static block and left null if a
	 * name fails to parse.
	 */
	public static ObjectName mbean_RT_ONAME = null;
	public static ObjectName mbean_OS_ONAME = null;
	public static ObjectName mbean_THREAD_ONAME = null;
	public static ObjectName mbean_JVM_MEMORY=null;
	public static final String[] MEMORY_ATTRS = { "HeapMemoryUsage", "NonHeapMemoryUsage" };

	public static final String RUNTIME_ATTR[] = { "Uptime", "StartTime" };
	/**
	 * ProcessCpuTime and AvailableProcessors also feed the CPU percentage in getOSInfo.
	 */
	public static final String OS_ATTR[] = { "TotalPhysicalMemorySize", "FreePhysicalMemorySize",
			"CommittedVirtualMemorySize", "TotalSwapSpaceSize", "FreeSwapSpaceSize", "ProcessCpuTime","AvailableProcessors" };
	
	

	static {
		try {
			mbean_RT_ONAME = new ObjectName("java.lang:type=Runtime");
			mbean_OS_ONAME = new ObjectName("java.lang:type=OperatingSystem");
			mbean_THREAD_ONAME = new ObjectName("java.lang:type=Threading");
			mbean_JVM_MEMORY=new ObjectName("java.lang:type=Memory");
			
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public HashMap startDatacollection(Properties props) {
		HashMap map = new HashMap();
		// A missing resourceid falls back to "-1", which is also the oldData key for the CPU
		// delta.
		resourceid = props.containsKey("resourceid") ? props.getProperty("resourceid") : "-1";
		try {
			// Order matters: the document must exist before any attribute is set, and jmxprops
			// must be filled before getConnection reads it.
			createDocument();
			setProperties(props);
			getConnection(jmxprops);
			getJMXData(jmxprops);
			// Stored only when nothing above threw and a new sample was taken, so a failed
			// connection or OS read keeps the earlier sample for the next delta.
			if (!currData.isEmpty()) {
				oldData.put(resourceid, currData);
			}
		} catch (ConnectException exc) {
			// A refused RMI connection is reported with availability "1", unlike the lookup and
			// login failures below, which report "0".
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			exc.printStackTrace();
		} catch (Exception exc) {
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			// Matched on message text: first a failed stub lookup of the JNDI path, then login
			// failures; a null message, such as from the NullPointerException that setProperties
			// raises when hostname or port is absent, falls to the generic branch.
			if ((exc.getMessage() != null) && (exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException"))) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.jndierror.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
			} else if ((exc.getMessage() != null) && ((exc.getMessage().indexOf("LoginException") != -1) || (exc.getMessage().indexOf("Authentication failed") != -1))) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");
			} else {
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
			}
			exc.printStackTrace();
		} finally {
			// Runs on success and failure alike; a close error is only logged, so a response is
			// still returned.
			if (jmxcon != null) {
				try {
					jmxcon.close();
				} catch (Exception ex) {
					EUMLog.log("DEBUG", "ADMPEUMDataCollector : Error. " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}

		// Called after the catch blocks, so any error attributes are already on the root node.
		return getReponseInMap();
	}

	/**
	 * Ignores its argument; any exception from the performance gathering is printed here, so
	 * startDatacollection still stores the sample and returns a response.
	 */
	public void getJMXData(Properties jmxprops) {
		try {
			getPerformanceData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getPerformanceData() {
		// getOSInfo can throw; if it does, the error is printed and the JVM and thread data are
		// still collected for this run.
		try {
			getOSInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		getJVMData();
		getThreadData();
	}

	public void setProperties(Properties props) {
		// Properties.setProperty rejects a null value, so a missing hostname or port throws here;
		// username and password default to empty, and the JNDI path tries "jndipath", then
		// "JNDIPath", then "/jmxrmi".
		jmxprops.setProperty("HostName", props.getProperty("hostname"));
		jmxprops.setProperty("Port", props.getProperty("port"));
		jmxprops.setProperty("UserName", props.getProperty("username", ""));
		jmxprops.setProperty("Password", props.getProperty("password", ""));
		jmxprops.setProperty("JNDIPath", props.getProperty("jndipath", props.getProperty("JNDIPath", "/jmxrmi")));
	}

	@Override
	public void getJVMData() {
		// Null when the memory MBean cannot be read, and then only the header row is written; each
		// value is a CompositeData with used, committed and max fields.
		HashMap memvalues= getAttributeValuesInHashMap(mbean_JVM_MEMORY, MEMORY_ATTRS);
		CompositeData heap=null;
		CompositeData nonheap=null;
		if(memvalues!=null){
			heap=memvalues.get("HeapMemoryUsage")!=null?(CompositeData)memvalues.get("HeapMemoryUsage"):null;
			nonheap=memvalues.get("NonHeapMemoryUsage")!=null?(CompositeData)memvalues.get("NonHeapMemoryUsage"):null;
		}
		
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "MemoryUsage");
        rootNode.appendChild(tabularNode);
        
        // First row carries the column names; each later row fills them in the same order, with
        // both percentage columns always "-".
        Element row=doc.createElement("Row");
        addRowElement(row, "Name");
        addRowElement(row, "CommitedMemory");
        addRowElement(row, "FreeMemory");
        addRowElement(row, "MaxAllocatedMemory");
        addRowElement(row, "UsedMemory");
        addRowElement(row, "UsedPercentage");
        addRowElement(row, "FreePercentage");
        
        tabularNode.appendChild(row);
        
        if(heap!=null){
        	Element heaprow=doc.createElement("Row");
            addRowElement(heaprow, "Heap Memory");
            addRowElement(heaprow, heap!=null && heap.get("committed")!=null?String.valueOf((Long)heap.get("committed")):"-");
            // Free is max minus used, e.g. max 1024 and used 256 give 768.
            addRowElement(heaprow, heap!=null && heap.get("max")!=null && heap.get("used")!=null?String.valueOf((Long)heap.get("max")-(Long)heap.get("used")):"-");
            addRowElement(heaprow, heap!=null && heap.get("max")!=null?String.valueOf((Long)heap.get("max")):"-");
            addRowElement(heaprow, heap!=null && heap.get("used")!=null?String.valueOf((Long)heap.get("used")):"-");
            addRowElement(heaprow, "-");
            addRowElement(heaprow, "-");
            tabularNode.appendChild(heaprow);
        }
        if(nonheap!=null){
        	Element nonheaprow=doc.createElement("Row");
            addRowElement(nonheaprow, "Non-Heap Memory");
            addRowElement(nonheaprow, nonheap!=null && nonheap.get("committed")!=null?String.valueOf((Long)nonheap.get("committed")):"-");
            // A negative max, which MemoryUsage uses when no limit is defined, yields "-" for both
            // the free and max columns of this row.
            addRowElement(nonheaprow, nonheap!=null && nonheap.get("max")!=null && (Long)nonheap.get("max")>=0 && nonheap.get("used")!=null?String.valueOf((Long)nonheap.get("max")-(Long)nonheap.get("used")):"-");
            addRowElement(nonheaprow, nonheap!=null && nonheap.get("max")!=null && (Long)nonheap.get("max")>=0?String.valueOf((Long)nonheap.get("max")):"-");
            addRowElement(nonheaprow, nonheap!=null && nonheap.get("used")!=null?String.valueOf((Long)nonheap.get("used")):"-");
            addRowElement(nonheaprow, "-");
            addRowElement(nonheaprow, "-");
            tabularNode.appendChild(nonheaprow);
        }
	}

	public void getOSInfo() {
		HashMap values = null;
		long uptime=-1;
		try {
			// Uptime arrives in milliseconds; if this read fails, values stays null and the
			// StartTime step below also falls back to "-".
			values = getAttributeValuesInHashMap(mbean_RT_ONAME, RUNTIME_ATTR);
			uptime=(Long) (values.get("Uptime"));
			String readableUpTime=formatTimeToString(uptime);
			rootNode.setAttribute("Uptime", String.valueOf(readableUpTime));
		}catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("Uptime", "-");
		}
		
		try {
			// StartTime is epoch milliseconds, shown through Date.toString in the collector's
			// default time zone.
			String readableStartTime=String.valueOf(new Date((Long) values.get("StartTime")));
			rootNode.setAttribute("StartTime", String.valueOf(readableStartTime));
		}catch (Exception e) {
			e.printStackTrace();
			rootNode.setAttribute("StartTime", "-");
		}
		
		// Unlike the two reads above, nothing here is caught: a null map or missing attribute
		// throws out of getOSInfo, so CPU usage and currData are not set on this run.
		values = getAttributeValuesInHashMap(mbean_OS_ONAME, OS_ATTR);
		// Integer division truncates, so 8589934592 bytes gives 8 and anything under 1073741824
		// gives 0.
		rootNode.setAttribute("TotalPhysicalMemorySize",String.valueOf((Long) (values.get("TotalPhysicalMemorySize"))/(1024*1024*1024)));//bytes to GB
		rootNode.setAttribute("FreePhysicalMemorySize",String.valueOf((Long) (values.get("FreePhysicalMemorySize"))/(1024*1024*1024)));//bytes to GB
		rootNode.setAttribute("CommittedVirtualMemorySize",String.valueOf((Long) (values.get("CommittedVirtualMemorySize"))/(1024*1024*1024)));//bytes to GB
		rootNode.setAttribute("TotalSwapSpaceSize",String.valueOf((Long) (values.get("TotalSwapSpaceSize"))/(1024*1024*1024)));//bytes to GB
		rootNode.setAttribute("FreeSwapSpaceSize",String.valueOf((Long) (values.get("FreeSwapSpaceSize"))/(1024*1024*1024)));//bytes to GB
		rootNode.setAttribute("ProcessCpuTime",String.valueOf((Long) (values.get("ProcessCpuTime"))));
		rootNode.setAttribute("AvailableProcessors",String.valueOf((Integer) (values.get("AvailableProcessors"))));
		float cpuPercentage = 0;
		// The first run for a resource has no previous sample and reports 0.
		if ((oldData != null) && (oldData.containsKey(resourceid))) {
			try {
				HashMap prevData = oldData.get(resourceid);
				// A CPU time not above the previous one, as after the target restarts, leaves the
				// usage at 0.
				if (((Long) prevData.get("ProcessCpuTime")) < ((Long)(values.get("ProcessCpuTime")))) {
					// All long division, so fractions are dropped: 3,000,000,000 ns more CPU time
					// is 3000 ms, times 100 is 300000, over 60000 ms elapsed is 5, over 4
					// processors is 1; zero elapsed time throws and is caught below.
					cpuPercentage = ((((Long)(values.get("ProcessCpuTime"))) - ((Long) prevData.get("ProcessCpuTime"))) / 1000000) * 100 / (System.currentTimeMillis() - ((Long) prevData.get("CollectionTime"))) / ((Integer)(values.get("AvailableProcessors")));
				}
				EUMLog.log("DEBUG", "JMX Application Server : CPU Usage(((((" + ((Long)(values.get("ProcessCpuTime"))) + ")-(" + (Long) prevData.get("ProcessCpuTime") + "))/(1000*1000))*100)/((" + System.currentTimeMillis() + ")-(" + (Long) prevData.get("CollectionTime") + ")))/("+((Integer)(values.get("AvailableProcessors")))+")=" + cpuPercentage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		freeMemory = ((Long) (values.get("FreePhysicalMemorySize")));
		rootNode.setAttribute("CPUUsage", String.valueOf(cpuPercentage));

		// Stored for the next run's delta; the collection time is taken after the calculation.
		currData.put("ProcessCpuTime", ((Long)(values.get("ProcessCpuTime"))));
		currData.put("CollectionTime", ((System.currentTimeMillis())));
	}
	
	private static String formatTimeToString(long time){
		String format="";
		try{
		 // Milliseconds to whole seconds; e.g. 3725000 gives 3725 s, then 62 min, so "1 Hr(s) 2
		 // Min(s) 5 Sec(s)". Hours are not folded into days.
		 time = time / 1000;
	     long totalMins = time / 60;
	     long avaSecs = time % 60;
	     long totalHours = totalMins / 60;
	     long avaMins = totalMins % 60;
	     format = totalHours + " Hr(s) " + avaMins + " Min(s) " + avaSecs+ " Sec(s)";
	     
	     // Leading zero units are dropped: 125000 ms becomes "2 Min(s) 5 Sec(s)" and 5000 ms
	     // becomes "5 Sec(s)".
	     if (totalHours == 0) {
             if (avaMins == 0) {
                 format = avaSecs + " Sec(s)";
             } else {
                 format = avaMins + " Min(s) " + avaSecs + " Sec(s)";
             }
         }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return format;
		
	}

	public HashMap getAttributeValuesInHashMap(ObjectName objectName,String attrs[]){
		try{
		
		// getAttributes returns only the attributes it could read, so a missing one is simply
		// absent and get returns null for it.
		AttributeList list=server.getAttributes(objectName, attrs);
		HashMap values=new HashMap();
		for (int i = 0, size = list.size(); i < size; i++) {
			Attribute attribute = (Attribute) list.get(i);
			values.put(attribute.getName(),attribute.getValue());
			
		}
		return values;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

	}
}
