package com.calvodex.eum.isp.models;

import java.util.ArrayList;

/**
 * One line of a traceroute: the hop number, whether every probe timed out, and the probes that
 * answered.
 */
public class Hop {

    private int hopNumber;
    private boolean isEmpty;
    private ArrayList<Probe> probes;

    public Hop(int hopNumber, boolean isEmpty, ArrayList<Probe> probes) {
        this.hopNumber = hopNumber;
        this.isEmpty = isEmpty;
        this.probes = probes;
    }

    public int getHopNumber() {
        return hopNumber;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public ArrayList<Probe> getProbes() {
        return probes;
    }

    @Override
    public String toString() {
        return "Hop " + hopNumber + (isEmpty ? " * * *" : "") + "\n" + probes;
    }
}
