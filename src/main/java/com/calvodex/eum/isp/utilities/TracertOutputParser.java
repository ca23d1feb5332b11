/*
 * Turns the text of a route trace (a 'Tracing route to' header, numbered hop lines and a 'Trace
 * complete.' footer) into a Traceroute of Hop and Probe objects. constructTraceRoute first calls
 * parseRawOutput, which reads the text into a JSONObject holding the target IP and a hops array,
 * and then converts that JSON into model objects. How the header is read depends on the JVM's
 * default locale: English uses the 'Tracing route to' patterns, and any other language scans the
 * first non-empty line for an address. parseRawOutput also rewrites traceRouteOutput with
 * normalized line breaks, and constructTraceRoute reads that field afterwards to build the raw
 * output.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TracertOutputParser implements AbstractTracerouteOutputParser {

    private static final String LOG_MODULE = "COMMONDC";

    private static final String TARGET_IP = "target_ip";
    private static final String HOP_NUMBER = "hop_number";
    private static final String LATENCY_MS = "latency_ms";
    private static final String HOSTNAME = "hostname";
    private static final String IP_ADDRESS = "ip_address";
    private static final String STATUS = "status";
    private static final String HOPS = "hops";
    private static final String ASTERISK = "*";
    private static final String STATUS_OK = "OK";
    private static final String STATUS_TIMEOUT = "TIMEOUT";
    private static final String NEWLINE = "\n";
    private static final String BR_TAG = "<BR>";

    private static final Pattern HEADER_EN_WITH_HOST =
            Pattern.compile("^Tracing route to (.+?) \\[([^\\]]+)\\]", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEADER_EN_IP_ONLY =
            Pattern.compile("^Tracing route to ([^\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FOOTER_EN =
            Pattern.compile("Trace complete.");

    private static final String IPV4 = "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
    private static final String IPV6 = "[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}";
    private static final Pattern HEADER_NON_EN_IPV4 = Pattern.compile("\\b(" + IPV4 + ")\\b");
    private static final Pattern HEADER_NON_EN_IPV6 = Pattern.compile("\\[(" + IPV6 + ")\\]");
    /**
     * Not final because parseRawOutput replaces it with the lines rejoined by plain \n, so a CRLF
     * input ends up with LF only.
     */
    private String traceRouteOutput;
    /**
     * Used only when the output itself yields no target IP; null means there is no fallback.
     */
    private final String fallbackDestIP;

    public TracertOutputParser(String traceRouteOutputString, String fallbackDestIP) {
        this.traceRouteOutput = traceRouteOutputString;
        this.fallbackDestIP = fallbackDestIP;
    }

    @Override
    public Traceroute constructTraceRoute() {
        // Only null and the exact empty string stop here; whitespace-only text goes on to parsing,
        // and unless a fallback IP is set it then fails the TARGET_IP check.
        if (traceRouteOutput == null || traceRouteOutput.equals("")) {
            EUMLog.log(LOG_MODULE,"TracertOutputParser :: constructTraceRoute :: raw output is null/empty — returning null");
            return null;
        }
        Traceroute traceroute = new Traceroute();
        ArrayList<Hop> hops = new ArrayList<Hop>();

        try {
            JSONObject root = parseRawOutput();
            if (root == null) {
                EUMLog.log(LOG_MODULE,"TracertOutputParser :: constructTraceRoute :: parseRawOutput returned null — returning null");
                return null;
            }
            // A missing TARGET_IP means neither the header nor fallbackDestIP supplied one.
            if (!root.has(TARGET_IP)) {
                EUMLog.log(LOG_MODULE,"TracertOutputParser :: constructTraceRoute :: header had no TARGET_IP and no fallback — returning null");
                return null;
            }

            traceroute.setDestinationIP(root.getString(TARGET_IP));

            // parseRawOutput always puts HOPS before it returns a non-null root, so this key is
            // present here.
            JSONArray jsonHops = (JSONArray) root.get(HOPS);

            EUMLog.log(LOG_MODULE,"TracertOutputParser :: constructTraceRoute :: destinationIP="+traceroute.getDestinationIP()+", rawHopCount="+jsonHops.length());

            int timeoutHops = 0;
            for (int i = 0; i < jsonHops.length(); i++) {
                JSONObject jsonHop = jsonHops.getJSONObject(i);
                ArrayList<Probe> probes = new ArrayList<Probe>();
                // Timeout hops in the JSON have no latency_ms, hostname or ip_address keys, so
                // they must be branched off before those getString calls, which would throw.
                if (jsonHop.getString(STATUS).equals(STATUS_TIMEOUT)) {
                    hops.add(new Hop(jsonHop.getInt(HOP_NUMBER), true, new ArrayList<>()));
                    timeoutHops++;
                } else {
                    JSONArray latencyArr = jsonHop.getJSONArray(LATENCY_MS);

                    String hopIP = jsonHop.getString(IP_ADDRESS);
                    String hopHost = jsonHop.getString(HOSTNAME);

                    // Up to three probes per hop, each carrying the hop's IP and host. The
                    // latencies are stored as strings and getDouble converts them; a '*' was
                    // stored as "0". For example, ["12","0","14"] gives probes of 12.0, 0.0 and
                    // 14.0 ms.
                    for (int p = 0; p < latencyArr.length() && p < 3; p++) {
                        probes.add(new Probe(hopIP, hopHost, latencyArr.getDouble(p), 0, null));
                    }
                    hops.add(new Hop(jsonHop.getInt(HOP_NUMBER), false, probes));
                }

            }
            // At this point traceRouteOutput holds the LF-joined lines from parseRawOutput, so
            // every line break becomes <BR> with no stray \r, and the XML escaping is applied
            // after that replacement.
            String dcResponse = traceRouteOutput;
            dcResponse = dcResponse.replaceAll("\n", "<BR>");
            traceroute.setRawTraceOutput(Util.escapeXML(dcResponse));
            traceroute.setHops(hops);
            EUMLog.log(LOG_MODULE,"TracertOutputParser :: constructTraceRoute :: parsed hops="+hops.size()+" (timeoutHops="+timeoutHops+")");
            return traceroute;
        } catch (Exception ex) {
            EUMLog.log(LOG_MODULE, "TracertOutputParser :: constructTraceRoute :: Exception while building Traceroute object: " + Util.getStackTrace(ex));
            return null;
        }
    }

    private JSONObject parseRawOutput() {

        try {

            JSONObject root = new JSONObject();
            JSONArray hops = new JSONArray();

            // Splitting on \r?\n handles both LF and CRLF output.
            String[] lines = traceRouteOutput.split("\\r?\\n");

            // The language comes from the JVM locale, not from the text. Output in another
            // language read on an English JVM finds no header and falls back to fallbackDestIP.
            boolean isEnglish = "en".equalsIgnoreCase(Locale.getDefault().getLanguage());

            if (!isEnglish) {
                for (String headerLine : lines) {
                    if (!headerLine.trim().isEmpty()) {
                        String extractedIP = extractTargetIPFromNonEnglishHeader(headerLine);
                        if (extractedIP != null) {
                            root.put(TARGET_IP, extractedIP);
                        }
                        // The loop stops at the first non-empty line even when no IP was found in
                        // it.
                        break; // only first non-empty line treated as header
                    }
                }
            }

            // Pass 2 — parse hops
            for (int idx = 0; idx < lines.length; idx++) {
                String line = lines[idx];

                // English: detect header / footer
                if (isEnglish) {
                    Matcher m = HEADER_EN_WITH_HOST.matcher(line);
                    if (m.find()) {
                        root.put(TARGET_IP, m.group(2));
                        continue;
                    }
                    // This has no continue, so the line also goes through the footer and
                    // hop-number checks. It is then skipped because it does not start with a
                    // digit.
                    m = HEADER_EN_IP_ONLY.matcher(line);
                    if (m.find()) {
                        root.put(TARGET_IP, m.group(1));
                    }
                    // The footer line is consumed here so it is never tried as a hop.
                    m = FOOTER_EN.matcher(line);
                    if (m.find()) {
                        root.put(STATUS, STATUS_OK);
                        continue;
                    }
                }

                // Skip blank lines and non-hop lines (locale-independent)
                if (line.trim().isEmpty()) continue;
                // Any line whose first non-space characters are digits counts as a hop line; that
                // leading number becomes hop_number.
                Matcher hopMatcher = Pattern.compile("^\\s*(\\d+)").matcher(line);
                String hopNum = hopMatcher.find() ? hopMatcher.group(1) : null;
                if (hopNum == null) continue;

                // ---- Extract hostname + IP ----
                String[] hostAndIp = extractHostAndIp(line);
                String hostname = hostAndIp[0];
                String ip = hostAndIp[1];

                // No address anywhere on the line, e.g. '4  *  *  *  Request timed out.', marks
                // the hop as timed out and its latencies are ignored.
                if (ip == null) {
                    // Timed out hop
                    JSONObject hop = new JSONObject();
                    hop.put(HOP_NUMBER, Integer.parseInt(hopNum));
                    hop.put(STATUS, STATUS_TIMEOUT);
                    hops.put(hop);
                    continue;
                }

                JSONObject hop = new JSONObject();
                hop.put(HOP_NUMBER, Integer.parseInt(hopNum));

                // ---- Extract up to 3 latencies ----
                List<String> latencies = extractHopLatencies(line);
                // Latencies stay as strings in the JSON and are converted to doubles later, in
                // constructTraceRoute.
                hop.put(LATENCY_MS, new JSONArray(latencies));
                hop.put(HOSTNAME, hostname);
                hop.put(IP_ADDRESS, ip);
                hop.put(STATUS, STATUS_OK);
                hops.put(hop);
            }

            // An address found in the header always wins; the fallback fills the gap only when
            // nothing was matched.
            if (!root.has(TARGET_IP) && fallbackDestIP != null) {
                root.put(TARGET_IP, fallbackDestIP);
                EUMLog.log(LOG_MODULE, "TracertOutputParser :: parseRawOutput :: TARGET_IP not found in output — using fallbackDestIP=" + fallbackDestIP);
            }

            root.put(HOPS, hops);
            // String.split drops trailing empty strings, so trailing blank lines are gone from the
            // rebuilt text.
            traceRouteOutput = String.join(NEWLINE, lines);
            return root;

        } catch (Exception ex) {

            EUMLog.log(LOG_MODULE, "TracertOutputParser :: parseRawOutput :: Exception while parsing the tracert command output: " + Util.getStackTrace(ex));
            EUMLog.log(LOG_MODULE, "TracertOutputParser :: parseRawOutput :: returning null due to exception during header/hop parsing");
            return null;

        }
    }

    /**
     * IPv4 is tried first and the first address on the line wins; an IPv6 address counts only when
     * it is written in square brackets.
     */
    private String extractTargetIPFromNonEnglishHeader(String headerLine) {
        Matcher v4 = HEADER_NON_EN_IPV4.matcher(headerLine);
        if (v4.find()) {
            EUMLog.log(LOG_MODULE, "TracertOutputParser :: extractTargetIPFromNonEnglishHeader :: matched IPv4=" + v4.group(1));
            return v4.group(1);
        }

        Matcher v6 = HEADER_NON_EN_IPV6.matcher(headerLine);
        if (v6.find()) {
            EUMLog.log(LOG_MODULE, "TracertOutputParser :: extractTargetIPFromNonEnglishHeader :: matched IPv6=" + v6.group(1));
            return v6.group(1);
        }
        EUMLog.log(LOG_MODULE, "TracertOutputParser :: extractTargetIPFromNonEnglishHeader :: no IPv4 or IPv6 found — will use fallbackDestIP");
        return null;
    }

    private String[] extractHostAndIp(String line) {
        String hostname = null;
        String ip = null;

        String ipv4Regex = "((?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3})";
        String ipv6Regex = "([0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}(?:%[\\w]+)?)";
        // Any colon on the line switches to the IPv6 form, which also accepts a %zone suffix after
        // the address.
        String ipRegex = line.contains(":") ? ipv6Regex : ipv4Regex;

        // Try hostname + IP first
        Pattern hostIpPattern = Pattern.compile("([\\w\\-\\.]+)\\s*\\[" + ipRegex + "\\]");
        Matcher hostIpMatcher = hostIpPattern.matcher(line);
        if (hostIpMatcher.find()) {
            hostname = hostIpMatcher.group(1);
            ip = hostIpMatcher.group(2);
        } else {
            // Fallback: just IP
            Matcher ipOnlyMatcher = Pattern.compile(ipRegex).matcher(line);
            if (ipOnlyMatcher.find()) {
                ip = ipOnlyMatcher.group();
                hostname = ip;
            }
        }

        // Both entries are null when no address is found; the caller reads a null IP as a timeout.
        return new String[]{hostname, ip};
    }

    private List<String> extractHopLatencies(String line) {
        List<String> latencies = new ArrayList<>();
        // Matches either a number followed by 'ms' or a lone '*'. '<1 ms' yields "1" because the
        // '<' is not part of the number.
        Matcher latencyMatcher = Pattern.compile("(\\d+(\\.\\d+)?)\\s*ms|\\*").matcher(line);
        // Values keep their order on the line and collection stops after three.
        while (latencyMatcher.find() && latencies.size() < 3) {
            if (latencyMatcher.group().equals("*")) {
                // A lost probe is recorded as "0" so it still takes up its position.
                latencies.add("0");
            } else if (latencyMatcher.group(1) != null) {
                latencies.add(latencyMatcher.group(1));
            }
        }
        return latencies;
    }


}
