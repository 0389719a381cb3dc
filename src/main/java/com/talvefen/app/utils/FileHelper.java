/*
 * Manages the app's folder on external storage and its stored data. It creates the Crash, Records
 * and Screenshots folders, renames and deletes single files, checks and requests write permission
 * (CsvFile uses this before recording), reports the combined size of the app's folders in readable
 * units, and wipes caches, the files folder, those three folders and the saved parameter settings.
 * Every folder path here is built from sdPath. The size helpers chain downward: getCacheDataSize
 * sums folders through getCacheSize and getFolderSize, then getFormatSize turns the byte count
 * into text.
 */
package com.talvefen.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talvefen.app.db.ParamSetData;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class FileHelper {

    private final static String TAG = "FileHelper";
    /**
     * Root of every folder used here, read once when the class is first loaded.
     */
    private static String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Talvefen";

    /**
     * 重命名文件
     */
    public static boolean renameFile(String path, String newpath) {
        boolean flag = false;
        if (!path.equals(newpath)) { // 文件名不同
            File file = new File(path);
            File newfile = new File(newpath);

            if (file.renameTo(newfile)) { // 重命名成功
                System.out.println("重命名成功！");
                flag = true;
            }
        }
        if (!flag) {
            System.out.println("文件名相同，不需要改变，失败！");
        }

        return flag;
    }

    /**
     * 删除单个文件
     */
    public static boolean deleteFiles(String filePath) {
        // Only an existing regular file is deleted; a directory or a missing path returns false.
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * 在SD卡创建文件夹
     */
    public static void createFileDir() {
        // Safe to repeat: for a folder that already exists, ensureDir changes nothing and returns
        // false.
        File crashDir = new File(sdPath + "/Crash");
        File recordPath = new File(sdPath + "/Records");
        File screenshotsPath = new File(sdPath + "/Screenshots");
        ensureDir(crashDir);
        ensureDir(recordPath);
        ensureDir(screenshotsPath);
    }

    /**
     * 目录不存在时创建，创建成功返回true
     */
    private static boolean ensureDir(File file) {
        // Returns true only when the folder was newly created; an existing folder and a failed
        // mkdirs both give false. mkdirs also creates a missing Talvefen root.
        if (file.exists() || !file.mkdirs()) {
            return false;
        } else {
            Log.d(TAG, String.format(Locale.getDefault(), "%s目录创建成功", file.getName()));
            return true;
        }
    }

    /**
     * 请求权限检测
     */
    public static boolean verifyStoragePermissions(Context context) {
        // Returns true when write permission is held. If the check itself throws, the permission
        // is treated as granted.
        int permission;
        try {
            permission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request needs an Activity and uses request code 1; a non-Activity context throws on
        // the cast, which is caught. false is returned whether or not the request was sent, since
        // the user answers later.
        try {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取当前应用数据文件夹大小
     */
    public static String getCacheDataSize(Context context) {
        // Fallback text returned when summing throws.
        String totalCacheSize = "0.0 Byte";
        File appCacheDir = context.getExternalCacheDir();
        // Sums the external cache folder, the app's external alarms folder and the Talvefen root.
        // The first two can be null when external storage is unavailable, and getCacheSize skips
        // null folders.
        File appFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
        File appDir = new File(sdPath);
        try {
            totalCacheSize = getCacheSize(appCacheDir, appFilesDir, appDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalCacheSize;
    }

    /**
     * 清理内部缓存
     */
    private static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /**
     * 清理内部文件目录
     */
    private static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    /**
     * 清理外部缓存
     */
    private static void cleanExternalCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /**
     * 清理自定义缓存
     */
    private static void cleanCustomCache(String path) {
        deleteFilesByDirectory(new File(path));
    }

    /**
     * 清除已保存的参数设置并恢复默认
     */
    private static void cleanParamSetDB() {
        // deleteAll returns the number of removed rows. A default row is saved only when some rows
        // were removed and none remain, so an already empty table stays empty.
        int deleted = DataSupport.deleteAll(ParamSetData.class);
        if (deleted>0) {
            List<ParamSetData> paramSetData = DataSupport.findAll(ParamSetData.class);
            if (paramSetData.size() == 0) {
                ParamSetData defaultParamSetData = new ParamSetData();
                defaultParamSetData.save();
            }
        }
    }

    /**
     * 清空该应用所有缓存
     */
    public static void cleanApplicationData(Context context) {
        // Clears the internal cache, the external cache when mounted, the parameter table, the
        // internal files folder, and then the three Talvefen folders. Each folder step removes
        // only that folder's direct entries.
        cleanInternalCache(context);
        cleanExternalCache(context);
        cleanParamSetDB();
        cleanFiles(context);
        String[] filePath = { sdPath+"/Crash",sdPath+"/Records",sdPath+"/Screenshots" };
        for (String path : filePath) {
            cleanCustomCache(path);
        }
    }

    /**
     * 删除方法 这里只会删除某个文件夹下的文件，如果传入的directory是个文件将不做处理
     */
    private static void deleteFilesByDirectory(File directory) {
        // Deletes only direct children. File.delete fails on a non-empty subfolder, so nested
        // folders and their contents remain.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            // listFiles returns null on an I/O error. It is called again for the loop, so this
            // check covers only the first call.
            if (directory.listFiles() == null) {
                return;
            }
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * Deletes depth first, removing children before the parent is checked. With deleteThisPath
     * false the given folder is emptied but kept. A folder is removed only if it is empty after
     * its children are handled, so one file that cannot be deleted keeps all its ancestors.
     * Exceptions, including a null listing, are caught and end that branch.
     */
    private static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {// 如果下面还有文件
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {// 如果是文件，删除
                        file.delete();
                    } else {// 目录
                        if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得文件夹大小
     */
    private static long getFolderSize(File f) throws Exception {
        // Adds file lengths, recursing into subfolders. A folder that does not exist lists as
        // null; the resulting exception is caught, so that folder counts as 0, and a failure
        // partway through keeps the sum so far.
        long size = 0;
        try {
            File[] flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 取得已缓存的文件大小
     */
    private static String getCacheSize(File cacheDir, File externalFilesDir, File appDir) throws Exception {
        // Null folders are skipped, and the three sums are added before one formatting step.
        long fileSize = 0;
        if (cacheDir != null) {
            fileSize += getFolderSize(cacheDir);
        }
        if (externalFilesDir != null) {
            fileSize += getFolderSize(externalFilesDir);
        }
        if (appDir != null) {
            fileSize += getFolderSize(appDir);
        }

        return getFormatSize(fileSize);
    }

    /**
     * 格式化单位
     */
    private static String getFormatSize(double size) {
        // Steps up in units of 1024 and formats at the first unit whose value is below 1, with two
        // decimals rounded half up. Example: 500 gives 500.00 Byte; 1536 gives kiloByte 1.5 and
        // megaByte about 0.0015, so 1.50 K; 5242880 gives 5.00 M.
        double kiloByte = size / 1024;

        DecimalFormat df = new DecimalFormat("0.00");         //保留两位小数
        // Formatted up front but used only in the byte case.
        String resultSize = df.format(size);

        if (kiloByte < 1) {
            return resultSize + " Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // The double passes through its decimal string, so BigDecimal rounds the digits as
            // printed rather than the exact binary value.
            BigDecimal value = new BigDecimal(Double.toString(kiloByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " K";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal value = new BigDecimal(Double.toString(megaByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " M";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal value = new BigDecimal(Double.toString(gigaByte));
            return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " G";
        }
        // Sizes of 1024 T or more stay in terabytes, so the number shown here can exceed 1024.
        BigDecimal value = new BigDecimal(teraBytes);
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + " T";
    }
}
