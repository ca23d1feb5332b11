package com.calvodex.eum.port.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * TCP port check: connects to the configured host and port. As a monitor it reports
 * availability and the connect time; as the discovery step of the LDAP, mail, Redis, Mongo,
 * Tomcat, GlassFish and Cassandra monitors it reports authentication "passed" or "failed" with
 * an error. Those monitors keep host and port under their own keys, so each known key is tried.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PortDataCollector implements DiscoveryInterface {

    private static final String[] HOST_KEYS = {"host", "a", "hostname", "HostName", "LDAP_Server"};
    private static final String[] PORT_KEYS = {"port", "Port", "LDAP_Server_Port"};

    private HashMap result = new HashMap();

    public HashMap discover(Hashtable config) {
        startDatacollection(config);
        if ("1".equals(result.get("availability"))) {
            result.put("authentication", "passed");
        } else {
            result.put("authentication", "failed");
            result.put("error", result.get("script_message"));
        }
        return result;
    }

    public HashMap startDatacollection(Hashtable config) {
        String host = getFirst(config, HOST_KEYS);
        String port = getFirst(config, PORT_KEYS);
        // The timeout is in seconds, 10 by default.
        int timeout = Util.parseInt(Util.getProperty(config, "timeout", "10"), 10) * 1000;
        int errorCode = 0;
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), timeout);
        } catch (UnknownHostException e) {
            errorCode = Constants.DC_UNKOWNHOST_ERR;
        } catch (SocketTimeoutException e) {
            errorCode = Constants.DC_TIMEOUT;
        } catch (NoRouteToHostException e) {
            errorCode = Constants.DC_NOROUTE_TO_HOST;
        } catch (ConnectException e) {
            errorCode = "Network is unreachable".equalsIgnoreCase(e.getMessage()) ? Constants.DC_NETWORK_UNREACHABLE : Constants.DC_CONNECTION_REFUSED;
        } catch (Exception e) {
            errorCode = Constants.DC_EXCEPTION_ERR;
        }
        long responseTime = System.currentTimeMillis() - start;
        EUMLog.log("PortDataCollector :: " + host + ":" + port + " :: error_code=" + errorCode + " :: time=" + responseTime + " ms");
        result.put("mid", Util.getProperty(config, "mid", ""));
        result.put("availability", errorCode == 0 ? "1" : "0");
        result.put("script_availability", errorCode == 0 ? "0" : "1");
        result.put("script_responsetime", "" + responseTime);
        result.put("error_code", "" + errorCode);
        if (errorCode != 0) {
            result.put("script_message", Util.getApmErrKey(errorCode));
        }
        return result;
    }

    private static String getFirst(Hashtable config, String[] keys) {
        for (String key : keys) {
            if (config.get(key) != null && !"".equals(config.get(key).toString().trim())) {
                return config.get(key).toString().trim();
            }
        }
        return "";
    }
}
