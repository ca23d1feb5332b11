/*
 * Reads values out of the text printed by a ping run: jitter from the round-trip time of each
 * reply, and packet loss, sent and received counts from the summary. Each summary getter first
 * tries a fixed English regex on the raw text and, if that finds nothing, a pattern inherited from
 * PingPatternHandler, run on a copy of the text with all whitespace removed. Constants.isWindows()
 * chooses the Windows or Unix form of every pattern and of the latency parsing. The constructor
 * calls initPingParams before keeping both copies of the text.
 */
package com.calvodex.eum.isp.utilities;

import com.calvodex.eum.ping.datacollection.PingPatternHandler;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingOutputParser extends PingPatternHandler{
	private static final String LOG_MODULE = "COMMONDC";
	private static final String NEWLINE = "\n";
	private static final String TIME_KEY = "time=";
	private static final String MILLISECONDS_KEY = " ms";
	private static final String PACKET_LOSS_KEY = "% packet loss";
	private static final String IPV4 = "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
	private static final String IPV6 = "[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}";
	private final String pingOutput;
	/**
	 * Whitespace-free copy read only by the inherited fallback patterns.
	 */
	private final String strippedPingOutput;

	public PingOutputParser(String pingOutput) throws Exception {
		initPingParams();
		if(pingOutput == null) {
			EUMLog.log(LOG_MODULE, "PingOutputParser :: ctor :: ping output is null — throwing");
			// The null check comes after initPingParams, so that call runs even when construction
			// fails.
			throw new Exception("Ping output is null");
		}
		this.pingOutput = pingOutput;
		this.strippedPingOutput = pingOutput.replaceAll("\\s+", "");
	}

	/*
	 * Ping Output format
	 * 
	 * PING google.com: 56 data bytes
	 * 64 bytes from 203.0.113.10: icmp_seq=0 ttl=53 time=4.388 ms
	 */
	public double getJitterValue() {
		ArrayList<Double> latencies = getLatencies();
		// With no samples the loop below does not run and 0.0 is returned; the log line is the
		// only sign of it.
		if(latencies.isEmpty()) {
			EUMLog.log(LOG_MODULE, "PingOutputParser :: getJitterValue :: no latency samples found in ping output — jitter=0.0");
		}
		// Smoothed jitter: increases are weighted 0.7, decreases only 0.2
		double ping =0.0 ,prevPing=0.0, jitter=0.0,prevJitter = 0.0;
		for (int i = 0; i < latencies.size(); i++) {
			double currentPing = latencies.get(i);
			// The first sample has no previous latency, so its difference is 0.
			// For example, 4.0, 5.0, 4.5 give 0.0, then 0.7, then 0.66.
			jitter = (i == 0) ? 0.0 : Math.abs(currentPing - prevPing);
			if(i==0) {
				ping = currentPing;
				prevPing = currentPing;
			}else {
				if(currentPing < ping) {
					ping = currentPing;
				}
			}
			jitter = (jitter > prevJitter )? 
					             (prevJitter*0.3) + (jitter*0.7):
							        (prevJitter*0.8) + (jitter*0.2);
			prevJitter = jitter;
			prevPing = currentPing;
		}
		// The result is the smoothed value after the last sample, not an average over all of them.
		return jitter;
	}
	
	/*
	 * Ping Output Format
	 * 
	 * PING example.com: 56 data bytes
      64 bytes from 203.0.113.10: icmp_seq=0 ttl=53 time=4.445 ms
       64 bytes from 203.0.113.10: icmp_seq=1 ttl=53 time=4.096 ms
       64 bytes from 203.0.113.10: icmp_seq=2 ttl=53 time=3.989 ms
       64 bytes from 203.0.113.10: icmp_seq=3 ttl=53 time=3.867 ms
       64 bytes from 203.0.113.10: icmp_seq=4 ttl=53 time=3.536 ms
       64 bytes from 203.0.113.10: icmp_seq=5 ttl=53 time=3.622 ms
       64 bytes from 203.0.113.10: icmp_seq=6 ttl=53 time=4.096 ms
       64 bytes from 203.0.113.10: icmp_seq=7 ttl=53 time=3.798 ms
       64 bytes from 203.0.113.10: icmp_seq=8 ttl=53 time=3.652 ms
       64 bytes from 203.0.113.10: icmp_seq=9 ttl=53 time=4.041 ms

       --- example.com ping statistics ---
       10 packets transmitted, 10 packets received, 0% packet loss
       round-trip min/avg/max/stddev = 3.536/3.914/4.445/0.254 ms
	 */
	public double getPacketLossValue() throws Exception {
		double packetLossValue=0;
		// Unix text "10 packets transmitted, 10 packets received, 0% packet loss" gives 0; Windows
		// text needs the form "(25% loss)" and gives 25.
		Pattern pattern = Constants.isWindows() ? Pattern.compile("\\((\\d+(?:\\.\\d+)?)%\\s+loss\\)") : Pattern.compile("(\\d+(?:\\.\\d+)?)% packet loss");
        Matcher matcher = pattern.matcher(pingOutput);
        if (matcher.find()) 
            return Math.round(Double.parseDouble(matcher.group(1)));
        pattern = Constants.isWindows() ? windows_PacketLossPattern : unix_PacketLossPattern;
        if(pattern!=null) {
        	Matcher localeMatcher = pattern.matcher(strippedPingOutput);
			if(localeMatcher.find()) {
				packetLossValue = Double.parseDouble(localeMatcher.group(1));
				return Math.round(packetLossValue);
			}
        }
        EUMLog.log(LOG_MODULE, "PingOutputParser :: getPacketLossValue :: no packet-loss pattern matched — throwing");
        // Unlike the count getters, a missing loss figure throws instead of returning a sentinel.
        throw new Exception("Packet loss pattern not found in ping output");
	}
	
	public int getPacketSentValue() {
		// Unix "10 packets transmitted" gives 10; Windows "Sent = 4" gives 4, matched
		// case-insensitively.
		Pattern pattern = Constants.isWindows() ? Pattern.compile("Sent\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE) : Pattern.compile("(\\d+)\\s+packets\\s+transmitted", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(pingOutput);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		}
		pattern = Constants.isWindows() ? windows_PacketSentPattern : unix_PacketSentPattern;
		if(pattern!=null) {
			return getOutputForPingResponseInteger(strippedPingOutput, pattern);
		}
		// -1 means neither the fixed regex nor a fallback pattern was available to read the count.
		return -1;	
	}
	
	public int getPacketReceivedValue() {
		// The Unix form takes the number before "received", so "10 packets received" or "10
		// received" both give 10.
		Pattern pattern = Constants.isWindows() ? Pattern.compile("Received\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE) : Pattern.compile("(\\d+)\\s+received", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(pingOutput);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		}
		pattern = Constants.isWindows() ? windows_PacketReceivedPattern : unix_PacketReceivedPattern;
		if(pattern!=null) {
			return getOutputForPingResponseInteger(strippedPingOutput, pattern);
		}
		return -1;
	}

	private ArrayList<Double> getLatencies() {
		ArrayList<Double> latencies = new ArrayList<Double>();
		String[] lines = pingOutput.split(NEWLINE);
		if (Constants.isWindows()) {
			parseWindowsLatencies(lines, latencies);
		} else {
			parseLinuxLatencies(lines, latencies);
		}
		return latencies;
	}

	private void parseWindowsLatencies(String[] lines, ArrayList<Double> latencies) {
		// A line counts as a reply only if it holds an IPv4 or IPv6 address, which excludes
		// headers and summary lines without one.
		Pattern ipPat = Pattern.compile("(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}|[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}(?:%[\\w]+)?");
		// Accepts both "time=12ms" and "time<1ms", giving 12 and 1; the figure must be followed
		// directly by "ms".
		Pattern rttPat = Pattern.compile("[=<](\\d+(?:\\.\\d+)?)ms", Pattern.CASE_INSENSITIVE);
		for (String line : lines) {
			try {
				line = line.trim();
				if (ipPat.matcher(line).find()) {
					Matcher rttMatcher = rttPat.matcher(line);
					if (rttMatcher.find()) {
						latencies.add(Double.parseDouble(rttMatcher.group(1)));
					}
				}
			} catch (Exception e) {
				EUMLog.log(LOG_MODULE, "PingOutputParser :: getLatencies :: error parsing latency from: " + line);
			}
		}
	}

	private void parseLinuxLatencies(String[] lines, ArrayList<Double> latencies) {
		// Starts at 1 so the "PING host" header line is never read as a sample.
		for (int i = 1; i < lines.length; i++) {
			try {
				// "icmp_seq=0 ttl=53 time=4.388 ms" splits into text after "time=", then the part
				// before " ms" gives 4.388; lines without "time=" split into one part and are
				// skipped.
				String[] lineSplit = lines[i].split(TIME_KEY);
				if (lineSplit.length >= 2) {
					String[] latencySplit = lineSplit[1].split(MILLISECONDS_KEY);
					latencies.add(Double.parseDouble(latencySplit[0]));
				}
			} catch (Exception e) {
				EUMLog.log(LOG_MODULE, "PingOutputParser :: getLatencies :: error parsing latency from: " + lines[i] + " - " + Util.getStackTrace(e));
			}
		}
	}
}
