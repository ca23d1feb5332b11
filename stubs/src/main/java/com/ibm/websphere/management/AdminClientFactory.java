/* Stand-in for the WebSphere Application Server admin client class of the same name (no registry serves it): only the
 * members the agent's WebSphere collector calls, working against com.calvodex.eum.stubs.appservers.WebSphereAdminStandIn. */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorAuthenticationException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Creates an AdminClient from connector properties (type, host, port, optional username and password). The stand-in
 * admin connector is a JMX connector at service:jmx:rmi:///jndi/rmi://host:port/jmxrmi; a refused login raises
 * ConnectorAuthenticationException, any other failure ConnectorException.
 */
public class AdminClientFactory {

    public static AdminClient createAdminClient(Properties props) throws ConnectorException {
        Map<String, Object> env = new HashMap<>();
        if (props.getProperty("username") != null) {
            env.put(JMXConnector.CREDENTIALS, new String[] {props.getProperty("username"), props.getProperty("password")});
        }
        MBeanServerConnection server;
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + props.getProperty(AdminClient.CONNECTOR_HOST) + ":"
                    + props.getProperty(AdminClient.CONNECTOR_PORT) + "/jmxrmi");
            server = JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
        } catch (SecurityException e) {
            throw new ConnectorAuthenticationException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        return new AdminClient() {
            public Set queryNames(ObjectName name, QueryExp query) throws ConnectorException {
                try {
                    return server.queryNames(name, query);
                } catch (IOException e) {
                    throw new ConnectorException(e.getMessage(), e);
                }
            }

            public Object getAttribute(ObjectName name, String attribute) throws Exception {
                return server.getAttribute(name, attribute);
            }

            public Object invoke(ObjectName name, String operation, Object[] params, String[] signature)
                    throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException {
                try {
                    return server.invoke(name, operation, params, signature);
                } catch (IOException e) {
                    throw new ConnectorException(e.getMessage(), e);
                }
            }
        };
    }
}
