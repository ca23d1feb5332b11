package com.calvodex.eum.util.ping;

/**
 * Canonical property keys for ping configuration.
 *
 * Typical configuration:
 * <pre>
 * ping.mid=MID-XXXXXXXXXXXXXXX
 * ping.host=www.example.com
 * ping.probeCount=10
 * ping.timeoutSec=15
 * ping.useIPv6=false
 * </pre>
 *
 * All keys are optional. Defaults: probeCount=10, timeoutSec=15, useIPv6=false.
 */
public final class PingProperties {

    /** Agent MID used in log messages. */
    public static final String MID = "ping.mid";

    /** Target host name or IP. */
    public static final String HOST = "ping.host";

    /** Ping timeout in seconds. */
    public static final String TIMEOUT_SEC = "ping.timeoutSec";

    /** Number of probes per collection cycle (default 10). */
    public static final String PROBE_COUNT = "ping.probeCount";

    /** Use IPv6 protocol. */
    public static final String USE_IPV6 = "ping.useIPv6";

    /** ICMP payload size in bytes. Not supported on Windows. */
    public static final String PACKET_SIZE = "ping.packetSize";
}
