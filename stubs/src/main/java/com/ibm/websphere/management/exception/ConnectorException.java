/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.management.exception;

/** A failure of the admin connector. */
public class ConnectorException extends Exception {

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
