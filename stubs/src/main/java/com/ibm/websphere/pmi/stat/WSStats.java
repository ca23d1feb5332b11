/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The performance statistics of one resource: named statistics and the statistics of its sub-resources. */
public class WSStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String statsType;
    private final Map<String, WSStatistic> statistics = new LinkedHashMap<>();
    private WSStats[] subStats;

    public WSStats(String name, String statsType) {
        this.name = name;
        this.statsType = statsType;
    }

    public String getName() {
        return name;
    }

    public String getStatsType() {
        return statsType;
    }

    public WSStats[] getSubStats() {
        return subStats;
    }

    public WSStatistic getStatistic(String statisticName) {
        return statistics.get(statisticName);
    }

    /** Adds a statistic (the server side of the stand-in). */
    public WSStats add(WSStatistic statistic) {
        statistics.put(statistic.getName(), statistic);
        return this;
    }

    /** Sets the statistics of the sub-resources (the server side of the stand-in). */
    public WSStats sub(WSStats... subs) {
        subStats = subs;
        return this;
    }
}
