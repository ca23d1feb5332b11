/*
 * Turns a collected traceroute result into the DC XML response string. buildXmlResponse first
 * settles availability and an error code from the last hop: it must exist, be non-empty, match the
 * destination IP and have a non-zero first-probe latency. It then writes the DC element's
 * attributes and, for available results, appends two TABULAR tables. The path tables come from one
 * pass over the hops that fills per-probe-slot paths and an insertion-ordered node map keyed by IP
 * or timeout key. Probe indices and node ids are assigned afterwards from that map's order, and
 * both tables read the same map so their ids agree. Any exception yields a minimal unavailable DC
 * element.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.ISPDCBean;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ISPResponseBuilder {

    /**
     * Key used only inside slot paths to mark the start of every path; it is never stored in the
     * node map, maps to node id 1 and is displayed as localhost.
     */
    private static final String SOURCE_NODE_IP = "__source__";
    private static final String SOURCE_NODE_DISPLAY_IP = "localhost";
    /**
     * Timed-out hops are keyed by this prefix plus the hop number, so each empty hop gets its own
     * node even when several hops time out in a row, e.g. TIMEOUT_4 and TIMEOUT_5.
     */
    private static final String TIMEOUT_KEY_PREFIX = "TIMEOUT_";
    private static final String TIMEOUT_IP_LABEL = "* * *";
    /**
     * Written in place of null or empty cell values and for hostnames that merely repeat the
     * node's IP.
     */
    private static final String EMPTY_VALUE = "-";
    private static final String TABLE_NODES = "ISP Path Nodes";
    private static final String TABLE_LINKS = "ISP Path Links";

    /**
     * Availability and errorCode start from the bean and are overridden by the traceroute checks
     * below; latency stays 0.0 unless the last hop has a usable first probe.
     */
    public static String buildXmlResponse(ISPDCBean ispdcBean) {
        try {
            Traceroute traceroute = ispdcBean.getTraceroute();
            int availability = ispdcBean.getAvailability();
            int errorCode = ispdcBean.getError_code();
            int hopCount = 0;
            long mtu = 0;
            Double latency = 0.0;
            Double jitter = ispdcBean.getJitter();
            Double packetLoss = ispdcBean.getPacketLoss();

            if (traceroute != null) {
                List<Hop> hops = traceroute.getHops();
                hopCount = (hops != null) ? hops.size() : 0;
                mtu = traceroute.getMtu();

                // With no hops, or a null hop list, the result is unavailable even if the bean
                // reported availability.
                if (hopCount == 0) {
                    EUMLog.log("COMMONDC", ispdcBean.getMid()
                            + " :: ISPResponseBuilder :: hop count is 0 - error=DC_TRACEROUTE_ZERO_HOPS");
                    errorCode = Constants.DC_TRACEROUTE_ZERO_HOPS;
                    availability = 0;
                } else {
                    // Only the last hop decides the outcome; timeouts at intermediate hops do not
                    // make the result unavailable.
                    Hop lastHop = hops.get(hopCount - 1);

                    if (lastHop.isEmpty()) {
                        EUMLog.log("COMMONDC", ispdcBean.getMid()
                                + " :: ISPResponseBuilder :: last hop is empty (***) - error=DC_TRACEROUTE_LAST_HOP_EMPTY");
                        errorCode = Constants.DC_TRACEROUTE_LAST_HOP_EMPTY;
                        availability = 0;
                    } else {
                        // Verify last hop IP matches destination to prevent
                        // reporting success when max-hops was exhausted before
                        // reaching the actual destination.
                        String lastHopIP = resolvePrimaryIpFromHop(lastHop);
                        String destIP = traceroute.getDestinationIP();
                        // The mismatch check is skipped when no destination IP is known or no
                        // probe of the last hop carries an IP, so those cases fall through to the
                        // probe check.
                        if (!StringUtils.isEmpty(destIP) && lastHopIP != null && !lastHopIP.equals(destIP)) {
                            EUMLog.log("COMMONDC", ispdcBean.getMid()
                                    + " :: ISPResponseBuilder :: last hop IP [" + lastHopIP
                                    + "] != destination IP [" + destIP
                                    + "] — max-hops exhausted before target — error=DC_TRACEROUTE_LAST_HOP_EMPTY");
                            errorCode = Constants.DC_TRACEROUTE_LAST_HOP_EMPTY;
                            availability = 0;
                        } else {
                            // The result is {availability, errorCode}; the error code is taken
                            // only on failure, so a passing check keeps whatever error code the
                            // bean supplied.
                            int[] probeResult = checkLastHopProbeAvailability(ispdcBean.getMid(), lastHop);
                            availability = probeResult[0];
                            if (availability == 0) {
                                errorCode = probeResult[1];
                            }
                        }
                    }

                    // Set latency from last hop's first probe
                    List<Probe> lastHopProbes = lastHop.getProbes();
                    // Latency is read even when the checks above marked the result unavailable,
                    // but it is written out only when availability is non-zero.
                    if (lastHopProbes != null && !lastHopProbes.isEmpty()
                            && lastHopProbes.get(0) != null && lastHopProbes.get(0).getLatency() != null) {
                        latency = lastHopProbes.get(0).getLatency();
                    } else {
                        latency = 0.0;
                        EUMLog.log("COMMONDC", ispdcBean.getMid()
                                + " :: ISPResponseBuilder :: last hop has no usable probe for latency");
                    }
                }
            }

            // Ensure generic DC error when no specific failure was determined
            if (availability == 0 && errorCode == 0) {
                // This also covers a null traceroute when the bean itself reported availability 0
                // with no error code.
                errorCode = Constants.DC_GENERIC_EXCEPTION;
            }

            // The script message depends on the final error code, so it has to be computed after
            // all overrides above.
            String scriptMessage = Util.getApmErrKey(errorCode);

            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" standalone=\"no\"?>");
            xml.append("\n<DC");
            xml.append(" mid=\"").append(ispdcBean.getMid()).append("\"");
            xml.append(" locid=\"").append(ispdcBean.getLocid()).append("\"");
            xml.append(" ct=\"").append(ispdcBean.getCt()).append("\"");
            xml.append(" availability=\"").append(availability).append("\"");
            xml.append(" error_code=\"").append(errorCode).append("\"");
            xml.append(" script_message=\"").append(Util.escapeXML(scriptMessage)).append("\"");
            // script_availability is the inverse flag: 1 when the check is unavailable, 0 when
            // available.
            xml.append(" script_availability=\"").append(availability == 0 ? "1" : "0").append("\"");
            xml.append(" response_time=\"").append(ispdcBean.getResponseTime()).append("\"");

            // Measurement attributes appear only for available results; mtu, jitter and packetLoss
            // are further omitted when non-positive or null.
            if (availability != 0) {
                xml.append(" latency=\"").append(latency).append("\"");
                xml.append(" hopCount=\"").append(hopCount).append("\"");
                if (mtu > 0) {
                    xml.append(" mtu=\"").append(mtu).append("\"");
                }
                if (jitter != null) {
                    xml.append(" jitter=\"").append(jitter).append("\"");
                }
                if (packetLoss != null) {
                    xml.append(" packetLoss=\"").append(packetLoss).append("\"");
                }
            }

            if (ispdcBean.getDiscovery() != null) {
                xml.append(" discovery=\"").append(ispdcBean.getDiscovery()).append("\"");
            }

            // The custom message attribute is written, possibly empty, only alongside a custom
            // error code; a message without a code is not written.
            if (ispdcBean.getCustom_dc_error_code() != null) {
                xml.append(" custom_dc_error_code=\"").append(Util.escapeXML(ispdcBean.getCustom_dc_error_code())).append("\"");
                xml.append(" custom_dc_error_message=\"")
                        .append(ispdcBean.getCustom_dc_error_message() != null ? Util.escapeXML(ispdcBean.getCustom_dc_error_message()) : "")
                        .append("\"");
            }

            // The start tag is closed here so the TABULAR children can follow before the closing
            // DC tag.
            xml.append(">");

            // The PATH tabular XML is only produced for available results with traceroute data.
            if (availability != 0 && traceroute != null) {
                buildPathTabularXml(traceroute, xml);
            }

            xml.append("\n</DC>");
            return xml.toString();

        } catch (Exception e) {
            // Any exception while building, including from bean getters or the path tables, drops
            // the partial builder and returns a fixed unavailable element without mid, locid or
            // ct.
            EUMLog.log("COMMONDC", "ISPResponseBuilder :: buildXmlResponse :: error building XML: " + Util.getStackTrace(e));
            String fallbackMsg = Util.getApmErrKey(Constants.DC_GENERIC_EXCEPTION);
            return "<?xml version=\"1.0\" standalone=\"no\"?>\n" +
                    "<DC availability=\"0\" error_code=\"1000\" script_message=\"" + fallbackMsg + "\"/>";
        }
    }

    /**
     * Checks if the last hop's first probe is usable (non-zero latency).
     *
     * @param mid The measurement ID used for logging
     * @param lastHop The last hop in the traceroute
     * @return int array of [availability (0=fail, 1=pass), error_code]
     */
    private static int[] checkLastHopProbeAvailability(String mid, Hop lastHop) {
        try {
            // Only probe 0 is examined; a null or empty probe list, a null probe or a null latency
            // throws here and is reported as a probe parse error instead of propagating.
            Probe lastHopProbe = lastHop.getProbes().get(0);
            // Only a latency of exactly 0.0 fails the check; any other value passes.
            if (lastHopProbe.getLatency().equals(0.0)) {
                EUMLog.log("COMMONDC", mid
                        + " :: ISPResponseBuilder :: last hop probe latency is 0.0 - error=DC_TRACEROUTE_LAST_HOP_ZERO_LATENCY");
                return new int[]{0, Constants.DC_TRACEROUTE_LAST_HOP_ZERO_LATENCY};
            }
            return new int[]{1, 0};
        } catch (Exception e) {
            EUMLog.log("COMMONDC", mid
                    + " :: ISPResponseBuilder :: Exception reading last hop probe - error=DC_TRACEROUTE_PROBE_PARSE_ERROR: "
                    + e.getMessage());
            return new int[]{0, Constants.DC_TRACEROUTE_PROBE_PARSE_ERROR};
        }
    }

    /**
     * Per-node accumulator for the path tables: one instance per distinct IP or timeout key,
     * holding the hop where it was first seen, a probe to read the hostname from, and the positive
     * latencies of every probe slot that landed on it.
     */
    private static final class HopNodeInfo {
        final int hopNumber;
        final boolean timedOut;
        final Probe sampleProbe;
        /**
         * Left non-final because assignProbeIndices sets it after all hops have been collected.
         */
        int probeIndex;
        final List<Double> latencies = new ArrayList<>();

        HopNodeInfo(int hopNumber, boolean timedOut, Probe sampleProbe) {
            this.hopNumber = hopNumber;
            this.timedOut = timedOut;
            this.sampleProbe = sampleProbe;
        }

        /**
         * Averages only the recorded positive latencies, e.g. samples 10.0 and 14.0 give 12.0; a
         * timeout node, or one with no positive samples, reports 0.0.
         */
        double avgLatency() {
            if (latencies.isEmpty()) {
                return 0.0;
            }
            double sum = 0.0;
            for (double v : latencies) {
                sum += v;
            }
            return sum / latencies.size();
        }
    }

    /**
     * Each probe slot gets a path of node keys with one entry per hop, so slotPaths.get(i) is the
     * route seen by the i-th probe across the traceroute.
     */
    private static void buildPathTabularXml(Traceroute traceroute, StringBuilder xml) {
        List<Hop> hops = traceroute.getHops();
        int probeCount = traceroute.getProbeCount();
        // Without a positive probe count no slot paths exist, so neither table is appended.
        if (probeCount <= 0) {
            return;
        }

        List<List<String>> slotPaths = new ArrayList<>(probeCount);
        for (int pi = 0; pi < probeCount; pi++) {
            slotPaths.add(new ArrayList<String>());
        }

        Map<String, HopNodeInfo> nodesByIp = new LinkedHashMap<>();

        // hops is non-null here because a null list forces availability to 0 in buildXmlResponse,
        // which then skips this method.
        for (Hop hop : hops) {
            if (hop.isEmpty()) {
                addTimeoutNode(hop, probeCount, slotPaths, nodesByIp);
                continue;
            }
            addHopNodes(hop, probeCount, slotPaths, nodesByIp);
        }

        // Indices are assigned only after every hop is added, because they depend on the complete
        // insertion order of the map.
        assignProbeIndices(nodesByIp);

        Map<String, Integer> nodeIdByIp = new LinkedHashMap<>();
        // Ids start at 2 because id 1 is reserved for the synthetic source row; ids follow
        // first-seen order, so the first hop's first IP gets 2.
        int nextNodeId = 2;
        for (String ip : nodesByIp.keySet()) {
            nodeIdByIp.put(ip, nextNodeId++);
        }

        // Both tables read the same id map, so SourceNode and TargetNode in link rows match NodeId
        // in node rows.
        appendNodesTabular(xml, nodesByIp, nodeIdByIp);
        appendLinksTabular(xml, slotPaths, nodesByIp, nodeIdByIp);
    }

    private static void addTimeoutNode(Hop hop, int probeCount, List<List<String>> slotPaths,
                                       Map<String, HopNodeInfo> nodesByIp) {
        // A repeated hop number reuses the existing timeout node instead of replacing it.
        String key = TIMEOUT_KEY_PREFIX + hop.getHopNumber();
        if (!nodesByIp.containsKey(key)) {
            nodesByIp.put(key, new HopNodeInfo(hop.getHopNumber(), true, null));
        }
        // Every slot passes through the timeout node, so after deduplication the links into and
        // out of it appear once.
        for (int pi = 0; pi < probeCount; pi++) {
            slotPaths.get(pi).add(key);
        }
    }

    private static void addHopNodes(Hop hop, int probeCount, List<List<String>> slotPaths,
                                    Map<String, HopNodeInfo> nodesByIp) {
        List<Probe> probes = hop.getProbes();
        // A hop whose probes all lack an IP is treated like a timed-out hop.
        String primaryIp = resolvePrimaryIp(probes);
        if (primaryIp == null) {
            addTimeoutNode(hop, probeCount, slotPaths, nodesByIp);
            return;
        }
        // Slots beyond the hop's probe list, and probes without an IP, are attributed to the
        // primary IP, so every slot path gets exactly one entry for this hop.
        for (int pi = 0; pi < probeCount; pi++) {
            Probe probe = (pi < probes.size()) ? probes.get(pi) : null;
            String ipKey = resolveIpKey(probe, primaryIp);
            // An IP already seen at an earlier hop keeps its first hop number and owner probe;
            // later occurrences only add latencies.
            if (!nodesByIp.containsKey(ipKey)) {
                // For a slot that fell back to the primary IP, the owner is the first probe that
                // actually reported that IP, so the hostname comes from a matching probe.
                Probe owner = probeOwnerForIp(probes, probe, ipKey);
                nodesByIp.put(ipKey, new HopNodeInfo(hop.getHopNumber(), false, owner));
            }
            Double latency = (probe != null) ? probe.getLatency() : null;
            // Zero, negative and missing latencies are not recorded, so they cannot pull a node's
            // average down.
            if (latency != null && latency > 0) {
                nodesByIp.get(ipKey).latencies.add(latency);
            }
            slotPaths.get(pi).add(ipKey);
        }
    }

    /**
     * Returns null when the hop has no probe list or no probe with a non-blank IP;
     * buildXmlResponse treats null as no mismatch.
     */
    private static String resolvePrimaryIpFromHop(Hop hop) {
        List<Probe> probes = hop.getProbes();
        if (probes == null) {
            return null;
        }
        return resolvePrimaryIp(probes);
    }

    /**
     * Returns the first non-blank trimmed IP in probe order, e.g. probes reporting blank, A, B
     * give A; null when none has one.
     */
    private static String resolvePrimaryIp(List<Probe> probes) {
        for (Probe probe : probes) {
            String ip = safeIp(probe);
            if (!ip.isEmpty()) {
                return ip;
            }
        }
        return null;
    }

    private static String resolveIpKey(Probe probe, String primaryIp) {
        if (probe != null) {
            String ip = safeIp(probe);
            if (!ip.isEmpty()) {
                return ip;
            }
        }
        return primaryIp;
    }

    /**
     * Turns a missing probe or IP into the empty string and trims whitespace, so callers can test
     * emptiness and compare without null checks.
     */
    private static String safeIp(Probe probe) {
        return (probe != null && probe.getIpAddress() != null) ? probe.getIpAddress().trim() : "";
    }

    /**
     * Prefers the current slot's probe when it reported ipKey itself, otherwise the first probe
     * that did; null when no probe reported that IP.
     */
    private static Probe probeOwnerForIp(List<Probe> probes, Probe current, String ipKey) {
        if (current != null && ipKey.equals(safeIp(current))) {
            return current;
        }
        for (Probe probe : probes) {
            if (ipKey.equals(safeIp(probe))) {
                return probe;
            }
        }
        return null;
    }

    /**
     * Nodes sharing a hop number are numbered 1, 2, 3 in map insertion order, e.g. a hop whose
     * probes reached two different IPs yields ProbeIndex 1 and 2; a node's hop number is the hop
     * where it was first seen.
     */
    private static void assignProbeIndices(Map<String, HopNodeInfo> nodesByIp) {
        Map<Integer, Integer> nextIndexByHop = new HashMap<>();
        for (HopNodeInfo info : nodesByIp.values()) {
            int rank;
            if (nextIndexByHop.containsKey(info.hopNumber)) {
                rank = nextIndexByHop.get(info.hopNumber);
            } else {
                rank = 1;
            }
            info.probeIndex = rank;
            nextIndexByHop.put(info.hopNumber, rank + 1);
        }
    }

    private static void appendNodesTabular(StringBuilder xml, Map<String, HopNodeInfo> nodesByIp,
                                           Map<String, Integer> nodeIdByIp) {
        // The first row is a header naming the columns in the order buildNodeRow writes them.
        xml.append("\n<TABULAR tableName=\"").append(TABLE_NODES).append("\">");
        xml.append("<Row>")
                .append("<Value>NodeId</Value>")
                .append("<Value>HopNumber</Value>")
                .append("<Value>ProbeIndex</Value>")
                .append("<Value>Latency</Value>")
                .append("<Value>IPAddress</Value>")
                .append("<Value>Status</Value>")
                .append("<Value>Hostname</Value>")
                .append("</Row>");

        // The synthetic source row comes first with id 1, hop 0 and latency 0.0, matching the
        // SOURCE_NODE_IP start of every slot path.
        xml.append(buildNodeRow(1, 0, 1, 0.0, SOURCE_NODE_DISPLAY_IP, "up", EMPTY_VALUE));

        for (Map.Entry<String, HopNodeInfo> entry : nodesByIp.entrySet()) {
            HopNodeInfo info = entry.getValue();
            // Timeout nodes show a placeholder IP and status down instead of their internal key.
            String displayIp = info.timedOut ? TIMEOUT_IP_LABEL : entry.getKey();
            String status = info.timedOut ? "down" : "up";
            String hostname = getHostname(info.sampleProbe, entry.getKey());
            xml.append(buildNodeRow(
                    nodeIdByIp.get(entry.getKey()),
                    info.hopNumber,
                    info.probeIndex,
                    info.avgLatency(),
                    displayIp,
                    status,
                    hostname
            ));
        }

        xml.append("</TABULAR>");
    }

    private static void appendLinksTabular(StringBuilder xml, List<List<String>> slotPaths,
                                           Map<String, HopNodeInfo> nodesByIp,
                                           Map<String, Integer> nodeIdByIp) {
        xml.append("\n<TABULAR tableName=\"").append(TABLE_LINKS).append("\">");
        xml.append("<Row>")
                .append("<Value>LinkIndex</Value>")
                .append("<Value>SourceNode</Value>")
                .append("<Value>TargetNode</Value>")
                .append("<Value>Latency</Value>")
                .append("<Value>SourceIP</Value>")
                .append("<Value>TargetIP</Value>")
                .append("</Row>");

        Set<String> emittedEdges = new HashSet<>();
        int linkCounter = 1;

        // Each slot path is walked from the source; a link is emitted only the first time its
        // source-target id pair appears, so slots sharing a route add no duplicate rows.
        for (List<String> path : slotPaths) {
            String prevIp = SOURCE_NODE_IP;
            for (String currIp : path) {
                // Consecutive repeats of one key produce no link, and prevIp stays unchanged.
                if (currIp.equals(prevIp)) {
                    continue; // skip self-loops (repeated same IP at consecutive hops)
                }

                int srcId = SOURCE_NODE_IP.equals(prevIp) ? 1 : nodeIdByIp.get(prevIp);
                int tgtId = nodeIdByIp.get(currIp);
                // Edges are deduplicated with direction kept, so A->B and B->A are both emitted.
                String dedupKey = srcId + "->" + tgtId;

                if (emittedEdges.add(dedupKey)) {
                    String linkIndex = String.valueOf(linkCounter++);
                    String srcDisplay = getDisplayIp(prevIp, nodesByIp);
                    String tgtDisplay = getDisplayIp(currIp, nodesByIp);

                    // Calculate link delay as difference in latency between nodes.
                    // The source node is defined at 0.0 latency, giving the link
                    // from the source the full latency of the first node.
                    double srcLatency = SOURCE_NODE_IP.equals(prevIp) ? 0.0 : nodesByIp.get(prevIp).avgLatency();
                    double tgtLatency = nodesByIp.get(currIp).avgLatency();
                    // Link delay is clamped at zero, e.g. node averages 12.0 then 9.5 give 0.0
                    // rather than -2.5.
                    double linkDelay = Math.max(0.0, tgtLatency - srcLatency);

                    xml.append(buildLinkRow(linkIndex, srcId, tgtId,
                            srcDisplay, tgtDisplay, linkDelay));
                }
                // prevIp advances after every step that is not a self-loop, whether or not that
                // link was new.
                prevIp = currIp;
            }
        }

        xml.append("</TABULAR>");
    }

    private static String getDisplayIp(String ipKey, Map<String, HopNodeInfo> nodesByIp) {
        if (SOURCE_NODE_IP.equals(ipKey)) {
            return SOURCE_NODE_DISPLAY_IP;
        }
        HopNodeInfo info = nodesByIp.get(ipKey);
        if (info != null && info.timedOut) {
            return TIMEOUT_IP_LABEL;
        }
        return ipKey;
    }

    private static String getHostname(Probe probe, String nodeIp) {
        if (probe != null && probe.getHostName() != null && !probe.getHostName().isEmpty()) {
            // A hostname equal to the node key is shown as the dash marker instead of repeating
            // the IP.
            return probe.getHostName().equals(nodeIp) ? EMPTY_VALUE : probe.getHostName();
        }
        return EMPTY_VALUE;
    }

    private static String buildNodeRow(int nodeId, int hopNumber, int probeIndex, double latency,
                                       String ip, String status, String hostname) {
        // Latency is written in Java's default double format, e.g. 12.0; text cells go through
        // escapeXmlValue.
        return "<Row>" +
                "<Value>" + nodeId + "</Value>" +
                "<Value>" + hopNumber + "</Value>" +
                "<Value>" + probeIndex + "</Value>" +
                "<Value>" + latency + "</Value>" +
                "<Value>" + escapeXmlValue(ip) + "</Value>" +
                "<Value>" + escapeXmlValue(status) + "</Value>" +
                "<Value>" + escapeXmlValue(hostname) + "</Value>" +
                "</Row>";
    }

    private static String buildLinkRow(String linkIndex, int srcId, int tgtId,
                                       String srcIp, String tgtIp, double latency) {
        return "<Row>" +
                "<Value>" + linkIndex + "</Value>" +
                "<Value>" + srcId + "</Value>" +
                "<Value>" + tgtId + "</Value>" +
                "<Value>" + latency + "</Value>" +
                "<Value>" + escapeXmlValue(srcIp) + "</Value>" +
                "<Value>" + escapeXmlValue(tgtIp) + "</Value>" +
                "</Row>";
    }

    /**
     * Null or empty cells become the dash marker, so every Value element carries text.
     */
    private static String escapeXmlValue(String value) {
        if (value == null || value.isEmpty()) {
            return EMPTY_VALUE;
        }
        return Util.escapeXML(value);
    }
}
