package com.calvodex.eum.isp.datacollection;

/**
 * Runs traceroute collection for an ISP latency monitor target.
 *
 * Platform/protocol dispatch is handled by {@link TracerouteFactory}.
 * Each implementation:
 * <ul>
 *   <li>Builds and executes the platform-appropriate OS command.</li>
 *   <li>Stores the sanitized output in a field retrievable via {@link #getTraceRouteOutput()}.</li>
 *   <li>Throws {@link ISPCommandException} when execution fails at the OS level
 *       (command not found, permission denied) — empty output from a valid run is NOT an exception.</li>
 * </ul>
 */
public interface AbstractTracerouteCollector {

    /**
     * Executes the traceroute command and stores the sanitized output internally.
     * After return, call {@link #getTraceRouteOutput()} to retrieve it.
     *
     * @throws ISPCommandException if the OS command itself cannot run
     */
    void runTraceRoute() throws ISPCommandException;

    /**
     * Returns the sanitized traceroute output from the most recent {@link #runTraceRoute()} call.
     * Returns null if the command ran but produced no output.
     */
    String getTraceRouteOutput();
}
