/*
 * Runs a UDP traceroute on Windows by starting nmap with --traceroute against a single port and
 * keeping its raw text output. The constructor takes the target, port and IPv6 flag from a
 * DCTraceRouteConfig. runTraceRoute builds the arguments with buildArgs, runs the process once
 * through ProcessBuilderUtil and stores the output for getTraceRouteOutput. An error message that
 * points to a missing executable or denied access becomes an ISPCommandException. Any other empty
 * run leaves the output null.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.sslceritificate.datacollection.utils.SSLConstants;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * UDP traceroute using nmap.exe --traceroute. One process call; the raw nmap
 * output is kept and returned to the caller for parsing.
 */
public class WindowsUDPTracerouteCollector implements AbstractTracerouteCollector {

    private final String mid;
    private final String domainName;
    private final int port;
    private final boolean isIPv6;

    /**
     * Set only by runTraceRoute. A thrown ISPCommandException leaves any earlier value unchanged.
     */
    private String nmapOutput;

    public WindowsUDPTracerouteCollector(DCTraceRouteConfig config) {
        this.mid = config.getMid();
        this.domainName = config.getAddress();
        // A port of zero or below falls back to 53.
        this.port = config.getPort() > 0 ? config.getPort() : 53;
        this.isIPv6 = config.isUseIPv6();
    }

    @Override
    public void runTraceRoute() throws ISPCommandException {
        List<String> args = buildArgs();
        EUMLog.log("COMMONDC", mid + " :: WindowsUDPTracerouteCollector :: runTraceRoute :: executing nmap " + args);
        // The .exe suffix is appended here to the shared NMAP_PATH.
        String path = SSLConstants.NMAP_PATH + ".exe";
        // The process limit is 120, which is MAX_TRACEROUTE_TIMEOUT_MS divided by 1000. The
        // config's hop limit and HOP_PROBE_TIMEOUT_MS are not passed to nmap.
        ProcessBuilderUtil pb = new ProcessBuilderUtil(path, args, null, DCTraceRouteConfig.MAX_TRACEROUTE_TIMEOUT_MS / 1000);
        pb.setDoNotUseRuntime(true);
        pb.setDirectCommand(true);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));

        // An unfinished run counts as empty output and goes to the error branch.
        boolean finished = pb.runProcess();
        StringBuffer outputBuff = finished ? pb.getOutputBuff() : null;
        String output = (outputBuff != null) ? outputBuff.toString() : "";
        if (!StringUtils.isEmpty(output)) {
            this.nmapOutput = output.isEmpty() ? null : output;
            EUMLog.log("COMMONDC", mid + " :: WindowsUDPTracerouteCollector :: runTraceRoute :: success, outputLen="
                    + output.length() + " chars");
        } else {
            String errMsg = pb.getErrorMsg();
            EUMLog.log("COMMONDC", mid + " :: WindowsUDPTracerouteCollector :: runTraceRoute :: nmap returned no output, errorMsg="
                    + errMsg);
            if (errMsg != null) {
                // executable missing
                if (errMsg.contains("Command path does not exist") || errMsg.contains("Cannot run program")
                        || errMsg.contains("error=2")) {
                    throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_FOUND, errMsg);
                }
                // access denied
                if (errMsg.contains("error=5") || errMsg.contains("error=13")) {
                    throw new ISPCommandException(Constants.DC_TRACEROUTE_CMD_NOT_SUPPORTED, errMsg);
                }
            }
            this.nmapOutput = null;
        }
    }

    @Override
    public String getTraceRouteOutput() {
        return nmapOutput;
    }

    private List<String> buildArgs() {
        List<String> args = new ArrayList<>();
        // Only IPv6 configs get -6, placed before every other option. For an IPv4 target on the
        // default port the list is "--traceroute -sU -p 53 --max-retries 0 -T4 -n host".
        if (isIPv6) {
            args.add("-6");
        }
        args.add("--traceroute");
        args.add("-sU");
        args.add("-p");
        args.add(String.valueOf(port));
        args.add("--max-retries");
        args.add("0");
        args.add("-T4");
        args.add("-n");
        args.add(domainName);
        return args;
    }
}
