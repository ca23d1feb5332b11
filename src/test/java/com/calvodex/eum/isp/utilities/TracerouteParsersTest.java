/*
 * Feeds fixed text to LinuxTracerouteOutputParser, NmapOutputParser and PingOutputParser and
 * checks the models they build. A Traceroute holds a destination IP, an MTU and Hops. A Hop has a
 * number and Probes carrying IP, host name, latency, back hops and MPLS info. Empty input, or
 * input without a trace section, makes constructTraceRoute return null. The ping test builds one
 * reply line per time plus a statistics line and checks the jitter and packet figures.
 */
package com.calvodex.eum.isp.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.Traceroute;

import org.junit.jupiter.api.Test;

/** The rules of the traceroute and ping output parsers. */
class TracerouteParsersTest {

    @Test
    void linuxTracerouteLines() {
        // As LinuxTracerouteCollector hands it on: lower-cased, hops numbered 1, 2, 3 ...
        String output = "traceroute to example.net (192.0.2.9), 30 hops max, 60 byte packets\n"
                + "1  gw.lan (192.168.1.1)  0.512 ms f=65536  0.406 ms  0.401 ms\n"
                + "2  * * *\n"
                + "3  core.isp (198.51.100.1) '-2' <mpls:l=24001,e=0,s=1,t=1>  4.125 ms  4.2 ms *\n"
                + "4  example.net (192.0.2.9)  9.870 ms  9.5 ms  9.4 ms";
        // Besides hop data, the parser reads "f=65536" after the first probe as the MTU and takes
        // the destination IP from the header line.
        Traceroute traceroute = new LinuxTracerouteOutputParser(output).constructTraceRoute();
        assertEquals("192.0.2.9", traceroute.getDestinationIP());
        assertEquals(65536, traceroute.getMtu());
        assertEquals(4, traceroute.getHops().size());
        Hop first = traceroute.getHops().get(0);
        assertEquals(1, first.getHopNumber());
        assertEquals("192.168.1.1", first.getProbes().get(0).getIpAddress());
        assertEquals("gw.lan", first.getProbes().get(0).getHostName());
        assertEquals(0.512, first.getProbes().get(0).getLatency());
        // A line of three asterisks becomes a hop with no answered probes.
        assertTrue(traceroute.getHops().get(1).isEmpty());
        Probe mpls = traceroute.getHops().get(2).getProbes().get(0);
        // The quoted "-2" in hop 3 becomes 2 back hops, and the text inside angle brackets becomes
        // the MPLS info without the brackets.
        assertEquals(2, mpls.getBackHops());
        assertEquals("mpls:l=24001,e=0,s=1,t=1", mpls.getMplsInfo());
        assertFalse(traceroute.getHops().get(3).isEmpty());
        // Empty output gives null, not an empty Traceroute.
        assertNull(new LinuxTracerouteOutputParser("").constructTraceRoute());
    }

    @Test
    void linuxTracerouteKeepsEveryProbeOfAHop() {
        String output = "traceroute to example.net (192.0.2.9), 30 hops max, 60 byte packets\n"
                + "1  gw.lan (192.168.1.1)  0.512 ms  0.406 ms  0.401 ms";
        Hop hop = new LinuxTracerouteOutputParser(output).constructTraceRoute().getHops().get(0);
        // Each of the three latencies becomes its own probe and repeats the hop's address, so the
        // third probe carries the address and 0.401.
        assertEquals(3, hop.getProbes().size());
        assertEquals("192.168.1.1", hop.getProbes().get(2).getIpAddress());
        assertEquals(0.401, hop.getProbes().get(2).getLatency());
    }

    @Test
    void nmapTracerouteSection() {
        String output = "Starting Nmap 7.93 at 2024-01-01 00:00 UTC\n"
                + "Nmap scan report for 192.0.2.9\n"
                + "PORT   STATE         SERVICE\n"
                + "53/udp open|filtered domain\n\n"
                + "TRACEROUTE (using port 53/udp)\n"
                + "HOP RTT     ADDRESS\n"
                + "1   0.50 ms 192.168.1.1\n"
                + "2   ... 3\n"
                + "4   10.20 ms 192.0.2.9\n\n"
                + "Nmap done: 1 IP address (1 host up) scanned in 2.34 seconds\n";
        // Only the TRACEROUTE section is read. "2   ... 3" stands for skipped hops 2 and 3, so
        // three lines build four hops, two of them empty.
        Traceroute traceroute = new NmapOutputParser(output).constructTraceRoute();
        assertEquals("192.0.2.9", traceroute.getDestinationIP());
        assertEquals(4, traceroute.getHops().size());
        assertTrue(traceroute.getHops().get(1).isEmpty() && traceroute.getHops().get(2).isEmpty());
        // The skipped range keeps its own numbering, so the second empty hop is numbered 3.
        assertEquals(3, traceroute.getHops().get(2).getHopNumber());
        assertEquals(10.2, traceroute.getHops().get(3).getProbes().get(0).getLatency());
        // Output with no TRACEROUTE section yields null.
        assertNull(new NmapOutputParser("Nmap done: 0 IP addresses").constructTraceRoute());
    }

    @Test
    void pingOutput() throws Exception {
        StringBuilder output = new StringBuilder("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n");
        double[] times = {4.0, 5.0, 4.5};
        for (int i = 0; i < times.length; i++) {
            output.append("64 bytes from 127.0.0.1: icmp_seq=").append(i + 1).append(" ttl=64 time=").append(times[i]).append(" ms\n");
        }
        // The summary says 12 transmitted although only three reply lines exist, so the sent count
        // has to come from this line rather than from counting replies.
        output.append("\n--- 127.0.0.1 ping statistics ---\n12 packets transmitted, 3 received, 75% packet loss, time 2003ms\n");
        PingOutputParser parser = new PingOutputParser(output.toString());
        assertEquals(0.66, parser.getJitterValue(), 1e-9);
        assertEquals(12, parser.getPacketSentValue());
        assertEquals(3, parser.getPacketReceivedValue());
        assertEquals(75.0, parser.getPacketLossValue());
    }
}
