package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Linux traceroute collector — delegates to the shell script:
 *
 *   eumresources/isp/linux/executeISPTraceroute.sh
 *
 * The script receives the probe count, host, protocol flag (I / T / U), port,
 * max hop count and an optional IPv6 marker.
 *
 * <ul>
 *   <li>If the script returns output → stores sanitized output for the parser.</li>
 *   <li>If the script returns no output but also no error → null (caller retries).</li>
 *   <li>If the script exits with 10 → {@link ISPCommandException} (command not found).</li>
 *   <li>If the script exits with 11 → {@link ISPCommandException} (permission denied).</li>
 * </ul>
 */
public class LinuxTracerouteCollector implements AbstractTracerouteCollector {

    private static final String SCRIPT_NAME = "executeISPTraceroute.sh";

    private final String mid;
    private final String domainName;
    private final int port;
    private final int probesCount;
    private final int maxHopCount;
    private final String protocol;
    private final boolean isIPv6;

    /** Populated after {@link #runTraceRoute()} completes. */
    private String traceRouteOutput;

    public LinuxTracerouteCollector(DCTraceRouteConfig config) {
        this.mid = config.getMid();
        this.domainName = config.getAddress();
        this.port = config.getPort();
        // Zero or negative hop counts fall back to 30.
        this.maxHopCount = config.getMaxHopCount() > 0 ? config.getMaxHopCount() : DCTraceRouteConfig.DEFAULT_MAX_HOP_COUNT;
        this.protocol = config.getProtocol();   // "icmp" | "tcp" | "udp"
        this.isIPv6 = config.isUseIPv6();
        this.probesCount = config.getProbesCount();
    }

    // ── AbstractTracerouteCollector ───────────────────────────────────────────

    @Override
    public void runTraceRoute() throws ISPCommandException {
        // eum.home takes precedence; webnms.rootdir is used only when eum.home is unset.
        String homeDir = System.getProperty("eum.home") != null
                ? System.getProperty("eum.home")
                : System.getProperty("webnms.rootdir");
        String scriptPath = homeDir + File.separator
                + "eumresources" + File.separator
                + "isp" + File.separator
                + "linux" + File.separator
                + SCRIPT_NAME;

        List<String> args = buildScriptArgs();
        EUMLog.log("COMMONDC", mid + " :: LinuxTracerouteCollector"
                + " :: runTraceRoute :: executing script " + scriptPath + " " + args);

        ProcessBuilderUtil pb = new ProcessBuilderUtil(scriptPath, args, null, 120);
        pb.setDoNotUseRuntime(true);
        pb.setDirectCommand(true);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));
        // A failed run yields "" here. Exit codes below are inspected only when no output was
        // captured; if any output exists, the exit value is ignored.
        StringBuffer outputBuff = pb.runProcess() ? pb.getOutputBuff() : null;
        String output = outputBuff != null ? outputBuff.toString() : "";

        if (!StringUtils.isEmpty(output)) {
            this.traceRouteOutput = sanitize(output);
            EUMLog.log("COMMONDC", mid + " :: LinuxTracerouteCollector"
                    + " :: runTraceRoute :: success, outputLen=" + output.length() + " chars");
        } else {
            int    exitValue = pb.getExitValue();
            String errMsg    = pb.getErrorMsg();
            EUMLog.log("COMMONDC", mid + " :: LinuxTracerouteCollector"
                    + " :: runTraceRoute :: script returned no output"
                    + ", exitValue=" + exitValue
                    + ", errMsg=" + errMsg);

            // Exit codes 10 and 11 map to 6301 and 6302. Any other exit with no output is treated
            // as an empty result, which the caller retries.
            if (exitValue == 10) {
                throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_FOUND,
                        "Command not found");
            }
            if (exitValue == 11) {
                throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_SUPPORTED,
                        "Permission denied");
            }
            // Empty output with no error → caller will retry
            this.traceRouteOutput = null;
        }
    }

    @Override
    public String getTraceRouteOutput() {
        return traceRouteOutput;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private List<String> buildScriptArgs() {
        // Arg order: traceprobes hostname mode port maxhops [use_ipv6]
        List<String> args = new ArrayList<>();
        // Positional order must match the script's parameters: probes, host, mode flag, port, max
        // hops, then use_ipv6 only for IPv6 targets.
        args.add(String.valueOf(probesCount));
        args.add(domainName);
        args.add(getProtocolFlag());
        args.add(String.valueOf(port));
        args.add(String.valueOf(maxHopCount));
        if (isIPv6) {
            args.add("use_ipv6");
        }
        return args;
    }

    /**
     * Any protocol other than tcp or udp, including null, maps to ICMP.
     */
    private String getProtocolFlag() {
        if ("tcp".equals(protocol)) return "T";
        if ("udp".equals(protocol)) return "U";
        return "I";
    }

    private static final String IPV4 =
            "(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
    private static final String IPV6 =
            "[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}";
    private static final Pattern HEADER_IP_IN_PARENS =
            Pattern.compile("\\(" + IPV4 + "\\)|\\(" + IPV6 + "\\)");

    /**
     * Sanitizes traceroute output by stripping hops that do not belong to the
     * expected sequential hop series.
     *
     * <p>Supported input formats (header line is optional):
     * <pre>
     *   [header]  traceroute to host (IP)  or  traceroute to host
     *   1  192.168.0.1  1.23 ms  ...          hop number + IP / hostname
     *   2  * * *                               hop number + wildcard timeouts
     *   3  * *                                 fast-mode timeout (probes_count-1 stars)
     * </pre>
     *
     * <p>Rules applied per line (all lines are lowercased):
     * <ul>
     *   <li>First line is kept if it contains an IP in parentheses — standard traceroute header.</li>
     *   <li>Subsequent lines: must start with {@code N+1"  "} (expected hop number) to be kept.</li>
     *   <li>Blank lines and lines containing only {@code *} are discarded.</li>
     *   <li>Line N is kept only if it follows a kept line N-1 — gap-style lines are filtered.</li>
     * </ul>
     *
     * @param commandOutput raw script output
     * @return sanitized output string (never null; empty string if nothing parsed)
     */
    private String sanitize(String commandOutput) {
        String[] lines = commandOutput.split("\n");
        StringBuilder sanitizedTraceroute = new StringBuilder();
        int sanitizedTRHopCount = 0;
        for (int i = 0; i < lines.length; i++) {
            String currentLine = lines[i].toLowerCase();

            // A header is recognised only on the first line, and it is kept untrimmed.
            if (i == 0 && isTracerouteHeader(currentLine)) {
                sanitizedTraceroute.append(currentLine).append("\n");
                continue;
            }

            currentLine = currentLine.trim();
            if (isBlankOrWildcard(currentLine)) {
                continue;
            }

            // Keep only lines that match the expected sequential hop number
            if (currentLine.startsWith((sanitizedTRHopCount + 1) + "  ")) {
                // Hop numbers must continue 1, 2, 3 and so on; the two-space suffix stops "10
                // ..." from matching while hop 1 is expected. After a gap, later hops are dropped
                // unless a line with the missing number appears.
                sanitizedTraceroute.append(currentLine);
                // No newline follows the input's last line, so in that case the result has no
                // trailing line break.
                if (i != lines.length - 1) {
                    sanitizedTraceroute.append("\n");
                }
                sanitizedTRHopCount++;
            }
        }
        return sanitizedTraceroute.toString();
    }

    /**
     * Returns true when the given (lowercased) output line looks like a traceroute header,
     * i.e. "traceroute to host (IP)".
     *
     * @param line input line.
     *
     * @return true if header, false otherwise.
     * */
    private boolean isTracerouteHeader(String line) {
        return HEADER_IP_IN_PARENS.matcher(line).find();
    }

    /**
     * Returns true when the line should be discarded (blank or wildcard-only).
     *
     * @param line input line.
     *
     * @return true if blank or wildcard-only, false otherwise.
     * */
    private boolean isBlankOrWildcard(String line) {
        return line.isEmpty() || line.equals("\n") || line.equals("*");
    }
}
