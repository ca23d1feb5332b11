/*
 * Mutable holder for one collection result: identifiers, a time value, availability and error
 * fields, response time, a discovery flag, jitter, packet loss and an attached Traceroute. Every
 * field has a plain getter and setter with no checks, so callers fill it in field by field and
 * read it back the same way.
 */
package com.calvodex.eum.isp.models;

public class ISPDCBean {

    private String mid;
    private long ct;
    private String locid;
    /**
     * This is a primitive, so an unset value reads as 0 and can't be told apart from an explicit
     * 0. The same is true for ct, error_code and responseTime.
     */
    private int availability;
    private int error_code;
    /**
     * Both custom error strings are null until they are set.
     */
    private String custom_dc_error_code;
    private String custom_dc_error_message;
    private long responseTime;
    /**
     * These three use boxed types, unlike the primitives above, so a fresh bean returns null for
     * them rather than false or 0.
     */
    private Boolean discovery;
    private Double jitter;
    private Double packetLoss;
    /**
     * Null until setTraceroute is called. The bean stores the caller's object itself, so later
     * changes to that Traceroute show up here.
     */
    private Traceroute traceroute;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public String getLocid() {
        return locid;
    }

    public void setLocid(String locid) {
        this.locid = locid;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getCustom_dc_error_code() {
        return custom_dc_error_code;
    }

    public void setCustom_dc_error_code(String custom_dc_error_code) {
        this.custom_dc_error_code = custom_dc_error_code;
    }

    public String getCustom_dc_error_message() {
        return custom_dc_error_message;
    }

    public void setCustom_dc_error_message(String custom_dc_error_message) {
        this.custom_dc_error_message = custom_dc_error_message;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public Boolean getDiscovery() {
        return discovery;
    }

    public void setDiscovery(Boolean discovery) {
        this.discovery = discovery;
    }

    public Double getJitter() {
        return jitter;
    }

    public void setJitter(Double jitter) {
        this.jitter = jitter;
    }

    public Double getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(Double packetLoss) {
        this.packetLoss = packetLoss;
    }

    public Traceroute getTraceroute() {
        return traceroute;
    }

    public void setTraceroute(Traceroute traceroute) {
        this.traceroute = traceroute;
    }
}
