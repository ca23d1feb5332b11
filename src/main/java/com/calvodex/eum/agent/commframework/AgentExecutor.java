/*
 * Runs one scheduled data collection for a single monitor id and posts its XML result to
 * ReportCollector. collectData merges the cached properties and configuration for mid and stamps
 * the collection time. It then normalizes the monitor type, sets the timeout, and calls either a
 * discovery instance or a DC instance for that type before turning the returned map into a DC
 * element. setID must come before run, because mid keys every cache lookup. Whatever the outcome,
 * the finally block moves status to 3 and then 4, and the scheduler may call shutDown to post a
 * timeout report instead.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.schedulingframework.SchedulerInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Status codes are listed in the comment below; isCompleted reports only status 2, which only
 * setStatus can set here.
 */
public class AgentExecutor implements Runnable, SchedulerInterface {

    /*schedular status
     * 0 - NEW
     * 1 - STARTED
     * 2 - TIMEOUT OR ERROR
     * 3 - COMPLETED 
     * 4 - FINISHED
     */
    int status = 0;
    /**
     * Monitor id used as the key into the cached properties and configuration; clear resets it to
     * an empty string.
     */
    String mid = "";
    long startTime = 0;
    long endTime = 0;
    /**
     * Milliseconds the scheduler allows for one run; updateTimeout replaces it at the start of
     * every run.
     */
    long timeout = 600000;/*Default*/
    Hashtable<String, Object> config;
    String mtype = "";
    /**
     * Thread that ran collectData, handed to the scheduler through getRunningThread.
     */
    Thread t = null;
    private String module = "AGENT";
    /**
     * Original thread name, kept so the finally block can restore it after the mid prefix was
     * added.
     */
    private String threadName = "current";
    /**
     * Run counter for one-minute polling, persisted in the cache under "count" between runs.
     */
    int onemin_polling_decider = 0;
    /**
     * When true, updateCollectionTime leaves the one-minute polling counter untouched.
     */
    public boolean recheck = false;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isCompleted() {
        if (status == 2) {
            return true;
        }
        return false;
    }

    /**
     * Posts a timeout report for mid but neither interrupts the thread nor changes status.
     */
    public void shutDown() {
        ReportCollector.updateReport(mid, getTimeoutResponse(config));
        EUMLog.log(module, "[" + mid + "] - SHUTDOWN DUE TO TIMEOUT");
    }

    public long getTimeout() {
        return timeout;
    }

    public Thread getRunningThread() {
        EUMLog.log(module, "[" + mid + "] - GETTING RUNNING THREAD - " + status);
        return t;
    }

    public void clear() {
        mid = "";
    }

    /**
     * Does nothing unless the system property agent.probe is "true". The collection time ct is the
     * run start shifted by the server-agent time difference, and it is written to both cache maps.
     * Counter trace with pollinterval 5: a cached count of 0 stores 1 without the uptimemonitoring
     * flag; counts 1 to 4 set the flag to "1" and store 2 to 5; a cached 5 resets to 0 and stores
     * 1 again. A missing or non-numeric pollinterval throws here.
     */
    public Hashtable<String, Object> updateCollectionTime(Hashtable<String, Object> config) {
        String probe = System.getProperty("agent.probe");
        if (probe != null && probe.equals("true")) {
            startTime = System.currentTimeMillis();
            long ct = startTime + ObjectHolder.getInstance().getServerAgentTimeDiff();
            String monitorType = (String) config.get("mt");
            if (ObjectHolder.getInstance().isOneMinutePollingEnabled(monitorType, config) && !recheck) {
                onemin_polling_decider = Integer.valueOf(ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty("" + mid, "count", "0"));
                // reset the counter once it reaches the poll interval
                if (onemin_polling_decider == Integer.valueOf((String) config.get("pollinterval"))) {
                    onemin_polling_decider = 0;
                }
                if (onemin_polling_decider != 0) {
                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "uptimemonitoring", "1");
                }
                onemin_polling_decider++;
                ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "count", String.valueOf(onemin_polling_decider));
            }
            ObjectHolder.getInstance().getMonitorConfDetails().updateCacheConfiguration("" + mid, "ct", "" + ct);
            ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "ct", "" + ct);
        }
        return config;
    }

    public void run() {
        collectData();
    }

    public void collectData() {
        String nocache = "0";
        try {
            // Recorded first so getRunningThread can return this thread while collection is still
            // in progress.
            t = Thread.currentThread();
            threadName = Thread.currentThread().getName();
            Thread.currentThread().setName(mid + " - " + threadName);
            this.status = 1;
            startTime = System.currentTimeMillis();
            // Properties are merged over the configuration, so a property key overrides a
            // configuration key of the same name; a missing properties entry makes putAll throw
            // and ends in an error report.
            Hashtable prop = (Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperties().get("" + mid);
            this.config = (Hashtable) ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().get("" + mid);
            this.config.putAll(prop);

            this.config = updateCollectionTime(config);
            // Read early so the finally block can still remove a nocache="1" entry when a later
            // step fails.
            nocache = "" + config.get("nocache");


            //remapping DNS, PING, LDAP and MAIL monitor types
            String mt = (String) config.get("mt");
            mt = updateMonitorType(mt);

            //getting timout for DC
            updateTimeout(config);

            // A discovery flag of "true" in the configuration switches this run from normal
            // collection to discovery.
            boolean discovery = Util.getBooleanValue(Util.getProperty(config, "discovery", "false"), false);
            HashMap report = doDataCollection(discovery, mt);

            // A result holding "IDC" posts no report and leaves endTime unset; the finally block
            // still moves status to 3 and then 4.
            if (report != null && report.containsKey("IDC")) {
                EUMLog.log(module, mid + " [ AE DC IGNORED ]" + report);
            } else {
                this.endTime = System.currentTimeMillis();

                EUMLog.log(module, mid + " AE DC Completed  DC Time : " + (endTime - startTime) + " ms ]");

                // Availability is used only for the discovery log line below; a null result fails
                // here and becomes an error report.
                int avail = fetchAvailability(report);
                if (discovery) {
                    EUMLog.log(module, mid + " AE-Agentr Actions-Discovery-Avail: " + avail);
                    // After discovery, previous_status is set to "2" and the discovery flag is
                    // removed from both caches, so the next run for this mid does normal
                    // collection.
                    ObjectHolder.getInstance().getMonitorConfDetails().updateCacheProperties("" + mid, "previous_status", "2");
                    ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties("" + mid, "discovery");
                    ObjectHolder.getInstance().getMonitorConfDetails().removeCacheConfiguration("" + mid, "discovery");
                }
                ReportCollector.updateReport(mid, fetchXMLResponseFromDCResult(report));
                status = 3;
                EUMLog.log("SCHEDULER", "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
            }

        } catch (Exception e) {
            EUMLog.log("[ " + mid + " ]  AE DC ERROR " + Util.getStackTrace(e));
            // The exception message becomes the error_msg of a 3002 error report.
            ReportCollector.updateReport(mid, getErrorResponse(config, e.getMessage()));
            status = 3;
            e.printStackTrace();

        } catch (Throwable throwExp) {
            throwExp.printStackTrace();
        }

        finally {
            status = 3;
            EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "]- COMPLETED - " + status);
            if (!ObjectHolder.isSite24x7()) {
                Thread.currentThread().setName(threadName);
            }
            if (nocache != null && nocache.equalsIgnoreCase("1")) {
                ObjectHolder.getInstance().getMonitorConfDetails().removeCacheEntry(mid);
            }
            status = 4;
        }
    }

    /**
     * dctimeout is given in seconds, for example "30" becomes 30000 ms; it is written back to the
     * configuration as milliseconds. A non-numeric value throws and the run ends with an error
     * report.
     */
    private long updateTimeout(Hashtable prop) {
        if (prop.containsKey("dctimeout")) {
            this.timeout = Long.parseLong("" + prop.get("dctimeout")) * 1000;//seconds to milliseconds
        } else {
            this.timeout = 600000;//10 minutes
        }
        config.put("dctimeout", "" + timeout);
        return timeout;
    }

    /**
     * Matching is by prefix, so "dns_check" becomes "DNS" and "pingFast" becomes "PING"; any other
     * type is returned and kept unchanged.
     */
    private String updateMonitorType(String mt) {
        if (mt.startsWith("DNS") || mt.toLowerCase().startsWith("dns")) {
            mt = "DNS";
            config.put("mt", "DNS");
        } else if (mt.startsWith("Ping") || mt.toLowerCase().startsWith("ping")) {
            mt = "PING";
            config.put("mt", "PING");
        } else if (mt.startsWith("LDAP") || mt.toLowerCase().startsWith("ldap")) {
            mt = "LDAP";
            config.put("mt", "LDAP");
        } else if (mt.startsWith("MAIL") || mt.toLowerCase().startsWith("mail")) {
            mt = "MAIL";
            config.put("mt", "MAIL");
        }
        return mt;
    }

    private HashMap doDataCollection(boolean discovery, String mt) {
        HashMap report = new HashMap();
        try {
            if (discovery) {// Handling Discovery

                EUMLog.log(module, mid + "AE Discovery " + mt + "-config : " + config.keySet());

                DiscoveryInterface dc = ObjectHolder.getDiscoveryInstance(mt);
                report = dc.discover(config);

                EUMLog.log(module, mid + "AE Discovery COMPLETED ");
            } else {//NORMAL DC
                // Components due in this poll are decided before collection, and LastDCTime is
                // updated only after startDatacollection returns without throwing.
                addDCComponentsToConfig();
                EUMLog.log(module, mid + "AE DC " + mt + " -config : " + this.config.keySet());

                report = ObjectHolder.getDCInstance(mt).startDatacollection(this.config);
                updateLastDCTime();
                EUMLog.log(module, mid + "AE DC COMPLETED");
            }
        } catch (Exception e) {
            // Failures are passed on to collectData, which sends them as an error report. A null
            // result from discover also fails in collectData and becomes an error report.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
        return report;
    }

    /**
     * DCCOMPONENTS maps each component name to its Properties; the result, stored under
     * "DCComponents", maps the same names to a Boolean saying whether to collect now. A failure is
     * only logged.
     */
    private void addDCComponentsToConfig() {
        try {
            if (this.config.containsKey("DCCOMPONENTS")) {
                Properties dcComponents = new Properties();
                for (Map.Entry<String, Properties> dcProp : ((Map<String, Properties>) this.config.get("DCCOMPONENTS")).entrySet()) {
                    boolean allowDataCollectionForThispoll = CheckIfDataCollectionIsAllowed(dcProp.getValue());
                    dcComponents.put(dcProp.getKey(), allowDataCollectionForThispoll);
                }
                this.config.put("DCComponents", dcComponents);
            }
        } catch (Exception e) {
            EUMLog.log(module, mid + "AE addDCComponentsToConfig : Error occurred while adding dc component to config : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Each component collected in this run gets the run's start as its LastDCTime in the cached DCCOMPONENTS. */
    private void updateLastDCTime() {
        if (this.config.containsKey("DCCOMPONENTS")) {
            Properties allowed = (Properties) this.config.get("DCComponents");
            for (Map.Entry<String, Properties> dcProp : ((Map<String, Properties>) this.config.get("DCCOMPONENTS")).entrySet()) {
                // Boolean.TRUE.equals skips components whose entry is missing or false.
                if (Boolean.TRUE.equals(allowed.get(dcProp.getKey()))) {
                    dcProp.getValue().setProperty("LastDCTime", "" + startTime);
                }
            }
        }
    }

    /**
     * DefaultPollInterval is in minutes and defaults to 5. With interval 5, a gap of 4 min 31 s
     * gives 4.52, which rounds to 5 and allows collection, while 4 min 29 s rounds to 4 and skips
     * it. A non-numeric value leaves the result false.
     */
    private boolean CheckIfDataCollectionIsAllowed(Properties dcProp) {
        boolean pollStatus = false;
        try {
            long currentTime = System.currentTimeMillis();
            long lastCollectedTime = Long.parseLong(dcProp.getProperty("LastDCTime", "-1"));
            long pollingInteval = Long.parseLong(dcProp.getProperty("DefaultPollInterval", "5"));
            // Minutes since the last collection, rounded: runs come every pollinterval minutes, a
            // few milliseconds early or late, so 4 min 59 s counts as 5. A missing LastDCTime (-1)
            // gives a huge gap, so the component is always collected.
            long timedifference = Math.round((currentTime - lastCollectedTime) / (60 * 1000.0));
            if (timedifference >= pollingInteval) {
                pollStatus = true;
            }

        } catch (Exception e) {
            EUMLog.log(module, mid + "AE CheckIfDataCollectionIsAllowed : Error occurred while checking dc component status for this poll : " + e.getMessage());
            e.printStackTrace();
        }
        return pollStatus;
    }

    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        EUMLog.log(module, "[" + mid + "] [ " + Thread.currentThread().getName() + "] Status - " + status);
        return status;
    }

    public void setID(String id) {
        // Resetting status lets one executor be reused for another monitor id.
        status = 0;
        mid = id;
    }

    public String getID() {
        return mid;
    }

    /**
     * Fixed timeout element: availability 0, the AGENT_TIMEOUT error code, and the configured mid
     * used for both mid and resourceid with "1" as fallback. It carries no ct.
     */
    public String getTimeoutResponse(Hashtable config) {
        StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("availability=\"0\" ");
        xmlresponse.append("response_time=\"0\" ");
        xmlresponse.append("error_code=\"").append(Constants.AGENT_TIMEOUT).append("\" ");
        xmlresponse.append("script_availability=\"1\" ");
        xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
        xmlresponse.append(">");
        xmlresponse.append("\n</DC>");
        return xmlresponse.toString();
    }

    /**
     * Error element with code 3002; the trimmed message is escaped into both error_msg and
     * script_message, and ct falls back to the current time when the configuration has none.
     */
    public String getErrorResponse(Hashtable config, String error) {
        StringBuilder xmlresponse = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        xmlresponse.append("\n<DC mid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("resourceid=\"").append(Util.getProperty(config, "mid", "1")).append("\" ");
        xmlresponse.append("availability=\"0\" ");
        xmlresponse.append("response_time=\"0\" ");
        xmlresponse.append("error_code=\"").append("3002\" ");
        xmlresponse.append("error_msg=\"").append(Util.escapeXML(Util.trim(error))).append("\" ");
        xmlresponse.append("script_message=\"").append(Util.escapeXML(Util.trim(error))).append("\" ");
        xmlresponse.append("script_availability=\"1\" ");
        xmlresponse.append("locid=\"").append(Util.getProperty(config, "locid", "1")).append("\" ");
        xmlresponse.append("ct=\"").append(Util.getProperty(config, "ct", "" + System.currentTimeMillis())).append("\" ");
        xmlresponse.append(">");
        xmlresponse.append("\n</DC>");
        return xmlresponse.toString();
    }

    /**
     * Availability is taken from the first source present: availability, then script_availability
     * inverted (1 gives 0, anything else gives 1), then the same two attributes on the root of the
     * parsed xmlResponse. A missing or unparsable xmlResponse is caught and leaves 0.
     */
    public static int fetchAvailability(HashMap report) {
        int availability = 0;
        if (report.containsKey("availability")) {
            availability = Integer.parseInt("" + report.get("availability"));
        } else if (report.containsKey("script_availability")) {
            availability = Integer.parseInt("" + report.get("script_availability")) == 1 ? 0 : 1;
        } else {
            XMLDataReader x = null;
            try {
                String value = (String) report.get("xmlResponse");
                x = new XMLDataReader(new ByteArrayInputStream(value.getBytes()));

                XMLNode node = x.getRootNode();
                Hashtable<String, String> rootNodeProp = node.getAttributeList();
                if (rootNodeProp.containsKey("availability")) {
                    availability = Integer.valueOf(rootNodeProp.get("availability"));
                } else if (rootNodeProp.containsKey("script_availability")) {
                    availability = Integer.parseInt("" + rootNodeProp.get("script_availability")) == 1 ? 0 : 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return availability;
    }

    public String fetchXMLResponseFromDCResult(HashMap report) {
        String reportxml = "";
        try {
            Set set = report.keySet();
            Iterator itr = set.iterator();
            String key = "";
            String value;
            // A ready-made xmlResponse is passed through verbatim. Otherwise every other key
            // becomes a DC attribute, in HashMap order, and childResources becomes the element
            // body. A result holding a map under the monitor's own mid (RESTAPISequence) gives
            // that summary as attributes and every other map (a step) as a child <DC mid="key"/>.
            String steps = "";
            if (report.containsKey("xmlResponse")) {
                reportxml += report.get("xmlResponse");
            } else {
                reportxml = "<DC";
                while (itr.hasNext()) {
                    key = (String) itr.next();
                    try {
                        if (key.equals("childResources")) {
                            continue;
                        }
                        // Step mode applies only when the value under the monitor's own mid is a
                        // Map; non-map keys are still written as plain attributes below.
                        if (report.get(mid) instanceof Map && report.get(key) instanceof Map) {
                            if (key.equals(mid)) {
                                reportxml += toAttributes((Map) report.get(key));
                            } else {
                                steps += "<DC mid=\"" + Util.escapeXML(key) + "\"" + toAttributes((Map) report.get(key)) + "/>";
                            }
                            continue;
                        }
                        // A non-String value throws ClassCastException here; the per-key catch
                        // drops only that attribute.
                        value = (String) report.get(key);
                        if (!key.equalsIgnoreCase("pageprop")) {
                            reportxml += " " + key + "=\"" + Util.escapeXML(value) + "\"";
                        } else {
                            // pageprop is URL-encoded as UTF-8; other values are XML-escaped.
                            reportxml += " " + key + "=\"" + URLEncoder.encode(value, "UTF-8") + "\"";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The element stays open so that childResources and step elements can be added as
                // its body.
                reportxml += " >";
                if (report.containsKey("childResources")) {
                    reportxml += report.get("childResources");
                }
                reportxml += steps + "</DC>";
            }
        } catch (Exception e) {
            // On failure, whatever part of reportxml was already built is returned.
            e.printStackTrace();
        }
        return reportxml;
    }

    /** The String, number and boolean entries of a map as DC attributes, but mid and the step's own XML/HTML. */
    private static String toAttributes(Map values) {
        String attributes = "";
        for (Object entry : values.entrySet()) {
            Object key = ((Map.Entry) entry).getKey(), value = ((Map.Entry) entry).getValue();
            // The name list must match the whole key, so keys such as "midx" are kept; nested maps
            // and other objects are skipped.
            if ((value instanceof String || value instanceof Number || value instanceof Boolean)
                    && !String.valueOf(key).matches("mid|xmlResponse|UrlXmlresponse|htmlresponse")) {
                attributes += " " + key + "=\"" + Util.escapeXML(String.valueOf(value)) + "\"";
            }
        }
        return attributes;
    }
}
