/*
 * Records telemetry rows into a CSV held in memory, saves it to the Records folder on external
 * storage, and reads such files back. initCsvOpen must run first: it picks the file name, writes a
 * header of 10 or 8 columns chosen by type and language, and sets the open flag. writeCsv then
 * appends numbered, time-stamped rows, and flush writes the whole buffer in one go and ends the
 * session. All state is static, so only one recording can be active at a time. parseCsvFileDetails
 * turns each data row back into a CsvFileData, choosing the layout by column count.
 */
package com.talvefen.app.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.CsvFileData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CsvFile {
    /**
     * Field separator used both when writing rows and when splitting them in parseCsvFileDetails,
     * so no value may contain a comma.
     */
    public static final String mComma = ",";
    /**
     * Holds the header and every row of the current recording; nothing reaches disk until flush.
     */
    private static StringBuilder mStringBuilder;
    private static String mFileName;
    /**
     * Gates writeCsv and flush; set only by initCsvOpen and cleared by flush.
     */
    private static boolean isOpen = false;
    /**
     * Row counter written as the No. column; it starts at 0 and is reset by flush, so the first
     * row of each file is numbered 0.
     */
    private static int numId = 0;
    private static int typeNum = 0; //column count of the last parsed row

    /**
     * Starts a new recording session. type 1 selects the 10-column header with power and capacitor
     * temperature; any other value selects the 8-column one.
     */
    public static void initCsvOpen(Context context,int type) {

        String path = "";

        // With no mounted external storage the path stays empty, so the folder and file name are
        // built from an empty prefix.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Talvefen" +
                    "/Records/";
        }
        File file = new File(path);
        // mkdir creates only the last folder, so it succeeds only when the Talvefen folder already
        // exists, for example after FileHelper.createFileDir.
        if (!file.exists()) {
            file.mkdir();
        }
        // getCurrentTimes(0) gives the pattern yyyyMMddHHmmss followed by "#1", so the file is
        // named like yyyyMMddHHmmss#1.csv. Two recordings opened within the same second get the
        // same name.
        mFileName = path + getCurrentTimes(0) + ".csv";



        mStringBuilder = new StringBuilder();
        String dataBody="";

        // The header is in Chinese only when the stored language setting equals that exact label;
        // any other value gives English.
        String language = CommonUtil.isOnNull(LocalData.findFirst(LocalData.class).getLanguage(), 1);

        if (language.equals("简体中文")) {
            dataBody =type==1
                    ?"序号,电压(V),电流(A),功率(W),电容温度(℃),MOS温度(℃),转速(RPM),油门-I(μs),油门-O(%),时间\n"
                    :"序号,电压(V),电流(A),MOS温度(℃),转速(RPM),油门-I(μs),油门-O(%),时间\n";

        }else {
            dataBody += type==1
                    ?"No.,Voltage(V),Current(A),Power(W),Cap TEMP.(℃),Mos TEMP.(℃),RPM,Throttle(μs),PWM-O(%),Time\n"
                    :"No.,Voltage(V),Current(A),Mos TEMP.(℃),RPM,Throttle(μs),PWM-O(%),Time\n";
        }
        mStringBuilder.append(dataBody);
        isOpen = true;
        // On API 23 and above the session stays closed when write permission is missing;
        // verifyStoragePermissions then asks for it, and writeCsv drops rows until initCsvOpen is
        // called again after permission is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            isOpen = FileHelper.verifyStoragePermissions(context);
        }

    }

    /**
     * Appends one row when a session is open and does nothing otherwise. Values are written
     * exactly as given, so none may contain a comma or line break, and power and capTemp must not
     * be null because equals is called on them.
     */
    public static void writeCsv(String voltage, String current, String power, String capTemp, String mosTemp,String rpm, String t_str, String i_str) {
        if (isOpen) {
            mStringBuilder.append(numId); //no
            mStringBuilder.append(mComma);
            mStringBuilder.append(voltage);
            mStringBuilder.append(mComma);
            mStringBuilder.append(current);
            mStringBuilder.append(mComma);
            // Power and capTemp are written only when both are non-empty, which gives 10 fields.
            // Otherwise the row has 8 fields. The caller must pass values that match the type
            // given to initCsvOpen, or the rows will not line up with the header.
            if (!power.equals("") && !capTemp.equals("")){
                mStringBuilder.append(power);
                mStringBuilder.append(mComma);
                mStringBuilder.append(capTemp);
                mStringBuilder.append(mComma);
            }
            mStringBuilder.append(mosTemp);
            mStringBuilder.append(mComma);
            mStringBuilder.append(rpm);
            mStringBuilder.append(mComma);
            mStringBuilder.append(t_str);
            mStringBuilder.append(mComma);
            mStringBuilder.append(i_str);
            mStringBuilder.append(mComma);
            // flag 1 keeps the spaces, colons and milliseconds, so the Time column follows the
            // full yyyy MM dd HH:mm:ss:SSS pattern, which contains no comma.
            mStringBuilder.append(getCurrentTimes(1));
            mStringBuilder.append("\n");
            numId++;
        }
    }
    /**
     * Writes the buffered header and rows to mFileName, replacing any file of that name, and ends
     * the session.
     */
    public static void flush() {
        if (isOpen) {
            if (mFileName == null) {
                throw new RuntimeException("You should call open() before flush()");
            }
            try {
                // The counter and flag are cleared before writing, so the session is closed even
                // if the write fails; the next initCsvOpen replaces the buffer.
                numId = 0;
                isOpen = false;
                File file = new File(mFileName);
                try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                    // getBytes uses the platform default charset, so the Chinese header and the
                    // degree and micro signs are written in that encoding.
                    outputStream.write(mStringBuilder.toString().getBytes());
                    outputStream.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the current time
     */
    public static String getCurrentTimes(int flag) {
        // Reads the clock once. With flag 0 the spaces and colons are removed, leaving 17 digits;
        // cutting the last three drops the milliseconds before #1 is appended. Any other flag
        // returns the formatted string unchanged.
        long now = System.currentTimeMillis();
        SimpleDateFormat sdr = new SimpleDateFormat("yyyy MM dd HH:mm:ss:SSS");
        String currentTime = sdr.format(new Date(now));
        if (flag == 0) {
            currentTime = currentTime.replaceAll(" ", "");
            currentTime = currentTime.replaceAll(":", "");
            currentTime = currentTime.substring(0, currentTime.length() - 3) + "#1";
        }

        return currentTime;
    }

    /**
     * get file modify time
     */
    public static String getFileInfo(String fileName, int flag) {
        String readTime = "";
        File file;
        file = new File(fileName);
        if (file.exists()) {

            try {
                FileInputStream fis = null;
                // The stream is opened before formatting, so a file that exists but cannot be
                // opened for reading also yields an empty string.
                fis = new FileInputStream(file);
                if (flag == 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    readTime = formatter.format(new Date(file.lastModified()));
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return readTime;
    }

    /**
     * Reads a CSV written by this class into one CsvFileData per data row. Any exception is caught
     * and the rows read so far are returned, so a missing file gives an empty list.
     */
    public static ArrayList<CsvFileData> parseCsvFileDetails(String csvFilePath) {
        ArrayList<CsvFileData> csvDataArrayList = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(csvFilePath))) {
            // This first read consumes the header line, which is never parsed.
            String nextLine = reader.readLine();
            while ((nextLine = reader.readLine()) != null) {
                // split drops trailing empty fields, so a row ending in empty values has fewer
                // tokens; a row too short for its layout throws, and parsing stops at that row.
                String[] tokens = nextLine.split(mComma);
                CsvFileData csvData = new CsvFileData();

                csvData.setNoStr(tokens[0]);                    //Num
                csvData.setV_str(tokens[1]);                    //V
                csvData.setA_str(tokens[2]);                    //A
                // Overwritten on every row, so after parsing it holds the column count of the last
                // data row.
                typeNum = tokens.length;
                // More than 8 fields means the 10-column layout, where power and capacitor
                // temperature sit at indexes 3 and 4 and every later column shifts by two. A
                // 10-token row takes its time from index 9, an 8-token row from index 7.
                if (tokens.length > 8) {  //1:PRO
                    csvData.setW_str(tokens[3]);
                    csvData.setT_str2(tokens[4]);
                    csvData.setT_str(tokens[5]);                //TEMP
                    csvData.setR_str(tokens[6]);                //RPM
                    csvData.setI_str(tokens[7]);                //Throttle
                    csvData.setO_str(tokens[8]);                //PWM-O
                    csvData.setTimeStr(tokens[9]);
                }else {
                    csvData.setT_str(tokens[3]);                //TEMP
                    csvData.setR_str(tokens[4]);                //RPM
                    csvData.setI_str(tokens[5]);                //Throttle
                    csvData.setO_str(tokens[6]);                //PWM-O
                    csvData.setTimeStr(tokens[7]);
                }

                csvDataArrayList.add(csvData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return csvDataArrayList;
    }
    /**
     * Returns the column count recorded by the latest parse. It is 0 before any file with a data
     * row has been parsed, and it keeps its earlier value when a parsed file has no data rows.
     */
    public static int  getTypeNum() {
        return typeNum;
    }


}
