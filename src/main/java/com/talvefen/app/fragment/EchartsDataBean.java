/*
 * Turns a list of CSV rows into the JSON that the chart page draws. getEchartsLineJson first
 * refills the per-column lists through getManyData, copies them into the shared EchartsLineBean,
 * and derives an axis minimum and tick interval for each column. It then picks column titles by
 * the stored language and column count and serializes the bean with Gson. The singleton, Gson and
 * bean are shared across calls, so each call overwrites the previous result. The second
 * temperature and power columns are handled only when CsvFile.getTypeNum() is above 8.
 */
package com.talvefen.app.fragment;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.utils.CommonUtil;
import com.talvefen.app.utils.CsvFile;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

class EchartsDataBean {
	/**单例encharts*/
	private static EchartsDataBean echartsDataBean;
	/**gson解析*/
	private static Gson gson;
	/**encharts Line bean 对象*/
	private static EchartsLineBean lineBean;
	/**序号数据*/
	private ArrayList<Integer> noList = new ArrayList<>();
	/**电压数据*/
	private ArrayList<Double> vList = new ArrayList<Double>();
	/**电流数据*/
	private ArrayList<Double> aList = new ArrayList<Double>();
	/**第一个温度数据*/
	private ArrayList<Double> tList = new ArrayList<Double>();
	/**转速数据*/
	private ArrayList<Integer> rList = new ArrayList<Integer>();
	/**油门数据*/
	private ArrayList<Integer> iList = new ArrayList<Integer>();
	/**PWMO数据*/
	private ArrayList<Integer> oList = new ArrayList<Integer>();
	/**第二个温度数据*/
	private ArrayList<Double> t2List = new ArrayList<Double>();
	/**功率数据*/
	private ArrayList<Double> wList = new ArrayList<Double>();
	

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private EchartsDataBean() {
	}
	/**
	 * 获取单例，首次调用时初始化各种需要的类
	 * @return EchartsDataBean
	 */
	public static synchronized EchartsDataBean getInstance() {
		// Gson and the bean are created together with the instance, so both are non-null whenever
		// getInstance has returned.
		if (echartsDataBean == null) {
			echartsDataBean = new EchartsDataBean();
			gson = new Gson();
			lineBean = new EchartsLineBean();
		}
		return echartsDataBean;
	}
	
	/**
	 * 获取echarts的Line型json
	 * @param list CsvFileData 数据
	 * @return json
	 */
	public String getEchartsLineJson(ArrayList<CsvFileData> list) {
		
		// Must run first, because every array and min/max below reads the lists it refills.
		getManyData(list);
		lineBean.xAxisData = noList.toArray(new Integer[noList.size()]);
		lineBean.vStrs = vList.toArray(new Double[vList.size()]);
		lineBean.aStrs = aList.toArray(new Double[aList.size()]);
		lineBean.tStrs = tList.toArray(new Double[tList.size()]);
		lineBean.rStrs = rList.toArray(new Integer[rList.size()]);
		lineBean.iStrs = iList.toArray(new Integer[iList.size()]);
		lineBean.oStrs = oList.toArray(new Integer[oList.size()]);
		
		// Collections.min and max throw on an empty list, so an empty row list fails here.
		// Example: voltages from 11.2 to 12.7 give min 11 and max 13, and getDoubleInterval(13,
		// 11) gives an interval of 0.4.
		double vMinValue = Math.floor(Collections.min(vList));
		double vMaxValue = Math.ceil(Collections.max(vList));
		double vInterval = getDoubleInterval(vMaxValue, vMinValue);
		lineBean.vInterval = vInterval;
		lineBean.vMinValue = vMinValue;
		
		double aMinValue = Math.floor(Collections.min(aList));
		double aMaxValue = Math.ceil(Collections.max(aList));
		double aInterval = getDoubleInterval(aMaxValue, aMinValue);
		lineBean.aInterval = aInterval;
		lineBean.aMinValue = aMinValue;
		
		double tMinValue = Math.floor(Collections.min(tList));
		double tMaxValue = Math.ceil(Collections.max(tList));
		double tInterval = getDoubleInterval(tMaxValue, tMinValue);
		lineBean.tInterval = tInterval;
		lineBean.tMinValue = tMinValue;
		
		// RPM and throttle are ints, so their minimum is used as is, with no floor or ceil.
		lineBean.rMinValue = Collections.min(rList);
		lineBean.rInterval = getIntInterval(Collections.max(rList), Collections.min(rList));
		
		lineBean.iMinValue = Collections.min(iList);
		lineBean.iInterval = getIntInterval(Collections.max(iList), Collections.min(iList));
		
		// Same column-count test as in getManyData; t2List and wList are only filled when it
		// holds.
		if (CsvFile.getTypeNum() != 0 && CsvFile.getTypeNum() > 8) {
			lineBean.t2Strs = t2List.toArray(new Double[t2List.size()]);
			lineBean.wStrs = wList.toArray(new Double[wList.size()]);
			
			double t2MinValue = Math.floor(Collections.min(t2List));
			double t2MaxValue = Math.ceil(Collections.max(t2List));
			double t2Interval = getDoubleInterval(t2MaxValue, t2MinValue);
			lineBean.t2Interval = t2Interval;
			lineBean.t2MinValue = t2MinValue;
			
			double wMinValue = Math.floor(Collections.min(wList));
			double wMaxValue = Math.ceil(Collections.max(wList));
			double wInterval = getDoubleInterval(wMaxValue, wMinValue);
			lineBean.wInterval = wInterval;
			lineBean.wMinValue = wMinValue;

			// 语言
			String language = LocalData.findFirst(LocalData.class).getLanguage();
			// Eight titles in this branch against six in the other, matching the two extra series.
			if (CommonUtil.isOnNull(language, 1).equals("简体中文")) {
				lineBean.typeStrs = new String[] {"电压(V)","电流(A)", "功率(W)", "电容温度(℃)", "MOS温度(℃)", "转速(RPM)", "油门(μs)", "油门(%)"};
			}
			else {
				lineBean.typeStrs = new String[] {"Voltage(V)","Current(A)", "Power(W)", "Cap TEMP.(℃)", "Mos TEMP.(℃)", "RPM", "Throttle(μs)", "PWM-O(%)"};
			}
		} else {
			// 语言
			String language = LocalData.findFirst(LocalData.class).getLanguage();
			if (CommonUtil.isOnNull(language, 1).equals("简体中文")) {
				lineBean.typeStrs = new String[] {"电压(V)","电流(A)", "MOS温度(℃)", "转速(RPM)", "油门(μs)", "油门(%)"};
			} else {
				lineBean.typeStrs = new String[] {"Voltage(V)","Current(A)", "Mos TEMP.(℃)", "RPM", "Throttle(μs)", "PWM-O(%)"};
			}
		}

		
		gson.toJson(lineBean);
		// Gson writes the bean's public fields under their own names, so renaming a field changes
		// the JSON keys.
		return gson.toJson(lineBean);
	}
	
	/**
	 * 传入数据获取数组数据
	 * @param list CsvFileData集合
	 */
	private void getManyData(ArrayList<CsvFileData> list) {
		// The lists are instance fields of a singleton; without clearing, each call would append
		// to the previous file's data.
		noList.clear();
		vList.clear();			
		aList.clear();
		tList.clear();
		rList.clear();
		iList.clear();
		oList.clear();
		t2List.clear();
		wList.clear();

		for (int i = 0; i < list.size(); i++) {
			CsvFileData csvFileData = list.get(i);
			// Each cell is parsed here, so one non-numeric value throws NumberFormatException and
			// aborts the whole chart.
			noList.add(Integer.valueOf(csvFileData.getNoStr()));
			vList.add(Double.valueOf(csvFileData.getV_str()));
			aList.add(Double.valueOf(csvFileData.getA_str()));
			tList.add(Double.valueOf(csvFileData.getT_str()));
			rList.add(Integer.valueOf(csvFileData.getR_str()));
			iList.add(Integer.valueOf(csvFileData.getI_str()));
			oList.add(Integer.valueOf(csvFileData.getO_str()));
			// The extra columns are read only for wider files, so narrower rows never touch
			// getT_str2 or getW_str.
			if (CsvFile.getTypeNum() != 0 && CsvFile.getTypeNum() > 8) {
				t2List.add(Double.valueOf(csvFileData.getT_str2()));
				wList.add(Double.valueOf(csvFileData.getW_str()));
			}
		}
	}
	
	/** 按最大值与最小值之差的五分之一得到刻度尺数值，最小为100*/
	private int getIntInterval(int max, int min) {
		
		// Example: a range of 0 to 12000 gives 2400; 0 to 300 gives 60, which is raised to 100;
		// any difference under 50 returns 100 directly.
		int result = max - min;
		if (result < 50) {
			return 100;
		}
		result = result / 5;
		if (result < 100) {
			result = 100;
		}
		return result;
	}
	
	/** 按最大值与最小值之差的五分之一得到刻度尺数值，差小于1时为1*/
	private double getDoubleInterval(double max, double min) {
		// The inputs are already floored and ceiled, so equal values give a difference of 0 and
		// return 1.0. A difference of 2 gives 0.4.
		double result = max - min;
		if (result < 1) {
			return 1.0;
		}
		result = result / 5;
		return result;
	}
}
