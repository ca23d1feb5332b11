package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.utilities.AbstractTracerouteOutputParser;
import com.calvodex.eum.isp.utilities.LinuxTracerouteOutputParser;
import com.calvodex.eum.isp.utilities.NmapOutputParser;
import com.calvodex.eum.isp.utilities.TracertOutputParser;
import com.calvodex.eum.isp.utilities.TracetcpOutputParser;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

/**
 * Selects the correct {@link AbstractTracerouteCollector} implementation
 * based on the OS and the requested traceroute protocol.
 *
 * <pre>
 * Protocol selection (Windows):
 *   • icmp (default) + Win  →  WindowsICMPTracerouteCollector   (tracert.exe)
 *   • tcp            + Win  →  WindowsTCPTracerouteCollector
 *   • udp            + Win  →  WindowsUDPTracerouteCollector
 *   • any            + Linux→  LinuxTracerouteCollector         (executeISPTraceroute.sh)
 * </pre>
 */
public class TracerouteFactory {

    private static final String LOG_MODULE = "COMMONDC";

    /**
     * Returns the platform-appropriate collector for the configured protocol.
     *
     * <p>Windows: icmp → WindowsICMPTracerouteCollector (tracert.exe),
     *             tcp  → WindowsTCPTracerouteCollector,
     *             udp  → WindowsUDPTracerouteCollector.
     * <p>All other platforms → {@link LinuxTracerouteCollector} (executeISPTraceroute.sh).
     *
     * @param config Traceroute configuration for the target.
     * @return collector instance ready to execute.
     */
    public static AbstractTracerouteCollector getCollector(DCTraceRouteConfig config) {
        // The Linux collector handles every protocol through the script's mode flag, so the
        // protocol only matters on Windows.
        if (Constants.isWindows()) {
            String protocol = config.getProtocol();
            EUMLog.log(LOG_MODULE, config.getMid()
                    + " :: TracerouteFactory :: getCollector :: Windows probe, protocol=" + protocol);
            // Case-sensitive; the caller lowercases the protocol first, otherwise "TCP" would fall
            // through to ICMP.
            if ("tcp".equals(protocol)) {
                return new WindowsTCPTracerouteCollector(config);
            }
            if ("udp".equals(protocol)) {
                return new WindowsUDPTracerouteCollector(config);
            }
            // ICMP (default) for any other value
            return new WindowsICMPTracerouteCollector(config);
        }
        EUMLog.log(LOG_MODULE, config.getMid()
                + " :: TracerouteFactory :: getCollector :: Linux probe, protocol=" + config.getProtocol());
        return new LinuxTracerouteCollector(config);
    }

    /**
     * Returns the correct parser for the given OS/protocol + raw output.
     *
     * @param config    Traceroute configuration — supplies the protocol and target address.
     * @param rawOutput Sanitized traceroute output from the collector.
     * @return an {@link AbstractTracerouteOutputParser} instance for the given OS/protocol.
     */
    public static AbstractTracerouteOutputParser getParser(DCTraceRouteConfig config, String rawOutput) {
        // These branches must mirror getCollector so that each output is read by the parser for
        // the tool that produced it. Changing the protocol between the two calls would pair the
        // wrong parser with the output.
        if (Constants.isWindows()) {
            String protocol = config.getProtocol();
            if ("tcp".equals(protocol)) {
                return new TracetcpOutputParser(rawOutput);
            }
            if ("udp".equals(protocol)) {
                return new NmapOutputParser(rawOutput);
            }
            // ICMP (default) for any other value
            return new TracertOutputParser(rawOutput, config.getAddress());
        }
        return new LinuxTracerouteOutputParser(rawOutput);
    }
}
