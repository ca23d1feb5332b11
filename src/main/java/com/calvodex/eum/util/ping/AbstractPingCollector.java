package com.calvodex.eum.util.ping;

/**
 * Contract for platform-specific ping execution.
 * 
 * Each implementation runs the OS ping command, captures stdout, and returns the
 * raw output.
 */
public interface AbstractPingCollector {

    /**
     * Executes the OS ping command and stores the raw output internally.
     */
    void runPing();

    /**
     * Returns the raw ping command output, or null if ping failed.
     */
    String getPingOutput();
}
