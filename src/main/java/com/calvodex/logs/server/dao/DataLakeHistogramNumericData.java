/*
 * Immutable numeric data-lake value that adds five doubles, p0 through p100, to the name, count
 * and value kept by DataLakeNumericData. The nested builder takes the three base values in its
 * constructor, the p fields through chained setters, and build() hands itself to the private
 * constructor. Any p field never set stays 0.0.
 */
package com.calvodex.logs.server.dao;

public class DataLakeHistogramNumericData extends DataLakeNumericData{

    private double p0;
    private double p50;
    private double p95;
    private double p99;
    private double p100;

    /**
     * Copies every value out of the builder, passing name, count and value to the superclass, so
     * the object does not depend on the builder afterwards.
     */
    private DataLakeHistogramNumericData(DataLakeHistogramNumericDataBuilder builder) {
        super(builder.getName(), builder.getCount(), builder.getValue());
        this.p0=builder.getP0();
        this.p50=builder.getP50();
        this.p95=builder.getP95();
        this.p99=builder.getP99();
        this.p100=builder.getP100();
    }


    public double getP0() {
        return p0;
    }

    public double getP50() {
        return p50;
    }

    public double getP95() {
        return p95;
    }

    public double getP99() {
        return p99;
    }

    public double getP100() {
        return p100;
    }

    /**
     * Only the builder can create instances, because the outer constructor is private.
     */
    public static class DataLakeHistogramNumericDataBuilder{

        private final String name;
        private final int count;
        private final double value;

        /**
         * These keep Java's default of 0.0 until a setter runs, so an unset field is
         * indistinguishable from a real zero.
         */
        private double p0;
        private double p50;
        private double p95;
        private double p99;
        private double p100;

        public DataLakeHistogramNumericDataBuilder(String name, int count, double value) {
            this.name = name;
            this.count = count;
            this.value = value;

        }

        public double getP0() {
            return p0;
        }

        /**
         * Each setter returns the builder so that calls chain, e.g. new
         * DataLakeHistogramNumericDataBuilder("x", 3, 1.5).setP50(2).setP99(9).build() gives p50
         * 2.0, p99 9.0 and 0.0 for the other p fields.
         */
        public DataLakeHistogramNumericDataBuilder setP0(double p0) {
            this.p0 = p0;
            return this;
        }

        public double getP50() {
            return p50;
        }

        public DataLakeHistogramNumericDataBuilder setP50(double p50) {
            this.p50 = p50;
            return this;
        }

        public double getP95() {
            return p95;
        }

        public DataLakeHistogramNumericDataBuilder setP95(double p95) {
            this.p95 = p95;
            return this;
        }

        public double getP99() {
            return p99;
        }

        public DataLakeHistogramNumericDataBuilder setP99(double p99) {
            this.p99 = p99;
            return this;
        }

        public double getP100() {
            return p100;
        }

        public DataLakeHistogramNumericDataBuilder setP100(double p100) {
            this.p100 = p100;
            return this;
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

        /**
         * Each call makes a new object from the builder's current values, so changing the builder
         * afterwards does not alter objects already built.
         */
        public DataLakeHistogramNumericData build(){
            return new DataLakeHistogramNumericData(this);
        }
    }
}
