/*
 * Builds ping.exe arguments from the given Properties, runs the executable under
 * ProcessBuilderUtil.DEFAULT_WINDOWS_PATH, and keeps its stdout for getPingOutput. Settings are
 * read once in the constructor, and runPing must run before getPingOutput returns anything but
 * null. No packet size is read or passed here.
 */
package com.calvodex.eum.util.ping;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Windows ping execution via ProcessBuilderUtil.
 */
public class WindowsPingCollector implements AbstractPingCollector {

    private static final String LOG_MODULE = "COMMONDC";
    private static final int DEFAULT_PROBE_COUNT = 10;
    private static final int DEFAULT_TIMEOUT_SEC = 15;

    private final String mid;
    private final String domainName;
    private final int probeCount;
    private final int timeoutMs;

    /**
     * Null until runPing succeeds with non-empty output, and reset to null on each failed run.
     */
    private String pingOutput;

    public WindowsPingCollector(Properties props) {
        this.mid = props.getProperty(PingProperties.MID, "");
        this.domainName = props.getProperty(PingProperties.HOST, "");
        this.probeCount = Util.parseInt(props.getProperty(PingProperties.PROBE_COUNT),
                DEFAULT_PROBE_COUNT);
        int timeoutSec = Util.parseInt(props.getProperty(PingProperties.TIMEOUT_SEC),
                DEFAULT_TIMEOUT_SEC);
        // ping.exe's -w takes milliseconds, so 15 becomes 15000. Zero or negative values fall back
        // to 15000 rather than passing a non-positive wait.
        this.timeoutMs = timeoutSec > 0 ? timeoutSec * 1000 : 15000;
    }

    @Override
    public void runPing() {
        List<String> args = buildArgs();

        EUMLog.log(LOG_MODULE, mid + " :: WindowsPingCollector :: runPing ::"
                + " executing ping " + args);

        ProcessBuilderUtil pb = new ProcessBuilderUtil(
                ProcessBuilderUtil.DEFAULT_WINDOWS_PATH + "ping.exe",
                args,
                null,
                probeCount * (timeoutMs / 1000) + 5);
        pb.setDoNotUseRuntime(true);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));

        if (pb.runProcess() && pb.getOutputBuff() != null) {
            String output = pb.getOutputBuff().toString();
            // Empty output is stored as null, matching the failure branch.
            pingOutput = output.isEmpty() ? null : output;
        } else {
            EUMLog.log(LOG_MODULE, mid + " :: WindowsPingCollector :: runPing :: ping returned no output");
            pingOutput = null;
        }
    }

    @Override
    public String getPingOutput() {
        return pingOutput;
    }

    /**
     * With the defaults this gives [-n, 10, -w, 15000, host].
     */
    private List<String> buildArgs() {
        List<String> args = new ArrayList<String>();
        args.add("-n");
        args.add(String.valueOf(probeCount));
        args.add("-w");
        args.add(String.valueOf(timeoutMs));
        args.add(domainName);
        return args;
    }
}
