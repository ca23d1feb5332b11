package com.calvodex.eum.agent.util;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The monitor configuration cache: per monitor id the root attributes of its <UC> element
 * ("properties") and its flattened child elements ("configuration", with the components that are
 * collected one by one as DCCOMPONENTS), as XMLParser reads them from the central server's replies.
 * Every monitor with both is run by one AgentExecutor on the schedule manager of its server, every
 * pollinterval minutes.
 */
public class MonitorConfDetails {

    private static final String module = "AGENT";

    private final Hashtable<String, Hashtable> cacheProperties = new Hashtable<>();
    private final Hashtable<String, Hashtable> cacheConfiguration = new Hashtable<>();
    /** host_port to the monitor ids whose configuration the server has not sent yet. */
    private final Hashtable<String, ArrayList> noConfigList = new Hashtable<>();
    private final Hashtable<String, AgentExecutor> executors = new Hashtable<>();
    private final Hashtable<String, AMScheduleManager> executorManagers = new Hashtable<>();
    private final Hashtable<String, Long> executorPeriods = new Hashtable<>();

    /**
     * Caches every monitor of the reply and schedules it. Returns "SUCCESS" when every monitor has
     * its configuration; otherwise the ids without one are put on the no-config list of host_port.
     * The ids taken from this reply are added to mids.
     */
    public String checkAndUpdateMonitor(String xml, String host, String port, String serverType, ArrayList mids) {
        String hostPort = host + "_" + port;
        ArrayList missing = new ArrayList();
        ArrayList monitors = XMLParser.parse(xml);
        for (Object entry : monitors) {
            Hashtable props = (Hashtable) ((HashMap) entry).get("properties");
            Hashtable conf = (Hashtable) ((HashMap) entry).get("configuration");
            // DELETENODES and other entries without a monitor id are not monitors.
            if (props == null || props.get("mid") == null) {
                continue;
            }
            String mid = "" + props.get("mid");
            mids.add(mid);
            Hashtable cached = cacheProperties.get(mid);
            if (cached != null && props.get("ut") != null && props.get("ut").equals(cached.get("ut")) && cacheConfiguration.containsKey(mid)) {
                // Unchanged since the last reply: the cache keeps the values the runs wrote into it.
                continue;
            }
            cacheProperties.put(mid, props);
            if (conf != null) {
                // A sequence monitor reads its steps as childAPIDetails.
                if (conf.containsKey("sequence")) {
                    conf.put("childAPIDetails", conf.get("sequence"));
                }
                // Kept as Properties: many collectors cast the configuration they are handed.
                Properties properties = new Properties();
                properties.putAll(conf);
                ArrayList components = (ArrayList) ((HashMap) entry).get("components");
                if (components != null) {
                    properties.put("DCCOMPONENTS", dcComponents(components));
                }
                cacheConfiguration.put(mid, properties);
            }
            if (!cacheConfiguration.containsKey(mid)) {
                missing.add(mid);
                continue;
            }
            schedule(mid, host, port);
        }
        if (missing.isEmpty()) {
            return "SUCCESS";
        }
        ArrayList list = getNoConfigList(hostPort);
        for (Object mid : missing) {
            if (!list.contains(mid)) {
                list.add(mid);
            }
        }
        noConfigList.put(hostPort, list);
        return "FAILURE : NO CONFIGURATION FOR " + missing;
    }

    /**
     * Component name to its Properties: DefaultPollInterval (minutes) as the server sent it, and
     * LastDCTime once a run has collected the component.
     */
    private static Hashtable<String, Properties> dcComponents(ArrayList components) {
        Hashtable<String, Properties> dcComponents = new Hashtable<>();
        for (Object attributes : components) {
            Properties component = new Properties();
            component.putAll((Hashtable) attributes);
            dcComponents.put("" + component.remove("name"), component);
        }
        return dcComponents;
    }

    private void schedule(String mid, String host, String port) {
        Hashtable config = new Hashtable(cacheConfiguration.get(mid));
        config.putAll(cacheProperties.get(mid));
        long minutes = Util.parseLong(Util.getProperty(config, "pollinterval", "5"), 5L);
        if (ObjectHolder.getInstance().isOneMinutePollingEnabled("" + config.get("mt"), config)) {
            minutes = 1;
        }
        long period = Math.max(minutes, 1) * 60 * 1000;
        if (executors.containsKey(mid) && executorPeriods.get(mid) == period) {
            return;
        }
        removeTask(mid);
        AgentExecutor executor = new AgentExecutor();
        executor.setID(mid);
        AMScheduleManager manager = ObjectHolder.getInstance().getAMScheduleManager(host, port);
        executors.put(mid, executor);
        executorManagers.put(mid, manager);
        executorPeriods.put(mid, period);
        manager.scheduleTask(executor, 0, period);
        EUMLog.log(module, "[ MonitorConfDetails ] [ " + mid + " ] scheduled every " + period + " ms");
    }

    private void removeTask(String mid) {
        AgentExecutor executor = executors.remove(mid);
        AMScheduleManager manager = executorManagers.remove(mid);
        executorPeriods.remove(mid);
        if (executor != null && manager != null) {
            manager.removeTask(executor);
        }
    }

    public ArrayList getNoConfigList(String hostPort) {
        ArrayList list = noConfigList.get(hostPort);
        return list == null ? new ArrayList() : list;
    }

    public void removeNoConfigList(String hostPort) {
        noConfigList.remove(hostPort);
    }

    public Hashtable getCacheProperties() {
        return cacheProperties;
    }

    public Hashtable getCacheConfiguration() {
        return cacheConfiguration;
    }

    public String getCacheProperty(String mid, String key, String defaultValue) {
        Hashtable props = cacheProperties.get(mid);
        if (props == null || props.get(key) == null) {
            return defaultValue;
        }
        return "" + props.get(key);
    }

    public void updateCacheProperties(String mid, String key, String value) {
        Hashtable props = cacheProperties.get(mid);
        if (props != null) {
            props.put(key, value);
        }
    }

    public void updateCacheConfiguration(String mid, String key, String value) {
        Hashtable conf = cacheConfiguration.get(mid);
        if (conf != null) {
            conf.put(key, value);
        }
    }

    public void removeCacheProperties(String mid, String key) {
        Hashtable props = cacheProperties.get(mid);
        if (props != null) {
            props.remove(key);
        }
    }

    public void removeCacheConfiguration(String mid, String key) {
        Hashtable conf = cacheConfiguration.get(mid);
        if (conf != null) {
            conf.remove(key);
        }
    }

    /**
     * Forgets the monitor and stops its runs.
     */
    public void removeCacheEntry(String mid) {
        cacheProperties.remove(mid);
        cacheConfiguration.remove(mid);
        removeTask(mid);
    }
}
