/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/** A connection to a server's admin connector: queries, attribute reads and operations on its MBeans. */
public interface AdminClient {

    String CONNECTOR_TYPE = "type";
    String CONNECTOR_TYPE_SOAP = "SOAP";
    String CONNECTOR_HOST = "host";
    String CONNECTOR_PORT = "port";

    Set queryNames(ObjectName name, QueryExp query) throws ConnectorException;

    Object getAttribute(ObjectName name, String attribute) throws Exception;

    Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException;
}
