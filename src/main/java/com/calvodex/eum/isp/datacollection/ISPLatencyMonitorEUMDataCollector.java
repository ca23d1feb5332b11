/*
 * Produces one ISP latency sample per call. It reads the config table into a traceroute config,
 * downgrading the protocol where the platform can't run it, and resolves the host, preferring an
 * IPv4 address. It then runs a traceroute through the collector the factory picks, retrying once
 * on blank output, and parses the hops. Only a non-null parsed traceroute sets availability to 1
 * and triggers ping packet-loss and jitter collection. Every failure path records an error code on
 * the shared ISPDCBean and leaves availability at 0. The bean is serialized to XML and returned
 * under the key "xmlResponse".
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.models.ISPDCBean;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.isp.utilities.AbstractTracerouteOutputParser;
import com.calvodex.eum.isp.utilities.ISPResponseBuilder;
import com.calvodex.eum.isp.utilities.PingOutputParser;
import com.calvodex.eum.sslceritificate.datacollection.utils.SSLConstants;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.ping.AbstractPingCollector;
import com.calvodex.eum.util.ping.PingCollectorFactory;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Main DataCollector for ISP Latency Monitoring.
 *
 * Implements the Discovery Interface.
 * The DC Agent calls startDatacollection() on the configured schedule.
 *
 * Orchestration flow:
 *   1. Resolve host (DNS / IP pass-through)
 *   2. Collect traceroute via platform-specific collector
 *   3. Collect ping metrics (packet loss + jitter) when the traceroute succeeded
 *   4. Set availability=1 (success) or availability=0 (failure)
 *   5. Serialize to XML and return
 *
 * Availability semantics:
 *   - availability=0 — host unresolvable or traceroute failed; no further collection attempted
 *   - availability=1 — traceroute succeeded; ping metrics collected
 */
public class ISPLatencyMonitorEUMDataCollector implements DiscoveryInterface {

    private static final String LOG_MODULE = "COMMONDC";
    /** nmap executable present → UDP traceroute available on Windows. */
    private static final boolean NMAP_AVAILABLE = new File(SSLConstants.NMAP_PATH + ".exe").exists();
    /** Ping timeout in seconds. */
    private static final int PING_TIMEOUT_SEC = 60;

    /**
     * Set to true by discover and copied onto the bean. No code in this class sets it back to
     * false.
     */
    private boolean isDiscovery = false;
    /**
     * Filled from the config key "mid" by buildTraceRouteConfig at the start of each collection.
     * It prefixes every log line and is copied onto the bean, and stays empty until the first
     * call.
     */
    private String mid = "";

    /**
     * Runs the same collection as a scheduled run. The only difference in the result is the
     * discovery flag carried on the bean.
     */
    @SuppressWarnings("rawtypes")
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }


    /**
     * The returned map holds a single entry, the XML for the bean, whether or not the host
     * resolved or the traceroute succeeded.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public HashMap startDatacollection(Hashtable config) {
        long startTime = System.currentTimeMillis();
        HashMap<String, Object> resultMap = new HashMap<>();
        ISPDCBean dcBean = new ISPDCBean();
        // Default: unavailable until the traceroute succeeds
        dcBean.setAvailability(0);
        // The same startTime is reused at the end to compute responseTime, so both values describe
        // one run.
        dcBean.setCt(startTime);

        // Read separately because buildTraceRouteConfig may rewrite udp to icmp. Comparing the two
        // values below detects that rewrite.
        String requestedProtocol = Util.getProperty(config, "ispProtocol", "icmp").toLowerCase();
        DCTraceRouteConfig trConfig = buildTraceRouteConfig(config);

       EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                + " :: startDatacollection :: host=" + trConfig.getAddress()
                + ", protocol=" + trConfig.getProtocol());

        // Example: ispProtocol "UDP" on Windows without nmap gives requested "udp" and config
        // "icmp". The custom error fields are set, but collection continues over ICMP; error_code
        // itself is untouched.
        if ("udp".equals(requestedProtocol) && !requestedProtocol.equals(trConfig.getProtocol())) {
            dcBean.setCustom_dc_error_code("error");
            dcBean.setCustom_dc_error_message(Util.getApmErrKey(Constants.DC_UDP_NMAP_NOT_FOUND_FALLBACK_ICMP));
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: startDatacollection :: Protocol switched from " + requestedProtocol
                    + " to " + trConfig.getProtocol());
        }

        // Step 1: Resolve host to IP
        String resolvedIP = resolveHost(trConfig, dcBean);

        // Null means resolution failed and resolveHost already set DC_UNKOWNHOST_ERR. Collection
        // then skips straight to the metadata with availability still 0.
        if (resolvedIP != null) {
            // Replacing the host name with the chosen IP makes the traceroute and the later ping
            // target exactly the address picked here.
            trConfig.setAddress(resolvedIP);
            // The IPv6 flag comes from the resolved address, not the configured host. A host with
            // no IPv4 address yields an IPv6 address, because selectAddress then falls back to the
            // first entry.
            boolean resolvedIsIPv6 = Util.isIPV6Address(resolvedIP);
            trConfig.setUseIPv6(resolvedIsIPv6);
            // On Windows, TCP traceroute of IPv6 targets falls back to ICMP
            if (resolvedIsIPv6 && Constants.isWindows()
                    && "tcp".equalsIgnoreCase(trConfig.getProtocol())) {
               EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: startDatacollection :: Win-TCP+IPv6 detected — downgrading protocol to ICMP");
                // This runs before collectTraceroute so that the factory picks the ICMP collector
                // and the matching ICMP parser.
                trConfig.setProtocol("icmp");
                dcBean.setCustom_dc_error_code("error");
                dcBean.setCustom_dc_error_message(Util.getApmErrKey(Constants.DC_TCP_IPV6_NOT_SUPPORTED_FALLBACK_ICMP));
            }

            // Step 2: Collect traceroute
            Traceroute traceroute = collectTraceroute(trConfig, dcBean);

            // Null covers blank output after the retry, command failures, any other exception and
            // a parser returning null. A non-null traceroute with no hops still counts as success.
            if (traceroute != null) {
                // Traceroute succeeded → availability = 1
                dcBean.setAvailability(1);
                dcBean.setTraceroute(traceroute);

                // Step 3: Ping metrics — only after a successful traceroute
                collectPingMetrics(trConfig, dcBean);
            } else {
                // Traceroute failed → availability stays 0
               EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: startDatacollection :: Traceroute returned null — marking UNAVAILABLE, skipping ping");
                dcBean.setAvailability(0);
                // An error_code of 0 means no specific code was recorded yet, so the generic code
                // never overwrites one set by collectTraceroute.
                if (dcBean.getError_code() == 0) {
                    dcBean.setError_code(Constants.DC_TRACEROUTE_NOT_AVAILABLE);
                }
            }
        }

        // Step 4: Set metadata on bean
        dcBean.setMid(mid);
        // The location id defaults to an empty string when the key is absent.
        dcBean.setLocid(Util.getProperty(config, "locid", ""));
        dcBean.setDiscovery(isDiscovery);
        // Measured in milliseconds, this covers resolution, both traceroute attempts and the ping.
        dcBean.setResponseTime(System.currentTimeMillis() - startTime);

        // Step 5: Serialize to XML
        String xmlResponse = ISPResponseBuilder.buildXmlResponse(dcBean);
        
       EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                + " :: startDatacollection :: DC complete, availability="
                + dcBean.getAvailability());
        
        resultMap.put("xmlResponse", xmlResponse);
        return resultMap;
    }
    
    // ── DNS Resolution ───────────────────────────────────────────────────────

    private String resolveHost(DCTraceRouteConfig config, ISPDCBean dcBean) {
        // The host defaults to "" in buildTraceRouteConfig. InetAddress treats an empty host as
        // the loopback interface, so a missing host resolves instead of failing.
        String hostname = config.getAddress();
        try {
            InetAddress[] addresses =
                    InetAddress.getAllByName(hostname);
            // getAllByName either returns a non-empty array or throws, so selectAddress always has
            // an element to return.
            InetAddress chosen = selectAddress(addresses);
            String resolved = chosen.getHostAddress();
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: resolveHost :: Resolved " + hostname + " -> " + resolved);
            return resolved;
        } catch (UnknownHostException e) {
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: resolveHost :: Host resolution failed for " + hostname
                    + ": " + e.getMessage());
            // Availability is already 0 at this point. The error code is what tells the result
            // apart from a traceroute failure.
            dcBean.setAvailability(0);
            dcBean.setError_code(Constants.DC_UNKOWNHOST_ERR);
            return null;
        }
    }

    // ── Traceroute Collection ─────────────────────────────────────────────────

    private Traceroute collectTraceroute(DCTraceRouteConfig config, ISPDCBean dcBean) {
        // On every failure this returns null and records an error code on the bean. Non-null is
        // returned only when the parser produced a Traceroute.
        try {
            // Step 1: Dispatch to platform/protocol-specific collector
            AbstractTracerouteCollector collector = TracerouteFactory.getCollector(config);
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectTraceroute :: Running via " + collector.getClass().getSimpleName());

            // The collector contract requires runTraceRoute before getTraceRouteOutput. The getter
            // only reflects the latest run.
            collector.runTraceRoute();
            String rawOutput = collector.getTraceRouteOutput();

            // Step 2: Retry once if output is blank
            if (isEmptyResponse(rawOutput)) {
                EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: collectTraceroute :: Empty response; retrying!");
                // The retry reuses the same collector instance, so the second run's output
                // replaces the first.
                collector.runTraceRoute();
                rawOutput = collector.getTraceRouteOutput();
            }

            // Step 3: Both attempts blank → error code, availability=0
            if (isEmptyResponse(rawOutput)) {
                EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: collectTraceroute :: Still empty after retry — error=DC_TRACEROUTE_EMPTY_AFTER_RETRY");
                // Blank covers null, empty, newlines only or whitespace only, as defined by
                // isEmptyResponse.
                dcBean.setError_code(Constants.DC_TRACEROUTE_EMPTY_AFTER_RETRY);
                return null;
            }

            // Step 4: Parse sanitized output into Traceroute object
            AbstractTracerouteOutputParser parser =
                    TracerouteFactory.getParser(config, rawOutput);
            Traceroute traceroute = parser.constructTraceRoute();

            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectTraceroute :: Parsed, hops="
                    + (traceroute != null && traceroute.getHops() != null
                            ? traceroute.getHops().size() : 0));
            return traceroute;

        } catch (ISPCommandException e) {
            // OS-level failure: command not found, permission denied
           EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectTraceroute :: Command failure error_code="
                    + e.getErrorCode() + ": " + e.getMessage());
            // The exception carries the collector's own code, such as command-not-found or
            // not-supported, and it goes to the bean unchanged.
            dcBean.setError_code(e.getErrorCode());
            return null;

        } catch (Exception e) {
           EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectTraceroute :: Exception: " + Util.getStackTrace(e));
            // Any other failure, including one thrown while parsing, is reported under the generic
            // traceroute-unavailable code.
            dcBean.setError_code(Constants.DC_TRACEROUTE_NOT_AVAILABLE);
            return null;
        }
    }

    // ── Ping Metrics Collection ───────────────────────────────────────────────

    /**
     * Runs a ping to the already-resolved host and sets packetLoss + jitter on the bean.
     *
     * Called only after a successful traceroute.
     *
     * Uses PingCollectorFactory to dispatch to the platform-specific implementation.
     */
    private void collectPingMetrics(DCTraceRouteConfig config, ISPDCBean dcBean) {
        try {
            // The ping collector is configured only through these string properties; a null
            // address or mid becomes an empty string.
            Properties pingProps = new Properties();
            // At this point the address is the IP chosen by resolveHost, so ping and traceroute
            // probe the same address.
            pingProps.setProperty("ping.host",
                    config.getAddress() != null ? config.getAddress() : "");
            pingProps.setProperty("ping.mid",
                    config.getMid() != null ? config.getMid() : "");
            // The ping timeout is fixed at 60 seconds and ignores the configured "timeout" value.
            pingProps.setProperty("ping.timeoutSec", String.valueOf(PING_TIMEOUT_SEC));
            pingProps.setProperty("ping.useIPv6", String.valueOf(config.isUseIPv6()));

            AbstractPingCollector pingCollector = PingCollectorFactory.getCollector(pingProps);
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectPingMetrics :: Running via " + pingCollector.getClass().getSimpleName());

            pingCollector.runPing();
            String pingOutput = pingCollector.getPingOutput();

            // Blank ping output only skips the metrics. Availability stays 1 because the
            // traceroute already succeeded.
            if (pingOutput == null || pingOutput.isEmpty()) {
               EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: collectPingMetrics :: Empty ping output; skipping ping metrics");
                return;
            }

            PingOutputParser pingParser = new PingOutputParser(pingOutput);

            // Parse all three packet stats in one try; a failure skips packet loss but not jitter
            try {
                // Sent and received counts are only logged. Packet loss, in percent, is the only
                // value stored on the bean.
                int sent      = pingParser.getPacketSentValue();
                int received  = pingParser.getPacketReceivedValue();
                double packetLoss = pingParser.getPacketLossValue();
                EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: collectPingMetrics :: PacketSent=" + sent
                        + ", PacketReceived=" + received + ", PacketLoss=" + packetLoss + "%");
                dcBean.setPacketLoss(packetLoss);
            } catch (Exception e) {
               EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                        + " :: collectPingMetrics :: Could not parse packet stats: " + e.getMessage());
            }

            // This sits outside the inner try, so a jitter parse failure goes to the outer catch.
            // Jitter is then left unset, while a packet loss set just before is kept.
            double jitter = pingParser.getJitterValue();
            dcBean.setJitter(jitter);
            EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectPingMetrics :: Jitter=" + jitter + " ms");

        } catch (Exception e) {
            // Ping failure is non-fatal
           EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: collectPingMetrics :: Exception: " + Util.getStackTrace(e));
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @SuppressWarnings("rawtypes")
    private DCTraceRouteConfig buildTraceRouteConfig(Hashtable config) {
        // Sets the mid field as a side effect. startDatacollection calls this before its first log
        // line, so every log line carries the current mid.
        mid = Util.getProperty(config, "mid", "");
        String hostname = Util.getProperty(config, "host", "");
        // 443 and 30 are passed as fallbacks both to the property lookup and to the integer parse.
        int port = Util.parseInt(Util.getProperty(config, "port", "443"), 443);
        int timeout = Util.parseInt(Util.getProperty(config, "timeout", "30"), 30);
        String protocol = Util.getProperty(config, "ispProtocol", "icmp").toLowerCase();

        // Only Windows without nmap loses UDP; on other platforms udp is passed through unchanged.
        if ("udp".equals(protocol) && Constants.isWindows() && !NMAP_AVAILABLE) {
           EUMLog.log(LOG_MODULE, mid + " :: ISPLatencyMonitorEUMDataCollector "
                    + " :: buildTraceRouteConfig :: UDP requested on Windows but nmap not found; "
                    + "falling back to ICMP");
            protocol = "icmp";
        }

        DCTraceRouteConfig trConfig = new DCTraceRouteConfig(
                mid, hostname, port, timeout, protocol);

        // max_hop is read with a raw get rather than getProperty. The constructor's default hop
        // count is used as the parse fallback.
        if (config.containsKey("max_hop")) {
            trConfig.setMaxHopCount(Util.parseInt(
                    config.get("max_hop").toString(), trConfig.getMaxHopCount()));
        }
        return trConfig;
    }

    private InetAddress selectAddress(InetAddress[] addresses) {
        // Returns the first IPv4 address in the order the resolver gave. Without one, the first
        // address of any family is used.
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet4Address) {
                return addr;
            }
        }
        return addresses[0];
    }

    private boolean isEmptyResponse(String response) {
        // Newlines are stripped before trim, so "\n\n \r\n" counts as blank. Output holding only a
        // header line does not count as blank.
        return response == null
                || response.replaceAll("\n", "").trim().isEmpty();
    }
}
