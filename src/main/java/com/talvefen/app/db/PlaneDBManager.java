/*
 * Ships a prebuilt SQLite database in the app's raw resources, copies it to files/db_files on
 * first use and answers lookups from it. The constructor copies the file if it is missing, opens
 * it and compares its dbversion table with a fixed version string. On a mismatch it deletes the
 * copy and copies it again, so the database is open before any query runs. getQueryInfos finds
 * hardware rows for an ESC name and vehicle kind; a row's t_id then feeds getQuerySoft, which
 * lists that hardware's firmware rows whose version shares a prefix with the given one but differs
 * from it.
 */
package com.talvefen.app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvefen.app.R;
import com.talvefen.app.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PlaneDBManager {

    private SQLiteDatabase db;//创建SQLiteDatabase
    /**
     * Static, so each new manager replaces the context that every instance uses when copying the
     * file.
     */
    private static Context mContext;
    /**
     * Compared with the version column of the dbversion table; any difference makes the
     * constructor replace the stored copy with the one from resources.
     */
    private String dbVersion = "20211028"; //数据库版本
    /**
     * Copy buffer size in bytes; it only changes how many read calls the copy takes.
     */
    private int BUFFER_SIZE = 200000;
    private String DB_NAME = "plane_esc_details.db3"; //数据库文件名
    private String dbPath = "";
    private String dbfile = ""; //存放位置


    @SuppressLint("SdCardPath")
    public PlaneDBManager(Context context) {
        mContext = context;
        // Both paths are set before initDatabase, because it reads them to decide where to copy.
        dbPath = mContext.getFilesDir() + "/db_files";
        dbfile = dbPath + "/" + DB_NAME;
        initDatabase();
        db = SQLiteDatabase.openDatabase(dbfile, null,
                SQLiteDatabase.OPEN_READWRITE);
        // An outdated copy is deleted and copied again from resources; if the delete fails, the
        // old copy stays open and in use.
        if (!getQueryDBVersion()) {
            if (StorageUtils.getInstance(mContext).deleteFile(dbfile)) {
                initDatabase();
                db = SQLiteDatabase.openDatabase(dbfile, null, SQLiteDatabase.OPEN_READWRITE);
            }
        }
    }

    /**
     * Copies only when the target file is missing, so this never overwrites an existing file;
     * replacing a file relies on the delete done in the constructor.
     */
    private void initDatabase() {
        File f = new File(dbfile);
        InputStream is;
        FileOutputStream fos;
        try {
            if (!(f.exists())) {
                File fs = new File(dbPath);
                if (!(fs.exists())) {
                    fs.mkdirs();
                }
                // Checked again because mkdirs can fail, in which case nothing is copied and the
                // constructor has no file to open.
                if (fs.exists()) {
                    is = mContext.getResources()
                            .openRawResource(R.raw.plane_esc_details);  //从raw资源复制数据库文件
                    fos = new FileOutputStream(dbfile);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    // read returns -1 at the end of the stream, which ends the loop; each chunk is
                    // written with its actual length.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    fos.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            // A partial copy is removed so the next start copies the file again.
            f.delete();
        }
    }


    /**
     * 查询数据库版本是否一致
     */
    @SuppressLint("Range")
    public boolean getQueryDBVersion() {
        // Starts true, so a dbversion table with no rows counts as current; when there are several
        // rows, the last row read decides.
        boolean isVersion = true;
        Cursor cursor = db.rawQuery("select * from " + "dbversion", null);
        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); cursor.isAfterLast() == false;
                 cursor.moveToNext()) {
                String version = cursor.getString(cursor
                        .getColumnIndex("version"));
                isVersion = version.equals(dbVersion);
            }
        }
        cursor.close();
        return isVersion;
    }

    @SuppressLint("Range")
    public List<PlaneInfosData> getQueryInfos(String esc_name, String mSubType) {
        List<PlaneInfosData> listInfos = new ArrayList<PlaneInfosData>();
        String type;
        // The checks run in this order, so a subtype containing both PLANE and CAR maps to P. BOAT
        // maps to S, and a subtype containing none of the three returns the empty list without
        // running a query.
        if (mSubType.contains("PLANE")) {
            type = "P";
        } else if (mSubType.contains("CAR")) {
            type = "C";
        } else if (mSubType.contains("BOAT")) {
            type = "S";
        } else return listInfos;
        // Both values are passed as bound arguments, so the ESC name is matched exactly and needs
        // no escaping.
        Cursor cursor = db.query("infos", null, "esc_name=? and esc_type=?", new String[]{esc_name, type}, null
                , null, null);//表名,列名,where后面的字段,字段对应的值,groupBy,having,orderBy;
        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); cursor.isAfterLast() == false;
                 cursor.moveToNext()) {
                PlaneInfosData mdata = new PlaneInfosData();
                mdata.setT_id(cursor.getInt(cursor
                        .getColumnIndex("t_id")));
                mdata.setEsc_name(cursor.getString(cursor
                        .getColumnIndex("esc_name")));
                mdata.setEsc_type(cursor.getString(cursor
                        .getColumnIndex("esc_type")));
                mdata.setHard_ver(cursor.getString(cursor
                        .getColumnIndex("hard_ver")));
                mdata.setHard_type(cursor.getString(cursor
                        .getColumnIndex("hard_type")));
                listInfos.add(mdata);
            }
        }
        cursor.close();
        return listInfos;
    }

    /**
     * Returns the software rows for hardware id mId whose firm_ver has the same prefix as
     * mVersion, up to one character past the last underscore, and is not mVersion itself.
     */
    @SuppressLint("Range")
    public List<PlaneSoftData> getQuerySoft(String mVersion, int mId) {
        List<PlaneSoftData> listSoft = new ArrayList<PlaneSoftData>();
        Cursor cursor = db.query("software", null,
                "t_id=?", new String[]{mId + ""}, null, null, null);//表名,列名,where后面的字段,字段对应的值,groupBy,having,orderBy
        String sub_Version = null;
        if (cursor.getCount() > 0) {
            for (cursor.moveToFirst(); cursor.isAfterLast() == false;
                 cursor.moveToNext()) {
                PlaneSoftData mdata = new PlaneSoftData();
                mdata.setT_id(cursor.getInt(cursor
                        .getColumnIndex("s_id")));
                mdata.setFirm_ver(cursor.getString(cursor
                        .getColumnIndex("firm_ver")));
                mdata.setT_id(cursor.getInt(cursor
                        .getColumnIndex("t_id")));
                mdata.setFirmware(cursor.getBlob(cursor
                        .getColumnIndex("firmware")));
                mdata.setP_item(cursor.getString(cursor
                        .getColumnIndex("p_item")));
                mdata.setRemarks(cursor.getString(cursor
                        .getColumnIndex("remarks")));
                String sVersion = mdata.getFirm_ver();
                // Example: in "X_1_23" the last underscore is at index 3, so substring(0, 5) gives
                // "X_1_2". "X_1_27" gives the same prefix and matches, while "X_1_33" does not.
                sub_Version = sVersion.substring(0, sVersion.lastIndexOf("_") + 2);
                // The literal version short-circuits the test, so for that version the list stays
                // empty even when matching rows exist.
                if (!mVersion.equals("V5010_1020_1") && sub_Version.equals(mVersion.substring(0, mVersion.lastIndexOf(
                        "_") + 2)) && !mdata.getFirm_ver().equals(mVersion)) {
                    listSoft.add(mdata);
                }
            }
        }
        cursor.close();
        return listSoft;
    }
}
