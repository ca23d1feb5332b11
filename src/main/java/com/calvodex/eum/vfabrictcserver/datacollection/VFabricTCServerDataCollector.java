/*
 * Collects monitoring data from a vFabric tc Server over JMX and records it as attributes and
 * TABULAR tables on an XML document. startDatacollection creates the document, opens the
 * connection, runs getData's fixed sequence of collectors, turns any failure that escapes into
 * error attributes, and closes the connection in every case. The collectors share the inherited
 * doc, rootNode and server, plus fields set here: getConfigInfo fills freeMemory and vmVendor for
 * getHeapData, and getGRPData fills grpData, which getThreadPoolData joins by connector name. The
 * table-building collectors catch and print their own exceptions, while an exception from
 * getConfigInfo or getCPUData ends getData and reaches startDatacollection's handlers.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.glassfish.datacollection.JMXUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.math.BigDecimal;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Element;

/**
 * The document, root node, MBean server connection, JMX connector and response map used throughout
 * are inherited rather than declared here.
 */
public class VFabricTCServerDataCollector extends GFDataCollector implements DataCollectorInterface{

	/**
	 * oname and ois are scratch fields that each collector loop overwrites, so after a pass they
	 * hold whichever MBean was handled last.
	 */
	protected ObjectName oname = null;
	protected ObjectInstance ois = null;
	/**
	 * Filled by getGRPData and read by getThreadPoolData, keyed by connector name.
	 */
	private Hashtable<String, AttributeList> grpData = null;
	/**
	 * Holds this default until getConfigInfo replaces it; getHeapData passes it to
	 * JMXUtil.getMemoryPoolData.
	 */
	protected String vmVendor = "Sun";
	/**
	 * getConfigInfo replaces this with the VM name and version joined by a space.
	 */
	protected String jvmType="Java HotSpot";

	/**
	 * Free physical memory in MB, -1 until getConfigInfo reads it; getHeapData uses it to estimate
	 * undefined non-heap and Metaspace maxima.
	 */
	protected long freeMemory=-1;
	protected boolean isMetaspace = false;
	
	/**
	 * Runs one collection pass and returns the inherited getReponseInMap result, whether or not
	 * the pass succeeded. props must be a Properties, since it is cast to one for both calls. The
	 * catch blocks only set attributes, so a partly filled document is still returned after a
	 * failure.
	 */
	public HashMap startDatacollection(Hashtable props) {
		try {
			createDocument();
			getConnection((Properties) props);
			getData((Properties)props);
		}
		catch (ConnectException exc) {
			// ConnectException is caught ahead of the general handler, so an RMI connect failure
			// gets its own message key and availability value.
			rootNode.setAttribute("script_availability","1");
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
		}
		catch (Exception exc) {
			rootNode.setAttribute("script_responsetime", "-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			// The general case is split by message text: a missing RMI stub in JNDI, then a login
			// or authentication failure, and otherwise a generic connect message. A null message
			// falls to the last branch.
			if ((exc.getMessage() != null) &&(exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException"))) {
				rootNode.setAttribute("script_availability","0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
			}
			else if ((exc.getMessage() != null) && (exc.getMessage().indexOf("LoginException") !=-1 || exc.getMessage().indexOf("Authentication failed") !=-1) ) {
				rootNode.setAttribute("script_availability","0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                rootNode.setAttribute("custom_dc_error_code", "error");
			}
			else {
	            rootNode.setAttribute("script_availability","1");
	            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
               rootNode.setAttribute("custom_dc_error_code", "error");
			}
		} finally {   
            // jmxcon is inherited and set by getConnection; if no connection was made it stays
            // null and the close is skipped. A failure while closing is only logged, so it cannot
            // replace the response.
            if (jmxcon != null) {
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    EUMLog.log("DEBUG","vFabric tc Server : Error. "+ex.getMessage());
                }
            }
		}

		return getReponseInMap();
	}
	
	public void getData(Properties props) {
		// The order matters: getConfigInfo must run before getHeapData because it sets freeMemory
		// and vmVendor, and getGRPData must run before getThreadPoolData, which looks up grpData
		// by connector name. props is not used by this body.
		getConfigInfo();
		getThreadData();
		getJVMData();
		getCPUData();
		getCacheData();
		getManagerData();
		getGCData();
		getExecutorData();
		getGRPData();
		getThreadPoolData();
		getHeapData();
		getApplicationContextData();
		getBeanFactoryData();
		getTransactionData();
	}

	private void getConfigInfo() {

		String[] attrs = { "serverInfo" };
		// Values are read by position, matching attrs; version stays empty when nothing comes
		// back.
		Object[] values = getAttributes(server, VFabricConstants.server_oname, attrs);

		String version = "";
		if ((values != null) && (values.length > 0)) {
			version = (String) values[0];
		}

		String[] runtimeAttrs = { "VmVendor", "BootClassPath", "LibraryPath", "ClassPath","VmName","VmVersion" };
		java.util.Map<String, Object> runtimeValues = JMXUtil.getAttributesAsMap(server, VFabricConstants.rt_oname, runtimeAttrs);
		String vendor="", vmName="",vmVersion="";
		String bootclasspath = "", librarypath = "", classpath = "";

		// Values are taken by name: a JVM that cannot report one (BootClassPath since Java 9)
		// leaves it out of the list.
		if ((runtimeValues != null) && (runtimeValues.size() > 0)) {
			vendor = (String) runtimeValues.getOrDefault("VmVendor", "");
			bootclasspath = (String) runtimeValues.getOrDefault("BootClassPath", "");
			librarypath = (String) runtimeValues.getOrDefault("LibraryPath", "");
			classpath = (String) runtimeValues.getOrDefault("ClassPath", "");
			vmName= (String) runtimeValues.getOrDefault("VmName", "");
			vmVersion=(String) runtimeValues.getOrDefault("VmVersion", "");
		}

		// jvmType is built even when no runtime values came back. In that case it is a single
		// space and fails the HotSpot check below.
		jvmType=vmName+" "+vmVersion;
		
		String[] osAttrs = { "Name", "TotalPhysicalMemorySize", "TotalSwapSpaceSize", "FreeSwapSpaceSize","FreePhysicalMemorySize" };

		String osName="";
		long totalMemory = -1, totalSwapspace = -1, freeswapspace = -1;
		Object[] osValues = getAttributes(server, VFabricConstants.os_oname, osAttrs);
		// The OS values are read by position with unchecked casts, so all five must come back in
		// osAttrs order. Byte counts are divided by ONE_MB_IN_BYTES: 8,589,934,592 bytes with a
		// 1,048,576 divisor gives 8192.
		if ((osValues != null) && (osValues.length > 0)) {
			osName= (String) osValues[0];
			totalMemory = (Long) osValues[1];
			totalMemory = totalMemory / Constants.ONE_MB_IN_BYTES;
			totalSwapspace = (Long) osValues[2];
			totalSwapspace = totalSwapspace / Constants.ONE_MB_IN_BYTES;
			freeswapspace = (Long) osValues[3];
			freeswapspace = freeswapspace / Constants.ONE_MB_IN_BYTES;
			// freeMemory is kept on the field in MB because getHeapData later adds it to committed
			// sizes when a pool reports no maximum.
			freeMemory = (Long) osValues[4] / Constants.ONE_MB_IN_BYTES;
		}
		rootNode.setAttribute("version", version);
		rootNode.setAttribute("vendor", vendor);
		// A HotSpot VM whose vendor string contains Oracle is recorded as Sun Microsystems Inc.;
		// any other VM keeps its own vendor. vmVendor is not written to the document. It only
		// feeds the memory pool lookup in getHeapData.
		vmVendor=(jvmType!=null && jvmType.indexOf("Java HotSpot") !=-1 && vendor!=null && vendor.contains("Oracle"))?"Sun Microsystems Inc.":vendor;
		rootNode.setAttribute("bootclasspath", bootclasspath);
		rootNode.setAttribute("librarypath", librarypath);
		rootNode.setAttribute("classpath", classpath);
		rootNode.setAttribute("osname", osName);
		rootNode.setAttribute("totalmemorymb", totalMemory + "");
		rootNode.setAttribute("totalswapspace", totalSwapspace + "");
		rootNode.setAttribute("freeswapspace", freeswapspace + "");

	}

	private void getHeapData() {
		long maxeden = -1, initeden = -1, commiteden = -1, usededen = -1, edenper = -1;
		long maxsurvivor = -1, initsurvivor = -1, commitsurvivor = -1, survivor = -1, surper = -1;
		long maxtenured = -1, inittenured = -1, committenured = -1, tenured = -1, tenper = -1;
		long maxcodecache = -1, initcodecache = -1, commitcodecache = -1, usedcodecache = -1, codecacheper = -1;
		long maxpermgen = -1, initpermgen = -1, commitpermgen = -1, usedpermgen = -1, permgenper = -1;
		long maxpermgenro = -1, initpermgenro = -1, commitpermgenro = -1, usedpermgenro = -1, permgenroper = -1;
		long maxpermgenrw = -1, initpermgenrw = -1, commitpermgenrw = -1, usedpermgenrw = -1, permgenrwper = -1;
		long maxmspace = -1, commitmspace = -1, initmspace = -1, mspace = -1, mspaceper = -1,maxccspace = -1, commitccspace = -1, initccspace = -1, ccspace = -1, ccspaceper = -1;

		Element row;

		// The header rows are appended before any data is read, so both tables appear with column
		// names even if the reads below fail.
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", "Heap Memory");
		Element rows = doc.createElement("Row");
		for (String columnName : VFabricConstants.HEAPMEMORY_DISPLAY_NAMES) {
			addRowElement(rows, columnName);
		}
		tabularNode.appendChild(rows);
		rootNode.appendChild(tabularNode);

		Element nonheaptabularNode = doc.createElement("TABULAR");
		nonheaptabularNode.setAttribute("tableName", "Non Heap Memory");
		Element nonheaprow = doc.createElement("Row");
		for (String columnName : VFabricConstants.NONHEAPMEMORY_DISPLAY_NAMES) {
			addRowElement(nonheaprow, columnName);
		}
		nonheaptabularNode.appendChild(nonheaprow);
		rootNode.appendChild(nonheaptabularNode);

		try {
			// getHeapInfo is inherited; values[0] and values[1] are taken as the heap and non-heap
			// usage composites.
			Object[] values = getHeapInfo();
			CompositeData heap = (CompositeData) values[0];
			CompositeData nonheap = (CompositeData) values[1];

			long maxheap = (Long) heap.get("max");
			maxheap = maxheap / Constants.ONE_MB_IN_BYTES;
			long commitheap = (Long) heap.get("committed");
			commitheap = commitheap / Constants.ONE_MB_IN_BYTES;
			long initheap = (Long) heap.get("init");
			initheap = initheap / Constants.ONE_MB_IN_BYTES;
			long usedheap = (Long) heap.get("used");
			usedheap = usedheap / Constants.ONE_MB_IN_BYTES;
			// The percentage uses MB values with integer division, so 512 used of 1024 max gives
			// 50. A max of zero throws ArithmeticException; the outer catch takes it, and no data
			// rows are added to either table.
			long heapper = usedheap * 100 / maxheap;

			rootNode.setAttribute("maxheap", "" + maxheap);

			row = doc.createElement("Row");
			addRowElement(row, "Heap Memory");
			addRowElement(row, "" + maxheap);
			addRowElement(row, "" + commitheap);
			addRowElement(row, "" + initheap);
			addRowElement(row, "" + usedheap);
			addRowElement(row, "" + heapper);
			tabularNode.appendChild(row);

			long usednonheap = (Long) nonheap.get("used");
			usednonheap = usednonheap / Constants.ONE_MB_IN_BYTES;
			long commitnonheap = (Long) nonheap.get("committed");
			commitnonheap = commitnonheap / Constants.ONE_MB_IN_BYTES;
			long initnonheap = (Long) nonheap.get("init");
			initnonheap = initnonheap / Constants.ONE_MB_IN_BYTES;
			long maxnonheap = (Long) nonheap.get("max");
			
			// Undefined max: estimate from free physical memory plus committed size
			if(maxnonheap==-1)
            {
            	// The attribute keeps the raw -1 so the undefined max stays visible, while the row
            	// uses the estimate. With 2048 MB free and 64 MB committed, the estimated max is
            	// 2112.
            	rootNode.setAttribute("maxnonheap", "" + maxnonheap);
            	maxnonheap = freeMemory + commitnonheap ;
            }
            else
            {
            	maxnonheap = maxnonheap / Constants.ONE_MB_IN_BYTES;
            	rootNode.setAttribute("maxnonheap", "" + maxnonheap);
            }
            
            // Both operands are in MB here, so 50 MB used of a 2112 MB estimate gives 2 after
            // truncation.
            long nonheapper = usednonheap * 100 / maxnonheap;

			row = doc.createElement("Row");
			addRowElement(row, "Non Heap Memory");
			addRowElement(row, "" + maxnonheap);
			addRowElement(row, "" + commitnonheap);
			addRowElement(row, "" + initnonheap);
			addRowElement(row, "" + usednonheap);
			addRowElement(row, "" + nonheapper);
			nonheaptabularNode.appendChild(row);

			// Keys are memory pool names, and each value map is read for its max, committed, init
			// and used entries.
			HashMap<String, HashMap<String, Long>> memPool = JMXUtil.getMemoryPoolData(server, vmVendor);

			// Because of this inner catch, a failure on one pool stops the remaining pools but
			// keeps the rows already appended. Examples are a zero max, or a missing key whose
			// null value is unboxed. The heap and non-heap rows are unaffected.
			try {
				for (String mponame : memPool.keySet()) {
					HashMap<String, Long> memPoolData = memPool.get(mponame);

					// Pools are classified by substrings of their names, and only the first
					// matching branch runs. A pool that matches no branch gets no row, for example
					// one whose name contains Code but not Cache. Eden, Survivor and
					// old-generation pools go to the heap table; the rest go to the non-heap
					// table.
					if (mponame.indexOf("Eden") != -1) {
						maxeden = memPoolData.get("max");
						commiteden = memPoolData.get("committed");
						initeden = memPoolData.get("init");
						usededen = memPoolData.get("used");
						// The percentage is taken on raw bytes before max and used are converted
						// to MB, while committed and init are written as read. For example,
						// 30,000,000 used of 120,000,000 max gives 25.
						edenper = (usededen * 100) / maxeden;
						maxeden = maxeden / Constants.ONE_MB_IN_BYTES;
						usededen = usededen / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Eden Space");
						addRowElement(row, "" + maxeden);
						addRowElement(row, "" + commiteden);
						addRowElement(row, "" + initeden);
						addRowElement(row, "" + usededen);
						addRowElement(row, "" + edenper);
						tabularNode.appendChild(row);
					} else if (mponame.indexOf("Survivor") != -1) {
						maxsurvivor = memPoolData.get("max");
						commitsurvivor = memPoolData.get("committed");
						initsurvivor = memPoolData.get("init");
						survivor = memPoolData.get("used");
						surper = (survivor * 100) / maxsurvivor;
						maxsurvivor = maxsurvivor / Constants.ONE_MB_IN_BYTES;
						survivor = survivor / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Survivor Space");
						addRowElement(row, "" + maxsurvivor);
						addRowElement(row, "" + commitsurvivor);
						addRowElement(row, "" + initsurvivor);
						addRowElement(row, "" + survivor);
						addRowElement(row, "" + surper);
						tabularNode.appendChild(row);
					} else if (mponame.indexOf("Tenured") != -1
							|| mponame.indexOf("PS Old Gen") != -1) {
						// A pool named with either Tenured or PS Old Gen fills the single Tenured
						// Gen row.
						maxtenured = memPoolData.get("max");
						committenured = memPoolData.get("committed");
						inittenured = memPoolData.get("init");
						tenured = memPoolData.get("used");
						tenper = (tenured * 100) / maxtenured;
						maxtenured = maxtenured / Constants.ONE_MB_IN_BYTES;
						tenured = tenured / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Tenured Gen");
						addRowElement(row, "" + maxtenured);
						addRowElement(row, "" + committenured);
						addRowElement(row, "" + inittenured);
						addRowElement(row, "" + tenured);
						addRowElement(row, "" + tenper);
						tabularNode.appendChild(row);
					} else if (mponame.indexOf("Code") != -1
							&& mponame.indexOf("Cache") != -1) {
						maxcodecache = memPoolData.get("max");
						usedcodecache = memPoolData.get("used");
						commitcodecache = memPoolData.get("committed");
						initcodecache = memPoolData.get("init");
						codecacheper = (usedcodecache * 100) / maxcodecache;
						maxcodecache = maxcodecache / Constants.ONE_MB_IN_BYTES;
						usedcodecache = usedcodecache / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Code Cache");
						addRowElement(row, "" + maxcodecache);
						addRowElement(row, "" + commitcodecache);
						addRowElement(row, "" + initcodecache);
						addRowElement(row, "" + usedcodecache);
						addRowElement(row, "" + codecacheper);
						nonheaptabularNode.appendChild(row);
					} else if (mponame.indexOf("Perm Gen") != -1
							&& mponame.indexOf("shared") == -1) {
						// Shared Perm Gen pools are excluded here so they reach the ro and rw
						// branches below.
						maxpermgen = memPoolData.get("max");
						commitpermgen = memPoolData.get("committed");
						initpermgen = memPoolData.get("init");
						usedpermgen = memPoolData.get("used");
						permgenper = (usedpermgen * 100) / maxpermgen;
						maxpermgen = maxpermgen / Constants.ONE_MB_IN_BYTES;
						usedpermgen = usedpermgen / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Perm Gen");
						addRowElement(row, "" + maxpermgen);
						addRowElement(row, "" + commitpermgen);
						addRowElement(row, "" + initpermgen);
						addRowElement(row, "" + usedpermgen);
						addRowElement(row, "" + permgenper);
						nonheaptabularNode.appendChild(row);
					} else if (mponame.indexOf("Perm Gen") != -1
							&& mponame.indexOf("shared") != -1
							&& mponame.indexOf("ro") != -1) {
						maxpermgenro = memPoolData.get("max");
						usedpermgenro = memPoolData.get("used");
						commitpermgenro = memPoolData.get("committed");
						initpermgenro = memPoolData.get("init");
						// When used is -1, the percentage keeps its -1 default instead of being
						// computed.
						if (usedpermgenro != -1)
							permgenroper = (usedpermgenro * 100)
									/ maxpermgenro;
						maxpermgenro = maxpermgenro / Constants.ONE_MB_IN_BYTES;
						usedpermgenro = usedpermgenro / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Perm Gen [shared-ro]");
						addRowElement(row, "" + maxpermgenro);
						addRowElement(row, "" + commitpermgenro);
						addRowElement(row, "" + initpermgenro);
						addRowElement(row, "" + usedpermgenro);
						addRowElement(row, "" + permgenroper);
						nonheaptabularNode.appendChild(row);
					} else if (mponame.indexOf("Perm Gen") != -1
							&& mponame.indexOf("shared") != -1
							&& mponame.indexOf("rw") != -1) {
						maxpermgenrw = memPoolData.get("max");
						usedpermgenrw = memPoolData.get("used");
						commitpermgenrw = memPoolData.get("committed");
						initpermgenrw = memPoolData.get("init");
						// When used is -1, the percentage keeps its -1 default, as in the ro
						// branch.
						if (usedpermgenrw != -1)
							permgenrwper = (usedpermgenrw * 100)
									/ maxpermgenrw;
						maxpermgenrw = maxpermgenrw / Constants.ONE_MB_IN_BYTES;
						usedpermgenrw = usedpermgenrw / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Perm Gen [shared-rw]");
						addRowElement(row, "" + maxpermgenrw);
						addRowElement(row, "" + commitpermgenrw);
						addRowElement(row, "" + initpermgenrw);
						addRowElement(row, "" + usedpermgenrw);
						addRowElement(row, "" + permgenrwper);
						nonheaptabularNode.appendChild(row);
					}
					else if(mponame.indexOf("Metaspace")!=-1)
					{
						maxmspace = memPoolData.get("max");
						commitmspace = memPoolData.get("committed");
						initmspace = memPoolData.get("init");
						mspace = memPoolData.get("used");
						if (maxmspace==-1)
						{
							// The attribute records -1 when the max is undefined, and the MB value
							// otherwise. With 2048 MB free and 50,000,000 bytes committed, the
							// estimate is 2,197,483,648 bytes, so 40,000,000 bytes used gives 1
							// percent.
							rootNode.setAttribute("maxmetaspace", "" + maxmspace);
							// This estimate is built from freeMemory, which is in MB, and
							// commitmspace, which is in bytes. freeMemory is scaled up by 1024*1024
							// so that the shared percentage and divide-to-MB steps below apply to
							// both branches.
							maxmspace = freeMemory*Constants.ONE_MB_IN_BYTES + commitmspace ;
						}
						else
						{
							rootNode.setAttribute("maxmetaspace", "" + (maxmspace / Constants.ONE_MB_IN_BYTES));
						}
						mspaceper = (mspace * 100) / maxmspace;
						maxmspace = maxmspace / Constants.ONE_MB_IN_BYTES;
						mspace = mspace / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Metaspace");
						addRowElement(row, "" + maxmspace);
						addRowElement(row, "" + commitmspace);
						addRowElement(row, "" + initmspace);
						addRowElement(row, "" + mspace);
						addRowElement(row, "" + mspaceper);
						nonheaptabularNode.appendChild(row);
					}
					else if(mponame.indexOf("Compressed") != -1)
					{
						// This branch is checked after Metaspace. A Compressed Class Space name
						// contains no Metaspace substring, so it reaches here.
						maxccspace = memPoolData.get("max");
						commitccspace = memPoolData.get("committed");
						initccspace = memPoolData.get("init");
						ccspace = memPoolData.get("used");
						ccspaceper = (ccspace * 100) / maxccspace;
						maxccspace = maxccspace / Constants.ONE_MB_IN_BYTES;
						ccspace = ccspace / Constants.ONE_MB_IN_BYTES;

						row = doc.createElement("Row");
						addRowElement(row, "Compressed Class Space");
						addRowElement(row, "" + maxccspace);
						addRowElement(row, "" + commitccspace);
						addRowElement(row, "" + initccspace);
						addRowElement(row, "" + ccspace);
						addRowElement(row, "" + ccspaceper);
						nonheaptabularNode.appendChild(row);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void getCPUData() {

		String[] attrs = { "ProcessCpuTime" };
		// Only the raw ProcessCpuTime is reported, and cputime stays -1 if nothing comes back.
		// cpurate and cpuusage are always written as 0.
		Object[] values = getAttributes(server, VFabricConstants.os_oname, attrs);

		long cpuTime = -1;
		if ((values != null) && (values.length > 0))
			cpuTime = (Long) values[0];

		rootNode.setAttribute("cputime", "" + cpuTime);
		rootNode.setAttribute("cpurate", "0");
		rootNode.setAttribute("cpuusage", "0");
	}

	private void getCacheData() {
		Element row;
		Set set;
		Iterator it;
		int cacheHitRatio = 0;
		try {
			// Queries every Catalina Cache MBean; an empty result leaves only the header row.
			set = server.queryMBeans(new ObjectName(
					"Catalina:type=Cache,*"), null);

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Cache Details");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.CACHE_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			String contextName;
			it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = "";
				// The context comes from the first key whose name ends in context, parsed from the
				// name's string form. Unlike getContextName, this keeps any surrounding quotes.
				StringTokenizer onamekeypair = new StringTokenizer(
						oname.toString(), ",");
				while (onamekeypair.hasMoreTokens()) {
					String key = onamekeypair.nextToken();
					StringTokenizer onamekey = new StringTokenizer(key, "=");
					String contextKey = onamekey.nextToken();
					if (contextKey.endsWith("context")) {
						contextName = onamekey.nextToken();
						break;
					}
				}

				// Attributes are read by position in CACHE_ATTR order. The standard JMX
				// getAttributes call leaves out any attribute it cannot read, so these reads
				// assume both come back.
				AttributeList attr = server.getAttributes(oname, VFabricConstants.CACHE_ATTR);
				long accessCount = (Long) ((Attribute) attr.get(0)).getValue();
				long hitsCount = (Long) ((Attribute) attr.get(1)).getValue();

				row = doc.createElement("Row");
				addRowElement(row, "" + contextName);
				addRowElement(row, "" + accessCount);
				addRowElement(row, "" + hitsCount);
				// The hit ratio is an integer percentage: 150 hits out of 200 accesses gives 75,
				// and zero accesses writes 0 instead of dividing.
				addRowElement(row, "" + ((accessCount != 0) ? (100 * hitsCount) / accessCount : 0));

				tabularNode.appendChild(row);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void getManagerData() {

		try {

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Web Modules");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.MANAGER_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"Catalina:type=Manager,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				// Sessions are listed per web context, taken from the context key with its quotes
				// removed.
				contextName = getContextName(oname, "context");

				// Values are cast by position to Integer, Integer and Long, so MANAGER_ATTR must
				// list them in that order. A type mismatch throws, and the catch ends the
				// remaining rows.
				AttributeList attr = server.getAttributes(oname, VFabricConstants.MANAGER_ATTR);
				int activeSessions = (Integer) ((Attribute) attr.get(0))
						.getValue();
				int sessionCreateRate = (Integer) ((Attribute) attr.get(1))
						.getValue();
				long processingTime = (Long) ((Attribute) attr.get(2)).getValue();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, activeSessions + "");
				addRowElement(row, sessionCreateRate + "");
				addRowElement(row, processingTime + "");

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	private void getGCData() {
		try {
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Garbage Collector");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.GC_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"java.lang:type=GarbageCollector,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				// Each collector is labelled by its name key.
				contextName = getContextName(oname, "name");

				AttributeList attr = server.getAttributes(oname, VFabricConstants.GC_ATTR);
				long collectionCount = (Long) ((Attribute) attr.get(0))
						.getValue();
				long collectionTime = (Long) ((Attribute) attr.get(1))
						.getValue();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, collectionCount + "");
				addRowElement(row, collectionTime + "");
				// The last three columns are always written as 0.
				addRowElement(row, "0");
				addRowElement(row, "0");
				addRowElement(row, "0");

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private String getContextName(ObjectName oname, String keyName) {
		// Returns the value of the first comma-separated key whose name ends with keyName, with
		// one quote stripped from each end, or an empty string if no key matches. For example,
		// keyName name on Catalina:type=ThreadPool,name="http-nio-8080" gives http-nio-8080.
		// Matching is by suffix, so a key such as hostname would also match name.
		String contextName = "";

		StringTokenizer onamekeypair = new StringTokenizer(oname.toString(),
				",");
		while (onamekeypair.hasMoreTokens()) {
			String key = onamekeypair.nextToken();
			StringTokenizer onamekey = new StringTokenizer(key, "=");
			String contextKey = onamekey.nextToken();
			if (contextKey.endsWith(keyName)) {
				contextName = onamekey.nextToken();
				break;
			}
		}
		return removeLeadOrTrailQuotes(contextName);
	}

	private void getExecutorData() {
		try {

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Executor Details");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.EXECUTOR_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"Catalina:type=Executor,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname, "name");

				AttributeList attr = server.getAttributes(oname, VFabricConstants.EXECUTOR_ATTR);
				// Each value is turned into text with toString, so any numeric type is accepted,
				// but a null value throws.
				String activeCount = ((Attribute) attr.get(0)).getValue()
						.toString();
				String maxThreads = ((Attribute) attr.get(1)).getValue()
						.toString();
				String poolSize = ((Attribute) attr.get(2)).getValue()
						.toString();
				String queueSize = ((Attribute) attr.get(3)).getValue()
						.toString();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, activeCount + "");
				addRowElement(row, maxThreads + "");
				addRowElement(row, poolSize + "");
				addRowElement(row, queueSize + "");

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void getGRPData() {
		AttributeList attr;
		// A fresh table is built on every pass, so connectors seen in earlier runs are not joined.
		// Keys are connector names from the name key; if two MBeans share a name, the last one's
		// attributes are kept.
		grpData = new Hashtable<String, AttributeList>();
		Set set;
		Iterator it;

		try {
			set = server.queryMBeans(new ObjectName(
					"Catalina:type=GlobalRequestProcessor,*"), null);

			String contextName;
			it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname, "name");

				// The list is stored as returned, and getThreadPoolData later reads it by position
				// in GRP_ATTR order.
				attr = server.getAttributes(oname, VFabricConstants.GRP_ATTR);
				grpData.put(contextName, attr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Element getThreadPoolData() {
		Element tabularNode;
		// The totals are doubles, so the root attributes carry a decimal part: two connectors with
		// 1000 and 500 bytes received give 1500.0.
		double totalBytesReceived = 0, totalBytesSent = 0, totalErrorCount = 0, totalProcessingTime = 0, totalRequestCount = 0;

		// The table element is created outside the try so it can still be returned when the query
		// fails.
		tabularNode = doc.createElement("TABULAR");
		try {

			tabularNode.setAttribute("tableName", "Throughput");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.THREADPOOL_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"Catalina:type=ThreadPool,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname, "name");

				AttributeList attr = server.getAttributes(oname, VFabricConstants.THREADPOOL_ATTR);
				// Joins with getGRPData's results on the same connector name. If no request
				// processor has that name, grpAttrs is null, the read below throws, and the
				// remaining pools are skipped.
				AttributeList grpAttrs = grpData.get(contextName);

				int threadCount = (Integer) ((Attribute) attr.get(0))
						.getValue();
				int threadsBusy = (Integer) ((Attribute) attr.get(1))
						.getValue();

				long bytesReceived = (Long) ((Attribute) grpAttrs.get(0))
						.getValue();
				long bytesSent = (Long) ((Attribute) grpAttrs.get(1)).getValue();
				int errorCount = (Integer) ((Attribute) grpAttrs.get(2))
						.getValue();
				long processingTime = (Long) ((Attribute) grpAttrs.get(3))
						.getValue();
				int requestCount = (Integer) ((Attribute) grpAttrs.get(4))
						.getValue();

				totalBytesReceived += bytesReceived;
				totalBytesSent += bytesSent;
				totalErrorCount += errorCount;
				totalProcessingTime += processingTime;
				totalRequestCount += requestCount;

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, "" + bytesReceived);
				addRowElement(row, "" + bytesSent);
				addRowElement(row, "" + errorCount);
				addRowElement(row, "" + processingTime);
				addRowElement(row, "" + requestCount);
				// Five fixed 0 columns sit between the request counters and the two thread counts.
				addRowElement(row, "0");
				addRowElement(row, "0");
				addRowElement(row, "0");
				addRowElement(row, "0");
				addRowElement(row, "0");
				addRowElement(row, "" + threadCount);
				addRowElement(row, "" + threadsBusy);

				tabularNode.appendChild(row);

			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// These run after the catch, so the totals cover only the pools handled before any
		// failure. The rate attributes that follow are always 0.
		rootNode.setAttribute("totalBytesReceived", totalBytesReceived + "");
		rootNode.setAttribute("totalBytesSent", totalBytesSent + "");
		rootNode.setAttribute("totalErrorCount", totalErrorCount + "");
		rootNode.setAttribute("totalProcessingTime", totalProcessingTime + "");
		rootNode.setAttribute("totalRequestCount", totalRequestCount + "");
		rootNode.setAttribute("brps", "0");
		rootNode.setAttribute("bsps", "0");
		rootNode.setAttribute("ec", "0");
		rootNode.setAttribute("pt", "0");
		rootNode.setAttribute("trc", "0");

		return tabularNode;
	}

	public void getApplicationContextData() {
		try {

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Application Context");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.APPCONTEXT_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"spring.application:type=ApplicationContext,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname,
						VFabricConstants.APPCONTEXT_CONTEXT);

				// Nine values are read by position in APPCONTEXT_ATTR order, as three groups of
				// average time, execution count and failure count.
				AttributeList attr = server.getAttributes(oname, VFabricConstants.APPCONTEXT_ATTR);

				double getBeanAvgExec = (Double) ((Attribute) attr.get(0))
						.getValue();
				long getBeanExec = (Long) ((Attribute) attr.get(1)).getValue();
				long getBeanFailExec = (Long) ((Attribute) attr.get(2))
						.getValue();

				double getBeanTypeAvgExec = (Double) ((Attribute) attr.get(3))
						.getValue();
				long getBeanTypeExec = (Long) ((Attribute) attr.get(4))
						.getValue();
				long getBeanTypeFailExec = (Long) ((Attribute) attr.get(5))
						.getValue();

				double getBeanNameTypeAvgExec = (Double) ((Attribute) attr
						.get(6)).getValue();
				long getBeanNameTypeExec = (Long) ((Attribute) attr.get(7))
						.getValue();
				long getBeanNameTypeFailExec = (Long) ((Attribute) attr.get(8))
						.getValue();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, "" + getRoundedValue(String.valueOf(getBeanAvgExec)));
				addRowElement(row, "" + getBeanExec);
				addRowElement(row, "" + getBeanFailExec);
				// Each failure ratio is guarded, so a zero execution count writes 0 instead of
				// dividing.
				addRowElement(row, "" + ((getBeanExec != 0) ? getRoundedValue(String.valueOf(getBeanFailExec/getBeanExec)) : 0));
				addRowElement(row, "" + getRoundedValue(String.valueOf(getBeanTypeAvgExec)));
				addRowElement(row, "" + getBeanTypeExec);
				addRowElement(row, "" + getBeanTypeFailExec);
				addRowElement(row, "" + ((getBeanTypeExec != 0) ? getRoundedValue(String.valueOf(getBeanTypeFailExec/getBeanTypeExec)) : 0));
				addRowElement(row, "" + getRoundedValue(String.valueOf(getBeanNameTypeAvgExec)));
				addRowElement(row, "" + getBeanNameTypeExec);
				addRowElement(row, "" + getBeanNameTypeFailExec);
				addRowElement(row, "" + ((getBeanNameTypeExec != 0) ? getRoundedValue(String.valueOf(getBeanNameTypeFailExec/getBeanNameTypeExec)) : 0));

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void getBeanFactoryData() {
		try {

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Bean Factory");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.BEANFACTORY_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			Set set = server.queryMBeans(new ObjectName(
					"spring.application:type=BeanFactory,*"), null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname,
						VFabricConstants.BEAN_FACTORY_CONTEXT);

				// The list holds two Double averages followed by two Long counts, read by
				// position; the averages are rounded to two places.
				AttributeList attr = server.getAttributes(oname, VFabricConstants.BEANFACTORY_ATTR);

				double avgETPerProtoBeanCreation = (Double) ((Attribute) attr.get(0))
						.getValue();
				double avgETPerSingletonBeanCreation = (Double) ((Attribute) attr
						.get(1)).getValue();

				long protoBeansCreated = (Long) ((Attribute) attr.get(2)).getValue();
				long singletonBeansCreated = (Long) ((Attribute) attr.get(3))
						.getValue();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, "" + getRoundedValue(String.valueOf(avgETPerProtoBeanCreation)));
				addRowElement(row, "" + getRoundedValue(String.valueOf(avgETPerSingletonBeanCreation)));
				addRowElement(row, "" + protoBeansCreated);
				addRowElement(row, "" + singletonBeansCreated);

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void getTransactionData() {
		try {

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName", "Transaction Manager");
			Element rows = doc.createElement("Row");
			for (String columnName : VFabricConstants.TRANSMANAGER_DISPLAY_NAMES) {
				addRowElement(rows, columnName);
			}
			tabularNode.appendChild(rows);
			rootNode.appendChild(tabularNode);

			// The pattern fixes name=transactionManager, so each application lists only that bean,
			// labelled by its application key.
			Set set = server
					.queryMBeans(
							new ObjectName(
									"spring.application:type=PlatformTransactionManager,name=transactionManager,*"),
							null);

			String contextName;
			Iterator it = set.iterator();
			while (it.hasNext()) {
				ois = (ObjectInstance) it.next();
				oname = ois.getObjectName();

				contextName = getContextName(oname, "application");

				AttributeList attr = server.getAttributes(oname, VFabricConstants.TRANSMANAGER_ATTR);

				// The per-second rates are Doubles and are rounded. The four failure counts are
				// Longs, read in TRANSMANAGER_ATTR order.
				double commitsPerSec = (Double) ((Attribute) attr.get(0))
						.getValue();

				long failedCommits = (Long) ((Attribute) attr.get(1)).getValue();
				long failedResumes = (Long) ((Attribute) attr.get(2)).getValue();
				long failedRollbacks = (Long) ((Attribute) attr.get(3))
						.getValue();
				long failedSuspends = (Long) ((Attribute) attr.get(4))
						.getValue();

				double resumesPerSec = (Double) ((Attribute) attr.get(5))
						.getValue();
				double rollbacksPerSec = (Double) ((Attribute) attr.get(6))
						.getValue();
				double suspendsPerSec = (Double) ((Attribute) attr.get(7))
						.getValue();

				Element row = doc.createElement("Row");
				addRowElement(row, contextName);
				addRowElement(row, "" + getRoundedValue(String.valueOf(commitsPerSec)));
				addRowElement(row, failedCommits + "");
				addRowElement(row, failedResumes + "");
				addRowElement(row, failedRollbacks + "");
				addRowElement(row, failedSuspends + "");
				addRowElement(row, "" + getRoundedValue(String.valueOf(resumesPerSec)));
				addRowElement(row, "" + getRoundedValue(String.valueOf(rollbacksPerSec)));
				addRowElement(row, "" + getRoundedValue(String.valueOf(suspendsPerSec)));

				tabularNode.appendChild(row);
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public String getContextName(ObjectName oname, String[] keyList) {
		// Unlike the single-key form, this appends the value of every key whose name ends with any
		// entry in keyList. Values are joined in the order the name's string form lists them, with
		// no separator and with quotes kept. For example, keyList application and name on
		// spring.application:type=BeanFactory,application=shop,name=main gives shopmain. The inner
		// break keeps a key from being appended twice when several entries match it.
		StringBuffer contextName = new StringBuffer();

		StringTokenizer onamekeypair = new StringTokenizer(oname.toString(),
				",");
		while (onamekeypair.hasMoreTokens()) {
			String key = onamekeypair.nextToken();
			StringTokenizer onamekey = new StringTokenizer(key, "=");
			String contextKey = onamekey.nextToken();

			for (String keyName : keyList) {
				if (contextKey.endsWith(keyName)) {
					contextName.append(onamekey.nextToken());
					break;
				}
			}

		}
		return contextName.toString();
	}

	public BigDecimal getRoundedValue(String val) {
		// Parses the decimal text and rounds it to two places, half up, so 12.345 gives 12.35 and
		// 7.0 gives 7.00. Text such as NaN or Infinity from String.valueOf is not a valid
		// BigDecimal and throws NumberFormatException.
		return new BigDecimal(val).setScale(2,
				BigDecimal.ROUND_HALF_UP);
	}
	
	private String removeLeadOrTrailQuotes(String text) {
		// Strips at most one double quote from the start and one from the end, each on its own
		// test. So "abc" and "abc both give abc, and a lone quote gives an empty string.
		if (text.startsWith("\"")) {
			text = text.substring(1, text.length());
		}
		if (text.endsWith("\"")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	

}
