package com.calvodex.eum.isp.models;

/**
 * Holds one traceroute probe result: ipAddress, hostName, latency, backHops and mplsInfo. All five
 * are set in the constructor and can be replaced later through setters.
 */
public class Probe {

    private String ipAddress;
    private String hostName;
    /**
     * Boxed, so a probe can carry a null latency, and toString then prints "latency:null".
     */
    private Double latency;
    private int backHops;
    private String mplsInfo;

    public Probe(String ipAddress, String hostName, Double latency, int backHops, String mplsInfo) {
        this.ipAddress = ipAddress;
        this.hostName = hostName;
        this.latency = latency;
        this.backHops = backHops;
        this.mplsInfo = mplsInfo;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Double getLatency() {
        return latency;
    }

    public void setLatency(Double latency) {
        this.latency = latency;
    }

    public int getBackHops() {
        return backHops;
    }

    public void setBackHops(int backHops) {
        this.backHops = backHops;
    }

    public String getMplsInfo() {
        return mplsInfo;
    }

    public void setMplsInfo(String mplsInfo) {
        this.mplsInfo = mplsInfo;
    }

    @Override
    public String toString() {
        return "ipAddress:" + ipAddress + ",hostName:" + hostName +
                ",latency:" + latency + ",Backward hops:" + backHops + "\n";
    }

}
