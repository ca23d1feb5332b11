/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.management.exception;

/** The admin connector refused the credentials. */
public class ConnectorAuthenticationException extends ConnectorException {

    public ConnectorAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
