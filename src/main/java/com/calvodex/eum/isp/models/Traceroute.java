package com.calvodex.eum.isp.models;

import java.util.ArrayList;

/**
 * Holds the result of one traceroute: the destination IP, MTU, raw output text, the list of hops
 * and a probe count. Plain getters and setters are provided, and toString gives a multi-line
 * summary.
 */
public class Traceroute {

    private String destinationIP;
    /**
     * A primitive, so it reads 0 until setMtu is called.
     */
    private long mtu;
    private String rawTraceOutput;
    /**
     * Null until setHops runs, and toString then prints "null" under Hops.
     */
    private ArrayList<Hop> hops;
    /**
     * Starts at 3, the same default as probesCount in DCTraceRouteConfig, but nothing here links
     * the two values.
     */
    private int probeCount = 3;

    public String getDestinationIP() {
        return destinationIP;
    }

    public void setDestinationIP(String destinationIP) {
        this.destinationIP = destinationIP;
    }

    public long getMtu() {
        return mtu;
    }

    public void setMtu(long mtu) {
        this.mtu = mtu;
    }

    public String getRawTraceOutput() {
        return rawTraceOutput;
    }

    public void setRawTraceOutput(String rawTraceOutput) {
        this.rawTraceOutput = rawTraceOutput;
    }

    public ArrayList<Hop> getHops() {
        return hops;
    }

    public void setHops(ArrayList<Hop> hops) {
        this.hops = hops;
    }

    public int getProbeCount() {
        return probeCount;
    }

    public void setProbeCount(int probeCount) {
        this.probeCount = probeCount;
    }

    @Override
    public String toString() {
        return "Destination IP:" + destinationIP + "\nHops:\n" + hops +
                "\nMTU:" + mtu + "\nRaw traceroute:" + rawTraceOutput;
    }

}
