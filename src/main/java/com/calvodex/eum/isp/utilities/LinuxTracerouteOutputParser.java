/*
 * Turns the text printed by a Unix traceroute run into a Traceroute model holding the destination
 * IP, an MTU, the hop list and a display copy of the raw output. constructTraceRoute splits the
 * text into lines, sends the first line to parseHeaderLine and each later line to parseHop.
 * parseHop cuts a line into per-probe pieces at every " ms" and passes each piece to buildProbe
 * and its extract helpers. The header parser and parseHop write straight into the shared
 * Traceroute while lines are read, and the raw string field is rewritten into its display form
 * only after every line has been parsed.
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

public class LinuxTracerouteOutputParser implements AbstractTracerouteOutputParser {
	private static final String NEWLINE = "\n";
	private static final char OPENING_BRACE = '(';
	private static final char CLOSING_BRACE = ')';
	private static final String EMPTY_STRING = "";
	private static final String EMPTY_HOP = "* * *";
	private static final String MTU_KEY = "f=";
	private static final String MILLISECONDS_KEY = " ms";
	private static final String SPACE_STRING = " ";
	private static final String STAR = "*";
	private static final String BACK_HOP_STARTING_PATTERN = "'-";
	private static final String BACK_HOP_ENDING_PATTERN = "' ";
	private static final String MPLS_STARTING_PATTERN = "<mpls:";
	private static final char MPLS_CLOSING_BRACE =  '>';
	private static final String BR_TAG = "<BR>";
	private static final String IPV4 = "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
	private static final String IPV6 = "[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}";
	/**
	 * Both patterns start with ^, so they match an address only at the very start of a probe
	 * piece, which is where it sits when the piece has no brace pair.
	 */
	private static final Pattern IPV4_PATTERN = Pattern.compile("^(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}");
	private static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}");
	private final String module = "COMMONDC";
	/**
	 * Raw input text; constructTraceRoute overwrites it with the display form that it stores on
	 * the result.
	 */
	private String traceRouteOutputString;

	public LinuxTracerouteOutputParser(final String traceRouteOutputString) {
		this.traceRouteOutputString = traceRouteOutputString;
	}

	@Override
	public Traceroute constructTraceRoute() {
		final Traceroute traceroute = new Traceroute();
		final ArrayList<Hop> hops = new ArrayList<Hop>();
		// Null or empty input gives a null result rather than an empty Traceroute, so callers must
		// check for null.
		if (traceRouteOutputString == null || traceRouteOutputString.equals(EMPTY_STRING)) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: raw output is null/empty — returning null");
			return null;
		}
		final String[] lines = traceRouteOutputString.split(NEWLINE);
		EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: starting parse, totalLines=" + lines.length);
		// The loop index doubles as the hop number passed to parseHop, so hop 1 is the second line
		// of the output.
		for (int i = 0; i < lines.length; i++) {
			try {
				String currentLine = lines[i];
				if (i == 0) {
					parseHeaderLine(currentLine,traceroute);
				} else {
					final Hop hop = parseHop(i, currentLine,traceroute);
					hops.add(hop);
				}
			} catch (Exception e) {
				EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: Exception parsing line " + i + " [" + lines[i] + "] : " + Util.getStackTrace(e));
			}
		}
		if (traceRouteOutputString != null) {
			// Newlines become "<BR>" before XML escaping, so the stored raw output is one line.
			traceRouteOutputString = traceRouteOutputString.replaceAll(NEWLINE, BR_TAG);
		} else {
			traceRouteOutputString = EMPTY_STRING;
		}
		traceRouteOutputString = Util.escapeXML(traceRouteOutputString);
		traceroute.setRawTraceOutput(traceRouteOutputString);
		traceroute.setHops(hops);
		EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: parsed hops=" + hops.size()
			+ ", destinationIP=" + traceroute.getDestinationIP() + ", mtu=" + traceroute.getMtu());
		return traceroute;
	}
	
	private Hop parseHop(int index, String currentLine,Traceroute traceroute) {
		Boolean isEmptyHop = false;
		final ArrayList<Probe> probes = new ArrayList<Probe>();
		String lineNumberRemoved = currentLine.replaceFirst((index) +EMPTY_STRING, EMPTY_STRING).trim();
		// Only a line that reads exactly "* * *" becomes an empty hop; a line of three stars with
		// other text still goes through probe parsing and yields star probes.
		if(!lineNumberRemoved.equals(EMPTY_HOP)) {
			if(lineNumberRemoved.contains(MTU_KEY)) {
				int mtuIndex = lineNumberRemoved.indexOf(MTU_KEY);
				// Takes "F=" and the digits up to the next space, e.g. "F=1500" gives 1500 and
				// "F=65536" gives 65536.
				String mtuValue = lineNumberRemoved.substring(mtuIndex).split(SPACE_STRING)[0];
				String mtuValueasString = mtuValue.replaceAll(MTU_KEY, EMPTY_STRING);
				long mtu = Long.parseLong(mtuValueasString);
				// Each hop line holding the key overwrites the MTU, so the last such line wins.
				traceroute.setMtu(mtu);
				// The MTU token is removed so it does not end up inside a probe piece or get read
				// as a host name or latency.
				lineNumberRemoved = lineNumberRemoved.replaceAll(mtuValue, EMPTY_STRING);
			}
			String[] hopProbes = lineNumberRemoved.split(MILLISECONDS_KEY);	
			Probe lastResponder = null;
			for(int i=0;i<hopProbes.length;i++) {
				String currentHopProbeCheck = hopProbes[i].trim();
				if(currentHopProbeCheck.isEmpty()) {
					EUMLog.log(module, "LinuxTracerouteOutputParser :: parseHop :: Probe not found in the hop :: " + currentLine);
					continue;
				}
				Probe probe = buildProbe(currentHopProbeCheck);
				// A latency-only piece belongs to the last responder seen on this hop
				if (!STAR.equals(currentHopProbeCheck) && probe.getIpAddress() == null && probe.getHostName() == null && lastResponder != null) {
					probe = new Probe(lastResponder.getIpAddress(), lastResponder.getHostName(), extractLatency(currentHopProbeCheck),
							extractBackHops(currentHopProbeCheck), extractMplsInfo(currentHopProbeCheck));
				}
				// Skip truly invalid probes: not a timeout (*) and no usable IP/host
				if (!STAR.equals(currentHopProbeCheck) && probe.getIpAddress() == null && probe.getHostName() == null) {
					EUMLog.log(module, "LinuxTracerouteOutputParser :: parseHop :: Probe parse failed, skipping :: " + currentHopProbeCheck);
					continue;
				}
				// Star probes never become the last responder, so a later latency-only piece after
				// a star still takes the address seen before it.
				if (probe.getIpAddress() != null || probe.getHostName() != null) {
					lastResponder = probe;
				}
				// Star pieces are kept as probes with null IP and host and latency 0.0, so the hop
				// keeps a record of each timeout.
				probes.add(probe);
			 }
		}else {
			isEmptyHop = true;
		}
		// isEmptyHop stays false for any line that was not exactly "* * *", even when no probe was
		// added.
		return new Hop(index, isEmptyHop, probes);
	}

	private void parseHeaderLine(final String line, Traceroute traceroute) {
		int openIdx = line.indexOf(OPENING_BRACE);
		int closeIdx = line.indexOf(CLOSING_BRACE);
		if(openIdx == -1 || closeIdx == -1) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: header line missing destination braces, line=[" + line + "]");
			return;
		}
		String destinationIP = line.substring(openIdx + 1, closeIdx);
		traceroute.setDestinationIP(destinationIP);
		EUMLog.log(module, "LinuxTracerouteOutputParser :: constructTraceRoute :: destinationIP=" + destinationIP);
	}
	
	/**
	 * Each helper catches its own errors and falls back to null or zero, so a malformed piece
	 * still yields a Probe whose fields show what could be read.
	 */
	private Probe buildProbe(String currentHopProbe) {
		String probeIP = extractProbeIP(currentHopProbe);
		String probeHostName = extractHostName(currentHopProbe);
		int backHops = extractBackHops(currentHopProbe);
		Double probeLatency = extractLatency(currentHopProbe);
		String mplsInfo = extractMplsInfo(currentHopProbe);
		return new Probe(probeIP, probeHostName, probeLatency, backHops, mplsInfo);
	}
	
	private String extractProbeIP(String currentHopProbe) {
		try {
			int openingBraceIndex = currentHopProbe.indexOf(OPENING_BRACE);
			int closingBraceIndex = currentHopProbe.indexOf(CLOSING_BRACE);		
			// The brace path is taken only when both braces exist and ")" comes after "(";
			// otherwise an address is looked for at the start of the piece, IPv4 before IPv6.
			if(openingBraceIndex  == -1 || ( closingBraceIndex  == -1 || closingBraceIndex <= openingBraceIndex)) {
				Matcher ipv4Matcher = IPV4_PATTERN.matcher(currentHopProbe);
				if(ipv4Matcher.find())
				{
					return ipv4Matcher.group();
				}
				Matcher ipv6Matcher = IPV6_PATTERN.matcher(currentHopProbe);
				if(ipv6Matcher.find())
					return ipv6Matcher.group();
				return null;
			}
			// IP lies inside the open and close brace
			return currentHopProbe.substring(openingBraceIndex + 1,closingBraceIndex);
		} catch(Exception e) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: extractProbeIP :: Exception : " + currentHopProbe);
		}
		return null;
	}
	
	private String extractHostName(String currentHopProbe) {
		try {
			int hostNameindex = currentHopProbe.indexOf(SPACE_STRING);
			if(hostNameindex == -1)
				return null;
			String hopHostName = currentHopProbe.substring(0, hostNameindex);
			if(hopHostName.equals(STAR)) {
				return null;
			}
			return hopHostName;
		} catch(Exception e) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: extractHostName :: Exception : " + currentHopProbe);
			return null;
		}
	
	}

	private int extractBackHops(String currentHopProbe) {
		try {
			int openbackhopIndex = currentHopProbe.indexOf(BACK_HOP_STARTING_PATTERN);
			int closebackhopIndex = currentHopProbe.indexOf(BACK_HOP_ENDING_PATTERN);
			if(openbackhopIndex == -1 || closebackhopIndex == -1)
				return 0;  
			// Skips the two characters of "'-", so "'-3' " gives 3; a missing marker or
			// non-numeric text gives 0.
			String backwardhops = currentHopProbe.substring(openbackhopIndex + 2, closebackhopIndex);
			return Integer.parseInt(backwardhops);
		} catch(Exception e) {
		   	EUMLog.log(module, "LinuxTracerouteOutputParser :: extractBackHops :: Exception : " + currentHopProbe);
			return 0;
		}
	}

	private Double extractLatency(String currentHopProbe) {	
		try {
			String[] currentHopProbeSplitSpace = currentHopProbe.split(SPACE_STRING);
			String latency = currentHopProbeSplitSpace[currentHopProbeSplitSpace.length - 1];
			if(!latency.equals(STAR)) {
				return Double.parseDouble(latency);
			}
		} catch (Exception e) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: extractLatency :: Exception : " + currentHopProbe);
		}
		return 0.0;
	}
	
	private String extractMplsInfo(String currentHopProbe) {
		try {
			int mplsStartingIndex = currentHopProbe.indexOf(MPLS_STARTING_PATTERN);
			int mplsClosingIndex = currentHopProbe.indexOf(MPLS_CLOSING_BRACE);
			if(mplsStartingIndex == -1 || mplsClosingIndex == -1)
				return null;
			// Drops only the leading "<", so "<mpls:L=100>" gives "mpls:L=100"; the end is the
			// first ">" in the piece.
			return currentHopProbe.substring(mplsStartingIndex + 1, mplsClosingIndex);
		} catch(Exception e) {
			EUMLog.log(module, "LinuxTracerouteOutputParser :: extractMplsInfo :: Exception : " + currentHopProbe);
			return null;
		}
	}
}
