/*
 * Builds a ping command line for the current non-Windows OS from the given Properties, runs it
 * through ProcessBuilderUtil and keeps its stdout. The constructor reads the settings once into
 * final fields. runPing asks buildCmd for the executable and fills the argument list by os.name,
 * with Linux handled by buildLinuxCmd, then runs the process and stores the text. getPingOutput
 * only returns that stored text, so it is null until runPing has run and whenever the run fails or
 * prints nothing.
 */
package com.calvodex.eum.util.ping;

import com.calvodex.eum.agent.util.ProcessBuilderUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Linux/Solaris/FreeBSD/Mac OS/AIX/HP-UX/HP-Tru64 and other non-Windows ping
 * execution via ProcessBuilderUtil.
 */
public class LinuxPingCollector implements AbstractPingCollector {

    private static final String LOG_MODULE = "COMMONDC";
    private static final int DEFAULT_PROBE_COUNT = 10;
    private static final int DEFAULT_TIMEOUT_SEC = 15;
    /**
     * Sent only as the -i value on the default Linux path, where String.valueOf gives "0.2".
     */
    private static final double INTERVAL_SEC = 0.2;

    private final String mid;
    private final String domainName;
    private final int probeCount;
    private final int timeoutSec;
    private final boolean isIPv6;
    private final int packetSize;

    /**
     * Replaced on every runPing call and null after a failed or empty run.
     */
    private String pingOutput;

    public LinuxPingCollector(Properties props) {
        this.mid = props.getProperty(PingProperties.MID, "");
        this.domainName = props.getProperty(PingProperties.HOST, "");
        this.probeCount = Util.parseInt(props.getProperty(PingProperties.PROBE_COUNT),
                DEFAULT_PROBE_COUNT);
        this.timeoutSec = Util.parseInt(props.getProperty(PingProperties.TIMEOUT_SEC),
                DEFAULT_TIMEOUT_SEC);
        this.isIPv6 = Boolean.parseBoolean(props.getProperty(PingProperties.USE_IPV6, "false"));
        // -1 marks the size as unset, because only values above zero add -s, and only on the
        // default Linux path.
        this.packetSize = Util.parseInt(props.getProperty(PingProperties.PACKET_SIZE), -1);
    }

    @Override
    public void runPing() {
        String osName = System.getProperty("os.name");
        List<String> args = new ArrayList<String>();
        String pingCmd = buildCmd(osName, args);
        // Absolute paths begin with "/", so a bare "ping" from the fallback, or a pingcommand
        // whose first token has no slash, is flagged as a direct command.
        boolean directCommand = !pingCmd.startsWith("/");

        EUMLog.log(LOG_MODULE, mid + " :: LinuxPingCollector :: runPing ::"
                + " executing " + pingCmd + " " + args);

        // The process limit (seconds) is the ping deadline plus 5 s. For example, timeoutSec 15
        // gives 20 s, so ping can end on its own -w deadline first.
        ProcessBuilderUtil pb = new ProcessBuilderUtil(pingCmd, args, null,
                timeoutSec + 5);
        pb.setDoNotUseRuntime(true);
        pb.setDirectCommand(directCommand);
        pb.setReadIOStream(true);
        pb.setEncodingType(System.getProperty("sun.jnu.encoding"));

        if (pb.runProcess() && pb.getOutputBuff() != null) {
            String output = pb.getOutputBuff().toString();
            // Empty output is stored as null, so callers see the same value for a failed run and a
            // silent one.
            pingOutput = output.isEmpty() ? null : output;
        } else {
            EUMLog.log(LOG_MODULE, mid + " :: LinuxPingCollector :: runPing :: ping returned no output");
            pingOutput = null;
        }
    }

    @Override
    public String getPingOutput() {
        return pingOutput;
    }

    private String buildCmd(String osName, List<String> args) {
        // The Solaris form takes the host, data size and count as trailing operands after -s, so
        // with the defaults it becomes "-w 15 -s host 56 10".
        if (osName.startsWith("SunOS") || osName.startsWith("Solaris")) {
            args.add("-w");
            args.add(String.valueOf(timeoutSec));
            args.add("-s");
            args.add(domainName);
            // data_size must precede the count; 56 is ping's own default data size
            args.add("56");
            args.add(String.valueOf(probeCount));
            return "/usr/sbin/ping";
        }
        if (osName.startsWith("Linux")) {
            return buildLinuxCmd(args);
        }
        // These systems take -c for the count, and -w for the timeout, like Linux.
        if (osName.startsWith("FreeBSD") || osName.startsWith("Mac OS")) {
            args.add("-c");
            args.add(String.valueOf(probeCount));
            args.add("-w");
            args.add(String.valueOf(timeoutSec));
            args.add(domainName);
            return "/sbin/ping";
        }
        // Here the count is passed with -n rather than -c.
        if (osName.startsWith("AIX") || osName.startsWith("HP-UX") || osName.startsWith("HP-Tru64")) {
            args.add("-n");
            args.add(String.valueOf(probeCount));
            args.add("-w");
            args.add(String.valueOf(timeoutSec));
            args.add(domainName);
            return "/usr/sbin/ping";
        }
        // Generic unix fallback
        args.add("-c");
        args.add(String.valueOf(probeCount));
        args.add("-w");
        args.add(String.valueOf(timeoutSec));
        args.add(domainName);
        return "ping";
    }

    private String buildLinuxCmd(List<String> args) {
        // The IPv6 path ignores the pingcommand property and packetSize, and adds -I only when an
        // interface name is found.
        if (isIPv6) {
            String intfName = com.calvodex.eum.util.Util.getNetworkInterfaceName();
            args.add("-c");
            args.add(String.valueOf(probeCount));
            args.add("-w");
            args.add(String.valueOf(timeoutSec));
            if (intfName != null) {
                args.add("-I");
                args.add(intfName);
            }
            args.add(domainName);
            return "/usr/bin/ping6";
        }

        // The pingcommand system property replaces all built-in flags: probeCount, timeoutSec and
        // packetSize are not applied, and only the host is appended. For example, "/bin/ping -c 3"
        // yields "/bin/ping" with arguments [-c, 3, host]. The split is on single spaces, so two
        // spaces in a row produce an empty argument.
        String pingCommand = System.getProperty("pingcommand");
        if (pingCommand != null) {
            String[] parts = pingCommand.split(" ");
            // first token is the command, the rest are its arguments
            for (int i = 1; i < parts.length; i++) {
                args.add(parts[i]);
            }
            args.add(domainName);
            return parts[0];
        }

        // With the defaults this gives "-c 10 -w 15 -i 0.2", followed by "-s" only if a size was
        // set, and then the host.
        String[] commonArgs = new String[] {
            "-c", String.valueOf(probeCount),
            "-w", String.valueOf(timeoutSec),
            "-i", String.valueOf(INTERVAL_SEC)
        };
        for (String arg : commonArgs) {
            args.add(arg);
        }
        if (packetSize > 0) {
            args.add("-s");
            args.add(String.valueOf(packetSize));
        }
        args.add(domainName);
        return "/bin/ping";
    }
}
