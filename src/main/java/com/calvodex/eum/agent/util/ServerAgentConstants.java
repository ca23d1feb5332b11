package com.calvodex.eum.agent.util;

/**
 * Constants of the agent's connections to the servers it reports to.
 */
public class ServerAgentConstants {

    /**
     * TLS protocol versions, comma separated, that a failed handshake of the agent's own server
     * connection is retried with (like the retryCipherSuites list of HttpConnection5).
     */
    public static final String COMMUNICATION_PROTOCOLS = "TLSv1.3,TLSv1.2";
}
