/*
 * Carries one chart's data as public fields: per-series value arrays, axis minimums, tick
 * intervals, x-axis row numbers and series titles. EchartsDataBean fills it and serializes it with
 * Gson, so each field name becomes a JSON key. toString prints the second temperature and power
 * fields only when CsvFile.getTypeNum() is above 8, the same test used when they are filled.
 */
package com.talvefen.app.fragment;

import com.talvefen.app.utils.CsvFile;

import java.util.Arrays;

class EchartsLineBean {
	public double vMinValue;
	public double aMinValue;
	public double tMinValue;
	public int rMinValue;
	public int iMinValue;
	public double t2MinValue;
	public double wMinValue;
	public double vInterval;
	public double aInterval;
	public double tInterval;
	public int rInterval;
	public int iInterval;
	public double t2Interval;
	public double wInterval;
	public Double[] vStrs;
	public Double[] aStrs;
	public Double[] tStrs;
	public Integer[] rStrs;
	public Integer[] iStrs;
	public Integer[] oStrs;
	public Double[] t2Strs;
	public Double[] wStrs;
	public Integer[] xAxisData;
	public String[] typeStrs;
	
	@Override
	public String toString() {
		// Empty defaults make the optional parts disappear from the text for files with fewer
		// columns.
		String t2MinText = "";
		String wMinText = "";
		String t2IntervalText = "";
		String wIntervalText = "";
		String t2StrsText = "";
		String wStrsText = "";
		// The check reads the current CsvFile type, not the data held here, so the output follows
		// whatever file was loaded last.
		if (CsvFile.getTypeNum() != 0 && CsvFile.getTypeNum() > 8) {
			t2MinText = ", t2MinValue="+t2MinValue;
			wMinText = ", wMinValue="+wMinValue;
			t2IntervalText = ", t2Interval="+t2Interval;
			wIntervalText = ", wInterval="+wInterval;
			t2StrsText = ", t2Strs="+Arrays.toString(t2Strs);
			wStrsText = ", wStrs="+Arrays.toString(wStrs);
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
				", vStrs="+Arrays.toString(vStrs) +
				", aStrs="+Arrays.toString(aStrs) +
				", tStrs="+Arrays.toString(tStrs) +
				", rStrs="+Arrays.toString(rStrs) +
				", iStrs="+Arrays.toString(iStrs) +
				", oStrs="+Arrays.toString(oStrs) +
				t2StrsText +
				wStrsText +
				", xAxisData="+ Arrays.toString(xAxisData) +
				", typeStrs="+ Arrays.toString(typeStrs) +
				"}";
	}
}
