package com.calvodex.eum.util.ping;

import com.calvodex.eum.util.Constants;

import java.util.Properties;

/**
 * Returns the right {@link AbstractPingCollector} implementation for the
 * current OS.
 */
public class PingCollectorFactory {

    public static AbstractPingCollector getCollector(Properties props) {
        // Only Windows uses ping.exe syntax. Every other OS lands in LinuxPingCollector, which
        // branches on os.name.
        if (Constants.isWindows()) {
            return new WindowsPingCollector(props);
        }
        return new LinuxPingCollector(props);
    }
}
