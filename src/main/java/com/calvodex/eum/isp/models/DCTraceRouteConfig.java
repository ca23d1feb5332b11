/*
 * Holds the settings for one traceroute run, together with defaults and limits that the collectors
 * read directly. mid, port and timeout are fixed at construction, while address, protocol, the
 * IPv6 flag, hop limit and probe count can be changed later through setters.
 */
package com.calvodex.eum.isp.models;

public class DCTraceRouteConfig {

    public static final int DEFAULT_MAX_HOP_COUNT = 30;
    /**
     * Overall limit for one traceroute process. The collectors divide it by 1000 and pass 120.
     */
    public static final int MAX_TRACEROUTE_TIMEOUT_MS = 120000;
    /**
     * 3000 ms per hop, passed to tracetcp with -t and to tracert with -w.
     */
    public static final int HOP_PROBE_TIMEOUT_MS = 3000;
    public static final String PROTOCOL_ICMP = "icmp";
    public static final String PROTOCOL_TCP = "tcp";
    public static final String PROTOCOL_UDP = "udp";
    /** Config key holding the chosen protocol. */
    public static final String CONFIG_KEY_PROTOCOL = "ispProtocol";

    private final String mid;
    private String address;
    /**
     * The value is not checked here. The TCP collector replaces zero or below with 80, and the UDP
     * collector replaces it with 53.
     */
    private final int port;
    private final int timeout;
    private String protocol;
    /**
     * Starts at 3 unless setProbesCount changes it.
     */
    private int probesCount = 3;
    private boolean useIPv6;
    /**
     * Starts at 30. The TCP collector also turns a value set to zero or below back into this
     * default.
     */
    private int maxHopCount = DEFAULT_MAX_HOP_COUNT;

    public DCTraceRouteConfig(String mid, String address, int port, int timeout, String protocol) {
        this.mid = mid;
        this.address = address;
        this.port = port;
        this.timeout = timeout;
        this.protocol = protocol;
    }

    public String getMid() {
        return mid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getProbesCount() {
        return probesCount;
    }

    public void setProbesCount(int probesCount) {
        this.probesCount = probesCount;
    }

    public boolean isUseIPv6() {
        return useIPv6;
    }

    public void setUseIPv6(boolean useIPv6) {
        this.useIPv6 = useIPv6;
    }

    public int getMaxHopCount() {
        return maxHopCount;
    }

    public void setMaxHopCount(int maxHopCount) {
        this.maxHopCount = maxHopCount;
    }

}
