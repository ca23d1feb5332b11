/*
 * Default marker strings that PingPatternHandler falls back to when Ping.properties lacks a key;
 * they are spliced into regular expressions, WIN values on Windows, UNIX values elsewhere.
 */
package com.calvodex.eum.ping.datacollection;

public interface DefaultPingPatterns {

    public static final String
            DEFAULT_REPLY_FROM = "Reply from",
            DEFAULT_BYTES = "bytes",
            DEFAULT_WIN_PS = "Sent",
            DEFAULT_WIN_PR = "Received",
            DEFAULT_WIN_PL = "loss",
            DEFAULT_WIN_RT = "Average",
            DEFAULT_UNIX_MATCHER = "64 bytes from",
            DEFAULT_UNIX_PS = "packets transmitted",
            DEFAULT_UNIX_PR = "received",
            DEFAULT_UNIX_PL = "packet loss",
            DEFAULT_UNIX_RT = "mdev";
}
