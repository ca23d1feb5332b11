/*
 * Turns nmap's text output into a Traceroute with one single-probe Hop per hop number, in the
 * order the lines appear. It scans line by line with a flag. The scan-report line sets the
 * destination wherever it appears, a line starting with TRACEROUTE turns hop parsing on, and a
 * blank line or "Nmap done" turns it off. Each line is parsed inside its own try, so a malformed
 * line is logged and skipped without ending the parse.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the TRACEROUTE section of "nmap --traceroute -sU -n" output (Windows UDP traceroute).
 * The destination comes from the "Nmap scan report for" line; each hop line is
 * "N  RTT ms  ADDRESS", and "N  ..." or "N  ... M" marks hops N (to M) that gave no answer.
 * Returns null when the output holds no hop line.
 */
public class NmapOutputParser implements AbstractTracerouteOutputParser {

    private static final String LOG_MODULE = "COMMONDC";
    private static final Pattern REPORT_PATTERN = Pattern.compile("^Nmap scan report for (\\S+)(?: \\((\\S+)\\))?");
    private static final Pattern HOP_PATTERN = Pattern.compile("^(\\d+)\\s+(\\d+(?:\\.\\d+)?) ms\\s+(\\S+)(?: \\((\\S+)\\))?");
    private static final Pattern TIMEOUT_PATTERN = Pattern.compile("^(\\d+)\\s+\\.\\.\\.(?:\\s+(\\d+))?\\s*$");

    private final String rawNmapOutput;

    public NmapOutputParser(String rawNmapOutput) {
        this.rawNmapOutput = rawNmapOutput;
    }

    @Override
    public Traceroute constructTraceRoute() {
        // Null or all-blank output is rejected before any parsing.
        if (rawNmapOutput == null || rawNmapOutput.trim().isEmpty()) {
            EUMLog.log(LOG_MODULE, "NmapOutputParser :: constructTraceRoute :: raw output is null/empty — returning null");
            return null;
        }
        Traceroute traceroute = new Traceroute();
        // nmap sends one probe per hop.
        traceroute.setProbeCount(1);
        ArrayList<Hop> hops = new ArrayList<>();
        boolean inTraceroute = false;
        // Splitting on an optional \r handles Windows line ends, and trimming lets the ^-anchored
        // patterns match indented lines.
        for (String line : rawNmapOutput.split("\\r?\\n")) {
            line = line.trim();
            try {
                Matcher report = REPORT_PATTERN.matcher(line);
                // Checked before the section flag, so the destination is read anywhere in the
                // output; a later report line overwrites an earlier one.
                if (report.find()) {
                    traceroute.setDestinationIP(report.group(2) != null ? report.group(2) : report.group(1));
                    continue;
                }
                if (line.startsWith("TRACEROUTE")) {
                    inTraceroute = true;
                    continue;
                }
                if (!inTraceroute) {
                    continue;
                }
                Matcher hop = HOP_PATTERN.matcher(line);
                if (hop.find()) {
                    String ip = hop.group(4) != null ? hop.group(4) : hop.group(3);
                    // A host name is kept only when the address came in parentheses; otherwise the
                    // single token is the IP.
                    String host = hop.group(4) != null ? hop.group(3) : null;
                    ArrayList<Probe> probes = new ArrayList<>();
                    probes.add(new Probe(ip, host, Double.parseDouble(hop.group(2)), 0, null));
                    hops.add(new Hop(Integer.parseInt(hop.group(1)), false, probes));
                    continue;
                }
                Matcher timeout = TIMEOUT_PATTERN.matcher(line);
                if (timeout.find()) {
                    int from = Integer.parseInt(timeout.group(1));
                    // With no upper bound the range is just hop N; "5  ... 7" adds empty hops 5, 6
                    // and 7.
                    int to = timeout.group(2) != null ? Integer.parseInt(timeout.group(2)) : from;
                    for (int n = from; n <= to; n++) {
                        hops.add(new Hop(n, true, new ArrayList<>()));
                    }
                    continue;
                }
                // Other unmatched lines are ignored and leave the section open.
                if (line.isEmpty() || line.startsWith("Nmap done")) {
                    inTraceroute = false;
                }
            } catch (Exception e) {
                EUMLog.log(LOG_MODULE, "NmapOutputParser :: constructTraceRoute :: error parsing line [" + line + "]: " + Util.getStackTrace(e));
            }
        }
        // A destination alone is not enough; without at least one hop the result is null.
        if (hops.isEmpty()) {
            EUMLog.log(LOG_MODULE, "NmapOutputParser :: constructTraceRoute :: no TRACEROUTE hops found — returning null");
            return null;
        }
        traceroute.setRawTraceOutput(Util.escapeXML(rawNmapOutput.replaceAll("\n", "<BR>")));
        traceroute.setHops(hops);
        EUMLog.log(LOG_MODULE, "NmapOutputParser :: constructTraceRoute :: parsed hops=" + hops.size() + ", destinationIP=" + traceroute.getDestinationIP());
        return traceroute;
    }
}
