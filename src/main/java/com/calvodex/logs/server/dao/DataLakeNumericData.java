package com.calvodex.logs.server.dao;

/**
 * One named numeric sample of a data-lake payload: how many observations it covers and their value.
 */
public class DataLakeNumericData {

    private final String name;
    private final int count;
    private final double value;

    public DataLakeNumericData(String name, int count, double value) {
        this.name = name;
        this.count = count;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getValue() {
        return value;
    }
}
