/*
 * Records telemetry rows into a CSV text held in memory, writes it to a timestamped file, and
 * reads such files back. open builds the file path, chooses a header from the stored language and
 * the mode, and starts recording; writeRow appends rows only while recording; flush writes the
 * whole buffer and stops. readCsv parses a file into CsvFileData objects and leaves the value
 * count of the last row it read in columnCount.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import com.talvefen.app.db.LocalData;
import com.talvefen.app.entity.CsvFileData;
import com.talvefen.app.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.litepal.crud.DataSupport;

/**
 * Used for creating the result CSV log.
 */
public class CsvLogger {

    /**
     * All state is static, so only one recording exists per process; open starts it and flush
     * ends it.
     */
    private static StringBuilder buffer;
    /**
     * Written in the first column of each row; flush resets it to 0.
     */
    private static int rowIndex;
    /**
     * Set by open; flush needs it.
     */
    private static String filePath;
    /**
     * Only readCsv changes it; writing rows does not.
     */
    private static int columnCount;
    private static boolean recording;

    /**
     * Type 0 gives the last modified time as yyyy-MM-dd HH:mm:ss in the default time zone; any
     * other type, a missing file or an exception gives "".
     */
    public static String getFileModifiedTime(String sFilePath, int type){
        File file= new File(sFilePath);
        String ret="";

        if(file.exists()){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                if(type==0){
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new java.util.Date(file.lastModified());
                    String time = sDateFormat.format(date);
                    ret = time;
                }
                fis.close();

            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static void flush(){
        // Without an active recording nothing happens, so a second flush writes nothing.
        if(recording) {
            if (filePath == null) {
                throw new RuntimeException("You should call open() before flush()");
            }

            FileOutputStream fos = null;
            try {
                // State is cleared before writing, so a failed write still ends the session, and
                // later rows are ignored until open.
                rowIndex = 0;
                recording = false;

                File file = new File(filePath);
                // false opens the file for overwrite rather than append; the text is encoded with
                // the platform default charset.
                fos = new FileOutputStream(file, false);

                fos.write(buffer.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // A write error is dropped after the stream is closed; the rows are not written
                // and recording stays off.
                try {
                    if (fos != null) fos.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    public static String getTimestamp(int type){
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss:SSS");
        Date date = new java.util.Date(System.currentTimeMillis());
        String time = sDateFormat.format(date);

        // Type 0 removes spaces and colons, which leaves the 17 digits yyyyMMddHHmmssSSS, then
        // replaces the three millisecond digits with "#1" for file names. Type 1 returns the
        // spaced form that each row uses as its time stamp.
        if(type==0){
            time=time.replaceAll(" ","");
            time=time.replaceAll(":","");
            time=time.substring(0, time.length()-3)+"#1";
        }
        return time;
    }

    public static int getColumnCount() {
        return columnCount;
    }

    public static void open(Context context, int escMode) {
        String folderPath=StorageUtils.getInstance(context).getAppDir()+"/Records/";
        File folder=new File(folderPath);

        if(!folder.exists()){
            // mkdir makes only this last folder, so the app directory must already exist.
            folder.mkdir();
        }

        // The name only reaches seconds, so two opens within the same second point at the same
        // file, and the later flush overwrites it.
        filePath = folderPath + getTimestamp(0) + ".csv";
        buffer=new StringBuilder();
        LocalData localData=null;
        // A stored LocalData row must exist; a null language becomes "" and so picks the English
        // header.
        localData=DataSupport.findFirst(LocalData.class);
        String sLang=localData.getLanguage();
        sLang= AppUtils.normalizeString(sLang,1);
        String bufferStr="";

        if(sLang.equals("简体中文")) {
            // escMode 1 selects the 10-column header with power and capacitor temperature; any
            // other value selects the 8-column one.
            if (escMode == 1) {
                bufferStr = "序号,电压(V),电流(A),功率(W),电容温度(℃),MOS温度(℃),转速(RPM),油门-I(μs),油门-O(%),时间\n";
            } else {
                bufferStr = "序号,电压(V),电流(A),MOS温度(℃),转速(RPM),油门-I(μs),油门-O(%),时间\n";
            }
        }else{
            if(escMode==1) {
                bufferStr = "No.,Voltage(V),Current(A),Power(W),Cap TEMP.(℃),Mos TEMP.(℃),RPM,Throttle(μs),PWM-O(%),Time\n";
            }else{
                bufferStr="No.,Voltage(V),Current(A),Mos TEMP.(℃),RPM,Throttle(μs),PWM-O(%),Time\n";
            }
        }

        buffer.append(bufferStr);
        // Recording is set before the permission check, so that a false result from
        // requestStoragePermission can switch it off; the header stays in the buffer, but flush
        // then writes nothing.
        recording = true;

        //Check the Android Permission
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M){
            if(!StorageUtils.requestStoragePermission(context)){
                recording = false;
            }
        }
    }
    /**
     * A missing file or any exception during parsing is caught, and the rows read until then are
     * returned, so a bad line ends the reading early.
     */
    public static ArrayList<CsvFileData> readCsv(String filePath)  {
        ArrayList<CsvFileData> recs=new ArrayList<CsvFileData>();
        BufferedReader br=null;
        String line="";

        try {
            br = new BufferedReader(new FileReader(filePath));
            // skip the header line
            line = br.readLine();
            while ((line = br.readLine()) != null) {
                // split drops trailing empty values, so a row that ends in empty fields counts
                // fewer columns.
                String[] vals=line.split(",");
                CsvFileData csvFileData=new CsvFileData();

                csvFileData.setNoStr(vals[0]);
                csvFileData.setV_str(vals[1]);
                csvFileData.setA_str(vals[2]);
                columnCount = vals.length;
                // More than 8 values selects the 10-column layout with power and a second
                // temperature; otherwise 8 values are read, and a shorter row throws and ends the
                // reading.
                if(vals.length>8){
                    csvFileData.setW_str(vals[3]);
                    csvFileData.setT_str2(vals[4]);
                    csvFileData.setT_str(vals[5]);
                    csvFileData.setR_str(vals[6]);
                    csvFileData.setI_str(vals[7]);
                    csvFileData.setO_str(vals[8]);
                    csvFileData.setTimeStr(vals[9]);
                }else {
                    csvFileData.setT_str(vals[3]);
                    csvFileData.setR_str(vals[4]);
                    csvFileData.setI_str(vals[5]);
                    csvFileData.setO_str(vals[6]);
                    csvFileData.setTimeStr(vals[7]);
                }
                recs.add(csvFileData);
            }

        } catch (Exception e) {
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }

        return recs;
    }

    public static void writeRow(String voltage, String current, String watt,
                                String tmp, String acceleratorInput,
                                String acceleratorOutput, String rpm, String time) {

        if(recording) {
            buffer.append(rowIndex);
            buffer.append(",");
            buffer.append(voltage);
            buffer.append(",");
            buffer.append(current);
            buffer.append(",");
            // The power and temperature columns go in only when both are non-empty, giving 10
            // values per row instead of 8; both arguments must be non-null.
            if(!watt.equals("")&&!tmp.equals("")) {
                buffer.append(watt);
                buffer.append(",");
                buffer.append(tmp);
                buffer.append(",");
            }
            buffer.append(acceleratorInput);
            buffer.append(",");
            buffer.append(acceleratorOutput);
            buffer.append(",");
            buffer.append(rpm);
            buffer.append(",");
            buffer.append(time);
            buffer.append(",");
            // The last column is the millisecond time stamp from getTimestamp(1).
            buffer.append(getTimestamp(1));
            buffer.append("\n");

            rowIndex++;
        }
    }
}
