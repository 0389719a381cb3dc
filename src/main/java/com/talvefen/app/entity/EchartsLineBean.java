/*
 * Carries chart data from EchartsDataBean to Gson: every public field becomes a JSON key of the
 * same name, so renaming a field changes what the chart reads. It holds series arrays, per-axis
 * minimum and interval values, x-axis values and label strings. Its only logic is toString, which
 * prints all of these but adds the t2 and w entries only when CsvLogger reports more than 8
 * columns.
 */
package com.talvefen.app.entity;

import java.util.Arrays;

import app.util.CsvLogger;

public class EchartsLineBean {
    /**
     * The minimums of the double series are floors of the data minimum; r and i keep their exact
     * minimum.
     */
    public double vMinValue;
    public double aMinValue;
    public double tMinValue;
    public double t2MinValue;
    public double wMinValue;
    public int rMinValue;
    public int iMinValue;

    /**
     * A double interval is 1.0 for spans under 1.0 and a fifth of the span otherwise; the r and i
     * intervals never drop below 100.
     */
    public double vInterval;
    public double aInterval;
    public double tInterval;
    public double t2Interval;
    public double wInterval;
    public int rInterval;
    public int iInterval;

    /**
     * Each array is written in row order, one element per row, alongside xAxisData.
     */
    public Double[] vStrs;
    public Double[] aStrs;
    public Double[] tStrs;
    public Integer[] rStrs;
    public Double[] t2Strs;
    public Double[] wStrs;
    public Integer[] iStrs;
    public Integer[] oStrs;
    /**
     * Taken from each row's noStr.
     */
    public Integer[] xAxisData;
    /**
     * Six labels for logs of at most 8 columns, eight for wider logs, in the language of the
     * stored LocalData row.
     */
    public String[] typeStrs;

    @Override
    public String toString() {
        String t2MinText = "";
        String wMinText = "";
        String t2IntervalText = "";
        String wIntervalText = "";
        String t2StrsText = "";
        String wStrsText = "";
        // Reads the column count at print time, not the count in force when the fields were
        // filled; the empty branch leaves the six extra strings empty, so they add nothing.
        if (CsvLogger.getColumnCount() == 0 || CsvLogger.getColumnCount() <= 8) {
        } else {
            t2MinText = ", t2MinValue=" + t2MinValue;
            wMinText = ", wMinValue=" + wMinValue;
            t2IntervalText = ", t2Interval=" + t2Interval;
            wIntervalText = ", wInterval=" + wInterval;
            t2StrsText = ", t2Strs=" + Arrays.toString(t2Strs);
            wStrsText = ", wStrs=" + Arrays.toString(wStrs);
        }
        return "EchartsLineBean{" +
                ", vMinValue=" + vMinValue +
                ", aMinValue=" + aMinValue +
                ", tMinValue=" + tMinValue +
                ", rMinValue=" + rMinValue +
                ", iMinValue=" + iMinValue +
                t2MinText +
                wMinText +
                ", vInterval=" + vInterval +
                ", aInterval=" + aInterval +
                ", tInterval=" + tInterval +
                ", rInterval=" + rInterval +
                ", iInterval=" + iInterval +
                t2IntervalText +
                wIntervalText +
                ", vStrs=" + Arrays.toString(vStrs) +
                ", aStrs=" + Arrays.toString(aStrs) +
                ", tStrs=" + Arrays.toString(tStrs) +
                ", rStrs=" + Arrays.toString(rStrs) +
                ", iStrs=" + Arrays.toString(iStrs) +
                ", oStrs=" + Arrays.toString(oStrs) +
                t2StrsText +
                wStrsText +
                ", xAxisData=" + Arrays.toString(xAxisData) +
                ", typeStrs=" + Arrays.toString(typeStrs) +
                '}';
    }
}
