/*
 * Turns tracetcp-style text into a Traceroute. The first line is read as a header for the
 * destination IPv4 address. Each later line is tried in turn as a 'Destination Reached' line, a
 * hop with three timings and an address, or an all-'*' timeout, and the 'Trace Complete.' line
 * ends the scan. A line that throws is logged and skipped. The result is null unless a Destination
 * Reached line was seen.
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

public class TracetcpOutputParser implements AbstractTracerouteOutputParser {

    private static final String LOG_MODULE = "COMMONDC";
    private static final String NEWLINE="\n";
    private static final String BR_TAG="<BR>";
    private static final String IPV4 = "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
    /**
     * matches() is used on this pattern, so the whole trimmed first line must fit; group 1 holds
     * the target IPv4 address.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("Tracing\\sroute\\sto\\s("+IPV4+")\\s(?:\\[(.+)\\]\\son\\sport(?:.+)|.+)", Pattern.CASE_INSENSITIVE);
    /**
     * Groups 2 to 4 hold the three timings, each null when that probe printed '*'; group 5 is the
     * IPv4 address and group 6 is the optional bracketed name.
     */
    private static final Pattern HOP_PATTERN = Pattern.compile("([0-9]+)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}(?:([0-9]+)\\sms|\\*)\\s{1,}("+IPV4+")(?:$|(?:\\s{1,}\\[(.+)\\]))");
    /**
     * A tab must separate the step number from 'Destination'; group 2 is the connect time in ms
     * and group 3 is the reached IPv4 address.
     */
    private static final Pattern DESTINATION_PATTERN = Pattern.compile("([0-9]+)\\tDestination\\sReached\\sin\\s([0-9]+)\\sms\\.\\sConnection\\sestablished\\sto\\s("+IPV4+")");
    private static final Pattern REQTIMEOUT_PATTERN = Pattern.compile("^([0-9]+)\\s{1,}\\*\\s{1,}\\*\\s{1,}\\*");

    private final String rawOutput;

    public TracetcpOutputParser(String rawOutput) {
        this.rawOutput = rawOutput;
    }

    @Override
    public Traceroute constructTraceRoute() {
        if (rawOutput == null || rawOutput.trim().isEmpty()) {
            EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: raw output is null/empty — returning null");
            return null;
        }
        Traceroute traceroute = new Traceroute();
        ArrayList<Hop> hops=new ArrayList<>();
        String[] lines = rawOutput.split("\\r?\\n");
        boolean destinationReached = false;
        EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: starting parse, totalLines="+lines.length);
        // Only the first line is tried as a header; if it does not match, the destination IP stays
        // unset but hop parsing still runs.
        String firstLine = lines[0].trim();
        Matcher headerMatcher = HEADER_PATTERN.matcher(firstLine);
        if(headerMatcher.matches()) {
            traceroute.setDestinationIP(headerMatcher.group(1));
            EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: destinationIP="+headerMatcher.group(1));
        } else {
            EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: header pattern did not match firstLine=["+firstLine+"]");
        }
        for (int i = 1; i < lines.length; i++) {
            try {
                String line = lines[i].trim();
                // Removing '<' turns '<1 ms' into '1 ms' so the digit-only timing groups can match
                // it.
                line = line.replaceAll("\\<","");
                if(line.equals("Trace Complete.")) {
                    break;
                }
                Matcher destMatcher = DESTINATION_PATTERN.matcher(line);
                // The destination line becomes its own non-timeout hop with one probe carrying the
                // address and connect time, with no hostname.
                if (destMatcher.find()) {
                    destinationReached = true;
                    double rtt = parseRtt(destMatcher.group(2));
                    String destIP = destMatcher.group(3);
                    ArrayList<Probe> probes=new ArrayList<>();
                    probes.add(new Probe(destIP, null, rtt,0,null));
                    // The hop number here is the step number read from the line.
                    hops.add(new Hop(Integer.parseInt(destMatcher.group(1)), false, probes));
                    continue;
                }
                Matcher hopMatcher = HOP_PATTERN.matcher(line);
                if (hopMatcher.find()) {
                    int hopNumber = Integer.parseInt(hopMatcher.group(1));
                    String rtt1Str = hopMatcher.group(2);
                    String rtt2Str = hopMatcher.group(3);
                    String rtt3Str = hopMatcher.group(4);
                    String hopIP = hopMatcher.group(5);
                    String dnsName = hopMatcher.group(6);
                    ArrayList<Probe> probes=new ArrayList<>();
                    // Only the first probe gets the address and name; the other two carry just
                    // their timing. parseRtt maps a '*' (null group) to 0.0.
                    probes.add(new Probe(hopIP,dnsName,parseRtt(rtt1Str),0,null));
                    probes.add(new Probe(null,null,parseRtt(rtt2Str),0,null));
                    probes.add(new Probe(null,null,parseRtt(rtt3Str),0,null));
                    hops.add(new Hop(hopNumber,false,probes));
                }else{
                    // This is reached only when HOP_PATTERN fails, which is the case for an
                    // all-'*' line because that pattern needs an address.
                    Matcher timedOutMatcher = REQTIMEOUT_PATTERN.matcher(line);
                    if(timedOutMatcher.find()) {
                        int hopNumber = Integer.parseInt(timedOutMatcher.group(1));

                        hops.add(new Hop(hopNumber,true,new ArrayList<>()));
                    }
                }


            } catch (Exception ex) {
                EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: error parsing line ["+lines[i]+"]: "+Util.getStackTrace(ex));
            }
        }
        // Hops parsed so far are discarded when no Destination Reached line appeared.
        if (!destinationReached) {
            EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: TCP destination not reached — target port may be blocked; parsedHopsSoFar="+hops.size()+"; returning null");
            return null;
        }
        // Only \n is replaced, so any \r from CRLF input is kept before each <BR>.
        String sanitized = rawOutput.replaceAll("\n","<BR>");
        traceroute.setRawTraceOutput(Util.escapeXML(sanitized));
        traceroute.setHops(hops);
        EUMLog.log(LOG_MODULE,"TracetcpOutputParser :: constructTraceRoute :: parsed hops="+hops.size()+", destinationIP="+traceroute.getDestinationIP()+", destinationReached=true");
        return traceroute;
    }

    /**
     * Returns 0.0 for null, '*' or any token that does not parse. An 'ms' suffix is stripped after
     * lowercasing, so '12 MS' gives 12.0.
     */
    private double parseRtt(String rttToken) {
        if (rttToken == null || rttToken.equals("*")) return 0.0;
        try {
            String val = rttToken.toLowerCase().replace("ms", "").trim();
            return Double.parseDouble(val);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
