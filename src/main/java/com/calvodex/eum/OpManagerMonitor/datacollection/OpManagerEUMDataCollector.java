/*
 * Collects JVM statistics from a remote Java process over JMX for one resource and records them in
 * the inherited XML document. startDatacollection builds the document, maps the caller's lowercase
 * properties into jmxprops, connects, and runs getPerformanceData, which fills runtime and OS
 * attributes, a MemoryUsage table and thread data. CPU usage is derived across two runs. getOSInfo
 * records process CPU time and a timestamp in currData, and startDatacollection files them in the
 * static oldData map under resourceid, where the next run for the same resource reads them.
 * Failures become availability and error attributes rather than exceptions.
 */
package com.calvodex.eum.OpManagerMonitor.datacollection;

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

public class OpManagerEUMDataCollector extends GFDataCollector implements DataCollectorInterface {

    /**
     * Shared by all instances and keyed by resource id; each value holds a previous run's
     * ProcessCpuTime and CollectionTime.
     */
    public static HashMap<String, HashMap> oldData = new HashMap<>();
    /**
     * Per-run sample filled at the end of getOSInfo; it stays empty if getOSInfo stops early.
     */
    public HashMap currData = new HashMap();
    public String resourceid = "-1";
    /**
     * Free physical memory in raw bytes from the last getOSInfo, unlike the GiB values written to
     * the document.
     */
    public long freeMemory = -1;
    /**
     * Connection settings under the key names handed to getConnection, filled by setProperties.
     */
    public Properties jmxprops = new Properties();
    public static ObjectName mbean_RT_ONAME = null;
    public static ObjectName mbean_OS_ONAME = null;
    public static ObjectName mbean_THREAD_ONAME = null;
    public static ObjectName mbean_JVM_MEMORY = null;
    public static final String[] MEMORY_ATTRS = new String[]{"HeapMemoryUsage", "NonHeapMemoryUsage"};
    public static final String[] RUNTIME_ATTR = new String[]{"Uptime", "StartTime"};
    public static final String[] OS_ATTR = new String[]{"TotalPhysicalMemorySize", "FreePhysicalMemorySize", "CommittedVirtualMemorySize", "TotalSwapSpaceSize", "FreeSwapSpaceSize", "ProcessCpuTime", "AvailableProcessors"};

    static {
        // The platform MBean names are built once per class load; a failure is only printed and
        // leaves the name null.
        try {
            mbean_RT_ONAME = new ObjectName("java.lang:type=Runtime");
            mbean_OS_ONAME = new ObjectName("java.lang:type=OperatingSystem");
            mbean_THREAD_ONAME = new ObjectName("java.lang:type=Threading");
            mbean_JVM_MEMORY = new ObjectName("java.lang:type=Memory");

        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public HashMap startDatacollection(Properties props) {
        HashMap map = new HashMap();
        resourceid = props.containsKey("resourceid") ? props.getProperty("resourceid") : "-1";
        try {
            createDocument();
            // setProperties must run before getConnection, because the connection is opened with
            // jmxprops, not with props.
            setProperties(props);
            getConnection(jmxprops);
            getJMXData(jmxprops);

            // The sample is stored only when getOSInfo reached its end; otherwise the previous
            // run's sample stays as the baseline for the next CPU calculation.
            if (!currData.isEmpty()) {
                oldData.put(resourceid, currData);
            }
            // Availability "0" is written on success, as it is for JNDI and login failures below;
            // "1" marks an unreachable RMI server or an unclassified failure.
            rootNode.setAttribute("script_availability", "0");
        } catch (ConnectException exc) {
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
            rootNode.setAttribute("custom_dc_error_code", "error");
            exc.printStackTrace();

        } catch (Exception exc) {
            // Here the raw exception message and response time "-1" are stored before the failure
            // is classified by its message text; a null message falls through to the generic
            // branch with availability "1".
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", exc.getMessage());
            if (exc.getMessage() != null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            } else {
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            }
            exc.printStackTrace();
        } finally {
            if (jmxcon != null) {
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    EUMLog.log("DEBUG", "OpManagerEUMDataCollector : Error. " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        return getReponseInMap();
    }

    public void getJMXData(Properties jmxprops) {
        try {
            // An exception from the memory step stops the thread step after it, but it is caught
            // here, so the response is still built.
            getPerformanceData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getPerformanceData() {
        // getOSInfo can throw; if it does, the error is printed and memory and thread data are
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
        // Properties.setProperty rejects null values, so a missing hostname or port throws
        // NullPointerException, which startDatacollection's generic catch handles; username and
        // password default to "".
        jmxprops.setProperty("HostName", props.getProperty("hostname"));
        jmxprops.setProperty("Port", props.getProperty("port"));
        jmxprops.setProperty("UserName", props.getProperty("username", ""));
        jmxprops.setProperty("Password", props.getProperty("password", ""));
        // The JNDI path comes from "jndipath", then "JNDIPath", then falls back to "/jmxrmi".
        jmxprops.setProperty("JNDIPath", props.getProperty("jndipath", props.getProperty("JNDIPath", "/jmxrmi")));
    }

    @Override
    public void getJVMData() {
        // memvalues is null when the fetch failed; both usages then resolve to null and only the
        // header row is written.
        HashMap memvalues = getAttributeValuesInHashMap(mbean_JVM_MEMORY, MEMORY_ATTRS);

        CompositeData heap = memvalues != null && memvalues.get("HeapMemoryUsage") != null ? (CompositeData) memvalues.get("HeapMemoryUsage") : null;
        CompositeData nonheap = memvalues != null && memvalues.get("NonHeapMemoryUsage") != null ? (CompositeData) memvalues.get("NonHeapMemoryUsage") : null;

        // Rows in this table use the element name "Row" and the inherited two-argument
        // addRowElement.
        Element tabularNode = doc.createElement("TABULAR");
        tabularNode.setAttribute("tableName", "MemoryUsage");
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

        if (heap != null) {
            Element heaprow = doc.createElement("Row");
            addRowElement(heaprow, "Heap Memory");
            addRowElement(heaprow, heap != null && heap.get("committed") != null ? String.valueOf((Long) heap.get(("committed"))) : "-");
            // Free heap is max minus used, for example max 536870912 and used 201326592 give
            // 335544320; any missing field prints "-", and the two percentage columns are always
            // "-".
            addRowElement(heaprow, heap != null && heap.get("max") != null && heap.get("used") != null ? String.valueOf(((Long) heap.get(("max"))).longValue() - ((Long) heap.get(("used"))).longValue()) : "-");
            addRowElement(heaprow, heap != null && heap.get("max") != null ? String.valueOf((Long) heap.get(("max"))) : "-");
            addRowElement(heaprow, heap != null && heap.get("used") != null ? String.valueOf((Long) heap.get(("used"))) : "-");
            addRowElement(heaprow, "-");
            addRowElement(heaprow, "-");
            tabularNode.appendChild(heaprow);
        }
        if (nonheap != null) {
            Element nonheaprow = doc.createElement("Row");
            addRowElement(nonheaprow, "Non-Heap Memory");
            addRowElement(nonheaprow, nonheap != null && nonheap.get("committed") != null ? String.valueOf((Long) nonheap.get(("committed"))) : "-");
            // Non-heap max must also be non-negative, because MemoryUsage reports -1 when the
            // maximum is undefined; in that case both free and max print "-".
            addRowElement(nonheaprow, nonheap != null && nonheap.get("max") != null && (Long) nonheap.get("max") >= 0 && nonheap.get("used") != null ? String.valueOf(((Long) nonheap.get(("max"))).longValue() - ((Long) nonheap.get(("used"))).longValue()) : "-");
            addRowElement(nonheaprow, nonheap != null && nonheap.get("max") != null && (Long) nonheap.get("max") >= 0 ? String.valueOf((Long) nonheap.get(("max"))) : "-");
            addRowElement(nonheaprow, nonheap != null && nonheap.get("used") != null ? String.valueOf((Long) nonheap.get(("used"))) : "-");
            addRowElement(nonheaprow, "-");
            addRowElement(nonheaprow, "-");
            tabularNode.appendChild(nonheaprow);
        }

    }

    public void getOSInfo() {
        // If the runtime fetch failed, values is null and each try block below catches the
        // NullPointerException and writes "-".
        HashMap values = getAttributeValuesInHashMap(mbean_RT_ONAME, RUNTIME_ATTR);

        try {
            long uptime = (Long) values.get("Uptime");
            String readableUpTime = formatTimeToString(uptime);
            rootNode.setAttribute("Uptime", String.valueOf(readableUpTime));
        } catch (Exception e) {
            e.printStackTrace();
            rootNode.setAttribute("Uptime", "-");
        }

        try {
            // StartTime is epoch milliseconds rendered with Date.toString in the collector's
            // default time zone.
            String readableStartTime = String.valueOf(new Date(((Long) values.get("StartTime"))));
            rootNode.setAttribute("StartTime", String.valueOf(readableStartTime));
        } catch (Exception e) {
            e.printStackTrace();
            rootNode.setAttribute("StartTime", "-");
        }

        // Unlike the runtime block, these reads are not guarded. A null map or missing attribute
        // throws out of getOSInfo after the earlier attributes were written, which leaves currData
        // unchanged for this run.
        values = getAttributeValuesInHashMap(mbean_OS_ONAME, OS_ATTR);

        // Sizes are bytes divided by 1024^3 with integer division, giving whole GiB rounded down:
        // 8589934592 gives 8, and 1.5 GiB gives 1.
        rootNode.setAttribute("TotalPhysicalMemorySize", String.valueOf(((Long) values.get("TotalPhysicalMemorySize")).longValue() / (1024 * 1024 * 1024l)));
        rootNode.setAttribute("FreePhysicalMemorySize", String.valueOf(((Long) values.get("FreePhysicalMemorySize")).longValue() / (1024 * 1024 * 1024l)));
        rootNode.setAttribute("CommittedVirtualMemorySize", String.valueOf(((Long) values.get("CommittedVirtualMemorySize")).longValue() / (1024 * 1024 * 1024l)));
        rootNode.setAttribute("TotalSwapSpaceSize", String.valueOf(((Long) values.get("TotalSwapSpaceSize")).longValue() / (1024 * 1024 * 1024l)));
        rootNode.setAttribute("FreeSwapSpaceSize", String.valueOf(((Long) values.get("FreeSwapSpaceSize")).longValue() / (1024 * 1024 * 1024l)));
        rootNode.setAttribute("ProcessCpuTime", String.valueOf(((Long) values.get("ProcessCpuTime"))));
        rootNode.setAttribute("AvailableProcessors", String.valueOf(((Integer) values.get("AvailableProcessors"))));
        float cpuPercentage = 0;
        // CPU usage needs a stored sample for this resource and a CPU time that has grown since
        // it; otherwise it stays 0.
        if (oldData != null && oldData.containsKey(resourceid)) {
            try {
                HashMap prevData = oldData.get(resourceid);
                // The arithmetic is all integer, so it truncates before becoming a float. A delta
                // of 3,000,000,000 ns over 60,000 ms on 4 processors gives 3000*100/60000 = 5,
                // then 5/4 = 1, stored as 1.0. Zero elapsed time throws ArithmeticException,
                // caught below with usage left at 0.
                if ((Long) prevData.get("ProcessCpuTime") < (Long) values.get("ProcessCpuTime")) {
                    // CPU time delta (ns -> ms) over elapsed wall time, spread across the processors
                    cpuPercentage = (((Long) values.get("ProcessCpuTime") - (Long) prevData.get("ProcessCpuTime")) / 1000000) * 100 / ((System.currentTimeMillis() - (Long) prevData.get("CollectionTime"))) / (Integer) values.get("AvailableProcessors");
                }
                EUMLog.log("DEBUG", "JMX Application Server : CPU Usage(((((" + ((Long) values.get("ProcessCpuTime")) + ")-(" + ((Long) prevData.get("ProcessCpuTime"))
                        + "))/(1000*1000))*100)/((" + System.currentTimeMillis() + ")-(" + ((Long) prevData.get("CollectionTime")) + ")))/(" + ((Integer) values.get("AvailableProcessors")) + ")=" + cpuPercentage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        freeMemory = ((Long) values.get("FreePhysicalMemorySize"));
        rootNode.setAttribute("CPUUsage", String.valueOf(cpuPercentage));
        // These two values become the baseline once startDatacollection stores currData in
        // oldData.
        currData.put("ProcessCpuTime", (Long) values.get("ProcessCpuTime"));
        currData.put("CollectionTime", System.currentTimeMillis());
    }

    /**
     * Converts milliseconds to a duration string, truncated to whole seconds. For example 3725000
     * gives "1 Hr(s) 2 Min(s) 5 Sec(s)", 125000 gives "2 Min(s) 5 Sec(s)", and 45000 gives "45
     * Sec(s)"; hours are not rolled into days.
     */
    private static String formatTimeToString(long time) {
        String format = "";
        try {
            time = time / 1000;
            long totalMins = time / 60;
            long avaSecs = time % 60;

            long totalHours = totalMins / 60;
            long avaMins = totalMins % 60;

            format = "" + totalHours + " Hr(s) " + avaMins + " Min(s) " + avaSecs + " Sec(s)";

            if (totalHours == 0) {
                if (avaMins == 0) {
                    format = avaSecs + " Sec(s)";
                } else {
                    format = avaMins + " Min(s) " + avaSecs + " Sec(s)";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return format;
    }

    /**
     * Maps each returned attribute name to its value. Attributes the server could not read are
     * absent, and any failure yields null, so callers must allow for both.
     */
    public HashMap getAttributeValuesInHashMap(ObjectName objectName, String[] attrs) {
        try {
            AttributeList list = server.getAttributes(objectName, attrs);
            HashMap values = new HashMap();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Attribute attribute = (Attribute) list.get(i);
                values.put(attribute.getName(), attribute.getValue());
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
