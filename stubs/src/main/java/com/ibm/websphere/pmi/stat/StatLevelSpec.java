/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.pmi.stat;

import java.io.Serializable;

/** The instrumentation level asked for a statistics group by its path (e.g. threadPoolModule). */
public class StatLevelSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] path;
    private final int[] enabled;

    public StatLevelSpec(String[] path, int[] enabled) {
        this.path = path;
        this.enabled = enabled;
    }

    public String[] getPath() {
        return path;
    }
}
