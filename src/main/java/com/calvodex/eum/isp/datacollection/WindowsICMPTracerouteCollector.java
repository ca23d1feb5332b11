/*
 * Runs tracert.exe against the already resolved address with a hop limit, no name lookup and a
 * fixed per-probe wait. It then reduces the captured output to one header line plus hop lines
 * numbered 1, 2, 3 in order, with whitespace collapsed. When no output comes back, known error
 * texts become an ISPCommandException and anything else stores null so the caller's blank-output
 * retry applies. The result stays in tracertOutput until the next run.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Windows ICMP traceroute collector — runs {@code tracert.exe}.
 *
 * <p>tracert.exe only supports ICMP. Used as the default (and fallback) protocol on Windows.
 */
public class WindowsICMPTracerouteCollector implements AbstractTracerouteCollector {

    private final String mid;
    private final String domainName;
    private final int maxHopCount;
    private String tracertOutput;

    public WindowsICMPTracerouteCollector(DCTraceRouteConfig config) {
        this.mid = config.getMid();
        this.domainName = config.getAddress();
        // A zero or negative configured hop count falls back to the default, so -h and the process
        // time limit always get a positive value.
        this.maxHopCount = config.getMaxHopCount() > 0 ? config.getMaxHopCount() : DCTraceRouteConfig.DEFAULT_MAX_HOP_COUNT;
    }

    // ── AbstractTracerouteCollector ───────────────────────────────────────────

    @Override
    public void runTraceRoute() throws ISPCommandException {
        List<String> args = buildArgs();
        EUMLog.log("COMMONDC", mid + " :: WindowsICMPTracerouteCollector"
                + " :: runTraceRoute :: executing tracert " + args);

        // The limit covers every hop timing out: 3 probes per hop, each waiting 3000 ms.
        ProcessBuilderUtil pb = new ProcessBuilderUtil(
                ProcessBuilderUtil.DEFAULT_WINDOWS_PATH + "tracert.exe", args, null,
                120 + maxHopCount * 3 * DCTraceRouteConfig.HOP_PROBE_TIMEOUT_MS / 1000);
        pb.setDoNotUseRuntime(true);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));

        // If runProcess reports failure, the output becomes "" and the error branch below runs.
        StringBuffer outputBuff = pb.runProcess() ? pb.getOutputBuff() : null;
        String output = outputBuff != null ? outputBuff.toString() : "";

        if (!StringUtils.isEmpty(output)) {
            // The sanitized result can be an empty string when no line survives. The caller's
            // blank check then treats it like no output.
            this.tracertOutput = output.isEmpty() ? null : sanitize(output);
            EUMLog.log("COMMONDC", mid + " :: WindowsICMPTracerouteCollector"
                    + " :: runTraceRoute :: success, outputLen=" + output.length() + " chars");
        } else {
            String errMsg = pb.getErrorMsg();
            EUMLog.log("COMMONDC", mid + " :: WindowsICMPTracerouteCollector"
                    + " :: runTraceRoute :: tracert returned no output"
                    + ", errorMsg=" + errMsg);
            // A null error message or an unrecognized one falls through to a null result, which
            // the caller handles as blank output and retries.
            if (errMsg != null) {
                // Messages containing these fragments map to the command-not-found code.
                if (errMsg.contains("Command path does not exist")
                        || errMsg.contains("Cannot run program")
                        || errMsg.contains("error=2")) {
                    throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_FOUND, errMsg);
                }
                // These fragments map to the not-supported code instead.
                if (errMsg.contains("error=5") || errMsg.contains("error=13")) {
                    throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_SUPPORTED, errMsg);
                }
            }
            // Resetting to null keeps a previous run's output from being returned after a blank
            // run.
            this.tracertOutput = null;
        }
    }

    @Override
    public String getTraceRouteOutput() {
        return tracertOutput;
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private List<String> buildArgs() {
        List<String> args = new ArrayList<>();
        // Each flag is added with its value as a separate argument. The -w wait uses the same
        // constant as the process time limit.
        args.add("-h"); args.add(String.valueOf(maxHopCount));
        args.add("-d");  // no reverse DNS lookup
        args.add("-w"); args.add(String.valueOf(DCTraceRouteConfig.HOP_PROBE_TIMEOUT_MS));
        args.add(domainName);
        return args;
    }

    /**
     * Keeps the first non-numeric line as the header and the sequential hop lines
     * (with whitespace collapsed). Everything else is discarded.
     */
    private String sanitize(String output) {
        // Splitting on an optional carriage return handles tracert's CRLF line endings.
        String[] lines = output.split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        boolean headerSeen = false;
        int expectedHop = 1;

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            // The header is the first non-empty line not starting with a digit, such as "Tracing
            // route to …". Later non-digit lines reach the else branch and are dropped, since they
            // cannot start with a hop number.
            if (!headerSeen && !Character.isDigit(trimmed.charAt(0))) {
                // header line
                sb.append(trimmed).append("\n");
                headerSeen = true;
            } else {
                trimmed = trimmed.replaceAll("\\s+", " ");
                if (trimmed.startsWith(String.valueOf(expectedHop))) {
                    sb.append(trimmed).append("\n");
                    expectedHop++;
                }
            }
        }
        return sb.toString();
    }
}
