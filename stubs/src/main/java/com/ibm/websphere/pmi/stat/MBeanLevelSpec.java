/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

import javax.management.ObjectName;

/** The instrumentation level asked for an MBean's statistics. */
public class MBeanLevelSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectName objectName;
    private final int[] enabled;

    public MBeanLevelSpec(ObjectName objectName, int[] enabled) {
        this.objectName = objectName;
        this.enabled = enabled;
    }

    public ObjectName getObjectName() {
        return objectName;
    }
}
