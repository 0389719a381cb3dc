/*
 * Turns parsed CSV log rows into the JSON that a line chart consumes. getEchartsLineJson refills
 * nine per-column lists through getManyData and copies them into one shared EchartsLineBean. It
 * then computes each plotted axis's minimum and tick interval, picks six or eight series labels by
 * stored language and CsvLogger's column count, and serializes the bean with Gson. The instance,
 * the Gson object and the bean are created together in getInstance and reused by every call. The
 * t2 and w fields are written only for logs with more than 8 columns, so for narrower logs they
 * keep whatever an earlier call left.
 */
package com.talvefen.app.entity;

import com.talvefen.app.db.LocalData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import app.util.AppUtils;
import app.util.CsvLogger;

import org.litepal.crud.DataSupport;

/**
 * echarts数据对象
 */

public class EchartsDataBean {
    private static Gson gson;
    private static EchartsLineBean lineBean;

    private ArrayList<Integer> noList = new ArrayList<>();

    private ArrayList<Double> vList = new ArrayList<>();

    private ArrayList<Double> aList = new ArrayList<>();

    private ArrayList<Double> tList = new ArrayList<>();
    private ArrayList<Integer> rList = new ArrayList<>();

    private ArrayList<Integer> iList = new ArrayList<>();
    private ArrayList<Integer> oList = new ArrayList<>();

    private ArrayList<Double> t2List = new ArrayList<>();
    private ArrayList<Double> wList = new ArrayList<>();

    private static EchartsDataBean echartsDataBean;

    private EchartsDataBean() {
    }

    /**
     * synchronized, so concurrent first calls build only one instance, one Gson and one bean.
     */
    public static synchronized EchartsDataBean getInstance() {
        if (echartsDataBean == null) {
            echartsDataBean = new EchartsDataBean();
            gson = new Gson();
            lineBean = new EchartsLineBean();
        }

        return echartsDataBean;
    }

    /**
     * 最大最小值得到合理的坐标细分
     */
    private int getIntInterval(int max, int min) {
        // A span under 50 gives 100; otherwise the result is a fifth of the span, raised to at
        // least 100. Example: 100..1200 gives 1100/5 = 220, while 100..300 gives 40, which is
        // raised to 100.
        int sub = max - min;
        if (sub < 50) {
            return 100;
        } else {
            int interval = sub / 5;
            if (interval < 100) {
                interval = 100;
            }
            return interval;
        }
    }

    // 获取所有数据
    private void getManyData(ArrayList<CsvFileData> csvFileDataList) {
        // 先清理数据，防止混乱
        noList.clear();
        vList.clear();
        aList.clear();
        tList.clear();
        rList.clear();
        iList.clear();
        oList.clear();
        t2List.clear();
        wList.clear();
        // 再重新获取数据
        for (int i = 0; i < csvFileDataList.size(); i++) {
            CsvFileData csvFileData = csvFileDataList.get(i);
            // A null or non-numeric field throws here and aborts the whole chart build.
            noList.add(Integer.valueOf(csvFileData.getNoStr()));
            vList.add(Double.valueOf(csvFileData.getV_str()));
            aList.add(Double.valueOf(csvFileData.getA_str()));
            tList.add(Double.valueOf(csvFileData.getT_str()));
            rList.add(Integer.valueOf(csvFileData.getR_str()));
            iList.add(Integer.valueOf(csvFileData.getI_str()));
            oList.add(Integer.valueOf(csvFileData.getO_str()));
            // The zero test is already covered by the <= 8 test; narrow logs skip t2 and w, which
            // leaves those lists empty.
            if (CsvLogger.getColumnCount() == 0 || CsvLogger.getColumnCount() <= 8) {
                continue;
            }
            t2List.add(Double.valueOf(csvFileData.getT_str2()));
            wList.add(Double.valueOf(csvFileData.getW_str()));
        }
    }

    /**
     * getManyData must run first because every later step reads its lists; an empty row list makes
     * Collections.min throw NoSuchElementException.
     */
    public String getEchartsLineJson(ArrayList<CsvFileData> csvFileDataList) {
        getManyData(csvFileDataList);
        lineBean.xAxisData = noList.toArray(new Integer[noList.size()]);
        lineBean.vStrs = vList.toArray(new Double[vList.size()]);
        lineBean.aStrs = aList.toArray(new Double[aList.size()]);
        lineBean.tStrs = tList.toArray(new Double[tList.size()]);
        lineBean.rStrs = rList.toArray(new Integer[rList.size()]);
        lineBean.iStrs = iList.toArray(new Integer[iList.size()]);
        lineBean.oStrs = oList.toArray(new Integer[oList.size()]);

        // Floor and ceil widen the range to whole numbers. Example: voltages from 11.3 to 12.6
        // give a min of 11 and a max of 13, a span of 2 and an interval of 0.4.
        double vMin = Math.floor(Collections.min(vList));
        double vMax = Math.ceil(Collections.max(vList));
        lineBean.vInterval = getDoubleInterval(vMax, vMin);
        lineBean.vMinValue = vMin;

        double aMin = Math.floor(Collections.min(aList));
        double aMax = Math.ceil(Collections.max(aList));
        lineBean.aInterval = getDoubleInterval(aMax, aMin);
        lineBean.aMinValue = aMin;

        double tMin = Math.floor(Collections.min(tList));
        double tMax = Math.ceil(Collections.max(tList));
        lineBean.tInterval = getDoubleInterval(tMax, tMin);
        lineBean.tMinValue = tMin;

        // Integer series use their raw extremes; the o series gets no minimum or interval.
        lineBean.rMinValue = Collections.min(rList);
        int rMax = Collections.max(rList);
        lineBean.rInterval = getIntInterval(rMax, lineBean.rMinValue);

        lineBean.iMinValue = Collections.min(iList);
        int iMax = Collections.max(iList);
        lineBean.iInterval = getIntInterval(iMax, lineBean.iMinValue);

        // This is the same column test as in getManyData, so t2List and wList hold one value per
        // row whenever this branch runs.
        if (CsvLogger.getColumnCount() != 0 && CsvLogger.getColumnCount() > 8) {
            lineBean.t2Strs = t2List.toArray(new Double[t2List.size()]);
            lineBean.wStrs = wList.toArray(new Double[wList.size()]);

            double t2Min = Math.floor(Collections.min(t2List));
            double t2Max = Math.ceil(Collections.max(t2List));
            lineBean.t2Interval = getDoubleInterval(t2Max, t2Min);
            lineBean.t2MinValue = t2Min;

            double wMin = Math.floor(Collections.min(wList));
            double wMax = Math.ceil(Collections.max(wList));
            lineBean.wInterval = getDoubleInterval(wMax, wMin);
            lineBean.wMinValue = wMin;
        }

        // Reads the first stored LocalData row; if no row is stored, localData is null and the
        // next line throws.
        LocalData localData = DataSupport.findFirst(LocalData.class);
        String language = localData.getLanguage();
        language = AppUtils.normalizeString(language, 1);
        //字符串类型的数据
        if (language.equals("简体中文")) {
            // Six labels for logs of at most 8 columns, eight for wider logs.
            if (CsvLogger.getColumnCount() == 0 || CsvLogger.getColumnCount() <= 8) {
                lineBean.typeStrs = new String[]{"电压(V)", "电流(A)", "MOS温度(℃)",
                        "转速(RPM)", "油门(μs)", "油门(%)"};
            } else {
                lineBean.typeStrs = new String[]{"电压(V)", "电流(A)", "功率(W)",
                        "电容温度(℃)", "MOS温度(℃)", "转速(RPM)", "油门(μs)", "油门(%)"};
            }
        } else {
            if (CsvLogger.getColumnCount() == 0 || CsvLogger.getColumnCount() <= 8) {
                lineBean.typeStrs = new String[]{"Voltage(V)", "Current(A)",
                        "Mos TEMP.(℃)", "RPM", "Throttle(μs)", "PWM-O(%)"};
            } else {
                lineBean.typeStrs = new String[]{"Voltage(V)", "Current(A)",
                        "Power(W)", "Cap TEMP.(℃)", "Mos TEMP.(℃)", "RPM",
                        "Throttle(μs)", "PWM-O(%)"};
            }
        }

        // Gson serializes lineBean's public fields; with its default settings, null arrays such as
        // t2Strs before any wide log are left out of the JSON.
        return gson.toJson(lineBean);
    }


    /**
     * A span under 1.0 gives 1.0; otherwise the result is a fifth of the span. Examples: 11..13
     * gives 0.4, and 20..35 gives 3.0.
     */
    private double getDoubleInterval(double max, double min) {
        double val = max - min;
        if (val < 1.0) {
            return 1.0;
        } else {
            return val / 5;
        }
    }


}
