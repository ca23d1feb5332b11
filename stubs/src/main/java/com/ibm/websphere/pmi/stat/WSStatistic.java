/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

/**
 * One named performance statistic: a count, a current value and a total (time), read through the interface of its
 * kind (WSCountStatistic, WSRangeStatistic, WSBoundedRangeStatistic, WSAverageStatistic, WSTimeStatistic).
 */
public class WSStatistic implements Serializable, WSCountStatistic, WSBoundedRangeStatistic, WSTimeStatistic {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final long count;
    private final long current;
    private final long total;

    public WSStatistic(String name, long count, long current, long total) {
        this.name = name;
        this.count = count;
        this.current = current;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public long getTotalTime() {
        return total;
    }
}
