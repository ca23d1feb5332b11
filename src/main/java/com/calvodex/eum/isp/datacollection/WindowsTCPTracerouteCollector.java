/*
 * Runs a TCP traceroute on Windows by starting the bundled tracetcp executable and keeping its raw
 * text output. The constructor takes the target, port and hop limit from a DCTraceRouteConfig.
 * runTraceRoute builds the command line with buildArgs, runs it once through ProcessBuilderUtil
 * and stores the output, which getTraceRouteOutput returns afterwards. A missing executable or
 * denied access raises ISPCommandException. Any other run with no output leaves the result null.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * TCP traceroute using the bundled tracetcp.exe. One process call; the raw
 * tracetcp output is kept and returned to the caller for parsing.
 */
public class WindowsTCPTracerouteCollector implements AbstractTracerouteCollector {

    private static final String TRACETCP_EXE = "tracetcp.exe";

    private final String mid;
    private final String domainName;
    private final int port;
    private final int maxHopCount;

    /**
     * Only runTraceRoute sets this field. When an ISPCommandException is thrown, the value from
     * any earlier run stays in place.
     */
    private String tracetcpOutput;

    public WindowsTCPTracerouteCollector(DCTraceRouteConfig config) {
        this.mid = config.getMid();
        this.domainName = config.getAddress();
        // A port of zero or below counts as unset, so a config with port 0 probes host:80.
        this.port = config.getPort() > 0 ? config.getPort() : 80;
        // A hop limit of zero or below falls back to DEFAULT_MAX_HOP_COUNT, which is 30.
        this.maxHopCount = config.getMaxHopCount() > 0 ? config.getMaxHopCount() : DCTraceRouteConfig.DEFAULT_MAX_HOP_COUNT;
    }

    @Override
    public void runTraceRoute() throws ISPCommandException {
        // eum.home wins when it is set; otherwise webnms.rootdir is used.
        String homeDir = System.getProperty("eum.home") != null ? System.getProperty("eum.home")
                : System.getProperty("webnms.rootdir");
        String tracetcpPath = homeDir + File.separator + "eumresources" + File.separator + "isp" + File.separator
                + "windows" + File.separator + TRACETCP_EXE;
        List<String> args = buildArgs();
        EUMLog.log("COMMONDC", mid + " :: WindowsTCPTracerouteCollector :: runTraceRoute :: executing tracetcp "
                + tracetcpPath + " " + args);
        ProcessBuilderUtil pb = new ProcessBuilderUtil(tracetcpPath, args, null, DCTraceRouteConfig.MAX_TRACEROUTE_TIMEOUT_MS / 1000);
        pb.setDoNotUseRuntime(true);
        pb.setDirectCommand(true);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));

        boolean finished = pb.runProcess();
        // A run that did not finish counts as empty output, so any partial buffer is dropped and
        // the error branch runs.
        StringBuffer outputBuff = finished ? pb.getOutputBuff() : null;
        String output = (outputBuff != null) ? outputBuff.toString() : "";
        if (!StringUtils.isEmpty(output)) {
            this.tracetcpOutput = output.isEmpty() ? null : output;
            EUMLog.log("COMMONDC", mid + " :: WindowsTCPTracerouteCollector :: runTraceRoute :: success, outputLen="
                    + output.length() + " chars");
        } else {
            String errMsg = pb.getErrorMsg();
            EUMLog.log("COMMONDC", mid + " :: WindowsTCPTracerouteCollector :: runTraceRoute :: tracetcp returned no output, errorMsg="
                    + errMsg);
            // A null message, or one that matches neither pattern, throws nothing and ends with
            // null output.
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
            this.tracetcpOutput = null;
        }
    }

    @Override
    public String getTraceRouteOutput() {
        return tracetcpOutput;
    }

    private List<String> buildArgs() {
        List<String> args = new ArrayList<>();
        // With port 443 and the defaults, the command reads "host:443 -m 30 -n -t 3000".
        args.add(domainName + ":" + port);
        args.add("-m");
        args.add(String.valueOf(maxHopCount));
        args.add("-n");
        args.add("-t");
        args.add(String.valueOf(DCTraceRouteConfig.HOP_PROBE_TIMEOUT_MS));
        return args;
    }

}
