/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

/** A statistic with a current value. */
public interface WSRangeStatistic {

    long getCurrent();
}
