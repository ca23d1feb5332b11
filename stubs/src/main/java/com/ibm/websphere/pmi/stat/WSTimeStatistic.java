/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

/** A time statistic: the total time of its samples. */
public interface WSTimeStatistic extends WSAverageStatistic {

    long getTotalTime();
}
